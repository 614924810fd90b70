/*
 * Shows a fixed array of strings as a list of radio-button rows where only one row is checked at a
 * time. Each bind checks the row whose position equals selectedIndex. A tap stores that position,
 * passes the row's text to the OnItemSelected callback and rebinds every row.
 */
package com.lorriro.ui.plug.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.ui.fan.views.RadioButton;

public class ItemPickerAdapter extends RecyclerView.Adapter<ItemPickerAdapter.ViewHolder> {
    /**
     * Position of the checked row. -1, or any value outside the array, leaves every row unchecked.
     */
    public int selectedIndex = -1;
    private final String[] items;
    private final OnItemSelected onItemSelected;

    public ItemPickerAdapter(String[] items, OnItemSelected onItemSelected, int selectedItem) {
        this.items = items;
        this.onItemSelected = onItemSelected;
        this.selectedIndex = selectedItem;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_value_picker, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int pos = holder.getAdapterPosition();
        holder.rbValue.setChecked(pos == selectedIndex);
        holder.rbValue.setText(items[pos]);

        // notifyDataSetChanged rebinds all rows, so the row that was checked before loses its
        // check once selectedIndex moves to this one.
        holder.rbValue.setOnClickListener(v -> {
            selectedIndex = pos;
            onItemSelected.setItem(items[pos]);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    public interface OnItemSelected {
        void setItem(String item);
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        RadioButton rbValue;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            rbValue = itemView.findViewById(R.id.rbValue);
        }
    }
}
