/*
 * Shows a dialog for creating or editing one timed schedule (start time, end time, temperature and
 * weekday flags) and sends it to a device as two command strings. onCreateView binds the views and
 * loads a SubscriberResponse from shared preferences into static fields shared with BaseFragment.
 * When the arguments describe an existing entry, it pre-fills the form from them. Times come from
 * a number-picker popup and the temperature from a list popup; validateDone checks the input, may
 * ask the user to confirm a temperature or timing warning, and then addSchedule or editSchedule
 * builds the VG004 schedule text and the VG030 day text. scheduleAddComplete publishes both over
 * MQTT when PumpPref reports Wi-Fi mode, and otherwise encrypts them and sends them one after the
 * other through TransferData. A success alert finally dismisses the dialog and notifies the host
 * activity through AlertCallback.
 */
package com.lorriro.ui.verano.iris;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldavik.tookit.AlertHelper;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.ACFanModel;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.product.verano.TransferData;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.pump.ScheduleListActivity;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.adapter.ACFanSelectionAdapter;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.helpers.AlertCallback;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.util.Util;
import com.lorriro.view.CheckBox;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import static com.lorriro.ui.verano.BaseFragment.gson;
import static com.lorriro.ui.verano.BaseFragment.subscriberData;
import static com.lorriro.ui.verano.BaseFragment.subscriberResponse;

/**
 * The type Iris add schedule dialog.
 */
public class IrisAddScheduleDialog extends DialogFragment implements View.OnClickListener {

    private CheckBox cbRepeat;
    private CheckBox cbMon, cbTue, cbWed, cbThu, cbFri, cbSat, cbSun, cbAllDays;
    /**
     * Calendars for the start and end times; whenever one is reset, its hour and minute are copied
     * into mHour/mMinute or eHour/eMinute.
     */
    private Calendar sC, eC;
    /**
     * Item codes passed to popUpDialog: 0 sets the start time, and any other value sets the end
     * time with PM listed first.
     */
    private static final int PICKER_EXCEPTION = 1;
    private static final int PICKER_INITIAL = 0;
    /**
     * mHour/mMinute and eHour/eMinute mirror sC and eC. position is the edited entry's index in
     * the stored schedule list, and checkDayExistence skips that index.
     */
    private int mHour, mMinute, eMinute, eHour, position;
    private TextView tvStart, tvEnd, tvTempSelected, tvAc, tvTemp, tvFan, tvToolbarTitle;
    private KProgressHUD progressHUD;
    private TextView tvSun, tvMon, tvTue, tvWed, tvThu, tvFri, tvSat, tvAllDays;
    private AlertDialog alertDialogManufacturer;
    /**
     * The configuration details obtained from the intent.
     */
    private String schedule, repeat;
    private RecyclerView rvList;
    /**
     * True when the arguments ask to edit an existing schedule. It sends validateDone to
     * editSchedule, skips the default-time presets in onClick and lets checkDayExistence ignore
     * the entry at position.
     */
    private boolean fromEdit = false;
    /**
     * Chosen start and end as 24-hour text, both starting at 00:00. validateDone compares the
     * labels, not these fields, against 00:00 to detect an unpicked time.
     */
    private String iDate = "00:00", dDate = "00:00";
    /**
     * Command bodies rebuilt on each save attempt. validateDone resets both to 0 and then
     * addSchedule or editSchedule grows them with concat, so a second attempt starts from scratch
     * instead of appending to the first.
     */
    private String selTemp, vg004 = "0", vg030 = "0";
    private boolean isStart = false;
    /**
     * Time of the last accepted click, in elapsedRealtime milliseconds; onClick uses it to ignore
     * taps that follow within one second.
     */
    private long mLastClickTime = 0;
    private SharedPreferences mSharedPreferences;
    private DatabaseHelper mDatabaseHelper;
    private AlertHelper mAlertHelper;
    private RequestHelper mRequestHelper;
    public AlertCallback alertCallback;
    private int type;
    /**
     * Start and end as the 12-hour text shown on the labels, such as 9:30 PM.
     * appendTimeAndWaterLevel, checkStartAndPresentTime and the time-difference test in
     * validateDone read these rather than iDate/dDate.
     */
    private String iDate12Hr, dDate12Hr;
    private TextView tvAcSelected, tvFanSelected;
    private String acModeSelectedValue;
    private String[] acModeList, fanSpeedList;
    private String fanSpeedSelectedValue;
    private AppCompatImageView ivAc, ivFan, ivSleepModeInfo, ivTemp;
    private String[] manNames;
    private String minWaterLevel;
    private String maxWaterLevel;
    private String[] schedules;
    private String[] repeats;
    private ACFanModel selectedValue;
    private final boolean isCustom = false;
    private AlertDialog alertInfoDialog;
    private TextView vPickerTitle;

    /**
     * New instance fragment.
     *
     * @return the fragment
     */
    public static IrisAddScheduleDialog newInstance(int type, String key1, String key2, String DC, String[] schedule, String[] repeats) {
        // Packs the arguments read later: type; key1 and key2, which every send path passes to
        // Crypto.encrypt; the device code; and the stored schedule and repeat arrays that
        // getIntentData reads back.
        IrisAddScheduleDialog f = new IrisAddScheduleDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("key1", key1);
        args.putString("key2", key2);
        args.putString("device_code", DC);
        args.putStringArray("schedules", schedule);
        args.putStringArray("repeats", repeats);
        f.setArguments(args);
        return f;
    }


    /**
     * Creates each helper only if it is still null, so repeated calls keep the existing instances.
     * mAlertHelper must exist before getIntentData runs, because the listeners installed by
     * initData show alerts through it.
     */
    private void initHelpers() {
        if (null == mDatabaseHelper)
            mDatabaseHelper = new DatabaseHelper(getContext());
        if (null == mAlertHelper)
            mAlertHelper = new AlertHelper(getContext());
        if (null == mRequestHelper)
            mRequestHelper = new RequestHelper(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order matters. Preferences must exist before getModel reads them, and views must be
        // bound before initializeViews and initData touch them. initializeViews installs the
        // generic day listeners before initData, so the all-days listener set in initData replaces
        // the generic one on that box.
        View view = inflater.inflate(R.layout.dialog_iris_add_schedule, null);
        initSharedPreference();
        initViews(view);
        initHelpers();
        getModel();
        initializeViews();
        getIntentData(savedInstanceState);
        // The host activity must implement AlertCallback, or this cast throws ClassCastException;
        // alertSchedule calls it after a successful save.
        alertCallback = (AlertCallback) getActivity();
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Sizes the dialog window to its content and clears the default background, so only the
        // inflated layout's own drawing is visible.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    /**
     * Opens the private lorriro preferences once; getModel reads subscriber_data from them.
     */
    private void initSharedPreference() {
        if (mSharedPreferences == null) {
            mSharedPreferences = requireContext().getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        }
    }

    private SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }


    /**
     * Parses the stored subscriber JSON into the static subscriberResponse shared with
     * BaseFragment, replacing whatever was there. When the key is missing, the empty default makes
     * Gson return null, which getScheduleList counts as zero schedules.
     */
    private void getModel() {
        gson = new Gson();
        subscriberData = getSharedPreferences().getString("subscriber_data", "");
        subscriberResponse = gson.fromJson(subscriberData, SubscriberResponse.class);
    }

    /**
     * Binds every view the dialog uses. The ids tvAc, tvTemp and tvFan are looked up twice, so the
     * Selected-named fields and the plain fields refer to the same widgets.
     */
    private void initViews(View v) {
        ImageView ivClose = v.findViewById(R.id.ivClose);
        tvStart = v.findViewById(R.id.tvStart);
        tvEnd = v.findViewById(R.id.tvEnd);
        tvAcSelected = v.findViewById(R.id.tvAc);
        tvFanSelected = v.findViewById(R.id.tvFan);
        tvTempSelected = v.findViewById(R.id.tvTemp);
        Button mBtnAddSchedule = v.findViewById(R.id.btn_add_schedule);
        cbRepeat = v.findViewById(R.id.cbRepeat);
        cbSun = v.findViewById(R.id.cbSun);
        cbMon = v.findViewById(R.id.cbMon);
        cbTue = v.findViewById(R.id.cbTue);
        cbWed = v.findViewById(R.id.cbWed);
        cbThu = v.findViewById(R.id.cbThu);
        cbFri = v.findViewById(R.id.cbFri);
        cbSat = v.findViewById(R.id.cbSat);
        cbAllDays = v.findViewById(R.id.cbAllDay);
        cbSleep = v.findViewById(R.id.cbSleepMode);
        tvSun = v.findViewById(R.id.tvSun);
        tvMon = v.findViewById(R.id.tvMon);
        tvTue = v.findViewById(R.id.tvTue);
        tvWed = v.findViewById(R.id.tvWed);
        tvThu = v.findViewById(R.id.tvThu);
        tvFri = v.findViewById(R.id.tvFri);
        tvSat = v.findViewById(R.id.tvSat);
        tvAllDays = v.findViewById(R.id.tvAllDay);
        tvToolbarTitle = v.findViewById(R.id.toolbarTitle);


        ConstraintLayout clTemp = v.findViewById(R.id.clTemp);
        tvAc = v.findViewById(R.id.tvAc);
        tvTemp = v.findViewById(R.id.tvTemp);
        tvFan = v.findViewById(R.id.tvFan);
        ivSleepModeInfo = v.findViewById(R.id.ivSleepModeInfo);
        ivAc = v.findViewById(R.id.ivAc);
        ivTemp = v.findViewById(R.id.ivTemp);
        ivFan = v.findViewById(R.id.ivFan);

        initializeLists();

        initClicks(ivClose, clTemp, mBtnAddSchedule);
    }

    /**
     * Fills the AC-mode and fan-speed choices from string resources and preselects the first entry
     * of each list.
     */
    private void initializeLists() {
        acModeList = new String[4];
        fanSpeedList = new String[4];
        acModeSelectedValue = getActivity().getString(R.string.cool);
        fanSpeedSelectedValue = getActivity().getString(R.string.auto_fan);
        acModeList[0] = getString(R.string.cool);
        acModeList[1] = getString(R.string.fan);
        acModeList[2] = getString(R.string.auto);
        acModeList[3] = getString(R.string.dry);

        fanSpeedList[0] = getString(R.string.auto_fan);
        fanSpeedList[1] = getString(R.string.low);
        fanSpeedList[2] = getString(R.string.medium);
        fanSpeedList[3] = getString(R.string.high);

    }


    /**
     * Registers this fragment as click listener on the add button, the close icon, both time
     * labels and the temperature row.
     */
    private void initClicks(ImageView ivClose, ConstraintLayout clTemp, Button mBtnAddSchedule) {
        mBtnAddSchedule.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvStart.setOnClickListener(this);
        tvEnd.setOnClickListener(this);
        clTemp.setOnClickListener(this);
    }

    /**
     * Pre-fills only on a fresh creation; when there is saved state, the fields keep their
     * defaults. A fragment with no arguments gets an empty add form.
     */
    private void getIntentData(Bundle bundle) {
        if (bundle == null) {
            Bundle data = getArguments();
            if (data == null) {
                this.schedule = null;
                this.repeat = null;
                initData(false);
            } else {
                // Reads the edit keys: the schedule and repeat strings of the edited entry, the
                // from_edit flag and its position. Missing keys yield null, false and 0.
                schedule = data.getString("schedule");
                repeat = data.getString("repeat");
                fromEdit = data.getBoolean("from_edit");
                position = data.getInt("position");
                schedules = data.getStringArray("schedules");
                repeats = data.getStringArray("repeats");
                initData(fromEdit);
            }
        }
    }


    /**
     * Sets the working times. A new schedule gets 00:00 for both ends. An edit takes them from the
     * schedule string, whose characters 2 to 5 hold the start HHmm and 6 to 9 the end HHmm.
     */
    private void initData(boolean fromEdit) {
        if (!fromEdit) {
            iDate = "00:00";
            dDate = "00:00";
            String start = DateConversion.convertTo24Hrs(iDate);
            String end = DateConversion.convertTo24Hrs(dDate);
            sC = DateConversion.setTime(start, DateConversion.FORMAT_AM);
            mHour = sC.get(Calendar.HOUR_OF_DAY);
            mMinute = sC.get(Calendar.MINUTE);
            eC = DateConversion.setTime(end, DateConversion.FORMAT_AM);
            eHour = eC.get(Calendar.HOUR_OF_DAY);
            eMinute = eC.get(Calendar.MINUTE);
            iDate12Hr = iDate;
            dDate12Hr = dDate;
        } else {
            // Example: a schedule 0121302300451000 gives 21:30 from 2130 and 23:00 from 2300. The
            // labels below show the 12-hour form that convertTo12Hrs produces from the same
            // digits.
            iDate = DateConversion.convertTo24Hrs(schedule.substring(2, 4) + ":" + schedule.substring(4, 6));
            dDate = DateConversion.convertTo24Hrs(schedule.substring(6, 8) + ":" + schedule.substring(8, 10));
            sC = DateConversion.setTime(iDate, DateConversion.FORMAT_AM);
            mHour = sC.get(Calendar.HOUR_OF_DAY);
            mMinute = sC.get(Calendar.MINUTE);
            eC = DateConversion.setTime(dDate, DateConversion.FORMAT_AM);
            eHour = eC.get(Calendar.HOUR_OF_DAY);
            eMinute = eC.get(Calendar.MINUTE);
            tvStart.setText(DateConversion.convertTo12Hrs(schedule.substring(2, 4) + ":" + schedule.substring(4, 6)));
            tvEnd.setText(DateConversion.convertTo12Hrs(schedule.substring(6, 8) + ":" + schedule.substring(8, 10)));
            iDate12Hr = iDate;
            dDate12Hr = dDate;
            setTemp();
            handleWeekDays();
        }

        // Refuses to turn repeat on while no day box is checked: the box is unchecked again and an
        // alert asks for days. Unchecking needs no test.
        cbRepeat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!cbSun.isChecked() && !cbMon.isChecked() && !cbTue.isChecked() && !cbWed.isChecked() && !cbThu.isChecked() && !cbFri.isChecked() && !cbSat.isChecked() && !cbAllDays.isChecked()) {
                    cbRepeat.setChecked(false);
                    mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
                }
            }
        });
        // Recolors the all-days label, and copies its state to all seven days only when the user
        // pressed this box. The isPressed test keeps the programmatic uncheck from changeCbStatus,
        // fired when one day is cleared, from clearing every other day too.
        cbAllDays.setOnCheckedChangeListener((buttonView, isChecked) -> {
            tvAllDays.setTextColor(ContextCompat.getColor(requireContext(), isChecked ? R.color.color_tab_highlight_text : R.color.color_add_schedule_text));
            if (buttonView.isPressed()) {
                cbMon.setChecked(isChecked);
                cbTue.setChecked(isChecked);
                cbWed.setChecked(isChecked);
                cbThu.setChecked(isChecked);
                cbFri.setChecked(isChecked);
                cbSat.setChecked(isChecked);
                cbSun.setChecked(isChecked);
            }
        });
    }

    private CheckBox cbSleep;

    /**
     * Shows hour, minute and AM/PM pickers. On OK the 12-hour text goes to the start label and
     * iDate12Hr for item 0, or to the end label and dDate12Hr otherwise, and its 24-hour
     * conversion goes to iDate or dDate. Cancel only closes the popup.
     */
    private void popUpDialog(String dialogTitle, String minWaterLevel, String maxWaterLevel, int item) {
        View view = getLayoutInflater().inflate(R.layout.picker_time_schedule, null);
        NumberPicker npStart = view.findViewById(R.id.npStart);
        NumberPicker npEnd = view.findViewById(R.id.npEnd);
        NumberPicker npAmPm = view.findViewById(R.id.npAmPm);
        // Hours begin at 9 and minutes come in quarter steps, so picker index 0 shows 9 and 00.
        // For example, indices 3, 2 and 1 on the start picker give 12:30 PM.
        final String[] item1 = new String[]{"9", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7", "8"};
        npStart.setMaxValue(item1.length - 1);
        npStart.setDisplayedValues(item1);
        final String[] item2 = new String[]{"00", "15", "30", "45"};
        npEnd.setMaxValue(item2.length - 1);
        npEnd.setDisplayedValues(item2);
        String[] item3;
        // The end picker lists PM first, so an untouched end picker gives PM while an untouched
        // start picker gives AM.
        if (item == 0) {
            item3 = new String[]{"AM", "PM"};
        } else {
            item3 = new String[]{"PM", "AM"};
        }
        npAmPm.setMaxValue(item3.length - 1);
        npAmPm.setDisplayedValues(item3);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
            if (!isVisible()) return;
        });
        builder.setPositiveButton(getActivity().getString(R.string.ok), (dialog, which) -> {
            if (!isVisible()) return;
            // Each NumberPicker value is an index into the displayed arrays, so the text is
            // rebuilt from those arrays. For the start, indices 0, 2 and 1 make 9:30 PM, which
            // twelveTo24HourConversion then turns into the 24-hour iDate.
            if (item == 0) {
                iDate = item1[npStart.getValue()] + ":" + item2[npEnd.getValue()] + " " + item3[npAmPm.getValue()];
                iDate = DateConversion.twelveTo24HourConversion(iDate);
                tvStart.setText(item1[npStart.getValue()] + ":" + item2[npEnd.getValue()] + " " + item3[npAmPm.getValue()]);
                iDate12Hr = item1[npStart.getValue()] + ":" + item2[npEnd.getValue()] + " " + item3[npAmPm.getValue()];
            } else {
                dDate = item1[npStart.getValue()] + ":" + item2[npEnd.getValue()] + " " + item3[npAmPm.getValue()];
                dDate = DateConversion.twelveTo24HourConversion(dDate);
                tvEnd.setText(item1[npStart.getValue()] + ":" + item2[npEnd.getValue()] + " " + item3[npAmPm.getValue()]);
                dDate12Hr = item1[npStart.getValue()] + ":" + item2[npEnd.getValue()] + " " + item3[npAmPm.getValue()];
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel), (dialog, which) -> {
            if (!isVisible()) return;
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the all-days box and Monday to Saturday to one state; callers set Sunday themselves, as
     * handleWeekDays does.
     */
    private void setAllDays(CheckBox cbAllDay, boolean b, CheckBox cbMon, CheckBox cbTue, CheckBox cbWed, CheckBox cbThu, CheckBox cbFri, CheckBox cbSat) {
        cbAllDay.setChecked(b);
        cbMon.setChecked(b);
        cbTue.setChecked(b);
        cbWed.setChecked(b);
        cbThu.setChecked(b);
        cbFri.setChecked(b);
        cbSat.setChecked(b);
    }

    /**
     * Characters 10 and 11 of the schedule string hold the two-digit temperature, for example 45
     * in 0121302300451000. It is shown with the unit and kept in rSelectedValue for the next save.
     */
    private void setTemp() {
        tvTempSelected.setText(schedule.substring(10, 12) + getString(R.string.temp_unit));
        rSelectedValue = schedule.substring(10, 12);
    }

    /**
     * Reads the repeat string in the layout that appendWeeks writes: characters 2 to 8 are the
     * Monday to Sunday flags and character 9 is the repeat flag. A string shorter than ten
     * characters throws StringIndexOutOfBoundsException here.
     */
    private void handleWeekDays() {
        if (repeat.charAt(9) == '1') {
            cbRepeat.setChecked(true);
        }
        // When all seven day flags are 1, the all-days box is checked as well. For example,
        // 0211111110 checks every day and leaves repeat off.
        if (repeat.charAt(2) == '1' && repeat.charAt(3) == '1' && repeat.charAt(4) == '1' && repeat.charAt(5) == '1' && repeat.charAt(6) == '1' && repeat.charAt(7) == '1' && repeat.charAt(8) == '1') {
            setAllDays(cbAllDays, true, cbMon, cbTue, cbWed, cbThu, cbFri, cbSat);
            cbSun.setChecked(true);
        } else {
            if (repeat.charAt(2) == '1') {
                cbMon.setChecked(true);
            }
            if (repeat.charAt(3) == '1') {
                cbTue.setChecked(true);
            }
            if (repeat.charAt(4) == '1') {
                cbWed.setChecked(true);
            }
            if (repeat.charAt(5) == '1') {
                cbThu.setChecked(true);
            }
            if (repeat.charAt(6) == '1') {
                cbFri.setChecked(true);
            }
            if (repeat.charAt(7) == '1') {
                cbSat.setChecked(true);
            }
            if (repeat.charAt(8) == '1') {
                cbSun.setChecked(true);
            }
        }
    }

    /**
     * Gives each day box and the all-days box the label-coloring listener; initData later replaces
     * the one on the all-days box.
     */
    private void initializeViews() {
        changeCbStatus(cbSun, tvSun);
        changeCbStatus(cbMon, tvMon);
        changeCbStatus(cbTue, tvTue);
        changeCbStatus(cbWed, tvWed);
        changeCbStatus(cbThu, tvThu);
        changeCbStatus(cbFri, tvFri);
        changeCbStatus(cbSat, tvSat);
        changeCbStatus(cbAllDays, tvAllDays);
    }

    /**
     * A checked box highlights its label. An unchecked box dims its label and also unchecks
     * all-days, so the all-days box cannot stay on once any single day is cleared.
     */
    private void changeCbStatus(CheckBox cb, TextView tv) {
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cb.isChecked()) {
                tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_tab_highlight_text));
            } else {
                tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_add_schedule_text));
                cbAllDays.setChecked(false);
            }
        });
    }


    /**
     * Returns false when the new schedule s lies within an existing entry's time range and its
     * repeat string d shares a checked weekday with that entry, and true otherwise. Existing
     * entries come from the comma-separated VG004 and VG030 values at matching positions, and the
     * entry being edited is skipped.
     */
    private boolean checkDayExistence(String s, String d) {
        for (int i = 0; i < subscriberResponse.getVG029().getVG004().split(",").length; i++) {
            String existingSchedule = subscriberResponse.getVG029().getVG004().split(",")[i];
            String inputScheduleStartTime = s.substring(2, 6);
            String inputScheduleEndTime = s.substring(6, 10);
            String scheduleStartTime = existingSchedule.substring(2, 6);
            String scheduleEndTime = existingSchedule.substring(6, 10);
            if (!(fromEdit && i == position)) {
                // Times compare as HHmm integers. A new 0930 to 1030 against an existing 0900 to
                // 1100 passes both tests, while a new range that starts earlier or ends later than
                // the existing one does not.
                if (Integer.parseInt(inputScheduleStartTime) >= Integer.parseInt(scheduleStartTime)) {
                    if (Integer.parseInt(inputScheduleEndTime) <= Integer.parseInt(scheduleEndTime)) {
                        // An existing entry with no repeat text at index i is not compared, so it
                        // never counts as a duplicate.
                        if (subscriberResponse.getVG029().getVG030() != null && !subscriberResponse.getVG029().getVG030().isEmpty() && subscriberResponse.getVG029().getVG030().split(",").length > i) {
                            String existingRepeats = subscriberResponse.getVG029().getVG030().split(",")[i];
                            String repeaters = existingRepeats.substring(2, 9);
                            String inputRepeats = d.substring(2, 9);
                            for (int j = 0; j < inputRepeats.length(); j++) {
                                // Day flags at positions 2 to 8 are compared pairwise. New 1010000
                                // against existing 0010000 both have Wednesday set, so the method
                                // returns false.
                                if (inputRepeats.charAt(j) == repeaters.charAt(j) && inputRepeats.charAt(j) == '1')
                                    return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Taps within 1000 ms of the last accepted one are dropped, so a quick double tap cannot
        // open two pickers or start two saves.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.btn_add_schedule:
                validateDone();
                break;
            case R.id.clAc:
                pickAcFanMode(0);
                break;
            case R.id.clFan:
                pickAcFanMode(1);
                break;
            case R.id.clTemp:
                pickTemp();
                break;
            case R.id.ivClose:
                getDialog().dismiss();
                ScheduleListActivity.isAdd = false;
                break;
            case R.id.ivSleepModeInfo:
                showInfoPopup();
                break;
            case R.id.tvEnd:
                // For a new schedule whose end label still reads 00:00, eC and eHour/eMinute are
                // preset to 21:00 and isStart is set. In edit mode the picker opens without these
                // presets.
                if (!fromEdit) {
                    if (tvEnd.getText().toString().equals("00:00")) {
                        isStart = true;
                        String end = DateConversion.convertTo24Hrs("21:00");
                        eC = DateConversion.setTime(end, DateConversion.FORMAT_AM);
                        eHour = eC.get(Calendar.HOUR_OF_DAY);
                        eMinute = eC.get(Calendar.MINUTE);
                    } else {
                        isStart = false;
                    }
                }
                popUpDialog("", "", "", PICKER_EXCEPTION);
                break;
            case R.id.tvStart:
                // Same preset for the start, using 09:00, while the label still reads 00:00 on a
                // new schedule.
                if (!fromEdit) {
                    if (tvStart.getText().toString().equals("00:00")) {
                        String start = DateConversion.convertTo24Hrs("09:00");
                        sC = DateConversion.setTime(start, DateConversion.FORMAT_AM);
                        isStart = true;
                        mHour = sC.get(Calendar.HOUR_OF_DAY);
                        mMinute = sC.get(Calendar.MINUTE);
                    } else {
                        isStart = false;
                    }
                }
                popUpDialog("", "", "", PICKER_INITIAL);
                break;
            // Any other clicked id throws IllegalStateException.
            default:
                throw new IllegalStateException("Unexpected value: " + v.getId());
        }
    }

    /**
     * Selected temperature text. Where it is saved or shown, both the default 30 and list entries
     * such as 45 ℃ are cut to their first two characters.
     */
    private String rSelectedValue = "30";
    /**
     * Choices offered by pickTemp, from 30 to 75 in steps of 5.
     */
    private final String[] tempList = new String[]{"30 ℃", "35 ℃", "40 ℃", "45 ℃", "50 ℃", "55 ℃", "60 ℃", "65 ℃", "70 ℃", "75 ℃"};

    /**
     * Lists AC modes for mode 0 or fan speeds for mode 1. The adapter callback updates the
     * selected field as soon as an entry is chosen, and OK copies that value to the label and
     * icon.
     */
    private void pickAcFanMode(int mode) {
        View view = getLayoutInflater().inflate(R.layout.dialog_reset, null);
        rvList = view.findViewById(R.id.rvList);
        vPickerTitle = view.findViewById(R.id.tvHeading);
        if (mode == 0) {
            vPickerTitle.setText(getString(R.string.choose_a_mode));
        } else if (mode == 1) {
            vPickerTitle.setText(getString(R.string.choose_a_fan_speed));
        }
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (mode == 0)
            rvList.setAdapter(new ACFanSelectionAdapter(acModeList, acModeSelectedValue -> this.acModeSelectedValue = acModeSelectedValue, "f", getActivity(), mode));
        else if (mode == 1)
            rvList.setAdapter(new ACFanSelectionAdapter(fanSpeedList, fanSpeedSelectedValue -> this.fanSpeedSelectedValue = fanSpeedSelectedValue, "f", getActivity(), mode));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            if (mode == 0) {
                tvAcSelected.setText(acModeSelectedValue);
                setAcIcons(acModeSelectedValue);
                identifyACMode();
            } else if (mode == 1) {
                tvFanSelected.setText(fanSpeedSelectedValue);
                setFanIcons(fanSpeedSelectedValue);
                identifyFan();
            }
        });
        alertDialogManufacturer = builder.create();
        alertDialogManufacturer.show();
        // The buttons are recolored after show(), because AlertDialog.getButton returns null
        // before the dialog is shown.
        alertDialogManufacturer.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
        alertDialogManufacturer.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Matches the chosen label against the fan string resources, ignoring case; a value matching
     * none leaves the icon unchanged.
     */
    private void setFanIcons(String fanSpeedSelectedValue) {
        if (fanSpeedSelectedValue.equalsIgnoreCase(getString(R.string.auto_fan)))
            ivFan.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_fan_auto_selection));
        else if (fanSpeedSelectedValue.equalsIgnoreCase(getString(R.string.low)))
            ivFan.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_fan_low_selection));
        else if (fanSpeedSelectedValue.equalsIgnoreCase(getString(R.string.medium)))
            ivFan.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_fan_medium_selection));
        else if (fanSpeedSelectedValue.equalsIgnoreCase(getString(R.string.high)))
            ivFan.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_fan_high_selection));
    }

    /**
     * Matches the chosen label against the AC-mode string resources, ignoring case; a value
     * matching none leaves the icon unchanged.
     */
    private void setAcIcons(String selectedValue) {
        if (selectedValue.equalsIgnoreCase(getString(R.string.cool)))
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_snow_flake));
        else if (selectedValue.equalsIgnoreCase(getString(R.string.fan)))
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_fan_selection));
        else if (selectedValue.equalsIgnoreCase(getString(R.string.auto)))
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_auto_selection));
        else if (selectedValue.equalsIgnoreCase(getString(R.string.dry)))
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_dry_selection));
    }

    /**
     * Checks in order: start picked, end picked, start different from end, the time-difference
     * test on the 12-hour texts, and at least one day. Then a present temperature above the chosen
     * one, or a start too soon, asks for confirmation through onSuccessfulStartAndPreset;
     * otherwise the schedule is saved directly.
     */
    private void validateDone() {
        vg004 = "0";
        vg030 = "0";
        if (tvStart.getText().toString().equals("00:00")) {
            mAlertHelper.showAlert("", getString(R.string.start_time_validation), getString(R.string.ok), false);
        } else if (tvEnd.getText().toString().equals("00:00")) {
            mAlertHelper.showAlert("", getString(R.string.end_time_validation), getString(R.string.ok), false);
        } else if (DateConversion.isEqualDate(tvStart.getText().toString(), tvEnd.getText().toString(), DateConversion.FORMAT_AM)) {
            mAlertHelper.showAlert("", getString(R.string.valid_time), getString(R.string.ok), false);
        } else if (DateConversion.timeDifferenceBetweenDates(iDate12Hr, dDate12Hr)) {
            mAlertHelper.showAlert("", getString(R.string.valid_time), getString(R.string.ok), false);
        } else if (fromEdit) {
            if (!cbSun.isChecked() && !cbMon.isChecked() && !cbTue.isChecked() && !cbWed.isChecked() && !cbThu.isChecked() && !cbFri.isChecked() && !cbSat.isChecked()) {
                mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
            } else if (checkPresetTempGreaterSetTemp()) {
                onSuccessfulStartAndPreset(R.string.present_temp_greater, 0, 1);
            } else if (checkStartAndPresentTime()) {
                onSuccessfulStartAndPreset(R.string.water_heater_time, 1, 1);
            } else {
                editSchedule();
            }
        } else if (!cbSun.isChecked() && !cbMon.isChecked() && !cbTue.isChecked() && !cbWed.isChecked() && !cbThu.isChecked() && !cbFri.isChecked() && !cbSat.isChecked()) {
            mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
        } else if (checkPresetTempGreaterSetTemp()) {
            onSuccessfulStartAndPreset(R.string.present_temp_greater, 0, 0);
        } else if (checkStartAndPresentTime()) {
            onSuccessfulStartAndPreset(R.string.water_heater_time, 1, 0);
        } else {
            addSchedule();
        }
    }

    private boolean checkForMinimumGap(String[] scheduleList, String[] repeatList, String s, String d) {
        if (scheduleList != null) {
            for (int i = 0; i < scheduleList.length; i++) {
                String startSchedule = scheduleList[i];
                String st = startSchedule.substring(2, 4) + ":" + startSchedule.substring(4, 6);
                String ed = startSchedule.substring(6, 8) + ":" + startSchedule.substring(8, 10);
                String day = getRepeatString();
                for (int l = 2; l <= 8; l++) {
                    if (repeatList[i].charAt(l) == day.charAt(1)) {
                        if (Util.checkForMinimumGap(st, ed, s, d, 30))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean checkForOverLapping(String[] scheduleList, String[] repeatList, String s, String d) {
        if (scheduleList != null) {
            for (int i = 0; i < scheduleList.length; i++) {
                String startSchedule = scheduleList[i];
                String st = startSchedule.substring(2, 4) + ":" + startSchedule.substring(4, 6);
                String ed = startSchedule.substring(6, 8) + ":" + startSchedule.substring(8, 10);
                String day = getRepeatString();
                for (int l = 2; l <= 8; l++) {
                    if (repeatList[i].charAt(l) == day.charAt(1)) {
                        if (Util.checkForOverLapping(st, ed, s, d))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds the Monday to Sunday flags followed by the repeat flag, without the two leading
     * characters that appendWeeks writes. For example, Monday and Friday with repeat on give
     * 10001001.
     */
    private String getRepeatString() {
        String repeatsStr = "";
        if (cbMon.isChecked()) {
            repeatsStr = repeatsStr.concat("1");
        } else {
            repeatsStr = repeatsStr.concat("0");
        }
        if (cbTue.isChecked()) {
            repeatsStr = repeatsStr.concat("1");
        } else {
            repeatsStr = repeatsStr.concat("0");
        }
        if (cbWed.isChecked()) {
            repeatsStr = repeatsStr.concat("1");
        } else {
            repeatsStr = repeatsStr.concat("0");
        }
        if (cbThu.isChecked()) {
            repeatsStr = repeatsStr.concat("1");
        } else {
            repeatsStr = repeatsStr.concat("0");
        }
        if (cbFri.isChecked()) {
            repeatsStr = repeatsStr.concat("1");
        } else {
            repeatsStr = repeatsStr.concat("0");
        }
        if (cbSat.isChecked()) {
            repeatsStr = repeatsStr.concat("1");
        } else {
            repeatsStr = repeatsStr.concat("0");
        }
        if (cbSun.isChecked()) {
            repeatsStr = repeatsStr.concat("1");
        } else {
            repeatsStr = repeatsStr.concat("0");
        }
        if (cbRepeat.isChecked()) {
            repeatsStr = repeatsStr.concat("1");
        } else {
            repeatsStr = repeatsStr.concat("0");
        }
        return repeatsStr;
    }

    /**
     * Asks yes or no with the given message. Status 0 means the temperature warning was shown, so
     * on yes the start-time check still runs and may ask again; status 1 saves at once. type
     * selects addSchedule for 0 or editSchedule for 1, and no just closes the alert.
     */
    private void onSuccessfulStartAndPreset(int message, int status, int type) {
        mAlertHelper.showAlert("", getString(message), getString(R.string.yes), getString(R.string.no), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (status == 0) {
                    if (checkStartAndPresentTime()) {
                        onSuccessfulStartAndPreset(R.string.water_heater_time, 0, type);
                    } else {
                        if (type == 0)
                            addSchedule();
                        else
                            editSchedule();
                    }
                } else {
                    if (type == 0)
                        addSchedule();
                    else
                        editSchedule();
                }
            }
        }, (dialog, which) -> dialog.dismiss(), false);
    }

    /**
     * Returns true when the present temperature, read from the first two characters of vG007, is
     * above the selected one. H maps to 75, a leading minus or -L maps to 0, and other text is
     * parsed as a number. For example, vG007 starting with 52 and 45 selected gives 52 > 45, so
     * true.
     */
    private boolean checkPresetTempGreaterSetTemp() {
        String vG007 = subscriberResponse.getVG029().getvG007();
        String currentTemp = vG007.substring(0, 2);
        int presentTemp = 0;
        if (currentTemp.contains("H"))
            presentTemp = 75;
        else if (currentTemp.contains("-L") || currentTemp.startsWith("-"))
            presentTemp = 0;
        else
            presentTemp = Integer.parseInt(currentTemp);
        int existingTemp = Integer.parseInt(rSelectedValue.replace(getString(R.string.temp_unit), "").trim());
        return presentTemp > existingTemp + 0;
    }

    /**
     * Returns true when the start time lies ahead of now and the minutes until it are fewer than
     * twice the degrees still to heat. Any parse or format error is caught and yields false.
     */
    private boolean checkStartAndPresentTime() {
        boolean isPassed = false;
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(DateConversion.FORMAT_AM);
            // Now is formatted and reparsed through the same pattern used to parse iDate12Hr, so
            // both Date values keep only the fields that pattern holds and compare on the same
            // base.
            Date currentTime = sdf.parse(sdf.format(c.getTime()));
            Date settedTime = sdf.parse(iDate12Hr);
            if (settedTime.getTime() > currentTime.getTime()) {
                String vG007 = subscriberResponse.getVG029().getvG007();
                int setTemp = Integer.parseInt(tvTempSelected.getText().toString().replace(getString(R.string.temp_unit), ""));
                String currentTemp = vG007.substring(0, 2);
                int presentTemp = 0;
                if (currentTemp.contains("H"))
                    presentTemp = 75;
                else if (currentTemp.contains("-L") || currentTemp.startsWith("-"))
                    presentTemp = 0;
                else
                    presentTemp = Integer.parseInt(currentTemp);
                long diff = currentTime.getTime() - settedTime.getTime();
                long minutes = diff / (60 * 1000);
                // Example: now 8:00 PM, start 8:30 PM, set 60, present 40. The gap is 30 minutes,
                // below (60 − 40) × 2 = 40, so the method returns true. When present is above set,
                // the bound is negative and the test fails.
                if (Math.abs((int) minutes) < (setTemp - presentTemp) * 2) {
                    isPassed = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPassed;
    }

    /**
     * Rebuilds VG004 keeping the edited entry's index (schedule character 1), then appends the new
     * times and temperature, the old character 12, a 0 from identifyACMode and 00. VG030 keeps the
     * repeat string's index and gets fresh day flags. The duplicate check runs only when stored
     * schedules exist.
     */
    private void editSchedule() {
        vg004 = vg004.concat("" + schedule.charAt(1));
        appendTimeAndWaterLevel();
        vg004 = vg004.concat("" + schedule.charAt(12));
        identifyACMode();
        identifyFan();
        vg004 = vg004.concat("00");
        vg030 = vg030.concat("" + repeat.charAt(1));
        appendWeeks();
        if (getScheduleList() >= 1) {
            if (!checkDayExistence(vg004, vg030)) {
                mAlertHelper.showAlert("", getString(R.string.duplicate_schedules), getString(R.string.ok), false);
            } else {
                scheduleAddComplete(vg004, vg030);
            }
        } else {
            scheduleAddComplete(vg004, vg030);
        }
    }

    /**
     * Dismisses the progress HUD only if it exists and is showing, so every result path can call
     * it.
     */
    private void hideLoadingProgress() {
        if (null != progressHUD && progressHUD.isShowing())
            progressHUD.dismiss();
    }

    /**
     * Appends the start HHmm, end HHmm and the two temperature digits to vg004. Each 12-hour text
     * is converted to the publish format and stripped of its colon. A 12 in an AM time then
     * becomes 00, and a 24 becomes 12 for PM or 00 for AM. For example, if 12:15 AM converts to
     * 12:15, the digits 1215 become 0015.
     */
    private void appendTimeAndWaterLevel() {
        String comparison1 = DateConversion.getConvertedTime(iDate12Hr, DateConversion.FORMAT_AM, DateConversion.FORMAT_DATE_PUBLISH);
        String convertedPickedTime = comparison1.replace(":", "");
        if (comparison1.contains("12") && iDate12Hr.contains("AM")) {
            convertedPickedTime = convertedPickedTime.replace("12", "00");
        } else if (comparison1.contains("24") && iDate12Hr.contains("PM")) {
            convertedPickedTime = convertedPickedTime.replace("24", "12");
        } else if (comparison1.contains("24") && iDate12Hr.contains("AM")) {
            convertedPickedTime = convertedPickedTime.replace("24", "00");
        }
        vg004 = vg004.concat(convertedPickedTime);

        comparison1 = DateConversion.getConvertedTime(dDate12Hr, DateConversion.FORMAT_AM, DateConversion.FORMAT_DATE_PUBLISH);
        convertedPickedTime = comparison1.replace(":", "");
        if (comparison1.contains("12") && dDate12Hr.contains("AM")) {
            convertedPickedTime = convertedPickedTime.replace("12", "00");
        } else if (comparison1.contains("24") && dDate12Hr.contains("PM")) {
            convertedPickedTime = convertedPickedTime.replace("24", "12");
        } else if (comparison1.contains("24") && dDate12Hr.contains("AM")) {
            convertedPickedTime = convertedPickedTime.replace("24", "00");
        }
        vg004 = vg004.concat(convertedPickedTime);
        // Only the first two characters of rSelectedValue are sent, so 45 ℃ contributes 45.
        vg004 = vg004.concat(rSelectedValue.substring(0, 2));
    }

    /**
     * Offers tempList. The adapter callback sets rSelectedValue as soon as an entry is chosen,
     * before Apply, and Apply shows its first two characters with the unit.
     */
    private void pickTemp() {
        View view = getLayoutInflater().inflate(R.layout.dialog_settings_picker, null);
        rvList = view.findViewById(R.id.rvList);
        vPickerTitle = view.findViewById(R.id.tvHeading);
        vPickerTitle.setText(getString(R.string.choose_a_temp));
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvList.setAdapter(new ValuePickerAdapter(tempList, rSelectedValue -> this.rSelectedValue = rSelectedValue, "", getActivity()));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(getString(R.string.apply), (dialog, which) -> tvTempSelected.setText(rSelectedValue.substring(0, 2) + getString(R.string.temp_unit)));
        alertDialogManufacturer = builder.create();
        alertDialogManufacturer.show();
        alertDialogManufacturer.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
        alertDialogManufacturer.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
    }


    /**
     * The new entry's index is the stored schedule count plus one; in direct mode an empty or
     * missing VG030 sets the count to 0. Example: Monday and Wednesday with repeat, 9:30 PM to
     * 11:00 PM at 45, and two stored entries give vg004 0321302300451000 and vg030 0310100001, if
     * the times convert to 2130 and 2300.
     */
    private void addSchedule() {
        int scheduleList = 0;
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            scheduleList = getScheduleList();
        } else {
            if (subscriberResponse.getVG029().getVG030() == null || subscriberResponse.getVG029().getVG030().equals(""))
                scheduleList = 0;
            else
                scheduleList = getScheduleList();
        }
        Log.d("SCHEDULE_COUNT", scheduleList + "****");
        vg004 = vg004.concat("" + (scheduleList + 1));
        appendTimeAndWaterLevel();
        // A new entry gets these four fixed characters after the temperature; editSchedule instead
        // builds them from the old entry's character 12 followed by 0 and 00.
        vg004 = vg004.concat("1000");
        vg030 = vg030.concat("" + (scheduleList + 1));
        appendWeeks();
        // checkDayExistence compares against stored entries, so it is skipped when there are none.
        if (getScheduleList() >= 1) {
            if (!checkDayExistence(vg004, vg030)) {
                mAlertHelper.showAlert("", getString(R.string.duplicate_schedules), getString(R.string.ok), false);
            } else {
                scheduleAddComplete(vg004, vg030);
            }
        } else {
            scheduleAddComplete(vg004, vg030);
        }
    }

    private void identifyFan() {
        vg004.concat("0");
    }


    /**
     * Appends the digit 0 to vg004. pickAcFanMode also calls it outside a save, but validateDone
     * resets vg004 before each build.
     */
    private void identifyACMode() {
        vg004 = vg004.concat("0");
    }

    /**
     * Sends the VG004 command first, encrypted with key1 and key2 from the arguments and Base64
     * encoded. VG030 is sent through handleVG030 only after that send succeeds, so the device
     * receives them in that order. On failure the HUD is hidden, and the alert's OK finishes the
     * host activity.
     */
    private void handleDirectMode(String s, String d) {
        Log.d("COMMANDS_TO_IRIS", s);
        byte[] encryptedRequest = Crypto.encrypt(getArguments().getString("key1"), getArguments().getString("key2"), s.getBytes());
        String encodedBytes = Base64.encodeToString(encryptedRequest, Base64.DEFAULT);
        TransferData transferData = new TransferData();
        transferData.sendPowerStatus(encodedBytes, getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String s) {
                Log.d("RESPONSE____", s);
                handleVG030(d);
            }

            @Override
            public void onErrorResponse(String s) {
                Log.d("ERROR_RES", s);
                hideLoadingProgress();
                // isAdded guards getString and the alert, which need an attached fragment when a
                // late response arrives.
                if (isAdded())
                    mAlertHelper.showAlert(getString(R.string.error_connection), getString(R.string.ok), (dialog, which) -> {
                        try {
                            getActivity().supportFinishAfterTransition();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, false);
            }
        });
    }

    /**
     * Second step of the direct send. Success hides the HUD and shows the updated or added
     * message, chosen by fromEdit; failure is handled as in handleDirectMode.
     */
    private void handleVG030(String d) {
        Log.d("COMMANDS_TO_IRIS", d);
        byte[] encryptedRequest = Crypto.encrypt(getArguments().getString("key1"), getArguments().getString("key2"), d.getBytes());
        String encodedBytes = Base64.encodeToString(encryptedRequest, Base64.DEFAULT);
        TransferData transferData = new TransferData();
        transferData.sendPowerStatus(encodedBytes, getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String s) {
                Log.d("RESPONSE____", s);
                hideLoadingProgress();
                if (fromEdit) {
                    alertSchedule(getString(R.string.schedule_updated));
                } else {
                    alertSchedule(getString(R.string.schedule_added));
                }
            }

            @Override
            public void onErrorResponse(String s) {
                Log.d("ERROR_RES", s);
                hideLoadingProgress();
                if (isAdded())
                    mAlertHelper.showAlert(getString(R.string.error_connection), getString(R.string.ok), (dialog, which) -> {
                        try {
                            getActivity().supportFinishAfterTransition();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, false);
            }
        });
    }

    /**
     * Chooses the channel: MQTT when PumpPref reports Wi-Fi mode, otherwise the direct transfer.
     * The direct path shows the wait HUD first, because its result arrives in a callback.
     */
    private void scheduleAddComplete(String v4, String v30) {

        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            Log.d("VG004 * VG030", v4 + "***" + v30);
            publishSchedules(v4, v30);
        } else {
            showLoadingProgress(getString(R.string.info_wait));
            handleDirectMode("VG004:" + v4, "VG030:" + v30);
        }
    }

    /**
     * Creates the HUD on first use with a SpinView and reuses it afterwards, only relabelling it
     * and showing it again. Both branches make it non-cancellable, overriding the builder's
     * setCancellable(true).
     */
    private void showLoadingProgress(String message) {
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext()))
                    .setDimAmount(0.5f);
            progressHUD.setLabel(message);
            progressHUD.setCancellable(false);
            progressHUD.show();
        } else {
            progressHUD.setCancellable(false);
            progressHUD.setLabel(message);
            if (!progressHUD.isShowing()) {
                progressHUD.show();
            }
        }
    }

    /**
     * Appends seven day flags, Monday to Sunday, then the repeat flag, each as 1 or 0;
     * handleWeekDays reads them back at positions 2 to 9.
     */
    private void appendWeeks() {
        vg030 = cbMon.isChecked() ? vg030.concat("1") : vg030.concat("0");
        vg030 = cbTue.isChecked() ? vg030.concat("1") : vg030.concat("0");
        vg030 = cbWed.isChecked() ? vg030.concat("1") : vg030.concat("0");
        vg030 = cbThu.isChecked() ? vg030.concat("1") : vg030.concat("0");
        vg030 = cbFri.isChecked() ? vg030.concat("1") : vg030.concat("0");
        vg030 = cbSat.isChecked() ? vg030.concat("1") : vg030.concat("0");
        vg030 = cbSun.isChecked() ? vg030.concat("1") : vg030.concat("0");
        vg030 = cbRepeat.isChecked() ? vg030.concat("1") : vg030.concat("0");
    }

    /**
     * Encrypts the message with key1 and key2, Base64 encodes it and publishes it through the
     * helper held by IrisHomeFragment; nothing is sent while that helper is null. synchronized
     * keeps concurrent calls on this fragment from interleaving.
     */
    public synchronized void sendCommandThroughMQTT(String message) {
        Log.d("SEND_MQQT", message);
        if (IrisHomeFragment.mqttHelper != null) {
            byte[] encryptedRequest = Crypto.encrypt(getArguments().getString("key1"), getArguments().getString("key2"), message.getBytes());
            IrisHomeFragment.mqttHelper.publish(Base64.encodeToString(encryptedRequest, Base64.DEFAULT), VeranoConstants.TYPE_IRIS);
        }
    }

    /**
     * Publishes VG004 and then VG030 without waiting for any reply, and after 2000 ms shows the
     * added or updated message chosen by fromEdit.
     */
    private void publishSchedules(String v4, String v30) {
        sendCommandThroughMQTT("VG004:" + v4);
        sendCommandThroughMQTT("VG030:" + v30);
        showLoadingProgress(getString(R.string.info_wait));
        // Handler() binds to the calling thread's looper, the UI thread for these click and alert
        // paths, so the delayed alert runs there.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (fromEdit) {
                alertSchedule(getString(R.string.schedule_updated));
            } else {
                alertSchedule(getString(R.string.schedule_added));
            }
        }, 2000);
    }

    /**
     * OK dismisses this dialog and then notifies the host activity through alertCallback.
     */
    private void alertSchedule(String message) {
        mAlertHelper.showAlert(message, getString(R.string.ok), (dialog, which) -> {
            getDialog().dismiss();
            alertCallback.callback();
        }, false);
    }

    /**
     * Counts the comma-separated entries in the stored VG004 value; a null response, a null VG029,
     * or a null or empty VG004 gives 0. For example, two entries joined by one comma give 2.
     */
    private int getScheduleList() {
        if (subscriberResponse != null && subscriberResponse.getVG029() != null && !Objects.equals(subscriberResponse.getVG029().getVG004(), "")) {
            String VG004 = subscriberResponse.getVG029().getVG004();
            if (!Objects.equals(VG004, "") && VG004 != null) {
                String[] schedules = VG004.split(",");
                return schedules.length;
            }
        }
        return 0;
    }

    /**
     * Closes the HUD and the info popup before teardown, so neither window outlives the fragment.
     */
    @Override
    public void onDestroy() {
        hideLoadingProgress();
        if (alertInfoDialog != null && alertInfoDialog.isShowing()) {
            alertInfoDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Fills the sleep-mode help popup from HTML string resources and keeps it in alertInfoDialog,
     * so onDestroy can close it.
     */
    private void showInfoPopup() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pump_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);
        builder.setPositiveButton(getActivity().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
        });
        TextView tvTitleText = view.findViewById(R.id.titleText);
        TextView tvWhatItDoes = view.findViewById(R.id.whatItDoes);
        TextView tvWhenToUse = view.findViewById(R.id.whenToUse);
        tvTitleText.setText(getActivity().getString(R.string.sleep_mode));
        tvWhatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_sleep_mode)));
        tvWhenToUse.setText(Html.fromHtml(getActivity().getString(R.string.info_sleep_mode_use)));

        alertInfoDialog = builder.create();
        alertInfoDialog.show();
    }
}
