/*
 * Lists each entry of keyList as a key button in a RecyclerView, styled by whether its text occurs
 * in learnList and by the loadData mode, 0 or 1. onCreateViewHolder inflates item_learn_key.
 * onBindViewHolder sets the label, calls handleBgColor and attaches tap and long-press handlers
 * that pass the key text, a code string and a number to the activity's learnOrClearKey. The
 * activity supplies new state through changeData, which redraws every row.
 */
package com.lorriro.ui.stabilizer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.ui.stabilizer.ac.KeyListingActivity;
import com.lorriro.view.TextView;

import java.util.ArrayList;

public class LearnKeyAdapter extends RecyclerView.Adapter<LearnKeyAdapter.KeyViewHolder> {
    /**
     * Keys are matched against this with String.contains, so a key counts as learned when its text
     * appears anywhere in it; it must not be null while rows are bound.
     */
    private String learnList;

    private final KeyListingActivity context;
    /**
     * Raw list whose items are shown and compared only through toString().
     */
    private final ArrayList keyList;
    private int loadData;

    public String getLearnList() {
        return learnList;
    }

    public int getLoadData() {
        return loadData;
    }

    /**
     * Calls notifyDataSetChanged to rebind all rows only when either value differs from the stored
     * one, so a repeat call with the same arguments does nothing.
     */
    public void changeData(String learnList, int loadData) {
        if (this.learnList != learnList || this.loadData != loadData) {
            this.learnList = learnList;
            this.loadData = loadData;
            notifyDataSetChanged();
        }
    }

    public LearnKeyAdapter(KeyListingActivity context, ArrayList list, String learnList, int loadData) {
        this.context = context;
        this.keyList = list;
        this.learnList = learnList;
        this.loadData = loadData;
    }

    @Override
    public LearnKeyAdapter.KeyViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_learn_key, parent, false);
        return new KeyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LearnKeyAdapter.KeyViewHolder holder, final int position) {
        holder.name.setText(keyList.get(position).toString());

        handleBgColor(holder, position);

        // Long press acts only in mode 0; returning false leaves the event unconsumed, so the tap
        // handler below can still run when the finger lifts.
        holder.name.setOnLongClickListener(view -> {
            if (loadData == 0) {
                context.learnOrClearKey(keyList.get(position).toString(), "1", 0);
            }
            return false;
        });

        // In mode 1 a key found in learnList sends code "2". In mode 0 such a key sends "0", as
        // does the RESET key, matched here case-sensitively. Any other tap does nothing.
        holder.name.setOnClickListener(view -> {
            if (loadData == 0 && learnList.contains(keyList.get(position).toString())) {
                context.learnOrClearKey(keyList.get(position).toString(), "0", 1);
            } else if (loadData == 0 && keyList.get(position).toString().equals("RESET")) {
                context.learnOrClearKey(keyList.get(position).toString(), "0", 1);
            } else if (loadData == 1 && learnList.contains(keyList.get(position).toString())) {
                context.learnOrClearKey(keyList.get(position).toString(), "2", 1);
            }
        });
    }

    private void handleBgColor(KeyViewHolder holder, int position) {
        // Rows are recycled, so every style is first put back to plain grey, opaque, enabled and
        // no close icon before the cases below apply.
        holder.name.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_bg_grey));
        holder.name.setAlpha(1.0f);
        holder.name.setEnabled(true);
        holder.ivClose.setVisibility(View.GONE);
        if (learnList.equals("")) {
            context.handleVisibility(holder.ivClose, View.GONE);
        } else {
            if (learnList.contains(keyList.get(position).toString())) {
                if (loadData == 1) {
                    holder.name.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_reset));
                    context.handleVisibility(holder.ivClose, View.VISIBLE);
                } else {
                    holder.name.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_bg));
                    context.handleVisibility(holder.ivClose, View.GONE);
                }
            }
        }
        // The Reset row, in any letter case, always ends with the red background, overriding the
        // branch above; it stays half-transparent and disabled while learnList is empty.
        if (keyList.get(position).toString().equalsIgnoreCase("Reset")) {
            if (learnList.equals("")) {
                holder.name.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_red_bg));
                holder.name.setAlpha(0.5f);
                holder.name.setEnabled(false);
            } else {
                holder.name.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.btn_red_bg));
                holder.name.setAlpha(1.0f);
                holder.name.setEnabled(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return keyList.size();
    }

    /**
     * Looks up the label and close icon once per inflated row, so binding does not search the view
     * tree again.
     */
    public class KeyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView ivClose;

        public KeyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvKey);
            ivClose = itemView.findViewById(R.id.ivClose);
        }
    }
}
