/*
 * Shows ACManufacture entries by name as a single-choice list of radio buttons. A tap records that
 * position as selected, passes the whole ACManufacture object to OnManufactureClick and rebinds
 * every row, so only the tapped button stays checked.
 */
package com.lorriro.ui.pump.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.models.ac.ACManufacture;
import com.lorriro.ui.fan.views.RadioButton;
import com.lorriro.ui.pump.helpers.OnManufactureClick;

import java.util.List;

public class ManufacturerPickerAdapter extends RecyclerView.Adapter<ManufacturerPickerAdapter.ViewHolder> {

    private List<ACManufacture>  pickerValues;
    private OnManufactureClick onValueClick;

    /**
     * -1 matches no position, so every row starts unchecked.
     */
    private int selectedItem = -1;
    private String settingsType;
    FragmentActivity context;

    public ManufacturerPickerAdapter(List<ACManufacture> pickerValues, OnManufactureClick onValueClick, String settingsType, FragmentActivity context) {
        this.pickerValues = pickerValues;
        this.onValueClick = onValueClick;
        this.settingsType = settingsType;
        this.context = context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_value_picker, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // The checked state is reset on each bind because holders are recycled between positions.
        viewHolder.rbValue.setChecked(position == selectedItem);
        viewHolder.rbValue.setText(pickerValues.get(position).getName());


        // position is captured at bind time, and notifyDataSetChanged rebinds all rows, which
        // clears the previous check and refreshes these listeners.
        viewHolder.rbValue.setOnClickListener((view) -> {
            selectedItem = position;
            onValueClick.setItem( pickerValues.get(position));
            notifyDataSetChanged();
        });

    }

    @Override
    public int getItemCount() {
        return pickerValues.size();
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton rbValue;

        public ViewHolder(View itemView) {
            super(itemView);
            rbValue = itemView.findViewById(R.id.rbValue);
        }
    }
}
