/*
 * Shows a dialog for creating or editing one pump schedule: a start and end time picked from
 * quarter-hour wheels, a water-level range on a two-thumb slider snapped to four steps, and a set
 * of weekdays with repeat and all-day switches. On confirm, validateDone checks the inputs and
 * hands off to addSchedule or editSchedule. These build two fixed-layout strings, vg004 for times,
 * levels and type and vg030 for days and repeat, test them against the stored list in
 * checkDayExistence, then send them over MQTT or through the host activity's callback. Stored
 * schedules come from JSON cached in shared preferences and parsed into static BaseFragment
 * fields, and the host activity must implement both AlertCallback and AddScheduleCallback.
 */
package com.lorriro.ui.pump;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.weldavik.tookit.AlertHelper;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.AddScheduleCallback;
import com.lorriro.ui.pump.helpers.AlertCallback;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.CustomTimePickerDialog;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.CheckBox;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import io.apptik.widget.MultiSlider;

import java.util.Calendar;
import java.util.Objects;

/**
 * Layout of vg004 as built here and parsed in initData: char 0 is "0", char 1 the schedule index,
 * 2–5 the start HHMM, 6–9 the end HHMM, 10 and 11 the low and high water-level codes, 12 a type
 * char, then "000". The vg030 layout is char 0 "0", char 1 the index, 2–8 the Monday to Sunday
 * flags and 9 the repeat flag.
 */
public class AddScheduleDialog extends DialogFragment implements View.OnClickListener {

    private AlertHelper mAlertHelper;
    private DatabaseHelper mDatabaseHelper;

    private MultiSlider msWaterLevel;
    private TextView tvAllDay;
    private TextView tvStart;
    private TextView tvEnd;
    private CheckBox cbAllDay;
    private CheckBox cbRepeat;
    private CheckBox cbSun;
    private CheckBox cbMon;
    private CheckBox cbTue;
    private CheckBox cbWed;
    private CheckBox cbThu;
    private CheckBox cbFri;
    private CheckBox cbSat;
    private TextView tvSun;
    private TextView tvMon;
    private TextView tvTue;
    private TextView tvWed;
    private TextView tvThu;
    private TextView tvFri;
    private TextView tvSat;

    /**
     * Set from the "from_edit" argument; it selects the parsing branch in initData, the routing in
     * validateDone and the skip of the edited entry in checkDayExistence.
     */
    private boolean fromEdit = false;
    /**
     * Chosen start and end in the 24-hour form DateConversion returns; they start at "00:00" and
     * validateDone compares them to reject equal times.
     */
    private String iDate = "00:00";
    private String dDate = "00:00";
    /**
     * Working buffers for the two command strings; validateDone resets them to "0" before each
     * build so a second tap doesn't append onto an earlier attempt.
     */
    private String vg004 = "0";
    private String vg030 = "0";
    private String schedule;
    private String repeat;
    private String iWeekDay;
    private String weekDays;
    private String currentWeekDays;
    private String currentSchedule;
    private String iSchedule;
    private String currentStartTime;
    private String currentEndTime;
    private String scheduleStartTime;
    private String scheduleEndTime;
    /**
     * Slider values as text, one of "0", "33", "67" or "100" once snapped; getWaterLevel turns
     * them into codes 1 to 4.
     */
    private String minWaterLevel;
    private String maxWaterLevel;
    /**
     * Index of the edited entry within the stored comma-separated list; checkDayExistence skips it
     * so an edit isn't compared with itself.
     */
    private int position;
    private boolean isStart = false;
    private int mHour;
    private int eHour;
    private int mMinute;
    private int eMinute;
    private Calendar startCalendar;
    private Calendar endCalendar;
    /**
     * Start and end as displayed "h:mm AM/PM" text; appendTimeAndWaterLevel builds the time digits
     * from these, not from iDate or dDate.
     */
    private String iDate12Hr;
    private String dDate12Hr;
    private CustomTimePickerDialog timePickerDialog;

    private KProgressHUD progressHUD;
    private RequestHelper mRequestHelper;
    public AlertCallback alertCallback;
    public AddScheduleCallback addScheduleCallback;
    private SharedPreferences mSharedPreferences;

    /**
     * Time of the last accepted click in elapsedRealtime milliseconds, used for the one-second
     * debounce in onClick.
     */
    private long mLastClickTime = 0;

    /**
     * Creates each helper only once; the null checks keep existing instances if the view is
     * created again.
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

        // Inflated without a parent, so the root's XML layout params are not applied; onStart
        // sizes the window instead.
        View rootView = inflater.inflate(R.layout.activity_add_schedule, null);

        // Order matters: preferences must exist before getModel reads them, views must be found
        // before listeners and data are applied, and initializeViews hooks the day boxes before
        // getIntentData ticks them so their labels recolor.
        initSharedPreference();
        initViews(rootView);
        initHelpers();
        getModel();
        initializeViews();
        getIntentData(savedInstanceState);
        // Both casts throw ClassCastException unless the host activity implements the interface.
        alertCallback = (AlertCallback) getActivity();
        addScheduleCallback = (AddScheduleCallback) getActivity();

        return rootView;

    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // Sizes the dialog window to its content and clears the default window background so
            // only the layout's own drawing shows.
            Objects.requireNonNull(window).setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    private void initSharedPreference() {
        if (mSharedPreferences == null)
            mSharedPreferences = requireContext().getSharedPreferences("lorriro", Context.MODE_PRIVATE);
    }

    private SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    /**
     * Parses the subscriber JSON cached under "subscriber_data" into static BaseFragment fields
     * shared with other screens; if nothing is stored the parsed response can be null, which
     * getScheduleList and addSchedule check for.
     */
    private void getModel() {
        BaseFragment.gson = new Gson();
        BaseFragment.subscriberData = getSharedPreferences().getString("subscriber_data", "");
        BaseFragment.subscriberResponse = BaseFragment.gson.fromJson(BaseFragment.subscriberData, SubscriberResponse.class);
    }

    private void initViews(View rootView) {
        msWaterLevel = rootView.findViewById(R.id.msWaterLevel);
        ImageView iv_close = rootView.findViewById(R.id.ivClose);
        tvAllDay = rootView.findViewById(R.id.tvAllDay);
        tvStart = rootView.findViewById(R.id.tvStart);
        tvEnd = rootView.findViewById(R.id.tvEnd);
        Button btnAdd = rootView.findViewById(R.id.btn_add_schedule);

        btnAdd.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tvStart.setOnClickListener(this);
        tvEnd.setOnClickListener(this);

        cbAllDay = rootView.findViewById(R.id.cbAllDay);
        cbRepeat = rootView.findViewById(R.id.cbRepeat);
        cbSun = rootView.findViewById(R.id.cbSun);
        cbMon = rootView.findViewById(R.id.cbMon);
        cbTue = rootView.findViewById(R.id.cbTue);
        cbWed = rootView.findViewById(R.id.cbWed);
        cbThu = rootView.findViewById(R.id.cbThu);
        cbFri = rootView.findViewById(R.id.cbFri);
        cbSat = rootView.findViewById(R.id.cbSat);
        tvSun = rootView.findViewById(R.id.tvSun);
        tvMon = rootView.findViewById(R.id.tvMon);
        tvTue = rootView.findViewById(R.id.tvTue);
        tvWed = rootView.findViewById(R.id.tvWed);
        tvThu = rootView.findViewById(R.id.tvThu);
        tvFri = rootView.findViewById(R.id.tvFri);
        tvSat = rootView.findViewById(R.id.tvSat);

        // Thumb ranges overlap only between 33 and 67, so the low thumb can't reach the top step
        // and the high thumb can't reach the bottom one; onStopTrackingTouch tightens these bounds
        // after each drag.
        msWaterLevel.getThumb(0).setMin(0);
        msWaterLevel.getThumb(0).setMax(67);
        msWaterLevel.getThumb(1).setMin(33);
        msWaterLevel.getThumb(1).setMax(100);
    }

    /**
     * Reads arguments only on first creation; when restored from saved state nothing is parsed
     * again and initData, with the listeners it attaches, is skipped too.
     */
    private void getIntentData(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            Bundle bundle = getArguments();
            if (bundle == null) {
                schedule = null;
                repeat = null;
                initData(false);
            } else {
                schedule = bundle.getString("schedule");
                repeat = bundle.getString("repeat");
                fromEdit = bundle.getBoolean("from_edit");
                position = bundle.getInt("position");
                initData(fromEdit);
            }
        }
    }

    private void initData(boolean fromEdit) {
        if (!fromEdit) {
            iDate = "00:00";
            dDate = "00:00";
            // A new schedule starts with both times at "00:00", which validateDone treats as not
            // yet picked.
            String startTime = DateConversion.convertTo24Hrs("00:00");
            String endTime = DateConversion.convertTo24Hrs("00:00");
            startCalendar = DateConversion.setTime(startTime, DateConversion.FORMAT_AM);
            mHour = startCalendar.get(Calendar.HOUR_OF_DAY);
            mMinute = startCalendar.get(Calendar.MINUTE);
            endCalendar = DateConversion.setTime(endTime, DateConversion.FORMAT_AM);
            eHour = endCalendar.get(Calendar.HOUR_OF_DAY);
            eMinute = endCalendar.get(Calendar.MINUTE);
            iDate12Hr = iDate;
            dDate12Hr = dDate;
            minWaterLevel = "0";
            maxWaterLevel = "100";
            msWaterLevel.getThumb(0).setValue(0);
            msWaterLevel.getThumb(1).setValue(100);
        } else {
            // Example: schedule "0309002100241000" gives a start built from "09" and "00" (chars
            // 2–5), an end from "21" and "00" (chars 6–9), and water codes '2' and '4' (chars 10
            // and 11), which become slider values 33 and 100.
            iDate = DateConversion.convertTo24Hrs(schedule.substring(2, 4) + ":" + schedule.substring(4, 6));
            dDate = DateConversion.convertTo24Hrs(schedule.substring(6, 8) + ":" + schedule.substring(8, 10));
            startCalendar = DateConversion.setTime(iDate, DateConversion.FORMAT_AM);
            mHour = startCalendar.get(Calendar.HOUR_OF_DAY);
            mMinute = startCalendar.get(Calendar.MINUTE);
            endCalendar = DateConversion.setTime(dDate, DateConversion.FORMAT_AM);
            eHour = endCalendar.get(Calendar.HOUR_OF_DAY);
            eMinute = endCalendar.get(Calendar.MINUTE);
            tvStart.setText(DateConversion.convertTo12Hrs(schedule.substring(2, 4) + ":" + schedule.substring(4, 6)));
            tvEnd.setText(DateConversion.convertTo12Hrs(schedule.substring(6, 8) + ":" + schedule.substring(8, 10)));
            // The 12-hour strings are read back from the labels so they match the text
            // appendTimeAndWaterLevel later converts.
            iDate12Hr = tvStart.getText().toString();
            dDate12Hr = tvEnd.getText().toString();
            String mWaterFrom = schedule.substring(10, 11);
            String mWaterTo = schedule.substring(11, 12);
            minWaterLevel = "" + getPercentLevel(mWaterFrom);
            maxWaterLevel = "" + getPercentLevel((mWaterTo));
            msWaterLevel.getThumb(0).setValue(Integer.parseInt(minWaterLevel));
            msWaterLevel.getThumb(1).setValue(Integer.parseInt(maxWaterLevel));
            // Runs before the repeat listener below is attached, so ticking repeat from stored
            // data never triggers the "pick days" alert.
            handleWeekDays();
        }

        // Refuses to turn repeat on while no weekday is ticked, unticking it again and showing an
        // alert.
        cbRepeat.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                if (!cbSun.isChecked() && !cbMon.isChecked() && !cbTue.isChecked() && !cbWed.isChecked() && !cbThu.isChecked() && !cbFri.isChecked() && !cbSat.isChecked()) {
                    cbRepeat.setChecked(false);
                    mAlertHelper.showAlert("", getString(R.string.schedule_days), getString(R.string.ok), false);
                }
            }
        });

        // The label color follows the box, but only a user press spreads the state to all seven
        // days; when changeCbStatus unticks All day in code, isPressed is false and the other days
        // stay as they are.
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

        msWaterLevel.setOnThumbValueChangeListener((multiSlider, thumb, thumbIndex, value) -> {

        });

        msWaterLevel.setOnTrackingChangeListener(new MultiSlider.OnTrackingChangeListener() {
            @Override
            public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex) {

            }

            // Snaps both thumbs to the 0 / 33 / 67 / 100 water levels and keeps them apart
            @Override
            public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex) {
                // Low thumb first: 0 stays 0 and lets the high thumb go down to 33, while anything
                // from 1 to 32 rounds up to 33 and raises the high thumb's minimum to 67. Example:
                // a release at 20 gives low 33 and high minimum 67.
                if (multiSlider.getThumb(0).getValue() == 0) {
                    multiSlider.getThumb(0).setValue(0);
                    multiSlider.getThumb(1).setMin(33);
                } else if (multiSlider.getThumb(0).getValue() > 0 && multiSlider.getThumb(0).getValue() < 33) {
                    multiSlider.getThumb(0).setValue(33);
                    multiSlider.getThumb(1).setMin(67);
                } else if (multiSlider.getThumb(0).getValue() == 33) {
                    // If both thumbs sit at 33, the low one drops back to 0 so they don't share a
                    // step.
                    if (multiSlider.getThumb(1).getValue() == 33) {
                        multiSlider.getThumb(0).setValue(0);
                    } else {
                        multiSlider.getThumb(0).setValue(33);
                        multiSlider.getThumb(1).setMin(67);
                    }
                } else if (multiSlider.getThumb(0).getValue() > 33 && multiSlider.getThumb(0).getValue() < 67) {
                    if (multiSlider.getThumb(1).getValue() == 67) {
                        multiSlider.getThumb(0).setValue(33);
                        multiSlider.getThumb(1).setMin(67);
                    } else if (multiSlider.getThumb(0).getValue() > 0 && multiSlider.getThumb(0).getValue() < 33) {
                        multiSlider.getThumb(0).setValue(33);
                    } else {
                        multiSlider.getThumb(0).setValue(67);
                    }
                } else if (multiSlider.getThumb(0).getValue() == 67) {
                    // At 67 with the high thumb at 100, the low thumb is held there and capped at
                    // 67.
                    if (multiSlider.getThumb(1).getValue() == 100) {
                        multiSlider.getThumb(0).setValue(67);
                        multiSlider.getThumb(0).setMax(67);
                    }
                }

                // High thumb next: 100 caps the low thumb at 67, and anything from 68 to 99 rounds
                // up to 100. Example: with low at 33 and high released at 80, high becomes 100 and
                // the stored range is "33" to "100".
                if (multiSlider.getThumb(1).getValue() == 100) {
                    multiSlider.getThumb(1).setValue(100);
                    multiSlider.getThumb(0).setMax(67);
                } else if (multiSlider.getThumb(1).getValue() > 67 && multiSlider.getThumb(1).getValue() < 100) {
                    if (multiSlider.getThumb(0).getValue() == 67) {
                        multiSlider.getThumb(1).setValue(100);
                        multiSlider.getThumb(0).setMax(67);
                    } else {
                        multiSlider.getThumb(1).setValue(100);
                        multiSlider.getThumb(0).setMax(67);
                    }
                } else if (multiSlider.getThumb(1).getValue() == 67) {
                    // With both thumbs at 67, the high thumb is pushed to 100 and held there by
                    // raising its minimum; otherwise the low thumb is capped at 33.
                    if (multiSlider.getThumb(0).getValue() == 67) {
                        multiSlider.getThumb(1).setValue(100);
                        multiSlider.getThumb(1).setMin(100);
                    } else {
                        multiSlider.getThumb(0).setMax(33);
                    }
                } else if (multiSlider.getThumb(1).getValue() > 33 && multiSlider.getThumb(1).getValue() < 67) {
                    // Between 34 and 66 the high thumb rounds up to 67.
                    if (multiSlider.getThumb(0).getValue() == 33) {
                        multiSlider.getThumb(1).setValue(67);
                        multiSlider.getThumb(0).setMax(33);
                    } else {
                        multiSlider.getThumb(1).setValue(67);
                    }
                } else if (multiSlider.getThumb(1).getValue() == 33) {
                    if (multiSlider.getThumb(0).getValue() == 25) {
                        multiSlider.getThumb(1).setMin(33);
                    }
                }

                // The slider values reach these fields only here, at the end of a drag; initData
                // sets their starting values.
                minWaterLevel = "" + multiSlider.getThumb(0).getValue();
                maxWaterLevel = "" + multiSlider.getThumb(1).getValue();
            }
        });
    }

    /**
     * Ticks boxes from the repeat string: chars 2 to 8 are Monday to Sunday and char 9 the repeat
     * flag, the same order appendWeeks writes. Boxes are only set here, never cleared, and All day
     * is not derived from the days.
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
    }

    /**
     * Links each day box to its label color through changeCbStatus.
     */
    private void initializeViews() {
        changeCbStatus(cbSun, tvSun);
        changeCbStatus(cbMon, tvMon);
        changeCbStatus(cbTue, tvTue);
        changeCbStatus(cbWed, tvWed);
        changeCbStatus(cbThu, tvThu);
        changeCbStatus(cbFri, tvFri);
        changeCbStatus(cbSat, tvSat);

    }

    /**
     * A ticked day uses the highlight color; unticking any day also clears All day, since not
     * every day is selected any more.
     */
    private void changeCbStatus(CheckBox cb, TextView tv) {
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
     * Returns false when the candidate clashes with a stored schedule. It walks the stored
     * comma-separated VG004 and VG030 lists by index, skips the entry being edited, and counts a
     * clash only when the new time window lies inside a stored one and both share at least one
     * ticked weekday.
     */
    private boolean checkDayExistence(String arrVG004, String arrVG030) {
        for (int i = 0; i < BaseFragment.subscriberResponse.getVG029().getVG004().split(",").length; i++) {

            // The VG030 entry at index i is taken to belong to the VG004 entry at the same index.
            String[] iVG004 = BaseFragment.subscriberResponse.getVG029().getVG004().split(",");
            String[] iVG030 = BaseFragment.subscriberResponse.getVG029().getVG030().split(",");


            iSchedule = iVG004[i];
            iWeekDay = iVG030[i];
            currentSchedule = arrVG004;
            currentStartTime = arrVG004.substring(2, 6);
            currentEndTime = currentSchedule.substring(6, 10);
            scheduleStartTime = iSchedule.substring(2, 6);
            scheduleEndTime = iSchedule.substring(6, 10);

            if (fromEdit) {
                if (i == position) {
                    continue;
                }
            }

            // Times compare as whole numbers: a new 1000–1200 against a stored 0900–2100 gives
            // 1000 >= 900 and 1200 <= 2100, so the days are checked next.
            if (Integer.parseInt(currentStartTime) >= Integer.parseInt(scheduleStartTime) && Integer.parseInt(currentEndTime) <= Integer.parseInt(scheduleEndTime)) {
                if (iVG030.length >= i) {
                    // Chars 2–8 of both strings are the seven weekday flags; one position holding
                    // '1' in both means a duplicate.
                    weekDays = iWeekDay.substring(2, 9);
                    currentWeekDays = arrVG030.substring(2, 9);
                    for (int index = 0; index < currentWeekDays.length(); index++) {
                        if (currentWeekDays.charAt(index) == weekDays.charAt(index) && currentWeekDays.charAt(index) == '1') {
                            return false;
                        }
                    }
                    continue;
                }
            }
            continue;
        }
        return true;
    }

    /**
     * Shows a picker made of three wheels and writes the chosen time on OK; startEnd 0 targets the
     * start time and 1 the end time.
     */
    private void popUpDialog(String userId, String PubKey, String MachineId, int startEnd) {

        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.picker_time_schedule, null);

        NumberPicker npStart = view.findViewById(R.id.npStart);
        NumberPicker npEnd = view.findViewById(R.id.npEnd);
        NumberPicker npAmPm = view.findViewById(R.id.npAmPm);


        // Hours begin at 9, so each picker opens on 9:00; minutes come only in quarter hours.
        String[] hours = {"9", "10", "11", "12", "1", "2", "3", "4", "5", "6", "7", "8"};
        npStart.setMaxValue(hours.length - 1);
        npStart.setDisplayedValues(hours);

        String[] minutes = {"00", "15", "30", "45"};
        npEnd.setMaxValue(minutes.length - 1);
        npEnd.setDisplayedValues(minutes);

        // The end picker lists PM first, so it opens on 9:00 PM while the start picker opens on
        // 9:00 AM.
        String[] amPm = startEnd == 0 ? new String[]{"AM", "PM"} : new String[]{"PM", "AM"};
        npAmPm.setMaxValue(amPm.length - 1);
        npAmPm.setDisplayedValues(amPm);

        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity());
        mAlertBuilder.setView(view);
        mAlertBuilder.setCancelable(false);

        mAlertBuilder.setNegativeButton(getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
            if (!isVisible()) {
                return;
            }
        });
        // On OK the chosen text, such as "10:30 PM", goes to the label and the 12-hour field, and
        // its 24-hour conversion goes to iDate or dDate; nothing is written if the fragment is no
        // longer visible.
        mAlertBuilder.setPositiveButton(getActivity().getString(R.string.ok), (dialog, which) -> {
            if (isVisible()) {
                if (startEnd == 0) {
                    iDate = DateConversion.twelveTo24HourConversion(hours[npStart.getValue()] + ":" + minutes[npEnd.getValue()] + " " + amPm[npAmPm.getValue()]);
                    tvStart.setText(hours[npStart.getValue()] + ":" + minutes[npEnd.getValue()] + " " + amPm[npAmPm.getValue()]);
                    iDate12Hr = hours[npStart.getValue()] + ":" + minutes[npEnd.getValue()] + " " + amPm[npAmPm.getValue()];
                } else {
                    dDate = DateConversion.twelveTo24HourConversion(hours[npStart.getValue()] + ":" + minutes[npEnd.getValue()] + " " + amPm[npAmPm.getValue()]);
                    tvEnd.setText(hours[npStart.getValue()] + ":" + minutes[npEnd.getValue()] + " " + amPm[npAmPm.getValue()]);
                    dDate12Hr = hours[npStart.getValue()] + ":" + minutes[npEnd.getValue()] + " " + amPm[npAmPm.getValue()];
                }
            }

        });
        mAlertBuilder.setNegativeButton(getActivity().getString(R.string.cancel), (dialog, which) -> {
            if (isVisible()) {
                dialog.dismiss();
            }
        });
        AlertDialog mAlertDialog = mAlertBuilder.create();
        mAlertDialog.show();
    }

    @Override
    public void onClick(View view) {

        // Ignores any click within one second of the last accepted one, so a double tap can't add
        // a schedule twice or open two pickers.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {

            case R.id.btn_add_schedule:
                validateDone();
                break;

            case R.id.ivClose:
                // Closing also clears ScheduleListActivity.isAdd.
                getDialog().dismiss();
                ScheduleListActivity.isAdd = false;
                break;

            case R.id.tvStart:
                // For a new schedule whose start is still unset, the calendar fields are seeded
                // with 09:00; edits keep the values parsed in initData.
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

            case R.id.tvEnd:
                // Same seeding for the end time, with 21:00.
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

            default:
                // Only the four views registered in initViews reach this switch; any other id
                // throws.
                throw new IllegalStateException("Unexpected value: " + view.getId());
        }

    }

    /**
     * Checks in order that both times were picked, that start and end differ, that
     * DateConversion's difference test passes and that at least one day is ticked. The first
     * failure shows its alert and nothing is built or sent.
     */
    private void validateDone() {
        vg004 = "0";
        vg030 = "0";
        if (tvStart.getText().toString().equals("00:00")) {
            mAlertHelper.showAlert("", getString(R.string.start_time_validation), getString(R.string.ok), false);
        } else if (tvEnd.getText().toString().equals("00:00")) {
            mAlertHelper.showAlert("", getString(R.string.end_time_validation), getString(R.string.ok), false);
        } else if (DateConversion.isEqualDate(iDate, dDate, DateConversion.FORMAT_HOUR)) {
            mAlertHelper.showAlert("", getString(R.string.valid_time), getString(R.string.ok), false);
        } else if (DateConversion.timeDifferenceBetweenDates(iDate12Hr, dDate12Hr)) {
            mAlertHelper.showAlert("", getString(R.string.valid_time), getString(R.string.ok), false);
        } else if (fromEdit) {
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

    /**
     * Rebuilds the strings for an existing entry, keeping its index char (char 1 of schedule and
     * repeat) and its type char (char 12), so only times, levels and days change.
     */
    private void editSchedule() {
        vg004 = vg004.concat("" + schedule.charAt(1));
        appendTimeAndWaterLevel();
        char oType = schedule.charAt(12);
        vg004 = vg004.concat(oType + "000");

        vg030 = vg030.concat("" + repeat.charAt(1));
        appendWeeks();

        // The clash check runs only when stored schedules exist, because checkDayExistence reads
        // the parsed response without a null check.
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

    private void hideLoadingProgress() {
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    /**
     * Appends the start and end as four digits each, then the two water-level codes, forming chars
     * 2–11 of vg004.
     */
    private void appendTimeAndWaterLevel() {

        String sTime = DateConversion.twelveTo24HourConversion(iDate12Hr);
        String st = sTime.replace(":", "");

        // Adjusts the digits after conversion: "12" with AM becomes "00", "24" with PM becomes
        // "12", "24" with AM becomes "00". If the conversion gives "12:15" for "12:15 AM", st
        // changes from "1215" to "0015".
        if (sTime.contains("12") && iDate12Hr.contains("AM")) {
            st = st.replace("12", "00");
        } else if (sTime.contains("24") && iDate12Hr.contains("PM")) {
            st = st.replace("24", "12");
        } else if (sTime.contains("24") && iDate12Hr.contains("AM")) {
            st = st.replace("24", "00");
        }

        vg004 = vg004.concat(st);

        String eTime = DateConversion.twelveTo24HourConversion(dDate12Hr);
        String et = eTime.replace(":", "");


        if (eTime.contains("12") && dDate12Hr.contains("AM")) {
            et = et.replace("12", "00");
        } else if (eTime.contains("24") && dDate12Hr.contains("PM")) {
            et = et.replace("24", "12");
        } else if (eTime.contains("24") && dDate12Hr.contains("AM")) {
            et = et.replace("24", "00");
        }

        vg004 = vg004.concat(et);
        String waterFrom = getWaterLevel(minWaterLevel);
        vg004 = vg004.concat("" + waterFrom);
        String waterTo = getWaterLevel(maxWaterLevel);
        vg004 = vg004.concat("" + waterTo);

    }

    /**
     * A new entry gets index count + 1 and type '1'. In Wi-Fi mode the count comes straight from
     * getScheduleList; otherwise it is counted only when the stored VG030 list is non-empty, else
     * it stays 0. Example: with two stored schedules the new index char is "3", so vg004 starts
     * "03".
     */
    private void addSchedule() {
        int scheduleIndex = 0;

        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode())
            scheduleIndex = getScheduleList();
        else {
            if (BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null && BaseFragment.subscriberResponse.getVG029().getVG030() != null && !BaseFragment.subscriberResponse.getVG029().getVG030().equals("")) {
                scheduleIndex = getScheduleList();
            }
        }

        vg004 = vg004.concat("" + (scheduleIndex + 1));
        appendTimeAndWaterLevel();
        // The type char '1' plus the "000" tail ends vg004 at 16 chars when the index is one
        // digit.
        vg004 = vg004.concat("1000");

        vg030 = vg030.concat("" + (scheduleIndex + 1));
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
     * In Wi-Fi mode both strings are published over MQTT. Otherwise the VG004 command is stored in
     * PumpHomeFragment.nextInput, the VG030 command goes to the host through the callback with
     * code 1631, and after one second the spinner gives way to the success alert.
     */
    private void scheduleAddComplete(String vg004, String vg030) {
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {

            publishVG004(vg004, vg030);

        } else {
            PumpHomeFragment.nextInput = "VG004:" + vg004;

            addScheduleCallback.addScheduleCallback(1631, "VG030:" + vg030);

            showLoadingProgress(getString(R.string.info_wait));
            // Handler() with no looper argument binds to the calling thread's looper, here the
            // main thread that handled the click.
            new Handler().postDelayed(() -> {
                hideLoadingProgress();
                if (fromEdit)
                    alertSchedule(getString(R.string.schedule_updated));
                else
                    alertSchedule(getString(R.string.schedule_added));
            }, 1000);

        }
    }

    /**
     * Reuses one HUD: the first call creates and shows it, later calls only relabel it and show it
     * if hidden. setCancellable(false) overrides the builder's true so a tap can't dismiss it.
     */
    private void showLoadingProgress(String message) {
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext()))
                    .setDimAmount(0.5f)
                    .setLabel(message);
            progressHUD.setCancellable(false);
            progressHUD.show();
        } else {
            progressHUD.setCancellable(false);
            progressHUD.setLabel(message);
            if (!progressHUD.isShowing())
                progressHUD.show();
        }
    }

    /**
     * Appends seven day flags, Monday to Sunday, then the repeat flag, in the positions
     * handleWeekDays reads. Example: Monday and Friday ticked with repeat on appends "10001001"
     * after the index.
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
     * Sends VG030 before VG004, then waits a fixed two seconds before reporting success; the wait
     * does not depend on any reply.
     */
    private void publishVG004(String vg004, String vg030) {

        sendCommandThroughMQTT("VG030:" + vg030);
        sendCommandThroughMQTT("VG004:" + vg004);

        showLoadingProgress(getString(R.string.info_wait));
        new Handler().postDelayed(() -> {
            hideLoadingProgress();
            if (fromEdit)
                alertSchedule(getString(R.string.schedule_updated));
            else
                alertSchedule(getString(R.string.schedule_added));
        }, 2000);
    }

    /**
     * OK closes this dialog and then notifies the host through alertCallback.
     */
    private void alertSchedule(String message) {
        mAlertHelper.showAlert(message, getString(R.string.ok), (dialog, id) -> {
            getDialog().dismiss();
            alertCallback.callback();
        }, false);
    }

    /**
     * Maps snapped slider percentages to the one-char codes stored in vg004; any other value falls
     * back to "4", the same code as 100.
     */
    private String getWaterLevel(String wLevel) {
        switch (wLevel) {
            case "0":
                return "1";
            case "33":
                return "2";
            case "67":
                return "3";
            case "100":
                return "4";
            default:
                return "4";
        }
    }

    /**
     * Inverse of getWaterLevel for codes read from a stored schedule; an unknown code gives 100.
     */
    private int getPercentLevel(String wLevel) {
        switch (wLevel) {
            case "1":
                return 0;
            case "2":
                return 33;
            case "3":
                return 67;
            case "4":
                return 100;
            default:
                return 100;
        }
    }

    /**
     * Counts entries in the stored comma-separated VG004 list; a null response, a null VG029, or a
     * null or empty list gives 0.
     */
    private int getScheduleList() {
        SubscriberResponse subscriberResponse = BaseFragment.subscriberResponse;
        String reminderList;
        if (subscriberResponse != null)
            if (subscriberResponse.getVG029() != null)
                if (!Objects.equals(subscriberResponse.getVG029().getVG004(), "")) {
                    reminderList = subscriberResponse.getVG029().getVG004();
                    return !Objects.equals(reminderList, "") && reminderList != null ? reminderList.split(",").length : 0;
                }
        return 0;
    }

    @Override
    public void onDestroy() {
        // Dismisses the spinner so it doesn't outlive the fragment.
        hideLoadingProgress();
        super.onDestroy();
    }

    /**
     * Encrypts the command bytes with the two PumpConstants keys through Crypto, Base64-encodes
     * the result and publishes it with "PMP"; it does nothing when no MQTT helper exists.
     * synchronized serializes calls on this dialog instance.
     */
    public synchronized void sendCommandThroughMQTT(String command) {
        if (PumpHomeFragment.mqttHelper != null) {
            byte[] data;
            data = Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, command.getBytes());
            PumpHomeFragment.mqttHelper.publish(Base64.encodeToString(data, Base64.DEFAULT), "PMP");
        }
    }

}
