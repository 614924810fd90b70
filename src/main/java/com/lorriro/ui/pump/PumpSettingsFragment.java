/*
 * Shows and edits a pump's settings screen: auto, gardening, holiday and scheduler toggles, the
 * water-level limits, the dry-sense delay and the retry interval. Device state arrives in the
 * inherited subscriberResponse, and getSettings and handleSubscriberResponse turn it into button
 * visibility and labels. Those handlers run in a fixed order, and later ones override earlier ones
 * where modes exclude each other. User actions go through onClick, onLongClick, popUpDialog and
 * chooseDates, which change the screen at once. They then send a command through the host
 * PumpHomeFragment, either over MQTT in Wi-Fi mode or as a direct device write otherwise. In Wi-Fi
 * mode the host's currentTime records when a command was sent, so responses stamped earlier are
 * not applied over the freshly changed screen.
 */
package com.lorriro.ui.pump;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.FontCache;
import com.lorriro.view.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pump settings fragment
 */

public class PumpSettingsFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Root of the inflated layout, returned from onCreateView and used to bind every view field.
     */
    private View view;
    private TextView tvAutoMode, tvAutomodeToggle, tvSchedulerToggle, tvGardeningModeToggle, tvHolidayModeToggle, tvScheduler, tvHolidayMode,
            tvDate, tvMinValue, tvMaxValue, tvWaterLevel, tvDrySense, tvRetryPumps, cvDrySenseDelay, cvTankCapacity, cvRetryPump, tvMax, tvMin;
    private ImageView btAutomodeEnble, btnAutomodeDisable, btSchedularDisable, btSchedularEnable, btHolidaymodeEnable,
            btnHolidayModeDisable, btGardeningModeEnable, btGardeningModeDisable, ivTankCapacityInfo, ivDrySenseDelayInfo, ivRetryPump, ivSchedulerInfo,
            ivHolidayModeInfo, ivWaterlevelInfo, ivInfoAutomode;
    /**
     * Host fragment that owns the device connection. Every command, the currentTime stamp,
     * shutDialog and removeHandler go through it, so it must be set before any handler here runs.
     */
    private PumpHomeFragment pumpHomeFragment;
    /**
     * Year, month and day the date pickers open on. chooseDates resets them to today, and each
     * pick moves them to the picked day, so the end picker opens where the start picker left off.
     */
    private int mYear, mMonth, mDay;
    private ConstraintLayout clWaterMax, clWaterMin;
    private RecyclerView rvList;
    /**
     * Comma-separated schedule entries from VG004, kept between calls. validateScheduler replaces
     * the array only when it is given a non-empty string.
     */
    private String[] schedules;
    /**
     * maxLevel and minLevel hold the water-level labels read from the screen, such as "75".
     * selectedValue is the value last tapped in a picker list. It is reset to empty before each
     * picker opens, so an empty value on OK means nothing was chosen.
     */
    private String maxLevel = "", minLevel = "", selectedValue = "";
    /**
     * sPopUp and ePopUp prefill the start and end fields of the date dialog. currentDate is today
     * in FORMAT_HOLIDAY_NEW and is refreshed before each date comparison.
     */
    private String sPopUp = "", ePopUp = "", currentDate;
    /**
     * sTime and eTime are the holiday start and end rebuilt with separators from the VG273 string.
     * sConvertedDate and eConvertedDate are the same moments in FORMAT_HOLIDAY_NEW, used for
     * display and for every comparison with today.
     */
    private String sTime, eTime, sConvertedDate, eConvertedDate;
    /**
     * Set only when a date is picked in the current date dialog. A null calendar means its field
     * still holds prefilled text, which is parsed instead.
     */
    private Calendar sCalendar = null, eCalendar = null;
    /**
     * First character of the last non-empty VG273 value, or the value set locally after a holiday
     * command. A '1' sends holiday taps to the disable or edit paths instead of enabling.
     */
    private char holidayModeStatus = '0';
    /**
     * Date dialog and info dialog, kept so onDestroy can dismiss them.
     */
    private AlertDialog alertDialog, alertInfoDialog;
    // To avoid multiple clicks in short time
    private long mLastClickTime = 0;
    /**
     * Set by validateScheduler when any schedule entry has '1' at index 12.
     */
    private boolean schedulerStatus = false;
    private boolean isScheduledCliclk = false;


    /**
     * Stores the host in a plain field rather than in fragment arguments, so a fragment recreated
     * by the system through its no-argument constructor loses it. onCreateView then falls back to
     * the parent fragment.
     */
    public static PumpSettingsFragment newInstance(Fragment fragment) {
        PumpSettingsFragment pumpSettingsFragment = new PumpSettingsFragment();
        pumpSettingsFragment.pumpHomeFragment = (PumpHomeFragment) fragment;
        return pumpSettingsFragment;
    }

    /**
     * Inflates the layout and, only while attached, registers the BACK receiver, clears the
     * scheduling flag and binds views and click listeners. initData must bind the views before
     * initClicks sets listeners on them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Recovers the host after recreation, when this instance was not built through
        // newInstance.
        if (pumpHomeFragment == null && getParentFragment() instanceof PumpHomeFragment) {
            pumpHomeFragment = (PumpHomeFragment) getParentFragment();
        }

        view = inflater.inflate(R.layout.fragment_pump_settings, container, false);

        if (isAdded()) {
            registerReceivers();
            // TO_SCHEDULE is static on PumpHomeFragment, since the receiver below sets it through
            // the class name, so clearing it here affects every instance.
            pumpHomeFragment.TO_SCHEDULE = false;
            initSharedPreference();
            initData(view);
            initHelpers();
            initClicks();
        }
        return view;

    }

    /**
     * Listens for the "BACK" broadcast while the view exists. unregisterReceivers undoes this in
     * onDestroyView, pairing each registration with one unregister.
     */
    private void registerReceivers() {
        getActivity().registerReceiver(onBackReceiver, new IntentFilter("BACK"));
    }


    /**
     * Applies every setting from the response on the Wi-Fi path. The order sets precedence between
     * modes: holiday on hides auto on, and gardening runs last, so a vG271 of "1" shows both auto
     * and holiday off. Here VG094 must have at least two characters. A shorter one throws, the
     * exception is caught in handleSubscriberResponse, and the remaining handlers are skipped.
     */
    private void handleSettings() {
        handleAutoMode(subscriberResponse.getVG029().getVG094().charAt(1));
        loadUnits();
        handleHolidayMode(subscriberResponse.getVG029().getvG273());
        handleScheduler();
        handleGardeningMode(subscriberResponse.getVG029().getvG271());
    }

    /**
     * handle Scheduler Status
     */

    private void handleScheduler() {
        // An empty VG004 means no schedule entries, so the toggle is forced off with its label
        // hidden. Otherwise the on/off state is derived from the entries and the label is shown.
        if (!subscriberResponse.getVG029().getVG004().equals("")) {
            if (btSchedularEnable.getVisibility() == View.VISIBLE) {
                validateScheduler(subscriberResponse.getVG029().getVG004(), subscriberResponse.getVG029().getVG030());
            } else {
                validateScheduler(subscriberResponse.getVG029().getVG004(), subscriberResponse.getVG029().getVG030());
            }
        } else {
            turnOffScheduler();
        }
    }


    /**
     * Shows the off button but leaves the label INVISIBLE, unlike changeScheduleStatus(0), which
     * shows it. An INVISIBLE view still keeps its space in the layout.
     */
    private void turnOffScheduler() {
        tvSchedulerToggle.setVisibility(View.INVISIBLE);
        changeVisibility(btSchedularDisable, View.VISIBLE);
        changeVisibility(btSchedularEnable, View.INVISIBLE);
        tvSchedulerToggle.setText(getActivity().getString(R.string.caps_off));
    }


    /**
     * A value of 0 shows the off button with OFF and 1 shows the on button with ON. Any other
     * value changes nothing.
     */
    private void changeScheduleStatus(int scheduleStatus) {

        switch (scheduleStatus) {
            case 0:
                tvSchedulerToggle.setVisibility(View.VISIBLE);
                changeVisibility(btSchedularDisable, View.VISIBLE);
                changeVisibility(btSchedularEnable, View.INVISIBLE);
                tvSchedulerToggle.setText(getActivity().getString(R.string.caps_off));
                break;
            case 1:
                tvSchedulerToggle.setVisibility(View.VISIBLE);
                changeVisibility(btSchedularDisable, View.INVISIBLE);
                changeVisibility(btSchedularEnable, View.VISIBLE);
                tvSchedulerToggle.setText(getActivity().getString(R.string.caps_on));
                break;
        }
    }


    /**
     * validate scheduler for On or Off
     *
     * @param scheduleString schedule String
     *                       scheduleStatus schedule Status
     */

    private void validateScheduler(String scheduleString, String scheduleStatus) {

        // Reset first so the result reflects only the entries checked in this call.
        schedulerStatus = false;

        if (!scheduleString.equals("")) {

            // Each comma-separated piece becomes one entry, and a string without commas gives a
            // single entry.
            schedules = scheduleString.split(",");

        }

        // The scheduler counts as on if any entry is at least 13 characters long with '1' at index
        // 12, and shorter entries are skipped. For example, a 12-character entry and a
        // 13-character entry ending in '0' leave it off, while one 13-character entry ending in
        // '1' turns it on and stops the loop.
        for (int i = 0; i < schedules.length; i++) {
            if (schedules[i].length() > 12 && schedules[i].charAt(12) == '1') {
                schedulerStatus = true;
                break;
            }
        }

        if (schedulerStatus) {
            changeScheduleStatus(1);
        } else {
            changeScheduleStatus(0);
        }

    }


    /**
     * Handle subscriber response
     */
    private void handleSubscriberResponse() {
        // Does nothing until a response has arrived.
        if (subscriberResponse != null) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                try {

                    // A non-null currentTime means a command was sent from this screen at that
                    // moment. The response is applied only if its VG008 time, parsed by
                    // DateConversion, is after that moment, because an earlier response describes
                    // the state before the command and would undo the screen's immediate update. A
                    // null currentTime applies the response at once.
                    if (pumpHomeFragment.currentTime != null) {

                        Date commandTime = DateConversion.getConvertedDate(subscriberResponse.getVG029().getVG008());

                        if (commandTime.after(pumpHomeFragment.currentTime)) {
                            handleSettings();
                        }

                    } else handleSettings();

                    // Reached only when nothing above threw, so a parse failure leaves the loading
                    // indicator as it was.
                    hideDataLoadingProgress();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Outside Wi-Fi mode there is no time check. currentTime is cleared so a later
                // Wi-Fi response is not compared against an old command time.
                pumpHomeFragment.currentTime = null;

                // Auto mode is applied only when VG094 has exactly two characters. The remaining
                // settings follow in the same order as handleSettings.
                if (subscriberResponse.getVG029().getVG094().length() == 2) {
                    handleAutoMode(subscriberResponse.getVG029().getVG094().charAt(1));
                }

                loadUnits();
                handleHolidayMode(subscriberResponse.getVG029().getvG273());
                handleScheduler();
                handleGardeningMode(subscriberResponse.getVG029().getvG271());
                hideDataLoadingProgress();
            }
        }
    }

    /**
     * load Units String
     */

    private void loadUnits() {
        // The dry-sense label gets vG274 with the minute unit, and the retry label gets vG272 with
        // the hour unit.
        String retry = subscriberResponse.getVG029().getvG274() + " " + getActivity().getString(R.string.min);
        tvDrySense.setText(retry);
        String dry = subscriberResponse.getVG029().getvG272() + " " + getActivity().getString(R.string.hr);
        tvRetryPumps.setText(dry);
        // VG005's character 1 holds the maximum level code and character 0 the minimum. For
        // example, "14" shows a minimum of 25 and a maximum of 100.
        String maxWaterValue = getWaterLevel(subscriberResponse.getVG029().getVG005().charAt(1));
        tvMaxValue.setText(maxWaterValue);
        String minWaterValue = getWaterLevel(subscriberResponse.getVG029().getVG005().charAt(0));
        tvMinValue.setText(minWaterValue);


    }

    /**
     * Make the section titles bold
     */

    private void changeTextStyle() {
        // Each section title gets the bold font from FontCache, looked up by the font-name string
        // resource.
        tvAutoMode.setTypeface(FontCache.getTypeface(getActivity().getString(R.string.fontName_bold), getContext()));
        tvWaterLevel.setTypeface(FontCache.getTypeface(getActivity().getString(R.string.fontName_bold), getContext()));
        tvScheduler.setTypeface(FontCache.getTypeface(getActivity().getString(R.string.fontName_bold), getContext()));
        cvTankCapacity.setTypeface(FontCache.getTypeface(getActivity().getString(R.string.fontName_bold), getContext()));
        cvDrySenseDelay.setTypeface(FontCache.getTypeface(getActivity().getString(R.string.fontName_bold), getContext()));
        cvRetryPump.setTypeface(FontCache.getTypeface(getActivity().getString(R.string.fontName_bold), getContext()));
        tvHolidayMode.setTypeface(FontCache.getTypeface(getActivity().getString(R.string.fontName_bold), getContext()));
    }

    /**
     * change visibility of image view
     */

    private void changeVisibility(ImageView ivType, int vFlag) {
        ivType.setVisibility(vFlag);
    }

    /**
     * handleGardeningMode
     *
     * @param gardeningModeStatus get gardening Mode
     */

    private void handleGardeningMode(String gardeningModeStatus) {

        // Only the exact string "1" means on. Anything else, including an empty string, shows off.
        // Turning on also forces the auto and holiday buttons and labels to off, while turning off
        // leaves them as they are.
        if (gardeningModeStatus.equals("1")) {
            changeVisibility(btGardeningModeEnable, View.VISIBLE);
            changeVisibility(btGardeningModeDisable, View.INVISIBLE);
            changeVisibility(btAutomodeEnble, View.INVISIBLE);
            changeVisibility(btnAutomodeDisable, View.VISIBLE);
            changeVisibility(btHolidaymodeEnable, View.INVISIBLE);
            changeVisibility(btnHolidayModeDisable, View.VISIBLE);
            tvAutomodeToggle.setText(getActivity().getString(R.string.caps_off));
            tvHolidayModeToggle.setText(getActivity().getString(R.string.caps_off));
            tvGardeningModeToggle.setText(getActivity().getString(R.string.caps_on));
        } else {
            changeVisibility(btGardeningModeEnable, View.INVISIBLE);
            changeVisibility(btGardeningModeDisable, View.VISIBLE);
            tvGardeningModeToggle.setText(getActivity().getString(R.string.caps_off));
        }

    }

    /**
     * handleAutoMode
     *
     * @param autoModeStatus auto mode status
     */

    private void handleAutoMode(char autoModeStatus) {

        // A '1' shows auto on and holiday off and clears the holiday date text. Any other
        // character shows auto off and does not touch holiday.
        if (autoModeStatus == '1') {
            changeVisibility(btHolidaymodeEnable, View.INVISIBLE);
            changeVisibility(btnAutomodeDisable, View.INVISIBLE);
            changeVisibility(btnHolidayModeDisable, View.VISIBLE);
            changeVisibility(btAutomodeEnble, View.VISIBLE);
            tvAutomodeToggle.setText(getActivity().getString(R.string.caps_on));
            tvDate.setText("");
            tvHolidayModeToggle.setText(getActivity().getString(R.string.caps_off));
        } else {
            changeVisibility(btAutomodeEnble, View.INVISIBLE);
            changeVisibility(btnAutomodeDisable, View.VISIBLE);
            tvAutomodeToggle.setText(getActivity().getString(R.string.caps_off));

        }
    }

    /**
     * changeClickStatus
     *
     * @param iv          gets the image view
     * @param truth       sets click ability
     */

    private void changeClickStatus(ImageView iv, boolean truth) {
        // Changes only whether the button reacts to taps; visibility is left to changeVisibility.
        iv.setClickable(truth);
    }


    /**
     * handleHolidayMode
     *
     * @param holidayModeStatus handle holiday mode status
     */
    private void handleHolidayMode(String holidayModeStatus) {

        // A non-empty value records its flag character and parses both dates. The string must then
        // be at least 27 characters long for the fixed offsets in saveStartTimeAndEndTime, or that
        // method throws StringIndexOutOfBoundsException. An empty value leaves the
        // holidayModeStatus field at its previous value.
        if (!Objects.equals(holidayModeStatus, "")) {
            this.holidayModeStatus = holidayModeStatus.charAt(0);
            saveStartTimeAndEndTime(holidayModeStatus);
        }

        // With the flag '1', the start date decides the display. A start of today or earlier shows
        // holiday on, auto off and gardening off with both dates. The branch chosen by
        // isGreaterDate(currentDate, start) shows holiday off but still prints the dates. If no
        // branch matches, the buttons keep their state.
        if (!holidayModeStatus.isEmpty() && holidayModeStatus.charAt(0) == '1') {

            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);

            if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                changeVisibility(btHolidaymodeEnable, View.VISIBLE);
                changeVisibility(btnHolidayModeDisable, View.INVISIBLE);
                changeVisibility(btAutomodeEnble, View.INVISIBLE);
                changeVisibility(btnAutomodeDisable, View.VISIBLE);
                // Holiday on and gardening on exclude each other on screen, so gardening is shown
                // off here. handleSettings still runs handleGardeningMode afterwards with the real
                // vG271, which can switch it back.
                handleGardeningMode("0");
                tvAutomodeToggle.setText(getActivity().getString(R.string.caps_off));
                tvHolidayModeToggle.setText(getActivity().getString(R.string.caps_on));
                String holidayDate = getActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + "\n"
                        + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                tvDate.setText(holidayDate);

            } else if (DateConversion.isLesserDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                changeVisibility(btHolidaymodeEnable, View.VISIBLE);
                changeVisibility(btnHolidayModeDisable, View.INVISIBLE);
                changeVisibility(btAutomodeEnble, View.INVISIBLE);
                changeVisibility(btnAutomodeDisable, View.VISIBLE);
                tvAutomodeToggle.setText(getActivity().getString(R.string.caps_off));
                tvHolidayModeToggle.setText(getActivity().getString(R.string.caps_on));
                String holidayDate = getActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + "\n"
                        + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                tvDate.setText(holidayDate);
                handleGardeningMode("0");

            } else if (DateConversion.isGreaterDate(currentDate, sConvertedDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                changeVisibility(btHolidaymodeEnable, View.INVISIBLE);
                changeVisibility(btnHolidayModeDisable, View.VISIBLE);
                tvHolidayModeToggle.setText(getActivity().getString(R.string.caps_off));
                String holidayDate = getActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + "\n"
                        + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                tvDate.setText(holidayDate);
            }


        } else {
            // An empty value, or a flag other than '1', shows holiday off and clears the dates.
            tvHolidayModeToggle.setText(getActivity().getString(R.string.caps_off));
            tvDate.setText("");
            changeVisibility(btHolidaymodeEnable, View.INVISIBLE);
            changeVisibility(btnHolidayModeDisable, View.VISIBLE);
        }

    }

    /**
     * Save start time and end time to new format
     *
     * @param holidayModeStatus holiday mode status
     */

    private void saveStartTimeAndEndTime(String holidayModeStatus) {
        // Index 0 is the flag and is skipped. Characters 1–14 form the start and 15–28 the end.
        // Each 14-digit block is cut 4/2/2/2/2/2 and joined as "dddd/dd/dd dd:dd:dd". The end
        // takes everything from index 27 onwards, so any extra trailing characters stay in its
        // last part.
        sTime = holidayModeStatus.substring(1, 5).concat("/").
                concat(holidayModeStatus.substring(5, 7) + "/").
                concat(holidayModeStatus.substring(7, 9) + " ").
                concat(holidayModeStatus.substring(9, 11) + ":").
                concat(holidayModeStatus.substring(11, 13) + ":").
                concat(holidayModeStatus.substring(13, 15));
        eTime = holidayModeStatus.substring(15, 19).concat("/").
                concat(holidayModeStatus.substring(19, 21) + "/").
                concat(holidayModeStatus.substring(21, 23) + " ").
                concat(holidayModeStatus.substring(23, 25) + ":").
                concat(holidayModeStatus.substring(25, 27) + ":").
                concat(holidayModeStatus.substring(27));

        // Both are parsed as FORMAT_DATE_24 and rendered again in FORMAT_HOLIDAY_NEW, the form
        // used for the on-screen dates and for every date comparison in this class.
        sConvertedDate = DateConversion.getConvertedTime(sTime, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_HOLIDAY_NEW);
        eConvertedDate = DateConversion.getConvertedTime(eTime, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_HOLIDAY_NEW);
    }

    /**
     * add init clicks to views
     */

    private void initClicks() {
        // The holiday buttons get both listeners: a tap toggles, and a long press goes straight to
        // the date editor. The water-level value, label and row all share handler cases, so
        // tapping any of them opens the same picker.
        btSchedularEnable.setOnClickListener(this);
        btSchedularDisable.setOnClickListener(this);
        btnAutomodeDisable.setOnClickListener(this);
        btAutomodeEnble.setOnClickListener(this);
        btnHolidayModeDisable.setOnClickListener(this);
        btHolidaymodeEnable.setOnClickListener(this);
        btHolidaymodeEnable.setOnLongClickListener(this);
        btnHolidayModeDisable.setOnLongClickListener(this);
        ivTankCapacityInfo.setOnClickListener(this);
        ivDrySenseDelayInfo.setOnClickListener(this);
        ivRetryPump.setOnClickListener(this);
        ivSchedulerInfo.setOnClickListener(this);
        ivWaterlevelInfo.setOnClickListener(this);
        ivHolidayModeInfo.setOnClickListener(this);
        ivInfoAutomode.setOnClickListener(this);
        cvTankCapacity.setOnClickListener(this);
        cvDrySenseDelay.setOnClickListener(this);
        cvRetryPump.setOnClickListener(this);
        tvDrySense.setOnClickListener(this);
        tvRetryPumps.setOnClickListener(this);
        tvMinValue.setOnClickListener(this);
        tvMaxValue.setOnClickListener(this);
        btGardeningModeEnable.setOnClickListener(this);
        btGardeningModeDisable.setOnClickListener(this);
        tvMax.setOnClickListener(this);
        tvMin.setOnClickListener(this);
        clWaterMax.setOnClickListener(this);
        clWaterMin.setOnClickListener(this);
    }

    /**
     * initData
     *
     * @param view passes the view
     */

    private void initData(View view) {

        // Binds every view from the inflated layout. Some fields use ids with different names,
        // such as cvTankCapacity on R.id.tvGardeningMode and clWaterMin on R.id.clMin, and onClick
        // switches on these ids rather than the field names.
        ivInfoAutomode = view.findViewById(R.id.ivInfoAutomode);
        ivWaterlevelInfo = view.findViewById(R.id.ivWaterlevelInfo);
        ivSchedulerInfo = view.findViewById(R.id.ivSchedulerinfo);
        ivHolidayModeInfo = view.findViewById(R.id.ivHolidayModeInfo);
        ivTankCapacityInfo = view.findViewById(R.id.ivTankcapacityInfo);
        ivDrySenseDelayInfo = view.findViewById(R.id.ivDrySenseDelay);
        ivRetryPump = view.findViewById(R.id.ivRetryPumpinfo);
        cvTankCapacity = view.findViewById(R.id.tvGardeningMode);
        cvDrySenseDelay = view.findViewById(R.id.tvDrysense);
        cvRetryPump = view.findViewById(R.id.tvRetryPump);
        btAutomodeEnble = view.findViewById(R.id.btAutomodeEnble);
        btSchedularEnable = view.findViewById(R.id.btnSchedulerEnable);
        btHolidaymodeEnable = view.findViewById(R.id.btHolidaymodeEnable);
        btnHolidayModeDisable = view.findViewById(R.id.btHolidaymodeDisable);
        btnAutomodeDisable = view.findViewById(R.id.btAutomodeDisable);
        btSchedularDisable = view.findViewById(R.id.btnSchedulerDisable);
        tvDrySense = view.findViewById(R.id.tvDrysenseMin);
        tvRetryPumps = view.findViewById(R.id.tvRetrypumpHr);
        tvMaxValue = view.findViewById(R.id.waterMaxValue);
        tvMinValue = view.findViewById(R.id.waterMinValue);
        tvAutoMode = view.findViewById(R.id.tvAutoMode);
        tvWaterLevel = view.findViewById(R.id.tvWaterLevel);
        tvScheduler = view.findViewById(R.id.tvScheduler);
        tvHolidayMode = view.findViewById(R.id.tvHolidayMode);
        tvDate = view.findViewById(R.id.tvDate);
        tvAutomodeToggle = view.findViewById(R.id.tvAutomodeToggle);
        tvSchedulerToggle = view.findViewById(R.id.tvSchedulerToggle);
        tvGardeningModeToggle = view.findViewById(R.id.tvGardeningModeToggle);
        tvHolidayModeToggle = view.findViewById(R.id.tvHolidayModeToggle);
        btGardeningModeDisable = view.findViewById(R.id.btGardenmodeDisable);
        btGardeningModeEnable = view.findViewById(R.id.btGardenmodeEnble);
        tvMax = view.findViewById(R.id.tvMax);
        tvMin = view.findViewById(R.id.tvMin);
        clWaterMax = view.findViewById(R.id.clWaterMax);
        clWaterMin = view.findViewById(R.id.clMin);

        // Fonts are set only after the title views have been bound.
        changeTextStyle();
    }

    /**
     * Refresh the settings from the latest subscriber response
     */
    public void getSettings() {
        // Public entry point for refreshing from the latest response. The isAdded guard keeps the
        // getActivity() calls below from running on a detached fragment, where getActivity()
        // returns null.
        if (isAdded()) {
            handleSubscriberResponse();
        }
    }

    /**
     * The receiver is tied to the view's lifetime, so it is unregistered here together with the
     * view rather than in onDestroy.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReceivers();
    }


    @Override
    public void onDestroy() {
        // Any dialog still open is dismissed before the fragment goes away, so none outlives the
        // window it was shown in.
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing())
            mAlertHelper.getAlertDialog().dismiss();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (alertInfoDialog != null && alertInfoDialog.isShowing()) {
            alertInfoDialog.dismiss();
        }
        super.onDestroy();

    }

    private void unregisterReceivers() {
        if (onBackReceiver != null)
            getActivity().unregisterReceiver(onBackReceiver);
    }

    /**
     * Outside Wi-Fi mode, clears the command time and asks the device for VG092 using id 1638, the
     * same read that onResume posts in BLE mode.
     */
    private void handleResumedState() {
        if (!PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            pumpHomeFragment.currentTime = null;
            pumpHomeFragment.sendCommandToDevice(1638, "read:VG092".getBytes());

        }
    }

    /**
     * Publish an encrypted command to the pump through the cloud MQTT endpoint
     */
    private void callPublish(String command) {
        // The body names the topic as TOPIC_APPS plus the selected product serial. It carries the
        // command encrypted by Crypto with the two PumpConstants keys and then Base64-encoded, and
        // asks for a non-retained publish at QoS 0. A JSONException only logs, and the request is
        // still sent with whatever fields were already set.
        JSONObject rootJson = new JSONObject();
        try {
            rootJson.put(PumpConstants.TOPIC, PumpConstants.TOPIC_APPS + getSharedPreferences().getString("selectedProductSN", ""));
            rootJson.put("message", Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, command.getBytes()), Base64.DEFAULT));
            rootJson.put(PumpConstants.RETAINED, false);
            rootJson.put(PumpConstants.QOS, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The email is URI-encoded for the query string, and the access token is appended as
        // stored. Missing preferences become empty strings.
        Map<String, String> params = Util.getSimpleJsonRequestHeader();
        String get_url = "https://pump-cloud.example:8443/resourceserver/NousCloud/webapi/smarthome/mqtt/publish?email="
                + Uri.encode(getSharedPreferences().getString("email", "")) + "&access_token="
                + getSharedPreferences().getString("access_token", "");

        mRequestHelper.simpleJsonRequest(Request.Method.POST, get_url, params, rootJson, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject response) {

            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * When clicked
     *
     * @param v view is passed as an arguement
     */

    @Override
    public void onClick(View v) {


        // Clicks are ignored while the fragment is not visible, and so is any click within 1000 ms
        // of the previous one. elapsedRealtime is used, so wall-clock changes don't affect the
        // check. mLastClickTime is shared with onLongClick.
        if (isVisible()) {

            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            switch (v.getId()) {
                case R.id.btnSchedulerDisable:
                case R.id.btnSchedulerEnable:


                    // Scheduling is refused while checkLearning returns true.
                    if (checkLearning()) {

                        mAlertHelper.showAlert(null, getActivity().getString(R.string.learning_mode),
                                getActivity().getString(R.string.ok), false);

                    } else {

                        handleScheduleClick();
                    }

                    break;

                case R.id.tvRetrypumpHr:

                    // selectedValue is cleared so that pressing OK without tapping a value falls
                    // back to the stored setting.
                    selectedValue = "";
                    // Retry choices run from 1 to 23 in the hour unit, and the dry-sense choices
                    // below run from 3 to 12 in the minute unit.
                    String[] retryNumber = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
                    popUpDialog(requireActivity().getString(R.string.retry_pump), retryNumber, tvRetryPumps, "", "retry_pump");
                    break;

                case R.id.tvDrysenseMin:
                    selectedValue = "";
                    String[] dryNumber = {"3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
                    popUpDialog(requireActivity().getString(R.string.dry_sense), dryNumber, tvDrySense, "", "dry_sense_delay");
                    break;
                case R.id.waterMaxValue:
                case R.id.tvMax:
                case R.id.clWaterMax:

                    // Both water-level pickers are refused during learning, and each builds its
                    // option list from the opposite limit.
                    if (checkLearning()) {

                        mAlertHelper.showAlert(null, getActivity().getString(R.string.learning_mode),
                                getActivity().getString(R.string.ok), false);

                    } else {
                        selectedValue = "";

                        handleMaxWaterLevel();
                    }
                    break;
                case R.id.waterMinValue:
                case R.id.tvMin:
                case R.id.clMin:

                    if (checkLearning()) {

                        mAlertHelper.showAlert(null, getActivity().getString(R.string.learning_mode),
                                getActivity().getString(R.string.ok), false);

                    } else {
                        selectedValue = "";

                        handleMinWaterLevel();
                    }
                    break;
                case R.id.ivRetryPumpinfo:

                    // Info types 2 to 8 select the title and texts in showInfoPopup, with each
                    // icon passing its own number.
                    showInfoPopup(3);

                    break;

                case R.id.ivTankcapacityInfo:

                    showInfoPopup(2);

                    break;
                case R.id.ivDrySenseDelay:


                    showInfoPopup(4);

                    break;

                case R.id.ivSchedulerinfo:


                    showInfoPopup(7);

                    break;

                case R.id.ivHolidayModeInfo:

                    showInfoPopup(8);

                    break;

                case R.id.ivWaterlevelInfo:


                    showInfoPopup(6);

                    break;

                case R.id.ivInfoAutomode:


                    showInfoPopup(5);

                    break;

                case R.id.btAutomodeDisable:
                    // btAutomodeDisable is the button shown while auto is off, so tapping it asks
                    // to turn auto on. Gardening shown on refuses first, then holiday shown on.
                    // Otherwise, after confirmation, the screen changes before the command is
                    // sent.
                    vibrateTheDevice();

                    if (btGardeningModeEnable.getVisibility() == View.VISIBLE) {
                        mAlertHelper.showAlert(null, getActivity().getString(R.string.garden_auto_mode),
                                getActivity().getString(R.string.ok), false);

                    } else {
                        if (btHolidaymodeEnable.getVisibility() == View.VISIBLE) {
                            mAlertHelper.showAlert(null, getActivity().getString(R.string.holiday_auto_mode),
                                    getActivity().getString(R.string.ok), false);
                        } else {
                            mAlertHelper.showAlert(null, getActivity().getString(R.string.auto_mode_on),
                                    getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label),
                                    (dialogInterface, i) -> {
                                        handleAutoMode('1');
                                        executeCommand("VG094:1");
                                    }, (dialogInterface, i) -> dialogInterface.dismiss(), false);
                        }
                    }

                    break;
                case R.id.btAutomodeEnble:
                    vibrateTheDevice();
                    // Turning auto off needs only confirmation. handleAutoMode('0') updates the
                    // screen, and executeCommand sends VG094:0.
                    mAlertHelper.showAlert(null, getActivity().getString(R.string.auto_mode_off),
                            getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label),
                            (dialogInterface, i) -> {
                                handleAutoMode('0');
                                executeCommand("VG094:0");
                            }, (dialogInterface, i) -> dialogInterface.dismiss(), false);
                    break;

                case R.id.btGardenmodeDisable:
                    vibrateTheDevice();

                    // Turning gardening on is refused during learning, then while VG175 equals
                    // "100", then while holiday is shown on, in that order.
                    if (checkLearning()) {

                        mAlertHelper.showAlert(null, getActivity().getString(R.string.learning_mode),
                                getActivity().getString(R.string.ok), false);

                    } else {

                        if (subscriberResponse.getVG029().getVG175().equals("100")) {
                            mAlertHelper.showAlert(null, getActivity().getString(R.string.learning_gardening),
                                    getActivity().getString(R.string.ok), false);
                        } else if (subscriberResponse.getVG029().getVG175().equals("100") && checkLearning()) {
                            mAlertHelper.showAlert(null, getActivity().getString(R.string.learning_mode),
                                    getActivity().getString(R.string.ok), false);
                        } else {


                            if (btHolidaymodeEnable.getVisibility() == View.VISIBLE) {
                                mAlertHelper.showAlert(null, getActivity().getString(R.string.holiday_garden_mode),
                                        getActivity().getString(R.string.ok), false);
                            } else {
                                mAlertHelper.showAlert(null, getActivity().getString(R.string.garden_mode_on),
                                        getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label),
                                        (dialogInterface, i) -> {

                                            // The screen changes first, and executeCommand also
                                            // writes "1" into the cached vG271.
                                            handleGardeningMode("1");
                                            executeCommand("VG271:1");

                                        }, (dialogInterface, i) -> dialogInterface.dismiss(), false);

                            }

                        }
                    }

                    break;

                case R.id.btGardenmodeEnble:
                    vibrateTheDevice();

                    // Turning gardening off needs only confirmation. The screen shows off at once,
                    // and the cached vG271 becomes "0" before the command goes out.
                    mAlertHelper.showAlert(null, getActivity().getString(R.string.garden_mode_off),
                            getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label),
                            (dialogInterface, i) -> {
                                handleGardeningMode("0");
                                executeCommand("VG271:0");

                            }, (dialogInterface, i) -> dialogInterface.dismiss(), false);

                    break;

                case R.id.btHolidaymodeEnable:
                case R.id.btHolidaymodeDisable:

                    vibrateTheDevice();

                    // Holiday taps are refused while gardening is shown on.
                    if (btGardeningModeEnable.getVisibility() == View.VISIBLE) {
                        mAlertHelper.showAlert(null, getActivity().getString(R.string.garden_auto_mode),
                                getActivity().getString(R.string.ok), false);
                    } else {

                        // With holiday active ('1'), a start date of today goes straight to the
                        // disable confirmation. The case chosen by isGreaterDate(currentDate,
                        // start) offers Edit, which reopens the date dialog prefilled with the
                        // current dates, or Disable. Any other start date also goes to the disable
                        // confirmation.
                        if (holidayModeStatus == '1') {
                            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);
                            if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                                vibrateTheDevice();
                                disableHolidayMode();

                            } else {
                                if (DateConversion.isGreaterDate(currentDate, sConvertedDate, DateConversion.FORMAT_HOLIDAY_NEW)) {

                                    // The auto buttons are made clickable again before the choice,
                                    // since chooseDates makes them unclickable when it turns
                                    // holiday on in Wi-Fi mode.
                                    changeClickStatus(btAutomodeEnble, true);
                                    changeClickStatus(btnAutomodeDisable, true);
                                    mAlertHelper.showAlert("", getActivity().getString(R.string.overrite_date),
                                            getActivity().getString(R.string.edit), getActivity().getString(R.string.disable),
                                            (dialogInterface, i) -> {

                                                sPopUp = sConvertedDate;
                                                ePopUp = eConvertedDate;
                                                chooseDates();

                                            }, (dialogInterface, i) -> {

                                                // In Wi-Fi mode, disabling updates the screen at
                                                // once and stamps currentTime before publishing
                                                // VG273:0, so older responses can't bring holiday
                                                // back on screen. Otherwise currentTime is cleared,
                                                // a wait indicator is shown, WRITE_FLAG is set and
                                                // the command is written with id 1623.
                                                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                                                    changeClickStatus(btAutomodeEnble, true);
                                                    changeClickStatus(btnAutomodeDisable, true);
                                                    changeVisibility(btHolidaymodeEnable, View.INVISIBLE);
                                                    changeVisibility(btnHolidayModeDisable, View.VISIBLE);
                                                    pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                                                    tvHolidayModeToggle.setVisibility(View.VISIBLE);
                                                    tvDate.setText("");
                                                    holidayModeStatus = '0';
                                                    tvHolidayModeToggle.setText(getActivity().getString(R.string.caps_off));
                                                    pumpHomeFragment.sendCommandThroughMQTT("VG273:0", 0);

                                                } else {
                                                    pumpHomeFragment.currentTime = null;
                                                    showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                                                    PumpHomeFragment.WRITE_FLAG = true;
                                                    pumpHomeFragment.sendSetCommandToDevice(1623, "VG273:0".getBytes());
                                                    changeClickStatus(btAutomodeEnble, true);
                                                    changeClickStatus(btnAutomodeDisable, true);
                                                    changeVisibility(btHolidaymodeEnable, View.INVISIBLE);
                                                    changeVisibility(btnHolidayModeDisable, View.VISIBLE);
                                                    holidayModeStatus = '0';
                                                    tvHolidayMode.setTextColor(ContextCompat.getColor(getContext(), R.color.color_off_stage));


                                                }
                                            }, true);
                                } else {
                                    vibrateTheDevice();
                                    disableHolidayMode();
                                }
                            }
                        } else {
                            // With no active holiday, a tap asks executeCommand to re-enable
                            // holiday with the dates last read from the device. If
                            // holidayModeStatus holds any character other than '0' or '1', nothing
                            // is sent.
                            vibrateTheDevice();
                            if (holidayModeStatus == '0') {
                                executeCommand("VG273:1");
                            }
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }


    private void handleScheduleClick() {
        // Marks that the user is heading to scheduling, stops the host's handler and opens the
        // schedule list. onBackReceiver and onResume clear TO_SCHEDULE again.
        pumpHomeFragment.settingsRestart = false;
        pumpHomeFragment.TO_SCHEDULE = true;
        pumpHomeFragment.removeHandler();
        moveToSchedule();
    }


    private void showSchedulePopup() {

        // Confirmation that opens the schedule list on OK; Cancel only dismisses.
        mAlertHelper.showAlert(null, getActivity().getString(R.string.turn_off_schedule),
                getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label),
                (dialogInterface, i) -> {

                    moveToSchedule();

                }, (dialogInterface, i) -> {

                    dialogInterface.dismiss();

                }, false);


    }


    private void moveToSchedule() {
        // In Wi-Fi mode, stamps currentTime and stops the host's destroyService if one is set. In
        // BLE mode, stops the host's handler. In both cases the schedule list is started from the
        // host's activity.
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
            if (pumpHomeFragment.destroyService != null) {
                getActivity().stopService(pumpHomeFragment.destroyService);
            }
        } else if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            pumpHomeFragment.removeHandler();
        }
        startActivity(new Intent(pumpHomeFragment.getActivity(), ScheduleListActivity.class));
    }


    private boolean checkLearning() {

        // Returns false whenever the response, VG029 or VG177 is missing, and true when VG177
        // contains a '0' anywhere.
        return subscriberResponse != null && subscriberResponse.getVG029() != null && subscriberResponse.getVG029().getVG177() != null &&
                subscriberResponse.getVG029().getVG177().contains("0");


    }

    /**
     * handle Min water level
     */
    private void handleMinWaterLevel() {

        // Offers only minimum levels below the current maximum, read from the screen label. A
        // maximum of "100" gives 75, 50 and 25, "75" gives 50 and 25, and "50" gives 25. A maximum
        // of "25", or any other text, leaves the list empty and no picker opens.
        String[] minNumber = {};

        maxLevel = tvMaxValue.getText().toString();
        minLevel = tvMinValue.getText().toString();

        switch (maxLevel) {
            case "100":
                minNumber = new String[]{"75", "50", "25"};
                break;
            case "75":
                minNumber = new String[]{"50", "25"};
                break;
            case "50":
                minNumber = new String[]{"25"};
                break;
        }

        if (minNumber.length > 0) {
            popUpDialog(requireActivity().getString(R.string.water_level_min), minNumber, tvMinValue, "MIN", "water_level");
        }


    }

    /**
     * handle Max water level
     */
    private void handleMaxWaterLevel() {

        // Offers only maximum levels above the current minimum. A minimum of "25" gives 100, 75
        // and 50, "50" gives 75 and 100, and "75" gives 100. Any other minimum opens nothing.
        String[] maxNumber = {};

        maxLevel = tvMaxValue.getText().toString();
        minLevel = tvMinValue.getText().toString();

        switch (minLevel) {
            case "25":
                maxNumber = new String[]{"100", "75", "50"};
                break;
            case "50":
                maxNumber = new String[]{"75", "100"};
                break;
            case "75":
                maxNumber = new String[]{"100"};
                break;
        }

        if (maxNumber.length > 0) {
            popUpDialog(requireActivity().getString(R.string.water_level_max), maxNumber, tvMaxValue, "MAX", "water_level");
        }


    }

    /**
     * execute commands
     *
     * @param command passes command to execute
     */

    private void executeCommand(String command) {

        // Each known command follows one pattern. In Wi-Fi mode it stamps currentTime and
        // publishes through the host's MQTT sender. Otherwise it sets WRITE_FLAG, writes the
        // command bytes to the device with a per-command id and sets the buttons directly. Unknown
        // commands do nothing.
        switch (command) {
            case "VG271:1":
                // The cached response is updated first, so anything reading vG271 before the next
                // response sees the new value.
                subscriberResponse.getVG029().setvG271("1");

                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                    pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                    pumpHomeFragment.sendCommandThroughMQTT("VG271:1", 0);
                } else {
                    PumpHomeFragment.WRITE_FLAG = true;
                    pumpHomeFragment.sendSetCommandToDevice(1990, "VG271:1".getBytes());
                    btGardeningModeDisable.setVisibility(View.INVISIBLE);
                    btGardeningModeEnable.setVisibility(View.VISIBLE);
                }

                break;
            case "VG271:0":
                subscriberResponse.getVG029().setvG271("0");

                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                    pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                    pumpHomeFragment.sendCommandThroughMQTT("VG271:0", 0);
                } else {
                    PumpHomeFragment.WRITE_FLAG = true;
                    pumpHomeFragment.sendSetCommandToDevice(1999, "VG271:0".getBytes());
                    btGardeningModeEnable.setVisibility(View.INVISIBLE);
                    btGardeningModeDisable.setVisibility(View.VISIBLE);
                }

                break;

            case "VG094:1":

                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                    pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                    pumpHomeFragment.sendCommandThroughMQTT("VG094:1", 0);
                } else {
                    PumpHomeFragment.WRITE_FLAG = true;
                    pumpHomeFragment.sendSetCommandToDevice(1618, "VG094:1".getBytes());
                    btnAutomodeDisable.setVisibility(View.INVISIBLE);
                    btAutomodeEnble.setVisibility(View.VISIBLE);
                }

                break;

            case "VG094:0":

                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                    pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                    pumpHomeFragment.sendCommandThroughMQTT("VG094:0", 0);
                } else {
                    PumpHomeFragment.WRITE_FLAG = true;
                    pumpHomeFragment.sendSetCommandToDevice(1619, "VG094:0".getBytes());
                    btnAutomodeDisable.setVisibility(View.VISIBLE);
                    btAutomodeEnble.setVisibility(View.INVISIBLE);
                }

                break;
            case "VG273:1":

                // Turning holiday on reuses the dates last parsed from the device. Without them,
                // the user is asked to enter dates.
                String holidayCommand = "VG273:1";
                if (sTime == null || eTime == null) {
                    showDelayAlert();
                    break;
                }
                // Stripping separators turns each "dddd/dd/dd dd:dd:dd" back into 14 digits, so
                // the command is "VG273:1" followed by 28 digits, 35 characters in all.
                String commandString = sTime.concat(eTime).replaceAll("/", "").replaceAll(" ","").replaceAll(":", "");
                holidayCommand = holidayCommand.concat(commandString);

                currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);

                // Only a start equal to today is sent. The case chosen by isGreaterDate(start,
                // today) clears the dialog prefills, and any other case keeps the old dates as
                // prefills. Both of those only show the enter-date alert.
                if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                    sPopUp = sConvertedDate;
                    ePopUp = sConvertedDate;
                    changeVisibility(btHolidaymodeEnable, View.VISIBLE);
                    changeVisibility(btnHolidayModeDisable, View.INVISIBLE);
                    holidayModeStatus = '1';
                    if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                        pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                        pumpHomeFragment.sendCommandThroughMQTT(holidayCommand, 0);
                    } else {
                        pumpHomeFragment.currentTime = null;
                        // The device write is split. The first 19 characters plus "@" go now:
                        // "VG273:1" and 12 digits. The remaining 16 characters wait in
                        // nextHolidayInput for the host.
                        PumpHomeFragment.nextHolidayInput = holidayCommand.substring(19);
                        pumpHomeFragment.sendSetCommandToDevice(1624, (holidayCommand.substring(0, 19) + "@").getBytes());
                    }

                } else if (DateConversion.isGreaterDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                    sPopUp = "";
                    ePopUp = "";
                    showDelayAlert();

                } else {
                    sPopUp = sConvertedDate;
                    ePopUp = eConvertedDate;
                    showDelayAlert();
                }
                break;
        }


    }

    /**
     * @param pickerTitle     - popup dialog Title
     * @param pickerValues    - It has dryNumber, retryNumber, minNumber, maxNumber
     * @param tvLevel         - It has TextView from object instances
     * @param maxMin          - gets Min And Max water level
     * @param identifySettings - gets identifies setting
     *
     */

    private void popUpDialog(String pickerTitle, String[] pickerValues, TextView tvLevel, String maxMin, String identifySettings) {
        // Builds a one-list picker whose adapter reports each tap into selectedValue; nothing is
        // sent until OK. The dialog is stored on the host as shutDialog, replacing any earlier
        // reference.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_settings_picker, null);
        TextView tvHeading = dialogView.findViewById(R.id.tvHeading);
        rvList = dialogView.findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvList.setAdapter(new ValuePickerAdapter(pickerValues, (selectedValue) -> this.selectedValue = selectedValue, identifySettings, getActivity()));
        tvHeading.setText(pickerTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setNegativeButton(getActivity().getString(R.string.cancel_btn_label), (dialog, id) -> {

            // Cancel redraws both water-level labels from the cached VG005, even for the retry and
            // dry-sense pickers. The isVisible guard skips this once the fragment is no longer
            // shown.
            if (isVisible()) {
                String maxWaterValue = getWaterLevel(subscriberResponse.getVG029().getVG005().charAt(1));
                tvMaxValue.setText(maxWaterValue);
                String minWaterValue = getWaterLevel(subscriberResponse.getVG029().getVG005().charAt(0));
                tvMinValue.setText(minWaterValue);
                dialog.dismiss();

            }


        });
        builder.setPositiveButton(getActivity().getString(R.string.ok), (dialog, id) -> {

            if (isVisible()) {

                // maxMin is checked before identifySettings. "MAX" and "MIN" come only from the
                // water-level handlers, while the other pickers pass an empty maxMin and are told
                // apart by identifySettings.
                if (maxMin.equals("MAX")) {

                    if (selectedValue.isEmpty()) {
                        String original = getWaterLevel(subscriberResponse.getVG029().getVG005().charAt(1));
                        tvMaxValue.setText(original);
                    } else {
                        // Worked example: a cached VG005 of "14" (minimum 25, maximum 100) and a
                        // pick of "75" give key '3', so "VG005:13" is sent and only the maximum
                        // character changes.
                        tvLevel.setText(selectedValue);
                        maxLevel = selectedValue;
                        char setLevel = getLevelKey(maxLevel);

                        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                            if (!Objects.equals(selectedValue, "")) {
                                pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                                callPublish("VG005:" + insertWaterLevel(subscriberResponse.getVG029().getVG005(), setLevel, 1));
                            }
                        } else {
                            // Outside Wi-Fi mode the same VG005 string is written to the device
                            // with id 1626, and the minimum branch uses id 1627.
                            pumpHomeFragment.sendSetCommandToDevice(1626, ("VG005:" + insertWaterLevel(subscriberResponse.getVG029().getVG005(), setLevel, 1)).trim().getBytes());

                        }
                    }

                } else if (maxMin.equals("MIN")) {

                    if (selectedValue.isEmpty()) {
                        String original = getWaterLevel(subscriberResponse.getVG029().getVG005().charAt(0));
                        tvMinValue.setText(original);
                    } else {
                        tvLevel.setText(selectedValue);
                        minLevel = selectedValue;
                        char setLevel = getLevelKey(minLevel);

                        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                            if (!Objects.equals(selectedValue, "")) {
                                pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                                callPublish("VG005:" + insertWaterLevel(subscriberResponse.getVG029().getVG005(), setLevel, 0));
                            }
                        } else {
                            pumpHomeFragment.sendSetCommandToDevice(1627, ("VG005:" + insertWaterLevel(subscriberResponse.getVG029().getVG005(), setLevel, 0)).trim().getBytes());
                        }
                    }


                } else if (identifySettings.equals("retry_pump")) {

                    if (selectedValue.isEmpty()) {
                        // With no pick, the label shows the cached vG272 again and nothing is
                        // sent. A pick of "6" shows "6" plus the hour unit and sends "VG272:6".
                        tvLevel.setText(subscriberResponse.getVG029().getvG272() + " " +
                                getActivity().getString(R.string.hr));
                    } else {
                        tvLevel.setText(selectedValue + " " + getActivity().getString(R.string.hr));
                    }

                    if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                        if (!Objects.equals(selectedValue, "")) {
                            pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                            callPublish("VG272:" + selectedValue);
                        }

                    } else {
                        if (!Objects.equals(selectedValue, ""))
                            pumpHomeFragment.sendSetCommandToDevice(1629, ("VG272:" + selectedValue).trim().getBytes());
                    }

                } else if (identifySettings.equals("dry_sense_delay")) {

                    // Same pattern for the dry-sense delay: with no pick the cached vG274 is shown
                    // again, and a pick of "5" sends "VG274:5" with the minute unit on the label.
                    if (selectedValue.isEmpty()) {
                        tvLevel.setText(subscriberResponse.getVG029().getvG274() + " " +
                                getActivity().getString(R.string.min));
                    } else {
                        tvLevel.setText(selectedValue + " " + getActivity().getString(R.string.min));

                    }
                    if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                        if (!Objects.equals(selectedValue, "")) {
                            pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                            callPublish("VG274:" + selectedValue);

                        }

                    } else {
                        if (!Objects.equals(selectedValue, ""))
                            pumpHomeFragment.sendSetCommandToDevice(1630, ("VG274:" + selectedValue).trim().getBytes());

                    }
                } else {
                    // Any other setting only copies the pick to the label.
                    tvLevel.setText(selectedValue);
                }
            }
        });

        // Button colors are set after show(), because AlertDialog.getButton returns null until the
        // dialog has been created.
        pumpHomeFragment.shutDialog = builder.create();
        pumpHomeFragment.shutDialog.show();
        pumpHomeFragment.shutDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor
                (requireActivity(), R.color.color_tab_highlight_text));
        pumpHomeFragment.shutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor
                (getActivity(), R.color.color_tab_highlight_text));

    }

    /**
     * Insert water level from string
     *
     * @param status striing passed ie vg005
     * @param value  char passed to change vg005 string
     * @param index  index passed where the char should be replaced.
     */
    private String insertWaterLevel(String status, char value, int index) {
        // Returns a copy of status with one character replaced, where index 1 is the maximum and
        // index 0 the minimum. An index past the end throws StringIndexOutOfBoundsException.
        StringBuilder builder = new StringBuilder(status);
        builder.setCharAt(index, value);
        return builder.toString();
    }

    /**
     * Get level key
     *
     * @param waterLevel passed waterLevel to calculate & return character opCode.
     */
    private char getLevelKey(String waterLevel) {
        // Inverse of getWaterLevel for the four labels: "100" gives '4', "75" gives '3' and "50"
        // gives '2'. "25" and any unrecognised text fall through to '1'.
        char key;
        switch (waterLevel) {
            case "100":
                key = '4';
                break;
            case "75":
                key = '3';
                break;
            case "50":
                key = '2';
                break;
            default:
                key = '1';
                break;
        }
        return key;
    }


    /**
     * @param infoType Shows Information based on infoType
     */
    private void showInfoPopup(int infoType) {
        // Fills one of seven title-and-text sets, rendering the two body strings as HTML. Type 2,
        // used by the tank-capacity icon, shows the gardening-mode texts. An unknown type leaves
        // the three text views as inflated.
        View infoDialog = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pump_info, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setView(infoDialog);


        alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.ok), (dialog, id) -> dialog.dismiss());

        TextView infoTitle = infoDialog.findViewById(R.id.titleText);
        TextView infoWhatItDoes = infoDialog.findViewById(R.id.whatItDoes);
        TextView infoWhenToUse = infoDialog.findViewById(R.id.whenToUse);

        switch (infoType) {
            case 2:
                infoTitle.setText(getActivity().getString(R.string.garden_mode));
                infoWhatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_gardening_mode)));
                infoWhenToUse.setText(Html.fromHtml(getActivity().getString(R.string.info_gardening_mode_use)));

                break;

            case 3:
                infoWhatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_retry_pump)));
                infoTitle.setText(getActivity().getString(R.string.retry_pump));
                infoWhenToUse.setText(Html.fromHtml(getActivity().getString(R.string.info_retry_pump_note)));


                break;
            case 4:
                infoWhatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_dry_sense_delay)));
                infoTitle.setText(getActivity().getString(R.string.dry_sense));
                infoWhenToUse.setText(Html.fromHtml(getActivity().getString(R.string.info_dry_sense_delay_use)));


                break;
            case 5:
                infoTitle.setText(getActivity().getString(R.string.auto_mode_));
                infoWhatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_auto_mode)));
                infoWhenToUse.setText(Html.fromHtml(getActivity().getString(R.string.info_auto_mode_use)));


                break;

            case 6:
                infoTitle.setText(getActivity().getString(R.string.water_level_caps));
                infoWhatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_water_level)));
                infoWhenToUse.setText(Html.fromHtml(getActivity().getString(R.string.info_water_level_use)));

                break;

            case 7:
                infoTitle.setText(getActivity().getString(R.string.scheduler));
                infoWhatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_schedular)));
                infoWhenToUse.setText(Html.fromHtml(getActivity().getString(R.string.info_schedular_use)));

                break;

            case 8:
                infoTitle.setText(getActivity().getString(R.string.holiday_mode));
                infoWhatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_holiday_mode_content)));
                infoWhenToUse.setText(Html.fromHtml(getActivity().getString(R.string.info_holiday_mode_use)));

                break;

            default:
                break;
        }
        // Kept in alertInfoDialog so onDestroy can dismiss it; each new popup replaces the
        // reference.
        alertInfoDialog = alertDialogBuilder.create();
        alertInfoDialog.show();

    }

    /**
     * Asks the user to enter dates, and is shown whenever no holiday dates can be sent as they
     * stand.
     */
    private void showDelayAlert() {
        mAlertHelper.showAlert("", getActivity().getString(R.string.enter_date),
                getActivity().getString(R.string.ok), false);
    }

    private void disableHolidayMode() {

        mAlertHelper.showAlert("", getActivity().getString(R.string.disable_holiday),
                getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label),
                (dialog, id) -> {

                    // In Wi-Fi mode, the screen is updated immediately, auto is restored from the
                    // cached VG094's second character, the status becomes '0' and VG273:0 is
                    // published with a fresh currentTime. Otherwise the write with id 1623 goes to
                    // the device behind a wait indicator, and the date text and holidayModeStatus
                    // are not changed here.
                    if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                        pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                        btAutomodeEnble.setClickable(true);
                        btnAutomodeDisable.setClickable(true);
                        btHolidaymodeEnable.setVisibility(View.INVISIBLE);
                        btnHolidayModeDisable.setVisibility(View.VISIBLE);
                        handleAutoMode(subscriberResponse.getVG029().getVG094().charAt(1));
                        tvHolidayMode.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_off_stage));
                        pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                        tvHolidayModeToggle.setVisibility(View.VISIBLE);
                        tvDate.setText("");
                        tvHolidayModeToggle.setText(getActivity().getString(R.string.caps_off));
                        holidayModeStatus = '0';
                        pumpHomeFragment.sendCommandThroughMQTT("VG273:0", 0);

                    } else {
                        pumpHomeFragment.currentTime = null;
                        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                        PumpHomeFragment.WRITE_FLAG = true;
                        pumpHomeFragment.sendSetCommandToDevice(1623, "VG273:0".getBytes());
                        btAutomodeEnble.setClickable(true);
                        btnAutomodeDisable.setClickable(true);
                        btHolidaymodeEnable.setVisibility(View.INVISIBLE);
                        btnHolidayModeDisable.setVisibility(View.VISIBLE);
                        tvHolidayMode.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_off_stage));
                        tvHolidayModeToggle.setText(getActivity().getString(R.string.caps_off));
                    }


                }, (dialog, id) -> {

                }, false);


    }


    /**
     * Opens the holiday date dialog when the fragment is visible. Prefills come from sPopUp and
     * ePopUp, and both calendars are reset so that an untouched field is parsed from its text
     * later.
     */
    private void chooseDates() {

        if (isVisible()) {

            View dialogView = getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
            EditText etStartDate = dialogView.findViewById(R.id.etStartDate);
            EditText etEndDate = dialogView.findViewById(R.id.etEndDate);

            if (sPopUp != null && !sPopUp.equals("")) {
                etStartDate.setText(sPopUp);
            }

            if (ePopUp != null && !ePopUp.equals("")) {
                etEndDate.setText(ePopUp);
            }

            sCalendar = null;
            eCalendar = null;
            final Calendar cal = Calendar.getInstance();
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH);
            mDay = cal.get(Calendar.DAY_OF_MONTH);


            etStartDate.setOnClickListener(v -> {

                DatePickerDialog picker = new DatePickerDialog(requireActivity(), (view1, year, month, dayOfMonth) -> {

                    sCalendar = Calendar.getInstance();
                    sCalendar.set(Calendar.YEAR, year);
                    sCalendar.set(Calendar.MONTH, month);
                    sCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    etStartDate.setText(DateConversion.convertDate(DateConversion.FORMAT_HOLIDAY_NEW, sCalendar));
                    mDay = dayOfMonth;
                    mMonth = month;
                    mYear = year;
                }, mYear, mMonth, mDay);
                // Past days can't be chosen, since the minimum is one second before now.
                picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                picker.show();

            });

            etEndDate.setOnClickListener(v -> {
                // An end date can be picked only once the start field has text.
                if (Objects.requireNonNull(etStartDate.getText()).toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_start_date), Toast.LENGTH_SHORT).show();
                } else {
                    DatePickerDialog picker = new DatePickerDialog(requireActivity(), (view12, year, month, dayOfMonth) -> {

                        eCalendar = Calendar.getInstance();
                        eCalendar.set(Calendar.YEAR, year);
                        eCalendar.set(Calendar.MONTH, month);
                        eCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        etEndDate.setText(DateConversion.convertDate(DateConversion.FORMAT_HOLIDAY_NEW, eCalendar));
                        mDay = dayOfMonth;
                        mMonth = month;
                        mYear = year;
                    }, mYear, mMonth, mDay);
                    picker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    picker.show();

                }
            });

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(dialogView);
            // Both buttons are registered with null listeners and replaced after show(). A
            // listener set through getButton replaces the one that closes the dialog, so a
            // validation error leaves it open.
            builder.setPositiveButton(getActivity().getString(R.string.ok), null);
            builder.setNegativeButton(getActivity().getString(R.string.cancel_btn_label), null);
            alertDialog = builder.create();
            alertDialog.show();

            Button nbutton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            nbutton.setTextColor(ContextCompat.getColor
                    (requireActivity(), R.color.color_tab_highlight_text));
            nbutton.setOnClickListener(view13 -> alertDialog.dismiss());

            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(ContextCompat.getColor
                    (getActivity(), R.color.color_tab_highlight_text));
            button.setOnClickListener(view14 -> {
                currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);
                // The checks run in order: start given, end given, end after start according to
                // isGreaterDate, start not before today, end not before today. Each failure shows
                // a toast and keeps the dialog open.
                if (Objects.requireNonNull(etStartDate.getText()).toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_start_date), Toast.LENGTH_SHORT).show();
                    builder.setCancelable(false);
                } else if (Objects.requireNonNull(etEndDate.getText()).toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_end_date), Toast.LENGTH_SHORT).show();
                } else {


                    if (!DateConversion.isGreaterDate(etStartDate.getText().toString(), etEndDate.getText().toString(), DateConversion.FORMAT_HOLIDAY_NEW)) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.select_valid_date), Toast.LENGTH_SHORT).show();
                    } else {

                        if (DateConversion.isLesserDate(etStartDate.getText().toString(), currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {

                            Toast.makeText(getActivity(), getActivity().getString(R.string.start_date_lesser), Toast.LENGTH_SHORT).show();

                        } else {

                            if (DateConversion.isLesserDate(etEndDate.getText().toString(), currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.end_date_lesser), Toast.LENGTH_SHORT).show();

                            } else {


                                alertDialog.dismiss();

                                String holidayStartDate = null, holidayEndDate = null, holidayDate;

                                // Each date comes from its calendar if it was picked in this
                                // dialog. Otherwise it comes from the prefilled text, converted
                                // from FORMAT_HOLIDAY_NEW to FORMAT_DATE_HOLIDAY.
                                if (sCalendar == null) {
                                    holidayStartDate = DateConversion.getConvertedDate(etStartDate.getText().toString(),
                                            DateConversion.FORMAT_HOLIDAY_NEW, DateConversion.FORMAT_DATE_HOLIDAY);
                                }

                                if (eCalendar == null) {
                                    holidayEndDate = DateConversion.getConvertedDate(etEndDate.getText().toString(),
                                            DateConversion.FORMAT_HOLIDAY_NEW, DateConversion.FORMAT_DATE_HOLIDAY);
                                }

                                if (sCalendar != null) {
                                    holidayStartDate = DateConversion.convertDate(DateConversion.FORMAT_DATE_HOLIDAY, sCalendar);
                                }

                                if (eCalendar != null) {
                                    holidayEndDate = DateConversion.convertDate(DateConversion.FORMAT_DATE_HOLIDAY, eCalendar);
                                }

                                // The holiday runs from 00:00:00 on the start day to 23:59:00 on
                                // the end day. With separators removed, the command is "VG273:1",
                                // then the start digits and "000000", then the end digits and
                                // "235900".
                                String startCommand = holidayStartDate.replaceAll("/", "");
                                String endCommand = holidayEndDate.replaceAll("/", "");

                                holidayDate = "00:00:00";
                                holidayDate = holidayDate.replaceAll(":", "");
                                startCommand = startCommand.concat(holidayDate);

                                holidayDate = "23:59:00";
                                holidayDate = holidayDate.replaceAll(":", "");
                                endCommand = endCommand.concat(holidayDate);

                                String holidayCommand = "VG273:1".concat(startCommand.concat(endCommand));

                                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {

                                    // In Wi-Fi mode, holiday on is shown and the auto buttons are
                                    // disabled and shown off only if isGreaterDate(start, end)
                                    // holds. The label and dates are set either way, and the
                                    // command is then published with a fresh currentTime.
                                    if (DateConversion.isGreaterDate(holidayStartDate, holidayEndDate, DateConversion.FORMAT_DATE_HOLIDAY)) {

                                        changeVisibility(btHolidaymodeEnable, View.VISIBLE);
                                        changeVisibility(btnHolidayModeDisable, View.INVISIBLE);
                                        changeClickStatus(btAutomodeEnble, false);
                                        changeClickStatus(btnAutomodeDisable, false);
                                        changeVisibility(btAutomodeEnble, View.INVISIBLE);
                                        changeVisibility(btnAutomodeDisable, View.VISIBLE);

                                    }

                                    String displayStart = DateConversion.getConvertedTime(holidayStartDate, DateConversion.FORMAT_DATE_HOLIDAY, DateConversion.FORMAT_HOLIDAY_NEW);
                                    String displayEnd = DateConversion.getConvertedTime(holidayEndDate, DateConversion.FORMAT_DATE_HOLIDAY, DateConversion.FORMAT_HOLIDAY_NEW);

                                    String holidayDateView = getActivity().getString(R.string.start_date_colon) + " " + displayStart + "\n"
                                            + getActivity().getString(R.string.end_date_colon) + " " + displayEnd;
                                    tvHolidayModeToggle.setText(getActivity().getString(R.string.caps_on));
                                    tvDate.setText(holidayDateView);
                                    pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                                    holidayModeStatus = '1';
                                    pumpHomeFragment.sendCommandThroughMQTT(holidayCommand, 0);

                                } else {
                                    pumpHomeFragment.currentTime = null;
                                    showLoadingProgress(getActivity().getString(R.string.info_wait), false);

                                    // The device write uses the same split as executeCommand: 19
                                    // characters plus "@" now and the rest in nextHolidayInput.
                                    // With eight-digit dates the command is 35 characters, so the
                                    // tail is 16. A command of 20 characters or fewer sends
                                    // nothing, yet the buttons below still show holiday on.
                                    if (holidayCommand.length() > 20) {
                                        String sendString = holidayCommand.substring(0, 19) + "@";
                                        // Keep the rest of the command to be written next
                                        String nextInput = holidayCommand.substring(19);
                                        holidayModeStatus = '1';
                                        PumpHomeFragment.nextHolidayInput = nextInput;
                                        pumpHomeFragment.sendSetCommandToDevice(1624, sendString.trim().getBytes());

                                    }
                                    changeVisibility(btHolidaymodeEnable, View.VISIBLE);
                                    changeVisibility(btnHolidayModeDisable, View.INVISIBLE);

                                }

                            }
                        }
                    }

                }
            });
        }
    }


    @Override
    public boolean onLongClick(View view) {
        // Shares the one-second guard with onClick. Returning true swallows a long press inside
        // that window. The final false lets the framework also deliver a click on release, which
        // onClick's guard drops when the release comes within a second of the long press.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();


        if (view.getId() == R.id.btHolidaymodeEnable || view.getId() == R.id.btHolidaymodeDisable) {

            if (btGardeningModeEnable.getVisibility() == View.VISIBLE) {
                mAlertHelper.showAlert(null, getActivity().getString(R.string.garden_auto_mode),
                        getActivity().getString(R.string.ok), false);
            } else {

                if (isVisible()) {

                    // Opens the date editor directly, prefilled with the last parsed dates, unless
                    // gardening is shown on.
                    sPopUp = sConvertedDate;
                    ePopUp = eConvertedDate;
                    chooseDates();
                }
            }

        }


        return false;
    }

    /**
     * Clears the static TO_SCHEDULE whenever a "BACK" broadcast arrives while the view exists.
     */
    private final BroadcastReceiver onBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            PumpHomeFragment.TO_SCHEDULE = false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // In BLE mode, stops the host's handler, clears TO_SCHEDULE and, 90 ms later on the
        // current thread's looper, asks the device for VG092 with id 1638. In Wi-Fi mode, control
        // passes to the host's onUserSelectInternetMode.
        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            pumpHomeFragment.removeHandler();
            pumpHomeFragment.TO_SCHEDULE = false;
            new Handler().postDelayed(() -> pumpHomeFragment.sendCommandToDevice(1638, "read:VG092".getBytes()), 90);

        } else if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {

            pumpHomeFragment.onUserSelectInternetMode();
        }
    }

    /**
     * Maps the VG005 codes '1' to '4' to "25", "50", "75" and "100". Any other character gives
     * "0", which matches no case in either water-level picker, so no picker opens.
     */
    private String getWaterLevel(char value) {
        String waterLevel = "0";

        switch (value) {
            case '1':
                waterLevel = "25";
                break;
            case '2':
                waterLevel = "50";
                break;
            case '3':
                waterLevel = "75";
                break;
            case '4':
                waterLevel = "100";
                break;
        }
        return waterLevel;
    }


}
