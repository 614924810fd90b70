/*
 * Lets the user edit and send the second heating schedule of the current device: a ready time, an
 * end time, a target temperature, a seven-day selection and an on/off switch. On creation the
 * fields are filled from the cached mVerano model. Fresh settings are then read either from the
 * server, when mVerano reports an internet connection, or straight from the device once the parent
 * container reports a Wi-Fi connection. The Set button runs validateFields, then
 * showScheduleTimeRequiredDialog, then validateScheduleTime, which sends the schedule by
 * setScheduleInternet or by setScheduleWiFi followed by setWeekDaysWiFi. The model, weekDaysString
 * and the hour, minute and temperature fields are shared by all these steps.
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
 * Screen for schedule 2. It is its own click and checked-change listener, and it works through
 * inherited members such as mVerano, mVeranoActions, mAlertHelper, mRequestHelper and progressHUD.
 * Every successful change is written back to mVerano and saved with updateVerano.
 */
public class SetSchedule2Fragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Goes as the last element of the array built by generateScheduleTimeData, so the commands
     * built from that array carry the value 1 for this page.
     */
    public static int SCHEDULE_2_TAG = 1;
    private TextView mSet, mErrorWeekDays;
    private EditText mReadyTime, mEndTime, mTemperature;
    private TextInputLayout mReadyTimeLayout, mEndTimeLayout, mTemperatureLayout;
    private SwitchView mScheduleStatus;
    /**
     * Hours and minutes are on the 24-hour clock, parsed from the "h:mm a" field text. The
     * temperature starts at 30, the lowest value the wheel picker offers, so its selection index
     * starts at 0.
     */
    private int mReadyHour, mReadyMinute, mEndHour, mEndMinute, mSelectedTemperature = 30;
    private LinearLayout mWeekContainer;
    /**
     * Seven characters, '1' for a selected day and '0' otherwise. Index 0 matches the first entry
     * of R.array.week_days. It is edited in place by the day cells and sent as the second element
     * of generateSelectedSchedule.
     */
    private String weekDaysString;

    /**
     * Holds no arguments. All state comes from the inherited model once the view exists.
     */
    public static SetSchedule2Fragment newInstance() {

        Bundle args = new Bundle();

        SetSchedule2Fragment fragment = new SetSchedule2Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order matters. initVerano must load the model before initCurrentStatus reads it, and
        // initCurrentStatus sets weekDaysString, which initWeekDays indexes. The views must be
        // found before the listeners are attached to them.
        initSharedPreference();
        initHelpers();
        initActions();
        initComponents(view);
        initListeners();
        initVerano();
        initCurrentStatus();
        initWeekDays();

        // Only one source is read. With internet, the server is asked at once. Otherwise nothing
        // is read until the parent reports a Wi-Fi connection.
        if (mVerano.isConnectInternet()) readScheduleInternet();
        else initWifiReceiver();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (getActivity() == null) return;

        if (visible) {
            initVerano();
            initCurrentStatus();
            initWeekDays();
        }
    }

    /**
     * Registers with the parent container. On a connection it opens the device socket, and 300 ms
     * later it asks for both the schedule and the week days. The other two callbacks do nothing,
     * so a wrong network or an error leaves the cached values on screen.
     */
    private void initWifiReceiver() {
        ((SetScheduleFragmentContainer) getParentFragment()).addNetworkStateChanged(new NetworkStateChanged() {
            @Override
            public void onConnected(Context context, NetworkInfo networkInfo) {
                new TransferData().initSocket(getActivity(), null);

                new Handler().postDelayed(() -> {
                    readScheduleWIFI();
                    readWeekDaysWIFI();
                }, 300);
            }

            @Override
            public void onConnectedToDifferentNetwork() {

            }

            @Override
            public void onConnectionError() {

            }
        });
    }

    /**
     * Reads the device's schedule string. The character at index 12 holds flags, tested one by one
     * against the four check constants. Entries 3, 4 and 5 of VeranoUtil.formatScheduleResponse
     * give this schedule's ready time, end time and temperature.
     */
    private void readScheduleWIFI() {
        new TransferData().getSchedule(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                // The reply can arrive after the fragment is detached, and getString and the views
                // would fail then.
                if (!isAdded() || getActivity() == null) return;

                if (progressHUD != null && progressHUD.isShowing()) progressHUD.dismiss();

                final char status = response.charAt(12);
                final String[] formatScheduleResponse = VeranoUtil.formatScheduleResponse(response);

                mVerano.setSchedule1Status(VeranoUtil.checkStatus(status, VeranoConstants.CHECK_SCHEDULE_ONE_STATUS));
                mVerano.setSchedule2Status(VeranoUtil.checkStatus(status, VeranoConstants.CHECK_SCHEDULE_TWO_STATUS));
                mVerano.setStandByStatus(VeranoUtil.checkStatus(status, VeranoConstants.CHECK_STAND_BY));
                mVerano.setManualModeStatus(VeranoUtil.checkStatus(status, VeranoConstants.CHECK_MANUAL_MODE));

                // The raw reply is kept as the current schedule, because later set and toggle
                // commands are built from it.
                mVerano.setCurrentSchedule(response);
                mVerano.setSchedule2ReadyTime(formatScheduleResponse[3]);
                mVerano.setSchedule2EndTime(formatScheduleResponse[4]);
                mSelectedTemperature = Integer.parseInt(formatScheduleResponse[5]);
                mVerano.setSchedule2Temperature(String.valueOf(mSelectedTemperature));
                // Stores whatever weekDaysString holds now. readWeekDaysWIFI runs at the same time
                // and saves its own result when its reply arrives.
                mVerano.setSchedule2WeekDays(weekDaysString);
                mVeranoActions.updateVerano(mVerano);

                if (isAdded()) {
                    initVerano();
                    initCurrentStatus();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                if (!isAdded() || getActivity() == null) return;

                if (progressHUD != null && progressHUD.isShowing()) progressHUD.dismiss();
            }
        });
    }

    /**
     * Takes the seven characters at indices 7 to 13 of the device's reply as the day string, saves
     * them, and rebuilds the day cells.
     */
    private void readWeekDaysWIFI() {
        new TransferData().getScheduleWeekDays(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                weekDaysString = response.substring(7, 14);
                mVerano.setSchedule2WeekDays(weekDaysString);
                mVeranoActions.updateVerano(mVerano);

                if (isAdded())
                    initWeekDays();
            }

            @Override
            public void onErrorResponse(String error) {

            }
        });
    }

    /**
     * Posts the user id with access and device token headers. The refresh token goes to the
     * request helper for authenticated retries. The response's verano_settings object holds the
     * schedule and weekly strings.
     */
    private void readScheduleInternet() {
        try {
            final JSONObject params = new JSONObject();
            params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            final Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());

            final String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?getVeranoSettings", refreshToken, headers, params, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!isAdded()) return;

                    if (progressHUD != null && progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();

                    try {
                        final JSONObject verano = response.getJSONObject("verano_settings");

                        // A response without a schedule leaves the screen as it is, and nothing is
                        // redrawn.
                        if (!verano.has("schedule_setting")) return;

                        // '#' marks an unselected day and '$' a selected one
                        final String weeklySetting = verano.getString("weekly_setting")
                                .replaceAll("#", "0")
                                .replaceAll("\\$", "1");

                        // lastUpdatedTime is saved whenever this page pushes a change to the
                        // server, and it is 0 if none has been pushed. Util.checkTime decides from
                        // it and the current time whether the server values may replace the cached
                        // model. When it returns false, the model is kept and only redrawn.
                        final long lastUpdatedTime = getSharedPreferences().getLong("lastUpdatedTime", 0);

                        if (Util.checkTime(lastUpdatedTime, System.currentTimeMillis())) {
                            // The weekly string holds this schedule's seven days at indices 8 to
                            // 14, after the marks have been turned into digits.
                            weekDaysString = weeklySetting.substring(8, 15);

                            // Parsed the same way as the device reply in readScheduleWIFI: flags
                            // at index 12, and entries 3 to 5 for the ready time, end time and
                            // temperature.
                            final char statusValue = verano.getString("schedule_setting").charAt(12);
                            final String[] formatScheduleResponse = VeranoUtil.formatScheduleResponse(verano.getString("schedule_setting"));

                            mVerano.setSchedule1Status(VeranoUtil.checkStatus(statusValue, VeranoConstants.CHECK_SCHEDULE_ONE_STATUS));
                            mVerano.setSchedule2Status(VeranoUtil.checkStatus(statusValue, VeranoConstants.CHECK_SCHEDULE_TWO_STATUS));
                            mVerano.setStandByStatus(VeranoUtil.checkStatus(statusValue, VeranoConstants.CHECK_STAND_BY));
                            mVerano.setManualModeStatus(VeranoUtil.checkStatus(statusValue, VeranoConstants.CHECK_MANUAL_MODE));

                            mVerano.setCurrentSchedule(verano.getString("schedule_setting"));
                            mVerano.setSchedule2ReadyTime(formatScheduleResponse[3]);
                            mVerano.setSchedule2EndTime(formatScheduleResponse[4]);
                            mSelectedTemperature = Integer.parseInt(formatScheduleResponse[5]);
                            mVerano.setSchedule2Temperature(String.valueOf(mSelectedTemperature));
                            mVerano.setSchedule2WeekDays(weekDaysString);

                            mVeranoActions.updateVerano(mVerano);
                        }

                        // Runs whether or not the model was updated, so the fields always match
                        // the model once a response arrives.
                        if (isAdded()) {
                            initVerano();
                            initCurrentStatus();
                            initWeekDays();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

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

        // The on/off switch for schedule 2. Its listener only acts on user presses, see
        // onCheckedChanged.
        mScheduleStatus = view.findViewById(R.id.switchView);
    }

    private void initListeners() {
        mSet.setOnClickListener(this);
        mScheduleStatus.setOnCheckedChangeListener(this);

        mReadyTime.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
        mTemperature.setOnClickListener(this);
    }

    private void initCurrentStatus() {
        // The switch cannot be tapped while the device is in stand-by or manual mode. Its checked
        // state is always set from the model.
        mScheduleStatus.setClickable(!(mVerano.isStandByStatus() || mVerano.isManualModeStatus()));
        mScheduleStatus.setChecked(mVerano.isSchedule2Status());

        // With no saved ready time, the layout's placeholder texts stay in place, and
        // validateFields detects them.
        if (mVerano.getSchedule2ReadyTime() != null) {
            mReadyTime.setText(mVerano.getSchedule2ReadyTime());
            mEndTime.setText(mVerano.getSchedule2EndTime());
            mTemperature.setText(String.format(getString(R.string.current_temperature_value), mVerano.getSchedule2Temperature()));
            // Parsed as a float so that both "42" and "42.0" give 42.
            mSelectedTemperature = (int) Float.parseFloat(mVerano.getSchedule2Temperature());
        }

        // Falls back to no days selected, which keeps the seven charAt calls in initWeekDays in
        // range and fails validateFields until a day is picked.
        weekDaysString = mVerano.getSchedule2WeekDays() != null ? mVerano.getSchedule2WeekDays() : "0000000";
    }

    /**
     * Rebuilds the row of seven day cells from weekDaysString. It is called again on every
     * refresh, so existing cells are removed first to avoid duplicates. selectedMap is new for
     * each rebuild and is shared by that rebuild's click handlers. With "0010000", only index 2
     * starts as selected.
     */
    private void initWeekDays() {
        mWeekContainer.removeAllViews();

        final String[] weekDays = getResources().getStringArray(R.array.week_days);
        final Map<Integer, Boolean> selectedMap = new HashMap<>();

        for (int count = 0; count < 7; count++) {
            selectedMap.put(count, weekDaysString.charAt(count) == '1');

            // Each cell gets an equal weight of 1, so the seven cells share the row's width
            // equally.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            final View view = getActivity().getLayoutInflater().inflate(R.layout.layout_week_day, null);
            final TextView textView = view.findViewById(R.id.textView);
            final ImageView selectedImage = view.findViewById(R.id.selected);

            view.setLayoutParams(layoutParams);
            textView.setText(weekDays[count]);
            // The view id is the day index, which the click handler uses to find the map entry and
            // the character to change.
            view.setId(count);
            mWeekContainer.addView(view);

            updateWeekDays(selectedMap.get(count), textView, selectedImage);

            // Tapping a cell hides the week-day error, flips that day's state in the map and on
            // screen, and writes '1' or '0' at that index through Util.replaceChar, so the string
            // sent later matches the cells.
            view.setOnClickListener(v -> {
                mErrorWeekDays.setVisibility(View.INVISIBLE);
                final int id = v.getId();
                final boolean selected = !selectedMap.get(id);
                updateWeekDays(selected, textView, selectedImage);
                selectedMap.put(id, selected);
                weekDaysString = Util.replaceChar(weekDaysString, selected ? '1' : '0', id);
            });
        }
    }

    /**
     * A selected day is drawn with a transparent background, white text and the check image. An
     * unselected day is drawn with a white background, primary-coloured text and no image.
     */
    private void updateWeekDays(final boolean selected, TextView textView, ImageView selectedImage) {
        textView.setBackgroundColor(selected ? Color.TRANSPARENT : Color.WHITE);
        textView.setTextColor(selected ? Color.WHITE : ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        selectedImage.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Set is refused in stand-by. In manual mode it offers to turn manual mode off through the
        // parent. Otherwise it requires valid fields and an enabled schedule 2 before the timing
        // check.
        switch (v.getId()) {
            case R.id.set:
                if (mVerano.isStandByStatus())
                    mAlertHelper.showAlert(getString(R.string.error_stand_by_off), getString(R.string.ok), false);
                else if (mVerano.isManualModeStatus())
                    mAlertHelper.showAlert(null,
                            getString(R.string.error_manual_mode_status_off),
                            getString(R.string.yes),
                            getString(R.string.cancel),
                            (dialog, which) -> {
                                ((SetScheduleFragmentContainer) getParentFragment()).setManualModeStatus(false, new SetScheduleFragmentContainer.ManualModeStatus() {
                                    @Override
                                    public void onUpdated() {
                                        initVerano();
                                        mScheduleStatus.setClickable(!(mVerano.isStandByStatus() || mVerano.isManualModeStatus()));
                                        mScheduleStatus.setChecked(mVerano.isSchedule2Status());
                                    }

                                    @Override
                                    public void onUpdateFailed() {

                                    }
                                });
                            },
                            (dialog, which) -> {

                            },
                            false);
                else if (validateFields()) {
                    if (!mVerano.isSchedule2Status()) {
                        mAlertHelper.showAlert(getString(R.string.error_schedule_status), getString(R.string.ok), false);
                    } else showScheduleTimeRequiredDialog();
                }
                break;
            case R.id.readyTime:
                onReadyTimeClick();
                break;
            case R.id.endTime:
                onEndTimeClick();
                break;
            case R.id.temperature:
                showTemperaturePicker();
                break;
            default:
                break;
        }

        // Every click, handled or not, disables the tapped view for 300 ms via disableView.
        disableView(v, 300);
    }

    /**
     * Checks the fields in order and stops at the first failure, so only one error shows at a
     * time. The time and temperature fields fail while they still show their placeholder resource
     * strings, and the days fail when none is selected.
     */
    private boolean validateFields() {
        if (mReadyTime.getText().toString().equals(getString(R.string.select_time))) {
            mReadyTimeLayout.setError(getString(R.string.error_select_time));
            return false;
        } else if (mEndTime.getText().toString().equals(getString(R.string.select_time))) {
            mEndTimeLayout.setError(getString(R.string.error_select_time));
            return false;
        } else if (mTemperature.getText().toString().equals(getString(R.string.selected_default_temperature_value))) {
            mTemperatureLayout.setError(getString(R.string.error_select_temperature));
            return false;
        } else if (weekDaysString.equals("0000000")) {
            mErrorWeekDays.setVisibility(View.VISIBLE);
            Util.shakeView(mErrorWeekDays);
            return false;
        }
        return true;
    }

    /**
     * If VeranoUtil.checkWeekDay accepts the day string, this estimates how long heating takes and
     * warns when the ready time is too soon. Every path ends in validateScheduleTime(true), except
     * the Cancel button on the warning.
     */
    private void showScheduleTimeRequiredDialog() {
        if (VeranoUtil.checkWeekDay(weekDaysString)) {
            // Heating time in milliseconds, one minute per degree, rounded up to the next step of five
            final float temperatureDifference = mSelectedTemperature - VeranoConstants.CURRENT_TEMPERATURE_VALUE;
            // The difference is rounded up to the next multiple of five, and a full step of five
            // is added when it is already a multiple. A difference of 12 gives 12 + 5 - 2 = 15
            // minutes, which is 900000 ms. A difference of 10 gives 15. A difference of -3 gives
            // -3 + 5 + 3 = 5, because Java's % keeps the sign.
            final long currentTemperatureTime = (long) (temperatureDifference + 5 - temperatureDifference % 5) * 60 * 1000;
            final Calendar currentCalendar = Calendar.getInstance();
            currentCalendar.setTimeInMillis(System.currentTimeMillis());
            // Both times are reduced to a time of day by formatting them as hour and minute first,
            // so they can be compared. A ready time earlier in the day than now counts as past,
            // not as tomorrow.
            final long currentTime = VeranoUtil.formatDate(Util.formattedTime(currentCalendar.get(Calendar.HOUR_OF_DAY), currentCalendar.get(Calendar.MINUTE))).getTime();
            final long scheduleTime = VeranoUtil.formatDate(mReadyTime.getText().toString()).getTime();

            // Warns only when the ready time is still ahead today and closer than the heating
            // time. At 7:00 with a 7:10 ready time and 900000 ms of heating, 900000 > 600000, so
            // the message shows 15 minutes.
            if (currentTemperatureTime > (scheduleTime - currentTime) && scheduleTime > currentTime) {
                mAlertHelper.showAlert(null,
                        getString(R.string.info_set_temperature, String.valueOf(currentTemperatureTime / 60000)),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        (dialog, which) -> {
                            validateScheduleTime(true);
                        },
                        (dialog, which) ->
                                dialog.dismiss(),
                        true);
            } else validateScheduleTime(true);
        } else validateScheduleTime(true);
    }

    /**
     * Returns true only when the end is at least five minutes after the ready time and there is no
     * clash with schedule 1. Overlap is checked only while schedule 1 is enabled. Result 1 and
     * result 2 show different alerts, and any other nonzero result returns false with no alert.
     * With setSchedule false it only validates, which the switch handler relies on.
     */
    private boolean validateScheduleTime(final boolean setSchedule) {
        if (checkTimeDifference(mReadyTime.getText().toString(), mEndTime.getText().toString())) {
            final String schedule1ReadyTime = mVerano.getSchedule1ReadyTime();
            final String schedule1EndTime = mVerano.getSchedule1EndTime();
            final String schedule1TagString = getString(R.string.schedule_1);
            final int overlapCheck = mVerano.isSchedule1Status() ? VeranoUtil.checkOverlap(mReadyTime.getText().toString(), mEndTime.getText().toString(), schedule1ReadyTime, schedule1EndTime) : 0;

            if (overlapCheck == 0) {
                if (setSchedule) {
                    if (mVerano.isConnectInternet()) {
                        // The week command carries both schedules' day strings, so schedule 1's
                        // days are sent again unchanged. generateScheduleTimeData also fills
                        // mReadyHour and mReadyMinute, which the success handler uses for the
                        // alarm.
                        final String[] weekDays = generateSelectedSchedule();
                        final String weekSettings = CommandProcessor.generateWeekDaysCommand(weekDays[0], weekDays[1]);
                        setScheduleInternet(CommandProcessor.generateSetScheduleCommand(mVerano.getCurrentSchedule(), generateScheduleTimeData()), weekSettings);
                    } else setScheduleWiFi();
                }
                return true;
            } else if (overlapCheck == 1)
                mAlertHelper.showAlert(String.format(getString(R.string.error_time_overlap), schedule1TagString),
                        getString(R.string.ok), false);
            else if (overlapCheck == 2)
                mAlertHelper.showAlert(getString(R.string.error_time_difference_overlap), getString(R.string.ok), false);
        } else
            mAlertHelper.showAlert(getString(R.string.error_time_difference), getString(R.string.ok), false);

        return false;
    }

    /**
     * Sends the times and temperature to the device. The week days follow only after this
     * succeeds, and the progress HUD stays up until setWeekDaysWiFi ends. generateScheduleTimeData
     * runs while the call is built, so mReadyHour and mReadyMinute are set before the alarm is
     * registered.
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
            new TransferData().setSchedule(getActivity(), mVerano.getCurrentSchedule(), generateScheduleTimeData(), new TransferData.OnResponseListener() {
                @Override
                public void onSuccessResponse(String response) {
                    VeranoUtil.registerAlarmForSchedule(getActivity(), mVerano.getSerialNumber(), VeranoNotificationAction.SCHEDULE_2, 1, mReadyHour, mReadyMinute);

                    mVerano.setSchedule2ReadyTime(mReadyTime.getText().toString());
                    mVerano.setSchedule2EndTime(mEndTime.getText().toString());
                    mVerano.setSchedule2Temperature(String.valueOf(mSelectedTemperature));
                    mVerano.setSchedule2WeekDays(weekDaysString);

                    // The device reply is not stored. The new current schedule is rebuilt locally
                    // from the old one and the same time data that was sent.
                    final String scheduleSettings = CommandProcessor.generateSetScheduleCommand(mVerano.getCurrentSchedule(), generateScheduleTimeData());
                    mVerano.setCurrentSchedule(scheduleSettings);
                    mVeranoActions.updateVerano(mVerano);
                    setWeekDaysWiFi();

                }

                @Override
                public void onErrorResponse(String error) {
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();

                    mAlertHelper.showAlert(error, getString(R.string.ok), false);
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Sends schedule 1's saved days and this page's days together. The success dialog, which
     * offers a jump to the home menu, appears only if the HUD is still showing.
     */
    private void setWeekDaysWiFi() {
        final String[] weekDays = generateSelectedSchedule();

        new TransferData().setScheduleWeekDays(getActivity(), weekDays[0], weekDays[1], new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                    mAlertHelper.showAlert(null,
                            getString(R.string.info_schedule_success),
                            getString(R.string.home),
                            getString(R.string.cancel),
                            (dialog, which) -> {
                                ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_verano_home, true);
                            },
                            (dialog, which) -> {
                                dialog.dismiss();
                            }, false);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                if (progressHUD != null && progressHUD.isShowing()) progressHUD.dismiss();
                mAlertHelper.showAlert(error, getString(R.string.ok), false);
            }
        });
    }

    /**
     * Posts the weekly string, the new schedule string and the user id. On success it saves the
     * schedule and the field values, registers the schedule alarm, shows the sent dialog if the
     * HUD is still up, and stamps lastUpdatedTime for readScheduleInternet.
     */
    private void setScheduleInternet(final String schedule, final String dayString) {
        try {
            final JSONObject params = new JSONObject();
            params.put("weekly_setting", dayString);
            params.put("schedule_setting", schedule);
            params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            final Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());

            final String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_updating))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?updateSettingsFromMobile", refreshToken, headers, params, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!isAdded() || getActivity() == null) return;

                    // The schedule string is stored as it was sent, not as the server returns it.
                    mVerano.setCurrentSchedule(schedule);
                    mVeranoActions.updateVerano(mVerano);
                    VeranoUtil.registerAlarmForSchedule(getActivity(), mVerano.getSerialNumber(), VeranoNotificationAction.SCHEDULE_2, 1, mReadyHour, mReadyMinute);

                    mVerano.setSchedule2ReadyTime(mReadyTime.getText().toString());
                    mVerano.setSchedule2EndTime(mEndTime.getText().toString());
                    mVerano.setSchedule2Temperature(String.valueOf(mSelectedTemperature));
                    mVerano.setSchedule2WeekDays(weekDaysString);
                    mVeranoActions.updateVerano(mVerano);

                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                        mAlertHelper.showAlert(null,
                                getString(R.string.info_schedule_sent),
                                getString(R.string.home),
                                getString(R.string.cancel),
                                (dialog, which) -> {
                                    ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_verano_home, true);
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                }, false);
                    }

                    getSharedPreferencesEditor().putLong("lastUpdatedTime", System.currentTimeMillis()).apply();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing()) progressHUD.dismiss();
                    // Network and auth errors are handled through Util.handleResponse instead of
                    // an alert from this page.
                    Util.handleResponse(getActivity(), error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Element 0 is schedule 1's day string, or "0000000" when none is saved. Element 1 is this
     * page's string.
     */
    private String[] generateSelectedSchedule() {
        return new String[]{mVerano.getSchedule1WeekDays() != null ? mVerano.getSchedule1WeekDays() : "0000000", weekDaysString};
    }

    /**
     * Parses the two "h:mm a" field texts into 24-hour parts and keeps them in the member fields.
     * "7:05 PM" gives 19 and 5, because the "HH" text "19" and the "mm" text "05" are parsed as
     * ints. The order is ready hour, ready minute, end hour, end minute, temperature, tag. A parse
     * failure returns null.
     */
    private String[] generateScheduleTimeData() {
        try {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");

            final Date readyTime = simpleDateFormat.parse(mReadyTime.getText().toString());
            mReadyHour = Integer.parseInt(new SimpleDateFormat("HH").format(readyTime));
            mReadyMinute = Integer.parseInt(new SimpleDateFormat("mm").format(readyTime));

            final Date endTime = simpleDateFormat.parse(mEndTime.getText().toString());
            mEndHour = Integer.parseInt(new SimpleDateFormat("HH").format(endTime));
            mEndMinute = Integer.parseInt(new SimpleDateFormat("mm").format(endTime));

            return new String[]{String.valueOf(mReadyHour), String.valueOf(mReadyMinute), String.valueOf(mEndHour), String.valueOf(mEndMinute), String.valueOf(mSelectedTemperature), String.valueOf(SCHEDULE_2_TAG)};
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts the picker at the current ready time, or at the clock time when the placeholder is
     * shown. If parsing fails, the picker starts from the previous member values. The picked time
     * is written back by Util.formattedTime, and the "h:mm a" parsing elsewhere relies on that
     * text.
     */
    private void onReadyTimeClick() {
        try {
            if (!mReadyTime.getText().toString().equals(getString(R.string.select_time))) {
                final Date readyTime = new SimpleDateFormat("h:mm a").parse(mReadyTime.getText().toString());
                mReadyHour = Integer.parseInt(new SimpleDateFormat("HH").format(readyTime));
                mReadyMinute = Integer.parseInt(new SimpleDateFormat("mm").format(readyTime));
            } else {
                final Calendar calendar = Calendar.getInstance();
                mReadyHour = calendar.get(Calendar.HOUR_OF_DAY);
                mReadyMinute = calendar.get(Calendar.MINUTE);
            }
        } catch (Exception e) {

        }

        TimePickerFragment.newInstance((view, hourOfDay, minute) ->
                mReadyTime.setText(Util.formattedTime(hourOfDay, minute)), mReadyHour, mReadyMinute).show(getActivity().getSupportFragmentManager(), "timePicker");
    }

    /**
     * The picker's start time falls back in order: the current end time, then the ready time, then
     * the clock time, so an empty end field opens at the chosen ready time.
     */
    private void onEndTimeClick() {
        try {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm a");

            if (!mEndTime.getText().toString().equals(getString(R.string.select_time))) {
                final Date endTime = simpleDateFormat.parse(mEndTime.getText().toString());
                mEndHour = Integer.parseInt(new SimpleDateFormat("HH").format(endTime));
                mEndMinute = Integer.parseInt(new SimpleDateFormat("mm").format(endTime));
            } else if (!mReadyTime.getText().toString().equals(getString(R.string.select_time))) {
                final Date readyTime = simpleDateFormat.parse(mReadyTime.getText().toString());
                mEndHour = Integer.parseInt(new SimpleDateFormat("HH").format(readyTime));
                mEndMinute = Integer.parseInt(new SimpleDateFormat("mm").format(readyTime));
            } else {
                final Calendar calendar = Calendar.getInstance();
                mEndHour = calendar.get(Calendar.HOUR_OF_DAY);
                mEndMinute = calendar.get(Calendar.MINUTE);
            }
        } catch (Exception e) {

        }

        TimePickerFragment.newInstance((view, hourOfDay, minute) ->
                mEndTime.setText(Util.formattedTime(hourOfDay, minute)), mEndHour, mEndMinute).show(getActivity().getSupportFragmentManager(), "timePicker");
    }

    /**
     * Offers 46 whole temperatures from 30 to 75. The selection index is the temperature minus 30,
     * so 42 opens at index 12. On OK, the integer is kept and the field shows the float form, for
     * example "42.0".
     */
    private void showTemperaturePicker() {
        final String[] temperatures = new String[46];

        for (int count = 0; count <= 45; count++)
            temperatures[count] = String.valueOf(count + 30);

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_wheel_view, null);
        final WheelView wheelView = view.findViewById(R.id.wheelView);
        wheelView.setOffset(1);
        wheelView.setItems(Arrays.asList(temperatures));
        wheelView.setSelection(mSelectedTemperature - 30);

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setView(view);
        alertBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            mSelectedTemperature = Integer.parseInt(wheelView.getSelectedItem());
            mTemperature.setText(String.format(getString(R.string.selected_temperature_value), String.valueOf(Float.parseFloat(wheelView.getSelectedItem()))));
        });
        alertBuilder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        alertBuilder.setCancelable(true).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isPressed limits this to user taps, so the setChecked calls in initCurrentStatus and
        // onUpdated send nothing. Turning schedule 2 on while schedule 1 is active first needs
        // validateScheduleTime(false). A failure switches it back off without calling the listener
        // again.
        if (buttonView.getId() == R.id.switchView && buttonView.isPressed()) {
            if (isChecked && mVerano.isSchedule1Status() && !validateScheduleTime(false)) {
                mScheduleStatus.setCheckedWithoutCallingListener(false, this);
            } else {
                if (mVerano.isConnectInternet())
                    setScheduleStatusInternet(isChecked, CommandProcessor.generateSchedule2StatusCommand(mVerano.getCurrentSchedule()));
                else setScheduleStatusWIFI(isChecked);
            }
        }
    }

    /**
     * Sends the toggle command built from the current schedule string. On success the command
     * becomes the new current schedule, the status is saved, notification id 101 is cancelled when
     * turning off, and lastUpdatedTime is stamped. On error the switch goes back to its previous
     * state without calling the listener.
     */
    private void setScheduleStatusInternet(final boolean isChecked, final String command) {
        try {
            final JSONObject params = new JSONObject();
            params.put("schedule_setting", command);
            params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            final Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());

            final String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_updating))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?updateSettingsFromMobile", refreshToken, headers, params, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!isAdded() || getActivity() == null) return;

                    if (progressHUD != null && progressHUD.isShowing()) progressHUD.dismiss();

                    mVerano.setCurrentSchedule(command);
                    mVeranoActions.updateVerano(mVerano);
                    mVerano.setSchedule2Status(isChecked);
                    mVeranoActions.updateVerano(mVerano);

                    if (!isChecked)
                        Util.cancelNotification(getActivity(), 101);

                    getSharedPreferencesEditor().putLong("lastUpdatedTime", System.currentTimeMillis()).apply();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing()) progressHUD.dismiss();
                    mScheduleStatus.setCheckedWithoutCallingListener(!isChecked, SetSchedule2Fragment.this);
                    Util.handleResponse(getActivity(), error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the device to toggle schedule 2. On success the device's reply replaces the current
     * schedule. On error the switch is reverted without calling the listener, and the error is
     * shown.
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

        new TransferData().setScheduleTwoStatusUpdate(getActivity(), mVerano.getCurrentSchedule(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (progressHUD != null && progressHUD.isShowing()) progressHUD.dismiss();

                mVerano.setSchedule2Status(isChecked);
                mVerano.setCurrentSchedule(response);
                mVeranoActions.updateVerano(mVerano);
            }

            @Override
            public void onErrorResponse(String error) {
                if (progressHUD != null && progressHUD.isShowing()) progressHUD.dismiss();
                mScheduleStatus.setCheckedWithoutCallingListener(!isChecked, SetSchedule2Fragment.this);
                mAlertHelper.showAlert(error, getString(R.string.ok), false);
            }
        });
    }

    /**
     * Both texts are parsed in UTC onto the same base day, so the minute difference has no
     * daylight-saving shift. 10:00 PM to 10:03 PM gives 3 and fails. 11:00 PM to 1:00 AM is
     * negative and fails, because the end must fall later on the same day. If either text cannot
     * be parsed, the check passes.
     */
    private boolean checkTimeDifference(final String time1, final String time2) {
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            final Date startTime = sdf.parse(time1);
            final Date endTime = sdf.parse(time2);

            final long minutes = endTime.getTime() / 1000 / 60 - startTime.getTime() / 1000 / 60;
            if (minutes < 5) {
                return false;
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Wraps a TimePickerDialog. The listener and start time are given through newInstance and kept
     * in fields, not in arguments. The dialog follows the device's 24-hour setting.
     */
    public static class TimePickerFragment extends DialogFragment {

        private TimePickerDialog.OnTimeSetListener onTimeSetListener;
        private int hour, minute;

        public static TimePickerFragment newInstance(TimePickerDialog.OnTimeSetListener onTimeSetListener, final int hour, final int minute) {
            final TimePickerFragment fragment = new TimePickerFragment();
            fragment.onTimeSetListener = onTimeSetListener;
            fragment.hour = hour;
            fragment.minute = minute;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new TimePickerDialog(getActivity(), onTimeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }
    }
}
