/*
 * Shows the two-tab smart plug home screen and runs its data link over either Bluetooth LE or
 * MQTT, chosen in a mode dialog when the screen opens. In Bluetooth mode it scans for the stored
 * MAC address and binds PumpBLService. It then writes the serial number and clock and walks a
 * chain of read commands one reply at a time, filling the shared subscriberResponse record and
 * handing it to the visible tab. In Wi-Fi mode it fetches a token and a key pair, opens an
 * MQTTHelper, and decrypts JSON snapshots that replace subscriberResponse wholesale. Both paths
 * pass the VG092 value to handleErrorPopUpCode, which drives a draggable warning card and spoken
 * alerts through AlarmHandler; MQTT also runs a firmware-update check with a progress dialog.
 */
package com.lorriro.ui.plug.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.weldavik.tookit.AlertHelper;
import com.weldavik.tookit.VolleyHelper;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.adaptor.TabViewPagerAdapter;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.plug.PlugConstants;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.inverter.InternetSettingsActivity;
import com.lorriro.ui.inverter.ModeSelectionDialog;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.PumpBLService;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.helpers.AlarmHandler;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.AccessToken;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.util.OTAHelper;
import com.lorriro.util.Util;
import com.lorriro.view.FontCache;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;

/**
 * Acts as the MQTT listener for the static mqttHelper and as the alarm listener for mAlarmHandler.
 * Decrypted Wi-Fi snapshots, delivery receipts, reconnect events and alarm decisions all come back
 * into this fragment's callbacks, while Bluetooth events arrive through mGattUpdateReceiver.
 */
public class SmartPlugHomeFragment extends BaseFragment implements MQTTHelper.MQTTListener , AlarmHandler.AlarmListener {
    /**
     * Static, so the helper outlives any one fragment instance; onResume reattaches the current
     * instance as its callback, and onUserSelectInternetMode or a successful firmware update
     * replaces it.
     */
    public static MQTTHelper mqttHelper;
    /**
     * Process-wide Bluetooth state. BLUETOOTH_CONNECTION is set once GATT services are discovered
     * and cleared on teardown. WRITE_SN_TO_PLUG records that the serial-number handshake
     * succeeded, so a reused link reads VG003 instead of writing the serial again.
     * BROADCAST_EVENTS switches failure reporting from dialogs to the broadcasts below.
     */
    public static boolean BLUETOOTH_CONNECTION, WRITE_FLAG, BROADCAST_EVENTS, WRITE_SN_TO_PLUG;
    /**
     * Broadcast actions and extra keys shared with other screens: SCHEDULE_CONNECT asks for a
     * Bluetooth reconnect, SEND_SET_COMMAND carries a write plus an optional follow-up write with
     * their ids, and the last three are sent from here to report refreshed data, a failed scan or
     * a dropped link while BROADCAST_EVENTS is set.
     */
    public static final String BROADCAST_SCHEDULE_CONNECT = "SCHEDULE_CONNECT",
            INTENT_EXTRA_SET_COMMAND = "SET_COMMAND", INTENT_EXTRA_SET_COMMAND_ID = "SET_COMMAND_ID", INTENT_EXTRA_SET_COMMAND_EXTRA = "SET_COMMAND_EXTRA", INTENT_EXTRA_SET_COMMAND_ID_EXTRA = "SET_COMMAND_ID_EXTRA",
            BROADCAST_SEND_BLE_SET_COMMAND = "SEND_SET_COMMAND", BROADCAST_REFRESH_UI = "BROADCAST_REFRESH_UI", BROADCAST_DEVICE_NOT_FOUND = "BROADCAST_DEVICE_NOT_FOUND",
            BROADCAST_BLE_DISCONNECTED = "BROADCAST_BLE_DISCONNECTED";

    /**
     * Both are found in initializeViews; connectionMode serves as the mode icon (Bluetooth glow or
     * off, Wi-Fi bars) and as the button that reopens the mode dialog.
     */
    public ViewPager bindingPager;
    public AppCompatImageView connectionMode;
    /**
     * Plug identity copied from mPlug and mProduct in initSmartPlug; macId switches to the VG132
     * value when Wi-Fi is chosen and back to the scan address for Bluetooth.
     */
    public String name = "", modelName = "", sn = "", macId = "";
    /**
     * Set true on every call to handleErrorPopUpCode, so it marks that at least one status value
     * has been evaluated.
     */
    public boolean enableOperation = false;
    /**
     * Set when the user taps the energy reset; in Wi-Fi mode the next code-0 alarm then hides the
     * card and clears this flag instead of offering the reset again.
     */
    public boolean isEnergy = false;
    /**
     * Raised when the status (2000-series) or settings (3000-series) read chain finishes, and
     * consumed by initializeDataReading, which pushes the fresh record to the page once and
     * restarts the chain.
     */
    public boolean controlRestart = false, settingsRestart = false;
    /**
     * Reference time for the holiday warning in Wi-Fi mode: a code-4 alarm is shown only when the
     * VG008 date is after it. It is reset when the view is created and whenever the user sends a
     * holiday or energy command over MQTT.
     */
    public Date currentTime = null;
    /**
     * Set when the user changes page while a Bluetooth reply is still awaited; the next reply is
     * then spent on initializeDataReading instead of on the command switch.
     */
    public boolean needToInitialize = false;
    String TAG = "SmartPlugHomeFragment";
    /**
     * Carries the handshake delays and each read-chain step; removeHandler clears everything
     * posted here, so any write cancels a read step still queued, while runnables posted on a
     * fresh Handler survive.
     */
    private final Handler handler = new Handler();
    private TabViewPagerAdapter adapter;
    private View view;
    private com.lorriro.view.TabLayout mTabLayout;
    private AlarmHandler mAlarmHandler;
    private TextView mAlertWarning, mAlertWarningDesc, alertWarningDescNew;
    private CardView mWarningContainer;
    /**
     * Offset between the warning card's position and the raw touch point, captured on ACTION_DOWN
     * so the card follows the finger without jumping to it.
     */
    private float dx = 0, dy = 0;
    /**
     * Last alarm code accepted by onPumpFaultDetected, used to drop repeats. -2 means none shown
     * (initial, after a clear, or just before re-evaluation), -1 is set when the energy reset is
     * tapped, and -3 follows a code-0 alarm so that code is handled again next time.
     */
    private long lastAlarmError = -2;
    /**
     * Counts consecutive plain 'shutdown' or 'online' MQTT messages; any other message resets it
     * to zero.
     */
    private int shutdownCount = 0;

    private ProgressDialog progressDialog = null;
    private int status;
    /**
     * Makes the firmware version check run once per fragment instance, on the first JSON snapshot.
     */
    private boolean isOTAChecked;
    private Timer publishTimer;
    /**
     * Refreshed by updatedOTA on every progress report; the OTA watchdog compares the clock
     * against it.
     */
    private long lastOTAUpdatedTime;
    /**
     * One Timer for the OTA watchdog; updatedOTA cancels it when an update finishes, and a
     * cancelled java.util.Timer cannot schedule tasks again.
     */
    private final Timer otaUpdateCheckerTimer = new Timer();
    private TimerTask otaTimerTask;
    /**
     * speakText lets an alarm be spoken once until it is reset, active marks that the views exist,
     * and voiceAlarmStatus makes the welcome greeting play once.
     */
    private boolean speakText = false, active = false, voiceAlarmStatus = false;

    /**
     * Holds name, serial, MAC address, image URL and model for this plug; the toolbar title reads
     * its name entry.
     */
    private final Bundle mProductInfo = new Bundle();
    /**
     * loadControlAndSchedule stops read-chain replies from re-showing the wait dialog once the
     * status page has had its first full data set; loadPlugSettings is set the same way for the
     * settings page.
     */
    private boolean loadControlAndSchedule = false, loadPlugSettings = false;
    /**
     * The cancelStatus of the last mode dialog: false for the one shown on entry, true when
     * reopened from the icon. completeSubscription plays the greeting only while it is false.
     */
    private boolean plugModeSelection;

    private ModeSelectionDialog modeSelectionDialog;
    /**
     * Bluetooth flow control: isWaiting means a command is on the link and its reply has not come
     * back; isSetCommandPending means a write arrived meanwhile and is held in pendingSetCommand
     * until the next reply.
     */
    private boolean isSetCommandPending = false, isWaiting = false;
    /**
     * Collects the chunks of one multi-part reply; each chain step appends while hasMore reports
     * more to come, then stores the joined text and swaps in a new buffer.
     */
    private StringBuffer dataBuffer = new StringBuffer();
    /**
     * Time of the last Bluetooth reply, -1 before the first; the sync timer treats a gap of more
     * than one second as a lost link.
     */
    private long lastDataAvailableOn = -1;

    private String deviceAddress;
    /**
     * Full text of the last write, kept so chunked writes can send the rest and echo checks can
     * compare against it.
     */
    private String lastSendCommand;
    private int lastSendCommandId;
    /**
     * Only one write can be held: a later sendSetCommandToDevice call overwrites these before an
     * earlier held write is sent.
     */
    private String pendingSetCommand;
    private int pendingSetCommandId;
    /**
     * Follow-up write taken from a SEND_SET_COMMAND broadcast; the 4005 case sends it 500 ms after
     * the first write's final echo, and id 0 means there is none.
     */
    private String extraCommand;
    private int extraCommandId;
    /**
     * mCurrentSelectedScreen is the settled page; mNextSelectedScreen is the page more than half
     * on screen during a swipe, tracked so tab icons repaint once per crossing.
     */
    private int mCurrentSelectedScreen, mNextSelectedScreen;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mBluetoothScanCallBack;
    /**
     * True while a scan started by scanBluetoothDevice runs; the 10-second timeout acts only if it
     * is still set.
     */
    private boolean mScanning;
    private PumpBLService mBluetoothLeService;
    private ServiceConnection mServiceConnection;
    private BroadcastReceiver mGattUpdateReceiver;

    /**
     * Tints the selected tab icon with the primary colour and the deselected one white, and moves
     * the pager to the tapped tab.
     */
    final TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getIcon() != null) {
                tab.getIcon().setColorFilter(ContextCompat.getColor(requireActivity(),
                        R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
            bindingPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

            if (tab.getIcon() != null) {
                tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Returns a fragment with an empty argument bundle; plug data is loaded by the init calls in
     * onViewCreated.
     */
    public static SmartPlugHomeFragment newInstance() {
        SmartPlugHomeFragment fragment = new SmartPlugHomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Registers the reconnect and write receivers on the activity for the fragment's whole life
     * rather than its view's; onDestroy unregisters both. They are not exported, so broadcasts
     * from other apps do not reach them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.registerReceiver(getActivity(), mConnectReceiver, new IntentFilter(BROADCAST_SCHEDULE_CONNECT),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mSendBleSetCommandReceiver, new IntentFilter(BROADCAST_SEND_BLE_SET_COMMAND),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_plug_home, container, false);
        return view;
    }

    /**
     * Runs the shared setup in a fixed order, then, when a plug is selected, fills the identity
     * fields, builds views and sets tab icons. initSmartPlug shows the mode dialog before
     * initComponents finds connectionMode; this works because the dialog touches connectionMode
     * only when the user picks a mode, after this method has returned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSharedPreference();
        setDrawerMenu();
        initDataBaseHelper();
        initPlugActions();
        initHelpers();
        initActions();
        initTextToSpeech();
        initPlug();
        initProduct();
        initProductActions();
        if (mPlug != null) {
            initSmartPlug();
            initComponents(getView());
            setupTabIconsAndListeners();
        } else {
            // With no plug selected, preferences record the plug product code with serial 'NONE'
            // and the drawer switches to the plug menu instead of building the tabs.
            getSharedPreferencesEditor().putString("selectedProductCode", "PLG").apply();
            getSharedPreferencesEditor().putString("selectedProductSN", "NONE").apply();
            ((MainActivity) getActivity()).updateMenu(R.menu.menu_plug_drawer);
            ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_plug_home, false);
        }
        // Starts the holiday-warning reference clock at view creation.
        currentTime = Calendar.getInstance().getTime();
        ((MainActivity) requireActivity()).getToolbarTitleView().setText(mProductInfo.getString("name"));
    }

    /**
     * Copies plug identity into mProductInfo and the public fields, adds the model name when a
     * product record exists, hides the assistant layout and shows the mode dialog in its entry
     * form, where Cancel leaves the screen.
     */
    private void initSmartPlug() {
        mProductInfo.putString("product_image", mPlug.getProductUrl());
        deviceAddress = mPlug.getMacAddress();
        mProductInfo.putString("serial_number", mPlug.getSerialNumber());
        mProductInfo.putString("mac_id", deviceAddress);
        mProductInfo.putString("name", mPlug.getName());
        macId = deviceAddress;
        sn = mPlug.getSerialNumber();
        name = mPlug.getName();
        if (mProduct != null) {
            mProductInfo.putString("model_name", mProduct.getModelName());
            modelName = mProduct.getModelName();
        }
        mProductInfo.putString("serial_number", mPlug.getSerialNumber());
        mProductInfo.putString("mac_id", deviceAddress);
        sn = mPlug.getSerialNumber();
        macId = deviceAddress;
        ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
        showPlugModeSelection(false);
    }

    /**
     * Builds a new non-cancellable mode dialog each call. With cancelStatus false (entry) Cancel
     * leaves the screen; with true (icon tap) Cancel only closes it and the current link stays as
     * it is.
     */
    public void showPlugModeSelection(boolean cancelStatus) {
        ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
        plugModeSelection = cancelStatus;
        modeSelectionDialog = new ModeSelectionDialog(requireActivity());
        modeSelectionDialog.setCancelable(false);
        modeSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modeSelectionDialog.setOnSelectListener(new ModeSelectionDialog.OnSelectListener() {
            // Switches to Bluetooth: stops and destroys any MQTT session and flips the mode
            // preferences. With no GATT link up, stopService(1) starts a scan; otherwise the link
            // is reused and, 150 ms later, the serial number is written (id 4000) or, if that
            // handshake already succeeded, VG003 is read (id 1000). Either reply then starts the
            // visible page's read chain.
            @Override
            public void onSelectBluetooth() {
                macId = deviceAddress;
                connectionMode.setImageDrawable(AppCompatResources.getDrawable(requireContext(),
                        R.drawable.ic_bluetooth_off));
                modeSelectionDialog.dismiss();
                PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
                if (mqttHelper != null) {
                    mqttHelper.publish("stop", "PLG");
                    mqttHelper.destroy();
                }
                PumpPref.getInstance(getActivity()).setPumpInBleMode(true);
                if (!BLUETOOTH_CONNECTION) {
                    stopService(1);
                } else {
                    // Clears load and restart flags so the reused link rebuilds page data as if
                    // newly connected.
                    BROADCAST_EVENTS = false;
                    loadControlAndSchedule = false;
                    loadPlugSettings = false;
                    controlRestart = false;
                    settingsRestart = false;
                    glowBlIcon();
                    if (!PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                        handler.postDelayed(() -> {
                            if (!WRITE_SN_TO_PLUG) {
                                showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
                                sendSetCommandToDevice(4000, "SN:" + getSharedPreferences().getString("selectedProductSN", ""));
                            } else {
                                showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
                                sendCommandToDevice(1000, "VG003");
                            }
                        }, 150);
                    }
                }
            }

            // Switches to Wi-Fi: uses VG132 as macId when a value is known and cancels the sync
            // timer before dropping the Bluetooth link, so the watchdog cannot report that drop as
            // a failure. It then fetches credentials when a network is available, or shows an
            // alert whose OK leaves the screen.
            @Override
            public void onSelectWiFi() {
                if (subscriberResponse != null && subscriberResponse.getVG029().getVG132() != null)
                    macId = subscriberResponse.getVG029().getVG132();

                connectionMode.setImageDrawable(AppCompatResources.getDrawable(requireActivity(),
                        R.drawable.ic_wifi_range_0));
                modeSelectionDialog.dismiss();
                PumpPref.getInstance(requireActivity()).setPumpInWiFiMode(true);
                PumpPref.getInstance(requireActivity()).setPumpInBleMode(false);
                if (syncTimer != null)
                    syncTimer.cancel();
                disconnectBLE();
                if (Util.isNetworkConnected(requireActivity())) {
                    getAccessToken();
                } else {
                    mAlertHelper.showAlert(getString(R.string.error_network),
                            getString(R.string.ok), (dialog, which) -> {
                                if (isAdded()) {
                                    requireActivity().onBackPressed();
                                }
                            }, false);
                }
            }

            @Override
            public void onSelectCancel() {
                if (cancelStatus) {
                    modeSelectionDialog.dismiss();
                } else {
                    modeSelectionDialog.dismiss();
                    requireActivity().onBackPressed();
                }
            }
        });
        modeSelectionDialog.show();
    }

    /**
     * Resets Bluetooth flow control, the load flags and WRITE_SN_TO_PLUG, so a later connection
     * starts over with the serial-number handshake, then tears the link down.
     */
    private void disconnectBLE() {
        isSetCommandPending = false;
        isWaiting = false;
        loadControlAndSchedule = false;
        loadPlugSettings = false;
        WRITE_SN_TO_PLUG = false;
        disableServices();
    }

    /**
     * Disconnects and closes the service when one is held and drops both references, so the next
     * scan match in startGattService passes its guard and binds again.
     */
    private void disableServices() {
        if (mBluetoothLeService != null) {
            BLUETOOTH_CONNECTION = false;
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            mBluetoothLeService = null;
        }
        mServiceConnection = null;
    }

    /**
     * Shows the glowing Bluetooth icon while BLUETOOTH_CONNECTION is set and the off icon
     * otherwise.
     */
    public void glowBlIcon() {
        if (BLUETOOTH_CONNECTION) {
            connectionMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bluetooth_glow));
        } else {
            connectionMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bluetooth_off));
        }
    }


    /**
     * Reuses the token stored under 'access_token' when it is non-empty and goes straight to the
     * key request; an empty value triggers the token request first.
     */
    private void getAccessToken() {
        showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
        if (getSharedPreferences().getString("access_token", "").equals("")) {
            getPlugAccessToken();
        } else {
            getKeyList();
        }
    }

    /**
     * Requests a token with a form-encoded password grant, sending the stored email and password,
     * with HTTP Basic client credentials built from string resources. The token is saved with
     * commit, a synchronous write, so getKeyList, which reads it back from preferences, sees it.
     */
    private void getPlugAccessToken() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.plugcloud.example/authorizationserver/oauth/token", response -> {
            gson = new Gson();
            AccessToken accessToken = gson.fromJson(response, AccessToken.class);
            getSharedPreferencesEditor().putString("access_token", accessToken.getAccessToken()).commit();
            getKeyList();
        }, error -> {
            hideDataLoadingProgress();
            handleError(error);

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(PlugConstants.USERNAME, Objects.requireNonNull(getSharedPreferences().getString("email", "")));
                params.put("password", Objects.requireNonNull(getSharedPreferences().getString("password", "")));
                params.put(PlugConstants.GRANT_TYPE, "password");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-type", "application/x-www-form-urlencoded");
                // The Basic value is the word from R.string.basic, a space, then Base64 of the
                // resource user name and password joined by a colon.
                headers.put("Authorization", getString(R.string.basic) + " " + Base64.encode(getString(R.string.basic_auth_username) + ":" + getString(R.string.basic_auth_pwd)));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        VolleyHelper.getInstance(requireContext()).addToRequestQueue(request);
    }


    /**
     * Fetches the two cipher keys for the selected serial, passing email and token as query
     * parameters, and stores them in the static PlugConstants.KEY1 and KEY2 used by every Crypto
     * call in this class.
     */
    private void getKeyList() {
        mRequestHelper.simpleStringRequest(Request.Method.GET, "https://plugcloud.example:8443/resourceserver/DeviceCloud/webapi/generatekey/"
                + getSharedPreferences().getString("selectedProductSN", "") + "?email=" +
                getSharedPreferences().getString("email", "") + "&access_token=" + getSharedPreferences()
                .getString("access_token", ""), new RequestHelper.SimpleListener() {
            @Override
            public void onResponse(String response) {
                // Strips braces, quotes and outer spaces and splits on commas: a body of
                // {"k1","k2"} yields k1 and k2. A body with fewer than two parts makes keys[1]
                // throw.
                String[] keys = response.replace("{", "").replace("}", "").trim().replace("\"", "").split(",");
                PlugConstants.KEY1 = keys[0];
                PlugConstants.KEY2 = keys[1];
                // The MQTT session starts only if the fragment is still attached when the reply
                // arrives.
                if (isAdded()) {
                    onUserSelectInternetMode();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDataLoadingProgress();
                handleError(error);
            }
        });
    }

    /**
     * Creates a new MQTTHelper for this plug's serial and device code, with the encrypted,
     * Base64-encoded 'start' as its initial message, registers this fragment for callbacks and
     * marks Wi-Fi mode; snapshots then arrive in onMQTTMessageArrived.
     */
    public void onUserSelectInternetMode() {
        showLoadingProgress(getString(R.string.info_wait), false);
        String startRequest = "start";
        mqttHelper = new MQTTHelper(requireContext(), mPlug.getSerialNumber(), mPlug.getDeviceCode(), "PLG",
                android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, startRequest.getBytes()), android.util.Base64.DEFAULT));
        mqttHelper.setMQTTCallback(this);
        PumpPref.getInstance(requireActivity()).setPumpInWiFiMode(true);
    }


    /**
     * Encrypts the command with the session keys, Base64-encodes it and publishes it under 'PLG';
     * with no helper it only logs. synchronized keeps concurrent callers on this fragment from
     * interleaving publishes.
     */
    public synchronized void sendCommandThroughMQTT(String value) {
        if (mqttHelper != null)
            mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, value.getBytes()), android.util.Base64.DEFAULT),
                    "PLG");
        Log.d("Value", value);
    }


    /**
     * Prepares the Bluetooth adapter and an empty record, finds the views and builds the pager,
     * then marks the fragment active. If AlarmHandler construction throws, mAlarmHandler stays
     * null.
     */
    private void initComponents(View view) {

        this.view = view;
        setUpBluetooth();
        initProduct();

        initializeViews(view);
        active = true;

        try {
            mAlarmHandler = new AlarmHandler(getActivity(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpBluetooth() {
        // Starts from an empty record with an empty VG029, so read-chain setters and greeting
        // getters have an object before any data arrives.
        subscriberResponse = new SubscriberResponse();
        VG029 record = new VG029();
        subscriberResponse.setVG029(record);
        mHandler = new Handler();
        final BluetoothManager bluetoothManager =
                (BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Stores 5 under 'preference_troubleshoot_interval' with commit each time the views are
        // set up.
        getSharedPreferencesEditor().putLong("preference_troubleshoot_interval", 5).commit();
    }


    /**
     * Shows the skip variant of the plug drawer menu with the home item selected; onViewCreated
     * swaps to the full plug menu when no plug is selected.
     */
    void setDrawerMenu() {
        ((MainActivity) getActivity()).updateMenu(R.menu.menu_plug_drawer_skip);
        ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_plug_home, false);
        ((MainActivity) getActivity()).overrideNavigationViewFont();
    }

    /**
     * Finds the views, attaches the pager and tabs, makes the warning card draggable and wires the
     * mode icon.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initializeViews(View view) {
        connectionMode = view.findViewById(R.id.connectionMode);
        bindingPager = view.findViewById(R.id.pager);

        mAlertWarning = view.findViewById(R.id.alertWarning);
        mAlertWarningDesc = view.findViewById(R.id.alertWarningDesc);
        mWarningContainer = view.findViewById(R.id.warningContainer);
        alertWarningDescNew = view.findViewById(R.id.alertWarningDescnew);
        setupViewPager(bindingPager);
        mTabLayout = view.findViewById(R.id.tabLayout);
        mTabLayout.setupWithViewPager(bindingPager);
        FrameLayout mFrameLayout = view.findViewById(R.id.fl);
        float distance = Util.dpToPixels(requireActivity(), 8);
        // The warning card can be dragged; on release it is kept inside the frame
        mWarningContainer.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                // The card's new top-left is the raw finger position plus the offset saved on
                // ACTION_DOWN, applied by a zero-length animation so it moves at once.
                case MotionEvent.ACTION_MOVE:
                    mWarningContainer.animate()
                            .x(event.getRawX() + dx)
                            .y(event.getRawY() + dy)
                            .setDuration(0)
                            .start();
                    return true;
                // On release the card is pulled back inside the frame with an 8 dp margin on each
                // side. With a 1000 px frame, a 300 px card and a margin of 24 px, x is clamped
                // between 24 and 1000 - (300 + 24) = 676.
                case MotionEvent.ACTION_UP:
                    if (mWarningContainer.getX() < distance)
                        mWarningContainer.animate()
                                .x(distance)
                                .setDuration(0)
                                .start();
                    if (mWarningContainer.getX() > mFrameLayout.getWidth() - (mWarningContainer.getWidth() + distance))
                        mWarningContainer.animate()
                                .x(mFrameLayout.getWidth() - (mWarningContainer.getWidth() + distance))
                                .setDuration(0)
                                .start();


                    if (mWarningContainer.getY() > mFrameLayout.getHeight() - (mWarningContainer.getHeight() + distance))
                        mWarningContainer.animate()
                                .y(mFrameLayout.getHeight() - (mWarningContainer.getHeight() + distance))
                                .setDuration(0)
                                .start();

                    if (mWarningContainer.getY() < distance)
                        mWarningContainer.animate()
                                .y(distance)
                                .setDuration(0)
                                .start();

                    break;
                // Records the offset between card and touch so ACTION_MOVE keeps it constant.
                case MotionEvent.ACTION_DOWN:
                    dx = mWarningContainer.getX() - event.getRawX();
                    dy = mWarningContainer.getY() - event.getRawY();
                    return true;
                default:
                    return false;
            }
            // ACTION_UP reaches here and returns false, so this listener does not consume the
            // release.
            return false;
        });
        // The mode dialog can be reopened only from the status page; handleConnectionMode also
        // disables the icon while the settings page is shown.
        connectionMode.setOnClickListener(v -> {
            if (getCurrentFragment() instanceof SmartPlugStatusFragment) {
                showPlugModeSelection(true);
            }
        });
    }

    /**
     * Adds the status page at index 0 and the settings page at index 1, each given this fragment;
     * an off-screen limit of 2 keeps both pages alive.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(SmartPlugStatusFragment.newInstance(this), "STATUS");
        adapter.addFragment(SmartPlugSettingFragment.newInstance(this), "SMART SETTINGS");
        viewPager.setAdapter(adapter);
        bindingPager.setOffscreenPageLimit(2);
        bindingPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Repaints tab icons for whichever page is more than half visible during a drag,
            // comparing with mNextSelectedScreen so each crossing repaints once. Swiping from page
            // 0, positionOffset rising from 0.4 to 0.6 sets mNextSelectedScreen to 1 and tints the
            // settings icon; falling back below 0.5 restores page 0.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position == mCurrentSelectedScreen) {
                    if (positionOffset > 0.5) {
                        if (position + 1 != mNextSelectedScreen) {
                            mNextSelectedScreen = position + 1;
                            updateStaticViewsForScreen(mNextSelectedScreen);
                        }
                    } else if (position != mNextSelectedScreen) {
                        mNextSelectedScreen = position;
                        updateStaticViewsForScreen(mNextSelectedScreen);
                    }
                } else if (positionOffset > 0.5) {
                    if (position + 1 != mNextSelectedScreen) {
                        mNextSelectedScreen = position + 1;
                        updateStaticViewsForScreen(mNextSelectedScreen);
                    }
                } else if (position != mNextSelectedScreen) {
                    mNextSelectedScreen = position;
                    updateStaticViewsForScreen(mNextSelectedScreen);
                }
            }

            // On a settled page change in Bluetooth mode: if no reply is awaited and broadcasts
            // are off, restarts the sync timer and lets initializeDataReading pass data to the new
            // page; if a reply is awaited, defers that via needToInitialize. It then starts the
            // page's read chain, showing the wait dialog unless a restart flag is set.
            @Override
            public void onPageSelected(int position) {
                updateStaticViewsForScreen(position);
                mCurrentSelectedScreen = position;
                mNextSelectedScreen = position;
                Log.d(TAG, "onPageSelected: " + position);
                if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                    if (!isWaiting) {
                        if (!BROADCAST_EVENTS && isAdded()) {
                            if (syncTimer != null)
                                syncTimer.start();
                            initializeDataReading();
                        }
                    } else {
                        needToInitialize = true;
                    }
                }
                switch (position) {
                    case 0:
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            if (!controlRestart)
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                            initSendingStatusCommands();
                        }
                        handleConnectionMode(1);
                        break;
                    case 1:
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            if (!settingsRestart)
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                            initSendingSettingsCommands();
                        }
                        handleConnectionMode(0);
                        cancelSpeech();
                        break;
                }

            }

            // Enables the mode icon for argument 1 and disables it for 0; the callers pass 1 for
            // the status page and 0 for settings, so the argument is not the page index.
            public void handleConnectionMode(int screen) {
                switch (screen) {
                    case 0:
                        connectionMode.setEnabled(false);
                        connectionMode.setClickable(false);
                        break;
                    case 1:
                        connectionMode.setEnabled(true);
                        connectionMode.setClickable(true);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * Tints the given page's icon and gives the other tab a new, untinted vector icon, keeping the
     * indicator transparent; the parameter shadows the field of the same name, and values other
     * than 0 and 1 change nothing.
     */
    private void updateStaticViewsForScreen(int mNextSelectedScreen) {
        switch (mNextSelectedScreen) {
            case 0:
                int color = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(0)).getIcon()).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                mTabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
                Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));
                break;
            case 1:
                color = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(1)).getIcon()).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                mTabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
                Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));
                break;

        }
    }

    /**
     * Resolves the visible page through the adapter at the pager's current index; callers route
     * data by checking its type.
     */
    private Fragment getCurrentFragment() {
        return adapter.getItem(bindingPager.getCurrentItem());
    }

    /**
     * Sets both tab icons, tints the status icon as the starting selection, hides the indicator
     * and adds the tap listener; it needs initializeViews to have run so mTabLayout exists.
     */
    private void setupTabIconsAndListeners() {
        Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));
        Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));
        int color = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
        Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(0)).getIcon()).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        mTabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
        mTabLayout.changeTabsFont();
    }

    /**
     * Tears down in order: cancels the sync timer before closing the link so it cannot report the
     * close as a drop, unregisters the GATT receiver, unbinds, closes the service, clears static
     * link flags, unregisters the two onCreate receivers, closes dialogs, stops MQTT when in Wi-Fi
     * mode, and clears both mode flags.
     */
    @Override
    public void onDestroy() {
        hideDataLoadingProgress();
        if (syncTimer != null)
            syncTimer.cancel();
        if (mGattUpdateReceiver != null) {
            requireActivity().unregisterReceiver(mGattUpdateReceiver);
        }
        if (mServiceConnection != null) {
            requireActivity().unbindService(mServiceConnection);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            BLUETOOTH_CONNECTION = false;
            WRITE_SN_TO_PLUG = false;
        }
        // These pair with the registrations in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        requireActivity().unregisterReceiver(mConnectReceiver);
        requireActivity().unregisterReceiver(mSendBleSetCommandReceiver);
        if (modeSelectionDialog != null && modeSelectionDialog.isShowing()) {
            modeSelectionDialog.dismiss();
        }
        if (progressDialog != null)
            progressDialog.dismiss();
        if (mAlertHelper != null)
            if (mAlertHelper.getAlertDialog() != null)
                if (mAlertHelper.getAlertDialog().isShowing())
                    mAlertHelper.getAlertDialog().dismiss();
        // Type 0 publishes 'stop' and destroys the helper without the Bluetooth rescan that type 1
        // starts.
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            stopService(0);
        }
        PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
        PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
        super.onDestroy();
    }

    /**
     * Ends any MQTT session by publishing an encrypted 'stop' and then destroying the helper, even
     * when the publish throws. With type 1 it then shows progress and scans for the plug if the
     * fragment is still attached; type 0 stops there. The static reference is not cleared.
     */
    private void stopService(int type) {
        if (mqttHelper != null) {
            try {
                mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, "stop".getBytes()), android.util.Base64.DEFAULT),
                        "PLG");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mqttHelper.destroy();
            }
        }
        if (type == 1) {
            if (!isAdded()) return;
            showLoadingProgress(16, requireActivity().getString(R.string.info_wait), false);
            Log.i(TAG, "stopService");
            writeLog(TAG, "stopService i:1", false);
            startScan();
        }
    }

    /**
     * With no stored MAC address there is nothing to scan for, so the user is sent to plug
     * settings. Otherwise MainActivity asks for Bluetooth: onEnable registers the GATT receiver,
     * prepares the scan callback and scans, while denial, missing hardware or a rationale leave
     * the screen.
     */
    private void startScan() {
        if (TextUtils.isEmpty(deviceAddress)) {
            redirectToConfiguration(requireActivity().getString(R.string.error_ups_reset));
        } else {
            ((MainActivity) requireActivity()).enableBluetooth(new BaseActivity.BluetoothEnableListener() {
                @Override
                public void onDeny() {
                    requireActivity().onBackPressed();
                }

                @Override
                public void onUnavailable() {
                    Toast.makeText(getContext(), getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                    requireActivity().onBackPressed();
                }

                @Override
                public void onEnable() {
                    showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
                    initGattUpdateReceiver();
                    initBluetoothScanCallBack();
                    scanBluetoothDevice(true);
                }

                @Override
                public void onRationale() {
                    requireActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * Builds the scan callback once. A device matches when its trimmed, lower-cased address
     * contains the stored address, also trimmed and lower-cased, so upper- and lower-case
     * spellings of one address match. On a match it stops the scan and binds the service on the UI
     * thread.
     */
    private void initBluetoothScanCallBack() {
        if (mBluetoothScanCallBack != null) {
            return;
        }
        mBluetoothScanCallBack = (device, rssi, scanRecord) -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (device.getAddress().trim().toLowerCase().contains(deviceAddress.trim().toLowerCase())) {
                    getActivity().runOnUiThread(() -> {
                        scanBluetoothDevice(false);
                        startGattService();
                    });
                }
            }
        };
    }

    /**
     * The scan callback can report the same device several times before the scan stops; while a
     * connection object exists, further calls return here, so one bind is made per connection
     * object.
     */
    private void startGattService() {
        if (mServiceConnection != null) {
            return;
        }
        mServiceConnection = new ServiceConnection() {
            // Once bound, initializes the service and opens a GATT connection to the stored
            // address; progress then arrives as broadcasts in mGattUpdateReceiver. A failed
            // initialize shows an alert.
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                mBluetoothLeService = ((PumpBLService.LocalBinder) service).getService();
                if (!mBluetoothLeService.initialize()) {
                    hideDataLoadingProgress();
                    showAlertAndExit(requireActivity().getString(R.string.error_ble_connection));
                }
                showLoadingProgress(requireActivity().getString(R.string.info_wait), true);
                mBluetoothLeService.connect(deviceAddress, true);
            }

            // Losing the service clears the reference and shows the connection error.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mBluetoothLeService = null;
                hideDataLoadingProgress();
                showAlertAndExit(requireActivity().getString(R.string.error_ble_connection));
            }
        };

        Intent gattServiceIntent = new Intent(requireActivity(), PumpBLService.class);
        requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Shows the message with an OK button that only dismisses the dialog.
     */
    private void showAlertAndExit(String message) {
        mAlertHelper.showAlert(message, requireActivity().getString(R.string.ok), (dialog, which) -> dialog.dismiss(), false);
    }

    /**
     * Length of a scan in milliseconds before not-found handling runs.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * enable=true schedules the timeout and starts scanning; enable=false stops the scan and
     * clears mScanning, which makes an already scheduled timeout do nothing.
     */
    private void scanBluetoothDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(() -> {
                // Acts only if no match stopped the scan first and the fragment is attached; not
                // found is then reported by broadcast when BROADCAST_EVENTS is set, or by a
                // Retry/Exit dialog where Retry runs startScan again.
                if (mScanning && isAdded()) {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mBluetoothScanCallBack);
                    if (BROADCAST_EVENTS) {
                        hideDataLoadingProgress();
                        Intent intent = new Intent(BROADCAST_DEVICE_NOT_FOUND);
                        requireActivity().sendBroadcast(intent);
                    } else {
                        hideDataLoadingProgress();
                        mAlertHelper.showAlert(null,
                                requireActivity().getString(R.string.error_ups_not_found),
                                getActivity().getString(R.string.retry),
                                getActivity().getString(R.string.exit),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    startScan();
                                },
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    requireActivity().onBackPressed();
                                }, false);
                    }
                }
            }, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mBluetoothScanCallBack);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mBluetoothScanCallBack);
        }
    }

    /**
     * Creates and registers the GATT receiver once per fragment; later calls return early. It
     * turns service broadcasts into link-state changes and incoming data.
     */
    private void initGattUpdateReceiver() {
        if (mGattUpdateReceiver != null) {
            return;
        }
        mGattUpdateReceiver = new BroadcastReceiver() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // A dropped link goes to onBluetoothDisconnected and, with BROADCAST_EVENTS set,
                // is also announced to other screens.
                if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    if (BROADCAST_EVENTS) {
                        onBluetoothDisconnected();
                        requireActivity().sendBroadcast(new Intent(BROADCAST_BLE_DISCONNECTED));
                    } else {
                        onBluetoothDisconnected();
                    }
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Services found makes the link usable: flag and icon update and read
                    // characteristics are enabled. 200 ms later the serial is written (id 4000) on
                    // a first handshake, or VG003 is read (id 1000) when it already succeeded;
                    // failing to enable reading counts as a disconnect.
                    BLUETOOTH_CONNECTION = true;
                    glowBlIcon();

                    if (mBluetoothLeService != null) {
                        if (mBluetoothLeService.enableReadCharacteristics()) {
                            handler.postDelayed(() -> {
                                if (!WRITE_SN_TO_PLUG) {
                                    showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
                                    sendSetCommandToDevice(4000, "SN:" + getSharedPreferences().getString("selectedProductSN", ""));
                                } else {
                                    showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
                                    sendCommandToDevice(1000, "VG003");
                                }
                            }, 200);

                        } else {
                            onBluetoothDisconnected();
                        }
                    }
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    // Every 'U' in a payload is removed (String.replace replaces all occurrences)
                    // unless the payload contains VG136, which passes unchanged.
                    if (intent.hasExtra("data")) {
                        final String data = intent.getStringExtra("data");
                        Log.d(TAG, "onReceive: " + data);
                        if (!data.contains("VG136") && data.contains("U")) {
                            onBleMessageArrived(data.replace("U", ""));
                        } else {
                            onBleMessageArrived(data);
                        }
                    }
                }
            }
        };
        // The receiver hears only the actions from makeGattUpdateIntentFilter and is registered
        // unexported.
        ContextCompat.registerReceiver(requireActivity(), mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Central Bluetooth reply handler. Each reply refreshes the link timestamp and frees the link;
     * a held write is then sent instead of processing the reply, and a deferred page change is
     * served next. Otherwise lastSendCommandId tells which request this reply answers, and its
     * case stores the value and sends the next request, keeping one command in flight. The record
     * is then saved and the watchdog started.
     */
    private void onBleMessageArrived(String data) {
        lastDataAvailableOn = System.currentTimeMillis();

        isWaiting = false;
        // The reply that arrived is not processed; the held write takes the link and its echo is
        // handled on the next call.
        if (isSetCommandPending) {
            sendSetCommandToDevice(pendingSetCommandId, pendingSetCommand);
            isSetCommandPending = false;
            return;
        }
        if (needToInitialize) {
            initializeDataReading();
            needToInitialize = false;
            return;
        }
        Log.d(TAG, "Command Id :" + lastSendCommandId);
        Log.d(TAG, "Data :" + data);
        // Evaluated once per reply: true means this chunk belongs to a longer reply, so the step
        // appends it and waits without advancing.
        boolean hasMore = hasMore(data);
        switch (lastSendCommandId) {
            // Settings chain: 3000 VG092, 3001 VG273, 3002 VG303, 3003 VG300. Each step runs
            // removeColon when the reply contains its code, gathers chunks in dataBuffer, stores
            // the joined value in VG029 and posts the next read 90 ms later.
            case 3000:
                if (!loadControlAndSchedule) {
                    showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                }
                if (data.contains("VG092"))
                    data = removeColon(data);

                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG092(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(3001, "VG273");
                }
                break;

            case 3001:
                if (data.contains("VG273"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setvG273(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(3002, "VG303");
                }
                break;
            case 3002:
                if (data.contains("VG303"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVg303(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(3003, "VG300");
                }
                break;
            case 3003:
                if (data.contains("VG300"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVg300(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                }
                // After VG300 the settings chain ends: settingsRestart lets initializeDataReading
                // hand the record to the settings page, which restarts the chain from 3000.
                settingsRestart = true;
                initializeDataReading();
                break;
            // Serial handshake: an echo equal to 'SN:' plus the selected serial confirms it, sets
            // WRITE_SN_TO_PLUG and, 90 ms later, writes VG008 with the current date as id 4001. A
            // reply equal to the auth_failed text, ignoring case and outer spaces, shows an alert
            // that leaves the screen; other replies are ignored.
            case 4000:
                if (data.equals("SN:" + getSharedPreferences().getString("selectedProductSN", ""))) {
                    WRITE_SN_TO_PLUG = true;
                    // Posted on a separate Handler, so removeHandler, which clears only the
                    // handler field's queue, cannot cancel it.
                    new Handler().postDelayed(() -> {
                        sendSetCommandToDevice(4001, "VG008:" + DateConversion.getCurrentDate(DateConversion.FORMAT_VG008));
                    }, 90);

                } else if (data.toLowerCase().trim().equals(getActivity().getString(R.string.auth_failed).toLowerCase().trim())) {
                    mAlertHelper.showAlert(getActivity().getString(R.string.plug_auth), getActivity().getString(R.string.ok), (dialog, which) -> {
                        try {
                            requireActivity().onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, false);
                }
                break;
            // An echo containing 'VG008:' confirms the clock write: the link is marked connected,
            // the value stored, and identifyScreen starts the visible page's read chain.
            case 4001:
                if (data.contains("VG008:")) {
                    BLUETOOTH_CONNECTION = true;
                    WRITE_SN_TO_PLUG = true;
                    subscriberResponse.getVG029().setVG008(removeColon(data));
                    identifyScreen();
                }
                break;
            // Reply to the VG003 read used on a reused link: queued steps on the handler field are
            // dropped and the visible page's chain starts; the reply itself is not stored.
            case 1000:
                removeHandler();
                identifyScreen();
                break;
            // Single-part writes: their echo just restarts the visible page's read chain.
            case 4002:
            case 4003:
            case 4004:
            case 4007:
            case 4008:
            case 4009:
            case 4010:
            case 4011:
            case 4012:
            case 4013:
            case 4014:
            case 4015:
            case 4018:
                identifyScreen();
                break;
            // Chunked write: while the echo is shorter than the last text sent and more is
            // flagged, the part after the first 19 characters goes out under the same id. Once an
            // echo equals the last text sent (after splitting, the final remainder), a stored
            // follow-up write goes out 500 ms later, or the page chain restarts when there is
            // none.
            case 4005:
                if (data.contains("VG004:") && hasMore && lastSendCommand.length() > data.length()) {
                    WRITE_FLAG = true;
                    sendSetCommandToDevice(4005, lastSendCommand.substring(19));
                } else if (lastSendCommand.equals(data)) {
                    if (extraCommandId != 0) {
                        WRITE_FLAG = true;
                        handler.postDelayed(() -> {
                            sendSetCommandToDevice(extraCommandId, extraCommand);
                        }, 500);
                    } else {
                        identifyScreen();
                    }
                }
                break;
            // After the VG030 write is echoed, VG303:0 is written as id 4012, whose echo restarts
            // the page chain.
            case 4006:
                if (data.contains("VG030:")) {
                    WRITE_FLAG = true;
                    sendSetCommandToDevice(4012, "VG303:0");
                }
                break;
            // Chunked like 4005; after the final echo it writes VG303:0 as id 4012 instead of
            // running a follow-up.
            case 4016:
                if (data.contains("VG273:1") && hasMore && lastSendCommand.length() > data.length()) {
                    WRITE_FLAG = true;
                    sendSetCommandToDevice(4016, lastSendCommand.substring(19));
                } else if (lastSendCommand.equals(data)) {
                    WRITE_FLAG = true;
                    sendSetCommandToDevice(4012, "VG303:0");
                }
                break;
            // Chunked like 4005 for the VG192 write sent by the energy reset; the final echo
            // restarts the page chain.
            case 4017:
                if (data.contains("VG192:") && hasMore && lastSendCommand.length() > data.length()) {
                    WRITE_FLAG = true;
                    sendSetCommandToDevice(4017, lastSendCommand.substring(19));
                } else if (lastSendCommand.equals(data)) {
                    identifyScreen();
                }
                break;
            // Status chain, one read per step: VG092, VG094, VG003, VG132, VG136, VG012, VG295,
            // VG005, VG301, VG191, VG014, VG045, VG251, VG197, VG273, VG302, VG008, VG004, VG030,
            // VG192. The case numbers must match the ids passed to handleCommandDelays; a reply
            // with an id no case handles sends nothing further, so the chain stops.
            case 2000:
                if (!loadControlAndSchedule) {
                    showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                }
                if (data.contains("VG092"))
                    data = removeColon(data);

                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG092(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2001, "VG094");
                }
                break;

            case 2001:
                if (data.contains("VG094"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG094(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2003, "VG003");
                }
                break;
            case 2003:
                if (data.contains("VG003"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG003(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2004, "VG132");
                }
                break;
            case 2004:
                if (data.contains("VG132"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG132(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2005, "VG136");
                }
                break;

            case 2005:
                if (data.contains("VG136"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG136(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2006, "VG012");
                }
                break;
            case 2006:
                if (data.contains("VG012"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG012(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2002, "VG295");
                }
                break;
            case 2002:
                if (data.contains("VG295"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVg295(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2007, "VG005");
                }
                break;
            case 2007:
                if (data.contains("VG005"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG005(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2008, "VG301");
                }
                break;
            case 2008:
                if (data.contains("VG301"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG301(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2009, "VG191");
                }
                break;
            case 2009:
                if (data.contains("VG191"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVg191(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2010, "VG014");
                }
                break;

            case 2010:
                if (data.contains("VG014"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG014(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2011, "VG045");
                }
                break;

            case 2011:
                if (data.contains("VG045"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVg045(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2012, "VG251");
                }
                break;

            case 2012:
                if (data.contains("VG251"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {

                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG251(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    // 2012 hands over to 2017, not 2013; the later steps run 2017, 2018, 2013,
                    // 2014, 2015, 2016, 2019.
                    handleCommandDelays(2017, "VG197");
                }
                break;

            case 2013:
                if (data.contains("VG302"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVg302(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2014, "VG008");
                }
                break;
            case 2014:
                // removeColon also runs when the reply carries VG005 instead of VG008; either way
                // the joined value is stored as VG008.
                if (data.contains("VG008") || data.contains("VG005"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG008(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2015, "VG004");
                }
                break;

            case 2015:
                if (data.contains("VG004"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG004(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2016, "VG030");
                }
                break;
            case 2016:
                if (data.contains("VG030"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVG030(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2019, "VG192");
                }
                break;
            case 2017:
                if (data.contains("VG197"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setvG197(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2018, "VG273");
                }
                break;
            case 2018:
                if (data.contains("VG273"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setvG273(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    handleCommandDelays(2013, "VG302");
                }
                break;
            case 2019:
                if (data.contains("VG192"))
                    data = removeColon(data);
                if (hasMore) {
                    dataBuffer.append(removeMore(data));
                } else {
                    dataBuffer.append(data);
                    subscriberResponse.getVG029().setVg192(dataBuffer.toString());
                    dataBuffer = new StringBuffer();
                    // End of the status chain: controlRestart lets initializeDataReading update
                    // the status page and restart from 2000, so data keeps cycling while the page
                    // is shown; completeSubscription may then play the greeting.
                    controlRestart = true;
                    initializeDataReading();
                    completeSubscription();
                }
                break;
        }
        // Runs after every reply, including partial chunks: the record is persisted with commit
        // and the watchdog is started, or started again on its existing timer.
        gson = new Gson();
        subscriberData = gson.toJson(subscriberResponse);
        getSharedPreferencesEditor().putString("subscriber_data", subscriberData).commit();
        disconnectBleTimer();
    }


    /**
     * Routes fresh data to the visible page. On the status page, a finished chain first updates
     * alarms from VG092 and calls handleData; the chain then restarts either way. On the settings
     * page nothing happens until settingsRestart is set; then the page updates and the settings
     * chain restarts.
     */
    private void initializeDataReading() {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof SmartPlugStatusFragment) {
            if (controlRestart) {
                handleErrorPopUpCode(subscriberResponse.getVG029().getVG092());
                ((SmartPlugStatusFragment) currentFragment).handleData();
                controlRestart = false;
                if (BROADCAST_EVENTS) {
                    requireActivity().sendBroadcast(new Intent(BROADCAST_REFRESH_UI));
                }
            }

            // Hides the wait dialog and marks the status page loaded before restarting, so later
            // chain replies do not show it again.
            hideDataLoadingProgress();
            loadControlAndSchedule = true;
            initSendingStatusCommands();
        } else if (currentFragment instanceof SmartPlugSettingFragment) {
            if (settingsRestart) {
                handleErrorPopUpCode(subscriberResponse.getVG029().getVG092());
                ((SmartPlugSettingFragment) currentFragment).handleData();
                hideDataLoadingProgress();
                settingsRestart = false;
                loadPlugSettings = true;
                initSendingSettingsCommands();
            }
        }
    }


    /**
     * Restarts the read chain that matches the visible page; any other page type starts nothing.
     */
    private void identifyScreen() {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof SmartPlugStatusFragment) {
            initSendingStatusCommands();
        } else if (currentFragment instanceof SmartPlugSettingFragment) {
            initSendingSettingsCommands();
        }
    }

    /**
     * After 90 ms on a fresh Handler, clears the flow-control flags and reads VG092 as id 3000;
     * clearing isWaiting lets the read go out even if an earlier reply is still due.
     */
    private void initSendingSettingsCommands() {
        Log.d(TAG, "initSendingSettingsCommands: ");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isWaiting = false;
                isSetCommandPending = false;
                sendCommandToDevice(3000, "VG092");
            }
        }, 90);
    }


    /**
     * Clears the flow-control flags at once and posts the VG092 read (id 2000) 90 ms later on the
     * handler field, where a following write can cancel it.
     */
    private void initSendingStatusCommands() {
        Log.d(TAG, "initSendingStatusCommands: ");
        isWaiting = false;
        isSetCommandPending = false;
        handleCommandDelays(2000, "VG092");
    }

    /**
     * Each chain step waits 90 ms before the next read; these posts sit on the handler field and
     * are dropped by removeHandler.
     */
    private void handleCommandDelays(int sendCommandId, String sendCommand) {
        handler.postDelayed(() -> {
            sendCommandToDevice(sendCommandId, sendCommand);
        }, 90);
    }

    /**
     * Five actions are registered, but onReceive acts only on disconnected, services-discovered
     * and data-available; connected and the UART action fall through without effect.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    /**
     * Stops the watchdog, clears flow control and the handshake flag, releases the service and
     * hides progress. Without BROADCAST_EVENTS it offers Retry, which goes through stopService(1)
     * to scan again, or Exit.
     */
    private void onBluetoothDisconnected() {
        if (syncTimer != null)
            syncTimer.cancel();
        isSetCommandPending = false;
        isWaiting = false;
        WRITE_SN_TO_PLUG = false;
        disableServices();
        hideDataLoadingProgress();
        if (!BROADCAST_EVENTS) {
            mAlertHelper.showAlert(null,
                    getActivity().getString(R.string.error_ble_connection),
                    getActivity().getString(R.string.retry),
                    getActivity().getString(R.string.exit),
                    (dialog, which) -> {
                        dialog.dismiss();
                        stopService(1);
                    },
                    (dialog, which) -> {
                        dialog.dismiss();
                        requireActivity().onBackPressed();
                    }, false);
        }
    }


    /**
     * After OK, MainActivity opens the plug settings menu item.
     */
    private void redirectToConfiguration(String message) {
        mAlertHelper.showAlert(message, requireActivity().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            ((MainActivity) requireActivity()).setSelectedMenu(R.id.nav_plug_settings, true);
        }, false);
    }

    /**
     * Handles each MQTT message while attached. Plain 'shutdown' or 'online' texts are counted;
     * anything else is Base64-decoded and decrypted with the session keys. A VG990 value reports
     * firmware-update progress and text starting with '{' is a full JSON snapshot; other decrypted
     * text only resets the count.
     */
    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        if (!isAdded()) {
            return;
        }
        if (message.toString().equals("shutdown") || message.toString().equals("online")) {
            shutdownCount += 1;
            Log.d("wifiMessage", message.toString());
            // More than 8 means the ninth consecutive status text: the Wi-Fi icon drops to zero
            // bars, the connection error is shown and counting starts over.
            if (shutdownCount > 8) {
                hideDataLoadingProgress();
                changeWifiStatus(0);
                showErrorInitially();
                shutdownCount = 0;
            }
        } else {
            shutdownCount = 0;
            String data = Crypto.decrypt(PlugConstants.KEY1, PlugConstants.KEY2,
                    org.apache.commons.codec.binary.Base64.decodeBase64(message.toString().getBytes()));
            Log.d("wifiMessage", data);
            if (!TextUtils.isEmpty(data) && data.contains("VG990:")) {
                // Takes the text after the first 'VG990:' through removeColon and parses it; if it
                // parses as 45, updatedOTA shows '45% updated'. An unparsable value starting with
                // '1' counts as success.
                String otaCode = removeColon(data.trim().split("VG990:")[1]);
                try {
                    status = Integer.parseInt(otaCode.trim());
                    updatedOTA(status);
                } catch (NumberFormatException e) {
                    if (otaCode.startsWith("1")) {
                        updatedOTA(1);
                    }
                }
                hideDataLoadingProgress();
            } else if (!TextUtils.isEmpty(data) && data.startsWith("{")) {
                hideDataLoadingProgress();
                // While the status page refuses refreshes, the snapshot is discarded and only the
                // page's progress is hidden; the alarm check below then uses the previous record.
                if ((getCurrentFragment() instanceof SmartPlugStatusFragment) && !((SmartPlugStatusFragment) getCurrentFragment()).allowRefreshData()) {
                    ((SmartPlugStatusFragment) getCurrentFragment()).hideProgress();
                } else {
                    // Otherwise the snapshot replaces subscriberResponse entirely, is saved under
                    // 'subscriber_data', sets the Wi-Fi bars from VG011 and is pushed to the
                    // visible page; VG011 must parse as an int or parseInt throws here.
                    gson = new Gson();
                    subscriberResponse = gson.fromJson(data, SubscriberResponse.class);
                    subscriberData = gson.toJson(subscriberResponse);
                    getSharedPreferencesEditor().putString("subscriber_data", subscriberData).commit();
                    getModel();
                    Log.d("Value", subscriberData);
                    handleWifiStrength(Integer.parseInt(subscriberResponse.getVG029().getVG011()));
                    updateAllScreens();
                }
                handleErrorPopUpCode(subscriberResponse.getVG029().getVG092());
                completeSubscription();
                // The first snapshot also triggers one firmware check against the VG012 version.
                if (!isOTAChecked) {
                    isOTAChecked = true;
                    showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
                    checkOTAversion(subscriberResponse.getVG029().getVG012());
                }
            }
        }
    }

    /**
     * Hands the current version, product code and device code to OTAHelper, with updateOTAversion
     * as the callback that receives the message to publish.
     */
    private void checkOTAversion(String oldOTAversion) {
        OTAHelper otaHelper = new OTAHelper(getContext(), oldOTAversion, "PLG", mPlug.getDeviceCode(), this::updateOTAversion);
        otaHelper.checkOTAVersion();
    }

    /**
     * Asks before updating. Update publishes the given message, shows a progress dialog at 0% and
     * starts the watchdog; Exit only closes the dialog.
     */
    private void updateOTAversion(final String otaPubMessage) {
        mAlertHelper.showAlert(null, getString(R.string.want_to_update_ota),
                getString(R.string.update), getString(R.string.exit), new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCommandThroughMQTT(otaPubMessage);
                        dialog.dismiss();
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage("0% updated");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        lastOTAUpdatedTime = System.currentTimeMillis();
                        // Fails the update when no progress arrives for 70 seconds
                        otaTimerTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Fails only when the fragment is attached and more than 70 s have
                                // passed since the last report. With a report at 30 s, the check
                                // at 100 s sees exactly 70 s, not more, and the check at 110 s
                                // fails the update.
                                if (System.currentTimeMillis() - lastOTAUpdatedTime > 70 * 1000)

                                    if (isAdded()) {
                                        progressDialog.dismiss();
                                        requireActivity().runOnUiThread(() ->
                                                mAlertHelper.showAlert(null, "OTA update failed", getString(R.string.exit), (dialog1, which1) -> {
                                                    dialog1.dismiss();
                                                }, false));
                                        otaTimerTask.cancel();
                                        otaUpdateCheckerTimer.purge();

                                    }
                            }
                        };
                        // The first check runs immediately, then every 10 seconds.
                        otaUpdateCheckerTimer.schedule(otaTimerTask, 0, 10000);
                    }
                }, (dialog, which) -> dialog.dismiss(), false);
    }

    /**
     * Calls handleData on whichever page is visible.
     */
    private void updateAllScreens() {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof SmartPlugStatusFragment) {
            ((SmartPlugStatusFragment) currentFragment).handleData();
        } else if (currentFragment instanceof SmartPlugSettingFragment) {
            ((SmartPlugSettingFragment) currentFragment).handleData();
        }
    }

    /**
     * Hides progress and, in Wi-Fi mode, shows an error that leaves the screen; action 2 is
     * ignored, action 4 shows the plug connection error with a Wi-Fi settings option, and other
     * actions show the server connection error.
     */
    @Override
    public void onMQTTFailure(Throwable cause, int action) {
        if (!isAdded()) {
            return;
        }
        hideDataLoadingProgress();
        if (action != 2) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                if (action == 4) {
                    showErrorAndExitToHome(true, getString(R.string.error_plug_connection));
                } else {
                    showErrorAndExitToHome(false, getString(R.string.error_server_connection));
                }
            }
        }
    }

    /**
     * Decrypts the delivered message and passes the trimmed text to the status page, when it is
     * visible, through handleMessageDelivery.
     */
    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken token) {
        try {
            String m = Crypto.decrypt(PlugConstants.KEY1, PlugConstants.KEY2,
                    org.apache.commons.codec.binary.Base64.decodeBase64(token.getMessage().toString().getBytes()));
            if (!TextUtils.isEmpty(m) && getCurrentFragment() instanceof SmartPlugStatusFragment) {
                ((SmartPlugStatusFragment) getCurrentFragment()).handleMessageDelivery(m.trim());
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * During reconnect, shows the connecting progress unless an alert is open, and republishes an
     * encrypted 'start' when a client exists and no alert is showing.
     */
    @Override
    public void onMQTTReconnecting() {
        if (!isAdded()) {
            return;
        }
        if (mAlertHelper == null || mAlertHelper.getAlertDialog() == null || !mAlertHelper.getAlertDialog().isShowing())
            showLoadingProgress(getString(R.string.info_connecting), false);
        if (mqttHelper != null && !mqttHelper.isMqttClientNull()) {
            if (mAlertHelper == null || mAlertHelper.getAlertDialog() == null || !mAlertHelper.getAlertDialog().isShowing())
                mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, "start".getBytes()), android.util.Base64.DEFAULT),
                        "PLG");

        }
    }

    /**
     * Alarm decision from AlarmHandler. A code equal to lastAlarmError is ignored. Code 4 is the
     * holiday warning: over Wi-Fi shown when currentTime is null or the VG008 date is after it;
     * over Bluetooth always shown, with the code turned into -1 so it is not spoken. Code 0 offers
     * the energy reset. Other codes show the card.
     */
    @Override
    public void onPumpFaultDetected(Product product, int errorCode, String message, String description) {
        if (!isAdded()) {
            return;
        }
        if (lastAlarmError == errorCode) {
            return;
        }
        lastAlarmError = errorCode;
        mAlertWarningDesc.setVisibility(View.GONE);
        mAlertWarning.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getActivity()));
        mAlertWarning.setText(message);
        alertWarningDescNew.setText(description);
        if (errorCode == 4) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                if (currentTime != null) {
                    Date date = DateConversion.getConvertedDate(subscriberResponse.getVG029().getVG008());
                    if (date.after(currentTime)) {
                        holidayModeError();
                        mWarningContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    holidayModeError();
                    mWarningContainer.setVisibility(View.VISIBLE);
                }
            } else {
                holidayModeError();
                mWarningContainer.setVisibility(View.VISIBLE);
                errorCode = -1;
            }
        } else if (errorCode == 0) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                if (!isEnergy)
                    resetEnergyLimit();
                else {
                    mWarningContainer.setVisibility(View.GONE);
                    isEnergy = false;
                }
            } else {
                resetEnergyLimit();
            }
            // Setting -3 rather than keeping 0 lets the next code-0 alarm pass the duplicate
            // check.
            lastAlarmError = -3;
        } else {
            mWarningContainer.setVisibility(View.VISIBLE);
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        View v = mWarningContainer.findViewById(R.id.warningIcon);
        v.startAnimation(animation);
        // Speech and vibration happen once; speakText stays set until a -1 code here or in
        // handleErrorPopUpCode clears it.
        if (errorCode != -1) {
            if (!speakText) {
                speakText = true;
                vibrateTheDevice();
                initTextToSpeech();
                speakText(message);
            }
        } else {
            speakText = false;
            getSharedPreferencesEditor().putInt("error_code", errorCode);
        }
    }


    /**
     * Shows RESET on the card. A tap sends VG192 with its current stored value, over MQTT or as
     * write 4017, sets isEnergy, and hides a visible card while setting lastAlarmError to -1 so
     * the next alarm code is not taken as a repeat.
     */
    private void resetEnergyLimit() {
        mAlertWarningDesc.setVisibility(View.VISIBLE);
        mAlertWarningDesc.setText(getString(R.string.reset_caps));
        mAlertWarningDesc.setOnClickListener(view -> {
            String message = "VG192:" + subscriberResponse.getVG029().getVg192();
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                currentTime = Calendar.getInstance().getTime();
                sendCommandThroughMQTT(message);
            } else if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                sendSetCommandToDevice(4017, message);
            }
            isEnergy = true;
            if (mWarningContainer.getVisibility() == View.VISIBLE) {
                mWarningContainer.setVisibility(View.INVISIBLE);
                lastAlarmError = -1;
            }
        });
        mWarningContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Marks no alarm shown (-2), so the next alarm is not taken as a repeat, and hides the card.
     */
    @Override
    public void onPumpFaultCleared(Product product) {
        if (!isAdded()) {
            return;
        }
        lastAlarmError = -2;
        if (mWarningContainer.getVisibility() == View.VISIBLE) {
            mWarningContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPumpDoDiagnose() {
    }


    /**
     * Makes the description offer to turn holiday mode off. OK in Wi-Fi mode sends VG273:0 and
     * VG292:0; Cancel sends VG292:0 over MQTT or as write 4014. Both hide the card, and over Wi-Fi
     * reset currentTime so an older VG008 date no longer raises the warning.
     */
    private void holidayModeError() {
        mAlertWarningDesc.setVisibility(View.VISIBLE);
        mAlertWarningDesc.setOnClickListener(v -> {
            mAlertHelper.showAlert(null, getActivity().getString(R.string.disable_holiday), getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
                if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                    currentTime = Calendar.getInstance().getTime();
                    disableHolidayMode();
                }
                if (mWarningContainer.getVisibility() == View.VISIBLE) {
                    mWarningContainer.setVisibility(View.INVISIBLE);
                }
            }, (dialog, which) -> {
                if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                    currentTime = Calendar.getInstance().getTime();
                    sendCommandThroughMQTT("VG292:" + 0);
                } else if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                    sendSetCommandToDevice(4014, "VG292:" + 0);
                }
                if (mWarningContainer.getVisibility() == View.VISIBLE) {
                    mWarningContainer.setVisibility(View.INVISIBLE);
                }
            }, false);
        });
    }


    /**
     * Sends VG273:0 and then VG292:0, over MQTT or as Bluetooth writes 4013 and 4014.
     */
    private void disableHolidayMode() {
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            sendCommandThroughMQTT("VG273:" + 0);
            sendCommandThroughMQTT("VG292:" + 0);
        } else if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            WRITE_FLAG = true;
            sendSetCommandToDevice(4013, "VG273:" + 0);
            // The second write goes out 100 ms later on a fresh Handler, so removeHandler cannot
            // cancel it; if the first echo has not arrived, sendSetCommandToDevice holds it and
            // onBleMessageArrived sends it when that echo comes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WRITE_FLAG = true;
                    sendSetCommandToDevice(4014, "VG292:" + 0);
                }
            }, 100);
        }
    }

    /**
     * Closes any alert open on the visible page first. With showInternet the dialog offers OK,
     * which leaves, and Wi-Fi settings, which leaves and opens InternetSettingsActivity; otherwise
     * OK leaves.
     */
    private void showErrorAndExitToHome(boolean showInternet, String message) {
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            alertDialog = ((BaseFragment) currentFragment).alertDialog;


            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        // Returns early only when the fragment is detached and has no activity.
        if (!isAdded() && getActivity() == null) {
            return;
        }

        if (showInternet) {
            mAlertHelper.showAlert(null, message, getString(R.string.ok),
                    getString(R.string.wifi_settings), (dialog, which) -> {
                        dialog.dismiss();
                        requireActivity().onBackPressed();
                    }, (dialog, which) -> {
                        requireActivity().onBackPressed();
                        startActivity(new Intent(getActivity(), InternetSettingsActivity.class));
                    }, false);
        } else {
            mAlertHelper.showAlert(message, getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                requireActivity().onBackPressed();
            }, false);
        }
    }

    /**
     * Shown after repeated status texts: OK leaves, and Wi-Fi settings opens the pump package's
     * InternetSettingsActivity with product_config_code 'PLG' and then leaves.
     */
    private void showErrorInitially() {
        mAlertHelper.showAlert(null,
                requireActivity().getString(R.string.error_plug_connection),
                requireActivity().getString(R.string.ok),
                requireActivity().getString(R.string.wifi_settings), (dialog, which) -> {
                    dialog.dismiss();
                    requireActivity().onBackPressed();
                }, (dialog, which) -> {
                    Intent intent = new Intent(getActivity(), com.lorriro.ui.pump.InternetSettingsActivity.class);
                    intent.putExtra("product_config_code", "PLG");
                    startActivity(intent);
                    requireActivity().onBackPressed();
                }, false);
    }

    /**
     * Maps 1 to 4 to Wi-Fi icons with that many bars; any other value, including 0, shows zero
     * bars.
     */
    private void changeWifiStatus(int responseCode) {

        switch (responseCode) {
            case 1:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_1);
                break;
            case 2:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_2);
                break;
            case 3:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_3);
                break;
            case 4:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_4);
                break;
            default:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_0);
        }
    }

    /**
     * Handles a VG990 status. Codes -5 to -1 are failure reasons and 1 is success; both close the
     * progress dialog, cancel the watchdog timer and show an alert. Any other value is shown as a
     * percentage, so 60 gives '60% updated'. Every call refreshes the watchdog time.
     */
    public void updatedOTA(int status) {
        lastOTAUpdatedTime = System.currentTimeMillis();
        String message = "";
        switch (status) {
            case -5:
                message = message.concat("OTA update failed due to ").concat("Boot partition set failed");
                break;
            case -4:
                message = message.concat("OTA update failed due to ").concat("OTA_END failed");
                break;
            case -3:
                message = message.concat("OTA update failed due to ").concat("OTAU Start to fail");
                break;
            case -2:
                message = message.concat("OTA update failed due to ").concat("OTAU data write failure");
                break;
            case -1:
                message = message.concat("OTA update failed due to ").concat("OTAU data read failure");
                break;
            case 1:
                message = "Updated successfully";
                break;
        }
        if (!message.isEmpty()) {
            progressDialog.dismiss();
            otaUpdateCheckerTimer.cancel();
            mAlertHelper.showAlert(null, message, requireActivity().getString(R.string.exit), (dialog, which) -> {
                // After success the callback is detached from the current helper; 25 s later a
                // one-shot timer fires after a further 1 s and creates a new MQTTHelper with an
                // encrypted 'start', attaching this fragment again.
                if (status == 1) {
                    dialog.dismiss();
                    showLoadingProgress(requireActivity().getString(R.string.restarting), false);
                    mqttHelper.setMQTTCallback(null);
                    // Reconnect after the plug has had time to restart
                    new Handler().postDelayed(() -> {
                        publishTimer = new Timer();
                        publishTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mqttHelper = new MQTTHelper(requireContext(), mPlug.getSerialNumber(), mPlug.getDeviceCode(), "PLG",
                                        android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, "start".getBytes()), android.util.Base64.DEFAULT));
                                mqttHelper.setMQTTCallback(SmartPlugHomeFragment.this);
                            }
                        }, 1000);
                    }, 25000);
                } else {
                    dialog.dismiss();
                }
            }, false);
        } else {
            progressDialog.setMessage(status + "% updated");
        }
    }

    /**
     * Turns the VG092 value into an alarm code. Only 4, 12, 14, 15 and 0 are passed on; anything
     * else becomes -1, which clears speech and hides a visible card. A passed code resets
     * lastAlarmError to -2 first so AlarmHandler's answer is not dropped as a repeat.
     */
    public void handleErrorPopUpCode(String statusCode) {
        int errorCode = getAlarmDataCode(statusCode);
        enableOperation = true;
        Log.d("ErrorValue", String.valueOf(errorCode));
        List<Integer> validErrorList = new ArrayList<>();
        validErrorList.add(4);
        validErrorList.add(12);
        validErrorList.add(14);
        validErrorList.add(15);
        validErrorList.add(0);
        errorCode = validErrorList.contains(errorCode) ? errorCode : -1;
        if (errorCode == -1) {
            speakText = false;
            if (mWarningContainer.getVisibility() == View.VISIBLE) {
                mWarningContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            lastAlarmError = -2;
            mAlarmHandler.handleAlarmData(errorCode, mProduct, 5);

        }
    }

    // Position of the first set bit in the 16-bit status, counted from the most significant bit
    private int getAlarmDataCode(String statusCode) {
        try {
            // The OR sets bit 16, so the binary string has 17 digits, and dropping the first
            // leaves the 16 low bits with leading zeros. '2048' gives 67584, binary
            // 10000100000000000, suffix 0000100000000000, so the result is 4; '0' gives -1.
            return Integer.toBinaryString((Integer.parseInt(statusCode) | (1 << 16))).substring(1).indexOf('1');
        } catch (Exception e) {
            e.printStackTrace();

        }
        // A value that fails to parse returns 0, which handleErrorPopUpCode treats as the energy
        // alarm code.
        return 0;
    }

    /**
     * Plays the greeting once per instance, and only after the views exist and while the mode
     * dialog in use was the entry one.
     */
    private void completeSubscription() {
        if (active && !plugModeSelection) {
            if (!voiceAlarmStatus) {
                initiateVoiceMessage();
                voiceAlarmStatus = true;

            }
        }
    }

    /**
     * Builds one spoken sentence from the stored record: an optional warning for codes 4, 12, 14
     * or 15, then 'Welcome', then plug on or off from the first character of VG094, then schedule,
     * timer and holiday state.
     */
    private void initiateVoiceMessage() {
        String greeting = "";
        if (subscriberResponse != null && subscriberResponse.getVG029() != null) {
            String statusCode = subscriberResponse.getVG029().getVG092();
            int errorCode = getAlarmDataCode(statusCode);
            switch (errorCode) {
                case 4:
                    greeting = greeting.concat(getString(R.string.warning)).concat(" , ");
                    break;
                case 12:
                    greeting = greeting.concat(getString(R.string.warning_overload)).concat(" , ");
                    break;
                case 14:
                    greeting = greeting.concat(getString(R.string.warning_under_voltage)).concat(" , ");
                    break;
                case 15:
                    greeting = greeting.concat(getString(R.string.warning_overvoltage)).concat(" , ");
                    break;
            }
        }
        greeting = greeting.concat("Welcome,  ");
        if (subscriberResponse != null && subscriberResponse.getVG029() != null) {
            if (subscriberResponse.getVG029().getVG094().length() > 0) {
                if (subscriberResponse.getVG029().getVG094().charAt(0) == '1') {
                    greeting = greeting.concat(" , Your Smart Plug is on, ");
                } else {
                    greeting = greeting.concat(" , Your Smart Plug is off, ");
                }
            }

            if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVG004())) {
                // VG004 is split on commas; the schedule counts as enabled when any entry is
                // longer than 12 characters and its character at index 12 is '1'.
                String[] schedules = subscriberResponse.getVG029().getVG004().split(",");
                boolean hasEnabled = false;
                for (String schedule : schedules) {
                    if (schedule.length() > 12 && schedule.charAt(12) == '1') {
                        hasEnabled = true;
                        break;
                    }
                }
                if (hasEnabled) {
                    greeting = greeting.concat(" , Schedule is enabled, ");
                } else {
                    greeting = greeting.concat(" , Schedule is disabled, ");
                }
            } else {
                greeting = greeting.concat(" , Schedule is disabled, ");
            }
            // The timer state is the first character of the Vg295 value.
            if (!TextUtils.isEmpty(subscriberResponse.getVG029().getVg295())) {
                if (subscriberResponse.getVG029().getVg295().charAt(0) == '1') {
                    greeting = greeting.concat(" , Timer is enabled, ");
                } else {
                    greeting = greeting.concat(" , Timer is disabled, ");
                }
            }

            String currentDateTime = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
            if (!TextUtils.isEmpty(subscriberResponse.getVG029().getvG273())) {
                if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
                    // Holiday mode counts as enabled only when VG273 starts with '1' and its date,
                    // rebuilt by getStartTimeAndEndTime, equals today's date in FORMAT_DATE.
                    String dateTime = getStartTimeAndEndTime(subscriberResponse.getVG029().getvG273());
                    if (DateConversion.isEqualDate(dateTime, currentDateTime, DateConversion.FORMAT_DATE)) {
                        greeting = greeting.concat(" , Holiday Mode is enabled, ");
                    } else {
                        greeting = greeting.concat(" , Holiday Mode is disabled, ");
                    }
                } else {
                    greeting = greeting.concat(" , Holiday Mode is disabled, ");
                }
            }
        }
        speakText(greeting);
    }

    /**
     * Skips the leading flag character and takes the next 14 characters in groups of 4, 2, 2, 2,
     * 2, 2: '1' followed by d1 to d14 becomes 'd1d2d3d4/d5d6/d7d8 d9d10:d11d12:d13d14', parsed as
     * FORMAT_DATE_24 and rewritten as FORMAT_DATE. Input shorter than 15 characters makes
     * substring throw.
     */
    private String getStartTimeAndEndTime(String rawHolidaySchedule) {
        rawHolidaySchedule = rawHolidaySchedule.substring(1, 5) + "/"
                + rawHolidaySchedule.substring(5, 7) + "/" + rawHolidaySchedule.substring(7, 9) + " "
                + rawHolidaySchedule.substring(9, 11) + ":" + rawHolidaySchedule.substring(11, 13) + ":"
                + rawHolidaySchedule.substring(13, 15);
        return DateConversion.getConvertedTime(rawHolidaySchedule, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_DATE);
    }


    /**
     * Maps the VG011 reading to bars by thresholds: -40 or more gives 4, -60 or more 3, -80 or
     * more 2; for example -70 gives 2 bars and -95 gives 1.
     */
    private void handleWifiStrength(int wifiStrength) {
        if (wifiStrength >= -40) {
            changeWifiStatus(4);
        } else if (wifiStrength >= -60) {
            changeWifiStatus(3);
        } else if (wifiStrength >= -80) {
            changeWifiStatus(2);
        } else if (wifiStrength > -89) {
            changeWifiStatus(1);
        } else if (wifiStrength < -89) {
            changeWifiStatus(1);
        }
    }

    /**
     * Cancels the post-update reconnect timer and any speech when the view goes away.
     */
    @Override
    public void onDestroyView() {
        if (publishTimer != null)
            publishTimer.cancel();
        cancelSpeech();
        super.onDestroyView();
    }


    /**
     * Reattaches this fragment to the static helper, whose callback may belong to another instance
     * or be null after a firmware update.
     */
    @Override
    public void onResume() {
        if (mqttHelper != null) {
            mqttHelper.setMQTTCallback(this);
        }
        super.onResume();
    }


    /**
     * Writes a set command over Bluetooth. It first drops every step queued on the handler field,
     * then remembers the command as the one to send. On an idle link it is sent and recorded as
     * the last command; while a reply is awaited it is held for onBleMessageArrived. Without a
     * bound service the call does nothing.
     */
    public void sendSetCommandToDevice(final int setCommandId, String setCommand) {
        removeHandler();
        if (mBluetoothLeService != null) {
            pendingSetCommandId = setCommandId;
            pendingSetCommand = setCommand;
            if (!isWaiting) {
                isWaiting = true;
                lastSendCommandId = setCommandId;
                lastSendCommand = setCommand;

                // Long commands are cut; the rest is sent once the device echoes the first part
                if (setCommand.length() > 20) {
                    // A 45-character command goes out as 19 characters plus '@' (20 in all); the
                    // echo then sends the 26 remaining, which are cut again to 19 plus '@', and
                    // finally the last 7. A command of exactly 20 characters is sent whole.
                    setCommand = setCommand.substring(0, 19) + "@";
                }

                // Outer spaces are trimmed only from the bytes written; lastSendCommand keeps the
                // untrimmed text for the echo comparisons.
                mBluetoothLeService.writeRXCharacteristic(setCommand.trim().getBytes());
            } else {
                isSetCommandPending = true;
            }

        }
    }

    /**
     * Sends 'read:' plus the code and records its id, but only when the link is idle and no write
     * is held; otherwise the read is dropped, not queued.
     */
    public void sendCommandToDevice(int commandId, String command) {
        if (mBluetoothLeService != null && !isWaiting && !isSetCommandPending) {
            isWaiting = true;
            lastSendCommandId = commandId;
            mBluetoothLeService.writeRXCharacteristic(("read:" + command).getBytes());
        }
    }


    /**
     * Removes all callbacks and messages posted on the handler field, such as queued chain steps
     * and the 150 ms and 200 ms handshake posts; runnables on other Handler objects are untouched.
     */
    public void removeHandler() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Watchdog for a silent Bluetooth link, created on first use and started again after every
     * reply.
     */
    private CountDownTimer syncTimer;

    /**
     * Counts down Integer.MAX_VALUE ms with a tick every 2 s, and each tick checks the time since
     * the last reply. With the last reply at t and a tick at t + 1.5 s, 1.5 s exceeds 1 s, so the
     * link is treated as lost and the timer cancelled by onBluetoothDisconnected.
     */
    private void disconnectBleTimer() {
        if (syncTimer != null) {
            syncTimer.start();
        } else {
            syncTimer = new CountDownTimer(Integer.MAX_VALUE, 2000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (lastDataAvailableOn != -1 && (System.currentTimeMillis() - lastDataAvailableOn) > 1000) {
                        if (BROADCAST_EVENTS) {
                            onBluetoothDisconnected();
                            requireActivity().sendBroadcast(new Intent(SmartPlugHomeFragment.BROADCAST_BLE_DISCONNECTED));
                        } else {
                            onBluetoothDisconnected();
                        }
                        return;
                    }
                    if (!isWaiting && !isSetCommandPending) {
                        long lastData = lastDataAvailableOn;
                    }

                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "CountDownTimer onFinish: ");
                }

            }.start();
        }
    }


    /**
     * Other screens request a Bluetooth write through this broadcast; the id selects the reply
     * case in onBleMessageArrived. When both follow-up extras are present they are stored for the
     * 4005 case.
     */
    private BroadcastReceiver mSendBleSetCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(INTENT_EXTRA_SET_COMMAND) && intent.hasExtra(INTENT_EXTRA_SET_COMMAND_ID)) {
                WRITE_FLAG = true;
                sendSetCommandToDevice(intent.getIntExtra(INTENT_EXTRA_SET_COMMAND_ID, 0), intent.getStringExtra(INTENT_EXTRA_SET_COMMAND));
                if (intent.hasExtra(INTENT_EXTRA_SET_COMMAND_EXTRA) && intent.hasExtra(INTENT_EXTRA_SET_COMMAND_ID_EXTRA)) {
                    extraCommandId = intent.getIntExtra(INTENT_EXTRA_SET_COMMAND_ID_EXTRA, 0);
                    extraCommand = intent.getStringExtra(INTENT_EXTRA_SET_COMMAND_EXTRA);
                }
            }
        }
    };
    /**
     * Any SCHEDULE_CONNECT broadcast ends MQTT and starts a new Bluetooth scan through
     * stopService(1).
     */
    private final BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopService(1);
        }
    };
}
