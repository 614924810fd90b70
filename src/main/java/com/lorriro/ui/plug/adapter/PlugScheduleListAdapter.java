/*
 * Shows plug schedules as rows, each built from the schedule string and repeat string at the same
 * index in two parallel arrays: on/off icon and label, a start–end time and the repeat days. Row
 * buttons report delete, edit and on/off toggles to the caller's listeners, all behind one shared
 * one-second click debounce. A toggle flips the row's views at once and stamps lastUpdateTime, and
 * changeList then drops any new data for 3000 ms after that. delete removes the entry from both
 * arrays locally and animates the row out.
 */
package com.lorriro.ui.plug.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlugScheduleListAdapter extends RecyclerView.Adapter<PlugScheduleListAdapter.PlugVH> {
    /**
     * Minimum gap in milliseconds between accepted clicks, checked by allowClick for every button
     * on every row.
     */
    private static final long DELAY = 1000L;
    /**
     * Window in milliseconds after the last toggle during which changeList ignores incoming data.
     */
    private static final long NO_DELAY = 3000L;
    private long mLastClickTime = 0;
    private long lastUpdateTime = 0;

    private final OnDeleteListener onDeleteListener;
    private final OnActiveChangeListener onActiveChangeListener;
    private final OnEditListener editListener;
    private final Context context;
    /**
     * Parallel to repeats by index; getItemCount uses only this array's length.
     */
    private String[] schedules;
    private String[] repeats;
    private final String[] arrAllDays = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    public PlugScheduleListAdapter(Context context, OnDeleteListener onDeleteListener, OnActiveChangeListener onActiveChangeListener, OnEditListener editListener) {
        this.context = context;
        this.onDeleteListener = onDeleteListener;
        this.onActiveChangeListener = onActiveChangeListener;
        this.editListener = editListener;
        schedules = new String[]{};
        repeats = new String[]{};
    }

    /**
     * Example: a toggle at 10000 ms elapsed time makes a call at 12000 return untouched, while one
     * at 13000 goes on; a later call with element-wise equal arrays skips the rebind. The arrays
     * are stored by reference.
     */
    public void changeList(String[] schedules, String[] repeats) {
        final long now = SystemClock.elapsedRealtime();
        if ((now - lastUpdateTime) < NO_DELAY) {
            return;
        }
        final boolean schedulesSame = Arrays.equals(this.schedules, schedules);
        final boolean repeatsSame = Arrays.equals(this.repeats, repeats);
        if (!schedulesSame || !repeatsSame) {
            this.schedules = schedules;
            this.repeats = repeats;

            notifyDataSetChanged();
        }
    }

    /**
     * Shifts later entries down one slot, then truncates with a shorter copy. Example with length
     * 4 and position 1: entries 2..3 move to 1..2, then copyOf keeps 3. Both arrays must hold more
     * than position entries.
     */
    public void delete(int position) {
        System.arraycopy(schedules, position + 1, schedules, position, schedules.length - position - 1);
        this.schedules = Arrays.copyOf(schedules, schedules.length - 1);

        System.arraycopy(repeats, position + 1, repeats, position, repeats.length - position - 1);
        this.repeats = Arrays.copyOf(repeats, repeats.length - 1);

        notifyItemRemoved(position);
    }

    /**
     * The new state comes from the row's current label, not from the schedules array: a label
     * equal to caps_off means the schedule turns on. The listener is told first, then icon and
     * label flip locally and the timestamp starts the window that blocks changeList.
     */
    public void changeScheduleState(int pos, PlugVH viewHolder) {
        final String status = viewHolder.tvActiveInactive.getText().toString().trim();
        final boolean isActive = status.equals(context.getString(R.string.caps_off));
        onActiveChangeListener.onActive(pos, isActive);
        viewHolder.ivStatus.setImageDrawable(ContextCompat.getDrawable(context, isActive ? R.drawable.ic_pump_active : R.drawable.ic_pump_inactive));
        viewHolder.tvActiveInactive.setText(isActive ? context.getString(R.string.caps_on) : context.getString(R.string.caps_off));
        lastUpdateTime = SystemClock.elapsedRealtime();
    }

    @NonNull
    @Override
    public PlugVH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new PlugVH(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_plug_schedule, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PlugVH viewHolder, int position) {
        // The click handlers below report the position at click time, not this bind-time position.
        final int pos = viewHolder.getAdapterPosition();
        // Character 12 is the on/off flag, '1' meaning on; for shorter strings the recycled row
        // keeps whatever status it last showed.
        if (schedules[position].length() > 12) {
            viewHolder.ivStatus.setImageDrawable(ContextCompat.getDrawable(context, schedules[position].charAt(12) == '1' ? R.drawable.ic_pump_active : R.drawable.ic_pump_inactive));
            viewHolder.tvActiveInactive.setText(schedules[position].charAt(12) == '1' ? context.getString(R.string.caps_on) : context.getString(R.string.caps_off));
        }
        // Characters 2–5 hold the start and 6–9 the end as HHmm, joined as "HH:mm" before
        // conversion; for example "0830" becomes "08:30".
        if (schedules[position].length() > 13) {
            try {
                String startTime = DateConversion.convertTo12Hrs(schedules[position].substring(2, 4) + ":" + schedules[position].substring(4, 6));
                String endTime = DateConversion.convertTo12Hrs(schedules[position].substring(6, 8) + ":" + schedules[position].substring(8, 10));
                viewHolder.tvTime.setText(startTime + " - " + endTime);
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                viewHolder.tvTime.setText("");
            }
        }

        // Listeners are set again on every bind and skip clicks while the row has no adapter
        // position, such as during removal.
        viewHolder.ivBin.setOnClickListener(view -> {
            final int current = viewHolder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION && allowClick()) {
                onDeleteListener.onDelete(current);
            }
        });
        viewHolder.tvActiveInactive.setOnClickListener(view -> {
            final int current = viewHolder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION && allowClick()) {
                changeScheduleState(current, viewHolder);
            }
        });
        viewHolder.ivStatus.setOnClickListener(view -> {
            final int current = viewHolder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION && allowClick()) {
                changeScheduleState(current, viewHolder);
            }
        });
        viewHolder.ivEdit.setOnClickListener(view -> {
            final int current = viewHolder.getAdapterPosition();
            if (current != RecyclerView.NO_POSITION && allowClick()) {
                editListener.onEdit(current);
            }
        });

        // Characters 2..8 of a repeat string are Monday-to-Sunday flags, and i counts the '1's.
        // Example: "1010000" gives "Mon,Wed", all seven give the everyday text, none gives an
        // empty text. With no repeats the day text is left as it was.
        if (repeats.length > 0) {
            int i = 0;
            List<String> arrDays = new ArrayList<>();
            for (int j = 0; j < arrAllDays.length; j++) {
                i += repeats[pos].charAt(2 + j) == '1' ? 1 : 0;
                if (repeats[pos].charAt(2 + j) == '1') {
                    arrDays.add(arrAllDays[j]);
                }
            }
            if (i == 7) {
                viewHolder.tvDay.setText(context.getString(R.string.everyday));
            } else {
                StringBuilder str = new StringBuilder();
                for (String day : arrDays) {
                    str.append(day).append(",");
                }
                if (str.toString().length() > 0) {
                    // Drops the trailing comma left by the join loop.
                    str = new StringBuilder(str.substring(0, str.toString().length() - 1));
                    viewHolder.tvDay.setText(str.toString());
                } else {
                    viewHolder.tvDay.setText("");
                }
            }
        }
    }

    /**
     * Returns true and records the time only when at least DELAY has passed since the last
     * accepted click, so rejected clicks do not extend the wait and a click on one row blocks
     * every row.
     */
    private boolean allowClick() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < DELAY) {
            return false;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public int getItemCount() {
        return schedules.length;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * Looks up the row's views once so each bind only fills them.
     */
    class PlugVH extends RecyclerView.ViewHolder {
        ImageView ivStatus;
        TextView tvActiveInactive, tvTime, tvDay;
        ImageView ivBin;
        ImageView ivEdit;

        public PlugVH(@NonNull View itemView) {
            super(itemView);
            ivStatus = itemView.findViewById(R.id.ivStatus);
            ivBin = itemView.findViewById(R.id.ivBin);
            ivEdit = itemView.findViewById(R.id.ivEdit);
            tvActiveInactive = itemView.findViewById(R.id.tvActiveInactive);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvDay = itemView.findViewById(R.id.tvDay);
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvActiveInactive, tvTime, tvDay;
        ImageView ivBin;
        ImageView ivEdit, ivStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvActiveInactive = itemView.findViewById(R.id.tvActiveInactive);
            tvTime = itemView.findViewById(R.id.tvTime);
            ivBin = itemView.findViewById(R.id.ivBin);
            ivEdit = itemView.findViewById(R.id.ivEdit);
            ivStatus = itemView.findViewById(R.id.ivStatus);
            tvDay = itemView.findViewById(R.id.tvDay);

        }
    }

    public interface OnEditListener {
        void onEdit(int position);
    }

    public interface OnActiveChangeListener {
        void onActive(int position, boolean isActive);
    }

    public interface OnDeleteListener {
        void onDelete(int position);
    }
}
