/*
 * Fills a list of pump schedule rows from two parallel string arrays, reading fixed character
 * positions for the times, temperature, status flag and day flags of each entry. Taps on a row go
 * back to the hosting activity. Toggling or deleting builds a VG004 command and sends it over MQTT
 * when the pump is in WiFi mode, or through the activity's direct mode otherwise. Editing opens a
 * dialog with the row's data. Both arrays must stay the same length and order, because every
 * lookup and removeItem use one position for both.
 */
package com.lorriro.ui.verano.iris;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class IrisScheduleListAdapter extends RecyclerView.Adapter<IrisScheduleListAdapter.ViewHolder> {

    /**
     * Each entry holds, by index, a two-digit start hour and minute at 2..5, an end hour and
     * minute at 6..9, the temperature at 10..11 and a status flag at 12. Character 13 is also read
     * for the label colour.
     */
    private String[] schedules;
    /**
     * Parallel to schedules. The first two characters are appended to the delete command, and
     * characters 2..8 are the day flags.
     */
    private String[] repeats;
    /**
     * The hosting activity, used as the Android context and for alerts, progress, vibration and
     * sending commands.
     */
    private final IrisScheduleListActivity context;
    /**
     * Rebuilt on each bind of a row that does not repeat every day.
     */
    private List days;
    /**
     * Elapsed-realtime of the last accepted tap, shared by all rows, so a tap on one row also
     * blocks quick taps on the others.
     */
    private long mLastClickTime = 0;
    private final int type;
    /**
     * Passed unchanged into the edit dialog's arguments.
     */
    private final String key1, key2, deviceCode;

    /**
     * The arrays are held as given until removeItem replaces them with shortened ones.
     */
    public IrisScheduleListAdapter(String[] schedules, String[] repeats, IrisScheduleListActivity context, int type, String key1, String key2, String deviceCode) {
        this.schedules = schedules;
        this.context = context;
        this.repeats = repeats;
        this.type = type;
        this.key1 = key1;
        this.key2 = key2;
        this.deviceCode = deviceCode;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches each row itself.
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_iris_schedule, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final IrisScheduleListAdapter.ViewHolder viewHolder, final int i) {
        // Flag '1' or '3' shows the active icon and any other value the inactive one. A string of
        // 12 characters or fewer leaves the icon unchanged.
        if (schedules[i].length() > 12) {
            if (schedules[i].charAt(12) == '1' || schedules[i].charAt(12) == '3') {
                viewHolder.ivPumpStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_active));
            } else {
                viewHolder.ivPumpStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_inactive));
            }
        }

        if (schedules[i].length() > 12) {
            viewHolder.tvActiveInactive.setText("" + getActiveInactiveStatus(schedules[i].charAt(12)));
        }

        if (schedules[i].length() > 13) {
            // The highlight colour follows character 13, using the same '1'/'3' rule as the label.
            if (getActiveInactiveStatus(schedules[i].charAt(13)).equals(context.getString(R.string.caps_on))) {
                viewHolder.tvActiveInactive.setTextColor(ContextCompat.getColor(context, R.color.color_tab_highlight_text));
            }
            viewHolder.tvTemp.setText((getControls(schedules[i]) + context.getString(R.string.temp_unit)));
        }

        // Example: for "AB063018302510", characters 2..5 and 6..9 give 06:30 and 18:30 for
        // convertTo12Hrs, 10..11 give the temperature 25, and flag '1' shows ON.
        if (schedules[i].length() > 13)
            viewHolder.tvTime.setText(DateConversion.convertTo12Hrs(schedules[i].substring(2, 4) + ":" + schedules[i].substring(4, 6)) +
                    " - " +
                    DateConversion.convertTo12Hrs(schedules[i].substring(6, 8) + ":" + schedules[i].substring(8, 10)));

        // The lambdas capture the position i given at bind time, so they rely on removeItem
        // causing a rebind to keep it current.
        viewHolder.ivBin.setOnClickListener(view -> {
            context.mAlertHelper.showAlert(context.getString(R.string.confirm_delete),
                    context.getString(R.string.confirm_delete_schedule), context.getString(R.string.yes), context.getString(R.string.no), (di, i1) -> {
                        di.dismiss();
                        // The WiFi path also sets IS_DELETE and stamps currentTime on the activity
                        // before sending, while the direct path only shows progress. Both paths
                        // remove the row locally right away.
                        if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                            IrisScheduleListActivity.IS_DELETE = true;
                            context.currentTime = Calendar.getInstance().getTime();
                            context.showLoadingProgress(context.getString(R.string.info_wait), false);
                            // The delete command is "VG004:0" followed by the first two characters
                            // of the deleted row's repeat entry, read before removeItem shrinks both arrays.
                            context.sendCommandThroughMQTT("VG004:0" + repeats[i].substring(0, 2));
                            removeItem(i);
                        } else {
                            context.showLoadingProgress(context.getString(R.string.info_wait), false);
                            context.handleDirectMode("VG004:0" + repeats[i].substring(0, 2));
                            removeItem(i);
                        }
                    }, (di, i12) -> di.dismiss(), true);
        });

        // The shared click guard drops a second edit tap within a second. The dialog gets the
        // row's strings, its position, the keys and from_edit set to true.
        viewHolder.ivEdit.setOnClickListener(view -> {
            if (preventMultipleClick()) return;
            IrisScheduleListActivity.WRITE_STATUS = true;
            IrisAddScheduleDialog dialog = new IrisAddScheduleDialog();
            Bundle bundle = new Bundle();
            // After removeItem shrinks the arrays, a listener bound earlier can still hold a
            // position equal to the new length, so it falls back to the previous entry instead of
            // reading past the end.
            bundle.putString("schedule", i == schedules.length ? schedules[i - 1] : schedules[i]);
            bundle.putString("repeat", i == repeats.length ? repeats[i - 1] : repeats[i]);
            bundle.putInt("position", i);
            bundle.putBoolean("from_edit", true);
            bundle.putString("key1", key1);
            bundle.putString("key2", key2);
            bundle.putString("device_code", deviceCode);
            dialog.setArguments(bundle);
            dialog.show(context.getSupportFragmentManager(), "AddSchedule");
        });

        // Tapping the icon, the label, the time or the days all toggle the status in the same way.
        viewHolder.ivPumpStatus.setOnClickListener(view -> {
            if (preventMultipleClick()) return;
            context.vibrateTheDevice();
            handleStatus(viewHolder.ivPumpStatus, viewHolder.tvActiveInactive, i == schedules.length ? schedules[i - 1] : schedules[i]);
        });

        viewHolder.tvActiveInactive.setOnClickListener(view -> {
            if (preventMultipleClick()) return;
            context.vibrateTheDevice();
            handleStatus(viewHolder.ivPumpStatus, viewHolder.tvActiveInactive, i == schedules.length ? schedules[i - 1] : schedules[i]);
        });

        viewHolder.tvTime.setOnClickListener(view -> {
            if (preventMultipleClick()) return;
            context.vibrateTheDevice();
            handleStatus(viewHolder.ivPumpStatus, viewHolder.tvActiveInactive, i == schedules.length ? schedules[i - 1] : schedules[i]);
        });

        viewHolder.tvDay.setOnClickListener(view -> {
            if (preventMultipleClick()) return;
            context.vibrateTheDevice();
            handleStatus(viewHolder.ivPumpStatus, viewHolder.tvActiveInactive, i == schedules.length ? schedules[i - 1] : schedules[i]);
        });

        // Example: "XX1010100" has flags at 2, 4 and 6, so the row shows "Mon,Wed,Fri". All seven
        // flags show the everyday text instead.
        if (repeats.length > 0) {
            // Characters 2..8 of a repeat entry flag Monday through Sunday
            if (repeats[i].charAt(2) == '1' && repeats[i].charAt(3) == '1'
                    && repeats[i].charAt(4) == '1' && repeats[i].charAt(5) == '1'
                    && repeats[i].charAt(6) == '1' && repeats[i].charAt(7) == '1'
                    && repeats[i].charAt(8) == '1') {
                viewHolder.tvDay.setText(context.getString(R.string.everyday));
            } else {
                days = new ArrayList<String>();
                if (repeats[i].charAt(2) == '1') days.add("Mon");
                if (repeats[i].charAt(3) == '1') days.add("Tue");
                if (repeats[i].charAt(4) == '1') days.add("Wed");
                if (repeats[i].charAt(5) == '1') days.add("Thu");
                if (repeats[i].charAt(6) == '1') days.add("Fri");
                if (repeats[i].charAt(7) == '1') days.add("Sat");
                if (repeats[i].charAt(8) == '1') days.add("Sun");
                StringBuilder result = new StringBuilder();
                for (Object s : days) {
                    result.append(s).append(",");
                }
                String st = result.toString();
                // With no day flag set the string is empty, and the day label keeps whatever text
                // it had.
                if (st.length() > 0) {
                    String str = st.substring(0, st.length() - 1);
                    viewHolder.tvDay.setText(str);
                }
                // In this branch the temperature is set again with ℃, replacing the unit text
                // written above.
                viewHolder.tvTemp.setText((getControls(schedules[i]) + "℃"));
            }
        }
    }

    // Characters 10..11 of a schedule entry hold the temperature
    private String getControls(String schedule) {
        Log.d("GET_CONTROLS", schedule);
        // The schedule needs at least 12 characters, or substring throws
        // StringIndexOutOfBoundsException.
        return schedule.substring(10, 12);
    }

    /**
     * The new state is chosen from the label's current text, not from the stored schedule: OFF
     * sends flag '1' and turns the row on, and any other text sends '0'. The views change at once
     * without waiting for a reply, and the schedules array is not changed.
     */
    private void handleStatus(ImageView ivPumpStatus, TextView tvActiveInactive, String schedule) {
        if (tvActiveInactive.getText().toString().trim().equals(context.getString(R.string.caps_off))) {
            if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                context.currentTime = Calendar.getInstance().getTime();
                // The WiFi path stamps currentTime and shows no progress, while the direct path
                // shows progress before sending.
                context.sendCommandThroughMQTT("VG004:" + insertPumpStatus(schedule, '1'));
            } else {
                context.showLoadingProgress(context.getString(R.string.info_wait), false);
                context.handleDirectMode("VG004:" + insertPumpStatus(schedule, '1'));
            }
            ivPumpStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_active));
            tvActiveInactive.setText(context.getString(R.string.caps_on));
            tvActiveInactive.setTextColor(ContextCompat.getColor(context, R.color.color_tab_highlight_text));
        } else {
            if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                context.currentTime = Calendar.getInstance().getTime();
                context.sendCommandThroughMQTT("VG004:" + insertPumpStatus(schedule, '0'));
            } else {
                context.showLoadingProgress(context.getString(R.string.info_wait), false);
                context.handleDirectMode("VG004:" + insertPumpStatus(schedule, '0'));
            }
            ivPumpStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_inactive));
            tvActiveInactive.setText(context.getString(R.string.caps_off));
        }
    }

    // Character 12 of a schedule entry holds the pump status flag
    private String insertPumpStatus(String vg004, char status) {
        // Example: "AB063018302510" with '0' becomes "AB063018302500". A string shorter than 13
        // characters makes setCharAt throw.
        StringBuilder sb = new StringBuilder(vg004);
        sb.setCharAt(12, status);
        return sb.toString();
    }

    private String getActiveInactiveStatus(char status) {
        return status == '1' || status == '3' ? context.getString(R.string.caps_on) : context.getString(R.string.caps_off);
    }

    @Override
    public int getItemCount() {
        // The count comes from schedules alone, so repeats must be at least as long.
        return schedules.length;
    }

    /**
     * Both arrays are shortened. The rows after the removed one are bound again, so their clicks
     * use their new positions.
     */
    public void removeItem(int position) {
        // The arrays are copied into ArrayLists because a list from Arrays.asList cannot shrink.
        List<String> shredulesList = new ArrayList<>(Arrays.asList(schedules));
        List<String> repeatList = new ArrayList<>(Arrays.asList(repeats));
        // A position equal to the size comes from a listener bound before an earlier removal, so
        // the last entry is removed instead and no later rows need rebinding.
        if (position == shredulesList.size()) {
            shredulesList.remove(position - 1);
            repeatList.remove(position - 1);
            notifyItemRemoved(position - 1);
        } else {
            shredulesList.remove(position);
            repeatList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, shredulesList.size() - position);
        }
        // RecyclerView rebinds on its next layout pass, and by then these fields hold the
        // shortened arrays.
        schedules = shredulesList.toArray(new String[0]);
        repeats = repeatList.toArray(new String[0]);
    }

    /**
     * True for a tap within 1000 ms of the last accepted one, which the caller then drops.
     */
    private boolean preventMultipleClick() {
        // Example: after a tap accepted at 5000 ms, a tap at 5600 ms is dropped (600 < 1000) and
        // the timestamp stays 5000, so a tap at 6100 ms is accepted.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return true;
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Looks up the row's views once per inflation, so binding only sets their content.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvActiveInactive, tvTime, tvDay, tvTemp;
        ImageView ivBin, ivEdit, ivPumpStatus;

        public ViewHolder(View view) {
            super(view);
            tvActiveInactive = view.findViewById(R.id.tvActiveInactive);
            tvTime = view.findViewById(R.id.tvTime);
            ivBin = view.findViewById(R.id.ivBin);
            ivEdit = view.findViewById(R.id.ivEdit);
            ivPumpStatus = view.findViewById(R.id.ivPumpStatus);
            tvDay = view.findViewById(R.id.tvDay);
            tvTemp = view.findViewById(R.id.tvTemp);
        }
    }
}
