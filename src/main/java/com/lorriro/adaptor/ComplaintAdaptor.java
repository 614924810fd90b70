/*
 * Shows complaint items as rows that display each complaint number, and reports a tapped row's
 * data, converted to a string, to a listener. The list passed to the constructor or to updateData
 * is kept by reference and read directly during binding. updateData swaps the list and rebinds
 * every row. The listener is set separately through setItemClickListner and is only read when a
 * row is tapped.
 */
package com.lorriro.adaptor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.models.ComplainsItem;

import java.util.ArrayList;

public class ComplaintAdaptor extends RecyclerView.Adapter<ComplaintAdaptor.ComplaintViewHolder> {

    /**
     * Kept as passed, not copied, so later changes the caller makes to this list appear on the
     * next bind.
     */
    private ArrayList<ComplainsItem> mComplainsItems;
    private Context mContext;
    private onItemClick mOnItemClick;

    public ComplaintAdaptor(Context context, ArrayList<ComplainsItem> complainsItems) {
        this.mContext = context;
        this.mComplainsItems = complainsItems;
    }

    /**
     * Replaces the whole list and redraws every row, because notifyDataSetChanged carries no
     * detail about which items changed.
     */
    public void updateData(ArrayList<ComplainsItem> complainsItems) {
        this.mComplainsItems = complainsItems;
        notifyDataSetChanged();
    }

    public void setItemClickListner(onItemClick onItemClick) {
        this.mOnItemClick = onItemClick;
    }

    @Override
    public ComplaintViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ComplaintViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_complaints, parent, false));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull ComplaintViewHolder holder, int position) {
        ComplainsItem complainsItem = mComplainsItems.get(position);
        // A number stored as the literal text "null" is treated like a real null and leaves the
        // field blank.
        if (complainsItem.getComplaintNumber() != null && !complainsItem.getComplaintNumber().equals("null")) {
            holder.mComplaintNumber.setText(complainsItem.getComplaintNumber());
        } else {
            // Clearing the text is needed because holders are recycled; without it a row could
            // keep the previous item's number.
            holder.mComplaintNumber.setText("");
        }

        // The lambda reads mOnItemClick at tap time, so a listener set after the row was bound is
        // still used.
        holder.itemView.setOnClickListener(view -> {
            mOnItemClick.onComplaintClick(complainsItem.getData().toString());
        });
    }

    @Override
    public int getItemCount() {
        return mComplainsItems.size();
    }

    public static class ComplaintViewHolder extends RecyclerView.ViewHolder {

        public TextView mComplaintNumber;

        public ComplaintViewHolder(@NonNull View itemView) {
            super(itemView);
            mComplaintNumber = itemView.findViewById(R.id.compliantNumber);
        }
    }

    /**
     * Callback that receives the tapped complaint's data as text.
     */
    public interface onItemClick {
        void onComplaintClick(String data);
    }
}
