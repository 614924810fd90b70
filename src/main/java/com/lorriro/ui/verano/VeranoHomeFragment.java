/*
 * Home screen for one device: it shows the current temperature, relay state and two schedules, and
 * lets the user switch stand-by, manual mode, either schedule and the connection mode. Every
 * action branches on mVerano.isConnectInternet(). In direct mode, commands go over the local link
 * through TransferData while a Wi-Fi receiver tracks the device network; in internet mode they go
 * as authenticated POSTs through mRequestHelper. A CountDownTimer polls every 30 seconds, and
 * results are written into mVerano, saved through mVeranoActions.updateVerano and redrawn by
 * initOrUpdateSwitches. Switches are set in code with setCheckedWithoutCallingListener, so redraws
 * and rollbacks never re-enter onCheckedChanged.
 */
package com.lorriro.ui.verano;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.constant.Constants;
import com.lorriro.entity.Product;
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
import com.lorriro.view.TextView;
import com.lorriro.view.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for both the switches and the clickable layouts, so
 * onCheckedChanged and onClick each dispatch on the view id.
 */
public class VeranoHomeFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Read from shared preferences in initComponents, defaulting to "NONE" when absent, and passed
     * unchanged to MainActivity.updateMenu whenever the connection mode changes.
     */
    private String mSelectedProductCode, mSelectedProductName, mSelectedProductSN;
    /**
     * Poll counter. syncVeranoStatus passes callLoop++ to readScheduleDataFromServer, so only the
     * first server read of a view gets 0 and shows the progress dialog and error alerts; later
     * polls get 1, 2, and so on and stay silent.
     */
    private int callLoop = 0;
    /**
     * Main-thread handler for the delayed first reads after the view is created or the device
     * network is found; each posted task checks isAdded because the fragment may be detached by
     * the time it runs.
     */
    private Handler handler = new Handler();
    /**
     * These two flags make handleDryHeat escalate once each: the first dry-heat reading shows
     * information, the second offers a reset, and later readings show nothing more while this
     * instance lives.
     */
    private boolean dryHeatInfoShown = false, dryHeatReset = false;
    private boolean mIsConnecting = false;
    private ImageView heaterStatusIndicator;
    /**
     * Static, so it outlives this instance and is shared by all instances. It is set true when the
     * phone's SSID contains the device name, and false on wrong-network or error events. onResume
     * picks the toolbar icon from it, and setManualTemperature in direct mode sends only while it
     * is true.
     */
    private static boolean IS_WIFI_CONNECTED;
    // Switches
    private SwitchView mConnectModeSwitch, mStandBySwitch, mManualModeSwitch, mSchedule1Switch, mSchedule2Switch;
    /**
     * The toolbar refresh button, captured in initEventHandlers; onClick disables it for 5000 ms
     * before reloading, so repeated taps cannot stack reloads.
     */
    private View mRefreshView;
    /**
     * Periodic poller started by getCurrentTemperature. It is cancelled on destroy, when a reading
     * reports an error code, or when the server returns no schedule.
     */
    private CountDownTimer countDownTimer;

    // TextView
    private TextView mModel, mSlNo, mDate, mCurrentTemperature, mManualTemperature, mSchedule1ReadyTime, mSchedule2ReadyTime, mSchedule1EndTime, mSchedule2EndTime, mSchedule1Temperature, mSchedule2Temperature;

    // Layout for switches
    private RelativeLayout mManualModeLayout, mSchedule1Layout, mSchedule2Layout;

    /**
     * Last confirmed manual set point, used as whole degrees. It is seeded to 30, the lowest wheel
     * entry, and replaced by the stored manual temperature in initComponents.
     */
    private float selectedTemp = 30;
    /**
     * Value the wheel currently shows. It is copied into selectedTemp only when the user presses
     * OK and the value is above the current temperature.
     */
    private float selectedTempInWheel = 30;

    /**
     * Time of the last onConnectedActions call; receiver onConnected events arriving within 2000
     * ms of it are dropped.
     */
    private long mOnConnectedTriggeredAt;

    /**
     * Bundle key under which newInstance stores the title argument.
     */
    private static final String TITLE = "title";
    /**
     * @return A new instance of fragment VeranoHomeFragment.
     */
    public static VeranoHomeFragment newInstance(String title) {
        // The title travels in the arguments bundle, so the framework can restore it when it
        // recreates the fragment.
        VeranoHomeFragment veranoHomeFragment = new VeranoHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        veranoHomeFragment.setArguments(bundle);
        return veranoHomeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_verano_home, container, false);
        setHasOptionsMenu(true);
        // The init steps run in a fixed order: initVerano must come before initComponents and
        // initOrUpdateSwitches, which read mVerano at once. Listeners are attached last, after
        // every view field has been found.
        initSharedPreference();
        initHelpers();
        initActions();
        initVerano();
        initComponents(view);
        initOrUpdateSwitches();
        initEventHandlers();

        // Static flag on MainActivity, set each time this view is created. activateInternetMode
        // clears it after a successful switch, and updateConnectMode sets it again for direct
        // mode.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        if(isAdded()){
            // Direct mode watches Wi-Fi changes to find the device network. Internet mode has no
            // receiver and only starts the 30-second poll after 300 ms; each tick then reads from
            // the server.
            if(!mVerano.isConnectInternet()) {
                initWifiReceiver();
            }
            else {
                handler.postDelayed(() -> getCurrentTemperature(), 300);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getToolbar().findViewById(R.id.home).setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).getToolbar().findViewById(R.id.refresh).setVisibility(View.VISIBLE);

        // In direct mode the SSID is checked again on every resume, because the user may have
        // joined the device network while away. A match starts the socket, the schedule read and
        // polling.
        if (!mVerano.isConnectInternet()) {
            checkForConnectivity();
        }

        // The connection icon shows only in direct mode. Its image follows the static
        // IS_WIFI_CONNECTED flag, so it keeps the last known state even when the check above found
        // no match.
        if(!mVerano.isConnectInternet()){
            ((MainActivity) getActivity()).getToolbar().findViewById(R.id.status).setVisibility(View.VISIBLE);
            if (IS_WIFI_CONNECTED) {
                ((ImageView) ((MainActivity) getActivity()).getToolbar().findViewById(R.id.status)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_wifi_con));
            }
            else {
                ((ImageView) ((MainActivity) getActivity()).getToolbar().findViewById(R.id.status)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_wifi_dis));
            }
        }
    }

    /**
     * Binds the views and fills them from the saved mVerano, so the screen shows the last stored
     * schedule and temperature before any fresh data arrives.
     */
    private void initComponents(View view) {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(mVerano.getName());
        super.initComponents();
        // Reset on each view creation, so a recreated view starts polling with callLoop 0 and the
        // wheel defaults to 30 until a stored manual temperature replaces it.
        selectedTemp = 30;
        selectedTempInWheel = 30;
        callLoop = 0;
        mCurrentTemperature = view.findViewById(R.id.currentTemperature);
        heaterStatusIndicator = view.findViewById(R.id.heaterIcon);
        mManualTemperature = view.findViewById(R.id.manualTemperature);
        mSchedule1ReadyTime = view.findViewById(R.id.schedule1Ready);
        mSchedule2ReadyTime = view.findViewById(R.id.schedule2Ready);
        mSchedule1EndTime = view.findViewById(R.id.schedule1end);
        mSchedule2EndTime = view.findViewById(R.id.schedule2end);
        mSchedule1Temperature = view.findViewById(R.id.schedule1Temperature);
        mSchedule2Temperature = view.findViewById(R.id.schedule2Temperature);
        mModel = view.findViewById(R.id.model);
        mSlNo = view.findViewById(R.id.slNo);
        mDate = view.findViewById(R.id.date);
        mSelectedProductCode = getSharedPreferences().getString("selectedProductCode", "NONE");
        mSelectedProductName = getSharedPreferences().getString("selectedProductName", "NONE");
        mSelectedProductSN = getSharedPreferences().getString("selectedProductSN", "NONE");
        mConnectModeSwitch = view.findViewById(R.id.connectMode);
        mStandBySwitch = view.findViewById(R.id.standBy);
        mManualModeSwitch = view.findViewById(R.id.manualSwitch);
        mSchedule1Switch = view.findViewById(R.id.schedule1Switch);
        mSchedule2Switch = view.findViewById(R.id.schedule2Switch);
        mManualModeLayout = view.findViewById(R.id.manualModeLayout);
        mSchedule1Layout = view.findViewById(R.id.schedule1Layout);
        mSchedule2Layout = view.findViewById(R.id.schedule2Layout);

        // Schedule rows are filled only when a ready time was stored; end time and temperature are
        // read under the same test, without their own null checks.
        if (mVerano.getSchedule1ReadyTime() != null) {
            mSchedule1ReadyTime.setText(mVerano.getSchedule1ReadyTime());
            mSchedule1EndTime.setText(mVerano.getSchedule1EndTime());
            mSchedule1Temperature.setText(String.format(getString(R.string.selected_temperature_value_), mVerano.getSchedule1Temperature()));
        }
        if (mVerano.getSchedule2ReadyTime() != null) {
            mSchedule2ReadyTime.setText(mVerano.getSchedule2ReadyTime());
            mSchedule2EndTime.setText(mVerano.getSchedule2EndTime());
            mSchedule2Temperature.setText(String.format(getString(R.string.selected_temperature_value_), mVerano.getSchedule2Temperature()));
        }
        if (mVerano.getManualTemperature() != null) {
            // Parsed as a float so the wheel can index from it: a stored "45" gives selectedTemp
            // 45.0 and wheel index 15.
            selectedTemp = Float.parseFloat(mVerano.getManualTemperature());
            mManualTemperature.setText(String.format(getString(R.string.selected_temperature_value_), mVerano.getManualTemperature()));
        }
        // In stand-by the temperature is replaced by a fixed text; otherwise the static
        // VeranoConstants.CURRENT_TEMPERATURE_VALUE is shown, which holds the last parsed reading,
        // possibly from an earlier view.
        mCurrentTemperature.setText(mVerano.isStandByStatus() ? getString(R.string.current_temperature_value_default_stand_by) : String.format(getString(R.string.current_temperature_value), String.valueOf(VeranoConstants.CURRENT_TEMPERATURE_VALUE)));

        // The heater icon starts from the static relay flag that relayUpdate last wrote.
        if (VeranoConstants.isRelay) {
            heaterStatusIndicator.setImageResource(R.drawable.ic_heater_on);
        } else {
            heaterStatusIndicator.setImageResource(R.drawable.ic_heater_off);
        }

        mModel.setText(mVerano.getModelName());
        mSlNo.setText(mVerano.getSerialNumber());
        // The purchase date comes from the product record matched by serial number; with no match,
        // the date view keeps its layout text.
        Product product = mProductActions.getProductBySerialNumber(mVerano.getSerialNumber());
        if (product != null) {
            mDate.setText(product.getPurchaseDate());
        }
    }

    private void initEventHandlers() {

        mManualModeLayout.setOnClickListener(this);
        mSchedule1Layout.setOnClickListener(this);
        mSchedule2Layout.setOnClickListener(this);

        // The refresh button lives in the activity's toolbar, so this replaces whatever click
        // listener it had before.
        mRefreshView = ((MainActivity) getActivity()).getToolbar().findViewById(R.id.refresh);
        mRefreshView.setOnClickListener(this);

        mConnectModeSwitch.setOnCheckedChangeListener(this);
        mStandBySwitch.setOnCheckedChangeListener(this);
        mManualModeSwitch.setOnCheckedChangeListener(this);
        mSchedule1Switch.setOnCheckedChangeListener(this);
        mSchedule2Switch.setOnCheckedChangeListener(this);
    }

    private void initWifiReceiver(){
        // Unregistering first keeps repeated calls, such as on a return to direct mode, from
        // leaving two receivers active; a new one is built only when mWifiReceiverHandler is null
        // at that point.
        unRegisterWifiReceiver();
        if(mWifiReceiverHandler == null) {
            initWiFiStateReceiver(new BaseFragment.NetworkStateChanged() {
                @Override
                public void onConnected(Context context, NetworkInfo networkInfo) {
                    long now = System.currentTimeMillis();
                    // Debounce: if onConnectedActions ran at t=10000 ms, an event at 11500 ms is
                    // ignored (12000 > 11500), while one at 12500 ms goes through.
                    if((mOnConnectedTriggeredAt + 2000) > now){
                        return;
                    }
                    onConnectedActions();
                }

                @Override
                public void onConnectedToDifferentNetwork() {
                    // On a wrong network the dialog is closed, the icon and static flag are marked
                    // disconnected, and the user gets the connect prompt, which can fall back to
                    // internet mode.
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }

                    ((ImageView) ((MainActivity) getActivity()).getToolbar().findViewById(R.id.status)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_wifi_dis));
                    IS_WIFI_CONNECTED = false;

                    canShowConnectToHeaterPrompt();
                }

                @Override
                public void onConnectionError() {
                    // A connection error is handled exactly like joining a different network.
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }

                    ((ImageView) ((MainActivity) getActivity()).getToolbar().findViewById(R.id.status)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_wifi_dis));
                    IS_WIFI_CONNECTED = false;

                    canShowConnectToHeaterPrompt();
                }
            });

            registerWifiReceiver();
        }
    }

    private void checkForConnectivity() {
        // Only containment of the device name is required, so quotes that WifiManager places
        // around the SSID do not block the match.
        if (getSSIDName().contains(mVerano.getName())) {
            // Closes any progress dialog or connection alert and stamps the debounce time, so the
            // receiver's own onConnected that follows shortly is ignored.
            onConnectedActions();
            // Opens the local socket before the delayed reads below use it.
            new TransferData().initSocket(getActivity(), null);
            // The schedule read is posted at 300 ms and the polling start at 500 ms, so the
            // schedule request goes out first. Both check isAdded because the fragment may be gone
            // by then.
            handler.postDelayed(() -> {
                if(isAdded()){
                    getCurrentTemperature();
                }
            }, 500);
            handler.postDelayed(() -> {
                if(isAdded()){
                    getScheduleData();
                }
            }, 300);
            ((ImageView) ((MainActivity) getActivity()).getToolbar().findViewById(R.id.status)).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_wifi_con));
            // Static flag that setManualTemperature and onResume read.
            IS_WIFI_CONNECTED = true;
        }
    }

    private void onConnectedActions() {
        // Only closes UI and records the time; nothing is sent to the device here.
        mOnConnectedTriggeredAt = System.currentTimeMillis();
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }

        // Each level is null-checked because the connection alert or its dialog may never have
        // been created.
        if (mConnectionAlert != null) {
            if (mConnectionAlert.getAlertDialog() != null) {
                if (mConnectionAlert.getAlertDialog().isShowing()) {
                    mConnectionAlert.getAlertDialog().dismiss();
                }
            }
        }
    }

    private void canShowConnectToHeaterPrompt(){
        // The three flags go straight to connectToWaterHeaterPrompt; the lambda is the callback
        // handed over for switching to internet mode.
        connectToWaterHeaterPrompt(false, true, true, () -> forceSwitchToInternetMode());
    }

    private void forceSwitchToInternetMode(){
        // Switches only the app's stored state to internet mode and sends no command to the
        // device. A local handler sequences two delays: after 5 s the mode is saved and the Wi-Fi
        // receiver dropped, then after another 10 s the screen reloads.
        Handler handler = new Handler();
        progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_activating_internet)).setDimAmount(0.5f).show();
        handler.postDelayed(() -> {
            if(isAdded() && getActivity() != null){
                // lastUpdatedTime is what readScheduleDataFromServer passes to Util.checkTime
                // before applying server data. forced_internet_mode stops a later server report of
                // direct mode from switching the app back.
                getSharedPreferencesEditor().putLong("lastUpdatedTime", System.currentTimeMillis()).apply();
                getSharedPreferencesEditor().putBoolean("forced_internet_mode", true).apply();
                mVerano.setConnectInternet(true);
                mVeranoActions.updateVerano(mVerano);
                ((MainActivity) getActivity()).updateMenu(mSelectedProductCode, mSelectedProductName, mSelectedProductSN, false);
                unRegisterWifiReceiver();
                ((MainActivity) getActivity()).getToolbar().findViewById(R.id.status).setVisibility(View.GONE);
                // The label is built inline from the stored SSID rather than from a string
                // resource.
                progressHUD.setLabel("Please wait a moment while your " + mVerano.getSSID() + "\nswitching to internet mode.");
                handler.postDelayed(() -> {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    // refresh asks MainActivity to select the home entry again; mVerano is already
                    // saved as internet-connected at this point.
                    refresh();
                }, 10000);
            }
        }, 5000);
    }

    private void getCurrentTemperature() {
        // An existing timer is cancelled first, so only one poller ever runs per fragment.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // A Long.MAX_VALUE duration with a 30000 ms interval means the timer runs until it is
        // cancelled, calling syncVeranoStatus on each tick; onFinish is left empty.
        countDownTimer = new CountDownTimer(Long.MAX_VALUE, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {
                syncVeranoStatus();
            }

            @Override
            public void onFinish() { }
        }.start();
    }

    private void syncVeranoStatus(){
        // One poll step, guarded against a finishing or detached activity. Direct mode asks the
        // device for the temperature, except in stand-by, where only the stand-by text is set;
        // internet mode reads all settings from the server.
        if(getActivity() != null && !getActivity().isFinishing() && isAdded() && !mVerano.isConnectInternet()) {
            if(mVerano.isStandByStatus()) {
                mCurrentTemperature.setText(getString(R.string.current_temperature_value_default_stand_by));
            }
            else {
                try {
                    // Device errors are ignored, so a failed read simply waits for the next tick.
                    new TransferData().getTemperature(getActivity(), new TransferData.OnResponseListener() {
                        @Override
                        public void onSuccessResponse(String response) {
                            populateCurrentTemperature(response);
                        }

                        @Override
                        public void onErrorResponse(String response) {}
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if(mVerano.isConnectInternet() && getActivity() != null && !getActivity().isFinishing() && isAdded()){
            // Post-increment: the first poll passes 0, later ones pass 1, 2 and so on.
            readScheduleDataFromServer(callLoop++);
        }
    }

    private void getScheduleData() {
        // Cancellable dialog; success fills the screen through populateScheduleData, failure only
        // closes the dialog.
        progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(true).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_fetching_schedule)).setDimAmount(0.5f).show();
        new TransferData().getSchedule(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if(isAdded() && getActivity() != null) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    populateScheduleData(response);
                }
            }

            @Override
            public void onErrorResponse(String response) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
            }
        });
    }

    /**
     * Parses a raw schedule string from the device or from the server's schedule_setting field.
     * Index 12 holds the status character that VeranoUtil.checkStatus tests for each switch, and
     * index 11 holds the manual temperature. Anything shorter than 13 characters is dropped before
     * either index is read.
     */
    private void populateScheduleData(String response){
        if(isAdded() && getActivity() != null){
            if(response.length() < 13){
                return;
            }
            // parseValues holds ready time, end time and temperature for schedule 1 at indices 0
            // to 2, and for schedule 2 at indices 3 to 5.
            String[] parseValues = VeranoUtil.formatScheduleResponse(response);
            char statusChar = response.charAt(12);
            mSchedule1Switch.setCheckedWithoutCallingListener(VeranoUtil.checkStatus(statusChar, VeranoConstants.CHECK_SCHEDULE_ONE_STATUS),this);
            mSchedule2Switch.setCheckedWithoutCallingListener(VeranoUtil.checkStatus(statusChar, VeranoConstants.CHECK_SCHEDULE_TWO_STATUS),this);
            mStandBySwitch.setCheckedWithoutCallingListener(VeranoUtil.checkStatus(statusChar, VeranoConstants.CHECK_STAND_BY),this);
            mManualModeSwitch.setCheckedWithoutCallingListener(VeranoUtil.checkStatus(statusChar, VeranoConstants.CHECK_MANUAL_MODE),this);

            // The manual temperature is the character code at index 11 minus 35; a character with
            // code 80 gives 45.
            mManualTemperature.setText(String.format(getString(R.string.selected_temperature_value_), String.valueOf(response.charAt(11) - 35)));
            mSchedule1ReadyTime.setText(parseValues[0]);
            mSchedule1EndTime.setText(parseValues[1]);
            mSchedule1Temperature.setText(String.format(getString(R.string.selected_temperature_value_), parseValues[2]));
            mSchedule2ReadyTime.setText(parseValues[3]);
            mSchedule2EndTime.setText(parseValues[4]);
            mSchedule2Temperature.setText(String.format(getString(R.string.selected_temperature_value_), parseValues[5]));

            // Switch states are copied back into mVerano after being set, and the raw string is
            // kept as the current schedule, because every CommandProcessor generator builds its
            // next command from getCurrentSchedule().
            mVerano.setSchedule1Status(mSchedule1Switch.isChecked());
            mVerano.setSchedule2Status(mSchedule2Switch.isChecked());
            mVerano.setStandByStatus(mStandBySwitch.isChecked());
            mVerano.setManualModeStatus(mManualModeSwitch.isChecked());

            mVerano.setSchedule1ReadyTime(parseValues[0]);
            mVerano.setSchedule1EndTime(parseValues[1]);
            mVerano.setSchedule1Temperature(parseValues[2]);
            mVerano.setSchedule2ReadyTime(parseValues[3]);
            mVerano.setSchedule2EndTime(parseValues[4]);
            mVerano.setSchedule2Temperature(parseValues[5]);
            mVerano.setManualTemperature(String.valueOf(response.charAt(11) - 35));
            mVerano.setCurrentSchedule(response);
            mVeranoActions.updateVerano(mVerano);
            // Redraws from mVerano so clickability follows the new stand-by and manual-mode
            // states.
            initOrUpdateSwitches();
        }

    }

    /**
     * Handles one temperature reading in three ways. A reset-time report, in direct mode only,
     * asks the user to set the device time. A dry-heat report updates relay and temperature, then
     * escalates through handleDryHeat. Any other reading updates relay and temperature and, when 8
     * characters long, checks for an error code.
     */
    private void populateCurrentTemperature(String response){

        if(isAdded() && getActivity() != null) {
            if (VeranoUtil.checkResetTime(response) && !mVerano.isConnectInternet()) {
                handleResetTime();
            } else if (VeranoUtil.checkDryHeat(response)) {
                relayUpdate(response);
                VeranoConstants.CURRENT_TEMPERATURE_VALUE = VeranoUtil.parseTemperature(response);
                mCurrentTemperature.setText(String.format(getString(R.string.current_temperature_value), String.valueOf(VeranoConstants.CURRENT_TEMPERATURE_VALUE)));
                handleDryHeat();
            } else {
                relayUpdate(response);
                VeranoConstants.CURRENT_TEMPERATURE_VALUE = VeranoUtil.parseTemperature(response);
                mCurrentTemperature.setText(String.format(getString(R.string.current_temperature_value), String.valueOf(VeranoConstants.CURRENT_TEMPERATURE_VALUE)));
                if (response.length() == 8) {
                    // Only 8-character readings are parsed for an error. COMPLAINT_SUBJECT is
                    // static, so the length test below keeps a value left from an earlier reading
                    // from triggering on a shorter one.
                    VeranoConstants.COMPLAINT_SUBJECT = VeranoUtil.parseError(response);
                }
                if (VeranoConstants.COMPLAINT_SUBJECT != null && response.length() == 8) {
                    // Polling stops before the alert so it is not raised again every 30 seconds;
                    // OK opens the complaint screen.
                    countDownTimer.cancel();
                    mAlertHelper.showAlert(getString(R.string.error_contact_cs, VeranoConstants.COMPLAINT_SUBJECT), getString(R.string.ok), (dialog, which) -> {
                        if(isAdded()) {
                            ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_complaint, true);
                        }
                    }, false);
                }
            }

            // Stand-by overrides whatever temperature text was set above.
            if (mVerano.isStandByStatus()) {
                mCurrentTemperature.setText(getString(R.string.current_temperature_value_default_stand_by));
            }
        }
    }

    private void handleDryHeat() {
        if (!dryHeatInfoShown) {
            dryHeatInfoShown = true;
            mAlertHelper.showAlert(getString(R.string.info_dry_heat), getString(R.string.ok), false);
        } else if (!dryHeatReset) {
            dryHeatReset = true;
            // OK on the second alert sends the dry-heat command over the local link with no
            // listener, so its result is not checked.
            mAlertHelper.showAlert(getString(R.string.info_dry_heat_again), getString(R.string.ok), (dialog, which) -> new TransferData().sendDryHeat(getActivity(), null), false);
        }
    }

    /**
     * The relay state is the character at index 6: '$' means on, while any other character, or a
     * reading shorter than 7 characters, means off. It is stored in the static
     * VeranoConstants.isRelay, so initComponents can show it on the next view.
     */
    private void relayUpdate(String response){
        if(isAdded() && getActivity() != null) {
            if (response.length() >= 7) {
                if (response.charAt(6) == '$') {
                    VeranoConstants.isRelay = true;
                    heaterStatusIndicator.setImageResource(R.drawable.ic_heater_on);
                } else {
                    VeranoConstants.isRelay = false;
                    heaterStatusIndicator.setImageResource(R.drawable.ic_heater_off);
                }
            } else {
                VeranoConstants.isRelay = false;
                heaterStatusIndicator.setImageResource(R.drawable.ic_heater_off);
            }
        }
    }

    private void handleResetTime() {
        if(isAdded() && getActivity() != null) {
            // OK navigates to the device time configuration screen.
            mAlertHelper.showAlert(String.format(getString(R.string.error_device_time), mVerano.getName()), getString(R.string.ok), (dialog, which) -> ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_verano_time_configuration, true), false);
        }
    }

    private void updateConnectMode(boolean isChecked) {
        // Checked switches to internet mode by commanding the device over the local link;
        // unchecked requests direct mode through the server.
        if (isChecked) {
            activateInternetMode();
        } else {
            MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
            activateDirectMode();
        }
    }

    private void activateInternetMode() {
        // On success the label changes and, after a 10 s wait, internet mode is saved. On failure
        // the switch goes back to off without re-entering onCheckedChanged.
        progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_activating_internet)).setDimAmount(0.5f).show();
        new TransferData().switchMode(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (isAdded()) {
                    progressHUD.setLabel("Please wait a moment while your " + mVerano.getSSID() + "\nswitching to internet mode.");
                    new Handler().postDelayed(() -> {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        // Saved before the isAdded check, so the mode is stored even if the user
                        // left the screen during the 10 s wait; the menu and receiver steps are
                        // skipped in that case.
                        getSharedPreferencesEditor().putLong("lastUpdatedTime", System.currentTimeMillis()).apply();
                        mVerano.setConnectInternet(true);
                        mVeranoActions.updateVerano(mVerano);

                        // Cleared only after a successful switch; updateConnectMode sets it again
                        // for direct mode.
                        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }

                        ((MainActivity) getActivity()).updateMenu(mSelectedProductCode, mSelectedProductName, mSelectedProductSN, false);
                        unRegisterWifiReceiver();
                        ((MainActivity) getActivity()).getToolbar().findViewById(R.id.status).setVisibility(View.GONE);
                    }, 10000);
                }
            }

            @Override
            public void onErrorResponse(String response) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }

                if(isAdded() && getActivity() != null) {
                    mConnectModeSwitch.setCheckedWithoutCallingListener(false, VeranoHomeFragment.this);
                    Toast.makeText(getActivity(), getString(R.string.error_internet_mode_activation), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void activateDirectMode() {
        try {

            // Direct mode is requested through the server: the direct-mode command goes as
            // connection_mode with the user id, and the access and device tokens go as headers,
            // plus the refresh token for RequestHelper.
            JSONObject params = new JSONObject();
            params.put("connection_mode", CommandProcessor.generateActivateDirectModeCommand());
            params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(true).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_activating_direct)).setDimAmount(0.5f).show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-cloud.example/mobileapps/verano/index.php?updateSettingsFromMobile", refreshToken, headers, params, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (isAdded() && getActivity() != null) {
                        // Clearing forced_internet_mode lets a later server report of direct mode
                        // be applied by readScheduleDataFromServer.
                        getSharedPreferencesEditor().putBoolean("forced_internet_mode", false).apply();
                        progressHUD.setLabel("Waiting for " + mVerano.getSSID());

                        // After 10 s the app leaves internet mode locally, restarts the Wi-Fi
                        // receiver and shows the status icon. If the fragment was detached, only
                        // the dialog handling is skipped and nothing is saved.
                        new Handler().postDelayed(() -> {
                            if (isAdded() && getActivity() != null) {
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                mVerano.setConnectInternet(false);
                                mVeranoActions.updateVerano(mVerano);
                                ((MainActivity) getActivity()).updateMenu(mSelectedProductCode, mSelectedProductName, mSelectedProductSN, false);
                                initWifiReceiver();
                                ((MainActivity) getActivity()).getToolbar().findViewById(R.id.status).setVisibility(View.VISIBLE);
                            }
                        }, 10000);
                    } else {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    if (isAdded() && getActivity() != null) {
                        // On error the switch goes back to on, because the app is still in
                        // internet mode.
                        mConnectModeSwitch.setCheckedWithoutCallingListener(true, VeranoHomeFragment.this);
                        Toast.makeText(getActivity(), getString(R.string.error_direct_mode_activation), Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws every switch from mVerano without firing listeners, then sets clickability: stand-by
     * locks manual mode and both schedules, manual mode locks both schedules, and otherwise all
     * three are clickable. Connect-mode and stand-by clickability are left unchanged.
     */
    private void initOrUpdateSwitches(){
        if(isAdded() && getActivity() != null) {
            mConnectModeSwitch.setCheckedWithoutCallingListener(mVerano.isConnectInternet(), this);
            mStandBySwitch.setCheckedWithoutCallingListener(mVerano.isStandByStatus(), this);
            mManualModeSwitch.setCheckedWithoutCallingListener(mVerano.isManualModeStatus(), this);
            mSchedule1Switch.setCheckedWithoutCallingListener(mVerano.isSchedule1Status(), this);
            mSchedule2Switch.setCheckedWithoutCallingListener(mVerano.isSchedule2Status(), this);

            if (mVerano.isStandByStatus()) {
                mManualModeSwitch.setClickable(false);
                mSchedule1Switch.setClickable(false);
                mSchedule2Switch.setClickable(false);
            } else if (mVerano.isManualModeStatus()) {
                mManualModeSwitch.setClickable(true);
                mSchedule1Switch.setClickable(false);
                mSchedule2Switch.setClickable(false);
            } else {
                mManualModeSwitch.setClickable(true);
                mSchedule1Switch.setClickable(true);
                mSchedule2Switch.setClickable(true);
            }
        }
    }

    private void setStandByModeStatus(boolean isChecked) {
        // Each status setter follows the same shape. Internet mode goes through
        // updateScheduleFromServer; direct mode sends a TransferData command built from the
        // current schedule behind a non-cancellable dialog, and the reply goes to
        // handleModeUpdateStatus or handleModeStatusError.
        if (mVerano.isConnectInternet()) {
            updateScheduleFromServer(isChecked, VeranoAction.ACTION_UPDATE_STANDBY_STATUS);
        } else {
            progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_loading)).setDimAmount(0.5f).show();
            // Stand-by is the only device command that receives isChecked; the other three are
            // built from the current schedule alone.
            new TransferData().setStandByStatusUpdate(getActivity(), isChecked, mVerano.getCurrentSchedule(), new TransferData.OnResponseListener() {
                @Override
                public void onSuccessResponse(String response) {
                    handleModeUpdateStatus(response, isChecked, VeranoAction.ACTION_UPDATE_STANDBY_STATUS);
                }

                @Override
                public void onErrorResponse(String response) {
                    handleModeStatusError(isChecked, VeranoAction.ACTION_UPDATE_STANDBY_STATUS);
                }
            });
        }
    }

    private void setManualModeStatus(boolean isChecked) {
        if (mVerano.isConnectInternet()) {
            updateScheduleFromServer(isChecked, VeranoAction.ACTION_UPDATE_MANUAL_MODE_STATUS);
        } else {
            // Captured before the dialog opens, so the command uses the schedule as it was when
            // the switch moved.
            final String currentSchedule = mVerano.getCurrentSchedule();
            progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_loading)).setDimAmount(0.5f).show();
            new TransferData().setManualModeStatusUpdate(getActivity(), currentSchedule, new TransferData.OnResponseListener() {
                @Override
                public void onSuccessResponse(String response) {
                    handleModeUpdateStatus(response, isChecked, VeranoAction.ACTION_UPDATE_MANUAL_MODE_STATUS);
                }

                @Override
                public void onErrorResponse(String response) {
                    handleModeStatusError(isChecked, VeranoAction.ACTION_UPDATE_MANUAL_MODE_STATUS);
                }
            });
        }
    }

    private void setSchedule1Status(boolean isChecked) {
        if (mVerano.isConnectInternet()) {
            updateScheduleFromServer(isChecked, VeranoAction.ACTION_UPDATE_SCHEDULE_ONE_STATUS);
        } else {
            progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_loading)).setDimAmount(0.5f).show();
            new TransferData().setScheduleOneStatusUpdate(getActivity(), mVerano.getCurrentSchedule(), new TransferData.OnResponseListener() {
                @Override
                public void onSuccessResponse(String response) {
                    handleModeUpdateStatus(response, isChecked, VeranoAction.ACTION_UPDATE_SCHEDULE_ONE_STATUS);
                }

                @Override
                public void onErrorResponse(String response) {
                    handleModeStatusError(isChecked, VeranoAction.ACTION_UPDATE_SCHEDULE_ONE_STATUS);
                }
            });
        }
    }

    private void setSchedule2Status(boolean isChecked) {
        if (mVerano.isConnectInternet()) {
            updateScheduleFromServer(isChecked, VeranoAction.ACTION_UPDATE_SCHEDULE_TWO_STATUS);
        } else {
            progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_loading)).setDimAmount(0.5f).show();
            new TransferData().setScheduleTwoStatusUpdate(getActivity(), mVerano.getCurrentSchedule(), new TransferData.OnResponseListener() {
                @Override
                public void onSuccessResponse(String response) {
                    handleModeUpdateStatus(response, isChecked, VeranoAction.ACTION_UPDATE_SCHEDULE_TWO_STATUS);
                }

                @Override
                public void onErrorResponse(String response) {
                    handleModeStatusError(isChecked, VeranoAction.ACTION_UPDATE_SCHEDULE_TWO_STATUS);
                }
            });
        }
    }

    /**
     * Builds the new schedule string locally from mVerano's current schedule and posts it as
     * schedule_setting. The server's reply body is not read: on success the locally built string
     * is what handleModeUpdateStatus stores, and lastUpdatedTime is stamped.
     */
    private void updateScheduleFromServer(final boolean isChecked, final VeranoAction veranoAction) {

        try {

            JSONObject params = new JSONObject();
            String newScheduleCommand;

            switch (veranoAction) {
                case ACTION_UPDATE_STANDBY_STATUS:
                    // Only stand-by picks its command by isChecked; manual mode and each schedule
                    // use a single command that is derived from the current schedule.
                    newScheduleCommand = isChecked ? CommandProcessor.generateStandByOnCommand(mVerano.getCurrentSchedule()) : CommandProcessor.generateStandByOffCommand(mVerano.getCurrentSchedule());
                    break;
                case ACTION_UPDATE_MANUAL_MODE_STATUS:
                    newScheduleCommand = CommandProcessor.generateManualModeStatusCommand(mVerano.getCurrentSchedule());
                    break;
                case ACTION_UPDATE_SCHEDULE_ONE_STATUS:
                    newScheduleCommand = CommandProcessor.generateSchedule1StatusCommand(mVerano.getCurrentSchedule());
                    break;
                case ACTION_UPDATE_SCHEDULE_TWO_STATUS:
                    newScheduleCommand = CommandProcessor.generateSchedule2StatusCommand(mVerano.getCurrentSchedule());
                    break;
                default:
                    // Any other action resends the current schedule unchanged.
                    newScheduleCommand = mVerano.getCurrentSchedule();
                    break;
            }

            params.put("schedule_setting", String.valueOf(newScheduleCommand));
            params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_updating)).setDimAmount(0.5f).show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-cloud.example/mobileapps/verano/index.php?updateSettingsFromMobile", refreshToken, headers, params, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    handleModeUpdateStatus(newScheduleCommand, isChecked, veranoAction);
                    getSharedPreferencesEditor().putLong("lastUpdatedTime", System.currentTimeMillis()).apply();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    handleModeStatusError(isChecked, veranoAction);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the new schedule string (the device reply in direct mode, the generated command in
     * internet mode), sets the flag matching the action, saves mVerano and then redraws the
     * switches.
     */
    private void handleModeUpdateStatus(String response, boolean isChecked, VeranoAction veranoAction){
        if(isAdded() && getActivity() != null){
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }

            mVerano.setCurrentSchedule(response);
            mVeranoActions.updateVerano(mVerano);

            switch (veranoAction) {
                case ACTION_UPDATE_STANDBY_STATUS:
                    mVerano.setStandByStatus(isChecked);
                    mVeranoActions.updateVerano(mVerano);

                    mCurrentTemperature.setText(isChecked ? getString(R.string.current_temperature_value_default_stand_by) : String.format(getString(R.string.current_temperature_value), String.valueOf(VeranoConstants.CURRENT_TEMPERATURE_VALUE)));
                    break;
                case ACTION_UPDATE_MANUAL_MODE_STATUS:
                    mVerano.setManualModeStatus(isChecked);
                    mVeranoActions.updateVerano(mVerano);

                    // Turning manual mode on registers the manual-temperature alarm from the
                    // current hour and minute with argument 2; turning it off cancels notification
                    // 102.
                    if (isChecked) {
                        int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
                        int minute = Integer.parseInt(new SimpleDateFormat("mm").format(new Date()));
                        VeranoUtil.registerAlarmForManualTemp(getActivity(), mVerano.getSerialNumber(), VeranoNotificationAction.MANUAL_TEMPERATURE, 2, hour, minute);
                    } else {
                        Util.cancelNotification(getActivity(), 102);
                    }
                    // A manual-mode change triggers an immediate poll instead of waiting up to 30
                    // s for the next tick.
                    syncVeranoStatus();
                    break;
                case ACTION_UPDATE_SCHEDULE_ONE_STATUS:
                    mVerano.setSchedule1Status(isChecked);
                    mVeranoActions.updateVerano(mVerano);
                    break;
                case ACTION_UPDATE_SCHEDULE_TWO_STATUS:
                    mVerano.setSchedule2Status(isChecked);
                    mVeranoActions.updateVerano(mVerano);
                    break;
            }
            initOrUpdateSwitches();
        }

    }

    /**
     * Puts only the affected switch back to the opposite of the requested state; mVerano was not
     * changed on this path, so nothing needs saving.
     */
    private void handleModeStatusError(boolean isChecked, VeranoAction veranoAction){
        if(isAdded() && getActivity() != null) {
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            switch (veranoAction) {
                case ACTION_UPDATE_STANDBY_STATUS:
                    mStandBySwitch.setCheckedWithoutCallingListener(!isChecked, VeranoHomeFragment.this);
                    break;
                case ACTION_UPDATE_MANUAL_MODE_STATUS:
                    mManualModeSwitch.setCheckedWithoutCallingListener(!isChecked, VeranoHomeFragment.this);
                    break;
                case ACTION_UPDATE_SCHEDULE_ONE_STATUS:
                    mSchedule1Switch.setCheckedWithoutCallingListener(!isChecked, VeranoHomeFragment.this);
                    break;
                case ACTION_UPDATE_SCHEDULE_TWO_STATUS:
                    mSchedule2Switch.setCheckedWithoutCallingListener(!isChecked, VeranoHomeFragment.this);
                    break;
            }
        }
    }

    /**
     * The parameter shadows the field and holds the value before the increment. Call 0 shows a
     * dialog and reports errors; later calls run silently.
     */
    private void readScheduleDataFromServer(final int callLoop) {

        try {

            JSONObject params = new JSONObject();
            params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            if (callLoop == 0) {
                progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(true).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_fetching_schedule)).setDimAmount(0.5f).show();
            }

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-cloud.example/mobileapps/verano/index.php?getVeranoSettings", refreshToken, headers, params, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {

                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    try {
                        // A missing verano_settings object throws JSONException, which is only
                        // logged.
                        JSONObject veranoSettings = response.getJSONObject("verano_settings");

                        if (veranoSettings.has("current_temperature")) {
                            // current_temperature goes through the same path as a reading taken
                            // from the device.
                            populateCurrentTemperature(veranoSettings.getString("current_temperature"));
                        }

                        if(veranoSettings.has("schedule_setting")){
                            // The server schedule and mode are applied only when Util.checkTime
                            // accepts the last local update time against now; each successful
                            // local change and each forced switch writes lastUpdatedTime.
                            if(Util.checkTime(getSharedPreferences().getLong("lastUpdatedTime", 0), System.currentTimeMillis())) {
                                populateScheduleData(veranoSettings.getString("schedule_setting"));
                                if(veranoSettings.has("connection_mode") && isAdded()){
                                    String connectionMode = veranoSettings.getString("connection_mode");
                                    // The server reports direct mode and the user did not force
                                    // internet mode, so the app switches to direct mode and starts
                                    // watching Wi-Fi. A server report of internet mode clears the
                                    // forced flag instead, so a later direct-mode report will be
                                    // followed.
                                    if(connectionMode.equals(CommandProcessor.generateActivateDirectModeCommand()) && !getSharedPreferences().getBoolean("forced_internet_mode", false)) {
                                        mVerano.setConnectInternet(false);
                                        mVeranoActions.updateVerano(mVerano);
                                        mConnectModeSwitch.setCheckedWithoutCallingListener(false, VeranoHomeFragment.this);
                                        initWifiReceiver();
                                        ((MainActivity) getActivity()).updateMenu(mSelectedProductCode, mSelectedProductName, mSelectedProductSN, false);
                                    }
                                    else if(connectionMode.equals(CommandProcessor.generateActivateInternetModeCommand())){
                                        getSharedPreferencesEditor().putBoolean("forced_internet_mode", false).apply();
                                    }
                                }
                            }
                        } else {
                            // With no schedule_setting, the alert appears only on the first call,
                            // but polling stops in every case.
                            if (callLoop == 0 && isAdded() && getActivity() != null) {
                                mAlertHelper.showAlert(getString(R.string.error_no_data), getString(R.string.ok), false);
                            }
                            countDownTimer.cancel();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    // Errors on later polls are silent, so an outage does not raise an alert every
                    // 30 seconds.
                    if (callLoop == 0) {
                        Util.handleResponse(getActivity(), error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkInternetCredentials() {
        // Before internet mode is enabled, the router SSID stored on the device is read; an empty
        // one sends the user to enter credentials instead.
        progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_wait)).setDimAmount(0.5f).show();
        new TransferData().readSSID(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }

                if (response.length() > 1) {
                    try {
                        char ssidLengthChar = response.charAt(1);
                        // Character 1 gives the SSID length as its code minus 35, and the SSID
                        // starts at index 2. A code of 40 gives length 5 and substring(2, 7).
                        int count = ssidLengthChar - 35;
                        String ssid = response.substring(2, 2 + count);
                        // A zero length, or a reply of one character or fewer, leads to the
                        // credentials prompt; an exception from the substring is caught with no
                        // further action.
                        if (ssid.length() > 0) {
                            updateConnectMode(true);
                        } else {
                            promptInternetRouterCredentialsUpdate();
                        }
                    } catch (Exception e) {

                    }

                } else {
                    promptInternetRouterCredentialsUpdate();
                }
            }

            @Override
            public void onErrorResponse(String response) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                // The error text from TransferData becomes the alert message.
                mAlertHelper.showAlert(response, getString(R.string.ok), true);
            }
        });
    }

    private void promptInternetRouterCredentialsUpdate() {
        // The switch is unchecked first because internet mode was not activated. OK opens
        // InternetSettingsActivity, and Cancel only closes the dialog.
        mConnectModeSwitch.setCheckedWithoutCallingListener(false, this);
        mAlertHelper.showAlert(null, getString(R.string.confirm_router_credentials), getString(R.string.ok), getString(R.string.cancel), (dialog, which) -> {
            startActivity(new Intent(getActivity(), InternetSettingsActivity.class));
        }, (dialog, which) -> {
            dialog.dismiss();
        }, false);
    }

    private void showManualTemperaturePicker() {
        // The wheel holds 46 entries, 30 through 75, so index = temperature - 30; with
        // selectedTemp 45 it opens at index 15.
        final String[] values = new String[46];
        for (int i = 0; i <= 45; i++) {
            values[i] = String.valueOf(i + 30);
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_wheel_view, null);

        WheelView mWheelView = view.findViewById(R.id.wheelView);
        mWheelView.setOffset(1);
        mWheelView.setItems(Arrays.asList(values));
        mWheelView.setSelection((int) selectedTemp - 30);
        // Resets the pending value to the confirmed one, so pressing OK without scrolling
        // resubmits the current set point.
        selectedTempInWheel = (int) selectedTemp;

        mWheelView.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                selectedTempInWheel = Float.parseFloat(item);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            // Only a set point above the current temperature is accepted: with a current value of
            // 40, choosing 40 or less shows an error.
            if (VeranoConstants.CURRENT_TEMPERATURE_VALUE < selectedTempInWheel) {
                selectedTemp = selectedTempInWheel;
                setManualTemperature();
            } else {
                mAlertHelper.showAlert(getString(R.string.error_no_low_temperature), getString(R.string.ok), false);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.setCancelable(true).show();
    }

    /**
     * Opening the picker requires stand-by off and manual mode on; each failing case shows its own
     * alert and returns false.
     */
    private boolean validateManualTemperature() {
        if (mVerano.isStandByStatus()) {
            mAlertHelper.showAlert(getString(R.string.error_stand_by_off_manual_mode), getString(R.string.ok), false);
            return false;
        } else if (!mVerano.isManualModeStatus()) {
            mAlertHelper.showAlert(getString(R.string.error_manual_mode_status), getString(R.string.ok), false);
            return false;
        }

        return true;
    }

    private void setManualTemperature() {
        // In direct mode the command is sent only while IS_WIFI_CONNECTED is true; otherwise
        // nothing happens and no message is shown. The current temperature is captured now so the
        // time estimate uses the value at request time.
        if (!mVerano.isConnectInternet()) {
            if (IS_WIFI_CONNECTED) {
                setManualTemperatureFromWiFi(VeranoConstants.CURRENT_TEMPERATURE_VALUE);
            }
        } else {
            updateManualTemperatureFromServer(selectedTemp, false, VeranoAction.ACTION_SET_MANUAL_TEMPERATURE, VeranoConstants.CURRENT_TEMPERATURE_VALUE);
        }
    }

    private void setManualTemperatureFromWiFi(final float currentTemperature) {
        progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_updating)).setDimAmount(0.5f).show();
        new TransferData().setManualTemperature(getActivity(), selectedTemp, mVerano.getCurrentSchedule(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                // The device reply is not stored. The new schedule is rebuilt locally from the set
                // point and the previous schedule, then saved inside
                // handleManualTemperatureSuccess.
                mVerano.setCurrentSchedule(CommandProcessor.generateManualTempCommand(selectedTemp, mVerano.getCurrentSchedule()));
                handleManualTemperatureSuccess(currentTemperature);
            }

            @Override
            public void onErrorResponse(String response) {
                if(isAdded() && getActivity() != null) {
                    mAlertHelper.showAlert(response, getString(R.string.ok), false);
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                }
            }
        });
    }

    private void updateManualTemperatureFromServer(float selectedTemperature, final boolean isChecked, final VeranoAction veranoAction, final float currentTemperature) {

        try {

            JSONObject params = new JSONObject();
            String newScheduleCommand;

            switch (veranoAction) {
                case ACTION_SET_MANUAL_TEMPERATURE:
                    // Only ACTION_SET_MANUAL_TEMPERATURE builds a new command; on success that
                    // same locally built string becomes the current schedule.
                    newScheduleCommand = CommandProcessor.generateManualTempCommand(selectedTemperature, mVerano.getCurrentSchedule());
                    break;
                default:
                    newScheduleCommand = mVerano.getCurrentSchedule();
                    break;
            }

            params.put("schedule_setting", newScheduleCommand);
            params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(getActivity())).setLabel(getString(R.string.info_updating)).setDimAmount(0.5f).show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-cloud.example/mobileapps/verano/index.php?updateSettingsFromMobile", refreshToken, headers, params, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    switch (veranoAction) {
                        case ACTION_SET_MANUAL_TEMPERATURE:
                            mVerano.setCurrentSchedule(newScheduleCommand);
                            handleManualTemperatureSuccess(currentTemperature);
                    }
                    getSharedPreferencesEditor().putLong("lastUpdatedTime", System.currentTimeMillis()).apply();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if(isAdded() && getActivity() != null) {
                        switch (veranoAction) {
                            case ACTION_SET_MANUAL_TEMPERATURE:
                                Util.handleResponse(getActivity(), error);
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                break;
                        }
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleManualTemperatureSuccess(float currentTemperature){
        if(isAdded() && getActivity() != null) {
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            // Stores the set point cut to an int (45.0 becomes "45"), and updateVerano saves it
            // together with the schedule the caller just set.
            mVerano.setManualTemperature(String.valueOf((int) selectedTemp));
            mVeranoActions.updateVerano(mVerano);
            mManualTemperature.setText(getString(R.string.selected_temperature_value_, mVerano.getManualTemperature()));
            int hour = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
            int minute = Integer.parseInt(new SimpleDateFormat("mm").format(new Date()));
            // Registers the manual-temperature alarm from the current hour and minute, as turning
            // manual mode on does.
            VeranoUtil.registerAlarmForManualTemp(getActivity(), mVerano.getSerialNumber(), VeranoNotificationAction.MANUAL_TEMPERATURE, 2, hour, minute);
            showTimeRequired(currentTemperature);
        }

    }

    private void showTimeRequired(float currentTemperature) {
        // Rounds the positive temperature gap up to the next multiple of 5 above it: a gap of 12
        // gives 12 + 5 - 2 = 15, and a gap of 10 also gives 15.
        float diff = selectedTemp - currentTemperature;
        float minutes = diff + 5 - diff % 5;

        // The result is cut to an int and shown as the estimated number of minutes.
        mAlertHelper.showAlert(getString(R.string.info_set_temperature, String.valueOf((int) minutes)), getString(R.string.ok), true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.manualModeLayout:
                if (validateManualTemperature()) {
                    showManualTemperaturePicker();
                }
                break;
            case R.id.refresh:
                // Disabling the button for 5000 ms keeps repeated taps from stacking reloads.
                disableView(mRefreshView, 5000);
                refresh();
                break;
            case R.id.schedule1Layout:
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_verano_schedule, true);
                break;
            case R.id.schedule2Layout:
                // Constants.SET_SCHEDULE is set to 1 only for the second schedule row; the first
                // row navigates without touching it.
                Constants.SET_SCHEDULE = 1;
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_verano_schedule, true);
                break;
        }

    }

    private void refresh(){
        if(isAdded()){
            ((MainActivity)getActivity()).setSelectedMenu(R.id.nave_verano_home, true);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {

        switch (compoundButton.getId()) {
            case R.id.connectMode:
                // Turning internet mode on first checks that the device holds router credentials;
                // turning it off goes straight to direct-mode activation.
                if(isChecked){
                    checkInternetCredentials();
                } else {
                    updateConnectMode(isChecked);
                }
                break;
            case R.id.standBy:
                // Turning stand-by on needs confirmation, and No puts the switch back without
                // firing this listener; turning it off is sent at once.
                if (isChecked) {
                    mAlertHelper.showAlert(null, getString(R.string.confirm_stand_by), getString(R.string.yes), getString(R.string.no), (dialog, which) ->
                            setStandByModeStatus(isChecked), (dialog, which) -> {
                        dialog.dismiss();
                        mStandBySwitch.setCheckedWithoutCallingListener(!isChecked, this);
                    }, false);
                } else {
                    setStandByModeStatus(isChecked);
                }
                break;
            case R.id.manualSwitch:
                // isEnabled is tested here, while initOrUpdateSwitches changes only clickability.
                if (mManualModeSwitch.isEnabled()) {
                    setManualModeStatus(isChecked);
                }
                break;
            case R.id.schedule1Switch:
                // With the other schedule already on, the new one must pass the length and overlap
                // checks; if it fails, it is switched back off and nothing is sent.
                if (isChecked && mVerano.isSchedule2Status()) {
                    if (!validateSchedule1Time()) {
                        mSchedule1Switch.setCheckedWithoutCallingListener(false, this);
                        break;
                    }
                }

                if (mSchedule1Switch.isEnabled()) {
                    setSchedule1Status(isChecked);
                }
                break;
            case R.id.schedule2Switch:
                if (isChecked && mVerano.isSchedule1Status()) {
                    if (!validateSchedule2Time()) {
                        mSchedule2Switch.setCheckedWithoutCallingListener(false, this);
                        break;
                    }
                }

                if (mSchedule2Switch.isEnabled()) {
                    setSchedule2Status(isChecked);
                }
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the poller, so ticks do not keep calling into a destroyed fragment.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private boolean validateSchedule1Time() {
        // Schedule 1's own times come from the text views, schedule 2's from mVerano. A
        // checkOverlap result of 0 passes, 1 and 2 show their alerts, and any other value fails
        // with no alert.
        if (checkTimeDifference(mSchedule1ReadyTime.getText().toString(), mSchedule1EndTime.getText().toString())) {
            String schedule2FromTime = mVerano.getSchedule2ReadyTime();
            String schedule2ToTime = mVerano.getSchedule2EndTime();

            String message = getString(R.string.schedule_2);

            int result = VeranoUtil.checkOverlap(mSchedule1ReadyTime.getText().toString(), mSchedule1EndTime.getText().toString(), schedule2FromTime, schedule2ToTime);
            if (result == 0) {
                return true;
            } else if (result == 1) {
                mAlertHelper.showAlert(String.format(getString(R.string.error_time_overlap), message), getString(R.string.ok), false);
            } else if (result == 2) {
                mAlertHelper.showAlert(getString(R.string.error_time_difference_overlap), getString(R.string.ok), false);
            }

        } else {
            mAlertHelper.showAlert(getString(R.string.error_time_difference), getString(R.string.ok), false);
        }

        return false;
    }

    private boolean validateSchedule2Time() {
        // Same checks as validateSchedule1Time with the two schedules swapped.
        if (checkTimeDifference(mSchedule2ReadyTime.getText().toString(), mSchedule2EndTime.getText().toString())) {
            String schedule1FromTime = mVerano.getSchedule1ReadyTime();
            String schedule1ToTime = mVerano.getSchedule1EndTime();

            String message = getString(R.string.schedule_1);

            int result = VeranoUtil.checkOverlap(mSchedule2ReadyTime.getText().toString(), mSchedule2EndTime.getText().toString(), schedule1FromTime, schedule1ToTime);
            if (result == 0) {
                return true;
            } else if (result == 1) {
                mAlertHelper.showAlert(String.format(getString(R.string.error_time_overlap), message), getString(R.string.ok), false);
            } else if (result == 2) {
                mAlertHelper.showAlert(getString(R.string.error_time_difference_overlap), getString(R.string.ok), false);
            }

        } else {
            mAlertHelper.showAlert(getString(R.string.error_time_difference), getString(R.string.ok), false);
        }

        return false;
    }

    private boolean checkTimeDifference(String t1, String t2) {
        long time1, time2;
        try {
            // Both times are parsed as "h:mm a" on the UTC clock, converted to whole minutes, and
            // the end must be at least 5 minutes after the start. "6:00 AM" to "6:05 AM" passes,
            // "6:00 AM" to "6:04 AM" fails, and "10:00 PM" to "2:00 AM" fails because the
            // difference is negative.
            SimpleDateFormat df = new SimpleDateFormat("h:mm a");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date d1 = df.parse(t1);
            Date d2 = df.parse(t2);

            time1 = d1.getTime();
            time2 = d2.getTime();

            time1 = time1 / 1000;
            time1 = time1 / 60;

            time2 = time2 / 1000;
            time2 = time2 / 60;

            long difference = time2 - time1;

            return difference >= 5;

        } catch (Exception e) {
            e.printStackTrace();

            // A time that does not parse also counts as too short.
            return false;
        }

    }

    public String getSSIDName() {
        // Reads the SSID of the current Wi-Fi connection through the application context;
        // getActivity() must be non-null here.
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getSSID();
    }
}
