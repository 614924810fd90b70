/*
 * Lets the user add a plug schedule or edit one in place, choosing start and end times in
 * 15-minute steps on a 12-hour clock, plus weekdays and a repeat flag. Existing schedules come
 * from the comma-separated VG004 and VG030 values of the shared BaseFragment.subscriberResponse,
 * and onResume parses the entry at editPosition into picker indexes and checkbox states. On Done,
 * the screen state is encoded into one VG004 and one VG030 entry and checked against the other
 * schedules for overlapping days. It is then sent as a broadcast in BLE mode or as encrypted MQTT
 * messages in Wi-Fi mode. The host activity must implement PlugScheduleAlertCallback, which
 * receives a message once a schedule is sent.
 */
package com.lorriro.ui.plug.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.weldavik.tookit.AlertHelper;
import com.lorriro.R;
import com.lorriro.product.plug.PlugConstants;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.plug.fragment.SmartPlugHomeFragment;
import com.lorriro.ui.plug.utils.SmartPlugUtils;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.CheckBox;
import com.lorriro.view.TextView;

import java.util.Arrays;
import java.util.Objects;

public class PlugAddEditScheduleDialog extends DialogFragment implements View.OnClickListener {
    private TextView tvStart, tvEnd, tvAllDays, tvToolbarTitle;
    private TextView[] arrTvDays;
    private AppCompatButton btnDone;
    private ImageView ivClose;
    private CheckBox cbAllDays, cbRepeat;
    private CheckBox[] arrCbDays;
    private boolean isEdit;
    private int editPosition;
    /**
     * Indexes into timeInHours, timeInMinutes and amPmValues. They are the single source for both
     * the time labels and the VG004 entry built on Done.
     */
    private int startHourIndex, startMinuteIndex, startMeridiemIndex;
    private int endHourIndex, endMinuteIndex, endMeridiemIndex;
    /**
     * Comma-split VG030 and VG004 entries captured in setValues. Editing and the overlap check
     * both read these snapshots.
     */
    private String[] repeats, schedules;
    /**
     * Time of the last accepted click, taken from SystemClock.elapsedRealtime, used to ignore taps
     * within one second of it.
     */
    private long mLastClickTime = 0;
    private static PlugAddEditScheduleDialog instance;

    public PlugScheduleAlertCallback alertCallback;
    private AlertHelper mAlertHelper;

    /**
     * Picker order starts at 9, so index 0 of each array gives 9:00 AM, the default for a new
     * schedule. Index 3 is 12, which stands for both midnight and noon.
     */
    private final String[] timeInHours = {"9", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7", "8"};
    private final String[] timeInMinutes = {"00", "15", "30", "45"};
    private final String[] amPmValues = {"AM", "PM"};

    public PlugAddEditScheduleDialog() {
    }

    /**
     * Returns the same object on every call until it is destroyed, so isEdit and editPosition
     * carry over between showings. onResume rebuilds the other fields from them each time.
     */
    public static PlugAddEditScheduleDialog newInstance() {
        if (instance == null) instance = new PlugAddEditScheduleDialog();
        return instance;
    }

    public void showEditDialog(FragmentManager fm, int pos) {
        this.isEdit = true;
        this.editPosition = pos;
        // show() creates the view on first display, and onResume then reads the isEdit and
        // editPosition values set just above.
        show(fm, "");
    }

    public void showAddDialog(FragmentManager fm) {
        this.isEdit = false;
        show(fm, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs in this order: callback and helper, then view lookups, then listeners that
        // use those views. The values themselves are filled in later, in onResume.
        View rootView = inflater.inflate(R.layout.dialog_plug_add_edit_schedule, null);
        init();
        initViews(rootView);
        initClicks();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // WRAP_CONTENT with a transparent window background sizes the dialog to its content
            // and shows only the inflated layout's drawing.
            Objects.requireNonNull(window).setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setValues();
        setViews();
    }

    void setValues() {
        repeats = getRepeats();
        schedules = getSchedules();
        // Reset first, so adding a schedule, or an edit whose parsing fails early, starts from
        // 9:00 AM for both times.
        startHourIndex = startMinuteIndex = startMeridiemIndex = endHourIndex = endMinuteIndex = endMeridiemIndex = 0;
        if (isEdit) {
            try {
                // Entries hold HHMMHHMM in 24-hour form from offset 2. Example: hour 13 gives
                // meridiem 1 and becomes 1, index 4; hour 0 gives AM and becomes 12, index 3; hour
                // 12 stays 12 with PM.
                int startHour = Integer.parseInt(schedules[editPosition].substring(2, 4));
                startMeridiemIndex = (startHour < 12) ? 0 : 1;
                startHour = startHour - ((startHour > 12) ? 12 : 0);
                startHour = startHour == 0 ? 12 : startHour;

                startHourIndex = Arrays.asList(timeInHours).indexOf(String.valueOf(startHour));
                // indexOf returns -1 for minutes other than 00/15/30/45, so those fall back to
                // index 0.
                startMinuteIndex = Math.max(0, Arrays.asList(timeInMinutes).indexOf(schedules[editPosition].substring(4, 6)));
                int endHour = Integer.parseInt(schedules[editPosition].substring(6, 8));
                endMeridiemIndex = (endHour < 12) ? 0 : 1;
                endHour = endHour - ((endHour > 12) ? 12 : 0);
                endHour = endHour == 0 ? 12 : endHour;
                endHourIndex = Arrays.asList(timeInHours).indexOf(String.valueOf(endHour));
                endMinuteIndex = Math.max(0, Arrays.asList(timeInMinutes).indexOf(schedules[editPosition].substring(8, 10)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void init() {
        // Throws ClassCastException unless the host activity implements PlugScheduleAlertCallback.
        alertCallback = (PlugScheduleAlertCallback) getActivity();
        mAlertHelper = new AlertHelper(getContext());
    }

    private void initViews(View rootView) {
        tvStart = rootView.findViewById(R.id.tvStart);
        tvEnd = rootView.findViewById(R.id.tvEnd);
        ivClose = rootView.findViewById(R.id.ivClose);
        btnDone = rootView.findViewById(R.id.btnDone);
        cbAllDays = rootView.findViewById(R.id.cbAllDay);
        tvAllDays = rootView.findViewById(R.id.tvAllDay);
        cbRepeat = rootView.findViewById(R.id.cbRepeat);

        // The Monday-to-Sunday order matches the seven day digits of a VG030 entry at offsets 2 to
        // 8.
        arrCbDays = new CheckBox[7];
        arrCbDays[0] = rootView.findViewById(R.id.cbMon);
        arrCbDays[1] = rootView.findViewById(R.id.cbTue);
        arrCbDays[2] = rootView.findViewById(R.id.cbWed);
        arrCbDays[3] = rootView.findViewById(R.id.cbThu);
        arrCbDays[4] = rootView.findViewById(R.id.cbFri);
        arrCbDays[5] = rootView.findViewById(R.id.cbSat);
        arrCbDays[6] = rootView.findViewById(R.id.cbSun);

        arrTvDays = new TextView[7];
        arrTvDays[0] = rootView.findViewById(R.id.tvMon);
        arrTvDays[1] = rootView.findViewById(R.id.tvTue);
        arrTvDays[2] = rootView.findViewById(R.id.tvWed);
        arrTvDays[3] = rootView.findViewById(R.id.tvThu);
        arrTvDays[4] = rootView.findViewById(R.id.tvFri);
        arrTvDays[5] = rootView.findViewById(R.id.tvSat);
        arrTvDays[6] = rootView.findViewById(R.id.tvSun);

        tvToolbarTitle = rootView.findViewById(R.id.toolbarTitle);
    }

    void setViews() {
        tvToolbarTitle.setText(isEdit ? R.string.edit_schedule : R.string.add_schedule);
        setTimerTexts();
        // Both are cleared before setCheckboxes runs. setChecked fires the listeners from
        // initClicks, which recolor the labels.
        cbRepeat.setChecked(false);
        cbAllDays.setChecked(false);
        setCheckboxes();
    }

    void setCheckboxes() {
        // A VG030 entry is two slot digits, seven day digits and a repeat digit, e.g. "0111111001"
        // for Monday to Friday with repeat on. The day digits are summed, and a sum of 7 ticks
        // all-days.
        if (isEdit && repeats.length > editPosition) {
            String repeatText = repeats[editPosition];
            cbRepeat.setChecked(repeatText.charAt(9) == '1');
            int selectedDays = 0;
            for (int i = 0; i < arrCbDays.length; i++) {
                arrCbDays[i].setChecked(repeatText.charAt(i + 2) == '1');
                selectedDays += Integer.parseInt(String.valueOf(repeatText.charAt(i + 2)));
            }
            cbAllDays.setChecked(selectedDays == 7);
        } else {
            cbAllDays.setChecked(false);
            cbRepeat.setChecked(false);
            for (int i = 0; i < arrCbDays.length; i++) {
                arrCbDays[i].setChecked(false);
            }
        }
    }

    void setTimerTexts() {
        try {
            // An index out of range, such as -1 from setValues, throws here. The exception is
            // logged and the label being set keeps its earlier text.
            tvStart.setText(timeInHours[startHourIndex] + ":" + timeInMinutes[startMinuteIndex] + " " + amPmValues[startMeridiemIndex]);
            tvEnd.setText(timeInHours[endHourIndex] + ":" + timeInMinutes[endMinuteIndex] + " " + amPmValues[endMeridiemIndex]);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    private void initClicks() {
        ivClose.setOnClickListener(this);
        tvStart.setOnClickListener(this);
        tvEnd.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        cbAllDays.setOnCheckedChangeListener((compoundButton, b) -> {
            tvAllDays.setTextColor(ContextCompat.getColor(requireContext(), b ? R.color.color_tab_highlight_text : R.color.color_add_schedule_text));
            // isPressed separates a user tap from setChecked calls. Without it, a day listener
            // clearing all-days would clear every other day too.
            if (compoundButton.isPressed())
                for (int i = 0; i < arrCbDays.length; i++)
                    arrCbDays[i].setChecked(b);
        });

        for (int i = 0; i < arrCbDays.length; i++) {
            int d = i;
            arrCbDays[i].setOnCheckedChangeListener((compoundButton, b) -> {
                arrTvDays[d].setTextColor(ContextCompat.getColor(requireContext(), (arrCbDays[d].isChecked() ? R.color.color_tab_highlight_text : R.color.color_add_schedule_text)));
                // Unchecking any day clears all-days. This does not cascade back to the days,
                // because that change is not a press.
                if (!b) cbAllDays.setChecked(false);
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Taps within 1000 ms of the last accepted one are dropped, so a quick double tap on Done
        // cannot publish twice.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.btnDone:
                validateAndPublish();
                break;
            case R.id.ivClose:
                getDialog().dismiss();
                break;
            case R.id.tvEnd:
                showTimerPicker(false);
                break;
            case R.id.tvStart:
                showTimerPicker(true);
                break;
        }
    }

    private void validateAndPublish() {
        boolean isDayChecked = false;
        // At least one weekday must be ticked. The repeat box alone does not count.
        for (int i = 0; i < arrCbDays.length; i++)
            if (arrCbDays[i].isChecked()) {
                isDayChecked = true;
                break;
            }

        if (isDayChecked) {
            String newVG004 = buildVg004();
            String newVG030 = buildVg030();

            // With no stored schedules there is nothing to overlap. Otherwise checkDayExistence
            // returns false on a clash, which keeps the dialog open and shows an alert.
            if (getSchedules().length == 0 || checkDayExistence(newVG004, newVG030)) {
                publishSchedules(newVG004, newVG030);
                dismiss();
            } else {
                mAlertHelper.showAlert("", getString(R.string.duplicate_schedules), getString(R.string.ok), false);
            }
        } else {
            mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
        }
    }

    private void publishSchedules(String newVG004, String newVG030) {
        // BLE mode sends both entries in one broadcast under command ids 4005 and 4006. Wi-Fi mode
        // publishes them as separate MQTT messages followed by VG303:0. If neither mode is set,
        // nothing is sent and no callback runs, though validateAndPublish still dismisses.
        if (PumpPref.getInstance(getContext()).isPumpInBleMode()) {
            Intent smartPlugATCommandActivity = new Intent("SEND_SET_COMMAND");
            smartPlugATCommandActivity.putExtra("SET_COMMAND_ID", 4005);
            smartPlugATCommandActivity.putExtra("SET_COMMAND", "VG004:" + newVG004);
            smartPlugATCommandActivity.putExtra("SET_COMMAND_ID_EXTRA", 4006);
            smartPlugATCommandActivity.putExtra("SET_COMMAND_EXTRA", "VG030:" + newVG030);
            getActivity().sendBroadcast(smartPlugATCommandActivity);

            alertCallback.callback(getString(isEdit ? R.string.schedule_updated : R.string.schedule_added));
        } else if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            sendCommandThroughMQTT("VG004:" + newVG004);
            sendCommandThroughMQTT("VG030:" + newVG030);
            sendCommandThroughMQTT("VG303:" + "0");

            alertCallback.callback(getString(isEdit ? R.string.schedule_updated : R.string.schedule_added));
        }
    }

    private String[] getSchedules() {
        String[] schedules = new String[0];

        // Returns an empty array when the response or VG029 is missing, when VG004 is blank after
        // trimming, or when SmartPlugUtils rejects it. In the last case a toast is also shown.
        if (BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null) {
            String VG004 = BaseFragment.subscriberResponse.getVG029().getVG004().trim();
            if (!TextUtils.isEmpty(VG004))
                if (SmartPlugUtils.isValidVG004(VG004)) schedules = VG004.split(",");
                else SmartPlugUtils.showInvalidToast("VG004", VG004);
        }
        return schedules;
    }

    private String[] getRepeats() {
        String[] repeats = new String[0];
        // Same rules as getSchedules, applied to VG030.
        if (BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null) {
            String VG030 = BaseFragment.subscriberResponse.getVG029().getVG030().trim();
            if (!TextUtils.isEmpty(VG030))
                if (SmartPlugUtils.isValidVG030(VG030)) repeats = VG030.split(",");
                else SmartPlugUtils.showInvalidToast("VG030", VG030);
        }
        return repeats;
    }

    private String buildVg004() {
        String schIndex;
        // Converts the 12-hour picker to two-digit 24-hour text. "1" PM gives 13; "12" AM gives
        // 12, then "00"; "12" PM gives 24, then "12"; "9" AM gives "9", then "09".
        String startHours = String.valueOf(Integer.parseInt(timeInHours[startHourIndex]) + (startMeridiemIndex == 1 ? 12 : 0));
        if (startHours.equals("12")) {
            if (startMeridiemIndex == 0) startHours = "00";
        }
        if (startHours.equals("24")) startHours = "12";
        if (startHours.length() == 1) startHours = "0" + startHours;

        String endHours = String.valueOf(Integer.parseInt(timeInHours[endHourIndex]) + (endMeridiemIndex == 1 ? 12 : 0));
        if (endHours.equals("12")) {
            if (endMeridiemIndex == 0) endHours = "00";
        }
        if (endHours.equals("24")) endHours = "12";
        if (endHours.length() == 1) endHours = "0" + endHours;

        String smartTemperature = "1";
        // When editing, keeps the character at offset 12 of the old entry. A new entry uses "1".
        if (isEdit && repeats.length >= this.editPosition && this.schedules[this.editPosition].length() >= 12)
            smartTemperature = String.valueOf(this.schedules[this.editPosition].charAt(12));

        // The slot is editPosition + 1 when editing, or the schedule count + 1 for a new entry.
        // Example: third slot, 1:30 PM to 5:45 PM gives "03" "1330" "1745" "00" "1" "000", which
        // is "0313301745001000".
        schIndex = "0" + ((isEdit ? editPosition : this.schedules.length) + 1)
                + startHours + timeInMinutes[startMinuteIndex]
                + endHours + timeInMinutes[endMinuteIndex]
                + "00" + smartTemperature + "000"
        ;

        return schIndex;
    }

    private String buildVg030() {
        String schIndex;

        // The slot is chosen as in buildVg004 but counted from repeats, followed by the seven day
        // digits and the repeat digit. Example: "02" + "1000001" + "0" for Monday and Sunday
        // without repeat.
        String schIndText = "0" + ((isEdit ? editPosition : repeats.length) + 1);
        StringBuilder sb = new StringBuilder(schIndText);
        for (int i = 0; i < arrCbDays.length; i++)
            sb.append(arrCbDays[i].isChecked() ? "1" : "0");
        schIndex = sb.append(cbRepeat.isChecked() ? "1" : "0").toString();
        return schIndex;
    }

    private boolean checkDayExistence(String newVG004, String newVG030) {
        // The entry being edited is skipped so it cannot clash with itself.
        for (int i = 0; i < schedules.length; i++) {
            if (isEdit && i == editPosition) continue;

            String oldschIndex = schedules[i];
            String oldVG030 = i < repeats.length ? repeats[i] : null;

            String newStart = newVG004.substring(2, 6);
            String newEnd = newVG004.substring(6, 10);

            String oldStart = oldschIndex.substring(2, 6);
            String oldEnd = oldschIndex.substring(6, 10);

            // Times compare as HHMM numbers, and a clash needs the new range to lie within an old
            // one. Example: old 0900 to 1700 and new 1000 to 1200, both on Monday, returns false.
            boolean isDurationExist = Integer.parseInt(newStart) >= Integer.parseInt(oldStart) && Integer.parseInt(newEnd) <= Integer.parseInt(oldEnd);

            // An old schedule with no VG030 entry at the same index is never treated as clashing.
            if (isDurationExist && repeats.length > i) {
                String oldDays = oldVG030.substring(2, 9);
                String newDays = newVG030.substring(2, 9);
                for (int j = 0; j < newDays.length(); j++)
                    if (newDays.charAt(j) == oldDays.charAt(j) && newDays.charAt(j) == '1') return false;
            }
        }
        return true;
    }

    private void showTimerPicker(boolean isStart) {
        // npStartTime holds the hour, npEndTime the minutes and npTod AM/PM. Each picker's values
        // are array indexes from 0 to length - 1, labelled through setDisplayedValues.
        @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.picker_time_schedule, null);
        NumberPicker npStartTime = dialogView.findViewById(R.id.npStart);
        NumberPicker npEndTime = dialogView.findViewById(R.id.npEnd);
        NumberPicker npTod = dialogView.findViewById(R.id.npAmPm);
        npStartTime.setMaxValue(timeInHours.length - 1);
        npStartTime.setDisplayedValues(timeInHours);
        npEndTime.setMaxValue(timeInMinutes.length - 1);
        npEndTime.setDisplayedValues(timeInMinutes);
        npTod.setMaxValue(amPmValues.length - 1);
        npTod.setDisplayedValues(amPmValues);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        npStartTime.setValue(isStart ? startHourIndex : endHourIndex);
        npEndTime.setValue(isStart ? startMinuteIndex : endMinuteIndex);
        npTod.setValue(isStart ? startMeridiemIndex : endMeridiemIndex);

        dialogBuilder.setPositiveButton(getActivity().getString(R.string.ok), (dialog, which) -> {
            // Skips writing the picked values when this fragment is no longer visible.
            if (!isVisible()) return;
            // The same three pickers serve both times, and isStart decides which set of indexes is
            // read and written.
            if (isStart) {
                startHourIndex = npStartTime.getValue();
                startMinuteIndex = npEndTime.getValue();
                startMeridiemIndex = npTod.getValue();
            } else {
                endHourIndex = npStartTime.getValue();
                endMinuteIndex = npEndTime.getValue();
                endMeridiemIndex = npTod.getValue();
            }
            setTimerTexts();
        });
        dialogBuilder.setNegativeButton(getActivity().getString(R.string.cancel), (dialog, which) -> {
            if (!isVisible()) return;
            dialog.dismiss();
        });

        dialogBuilder.create().show();
    }

    public synchronized void sendCommandThroughMQTT(String command) {
        if (SmartPlugHomeFragment.mqttHelper != null) {
            // Each command is encrypted with Crypto.encrypt and the two keys, Base64-encoded, and
            // published with "PLG". When mqttHelper is null the command is dropped.
            byte[] bytesEncrypted = Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, command.getBytes());
            SmartPlugHomeFragment.mqttHelper.publish(Base64.encodeToString(bytesEncrypted, Base64.DEFAULT), "PLG");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared instance only if it is this object, so newInstance builds a fresh
        // dialog after destruction.
        if (instance == this) instance = null;
    }

    public interface PlugScheduleAlertCallback {
        void callback(String message);
    }
}
