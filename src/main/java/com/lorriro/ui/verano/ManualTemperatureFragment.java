/*
 * Lets the user turn a water heater's manual mode on or off and pick a manual target temperature.
 * It reaches the heater either through a server or directly over the heater's Wi-Fi through
 * TransferData, depending on mVerano.isConnectInternet(). A repeating CountDownTimer polls every
 * 30 seconds: offline it asks the device for the current temperature, online it fetches settings
 * from the server. Both paths feed populateCurrentTemperature and populateScheduleData, which
 * update the mVerano record, the static VeranoConstants values and the views. User actions pass
 * the guards in setManualTemperature or updateManualMode, build a schedule command with
 * CommandProcessor, send it, and on success persist mVerano and register an alarm; every async
 * callback returns early once the fragment is no longer added.
 */
package com.lorriro.ui.verano;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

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
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for its own Set button, the temperature field and the manual-mode switch; the switch
 * listener is attached only when the heater is not on stand-by.
 */
public class ManualTemperatureFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Static, so shared by every instance; set true only when the Wi-Fi receiver reports a
     * connection, reset in initComponents and on network errors, and read by setManualTemperature
     * to choose between sending over Wi-Fi and asking the user to connect.
     */
    private static boolean IS_WIFI_CONNECTED = false;
    /**
     * Argument key under which newInstance stores the toolbar title that initComponents reads
     * back.
     */
    private static final String TITLE = "title";

    private SwitchView mManualMode;
    private EditText mTemperature;
    private TextInputLayout mTemperatureLayout;
    private ImageView heaterStatusIndicator;
    private Button mSet;
    private TextView mCurrentTemperature;

    /**
     * Target temperature the user confirmed; 35 is the lowest picker entry, and
     * populateScheduleData overwrites it from a schedule string.
     */
    private float selectedTemp = 35;
    /**
     * Value the wheel currently points at; copied into selectedTemp only when the picker's OK is
     * pressed, so cancelling leaves the target unchanged.
     */
    private float selectedTempInWheel = 35;
    private AlertDialog mAlertDialog;

    private Handler handler = new Handler();
    /**
     * Repeating poll started by readAndUpdateCurrentTemperature; cancelled before each replacement
     * and in onDestroy.
     */
    private CountDownTimer countDownTimer;
    /**
     * Counts server polls; readScheduleDataFromServer shows its progress HUD and reports errors
     * only for poll 0, so later background polls run silently.
     */
    private int callLoop = 0;
    /**
     * Make the dry-heat alerts escalate once each per fragment instance: the first detection shows
     * an info alert, the second offers to send the dry-heat command, and later detections show
     * nothing, since initComponents does not reset these flags.
     */
    private boolean dryHeatInfoShown = false, dryHeatReset = false;
    /**
     * Time of the last handled Wi-Fi connection, used to drop repeat onConnected calls that arrive
     * within 2000 ms.
     */
    private long mOnConnectedTriggeredAt;
    /**
     * True after a connect-to-heater prompt was shown; blocks another prompt until a later failure
     * clears it after a 2000 ms delay.
     */
    private boolean mIsConnecting = false;

    /**
     * initComponents calls getArguments().getString(TITLE), so the fragment must be created
     * through this method for its arguments to exist.
     */
    public static ManualTemperatureFragment newInstance(String title) {
        ManualTemperatureFragment fragment = new ManualTemperatureFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manual_temperature, container, false);
        // initComponents is called last, after these base-class setup calls, because it reads
        // mVerano.
        initSharedPreference();
        initHelpers();
        initActions();
        initVerano();
        initComponents(view);
        // Offline, the first poll waits for the Wi-Fi receiver's onConnected; online, it starts
        // 300 ms later through handler.
        if (!mVerano.isConnectInternet()) {
            initWifiReceiver();
        } else {
            handler.postDelayed(()-> readAndUpdateCurrentTemperature(), 300);
        }
        return view;
    }

    private void initComponents(final View view) {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        // Cleared on each view creation, so a Wi-Fi send is possible only after the receiver
        // reports a connection for this view.
        IS_WIFI_CONNECTED = false;
        super.initComponents();
        // Resets the poll counter and target, so a recreated view starts with a HUD-showing first
        // poll and the default 35.
        callLoop = 0;
        selectedTemp = 35;
        selectedTempInWheel = 35;
        mTemperature = view.findViewById(R.id.temperatureEditText);
        mTemperatureLayout = view.findViewById(R.id.temperatureLayout);
        heaterStatusIndicator = view.findViewById(R.id.heaterIcon);
        mSet = view.findViewById(R.id.set);
        mCurrentTemperature = view.findViewById(R.id.currentTemperature);
        // Shows the last saved manual temperature if there is one; setManualTemperature rejects
        // the field while it still equals the default-value string.
        if (mVerano.getManualTemperature() != null) {
            mTemperature.setText(String.format(getString(R.string.selected_temperature_value), mVerano.getManualTemperature()));
        }
        mManualMode = view.findViewById(R.id.manualMode);
        // Sets the saved state without firing onCheckedChanged, so opening the screen sends no
        // mode update; on stand-by the switch is made unclickable and gets no listener at all.
        mManualMode.setCheckedWithoutCallingListener(mVerano.isManualModeStatus(), this);
        if (mVerano.isStandByStatus()) {
            mManualMode.setClickable(false);
        } else {
            mManualMode.setOnCheckedChangeListener(this);
        }
        // On stand-by a fixed placeholder is shown; otherwise the last reading held in the static
        // VeranoConstants field, which keeps its value across screens until the next poll.
        mCurrentTemperature.setText(mVerano.isStandByStatus() ? getString(R.string.current_temperature_value_default_stand_by) : String.format(getString(R.string.current_temperature_value), String.valueOf(VeranoConstants.CURRENT_TEMPERATURE_VALUE)));
        // The heater icon mirrors the static relay flag that relayUpdate sets from each
        // temperature reading.
        if (VeranoConstants.isRelay) {
            heaterStatusIndicator.setImageResource(R.drawable.ic_heater_on);
        } else {
            heaterStatusIndicator.setImageResource(R.drawable.ic_heater_off);
        }
        mSet.setOnClickListener(this);
        mTemperature.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.set:
                // The target must be strictly above the current reading, so equal values are
                // rejected too: current 40 with target 40 shows the low-temperature error.
                if (VeranoConstants.CURRENT_TEMPERATURE_VALUE < selectedTemp) {
                    setManualTemperature();
                } else {
                    mAlertHelper.showAlert(getString(R.string.error_no_low_temperature), getString(R.string.ok), false);
                }
                break;
            case R.id.temperatureEditText:
                showTemperaturePicker();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
        // Only user changes of the manual-mode switch arrive here; programmatic changes go through
        // setCheckedWithoutCallingListener and never reach this method.
        switch (compoundButton.getId()) {
            case R.id.manualMode:
                updateManualMode(b);
                break;
        }
    }

    /**
     * Sends the new switch state through the server when online, or straight to the device over
     * Wi-Fi otherwise; on failure either path flips the switch back without firing this listener
     * again.
     */
    private void updateManualMode(final boolean isChecked) {
        if (mVerano.isConnectInternet()) {
            updateManualTemperatureFromServer(selectedTemp, isChecked, VeranoAction.ACTION_UPDATE_MANUAL_MODE_STATUS, VeranoConstants.CURRENT_TEMPERATURE_VALUE);
        } else {
            String currentSchedule = mVerano.getCurrentSchedule();
            // Turning manual mode on while the water is already hotter than the target first
            // rewrites the schedule's manual temperature to the current reading, e.g. current 48
            // and target 40 sends 48; the field shows 48 but selectedTemp is left unchanged.
            if (VeranoConstants.CURRENT_TEMPERATURE_VALUE > selectedTemp && isChecked) {
                currentSchedule = CommandProcessor.generateManualTempCommand(VeranoConstants.CURRENT_TEMPERATURE_VALUE, currentSchedule);
                mTemperature.setText(String.format(getString(R.string.selected_temperature_value), String.valueOf(VeranoConstants.CURRENT_TEMPERATURE_VALUE)));
            }
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_loading))
                    .setDimAmount(0.5f)
                    .show();
            // The device's reply string becomes the stored schedule in handleStatusUpdateSuccess.
            new TransferData()
                    .setManualModeStatusUpdate(getActivity(), currentSchedule, new TransferData.OnResponseListener() {
                        @Override
                        public void onSuccessResponse(String message) {
                            handleStatusUpdateSuccess(isChecked, message);
                        }

                        @Override
                        public void onErrorResponse(String message) {
                            if (!isAdded() || getActivity() == null) return;
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            mManualMode.setCheckedWithoutCallingListener(!isChecked, ManualTemperatureFragment.this);
                        }
                    });
        }
    }

    /**
     * Shared success path of both mode-update routes: message is the device reply over Wi-Fi, or
     * the command that was sent when online, and it replaces the stored schedule before the record
     * is persisted.
     */
    private void handleStatusUpdateSuccess(final boolean isChecked, final String message) {
        if (!isAdded() || getActivity() == null) return;
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
        mVerano.setCurrentSchedule(message);
        mVerano.setManualModeStatus(isChecked);
        mVeranoActions.updateVerano(mVerano);
        // Turning the mode on registers the manual-temperature alarm from the current hour and
        // minute; turning it off cancels notification 102.
        if (isChecked) {
            int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
            int min = Integer.parseInt(new SimpleDateFormat("mm").format(new Date()));
            VeranoUtil.registerAlarmForManualTemp(getActivity(), mVerano.getSerialNumber(), VeranoNotificationAction.MANUAL_TEMPERATURE, 2, hour, min);
        } else {
            Util.cancelNotification(getActivity(), 102);
        }
    }

    /**
     * Estimates the wait in minutes from the temperature gap, rounded up to the next multiple of
     * 5: selected 50 and current 37 give 13, 13 % 5 = 3, so 13 + 5 - 3 = 15; an exact multiple
     * still gains 5, so a gap of 10 gives 15.
     */
    private void showTimeRequired(float currentTemperature) {
        float difference = selectedTemp - currentTemperature;
        float result = (difference + 5) - difference % 5;
        int mins = (int) result;
        mAlertHelper.showAlert(getString(R.string.info_set_temperature, String.valueOf(mins)), getString(R.string.ok), true);
    }

    private void showTemperaturePicker() {
        // Offers whole degrees 35 to 75 (41 entries, index i holding i + 35) and opens on the
        // current target, e.g. 42 selects index 7; selectedTemp must lie within that range for the
        // index to be valid.
        String[] temp = new String[41];
        for (int i = 0; i <= 40; i++) {
            temp[i] = String.valueOf(i + 35);
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_wheel_view, null);
        WheelView wheelView = view.findViewById(R.id.wheelView);
        wheelView.setOffset(1);
        wheelView.setItems(Arrays.asList(temp));
        wheelView.setSelection((int) selectedTemp - 35);
        // Seeds the wheel value so pressing OK without scrolling keeps the current target, with
        // any fraction dropped (42.5 becomes 42).
        selectedTempInWheel = (int) selectedTemp;
        wheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                selectedTempInWheel = Float.parseFloat(item);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            selectedTemp = selectedTempInWheel;
            mTemperature.setText(String.format(getString(R.string.selected_temperature_value), String.valueOf(selectedTemp)));
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        mAlertDialog = builder.setCancelable(true).show();
    }

    /**
     * Replaces any previous registration with a fresh one; a new callback is built only while
     * mWifiReceiverHandler is null.
     */
    private void initWifiReceiver() {
        unRegisterWifiReceiver();
        if (mWifiReceiverHandler == null) {
            initWiFiStateReceiver(new NetworkStateChanged() {
                @Override
                public void onConnected(Context context, NetworkInfo info) {
                    // Drops connections reported within 2000 ms of the last handled one;
                    // onConnectedActions stamps the time and closes any open connection alert.
                    if (mOnConnectedTriggeredAt + 2000 > System.currentTimeMillis()) {
                        return;
                    }
                    onConnectedActions();
                    // After marking Wi-Fi as usable, opens the device socket and, 300 ms later,
                    // starts the poll and reads the schedule from the device.
                    IS_WIFI_CONNECTED = true;
                    new TransferData().initSocket(getActivity(), null);
                    handler.postDelayed(() -> {
                        readAndUpdateCurrentTemperature();
                        getScheduleData();
                    }, 300);
                }

                @Override
                public void onConnectedToDifferentNetwork() {
                    // Both failure callbacks block Wi-Fi sends and may show the connect prompt,
                    // subject to the throttle in canShowConnectToHeaterPrompt.
                    IS_WIFI_CONNECTED = false;
                    canShowConnectToHeaterPrompt();
                }

                @Override
                public void onConnectionError() {
                    IS_WIFI_CONNECTED = false;
                    canShowConnectToHeaterPrompt();
                }
            });
        }
        registerWifiReceiver();
    }

    private void onConnectedActions() {
        mOnConnectedTriggeredAt = System.currentTimeMillis();
        if(mConnectionAlert != null && mConnectionAlert.getAlertDialog() != null && mConnectionAlert.getAlertDialog().isShowing()) {
            mConnectionAlert.getAlertDialog().dismiss();
        }
    }

    /**
     * Throttles the connect-to-heater prompt: the first failure shows it and sets mIsConnecting; a
     * failure while the flag is set only schedules it to clear after 2000 ms, so the next failure
     * after that shows the prompt again.
     */
    private void canShowConnectToHeaterPrompt() {
        if (mIsConnecting) {
            new Handler().postDelayed(() -> mIsConnecting = false, 2000);
        } else {
            connectToWaterHeaterPrompt(false);
            mIsConnecting = true;
        }
    }

    /**
     * Guards run in order: stand-by, manual mode off, no temperature chosen; only then is the
     * route picked: server when online, Wi-Fi when the device link is up, and otherwise a prompt
     * to connect.
     */
    private void setManualTemperature() {
        if (mVerano.isStandByStatus()) {
            mAlertHelper.showAlert(getString(R.string.error_stand_by_off_manual_mode), getString(R.string.ok), false);
            return;
        }
        if (!mVerano.isManualModeStatus()) {
            mAlertHelper.showAlert(getString(R.string.error_manual_mode_status), getString(R.string.ok), false);
            return;
        }
        // A field still equal to the default-value string is treated as no temperature chosen and
        // marks the input layout with an error.
        if (mTemperature.getText().toString().equals(getString(R.string.selected_default_temperature_value))) {
            mTemperatureLayout.setError(getString(R.string.error_select_temperature));
            return;
        }
        if (!mVerano.isConnectInternet()) {
            if (IS_WIFI_CONNECTED) {
                setManualTemperatureFromWiFi(VeranoConstants.CURRENT_TEMPERATURE_VALUE);
            } else {
                showGoToConnectWiFiConfirmation();
            }
        } else {
            updateManualTemperatureFromServer(selectedTemp, false, VeranoAction.ACTION_SET_MANUAL_TEMPERATURE, VeranoConstants.CURRENT_TEMPERATURE_VALUE);
        }
    }

    /**
     * Sends selectedTemp together with the stored schedule to the device; the current reading
     * passed in is used only for the wait estimate shown on success.
     */
    private void setManualTemperatureFromWiFi(final float currentTemperature) {
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_updating))
                .setDimAmount(0.5f)
                .show();
        new TransferData()
                .setManualTemperature(getActivity(), selectedTemp, mVerano.getCurrentSchedule(), new TransferData.OnResponseListener() {
                    @Override
                    public void onSuccessResponse(String message) {
                        handleManualTemperatureSuccess(currentTemperature);
                    }

                    @Override
                    public void onErrorResponse(String message) {
                        if (!isAdded() || getActivity() == null) return;
                        mAlertHelper.showAlert(message, getString(R.string.ok), false);
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                    }
                });
    }

    /**
     * Shared success path of both set routes: saves the target as text, persists the record,
     * registers the manual-temperature alarm at the current time and shows the wait estimate.
     */
    private void handleManualTemperatureSuccess(final float currentTemperature) {
        if (!isAdded() || getActivity() == null) return;
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
        mVerano.setManualTemperature(String.valueOf(selectedTemp));
        mVeranoActions.updateVerano(mVerano);
        int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
        int min = Integer.parseInt(new SimpleDateFormat("mm").format(new Date()));
        VeranoUtil.registerAlarmForManualTemp(getActivity(), mVerano.getSerialNumber(), VeranoNotificationAction.MANUAL_TEMPERATURE, 2, hour, min);
        showTimeRequired(currentTemperature);
    }

    private void readAndUpdateCurrentTemperature() {
        // Long.MAX_VALUE is used so the timer never finishes and acts as a repeating 30-second
        // poll. It stops only through cancel(): in onDestroy, when a complaint subject is found,
        // when the server sends no schedule, or when a new poll replaces it here.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(Long.MAX_VALUE, 30 * 1000) {
            @Override
            public void onTick(long l) {
                // Each tick re-checks the route, so a change in isConnectInternet between ticks
                // switches the poll between device reads and server fetches; ticks after the
                // fragment is detached do nothing.
                if (getActivity() != null && !getActivity().isFinishing() && isAdded() && !mVerano.isConnectInternet()) {
                    if (mVerano.isStandByStatus()) {
                        mCurrentTemperature.setText(getString(R.string.current_temperature_value_default_stand_by));
                    } else {
                        new TransferData().getTemperature(getActivity(), new TransferData.OnResponseListener() {
                            @Override
                            public void onSuccessResponse(String message) {
                                populateCurrentTemperature(message);
                            }

                            @Override
                            public void onErrorResponse(String message) {

                            }
                        });
                    }
                } else if (mVerano.isConnectInternet() && getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    // callLoop++ passes the value before the increment, so only the first server
                    // poll of this view gets 0.
                    readScheduleDataFromServer(callLoop++);
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Handles one reading in priority order: an offline reset-time flag sends the user to time
     * setup; a dry-heat flag updates relay and temperature, then escalates the dry-heat alert;
     * otherwise relay and temperature are updated and an 8-character message is also checked for
     * an error code.
     */
    private void populateCurrentTemperature(String message) {
        if (isAdded() && getActivity() != null) {
            if (VeranoUtil.checkResetTime(message) && !mVerano.isConnectInternet()) {
                handleResetTime();
            } else if (VeranoUtil.checkDryHeat(message)) {
                relayUpdate(message);
                // parseTemperature's result goes into the static field, which the Set check and
                // the mode-update substitution both compare against.
                VeranoConstants.CURRENT_TEMPERATURE_VALUE = VeranoUtil.parseTemperature(message);
                mCurrentTemperature.setText(String.format(getString(R.string.current_temperature_value), String.valueOf(VeranoConstants.CURRENT_TEMPERATURE_VALUE)));
                handleDryHeat();
            } else {
                relayUpdate(message);
                VeranoConstants.CURRENT_TEMPERATURE_VALUE = VeranoUtil.parseTemperature(message);
                mCurrentTemperature.setText(String.format(getString(R.string.current_temperature_value), String.valueOf(VeranoConstants.CURRENT_TEMPERATURE_VALUE)));
                if (message.length() == 8) {
                    VeranoConstants.COMPLAINT_SUBJECT = VeranoUtil.parseError(message);
                }
                // COMPLAINT_SUBJECT is static, so a subject parsed earlier, even on another
                // screen, still stops the poll here and shows the alert whose OK opens the
                // complaint screen.
                if (VeranoConstants.COMPLAINT_SUBJECT != null) {
                    countDownTimer.cancel();
                    mAlertHelper.showAlert(getString(R.string.error_contact_cs, VeranoConstants.COMPLAINT_SUBJECT),
                            getString(R.string.ok),
                            (dialogInterface, i) -> ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_complaint, true),
                            false);
                }
            }
        }
        // Runs after whichever branch was taken, so on stand-by the placeholder always replaces
        // the displayed reading.
        if (mVerano.isStandByStatus()) {
            mCurrentTemperature.setText(getString(R.string.current_temperature_value_default_stand_by));
        }
    }

    private void handleResetTime() {
        // The alert's OK opens the device time configuration screen.
        mAlertHelper.showAlert(String.format(getString(R.string.error_device_time), mVerano.getName()), getString(R.string.ok),
                (dialogInterface, i) -> ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_verano_time_configuration, true), false);
    }

    private void handleDryHeat() {
        if (!dryHeatInfoShown) {
            dryHeatInfoShown = true;
            mAlertHelper.showAlert(getString(R.string.info_dry_heat), getString(R.string.ok), false);
        } else if (!dryHeatReset) {
            dryHeatReset = true;
            // Only this second alert's OK sends the dry-heat command, and no listener is passed
            // for the reply.
            mAlertHelper.showAlert(getString(R.string.info_dry_heat_again), getString(R.string.ok),
                    (dialogInterface, i) -> new TransferData().sendDryHeat(getActivity(), null), false);
        }
    }

    /**
     * Index 6 of the reading carries the relay state: '$' means on, anything else off; the message
     * must have at least 7 characters.
     */
    private void relayUpdate(String message) {
        if (isAdded() && getActivity() != null) {
            char ch = message.charAt(6);
            if (ch == '$') {
                VeranoConstants.isRelay = true;
                heaterStatusIndicator.setImageResource(R.drawable.ic_heater_on);
            } else {
                VeranoConstants.isRelay = false;
                heaterStatusIndicator.setImageResource(R.drawable.ic_heater_off);
            }
        }
    }

    /**
     * Reads the schedule from the device after a Wi-Fi connection, behind a non-cancellable HUD
     * that either reply dismisses.
     */
    private void getScheduleData() {
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_fetching_temperature))
                .setDimAmount(0.5f)
                .show();
        new TransferData().getSchedule(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String message) {
                if (!isAdded() || getActivity() == null) return;
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                populateScheduleData(message);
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
     * Decodes a schedule string: index 11 holds the target as a character code offset by 35, so a
     * character with code 80 gives 45, and index 12 holds a flag character that
     * VeranoUtil.checkStatus tests once per status constant. The whole string then becomes the
     * stored schedule.
     */
    private void populateScheduleData(String message) {
        if (!isAdded() || getActivity() == null) return;
        char ch = message.charAt(12);
        selectedTemp = message.charAt(11) - 35;
        mTemperature.setText(String.format(getString(R.string.selected_temperature_value), String.valueOf(selectedTemp)));
        mVerano.setSchedule1Status(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_SCHEDULE_ONE_STATUS));
        mVerano.setSchedule2Status(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_SCHEDULE_TWO_STATUS));
        mVerano.setStandByStatus(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_STAND_BY));
        mVerano.setManualModeStatus(VeranoUtil.checkStatus(ch, VeranoConstants.CHECK_MANUAL_MODE));
        mVerano.setManualTemperature(String.valueOf(selectedTemp));
        mVerano.setCurrentSchedule(message);
        mVeranoActions.updateVerano(mVerano);
        // On stand-by the switch keeps its unclickable state and is not synced.
        if (!mVerano.isStandByStatus()) {
            mManualMode.setCheckedWithoutCallingListener(mVerano.isManualModeStatus(), this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration happens only through initWifiReceiver, which onCreateView calls only while
        // offline; this undoes it on every pause.
        unRegisterWifiReceiver();
    }

    @Override
    public void onDestroy() {
        // Stops the endless poll; each tick also checks isAdded, so a tick arriving after
        // detachment does nothing.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Fetches current settings from the server using the stored user id and tokens; loop 0 shows
     * the HUD and reports request errors, while later polls stay silent.
     */
    private void readScheduleDataFromServer(int loop) {
        try {
            JSONObject args = new JSONObject();
            args.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());
            String saveCookies = mUserPreferenceActions.getKeyValue("refresh_token");
            if (loop == 0) {
                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setCustomView(new SpinView(getActivity()))
                        .setLabel(getString(R.string.info_fetching_temperature))
                        .setDimAmount(0.5f)
                        .show();
            }
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-service.example/mobileapps/verano/index.php?getVeranoSettings", saveCookies, headers, args, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!isAdded() || getActivity() == null) return;
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    try {
                        JSONObject result = response.getJSONObject("verano_settings");
                        if (result.has("current_temperature")) {
                            populateCurrentTemperature(result.getString("current_temperature"));
                        }
                        if (result.has("schedule_setting")) {
                            // The server schedule is applied only when Util.checkTime accepts the
                            // lastUpdatedTime saved after the last successful upload, compared
                            // with now; otherwise the reading is still shown and the stored
                            // schedule stays as it is.
                            if (Util.checkTime(getSharedPreferences().getLong("lastUpdatedTime", 0), System.currentTimeMillis())) {
                                populateScheduleData(result.getString("schedule_setting"));
                            }
                        } else {
                            // A reply without schedule_setting shows an alert and ends polling for
                            // this view.
                            mAlertHelper.showAlert(getString(R.string.error_no_data), getString(R.string.ok), false);
                            countDownTimer.cancel();
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged, and polling continues on the next
                        // tick.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded() || getActivity() == null) return;
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    if (loop == 0) {
                        Util.handleResponse(getActivity(), error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the command to upload from action: setting a temperature writes temp into the stored
     * schedule; a mode change applies the same hotter-than-target substitution as the Wi-Fi path
     * and then passes the schedule through generateManualModeStatusCommand; any other action
     * resends the stored schedule unchanged.
     */
    private void updateManualTemperatureFromServer(final float temp, final boolean isChecked, final VeranoAction action, final float currentTemperature) {
        try {
            JSONObject args = new JSONObject();
            String newSchedule = null;
            switch (action) {
                case ACTION_SET_MANUAL_TEMPERATURE:
                    newSchedule = CommandProcessor.generateManualTempCommand(temp, mVerano.getCurrentSchedule());
                    break;
                case ACTION_UPDATE_MANUAL_MODE_STATUS:
                    String currentSchedule = mVerano.getCurrentSchedule();
                    if (VeranoConstants.CURRENT_TEMPERATURE_VALUE > selectedTemp && isChecked) {
                        currentSchedule = CommandProcessor.generateManualTempCommand(VeranoConstants.CURRENT_TEMPERATURE_VALUE, currentSchedule);
                        mTemperature.setText(String.format(getString(R.string.selected_temperature_value), String.valueOf(VeranoConstants.CURRENT_TEMPERATURE_VALUE)));
                    }
                    newSchedule = CommandProcessor.generateManualModeStatusCommand(currentSchedule);
                    break;
                default:
                    newSchedule = mVerano.getCurrentSchedule();
                    break;
            }
            // Copied into a final local so the response callback can hand the sent command to
            // handleStatusUpdateSuccess as the new stored schedule.
            final String newScheduleCommand = newSchedule;
            args.put("schedule_setting", newScheduleCommand);
            args.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());
            String saveCookies = mUserPreferenceActions.getKeyValue("refresh_token");
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_updating))
                    .setDimAmount(0.5f)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-service.example/mobileapps/verano/index.php?updateSettingsFromMobile", saveCookies, headers, args, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    // Success goes to the same handlers as the Wi-Fi routes, and those check
                    // isAdded themselves.
                    if (action == VeranoAction.ACTION_UPDATE_MANUAL_MODE_STATUS) {
                        handleStatusUpdateSuccess(isChecked, newScheduleCommand);
                    } else if (action == VeranoAction.ACTION_SET_MANUAL_TEMPERATURE) {
                        handleManualTemperatureSuccess(currentTemperature);
                    }
                    // Recorded after every successful upload; readScheduleDataFromServer passes
                    // this time to Util.checkTime before applying a server schedule.
                    getSharedPreferencesEditor().putLong("lastUpdatedTime", System.currentTimeMillis()).apply();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded() || getActivity() == null) return;
                    // A failed mode change silently reverts the switch, while a failed temperature
                    // set reports the error through Util.handleResponse.
                    if (action == VeranoAction.ACTION_UPDATE_MANUAL_MODE_STATUS) {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        mManualMode.setCheckedWithoutCallingListener(!isChecked, ManualTemperatureFragment.this);
                    } else if (action == VeranoAction.ACTION_SET_MANUAL_TEMPERATURE) {
                        Util.handleResponse(getActivity(), error);
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while building or sending the request is only logged.
            e.printStackTrace();
        }
    }

    private void showGoToConnectWiFiConfirmation() {
        // Yes opens the connect screen for the network named by mVerano.getSSID(); No just closes
        // the dialog.
        mAlertHelper.showAlert(null, String.format(getString(R.string.confirm_goto_connect_wifi), mVerano.getSSID()),
                getString(R.string.yes), getString(R.string.no),
                (dialogInterface, i) -> ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_verano_connect, true),
                (dialogInterface, i) -> dialogInterface.dismiss(),
                false);
    }
}
