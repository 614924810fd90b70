/*
 * Binds an array of schedule strings and a parallel array of repeat strings to RecyclerView rows
 * by reading fixed character positions: index 12 of a schedule is its on/off flag, characters 2 to
 * 9 hold its start and end times, and characters 2 to 8 of a repeat hold its weekday flags. Row
 * clicks go back to the owning ScheduleListActivity. Delete and on/off toggles build "VG004:"
 * commands, sent over MQTT when the pump is in WiFi mode and through deleteSchedule or
 * changeStatus otherwise. Edit opens an AddScheduleDialog with the row's strings. Index i of both
 * arrays describes the same row, and removeItem shrinks them together.
 */
package com.lorriro.ui.pump.adapter;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.AddScheduleDialog;
import com.lorriro.ui.pump.ScheduleListActivity;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.ViewHolder> {

    /**
     * The owning activity serves as the Context for strings, colors and drawables, and its fields
     * and methods such as sendCommandThroughMQTT are also called directly.
     */
    private final ScheduleListActivity context;
    private String[] schedules;
    private String[] repeats;
    /**
     * Rebuilt on every bind from the repeat flags and only read during that same bind.
     */
    private List days;
    private ColorStateList defaultLabelColors;

    public ScheduleListAdapter(String[] schedules, String[] repeats, ScheduleListActivity context) {
        this.schedules = schedules;
        this.context = context;
        this.repeats = repeats;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_pump_schedule, viewGroup, false);
        // Captured once from the first inflated row, before any bind recolors the label, so OFF
        // rows can return to the layout's own text colors.
        if (defaultLabelColors == null) {
            defaultLabelColors = ((TextView) v.findViewById(R.id.tvActiveInactive)).getTextColors();
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        // A schedule needs at least 13 characters for the flag at index 12; shorter entries leave
        // the icon and label unchanged.
        if (schedules[i].length() > 12) {
            if (schedules[i].charAt(12) == '1') {
                viewHolder.ivPumpStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_active));
            } else {
                viewHolder.ivPumpStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_inactive));
            }
        }

        if (schedules[i].length() > 12) {
            viewHolder.tvActiveInactive.setText("" + getActiveInactiveStatus(schedules[i].charAt(12)));
        }
        if (schedules[i].length() > 12) {
            // The decision compares the resolved label string rather than the raw flag character.
            if (getActiveInactiveStatus(schedules[i].charAt(12)).equals(context.getString(R.string.caps_on))) {
                viewHolder.tvActiveInactive.setTextColor(ContextCompat.getColor(context, R.color.color_tab_highlight_text));
            } else {
                viewHolder.tvActiveInactive.setTextColor(defaultLabelColors);
            }
        }
        // Characters 2-3 and 4-5 give the start hour and minute, and 6-7 and 8-9 give the end. For
        // example, characters 2 to 9 of "06301845" produce convertTo12Hrs("06:30") + " - " +
        // convertTo12Hrs("18:45").
        if (schedules[i].length() > 13) {
            viewHolder.tvTime.setText(DateConversion.convertTo12Hrs(schedules[i].substring(2, 4) +
                    ":" +
                    schedules[i].substring(4, 6)) +
                    " - " +
                    DateConversion.convertTo12Hrs(schedules[i].substring(6, 8) +
                            ":" +
                            schedules[i].substring(8, 10)));
        }

        viewHolder.ivBin.setOnClickListener(view -> {
            ((ScheduleListActivity) context).mAlertHelper.showAlert(context.getString(R.string.confirm_delete),
                    context.getString(R.string.confirm_delete_schedule),
                    context.getString(R.string.yes),
                    context.getString(R.string.no),
                    (di, which) -> {
                        di.dismiss();
                        // The position is read when the user confirms, not when the row was bound,
                        // because earlier removals shift rows. A detached row gives NO_POSITION,
                        // and then nothing is sent.
                        int pos = viewHolder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The key is taken before removeItem, which rebuilds repeats and would put
                        // a different entry at pos.
                        String key = repeats[pos].substring(0, 2);

                        if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                            // In WiFi mode the activity's static delete flag and send time are set
                            // before the MQTT command goes out.
                            ScheduleListActivity.IS_DELETE = true;
                            context.currentTime = Calendar.getInstance().getTime();

                            context.showLoadingProgress(context.getString(R.string.info_wait), false);
                            // The row disappears at once, before any reply to the command.
                            removeItem(pos);
                            // The first two characters of the row's repeat entry are appended to
                            // "VG004:0".
                            context.sendCommandThroughMQTT("VG004:0" + key);
                        } else {
                            context.showLoadingProgress(context.getString(R.string.info_wait), false);
                            removeItem(pos);
                            // Without WiFi mode the same "VG004:0" command goes through
                            // deleteSchedule instead of MQTT.
                            context.deleteSchedule("VG004:0" + key);
                        }
                    }, (di, which) ->
                            di.dismiss(), true);
        });

        viewHolder.ivEdit.setOnClickListener(view -> {
            // Clicks within 2 seconds of the last accepted edit or toggle click are ignored. The
            // timestamp is shared by every row of this adapter.
            if (isRepeatClick()) {
                return;
            }
            int pos = viewHolder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            preventMultipleClick();
            // Sets the activity's static isAdd flag and hands the dialog both strings, the row
            // position and a from_edit flag.
            ScheduleListActivity.isAdd = true;
            final AddScheduleDialog infoDialog = new AddScheduleDialog();
            Bundle bundle = new Bundle();
            bundle.putString("schedule", schedules[pos]);
            bundle.putString("repeat", repeats[pos]);
            bundle.putInt("position", pos);
            bundle.putBoolean("from_edit", true);
            infoDialog.setArguments(bundle);

            infoDialog.show(context.getSupportFragmentManager(), "AddSchedule");
        });

        // The icon, status, time and day views all toggle the row's on/off flag.
        View.OnClickListener toggle = view -> {
            if (isRepeatClick()) {
                return;
            }
            preventMultipleClick();
            context.vibrateTheDevice();

            // The position is resolved at click time inside toggleBound, not captured from i.
            toggleBound(viewHolder);
        };
        viewHolder.ivPumpStatus.setOnClickListener(toggle);
        viewHolder.tvActiveInactive.setOnClickListener(toggle);
        viewHolder.tvTime.setOnClickListener(toggle);
        viewHolder.tvDay.setOnClickListener(toggle);

        Log.d("REPEAT_LENGTH", "" + repeats.length);
        // With an empty repeats array no day text is set. Otherwise repeats must be at least as
        // long as schedules, or repeats[i] throws ArrayIndexOutOfBoundsException.
        if(repeats.length > 0){
            if(repeats[i].length() == 10){

                // All seven flags set shows the "everyday" string. The early return skips only the
                // day-list building, because day text is the last thing bound.
                if (repeats[i].charAt(2) == '1' && repeats[i].charAt(3) == '1'
                        && repeats[i].charAt(4) == '1' && repeats[i].charAt(5) == '1'
                        && repeats[i].charAt(6) == '1' && repeats[i].charAt(7) == '1'
                        && repeats[i].charAt(8) == '1') {

                    viewHolder.tvDay.setText(context.getString(R.string.everyday));
                    return;
                }
            }

            days = new ArrayList();

            // Characters 2 to 8 map Monday to Sunday in order; for example, flags "1010100" add
            // Mon, Wed and Fri.
            if(repeats[i].length() == 10){
                if(repeats[i].charAt(2) == '1'){
                    days.add("Mon");
                }
                if(repeats[i].charAt(3) == '1'){
                    days.add("Tue");
                }
                if(repeats[i].charAt(4) == '1'){
                    days.add("Wed");
                }
                if(repeats[i].charAt(5) == '1'){
                    days.add("Thu");
                }
                if(repeats[i].charAt(6) == '1'){
                    days.add("Fri");
                }
                if(repeats[i].charAt(7) == '1'){
                    days.add("Sat");
                }
                if(repeats[i].charAt(8) == '1'){
                    days.add("Sun");
                }
            }

            // Every name gets a trailing comma and the last one is cut off, giving "Mon,Wed,Fri".
            // With no flags set, s2 is empty and tvDay keeps its current text.
            StringBuilder s= new StringBuilder();
            for (Object d: days) {
                s.append(d);
                s.append(",");
            }
            String s2 = s.toString();
            if (s2.length() > 0) {
                s2 = s2.substring(0, s2.length() - 1);
                viewHolder.tvDay.setText(s2);
            }
        }
    }

    /**
     * Decides the new state from the label text, not from the schedule string. A label reading OFF
     * sends the schedule with '1' at index 12, and any other label sends '0'. The icon, label and
     * color switch right after the command is handed off, without waiting for a result, and only
     * the non-WiFi path shows the wait progress.
     */
    private void handleStatus(ImageView iv, TextView txV, String schedule) {
        if (txV.getText().toString().trim().equals(context.getString(R.string.caps_off))) {

            if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                context.currentTime = Calendar.getInstance().getTime();

                context.sendCommandThroughMQTT("VG004:" + insertPumpStatus(schedule, '1'));
            } else {
                context.showLoadingProgress(context.getString(R.string.info_wait), false);
                context.changeStatus("VG004:" + insertPumpStatus(schedule, '1'));
            }
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_active));
            txV.setText(context.getString(R.string.caps_on));
            txV.setTextColor(ContextCompat.getColor(context, R.color.color_tab_highlight_text));
        } else {
            if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                context.currentTime = Calendar.getInstance().getTime();

                context.sendCommandThroughMQTT("VG004:" + insertPumpStatus(schedule, '0'));
            } else {
                context.showLoadingProgress(context.getString(R.string.info_wait), false);
                context.changeStatus("VG004:" + insertPumpStatus(schedule, '0'));
            }
            iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_inactive));
            txV.setText(context.getString(R.string.caps_off));
            txV.setTextColor(defaultLabelColors);
        }
    }

    private void toggleBound(ViewHolder holder) {
        int pos = holder.getAdapterPosition();
        // A holder no longer attached to a position sends nothing.
        if (pos != RecyclerView.NO_POSITION) {
            handleStatus(holder.ivPumpStatus, holder.tvActiveInactive, schedules[pos]);
        }
    }

    /**
     * Returns a copy with index 12 replaced, so a flag of '0' becomes '1' for status '1'. The
     * schedule must have at least 13 characters, or setCharAt throws
     * StringIndexOutOfBoundsException.
     */
    private String insertPumpStatus(String schedule, char status) {

        StringBuilder tempSchedule = new StringBuilder(schedule);
        tempSchedule.setCharAt(12, status); //on:1, off:0
        return tempSchedule.toString();
    }

    /**
     * Any character other than '1', including '0', maps to the OFF string.
     */
    private String getActiveInactiveStatus(char status) {
        if (status == '1') {
            return context.getString(R.string.caps_on);
        }
        return context.getString(R.string.caps_off);
    }

    @Override
    public int getItemCount() {
        // The row count follows schedules alone, and repeats is indexed by the same positions.
        return schedules.length;
    }


    /**
     * Both arrays are rebuilt, so getItemCount drops by one and the rows keep their repeat entries.
     * A position equal to the size removes the last row instead.
     */
    public void removeItem(int position) {
        // Arrays.asList returns a fixed-size list, so each array is copied into an ArrayList
        // before an element is removed. With three rows, removeItem(1) drops index 1 and
        // removeItem(3) drops index 2.
        List tempList = new ArrayList<>(Arrays.asList(schedules));
        List tempRepeats = new ArrayList<>(Arrays.asList(repeats));

        if (position == tempList.size()) {
            tempList.remove(position - 1);
            tempRepeats.remove(position - 1);

            notifyItemRemoved(position - 1);
            schedules = (String[]) tempList.toArray(new String[0]);
        } else {
            tempList.remove(position);
            tempRepeats.remove(position);

            notifyItemRemoved(position);
            schedules = (String[]) tempList.toArray(new String[0]);
        }
        repeats = (String[]) tempRepeats.toArray(new String[0]);
    }

    /**
     * Looks up each row's six views once per inflated layout so binds can reuse them.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvActiveInactive, tvTime, tvDay;
        ImageView ivBin, ivEdit, ivPumpStatus;

        public ViewHolder(View v) {
            super(v);
            tvActiveInactive = v.findViewById(R.id.tvActiveInactive);
            tvTime = v.findViewById(R.id.tvTime);
            ivBin = v.findViewById(R.id.ivBin);
            ivEdit = v.findViewById(R.id.ivEdit);
            ivPumpStatus = v.findViewById(R.id.ivPumpStatus);
            tvDay = v.findViewById(R.id.tvDay);
        }
    }


    /**
     * Elapsed-realtime milliseconds of the last accepted click. Starting at 0 lets the first click
     * through once the device has been up longer than 2 seconds.
     */
    private long mLastClickTime = 0;

    /**
     * Both callers check isRepeatClick just before calling this, so the inner check passes and the
     * current time is recorded.
     */
    private void preventMultipleClick() {
        // Records the click time unless within a 2 second threshold of the last one
        if (isRepeatClick()) {
            return;
        }
        // elapsedRealtime keeps counting through deep sleep and is unaffected by wall-clock
        // changes, so the window cannot be skipped or stretched by a clock adjustment.
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    private boolean isRepeatClick() {
        // True while fewer than 2000 ms have passed since the last recorded click.
        return SystemClock.elapsedRealtime() - mLastClickTime < 2000;
    }

}
