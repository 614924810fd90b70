/*
 * Lets the user create or edit one timed schedule and sends it as two coded strings. Times come
 * from wheel pickers, temperature, mode and fan from list pickers, and days plus a repeat flag
 * from check boxes; in edit mode the 'schedule' and 'repeat' arguments fill these first. On the
 * add button validateDone checks the inputs, addSchedule or editSchedule builds schedulePayload
 * and weekPayload character by character, and checkDayExistence refuses a start time already used
 * on a shared day. scheduleAddComplete publishes over MQTT or hands off to the host, and a result
 * alert follows five seconds later.
 */
package com.lorriro.ui.stabilizer.home;

import android.annotation.SuppressLint;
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
import android.widget.CompoundButton;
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
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.ScheduleListActivity;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.adapter.ACFanSelectionAdapter;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.helpers.AddScheduleCallback;
import com.lorriro.ui.pump.helpers.AlertCallback;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.CheckBox;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A DialogFragment that is also the click listener for every view registered in initClicks, so
 * onClick dispatches on the view id.
 */
public class StabilizerAddScheduleDialog extends DialogFragment implements View.OnClickListener {

    private final boolean isCustom;
    /**
     * Index of the edited schedule within the comma-separated VG004 list; checkDayExistence skips
     * that entry so an edit isn't reported as a duplicate of itself.
     */
    private int position;
    /**
     * Taken from the host activity in onCreateView; outside WiFi mode it receives the week string.
     */
    public AddScheduleCallback addScheduleCallback;
    /**
     * True when the arguments carry from_edit; it selects editSchedule over addSchedule and keeps
     * the picker indices read from the stored schedule.
     */
    private boolean fromEdit = false;
    private ConstraintLayout clAc, clTemp, clFan;
    private AlertHelper mAlertHelper;
    private TextView tvStart, tvEnd, tvAcSelected, tvFanSelected, tvTempSelected;
    /**
     * Start and end as 24-hour text from DateConversion, '00:00' until set.
     */
    private String iDate = "00:00";
    private String dDate = "00:00";
    /**
     * Outgoing schedule and week strings, each restarted from '0' on every add press; the
     * character offsets written here must match those that setTemp, setAcMode, setFanMode,
     * setSleepMode and handleWeekDays read back when editing.
     */
    private String schedulePayload = "0";
    private String weekPayload = "0";
    private AlertDialog alertInfoDialog;
    /**
     * Raw schedule and week strings of the entry being edited, taken from the arguments.
     */
    private String schedule, repeat;
    private CheckBox cbSleep, cbRepeat, cbAllDays, cbSun, cbMon, cbTue, cbWed, cbThu, cbFri, cbSat;
    private TextView tvSleepMode, tvAllDays, tvSun, tvMon, tvTue, tvWed, tvThu, tvFri, tvSat, tvToolbarTitle, tvAc, tvFan, tvTemp;
    private AppCompatImageView ivAc, ivFan, ivTemp, ivSleepModeInfo;
    /**
     * Start and end as 'h:mm AM' text written by the picker's OK button; appendTimeAndWaterLevel
     * turns these into four-digit times.
     */
    private String iDate12Hr, dDate12Hr;
    /**
     * Picker wheel indices: the npStart and npEnd fields index timeInHours and timeInMinutes, and
     * the npAmPm fields index the AM/PM wheel, whose order differs between the start and end
     * pickers.
     */
    private int eMinute, eHour, mMinute, mHour, npStartOnValue, npEndOnValue, npAmPmOnValue, npAmPmOffValue, npEndOffValue, npStartOffValue;
    /**
     * The hour wheel begins at 9, so index 3 is '12' and index 4 is '1'; picker indices are
     * positions in this array, not hours.
     */
    String[] timeInHours = {"9", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7", "8"};
    /**
     * Only quarter hours can be picked, so a time with other minutes has no index in this array.
     */
    String[] timeInMinutes = {"00", "15", "30", "45"};
    private boolean isStart = false;
    private Calendar startCalendar, endCalendar;
    public AlertCallback alertCallback;
    /**
     * elapsedRealtime of the last accepted click, used for the one-second debounce in onClick.
     */
    private long mLastClickTime = 0;
    private SharedPreferences mSharedPreferences;
    private String[] manNames;
    private RecyclerView rvList;
    private AlertDialog alertDialogManufacturer;
    private DatabaseHelper mDatabaseHelper;
    private RequestHelper mRequestHelper;
    private KProgressHUD progressHUD;
    private String minWaterLevel, maxWaterLevel;
    private ACFanModel selectedValue;

    /**
     * Last item tapped in the mode and fan pickers, written by the adapter callbacks and shown on
     * OK; both start at the cool and auto-fan strings.
     */
    private String acModeSelectedValue;
    private String fanSpeedSelectedValue;
    private String[] acModeList;
    private String[] fanSpeedList;
    /**
     * Chosen temperature. Only its first two characters are used, so both '18' and '18 ℃' give 18.
     */
    private String rSelectedValue = "18";
    private TextView vPickerTitle;
    /**
     * Default temperature choices; replaced by the sorted values from the 'req' argument when that
     * is present.
     */
    private String[] tempList = {"18 ℃", "19 ℃", "20 ℃", "21 ℃", "22 ℃", "23 ℃", "24 ℃", "25 ℃", "26 ℃", "27 ℃", "28 ℃", "29 ℃", "30 ℃"};


    /**
     * The framework recreates fragments through this public no-argument constructor, so all input
     * has to travel in the arguments set by newInstance.
     */
    public StabilizerAddScheduleDialog() {
        isCustom = false;
    }

    /**
     * Stores type, the two keys used to encrypt outgoing commands, and the 'req' temperature list.
     * getIntentData also reads schedule, repeat, from_edit and position, which this method doesn't
     * put, so a caller that edits must add them to the same bundle before the view is created;
     * without from_edit the dialog opens in add mode.
     */
    public static StabilizerAddScheduleDialog newInstance(String req, int type, String key1, String key2) {
        StabilizerAddScheduleDialog f = new StabilizerAddScheduleDialog();
        Bundle bundle = new Bundle();
        // Type 1 hides mode and fan and disables temperature, type 2 hides mode and fan, and other
        // values show all three panels (see custOrNormal and appendTimeAndWaterLevel).
        bundle.putInt("type", type);
        bundle.putString("key1", key1);
        bundle.putString("key2", key2);
        bundle.putString("req", req);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Each helper is created once; later calls keep the existing instances.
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
        // Order matters: custOrNormal inside initViews reads BaseFragment.subscriberResponse as
        // the static field already holds it, getModel then reloads it, initializeViews attaches
        // the day-box listeners before getIntentData fills the boxes, and initCbSleep runs last so
        // that checking sleep mode while loading an edit skips the temperature check.
        View v = inflater.inflate(R.layout.dialog_stabilizer_add_schedule, null);
        initSharedPreference();
        initViews(v);
        initHelpers();
        getModel();
        initializeViews();
        getIntentData(savedInstanceState);
        // Both casts require the host activity to implement AlertCallback and AddScheduleCallback;
        // otherwise a ClassCastException is thrown here.
        alertCallback = (AlertCallback) getActivity();
        addScheduleCallback = (AddScheduleCallback) getActivity();
        initCbSleep();
        return v;
    }


    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is sized to its content and given a transparent background, so only the
            // layout's own drawing shows.
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            Objects.requireNonNull(dialog.getWindow()).setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    /**
     * Opens the private 'lorriro' preference file once; getModel reads from it.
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
     * Replaces the static Gson, JSON text and parsed response in BaseFragment from the
     * 'subscriber_data' preference. The fields are static, so any other code reading them sees
     * this reload.
     */
    private void getModel() {
        BaseFragment.gson = new Gson();
        BaseFragment.subscriberData = getSharedPreferences().getString("subscriber_data", "");
        BaseFragment.subscriberResponse = BaseFragment.gson.fromJson(BaseFragment.subscriberData, SubscriberResponse.class);
    }

    private void initViews(View v) {

        ImageView ivClose = v.findViewById(R.id.ivClose);
        tvStart = v.findViewById(R.id.tvStart);
        tvEnd = v.findViewById(R.id.tvEnd);
        clAc = v.findViewById(R.id.clAc);
        clTemp = v.findViewById(R.id.clTemp);
        clFan = v.findViewById(R.id.clFan);
        tvAcSelected = v.findViewById(R.id.tvAc);
        tvFanSelected = v.findViewById(R.id.tvFan);
        tvTempSelected = v.findViewById(R.id.tvTemp);
        Button btnAddSchedule = v.findViewById(R.id.btn_add_schedule);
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
        clAc = v.findViewById(R.id.clAc);
        clTemp = v.findViewById(R.id.clTemp);
        clFan = v.findViewById(R.id.clFan);
        tvAc = v.findViewById(R.id.tvAc);
        tvFan = v.findViewById(R.id.tvFan);
        ivSleepModeInfo = v.findViewById(R.id.ivSleepModeInfo);
        ivAc = v.findViewById(R.id.ivAc);
        ivTemp = v.findViewById(R.id.ivTemp);
        ivFan = v.findViewById(R.id.ivFan);
        tvSleepMode = v.findViewById(R.id.tvSleepMode);
        // custOrNormal uses the sleep views and the clAc, clFan and clTemp panels found above, so
        // it has to run after these lookups.
        custOrNormal();
        initializeLists();
        initClicks(ivClose, clAc, clTemp, clFan, btnAddSchedule, ivSleepModeInfo);
    }

    /**
     * Sleep-mode controls are hidden only when the vG991 text contains 'cust' and splits into
     * fewer than 14 comma parts: 'cust,a,b' gives 3 parts, so they are hidden. Text without 'cust'
     * shows them.
     */
    private void custOrNormal() {
        String wifiSchedules = BaseFragment.subscriberResponse.getVG029().getvG991();


        int schedules = 0;
        if (wifiSchedules.contains("cust")) {
            schedules = wifiSchedules.split(",").length;
        }


        if (wifiSchedules.contains("cust") && schedules < 14) {
            cbSleep.setVisibility(View.GONE);
            tvSleepMode.setVisibility(View.GONE);
            ivSleepModeInfo.setVisibility(View.GONE);
        } else {
            cbSleep.setVisibility(View.VISIBLE);
            tvSleepMode.setVisibility(View.VISIBLE);
            ivSleepModeInfo.setVisibility(View.VISIBLE);
        }

        // Types other than 1 and 2 leave all three panels visible and enabled.
        if (getArguments().getInt("type") == 1) {
            clAc.setVisibility(View.INVISIBLE);
            clFan.setVisibility(View.INVISIBLE);
            clTemp.setEnabled(false);
        } else if (getArguments().getInt("type") == 2) {
            clAc.setVisibility(View.INVISIBLE);
            clFan.setVisibility(View.INVISIBLE);
            clTemp.setEnabled(true);
        }
    }

    /**
     * The two lists set the picker row order; the default selections match their first entries.
     */
    private void initializeLists() {
        acModeSelectedValue = getActivity().getString(R.string.cool);
        fanSpeedSelectedValue = getActivity().getString(R.string.auto_fan);
        acModeList = new String[]{getString(R.string.cool), getString(R.string.fan), getString(R.string.auto), getString(R.string.dry)};
        fanSpeedList = new String[]{getString(R.string.auto_fan), getString(R.string.low), getString(R.string.medium), getString(R.string.high)};
    }

    /**
     * Every view registered here needs a case in onClick, whose default branch throws.
     */
    private void initClicks(ImageView ivClose, ConstraintLayout clAc, ConstraintLayout clTemp, ConstraintLayout clFan, Button btnAddSchedule, AppCompatImageView ivSleepModeInfo) {
        btnAddSchedule.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        tvStart.setOnClickListener(this);
        tvEnd.setOnClickListener(this);
        clAc.setOnClickListener(this);
        clTemp.setOnClickListener(this);
        clFan.setOnClickListener(this);
        ivSleepModeInfo.setOnClickListener(this);
    }

    /**
     * Data is loaded only on a fresh creation; after a restore savedInstanceState is non-null, so
     * initData, with its edit values and the repeat and all-days listeners, is not run.
     */
    private void getIntentData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Bundle extras = getArguments();
            if (null == extras) {
                schedule = null;
                repeat = null;
                initData(false);
            } else {
                // A missing from_edit reads as false and a missing position as 0.
                schedule = extras.getString("schedule");
                repeat = extras.getString("repeat");
                fromEdit = extras.getBoolean("from_edit");
                position = extras.getInt("position");
                initData(fromEdit);
            }
        }
    }

    /**
     * Checking sleep mode is undone when the shown temperature fails validateSleepModeTemp; '18℃'
     * parses to 18 once spaces and the sign are removed. Unchecking calls the listener again with
     * false, which does nothing.
     */
    void initCbSleep() {
        cbSleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    int temp = Integer.parseInt(tvTempSelected.getText().toString().replace(" ", "").replace("℃", ""));
                    if (!validateSleepModeTemp(temp))
                        cbSleep.setChecked(false);
                }
            }
        });
    }

    /**
     * Get data from bundle and set data to views
     *
     * @param fromEdit - Is data to initialize is from edit mode
     */
    @SuppressLint({"SetTextI18n", "RestrictedApi"})
    private void initData(boolean fromEdit) {

        // New schedule: both times start at '00:00', which validateDone treats as not yet picked.
        if (!fromEdit) {

            iDate = "00:00";
            dDate = "00:00";

            String startDate = DateConversion.convertTo24Hrs("00:00");
            String endDate = DateConversion.convertTo24Hrs("00:00");

            startCalendar = DateConversion.setTime(startDate, DateConversion.FORMAT_AM);
            mHour = startCalendar.get(Calendar.HOUR_OF_DAY);
            mMinute = startCalendar.get(Calendar.MINUTE);

            endCalendar = DateConversion.setTime(endDate, DateConversion.FORMAT_AM);
            eHour = endCalendar.get(Calendar.HOUR_OF_DAY);
            eMinute = endCalendar.get(Calendar.MINUTE);

            iDate12Hr = iDate;
            dDate12Hr = dDate;
            // Only type 2 takes its temperature list from 'req'.
            if (getArguments().getInt("type") == 2) {
                if (getArguments().getString("req") != null) {
                    // Splits on commas with any surrounding spaces, drops the first 'OFF' and
                    // sorts as strings: 'OFF, 24,18 ,30' gives 18, 24, 30. String order would
                    // place '9' after '30'. 'req' must keep at least one value besides 'OFF',
                    // because element 0 is read below.
                    List<String> myList = Arrays.asList(getArguments().getString("req").split("\\s*,\\s*"));
                    List<String> newList = new ArrayList<>(myList);
                    newList.remove("OFF");
                    Collections.sort(newList);
                    String[] stringArray = new String[newList.size()];
                    for (int i = 0; i < newList.size(); i++) {
                        stringArray[i] = newList.get(i).toString();
                    }
                    tempList = stringArray;
                    // The lowest value becomes the default and is shown with the sign appended
                    // directly, e.g. '18℃'.
                    rSelectedValue = stringArray[0];
                    tvTempSelected.setText(tempList[0] + "℃");
                } else {
                    tvTempSelected.setText("18℃");
                }
            } else {
                tvTempSelected.setText("18℃");
            }

        } else {
            // Schedule layout as read here: characters 2-3 start hour, 4-5 start minute, 6-7 end
            // hour, 8-9 end minute, 10-11 temperature, 13 mode, 14 fan, 15 sleep flag. For
            // '0306302130240000' the substrings are '06:30' and '21:30'.
            iDate = DateConversion.convertTo24Hrs(schedule.substring(2, 4) + ":" + schedule.substring(4, 6));
            dDate = DateConversion.convertTo24Hrs(schedule.substring(6, 8) + ":" + schedule.substring(8, 10));

            /* Set time on picker */

            startCalendar = DateConversion.setTime(iDate, DateConversion.FORMAT_AM);
            mHour = startCalendar.get(Calendar.HOUR_OF_DAY);
            mMinute = startCalendar.get(Calendar.MINUTE);

            endCalendar = DateConversion.setTime(dDate, DateConversion.FORMAT_AM);
            eHour = endCalendar.get(Calendar.HOUR_OF_DAY);
            eMinute = endCalendar.get(Calendar.MINUTE);

            String beforeSplit = schedule.substring(2, 4) + ":" + schedule.substring(4, 6);
            String afterSplit = schedule.substring(6, 8) + ":" + schedule.substring(8, 10);

            // The code below expects convertTo12Hrs to give 'h:mm AM' form: the hour before the
            // colon, the minute up to the space and the suffix in the last two characters.
            String iTime12hrs = DateConversion.convertTo12Hrs(beforeSplit);
            String dTime12hrs = DateConversion.convertTo12Hrs(afterSplit);

            tvStart.setText(iTime12hrs);
            tvEnd.setText(dTime12hrs);

            iDate12Hr = iDate;
            dDate12Hr = dDate;

            /* Values for pickers */

            npStartOnValue = Arrays.asList(timeInHours).indexOf(iTime12hrs.substring(0, iTime12hrs.indexOf(":")));
            // Wheel indices for reopening the pickers at the stored time: '6:30 AM' gives hour
            // index 9 and minute index 2. indexOf returns -1 for text missing from the arrays.
            npEndOnValue = Arrays.asList(timeInMinutes).indexOf((iTime12hrs.substring(iTime12hrs.indexOf(":") + 1, iTime12hrs.indexOf(" "))));
            // The start picker lists AM before PM, so AM maps to 0.
            npAmPmOnValue = iTime12hrs.substring(iTime12hrs.length() - 2).toUpperCase(Locale.ROOT).equals("AM") ? 0 : 1;

            npStartOffValue = Arrays.asList(timeInHours).indexOf(dTime12hrs.substring(0, dTime12hrs.indexOf(":")));
            npEndOffValue = Arrays.asList(timeInMinutes).indexOf((dTime12hrs.substring(dTime12hrs.indexOf(":") + 1, dTime12hrs.indexOf(" "))));
            // The end picker lists PM before AM, so here AM maps to 1.
            npAmPmOffValue = dTime12hrs.substring(dTime12hrs.length() - 2).toUpperCase(Locale.ROOT).equals("AM") ? 1 : 0;

            // These restore the remaining controls before the repeat and all-days listeners below
            // are attached, so checking cbRepeat ahead of any day box doesn't raise the no-days
            // alert.
            setTemp();
            setAcMode();
            setFanMode();
            setSleepMode();
            handleWeekDays();
        }

        // Refuses to turn on repeat while no day is chosen: the box is unchecked again and an
        // alert asks for days.
        cbRepeat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && !cbSun.isChecked() && !cbMon.isChecked() && !cbTue.isChecked() && !cbWed.isChecked()
                    && !cbThu.isChecked() && !cbFri.isChecked() && !cbSat.isChecked() && !cbAllDays.isChecked()) {
                cbRepeat.setChecked(false);
                mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
            }
        });

        // A check box keeps one change listener, so this replaces the one changeCbStatus set on
        // cbAllDays and repeats its colour change. Day boxes follow only when the user presses it;
        // when a day box unchecks cbAllDays in code, the other days stay as they are.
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

    /**
     * Character 15 is the sleep flag; only '1' checks the box, and any other value leaves it as it
     * is.
     */
    private void setSleepMode() {
        if (schedule.charAt(15) == '1') {
            cbSleep.setChecked(true);
        }
    }

    /**
     * Shows a three-wheel time picker; type 0 edits the start and any other value edits the end.
     * OK copies the wheel indices back into the fields. In add mode onClick resets them before
     * each opening, while in edit mode the picker reopens at the last choice.
     */
    private void popUpDialog(String dialogTitle, String startHint, String endHint, int type) {
        View v = getLayoutInflater().inflate(R.layout.picker_time_schedule, null);

        NumberPicker npStart = v.findViewById(R.id.npStart);
        NumberPicker npEnd = v.findViewById(R.id.npEnd);
        NumberPicker npAmPm = v.findViewById(R.id.npAmPm);

        npStart.setMaxValue(timeInHours.length - 1);
        npStart.setDisplayedValues(timeInHours);

        npEnd.setMaxValue(timeInMinutes.length - 1);
        npEnd.setDisplayedValues(timeInMinutes);

        // The AM/PM order depends on type: start uses AM, PM and end uses PM, AM, which is why
        // npAmPmOnValue and npAmPmOffValue give index 0 opposite meanings.
        String[] amPmValue = new String[]{"PM", "AM"};
        if (type == 0)
            amPmValue = new String[]{"AM", "PM"};

        npAmPm.setMaxValue(amPmValue.length - 1);
        npAmPm.setDisplayedValues(amPmValue);

        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(v);

        alert.setCancelable(false);
        // The pickers keep their minimum of 0, so the indices select array entries directly. With
        // the add-mode defaults set in onClick (3, 0, 0 for start and 3, 0, 1 for end), both
        // pickers open at '12:00 AM'.
        npStart.setValue(type == 0 ? npStartOnValue : npStartOffValue);
        npEnd.setValue(type == 0 ? npEndOnValue : npEndOffValue);
        npAmPm.setValue(type == 0 ? npAmPmOnValue : npAmPmOffValue);

        // Effectively final copy of the chosen AM/PM array so the OK lambda can read it.
        final String[] finalAmPmValue = amPmValue;
        alert.setNegativeButton(getActivity().getString(R.string.cancel_btn_label), (dialog, whichButton) -> isVisible());
        // Changes apply only while this fragment is visible. For start, indices 3, 2, 1 build
        // '12:30 PM', which is shown, kept as iDate12Hr and converted into iDate.
        alert.setPositiveButton(getActivity().getString(R.string.ok), (dialog, whichButton) -> {
            if (isVisible()) {
                if (type == 0) {
                    npStartOnValue = npStart.getValue();
                    npEndOnValue = npEnd.getValue();
                    npAmPmOnValue = npAmPm.getValue();
                    iDate = DateConversion.twelveTo24HourConversion((timeInHours[npStart.getValue()]
                            + ":" + timeInMinutes[npEnd.getValue()] + " "
                            + finalAmPmValue[npAmPm.getValue()]));
                    tvStart.setText((timeInHours[npStart.getValue()]
                            + ":" + timeInMinutes[npEnd.getValue()] + " "
                            + finalAmPmValue[npAmPm.getValue()]));
                    iDate12Hr = timeInHours[npStart.getValue()]
                            + ":" + timeInMinutes[npEnd.getValue()] + " "
                            + finalAmPmValue[npAmPm.getValue()];
                } else {
                    // The end branch mirrors the start one, using the off indices, tvEnd, dDate
                    // and dDate12Hr.
                    npStartOffValue = npStart.getValue();
                    npEndOffValue = npEnd.getValue();
                    npAmPmOffValue = npAmPm.getValue();
                    dDate = DateConversion.twelveTo24HourConversion((timeInHours[npStart.getValue()]
                            + ":" + timeInMinutes[npEnd.getValue()] + " "
                            + finalAmPmValue[npAmPm.getValue()]));
                    tvEnd.setText((timeInHours[npStart.getValue()]
                            + ":" + timeInMinutes[npEnd.getValue()] + " "
                            + finalAmPmValue[npAmPm.getValue()]));
                    dDate12Hr = timeInHours[npStart.getValue()]
                            + ":" + timeInMinutes[npEnd.getValue()] + " "
                            + finalAmPmValue[npAmPm.getValue()];
                }
            }
        });

        // Cancel closes the picker without touching the stored indices or times.
        alert.setNegativeButton(getActivity().getString(R.string.cancel), (dialog, whichButton) -> {
            if (isVisible()) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }

    /**
     * Sets each of the seven given boxes to the same state; which box fills which parameter is
     * decided by the caller.
     */
    private void setAllDays(CheckBox cbMon, boolean on, CheckBox cbTue, CheckBox cbWed, CheckBox cbThu, CheckBox cbFri, CheckBox cbSat, CheckBox cbSun) {
        cbMon.setChecked(on);
        cbTue.setChecked(on);
        cbWed.setChecked(on);
        cbThu.setChecked(on);
        cbFri.setChecked(on);
        cbSat.setChecked(on);
        cbSun.setChecked(on);
    }

    /**
     * Character 14 maps 0-3 to auto, low, medium and high; any other character leaves the label
     * unchanged.
     */
    private void setFanMode() {
        if (schedule.charAt(14) == '0') {
            tvFanSelected.setText(getActivity().getString(R.string.auto_c));
        } else if (schedule.charAt(14) == '1') {
            tvFanSelected.setText(getActivity().getString(R.string.low_c));
        } else if (schedule.charAt(14) == '2') {
            tvFanSelected.setText(getActivity().getString(R.string.medium_c));
        } else if (schedule.charAt(14) == '3') {
            tvFanSelected.setText(getActivity().getString(R.string.high_c));
        }
    }

    /**
     * Character 13 maps 0-3 to cool, fan, auto and dry, setting the label and icon together; other
     * characters change neither.
     */
    private void setAcMode() {
        if (schedule.charAt(13) == '0') {
            tvAcSelected.setText(getActivity().getString(R.string.cool_c));
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_snow_flake));
        } else if (schedule.charAt(13) == '1') {
            tvAcSelected.setText(getActivity().getString(R.string.fan_c));
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_fan_selection));
        } else if (schedule.charAt(13) == '2') {
            tvAcSelected.setText(getActivity().getString(R.string.auto_c));
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_auto_selection));
        } else if (schedule.charAt(13) == '3') {
            tvAcSelected.setText(getActivity().getString(R.string.dry_c));
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_dry_selection));
        }
    }

    /**
     * Characters 10-11 hold the two-digit temperature, kept in rSelectedValue so an edit that
     * doesn't change it writes the same digits back.
     */
    private void setTemp() {

        rSelectedValue = schedule.substring(10, 12);
        tvTempSelected.setText(schedule.substring(10, 12) + "℃");
    }

    /**
     * The week string holds Monday to Sunday at characters 2-8 and the repeat flag at 9. Repeat is
     * checked first; the cbRepeat listener isn't attached yet, so no no-days alert appears.
     */
    private void handleWeekDays() {
        if (repeat.charAt(9) == '1') {
            cbRepeat.setChecked(true);
        }

        if ((repeat.charAt(2) == '1' && repeat.charAt(3) == '1' && repeat.charAt(4) == '1' && repeat.charAt(5) == '1'
                && repeat.charAt(6) == '1' && repeat.charAt(7) == '1' && repeat.charAt(8) == '1')) {
            // The arguments fill setAllDays' parameters shifted by one, so this call checks
            // cbAllDays and Monday to Saturday, and the next line checks Sunday.
            setAllDays(cbAllDays, true, cbMon, cbTue, cbWed, cbThu, cbFri, cbSat);
            cbSun.setChecked(true);
        } else {
            // Otherwise each day marked '1' is checked alone; days marked '0' keep their current
            // state.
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
     * Each day box highlights its label when checked; unchecking any of them clears cbAllDays.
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
     * Unchecking clears cbAllDays, whose own listener then greys its label without touching the
     * other days, since that change isn't a press.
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
     * @param ONschedule - Current ON schedule
     * @param weeks      - selected week days
     * @return - False if an existing schedule has the same start time on any selected day
     */
    private boolean checkDayExistence(String ONschedule, String weeks) {

        // Walks the existing schedules in VG004 together with their week strings at the same index
        // in VG030, so VG030 needs at least as many entries. Only start times are compared, as
        // integers. Example: a new '0306302130240000' with weeks '0310100001' against an existing
        // '0106302200240000' with weeks '0110000001' clashes on Monday.
        for (int i = 0; i < BaseFragment.subscriberResponse.getVG029().getVG004().split(",").length; i++) {
            String cScheduleList = BaseFragment.subscriberResponse.getVG029().getVG004();
            String cDaysList = BaseFragment.subscriberResponse.getVG029().getVG030();
            String[] dataList = cScheduleList.split(",");
            String[] daysList = cDaysList.split(",");

            String dataValues = dataList[i];
            String daysValues = daysList[i];

            // Characters 2-5 and 6-9 of a schedule are its four-digit start and end times.
            String xStart = ONschedule.substring(2, 6);
            String xEnd = ONschedule.substring(6, 10);

            String yStart = dataValues.substring(2, 6);
            String yEnd = dataValues.substring(6, 10);

            // Skip the schedule being edited
            if (fromEdit && i == position) {
                continue;
            }


            int xS = Integer.parseInt(xStart);
            int yS = Integer.parseInt(yStart);
            int xE = Integer.parseInt(xEnd);
            int yE = Integer.parseInt(yEnd);


            // Existing schedule starts at the same time as the new one
            if (yS == xS && daysList.length >= i) {

                // Characters 2-8 are the seven day flags; a position that is '1' in both strings
                // means the schedules share that day.
                String xWeekDays = daysValues.substring(2, 9);
                String yWeekDays = weeks.substring(2, 9);

                for (int j = 0; j < yWeekDays.length(); j++) {
                    if (yWeekDays.charAt(j) == xWeekDays.charAt(j)) {
                        if (yWeekDays.charAt(j) == '1') {
                            return false;
                        }
                    }
                }

            }


        }
        // Reached when no other schedule shares both its start time and a day.
        return true;
    }

    /**
     * Refuses temperatures above the value in characters 9-10 of vG007, but only when vG007 ends
     * with '1'. With '24' there, 26 is refused with an alert while 22 or 24 pass; when the last
     * character isn't '1', every value passes.
     */
    boolean validateSleepModeTemp(int temp) {
        // Sleep mode validation
        if (BaseFragment.subscriberResponse.getVG029().getvG007().endsWith("1")
                && (Integer.parseInt(BaseFragment.subscriberResponse.getVG029().getvG007().substring(9, 11).trim()) < temp)) {
            mAlertHelper.showAlert("", getString(R.string.sleep_mode_temperature_validation), getString(R.string.ok), false);
            return false;
        }
        return true;
    }

    /**
     * Button and click listeners
     *
     * @param v - View clicked
     */
    @Override
    public void onClick(View v) {
        // Prevent multiple clicks
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }

        // Taps within 1000 ms of the last accepted one are ignored: of taps at 5000 and 5600 ms
        // only the first runs.
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {
            case R.id.ivSleepModeInfo:
                showInfoPopup(0);
                break;
            case R.id.ivClose:
                // Closing also clears ScheduleListActivity.isAdd.
                getDialog().dismiss();
                ScheduleListActivity.isAdd = false;
                break;
            case R.id.clAc:
                pickAcFanMode(PICKER_TYPE_MODE);
                break;
            case R.id.clFan:
                pickAcFanMode(PICKER_TYPE_FAN);
                break;
            case R.id.clTemp:

                // Re-reads 'req' the same way initData does, so the temperature picker lists those
                // values; without 'req' the current list stays.
                if (getArguments().getString("req") != null) {
                    List<String> myList = Arrays.asList(getArguments().getString("req").split("\\s*,\\s*"));
                    List<String> newList = new ArrayList<>(myList);
                    newList.remove("OFF");
                    Collections.sort(newList);
                    String[] stringArray = new String[newList.size()];

                    for (int i = 0; i < newList.size(); i++) {
                        stringArray[i] = newList.get(i).toString();
                    }
                    tempList = stringArray;

                }

                pickTemp();
                break;

            case R.id.tvStart:
                // In add mode every tap resets both pickers to the '12:00 AM' indices, so an
                // earlier choice doesn't reappear in the wheels.
                if (!fromEdit) {
                    npStartOffValue = 3;
                    npStartOnValue = 3;
                    npEndOffValue = 0;
                    npAmPmOnValue = 0;
                    npEndOnValue = 0;
                    npAmPmOffValue = 1;
                    if (tvStart.getText().toString().equals("00:00")) {
                        isStart = true;
                        startCalendar = DateConversion.setTime(DateConversion.convertTo24Hrs("09:00"), DateConversion.FORMAT_AM);
                        mHour = startCalendar.get(Calendar.HOUR_OF_DAY);
                        mMinute = startCalendar.get(Calendar.MINUTE);
                    } else {
                        isStart = false;
                    }

                }

                popUpDialog("", tvStart.getText().toString(), "", 0);
                break;

            case R.id.tvEnd:

                if (!fromEdit) {
                    npStartOffValue = 3;
                    npStartOnValue = 3;
                    npEndOffValue = 0;
                    npAmPmOnValue = 0;
                    npEndOnValue = 0;
                    npAmPmOffValue = 1;
                    if (tvEnd.getText().toString().equals("00:00")) {
                        isStart = true;
                        endCalendar = DateConversion.setTime(DateConversion.convertTo24Hrs("21:00"), DateConversion.FORMAT_AM);
                        eHour = endCalendar.get(Calendar.HOUR_OF_DAY);
                        eMinute = endCalendar.get(Calendar.MINUTE);
                    } else {
                        isStart = false;
                    }

                }
                popUpDialog("", "", "", 1);
                break;

            case R.id.btn_add_schedule:
                // All checks and payload building start from validateDone.
                validateDone();
                break;

            default:
                // Any other view id reaching here throws, so a new clickable view needs its own
                // case.
                throw new IllegalStateException("Unexpected value: " + v.getId());
        }

    }


    /**
     * Shows modes or fan speeds in a list. The adapter callback records each tap in the matching
     * field and OK copies it to the label and icon; Cancel keeps the old label, while the field
     * keeps the tapped value.
     */
    private void pickAcFanMode(int type) {
        View v2 = getLayoutInflater().inflate(R.layout.dialog_reset, null);
        rvList = v2.findViewById(R.id.rvList);
        vPickerTitle = v2.findViewById(R.id.tvHeading);
        if (type == PICKER_TYPE_MODE) {
            vPickerTitle.setText(getString(R.string.choose_a_mode));
        } else if (type == PICKER_TYPE_FAN) {
            vPickerTitle.setText(getString(R.string.choose_a_fan_speed));
        }
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));

        if (type == PICKER_TYPE_MODE) {
            rvList.setAdapter(new ACFanSelectionAdapter(acModeList, s -> acModeSelectedValue = s, "f", getActivity(), type));
        } else if (type == PICKER_TYPE_FAN) {
            rvList.setAdapter(new ACFanSelectionAdapter(fanSpeedList, s -> fanSpeedSelectedValue = s, "f", getActivity(), type));
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v2);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, whichButton) -> {
            dialog.dismiss();
        });

        builder.setPositiveButton(getString(R.string.ok), (dialog, whichButton) -> {
            if (type == PICKER_TYPE_MODE) {
                tvAcSelected.setText((acModeSelectedValue));
                setAcIcons(acModeSelectedValue);
                identifyACMode();
            } else if (type == PICKER_TYPE_FAN) {
                tvFanSelected.setText((fanSpeedSelectedValue));
                setFanIcons(fanSpeedSelectedValue);
                identifyFan();
            }
        });

        alertDialogManufacturer = builder.create();
        alertDialogManufacturer.show();
        // Button colours are set after show(), because getButton returns the buttons only once the
        // dialog exists.
        alertDialogManufacturer.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
        alertDialogManufacturer.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Compares case-insensitively with the picker strings; text matching none keeps the current
     * icon.
     */
    private void setFanIcons(String fanSpeedSelectedValue) {
        if (fanSpeedSelectedValue.equalsIgnoreCase(getString(R.string.auto_fan))) {
            ivFan.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_fan_auto_selection));
        } else if (fanSpeedSelectedValue.equalsIgnoreCase(getString(R.string.low))) {
            ivFan.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_fan_low_selection));
        } else if (fanSpeedSelectedValue.equalsIgnoreCase(getString(R.string.medium))) {
            ivFan.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_fan_medium_selection));
        } else if (fanSpeedSelectedValue.equalsIgnoreCase(getString(R.string.high))) {
            ivFan.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_fan_high_selection));
        }
    }

    /**
     * Same matching for the mode icon; unmatched text keeps the current icon.
     */
    private void setAcIcons(String acModeSelectedValue) {
        if (acModeSelectedValue.equalsIgnoreCase(getString(R.string.cool))) {
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_snow_flake));
        } else if (acModeSelectedValue.equalsIgnoreCase(getString(R.string.fan))) {
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_fan_selection));
        } else if (acModeSelectedValue.equalsIgnoreCase(getString(R.string.auto))) {
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_auto_selection));
        } else if (acModeSelectedValue.equalsIgnoreCase(getString(R.string.dry))) {
            ivAc.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_ac_dry_selection));
        }
    }

    /**
     * Validate entered data
     */
    private void validateDone() {
        // Both payloads restart from '0' so that each press builds fresh strings.
        schedulePayload = "0";
        weekPayload = "0";
        String startTime = tvStart.getText().toString();
        String endTime = tvEnd.getText().toString();

        // '00:00' is the text of a time not yet picked; start is checked before end.
        if (startTime.equals("00:00")) {

            mAlertHelper.showAlert("", getString(R.string.start_time_validation), getString(R.string.ok), false);

        } else if (endTime.equals("00:00")) {
            mAlertHelper.showAlert("", getString(R.string.end_time_validation), getString(R.string.ok), false);
        } else if (fromEdit) {
            // At least one weekday box must be checked; cbAllDays alone doesn't count, though
            // pressing it checks all seven.
            if (!cbSun.isChecked() && !cbMon.isChecked() && !cbTue.isChecked() && !cbWed.isChecked()
                    && !cbThu.isChecked() && !cbFri.isChecked() && !cbSat.isChecked()) {
                mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
            } else {
                editSchedule();
            }
        } else if (!cbSun.isChecked() && !cbMon.isChecked() && !cbTue.isChecked() && !cbWed.isChecked()
                && !cbThu.isChecked() && !cbFri.isChecked() && !cbSat.isChecked()) {
            mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
        } else {
            addSchedule();
        }

    }

    /**
     * Picker kinds passed to pickAcFanMode and the selection adapter.
     */
    private static final int PICKER_TYPE_MODE = 0;
    private static final int PICKER_TYPE_FAN = 1;

    /**
     * Rebuilds the edited schedule keeping its index character and character 12 from the original,
     * with new times, temperature, mode, fan and sleep flag. The week string likewise keeps
     * repeat's index character, so Monday, Wednesday and repeat on entry 3 give '0310100001'.
     */
    private void editSchedule() {
        schedulePayload = schedulePayload.concat(schedule.charAt(1) + "");

        appendTimeAndWaterLevel();

        // Character 12 is copied back unchanged; addSchedule writes '1' there.
        char acModeValue = schedule.charAt(12);

        schedulePayload = schedulePayload.concat(acModeValue + "").trim();

        identifyACMode();
        identifyFan();

        // The sleep flag lands at character 15, where setSleepMode reads it.
        if (cbSleep.isChecked()) {
            schedulePayload = schedulePayload.concat("1");
        } else {
            schedulePayload = schedulePayload.concat("0");
        }


        weekPayload = weekPayload.concat(repeat.charAt(1) + "");
        appendWeeks();


        // The duplicate check runs only when schedules exist; the edited one is skipped inside by
        // position.
        if (getScheduleList() >= 1) {
            if (!checkDayExistence(schedulePayload, weekPayload)) {
                mAlertHelper.showAlert("", getString(R.string.duplicate_schedules), getString(R.string.ok), false);
            } else {
                scheduleAddComplete(schedulePayload, weekPayload);
            }
        } else {
            scheduleAddComplete(schedulePayload, weekPayload);
        }
    }


    /**
     * Does nothing when the HUD was never created or is already hidden.
     */
    private void hideLoadingProgress() {
        if (progressHUD != null) {
            if (progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
        }

    }

    /**
     * Appends the four-digit start, the four-digit end and the two-digit temperature.
     * getConvertedTime reformats each 12-hour text, colons are removed, and '12' or '24' hour text
     * is rewritten from the AM/PM suffix: '12:30' from an AM source gives '0030', and '24:15' from
     * a PM source gives '1215'.
     */
    private void appendTimeAndWaterLevel() {
        String formattedTimeStampOFF = DateConversion.getConvertedTime(iDate12Hr,
                DateConversion.FORMAT_AM, DateConversion.FORMAT_DATE_PUBLISH);
        String startTime = formattedTimeStampOFF.replace(":", "");

        // Conditions are tried in order; '12:30' from a PM source matches none of them and stays
        // '1230'.
        if (formattedTimeStampOFF.contains("12") && iDate12Hr.contains("AM")) {
            startTime = startTime.replace("12", "00");
        } else if (formattedTimeStampOFF.contains("24") && iDate12Hr.contains("PM")) {
            startTime = startTime.replace("24", "12");
        } else if (formattedTimeStampOFF.contains("24") && iDate12Hr.contains("AM")) {
            startTime = startTime.replace("24", "00");
        }

        schedulePayload = schedulePayload.concat(startTime);

        String formattedTimeStampON = DateConversion.getConvertedTime(dDate12Hr,
                DateConversion.FORMAT_AM, DateConversion.FORMAT_DATE_PUBLISH);

        String endTime = formattedTimeStampON.replace(":", "");


        if (formattedTimeStampON.contains("12") && dDate12Hr.contains("AM")) {
            endTime = endTime.replace("12", "00");
        } else if (formattedTimeStampON.contains("24") && dDate12Hr.contains("PM")) {
            endTime = endTime.replace("24", "12");
        } else if (formattedTimeStampON.contains("24") && dDate12Hr.contains("AM")) {
            endTime = endTime.replace("24", "00");
        }

        schedulePayload = schedulePayload.concat(endTime);

        // Type 1 always writes '18'; types 0 and 2 write the first two characters of
        // rSelectedValue, which must have at least two. Other type values add no temperature.
        if (getArguments().getInt("type") == 0) {
            schedulePayload = schedulePayload.concat(rSelectedValue.substring(0, 2));
        } else if (getArguments().getInt("type") == 1) {
            schedulePayload = schedulePayload.concat("18");
        } else if (getArguments().getInt("type") == 2) {
            schedulePayload = schedulePayload.concat(rSelectedValue.substring(0, 2));
        }
    }

    /**
     * Shows the temperature list with the current label preselected. Apply gets its listener in
     * onShow instead of from the builder, because a builder button closes the dialog after its
     * handler; this way a value refused by validateSleepModeTemp leaves the picker open.
     */
    private void pickTemp() {
        View v2 = getLayoutInflater().inflate(R.layout.dialog_settings_picker, null);
        rvList = v2.findViewById(R.id.rvList);
        vPickerTitle = v2.findViewById(R.id.tvHeading);
        vPickerTitle.setText(getString(R.string.choose_a_temp));
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));

        String selected = tvTempSelected.getText().toString();
        ValuePickerAdapter adapter = new ValuePickerAdapter(tempList, s -> rSelectedValue = s, "", getActivity());
        // Compares with spaces and the sign removed, so '18 ℃' in the list matches the '18℃'
        // label; with no match the adapter keeps its default selection.
        for (int i = 0; i < tempList.length; i++) {
            if (tempList[i].replace(" ", "").replace("℃", "")
                    .equals(selected.replace(" ", "").replace("℃", ""))) {
                adapter.selectedItem = i;
                break;
            }
        }
        rvList.setAdapter(adapter);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v2);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, whichButton) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(getString(R.string.apply), null);

        alertDialogManufacturer = builder.create();

        alertDialogManufacturer.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialogManufacturer.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Only the first two characters count: '18 ℃' gives 18. The sleep
                                // check applies only while sleep mode is checked.
                                int temp = Integer.parseInt(rSelectedValue.substring(0, 2));
                                if (!cbSleep.isChecked() || validateSleepModeTemp(temp)) {
                                    tvTempSelected.setText((rSelectedValue.substring(0, 2)) + "℃");
                                    dialogInterface.dismiss();
                                }
                            }
                        });
            }
        });

        alertDialogManufacturer.show();
        alertDialogManufacturer.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
        alertDialogManufacturer.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
    }


    /**
     * Create and add new schedule
     */
    private void addSchedule() {

        // Builds a new schedule whose index is the current count plus one: with two existing
        // schedules both strings begin '03'. Outside WiFi mode an empty or null VG030 counts as
        // zero schedules even when VG004 has entries.
        boolean isPumpInWiFiMode = PumpPref.getInstance(getContext()).isPumpInWiFiMode();

        int schedulesCount = isPumpInWiFiMode ? getScheduleList() :
                (BaseFragment.subscriberResponse.getVG029().getVG030() == null || BaseFragment.subscriberResponse.getVG029().getVG030().equals("")) ? 0 : getScheduleList();


        schedulePayload = schedulePayload.concat(schedulesCount + 1 + "");

        appendTimeAndWaterLevel();

        // Character 12 of a new schedule is '1'; editSchedule copies whatever the original held
        // there.
        schedulePayload = schedulePayload.concat("1");

        identifyACMode();
        identifyFan();

        if (cbSleep.isChecked()) {
            schedulePayload = schedulePayload.concat("1");
        } else {
            schedulePayload = schedulePayload.concat("0");
        }

        // The week string carries the same index as the schedule.
        weekPayload = weekPayload.concat(schedulesCount + 1 + "");
        appendWeeks();

        // Skipped when there is no schedule to clash with.
        if (getScheduleList() >= 1) {
            if (!checkDayExistence(schedulePayload, weekPayload)) {
                mAlertHelper.showAlert("", getString(R.string.duplicate_schedules), getString(R.string.ok), false);
            } else {
                scheduleAddComplete(schedulePayload, weekPayload);
            }

        } else {
            scheduleAddComplete(schedulePayload, weekPayload);
        }

    }

    /**
     * Appends the fan digit at character 14: 0 auto, 1 low, 2 medium, 3 high, as setFanMode reads
     * it; type 1 always writes 0. Each comparison is separate and case-insensitive, and label text
     * matching none appends no digit.
     */
    private void identifyFan() {
        if (getArguments().getInt("type") == 1) {
            schedulePayload = schedulePayload.concat("0");
        } else {
            if (tvFanSelected.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.auto_fan))) {
                schedulePayload = schedulePayload.concat("0");
            }
            if (tvFanSelected.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.low_c))) {
                schedulePayload = schedulePayload.concat("1");
            }
            if (tvFanSelected.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.medium))) {
                schedulePayload = schedulePayload.concat("2");
            }
            if (tvFanSelected.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.high))) {
                schedulePayload = schedulePayload.concat("3");
            }
        }

    }

    /**
     * Appends the mode digit at character 13: 0 cool, 1 fan, 2 auto, 3 dry, as setAcMode reads it;
     * type 1 writes 0. Label text matching none of the four adds no digit.
     */
    private void identifyACMode() {
        if (getArguments().getInt("type") == 1) {
            schedulePayload = schedulePayload.concat("0");
        } else {
            if (tvAcSelected.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.cool_c))) {
                schedulePayload = schedulePayload.concat("0");
            }
            if (tvAcSelected.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.fan_c))) {
                schedulePayload = schedulePayload.concat("1");
            }
            if (tvAcSelected.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.auto_c))) {
                schedulePayload = schedulePayload.concat("2");
            }
            if (tvAcSelected.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.dry_c))) {
                schedulePayload = schedulePayload.concat("3");
            }
        }

    }

    /**
     * In WiFi mode both strings go out over MQTT. Otherwise the schedule is stored in the static
     * StabilizerHomeFragment.nextInput, and only the week string, prefixed 'VG030:', goes to the
     * host through addScheduleCallback with 1631. Either way the result alert appears after a
     * fixed 5000 ms, not on any reply.
     */
    private void scheduleAddComplete(String schedulePayload, String weekPayload) {
        Log.d("ADD_STABILIZER_SCHEDULE", schedulePayload + "***" + weekPayload);

        boolean isPumpInWiFiMode = PumpPref.getInstance(getContext()).isPumpInWiFiMode();

        if (isPumpInWiFiMode) {
            publishVG004(schedulePayload, weekPayload);
        } else {
            StabilizerHomeFragment.nextInput = "VG004:" + schedulePayload;
            addScheduleCallback.addScheduleCallback(1631, "VG030:" + weekPayload);


            showLoadingProgress(getString(R.string.info_wait));

            // new Handler() binds to the calling thread's looper, here the main thread, so the
            // delayed block can update views.
            new Handler().postDelayed(() -> {
                hideLoadingProgress();
                if (fromEdit) {
                    alertSchedule(getString(R.string.schedule_updated));
                } else {
                    alertSchedule(getString(R.string.schedule_added));
                }
            }, 5000);

        }

    }

    /**
     * Creates the HUD on first use and reuses it afterwards; each call updates the label, makes it
     * non-cancellable and shows it if hidden.
     */
    private void showLoadingProgress(String msg) {


        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext()))
                    .setDimAmount(0.5f);

            progressHUD.setLabel(msg);
            progressHUD.setCancellable(false);
            progressHUD.show();
        } else {
            progressHUD.setCancellable(false);
            progressHUD.setLabel(msg);
            if (!progressHUD.isShowing()) {
                progressHUD.show();
            }
        }

    }

    /**
     * Append weeks to Schedule str
     */
    private void appendWeeks() {
        // Appends one digit per day, Monday first and Sunday last, then the repeat flag, filling
        // characters 2-9 as handleWeekDays reads them; Monday, Wednesday and repeat give
        // '10100001'.
        weekPayload = cbMon.isChecked() ? weekPayload.concat("1") : weekPayload.concat("0");
        weekPayload = cbTue.isChecked() ? weekPayload.concat("1") : weekPayload.concat("0");
        weekPayload = cbWed.isChecked() ? weekPayload.concat("1") : weekPayload.concat("0");
        weekPayload = cbThu.isChecked() ? weekPayload.concat("1") : weekPayload.concat("0");
        weekPayload = cbFri.isChecked() ? weekPayload.concat("1") : weekPayload.concat("0");
        weekPayload = cbSat.isChecked() ? weekPayload.concat("1") : weekPayload.concat("0");
        weekPayload = cbSun.isChecked() ? weekPayload.concat("1") : weekPayload.concat("0");
        weekPayload = cbRepeat.isChecked() ? weekPayload.concat("1") : weekPayload.concat("0");
    }

    /**
     * Encrypts the command bytes with the key1 and key2 arguments through Crypto.encrypt,
     * Base64-encodes them with DEFAULT flags, which wrap long lines and end with a newline, and
     * passes 'STBR' as publish's second argument. When StabilizerHomeFragment.mqttHelper is null
     * the command is only logged. Synchronized, so calls on this instance publish one at a time.
     */
    public synchronized void sendCommandThroughMQTT(String command) {

        Log.d("SEND_MQQT", command);
        if (StabilizerHomeFragment.mqttHelper != null) {
            StabilizerHomeFragment.mqttHelper.publish(Base64.encodeToString(Crypto.encrypt(getArguments().getString("key1"), getArguments().getString("key2"), command.getBytes()), Base64.DEFAULT), "STBR");
        }
    }

    /**
     * Publish VG004
     *
     * @param vg004 - schedule
     * @param vg030 - weekDay code
     */
    private void publishVG004(String vg004, String vg030) {

        // The schedule string is sent before the week string.
        String payloadVG004 = "VG004:" + vg004;

        sendCommandThroughMQTT(payloadVG004);
        sendCommandThroughMQTT("VG030:" + vg030);

        showLoadingProgress(getString(R.string.info_wait));


        new Handler().postDelayed(() -> {
            hideLoadingProgress();

            // Edits report 'updated', new schedules 'added'.
            if (fromEdit) {
                alertSchedule(getString(R.string.schedule_updated));
            } else {
                alertSchedule(getString(R.string.schedule_added));
            }
        }, 5000);
    }

    /**
     * Show the result alert and close the dialog on confirmation
     */
    private void alertSchedule(String message) {

        // OK closes this dialog first and then notifies the host through alertCallback.
        mAlertHelper.showAlert(message,
                getString(R.string.ok), (d, w) -> {

                    getDialog().dismiss();
                    alertCallback.callback();
                }, false);

    }

    /**
     * Counts comma-separated VG004 entries: 'a,b,c' gives 3. Returns 0 when the response, VG029 or
     * VG004 is missing or VG004 is empty. String.split drops trailing empty parts, so 'a,,' counts
     * as 1.
     */
    private int getScheduleList() {

        if (BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null) {

            if (!Objects.equals(BaseFragment.subscriberResponse.getVG029().getVG004(), "")) {
                String scheduleStr = BaseFragment.subscriberResponse.getVG029().getVG004();

                if (!Objects.equals(scheduleStr, "") && scheduleStr != null) {
                    String[] array = scheduleStr.split(",");

                    return array.length;
                } else {
                    return 0;
                }
            } else {
                return 0;
            }

        }

        return 0;
    }


    /**
     * Closes the HUD and the info popup so neither stays on screen after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        hideLoadingProgress();

        if (alertInfoDialog != null) {
            if (alertInfoDialog.isShowing()) {
                alertInfoDialog.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Info Pop up
     *
     * @param m - Popup type
     */
    private void showInfoPopup(int m) {
        // Only m equal to 0 fills in the sleep-mode title and HTML text; other values keep the
        // layout's own text. The dialog is kept in alertInfoDialog so onDestroy can close it.
        View viewInflated = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pump_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(viewInflated);
        builder.setPositiveButton(getActivity().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
        });

        TextView title = viewInflated.findViewById(R.id.titleText);

        TextView what_it_does = viewInflated.findViewById(R.id.whatItDoes);

        TextView whenToUse = viewInflated.findViewById(R.id.whenToUse);

        if (m == 0) {
            title.setText(getActivity().getString(R.string.sleep_mode));
            what_it_does.setText(Html.fromHtml(getActivity().getString(R.string.info_sleep_mode)));
            whenToUse.setText(Html.fromHtml(getActivity().getString(R.string.info_sleep_mode_use)));
        }


        alertInfoDialog = builder.create();

        alertInfoDialog.show();
    }
}
