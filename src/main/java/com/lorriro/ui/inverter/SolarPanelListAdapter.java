/*
 * Feeds a RecyclerView with solar panel rows built from a list that the adapter holds by
 * reference. Each row shows brand and capacity, then either a serial number (when isLorriro is
 * true) or a model. Its edit icon reports the item and its position to the IAdapterItemClick
 * callback. The update methods replace or edit that list and notify the view so rows rebind.
 */
package com.lorriro.ui.inverter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.models.inverter.SolarPanelItem;
import com.lorriro.view.TextView;

import java.util.ArrayList;

public class SolarPanelListAdapter extends RecyclerView.Adapter<SolarPanelListAdapter.SolarItemViewHolder> {
    private Context mContext;
    private ArrayList<SolarPanelItem> solarPanelItems;
    private IAdapterItemClick adapterItemClick;


    public SolarPanelListAdapter(Context mContext, ArrayList<SolarPanelItem> solarPanelItems, IAdapterItemClick adapterItemClick) {
        this.mContext = mContext;
        this.solarPanelItems = solarPanelItems;
        this.adapterItemClick = adapterItemClick;
    }

    // inflating layout item_solar_panel
    @Override
    public SolarItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_solar_panel, parent, false);
        return new SolarItemViewHolder(view);
    }

    // Binding the data to ui
    @Override
    public void onBindViewHolder(@NonNull SolarItemViewHolder holder, int position) {
        // Get current item
        final SolarPanelItem panelItem = solarPanelItems.get(position);
        holder.tvPanelBrandValue.setText(panelItem.getPanelBrand());
        holder.tvPanelCapacity.setText(panelItem.getPanelCapacity());

        if (panelItem.isLorriro()) {
            holder.tvPanelSerialNo.setText(panelItem.getPanelSerialNumber());
            holder.tvPanelSerialNo.setVisibility(View.VISIBLE);
            holder.tvPanelSerialNoLabel.setVisibility(View.VISIBLE);
            holder.tvPanelModel.setVisibility(View.GONE);
            holder.tvPanelModelLabel.setVisibility(View.GONE);
        } else {
            holder.tvPanelModel.setText(panelItem.getPanelModel());
            holder.tvPanelSerialNo.setVisibility(View.GONE);
            holder.tvPanelSerialNoLabel.setVisibility(View.GONE);
            holder.tvPanelModel.setVisibility(View.VISIBLE);
            holder.tvPanelModelLabel.setVisibility(View.VISIBLE);
        }

        // The captured position is the one at bind time, and it is passed to the callback with the
        // item.
        holder.ivEdit.setOnClickListener(view -> {
            adapterItemClick.onItemSelected(panelItem,position);
        });
    }

    @Override
    public int getItemCount() {
        return solarPanelItems.size();
    }

    /**
     * When a different list is passed, the old list object is emptied in place before the
     * reference is swapped. Passing the same instance skips the clear, so its contents survive and
     * the rows are simply redrawn.
     */
    public void updatePanelList(ArrayList<SolarPanelItem> newsolarPanelItems) {
        if (solarPanelItems != newsolarPanelItems) {
            solarPanelItems.clear();
        }
        solarPanelItems = newsolarPanelItems;
        notifyDataSetChanged();
    }

    public void updatePanelItemAt(int position, SolarPanelItem item) {
        // The position must lie in 0..size-1, or ArrayList.set throws IndexOutOfBoundsException;
        // only that row rebinds.
        solarPanelItems.set(position, item);
        notifyItemChanged(position);
    }

    public void addNewPanelItemAt(SolarPanelItem item) {
        notifyItemChanged(solarPanelItems.size() - 1);
    }

    /**
     * Caches the row's views once per inflated layout so binding avoids repeated lookups.
     */
    protected class SolarItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvPanelBrandValue;
        TextView tvPanelSerialNo;
        TextView tvPanelSerialNoLabel;
        TextView tvPanelModelLabel;
        TextView tvPanelModel;
        TextView tvPanelCapacity;
        ImageView ivEdit;

        public SolarItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPanelBrandValue = itemView.findViewById(R.id.tvPanelBrandValue);
            tvPanelSerialNo = itemView.findViewById(R.id.tvPanelSerialNo);
            tvPanelSerialNoLabel = itemView.findViewById(R.id.tvPanelSerialNoLabel);
            tvPanelModelLabel = itemView.findViewById(R.id.tvPanelModelLabel);
            tvPanelModel = itemView.findViewById(R.id.tvPanelModel);
            tvPanelModel = itemView.findViewById(R.id.tvPanelModel);
            tvPanelCapacity = itemView.findViewById(R.id.tvPanelCapacity);
            ivEdit = itemView.findViewById(R.id.ivEdit);
        }

    }
}
