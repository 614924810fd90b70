/*
 * Binds a list of battery entries to RecyclerView rows, each showing the brand plus either the
 * serial number or the model, chosen by the item's isLorriro flag. A tap on a row's edit icon goes
 * to the IAdapterItemClick callback with the item and its position. The list is held by reference,
 * so the update methods change the caller's list and then notify the RecyclerView.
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
import com.lorriro.models.inverter.BatteryItem;
import com.lorriro.view.TextView;

import java.util.ArrayList;

public class BatteryListingAdapter extends RecyclerView.Adapter<BatteryListingAdapter.BatteryItemViewHolder> {

    private Context mContext;
    private IAdapterItemClick adapterItemClick;
    /**
     * Stored as given, not copied, so updateBatteryItemAt writes into the same list the
     * constructor's caller passed in.
     */
    private ArrayList<BatteryItem> batteryItemList;

    public BatteryListingAdapter(Context context, ArrayList<BatteryItem> batteryItemList, IAdapterItemClick itemClick) {
        this.mContext = context;
        this.batteryItemList = batteryItemList;
        this.adapterItemClick =itemClick;
    }

    @NonNull
    @Override
    public BatteryItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, final int i) {
        // attachToRoot is false because the RecyclerView attaches each row itself; passing the
        // parent still applies its layout params.
        return new BatteryItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_battery_brand, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BatteryItemViewHolder batteryItemViewHolder, final int position) {
        final BatteryItem item = batteryItemList.get(position);
        batteryItemViewHolder.tvBatteryBrandValue.setText(item.getBatteryBrand());

        // Each branch sets every label both visible and gone because holders are recycled; without
        // this, a model row reusing a holder from a serial row would keep showing the serial.
        if (item.isLorriro()){
            batteryItemViewHolder.tvBatterySerialNo.setText(item.getBatterySerialNumber());
            batteryItemViewHolder.tvBatterySerialNoLabel.setVisibility(View.VISIBLE);
            batteryItemViewHolder.tvBatterySerialNo.setVisibility(View.VISIBLE);
            batteryItemViewHolder.tvBatteryModelLabel.setVisibility(View.GONE);
            batteryItemViewHolder.tvBatteryModel.setVisibility(View.GONE);
        }else {
            batteryItemViewHolder.tvBatteryModel.setText(item.getBatteryModel());
            batteryItemViewHolder.tvBatteryModelLabel.setVisibility(View.VISIBLE);
            batteryItemViewHolder.tvBatteryModel.setVisibility(View.VISIBLE);
            batteryItemViewHolder.tvBatterySerialNoLabel.setVisibility(View.GONE);
            batteryItemViewHolder.tvBatterySerialNo.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, capturing this item and the position it was bound
        // at.
        batteryItemViewHolder.ivEdit.setOnClickListener(view -> adapterItemClick.onItemSelected(item,position));
    }

    @Override
    public int getItemCount() {
        return batteryItemList.size();
    }

    protected class BatteryItemViewHolder extends RecyclerView.ViewHolder{
        /**
         * Left package-visible so onBindViewHolder can read the views directly, without a lookup
         * per bind.
         */
        TextView tvBatteryBrandValue, tvBatterySerialNoLabel, tvBatteryModelLabel, tvBatterySerialNo, tvBatteryModel;
        ImageView ivEdit;
        public BatteryItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvBatteryBrandValue = itemView.findViewById(R.id.tvBatteryBrandValue);
            tvBatterySerialNo = itemView.findViewById(R.id.tvBatterySerialNo);
            tvBatterySerialNoLabel = itemView.findViewById(R.id.tvBatterySerialNoLabel);
            tvBatteryModelLabel = itemView.findViewById(R.id.tvBatteryModelLabel);
            tvBatteryModel = itemView.findViewById(R.id.tvBatteryModel);
            ivEdit = itemView.findViewById(R.id.ivEdit);
        }
    }

    /**
     * The previous list, unless it is the one passed in, is emptied before the reference is
     * swapped, so any caller still holding it sees it empty.
     */
    public void updateBatteryList( ArrayList<BatteryItem> batteryList){
        if (batteryItemList != batteryList) {
            batteryItemList.clear();
        }
        batteryItemList = batteryList;
        // Rebinds every visible row, since no diff between the old and new lists is computed.
        notifyDataSetChanged();
    }

    /**
     * pos must be in 0..size-1, or ArrayList.set throws IndexOutOfBoundsException; only that one
     * row is rebound.
     */
    public void updateBatteryItemAt( int pos, BatteryItem batteryItem){
        batteryItemList.set(pos,batteryItem);
        notifyItemChanged(pos);
    }

    public void addNewBatteryItemAt( BatteryItem batteryItem){
        notifyItemChanged(batteryItemList.size()-1);
    }
}
