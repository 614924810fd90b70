/*
 * Shows AC modes or fan speeds as a single-choice list of rows, each with a radio button, a label
 * and an icon. type 0 replaces the text and icon of the first four rows with fixed mode resources,
 * while type 1 keeps the picker text and picks an icon by matching that text against fan-speed
 * strings. A tap on a row's radio button records its position, passes the picker value at that
 * position to OnValueClick and rebinds every row so that only the tapped button stays checked.
 */
package com.lorriro.ui.pump.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.ui.fan.views.RadioButton;
import com.lorriro.ui.pump.helpers.OnValueClick;
import com.lorriro.view.TextView;

public class ACFanSelectionAdapter extends RecyclerView.Adapter<ACFanSelectionAdapter.ViewHolder> {

    private String[] pickerValues;
    private OnValueClick onValueClick;
    //type = 0 AC Type
    //type = 1 Fan Type
    private int type;


    /**
     * -1 matches no position, so no row is checked until the first tap.
     */
    private int selectedItem = -1;
    private String settingsType;
    FragmentActivity context;

    public ACFanSelectionAdapter(String[] pickerValues, OnValueClick onValueClick, String settingsType,
                                 FragmentActivity context, int type) {
        this.pickerValues = pickerValues;
        this.onValueClick = onValueClick;
        this.settingsType = settingsType;
        this.context = context;
        this.type = type;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_ac_selection, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // The checked state is set again on every bind because row holders are recycled between
        // positions.
        viewHolder.rbValue.setChecked(position == selectedItem);
        viewHolder.tvType.setText(pickerValues[position]);
        // For modes, positions 0 to 3 show fixed labels and icons whatever the array holds, but
        // the callback still receives pickerValues[position], so the array order must match cool,
        // fan, auto and dry.
        if (type == 0) {
            if (position == 0) {
                viewHolder.tvType.setText(context.getString(R.string.cool));
                viewHolder.ivType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ac_snow_flake));
            }

            if (position == 1) {
                viewHolder.tvType.setText(context.getString(R.string.fan));
                viewHolder.ivType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ac_fan_selection));
            }

            if (position == 2) {
                viewHolder.tvType.setText(context.getString(R.string.auto));
                viewHolder.ivType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ac_auto_selection));
            }
            if (position == 3) {
                viewHolder.tvType.setText(context.getString(R.string.dry));
                viewHolder.ivType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ac_dry_selection));
            }
        }

        // The match is case-insensitive against localized strings, so the picker values must use
        // the same wording as those resources; a row whose text matches none of them gets no icon
        // set here.
        if (type == 1) {
            if (viewHolder.tvType.getText().toString().equalsIgnoreCase(context.getString(R.string.auto_fan))) {
                viewHolder.ivType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_auto_selection));
            }

            if (viewHolder.tvType.getText().toString().equalsIgnoreCase(context.getString(R.string.low))) {
                viewHolder.ivType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_low_selection));
            }

            if (viewHolder.tvType.getText().toString().equalsIgnoreCase(context.getString(R.string.medium))) {
                viewHolder.ivType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_medium_selection));
            }

            if (viewHolder.tvType.getText().toString().equalsIgnoreCase(context.getString(R.string.high))) {
                viewHolder.ivType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fan_high_selection));
            }


        }


        // position is captured when the row is bound; notifyDataSetChanged rebinds every row,
        // which refreshes both the checked states and these listeners.
        viewHolder.rbValue.setOnClickListener((view) -> {
            selectedItem = position;
            onValueClick.setItem(pickerValues[position]);
            notifyDataSetChanged();
        });

    }

    @Override
    public int getItemCount() {
        return pickerValues.length;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton rbValue;
        TextView tvType;
        AppCompatImageView ivType;

        public ViewHolder(View itemView) {
            super(itemView);
            rbValue = itemView.findViewById(R.id.rbValue);
            tvType = itemView.findViewById(R.id.tvType);
            ivType = itemView.findViewById(R.id.ivType);
        }
    }
}
