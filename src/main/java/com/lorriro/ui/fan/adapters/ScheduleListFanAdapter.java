/*
 * Lists fan schedules from two parallel string arrays, one schedule string and one repeat string
 * per row, and decodes them into a status, a speed or mode, a time range and a day list. A
 * schedule string holds the start and end times at characters 2–9 and a two-digit mode at 10–11,
 * whose last digit also serves as the speed. It also holds an on/off flag at 12 and a
 * speed-or-mode selector at 13. A repeat string carries a two-character id and day flags at 2–8.
 * Delete, edit and status toggles go back to the hosting ScheduleFanListActivity, which sends
 * commands over MQTT when the pump preference reports WiFi mode and through deleteSchedule or
 * changeStatus otherwise.
 */
package com.lorriro.ui.fan.adapters;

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
import com.lorriro.ui.fan.activity.ScheduleFanListActivity;
import com.lorriro.ui.fan.fragments.bldc.BldcFanAddScheduleDialog;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ScheduleListFanAdapter extends RecyclerView.Adapter<ScheduleListFanAdapter.ViewHolder> {


    private ScheduleFanListActivity context;
    /**
     * schedules sets the row count; repeats is read at the same position and must be at least as
     * long whenever it is not empty.
     */
    private String[] schedules, repeats;
    private List<String> days;

    public ScheduleListFanAdapter(String schedules[], String[] repeat, ScheduleFanListActivity activity) {
        this.schedules = schedules;
        this.context = activity;
        this.repeats = repeat;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_fan_schedule, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {
        // A string of 12 characters or fewer has no status flag: the icon keeps whatever the
        // recycled view showed and the label is set empty.
        if (schedules[i].length() > 12) {
            if (schedules[i].charAt(12) == '1')
                viewHolder.ivFanStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_active));
            else
                viewHolder.ivFanStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_inactive));
        }
        String status = "";
        if (schedules[i].length() > 12)
            status = status + getActiveInactiveStatus(schedules[i].charAt(12));

        viewHolder.tvActiveInactive.setText(status);

        String speed = "";
        // Character 13 picks the display: '1' shows the single digit at 11 as a speed, and
        // anything else maps the two digits at 10–11 to a named mode, with unknown codes shown as
        // custom sleep. For "01063007450310", character 13 is '0' and characters 10–11 are "03",
        // so it shows the breeze_3 string; with '1' at 13 it would show speed 3.
        if (schedules[i].length() > 13) {
            if (schedules[i].charAt(13) == '1') {

                //Speed
                speed = context.getString(R.string.speed) + ":";
                viewHolder.tvFanSpeedHeader.setText(speed);
                speed = schedules[i].substring(11, 12);

                viewHolder.tvFanSpeed.setText(speed);

            } else {

                //Mode
                speed = context.getString(R.string.mode) + ":";
                viewHolder.tvFanSpeedHeader.setText(speed);
                String value = schedules[i].substring(10, 12);
                //00 - Sleep standard /01 - Breeze 1 /02 - Breeze 2 /03 - Breeze 3 /99 - Boost /50 - Eco
                switch (value) {
                    case "00":
                        viewHolder.tvFanSpeed.setText(context.getString(R.string.text_sleep_standard));
                        break;
                    case "01":
                        viewHolder.tvFanSpeed.setText(context.getString(R.string.breeze_1));
                        break;
                    case "02":
                        viewHolder.tvFanSpeed.setText(context.getString(R.string.breeze_2));
                        break;
                    case "03":
                        viewHolder.tvFanSpeed.setText(context.getString(R.string.breeze_3));
                        break;
                    case "99":
                        viewHolder.tvFanSpeed.setText(context.getString(R.string.text_boost));
                        break;
                    case "50":
                        viewHolder.tvFanSpeed.setText(context.getString(R.string.text_eco));
                        break;
                    default:
                        viewHolder.tvFanSpeed.setText(context.getString(R.string.text_sleep_custom));
                }
            }
        }


        // The color is set in both branches because holders are recycled; defaultStatusColors
        // undoes a highlight left from an earlier row.
        if (schedules[i].length() > 12 &&
                getActiveInactiveStatus(schedules[i].charAt(12)).equals(context.getString(R.string.caps_on)))
            viewHolder.tvActiveInactive.setTextColor(ContextCompat.getColor(context, R.color.color_tab_highlight_text));
        else
            viewHolder.tvActiveInactive.setTextColor(viewHolder.defaultStatusColors);

        String time = "";
        // For "01063007450310", "06:30" and "07:45" each pass through
        // DateConversion.convertTo12Hrs and are joined with " - ". A string shorter than 14
        // characters leaves the time empty.
        if (schedules[i].length() > 13)
            time = DateConversion.convertTo12Hrs(schedules[i].substring(2, 4) + ":" +
                    schedules[i].substring(4, 6)) + " - " +
                    DateConversion.convertTo12Hrs(schedules[i].substring(6, 8) + ":" +
                            schedules[i].substring(8, 10));

        viewHolder.tvTime.setText(time);

        // Deletion waits for confirmation. The position is read when Yes is tapped rather than at
        // bind time, and a row no longer in the adapter is ignored.
        viewHolder.ivBin.setOnClickListener(view ->
                context.
                        mAlertHelper.showAlert(context.getString(R.string.confirm_delete),
                                context.getString(R.string.confirm_delete_schedule),
                                context.getString(R.string.yes),
                                context.getString(R.string.no),

                                (dialog, which) -> {
                                    dialog.dismiss();
                                    int pos = viewHolder.getAdapterPosition();
                                    if (pos == RecyclerView.NO_POSITION) return;
                                    String id = repeats[pos].substring(0, 2);
                                    if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                                        // In WiFi mode the activity's static IS_DELETE flag and
                                        // currentTime are set before the command is sent; no such
                                        // flags are set in the other branch.
                                        ScheduleFanListActivity.IS_DELETE = true;
                                        context.currentTime = Calendar.getInstance().getTime();
                                        context.showLoadingProgress(context.getString(R.string.info_wait), false);
                                        removeItem(pos);
                                        // The deleted row's repeat entry is read before removeItem()
                                        // shrinks the arrays. Its first two chars go into the
                                        // delete command after "VG004:0".
                                        context.sendCommandThroughMQTT("VG004:" + "0" + id);
                                    } else {
                                        context.showLoadingProgress(context.getString(R.string.info_wait), false);
                                        removeItem(pos);
                                        context.deleteSchedule("VG004:" + "0" + id);
                                    }
                                },
                                (dialog, which) -> dialog.dismiss(), true));


        viewHolder.ivEdit.setOnClickListener(view -> {
            // A click within 2 seconds of the last accepted edit or toggle click is dropped.
            if (isRepeatedClick()) return;
            int pos = viewHolder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            // Sets the activity's static isAdd flag and opens BldcFanAddScheduleDialog with the
            // row's schedule and repeat strings.
            ScheduleFanListActivity.isAdd = true;
            BldcFanAddScheduleDialog addScheduleDialog = new BldcFanAddScheduleDialog();
            Bundle bundle = new Bundle();
            // If the index equals the array length, the previous entry is used, so the lookup
            // stays in range.
            bundle.putString("schedule", (pos == schedules.length) ? schedules[pos - 1] : schedules[pos]);
            bundle.putString("repeat", (pos == repeats.length) ? repeats[pos - 1] : repeats[pos]);
            // Marks this as an edit of row pos rather than a new schedule.
            bundle.putInt("position", pos);
            bundle.putBoolean("from_edit", true);
            addScheduleDialog.setArguments(bundle);
            addScheduleDialog.show(context.getSupportFragmentManager(), "AddSchedule");
        });


        // The icon, status label, time and day label share one listener that flips the on/off
        // state, reading the schedule at the holder's current position.
        View.OnClickListener toggle = view1 -> {
            if (isRepeatedClick() || viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
            context.vibrateTheDevice();
            handleStatus(viewHolder.ivFanStatus, viewHolder.tvActiveInactive,
                    schedules[viewHolder.getAdapterPosition()]);
        };
        viewHolder.ivFanStatus.setOnClickListener(toggle);
        viewHolder.tvActiveInactive.setOnClickListener(toggle);
        viewHolder.tvTime.setOnClickListener(toggle);
        viewHolder.tvDay.setOnClickListener(toggle);

        Log.d("REPEAT_LENGTH", "" + repeats.length);
        // An empty repeats array leaves the day label as it was.
        if (repeats.length > 0) {
            // A 10-character string with '1' at each of characters 2–8 reads as every day.
            // Otherwise each set flag adds its day, from Monday at 2 to Sunday at 8, so
            // "0211111000" lists Mon,Tue,Wed,Thu,Fri. A string of any other length gives an empty
            // label.
            if (repeats[i].length() == 10 &&
                    repeats[i].charAt(2) == '1' && repeats[i].charAt(3) == '1' &&
                    repeats[i].charAt(4) == '1' && repeats[i].charAt(5) == '1' &&
                    repeats[i].charAt(6) == '1' && repeats[i].charAt(7) == '1' &&
                    repeats[i].charAt(8) == '1')
                viewHolder.tvDay.setText(context.getString(R.string.everyday));
            else {
                days = new ArrayList<>();
                if (repeats[i].length() == 10) {
                    if (repeats[i].charAt(2) == '1')
                        days.add("Mon");
                    if (repeats[i].charAt(3) == '1')
                        days.add("Tue");
                    if (repeats[i].charAt(4) == '1')
                        days.add("Wed");
                    if (repeats[i].charAt(5) == '1')
                        days.add("Thu");
                    if (repeats[i].charAt(6) == '1')
                        days.add("Fri");
                    if (repeats[i].charAt(7) == '1')
                        days.add("Sat");
                    if (repeats[i].charAt(8) == '1')
                        days.add("Sun");
                }
                StringBuilder builder = new StringBuilder();
                for (Object o : days) {
                    builder.append(o);
                    builder.append(",");
                }
                String str = builder.toString();
                // The trailing comma is dropped. With no day flags set, the text is cleared.
                if (str.length() > 0) {
                    viewHolder.tvDay.setText(str.substring(0, str.length() - 1));
                } else {
                    viewHolder.tvDay.setText("");
                }
            }
        }
    }


    /**
     * The current state is taken from the label text: OFF turns the schedule on, and any other
     * text turns it off. The command is "VG004:" followed by the schedule with character 12
     * replaced. WiFi mode records currentTime and sends it over MQTT; otherwise a progress dialog
     * is shown and changeStatus sends it.
     */
    private void handleStatus(ImageView ivFanStatus, TextView tvDays,
                              String schedule) {
        if (tvDays.getText().toString().trim().
                equals(context.getString(R.string.caps_off))) {
            if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                context.currentTime = Calendar.getInstance().getTime();
                context.sendCommandThroughMQTT("VG004:" + insertFanStatus(schedule, '1'));
            } else {
                context.showLoadingProgress(context.getString(R.string.info_wait), false);
                context.changeStatus("VG004:" + insertFanStatus(schedule, '1'));
            }
            ivFanStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_active));
            tvDays.setText(context.getString(R.string.caps_on));
            tvDays.setTextColor(ContextCompat.getColor(context, R.color.color_tab_highlight_text));

        } else {
            if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                context.currentTime = Calendar.getInstance().getTime();
                context.sendCommandThroughMQTT("VG004:" + insertFanStatus(schedule, '0'));
            } else {
                context.showLoadingProgress(context.getString(R.string.info_wait), false);
                context.changeStatus("VG004:" + insertFanStatus(schedule, '0'));
            }
            ivFanStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_inactive));
            tvDays.setText(context.getString(R.string.caps_off));
        }
    }

    /**
     * Needs a string longer than 12 characters, or setCharAt throws
     * StringIndexOutOfBoundsException. "01063007450310" with '0' becomes "01063007450300".
     */
    private String insertFanStatus(String schedule, char insert) {
        StringBuilder stringBuilder = new StringBuilder(schedule);
        stringBuilder.setCharAt(12, insert);
        return stringBuilder.toString();
    }

    private String getActiveInactiveStatus(char status) {
        return status == '1' ? context.getString(R.string.caps_on) : context.getString(R.string.caps_off);
    }


    @Override
    public int getItemCount() {
        return schedules.length;
    }

    public void removeItem(int position) {
        // Works on a copy and then replaces the schedules array, and the repeats array likewise.
        ArrayList<String> arrayList = new ArrayList<String>(Arrays.asList(schedules));
        // A position equal to the array size is moved back by one, so the last row goes instead;
        // the adjusted position is also used for repeats. With 4 schedules, position 4 removes
        // index 3.
        if (position == arrayList.size()) {
            position = position - 1;
            arrayList.remove(position);
            notifyItemRemoved(position);
            schedules = arrayList.toArray(new String[0]);

        } else {
            arrayList.remove(position);
            notifyItemRemoved(position);
            schedules = arrayList.toArray(new String[0]);
        }
        // repeats is shortened only when it has an entry at that position, so a shorter repeats
        // array is left unchanged.
        if (position < repeats.length) {
            ArrayList<String> repeatList = new ArrayList<String>(Arrays.asList(repeats));
            repeatList.remove(position);
            repeats = repeatList.toArray(new String[0]);
        }
    }

    /**
     * Shared by the edit and toggle listeners: a click counts only if 2000 ms have passed since
     * the last accepted one.
     */
    private static final long CLICK_TIME_INTERVAL = 2000;
    private long mLastClickTime = 0;


    /**
     * Moves mLastClickTime to now only once the interval has passed; otherwise it leaves the value
     * alone.
     */
    private void preventMultipleClick() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_TIME_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
    }

    /**
     * A click is a repeat when preventMultipleClick left the timestamp unchanged. If a click is
     * accepted at 10,000 ms, one at 11,500 ms is a repeat and one at 12,100 ms is accepted.
     */
    private boolean isRepeatedClick() {
        long before = mLastClickTime;
        preventMultipleClick();
        return mLastClickTime == before;
    }


    protected class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvActiveInactive, tvFanSpeed, tvTime, tvDay, tvFanSpeedHeader;
        ImageView ivBin, ivEdit, ivFanStatus;
        ColorStateList defaultStatusColors;

        public ViewHolder(View itemView) {
            super(itemView);
            tvActiveInactive = itemView.findViewById(R.id.tvActiveInactive);
            // Read straight from the inflated layout, before any highlight is applied, so later
            // binds can restore it.
            defaultStatusColors = tvActiveInactive.getTextColors();
            tvFanSpeed = itemView.findViewById(R.id.tv_speed);
            tvTime = itemView.findViewById(R.id.tvTime);
            ivBin = itemView.findViewById(R.id.ivBin);
            ivEdit = itemView.findViewById(R.id.ivEdit);
            ivFanStatus = itemView.findViewById(R.id.ivFanStatus);
            tvDay = itemView.findViewById(R.id.tvDay);
            tvFanSpeedHeader = itemView.findViewById(R.id.tv_speed_header);
        }
    }
}
