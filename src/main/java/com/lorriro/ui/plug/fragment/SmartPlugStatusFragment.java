/*
 * Shows and controls one smart plug on a status screen: power state, a 1/2/4/6-hour off timer, the
 * loop timer, the next scheduled on/off time, a holiday-mode lock and a device-info dialog, with
 * links to the energy, schedule, limit and loop-timer screens. All state is read from the VG029
 * record of the inherited subscriberResponse. handleData parses that record into fields and views.
 * User actions first change VG029 locally, refresh the views, then send a command through the home
 * fragment, by MQTT in WiFi mode or as a BLE set command in BLE mode. One click timestamp
 * throttles both publishing and refreshing.
 */
package com.lorriro.ui.plug.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.models.ButtonInfoItem;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.ButtonInfoDialog;
import com.lorriro.ui.plug.activity.PlugEnergyMonitoringActivity;
import com.lorriro.ui.plug.activity.PlugLimitSettingsActivity;
import com.lorriro.ui.plug.activity.PlugLoopTimerActivity;
import com.lorriro.ui.plug.activity.PlugScheduleListActivity;
import com.lorriro.ui.plug.utils.SmartPlugUtils;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.TextView;

import java.util.Calendar;

/**
 * Relies on BaseFragment for subscriberResponse, mPlug, mProductActions, mAlertHelper, alertDialog
 * and the progress helpers, so those must be set up before any view code runs.
 */
public class SmartPlugStatusFragment extends BaseFragment implements View.OnClickListener {

    private CardView cvEnergy, cvSchedule, cvLoopTimer, cvLimitSet;
    private ConstraintLayout clUpcomingSchedule;
    private TextView tvUserManual, tvOnOffStatus, tvUpcomingStatus, tvUpcomingTime;
    private TextView tvOffTimer, tvRemainingTime;
    private TextView offTimerTv1, offTimerTv2, offTimerTv4, offTimerTv6;
    private ImageView ivOnOff, ivTimer, ivProduct;
    private AppCompatImageView ivDeviceInfo, ivButtonInfo;
    private TextView tvLoopTimer;
    /**
     * Elapsed-realtime stamp of the last tap that passed the publish throttle; allowButtonsPublish
     * uses a 1 s window on it and allowRefreshData a 3 s window.
     */
    private long mLastClickTime = 0;
    /**
     * Starts true until the first VG094 value is parsed; it decides the power icon, whether the
     * off-timer buttons are enabled, and which command changePower sends.
     */
    private boolean isPowerOn = true;
    /**
     * The highlighted off-timer button, or null when no timer is running; onClick compares the
     * tapped view with it to choose between starting a timer and sending the all-zero VG295
     * command.
     */
    private TextView selectedOffTimer;
    /**
     * Set to -1 while a timer is running; otherwise the hour digits map 1→0, 2→1, 4→2, and any
     * other value →3.
     */
    private int timerHrsIndex = -1;
    /**
     * Remaining off-timer time in seconds, shown as hours and minutes; each refreshTimerTextViews
     * call while a timer is selected takes one second off it.
     */
    private int offRemainingTime = 0;
    private ButtonInfoDialog buttonInfoDialog;
    /**
     * Supplies mPlug, mProductActions, enableOperation and the MQTT and BLE send methods used by
     * every command path.
     */
    private SmartPlugHomeFragment smartPlugHomeFragment;

    private LinearLayout llDeviceInfo;
    private TextView tvInfoConnectedTo, tvInfoModel, tvInfoSerialNumber, tvInfoMacId, tvInfoFirmwareVersion, tvInfoWiFiMacId, tvInfoWiFiFirmwareVersion, tvInfoSSID;
    private AlertDialog mDeviceInfoDialog;
    private TableRow rowInfoWiFiMacId;

    /**
     * Both strings are in DateConversion.FORMAT_DATE and are compared by activeHolidayMode; both
     * stay null until a VG273 value with flag '1' has been handled.
     */
    private String currentDate;
    private String sConvertedDate;

    /**
     * Mirrors the VG302 flag; handleTimerStateSelection uses it to offer either the disable prompt
     * or the mode picker.
     */
    boolean isLoopTimerOn = false;
    boolean isTimerRepeatMode = false;
    /**
     * Written by the picker adapter's callback and passed to PlugLoopTimerActivity when OK is
     * pressed.
     */
    private String selectedTimerStateValue = "";
    private ValuePickerAdapter timerValuePickerAdapter;
    /**
     * VG302 without its leading on/off flag, kept so that the disable command can resend the same
     * settings with the flag set to 0.
     */
    private String loopTimerReadTime = "";

    /**
     * Casts the argument to SmartPlugHomeFragment, so any other fragment type throws
     * ClassCastException; the reference lives only in a field, which is why onCreateView can
     * recover it from the parent fragment.
     */
    public static SmartPlugStatusFragment newInstance(Fragment fragment) {
        SmartPlugStatusFragment smartPlugStatusFragment = new SmartPlugStatusFragment();
        smartPlugStatusFragment.smartPlugHomeFragment = (SmartPlugHomeFragment) fragment;
        return smartPlugStatusFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_plug_status, container, false);
        // After the system recreates the fragment the field set by newInstance is null, so the
        // parent fragment is used when it has the right type.
        if (smartPlugHomeFragment == null && getParentFragment() instanceof SmartPlugHomeFragment) {
            smartPlugHomeFragment = (SmartPlugHomeFragment) getParentFragment();
        }
        // The helpers run before initViews because onViewCreated needs mPlug and the click
        // handlers need mProductActions and mAlertHelper; setListeners runs last because it
        // dereferences every view found by initViews.
        initDataBaseHelper();
        initProductActions();
        initPlugActions();
        initPlug();
        initAlertHelper();
        initViews(view);
        // Inflates the info layout with no parent so it can later become the content of the
        // device-info dialog.
        initDeviceInfo();
        setListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The upcoming entry depends on the current time, so it is recomputed every time the
        // screen comes back.
        refreshUpcomingSchedule();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mPlug is set by initPlug inside onCreateView, which always runs before onViewCreated.
        Glide.with(this)
                .load(mPlug.getProductUrl())
                .fitCenter()
                .into(ivProduct);
    }

    void initViews(View view) {
        clUpcomingSchedule = view.findViewById(R.id.clUpcomingSchedule);
        cvEnergy = view.findViewById(R.id.cvEnergy);
        cvSchedule = view.findViewById(R.id.cvSchedule);
        cvLoopTimer = view.findViewById(R.id.cvLoopTimer);
        cvLimitSet = view.findViewById(R.id.cvLimitSet);
        tvUserManual = view.findViewById(R.id.tvUserManual);
        tvOnOffStatus = view.findViewById(R.id.tvOnOffStatus);
        tvUpcomingStatus = view.findViewById(R.id.tvUpcomingStatus);
        tvUpcomingTime = view.findViewById(R.id.tvUpcomingTime);
        tvOffTimer = view.findViewById(R.id.tvOffTimer);
        tvRemainingTime = view.findViewById(R.id.tvRemainingTime);
        offTimerTv1 = view.findViewById(R.id.tvTimer1);
        offTimerTv2 = view.findViewById(R.id.tvTimer2);
        offTimerTv4 = view.findViewById(R.id.tvTimer4);
        offTimerTv6 = view.findViewById(R.id.tvTimer6);
        ivProduct = view.findViewById(R.id.ivProduct);
        ivOnOff = view.findViewById(R.id.ivOnOff);
        ivTimer = view.findViewById(R.id.ivTimer);
        ivDeviceInfo = view.findViewById(R.id.ivDeviceInfo);
        ivButtonInfo = view.findViewById(R.id.ivButtonInfo);
        tvUserManual = view.findViewById(R.id.tvUserManual);
        tvLoopTimer = view.findViewById(R.id.tvLoopTimer);

        // Starts GONE; refreshUpcomingSchedule later switches it between INVISIBLE and VISIBLE, so
        // after the first refresh the row keeps its space.
        clUpcomingSchedule.setVisibility(View.GONE);

        initButtonInfoDialog();
    }

    private void initDeviceInfo() {
        llDeviceInfo = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_plug_info, null);
        tvInfoConnectedTo = llDeviceInfo.findViewById(R.id.connected_to);
        tvInfoModel = llDeviceInfo.findViewById(R.id.model);
        tvInfoSerialNumber = llDeviceInfo.findViewById(R.id.serialNumber);
        tvInfoMacId = llDeviceInfo.findViewById(R.id.mac_id);
        tvInfoFirmwareVersion = llDeviceInfo.findViewById(R.id.inverter_firmware);
        tvInfoWiFiFirmwareVersion = llDeviceInfo.findViewById(R.id.wifi_firmware);
        rowInfoWiFiMacId = llDeviceInfo.findViewById(R.id.wifiMacId);
        tvInfoWiFiMacId = llDeviceInfo.findViewById(R.id.wifi_mac_id);
        tvInfoSSID = llDeviceInfo.findViewById(R.id.ssid_name);
    }

    void setListeners() {
        cvEnergy.setOnClickListener(this);
        cvSchedule.setOnClickListener(this);
        cvLoopTimer.setOnClickListener(this);
        cvLimitSet.setOnClickListener(this);
        ivOnOff.setOnClickListener(this);
        tvUserManual.setOnClickListener(this);
        ivDeviceInfo.setOnClickListener(this);
        ivButtonInfo.setOnClickListener(this);
        offTimerTv1.setOnClickListener(this);
        offTimerTv2.setOnClickListener(this);
        offTimerTv4.setOnClickListener(this);
        offTimerTv6.setOnClickListener(this);

        // The adapter is built once and reused by every picker dialog; its callback only records
        // the chosen string.
        String[] timerStateArray = getResources().getStringArray(R.array.timer_states_array);
        timerValuePickerAdapter = new ValuePickerAdapter(timerStateArray, pickerValue -> selectedTimerStateValue = pickerValue, "", requireActivity());
    }

    /**
     * True only while the fragment is attached and visible and a VG029 record exists; it guards
     * handleData and refreshUpcomingSchedule.
     */
    boolean isDataAvailable() {
        return isAdded() && isVisible() &&
                subscriberResponse != null && subscriberResponse.getVG029() != null;
    }

    /**
     * Reads mLastClickTime without updating it, so refreshing is held back for 3 s after any
     * accepted button publish.
     */
    public boolean allowRefreshData() {
        long elapsedTime = SystemClock.elapsedRealtime() - mLastClickTime;
        return elapsedTime >= 3000;
    }

    public void hideProgress() {
        hideDataLoadingProgress();
    }

    /**
     * Order matters: power is parsed before the timer views are refreshed, because
     * refreshTimerTextViews enables the buttons and shows a selection only when isPowerOn is true.
     */
    void handleData() {
        if (isDataAvailable()) {
            hideDataLoadingProgress();
            if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVG094())) {
                // Only the first character counts; "1" means on and any other character means off.
                isPowerOn = subscriberResponse.getVG029().getVG094().charAt(0) == '1';
                refreshPowerViews();
            }
            if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVg295())) {
                // VG295 with flag '1' holds the remaining seconds from index 3 on; for example
                // "10200000" gives substring "00000", so 0 seconds.
                if (subscriberResponse.getVG029().getVg295().charAt(0) == '1') {
                    timerHrsIndex = -1;
                    offRemainingTime = Integer.parseInt(subscriberResponse.getVG029().getVg295().substring(3));
                } else {
                    // With the flag not '1', two hour digits sit at indices 1–2; for example
                    // "004…" gives 4, which maps to index 2.
                    int bcHrs = Integer.parseInt(subscriberResponse.getVG029().getVg295().substring(1, 3));
                    timerHrsIndex = bcHrs == 1 ? 0 : bcHrs == 2 ? 1 : bcHrs == 4 ? 2 : 3;
                    offRemainingTime = 0;
                }
                refreshTimerTextViews();
            }
            // The schedule, holiday state and loop timer are handled in this order after the timer
            // views.
            refreshUpcomingSchedule();

            handleHolidayMode();

            // Only VG302 parsing is wrapped, so a malformed loop-timer value is logged instead of
            // stopping the update; VG294 and VG295 parse errors are not caught here.
            try {
                if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVg302())) {
                    handleLoopTimerData(subscriberResponse.getVG029().getVg302().trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void handleHolidayMode() {
        if (subscriberResponse.getVG029().getvG273() != null &&
                !TextUtils.isEmpty(subscriberResponse.getVG029().getvG273())) {

            // currentDate is recorded at the same time as the holiday date, so activeHolidayMode
            // compares the holiday date with the date on which the flag was last seen.
            if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
                // VG273: flag followed by yyyyMMddHHmmss
                String gettingDate = subscriberResponse.getVG029().getvG273();
                saveStartTimeAndEndTime(gettingDate);
                currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
            }
        }
    }

    private void saveStartTimeAndEndTime(String gettingDate) {

        // Index 0 is the flag; indices 1–4 are the year, 5–6 the month, 7–8 the day and 9–14 the
        // time, so any string shorter than 15 characters throws StringIndexOutOfBoundsException.
        String sDate = gettingDate.substring(1, 5) + "/" + gettingDate.substring(5, 7) + "/" + gettingDate.substring(7, 9);
        String sTime = gettingDate.substring(9, 11) + ":" + gettingDate.substring(11, 13) + ":" + gettingDate.substring(13, 15);
        Log.d("TimeAndDate", sDate + " " + sTime);
        // The date is rebuilt with slashes and colons to match FORMAT_DATE_24, then converted to
        // FORMAT_DATE so it can be compared with currentDate.
        sConvertedDate = DateConversion.getConvertedTime(sDate + " " + sTime, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_DATE);

    }

    /**
     * Check & Show any upcoming schedule
     */
    void refreshUpcomingSchedule() {
        // The row is hidden before any early return, so an old entry disappears when the data is
        // missing, invalid or has nothing upcoming.
        clUpcomingSchedule.setVisibility(View.INVISIBLE);
        if (!isDataAvailable()) {
            return;
        }
        String scheduleDetail = subscriberResponse.getVG029().getVG004(),
                scheduleStatus = subscriberResponse.getVG029().getVG030();
        // Both lists must be non-blank; they are trimmed only after this check.
        if (TextUtils.isEmpty(scheduleDetail) || TextUtils.isEmpty(scheduleStatus) ||
                TextUtils.isEmpty(scheduleDetail.trim()) || TextUtils.isEmpty(scheduleStatus.trim())) {
            return;
        }
        scheduleDetail = scheduleDetail.trim();
        scheduleStatus = scheduleStatus.trim();

        // An invalid list shows a toast with the raw value and leaves the row hidden.
        if (!SmartPlugUtils.isValidVG004(scheduleDetail)) {
            SmartPlugUtils.showInvalidToast("VG004", scheduleDetail);
            return;
        }
        if (!SmartPlugUtils.isValidVG030(scheduleStatus)) {
            SmartPlugUtils.showInvalidToast("VG030", scheduleStatus);
            return;
        }
        String[] scheduleArray = scheduleDetail.split(",");
        String[] statusArray = scheduleStatus.split(",");
        // Schedule entries and status entries are paired by index, so lists of different lengths
        // show nothing.
        if (scheduleArray.length != statusArray.length) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Remaps the Calendar weekday to Monday=0 … Sunday=6: MONDAY (2) gives 0, while SUNDAY (1)
        // gives -1, which becomes 6.
        int today = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        today = today == -1 ? 6 : today;
        long recentDiff = Long.MAX_VALUE;
        for (int i = 0; i < scheduleArray.length; i++) {
            if (!SmartPlugUtils.isScheduleOn(scheduleArray[i])) {
                continue;
            }
            // Passes 0–6 cover each weekday; the extra pass j=7 checks today again one week ahead,
            // for when today's times have already passed.
            for (int j = 0; j <= 7; j++) {
                int weekDay = j == 7 ? today : j;
                // The status entry holds its seven day flags from index 2 on, Monday first.
                if (statusArray[i].charAt(2 + weekDay) != '1') {
                    continue;
                }
                // Schedule entry layout: indices 2–5 are the on time as HHmm and 6–9 the off time
                // as HHmm.
                int sonHours = Integer.parseInt(scheduleArray[i].substring(2, 4));
                int sonMins = Integer.parseInt(scheduleArray[i].substring(4, 6));
                int soffHours = Integer.parseInt(scheduleArray[i].substring(6, 8));
                int soffMins = Integer.parseInt(scheduleArray[i].substring(8, 10));
                Calendar calendarR = Calendar.getInstance();
                // Days ahead = weekDay − today, plus 7 for an earlier weekday or for the j=7 pass;
                // for example, today Wednesday (2) and weekDay Monday (0) gives 0 − 2 + 7 = 5.
                calendarR.add(Calendar.DAY_OF_MONTH, weekDay - today +
                        (weekDay >= today && j != 7 ? 0 : 7));
                int day = calendarR.get(Calendar.DAY_OF_MONTH);
                int month = calendarR.get(Calendar.MONTH);
                int year = calendarR.get(Calendar.YEAR);
                long unixOnTime = DateConversion.getUnixTime(sonHours, sonMins, day, month, year);
                long unixOffTime = DateConversion.getUnixTime(soffHours, soffMins, day, month, year);
                // A negative difference means that time has passed, and it is ignored.
                long finalDiffOnTime = unixOnTime - System.currentTimeMillis();
                long finalDiffOffTime = unixOffTime - System.currentTimeMillis();
                // The smallest non-negative difference over every entry, day and on/off time wins;
                // on a tie the earlier candidate stays, because the test is strictly greater.
                if (finalDiffOnTime >= 0 && recentDiff > finalDiffOnTime) {
                    recentDiff = finalDiffOnTime;

                    clUpcomingSchedule.setVisibility(View.VISIBLE);
                    tvUpcomingStatus.setText(getString(R.string.caps_on));
                    tvUpcomingTime.setText(DateConversion.getFormattedDateAndTime(sonHours,
                            sonMins, day, month, year));
                }
                if (finalDiffOffTime >= 0 && recentDiff > finalDiffOffTime) {
                    recentDiff = finalDiffOffTime;
                    clUpcomingSchedule.setVisibility(View.VISIBLE);
                    tvUpcomingStatus.setText(getString(R.string.caps_off));
                    tvUpcomingTime.setText(DateConversion.getFormattedDateAndTime(soffHours,
                            soffMins, day, month, year));
                }
            }
        }
    }

    /**
     * Debounces publishing taps to one per second and also needs attached, visible, data present
     * and the home fragment's enableOperation.
     */
    boolean allowButtonsPublish() {
        long elapsedTime = SystemClock.elapsedRealtime() - mLastClickTime;
        if (elapsedTime < 1000) {
            return false;
        }
        // The stamp updates before the remaining checks, so a tap that is then rejected still
        // restarts both throttle windows.
        mLastClickTime = SystemClock.elapsedRealtime();
        return isAdded() && isVisible() && subscriberResponse != null
                && subscriberResponse.getVG029() != null && smartPlugHomeFragment.enableOperation;
    }

    @Override
    public void onClick(View view) {
        // Navigation and off-timer cases skip the throttle here (onOffTimerClick applies it
        // itself); only the cases under default go through allowButtonsPublish.
        switch (view.getId()) {
            case R.id.cvEnergy:
                Intent intent = new Intent(getActivity(), PlugEnergyMonitoringActivity.class);
                intent.putExtra("serial_number", smartPlugHomeFragment.mPlug.getSerialNumber());
                startActivity(intent);
                break;
            case R.id.cvSchedule:
                startActivity(new Intent(getActivity(), PlugScheduleListActivity.class));
                break;
            case R.id.cvLoopTimer:
                handleTimerStateSelection();
                break;
            case R.id.cvLimitSet:
                // Limit settings need the current values, so the tap does nothing without a VG029
                // record.
                if (subscriberResponse == null || subscriberResponse.getVG029() == null) {
                    break;
                }
                Intent i = new Intent(getActivity(), PlugLimitSettingsActivity.class);
                i.putExtra("model_name", mProductActions.getProductBySerialNumber(
                        smartPlugHomeFragment.mPlug.getSerialNumber()).getModelName());
                String vg005 = subscriberResponse.getVG029().getVG005(),
                        vg301 = subscriberResponse.getVG029().getVG301();
                // VG005 is split as three digits of low cut followed by the high cut; for example
                // "180260" gives 180 and 260.
                if (SmartPlugUtils.isValidVG005(vg005)) {
                    i.putExtra("low_cut",
                            Integer.parseInt(vg005.substring(0, 3)));
                    i.putExtra("high_cut",
                            Integer.parseInt(vg005.substring(3)));
                } else {
                    SmartPlugUtils.showInvalidToast("VG005", vg005);
                }
                // Only the first two digits of VG301 are passed, as current_limit.
                if (SmartPlugUtils.isValidVG301(vg301)) {
                    i.putExtra("current_limit",
                            Integer.parseInt(vg301.substring(0, 2)));
                } else {
                    SmartPlugUtils.showInvalidToast("VG301", vg301);
                }
                // The screen opens even when validation fails; only the invalid value's extras are
                // left out.
                startActivity(i);
                break;

            case R.id.tvUserManual:
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/assets/user_manual.pdf"));
                // resolveActivity returns null when no installed app handles the view intent, and
                // the toast is shown instead.
                if (urlIntent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(urlIntent);
                } else {
                    Toast.makeText(getContext(), "No application found to open this PDF.", Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.tvTimer1:
                // Tapping the button that is already selected sends the all-zero command; tapping
                // any other sends flag 1 with that hour count in the hour digits.
                onOffTimerClick(selectedOffTimer == null || R.id.tvTimer1 != selectedOffTimer.getId()
                        ? "VG295:10100000" : "VG295:00000000", 1);
                break;
            case R.id.tvTimer2:
                onOffTimerClick(selectedOffTimer == null || R.id.tvTimer2 != selectedOffTimer.getId()
                        ? "VG295:10200000" : "VG295:00000000", 2);
                break;
            case R.id.tvTimer4:
                onOffTimerClick(selectedOffTimer == null || R.id.tvTimer4 != selectedOffTimer.getId()
                        ? "VG295:10400000" : "VG295:00000000", 4);
                break;
            case R.id.tvTimer6:
                onOffTimerClick(selectedOffTimer == null || R.id.tvTimer6 != selectedOffTimer.getId()
                        ? "VG295:10600000" : "VG295:00000000", 6);
                break;

            default:
                if (allowButtonsPublish()) {
                    switch (view.getId()) {
                        case R.id.ivButtonInfo:
                            buttonInfoDialog.show();
                            break;
                        case R.id.ivOnOff:
                            // While holiday mode is active for today, power changes are refused
                            // with an alert.
                            if (activeHolidayMode()) {
                                mAlertHelper.showAlert(null, getActivity().getString(R.string.holiday_fill_tank), getActivity().getString(R.string.ok), false);
                                return;
                            } else {
                                // The tap only vibrates and asks for confirmation; the command is
                                // sent by changePower from the dialog's positive button.
                                vibrateTheDevice();
                                showPowerConfirmation();
                            }
                            break;
                        case R.id.ivDeviceInfo:
                            setDeviceInfoData();
                            // The dialog is built once around llDeviceInfo; later taps only
                            // refresh its text through setDeviceInfoData before it is shown.
                            if (mDeviceInfoDialog == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                        .setView(llDeviceInfo);
                                llDeviceInfo.findViewById(R.id.gotIt)
                                        .setOnClickListener(v -> mDeviceInfoDialog.dismiss());
                                mDeviceInfoDialog = builder.create();
                            }
                            // Prevents a second show call on a dialog that is already open.
                            if (!mDeviceInfoDialog.isShowing()) {
                                mDeviceInfoDialog.show();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * True when trimmed VG302 begins with '1'; it blocks off-timer changes while the loop timer
     * runs.
     */
    private boolean activeLoopTimer() {
        return subscriberResponse != null &&
                subscriberResponse.getVG029() != null &&
                !TextUtils.isEmpty(subscriberResponse.getVG029().getVg302()) &&
                subscriberResponse.getVG029().getVg302().trim().charAt(0) == '1';
    }

    void onOffTimerClick(String command, int hrs) {
        // The off timer and the loop timer exclude each other: with the loop timer active, only an
        // alert is shown.
        if (activeLoopTimer()) {
            mAlertHelper.showAlert(getString(R.string.v_guard_smart),
                    getString(R.string.plug_off_timer_on_alert),
                    getString(R.string.ok),
                    (dialog, which) -> {
                    }, true);
        } else if (allowButtonsPublish()) {
            // substring(6) drops the "VG295:" prefix, so VG029 holds the eight-character value at
            // once and the refresh below shows the new selection before the device replies.
            subscriberResponse.getVG029().setVg295(command.substring(6));
            if (!command.equals("VG295:00000000")) {
                vibrateTheDevice();
                // Remaining seconds start one short of the full duration; for 2 hours that is
                // 7199, and the refresh below lowers it to 7198, shown as 1 Hr 59 Min.
                offRemainingTime = (hrs * 60 * 60) - 1;
            }
            refreshTimerTextViews();
            showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
            // The transport follows the stored mode; when neither WiFi nor BLE mode is set, no
            // command is sent, although the local state and the progress have already changed.
            if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                smartPlugHomeFragment.sendCommandThroughMQTT(command);
            } else if (PumpPref.getInstance(getContext()).isPumpInBleMode()) {
                // The static write flag is set before each BLE set command, here and in
                // changePower.
                SmartPlugHomeFragment.WRITE_FLAG = true;
                smartPlugHomeFragment.sendSetCommandToDevice(4003, command);
            }
        }
    }

    void showPowerConfirmation() {
        // The message reflects the current isPowerOn; the positive action runs changePower only if
        // the fragment is still attached.
        mAlertHelper.showAlert(getString(R.string.v_guard_smart),
                getString(isPowerOn ? R.string.plug_confirm_switch_off : R.string.plug_confirm_switch_on),
                getString(R.string.yes),
                getString(R.string.no),
                (dialog, which) -> {
                    if (!isAdded()) {
                        return;
                    }
                    changePower();
                },
                (dialog, which) -> {

                },
                false);
    }

    /**
     * Only the two power command echoes hide the progress here.
     */
    public void handleMessageDelivery(String data) {
        if (data.equals("VG094:1") || data.equals("VG094:0")) {
            hideProgress();
        }
    }

    void changePower() {
        showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
        // The current state is read again from VG094 instead of trusting the cached flag, so the
        // command is always the inverse of the last recorded state.
        isPowerOn = subscriberResponse.getVG029().getVG094().charAt(0) == '1';
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            smartPlugHomeFragment.sendCommandThroughMQTT(!isPowerOn ? "VG094:1" : "VG094:0");
        } else if (PumpPref.getInstance(getContext()).isPumpInBleMode()) {
            SmartPlugHomeFragment.WRITE_FLAG = true;
            smartPlugHomeFragment.sendSetCommandToDevice(4002, !isPowerOn ? "VG094:1" : "VG094:0");
        }
        // The local record is flipped after sending; for example, VG094 "1" sends "VG094:0",
        // stores "0", and refreshTimerTextViews then disables the timer buttons.
        subscriberResponse.getVG029().setVG094(String.valueOf(isPowerOn ? '0' : '1'));
        isPowerOn = subscriberResponse.getVG029().getVG094().charAt(0) == '1';
        refreshPowerViews();
        refreshTimerTextViews();
    }

    /**
     * Icon, label, label colour and timer icon tint all follow isPowerOn; the timer icon turns
     * grey when the plug is off.
     */
    void refreshPowerViews() {
        ivOnOff.setImageDrawable(ContextCompat.getDrawable(getActivity(),
                isPowerOn ? R.drawable.ic_inverter_power_on : R.drawable.ic_inverter_power_off));
        tvOnOffStatus.setText(getString(isPowerOn ? R.string.on : R.string.off));
        tvOnOffStatus.setTextColor(ContextCompat.getColor(getActivity(),
                isPowerOn ? R.color.color_text_on : R.color.color_text_off));
        ivTimer.setColorFilter(ContextCompat.getColor(getActivity(),
                isPowerOn ? R.color.colorPrimary : R.color.colorGrey), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Resets all four buttons to the grey border and clears the selection before re-deriving it
     * from VG295, so at most one button is ever highlighted.
     */
    void refreshTimerTextViews() {
        offTimerTv1.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.text_round_border_grey));
        offTimerTv2.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.text_round_border_grey));
        offTimerTv4.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.text_round_border_grey));
        offTimerTv6.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.text_round_border_grey));
        // Timer buttons accept taps only while the plug is on.
        offTimerTv1.setEnabled(isPowerOn);
        offTimerTv2.setEnabled(isPowerOn);
        offTimerTv4.setEnabled(isPowerOn);
        offTimerTv6.setEnabled(isPowerOn);
        tvRemainingTime.setText("");
        tvRemainingTime.setVisibility(View.GONE);
        selectedOffTimer = null;
        // A selection is shown only when the plug is on and the VG295 flag is '1'; the dereference
        // requires a VG029 record.
        if (isPowerOn && !TextUtils.isEmpty(subscriberResponse.getVG029().getVg295()) &&
                subscriberResponse.getVG029().getVg295().charAt(0) == '1') {
            // Index 2 holds the single hour digit written by the timer commands; any digit other
            // than 1, 2, 4 or 6 leaves nothing selected.
            switch (subscriberResponse.getVG029().getVg295().charAt(2)) {
                case '1':
                    selectedOffTimer = offTimerTv1;
                    break;
                case '2':
                    selectedOffTimer = offTimerTv2;
                    break;
                case '4':
                    selectedOffTimer = offTimerTv4;
                    break;
                case '6':
                    selectedOffTimer = offTimerTv6;
                    break;
            }
            if (selectedOffTimer != null) {
                selectedOffTimer.getBackground().setTint(
                        ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                // Acts as a one-second tick per refresh and stops at zero.
                offRemainingTime = offRemainingTime > 0 ? offRemainingTime - 1 : offRemainingTime;
                int remainingMins = (offRemainingTime / 60) % 60;
                int remainingHrs = (offRemainingTime / 60) / 60;
                // Zero minutes are shown as 1; for example 45 seconds remaining shows "1 Min".
                if (remainingMins <= 0) {
                    remainingMins = 1;
                }
                // Masking with 0xffffff drops the alpha byte, and %06x pads the result to the six
                // hex digits that the font tag needs.
                String selectedItemColor = "<font color=" + String.format("#%06x", (0xffffff & ContextCompat.getColor(getContext(), R.color.colorPrimary))) + ">";
                String disableItemColor = "<font color=" + String.format("#%06x", (0xffffff & ContextCompat.getColor(getContext(), R.color.color_gray_text_status))) + ">";
                String text = disableItemColor + getString(R.string.remaining_time) + " </font>";
                // The hours part is left out when it is zero.
                text += (remainingHrs > 0) ? selectedItemColor + remainingHrs + " " + "Hr" + " </font>" : "";
                text += selectedItemColor + remainingMins + " " + "Min" + "</font>";
                tvRemainingTime.setText(Html.fromHtml(text));
                tvRemainingTime.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holiday mode locks power only on the day stored in VG273; on any other date, or when the
     * flag is not '1', this returns false.
     */
    private boolean activeHolidayMode() {
        if (subscriberResponse != null &&
                subscriberResponse.getVG029() != null &&
                !TextUtils.isEmpty(subscriberResponse.getVG029().getvG273()) &&
                subscriberResponse.getVG029().getvG273().charAt(0) == '1') {

            return DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_DATE);

        }
        return false;
    }

    /**
     * Each VG029 field is written only when it is non-empty, so an absent value leaves the text
     * from the previous dialog opening.
     */
    private void setDeviceInfoData() {
        tvInfoConnectedTo.setText(smartPlugHomeFragment.mPlug.getName());
        Product product = smartPlugHomeFragment.mProductActions.getProductBySerialNumber(smartPlugHomeFragment.mPlug.getSerialNumber());
        tvInfoModel.setText(product.getModelName());
        if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVG003())) {
            tvInfoSerialNumber.setText(subscriberResponse.getVG029().getVG003());
        }

        // Only a 12-character value is converted: it is parsed as hex and 2 is added, so a value
        // ending in "0A" ends in "0C"; Long.toHexString drops leading zeros, so the result can be
        // shorter than 12 characters.
        if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVG132()) && subscriberResponse.getVG029().getVG132().length() == 12) {
            long hexMAcId = Long.parseLong(subscriberResponse.getVG029().getVG132(), 16) + 2;
            tvInfoMacId.setText(getConverted(Long.toHexString(hexMAcId)));
        }
        if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVG136())) {
            tvInfoSSID.setText(subscriberResponse.getVG029().getVG136());
        }

        if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVg010())) {
            tvInfoFirmwareVersion.setText(subscriberResponse.getVG029().getVg010());
        }

        if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVG012())) {
            tvInfoWiFiFirmwareVersion.setText(subscriberResponse.getVG029().getVG012());
        }

        // The WiFi MAC row shows the raw VG132 value without the +2 offset and becomes visible
        // only when that value exists.
        if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVG132())) {
            rowInfoWiFiMacId.setVisibility(View.VISIBLE);
            tvInfoWiFiMacId.setText(subscriberResponse.getVG029().getVG132());
        }
    }

    private void initButtonInfoDialog() {
        // Items come in title/description pairs; true marks the title of each pair.
        ButtonInfoItem[] buttonInfoItems = {
                new ButtonInfoItem(getString(R.string.energy), true),
                new ButtonInfoItem(getString(R.string.energy_info), false),

                new ButtonInfoItem(getString(R.string.scheduler), true),
                new ButtonInfoItem(getString(R.string.scheduler_info), false),

                new ButtonInfoItem(getString(R.string.text_loop_timer), true),
                new ButtonInfoItem(getString(R.string.loop_timer_info_new), false),

                new ButtonInfoItem(getString(R.string.limit_set), true),
                new ButtonInfoItem(getString(R.string.limit_set_info), false),

                new ButtonInfoItem(getString(R.string.off_timer), true),
                new ButtonInfoItem(getString(R.string.off_timer_info), false)
        };

        buttonInfoDialog = new ButtonInfoDialog(getContext(), buttonInfoItems);
    }

    //Loop Timer
    private void handleTimerStateSelection() {
        // The loop timer cannot be set or cleared while an off timer runs.
        if (activeOffTimer()) {
            mAlertHelper.showAlert(getString(R.string.v_guard_smart),
                    getString(R.string.plug_loop_timer_on_alert),
                    getString(R.string.ok),
                    (dialog, which) -> {
                    }, true);
        } else {
            if (isLoopTimerOn) {
                mAlertHelper.showAlert(getString(R.string.v_guard_smart), getString(R.string.disable_loop_timer), getString(R.string.yes), getString(R.string.no), (dialog, i) -> {
                    // The local flag and label change when the user confirms, before the command
                    // goes out.
                    isLoopTimerOn = false;
                    tvLoopTimer.setText(getString(R.string.text_loop_timer_off));
                    if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                        // In BLE mode the disable command is sent as a "SEND_SET_COMMAND"
                        // broadcast carrying the command id and text, not through the home
                        // fragment's method.
                        Intent intent = new Intent("SEND_SET_COMMAND");
                        intent.putExtra("SET_COMMAND_ID", 4011);
                        // Flag 0 plus the stored remainder; for example a read value "1101300200"
                        // gives "VG302:0101300200".
                        intent.putExtra("SET_COMMAND", "VG302:0" + loopTimerReadTime);
                        getActivity().sendBroadcast(intent);
                    } else if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                        smartPlugHomeFragment.sendCommandThroughMQTT("VG302:0" + loopTimerReadTime);
                    }
                }, (dialog, i) -> dialog.dismiss(), true);
            } else {
                // With no loop timer running, the user first picks a mode, and the settings screen
                // opens with that choice.
                String pickerTitle = getString(R.string.text_choose);
                timerStatePopUpDialog(pickerTitle);
            }
        }
    }

    private boolean activeOffTimer() {
        return subscriberResponse != null &&
                subscriberResponse.getVG029() != null &&
                !TextUtils.isEmpty(subscriberResponse.getVG029().getVg295()) &&
                subscriberResponse.getVG029().getVg295().trim().charAt(0) == '1';
    }

    private void timerStatePopUpDialog(String pickerTitle) {
        View dialogView = getLayoutInflater().inflate(R.layout.item_picker_layout, null);
        TextView tvSelectTime = dialogView.findViewById(R.id.tv_select_time);
        RecyclerView rvList = dialogView.findViewById(R.id.rvList);
        TextView btnOk = dialogView.findViewById(R.id.btn_ok);
        TextView btnCancel = dialogView.findViewById(R.id.btn_cancel);
        // Clears the previous pick so that OK requires a fresh choice each time the picker opens.
        timerValuePickerAdapter.selectedItem = -1;
        rvList.setLayoutManager(new LinearLayoutManager(requireActivity()));
        rvList.setAdapter(timerValuePickerAdapter);
        tvSelectTime.setText(pickerTitle);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity());
        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setCancelable(false);
        // The dialog is stored in the inherited field so the OK and Cancel handlers below can
        // dismiss it.
        alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();

        btnOk.setOnClickListener(view -> {
            // Taps are ignored while the fragment is not visible.
            if (isVisible()) {
                // -1 means nothing is picked; an alert asks the user to choose.
                if (timerValuePickerAdapter.selectedItem > -1) {
                    Intent intent = new Intent(getActivity(), PlugLoopTimerActivity.class);
                    intent.putExtra("loop_timer_method", selectedTimerStateValue);
                    startActivity(intent);
                    alertDialog.dismiss();
                } else {
                    mAlertHelper.showAlert("", getString(R.string.text_null_choose), requireActivity().getString(R.string.ok), false);
                }
            }
        });

        btnCancel.setOnClickListener(view -> {
            if (isVisible()) alertDialog.dismiss();
        });

        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * data is trimmed VG302: index 0 is the on/off flag, index 1 the repeat flag, then the off
     * time HHmm at indices 2–5 and the on time HHmm at 6–9.
     */
    private void handleLoopTimerData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        isLoopTimerOn = data.charAt(0) == '1';
        if (isLoopTimerOn) {
            tvLoopTimer.setText(getString(R.string.text_loop_timer_on));

            // The offsets below are applied to the untrimmed VG302 value read again from the
            // record, not to the trimmed data argument.
            String loopTimerData = subscriberResponse.getVG029().getVg302();
            int currentPowerState = subscriberResponse.getVG029().getVG094().charAt(0) == '1' ? 1 : 0;
            isTimerRepeatMode = loopTimerData.charAt(1) == '1';
            String offHrs = loopTimerData.substring(2, 4);
            String offMin = loopTimerData.substring(4, 6);
            String onHrs = loopTimerData.substring(6, 8);
            String onMin = loopTimerData.substring(8, 10);
            String text = "";

            // In repeat mode only the current phase is described: with the plug on the off
            // duration is used, with it off the on duration; a zero duration leaves the text
            // empty.
            if (isTimerRepeatMode) {
                if (currentPowerState != 0) {
                    if (Integer.parseInt(offHrs) > 0 || Integer.parseInt(offMin) > 0) {
                        text = getString(R.string.plug_loop_timer_repeat, getString(R.string.caps_off), offHrs, offMin);
                    }
                } else {
                    if (Integer.parseInt(onHrs) > 0 || Integer.parseInt(onMin) > 0) {
                        text = getString(R.string.plug_loop_timer_repeat, getString(R.string.caps_on), onHrs, onMin);
                    }
                }
            } else {
                // Without repeat, both durations are formatted and joined with their ON and OFF
                // labels.
                String offLoopTime = getFormattedLoopTime(Integer.parseInt(offHrs), Integer.parseInt(offMin));
                text = offLoopTime + getString(R.string.caps_on);

                String onLoopTime = getFormattedLoopTime(Integer.parseInt(onHrs), Integer.parseInt(onMin));
                text += onLoopTime + getString(R.string.caps_off);
            }

        } else {
            tvLoopTimer.setText(getString(R.string.text_loop_timer_off));
        }

        // The remainder is saved whether the timer is on or off, so a later disable command reuses
        // the last known settings.
        if (data.length() > 1) {
            // Keep everything after the on/off flag
            loopTimerReadTime = data.substring(1);
            Log.d("loopTimerReadTime", data.substring(1));
        }
    }
}
