/*
 * Shows a single-choice list of string values as radio buttons. selectedItem holds the checked
 * index, with -1 meaning none. A tap stores that row's index, passes its value to
 * OnValueClick.setItem, and rebinds every row so only that button stays checked.
 */
package com.lorriro.ui.pump.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.ui.fan.views.RadioButton;
import com.lorriro.ui.pump.helpers.OnValueClick;

public class ValuePickerAdapter extends RecyclerView.Adapter<ValuePickerAdapter.ViewHolder> {

    /**
     * Public so callers can read or preset it. On each bind only the row whose position equals it
     * is checked.
     */
    public int selectedItem = -1;
    private String[] pickerValues;
    private OnValueClick onValueClick;
    private String settingsType;
    FragmentActivity context;

    public ValuePickerAdapter(String[] pickerValues, OnValueClick onValueClick, String settingsType, FragmentActivity context) {
        this.pickerValues = pickerValues;
        this.onValueClick = onValueClick;
        this.settingsType = settingsType;
        this.context = context;
    }

    public ValuePickerAdapter(String[] pickerValues, OnValueClick onValueClick, String settingsType, FragmentActivity context, int selectedItem) {
        this.pickerValues = pickerValues;
        this.onValueClick = onValueClick;
        this.settingsType = settingsType;
        this.selectedItem = selectedItem;
        this.context = context;

        // When not -1, selectedItem must be a valid index into pickerValues. The callback fires
        // during construction, before any row is shown.
        if(selectedItem != -1)
            onValueClick.setItem(pickerValues[selectedItem]);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        // Inflate the custom layout
        View VH = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_value_picker, parent, false);

        // Return a new holder instance
        return new ViewHolder(VH);
    }

    @Override
    public void onBindViewHolder(ValuePickerAdapter.ViewHolder holder, int position) {

        // Set on every bind, so a recycled button loses the check it showed for its previous row.
        holder.rbValue.setChecked(position == selectedItem);

        holder.rbValue.setText(pickerValues[position]);

        holder.rbValue.setOnClickListener(v -> {
            selectedItem = position;
            onValueClick.setItem(pickerValues[position]);
            // A full rebind is what clears the previously checked button. The listener uses the
            // position captured when the row was bound.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return pickerValues.length;
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {

        private RadioButton rbValue;

        public ViewHolder(View viewHolder) {
            super(viewHolder);

            rbValue = viewHolder.findViewById(R.id.rbValue);
        }
    }
}
