/*
 * Edits the first heating schedule of a water heater: a ready time, an end time, a target
 * temperature, an on/off switch and a seven-day selection. Values are read from and sent to a
 * server over HTTP when mVerano reports an internet connection. Otherwise they go to the heater
 * through TransferData, once the parent container reports a Wi-Fi connection. Each successful read
 * or send is copied into the shared mVerano object and saved through mVeranoActions, and the views
 * are then refreshed from it, so mVerano is the state every path reads and writes. Saving follows
 * a fixed order: field validation, an optional heating-time warning, a time-gap and overlap check,
 * then the send for the current transport.
 */
package com.lorriro.ui.verano;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.CommandProcessor;
import com.lorriro.product.verano.TransferData;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.product.verano.VeranoNotificationAction;
import com.lorriro.product.verano.VeranoUtil;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;
import com.lorriro.view.SwitchView;
import com.lorriro.view.TextInputLayout;
import com.lorriro.view.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks and switch changes; mVerano, mVeranoActions, mAlertHelper,
 * mRequestHelper, progressHUD and the init helpers are not declared here, so they come from the
 * BaseFragment hierarchy.
 */
public class SetSchedule1Fragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Sent as the last element of the array built by generateScheduleTimeData.
     */
    public static int SCHEDULE_1_TAG;

    private TextView mSet, mErrorWeekDays;
    private EditText mReadyTime, mEndTime, mTemperature;
    private TextInputLayout mReadyTimeLayout, mEndTimeLayout, mTemperatureLayout;
    private SwitchView mScheduleStatus;
    private LinearLayout mWeekContainer;

    /**
     * Seven characters, '1' for a selected day and '0' otherwise, indexed 0 to 6 in the order of
     * the week_days string array; validation treats "0000000" as no day chosen.
     */
    private String weekDaysString;
    /**
     * Ready hour (0-23) and minute, filled by generateScheduleTimeData or by the picker seeding in
     * onReadyTimeClick; after a successful send they are passed to registerAlarmForSchedule.
     */
    private int mReadyHour, mReadyMinute;
    /**
     * End hour (0-23) and minute, filled by generateScheduleTimeData or onEndTimeClick and used to
     * seed the end-time picker.
     */
    private int mEndHour, mEndMinute;
    /**
     * Whole degrees; 30 matches index 0 of the temperature wheel, so a fresh screen opens the
     * picker on its first item.
     */
    private int mSelectedTemperature = 30;

    /**
     * Set once a connect prompt has been shown so that further connection failures don't stack
     * prompts; only the delayed task in canShowConnectToHeaterPrompt clears it.
     */
    private boolean mIsConnecting = false;

    /**
     * An empty bundle is attached; the screen takes its state from mVerano instead.
     */
    public static SetSchedule1Fragment newInstance() {

        Bundle args = new Bundle();

        SetSchedule1Fragment fragment = new SetSchedule1Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: initComponents must run before initListeners and before any method that
        // touches the views, initCurrentStatus reads mVerano after initVerano, and
        // initCurrentStatus sets weekDaysString before initWeekDays indexes it.
        initSharedPreference();
        initHelpers();
        initActions();
        initComponents(view);
        initListeners();
        initVerano();
        initCurrentStatus();
        initWeekDays();

        // With an internet link the server copy is fetched at once; otherwise reads wait until the
        // parent container reports a Wi-Fi connection.
        if (mVerano.isConnectInternet()) readScheduleInternet();
        else initWifiReceiver();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Rebuilds the views from mVerano each time this page becomes visible, skipping the work
        // while no activity is attached.
        if (getActivity() != null) {
            if (visible) {
                initVerano();
                initCurrentStatus();
                initWeekDays();
            }
        }
    }

    /**
     * Registers with the parent fragment, which must be a SetScheduleFragmentContainer or the cast
     * throws ClassCastException. A successful connection closes any connect prompt and calls
     * initSocket on a fresh TransferData. Then, 300 ms later on the calling thread's looper, it
     * issues the schedule read and the week-day read.
     */
    private void initWifiReceiver() {
        ((SetScheduleFragmentContainer) getParentFragment()).addNetworkStateChanged(new NetworkStateChanged() {
            @Override
            public void onConnected(Context context, NetworkInfo networkInfo) {
                onConnectedActions();

                TransferData transferData = new TransferData();
                transferData.initSocket(getActivity(), null);

                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    readScheduleWIFI();
                    readWeekDaysWIFI();
                }, 300);
            }

            @Override
            public void onConnectedToDifferentNetwork() {
                canShowConnectToHeaterPrompt();
            }

            @Override
            public void onConnectionError() {
                canShowConnectToHeaterPrompt();
            }
        });
    }

    /**
     * Dismisses the inherited connection alert only if it exists and is on screen; nothing else is
     * reset.
     */
    private void onConnectedActions() {
        if (mConnectionAlert != null && mConnectionAlert.getAlertDialog() != null) {
            if (mConnectionAlert.getAlertDialog().isShowing()) {
                mConnectionAlert.getAlertDialog().dismiss();
            }
        }
    }

    /**
     * Example: two failures in a row show the prompt once, and the second one schedules a reset
     * 2000 ms later; a failure after that reset shows the prompt again. The flag is cleared only
     * on a call that finds it already set.
     */
    private void canShowConnectToHeaterPrompt() {
        // avoid showing the connect prompt repeatedly
        if (!mIsConnecting) {
            connectToWaterHeaterPrompt(false);
            mIsConnecting = true;
        } else {

            Handler h = new Handler();
            h.postDelayed(() -> {
                mIsConnecting = false;
            }, 2000);
        }
    }

    /**
     * Fetches the schedule string from the heater and copies it into mVerano. Unlike the send
     * paths, this HUD can be cancelled by the user.
     */
    private void readScheduleWIFI() {
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_fetching_schedule))
                .setDimAmount(0.5f)
                .show();

        TransferData transferData = new TransferData();
        transferData.getSchedule(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                // Drops replies that arrive after the fragment has left its activity, since
                // getString throws IllegalStateException when detached.
                if (!isAdded() || getActivity() == null) return;

                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }

                // The reply must have at least 13 characters: the one at index 12 is tested
                // against four VeranoConstants values for the four status flags.
                // formatScheduleResponse must give at least three fields (ready time, end time,
                // temperature), and the third must be a plain integer for parseInt.
                char ch = response.charAt(12);
                String[] scheduleData = VeranoUtil.formatScheduleResponse(response);

                mVerano.setSchedule1Status(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_SCHEDULE_ONE_STATUS));
                mVerano.setSchedule2Status(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_SCHEDULE_TWO_STATUS));
                mVerano.setStandByStatus(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_STAND_BY));
                mVerano.setManualModeStatus(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_MANUAL_MODE));
                mVerano.setCurrentSchedule(response);
                mVerano.setSchedule1ReadyTime(scheduleData[0]);
                mVerano.setSchedule1EndTime(scheduleData[1]);

                mSelectedTemperature = Integer.parseInt(scheduleData[2]);
                mVerano.setSchedule1Temperature(String.valueOf(mSelectedTemperature));

                // This reply carries no week days, so the weekDaysString already held is stored;
                // readWeekDaysWIFI overwrites it when its own reply arrives.
                mVerano.setSchedule1WeekDays(weekDaysString);
                mVeranoActions.updateVerano(mVerano);

                // Refreshes the time, temperature and switch views from the saved object;
                // readWeekDaysWIFI rebuilds the day cells separately.
                initVerano();
                initCurrentStatus();
            }

            @Override
            public void onErrorResponse(String message) {
                if (!isAdded() || getActivity() == null) return;

                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
            }
        });
    }

    /**
     * Keeps the first seven characters of the heater's day reply, so a reply shorter than seven
     * throws StringIndexOutOfBoundsException; errors leave the current selection unchanged.
     */
    private void readWeekDaysWIFI() {
        TransferData transferData = new TransferData();
        transferData.getScheduleWeekDays(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                weekDaysString = response.substring(0, 7);
                mVerano.setSchedule1WeekDays(weekDaysString);
                mVeranoActions.updateVerano(mVerano);
                initWeekDays();
            }

            @Override
            public void onErrorResponse(String message) {

            }
        });
    }

    /**
     * Posts the user id with the access and device tokens in headers, and passes the refresh token
     * to simpleJsonAuthRequest separately. An exception while building or sending the request is
     * printed and nothing else happens.
     */
    private void readScheduleInternet() {
        try {
            JSONObject data = new JSONObject();
            data.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_fetching_schedule))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?getVeranoSettings", refreshToken, headers, data, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {

                    // A reply arriving after the fragment is detached is ignored, HUD included.
                    if (!isAdded()) return;

                    if (progressHUD != null && progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();

                    try {
                        JSONObject vObj = response.getJSONObject("verano_settings");

                        // Without schedule_setting only the no-data alert is shown. weekly_setting
                        // is read only inside this branch; if it is absent, getString throws
                        // JSONException, which the catch prints, leaving the views as they were.
                        if (vObj.has("schedule_setting")) {

                            // Maps '#' to '0' and '$' to '1'; the '$' is escaped because
                            // replaceAll takes a regular expression in which '$' is an end anchor.
                            // Example: "#$#$####" becomes "01010000".
                            String weeklySetting = vObj.getString("weekly_setting").replaceAll("#", "0");
                            weeklySetting = weeklySetting.replaceAll("\\$", "1");

                            // lastUpdatedTime is written after each successful server send in this
                            // class, or 0 is passed if it was never stored. Only when
                            // Util.checkTime accepts it with the current time are the server
                            // values copied; otherwise the views are refreshed from what mVerano
                            // already holds.
                            boolean allOk = Util.checkTime(getSharedPreferences().getLong("lastUpdatedTime", 0), System.currentTimeMillis());

                            if (allOk) {

                                // Skips the first character and keeps the next seven, e.g.
                                // "01010000" gives "1010000".
                                weekDaysString = weeklySetting.substring(1, 8);

                                // Same length and field rules as the Wi-Fi read: index 12 must
                                // exist and the third formatted field must parse as an integer.
                                char ch = vObj.getString("schedule_setting").charAt(12);
                                String[] scheduleData = VeranoUtil.formatScheduleResponse(vObj.getString("schedule_setting"));

                                mVerano.setSchedule1Status(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_SCHEDULE_ONE_STATUS));
                                mVerano.setSchedule2Status(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_SCHEDULE_TWO_STATUS));
                                mVerano.setStandByStatus(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_STAND_BY));
                                mVerano.setManualModeStatus(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_MANUAL_MODE));
                                mVerano.setCurrentSchedule(vObj.getString("schedule_setting"));
                                mVerano.setSchedule1ReadyTime(scheduleData[0]);
                                mVerano.setSchedule1EndTime(scheduleData[1]);

                                mSelectedTemperature = Integer.parseInt(scheduleData[2]);
                                mVerano.setSchedule1Temperature(String.valueOf(mSelectedTemperature));

                                mVerano.setSchedule1WeekDays(weekDaysString);
                                mVeranoActions.updateVerano(mVerano);
                            }
                            initVerano();
                            initCurrentStatus();
                            initWeekDays();
                        } else {
                            mAlertHelper.showAlert(getString(R.string.error_no_data), getString(R.string.ok), false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded()) return;

                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    Util.handleResponse(getActivity(), error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initComponents(View view) {
        mSet = view.findViewById(R.id.set);
        mReadyTime = view.findViewById(R.id.readyTime);
        mReadyTimeLayout = view.findViewById(R.id.readyTimeLayout);
        mEndTime = view.findViewById(R.id.endTime);
        mEndTimeLayout = view.findViewById(R.id.endTimeLayout);
        mTemperature = view.findViewById(R.id.temperature);
        mTemperatureLayout = view.findViewById(R.id.temperatureLayout);
        mWeekContainer = view.findViewById(R.id.weekContainer);
        mErrorWeekDays = view.findViewById(R.id.errorWeekDays);
        mScheduleStatus = view.findViewById(R.id.switchView);
    }

    /**
     * The day cells get their own click lambdas in initWeekDays, so only these five views route to
     * onClick and onCheckedChanged.
     */
    private void initListeners() {
        mSet.setOnClickListener(this);
        mScheduleStatus.setOnCheckedChangeListener(this);
        mReadyTime.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
        mTemperature.setOnClickListener(this);
    }

    /**
     * The switch is clickable only when neither stand-by nor manual mode is on. Field texts are
     * replaced only when a ready time is stored; otherwise the placeholders stay, which
     * validateFields looks for.
     */
    private void initCurrentStatus() {
        mScheduleStatus.setClickable(!mVerano.isStandByStatus() && !mVerano.isManualModeStatus());
        mScheduleStatus.setChecked(mVerano.isSchedule1Status());

        if (mVerano.getSchedule1ReadyTime() != null) {
            mReadyTime.setText(mVerano.getSchedule1ReadyTime());
            mEndTime.setText(mVerano.getSchedule1EndTime());
            mTemperature.setText(String.format(getString(R.string.current_temperature_value), mVerano.getSchedule1Temperature()));
            // Parsing as float before the cast accepts both "45" and "45.0", giving 45 either way;
            // the end time and temperature are assumed non-null whenever a ready time is.
            mSelectedTemperature = (int) Float.parseFloat(mVerano.getSchedule1Temperature());
        }

        // Falls back to seven '0' characters so initWeekDays can always index 0 to 6.
        weekDaysString = mVerano.getSchedule1WeekDays() != null ? mVerano.getSchedule1WeekDays() : "0000000";
    }

    /**
     * Rebuilds the seven day cells from weekDaysString; the week_days array must hold at least
     * seven names. Each cell's view id is its index, which the click lambda uses both for the map
     * entry and for the character to change. The map lives only for this build, so a rebuild
     * starts again from weekDaysString.
     */
    private void initWeekDays() {

        if (!isAdded()) return;

        mWeekContainer.removeAllViews();
        final String[] weekDays = getResources().getStringArray(R.array.week_days);
        final Map<Integer, Boolean> selectedWeekDays = new HashMap<>();

        for (int i = 0; i < 7; i++) {

            selectedWeekDays.put(i, weekDaysString.charAt(i) == '1');

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1f);

            // Inflated without a parent, so the weighted params are set by hand; a weight of 1 on
            // every cell shares the container's space equally among the seven.
            View v = getActivity().getLayoutInflater().inflate(R.layout.layout_week_day, null);
            final TextView textView = v.findViewById(R.id.textView);
            final ImageView selectedIcon = v.findViewById(R.id.selected);

            v.setLayoutParams(param);
            textView.setText(weekDays[i]);
            v.setId(i);
            mWeekContainer.addView(v);

            updateWeekDays(selectedWeekDays.get(i), textView, selectedIcon);

            // A tap hides the week-day error, flips the cell's entry in the map and passes '1' or
            // '0' with the index to Util.replaceChar, so weekDaysString stays in step with the
            // cells.
            v.setOnClickListener(view -> {
                mErrorWeekDays.setVisibility(View.INVISIBLE);
                int id = view.getId();
                boolean isChecked = !selectedWeekDays.get(id);
                updateWeekDays(isChecked, textView, selectedIcon);
                selectedWeekDays.put(id, isChecked);
                weekDaysString = Util.replaceChar(weekDaysString, (isChecked) ? '1' : '0', id);
            });
        }
    }

    /**
     * Selected days get colour 0, which is fully transparent in Android's ARGB ints, with white
     * text and the selected icon shown; unselected days get a white background, primary-coloured
     * text and no icon.
     */
    private void updateWeekDays(boolean isChecked, TextView textView, ImageView selectedIcon) {

        textView.setBackgroundColor(isChecked ? 0 : Color.WHITE);
        textView.setTextColor(isChecked ? Color.WHITE : ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        selectedIcon.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.readyTime:
                onReadyTimeClick();
                break;
            case R.id.endTime:
                onEndTimeClick();
                break;
            case R.id.temperature:
                showTemperaturePicker();
                break;
            // Saving is blocked in stand-by. In manual mode the user is offered to switch it off
            // through the parent container; afterwards only the switch is refreshed, and set has
            // to be pressed again to save.
            case R.id.set:
                if (mVerano.isStandByStatus()) {
                    mAlertHelper.showAlert(getString(R.string.error_stand_by_off), getString(R.string.ok), false);
                } else if (mVerano.isManualModeStatus()) {
                    mAlertHelper.showAlert(null,
                            getString(R.string.error_manual_mode_status_off),
                            getString(R.string.yes),
                            getString(R.string.cancel),
                            (dialog, which) -> {
                                ((SetScheduleFragmentContainer) getParentFragment()).setManualModeStatus(false, new SetScheduleFragmentContainer.ManualModeStatus() {
                                    @Override
                                    public void onUpdated() {
                                        initVerano();
                                        mScheduleStatus.setClickable(!mVerano.isStandByStatus() && !mVerano.isManualModeStatus());
                                        mScheduleStatus.setChecked(mVerano.isSchedule1Status());
                                    }

                                    @Override
                                    public void onUpdateFailed() {

                                    }
                                });
                            },
                            (dialog, which) -> {
                            },
                            false);
                } else {
                    if (validateFields()) {
                        // Fields are validated before the enabled state, so a disabled schedule
                        // with valid fields gets the status alert.
                        if (!mVerano.isSchedule1Status()) {
                            mAlertHelper.showAlert(getString(R.string.error_schedule_status), getString(R.string.ok), false);
                        } else {
                            showScheduleTimeRequiredDialog();
                        }
                    }
                }
                break;
        }
        // Runs after every branch, for every clicked view.
        disableView(v, 300);
    }

    /**
     * Stops at the first unmet field, in the order ready time, end time, temperature, week days,
     * and marks only that one. Unset fields are detected by comparing their text with the
     * placeholder strings, so a real value must never display as a placeholder.
     */
    private boolean validateFields() {
        if (mReadyTime.getText().toString().equals(getString(R.string.select_time))) {
            mReadyTimeLayout.setError(getString(R.string.error_select_time));
        } else if (mEndTime.getText().toString().equals(getString(R.string.select_time))) {
            mEndTimeLayout.setError(getString(R.string.error_select_time));
        } else if (mTemperature.getText().toString().equals(getString(R.string.selected_default_temperature_value))) {
            mTemperatureLayout.setError(getString(R.string.error_select_temperature));
        } else if (weekDaysString.equals("0000000")) {
            mErrorWeekDays.setVisibility(View.VISIBLE);
            Util.shakeView(mErrorWeekDays);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Warns when the ready time is too close to now for the heater to reach the chosen
     * temperature; from the warning or directly, the flow continues to validateScheduleTime(true).
     * The warning is considered only when VeranoUtil.checkWeekDay accepts weekDaysString.
     */
    private void showScheduleTimeRequiredDialog() {

        if (VeranoUtil.checkWeekDay(weekDaysString)) {

            // Example: a difference of 12 gives 12 + 5 - 2 = 15 minutes, or 900000 ms. The cast
            // applies to the whole bracketed float expression before the multiplication.
            float temperatureDifference = mSelectedTemperature - VeranoConstants.CURRENT_TEMPERATURE_VALUE;
            // heating time in minutes: the temperature rise raised to the next multiple of 5
            long minTimeRequired = (long) (temperatureDifference + 5.0f - temperatureDifference % 5.0f) * 60L * 1000L;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // The current time is passed as hour and minute only, so seconds are dropped. It then
            // goes through the same VeranoUtil.formatDate as the ready time so that the two values
            // can be subtracted.
            long currentTime = VeranoUtil.formatDate(Util.formattedTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))).getTime();
            long scheduleReadyTime = VeranoUtil.formatDate(mReadyTime.getText().toString()).getTime();

            // Warns only when the ready time is still ahead and the gap is shorter than required.
            // Example: now 7:00 AM, ready at 7:10 AM, 15 minutes required: 900000 > 600000, so the
            // alert shows 15 (900000 / 60000). A ready time earlier than now skips the warning.
            if (minTimeRequired > scheduleReadyTime - currentTime && scheduleReadyTime > currentTime) {
                mAlertHelper.showAlert(
                        null,
                        getString(R.string.info_set_temperature, String.valueOf(minTimeRequired / 60000)),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        (dialog12, which) -> validateScheduleTime(true),
                        (dialog1, which) -> dialog1.dismiss(),
                        true);
            } else {
                validateScheduleTime(true);
            }
        } else {
            validateScheduleTime(true);
        }
    }

    /**
     * With update false, only the checks and their alerts run, as when the switch is turned on;
     * with true, a passing check also sends the schedule. Returns true only when the gap is at
     * least five minutes and there is no overlap. Overlap with schedule 2 is tested only while
     * schedule 2 is enabled; a result of 1 or 2 picks the alert, and any other non-zero value
     * fails silently.
     */
    private boolean validateScheduleTime(boolean update) {

        if (checkTimeDifference(mReadyTime.getText().toString(), mEndTime.getText().toString())) {

            String schedule2ReadyTime = mVerano.getSchedule2ReadyTime();
            String schedule2EndTime = mVerano.getSchedule2EndTime();
            String scheduleName = getString(R.string.schedule_2);

            int overLap = 0;

            if (mVerano.isSchedule2Status()) {
                overLap = VeranoUtil.checkOverlap(
                        mReadyTime.getText().toString(),
                        mEndTime.getText().toString(), schedule2ReadyTime, schedule2EndTime);
            }

            if (overLap == 0) {

                if (update) {
                    if (mVerano.isConnectInternet()) {
                        // generateScheduleTimeData, evaluated as an argument below, also sets
                        // mReadyHour and mReadyMinute, which the success handler later uses for
                        // the alarm.
                        String[] weekDays = generateSelectedSchedule();
                        String selectWeekDays = CommandProcessor.generateWeekDaysCommand(weekDays[0], weekDays[1]);
                        setScheduleInternet(
                                CommandProcessor.generateSetScheduleCommand(mVerano.getCurrentSchedule(), generateScheduleTimeData()),
                                selectWeekDays);
                    } else {
                        setScheduleWiFi();
                    }
                }
                return true;

            } else if (overLap == 1) {
                mAlertHelper.showAlert(
                        String.format(getString(R.string.error_time_overlap), scheduleName),
                        getString(R.string.ok), false);
            } else if (overLap == 2) {
                mAlertHelper.showAlert(
                        getString(R.string.error_time_difference_overlap),
                        getString(R.string.ok), false);
            }
        } else {
            mAlertHelper.showAlert(getString(R.string.error_time_difference), getString(R.string.ok), false);
        }
        return false;
    }

    /**
     * Two-step send: the time data first, then, only after it succeeds, the week days. The HUD
     * stays up across both steps and setWeekDaysWiFi dismisses it. generateScheduleTimeData runs
     * while the call is built, which refreshes mReadyHour and mReadyMinute before the success
     * handler registers the alarm with them.
     */
    private void setScheduleWiFi() {
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_updating))
                .setDimAmount(0.5f)
                .show();

        try {
            TransferData transferData = new TransferData();
            transferData.setSchedule(
                    getActivity(),
                    mVerano.getCurrentSchedule(),
                    generateScheduleTimeData(),
                    new TransferData.OnResponseListener() {
                        @Override
                        public void onSuccessResponse(String response) {

                            VeranoUtil.registerAlarmForSchedule(getActivity(), mVerano.getSerialNumber(), VeranoNotificationAction.SCHEDULE_1, 0, mReadyHour, mReadyMinute);

                            mVerano.setSchedule1ReadyTime(mReadyTime.getText().toString());
                            mVerano.setSchedule1EndTime(mEndTime.getText().toString());
                            mVerano.setSchedule1Temperature(String.valueOf(mSelectedTemperature));

                            // Built from the stored current schedule and the same time data, then
                            // saved as the new current schedule, so later commands start from it.
                            String setSchedule1 = CommandProcessor.generateSetScheduleCommand(mVerano.getCurrentSchedule(), generateScheduleTimeData());
                            mVerano.setSchedule1WeekDays(weekDaysString);
                            mVerano.setCurrentSchedule(setSchedule1);
                            mVeranoActions.updateVerano(mVerano);

                            setWeekDaysWiFi();
                        }

                        @Override
                        public void onErrorResponse(String message) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            mAlertHelper.showAlert(message, getString(R.string.ok), false);
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Sends both schedules' day strings together. The success dialog, which can jump to the home
     * menu, appears only if the HUD was still showing.
     */
    private void setWeekDaysWiFi() {
        String[] weekDays = generateSelectedSchedule();
        TransferData transferData = new TransferData();
        transferData.setScheduleWeekDays(getActivity(), weekDays[0], weekDays[1], new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {

                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                    mAlertHelper.showAlert(null,
                            getString(R.string.info_schedule_success),
                            getString(R.string.home),
                            getString(R.string.cancel),
                            (dialog12, which) -> ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_verano_home, true),
                            (dialog1, which) -> dialog1.dismiss(),
                            false);
                }
            }

            @Override
            public void onErrorResponse(String message) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                mAlertHelper.showAlert(message, getString(R.string.ok), false);
            }
        });
    }

    /**
     * Posts the week-day and schedule commands in one request. On success it stores the sent
     * schedule command and registers the alarm with the hour and minute set by
     * generateScheduleTimeData in validateScheduleTime. It then saves the edited fields and
     * records lastUpdatedTime, which readScheduleInternet checks later.
     */
    private void setScheduleInternet(String setSchedule, String setWeekDays) {
        try {
            JSONObject data = new JSONObject();
            data.put("weekly_setting", setWeekDays);
            data.put("schedule_setting", setSchedule);
            data.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_updating))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?updateSettingsFromMobile", refreshToken, headers, data, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!isAdded() || getActivity() == null) return;
                    mVerano.setCurrentSchedule(setSchedule);
                    mVeranoActions.updateVerano(mVerano);

                    VeranoUtil.registerAlarmForSchedule(getActivity(), mVerano.getSerialNumber(), VeranoNotificationAction.SCHEDULE_1, 0, mReadyHour, mReadyMinute);

                    mVerano.setSchedule1ReadyTime(mReadyTime.getText().toString());
                    mVerano.setSchedule1EndTime(mEndTime.getText().toString());
                    mVerano.setSchedule1Temperature(String.valueOf(mSelectedTemperature));
                    mVerano.setSchedule1WeekDays(weekDaysString);
                    mVeranoActions.updateVerano(mVerano);

                    // As on the Wi-Fi path, the success dialog appears only when the HUD was still
                    // up.
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                        mAlertHelper.showAlert(null,
                                getString(R.string.info_schedule_sent),
                                getString(R.string.home),
                                getString(R.string.cancel),
                                (dialog12, which) -> ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_verano_home, true),
                                (dialog1, which) -> dialog1.dismiss(),
                                false);
                    }
                    getSharedPreferencesEditor().putLong("lastUpdatedTime", System.currentTimeMillis()).apply();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    Util.handleResponse(getActivity(), error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs schedule 1's days with schedule 2's stored days, defaulting to seven '0' characters,
     * because the week-day command takes both.
     */
    private String[] generateSelectedSchedule() {
        String[] weekDays = new String[2];
        String schedule2WeekDays = mVerano.getSchedule2WeekDays() != null ? mVerano.getSchedule2WeekDays() : "0000000";

        weekDays[0] = weekDaysString;
        weekDays[1] = schedule2WeekDays;

        return weekDays;
    }

    /**
     * Parses the two h:mm a texts with the default locale and re-reads them as 24-hour parts; e.g.
     * "7:05 PM" gives hour 19 and minute 5. As a side effect it sets all four hour and minute
     * fields. It returns ready hour, ready minute, end hour, end minute, temperature and
     * SCHEDULE_1_TAG, in that order. On any parse failure it returns null, and fields set before
     * the failure keep their new values.
     */
    private String[] generateScheduleTimeData() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            Date date = sdf.parse(mReadyTime.getText().toString());

            sdf = new SimpleDateFormat("HH");
            mReadyHour = Integer.parseInt(sdf.format(date));

            sdf = new SimpleDateFormat("mm");
            mReadyMinute = Integer.parseInt(sdf.format(date));

            sdf = new SimpleDateFormat("h:mm a");
            date = sdf.parse(mEndTime.getText().toString());

            sdf = new SimpleDateFormat("HH");
            mEndHour = Integer.parseInt(sdf.format(date));

            sdf = new SimpleDateFormat("mm");
            mEndMinute = Integer.parseInt(sdf.format(date));

            return new String[]{
                    String.valueOf(mReadyHour),
                    String.valueOf(mReadyMinute),
                    String.valueOf(mEndHour),
                    String.valueOf(mEndMinute),
                    String.valueOf(mSelectedTemperature),
                    String.valueOf(SCHEDULE_1_TAG)};
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Seeds the picker with the current ready time, or with the clock time while the field shows
     * the placeholder; if parsing fails, the previous field values are used. The picked time only
     * changes the text; the hour and minute fields are refreshed from it later by
     * generateScheduleTimeData.
     */
    private void onReadyTimeClick() {
        try {
            if (!mReadyTime.getText().toString().equals(getString(R.string.select_time))) {

                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
                Date date = sdf.parse(mReadyTime.getText().toString());

                sdf = new SimpleDateFormat("HH");
                mReadyHour = Integer.parseInt(sdf.format(date));

                sdf = new SimpleDateFormat("mm");
                mReadyMinute = Integer.parseInt(sdf.format(date));

            } else {
                Calendar calendar = Calendar.getInstance();
                mReadyHour = calendar.get(Calendar.HOUR_OF_DAY);
                mReadyMinute = calendar.get(Calendar.MINUTE);
            }
        } catch (Exception e) {
        }

        TimePickerFragment timePicker = TimePickerFragment.newInstance(
                (timePicker1, selectedHour, selectedMinute) -> mReadyTime.setText(Util.formattedTime(selectedHour, selectedMinute)),
                mReadyHour, mReadyMinute);

        timePicker.show(getActivity().getSupportFragmentManager(), "timePicker");
    }

    /**
     * Seeds the picker from the end time, else from the ready time so that it starts near it, else
     * from the clock.
     */
    private void onEndTimeClick() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            Date date;
            if (!mEndTime.getText().toString().equals(getString(R.string.select_time))) {
                date = sdf.parse(mEndTime.getText().toString());
                sdf = new SimpleDateFormat("HH");
                mEndHour = Integer.parseInt(sdf.format(date));

                sdf = new SimpleDateFormat("mm");
                mEndMinute = Integer.parseInt(sdf.format(date));

            } else if (!mReadyTime.getText().toString().equals(getString(R.string.select_time))) {

                date = sdf
                        .parse(mReadyTime.getText().toString());
                sdf = new SimpleDateFormat("HH");
                mEndHour = Integer.parseInt(sdf.format(date));
                sdf = new SimpleDateFormat("mm");
                mEndMinute = Integer.parseInt(sdf.format(date));

            } else {
                Calendar calendar = Calendar.getInstance();
                mEndHour = calendar.get(Calendar.HOUR_OF_DAY);
                mEndMinute = calendar.get(Calendar.MINUTE);
            }
        } catch (Exception e) {
        }

        TimePickerFragment timePicker = TimePickerFragment.newInstance(
                (timePicker1, selectedHour, selectedMinute) -> mEndTime.setText(
                        Util.formattedTime(selectedHour, selectedMinute)), mEndHour, mEndMinute);

        timePicker.show(getActivity().getSupportFragmentManager(), "timePicker");
    }

    private void showTemperaturePicker() {
        // temperatures 30 to 75
        String[] items = new String[46];
        for (int i = 0; i <= 45; i++) {
            items[i] = String.valueOf(i + 30);
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_wheel_view, null);
        WheelView wheelView = view.findViewById(R.id.wheelView);
        wheelView.setOffset(1);
        wheelView.setItems(Arrays.asList(items));
        // The index is the temperature minus 30, so 45 selects index 15; only values from 30 to 75
        // map to an item in the list.
        wheelView.setSelection(mSelectedTemperature - 30);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            // The integer is kept for commands, while the text shows the float form, e.g. "45.0",
            // inside selected_temperature_value.
            mSelectedTemperature = Integer.parseInt(wheelView.getSelectedItem());
            mTemperature.setText(String.format(getString(R.string.selected_temperature_value),
                    String.valueOf(Float.parseFloat(wheelView.getSelectedItem()))));
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.setCancelable(true).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed filters out changes made by code, such as setChecked in initCurrentStatus, so
        // only a user's touch sends a command. Turning the switch on while schedule 2 is enabled
        // first runs validateScheduleTime(false). If that fails, the switch goes back off without
        // calling this listener again.
        if (buttonView.getId() == R.id.switchView && buttonView.isPressed()) {

            if (isChecked && mVerano.isSchedule2Status() && !validateScheduleTime(false)) {
                mScheduleStatus.setCheckedWithoutCallingListener(false, this);
            } else {
                if (mVerano.isConnectInternet()) {
                    String schedule1 = CommandProcessor.generateSchedule1StatusCommand(mVerano.getCurrentSchedule());
                    setScheduleStatusInternet(isChecked, schedule1);
                } else {
                    setScheduleStatusWIFI(isChecked);
                }
            }
        }
    }

    /**
     * On success the command becomes the current schedule, the status is stored and
     * lastUpdatedTime is recorded; switching off also cancels notification 100. On failure the
     * switch returns to its previous state without re-entering onCheckedChanged.
     */
    private void setScheduleStatusInternet(boolean isChecked, String schedule) {
        try {
            JSONObject data = new JSONObject();
            data.put("schedule_setting", schedule);
            data.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_updating))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://api.example/mobileapps/verano/index.php?updateSettingsFromMobile", refreshToken, headers, data, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {

                            if (!isAdded() || getActivity() == null) return;

                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            mVerano.setCurrentSchedule(schedule);
                            mVeranoActions.updateVerano(mVerano);
                            mVerano.setSchedule1Status(isChecked);
                            mVeranoActions.updateVerano(mVerano);

                            if (!isChecked) {
                                Util.cancelNotification(getActivity(), 100);
                            }

                            getSharedPreferencesEditor().putLong("lastUpdatedTime", System.currentTimeMillis()).apply();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            mScheduleStatus.setCheckedWithoutCallingListener(!isChecked, SetSchedule1Fragment.this);
                            Util.handleResponse(getActivity(), error);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the current schedule unchanged; unlike the server path, the heater's reply, not a
     * built command, becomes the new current schedule.
     */
    private void setScheduleStatusWIFI(final boolean isChecked) {
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_loading))
                .setDimAmount(0.5f)
                .show();
        TransferData transferData = new TransferData();
        transferData.setScheduleOneStatusUpdate(getActivity(), mVerano.getCurrentSchedule(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {

                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                mVerano.setSchedule1Status(isChecked);
                mVerano.setCurrentSchedule(response);
                mVeranoActions.updateVerano(mVerano);
            }

            @Override
            public void onErrorResponse(String message) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                // Restores the switch without triggering onCheckedChanged, so no second command is
                // sent.
                mScheduleStatus.setCheckedWithoutCallingListener(!isChecked, SetSchedule1Fragment.this);
                mAlertHelper.showAlert(message, getString(R.string.ok), false);
            }
        });
    }

    /**
     * Parses both times in UTC so that no time-zone offset or daylight shift enters the
     * difference, then compares whole minutes. Example: 7:00 AM to 7:03 AM is 3 minutes, below 5,
     * so false; 7:00 AM to 7:05 AM passes. An end earlier on the clock than the ready time, such
     * as 11:00 PM to 1:00 AM, gives -1320 and fails. If either text fails to parse, the exception
     * is dropped and the result is true.
     */
    private boolean checkTimeDifference(String readyTime, String endTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date dateOne = sdf.parse(readyTime);
            Date dateTwo = sdf.parse(endTime);

            long currentMillis = dateOne.getTime();
            long currentSeconds = currentMillis / 1000;
            long currentFormatMinutes = currentSeconds / 60;

            long futureMillis = dateTwo.getTime();
            long futureSeconds = futureMillis / 1000;
            long futureFormatMinutes = futureSeconds / 60;

            if ((futureFormatMinutes - currentFormatMinutes) < 5) {
                return false;
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Time-picker dialog whose listener and start time are kept in fields set by newInstance
     * rather than in its arguments.
     */
    public static class TimePickerFragment extends DialogFragment {
        private TimePickerDialog.OnTimeSetListener onTimeSetListener;
        private int hour;
        private int minute;

        public static TimePickerFragment newInstance(TimePickerDialog.OnTimeSetListener onTimeSetListener, int hour, int minute) {
            TimePickerFragment instance = new TimePickerFragment();
            instance.onTimeSetListener = onTimeSetListener;
            instance.hour = hour;
            instance.minute = minute;
            return instance;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Uses the device's 12/24-hour setting; the chosen time goes to the listener given to
            // newInstance.
            return new TimePickerDialog(getActivity(), onTimeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }
    }
}
