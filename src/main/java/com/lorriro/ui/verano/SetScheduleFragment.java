/*
 * Edits one of two heating schedules for the device held in mVerano (ready time, end time, target
 * temperature and a seven-day mask) and sends it either to a server over HTTP or straight to the
 * device over a local Wi-Fi socket. onCreateView picks the path from mVerano.isConnectInternet():
 * online, it reads the stored settings from the server after a 500 ms delay; offline, it registers
 * a Wi-Fi receiver whose onConnected callback reads schedule and weekday data from the device.
 * handleSetClick checks device mode and fields, may ask the user to confirm a short heating lead
 * time, then setSchedule checks time order and overlap with the other schedule before handing off
 * to updateScheduleFromServer or setScheduleFromWiFi. Both send paths end in
 * handleSetScheduleSuccess, which registers an alarm and copies the fields into mVerano. The
 * nested TimePickerFragment writes the chosen time straight back into this fragment's text fields
 * through its target fragment.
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
import android.widget.ScrollView;
import android.widget.TimePicker;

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
import com.lorriro.product.verano.VeranoAction;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.product.verano.VeranoNotificationAction;
import com.lorriro.product.verano.VeranoUtil;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;
import com.lorriro.view.SwitchView;
import com.lorriro.view.TextInputLayout;
import com.lorriro.view.TextView;
import com.lorriro.view.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the ready-time, end-time and temperature fields and toggles of the schedule
 * switch. Which of the two schedules an instance edits is fixed by mCurrentTag, read from the
 * arguments in initComponents.
 */
public class SetScheduleFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private TextInputLayout mReadyTimeLayout, mEndTimeLayout, mTemperatureLayout;
    private EditText mReadyTime, mEndTime, mTemperature;
    private TextView mErrorWeekDays;
    /**
     * selectedTemp is the committed temperature that is sent and saved. selectedTempInWheel only
     * tracks the wheel while the picker is open, and the OK button copies it over.
     */
    private float selectedTemp = 35.0F, selectedTempInWheel = 35.0F;
    /**
     * Hours and minutes in 24-hour form, parsed from the text fields before a picker opens and
     * again in generateScheduleTimeData. handleSetScheduleSuccess uses the ready values for the
     * alarm, so they must be refreshed before a send.
     */
    private int mReadyHour, mReadyMinute, mEndHour, mEndMinute, mCurrentTag = 0;
    private SwitchView mScheduleStatus;
    private LinearLayout mWeekContainer;
    private ScrollView mScrollView;
    /**
     * Seven characters, '0' or '1', one per entry of R.array.week_days in order. A value of all
     * zeros fails validateFields.
     */
    private String weekDaysString = "0000000";
    /**
     * Runs the delayed reads from onCreateView and from the Wi-Fi callback.
     */
    private Handler handler = new Handler();
    /**
     * Static, so every instance of this fragment shares it. It becomes true only in the receiver's
     * onConnected and is reset to false in initComponents and on the other two callbacks.
     * setScheduleFromWiFi sends only while it is true.
     */
    private static boolean IS_WIFI_CONNECTED;
    /**
     * Argument key and the two tag values. Most branches treat any tag other than SCHEDULE_1_TAG
     * as schedule 2, but saveScheduleInLocal and populateScheduleToUI test SCHEDULE_2_TAG
     * explicitly.
     */
    public static String CURRENT_TAG = "current_tag";
    public static int SCHEDULE_1_TAG = 0, SCHEDULE_2_TAG = 1;

    /**
     * Stores the tag in the arguments bundle. initComponents calls getArguments().getInt, and
     * getArguments() returns null on a fragment built without arguments, so create instances
     * through this factory.
     */
    public static SetScheduleFragment newInstance(int tag) {
        SetScheduleFragment fragment = new SetScheduleFragment();
        Bundle args = new Bundle();
        args.putInt(CURRENT_TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The init calls run in a fixed order: initVerano comes before initComponents because
        // initComponents reads mVerano, initComponents loads weekDaysString and finds
        // mWeekContainer before initWeekDays uses them, and initEventHandlers needs the views
        // found in initComponents.
        View view = inflater.inflate(R.layout.fragment_schedule,
                container, false);
        initSharedPreference();
        initHelpers();
        initActions();
        initVerano();
        initComponents(view);
        initWeekDays();
        initEventHandlers();

        // Offline, no data is read until the device's Wi-Fi connects and the receiver fires.
        // Online, the server read is posted 500 ms later instead of being run at once.
        if (!mVerano.isConnectInternet()) {
            initWifiReceiver();
        } else {
            handler.postDelayed(() ->
                    readScheduleDataFromServer(), 500L);
        }
        return view;
    }

    public void initComponents(View view) {
        // These values are reset every time the view is built, so a rebuilt view starts from 35
        // degrees and the stored schedule rather than from earlier picker choices.
        mCurrentTag = getArguments().getInt(CURRENT_TAG);

        selectedTemp = 35.0F;
        selectedTempInWheel = 35.0F;
        // Clearing the shared flag makes a new view wait for a fresh onConnected before
        // setScheduleFromWiFi will send anything.
        IS_WIFI_CONNECTED = false;

        super.initComponents();
        mReadyTime = view.findViewById(R.id.readyTime);
        mEndTime = view.findViewById(R.id.endTime);
        mReadyTimeLayout = view.findViewById(R.id.readyTimeLayout);
        mEndTimeLayout = view.findViewById(R.id.endTimeLayout);
        mTemperatureLayout = view.findViewById(R.id.temperatureLayout);
        mTemperature = view.findViewById(R.id.temperature);
        mErrorWeekDays = view.findViewById(R.id.errorWeekDays);
        mScheduleStatus = view.findViewById(R.id.switchView);
        mWeekContainer = view.findViewById(R.id.weekContainer);
        mScrollView = view.findViewById(R.id.scrollView);

        // The listener is attached first, but the stored state below is applied with
        // setCheckedWithoutCallingListener, so loading it does not trigger handleStatusClick.
        mScheduleStatus.setOnCheckedChangeListener(this);

        // In stand-by or manual mode the switch is disabled and shown off. onCheckedChanged also
        // ignores changes while the switch is disabled.
        if (mVerano.isStandByStatus() || mVerano.isManualModeStatus()) {
            mScheduleStatus.setEnabled(false);
            mScheduleStatus.setCheckedWithoutCallingListener(false, this);
        } else {
            mScheduleStatus.setCheckedWithoutCallingListener(mCurrentTag == SCHEDULE_1_TAG ? mVerano.isSchedule1Status() : mVerano.isSchedule2Status(), this);
        }

        // Fields are filled only when a ready time was saved. End time and temperature are read
        // with it because saveScheduleInLocal writes all four values together. A stored "40.0"
        // gives selectedTemp 40.0F, so the picker opens on 40.
        if (mCurrentTag == SCHEDULE_1_TAG) {
            if (mVerano.getSchedule1ReadyTime() != null) {
                mReadyTime.setText(mVerano.getSchedule1ReadyTime());
                mEndTime.setText(mVerano.getSchedule1EndTime());
                mTemperature.setText(String.format(getString(R.string.current_temperature_value),
                        mVerano.getSchedule1Temperature()));
                selectedTemp = Float.parseFloat(mVerano.getSchedule1Temperature());
            }

            // The mask is loaded on its own. When none is stored, the field keeps its current
            // value, which is "0000000" on a new instance.
            if (mVerano.getSchedule1WeekDays() != null) {
                weekDaysString = mVerano.getSchedule1WeekDays();
            }
        } else {
            if (mVerano.getSchedule2ReadyTime() != null) {
                mReadyTime.setText(mVerano.getSchedule2ReadyTime());
                mEndTime.setText(mVerano.getSchedule2EndTime());
                mTemperature.setText(String.format(getString(R.string.current_temperature_value),
                        mVerano.getSchedule2Temperature()));
                selectedTemp = Float.parseFloat(mVerano.getSchedule2Temperature());
            }

            if (mVerano.getSchedule2WeekDays() != null) {
                weekDaysString = mVerano.getSchedule2WeekDays();
            }
        }
    }

    private void initEventHandlers() {
        mReadyTime.setOnClickListener(this);
        mEndTime.setOnClickListener(this);
        mTemperature.setOnClickListener(this);
    }

    /**
     * Rebuilds the seven day views from weekDaysString. It is called again after server or device
     * data arrives, so the isAdded and activity checks guard against running after the fragment
     * has detached.
     */
    private void initWeekDays() {
        if (isAdded() && getActivity() != null) {
            mWeekContainer.removeAllViews();

            // Both the array and weekDaysString must have at least seven entries, since the loop
            // indexes 0 to 6 in each.
            String[] weekDays = getResources().getStringArray(R.array.week_days);
            // Each rebuild makes a new map that the click listeners below capture. It mirrors
            // weekDaysString so that a tap can read the day's current state.
            Map<Integer, Character> selectedMap = new HashMap<>();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1.0f
            );

            // The index i is at once the view tag, the weekday array index and the character
            // position in weekDaysString.
            for (int i = 0; i < 7; i++) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.layout_week_day,
                        null);
                TextView textView = view.findViewById(R.id.textView);
                ImageView selected = view.findViewById(R.id.selected);

                // The first day hides its divider, so dividers appear only between days.
                if (i == 0) {
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                }

                view.setLayoutParams(params);
                textView.setText(weekDays[i]);
                view.setTag(i);

                selectedMap.put(i, weekDaysString.charAt(i));
                mWeekContainer.addView(view);

                updateWeekDays(weekDaysString.charAt(i), textView, selected);

                // A tap flips the day and clears the week error. For example, tapping the third
                // day while its entry is '0' restyles it as selected, stores '1' in selectedMap
                // and passes '1' and position 2 to Util.replaceChar to update weekDaysString.
                view.setOnClickListener(dayView -> {
                    mErrorWeekDays.setVisibility(View.INVISIBLE);
                    // The tag was set from the Integer i and is turned back into an int through
                    // its string form.
                    int position = Integer.parseInt("" + dayView.getTag());
                    Character selectedWeekDay = selectedMap.get(position) == '0' ? '1' : '0';
                    updateWeekDays(selectedWeekDay, textView, selected);
                    selectedMap.put(position, selectedWeekDay);
                    weekDaysString = Util.replaceChar(weekDaysString, selectedWeekDay, position);
                });
            }
        }
    }


    /**
     * '0' gets the unselected look (white background, primary-colour text, check icon hidden). Any
     * other character gets the selected look.
     */
    private void updateWeekDays(Character code, TextView textView, ImageView imageView) {
        if (code == '0') {
            textView.setBackgroundColor(Color.WHITE);
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            imageView.setVisibility(View.GONE);
        } else {
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setTextColor(Color.WHITE);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unregisters first so that repeated calls do not stack registrations. The callbacks are
     * created only when mWifiReceiverHandler is null, and registration always follows.
     */
    private void initWifiReceiver() {
        unRegisterWifiReceiver();
        if (mWifiReceiverHandler == null) {
            initWiFiStateReceiver(new NetworkStateChanged() {
                @Override
                public void onConnected(Context context, NetworkInfo networkInfo) {
                    // Sets the shared flag, opens the socket through TransferData.initSocket, then
                    // waits 300 ms before reading the schedule and the weekday mask from the
                    // device.
                    IS_WIFI_CONNECTED = true;
                    TransferData transferData = new TransferData();
                    transferData.initSocket(getActivity(), null);
                    handler.postDelayed(() -> {
                        getScheduleData();
                        getWeekDaysData();
                    }, 300L);
                }

                // On another network, or on an error, the flag drops to false, so a later send
                // asks the user to connect instead.
                @Override
                public void onConnectedToDifferentNetwork() {
                    IS_WIFI_CONNECTED = false;
                }

                @Override
                public void onConnectionError() {
                    IS_WIFI_CONNECTED = false;
                }
            });
        }
        registerWifiReceiver();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Only the three fields registered in initEventHandlers reach here.
        switch (view.getId()) {
            case R.id.readyTime:
                handleReadyTimeClick();
                break;

            case R.id.endTime:
                handleEndTimeClick();
                break;

            case R.id.temperature:
                showTemperaturePicker();
                break;
        }
    }

    /**
     * The checks run in order: stand-by, manual mode, field validation, then the edited schedule's
     * enabled status. Each failure shows an alert and stops, and only when all pass does
     * setScheduleByShowingInfo run.
     */
    public void handleSetClick() {
        if (mVerano.isStandByStatus()) {
            mAlertHelper.showAlert(getString(R.string.error_stand_by_off),
                    getString(R.string.ok), false);
            return;
        }

        if (mVerano.isManualModeStatus()) {
            mAlertHelper.showAlert(getString(R.string.error_manual_mode_status_off),
                    getString(R.string.ok), false);
            return;
        }

        if (validateFields()) {
            // The ternary picks the status flag of the schedule this instance edits. An alert is
            // shown when that schedule is switched off.
            if (mCurrentTag == SCHEDULE_1_TAG ? !mVerano.isSchedule1Status() :
                    !mVerano.isSchedule2Status()) {
                mAlertHelper.showAlert(getString(R.string.error_schedule_status),
                        getString(R.string.ok), false);
            } else {
                setScheduleByShowingInfo();
            }
        }
    }

    /**
     * The lead-time check runs only when VeranoUtil.checkWeekDay accepts weekDaysString. Otherwise
     * it goes straight to setSchedule.
     */
    private void setScheduleByShowingInfo() {
        if (VeranoUtil.checkWeekDay(weekDaysString)) {
            // Turns the temperature rise into minutes with the formula below. For a rise of 12 it
            // gives 12 + 5 - 2 = 15 minutes, or 900000 ms.
            float diffTemperature = selectedTemp - VeranoConstants.CURRENT_TEMPERATURE_VALUE;
            // Heating time in minutes, rounded up to the next multiple of 5
            long diffInMillis = TimeUnit.MINUTES.toMillis((long)(diffTemperature + 5.0F -
                    (diffTemperature % 5.0F)));
            // The current clock time is formatted and passed through the same
            // VeranoUtil.formatDate as the ready time, so both millisecond values share a base and
            // only clock times are compared.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            String currentTimeStr = Util.formattedTime(calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE));
            long currentTimeMillis = VeranoUtil.formatDate(currentTimeStr).getTime();
            long readyTimeMillis = VeranoUtil.formatDate(mReadyTime.getText().toString()).getTime();
            long diffTimeInMillis =  readyTimeMillis - currentTimeMillis;

            // A confirmation appears only when the ready time is later than now but sooner than
            // the heating time. For example, with now 7:00, ready 7:10 and 15 minutes needed, 10
            // is less than 15, so it asks, and OK calls setSchedule. Otherwise it sends directly.
            if (diffInMillis > diffTimeInMillis && readyTimeMillis > currentTimeMillis) {
                mAlertHelper.showAlert(null, getString(R.string.info_set_temperature,
                        String.valueOf(TimeUnit.MILLISECONDS.toMinutes(diffInMillis))),
                        getString(R.string.ok), getString(R.string.cancel), (
                                (dialogInterface, i) -> setSchedule()
                        ), (
                                (dialogInterface, i) -> dialogInterface.dismiss()
                        ), true);
            } else {
                setSchedule();
            }
        } else {
            setSchedule();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Reacts only while the switch is enabled. Code that sets the switch state uses
        // setCheckedWithoutCallingListener, so in practice only user toggles arrive here.
        if (buttonView.getId() == R.id.switchView && mScheduleStatus.isEnabled()) {
            handleStatusClick(isChecked);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops receiving network callbacks once the fragment is paused. The receiver is
        // registered again only through initWifiReceiver.
        unRegisterWifiReceiver();
    }

    /**
     * Opens the picker on the current ready time, parsed from "h:mm a" into 24-hour fields; for
     * example, "7:30 PM" gives 19 and 30. While the placeholder is shown, it uses the current time
     * instead.
     */
    private void handleReadyTimeClick() {
        try {
            if (!mReadyTime.getText().toString().equals(getString(R.string.select_time))) {
                Date date = new SimpleDateFormat("h:mm a").parse(mReadyTime.getText().toString());
                mReadyHour = Integer.parseInt(new SimpleDateFormat("HH").format(date));
                mReadyMinute = Integer.parseInt(new SimpleDateFormat("mm").format(date));
            } else {
                Calendar calendar = Calendar.getInstance();
                mReadyHour = calendar.get(Calendar.HOUR_OF_DAY);
                mReadyMinute = calendar.get(Calendar.MINUTE);
            }
        } catch (Exception e) {
        }
        TimePickerFragment readyPicker = TimePickerFragment.newInstance(mReadyHour, mReadyMinute);
        // The target fragment lets TimePickerFragment.onTimeSet write the result into mReadyTime.
        readyPicker.setTargetFragment(this, 0);
        readyPicker.show(getFragmentManager(), "timePicker");
    }

    /**
     * The end picker starts from the existing end time, then from the ready time, then from the
     * current time.
     */
    private void handleEndTimeClick() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            if (!mEndTime.getText().toString().equals(getString(R.string.select_time))) {
                Date date = sdf.parse(mEndTime.getText().toString());
                mEndHour = Integer.parseInt(new SimpleDateFormat("HH").format(date));
                mEndMinute = Integer.parseInt(new SimpleDateFormat("mm").format(date));
            } else if (!mReadyTime.getText().toString().equals(getString(R.string.select_time))) {
                Date date = sdf.parse(mReadyTime.getText().toString());
                mEndHour = Integer.parseInt(new SimpleDateFormat("HH").format(date));
                mEndMinute = Integer.parseInt(new SimpleDateFormat("mm").format(date));
            } else {
                Calendar calendar = Calendar.getInstance();
                mEndHour = calendar.get(Calendar.HOUR_OF_DAY);
                mEndMinute = calendar.get(Calendar.MINUTE);
            }
        } catch (Exception e) {
        }
        TimePickerFragment endPicker = TimePickerFragment.newInstance(mEndHour, mEndMinute);
        // The "endTime" flag is added to the bundle that newInstance created, before show, so that
        // onTimeSet writes into mEndTime.
        endPicker.getArguments().putBoolean("endTime", true);
        endPicker.setTargetFragment(this, 0);
        endPicker.show(getFragmentManager(), "timePicker");
    }

    /**
     * The toggle goes to the server when mVerano reports an internet connection, and otherwise to
     * the device over the socket.
     */
    private void handleStatusClick(boolean checked) {
        if (mVerano.isConnectInternet()) {
            if (mCurrentTag == SCHEDULE_1_TAG) {
                updateScheduleFromServer(checked, VeranoAction.ACTION_UPDATE_SCHEDULE_ONE_STATUS);
            } else {
                updateScheduleFromServer(checked, VeranoAction.ACTION_UPDATE_SCHEDULE_TWO_STATUS);
            }
        } else {
            if (mCurrentTag == SCHEDULE_1_TAG) {
                setSchedule1Status(checked);
            } else {
                setSchedule2Status(checked);
            }
        }
    }

    private void setSchedule1Status(final boolean checked) {
        // Shows a non-cancellable spinner that both callbacks dismiss.
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_loading))
                .setDimAmount(0.5f)
                .show();

        TransferData transferData = new TransferData();
        // Sends the stored schedule string. On success, the device's response becomes the new
        // current schedule along with the status. On error, the switch is set back to its previous
        // state without re-entering handleStatusClick.
        transferData.setScheduleOneStatusUpdate(getActivity(), mVerano.getCurrentSchedule(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                mVerano.setSchedule1Status(checked);
                mVerano.setCurrentSchedule(response);
                mVeranoActions.updateVerano(mVerano);
            }

            @Override
            public void onErrorResponse(String errorMessage) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                mScheduleStatus.setCheckedWithoutCallingListener(!checked, SetScheduleFragment.this);
                mAlertHelper.showAlert(errorMessage, getString(R.string.ok), false);
            }
        });
    }

    /**
     * Same flow as setSchedule1Status, but for schedule 2's status.
     */
    private void setSchedule2Status(final boolean checked) {
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_loading))
                .setDimAmount(0.5f)
                .show();

        TransferData transferData = new TransferData();
        // The response replaces the current schedule string only on success. On error, the switch
        // is reverted silently and the device's message is shown.
        transferData.setScheduleTwoStatusUpdate(getActivity(), mVerano.getCurrentSchedule(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                mVerano.setSchedule2Status(checked);
                mVerano.setCurrentSchedule(response);
                mVeranoActions.updateVerano(mVerano);
            }

            @Override
            public void onErrorResponse(String errorMessage) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                mScheduleStatus.setCheckedWithoutCallingListener(!checked, SetScheduleFragment.this);
                mAlertHelper.showAlert(errorMessage, getString(R.string.ok), false);
            }
        });
    }

    /**
     * Checks fields in order and stops at the first failure, so only one error is shown at a time.
     * The temperature is compared with the default placeholder string; a missing week shows the
     * error, scrolls to the bottom and shakes the label.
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
            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            Util.shakeView(mErrorWeekDays);
            return false;
        }
        return true;
    }

    private void setSchedule() {
        // Calls initVerano first, as onCreateView does, so that mVerano is set before the other
        // schedule's times are read.
        initVerano();
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        Date date = new Date();
        String currentTime = sdf.format(date);

        // checkTimeDifference returns false only when the end is not after the ready time, for
        // example "8:00 PM" to "8:00 PM".
        if (checkTimeDifference(mReadyTime.getText().toString(), mEndTime.getText().toString())) {
            String readyTime, endTime;
            String otherOption;

            // Overlap is checked against the other schedule's stored times. These are null when
            // that schedule has never been saved.
            if (mCurrentTag == SCHEDULE_1_TAG) {
                readyTime = mVerano.getSchedule2ReadyTime();
                endTime = mVerano.getSchedule2EndTime();
                otherOption = getString(R.string.schedule_2);
            } else {
                readyTime = mVerano.getSchedule1ReadyTime();
                endTime = mVerano.getSchedule1EndTime();
                otherOption = getString(R.string.schedule_1);
            }

            // Result 0 sends over the server or Wi-Fi. Result 1 names the other schedule in an
            // alert. Result 2 shows the difference-overlap message. Any other value does nothing.
            switch (VeranoUtil.checkOverlap(mReadyTime.getText().toString(), mEndTime.getText().toString(), readyTime, endTime)) {
                case 0:
                    if (mVerano.isConnectInternet()) {
                        updateScheduleFromServer(true, VeranoAction.ACTION_SET_SCHEDULE);
                    } else {
                        setScheduleFromWiFi();
                    }
                    break;

                case 1:
                    mAlertHelper.showAlert(String.format(getString(R.string.error_time_overlap),
                            otherOption), getString(R.string.ok), false);
                    break;

                case 2:
                    mAlertHelper.showAlert(getString(R.string.error_time_difference_overlap),
                            getString(R.string.ok), false);
                    break;
            }
        } else {
            mAlertHelper.showAlert(getString(R.string.error_time_difference),
                    getString(R.string.ok), false);
        }
    }

    private void setScheduleFromWiFi() {
        // Sends only after onConnected has set the shared flag. Otherwise it asks the user to go
        // and connect.
        if (IS_WIFI_CONNECTED) {
            // This spinner stays up on success: handleSetScheduleSuccess goes on to
            // setWeekDaysFromWiFi, which dismisses it after the second transfer.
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
                // Sends the times and temperature built by generateScheduleTimeData, together with
                // the stored schedule string. The weekday mask goes in a separate transfer.
                transferData.setSchedule(getActivity(), mVerano.getCurrentSchedule(), generateScheduleTimeData(), new TransferData.OnResponseListener() {
                    @Override
                    public void onSuccessResponse(String response) {
                        handleSetScheduleSuccess();
                    }

                    @Override
                    public void onErrorResponse(String errorMessage) {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        mAlertHelper.showAlert(errorMessage, getString(R.string.ok), false);
                    }
                });
            } catch (Exception e) {
            }
        } else {
            showGoToConnectWiFiConfirmation();
        }
    }

    /**
     * Returns six strings: ready hour, ready minute, end hour, end minute (24-hour), temperature
     * and tag. For example, "6:05 AM", "8:30 PM", 45.0 and tag 0 give
     * {"6","5","20","30","45.0","0"}. It also refreshes mReadyHour and mReadyMinute for the alarm,
     * and returns null if either parse fails.
     */
    private String[] generateScheduleTimeData() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            Date date = sdf.parse(mReadyTime.getText().toString());
            mReadyHour = Integer.parseInt(new SimpleDateFormat("HH").format(date));
            mReadyMinute = Integer.parseInt(new SimpleDateFormat("mm").format(date));

            date = sdf.parse(mEndTime.getText().toString());
            mEndHour = Integer.parseInt(new SimpleDateFormat("HH").format(date));
            mEndMinute = Integer.parseInt(new SimpleDateFormat("mm").format(date));

            return new String[]{
                    String.valueOf(mReadyHour),
                    String.valueOf(mReadyMinute),
                    String.valueOf(mEndHour),
                    String.valueOf(mEndMinute),
                    String.valueOf(selectedTemp),
                    String.valueOf(mCurrentTag)
            };
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Builds a JSON body with the schedule command for the given action and the user id, adds the
     * access and device tokens as headers, and posts with the refresh token. The new command is
     * stored locally only after the server answers.
     */
    private void updateScheduleFromServer(final boolean checked, final VeranoAction veranoAction) {
        try {
            JSONObject jsonObject = new JSONObject();
            String verano;

            // The two status actions derive their command from the stored schedule.
            // ACTION_SET_SCHEDULE also adds the weekly setting, and any other action resends the
            // stored schedule unchanged.
            switch (veranoAction) {
                case ACTION_UPDATE_SCHEDULE_ONE_STATUS:
                    verano = CommandProcessor.generateSchedule1StatusCommand(
                            mVerano.getCurrentSchedule());
                    break;

                case ACTION_UPDATE_SCHEDULE_TWO_STATUS:
                    verano = CommandProcessor.generateSchedule2StatusCommand(
                            mVerano.getCurrentSchedule());
                    break;

                case ACTION_SET_SCHEDULE:
                    // Index 0 is schedule 1's mask and index 1 is schedule 2's, so one command
                    // carries both, and the untouched schedule keeps its stored days.
                    String[] data = generateSelectedSchedule();
                    jsonObject.put("weekly_setting",
                            CommandProcessor.generateWeekDaysCommand(data[0], data[1]));

                    verano = CommandProcessor.generateSetScheduleCommand(
                            mVerano.getCurrentSchedule(), generateScheduleTimeData());
                    break;

                default:
                    verano = mVerano.getCurrentSchedule();
                    break;
            }

            jsonObject.put("schedule_setting", verano);
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            // Final copies for the callback, which runs after the request returns.
            final String newScheduleCommand = verano;
            final String deviceToken = mVerano.getDeviceToken();
            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            header.put("Device-Token", deviceToken);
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
                    "https://api.example/mobileapps/verano/index.php?updateSettingsFromMobile",
                    refreshToken, header, jsonObject, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Results are applied only while the fragment is attached.
                            if (isAdded() && getActivity() != null) {
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }

                                // The sent command becomes the current schedule first; then the
                                // action-specific state is saved.
                                mVerano.setCurrentSchedule(newScheduleCommand);
                                mVeranoActions.updateVerano(mVerano);

                                switch (veranoAction) {
                                    case ACTION_UPDATE_SCHEDULE_ONE_STATUS:
                                        mVerano.setSchedule1Status(checked);
                                        mVeranoActions.updateVerano(mVerano);

                                        // Turning a schedule off cancels the notification with id
                                        // 100.
                                        if (!checked) {
                                            Util.cancelNotification(getActivity(), 100);
                                        }
                                        break;

                                    case ACTION_UPDATE_SCHEDULE_TWO_STATUS:
                                        mVerano.setSchedule2Status(checked);
                                        mVeranoActions.updateVerano(mVerano);

                                        if (!checked) {
                                            Util.cancelNotification(getActivity(), 100);
                                        }
                                        break;

                                    // The set action registers the alarm and saves the fields
                                    // through handleSetScheduleSuccess, which also dismisses the
                                    // spinner on this path.
                                    case ACTION_SET_SCHEDULE:
                                        handleSetScheduleSuccess();
                                        break;
                                }

                                // Records when the server was last updated.
                                // readScheduleDataFromServer passes this time to Util.checkTime to
                                // decide whether to apply the server's copy.
                                getSharedPreferencesEditor().putLong("lastUpdatedTime",
                                        System.currentTimeMillis()).apply();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            // Only the status toggles change the switch, so only they revert it,
                            // without calling the listener.
                            if (veranoAction == VeranoAction.ACTION_UPDATE_SCHEDULE_ONE_STATUS
                                    || veranoAction == VeranoAction.ACTION_UPDATE_SCHEDULE_TWO_STATUS) {
                                mScheduleStatus.setCheckedWithoutCallingListener(!checked, SetScheduleFragment.this);
                            }
                            Util.handleResponse(getActivity(), error);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the alarm at the edited schedule's ready hour and minute, with 0 or 1 as the
     * schedule index, then saves the fields into mVerano. Online, the flow ends here with a
     * message. Offline, it goes on to send the weekday mask.
     */
    private void handleSetScheduleSuccess() {
        if (mCurrentTag == SCHEDULE_1_TAG) {
            VeranoUtil.registerAlarmForSchedule(getActivity(),
                    mVerano.getSerialNumber(), VeranoNotificationAction.SCHEDULE_1,
                    0, mReadyHour, mReadyMinute);
        } else {
            VeranoUtil.registerAlarmForSchedule(getActivity(),
                    mVerano.getSerialNumber(), VeranoNotificationAction.SCHEDULE_2,
                    1, mReadyHour, mReadyMinute);
        }

        saveScheduleInLocal();

        if (mVerano.isConnectInternet()) {
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            mAlertHelper.showAlert(getString(R.string.info_schedule_sent),
                    getString(R.string.ok), false);
        } else {
            setWeekDaysFromWiFi();
        }
    }

    /**
     * The second Wi-Fi transfer sends both masks and dismisses the spinner that
     * setScheduleFromWiFi left showing.
     */
    private void setWeekDaysFromWiFi() {
        String[] data = generateSelectedSchedule();
        TransferData transferData = new TransferData();
        transferData.setScheduleWeekDays(getActivity(), data[0], data[1], new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                mAlertHelper.showAlert(getString(R.string.info_schedule_success),
                        getString(R.string.ok), false);
            }

            @Override
            public void onErrorResponse(String errorMessage) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                mAlertHelper.showAlert(errorMessage, getString(R.string.ok), false);
            }
        });
    }

    /**
     * The edited schedule uses weekDaysString, and the other uses its stored mask or "0000000".
     * For example, editing schedule 2 with "0110000" while schedule 1 has none stored gives
     * {"0000000","0110000"}.
     */
    private String[] generateSelectedSchedule() {
        String week1, week2;

        if (mCurrentTag == SCHEDULE_1_TAG) {
            week1 = weekDaysString;
            week2 = mVerano.getSchedule2WeekDays() != null ? mVerano.getSchedule2WeekDays() :
                    "0000000";
        } else {
            week1 = mVerano.getSchedule1WeekDays() != null ? mVerano.getSchedule1WeekDays() :
                    "0000000";
            week2 = weekDaysString;
        }

        return new String[]{week1, week2};
    }

    /**
     * Yes switches the host to the connect menu item. This casts the activity, so the host must be
     * MainActivity.
     */
    private void showGoToConnectWiFiConfirmation() {
        mAlertHelper.showAlert(null, String.format(getString(R.string.confirm_goto_connect_wifi),
                mVerano.getSSID()), getString(R.string.yes), getString(R.string.no), (
                (dialogInterface, i) -> ((MainActivity)getActivity()).setSelectedMenu(
                        R.id.nav_verano_connect, true)), (
                (dialogInterface, i) -> dialogInterface.dismiss()), false);
    }

    /**
     * Copies the current field values and weekDaysString into the edited schedule and persists
     * them. The read paths call it after populateScheduleToUI has filled the fields.
     */
    private void saveScheduleInLocal() {
        if (mCurrentTag == SCHEDULE_1_TAG) {
            mVerano.setSchedule1ReadyTime(mReadyTime.getText().toString());
            mVerano.setSchedule1EndTime(mEndTime.getText().toString());
            mVerano.setSchedule1Temperature(String.valueOf(selectedTemp));
            mVerano.setSchedule1WeekDays(weekDaysString);
        } else if (mCurrentTag == SCHEDULE_2_TAG) {
            mVerano.setSchedule2ReadyTime(mReadyTime.getText().toString());
            mVerano.setSchedule2EndTime(mEndTime.getText().toString());
            mVerano.setSchedule2Temperature(String.valueOf(selectedTemp));
            mVerano.setSchedule2WeekDays(weekDaysString);
        }
        mVeranoActions.updateVerano(mVerano);
    }

    /**
     * Reads the schedule from the device. Only the schedule-1 instance shows a spinner; both apply
     * the result.
     */
    private void getScheduleData() {
        if (mCurrentTag == SCHEDULE_1_TAG) {
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_fetching_schedule))
                    .setDimAmount(0.5f)
                    .show();
        }

        TransferData transferData = new TransferData();
        transferData.getSchedule(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (isAdded() && getActivity() != null) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }

                    // Parses the device's schedule into mVerano and the fields, then saves the
                    // fields back as the stored schedule.
                    populateScheduleToUI(response);
                    saveScheduleInLocal();
                }
            }

            @Override
            public void onErrorResponse(String errorMessage) {
                if (isAdded() && getActivity() != null) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Asks the server for the stored settings with the same token headers as
     * updateScheduleFromServer. Only the schedule-1 instance shows a spinner, handles errors, or
     * reports missing data.
     */
    private void readScheduleDataFromServer() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            String deviceToken = mVerano.getDeviceToken();
            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            header.put("Device-Token", deviceToken);
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");


            if (mCurrentTag == SCHEDULE_1_TAG) {
                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setCustomView(new SpinView(getActivity()))
                        .setLabel(getString(R.string.info_fetching_schedule))
                        .setDimAmount(0.5f)
                        .show();
            }

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://api.example/mobileapps/verano/index.php?getVeranoSettings", refreshToken,
                    header, jsonObject, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (isAdded()) {
                                if (progressHUD != null && progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }

                                try {
                                    JSONObject data = response.getJSONObject("verano_settings");
                                    if (data.has("schedule_setting")) {
                                        // The weekly string is mapped '#' to '0' and '$' to '1'.
                                        // Schedule 1 takes characters 1 to 7 and schedule 2
                                        // characters 8 to 14, so the first character is skipped.
                                        String weeklyStr = data.getString("weekly_setting").replaceAll("#", "0")
                                                .replaceAll("\\$", "1");
                                        // Server data is applied only when Util.checkTime accepts
                                        // the last local update time, which is 0 if this app has
                                        // never sent one.
                                        if (Util.checkTime(getSharedPreferences().getLong("lastUpdatedTime",
                                                0), System.currentTimeMillis())) {
                                            populateScheduleToUI(data.getString("schedule_setting"));
                                            saveScheduleInLocal();
                                            if (mCurrentTag == SCHEDULE_1_TAG) {
                                                weekDaysString = weeklyStr.substring(1, 8);
                                                mVerano.setSchedule1WeekDays(weekDaysString);
                                            } else {
                                                weekDaysString = weeklyStr.substring(8, 15);
                                                mVerano.setSchedule2WeekDays(weekDaysString);
                                            }
                                            mVeranoActions.updateVerano(mVerano);
                                        }
                                        // Runs whenever a schedule setting is present, even if it
                                        // was not applied, and rebuilds the days from the current
                                        // weekDaysString.
                                        initWeekDays();
                                    } else if (mCurrentTag == SCHEDULE_1_TAG) {
                                        mAlertHelper.showAlert(getString(R.string.error_no_data),
                                                getString(R.string.ok), false);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (isAdded() && mCurrentTag == SCHEDULE_1_TAG) {
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                Util.handleResponse(getActivity(), error);
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The device's mask string has schedule 1 in characters 0 to 6 and schedule 2 in 7 to 13, with
     * no leading character unlike the server string. Errors leave the days as they are.
     */
    private void getWeekDaysData() {
        TransferData transferData = new TransferData();
        transferData.getScheduleWeekDays(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (mCurrentTag == SCHEDULE_1_TAG) {
                    weekDaysString = response.substring(0, 7);
                    mVerano.setSchedule1WeekDays(weekDaysString);
                } else {
                    weekDaysString = response.substring(7, 14);
                    mVerano.setSchedule2WeekDays(weekDaysString);
                }

                mVeranoActions.updateVerano(mVerano);
                initWeekDays();
            }

            @Override
            public void onErrorResponse(String errorMessage) {

            }
        });
    }

    /**
     * Character 12 of the schedule string holds the control bits, which VeranoUtil.checkStatus
     * reads into four flags. formatScheduleResponse gives schedule 1's ready time, end time and
     * temperature at indexes 0 to 2 and schedule 2's at 3 to 5.
     */
    private void populateScheduleToUI(String scheduleData) {
        char controlBits = scheduleData.charAt(12);
        String[] schedules = VeranoUtil.formatScheduleResponse(scheduleData);

        mVerano.setSchedule1Status(VeranoUtil.checkStatus(controlBits,
                VeranoConstants.CHECK_SCHEDULE_ONE_STATUS));
        mVerano.setSchedule2Status(VeranoUtil.checkStatus(controlBits,
                VeranoConstants.CHECK_SCHEDULE_TWO_STATUS));
        mVerano.setStandByStatus(VeranoUtil.checkStatus(controlBits,
                VeranoConstants.CHECK_STAND_BY));
        mVerano.setManualModeStatus(VeranoUtil.checkStatus(controlBits,
                VeranoConstants.CHECK_MANUAL_MODE));
        // The raw string becomes the current schedule, which later status and set commands are
        // built from.
        mVerano.setCurrentSchedule(scheduleData);
        mVeranoActions.updateVerano(mVerano);

        if (mCurrentTag == SCHEDULE_1_TAG) {
            // In stand-by or manual mode the switch stays off and disabled, as set in
            // initComponents.
            if (!mVerano.isStandByStatus() && !mVerano.isManualModeStatus()) {
                mScheduleStatus.setCheckedWithoutCallingListener(mVerano.isSchedule1Status(), this);
            }
            mReadyTime.setText(schedules[0]);
            mEndTime.setText(schedules[1]);
            mTemperature.setText(String.format(getString(R.string.current_temperature_value),
                    schedules[2]));
            selectedTemp = Float.parseFloat(schedules[2]);

        } else if (mCurrentTag == SCHEDULE_2_TAG) {
            if (!mVerano.isStandByStatus() && !mVerano.isManualModeStatus()) {
                mScheduleStatus.setCheckedWithoutCallingListener(mVerano.isSchedule2Status(), this);
            }
            mReadyTime.setText(schedules[3]);
            mEndTime.setText(schedules[4]);
            mTemperature.setText(String.format(getString(R.string.current_temperature_value),
                    schedules[5]));
            selectedTemp = Float.parseFloat(schedules[5]);
        }
    }

    /**
     * Both times are parsed in UTC so that no time-zone or daylight shift affects the comparison.
     * For example, "8:00 PM" to "9:00 PM" gives true and the reverse gives false. A parse failure
     * falls through and returns true.
     */
    private boolean checkTimeDifference(String start, String end) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date startDate = sdf.parse(start);
            Date endDate = sdf.parse(end);
            long startMills = startDate.getTime();
            long endMills = endDate.getTime();
            if (endMills <= startMills) {
                return false;
            }
        } catch (Exception e) {

        }
        return true;
    }

    private void showTemperaturePicker() {
        // Temperatures from 35 to 75
        String[] temps = new String[41];
        // Index i holds i + 35, so index 0 is "35" and index 40 is "75".
        for (int i = 0; i <= 40; i++) {
            temps[i] = String.valueOf(i + 35);
        }

        View view =  LayoutInflater.from(getActivity())
                .inflate(R.layout.layout_wheel_view, null);
        final WheelView wheelView = view.findViewById(R.id.wheelView);
        wheelView.setOffset(1);
        wheelView.setItems(Arrays.asList(temps));
        // The selection is the truncated temperature minus 35; for example, 47.0 selects index 12.
        // The wheel copy is reset so that cancelling leaves selectedTemp unchanged.
        wheelView.setSelection((int) selectedTemp - 35);
        selectedTempInWheel = selectedTemp;
        wheelView.setOnWheelViewListener(
                new WheelView.OnWheelViewListener() {
                    @Override
                    public void onSelected(int selectedIndex, String item) {
                        // Only the wheel copy changes while scrolling. selectedTemp changes on OK.
                        selectedTempInWheel = Float.parseFloat(item);
                    }
                });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
            selectedTemp = selectedTempInWheel;
            // After picking, the text uses selected_temperature_value, while loaded schedules use
            // current_temperature_value.
            mTemperature.setText(String.format(getString(R.string.selected_temperature_value),
                    String.valueOf(selectedTemp)));
        });
        builder.setNegativeButton(getString(R.string.cancel),
                ((dialogInterface, i) -> dialogInterface.dismiss()));
        builder.setCancelable(true).show();
    }

    /**
     * Time-picker dialog whose result goes into the target fragment's ready-time or end-time
     * field, chosen by the "endTime" argument.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        public static TimePickerFragment newInstance(int fixedHour, int fixedMinute) {
            TimePickerFragment fragment = new TimePickerFragment();
            Bundle args = new Bundle();
            args.putInt("initHour", fixedHour);
            args.putInt("initMinute", fixedMinute);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Starts on the hour and minute passed to newInstance. The 24-hour mode follows the
            // device setting.
            int hour = getArguments().getInt("initHour");
            int minute = getArguments().getInt("initMinute");

            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Casts the target fragment, so both callers must call setTargetFragment with a
            // SetScheduleFragment before show. The chosen time is formatted with
            // Util.formattedTime and written into the selected field.
            SetScheduleFragment owner = (SetScheduleFragment) getTargetFragment();
            (getArguments().getBoolean("endTime") ? owner.mEndTime : owner.mReadyTime)
                    .setText(Util.formattedTime(hourOfDay, minute));
        }
    }
}
