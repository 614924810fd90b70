/*
 * Shows an array of ButtonInfoItem entries in a RecyclerView, one inflated row per item. Title
 * items get bold text in the primary colour plus the layout's own top padding; every other item
 * gets normal grey text and no top padding.
 */
package com.lorriro;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.models.ButtonInfoItem;
import com.lorriro.view.TextView;

/**
 * Rows of the button help dialog: a heading row names a button, and the rows after it explain it.
 */
public class ButtonInfoAdapter extends RecyclerView.Adapter<ButtonInfoAdapter.ViewHolder> {

    private final Context context;
    private final ButtonInfoItem[] items;

    public ButtonInfoAdapter(Context context, ButtonInfoItem[] items) {
        this.context = context;
        // A null array becomes an empty one, so getItemCount returns 0 and the list shows nothing.
        this.items = items == null ? new ButtonInfoItem[0] : items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_button_info_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ButtonInfoItem item = items[position];
        holder.tvInfo.setText(item.getText());
        // Both branches set the typeface, colour and padding because recycled holders keep the
        // previous row's styling, so a title's bold or spacing would otherwise carry over to a
        // plain row.
        if (item.isTitle()) {
            holder.tvInfo.setTypeface(null, Typeface.BOLD);
            holder.tvInfo.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            holder.itemView.setPadding(holder.itemView.getPaddingLeft(), holder.topPadding,
                    holder.itemView.getPaddingRight(), 0);
        } else {
            holder.tvInfo.setTypeface(null, Typeface.NORMAL);
            holder.tvInfo.setTextColor(ContextCompat.getColor(context, R.color.colorGreyDark));
            holder.itemView.setPadding(holder.itemView.getPaddingLeft(), 0,
                    holder.itemView.getPaddingRight(), 0);
        }
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvInfo;
        final int topPadding;

        ViewHolder(View itemView) {
            super(itemView);
            tvInfo = itemView.findViewById(R.id.buttonInfoText);
            // This is read once, before any bind changes the padding, so a recycled holder whose
            // top padding was set to 0 can still restore the layout's original value.
            topPadding = itemView.getPaddingTop();
        }
    }
}
