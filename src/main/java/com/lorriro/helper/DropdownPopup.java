/*
 * Wraps a list popup so it shows plain strings under an anchor view and reports each pick with its
 * item text. Call initWithAnchorView and setAdapter before refreshAdapter or any click, since both
 * read fields those methods set.
 */
package com.lorriro.helper;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.List;

public class DropdownPopup extends ListPopupWindow {

    private View mAnchorView;
    private List<String> mItems;
    private ArrayAdapter mArrayAdapter;
    private int mDropDownItem;


    public DropdownPopup(Context context) {
        super(context);
    }

    public void initWithAnchorView(final View anchorView) {
        setAnchorView(anchorView);
        setModal(true);
        setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
        mAnchorView = anchorView;

    }

    public void setAdapter(Context context, int dropDownItem, List<String> dropDownItems) {

        mItems = dropDownItems;
        mDropDownItem = dropDownItem;
        mArrayAdapter = new ArrayAdapter<>(context, dropDownItem, mItems);
        mArrayAdapter.setDropDownViewResource(dropDownItem);
        setAdapter(mArrayAdapter);
    }

    /**
     * Builds a fresh adapter with the stored context and layout, so the new list replaces the old
     * one.
     */
    public void refreshAdapter(List<String> dropDownItems) {
        setAdapter(mArrayAdapter.getContext(), mDropDownItem, dropDownItems);
        mArrayAdapter.notifyDataSetChanged();
    }

    public void setOnClickListener(final OnItemClickListener itemClickListener) {
        // Dismisses the popup before the callback, and passes the anchor rather than the tapped
        // row as the view.
        setOnItemClickListener((parent, view1, position, id) -> {
            dismiss();
            itemClickListener.onItemClick(mAnchorView, String.valueOf(parent.getItemAtPosition(position)), position);
        });
    }


    public interface OnItemClickListener {
        void onItemClick(View v, String item, int position);
    }

}
