/*
 * Lets the user set the Verano heater's clock by sending a date, time and weekday to the heater
 * through TransferData. A one-second timer keeps the date and time fields on the phone's current
 * clock until the user picks a value in the nested picker dialogs. Those dialogs write into the
 * static fields that the send step reads. In direct mode a WiFi receiver tracks whether the phone
 * is on the heater network, and pressing Set while it isn't shows the connect prompt instead.
 * Static state is reset each time the view is created, and the timer and receiver are stopped as
 * the fragment goes away.
 */
package com.lorriro.ui.verano;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.product.verano.TransferData;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextInputLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

public class TimeConfigurationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key for the toolbar title, stored by newInstance.
     */
    private static final String TITLE = "title";
    /**
     * Set by the picker dialogs so the timer stops overwriting a chosen date or time; reset to
     * false in initComponents.
     */
    private static boolean mDateManuallySet;
    private static boolean mTimeManuallySet;
    /**
     * True only between a handled onConnected event and the next disconnect or error event;
     * setTimeConfigurationFromWiFi sends only while it is true.
     */
    private static boolean IS_WIFI_CONNECTED = false;
    /**
     * Components sent to the heater as unpadded decimal strings, with month counted from 1; they
     * are static so the static picker fragments can write them.
     */
    private static String mDay;
    private static String mMonth;
    private static String mYear;
    private static String mHour;
    private static String mMinute;
    /**
     * Time of the last handled onConnected event, used to drop repeats that arrive within 2000 ms.
     */
    private long mOnConnectedTriggeredAt;
    /**
     * Static so the nested static picker fragments can update the shown text; reassigned from each
     * new view in initComponents.
     */
    private static EditText mSelectDate;
    private static EditText mSelectTime;
    private TextInputLayout mSelectDateLayout;
    private TextInputLayout mSelectTimeLayout;
    private AppCompatButton mSet;
    /**
     * Guards canShowConnectToHeaterPrompt against showing repeated prompts.
     */
    private boolean mIsConnecting = false;
    private CountDownTimer mClockTimer;

    public static TimeConfigurationFragment newInstance(String title) {

        TimeConfigurationFragment fragment = new TimeConfigurationFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        ((MainActivity) Objects.requireNonNull(getActivity())).getToolbarTitleView().setText(
                Objects.requireNonNull(getArguments()).getString(TITLE));
        View rootView = inflater.inflate(R.layout.fragment_time_configuration, container, false);
        // initVerano must run before the isConnectInternet check below, which reads mVerano.
        initSharedPreference();
        initHelpers();
        initActions();
        initVerano();
        initComponents(rootView);
        initTime();
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        // The WiFi receiver is set up only in direct mode; in internet mode IS_WIFI_CONNECTED
        // stays false, so Set only shows the connect prompt.
        if (!mVerano.isConnectInternet()) {
            initWifiReceiver();
        }
        return rootView;
    }

    private void initComponents(View rootView) {

        // Static state outlives the instance, so it is reset here for each new view.
        IS_WIFI_CONNECTED = false;
        mDateManuallySet = false;
        mTimeManuallySet = false;
        super.initComponents();
        mSelectDate = rootView.findViewById(R.id.date);
        mSelectTime = rootView.findViewById(R.id.time);
        mSelectDateLayout = rootView.findViewById(R.id.dateLayout);
        mSelectTimeLayout = rootView.findViewById(R.id.timeLayout);
        mSet = rootView.findViewById(R.id.set);
        mSelectDate.setOnClickListener(this);
        mSelectTime.setOnClickListener(this);
        mSet.setOnClickListener(this);
    }

    private void initTime() {

        // Integer.MAX_VALUE ms is about 24.8 days, and onFinish restarts the timer, so it ticks
        // every 1000 ms until onDestroyView cancels it.
        mClockTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
            public void onTick(long millisUntilFinished) {
                Date date = new Date();
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                // Each tick refreshes the fields from the current clock unless a picker set the
                // value; Calendar.MONTH is zero-based, so March gives 2 and mMonth becomes "3".
                if (!mDateManuallySet) {
                    mYear = String.valueOf(calendar.get(Calendar.YEAR));
                    mMonth = String.valueOf(calendar.get(Calendar.MONTH) + 1);
                    mDay = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                    mSelectDate.setText(Util.getDate());
                }
                if (!mTimeManuallySet) {
                    // The shown text comes from Util, while the sent hour and minute come from the
                    // calendar; at 9:05 the sent values are "9" and "5".
                    mSelectTime.setText(Util.getTime());
                    mHour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
                    mMinute = String.valueOf(calendar.get(Calendar.MINUTE));
                }
            }

            public void onFinish() {
                start();
            }
        }.start();
    }

    private void initWifiReceiver() {

        // Unregisters before registering again at the end; the listener is built only while
        // mWifiReceiverHandler is null.
        unRegisterWifiReceiver();
        if (mWifiReceiverHandler == null) {
            initWiFiStateReceiver(new NetworkStateChanged() {
                @Override
                public void onConnected(Context context, NetworkInfo networkInfo) {
                    // Drops onConnected events within 2000 ms of the last handled one: if one is
                    // handled at 10000 ms, one at 11500 is ignored and one at 12100 runs.
                    if (mOnConnectedTriggeredAt + 2000 > System.currentTimeMillis()) {
                        return;
                    }
                    // Dismisses any open connect prompt, marks the link as up and opens the socket
                    // with no listener.
                    onConnectedActions();
                    IS_WIFI_CONNECTED = true;
                    new TransferData().initSocket(getActivity(), null);
                }

                @Override
                public void onConnectedToDifferentNetwork() {
                    // Losing the heater network clears the flag and may prompt again.
                    IS_WIFI_CONNECTED = false;
                    canShowConnectToHeaterPrompt();
                }

                @Override
                public void onConnectionError() {
                    // A connection error is handled the same way as losing the network.
                    IS_WIFI_CONNECTED = false;
                    canShowConnectToHeaterPrompt();
                }
            });
        }
        registerWifiReceiver();
    }

    private void onConnectedActions() {

        // Stamps the time first so the 2000 ms window in onConnected starts here.
        mOnConnectedTriggeredAt = System.currentTimeMillis();
        if (mConnectionAlert != null
                && mConnectionAlert.getAlertDialog() != null
                && mConnectionAlert.getAlertDialog().isShowing()) {
            mConnectionAlert.getAlertDialog().dismiss();
        }
    }

    private void canShowConnectToHeaterPrompt() {

        // A burst of disconnect events shows one prompt. The first call prompts, sets the flag and
        // schedules clearing it after 2000 ms, and later calls only schedule clearing it again.
        if (mIsConnecting) {
            // Only the first scheduled clear matters: after a prompt at 0 ms, a call at 500 ms
            // only schedules, the flag clears at 2000 ms, and a call at 2100 ms prompts again.
            new Handler().postDelayed(() -> mIsConnecting = false, 2000);
        } else {
            connectToWaterHeaterPrompt(false);
            mIsConnecting = true;
            new Handler().postDelayed(() -> mIsConnecting = false, 2000);
        }
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // Opening a picker first clears that field's error.
        if (id == R.id.date) {
            mSelectDateLayout.setError(null);
            DialogFragment datePickerFragment = new DatePickerFragment();
            datePickerFragment.show(Objects.requireNonNull(getActivity())
                    .getSupportFragmentManager(), "datePicker");
        } else if (id == R.id.time) {
            mSelectTimeLayout.setError(null);
            DialogFragment timePickerFragment = new TimePickerFragment();
            timePickerFragment.show(Objects.requireNonNull(getActivity())
                    .getSupportFragmentManager(), "timePicker");
        } else if (id == R.id.set) {
            if (validateFields()) {
                setTimeConfigurationFromWiFi();
            }
            // disableView is called for every Set press, whether validation passed or not.
            disableView(mSet, 1000);
        }
    }

    /**
     * Checks whether each field still shows its placeholder and marks only the first one that
     * does; returns true when neither does.
     */
    private boolean validateFields() {

        if (mSelectDate.getText().toString().equals(getString(R.string.select_date))) {
            mSelectDateLayout.setError(getString(R.string.error_select_date));
        } else if (mSelectTime.getText().toString().equals(getString(R.string.select_time))) {
            mSelectTimeLayout.setError(getString(R.string.error_select_time));
        } else {
            return true;
        }
        return false;
    }

    private void setTimeConfigurationFromWiFi() {

        try {
            if (IS_WIFI_CONNECTED) {
                // The weekday is derived from the shown date text, while year, month and day come
                // from the static fields; params are ordered year, month, day, hour, minute,
                // weekday.
                String dayOfWeek = Util.getDayOfTheWeek(mSelectDate.getText().toString());
                String[] params = {mYear, mMonth, mDay, mHour, mMinute, dayOfWeek};
                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setCustomView(new SpinView(getActivity()))
                        .setLabel(getString(R.string.info_updating))
                        .setDimAmount(0.5f)
                        .show();
                new TransferData().updateDeviceTime(getActivity(), params,
                        new TransferData.OnResponseListener() {
                            @Override
                            public void onSuccessResponse(String response) {
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                // Success shows the heater's reply, with a Home button that
                                // switches to the Verano home menu item.
                                mAlertHelper.showAlert(
                                        null,
                                        response,
                                        getString(R.string.home),
                                        getString(R.string.cancel),
                                        (dialog, which) -> ((MainActivity) Objects
                                                .requireNonNull(getActivity()))
                                                .setSelectedMenu(R.id.nave_verano_home, true),
                                        ((dialog, which) -> dialog.dismiss()),
                                        false
                                );
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                // Failure shows the error text with a single OK button.
                                mAlertHelper.showAlert(
                                        error,
                                        getString(R.string.ok),
                                        false);
                            }
                        });
            } else {
                //If the water heater is not connected run the command to show the dialog prompt
                //to connect to water heater wifi
                canShowConnectToHeaterPrompt();
            }
        } catch (Exception e) {

        }
    }

    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            mDateManuallySet = true;
            // Shows day/month/year unpadded, with month counted from 1: dayOfMonth 5 and
            // monthOfYear 2 give text starting "5/3/" and mMonth "3".
            mSelectDate.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
            mYear = String.valueOf(year);
            mMonth = String.valueOf(monthOfYear + 1);
            mDay = String.valueOf(dayOfMonth);
        }
    }

    @SuppressLint("ValidFragment")
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Calendar calendar = Calendar.getInstance();
            // The picker always opens on the current time, not on a time picked earlier.
            int hour24hrs = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour24hrs, minute,
                    android.text.format.DateFormat.is24HourFormat(getActivity()));
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            // Marks the time as user-set so the clock timer stops overwriting it until the next
            // view creation resets the flag.
            mTimeManuallySet = true;
            // The picker uses 24-hour mode only when the device setting asks for it, but hourOfDay
            // always arrives as 0 to 23 and is stored that way.
            mSelectTime.setText(Util.formattedTime(hourOfDay, minute));
            mMinute = String.valueOf(minute);
            mHour = String.valueOf(hourOfDay);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        // Stops WiFi events while the fragment is paused.
        unRegisterWifiReceiver();
    }

    @Override
    public void onDestroyView() {

        // Cancels the self-restarting timer so it stops writing into the static fields once the
        // view is gone.
        if (mClockTimer != null) {
            mClockTimer.cancel();
            mClockTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        // Clears the static flag set in onCreateView.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
        super.onDestroy();
    }
}
