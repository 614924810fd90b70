/*
 * Shows a list of stabilizer schedules, one row per entry of the schedules array, with each row
 * paired by index with the repeats array. Each row's times, on/off state, sleep flag, temperature
 * and weekday mask are read from fixed character positions of those strings. Tapping a row flips
 * the on/off character and sends the rewritten string behind "VG004:". It goes over MQTT when
 * PumpPref reports WiFi mode, and through the activity's changeStatus or deleteSchedule otherwise.
 * The bin confirms, sends a delete and calls removeItem, and the edit icon opens
 * StabilizerAddScheduleDialog with the row's strings. All rows share one click-throttle timestamp,
 * and the two arrays are kept in step by removeItem.
 */
package com.lorriro.ui.pump.adapter;

import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.stabilizer.home.StabilizerAddScheduleDialog;
import com.lorriro.ui.stabilizer.home.StabilizerScheduleListActivity;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class StabilizerScheduleListAdapter
        extends RecyclerView.Adapter<StabilizerScheduleListAdapter.ViewHolder> {

    /**
     * Set only by preventMultipleClick from SystemClock.elapsedRealtime. One value serves all
     * rows, so a tap on one row blocks taps on every other row for a second.
     */
    private long mLastClickTime = 0;
    /**
     * The host activity supplies strings, drawables and colours, and the command methods. Its
     * public currentTime and mAlertHelper fields are also written or read from here.
     */
    private final StabilizerScheduleListActivity context;
    /**
     * Chooses the tvTemp text. A value of 1 gives a fixed "18℃", 2 gives characters 10 to 11 of
     * the schedule, and any other value gives getControls.
     */
    private final int type;
    /**
     * Read by index alongside schedules, so when it is non-empty it needs an entry for every
     * schedule position. removeItem replaces it, so it is not final.
     */
    private String[] repeats;
    /**
     * Rebuilt on every bind that has a partial weekday mask, so it holds only the most recently
     * bound row's days.
     */
    private List days;
    private String[] schedules;

    public StabilizerScheduleListAdapter(String[] schedules, String[] repeats
            , StabilizerScheduleListActivity context, int type) {
        this.schedules = schedules;
        this.context = context;
        this.repeats = repeats;
        this.type = type;
    }

    @Override
    public StabilizerScheduleListAdapter.ViewHolder
    onCreateViewHolder(ViewGroup parent,
                       int viewType) {

        // Inflate the custom layout
        View VH = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_stabilizer_schedule, parent, false);


        // Return a new holder instance
        return new StabilizerScheduleListAdapter.ViewHolder(VH);
    }

    /**
     * Layout read from a schedule string: char 15 is the sleep flag and char 12 the on/off state.
     * Char 13 decides the label colour, chars 2 to 9 are two hour:minute pairs, and 10 to 11 the
     * temperature. Each read is guarded by a length check.
     */
    @Override
    public void onBindViewHolder(StabilizerScheduleListAdapter.ViewHolder holder, int position) {

        // The sleep-mode block shows only when the string has at least 16 characters and the 16th
        // is '1'.
        holder.llSleepMode.setVisibility(schedules[position].length() > 15
                && schedules[position].charAt(15) == '1' ? View.VISIBLE : View.GONE);

        if (schedules[position].length() > 12)
            if (schedules[position].charAt(12) == '1')
                holder.ivPumpStatus.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.ic_pump_active));
            else
                holder.ivPumpStatus.setImageDrawable(ContextCompat.getDrawable(context
                        , R.drawable.ic_pump_inactive));

        // getActiveInactiveStatus maps '1' to the caps_on string and any other character to
        // caps_off.
        if (schedules[position].length() > 12)
            holder.tvActiveInactive.setText(getActiveInactiveStatus(schedules[position].charAt(12)) + "");

        // The highlight colour follows character 13, not the on/off character 12. It is applied
        // only when that character is '1', because only then does the mapped string equal caps_on.
        if (schedules[position].length() > 13) {
            if (getActiveInactiveStatus(schedules[position].charAt(13)).equals(context.getString(R.string.caps_on)))
                holder.tvActiveInactive.setTextColor(ContextCompat.getColor(context, R.color.color_tab_highlight_text));
        }

        // For a schedule starting "0106301830", convertTo12Hrs is given "06:30" and "18:30", and
        // the two results are joined with " - ".
        if (schedules[position].length() > 13)
            holder.tvTime.setText(DateConversion.convertTo12Hrs(schedules[position]
                    .substring(2, 4)
                    + ":" + schedules[position].substring(4, 6)) + " - " +
                    DateConversion.convertTo12Hrs(
                            schedules[position]
                                    .substring(6, 8)
                                    + ":" + schedules[position].substring(8, 10)));


        // On "yes" the delete command is sent and the row is removed locally. The command is
        // "VG004:0" plus the first two characters of the repeat entry, so "03..." gives
        // "VG004:003".
        holder.ivBin.setOnClickListener(v -> ((StabilizerScheduleListActivity) context).mAlertHelper.showAlert(context.getString(R.string.confirm_delete),
                context.getString(R.string.confirm_delete_schedule),
                context.getString(R.string.yes),
                context.getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                    // Only the WiFi path sets the static IS_DELETE flag and the activity's
                    // currentTime before sending. The other path goes through deleteSchedule
                    // without them.
                    if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                        StabilizerScheduleListActivity.IS_DELETE = true;
                        context.currentTime = Calendar.getInstance().getTime();
                        context.showLoadingProgress(context.getString(R.string.info_wait), false);

                        // The command reads the deleted row's repeat entry before removeItem
                        // shrinks both arrays.
                        context.sendCommandThroughMQTT("VG004:0" + repeats[position].substring(0, 2));
                        // The row is removed straight after the command is sent, without waiting
                        // for any reply.
                        removeItem(position);
                    } else {
                        context.showLoadingProgress(context.getString(R.string.info_wait), false);

                        context.deleteSchedule("VG004:0" + repeats[position].substring(0, 2));
                        removeItem(position);
                    }
                }, (dialog, which) -> dialog.dismiss(), true));


        holder.ivEdit.setOnClickListener(v -> {
            if (preventMultipleClick()) return;
            // The activity's static isAdd flag is set to true before the dialog opens, even though
            // the dialog is told from_edit is true.
            StabilizerScheduleListActivity.isAdd = true;
            StabilizerAddScheduleDialog dialog = new StabilizerAddScheduleDialog();

            Bundle bundle = new Bundle();

            // A position equal to the array length falls back to the last entry, which is the same
            // rule removeItem applies.
            bundle.putString("schedule", position == schedules.length ? schedules[position - 1] : schedules[position]);
            bundle.putString("repeat", position == repeats.length ? repeats[position - 1] : repeats[position]);
            bundle.putInt("position", position);
            bundle.putBoolean("from_edit", true);
            bundle.putString("key1", PumpConstants.KEY1);
            bundle.putString("key2", PumpConstants.KEY2);
            // When VG991 of the shared subscriber response contains "cust:", the dialog also gets
            // type 2 and the text after the first five characters. For example, "cust:abc" sends
            // "abc".
            if (BaseFragment.subscriberResponse.getVG029().getvG991().contains("cust:")) {
                bundle.putInt("type", 2);
                bundle.putString("req", BaseFragment.subscriberResponse.getVG029().getvG991().substring(5));
            }

            dialog.setArguments(bundle);
            dialog.show(context.getSupportFragmentManager(), "AddSchedule");
        });

        // The icon, label, time and day views share this handler: throttle, vibrate, then toggle
        // the row through handleStatus.
        holder.ivPumpStatus.setOnClickListener(v -> {
            if (preventMultipleClick()) return;
            context.vibrateTheDevice();
            handleStatus(holder.ivPumpStatus, holder.tvActiveInactive, position == schedules.length ? schedules[position - 1] : schedules[position]);
        });

        holder.tvActiveInactive.setOnClickListener(v -> {
            if (preventMultipleClick()) return;
            context.vibrateTheDevice();
            handleStatus(holder.ivPumpStatus, holder.tvActiveInactive, position == schedules.length ? schedules[position - 1] : schedules[position]);
        });

        holder.tvTime.setOnClickListener(v -> {
            if (preventMultipleClick()) return;
            context.vibrateTheDevice();
            handleStatus(holder.ivPumpStatus, holder.tvActiveInactive, position == schedules.length ? schedules[position - 1] : schedules[position]);
        });

        holder.tvDay.setOnClickListener(v -> {
            if (preventMultipleClick()) return;
            context.vibrateTheDevice();
            handleStatus(holder.ivPumpStatus, holder.tvActiveInactive, position == schedules.length ? schedules[position - 1] : schedules[position]);
        });

        // Day and temperature text is set only when repeats has entries. An entry shorter than 9
        // characters is logged and the bind stops there, leaving those two views as they were.
        if (repeats.length > 0) {
            if (repeats[position].length() < 9) {
                Log.e("Error VG030", "Unexpected value for VG030[" + position + "] : " + repeats[position]);
                return;
            }
            // Characters 2 to 8 are day flags, Monday through Sunday. All seven set to '1' shows
            // the everyday string instead of a list.
            if (repeats[position].charAt(2) == '1'
                    && repeats[position].charAt(3) == '1'
                    && repeats[position].charAt(4) == '1'
                    && repeats[position].charAt(5) == '1'
                    && repeats[position].charAt(6) == '1'
                    && repeats[position].charAt(7) == '1'
                    && repeats[position].charAt(8) == '1')
                holder.tvDay.setText(context.getString(R.string.everyday));
            else {
                // For a repeat entry "031010000", only chars 2 and 4 are '1', so the list is Mon
                // and Wed. It is joined as "Mon,Wed," and trimmed to "Mon,Wed".
                days = new ArrayList();

                if (repeats[position].charAt(2) == '1')
                    days.add("Mon");
                if (repeats[position].charAt(3) == '1')
                    days.add("Tue");
                if (repeats[position].charAt(4) == '1')
                    days.add("Wed");
                if (repeats[position].charAt(5) == '1')
                    days.add("Thu");
                if (repeats[position].charAt(6) == '1')
                    days.add("Fri");
                if (repeats[position].charAt(7) == '1')
                    days.add("Sat");
                if (repeats[position].charAt(8) == '1')
                    days.add("Sun");

                StringBuilder builder = new StringBuilder();
                for (Object details : days) {
                    builder.append(details).append(",");
                }

                String detailsFinal = builder.toString();
                // With no day flag set the builder stays empty, so the text is cleared rather than
                // trimmed.
                if (detailsFinal.length() > 0) {
                    String after = detailsFinal.substring(0, detailsFinal.length() - 1);
                    holder.tvDay.setText(after);
                } else {
                    holder.tvDay.setText("");
                }
            }


            if (type == 1)
                holder.tvTemp.setText("18\u2103");
            else if (type == 2) {
                if (schedules[position].length() > 12)
                    holder.tvTemp.setText(schedules[position].substring(10, 12));

            } else
                holder.tvTemp.setText(getControls(schedules[position]));
        }
    }

    /**
     * Builds the temperature, then the char 14 speed (0 auto, 1 low, 2 medium, 3 high), then the
     * char 13 mode (0 cool, 1 fan, 2 auto, 3 dry). For "…25" with char 13 '0' and char 14 '2', the
     * result is "25, " + medium_c + ", " + cool_c. Strings of 12 characters or fewer return null.
     */
    private String getControls(String scheduled) {
        String controls = null;

        if (scheduled.length() > 12)
            controls = scheduled.substring(10, 12) + ", ";
        if (scheduled.length() > 14 && scheduled.charAt(14) == '0')
            controls += context.getString(R.string.auto_c);
        else if (scheduled.length() > 14 && scheduled.charAt(14) == '1')
            controls += context.getString(R.string.low_c);
        else if (scheduled.length() > 14 && scheduled.charAt(14) == '2')
            controls += context.getString(R.string.medium_c);
        else if (scheduled.length() > 14 && scheduled.charAt(14) == '3')
            controls += context.getString(R.string.high_c);

        if (controls != null)
            controls += ", ";

        if (scheduled.length() > 13 && scheduled.charAt(13) == '0')
            controls += context.getString(R.string.cool_c);
        else if (scheduled.length() > 13 && scheduled.charAt(13) == '1')
            controls += context.getString(R.string.fan_c);
        else if (scheduled.length() > 13 && scheduled.charAt(13) == '2')
            controls += context.getString(R.string.auto_c);
        else if (scheduled.length() > 13 && scheduled.charAt(13) == '3')
            controls += context.getString(R.string.dry_c);
        return controls;
    }

    /**
     * Which way to toggle is decided from the label's current text, not from the schedule string.
     * An "off" label sends the string with char 12 set to '1' and shows on, and anything else
     * sends '0' and shows off. The view changes right after the send, before any reply.
     */
    private void handleStatus(ImageView ivPumpStatus, TextView tvActiveInactive, String scheduled) {
        if (tvActiveInactive.getText().toString().trim().equals(context.getString(R.string.caps_off))) {
            // The WiFi path records the send time on the activity and shows no progress dialog.
            // The other path shows progress and hands the command to changeStatus.
            if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                context.currentTime = Calendar.getInstance().getTime();
                context.sendCommandThroughMQTT("VG004:" + insertPumpStatus(scheduled, '1'));
            } else {
                context.showLoadingProgress(context.getString(R.string.info_wait), false);
                context.changeStatus("VG004:" + insertPumpStatus(scheduled, '1'));
            }

            ivPumpStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_active));
            tvActiveInactive.setText(context.getString(R.string.caps_on));
            // Only the switch to on sets the highlight colour. The off branch leaves the label's
            // colour as it was.
            tvActiveInactive.setTextColor(ContextCompat.getColor(context, R.color.color_tab_highlight_text));
        } else {
            if (PumpPref.getInstance(context).isPumpInWiFiMode()) {
                context.currentTime = Calendar.getInstance().getTime();
                context.sendCommandThroughMQTT("VG004:" + insertPumpStatus(scheduled, '0'));
            } else {
                context.showLoadingProgress(context.getString(R.string.info_wait), false);
                context.changeStatus("VG004:" + insertPumpStatus(scheduled, '0'));
            }
            ivPumpStatus.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pump_inactive));
            tvActiveInactive.setText(context.getString(R.string.caps_off));
        }
    }

    /**
     * Replaces only the on/off character. For "0106301830250100" with c '1', the result is
     * "0106301830251100". Strings of 12 characters or fewer come back unchanged.
     */
    private String insertPumpStatus(String scheduled, char c) {
        StringBuilder builder = new StringBuilder(scheduled);
        if (scheduled.length() > 12)
            builder.setCharAt(12, c);
        return builder.toString();
    }

    private String getActiveInactiveStatus(char aChar) {
        return context.getString(aChar == '1' ? R.string.caps_on : R.string.caps_off);
    }

    /**
     * The row count follows schedules alone, so repeats must be at least as long for binding to
     * index it.
     */
    @Override
    public int getItemCount() {
        return schedules.length;
    }

    /**
     * Both arrays are rebuilt without the entry, and getItemCount follows the new length. A
     * position equal to the size removes the last entry instead. The rows after it are bound again,
     * so their clicks use their new positions.
     */
    public void removeItem(int position) {
        List list = new ArrayList<>(Arrays.asList(schedules));
        List repeatList = new ArrayList<>(Arrays.asList(repeats));
        if (position == list.size()) {
            list.remove(position - 1);
            repeatList.remove(position - 1);
            // No range refresh is needed on this path, because no rows follow the removed last
            // entry.
            notifyItemRemoved(position - 1);
            schedules = (String[]) list.toArray(new String[0]);
        } else {
            list.remove(position);
            repeatList.remove(position);
            notifyItemRemoved(position);
            schedules = (String[]) list.toArray(new String[0]);
            // schedules is already shortened here. For 5 entries and position 1, the new length is
            // 4, so rows 1 to 3 (count 3) are rebound.
            notifyItemRangeChanged(position, schedules.length - position);
        }
        // repeats is replaced after either branch, so both arrays end up one entry shorter
        // together.
        repeats = (String[]) repeatList.toArray(new String[0]);
    }




    /**
     * Holds the row's views, looked up once when the row is inflated and reused on every later
     * bind.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvDay;
        private LinearLayout llSleepMode;
        private TextView tvActiveInactive, tvTime, tvTemp;
        private ImageView ivBin, ivEdit, ivPumpStatus;

        public ViewHolder(View viewHolder) {
            super(viewHolder);
            tvActiveInactive = viewHolder.findViewById(R.id.tvActiveInactive);
            tvTime = viewHolder.findViewById(R.id.tvTime);
            ivBin = viewHolder.findViewById(R.id.ivBin);
            ivEdit = viewHolder.findViewById(R.id.ivEdit);
            ivPumpStatus = viewHolder.findViewById(R.id.ivPumpStatus);
            tvDay = viewHolder.findViewById(R.id.tvDay);
            tvTemp = viewHolder.findViewById(R.id.tvTemp);
            llSleepMode = viewHolder.findViewById(R.id.llSleepMode);
        }


    }

    /**
     * True for a tap within 1000 ms of the last accepted one, which the caller then drops;
     * mLastClickTime is updated only for an accepted tap.
     */
    private boolean preventMultipleClick() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return true;

        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

}
