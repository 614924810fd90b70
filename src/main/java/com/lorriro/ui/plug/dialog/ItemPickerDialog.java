/*
 * Shows a single-choice list picker in a dialog that is built once per instance and reused across
 * calls to show. Each show installs a fresh ItemPickerAdapter with the preselected index, keeps
 * the adapter's latest choice in selItem, and passes it to the callback only when OK is pressed.
 */
package com.lorriro.ui.plug.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.ui.plug.adapter.ItemPickerAdapter;
import com.lorriro.view.TextView;

import java.util.List;

public class ItemPickerDialog {
    private final View alertLayout;
    private final TextView tvTitle, btnOk, btnCancel;
    private final AlertDialog alertDialog;
    private final RecyclerView rvList;
    private String selItem;

    public ItemPickerDialog(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent is passed because the dialog supplies the window that hosts the layout.
        alertLayout = inflater.inflate(R.layout.item_picker_layout_2, null);
        tvTitle = alertLayout.findViewById(R.id.tvTitle);
        btnOk = alertLayout.findViewById(R.id.btnOk);
        btnCancel = alertLayout.findViewById(R.id.btnCancel);
        rvList = alertLayout.findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(context));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(alertLayout);
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void show(String title, List<String> arrData, String selectedItem, OnItemSelected onItemSelected) {
        // Resetting selItem means OK with no tap returns the passed-in value; indexOf yields -1
        // when it is absent, which also skips the scroll.
        selItem = selectedItem;
        int pos = arrData.indexOf(selectedItem);
        // The lambda's selItem parameter shadows the field and writes the tapped item into it.
        ItemPickerAdapter pickerAdapter = new ItemPickerAdapter(arrData.toArray(new String[0]), selItem -> this.selItem = selItem, pos);
        rvList.setAdapter(pickerAdapter);
        if (pos >= 0 && pos < arrData.size()) {
            rvList.smoothScrollToPosition(pos);
        }
        tvTitle.setText(title);

        alertDialog.show();

        // Buttons are rebound on each show; Cancel dismisses without calling back.
        btnOk.setOnClickListener(view -> {
            onItemSelected.itemSelected(selItem);
            alertDialog.dismiss();
        });
        btnCancel.setOnClickListener(view -> {
            alertDialog.dismiss();

        });

    }

    public interface OnItemSelected {
        void itemSelected(String item);
    }
}
