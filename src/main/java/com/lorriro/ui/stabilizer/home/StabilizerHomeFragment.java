/*
 * Hosts the three stabilizer tabs (status, smart settings, usage trends) and keeps their shared
 * data, the static subscriberResponse, current over either Bluetooth LE or MQTT. In Bluetooth mode
 * it scans for the stored MAC address, binds PumpBLService, writes one text command at a time, and
 * handleOnDataAvailable stores each reply and queues the next read, so each tab is fed by a chain
 * of reads keyed on lastSendCommand that restarts itself through initializeDataReading. In Wi-Fi
 * mode it fetches geofence settings, an access token and a key pair over HTTP, then opens an MQTT
 * session whose decrypted JSON replaces subscriberResponse wholesale. Both paths pass the VG256
 * field to handleErrorPopUpCode, which drives the draggable warning card and speech. Static flags
 * and split-write tails (BLUETOOTH_CONNECTION, WRITE_SN_TO_STABILIZER, TO_SCHEDULE, nextInput and
 * others) and broadcasts such as ADD_SCHEDULE let other screens feed commands into the same
 * single-slot write queue.
 */
package com.lorriro.ui.stabilizer.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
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
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener;
import com.google.android.material.tabs.TabLayout.Tab;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.adaptor.TabViewPagerAdapter;
import com.lorriro.entity.Product;
import com.lorriro.entity.Stabilizer;
import com.lorriro.helper.GeoFenceHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.inverter.ModeSelectionDialog;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.ui.pump.PumpBLService;
import com.lorriro.ui.pump.PumpSettingsFragment;
import com.lorriro.ui.pump.PumpTrendsFragment;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.AlarmHandler;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.AccessToken;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.ui.stabilizer.ac.FilterCleanActivity;
import com.lorriro.ui.stabilizer.constants.StabilizerConstants;
import com.lorriro.ui.verano.iris.IrisStatusFragment;
import com.lorriro.util.OTAHelper;
import com.lorriro.util.Util;
import com.lorriro.view.FontCache;
import com.lorriro.view.SpinView;
import com.lorriro.view.TabLayout;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class StabilizerHomeFragment extends BaseFragment implements AlarmHandler.AlarmListener, MQTTHelper.MQTTListener {

    /**
     * Argument key for the MAC address given to newInstance(String); initStb reads it back when
     * skipConnection is set.
     */
    private static final String ADDRESS = "ADDRESS";
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Scan timeout in milliseconds: scanBluetoothDevice posts a check this long after starting the
     * scan and, if no matching device stopped it, shows the not-found alert or sends
     * PUMP_DISCONNECTED.
     */
    private static final long SCAN_PERIOD = 10000L;
    /**
     * Set elsewhere and split in two by mStatusReceiver: its first 19 characters plus '@' go out
     * as VG09501, and the VG09501 reply handler sends its last three characters as VG00412 and
     * then clears it.
     */
    public static String statusInput = "";
    /**
     * Shared link flag: set true when GATT services are discovered or the VG008 reply arrives,
     * false in disableServices and onDestroy; glowBlIcon picks the icon from it, and
     * onSelectBluetooth reuses an existing link only when it is true.
     */
    public static boolean BLUETOOTH_CONNECTION;
    /**
     * One MQTT session shared by all instances; created in onUserSelectInternetMode and again
     * after a successful OTA update, and destroyed by stopService.
     */
    public static MQTTHelper mqttHelper;
    /**
     * Tail of a VG192 write that did not fit in the first 19-character part; the VG19211 reply
     * handler sends it once the device echoes the first part, and the VG19222 handler clears it.
     */
    public static String nextvg192 = "";
    /**
     * Two-part schedule input: the VG03011 reply sends its first 19 characters plus '@' as
     * VG00411, and the VG00411 reply sends its last three characters as VG00412; onDestroyView
     * clears it.
     */
    public static String nextInput = "";
    /**
     * Second half of a holiday-mode write, sent as VG27312 after the device acknowledges the
     * VG27311 part with a VG273 reply containing '@'.
     */
    public static String nextHolidayInput = "";
    /**
     * When true the read loop serves the schedule screen: reads restart at VG991 instead of a tab
     * chain, disconnects broadcast SCHEDULE_DISCONNECTED or PUMP_DISCONNECTED instead of alerting,
     * and the idle watchdog is cancelled rather than started.
     */
    public static boolean TO_SCHEDULE;
    public static boolean WRITE_FLAG;
    public static boolean GEO_FENCING_INSIDE;
    public static boolean GEO_FENCING_STATUS;
    public static boolean isUpdate = false;
    /**
     * Becomes true once the device echoes the serial number (VG000) or answers VG008; while true a
     * new handshake reads VG003 instead of writing the serial again. Reset on every disconnect.
     */
    public static boolean WRITE_SN_TO_STABILIZER;
    public AppCompatImageView connectionMode;
    public ViewPager bindingPager;
    /**
     * Carries delayed command sends; removeHandler clears everything queued on it, which is how a
     * set command or schedule read cancels queued polling reads. Sends posted on new Handler
     * instances are not affected.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the 25-second check posted on ACTION_GATT_CONNECTED; cleared by disconnectBleTimer
     * once data flows, by onSelectWiFi and by onDestroy.
     */
    private final Handler GattServiceWaitHandler = new Handler();
    /**
     * Holds the 10-second check posted by startWaitForSNResponse; cleared when switching to Wi-Fi
     * and in onDestroy.
     */
    private final Handler SNWaitHandler = new Handler();
    LatLng latLng;
    private boolean active;
    private AlarmHandler mAlarmHandler;
    /**
     * Committed tab index, updated in onPageSelected; onPageScrolled compares against it and
     * mNextSelectedScreen so icons are re-tinted only when the highlighted tab changes.
     */
    private int mCurrentSelectedScreen;
    private int mNextSelectedScreen;
    private TextView mAlertWarning, mAlertWarningDesc;
    private CardView mWarningContainer;
    private TabViewPagerAdapter adapter;
    private TabLayout mTabLayout;
    /**
     * True only for instances made by newInstance(String); it is a plain field, not an argument,
     * so a fragment recreated by the system starts with false.
     */
    private boolean skipConnection;
    private BluetoothAdapter mBluetoothAdapter;
    private PumpBLService mBluetoothLeService;
    private ServiceConnection mServiceConnection;
    private String deviceAddress;
    /**
     * Idle watchdog built by disconnectBleTimer; null means none is running. The VG000 handler
     * cancels it and sets it to null so a fresh one is built after the handshake.
     */
    private CountDownTimer syncTimer;
    /**
     * Time of the last Bluetooth reply, used by the idle watchdog; -1 until the first reply, so
     * the watchdog never fires before any data has arrived.
     */
    private long lastDataAvailableOn = -1;
    private ModeSelectionDialog modeSelectionDialog;
    /**
     * Holds the cancelStatus of the last mode dialog: true when opened from the connection icon.
     * While true the welcome speech is skipped and cancelling only closes the dialog.
     */
    private boolean stabilizerModeSelection;
    private boolean mScanning;
    private BluetoothAdapter.LeScanCallback mBluetoothScanCallBack;
    public Intent destroyService = null;
    /**
     * True from a write until its reply reaches handleOnDataAvailable; sendCommandToDevice drops
     * reads while it is set, and sendSetCommandToDevice parks its command instead of writing.
     */
    private boolean isWaiting;
    private BroadcastReceiver mGattUpdateReceiver;
    /**
     * Id of the last written command; handleOnDataAvailable switches on it to decide which field
     * the reply fills and which read comes next.
     */
    private int lastSendCommand;
    /**
     * Single-slot queue for a set command that arrived while a reply was awaited; a later set
     * command overwrites the parked one before it is sent.
     */
    private boolean isSetCommandPending;
    private int pendingSetCommandId;
    private byte[] pendingSetCommand;
    /**
     * Product details passed to the status tab when the pager is built, so it must be filled by
     * initStb before setupViewPager runs.
     */
    private final Bundle mProductInfo = new Bundle();
    private String currentDate, sConvertedDate;
    private String getCurrentDate, getMonthDate, getYearDate;
    /**
     * Set by the VG00711 reply; the following VG1007 reply then clears it and restarts the tab's
     * reading instead of continuing the chain to VG160.
     */
    private boolean onOffPower = false;
    /**
     * These three flags start false, so the first polling round of each tab shows the loading
     * progress; initializeDataReading sets them true and later rounds run silently.
     */
    private boolean loadPumpSettings = false;
    private boolean loadTrends = false;
    private boolean loadControlAndSchedule = false;
    private ProgressDialog progressDialog = null;
    private Stabilizer stabilizer;
    private final boolean updateDialog = false;
    private TimerTask otaTimerTask;
    private Timer publishTimer;
    /**
     * Runs the OTA watchdog task; it is cancelled in onDestroy and when an OTA result arrives, and
     * a java.util.Timer that has been cancelled rejects further schedule calls.
     */
    private final Timer otaUpdateCheckerTimer = new Timer();
    /**
     * Counts consecutive plain "shutdown" or "online" MQTT messages; any data message resets it,
     * and crossing the limits in onMQTTMessageArrived shows the connection error.
     */
    private int shutdownCount = 0;
    public AlertDialog shutDialog;
    public String name = "", modelName = "", sn = "", macId = "";
    /**
     * Offset between the warning card's position and the raw touch point, captured on ACTION_DOWN
     * so the card follows the finger without jumping.
     */
    private float dx, dy;
    /**
     * Refreshed by every OTA status message; the OTA watchdog reports failure when more than 70
     * seconds pass without one.
     */
    private long lastOTAUpdatedTime;
    private boolean voiceAlarmStatus = false;
    /**
     * Last alarm code shown on the card: -2 means cleared, -1 and -3 are set after showing so the
     * next report is processed again; onPumpFaultDetected returns early when the same code
     * repeats.
     */
    private long lastAlarmError = -2;

    /**
     * Stops an alarm from being spoken more than once; handleErrorPopUpCode clears it when no
     * known alarm is present.
     */
    private boolean speakText = false;
    /**
     * Makes the Bluetooth welcome message play once per fragment instance.
     */
    private boolean bluetoothSpeech = false;
    public boolean needToInitialize = false;
    public String modelCode = "";
    private boolean loadGraph = false;
    private final Handler handlerPcb = new Handler();
    private int status;
    private final String oldTimestamp = "";
    private String pendingVG270 = null;
    private String pendingVG197 = null;
    private String pendingVG269 = null;
    private String pendingVG268 = null;
    private String pendingVG039 = null;
    /**
     * Each buffer collects the chunks of one multi-part reply; a chunk containing '@' or '?' means
     * more follows, and the first chunk without them completes the value.
     */
    private StringBuffer vg136Buffer = new StringBuffer();
    private final StringBuffer vg269Buffer = new StringBuffer();
    private final StringBuffer vg004Buffer = new StringBuffer();
    private final StringBuffer vg030Buffer = new StringBuffer();
    private final StringBuffer vg273Buffer = new StringBuffer();
    private final StringBuffer vg881Buffer = new StringBuffer();
    private final StringBuffer vg882Buffer = new StringBuffer();
    private final StringBuffer vg0273Buffer = new StringBuffer();
    private StringBuffer vg991Buffer = new StringBuffer();
    private StringBuffer vg992Buffer = new StringBuffer();
    private StringBuffer vg771Buffer = new StringBuffer();
    private StringBuffer vg772Buffer = new StringBuffer();
    private final StringBuffer vg551Buffer = new StringBuffer();
    private StringBuffer vg552Buffer = new StringBuffer();
    private final StringBuffer vg192Buffer = new StringBuffer();
    private final StringBuffer vg070Buffer = new StringBuffer();
    private final StringBuffer vg0251Buffer = new StringBuffer();
    private final StringBuffer vg069Buffer = new StringBuffer();
    private final StringBuffer vgh273Buffer = new StringBuffer();
    private final StringBuffer vg0991Buffer = new StringBuffer();
    private String snNo = "";
    private final boolean isDestroy = false;
    public boolean isEnergy = false;
    public boolean hideFanAc = false;
    public boolean enableOperation = false;
    public boolean waitForSNResponse = false;
    /**
     * Set when the status chain reads VG192 only because no value was stored yet, so that reply
     * continues to VG010 instead of the settings path's VG007.
     */
    private boolean read192FirstTime = false;
    /**
     * Set by the first VG197 reply; afterwards the trends chain skips VG197 and goes straight to
     * VG145.
     */
    public boolean vg197Loaded = false;
    private final int interval = 15000;
    private final List<String> tsList = new ArrayList<>();
    private TextView alertWarningDescNew;
    public boolean settingsRestart = false;
    public boolean controlRestart = false;
    public boolean trendsRestart = false;
    public Date currentTime = null;
    private String trimmedData;
    private boolean isOTAChecked;
    /**
     * Alarm index from getAlarmDataCode, or -1 when the index is not one of the known alarm codes.
     */
    public int alarmData = -1;
    String TAG = "StabilizerHomeFragment";
    private View view;
    /**
     * Default radius kept when the geofence response returns an empty radius string.
     */
    String selectedRadius = "100";
    boolean geofenceStatus = false;
    private GeofencingClient geofencingClient;
    private GeoFenceHelper geoFenceHelper;
    private KProgressHUD progressHUD2;
    private final int LOCATION_REQUEST_CODE = 100;

    /**
     * SCHEDULE_CONNECT lets another screen ask for a fresh Bluetooth scan and connection.
     */
    private final BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startScan();
        }
    };

    /**
     * SCHEDULE_LIST restarts the schedule read: the buffer is replaced so earlier partial chunks
     * cannot prefix the new list, queued polling reads are dropped, and after 200 ms VG991
     * ("read:VG030") starts the VG991 then VG992 reply sequence.
     */
    private final BroadcastReceiver mScheduleListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            vg991Buffer = new StringBuffer();
            removeHandler();
            new Handler().postDelayed(() -> sendCommandToDevice(StabilizerConstants.VG991, "read:VG030".getBytes()), 200);
        }
    };

    /**
     * ADD_SCHEDULE carries a command id (0 if absent) and command text; the text is sent as a set
     * command after 700 ms, so it is parked if a reply is still awaited.
     */
    private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int commandId = intent.getIntExtra("commandId", 0);
            String command = intent.getStringExtra("command");
            handler.postDelayed(() -> sendSetCommandToDevice(commandId, command.trim().getBytes()), 700);
        }
    };

    /**
     * Only acts when statusInput holds a VG004 command longer than 19 characters; the first 19
     * characters plus '@' go out now and the VG09501 reply sends the rest.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (statusInput.contains("VG004")) {
                if (statusInput.length() > 19) {
                    String firstPart = statusInput.substring(0, 19).concat("@");
                    sendSetCommandToDevice(StabilizerConstants.VG09501, firstPart.trim().getBytes());
                }
            }
        }
    };

    /**
     * DELETE_SCHEDULE sends its command as VG00413 after 90 ms; the VG00413 reply then re-reads
     * the schedule list after one second through VG771.
     */
    private final BroadcastReceiver mDeleteScheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            handler.postDelayed(() -> sendSetCommandToDevice(StabilizerConstants.VG00413, command.trim().getBytes()), 90);
        }
    };

    /**
     * Normal entry: the stabilizer to connect to is loaded from stored data in onActivityCreated.
     */
    public static StabilizerHomeFragment newInstance() {
        Bundle args = new Bundle();
        StabilizerHomeFragment fragment = new StabilizerHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Entry for a device known only by MAC address; initStb fills placeholder names and starts
     * scanning for that address at once.
     */
    public static StabilizerHomeFragment newInstance(String address) {
        Bundle args = new Bundle();
        args.putString(ADDRESS, address);
        StabilizerHomeFragment fragment = new StabilizerHomeFragment();
        fragment.skipConnection = true;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends a read command; it is silently dropped, with no retry, if no service is bound, a reply
     * is awaited or a set command is parked. isWaiting and lastSendCommand are set before writing
     * so the reply is routed to the right case.
     */
    public void sendCommandToDevice(int commandId, byte[] command) {
        writeLog(TAG, "sendCommandToDevice0 command:" + new String(command) + " (mBluetoothLeService != null):" + (mBluetoothLeService != null) + " isWaiting:" + isWaiting + " isSetCommandPending:" + isSetCommandPending, false);
        if (mBluetoothLeService != null && !isWaiting && !isSetCommandPending) {
            isWaiting = true;
            lastSendCommand = commandId;
            mBluetoothLeService.writeRXCharacteristic(command);
            Log.i(TAG, "sendCommandToDevice " + new String(command));
            writeLog(TAG, "sendCommandToDevice1", false);
        }
    }

    /**
     * Sends a write that must not be lost: queued reads on handler are cancelled first, the
     * command is recorded, and if a reply is still awaited it is parked and later sent by
     * handleOnDataAvailable ahead of any other processing.
     */
    public void sendSetCommandToDevice(final int commandId, final byte[] command) {
        writeLog(TAG, "sendSetCommandToDevice0 command:" + new String(command) + " commandId:" + commandId + " (mBluetoothLeService != null):" + (mBluetoothLeService != null) + " isWaiting:" + isWaiting, false);
        removeHandler();
        if (mBluetoothLeService != null) {
            pendingSetCommandId = commandId;
            pendingSetCommand = command;
            if (!isWaiting) {
                isWaiting = true;
                lastSendCommand = commandId;
                mBluetoothLeService.writeRXCharacteristic(command);
                writeLog(TAG, "sendSetCommandToDevice1", false);
            } else {
                isSetCommandPending = true;
            }
        }
    }

    /**
     * Registers the five not-exported schedule receivers for the fragment's whole life; onDestroy
     * unregisters exactly these five, so the two lists must stay in step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.registerReceiver(getActivity(), mNotificationReceiver, new IntentFilter("ADD_SCHEDULE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mScheduleListReceiver, new IntentFilter("SCHEDULE_LIST"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mDeleteScheduleReceiver, new IntentFilter("DELETE_SCHEDULE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mStatusReceiver, new IntentFilter("SCHEDULE_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mConnectReceiver, new IntentFilter("SCHEDULE_CONNECT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        writeLog(TAG, "", true);
    }

    /**
     * Runs the setup in order: preferences, helpers and actions must exist before initStabilizer
     * and initProduct look up the stored device. Without a stored stabilizer on the normal path it
     * records STBR/NONE as the selection and switches the drawer to the connect menu instead of
     * building the tabs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initSharedPreference();
        initHelpers();
        initStabilizerActions();
        initActions();
        initTextToSpeech();
        if (!skipConnection) {
            initStabilizer();
            initProduct();
        }
        if (mStabilizer == null && !skipConnection) {
            getSharedPreferencesEditor().putString("selectedProductCode", "STBR").apply();
            getSharedPreferencesEditor().putString("selectedProductSN", "NONE").apply();
            ((MainActivity) requireActivity()).updateMenu(R.menu.menu_stabilizer_drawer_skip);
            ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_stabilizer_connect, false);
        } else {
            initComponents(getView());
            setupTabIconsAndListeners();
            initStb();
        }
    }

    /**
     * Fills mProductInfo and the public name fields, then starts the connection. The address path
     * scans immediately; the stored path needs a MAC address and asks the user to choose Bluetooth
     * or Wi-Fi, otherwise it sends the user to stabilizer settings.
     */
    private void initStb() {
        if (skipConnection) {
            deviceAddress = requireArguments().getString(ADDRESS);
            mProductInfo.putString("mac_id", deviceAddress);
            mProductInfo.putString("name", getActivity().getString(R.string.unknown));
            mProductInfo.putString("model_name", getActivity().getString(R.string.unknown));
            mProductInfo.putString("serial_number", getActivity().getString(R.string.unknown));
            mProductInfo.putString("product_image", mStabilizer.getProductUrl());
            macId = deviceAddress;
            name = getActivity().getString(R.string.unknown);
            modelName = getActivity().getString(R.string.unknown);
            sn = getActivity().getString(R.string.unknown);
            startScan();
        } else {
            if (!TextUtils.isEmpty(mStabilizer.getMacAddress())) {
                deviceAddress = mStabilizer.getMacAddress();
                mProductInfo.putString("serial_number", mStabilizer.getSerialNumber());
                mProductInfo.putString("mac_id", deviceAddress);
                mProductInfo.putString("name", mStabilizer.getName());
                mProductInfo.putString("product_image", mStabilizer.getProductUrl());
                macId = deviceAddress;
                sn = mStabilizer.getSerialNumber();
                name = mStabilizer.getName();
                if (mProduct != null) {
                    mProductInfo.putString("model_name", mProduct.getModelName());
                    modelName = mProduct.getModelName();
                    modelCode = mProduct.getDeviceCode();
                }
                mProductInfo.putString("serial_number", mStabilizer.getSerialNumber());
                mProductInfo.putString("mac_id", deviceAddress);
                sn = mStabilizer.getSerialNumber();
                macId = deviceAddress;
                ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
                // Detaches this screen from any earlier MQTT session so its messages do not arrive
                // before the user has chosen a mode.
                if (mqttHelper != null) {
                    mqttHelper.setMQTTCallback(null);
                }
                if (isAdded()) {
                    showStabilizerModeSelection(false);
                }
                ((MainActivity) requireActivity()).getToolbarTitleView().setText(mProductInfo.getString("name"));
            } else {
                redirectToConfiguration(getActivity().getString(R.string.error_ups_reset));
            }
        }
    }

    /**
     * Shows the Bluetooth/Wi-Fi choice. cancelStatus is true when opened from the connection icon:
     * cancel then only closes the dialog, while on first entry cancel leaves the screen.
     */
    public void showStabilizerModeSelection(final boolean cancelStatus) {
        ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
        stabilizerModeSelection = cancelStatus;
        modeSelectionDialog = new ModeSelectionDialog(getActivity());
        modeSelectionDialog.setCancelable(false);
        modeSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modeSelectionDialog.setOnSelectListener(new ModeSelectionDialog.OnSelectListener() {
            @Override
            public void onSelectBluetooth() {
                MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
                if (mqttHelper != null) {
                    mqttHelper.setMQTTCallback(null);
                }
                MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
                shutdownCount = 0;
                macId = deviceAddress;
                connectionMode.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bluetooth_off));
                modeSelectionDialog.dismiss();
                PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
                PumpPref.getInstance(getActivity()).setPumpInBleMode(true);
                currentTime = null;
                if (!BLUETOOTH_CONNECTION) {
                    stopService(1);
                } else {
                    loadControlAndSchedule = false;
                    loadPumpSettings = false;
                    loadTrends = false;
                    TO_SCHEDULE = false;
                    controlRestart = false;
                    settingsRestart = false;
                    trendsRestart = false;
                    glowBlIcon();
                    if (!PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                        setUpStabilizer();
                        getGeoFencingStatus(0);
                        handler.postDelayed(() -> {
                            if (!WRITE_SN_TO_STABILIZER) {
                                Log.i(TAG, "onSelectBluetooth !WRITE_SN_TO_STABILIZER");
                                showLoadingProgress(13, getActivity().getString(R.string.info_wait), false);
                                sendSetCommandToDevice(StabilizerConstants.VG000, ("SN:" + getSharedPreferences().getString("selectedProductSN", "")).trim().getBytes());
                            } else {
                                Log.i(TAG, "onSelectBluetooth WRITE_SN_TO_STABILIZER");
                                showLoadingProgress(14, getActivity().getString(R.string.info_wait), false);
                                sendCommandToDevice(StabilizerConstants.VG003, "read:VG003".getBytes());
                            }
                        }, 150);
                        startWaitForSNResponse(1);
                    }
                }
            }

            @Override
            public void onSelectWiFi() {
                GattServiceWaitHandler.removeCallbacksAndMessages(null);
                SNWaitHandler.removeCallbacksAndMessages(null);
                MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
                if (subscriberResponse != null && subscriberResponse.getVG029().getVG132() != null) {
                    macId = subscriberResponse.getVG029().getVG132();
                }
                connectionMode.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_wifi_range_0));
                modeSelectionDialog.dismiss();
                PumpPref.getInstance(getActivity()).setPumpInWiFiMode(true);
                PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
                if (syncTimer != null) {
                    syncTimer.cancel();
                }
                disconnectBLE();
                if (Util.isNetworkConnected(getActivity())) {
                    showLoadingProgress(15, requireActivity().getString(R.string.info_wait), false);
                    setUpStabilizer();
                    loadTrendsInitially();

                } else {
                    mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, which) -> {
                        try {
                            requireActivity().onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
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
     * Publishes an encrypted "stop" and destroys the MQTT helper in finally, so the session is
     * torn down even if the publish throws. Mode 1 (switching to Bluetooth) also starts a scan;
     * mode 0, from onDestroy, only tears down.
     */
    private void stopService(int i) {
        if (mqttHelper != null) {
            try {
                mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "stop".getBytes()), android.util.Base64.DEFAULT), "STBR");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mqttHelper.destroy();
            }
        }

        if (i == 1) {
            if (!isAdded())
                return;
            showLoadingProgress(16, requireActivity().getString(R.string.info_wait), false);
            Log.i(TAG, "stopService");
            writeLog(TAG, "stopService i:" + i, false);
            startScan();
        }
    }

    /**
     * Publishes only when the second argument is 0; any other value sends nothing. The text is
     * encrypted with KEY1/KEY2 and Base64-encoded with DEFAULT flags, which wrap lines every 76
     * characters. synchronized keeps concurrent publishes from interleaving.
     */
    public synchronized void sendCommandThroughMQTT(String message, int sixteen) {
        if (sixteen == 0) {
            try {
                if (mqttHelper != null) {
                    mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, message.getBytes()), android.util.Base64.DEFAULT), "STBR");
                } else if (mqttHelper != null) {
                    mqttHelper.publish(message, "STBR");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the stabilizer record for the serial number currently stored in preferences;
     * getGeoFencingStatus and requestGeoFencingStatus read its device token.
     */
    private void setUpStabilizer() {
        snNo = getSharedPreferences().getString("selectedProductSN", "");
        stabilizer = mStabilizerActions.getStabilizer(snNo);
    }

    /**
     * Passes 1 so the geofence request continues into the token and MQTT setup whether it succeeds
     * or fails.
     */
    private void loadTrendsInitially() {
        getGeoFencingStatus(1);
    }

    /**
     * POSTs the user id with access and device tokens. On status 1 the latitude, longitude and
     * radius go to preferences and latLng, an empty radius keeping selectedRadius. param 1
     * continues Wi-Fi setup with getAccessToken; an exception while parsing is only logged and
     * skips that continuation.
     */
    private void getGeoFencingStatus(int param) {
        try {
            JSONObject params = new JSONObject();
            params.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            header.put("Device-Token", stabilizer.getDeviceToken());
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "http://service.example/mobileapps/verano/index.php?getRadiusSettings", mUserPreferenceActions.getKeyValue("refresh_token"), header, params, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.has("status") && response.getInt("status") == 1) {

                            String latitude = response.getString("latitude");
                            String longitude = response.getString("longitude");
                            getSharedPreferences().edit().putString("selectedLatitude", latitude).commit();
                            getSharedPreferences().edit().putString("selectedLongitude", longitude).commit();
                            if(!response.getString("radius").equals("")) {
                                selectedRadius = response.getString("radius");
                            }
                            getSharedPreferences().edit().putString("selectedRadius", selectedRadius).commit();
                            latLng = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
                            geofenceStatus = true;

                        }
                        if (param == 1) {
                            getAccessToken();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded()) {
                        if (param == 1) {
                            getAccessToken();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the parameters to the current tab only when it is an IrisStatusFragment; otherwise
     * nothing happens.
     */
    private void getRadius(final JSONObject params, final int param) {
        if (isAdded()) {
            if (getSelFrag() instanceof IrisStatusFragment) {
                ((IrisStatusFragment) getSelFrag()).fencingStatus(params);
            }
        }
    }

    /**
     * Reuses the stored access token when there is one; otherwise requests a new one first. Both
     * paths end in getKeyList.
     */
    private void getAccessToken() {
        showLoadingProgress(17, getActivity().getString(R.string.info_wait), false);
        if (getSharedPreferences().getString("access_token", "").equals("")) {
            getPumpAccessToken();
        } else {
            getKeyList();
        }
    }

    /**
     * Requests an OAuth token with the password grant, using the stored email and password as form
     * fields and a Basic header built from string resources. Success stores the token and moves on
     * to getKeyList; failure hides the progress and reports the error.
     */
    private void getPumpAccessToken() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://www.box.example/authorizationserver/oauth/token", response -> {
            gson = new Gson();
            AccessToken accessToken = gson.fromJson(response, AccessToken.class);
            getSharedPreferencesEditor().putString("access_token", accessToken.getAccessToken()).commit();
            getKeyList();
        }, error -> {
            hideDataLoadingProgress(TAG, 0);
            handleError(error);
        }) {

            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(PumpConstants.USERNAME, getSharedPreferences().getString("email", ""));
                params.put("password", getSharedPreferences().getString("password", ""));
                params.put(PumpConstants.GRANT_TYPE, "password");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> map = new HashMap<>();
                map.put("Content-type", "application/x-www-form-urlencoded");
                map.put("Authorization", getString(R.string.basic) + " " + org.eclipse.paho.client.mqttv3.internal.websocket.Base64.encode(getString(R.string.basic_auth_username) + ":" + getString(R.string.basic_auth_pwd)));
                return map;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        VolleyHelper.getInstance(requireContext()).addToRequestQueue(request);
    }

    /**
     * Fetches the key pair for the selected serial number. The reply's braces and quotes are
     * removed and the rest split on commas: a reply of the form {"k1","k2"} gives KEY1 = k1 and
     * KEY2 = k2. A reply without a comma yields one part and key[1] throws.
     */
    private void getKeyList() {
        mRequestHelper.simpleStringRequest(Request.Method.GET, "https://box.example:8443/resourceserver/DeviceCloud/webapi/generatekey/" + getSharedPreferences().getString("selectedProductSN", "") + "?email=" + android.net.Uri.encode(getSharedPreferences().getString("email", "")) + "&" + "access_token=" + getSharedPreferences().getString("access_token", ""), new RequestHelper.SimpleListener() {
            @Override
            public void onResponse(String response) {
                String[] key = response.replace("{", "").replace("}", "").trim().replace("\"", "").split(",");
                PumpConstants.KEY1 = key[0];
                PumpConstants.KEY2 = key[1];
                onUserSelectInternetMode();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDataLoadingProgress(TAG, 1);
                handleError(error);
            }
        });
    }

    /**
     * Opens the MQTT session with the serial, model code, the "STBR" tag and an encrypted "start"
     * message; registering this fragment as callback routes traffic to the onMQTT methods below.
     */
    public void onUserSelectInternetMode() {
        showLoadingProgress(18, getString(R.string.info_wait), false);
        mqttHelper = new MQTTHelper(getContext(), snNo, modelCode, "STBR", android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "start".getBytes()), android.util.Base64.DEFAULT));
        mqttHelper.setMQTTCallback(this);
    }

    /**
     * Clears isEnergy so a later energy-limit alarm shows its reset button again, then publishes;
     * only modeChanged 0 actually sends.
     */
    public void callPublish(String message, int modeChanged, int i) {
        isEnergy = false;
        sendCommandThroughMQTT(message, modeChanged);
    }

    /**
     * Pushes fresh MQTT data into whichever tab is visible; the trends tab clears its chart before
     * redrawing.
     */
    private void handleWiFiDataUpdateInBg() {
        if (getSelFrag() instanceof StabilizerStatusFragment) {
            ((StabilizerStatusFragment) getSelFrag()).handleSubscriberResponse();
        }
        if (getSelFrag() instanceof StabilizerSettingsFragment) {
            ((StabilizerSettingsFragment) getSelFrag()).getSettings();
        }
        if (getSelFrag() instanceof StabilizerTrendsFragment) {
            if (getSelFrag() instanceof StabilizerTrendsFragment) {
                ((StabilizerTrendsFragment) getSelFrag()).clearLineChart();
                ((StabilizerTrendsFragment) getSelFrag()).getTrends();
            }
        }
    }

    /**
     * Shows the given message with one OK button that leaves the screen; used when the device
     * rejects the serial number.
     */
    private void shutdownStabilizer(int id) {
        mAlertHelper.showAlert(getActivity().getString(id), getActivity().getString(R.string.ok), (dialog, which) -> {
            try {
                requireActivity().onBackPressed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, false);
    }

    /**
     * Speaks the welcome summary once, and only in Wi-Fi mode, while the view is active and the
     * mode dialog was not reopened from the icon.
     */
    private void completeSubscription() {
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            if (active) {
                if (!stabilizerModeSelection) {
                    if (!voiceAlarmStatus) {
                        initiateVoiceMessage();
                        voiceAlarmStatus = true;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the start time from the holiday value: character 0 is skipped, then characters 1-4,
     * 5-6, 7-8, 9-10, 11-12 and 13-14 become "YYYY/MM/DD hh:mm:ss", converted into sConvertedDate.
     * The value needs at least 15 characters.
     */
    private void saveStartTimeAndEndTime(String s273) {
        String sStartDate = s273.substring(1, 5).concat("/")
                .concat(s273.substring(5, 7) + "/")
                .concat(s273.substring(7, 9) + " ")
                .concat(s273.substring(9, 11) + ":")
                .concat(s273.substring(11, 13) + ":")
                .concat(s273.substring(13, 15));
        sConvertedDate = DateConversion.getConvertedTime(sStartDate, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_DATE);
    }

    /**
     * Builds the spoken welcome: the alarm name for the VG256 index, then either a
     * remote-not-configured note (empty or "cust" VG991) or AC state from the sixth VG007
     * character, sleep mode from its last character, and holiday mode when VG273 starts with '1'
     * and its start date is today.
     */
    private void initiateVoiceMessage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Welcome,  ");

        if (subscriberResponse != null) {
            if (subscriberResponse.getVG029() != null) {
                // getAlarmDataCode turns the VG256 number into a bit index; for example "512"
                // gives index 6, spoken as "Error Code-1", while 0 or a non-number gives no alarm
                // text.
                int alarmCode = getAlarmDataCode(subscriberResponse.getVG029().getVg256());
                switch (alarmCode) {
                    case 10:
                        sb.append(" Mains Low Voltage");
                        break;
                    case 9:
                        sb.append(" Mains High Voltage");
                        break;
                    case 8:
                        sb.append(" Fuse Blown");
                        break;
                    case 7:
                        sb.append(" Over temperature Cut Off");
                        break;
                    case 6:
                        sb.append(" Error Code-1");
                        break;
                    case 5:
                        sb.append(" Error Code-2");
                        break;
                    case 4:
                        sb.append(" Over Current");
                        break;
                    case 3:
                        sb.append(" Energy Limit");
                        break;
                    case 2:
                        sb.append(" Filter Clean Notification");
                        break;
                    case 15:
                        sb.append(" Delay Mode");
                        break;
                    default:
                        break;
                }

                if (subscriberResponse.getVG029().getvG991().isEmpty() || subscriberResponse.getVG029().getvG991().equals("")) {
                    sb.append(" , Your remote not configured, ");
                } else if (subscriberResponse.getVG029().getvG991().equals("cust")) {
                    sb.append(" , Your remote not configured, ");
                } else {
                    int mode = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 5));
                    if (mode == 1) {
                        sb.append(" , AC is on, ");
                    } else {
                        sb.append(" , AC is off, ");
                    }
                    if (subscriberResponse.getVG029().getvG007().endsWith("1")) {
                        sb.append(" , Sleep mode is enabled, ");
                    } else {
                        sb.append(" , Sleep mode is disabled, ");
                    }
                    if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
                        currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
                        saveStartTimeAndEndTime(subscriberResponse.getVG029().getvG273());
                        boolean timeS = DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_DATE);
                        if (timeS) {
                            sb.append(" , Holiday mode is enabled, ");
                        } else {
                            sb.append(" , Holiday mode is disabled, ");
                        }
                    } else {
                        sb.append(" , Holiday mode is disabled, ");
                    }
                }
            }
        }
        speakText(sb.toString());
    }


    /**
     * Returns the fragment of the current pager page; adapter and bindingPager are set in
     * initializeViews, so this must not run before the views exist.
     */
    private Fragment getSelFrag() {
        return adapter.getItem(bindingPager.getCurrentItem());
    }

    /**
     * Tears down in order: watchdogs and scan, timers, the GATT receiver, the service binding, the
     * BLE link, dialogs, then the five receivers from onCreate. MQTT is stopped only in Wi-Fi
     * mode, and both mode preferences are reset so other screens do not see a stale mode.
     */
    @Override
    public void onDestroy() {
        GattServiceWaitHandler.removeCallbacksAndMessages(null);
        SNWaitHandler.removeCallbacksAndMessages(null);
        if (mBluetoothAdapter != null) {
            if (mBluetoothScanCallBack != null) {
                mBluetoothAdapter.stopLeScan(mBluetoothScanCallBack);
            }
        }
        hideDataLoadingProgress(TAG, 2);
        otaUpdateCheckerTimer.cancel();
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        pendingVG270 = null;
        pendingVG197 = null;
        pendingVG269 = null;
        pendingVG268 = null;
        pendingVG039 = null;
        loadGraph = false;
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
            WRITE_SN_TO_STABILIZER = false;
        }
        if (modeSelectionDialog != null && modeSelectionDialog.isShowing()) {
            modeSelectionDialog.dismiss();
        }
        requireActivity().unregisterReceiver(mNotificationReceiver);
        getActivity().unregisterReceiver(mScheduleListReceiver);
        getActivity().unregisterReceiver(mDeleteScheduleReceiver);
        getActivity().unregisterReceiver(mStatusReceiver);
        getActivity().unregisterReceiver(mConnectReceiver);
        if (progressDialog != null)
            progressDialog.dismiss();
        if (shutDialog != null && shutDialog.isShowing()) {
            shutDialog.dismiss();
        }
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            stopService(0);
        }
        PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
        PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
        cancelSpeech();
        super.onDestroy();
    }

    /**
     * Asks the activity to enable Bluetooth; denial, missing hardware or the rationale path leave
     * the screen. Once enabled, the GATT receiver and scan callback are created (each only once)
     * and a scan begins.
     */
    private void startScan() {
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
                showLoadingProgress(19, getActivity().getString(R.string.info_wait), false);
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

    /**
     * True when the device reports Bluetooth LE support.
     */
    private boolean checkBluetoothSupport() {
        if (!requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    /**
     * Returns whether the adapter is on now; when it is off or missing, the system enable request
     * is launched and onActivityResult continues the flow.
     */
    private boolean enableBlueTooth() {
        boolean enabled = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        if (!enabled) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        }
        return enabled;
    }

    /**
     * Shows msg; OK closes the alert and opens the stabilizer settings screen through the drawer.
     */
    private void redirectToConfiguration(String msg) {
        mAlertHelper.showAlert(msg, getActivity().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            ((MainActivity) requireActivity()).setSelectedMenu(R.id.nav_stabilizer_settings, true);
        }, false);
    }

    /**
     * On Android 6.0 and later, if either location permission is missing both are requested and
     * false is returned; onRequestPermissionsResult then starts the scan.
     */
    private boolean checkLocationPermissions() {
        final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, LOCATION_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    /**
     * Assumes the adapter has exactly three tabs: the first is tinted with the primary color, the
     * other two white, and indicator color 0 makes the underline transparent.
     */
    private void setupTabIconsAndListeners() {
        mTabLayout.getTabAt(0).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));
        mTabLayout.getTabAt(1).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));
        mTabLayout.getTabAt(2).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_power_trends, null));

        int tabIconColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
        mTabLayout.getTabAt(0).getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
        mTabLayout.setSelectedTabIndicatorColor(0);
        for (int i = 1; i < 3; i++) {
            mTabLayout.getTabAt(i).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
        mTabLayout.changeTabsFont();
    }

    /**
     * Keeps icon tint and pager in step with taps: the selected tab turns primary color and the
     * pager moves to it, the unselected tab turns white.
     */
    final OnTabSelectedListener mOnTabSelectedListener = new OnTabSelectedListener() {
        @Override
        public void onTabSelected(Tab tab) {
            if (tab.getIcon() != null) {
                tab.getIcon().setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
            bindingPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(Tab tab) {
            if (tab.getIcon() != null) {
                tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }

        @Override
        public void onTabReselected(Tab tab) {

        }
    };

    /**
     * setUpBluetooth runs before initializeViews so the tabs built there find a fresh
     * subscriberResponse and an adapter reference.
     */
    private void initComponents(View view) {
        ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
        this.view = view;
        active = true;
        setUpBluetooth();
        initProduct();
        initializeViews(view);
        try {
            mAlarmHandler = new AlarmHandler(getActivity(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tints the icon of tab sPos and replaces the other two icons with fresh drawables, which
     * drops any tint set on them earlier.
     */
    private void updateStaticViewsForScreen(int sPos) {
        switch (sPos) {
            case 0:
                int tabIconColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                mTabLayout.getTabAt(0).getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                mTabLayout.setSelectedTabIndicatorColor(0);
                mTabLayout.getTabAt(1).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));
                mTabLayout.getTabAt(2).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_power_trends, null));
                break;
            case 1:
                tabIconColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                mTabLayout.getTabAt(1).getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                mTabLayout.setSelectedTabIndicatorColor(0);
                mTabLayout.getTabAt(0).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));
                mTabLayout.getTabAt(2).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_power_trends, null));
                break;
            case 2:
                tabIconColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                mTabLayout.getTabAt(2).getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                mTabLayout.setSelectedTabIndicatorColor(0);
                mTabLayout.getTabAt(0).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));
                mTabLayout.getTabAt(1).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));
                break;
        }
    }

    /**
     * Builds the three tabs in fixed order: status, smart settings, usage trends. The offscreen
     * limit of 3 keeps all of them alive, so getSelFrag casts and the data pushes in
     * initializeDataReading find existing fragments.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(StabilizerStatusFragment.newInstance(this, mProductInfo), "STATUS");
        adapter.addFragment(StabilizerSettingsFragment.newInstance(this), "SMART SETTINGS");
        adapter.addFragment(StabilizerTrendsFragment.newInstance(this), "USAGE TRENDS");
        viewPager.setAdapter(adapter);
        bindingPager.setOffscreenPageLimit(3);
        bindingPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Highlights the tab the user is swiping toward: past half the width the next tab
                // is picked. From tab 0 with offset 0.6, tab 1 is highlighted; back at 0.4, tab 0
                // returns. Icons update only when the pick changes.
                if (i == mCurrentSelectedScreen) {
                    if (v > 0.5) {
                        if (i + 1 != mNextSelectedScreen) {
                            mNextSelectedScreen = i + 1;
                            updateStaticViewsForScreen(mNextSelectedScreen);
                        }
                    } else {
                        if (i != mNextSelectedScreen) {
                            mNextSelectedScreen = i;
                            updateStaticViewsForScreen(mNextSelectedScreen);
                        }
                    }
                } else {
                    if (v > 0.5) {
                        if (i + 1 != mNextSelectedScreen) {
                            mNextSelectedScreen = i + 1;
                            updateStaticViewsForScreen(mNextSelectedScreen);
                        }
                    } else {
                        if (i != mNextSelectedScreen) {
                            mNextSelectedScreen = i;
                            updateStaticViewsForScreen(mNextSelectedScreen);
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int sPos) {
                updateStaticViewsForScreen(sPos);
                mCurrentSelectedScreen = sPos;
                mNextSelectedScreen = sPos;
                if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                    if (!isWaiting) {
                        if (!TO_SCHEDULE && isAdded()) {
                            if (syncTimer != null) {
                                syncTimer.start();
                            }
                            initializeDataReading(getSelFrag());
                        }
                    } else {
                        needToInitialize = true;
                    }
                }
                switch (sPos) {
                    case 0:
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            if (!controlRestart) {
                                showLoadingProgress(20, getActivity().getString(R.string.info_wait), false);
                            }
                            new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG256,"read:VG256"), 100);
                        }
                        // Only the status tab lets the connection icon reopen the mode dialog; the
                        // other tabs disable it.
                        handleConnectionMode(1);
                        break;
                    case 1:
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            if (!settingsRestart) {
                                showLoadingProgress(21, getActivity().getString(R.string.info_wait), false);
                            }
                            setUpStabilizer();
                            if (isOwner()) {
                                requestGeoFencingStatus();
                            }
                            new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG092111,"read:VG256"), 100);
                        } else if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                            removeHandler();
                            if (isOwner()) {
                                requestGeoFencingStatus();
                            }
                        }
                        handleConnectionMode(0);
                        cancelSpeech();
                        break;
                    case 2:
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            removeHandler();
                            new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG092222,"read:VG256"), 100);
                        }
                        handleConnectionMode(0);
                        cancelSpeech();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Called only while the settings tab is shown, which the cast below relies on. The request
     * needs a non-empty device token; the model code and key pair are saved to preferences either
     * way.
     */
    private void requestGeoFencingStatus() {
        if (stabilizer.getDeviceToken() != null && !stabilizer.getDeviceToken().isEmpty()) {
            ((StabilizerSettingsFragment) getSelFrag()).getGeoFencingStatus(stabilizer.getDeviceToken(), mUserPreferenceActions.getKeyValue("access_token"), mUserPreferenceActions.getKeyValue("refresh_token"), stabilizer.getSerialNumber(), mUserPreferenceActions.getKeyValue("email"), modelCode, PumpConstants.KEY1, PumpConstants.KEY2, getSharedPreferences().getString("access_token", ""), mUserPreferenceActions.getKeyValue("user_id"));
        }
        getSharedPreferencesEditor().putString("GEO_DEVICE_CODE", modelCode).commit();
        getSharedPreferencesEditor().putString("GEO_KEY_1", PumpConstants.KEY1).commit();
        getSharedPreferencesEditor().putString("GEO_KEY_2", PumpConstants.KEY2).commit();
    }


    /**
     * The pager must get its adapter before setupWithViewPager, otherwise the tab layout would
     * have no tabs to attach icons to.
     */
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

        FrameLayout fl = view.findViewById(R.id.fl);
        final float padding = Util.dpToPixels(requireActivity(), 8);
        // Lets the warning card be dragged and keeps it inside the frame on release
        mWarningContainer.setOnTouchListener((v, event) -> {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Remembers how far the touch point is from the card's corner so ACTION_MOVE
                    // keeps that offset.
                    dx = mWarningContainer.getX() - event.getRawX();
                    dy = mWarningContainer.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mWarningContainer.animate().x(event.getRawX() + dx).y(event.getRawY() + dy).setDuration(0).start();
                    break;
                // Clamps the card inside the frame with an 8 dp margin: x to between padding and
                // frame width minus card width minus padding, y likewise. At density 3 the margin
                // is 24 px, so a card dropped at x = 5 moves to x = 24.
                case MotionEvent.ACTION_UP:
                    if (mWarningContainer.getX() < padding)
                        mWarningContainer.animate().x(padding).setDuration(0).start();
                    if (mWarningContainer.getX() > fl.getWidth() - (mWarningContainer.getWidth() + padding))
                        mWarningContainer.animate().x(fl.getWidth() - (mWarningContainer.getWidth() + padding)).setDuration(0).start();
                    if (mWarningContainer.getY() > fl.getHeight() - (mWarningContainer.getHeight() + padding))
                        mWarningContainer.animate().y(fl.getHeight() - (mWarningContainer.getHeight() + padding)).setDuration(0).start();
                    if (mWarningContainer.getY() < padding)
                        mWarningContainer.animate().y(padding).setDuration(0).start();
                    return false;
                default:
                    return false;
            }
            return true;
        });
        // Reopening the mode dialog is allowed only from the status tab.
        connectionMode.setOnClickListener(v -> {
            if (getSelFrag() instanceof StabilizerStatusFragment) {
                if (isAdded()) {
                    showStabilizerModeSelection(true);
                }
            }
        });
    }

    /**
     * Inflates the shared layout; the views are looked up later in initializeViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
        return inflater.inflate(R.layout.fragment_iris_home, container, false);
    }


    /**
     * Clears the static split-write tails so a later screen cannot send a stale second half.
     */
    @Override
    public void onDestroyView() {
        nextInput = "";
        nextHolidayInput = "";
        if (publishTimer != null) {
            publishTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Built and registered only once; later calls return early. It stays registered until
     * onDestroy unregisters it.
     */
    private void initGattUpdateReceiver() {
        Log.i(TAG, "initGattUpdateReceiver  ");
        writeLog(TAG, "initGattUpdateReceiver0", false);
        if (mGattUpdateReceiver != null) {
            Log.i(TAG, "initGattUpdateReceiver  mGattUpdateReceiver !=null");
            writeLog(TAG, "initGattUpdateReceiver1", false);
            return;
        }

        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.i(TAG, "initGattUpdateReceiver onReceive " + intent.getAction());
                writeLog(TAG, "initGattUpdateReceiver2 action" + intent.getAction(), false);
                if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    // In schedule mode the schedule screen also gets SCHEDULE_DISCONNECTED so it
                    // can react.
                    if (TO_SCHEDULE) {
                        onBluetoothDisconnected(1);
                        final Intent intent1 = new Intent("SCHEDULE_DISCONNECTED");
                        requireActivity().sendBroadcast(intent1);
                    } else {
                        onBluetoothDisconnected(2);
                    }
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Services are ready: if enableReadCharacteristics succeeds, after 200 ms
                    // either the serial number is written (first time) or VG003 is read (already
                    // paired), and the 10-second reply check starts; failure counts as a
                    // disconnect.
                    BLUETOOTH_CONNECTION = true;
                    glowBlIcon();
                    if (mBluetoothLeService.enableReadCharacteristics()) {
                        handler.postDelayed(() -> {
                            if (isAdded()) {
                                try {
                                    if (!WRITE_SN_TO_STABILIZER) {
                                        showLoadingProgress(1, getActivity().getString(R.string.info_wait), false);
                                        sendSetCommandToDevice(StabilizerConstants.VG000, ("SN:" + getSharedPreferences().getString("selectedProductSN", "")).trim().getBytes());
                                    } else {
                                        showLoadingProgress(2, getActivity().getString(R.string.info_wait), false);
                                        sendCommandToDevice(StabilizerConstants.VG003, "read:VG003".getBytes());
                                    }
                                    startWaitForSNResponse(2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 200);
                    } else {
                        onBluetoothDisconnected(3);
                    }
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    if (intent.hasExtra("data")) {
                        final String data = intent.getStringExtra("data");
                        writeLog(TAG, "initGattUpdateReceiver ACTION_DATA_AVAILABLE data:" + data, false);
                        // Every 'U' in the chunk is removed, not only a leading one, before the
                        // reply is handled.
                        if (data.contains("U")) {
                            trimmedData = data.replace("U", "");
                            handleOnDataAvailable(trimmedData);
                        } else handleOnDataAvailable(data);
                    }
                } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    // If services are not discovered within 25 seconds after the GATT connection,
                    // the unable-to-communicate alert forces the user out; disconnectBleTimer
                    // cancels this check once data flows.
                    Log.i(TAG, "onReceive ACTION_GATT_CONNECTED " + System.currentTimeMillis());
                    GattServiceWaitHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                if (!BLUETOOTH_CONNECTION) {
                                    writeLog(TAG, "initGattUpdateReceiver3 showing '" + getActivity().getString(R.string.error_unable_to_communicate) + "'", false);
                                    mAlertHelper.showAlert(getActivity().getString(R.string.error_unable_to_communicate), getActivity().getString(R.string.exit), (dialog, which) -> {
                                        dialog.dismiss();
                                        requireActivity().onBackPressed();
                                    }, false);
                                }
                            }
                        }
                    }, 25000);
                } else if ("com.example.bluetooth.le.ACTION_DEVICE_DOES_NOT_SUPPORT_UART".equals(action)) {
                    writeLog(TAG, "initGattUpdateReceiver4 showing '" + getActivity().getString(R.string.error_unable_to_communicate) + "'", false);
                    mAlertHelper.showAlert(getActivity().getString(R.string.error_unable_to_communicate), getActivity().getString(R.string.exit), (dialog, which) -> {
                        dialog.dismiss();
                        requireActivity().onBackPressed();
                    }, false);
                }
            }
        };

        ContextCompat.registerReceiver(requireActivity(), mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    /**
     * Arms a 10-second check; the VG000 and VG003 reply handlers clear waitForSNResponse to disarm
     * it. The alert appears only in Bluetooth mode and while the mode dialog is closed; from is
     * used only in the log.
     */
    void startWaitForSNResponse(int from) {
        waitForSNResponse = true;
        SNWaitHandler.postDelayed(() -> {
            if(isAdded() && waitForSNResponse) {
                if (modeSelectionDialog == null || !modeSelectionDialog.isShowing()) {
                    if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                        writeLog(TAG, "startWaitForSNResponse from:" +from +" showing '" + getActivity().getString(R.string.error_unable_to_communicate) + "'", false);
                        mAlertHelper.showAlert(getActivity().getString(R.string.error_unable_to_communicate), getActivity().getString(R.string.exit), (dialog, which) -> {
                            dialog.dismiss();
                            requireActivity().onBackPressed();
                        }, false);
                    }
                }
            }
        },10000);
    }

    /**
     * Same handshake as the services-discovered branch of the GATT receiver, but without the
     * isAdded check before sending.
     */
    private void gattUpdateReading() {
        BLUETOOTH_CONNECTION = true;
        glowBlIcon();
        if (mBluetoothLeService.enableReadCharacteristics()) {
            handler.postDelayed(() -> {
                if (!WRITE_SN_TO_STABILIZER) {
                    showLoadingProgress(3, getActivity().getString(R.string.info_wait),false);
                    sendSetCommandToDevice(StabilizerConstants.VG000, ("SN:" + getSharedPreferences().getString("selectedProductSN", "")).trim().getBytes());
                } else {
                    showLoadingProgress(4, getActivity().getString(R.string.info_wait),false);
                    sendCommandToDevice(StabilizerConstants.VG003, "read:VG003".getBytes());
                }
            }, 200);
            startWaitForSNResponse(3);
        } else {
            onBluetoothDisconnected(4);
        }
    }

    /**
     * Created once. Matches when the scanned address contains the target address, ignoring case
     * and spaces at the ends; the match stops the scan and binds the GATT service on the UI
     * thread. Repeated matches are harmless because startGattService returns when already bound.
     */
    private void initBluetoothScanCallBack() {
        if (mBluetoothScanCallBack != null) {
            return;
        }
        mBluetoothScanCallBack = (device, rssi, scanRecord) -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (device.getAddress().trim().toLowerCase().contains(deviceAddress.trim().toLowerCase())) {
                getActivity().runOnUiThread(() -> {
                    scanBluetoothDevice(false);
                    startGattService();
                });
            }
        };
    }

    /**
     * Starting posts the SCAN_PERIOD timeout on mHandler first; it acts only if mScanning is still
     * true, which a match clears. Stopping just clears mScanning and stops the scan.
     */
    private void scanBluetoothDevice(final boolean enable) {
        if (enable) {
            mHandler.postDelayed(() -> {
                if (mScanning && isAdded()) {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mBluetoothScanCallBack);
                    if (TO_SCHEDULE) {
                        hideDataLoadingProgress(TAG, 3);
                        final Intent intent = new Intent("PUMP_DISCONNECTED");
                        requireActivity().sendBroadcast(intent);
                    } else {
                        hideDataLoadingProgress(TAG, 4);
                        mAlertHelper.showAlert(null,getActivity().getString(R.string.error_ups_not_found),getActivity().getString(R.string.retry), getActivity().getString(R.string.exit), (dialog, which) -> {
                            /* Start scan*/
                            dialog.dismiss();
                            startScan();
                        }, (dialog, which) -> {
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
     * Quiet teardown for switching to Wi-Fi: clears the send state and load flags and releases the
     * service, with no alert.
     */
    private void disconnectBLE() {
        isSetCommandPending = false;
        isWaiting = false;
        loadTrends = false;
        loadControlAndSchedule = false;
        loadPumpSettings = false;
        WRITE_SN_TO_STABILIZER = false;
        disableServices();
    }

    /**
     * Error teardown: stops the idle watchdog, clears the send state and serial handshake,
     * releases the service and offers retry (new scan) or exit. from is only logged.
     */
    private void onBluetoothDisconnected(int from) {
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        isSetCommandPending = false;
        isWaiting = false;
        WRITE_SN_TO_STABILIZER = false;
        disableServices();
        hideDataLoadingProgress(TAG, 5);
        Log.i(TAG, "onBluetoothDisconnected");
        writeLog(TAG, "onBluetoothDisconnected Showing '" + getActivity().getString(R.string.error_ble_connection) + "' from:" + from, false);
        mAlertHelper.showAlert(null,getActivity().getString(R.string.error_ble_connection), getActivity().getString(R.string.retry), getActivity().getString(R.string.exit), (dialog, which) -> {
            dialog.dismiss();
            /* Start scan*/
            startScan();
        }, (dialog, which) -> {
            dialog.dismiss();
            requireActivity().onBackPressed();
        }, false);
    }

    /**
     * Disconnects and closes the service, unbinds and clears the connection, so a second call
     * finds both null and does nothing.
     */
    private void disableServices() {
        if (mBluetoothLeService != null) {
            BLUETOOTH_CONNECTION = false;
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            mBluetoothLeService = null;
        }
        if (mServiceConnection != null) {
            requireActivity().unbindService(mServiceConnection);
        }
        mServiceConnection = null;
    }

    /**
     * Single entry for every Bluetooth reply. It records the arrival time, clears isWaiting, then
     * gives priority to a parked set command (sent, reply otherwise unprocessed) and to a pending
     * re-read after a tab change, before routing the reply by lastSendCommand.
     */
    private void handleOnDataAvailable(String data) {
        Log.i(TAG, "handleOnDataAvailable 1");
        writeLog(TAG, "handleOnDataAvailable data:" + data + " isSetCommandPending:" + isSetCommandPending + " needToInitialize:" + needToInitialize + " TO_SCHEDULE:" + TO_SCHEDULE, false);
        lastDataAvailableOn = System.currentTimeMillis();
        isWaiting = false;
        if (isSetCommandPending) {
            sendSetCommandToDevice(pendingSetCommandId, pendingSetCommand);
            isSetCommandPending = false;
            return;
        }
        if (needToInitialize && !TO_SCHEDULE) {
            initializeDataReading(getSelFrag());
            needToInitialize = false;
            return;
        }
        Log.i(TAG, "handleOnDataAvailable 2");
        // Each reply triggers the next read; multi-part replies end without '@' or '?'
        switch (lastSendCommand) {
            // Status chain: VG256, VG0304 (VG012), VG192 or VG12100 (VG010), VG136000, VG132,
            // VG1007 (VG007), VG160, VG014, VG0273, VG015, VG9919991 (VG991), then
            // initializeDataReading.
            case StabilizerConstants.VG160:
                if (data.contains("VG160")) {
                    subscriberResponse.getVG029().setvG160(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG014, "read:VG014");
                break;
            case StabilizerConstants.VG161:
                handleCommandDelays(StabilizerConstants.VG160, "read:VG160");
                break;
            // Schedule re-read after a delete: the VG030 list is stored, then VG772 reads VG004
            // and its completion broadcasts SCHEDULE_LIST_TRUE.
            case StabilizerConstants.VG771:
                vg771Buffer.append(data);
                boolean isEHD771 = data.contains("@") || data.contains("?");
                String str771 = vg771Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD771) {
                    subscriberResponse.getVG029().setVG030(removeColon(str771));
                    vg771Buffer.delete(0, str771.length());
                    vg772Buffer = new StringBuffer();
                    handleCommandDelays(StabilizerConstants.VG772, "read:VG004");
                }
                break;
            case StabilizerConstants.VG772:
                vg772Buffer.append(data);
                boolean isEHD772 = data.contains("@") || data.contains("?");
                String str772 = vg772Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD772) {
                    subscriberResponse.getVG029().setVG004(removeColon(str772));
                    vg772Buffer.delete(0, str772.length());
                    final Intent i1 = new Intent("SCHEDULE_LIST_TRUE");
                    requireActivity().sendBroadcast(i1);
                }
                break;
            case StabilizerConstants.VG881:
                vg881Buffer.append(data);
                boolean isEHD881 = data.contains("@") || data.contains("?");
                String str881 = vg881Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD881) {
                    subscriberResponse.getVG029().setVG030(removeColon(str881));
                    vg881Buffer.delete(0, str881.length());
                }
                break;
            case StabilizerConstants.VG882:
                vg882Buffer.append(data);
                boolean isEHD882 = data.contains("@") || data.contains("?");
                String str882 = vg882Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD882) {
                    subscriberResponse.getVG029().setVG004(removeColon(str882));
                    vg882Buffer.delete(0, str882.length());
                    Intent i = new Intent("SCHEDULE_LIST_TRUE");
                    requireActivity().sendBroadcast(i);
                }
                break;
            // Schedule list read: VG030 is stored here, then VG992 reads VG004; its completion
            // broadcasts SCHEDULE_LIST_TRUE and resets this buffer for the next request.
            case StabilizerConstants.VG991:
                vg991Buffer.append(data);
                boolean isEHD991 = data.contains("@") || data.contains("?");
                String str991 = vg991Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD991) {
                    subscriberResponse.getVG029().setVG030(removeColon(str991));
                    vg991Buffer.delete(0, str991.length());
                    vg992Buffer = new StringBuffer();
                    handleCommandDelays(StabilizerConstants.VG992, "read:VG004");
                }
                break;
            case StabilizerConstants.VG992:
                vg992Buffer.append(data);
                boolean isEHD992 = data.contains("@") || data.contains("?");
                String str992 = vg992Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD992) {
                    subscriberResponse.getVG029().setVG004(removeColon(str992));
                    vg992Buffer.delete(0, str992.length());
                    final Intent i2 = new Intent("SCHEDULE_LIST_TRUE");
                    requireActivity().sendBroadcast(i2);
                    vg991Buffer = new StringBuffer();
                }
                break;
            // Acknowledgements of these writes re-read VG271 through VG18001, which continues to
            // VG005, VG177, VG175, VG268, VG272, VG274, VG094 and VG273.
            case StabilizerConstants.VG18003:
            case StabilizerConstants.VG18002:
                handleCommandDelays(StabilizerConstants.VG18001, "read:VG271");
                break;
            // Continues through VG094 and VG194 to VG27309, which ends in initializeDataReading
            // when the holiday value is complete.
            case StabilizerConstants.VG18004:
                if (data.contains("VG271")) {
                    subscriberResponse.getVG029().setvG271(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG094, "read:VG094");
                break;
            case StabilizerConstants.VG145:
                if (data.contains("VG045")) {
                    subscriberResponse.getVG029().setVg045(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG070, "read:VG070");
                break;
            // Trends chain: VG092222, VG1451 (VG045), VG197 on first load, VG145, VG070, VG251,
            // VG069, then initializeDataReading with trendsRestart set.
            case StabilizerConstants.VG070:
                vg070Buffer.append(data);
                boolean isEHD070 = data.contains("@") || data.contains("?");
                String str070 = vg070Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD070) {
                    subscriberResponse.getVG029().setVg070(removeColon(str070));
                    vg070Buffer.delete(0, str070.length());
                    new Handler().postDelayed(() -> {
                        handleCommandDelays(StabilizerConstants.VG251, "read:VG251");
                    }, 150);
                }
                break;
            // Only chunks of exactly 20 or 2 characters are accepted; anything else is logged and
            // no further read is queued from this reply.
            case StabilizerConstants.VG192:
                Log.i(TAG + "_VG192", "Received : " + data);
                if (data.length() != 20 && data.length() != 2) {
                    writeLog(TAG, "handleOnDataAvailable2 case StabilizerConstants.VG192 Unexpected data, data:" + data, false);
                    break;
                }
                vg192Buffer.append(data);
                boolean isEHD192 = data.contains("@") || data.contains("?");
                String str192 = vg192Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD192) {
                    subscriberResponse.getVG029().setVg192(removeColon(str192));
                    vg192Buffer.delete(0, str192.length());
                    // After the first-time read the status chain resumes at VG010; otherwise this
                    // is the settings chain, which continues with VG007, VG273 and VG004.
                    if (read192FirstTime) {
                        read192FirstTime = false;
                        handleCommandDelays(StabilizerConstants.VG12100, "read:VG010");
                    } else {
                        handleCommandDelays(StabilizerConstants.VG007261, "read:VG007");
                    }
                }
                break;
            case StabilizerConstants.VG251:
                vg0251Buffer.append(data);
                boolean isEHD251 = data.contains("@") || data.contains("?");
                String str251 = vg0251Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD251) {
                    subscriberResponse.getVG029().setVG251(removeColon(str251));
                    vg0251Buffer.delete(0, str251.length());
                    new Handler().postDelayed(() -> {
                        handleCommandDelays(StabilizerConstants.VG069, "read:VG069");
                    }, 150);
                }
                break;
            case StabilizerConstants.VG069:
                vg069Buffer.append(data);
                boolean isEHD069 = data.contains("@") || data.contains("?");
                String str069 = vg069Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD069) {
                    subscriberResponse.getVG029().setVg069(removeColon(str069));
                    Log.d("VG069___", removeColon(str069));
                    vg069Buffer.delete(0, str069.length());
                    trendsRestart = true;
                    initializeDataReading(getSelFrag());
                }
                break;
            case StabilizerConstants.VG1007:
                if (data.contains("VG007")) {
                    subscriberResponse.getVG029().setvG007(removeColon(data));
                }
                if (onOffPower) {
                    onOffPower = false;
                    initializeDataReading(getSelFrag());
                } else {
                    handleCommandDelays(StabilizerConstants.VG160, "read:VG160");
                }
                break;
            // A reply containing "VG008:" completes the handshake: the link is marked up and
            // identifyScreen starts the chain for the visible tab.
            case StabilizerConstants.RECONFIG_CMD_VG008:
                if (data.contains("VG008:")) {
                    BLUETOOTH_CONNECTION = true;
                    WRITE_SN_TO_STABILIZER = true;
                    identifyScreen();
                }
                break;
            case StabilizerConstants.VG132:
                if (data.contains("VG132")) {
                    subscriberResponse.getVG029().setVG132(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG1007, "read:VG007");
                break;
            // VG136 uses the hasMore and removeMore helpers instead of the '@'/'?' marker check;
            // the buffer is replaced after each complete value.
            case StabilizerConstants.VG136000:
                boolean isEHD136 = hasMore(data);
                String str = data.contains("VG136") ? removeColon(data) : data;
                if (isEHD136) {
                    vg136Buffer.append(removeMore(str));
                } else {
                    vg136Buffer.append(str);
                    subscriberResponse.getVG029().setVG136(vg136Buffer.toString());
                    vg136Buffer = new StringBuffer();
                    new Handler().postDelayed(() -> {
                        handleCommandDelays(StabilizerConstants.VG132, "read:VG132");
                    }, 150);
                }
                break;
            case StabilizerConstants.VG18000:
                if (data.contains("VG272")) {
                    subscriberResponse.getVG029().setvG272(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG18001, "read:VG271");
                break;
            case StabilizerConstants.VG18001:
                if (data.contains("VG271")) {
                    subscriberResponse.getVG029().setvG271(removeColon(data));
                }
                vg552Buffer = new StringBuffer();
                handleCommandDelays(StabilizerConstants.VG005, "read:VG005");
                break;
            // Ends the chain: no further read is queued from this reply.
            case StabilizerConstants.VG268000:
                if (data.contains("VG268")) {
                    subscriberResponse.getVG029().setvG268(removeColon(data));
                }
                break;
            case StabilizerConstants.VG177:
                if (data.contains("VG177")) {
                    subscriberResponse.getVG029().setVG177(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG11175, "read:VG175");
                break;
            case StabilizerConstants.VG0304:
                if (data.contains("VG012")) {
                    subscriberResponse.getVG029().setVG012(removeColon(data));
                }
                // Reads VG192 first when no value has been stored yet, otherwise goes straight to
                // VG010.
                if (subscriberResponse.getVG029().getVg192() == null) {
                    read192FirstTime = true;
                    handleCommandDelays(StabilizerConstants.VG192, "read:VG192");
                } else {
                    handleCommandDelays(StabilizerConstants.VG12100, "read:VG010");
                }
                break;
            case StabilizerConstants.VG11175:
                if (data.contains("VG175")) {
                    subscriberResponse.getVG029().setVG175(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG268, "read:VG268");
                break;
            case StabilizerConstants.VG12100:
                if (data.contains("VG010")) {
                    subscriberResponse.getVG029().setVg010(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG136000, "read:VG136");
                break;
            // First half of a two-part VG192 write was echoed with '@'; the stored tail nextvg192
            // is sent as VG19222 after 150 ms.
            case StabilizerConstants.VG19211:
                if (data.contains("VG192") && data.contains("@")) {
                    new Handler().postDelayed(() -> {
                        sendSetCommandToDevice(StabilizerConstants.VG19222, nextvg192.trim().getBytes());
                    }, 150);
                }
                break;
            case StabilizerConstants.VG19222:
                // After the tail is written the alarm field is set locally to "16", which
                // getAlarmDataCode turns into index 11 (0x10010, bits "0000000000010000"); 11 is
                // not a known alarm, so the warning is cleared before VG192 is re-read.
                nextvg192 = "";
                subscriberResponse.getVG029().setVg256("16");
                handleCommandDelays(StabilizerConstants.VG192, "read:VG192");
                break;
            case StabilizerConstants.VG19233:
                if (data.contains("VG192")) {
                    handleCommandDelays(StabilizerConstants.VG192, "read:VG192");
                }
                break;
            // A bare "VG273:0" reply is ignored and queues nothing; otherwise the value is stored
            // only when it is exactly 29 characters long, and the chain continues to VG015 either
            // way.
            case StabilizerConstants.VG0273:
                if (!data.equals("VG273:0")) {
                    vg0273Buffer.append(data);
                    boolean isEHD = data.contains("@") || data.contains("?");
                    String str0273 = vg0273Buffer.toString().replace("@", "").replace("?", "");
                    if (!isEHD) {
                        if (removeColon(str0273).length() == 29) {
                            subscriberResponse.getVG029().setvG273(removeColon(str0273));
                            vg0273Buffer.delete(0, str0273.length());
                        } else {
                            vg0273Buffer.delete(0, str0273.length());
                        }
                        handleCommandDelays(StabilizerConstants.VG015, "read:VG015");
                    }
                }
                break;
            case StabilizerConstants.VG1451:
                if (data.contains("VG045")) {
                    subscriberResponse.getVG029().setVg045(removeColon(data));
                }
                if (vg197Loaded) {
                    handleCommandDelays(StabilizerConstants.VG145, "read:VG045");
                } else {
                    handleCommandDelays(StabilizerConstants.VG197, "read:VG197");
                }
                break;
            case StabilizerConstants.VG0071117:
            case StabilizerConstants.VG00726:
                handleCommandDelays(StabilizerConstants.VG007261, "read:VG007");
                break;
            case StabilizerConstants.VG007261:
                if (data.contains("VG007")) {
                    subscriberResponse.getVG029().setvG007(removeColon(data));
                }
                new Handler().postDelayed(() -> {
                    sendCommandToDevice(StabilizerConstants.VG273, "read:VG273".getBytes());
                }, 150);
                break;
            case StabilizerConstants.VG9919991:
                vg991Buffer.append(data);
                boolean isEHD991991 = data.contains("@") || data.contains("?");
                String str0991 = vg991Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD991991) {
                    subscriberResponse.getVG029().setvG991(removeColon(str0991));
                    vg991Buffer.delete(0, str0991.length());
                    controlRestart = true;
                    trendsRestart = false;
                    initializeDataReading(getSelFrag());
                }
                break;
            // Paired device answered VG003: the serial-reply check is disarmed, queued sends are
            // dropped and the visible tab's chain starts.
            case StabilizerConstants.VG003:
                waitForSNResponse = false;
                removeHandler();
                identifyScreen();
                break;
            case StabilizerConstants.VG175:
                if (data.contains("VG175")) {
                    subscriberResponse.getVG029().setVG175(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG268000, "read:VG268");
                break;
            case StabilizerConstants.VG094:
                if (data.contains("VG094")) {
                    subscriberResponse.getVG029().setVG094(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG194, "read:VG194");
                break;
            case StabilizerConstants.VG194:
                if (data.contains("VG194")) {
                    subscriberResponse.getVG029().setVG194(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG27309, "read:VG273");
                break;
            // Settings chain step: a 29-character holiday value is stored, then VG004 is read;
            // "VG273:0" queues nothing.
            case StabilizerConstants.VG273:
                if (!data.equals("VG273:0")) {
                    vg273Buffer.append(data);
                    boolean isEHD273 = data.contains("@") || data.contains("?");
                    String str1606 = vg273Buffer.toString().replace("@", "").replace("?", "");
                    if (!isEHD273) {
                        if (removeColon(str1606).length() == 29) {
                            subscriberResponse.getVG029().setvG273(removeColon(str1606));
                            vg273Buffer.delete(0, str1606.length());
                        } else {
                            vg273Buffer.delete(0, str1606.length());
                        }
                        handleCommandDelays(StabilizerConstants.VG004, "read:VG004");
                    }
                }
                break;
            case StabilizerConstants.VG005:
                if (data.contains("VG005")) {
                    subscriberResponse.getVG029().setVG005(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG177, "read:VG177");
                break;
            case StabilizerConstants.VG268:
                if (data.contains("VG268")) {
                    subscriberResponse.getVG029().setvG268(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG272, "read:VG272");
                break;
            case StabilizerConstants.VG272:
                if (data.contains("VG272")) {
                    subscriberResponse.getVG029().setvG272(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG274, "read:VG274");
                break;
            case StabilizerConstants.VG274:
                if (data.contains("VG274")) {
                    subscriberResponse.getVG029().setvG274(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG094222, "read:VG094");
                break;
            case StabilizerConstants.VG270:
                if (data.contains("VG270")) {
                    subscriberResponse.getVG029().setvG270(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG197, "read:VG197");
                break;
            case StabilizerConstants.VG269:
                vg269Buffer.append(data);
                boolean isEHD269 = data.contains("@") || data.contains("?");
                String str269 = vg269Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD269) {
                    subscriberResponse.getVG029().setvG269(removeColon(str269));
                    vg269Buffer.delete(0, str269.length());
                    new Handler().postDelayed(() -> {
                        handleCommandDelays(StabilizerConstants.VG270, "read:VG270");
                    }, 150);
                }
                break;
            // Completes the settings chain: VG004 is stored and settingsRestart makes
            // initializeDataReading push the data to the settings tab.
            case StabilizerConstants.VG004:
                vg552Buffer.append(data);
                boolean isEHD1613 = data.contains("@") || data.contains("?");
                String str1613 = vg552Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD1613) {
                    subscriberResponse.getVG029().setVG004(removeColon(str1613));
                    vg552Buffer.delete(0, str1613.length());
                    settingsRestart = true;
                    initializeDataReading(getSelFrag());
                }
                break;
            case StabilizerConstants.VG030:
                vg030Buffer.append(data);
                boolean isEHD030 = data.contains("@") || data.contains("?");
                String str030 = vg030Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD030) {
                    subscriberResponse.getVG029().setVG030(removeColon(str030));
                    vg030Buffer.delete(0, str030.length());
                    handleCommandDelays(StabilizerConstants.VG004, "read:VG004");
                }
                break;
            // Head of the status chain; it shows progress only until the status tab has loaded
            // once.
            case StabilizerConstants.VG256:
                Log.i(TAG, "case StabilizerConstants.VG256 " + data);
                if (!loadControlAndSchedule) {
                    showLoadingProgress(5, getActivity().getString(R.string.info_wait), false);
                }
                if (data.contains("VG256")) {
                    subscriberResponse.getVG029().setVg256(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG0304, "read:VG012");
                break;
            case StabilizerConstants.VG039:
                if (data.contains("VG039")) {
                    subscriberResponse.getVG029().setVG039(removeColon(data));
                    initializeDataReading(getSelFrag());
                }
                break;
            // vg197Loaded is set before the test, so this reply continues with VG145.
            case StabilizerConstants.VG197:
                vg197Loaded = true;
                if (data.contains("VG197")) {
                    subscriberResponse.getVG029().setvG197(removeColon(data));
                }
                if (vg197Loaded) {
                    handleCommandDelays(StabilizerConstants.VG145, "read:VG045");
                } else {
                    handleCommandDelays(StabilizerConstants.VG039, "read:VG039");
                }
                break;
            case StabilizerConstants.VG0941:
            case StabilizerConstants.VG0940:
                controlRestart = false;
                handleCommandDelays(StabilizerConstants.VG094222, "read:VG094");
                break;
            // Serial handshake: only an exact echo "SN:<stored serial>" counts. Then the idle
            // watchdog is discarded so a new one is built, and after 90 ms VG008 with the current
            // time (FORMAT_VG008) is written. An auth-failed reply shows the stabilizer_auth
            // alert; any other reply queues nothing.
            case StabilizerConstants.VG000:
                waitForSNResponse = false;
                if (data.equals("SN:" + getSharedPreferences().getString("selectedProductSN", ""))) {
                    WRITE_SN_TO_STABILIZER = true;
                    Log.i(TAG, "Sending VG008 " + TO_SCHEDULE);
                    if (syncTimer != null) {
                        syncTimer.cancel();
                        syncTimer = null;
                    }
                    new Handler().postDelayed(() -> sendCommandToDevice(StabilizerConstants.RECONFIG_CMD_VG008, ("VG008:" + DateConversion.getCurrentDate(DateConversion.FORMAT_VG008)).trim().getBytes()), 90);
                    break;
                }
                if (data.equals(getActivity().getString(R.string.auth_failed))) {
                    shutdownStabilizer(R.string.stabilizer_auth);
                }
                break;
            case StabilizerConstants.VG1941:
                handler.postDelayed(() -> sendCommandToDevice(StabilizerConstants.VG194, "read:VG194".getBytes()), 100);
                break;
            case StabilizerConstants.VG1940:
                if (data.contains("VG194")) {
                    subscriberResponse.getVG029().setVG194(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG194, "read:VG194");
                break;
            // Holiday clear acknowledged: the warning card is hidden and VG273 re-read.
            case StabilizerConstants.VG2730:
                if (mWarningContainer.getVisibility() == View.VISIBLE) {
                    mWarningContainer.setVisibility(View.INVISIBLE);
                }
                handleCommandDelays(StabilizerConstants.VG273, "read:VG273");
                break;
            // First half of a two-part holiday write was acknowledged; the stored second half
            // follows as VG27312 after 150 ms.
            case StabilizerConstants.VG27311:
                if (data.contains("VG273:") && data.contains("@")) {
                    new Handler().postDelayed(() -> {
                        sendSetCommandToDevice(StabilizerConstants.VG27312, nextHolidayInput.trim().getBytes());
                    }, 150);
                }
                break;
            case StabilizerConstants.VG27312:
                nextHolidayInput = "";
                handleCommandDelays(StabilizerConstants.VG007261, "read:VG007");
                break;
            case StabilizerConstants.VG00511:
            case StabilizerConstants.VG00500:
                handleCommandDelays(StabilizerConstants.VG005, "read:VG005");
                break;
            case StabilizerConstants.VG26811:
                handleCommandDelays(StabilizerConstants.VG268, "read:VG268");
                break;
            case StabilizerConstants.VG27211:
                handleCommandDelays(StabilizerConstants.VG18000, "read:VG272");
                break;
            case StabilizerConstants.VG27411:
                handleCommandDelays(StabilizerConstants.VG274, "read:VG274");
                break;
            // Needs nextInput to be at least 19 characters and contain VG004. For a 22-character
            // input the parts are characters 0-18 plus '@', sent here as VG00411, and characters
            // 19-21, sent by the VG00411 reply.
            case StabilizerConstants.VG03011:
                if (data.contains("VG030:") && nextInput.contains("VG004")) {
                    String vg038 = nextInput.substring(0, 19).concat("@");
                    handler.postDelayed(() -> {
                        sendSetCommandToDevice(StabilizerConstants.VG00411, vg038.trim().getBytes());
                    }, 400);
                }
                break;
            // Sends the last three characters of nextInput after 200 ms and clears it inside the
            // delayed task, so nextInput still holds its value until then.
            case StabilizerConstants.VG00411:
                final String lastThreeChar = nextInput.substring(nextInput.length() - 3);
                handler.postDelayed(() -> {
                    nextInput = "";
                    sendSetCommandToDevice(StabilizerConstants.VG00412, lastThreeChar.trim().getBytes());
                }, 200);
                break;
            case StabilizerConstants.VG00412:
                vg771Buffer = new StringBuffer();
                break;
            case StabilizerConstants.VG00413:
                handler.postDelayed(() -> sendCommandToDevice(StabilizerConstants.VG771, "read:VG030".getBytes()), 1000);
                break;
            // Reply to a holiday-disable write: hides the card and restarts the chain for the
            // visible tab type.
            case StabilizerConstants.VG09201:
                if (mWarningContainer.getVisibility() == View.VISIBLE) {
                    mWarningContainer.setVisibility(View.INVISIBLE);
                }

                if (getSelFrag() instanceof StabilizerStatusFragment) {
                    handleCommandDelays(StabilizerConstants.VG256, "read:VG256");
                } else if (getSelFrag() instanceof PumpSettingsFragment) {
                    handleCommandDelays(StabilizerConstants.VG092111, "read:VG256");
                } else if (getSelFrag() instanceof PumpTrendsFragment) {
                    handleCommandDelays(StabilizerConstants.VG092222, "read:VG256");
                }
                break;
            // Second half of the mStatusReceiver split: the last three characters of statusInput
            // go out as VG00412 after 150 ms and statusInput is cleared.
            case StabilizerConstants.VG09501:
                final String lastThreeChar1 = statusInput.substring(statusInput.length() - 3);
                handler.postDelayed(() -> {
                    statusInput = "";
                    sendSetCommandToDevice(StabilizerConstants.VG00412, lastThreeChar1.trim().getBytes());
                }, 150);
                break;
            // A complete value of 29 characters is stored and marks the status tab for a data
            // push; any complete value then triggers initializeDataReading. A chunk that signals
            // more data instead queues a VG256 read.
            case StabilizerConstants.VG27309:
                vgh273Buffer.append(data);
                boolean isEHD273h = data.contains("@") || data.contains("?");
                String strh273 = vgh273Buffer.toString().replace("@", "").replace("?", "");
                if (!isEHD273h) {
                    if (removeColon(strh273).length() == 29) {
                        subscriberResponse.getVG029().setvG273(removeColon(strh273));
                        vgh273Buffer.delete(0, strh273.length());
                        controlRestart = true;
                    }
                    initializeDataReading(getSelFrag());
                } else {
                    new Handler().postDelayed(() -> {
                        handleCommandDelays(StabilizerConstants.VG256, "read:VG256");
                    }, 150);
                }
                break;
            case StabilizerConstants.VG092111:
                if (!loadPumpSettings) {
                    showLoadingProgress(6, getActivity().getString(R.string.info_wait), false);
                }
                if (data.contains("VG256")) {
                    subscriberResponse.getVG029().setVg256(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG192, "read:VG192");
                break;
            case StabilizerConstants.VG092222:
                if (!loadTrends) {
                    showLoadingProgress(7, getActivity().getString(R.string.info_wait), false);
                }
                if (data.contains("VG256")) {
                    subscriberResponse.getVG029().setVg256(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG1451, "read:VG045");
                break;
            case StabilizerConstants.VG268222:
                if (data.contains("VG268")) {
                    subscriberResponse.getVG029().setvG268(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG269, "read:VG269");
                break;
            case StabilizerConstants.VG094222:
                if (data.contains("VG094")) {
                    subscriberResponse.getVG029().setVG094(removeColon(data));
                }
                new Handler().postDelayed(() -> {
                    sendCommandToDevice(StabilizerConstants.VG273, "read:VG273".getBytes());
                }, 150);
                break;
            // Two VG1007 reads get queued, both after 90 ms; the first sets isWaiting, so
            // sendCommandToDevice drops the second.
            case StabilizerConstants.VG00711:
                handleCommandDelays(StabilizerConstants.VG1007, "read:VG007");
                onOffPower = true;
                // fall through
            case StabilizerConstants.VG007113:
            case StabilizerConstants.VG007114:
                hideDataLoadingProgress2();
                // fall through
            case StabilizerConstants.VG007112:
                handleCommandDelays(StabilizerConstants.VG1007, "read:VG007");
                break;
            case StabilizerConstants.VG014:
                if (data.contains("VG014")) {
                    subscriberResponse.getVG029().setVG014(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG0273, "read:VG273");
                break;
            case StabilizerConstants.VG015:
                if (data.contains("VG015")) {
                    subscriberResponse.getVG029().setVg105(removeColon(data));
                }
                handleCommandDelays(StabilizerConstants.VG9919991, "read:VG991");
                break;
            default:
                break;
        }
        // Every reply, even an ignored one, saves the whole data snapshot as JSON under
        // "subscriber_data" using commit. Outside schedule mode the idle watchdog is then started
        // if not already running.
        gson = new Gson();
        subscriberData = gson.toJson(subscriberResponse);
        getSharedPreferencesEditor().putString("subscriber_data", subscriberData).commit();
        if (TO_SCHEDULE) {
            if (syncTimer != null) {
                syncTimer.cancel();
            }
        } else
            disconnectBleTimer();
    }

    /**
     * Starts the read chain matching the visible tab, or the schedule list when no tab matches and
     * schedule mode is on.
     */
    private void identifyScreen() {
        if (getSelFrag() instanceof StabilizerStatusFragment) {
            handleCommandDelays(StabilizerConstants.VG256, "read:VG256");
        }
        else  if (getSelFrag() instanceof StabilizerSettingsFragment) {
            handleCommandDelays(StabilizerConstants.VG092111, "read:VG256");
        }
        else if (getSelFrag() instanceof StabilizerTrendsFragment) {
            handleCommandDelays(StabilizerConstants.VG092222, "read:VG256");
        }
        else if (TO_SCHEDULE) {
            removeHandler();
            new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG991, "read:VG030"), 150);
        }
    }

    /**
     * Dismisses the second progress overlay when it is showing; the VG00711 and related replies
     * call it.
     */
    public void hideDataLoadingProgress2(){
            if(progressHUD2 != null && progressHUD2.isShowing())
                progressHUD2.dismiss();
    }

    /**
     * Creates the second overlay once and reuses it afterwards, updating its label and cancelable
     * flag and showing it only if hidden.
     */
    public void showLoadingProgress2(String message,boolean cancelable){
        if(progressHUD2 == null){
        progressHUD2 = KProgressHUD.create(requireActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setDimAmount(0.5f);

            progressHUD2.setLabel(message);
            progressHUD2.setCancellable(cancelable);
            progressHUD2.show();
        }
        else {
            progressHUD2.setCancellable(cancelable);
            progressHUD2.setLabel(message);
            if (!progressHUD2.isShowing())
                progressHUD2.show();
        }
    }

    /**
     * Builds at most one watchdog. Integer.MAX_VALUE ms is about 24.8 days, so it ticks every 2 s
     * for the whole session; a tick with no reply for over 2.5 s, outside schedule mode, triggers
     * the disconnect alert. The 25-second GATT check is cancelled because data is now flowing.
     */
    private void disconnectBleTimer() {
        Log.i(TAG, "disconnectBleTimer " + (syncTimer != null));
        if (syncTimer != null) {
            return;
        }
        GattServiceWaitHandler.removeCallbacksAndMessages(null);
        syncTimer = new CountDownTimer(Integer.MAX_VALUE, 2000) {
            @Override
            public void onTick(long l) {
                Log.i(TAG, "CountDownTimer onTick " + (lastDataAvailableOn != -1) + "  " + ((System.currentTimeMillis() - lastDataAvailableOn) > 2500));
                if (lastDataAvailableOn != -1 && ((System.currentTimeMillis() - lastDataAvailableOn) > 2500)) {
                    if (!TO_SCHEDULE) {
                        onBluetoothDisconnected(0);
                    }
                }
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    @Override
    public void onPumpDoDiagnose() {

    }

    /**
     * Delays each read by 90 ms on handler, so removeHandler can still cancel it before it is
     * written.
     */
    private void handleCommandDelays(int commandType, String command) {
        handler.postDelayed(() -> sendCommandToDevice(commandType, command.trim().getBytes()), 90);
    }

    /**
     * Ends one round of a tab chain: alarms are checked, the Bluetooth welcome is spoken once, an
     * unconfigured remote (empty or "cust" VG991) sends the user to settings, and otherwise the
     * data is pushed to the tab when its restart flag allows and a new round is queued, so reading
     * repeats while the tab is open.
     */
    private void initializeDataReading(final Fragment selectedFragment) {
        handleErrorPopUpCode(subscriberResponse.getVG029().getVg256(), 0);

        if (!bluetoothSpeech) {
            if (!stabilizerModeSelection) {
                if (subscriberResponse == null || subscriberResponse.getVG029() == null || subscriberResponse.getVG029().getvG991() == null) {
                    showErrorAndExitToHome(false, getString(R.string.error_connecting_to_wifi));
                }
                initiateVoiceMessage();
                bluetoothSpeech = true;
            }
        }
        if (subscriberResponse.getVG029().getvG991().isEmpty() || subscriberResponse.getVG029().getvG991().equals("")) {
            hideDataLoadingProgress(TAG, 6);
            mAlertHelper.showAlert(getString(R.string.remote_not_configured), getString(R.string.ok), (dialog, which) -> {
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_stabilizer_settings, true);
            }, false);
        } else if (subscriberResponse.getVG029().getvG991().equals("cust")) {
            hideDataLoadingProgress(TAG, 7);
            mAlertHelper.showAlert(getString(R.string.remote_not_configured), getString(R.string.ok), (dialog, which) -> {
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_stabilizer_settings, true);
            }, false);
        } else {
            if (getSelFrag() instanceof StabilizerStatusFragment) {
                // The first round only reads; setting controlRestart after queuing the next read
                // makes every later round push the data to the status tab.
                if (controlRestart) {
                    handleErrorPopUpCode(subscriberResponse.getVG029().getVg256(), 1);
                    ((StabilizerStatusFragment) selectedFragment).handleSubscriberResponse();
                    ((StabilizerStatusFragment) selectedFragment).setData();
                    controlRestart = false;
                }
                hideDataLoadingProgress(TAG, 8);
                loadControlAndSchedule = true;

                if (!TO_SCHEDULE) {
                    new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG256, "read:VG256"), 150);
                } else {
                    new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG991, "read:VG030"), 150);

                }
                controlRestart = true;

            } else if (getSelFrag() instanceof StabilizerSettingsFragment) {
                hideDataLoadingProgress(TAG, 9);
                // Set by the VG004 reply, so the data is pushed only after a full settings round;
                // otherwise the round is restarted without pushing.
                if (settingsRestart) {
                    handleErrorPopUpCode(subscriberResponse.getVG029().getVg256(), 3);
                    ((StabilizerSettingsFragment) selectedFragment).getSettings();
                    hideDataLoadingProgress(TAG, 10);
                    settingsRestart = false;
                    loadPumpSettings = true;

                    if (!TO_SCHEDULE) {
                        new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG092111, "read:VG256"), 150);
                    } else {
                        new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG991, "read:VG030"), 150);
                    }
                } else {
                    if (settingsRestart) {
                        hideDataLoadingProgress(TAG, 11);
                    }
                    settingsRestart = false;
                    loadPumpSettings = true;
                    new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG092111, "read:VG256"), 100);
                }
            } else if (getSelFrag() instanceof StabilizerTrendsFragment) {
                // Set by the VG069 reply; a pushed round leaves the flag set and the next round
                // starts again from VG092222.
                if (trendsRestart) {
                    handleErrorPopUpCode(subscriberResponse.getVG029().getVg256(), 4);
                    if (getSelFrag() instanceof StabilizerTrendsFragment) {
                        ((StabilizerTrendsFragment) selectedFragment).clearLineChart();
                        ((StabilizerTrendsFragment) selectedFragment).getTrends();
                    }
                    hideDataLoadingProgress(TAG, 12);
                    loadTrends = true;
                    if (!TO_SCHEDULE) {
                        new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG092222, "read:VG256"), 150);
                    } else {
                        new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG092222, "read:VG256"), 150);
                    }
                    trendsRestart = true;
                } else {
                    if (!TO_SCHEDULE) {
                        trendsRestart = false;
                    }
                    loadTrends = true;
                    new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG092222, "read:VG256"), 150);
                }
            } else if (TO_SCHEDULE) {
                removeHandler();
                new Handler().postDelayed(() -> handleCommandDelays(StabilizerConstants.VG991, "read:VG030"), 150);
            } else if (getSelFrag() instanceof PumpSettingsFragment) {
                handleCommandDelays(StabilizerConstants.VG092111, "read:VG256");
            } else if (getSelFrag() instanceof PumpTrendsFragment) {
                handleCommandDelays(StabilizerConstants.VG092111, "read:VG256");
            } else if (getSelFrag() instanceof StabilizerTrendsFragment) {
                handleCommandDelays(StabilizerConstants.VG092222, "read:VG256");
            } else {
                hideDataLoadingProgress(TAG, 13);
            }
        }
    }

    /**
     * Accepts the five GATT actions handled by mGattUpdateReceiver.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    /**
     * Only the first result is checked: granted starts the scan, anything else leaves the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                requireActivity().onBackPressed();
            }
        }
    }

    /**
     * OK only dismisses the alert; the screen itself stays open.
     */
    private void showAlertAndExit(String msg) {
        mAlertHelper.showAlert(msg, getActivity().getString(R.string.ok), (dialog, which) -> dialog.dismiss(), false);
    }

    /**
     * Binds once; a second call while bound returns. On connection the service must initialize
     * before connecting to deviceAddress; a failed initialize or a lost service shows the
     * connection error.
     */
    private void startGattService() {
        if (mServiceConnection != null) {
            return;
        }
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName componentName, final IBinder service) {
                mBluetoothLeService = ((PumpBLService.LocalBinder) service).getService();
                if (!mBluetoothLeService.initialize()) {
                    hideDataLoadingProgress(TAG, 14);
                    Log.i(TAG, "Unabletofind 1");
                    writeLog(TAG, "startGattService onServiceConnected Showing '" + getActivity().getString(R.string.error_ble_connection) + "'", false);
                    showAlertAndExit(getActivity().getString(R.string.error_ble_connection));
                } else {
                    showLoadingProgress(8, getActivity().getString(R.string.info_wait), false);
                    mBluetoothLeService.connect(deviceAddress, true);
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                mBluetoothLeService = null;
                hideDataLoadingProgress(TAG, 15);
                writeLog(TAG, "startGattService onServiceDisconnected Showing '" + getActivity().getString(R.string.error_ble_connection) + "'", false);
                showAlertAndExit(getActivity().getString(R.string.error_ble_connection));
            }
        };
        Intent gattServiceIntent = new Intent(getActivity(), PumpBLService.class);
        requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Replaces the shared data with an empty SubscriberResponse holding a fresh VG029, creates
     * mHandler for the scan timeout, and fetches the adapter, which BluetoothManager returns as
     * null on hardware without Bluetooth.
     */
    private void setUpBluetooth() {
        subscriberResponse = new SubscriberResponse();
        final VG029 vg = new VG029();
        subscriberResponse.setVG029(vg);
        mHandler = new Handler();
        final BluetoothManager bluetoothManager = (BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        getSharedPreferencesEditor().putLong("preference_troubleshoot_interval", 5).commit();

    }

    /**
     * Any result other than an accepted Bluetooth-enable request, including unrelated request
     * codes, leaves the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            startScan();
        } else requireActivity().onBackPressed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Stops speech when the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelSpeech();
    }

    /**
     * Drops every pending send and task on handler, including ADD_SCHEDULE and schedule writes
     * posted there.
     */
    public void removeHandler() {
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Asks before updating. On update the message from OTAHelper is published, a progress dialog
     * appears, and a watchdog runs every 10 s from now; updatedOTA refreshes lastOTAUpdatedTime,
     * and 70 s without progress reports failure on the UI thread.
     */
    private void updateOTAversion(final String otaPubMessage) {
        mAlertHelper.showAlert(null, getString(R.string.want_to_update_ota), getString(R.string.update), getString(R.string.exit), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCommandThroughMQTT(otaPubMessage, 0);
                dialog.dismiss();
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("0% updated");
                progressDialog.setCancelable(false);
                progressDialog.show();
                lastOTAUpdatedTime = System.currentTimeMillis();
                otaTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if ((System.currentTimeMillis() - lastOTAUpdatedTime) > (70 * 1000)) {
                            if (isAdded()) {
                                progressDialog.dismiss();
                                getActivity().runOnUiThread(() -> {
                                    mAlertHelper.showAlert(null, "OTA update failed", getString(R.string.exit), (dialog, which) -> dialog.dismiss(), false);
                                });
                                otaTimerTask.cancel();
                                otaUpdateCheckerTimer.purge();
                            }
                        }
                    }
                };
                otaUpdateCheckerTimer.schedule(otaTimerTask, 0, 10000);
            }
        }, (dialog, which) -> {
            dialog.dismiss();
        }, false);
    }

    /**
     * Checks whether a newer firmware than versionNo exists for this model; if so OTAHelper calls
     * updateOTAversion with the message to publish.
     */
    private void checkOTAversion(String versionNo) {
        new OTAHelper(getContext(), versionNo, "STABILIZER", modelCode, this::updateOTAversion).checkOTAVersion();
    }

    /**
     * Status codes -5 to -1 are failures and 1 is success; any other value is shown as a
     * percentage, for example 40 becomes "40% updated". On success, after OK, the session is
     * detached, and 25 s later a one-shot timer waits 1 s more before opening a new MQTT session.
     */
    public void updatedOTA(int otaStatus) {
        lastOTAUpdatedTime = System.currentTimeMillis();
        String error = "";

        switch (otaStatus) {
            case -5:
                error = "OTA update failed due to " + "Boot partition set failed";
                break;
            case -4:
                error = "OTA update failed due to " + "OTA_END failed";
                break;
            case -3:
                error = "OTA update failed due to " + "OTAU Start to fail";
                break;
            case -2:
                error = "OTA update failed due to " + "OTAU data write failure";
                break;
            case -1:
                error = "OTA update failed due to " + "OTAU data read failure";
                break;
            case 1:
                error = "Updated successfully";
                break;
        }

        if (!error.isEmpty()) {
            progressDialog.dismiss();
            otaUpdateCheckerTimer.cancel();
            mAlertHelper.showAlert(null, error, getActivity().getString(R.string.exit), (dialog, which) -> {
                if (otaStatus == 1) {
                    dialog.dismiss();
                    showLoadingProgress(getActivity().getString(R.string.restarting), false);
                    mqttHelper.setMQTTCallback(null);
                    new Handler().postDelayed(() -> {
                        publishTimer = new Timer();
                        publishTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mqttHelper = new MQTTHelper(getContext(), snNo, modelCode, "STBR", android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "start".getBytes()), android.util.Base64.DEFAULT));
                                mqttHelper.setMQTTCallback(StabilizerHomeFragment.this);
                            }
                        }, 1000);
                    }, 25000);
                } else {
                    dialog.dismiss();
                }
            }, false);
        } else {
            progressDialog.setMessage(otaStatus + "% updated");
        }
    }

    /**
     * Returns the position of the highest set bit among the low 16 bits, counted from the top. OR
     * with 0x10000 forces 17 binary digits, so dropping the first leaves exactly 16. For "512":
     * 0x10200 gives "0000001000000000", index 6. Zero gives -1; a non-number is caught and gives
     * 0.
     */
    private int getAlarmDataCode(final String alarmData) {
        int alarmCode = 0;
        try {
            int intValue = Integer.parseInt(alarmData);
            String binaryToString = Integer.toBinaryString(intValue | 0x10000);
            alarmCode = binaryToString.substring(1).indexOf('1');
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alarmCode;
    }

    /**
     * Turns VG256 into alarmData; indexes outside the known list become -1. hideFanAc is set from
     * the raw index, enableOperation allows filter (2), energy (3) or no alarm. With currentTime
     * set after a Wi-Fi action, only data whose VG008 time is later reaches mAlarmHandler, so a
     * just-cleared alarm is not shown again from older data.
     */
    public void handleErrorPopUpCode(final String vg256, int from) {
        alarmData = getAlarmDataCode(vg256);

        List<Integer> listOfAlarms = new ArrayList<>();

        listOfAlarms.add(15);
        listOfAlarms.add(5);
        listOfAlarms.add(6);
        listOfAlarms.add(7);
        listOfAlarms.add(8);
        listOfAlarms.add(9);
        listOfAlarms.add(10);
        listOfAlarms.add(4);
        listOfAlarms.add(3);
        listOfAlarms.add(2);

        hideFanAc = alarmData == 3;

        if(!listOfAlarms.contains(alarmData)) {
            alarmData = -1;
        }

        enableOperation = (alarmData == 2 || alarmData == 3 || alarmData == -1);

        if (alarmData == -1) {
            speakText = false;
            if (mWarningContainer.getVisibility() == View.VISIBLE) {
                mWarningContainer.setVisibility(View.INVISIBLE);
            }
            return;
        }

        lastAlarmError = -2;

        if (currentTime != null) {
            if (DateConversion.getConvertedDate(subscriberResponse.getVG029().getVG008()).after(currentTime)) {
                mAlarmHandler.handleAlarmData(alarmData, mProduct, 2);
            }
        } else mAlarmHandler.handleAlarmData(alarmData, mProduct, 2);
    }

    /**
     * Shows a RESET action on the card. In Wi-Fi mode VG192 is published with the current value or
     * a default; in Bluetooth mode it is split, e.g. the 21-character "VG192:999001000000000"
     * gives 19 characters plus '@' now and a 2-character tail via the VG19211 reply.
     */
    private void resetEnergyLimit() {
        mAlertWarningDesc.setVisibility(View.VISIBLE);
        mAlertWarningDesc.setText(getString(R.string.reset_caps));
        mAlertWarningDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                    currentTime = Calendar.getInstance().getTime();
                    if (subscriberResponse.getVG029().getVg192()==null){
                        sendCommandThroughMQTT("VG192:" + "999001000000000", 0);
                    }
                    else {
                        sendCommandThroughMQTT("VG192:" + subscriberResponse.getVG029().getVg192(), 0);
                    }
                } else {
                    String vg192 = "VG192:" + StabilizerHomeFragment.subscriberResponse.getVG029().getVg192();
                    currentTime = null;
                    WRITE_FLAG = true;
                    showLoadingProgress(10, requireActivity().getString(R.string.info_wait), false);
                    final String vg192f = vg192.substring(0, 19) + "@";
                    nextvg192 = vg192.substring(19);
                    sendSetCommandToDevice(StabilizerConstants.VG19211, vg192f.trim().getBytes());
                }
                isEnergy = true;
                if (mWarningContainer.getVisibility() == View.VISIBLE) {
                    mWarningContainer.setVisibility(View.INVISIBLE);
                    lastAlarmError = -1;
                }
            }
        });

    }


    /**
     * Called by mAlarmHandler with the message to show. Energy limit (3) gets the reset action; in
     * Wi-Fi mode a reset just sent hides the card instead. Filter clean (2) opens
     * FilterCleanActivity. The -3 and -1 values let the same code be shown again later, and the
     * alarm is spoken once until speakText is cleared.
     */
    @Override
    public void onPumpFaultDetected(Product product, int alarmCode, String alarmMsg, String alarmAc) {
        if (!isAdded())
            return;
        if (lastAlarmError == alarmCode) {
            return;
        }
        lastAlarmError = alarmCode;
        mAlertWarningDesc.setVisibility(View.GONE);
        mWarningContainer.setVisibility(View.VISIBLE);
        mAlertWarning.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getActivity()));
        mAlertWarning.setText(alarmMsg);
        alertWarningDescNew.setText(alarmAc);
        if (alarmData == 3) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                if(!isEnergy) {
                    resetEnergyLimit();
                }
                else{
                    mWarningContainer.setVisibility(View.GONE);
                    isEnergy = false;
                }
                lastAlarmError = -3;
            } else {
                resetEnergyLimit();
                lastAlarmError = -3;
            }
            alarmCode = -1;
        } else if (alarmData == 2) {
            mAlertWarningDesc.setVisibility(View.VISIBLE);
            mAlertWarningDesc.setOnClickListener(view -> {
                Intent intent = new Intent(getActivity(), FilterCleanActivity.class);
                startActivity(intent);
            });
        } else {
            mWarningContainer.setVisibility(View.VISIBLE);
            lastAlarmError =  -1;
        }

        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        mWarningContainer.findViewById(R.id.warningIcon).startAnimation(shake);

        // Energy-limit handling set alarmCode to -1 above, so that alarm is also spoken; a code of
        // 0 is not spoken and clears speakText.
        if (alarmCode != 0) {
            if (!speakText) {
                speakText = true;
                vibrateTheDevice();
                initTextToSpeech();
                speakText(alarmMsg);
            }
        } else {
            speakText = false;
            getSharedPreferencesEditor().putInt("error_code", alarmCode);
        }
    }

    /**
     * Hides the card and resets lastAlarmError, so the next alarm is shown even if it repeats the
     * previous code.
     */
    @Override
    public void onPumpFaultCleared(Product product) {
        if (!isAdded())
            return;
        lastAlarmError = -2;
        if (mWarningContainer.getVisibility() == View.VISIBLE) {
            mWarningContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Shows 1 to 4 signal bars; any other value shows the empty icon.
     */
    private void changeWifiStatus(final int wifiStatus) {
        switch (wifiStatus) {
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
     * Clears holiday mode over MQTT by publishing VG273:0 then VG092:0.
     */
    private void disableHolidayMode() {
        sendCommandThroughMQTT("VG273:0", 0);
        sendCommandThroughMQTT("VG092:0", 0);
    }

    /**
     * OK clears holiday mode (VG273:0 then VG092:0) and cancel sends only VG092:0. In Bluetooth
     * mode the first write sets isWaiting, so the second is parked and sent when the first reply
     * arrives.
     */
    private void holidayModeError() {
        mAlertWarningDesc.setVisibility(View.VISIBLE);
        mAlertWarningDesc.setOnClickListener(view -> mAlertHelper.showAlert(null, getActivity().getString(R.string.disable_holiday), getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                currentTime = Calendar.getInstance().getTime();
                disableHolidayMode();
            } else {
                currentTime = null;
                WRITE_FLAG = true;
                sendSetCommandToDevice(StabilizerConstants.VG09201, "VG273:0".getBytes());
                sendSetCommandToDevice(StabilizerConstants.VG09201, "VG092:0".getBytes());
            }
            if (mWarningContainer.getVisibility() == View.VISIBLE) {
                mWarningContainer.setVisibility(View.INVISIBLE);
            }
        }, (dialog, which) -> {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                currentTime = Calendar.getInstance().getTime();
                callPublish("VG092:0", 0, 0);
            } else {
                currentTime = null;
                sendSetCommandToDevice(StabilizerConstants.VG09201, "VG092:0".getBytes());
            }
            if (mWarningContainer.getVisibility() == View.VISIBLE) {
                mWarningContainer.setVisibility(View.INVISIBLE);
            }
        }, false));
    }

    /**
     * Shows the lit Bluetooth icon while BLUETOOTH_CONNECTION is true, the off icon otherwise.
     */
    public void glowBlIcon() {
        if (BLUETOOTH_CONNECTION) {
            connectionMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bluetooth_glow));
        } else connectionMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bluetooth_off));
    }

    /**
     * Maps Wi-Fi RSSI in dBm to bars: -40 and up gives 4, -60 gives 3, -80 gives 2, anything
     * weaker gives 1. For example -70 falls in the third test and gives 2 bars.
     */
    private void handleWifiStrength(int rssi) {
        if (rssi >= -40) {
            changeWifiStatus(4);
        } else if (rssi >= -60) {
            changeWifiStatus(3);
        } else if (rssi >= -80) {
            changeWifiStatus(2);
        } else if (rssi > -89) {
            changeWifiStatus(1);
        } else if (rssi <= -89) {
            changeWifiStatus(1);
        }
    }

    /**
     * 0 disables the connection icon and 1 enables it; other values leave it unchanged.
     */
    public void handleConnectionMode(int modeChanged) {
        if (modeChanged == 0) {
            connectionMode.setEnabled(false);
            connectionMode.setClickable(false);
        } else if (modeChanged == 1) {
            connectionMode.setEnabled(true);
            connectionMode.setClickable(true);
        }
    }

    /**
     * Plain "shutdown" messages show the error on the sixth in a row, "online" messages on the
     * 126th. Anything else is Base64-decoded and decrypted: a VG990 payload is OTA progress, a
     * JSON object replaces subscriberResponse, is saved, checked for alarms and pushed to the
     * visible tab.
     */
    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        writeLog(TAG, "onMQTTMessageArrived0", false);
        if (message.toString().equals("shutdown")) {
            shutdownCount++;
            if (shutdownCount > 5) {
                hideDataLoadingProgress(TAG, 16);
                changeWifiStatus(0);
                showErrorInitially();
                shutdownCount = 0;
            }
        } else if (message.toString().equals("online")) {
            ++shutdownCount;
            if (shutdownCount > 125) {
                hideDataLoadingProgress(TAG, 17);
                changeWifiStatus(0);
                showErrorInitially();
                shutdownCount = 0;
            }
        } else {
            shutdownCount = 0;
            String decryptedData = Crypto.decrypt(PumpConstants.KEY1, PumpConstants.KEY2, org.apache.commons.codec.binary.Base64.decodeBase64(message.toString().getBytes()));
            Log.i(TAG, "onMQTTMessageArrived " + decryptedData);
            writeLog(TAG, "onMQTTMessageArrived1 responseString:" + decryptedData, false);
            if (decryptedData != null && decryptedData.contains("VG990:")) {
                // Takes the text after the first "VG990:"; a status that is not a number is only
                // logged.
                final String split = decryptedData.trim().split("VG990:")[1];
                String otaStatus = removeColon(split);
                try {
                    status = Integer.parseInt(otaStatus.trim());
                    updatedOTA(status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideDataLoadingProgress();

            } else if (decryptedData != null && decryptedData.startsWith("{")) {
                gson = new Gson();
                subscriberResponse = gson.fromJson(decryptedData, SubscriberResponse.class);
                subscriberData = gson.toJson(subscriberResponse);
                getSharedPreferencesEditor().putString("subscriber_data", subscriberData).commit();
                getModel();
                handleErrorPopUpCode(subscriberResponse.getVG029().getVg256(), 5);

                completeSubscription();
                // VG011 is parsed as an integer RSSI for the Wi-Fi bars; the VG268 value is saved
                // as the tank capacity preference.
                handleWifiStrength(Integer.parseInt(subscriberResponse.getVG029().getVG011()));
                mEditor.putString(PumpConstants.TANK_CAPACITY, subscriberResponse.getVG029().getvG268()).commit();
                if (subscriberResponse.getVG029().getvG991().isEmpty() || subscriberResponse.getVG029().getvG991().equals("")) {
                    hideDataLoadingProgress(TAG, 18);
                    mAlertHelper.showAlert(getString(R.string.remote_not_configured), getString(R.string.ok), (dialog, which) -> {
                        ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_stabilizer_settings, true);
                    }, false);
                } else if (subscriberResponse.getVG029().getvG991().equals("cust")) {
                    hideDataLoadingProgress(TAG, 19);
                    mAlertHelper.showAlert(getString(R.string.remote_not_configured), getString(R.string.ok), (dialog, which) -> {
                        ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_stabilizer_settings, true);
                    }, false);

                } else {
                    shutdownCount = 0;
                    handleWiFiDataUpdateInBg();
                    hideDataLoadingProgress(TAG, 20);
                }
                // The firmware check runs once per fragment instance, on the first JSON message.
                if (!isOTAChecked) {
                    isOTAChecked = true;
                    showLoadingProgress(11, getActivity().getString(R.string.info_wait),false);
                    checkOTAversion(subscriberResponse.getVG029().getVG012());
                }
            }
        }
    }


    /**
     * Error code 2 is ignored, and every code is ignored unless the app is in Wi-Fi mode. Code 4
     * shows the stabilizer-connection alert with a Wi-Fi settings option; other codes show the
     * server-connection error.
     */
    @Override
    public void onMQTTFailure(Throwable throwable, int errorCode) {
        writeLog(TAG, "onMQTTFailure errorCode:" + errorCode, false);
        Log.i(TAG, "onMQTTFailure");
        if (!isAdded()) {
            return;
        }
        hideDataLoadingProgress(TAG, 21);
        if (errorCode != 2) {
            if (!PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                return;
            }
            if (errorCode == 2) {
                showErrorAndExitToHome(false, getString(R.string.error_connection));
            } else if (errorCode == 4) {
                showErrorAndExitToHome(true, getString(R.string.error_stabilizer_connection));
            } else {
                showErrorAndExitToHome(false, getString(R.string.error_server_connection));
            }
        }
    }

    /**
     * Dismisses any dialog open on the current tab first, then shows msg; with isAuthorization the
     * second button leaves and opens Internet settings for the stabilizer.
     */
    private void showErrorAndExitToHome(boolean isAuthorization, String msg) {
        Fragment fragment = getSelFrag();
        if (fragment != null && fragment instanceof BaseFragment) {
            if (((BaseFragment) fragment).alertDialog != null && ((BaseFragment) fragment).alertDialog.isShowing()) {
                ((BaseFragment) fragment).alertDialog.dismiss();
            }
        }

        if (!isAdded() && getActivity() == null) {
            return;
        }

        if (isAuthorization) {
            mAlertHelper.showAlert(null, msg, getString(R.string.ok), getString(R.string.wifi_settings), (dialog, which) -> {
                dialog.dismiss();
                requireActivity().onBackPressed();
            }, (dialog, which) -> {
                requireActivity().onBackPressed();
                Intent intent = new Intent(getActivity(), InternetSettingsActivity.class);
                intent.putExtra("product_config_code", "STABILIZER");
                startActivity(intent);
            }, false);
        } else {
            mAlertHelper.showAlert(msg, getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                requireActivity().onBackPressed();
            }, false);
        }
    }

    /**
     * Shows the connecting progress and, outside Bluetooth mode, re-attaches this fragment as
     * callback and publishes an encrypted "start" again; a failure shows the communication error
     * and leaves the screen.
     */
    @Override
    public void onMQTTReconnecting() {
        writeLog(TAG, "onMQTTReconnecting", false);
        if (!isAdded()) {
            return;
        }
        showLoadingProgress(12, getString(R.string.info_connecting), false);
        if (mqttHelper == null) {
            return;
        }
        if (!PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            try {
                mqttHelper.setMQTTCallback(null);
                mqttHelper.setMQTTCallback(this);
                mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "start".getBytes()), android.util.Base64.DEFAULT), "STBR");
            } catch (Exception e) {
                hideDataLoadingProgress(TAG, 22);
                mAlertHelper.showAlert(getActivity().getString(R.string.error_unable_to_communicate), getActivity().getString(R.string.exit), (dialog, which) -> {
                    dialog.dismiss();
                    requireActivity().onBackPressed();
                }, false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers leaving the screen or leaving and opening Internet settings for the stabilizer.
     */
    private void showErrorInitially() {
        mAlertHelper.showAlert(null, getActivity().getString(R.string.error_stabilizer_connection), getActivity().getString(R.string.ok), getActivity().getString(R.string.wifi_settings), (dialog, which) -> {
            dialog.dismiss();
            requireActivity().onBackPressed();
        }, (dialog, which) -> {
            requireActivity().onBackPressed();
            Intent intent = new Intent(getActivity(), InternetSettingsActivity.class);
            intent.putExtra("product_config_code", "STABILIZER");
            startActivity(intent);
        }, false);
    }

    /**
     * Owner means a stored stabilizer whose shared flag is missing or "N"; only owners request
     * geofence status.
     */
    private boolean isOwner() {
        return mStabilizer != null && (mStabilizer.isShared() == null || mStabilizer.isShared().equals("N"));
    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }
}
