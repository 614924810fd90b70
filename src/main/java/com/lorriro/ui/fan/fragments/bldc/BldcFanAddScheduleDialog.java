/*
 * Dialog for creating or editing one fan schedule: the user picks a start and end time from
 * quarter-hour pickers, exactly one fan speed or mode, the week days and a repeat flag. On Done,
 * validateDone checks the inputs, and addSchedule or editSchedule encodes them into two strings: a
 * time-and-mode code sent with the prefix VG004 and a day code sent with the prefix VG030.
 * Existing schedules come from subscriber JSON cached in shared preferences and parsed into static
 * BaseFragment fields, which getScheduleList reads to number a new entry and checkDayExistence
 * reads to reject a contained overlap. The codes go out over MQTT when the pump preference reports
 * WiFi mode, otherwise through the host activity's AddScheduleCallback; a timed alert then closes
 * the dialog and notifies the activity's AlertCallback. The host activity must implement both
 * callback interfaces, because onCreateView casts it to each.
 */
package com.lorriro.ui.fan.fragments.bldc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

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
import com.lorriro.product.fan.FanConstants;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.fan.activity.ScheduleFanListActivity;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.helpers.AddScheduleCallback;
import com.lorriro.ui.pump.helpers.AlertCallback;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.CustomTimePickerDialog;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.CheckBox;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Calendar;
import java.util.Objects;

/**
 * Handles every click itself through onClick, and the per-button handlers only toggle selection
 * flags and button styling; nothing is encoded until the Done button runs validateDone.
 */
public class BldcFanAddScheduleDialog extends DialogFragment implements View.OnClickListener
{
    /**
     * Argument keys: schedule carries the stored time-and-mode code, repeat the stored day code,
     * from_edit switches to edit mode, and position is the entry's index in the comma-separated
     * stored lists, which checkDayExistence uses to skip the entry being edited.
     */
    private static final String IM_SCHEDULE = "schedule";
    private static final String MR_REPEAT_DAYS = "repeat";
    private static final String MB_FROM_EDIT = "from_edit";
    private static final String MI_POSITION_INDEX = "position";

    /**
     * iDate12Hr and dDate12Hr hold the start and end as picked, as text such as "9:30 PM";
     * appendTimeAndFanMode converts these two, not iDate and dDate, into the digits of the code.
     */
    private String iSchedule, iWeekDay, dDate12Hr, iDate12Hr;
    public AddScheduleCallback addScheduleCallback;
    /**
     * Hour and minute of the start calendar (m) and the end calendar (e), refreshed each time one
     * of those calendars is set.
     */
    private int mHour, mMinute, eHour, eMinute;
    public AlertCallback alertCallback;

    private SharedPreferences mSharedPreferences;
    private TextView tvStart, tvEnd, tvBtnBoost, tvBtnBreeze;
    private TextView tvBtnSleep, tvBtnEco, tvAllDay;
    private TextView tvMon, tvTue, tvWed, tvThu, tvFri, tvSat, tvSun;
    private TextView tvFanSpeed1, tvFanSpeed2, tvFanSpeed3, tvFanSpeed4, tvFanSpeed5;
    private Calendar startCalendar, endCalendar;
    /**
     * True only when the arguments ask for editing; it selects editSchedule over addSchedule,
     * switches the final alert text to updated, and lets checkDayExistence skip the edited entry.
     */
    private boolean fromEdit = false;
    /**
     * Start and end in 24-hour form, "00:00" until a time is picked or loaded from a stored code.
     */
    private String iDate = "00:00";
    private String dDate = "00:00";
    /**
     * Rebuilt on each Done press: both start as "0", get an index and then fields appended in a
     * fixed order, so their character offsets must match what handleFanModes and handleWeekDays
     * parse back in edit mode.
     */
    private String timeFanCode = "0";
    private String weekDayCode = "0";
    /**
     * schedule and repeat hold the stored time code and day code of the entry being edited; both
     * stay null in add mode.
     */
    private String schedule, weekDays, repeat;
    private String currentSchedule, currentWeekDays;
    private DatabaseHelper mDatabaseHelper;
    private AlertHelper mAlertHelper;
    private KProgressHUD progressHUD;
    private CustomTimePickerDialog timePickerDialog;
    private boolean isStart = false;
    private int position;
    /**
     * Time of the last accepted click from SystemClock.elapsedRealtime, used for the one-second
     * debounce in onClick.
     */
    private long mLastClickTime = 0;
    private String currentStartTime, currentEndTime, scheduleStartTime, scheduleEndTime;

    private CheckBox cbMon, cbTue, cbWed, cbThu, cbFri, cbSat, cbSun, cbAllDay, cbRepeat;
    private RequestHelper mRequestHelper;
    String myTime = "";

    /**
     * Selection flags for the five speeds and the modes; every handler that sets one clears all
     * the others, so at most one choice is active, and validateDone refuses to save with none.
     */
    private boolean isFan1ButtonClicked = false;
    private boolean isFan2ButtonClicked = false;
    private boolean isFan3ButtonClicked = false;
    private boolean isFan4ButtonClicked = false;
    private boolean isFan5ButtonClicked = false;
    private boolean isBoostButtonClicked = false;
    /**
     * Breeze is a level rather than a flag: 0 means off and 1 to 3 are the breeze levels, which
     * handleBreezeClick cycles through and appendTimeAndFanMode writes as "01" to "03".
     */
    private int isBreezeButtonClicked = 0;
    private boolean isEcoButtonClicked = false;
    private boolean isSleepButtonClicked = false;

    /**
     * Creates each helper only once, so a repeated call keeps the existing instances; mAlertHelper
     * must exist before any validation alert or the repeat-checkbox guard can run.
     */
    private void initHelpers() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(getContext());
        }
        if (mAlertHelper == null) {
            mAlertHelper = new AlertHelper(getContext());
        }
        if (mRequestHelper == null) {
            mRequestHelper = new RequestHelper(getContext());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent because the DialogFragment hosts the view in its own window,
        // which onStart then sizes.
        View view = inflater.inflate(R.layout.dialog_bldc_fan_add_schedule, null);
        // Order matters: preferences before getModel reads them, views before anything touches
        // them, helpers before listeners can alert, and initializeViews before getIntentData so
        // the per-day listeners exist when stored days are checked and their labels recolour.
        initSharedPreference();
        initViews(view);
        initHelpers();
        initValues();
        getModel();
        initializeViews();
        getIntentData(savedInstanceState);
        // Both casts throw ClassCastException when the host activity lacks the interface, so this
        // dialog can only be shown from an activity implementing AlertCallback and
        // AddScheduleCallback.
        alertCallback = (AlertCallback) getActivity();
        addScheduleCallback = (AddScheduleCallback) getActivity();
        return view;

    }


    /**
     * The two sleep choices shown in sleepPopUpDialog and the adapter that reports the picked one.
     */
    String[] values;
    ValuePickerAdapter valuePickerAdapter;

    /**
     * Builds the sleep choices with standard first and custom second; the adapter's selection
     * callback stores the chosen label in selectedSleepMode, which sleepPopUpDialog and
     * appendTimeAndFanMode compare with the custom_mode string.
     */
    private void initValues() {
        values = new String[2];
        values[0] = getString(R.string.standard_mode);
        values[1] = getString(R.string.custom_mode);
        valuePickerAdapter= new ValuePickerAdapter(values, selectedSleepMode -> {
            this.selectedSleepMode= selectedSleepMode;
        }, "", requireActivity());
    }

    /**
     * Stretches the dialog window to full width with wrap-content height and a transparent
     * background so the layout's own rounded drawables show; requireNonNull fails fast if the
     * dialog has no window.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            Objects.requireNonNull(window).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    /**
     * Opens the private "lorriro" preferences once; getModel reads the cached subscriber JSON from
     * them.
     */
    private void initSharedPreference() {
        if (mSharedPreferences == null)
            mSharedPreferences = requireContext().getSharedPreferences("lorriro", Context.MODE_PRIVATE);
    }

    private SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * Parses the cached subscriber JSON into static BaseFragment fields shared with other screens,
     * replacing whatever was there; when nothing is stored, the empty default makes Gson return
     * null, a case getScheduleList and addSchedule test for.
     */
    private void getModel() {
        BaseFragment.gson = new Gson();
        BaseFragment.subscriberData = getSharedPreferences().getString("subscriber_data", "");
        BaseFragment.subscriberResponse = BaseFragment.gson.fromJson(BaseFragment.subscriberData, SubscriberResponse.class);
    }

    /**
     * Looks up every view and routes the time labels, speed buttons, mode buttons, close icon and
     * Done button to onClick; checkbox listeners are attached separately by initializeViews and
     * initData.
     */
    private void initViews(View view) {
        ImageView ivClose = view.findViewById(R.id.ivClose);
        tvStart = view.findViewById(R.id.tvStart);
        tvEnd = view.findViewById(R.id.tvEnd);

        tvBtnBoost = view.findViewById(R.id.btn_boost);
        tvBtnBreeze = view.findViewById(R.id.btn_breeze);
        tvBtnSleep = view.findViewById(R.id.btn_sleep);
        tvBtnEco = view.findViewById(R.id.btn_eco);

        tvFanSpeed1 = view.findViewById(R.id.tv_fan_speed_1);
        tvFanSpeed2 = view.findViewById(R.id.tv_fan_speed_2);
        tvFanSpeed3 = view.findViewById(R.id.tv_fan_speed_3);
        tvFanSpeed4 = view.findViewById(R.id.tv_fan_speed_4);
        tvFanSpeed5 = view.findViewById(R.id.tv_fan_speed_5);

        Button btnDone = view.findViewById(R.id.btn_add_schedule);
        btnDone.setOnClickListener(this);

        ivClose.setOnClickListener(this);
        tvStart.setOnClickListener(this);
        tvEnd.setOnClickListener(this);

        tvFanSpeed1.setOnClickListener(this);
        tvFanSpeed2.setOnClickListener(this);
        tvFanSpeed3.setOnClickListener(this);
        tvFanSpeed4.setOnClickListener(this);
        tvFanSpeed5.setOnClickListener(this);

        tvBtnBoost.setOnClickListener(this);
        tvBtnBreeze.setOnClickListener(this);
        tvBtnSleep.setOnClickListener(this);
        tvBtnEco.setOnClickListener(this);


        cbRepeat = view.findViewById(R.id.cbRepeat);
        cbAllDay = view.findViewById(R.id.cbAllDay);
        cbSun = view.findViewById(R.id.cbSun);
        cbMon = view.findViewById(R.id.cbMon);
        cbTue = view.findViewById(R.id.cbTue);
        cbWed = view.findViewById(R.id.cbWed);
        cbThu = view.findViewById(R.id.cbThu);
        cbFri = view.findViewById(R.id.cbFri);
        cbSat = view.findViewById(R.id.cbSat);

        tvAllDay = view.findViewById(R.id.tvAllDay);
        tvSun = view.findViewById(R.id.tvSun);
        tvMon = view.findViewById(R.id.tvMon);
        tvTue = view.findViewById(R.id.tvTue);
        tvWed = view.findViewById(R.id.tvWed);
        tvThu = view.findViewById(R.id.tvThu);
        tvFri = view.findViewById(R.id.tvFri);
        tvSat = view.findViewById(R.id.tvSat);
    }

    /**
     * Reads the arguments only on first creation; when the fragment is recreated from saved state,
     * neither the arguments nor initData run, so the fields keep their declared defaults.
     */
    private void getIntentData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            final Bundle argument = getArguments();
            // Without arguments the dialog opens in add mode with no stored codes.
            if (argument == null) {
                schedule = null;
                repeat = null;
                initData(false);
            } else {
                schedule = argument.getString(IM_SCHEDULE);
                repeat = argument.getString(MR_REPEAT_DAYS);
                // position is the entry's index within the stored comma-separated lists, not a
                // screen position.
                fromEdit = argument.getBoolean(MB_FROM_EDIT);
                position = argument.getInt(MI_POSITION_INDEX);
                initData(fromEdit);
            }
        }
    }

    /**
     * Sets the start and end state either to 00:00 for a new schedule or from the stored codes for
     * an edit, then attaches the repeat and all-days listeners.
     */
    private void initData(boolean fromEdit) {
        if (!fromEdit) {
            iDate = "00:00";
            dDate = "00:00";

            // In add mode both calendars are built from "00:00", so mHour, mMinute, eHour and
            // eMinute all start at zero.
            String iDateC = DateConversion.convertTo24Hrs(iDate);
            String dDateC = DateConversion.convertTo24Hrs(dDate);

            startCalendar = DateConversion.setTime(iDateC, DateConversion.FORMAT_AM);
            mHour = startCalendar.get(Calendar.HOUR_OF_DAY);
            mMinute = startCalendar.get(Calendar.MINUTE);

            endCalendar = DateConversion.setTime(dDateC, DateConversion.FORMAT_AM);
            eHour = endCalendar.get(Calendar.HOUR_OF_DAY);
            eMinute = endCalendar.get(Calendar.MINUTE);

            iDate12Hr = iDate;
            dDate12Hr = dDate;
        } else {
            // In edit mode the stored code carries start HHMM at offsets 2 to 5 and end HHMM at
            // offsets 6 to 9; for the code 0109002100031100 that yields 09:00 and 21:00 before
            // conversion.
            iDate = DateConversion.convertTo24Hrs(schedule.substring(2, 4) + ":" + schedule.substring(4, 6));
            dDate = DateConversion.convertTo24Hrs(schedule.substring(6, 8) + ":" + schedule.substring(8, 10));

            startCalendar = DateConversion.setTime(iDate, DateConversion.FORMAT_AM);
            mHour = startCalendar.get(Calendar.HOUR_OF_DAY);
            mMinute = startCalendar.get(Calendar.MINUTE);

            endCalendar = DateConversion.setTime(dDate, DateConversion.FORMAT_AM);
            eHour = endCalendar.get(Calendar.HOUR_OF_DAY);
            eMinute = endCalendar.get(Calendar.MINUTE);

            // The labels show the 12-hour form built from the same offsets, so validateDone sees
            // picked times rather than the 00:00 placeholder.
            tvStart.setText(DateConversion.convertTo12Hrs(schedule.substring(2, 4) + ":" + schedule.substring(4, 6)));
            tvEnd.setText(DateConversion.convertTo12Hrs(schedule.substring(6, 8) + ":" + schedule.substring(8, 10)));

            // Here the 12-hour fields receive the 24-hour strings; if the user saves without
            // picking new times, appendTimeAndFanMode converts these as they are.
            iDate12Hr = iDate;
            dDate12Hr = dDate;

            // Days and mode are restored only after the views and per-day listeners exist, so each
            // checked box recolours its label as it is set.
            handleWeekDays();
            handleFanModes();
        }


        // Registered after handleWeekDays, so restoring the repeat flag in edit mode does not
        // trigger this guard; when the user ticks repeat with no day and no all-days box checked,
        // it unticks repeat again and asks for days.
        cbRepeat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!cbAllDay.isChecked() && !cbSun.isChecked() && !cbMon.isChecked() && !cbTue.isChecked() &&
                        !cbWed.isChecked() && !cbThu.isChecked() && !cbFri.isChecked() && !cbSat.isChecked()) {
                    cbRepeat.setChecked(false);
                    mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
                }
            }
        });

        // Recolours its label on every change but copies its state to the seven day boxes only
        // when the user pressed it; when changeCbStatus unchecks it because one day was cleared,
        // isPressed is false and the other days stay checked.
        cbAllDay.setOnCheckedChangeListener((buttonView, isChecked) -> {
            tvAllDay.setTextColor(ContextCompat.getColor(requireContext(), isChecked ? R.color.color_tab_highlight_text : R.color.color_add_schedule_text));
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

    /**
     * Restores the speed or mode selection from the stored code; codes of 13 characters or fewer
     * leave every button unselected, so validateDone will ask for a choice before saving.
     */
    private void handleFanModes() {
        // set the fan mode views as per the schedule being edited
        if(schedule.length()>13){
            // a '1' at index 13 marks a fan-speed schedule, otherwise a fan mode
            if(schedule.charAt(13)=='1'){
                //fanspeed

                String fanSpeed=schedule.substring(11,12);
                // The speed digit is offset 11, the second of the two value digits: "03", written
                // for speed 3, gives "3" here; a digit outside 1 to 5 selects nothing.
                switch (fanSpeed) {
                    case "1":
                        tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        isFan1ButtonClicked = true;
                        break;
                    case "2":
                        tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        isFan2ButtonClicked = true;
                        break;
                    case "3":
                        tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        isFan3ButtonClicked = true;
                        break;
                    case "4":
                        tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        isFan4ButtonClicked = true;
                        break;
                    case "5":
                        tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        isFan5ButtonClicked = true;
                        break;
                }
            }else {
                //fan modes
                switch (schedule.substring(10,12)) {
                    // Values mirror appendTimeAndFanMode: 50 eco, 01 to 03 breeze levels, 99
                    // boost, 00 standard sleep; breeze 01 differs from speed 1 only in the
                    // category digit at offset 13, which sent control to this branch.
                    case "50":
                        tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        isEcoButtonClicked = true;
                        break;
                    case "01":
                        tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        tvBtnBreeze.setText(getString(R.string.breeze_1));
                        isBreezeButtonClicked = 1;
                        break;
                    case "02":
                        tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        tvBtnBreeze.setText(getString(R.string.breeze_2));
                        isBreezeButtonClicked = 2;
                        break;
                    case "03":
                        tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        tvBtnBreeze.setText(getString(R.string.breeze_3));
                        isBreezeButtonClicked = 3;
                        break;
                    case "99":
                        tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        isBoostButtonClicked = true;
                        break;
                    case "00":
                        tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        tvBtnSleep.setText(getString(R.string.text_sleep_standard));
                        isSleepButtonClicked = true;
                        break;
                    // Any other value is taken as a custom sleep range; the custom label and the
                    // two digits are restored, for example 14 for low 1 and high 4, so saving
                    // unchanged writes the same range back.
                    default:
                        tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                        tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                        tvBtnSleep.setText(getString(R.string.text_sleep_custom));
                        selectedSleepMode = getString(R.string.custom_mode);
                        sleepModeCustomValue = schedule.substring(10, 12);
                        isSleepButtonClicked = true;
                        break;
                }
            }
        }
    }

    /**
     * Checks the day boxes from the stored day code, whose offsets 2 to 8 run Monday to Sunday
     * with the repeat flag at offset 9, the same order appendWeeks writes; for 0110100001 this
     * checks Monday, Wednesday and repeat.
     */
    private void handleWeekDays() {

        if (repeat.charAt(9) == '1') {
            cbRepeat.setChecked(true);
        }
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

        // every day selected means "all days"
        if (cbMon.isChecked() && cbTue.isChecked() && cbWed.isChecked() && cbThu.isChecked() && cbFri.isChecked()
                && cbSat.isChecked() && cbSun.isChecked()) {
            // Set programmatically, so the all-days listener only recolours its label and leaves
            // the day boxes as they are.
            cbAllDay.setChecked(true);
        }
    }


    /**
     * Gives each day box and the all-days box a listener that recolours its label; initData then
     * attaches its own listener to cbAllDay after this one.
     */
    private void initializeViews() {
        changeCbStatus(cbAllDay, tvAllDay);
        changeCbStatus(cbSun, tvSun);
        changeCbStatus(cbMon, tvMon);
        changeCbStatus(cbTue, tvTue);
        changeCbStatus(cbWed, tvWed);
        changeCbStatus(cbThu, tvThu);
        changeCbStatus(cbFri, tvFri);
        changeCbStatus(cbSat, tvSat);
    }

    /**
     * Highlights the label while the box is checked; unchecking any box also unchecks cbAllDay, so
     * a week with a gap never shows as all days.
     */
    private void changeCbStatus(final CheckBox cb, final TextView tv) {
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (cb.isChecked()) {
                tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_tab_highlight_text));
            } else {
                tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_add_schedule_text));
                cbAllDay.setChecked(false);
            }
        });
    }


    /**
     * Returns false when the new schedule clashes with a stored one: its start is not earlier and
     * its end not later than the stored range, compared as HHMM integers, and the two share at
     * least one checked day. Example: stored 0800 to 2200 on Monday, new 0900 to 2100 on Monday
     * and Friday; 900 >= 800, 2100 <= 2200 and Monday matches, so the result is false.
     */
    private boolean checkDayExistence(String timeFanCode, String weekDayCode) {
        boolean status = true;

        // Both the loop bound and the schedules array come from splitting the stored time codes on
        // commas, and entry i is paired with the i-th stored day code, so the day list must have
        // at least as many entries, in the same order.
        for (int i = 0; i < BaseFragment.subscriberResponse.getVG029().getVG004().split(",").length; i++) {
            String[] schedules = BaseFragment.subscriberResponse.getVG029().getVG004().split(",");
            String storedDayCode = BaseFragment.subscriberResponse.getVG029().getVG030().split(",")[i];

            // Logic for checking the validity of schedule
            String usrFromHr = timeFanCode.substring(2, 6);
            // Offsets 2 to 5 and 6 to 9 are start and end HHMM in both the new code and the stored
            // ones; parseInt turns 0900 into 900, so the comparison follows clock order within one
            // day.
            String usrToHr = timeFanCode.substring(6, 10);
            String setFromHr = schedules[i].substring(2, 6);
            String setToHr = schedules[i].substring(6, 10);
            // the schedule being edited is not compared with itself
            if ((!fromEdit || i != position) && Integer.parseInt(usrFromHr) >= Integer.parseInt(setFromHr) && Integer.parseInt(usrToHr) <= Integer.parseInt(setToHr) && BaseFragment.subscriberResponse.getVG029().getVG030().split(",").length >= i) {

                // Offsets 2 to 8 of each day code are Monday to Sunday, excluding the leading
                // zero, the index digit and the trailing repeat flag.
                String subWeeks = storedDayCode.substring(2, 9);// day codes
                String userWeeks = weekDayCode.substring(2, 9);// day codes

                // A '1' at the same position in both means both schedules run that day; break
                // leaves only this inner loop, and status stays false for the remaining stored
                // entries.
                for (int j = 0; j < userWeeks.length(); j++) {
                    if (userWeeks.charAt(j) == subWeeks.charAt(j) && userWeeks.charAt(j) == '1') {
                        status = false;
                        break;
                    }
                }
            }
        }
        // True means no stored entry contains the new range on a shared day.
        return status;
    }

    /**
     * Shows a three-wheel picker for hour, quarter-hour minute and AM/PM and writes the choice
     * only on OK; from 0 targets the start time, any other value the end time.
     */
    private void popUpDialog(String details, String startPeriod, String endTime, int from) {
        View view = getLayoutInflater().inflate(R.layout.picker_time_schedule, null);
        final NumberPicker hourNumberPicker = view.findViewById(R.id.npStart);
        final NumberPicker minuteNumberPicker = view.findViewById(R.id.npEnd);
        final NumberPicker timeNumberPicker = view.findViewById(R.id.npAmPm);

        // The hour list begins at 9 so the wheel opens on 9, and minutes are limited to quarter
        // hours; values are read back by wheel index into these arrays, not as numbers.
        String[] hour = new String[]{"9", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7", "8"};
        hourNumberPicker.setMaxValue(hour.length - 1);
        hourNumberPicker.setDisplayedValues(hour);

        String[] minute = new String[]{"00", "15", "30", "45"};
        minuteNumberPicker.setMaxValue(minute.length - 1);
        minuteNumberPicker.setDisplayedValues(minute);

        // The end picker lists PM first, so the start opens at 9:00 AM and the end at 9:00 PM;
        // index 1 of this wheel therefore means PM for the start and AM for the end.
        String[] time = (from == 0 ? new String[]{"AM", "PM"} : new String[]{"PM", "AM"});
        timeNumberPicker.setMaxValue(time.length - 1);
        timeNumberPicker.setDisplayedValues(time);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(getString(R.string.select_date));

        builder.setCancelable(false);
        builder.setNegativeButton(getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
            if (!isVisible()) return;
        });

        // On OK the three wheels form text such as "9:30 PM", from indices 0, 2 and 1 on the start
        // picker; that text fills the label and the 12-hour field, and its 24-hour conversion
        // fills iDate or dDate. Nothing is written if the fragment is no longer visible.
        builder.setPositiveButton(getActivity().getString(R.string.ok), (dialog, which) -> {
            if (!isVisible()) return;
            if (from == 0)// for  start date
            {
                iDate = DateConversion.twelveTo24HourConversion(hour[hourNumberPicker.getValue()] + ":" + minute[minuteNumberPicker.getValue()] + " " + time[timeNumberPicker.getValue()]);

                tvStart.setText(hour[hourNumberPicker.getValue()]+ ":" + minute[minuteNumberPicker.getValue()] + " " + time[timeNumberPicker.getValue()]);
                iDate12Hr = hour[hourNumberPicker.getValue()]+ ":" + minute[minuteNumberPicker.getValue()] + " " + time[timeNumberPicker.getValue()];
            } else {
                dDate = DateConversion.twelveTo24HourConversion(hour[hourNumberPicker.getValue()] + ":" + minute[minuteNumberPicker.getValue()] + " " + time[timeNumberPicker.getValue()]);

                tvEnd.setText(hour[hourNumberPicker.getValue()]+ ":" + minute[minuteNumberPicker.getValue()] + " " + time[timeNumberPicker.getValue()]);
                dDate12Hr = hour[hourNumberPicker.getValue()]+ ":" + minute[minuteNumberPicker.getValue()] + " " + time[timeNumberPicker.getValue()];
            }
        });

        // AlertDialog.Builder keeps a single negative button, so this later call replaces the one
        // set above; it closes the picker and leaves the current times untouched.
        builder.setNegativeButton(getActivity().getString(R.string.cancel), (dialog, which) -> {
            if (!isVisible()) return;
            dialog.dismiss();
        });
        final AlertDialog mDialog = builder.create();
        mDialog.show();
    }


    /**
     * Clicks arriving within one second of the last accepted click are dropped, which keeps a
     * double tap from opening two pickers or submitting the schedule twice.
     */
    @Override
    public void onClick(View view) {
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            // Closing without saving dismisses the dialog and resets the list activity's static
            // isAdd flag.
            case R.id.ivClose:
                getDialog().dismiss();
                ScheduleFanListActivity.isAdd = false;
                break;
            case R.id.btn_add_schedule:
                validateDone();
                break;
            case R.id.tv_fan_speed_1:
                handleFanSpeed1Click();
                break;
            case R.id.tv_fan_speed_2:
                handleFanSpeed2Click();
                break;
            case R.id.tv_fan_speed_3:
                handleFanSpeed3Click();
                break;
            case R.id.tv_fan_speed_4:
                handleFanSpeed4Click();
                break;
            case R.id.tv_fan_speed_5:
                handleFanSpeed5Click();
                break;
            case R.id.btn_boost:
                handleBoostClick();
                break;
            case R.id.btn_breeze:
                handleBreezeClick();
                break;
            case R.id.btn_sleep:
                handleSleepClick();
                break;
            case R.id.btn_eco:
                handleEcoClick();
                break;
            // In add mode while the label still reads 00:00, the start calendar and mHour and
            // mMinute are preset to 09:00 and isStart is set; in edit mode the loaded values are
            // kept.
            case R.id.tvStart:
                if (!fromEdit) {
                    if (tvStart.getText().toString().equals("00:00")) {
                        startCalendar = DateConversion.setTime(DateConversion.convertTo24Hrs("09:00"), DateConversion.FORMAT_AM);
                        isStart = true;
                        mHour = startCalendar.get(Calendar.HOUR_OF_DAY);
                        mMinute = startCalendar.get(Calendar.MINUTE);
                    } else {
                        isStart = false;
                    }
                }
                popUpDialog("", "", "", 0);
                break;
            // Same preset for the end, using 21:00 for the end calendar and eHour and eMinute.
            case R.id.tvEnd:
                if (!fromEdit) {
                    if (tvEnd.getText().toString().equals("00:00")) {
                        endCalendar = DateConversion.setTime(DateConversion.convertTo24Hrs("21:00"), DateConversion.FORMAT_AM);
                        isStart = true;
                        eHour = endCalendar.get(Calendar.HOUR_OF_DAY);
                        eMinute = endCalendar.get(Calendar.MINUTE);
                    } else {
                        isStart = false;

                    }
                }
                popUpDialog("", "", "", 1);
                break;
            // Any other id throws, so every view wired to this listener needs a case here.
            default:
                throw new IllegalStateException("Unexpected value: " + view.getId());
        }
    }

    /**
     * Toggles eco: selecting it highlights eco and resets every other speed and mode button and
     * flag; a second click clears only eco, leaving nothing selected.
     */
    private void handleEcoClick() {
        if (!isEcoButtonClicked) {
            tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));

            tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));

            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setText(getString(R.string.breeze));

            tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnSleep.setText(getString(R.string.text_sleep));

            tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan2ButtonClicked = false;
            isFan3ButtonClicked = false;
            isFan4ButtonClicked = false;
            isFan5ButtonClicked = false;
            isBoostButtonClicked = false;
            isBreezeButtonClicked = 0;
            isSleepButtonClicked = false;
            isFan1ButtonClicked = false;
            isEcoButtonClicked = true;
        } else {
            tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isEcoButtonClicked = false;
        }
    }

    /**
     * Selecting sleep goes through the mode chooser, and the flag is set only when that chooser's
     * OK completes; clicking a selected sleep button restores its plain text and clears the flag,
     * while selectedSleepMode keeps its last value.
     */
    private void handleSleepClick() {
        if (!isSleepButtonClicked) {
            handleSleepDialogClick();
        } else {
            tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnSleep.setText(getString(R.string.text_sleep));
            isSleepButtonClicked = false;
        }
    }

    /**
     * Resets every other speed and mode button and flag and marks sleep selected; callers style
     * the sleep button itself before calling it.
     */
    private void sleepBtnDisable() {
        tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvBtnBreeze.setText(getString(R.string.breeze));
        tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        isFan2ButtonClicked = false;
        isFan3ButtonClicked = false;
        isFan4ButtonClicked = false;
        isFan5ButtonClicked = false;
        isBoostButtonClicked = false;
        isBreezeButtonClicked = 0;
        isFan1ButtonClicked = false;
        isEcoButtonClicked = false;
        isSleepButtonClicked = true;
    }

    /**
     * selectedSleepMode holds the label chosen in the sleep chooser, compared against the
     * custom_mode string; sleepModeCustomValue holds the two digits written for a custom range.
     */
    String selectedSleepMode="";
    String sleepModeCustomValue="";
    RecyclerView rvList;

    /**
     * Opens the sleep chooser with the standard and custom options built in initValues.
     */
    private void handleSleepDialogClick() {
        sleepPopUpDialog(requireActivity().getString(R.string.fan_select_sleep_mode), values);
    }

    /**
     * Each press moves the breeze level 0 to 1, 1 to 2, 2 to 3 and 3 back to 0, relabelling the
     * button and resetting the other buttons for levels 1 to 3; a press at level 3 turns breeze
     * off.
     */
    private void handleBreezeClick() {
        if (isBreezeButtonClicked == 0) {
            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            tvBtnBreeze.setText(getString(R.string.breeze_1));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
            breezeBtnDisable();
            isBreezeButtonClicked = 1;
        } else if (isBreezeButtonClicked == 1) {
            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            tvBtnBreeze.setText(getString(R.string.breeze_2));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
            breezeBtnDisable();
            isBreezeButtonClicked = 2;
        } else if (isBreezeButtonClicked == 2) {
            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            tvBtnBreeze.setText(getString(R.string.breeze_3));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
            breezeBtnDisable();
            isBreezeButtonClicked = 3;
        } else if (isBreezeButtonClicked == 3) {
            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setText(getString(R.string.breeze));
            isBreezeButtonClicked = 0;
        }
        // Every press clears all other flags, whether breeze ends up on or off.
        isFan1ButtonClicked = false;
        isFan2ButtonClicked = false;
        isFan3ButtonClicked = false;
        isFan4ButtonClicked = false;
        isFan5ButtonClicked = false;
        isBoostButtonClicked = false;
        isSleepButtonClicked = false;
        isEcoButtonClicked = false;
    }

    /**
     * Resets only the look of the other buttons, including the sleep text; handleBreezeClick
     * clears their flags.
     */
    private void breezeBtnDisable() {
        tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvBtnSleep.setText(getString(R.string.text_sleep));
        tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
        tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
        tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));

    }

    /**
     * Toggles boost: selecting it resets every other speed and mode button and flag so boost is
     * the only choice; a second click clears only boost.
     */
    private void handleBoostClick() {
        if (!isBoostButtonClicked) {
            tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));

            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setText(getString(R.string.breeze));

            tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnSleep.setText(getString(R.string.text_sleep));

            tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));

            tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan2ButtonClicked = false;
            isFan3ButtonClicked = false;
            isFan4ButtonClicked = false;
            isFan5ButtonClicked = false;
            isBreezeButtonClicked = 0;
            isSleepButtonClicked = false;
            isFan1ButtonClicked = false;
            isEcoButtonClicked = false;
            isBoostButtonClicked = true;
        } else {
            tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isBoostButtonClicked = false;
        }
    }

    /**
     * Toggles speed 5 with the same exclusive pattern as the other speed handlers: select it and
     * reset every other button and flag, or clear only itself.
     */
    private void handleFanSpeed5Click() {
        if (!isFan5ButtonClicked) {
            tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));

            tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));

            tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setText(getString(R.string.breeze));
            tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnSleep.setText(getString(R.string.text_sleep));
            tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));

            isFan2ButtonClicked = false;
            isFan3ButtonClicked = false;
            isFan4ButtonClicked = false;
            isBoostButtonClicked = false;
            isBreezeButtonClicked = 0;
            isSleepButtonClicked = false;
            isFan1ButtonClicked = false;
            isEcoButtonClicked = false;
            isFan5ButtonClicked = true;
        } else {
            tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan5ButtonClicked = false;
        }
    }

    /**
     * Toggles speed 4: selecting resets the other four speeds and all modes; a second click clears
     * speed 4 alone.
     */
    private void handleFanSpeed4Click() {
        if (!isFan4ButtonClicked) {
            tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));

            tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));

            tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setText(getString(R.string.breeze));
            tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnSleep.setText(getString(R.string.text_sleep));
            tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));

            isFan2ButtonClicked = false;
            isFan3ButtonClicked = false;
            isFan5ButtonClicked = false;
            isBoostButtonClicked = false;
            isBreezeButtonClicked = 0;
            isSleepButtonClicked = false;
            isFan1ButtonClicked = false;
            isEcoButtonClicked = false;
            isFan4ButtonClicked = true;
        } else {

            tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan4ButtonClicked = false;
        }
    }

    /**
     * Toggles speed 3: selecting resets the other four speeds and all modes; a second click clears
     * speed 3 alone.
     */
    private void handleFanSpeed3Click() {
        if (!isFan3ButtonClicked) {
            tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));

            tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));

            tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setText(getString(R.string.breeze));
            tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnSleep.setText(getString(R.string.text_sleep));
            tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));

            isFan2ButtonClicked = false;
            isFan4ButtonClicked = false;
            isFan5ButtonClicked = false;
            isBoostButtonClicked = false;
            isBreezeButtonClicked = 0;
            isSleepButtonClicked = false;
            isFan1ButtonClicked = false;
            isEcoButtonClicked = false;
            isFan3ButtonClicked = true;
        } else {
            tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan3ButtonClicked = false;
        }
    }

    /**
     * Toggles speed 2: selecting resets the other four speeds and all modes; a second click clears
     * speed 2 alone.
     */
    private void handleFanSpeed2Click() {
        if (!isFan2ButtonClicked) {
            tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));

            tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));


            tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setText(getString(R.string.breeze));
            tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnSleep.setText(getString(R.string.text_sleep));
            tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan3ButtonClicked = false;
            isFan4ButtonClicked = false;
            isFan5ButtonClicked = false;
            isBoostButtonClicked = false;
            isBreezeButtonClicked = 0;
            isSleepButtonClicked = false;
            isFan1ButtonClicked = false;
            isEcoButtonClicked = false;
            isFan2ButtonClicked = true;
        } else {
            tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan2ButtonClicked = false;
        }
    }

    /**
     * Toggles speed 1, resetting each other button together with its own flag; a second click
     * clears speed 1 alone.
     */
    private void handleFanSpeed1Click() {
        if (!isFan1ButtonClicked) {
            tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));

            tvFanSpeed2.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed2.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan2ButtonClicked = false;

            tvFanSpeed3.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed3.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan3ButtonClicked = false;

            tvFanSpeed4.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed4.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan4ButtonClicked = false;

            tvFanSpeed5.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed5.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan5ButtonClicked = false;

            tvBtnBoost.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBoost.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isBoostButtonClicked = false;

            tvBtnBreeze.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnBreeze.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnBreeze.setText(getString(R.string.breeze));
            isBreezeButtonClicked = 0;

            tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            tvBtnSleep.setText(getString(R.string.text_sleep));
            isSleepButtonClicked = false;

            tvBtnEco.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvBtnEco.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isEcoButtonClicked = false;

            isFan1ButtonClicked = true;
        } else {
            tvFanSpeed1.setTextColor(ContextCompat.getColor(requireActivity(), R.color.fan_bg_color));
            tvFanSpeed1.setBackground(getResources().getDrawable(R.drawable.bg_fan_speed_add_schedule));
            isFan1ButtonClicked = false;
        }
    }

    /**
     * Shows a 12-hour TimePicker; each wheel change formats the time into myTime through
     * updateTime, and OK writes myTime to the start label when from is 0, otherwise to the end
     * label. Only the label text changes; iDate, dDate and their 12-hour copies keep their values.
     */
    private void handleFanTimerClick(int from) {
        View view = getLayoutInflater().inflate(R.layout.time_picker_layout, null);
        TextView ok = view.findViewById(R.id.btn_ok);
        TextView cancel = view.findViewById(R.id.btn_cancel);
        TimePicker timePicker = view.findViewById(R.id.timepicker);

        timePicker.setIs24HourView(false);
        timePicker.setOnTimeChangedListener((tp, hourOfDay, minuteOfHour) -> {
            // getHour and getMinute exist from API 23; older devices use the deprecated getters,
            // which report the same values.
            int myHour = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour();
            int myMinutes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute();

            updateTime(myHour, myMinutes);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
        ok.setOnClickListener(v -> {
            // If no wheel was moved, myTime still holds the text of an earlier change or the empty
            // string it starts with.
            if (from == 0 && myTime != null)
                tvStart.setText(myTime);
            else
                tvEnd.setText(myTime);

            alertDialog.dismiss();
        });
        cancel.setOnClickListener(view1 -> alertDialog.dismiss());
    }

    /**
     * Turns a 24-hour hour and minute into "h:mm AM/PM" text, stores it in myTime and returns it:
     * 0 becomes 12 AM, 12 stays 12 PM, 13 to 23 drop by 12 and become PM, and minutes below 10 get
     * a leading zero, so (0, 5) gives "12:05 AM" and (13, 30) gives "1:30 PM".
     */
    private String updateTime(int hours, int mins) {
        String timeSet = "AM";
        if (hours > 12) {
            hours = hours - 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
        } else if (hours == 12)
            timeSet = "PM";
        String minutes;
        if (mins < 10)
            minutes = "0" + mins;
        else
            minutes = String.valueOf(mins);

        myTime = String.valueOf(hours) + ":" + minutes + " " + timeSet;
        return myTime;
    }


    /**
     * Lists the standard and custom sleep choices through the shared adapter; OK opens the range
     * picker for custom and otherwise marks standard sleep selected. When nothing was picked,
     * selectedSleepMode keeps its previous value, which in a fresh dialog is empty and so takes
     * the standard path.
     */
    private void sleepPopUpDialog(String selectSleepMode, String[] sleepModsList) {
        View view = getLayoutInflater().inflate(R.layout.sleep_mode_picker_layout, null);
        TextView tvSelectSleepMode = view.findViewById(R.id.tv_select_sleep_mode);
        rvList = view.findViewById(R.id.rvList);
        TextView ok = view.findViewById(R.id.btn_ok);
        TextView cancel = view.findViewById(R.id.btn_cancel);

        rvList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        rvList.setAdapter(valuePickerAdapter);

        tvSelectSleepMode.setText(selectSleepMode);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(view);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        // Nothing happens on OK once the fragment is no longer visible, so sleep stays unselected.
        ok.setOnClickListener(v -> {
            if (isVisible()) {
                if (selectedSleepMode.equals(getString(R.string.custom_mode))) {
                    handleFanSpeedClick();
                } else {
                    tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                    tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                    tvBtnSleep.setText(getString(R.string.text_sleep_standard));
                    sleepBtnDisable();
                }
                alertDialog.dismiss();
            }
        });
        cancel.setOnClickListener(view1 -> {
            if (isVisible()) {
                alertDialog.dismiss();
            }
        });
      alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Picks a custom sleep range from a high wheel of 2 to 5 and a low wheel of 1 to 4, neither
     * wrapping; OK stores low then high as sleepModeCustomValue, so low 2 and high 4 give "24",
     * and marks sleep selected as custom. Cancel leaves sleep unselected.
     */
    private void handleFanSpeedClick() {
        View view = getLayoutInflater().inflate(R.layout.speed_picker_layout, null);
        NumberPicker npHighValue = view.findViewById(R.id.np_high_value);
        NumberPicker npLowValue = view.findViewById(R.id.np_low_value);
        TextView ok = view.findViewById(R.id.btn_ok);
        TextView cancel = view.findViewById(R.id.btn_cancel);

        String[] list1 = new String[]{"2", "3", "4", "5"};
        npHighValue.setMaxValue(list1.length - 1);
        npHighValue.setDisplayedValues(list1);
        npHighValue.setWrapSelectorWheel(false);

        String[] list2 = new String[]{"1", "2", "3", "4"};
        npLowValue.setMaxValue(list2.length - 1);
        npLowValue.setDisplayedValues(list2);
        npLowValue.setWrapSelectorWheel(false);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setView(view);

        builder.setCancelable(false);
        final androidx.appcompat.app.AlertDialog mDialog = builder.create();
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.show();

        ok.setOnClickListener(view1 -> {
            if (isVisible()) {
                // Wheel values are indices into list1 and list2, so index 0 means 2 on the high
                // wheel but 1 on the low wheel.
                String highValue = list1[npHighValue.getValue()];
                String lowValue = list2[npLowValue.getValue()];
                String customSet = lowValue + highValue;
                sleepModeCustomValue= customSet;
                tvBtnSleep.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
                tvBtnSleep.setBackground(getResources().getDrawable(R.drawable.bg_time_add_schedule));
                tvBtnSleep.setText(getString(R.string.text_sleep_custom));
                sleepBtnDisable();
                mDialog.dismiss();
            }
        });
        cancel.setOnClickListener(view1 -> {
            if (isVisible()) {
                mDialog.dismiss();
            }
        });
    }

    /**
     * Checks in order that both times were picked, that start and end differ according to
     * DateConversion.isEqualDate on the label text, that a speed or mode is selected, and that at
     * least one day box is checked; the first failing check shows its alert and stops. The
     * all-days box does not count on its own, but checking it also checks every day.
     */
    private void validateDone() {
        // Both codes restart from "0" on every press because the encoders only append; without
        // this reset, a retry after a duplicate-schedule alert would extend the previous code.
        timeFanCode = "0";
        weekDayCode = "0";

        if (tvStart.getText().toString().equals("00:00")) {
            mAlertHelper.showAlert("", getString(R.string.start_time_validation), getString(R.string.ok), false);
        } else if (tvEnd.getText().toString().equals("00:00")) {
            mAlertHelper.showAlert("", getString(R.string.end_time_validation), getString(R.string.ok), false);
        } else if (DateConversion.isEqualDate(tvStart.getText().toString(), tvEnd.getText().toString(), DateConversion.FORMAT_AM)) {
            mAlertHelper.showAlert("", getString(R.string.error_schedule_dates), getString(R.string.ok), false);
        } else if (!(isFan1ButtonClicked || isFan2ButtonClicked || isFan3ButtonClicked || isFan4ButtonClicked || isFan5ButtonClicked || isBoostButtonClicked || (isBreezeButtonClicked != 0) || isSleepButtonClicked || isEcoButtonClicked)) {
            mAlertHelper.showAlert("", getString(R.string.valid_fan_mode), getString(R.string.ok), false);
        } else {
            // Both branches apply the same day check and differ only in which encoder runs.
            if (fromEdit) {
                if (!cbSun.isChecked() && !cbMon.isChecked() && !cbTue.isChecked() && !cbWed.isChecked() && !cbThu.isChecked() && !cbFri.isChecked() && !cbSat.isChecked()) {
                    mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
                } else {
                    editSchedule();
                }
            } else {
                if (!cbSun.isChecked() && !cbMon.isChecked() && !cbTue.isChecked() && !cbWed.isChecked() && !cbThu.isChecked() && !cbFri.isChecked() && !cbSat.isChecked()) {
                    mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
                } else {
                    addSchedule();
                }

            }
        }
    }

    /**
     * Re-encodes the edited entry with its stored index, taken from offset 1 of the stored time
     * code and of the stored day code, and its stored character at offset 12, so the entry keeps
     * its slot.
     */
    private void editSchedule() {
        timeFanCode=timeFanCode.concat("" + schedule.charAt(1));

        appendTimeAndFanMode();

        timeFanCode = timeFanCode.concat("" + schedule.charAt(12));

        // Category digits written after offset 12: 100 for any speed, 400 boost, 200 breeze, 300
        // sleep, 500 eco; handleFanModes reads the first of them at offset 13.
        if (isFan1ButtonClicked || isFan2ButtonClicked || isFan3ButtonClicked || isFan4ButtonClicked || isFan5ButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "100");

        } else if (isBoostButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "400");

        } else if (isBreezeButtonClicked != 0) {
            timeFanCode = timeFanCode.concat("" + "200");

        } else if (isSleepButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "300");

        } else if (isEcoButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "500");

        }


        // The day code starts "0" plus the stored index, then appendWeeks adds the days and the
        // repeat flag.
        weekDayCode = weekDayCode.concat("" + repeat.charAt(1));
        appendWeeks();
        // The overlap check runs only when stored entries exist; checkDayExistence skips this
        // entry's own position.
        if (getScheduleList() >= 1) {

            boolean isChecked = checkDayExistence(timeFanCode, weekDayCode);
            if (!isChecked) {
                mAlertHelper.showAlert("", getString(R.string.duplicate_schedules), getString(R.string.ok), false);
            } else {
                scheduleAddComplete(timeFanCode, weekDayCode);
            }
        } else {
            scheduleAddComplete(timeFanCode, weekDayCode);

        }

    }

    /**
     * Dismisses the spinner only if it was created and is showing, so calling this twice or before
     * any save does nothing.
     */
    private void hideLoadingProgress() {
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    /**
     * Appends start HHMM, end HHMM and the two-digit value: speeds give 01 to 05, boost 99, eco
     * 50, breeze levels 01 to 03, and sleep 00 or the custom pair; with no flag set no value is
     * appended, a case validateDone already rejects.
     */
    private void appendTimeAndFanMode() {
        // The converted 24-hour text has its colon removed; if "9:30 PM" converts to "21:30", this
        // appends 2130.
        String startTime24 = DateConversion.twelveTo24HourConversion(iDate12Hr);
        String hhmm = "";
        if (startTime24 != null) {
            hhmm = startTime24.replace(":", "");

            // Midnight and noon adjustments: a 12 in an AM time becomes 00, and a 24 becomes 12
            // for PM or 00 for AM, so "12:15 AM" converting to "12:15" is appended as 0015.
            if (startTime24.contains("12") && iDate12Hr.contains("AM")) {
                hhmm = hhmm.replace("12", "00");
            } else if (startTime24.contains("24") && iDate12Hr.contains("PM")) {
                hhmm = hhmm.replace("24", "12");
            } else if (startTime24.contains("24") && iDate12Hr.contains("AM")) {
                hhmm = hhmm.replace("24", "00");
            }

            timeFanCode =timeFanCode.concat(hhmm);
        }


        // The end time gets the same colon removal and the same midnight and noon adjustments as
        // the start.
        String endTime24 = DateConversion.twelveTo24HourConversion(dDate12Hr);
        hhmm = endTime24.replace(":", "");

        if (endTime24.contains("12") && dDate12Hr.contains("AM")) {
            hhmm = hhmm.replace("12", "00");
        } else if (endTime24.contains("24") && dDate12Hr.contains("PM")) {
            hhmm = hhmm.replace("24", "12");
        } else if (endTime24.contains("24") && dDate12Hr.contains("AM")) {
            hhmm = hhmm.replace("24", "00");
        }
        timeFanCode = timeFanCode.concat(hhmm);

        // Speed and breeze share the values 01 to 03; the category digits appended afterwards tell
        // them apart.
        if (isFan1ButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "01");

        } else if (isFan2ButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "02");

        } else if (isFan3ButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "03");

        } else if (isFan4ButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "04");

        } else if (isFan5ButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "05");

        } else if (isBoostButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "99");

        } else if (isEcoButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "50");

        } else if (isBreezeButtonClicked == 1) {
            timeFanCode = timeFanCode.concat("" + "01");

        } else if (isBreezeButtonClicked == 2) {
            timeFanCode = timeFanCode.concat("" + "02");

        } else if (isBreezeButtonClicked == 3) {
            timeFanCode = timeFanCode.concat("" + "03");

        } else if (isSleepButtonClicked) {
            // Custom sleep writes the two stored digits, such as 24, and any other sleep choice
            // writes 00.
            if(selectedSleepMode.equals(getString(R.string.custom_mode))){
                timeFanCode = timeFanCode.concat("" + sleepModeCustomValue);
            }else {
                timeFanCode = timeFanCode.concat("" + "00");
            }
        }
    }

    /**
     * Numbers a new entry one past the count of stored time codes and encodes it with the
     * character 1 at offset 12. Example with two stored entries, 9:00 AM to 9:00 PM converting to
     * 09:00 and 21:00, speed 3, and Monday and Wednesday repeating: time code 0309002100031100 and
     * day code 0310100001.
     */
    private void addSchedule() {
        int scheduleCount;

        // In WiFi mode the count is taken as is; otherwise a missing or empty stored day list
        // forces 0, so the entry gets index 1.
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            scheduleCount = getScheduleList();
        } else {
            if (BaseFragment.subscriberResponse == null || BaseFragment.subscriberResponse.getVG029() == null || BaseFragment.subscriberResponse.getVG029().getVG030() == null || BaseFragment.subscriberResponse.getVG029().getVG030().equals(""))
                scheduleCount = 0;
            else
                scheduleCount = getScheduleList();

        }
        // the new schedule takes the next index
        String scheduleIndex = "" + (scheduleCount + 1);
        // scheduleIndex goes into both codes, so a schedule and its day list pair up by index.
        timeFanCode=timeFanCode.concat(scheduleIndex);
        // Appends start, end and value right after the index, giving offsets 2 to 11 in a code
        // with a one-digit index.
        appendTimeAndFanMode();
        //fans mode

        timeFanCode = timeFanCode.concat("" + "1");

        // Same category digits as editSchedule: 100 speed, 400 boost, 200 breeze, 300 sleep, 500
        // eco.
        if (isFan1ButtonClicked || isFan2ButtonClicked || isFan3ButtonClicked || isFan4ButtonClicked || isFan5ButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "100");

        } else if (isBoostButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "400");

        } else if (isBreezeButtonClicked != 0) {
            timeFanCode = timeFanCode.concat("" + "200");

        } else if (isSleepButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "300");

        } else if (isEcoButtonClicked) {
            timeFanCode = timeFanCode.concat("" + "500");

        }

        // The day code carries the same index as the time code, so the two entries pair up by
        // index.
        weekDayCode =weekDayCode.concat(scheduleIndex);
        appendWeeks();


        // With no stored entries there is nothing to overlap, so the codes are sent directly.
        if (getScheduleList() >= 1) {

            boolean isChecked = checkDayExistence(timeFanCode, weekDayCode);
            if (!isChecked) {
                mAlertHelper.showAlert("", getString(R.string.duplicate_schedules), getString(R.string.ok), false);
            } else {
                scheduleAddComplete(timeFanCode, weekDayCode);
            }
        } else {
            scheduleAddComplete(timeFanCode, weekDayCode);

        }

    }

    /**
     * In WiFi mode both codes go out over MQTT. Otherwise the time code is stored in the static
     * BldcFanHomeFragment.nextInput before the day code is handed to the activity callback with
     * 1631, so it is already in place when the callback runs; after one second the spinner is
     * hidden and the added or updated alert shows.
     */
    private void scheduleAddComplete(String timeFanCode, String weekDayCode) {

        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            publishVG004(timeFanCode, weekDayCode);
        } else {
            BldcFanHomeFragment.nextInput = "VG004:" + timeFanCode;
            addScheduleCallback.addScheduleCallback(1631, "VG030:" + weekDayCode);

            showLoadingProgress(getString(R.string.info_wait));
            // new Handler() binds to the current thread's looper, the main thread for a click, so
            // the delayed alert runs on the UI thread.
            new Handler().postDelayed(() -> {
                hideLoadingProgress();
                if (fromEdit) {
                    alertSchedule(getString(R.string.schedule_updated));
                } else {
                    alertSchedule(getString(R.string.schedule_added));

                }
            }, 1000);

        }
    }

    /**
     * Creates the spinner on first use and afterwards only relabels and reshows it; both paths
     * make it non-cancellable, overriding the builder's setCancellable(true).
     */
    private void showLoadingProgress(String loadingMessage) {
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true).setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext()))
                    .setDimAmount(0.5f);
            progressHUD.setLabel(loadingMessage);
            progressHUD.setCancellable(false);
            progressHUD.show();
        } else {
            progressHUD.setCancellable(false);
            progressHUD.setLabel(loadingMessage);
            if (!progressHUD.isShowing()) progressHUD.show();
        }
    }

    /**
     * Appends seven day digits, Monday first and Sunday last, then the repeat digit; with all days
     * checked the seven digits are all 1. Monday and Wednesday with repeat append 1010000 followed
     * by 1.
     */
    private void appendWeeks() {
        if (cbAllDay.isChecked()) {
            weekDayCode = weekDayCode.concat(cbAllDay.isChecked() ? "1111111" : "0000000");
        } else {
            weekDayCode = weekDayCode.concat(cbMon.isChecked() ? "1" : "0");
            weekDayCode = weekDayCode.concat(cbTue.isChecked() ? "1" : "0");
            weekDayCode = weekDayCode.concat(cbWed.isChecked() ? "1" : "0");
            weekDayCode = weekDayCode.concat(cbThu.isChecked() ? "1" : "0");
            weekDayCode = weekDayCode.concat(cbFri.isChecked() ? "1" : "0");
            weekDayCode = weekDayCode.concat(cbSat.isChecked() ? "1" : "0");
            weekDayCode = weekDayCode.concat(cbSun.isChecked() ? "1" : "0");
        }
        weekDayCode = weekDayCode.concat(cbRepeat.isChecked() ? "1" : "0");
    }

    /**
     * Sends the day code before the time code, each as its own encrypted message, then shows the
     * spinner and, after two seconds, the added or updated alert; no reply is awaited here, and
     * onDestroy hides the spinner when the dialog goes away.
     */
    private void publishVG004(String timeFanCode, String weekDayCode) {

        sendCommandThroughMQTT("VG030:" + weekDayCode);

        sendCommandThroughMQTT("VG004:" + timeFanCode);
        showLoadingProgress(getString(R.string.info_wait));
        new Handler().postDelayed(() -> {
            if (fromEdit) {
                alertSchedule(getString(R.string.schedule_updated));
            } else {
                alertSchedule(getString(R.string.schedule_added));
            }
        }, 2000);

    }

    /**
     * Pressing OK closes this dialog first and then notifies the host activity through
     * alertCallback.
     */
    private void alertSchedule(String status) {
        mAlertHelper.showAlert(status, getString(R.string.ok), (dialog, which) -> {
            getDialog().dismiss();
            alertCallback.callback();
        }, false);
    }

    /**
     * Counts stored entries by splitting the comma-separated time-code list; a null response, a
     * null section, or an empty or null list gives 0. split drops trailing empty parts, so "a,b,"
     * counts 2.
     */
    private int getScheduleList() {
        String scheduleData = "";
        // get old schedules from the subscriber response data
        int scheduleLength = 0;
        // A null list passes this equals test and is caught by the null check below.
        if (BaseFragment.subscriberResponse == null || BaseFragment.subscriberResponse.getVG029() == null || Objects.equals(BaseFragment.subscriberResponse.getVG029().getVG004(), ""))
            return scheduleLength;

        scheduleData = BaseFragment.subscriberResponse.getVG029().getVG004();
        if (Objects.equals(scheduleData, "") || scheduleData == null) {
            return scheduleLength;
        }
        String[] parts = scheduleData.split(",");
         scheduleLength = parts.length;
        return scheduleLength;
    }


    /**
     * Dismisses a still-showing spinner so it does not outlive the dialog.
     */
    @Override
    public void onDestroy() {
        hideLoadingProgress();
        super.onDestroy();
    }

    /**
     * Sends one command string to the fan over MQTT; when the home fragment has no MQTT helper,
     * the command is dropped silently. synchronized serialises calls made on this dialog instance.
     */
    public synchronized void sendCommandThroughMQTT(String command) {
        if (BldcFanHomeFragment.mqttHelper != null) {
            // getBytes uses the platform default charset, which is UTF-8 on Android, and the bytes
            // are encrypted with the two FanConstants keys.
            byte[] encrypted = Crypto.encrypt(FanConstants.KEY1, FanConstants.KEY2, command.getBytes());
            // Base64.DEFAULT wraps lines at 76 characters and ends the text with a newline, so the
            // published string carries those line breaks; "SF1" is passed as the second publish
            // argument.
            String message1 = Base64.encodeToString(encrypted, Base64.DEFAULT);
            BldcFanHomeFragment.mqttHelper.publish(message1, "SF1");
        }
    }



}
