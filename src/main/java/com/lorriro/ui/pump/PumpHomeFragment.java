/*
 * Shows the pump's status, settings and trends tabs and keeps one shared VG029 snapshot of pump
 * values, filled over BLE or over MQTT depending on the mode the user picks in a
 * ModeSelectionDialog. In BLE mode a scan finds the stored address, a bound PumpBLService
 * connects, and the GATT receiver passes each reply to handleOnDataAvailable, which switches on
 * the id of the last command to store the value and send the next read in a chain. In Wi-Fi mode a
 * token and key pair are fetched over HTTP, messages are encrypted with those keys, and a
 * decrypted JSON message replaces the snapshot. After an update the snapshot is saved as JSON in
 * shared preferences and pushed to the selected tab. Alarm codes go through AlarmHandler into a
 * draggable warning card and text to speech.
 */
package com.lorriro.ui.pump;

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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.adaptor.TabViewPagerAdapter;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.inverter.ModeSelectionDialog;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.AlarmHandler;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.AccessToken;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.util.OTAHelper;
import com.lorriro.util.Util;
import com.lorriro.view.FontCache;
import com.lorriro.view.TabLayout;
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
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Hosts the pump status, settings and trends tabs and talks to the pump
 * either over BLE or over MQTT.
 */
public class PumpHomeFragment extends BaseFragment implements AlarmHandler.AlarmListener, MQTTHelper.MQTTListener {
    private static final String ADDRESS = "ADDRESS";
    private TabLayout mTabLayout;
    private int mCurrentSelectedScreen;
    private int mNextSelectedScreen;
    private TabViewPagerAdapter adapter;
    private final int LOCATION_REQUEST_CODE = 100;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    /**
     * Scan timeout in milliseconds: if no matching device is found within 10 seconds,
     * scanBluetoothDevice stops the scan and either broadcasts PUMP_DISCONNECTED or offers retry
     * and exit.
     */
    private static final long SCAN_PERIOD = 10000L;
    private String deviceAddress;
    private PumpBLService mBluetoothLeService;
    private ServiceConnection mServiceConnection;
    private final Bundle mProductInfo = new Bundle();
    /**
     * Each multi-part BLE value has its own buffer. A reply containing '@' or '?' is appended and
     * more is awaited; the first reply without either marker completes the value, which is stored
     * with the markers removed and the buffer emptied.
     */
    private final StringBuffer vg269Buffer = new StringBuffer();
    private final StringBuffer vg004PollBuffer = new StringBuffer();
    private final StringBuffer vg030PollBuffer = new StringBuffer();
    private final StringBuffer vg273PollBuffer = new StringBuffer();
    private final StringBuffer vg030ResponseBuffer = new StringBuffer();
    private final StringBuffer vg004ResponseBuffer = new StringBuffer();
    /**
     * Reassigned rather than cleared once VG136 is complete, so the next read starts from an empty
     * buffer.
     */
    private StringBuffer vg136Buffer = new StringBuffer();
    private final StringBuffer vg270Buffer = new StringBuffer();
    /**
     * Carries the delayed sends from handleCommandDelays and most receivers; removeHandler clears
     * every callback queued on it, which cancels a pending chain step. Sends posted on a new
     * Handler() are not affected by that.
     */
    private final Handler handler = new Handler();
    /**
     * Id of the last command written over BLE; handleOnDataAvailable switches on it to decide what
     * the next reply answers and which read to send next.
     */
    private int lastSendCommand;
    /**
     * Set when a write arrives while a reply is still awaited; the next reply then sends
     * pendingSetCommand instead of continuing the read chain.
     */
    private boolean isSetCommandPending = false;
    private boolean isWaiting = false;
    private boolean clearWarningAfterHoliday = false;
    /**
     * Only one pending write is kept: a second sendSetCommandToDevice call before the next reply
     * overwrites these two fields.
     */
    private int pendingSetCommandId;
    private byte[] pendingSetCommand;
    private BroadcastReceiver mGattUpdateReceiver;
    /**
     * Time of the last BLE reply, -1 until the first one. The sync timer treats a gap of more than
     * one second as a lost connection.
     */
    private long lastDataAvailableOn = -1L;
    private BluetoothAdapter.LeScanCallback mBluetoothScanCallBack;
    /**
     * Static so child screens can hand over write payloads. Cases 1631 and 1632 send the first 19
     * characters of nextInput plus '@', then its last three characters, and clear it.
     */
    public static String nextInput = "";
    public static String nextHolidayInput = "";
    public static String statusInput = "";
    /**
     * These static flags outlive the fragment; onDestroy and the disconnect paths reset
     * BLUETOOTH_CONNECTION and WRITE_SN_TO_PUMP, so a new instance does not inherit a live
     * connection state.
     */
    public static boolean WRITE_FLAG;
    public static boolean TO_SCHEDULE;
    public static boolean BLUETOOTH_CONNECTION;
    public static boolean isUpdate;
    /**
     * Final and shared by every OTA update in this fragment; onDestroy and updatedOTA cancel it,
     * and a cancelled java.util.Timer rejects later schedule calls with IllegalStateException.
     */
    private final Timer otaUpdateCheckerTimer = new Timer();
    private TimerTask otaTimerTask;
    private boolean isOTAChecked;
    private long lastOTAUpdatedTime;
    private ProgressDialog progressDialog = null;
    private final boolean updateDialog = false;
    private final StringBuffer vg273HolidayBuffer = new StringBuffer();
    private final List<String> tsList = new ArrayList<>();
    private final int interval = 1000 * 15;
    /**
     * Created once by disconnectBleTimer after the first processed reply, cancelled and nulled on
     * disconnect, and cancelled without nulling when switching to Wi-Fi or scheduling.
     */
    private CountDownTimer syncTimer;
    /**
     * True once the pump has answered the serial-number write; later connections then skip that
     * write and start with a VG003 read (id 1601).
     */
    public static boolean WRITE_SN_TO_PUMP;
    private String currentDate;
    private String sConvertedDate;
    public AppCompatImageView connectionMode;
    public ViewPager bindingPager;
    private View view;
    private boolean active;
    private AlarmHandler mAlarmHandler;
    private int status;
    /**
     * True only for newInstance(String); the fragment then scans for the given address and skips
     * loading the stored pump and product.
     */
    private boolean skipConnection = false;
    /**
     * Each becomes true after the first full read pass of its tab and stops the per-pass progress
     * dialog; mode changes and disconnects reset them to false.
     */
    private boolean loadControlAndSchedule = false;
    private boolean loadPumpSettings = false;
    private boolean loadTrends = false;
    private String strippedData;
    public String name = "";
    public String modelName = "";
    public String sn = "";
    public String macId = "";
    /**
     * Set when a tab's read chain has completed, so initializeDataReading knows the snapshot is
     * ready to push to that tab.
     */
    public boolean controlRestart = false;
    public boolean trendsRestart = false;
    public Intent destroyService = null;
    public Date currentTime = null;
    public boolean settingsRestart = false;
    private StringBuffer vg030ScheduleBuffer = new StringBuffer();
    private StringBuffer vg004ScheduleBuffer = new StringBuffer();
    private StringBuffer vg030RefreshBuffer = new StringBuffer();
    private StringBuffer vg004RefreshBuffer = new StringBuffer();
    private final StringBuffer vg004SpareBuffer = new StringBuffer();
    private StringBuffer vg004SettingsBuffer = new StringBuffer();
    private boolean bluetoothSpeech = false;
    /**
     * Values last pushed to the trends tab; a change in any of them clears the old graph data.
     * onDestroy resets them together with loadGraph.
     */
    private String lastVg270 = null, lastVg197 = null, lastVg269 = null, lastVg268 = null, lastVg039 = null;
    private boolean loadGraph = false;

    /**
     * Tints the selected tab's icon with the primary colour and the unselected ones white, and
     * moves the pager to the tapped tab.
     */
    final com.google.android.material.tabs.TabLayout.OnTabSelectedListener mOnTabSelectedListener = new com.google.android.material.tabs.TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(com.google.android.material.tabs.TabLayout.Tab tab) {
            if (tab.getIcon() != null) {
                tab.getIcon().setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
            bindingPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(com.google.android.material.tabs.TabLayout.Tab tab) {
            if (tab.getIcon() != null) {
                tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }

        @Override
        public void onTabReselected(com.google.android.material.tabs.TabLayout.Tab tab) {
            //Ignore
        }
    };

    /**
     * Creates the fragment for the stored pump; skipConnection stays false, so onActivityCreated
     * loads the pump and product.
     */
    public static PumpHomeFragment newInstance() {
        Bundle args = new Bundle();
        PumpHomeFragment fragment = new PumpHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the fragment for a device found by address; skipConnection is set directly on the
     * instance, so it is not restored from the arguments if the fragment is recreated.
     */
    public static PumpHomeFragment newInstance(String deviceAddress) {
        Bundle args = new Bundle();
        args.putString(ADDRESS, deviceAddress);
        PumpHomeFragment fragment = new PumpHomeFragment();
        fragment.skipConnection = true;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sends a read over BLE only when no reply is awaited and no write is pending; otherwise the
     * command is dropped, not queued. Nothing is sent before the service is bound.
     */
    public void sendCommandToDevice(int commandId, byte[] command) {
        if (mBluetoothLeService != null) {
            if (!isWaiting && !isSetCommandPending) {
                isWaiting = true;
                lastSendCommand = commandId;
                mBluetoothLeService.writeRXCharacteristic(command);
            }
        }
    }

    /**
     * Writes a value over BLE. removeHandler first drops queued chain steps on handler so a read
     * cannot slip ahead; if a reply is still awaited, the write is kept as pending and sent from
     * handleOnDataAvailable when the next reply arrives.
     */
    public void sendSetCommandToDevice(final int commandId, final byte[] command) {
        removeHandler();
        if (mBluetoothLeService != null) {
            pendingSetCommandId = commandId;
            pendingSetCommand = command;
            if (!isWaiting) {
                isWaiting = true;
                lastSendCommand = commandId;
                mBluetoothLeService.writeRXCharacteristic(command);
            } else {
                isSetCommandPending = true;
            }
        }
    }

    /**
     * Waits 90 ms, then sends the trimmed command through sendCommandToDevice, so the isWaiting
     * gate still applies when the callback runs.
     */
    private void handleCommandDelays(int commandId, String command) {
        handler.postDelayed(() -> sendCommandToDevice(commandId, command.trim().getBytes()), 90);
    }

    /**
     * Hides the activity's assistant view while the pump screen is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
        return inflater.inflate(R.layout.fragment_pump_home, container, false);
    }

    /**
     * Registers the five schedule receivers as not exported; onDestroy unregisters the same five.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.registerReceiver(getActivity(), mNotificationReceiver, new IntentFilter("ADD_SCHEDULE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mScheduleListReceiver, new IntentFilter("SCHEDULE_LIST"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mDeleteScheduleReceiver, new IntentFilter("DELETE_SCHEDULE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mStatusReceiver, new IntentFilter("SCHEDULE_STATUS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), mConnectReceiver, new IntentFilter("SCHEDULE_CONNECT"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The init calls run before the mPump check below because that check relies on initPump having
     * set mPump.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initSharedPreference();
        initHelpers();
        initProductActions();
        initActions();
        initPumpActions();
        initTextToSpeech();
        // A fragment created for a bare address skips loading the stored pump and product.
        if (!skipConnection) {
            initPump();
            initProduct();
        }
        // With no stored pump the tabs are not built; the preferences are set to the pump product
        // code with no serial, and the drawer switches to the pump-connect menu.
        if (mPump == null && !skipConnection) {
            getSharedPreferencesEditor().putString("selectedProductCode", "PMP").apply();
            getSharedPreferencesEditor().putString("selectedProductSN", "NONE").apply();
            ((MainActivity) requireActivity()).updateMenu(R.menu.menu_pump_drawer_skip);
            ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_pump_connect, false);
        } else {
            // initComponents must run first: it creates the snapshot and the views, including
            // mTabLayout, that the tab setup uses.
            initComponents(getView());
            setupTabIconsAndListeners();
            initWaterPump();
        }
    }

    /**
     * The status tab starts selected, so only its icon gets the primary tint; the indicator is
     * made transparent because the tint marks the selection.
     */
    private void setupTabIconsAndListeners() {
        Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));
        Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));
        Objects.requireNonNull(mTabLayout.getTabAt(2)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_power_trends, null));
        int tabIconColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
        Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(0)).getIcon()).setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
        mTabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
        for (int i = 1; i < 3; i++) {
            Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(i)).getIcon()).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
        mTabLayout.changeTabsFont();
    }

    /**
     * Fills mProductInfo and the public name fields that the child tabs show, then either scans
     * for the given address directly or asks the user to choose BLE or Wi-Fi.
     */
    private void initWaterPump() {
        if (skipConnection) {
            deviceAddress = requireArguments().getString(ADDRESS);
            mProductInfo.putString("mac_id", deviceAddress);
            mProductInfo.putString("name", getActivity().getString(R.string.unknown));
            mProductInfo.putString("model_name", getActivity().getString(R.string.unknown));
            mProductInfo.putString("serial_number", getActivity().getString(R.string.unknown));
            mProductInfo.putString("product_image", mPump.getProductUrl());
            macId = deviceAddress;
            name = getActivity().getString(R.string.unknown);
            modelName = getActivity().getString(R.string.unknown);
            sn = getActivity().getString(R.string.unknown);
            startScan();
        } else {
            // A stored pump without a MAC address cannot be reached over BLE, so the user is sent
            // to the pump settings page instead.
            if (!TextUtils.isEmpty(mPump.getMacAddress())) {
                deviceAddress = mPump.getMacAddress();
                mProductInfo.putString("serial_number", mPump.getSerialNumber());
                mProductInfo.putString("mac_id", deviceAddress);
                mProductInfo.putString("name", mPump.getName());
                mProductInfo.putString("product_image", mPump.getProductUrl());
                macId = deviceAddress;
                sn = mPump.getSerialNumber();
                name = mPump.getName();
                if (mProduct != null) {
                    mProductInfo.putString("model_name", mProduct.getModelName());
                    modelName = mProduct.getModelName();
                }
                mProductInfo.putString("serial_number", mPump.getSerialNumber());
                mProductInfo.putString("mac_id", deviceAddress);
                sn = mPump.getSerialNumber();
                macId = deviceAddress;
                ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
                // Passing false makes cancelling the dialog leave the screen, since no connection
                // exists yet.
                showPumpModeSelection(false);
                ((MainActivity) requireActivity()).getToolbarTitleView().setText(mProductInfo.getString("name"));
            } else {
                redirectToConfiguration(getActivity().getString(R.string.error_ups_reset));
            }
        }
    }

    /**
     * Also dismissed in onDestroy if still showing, so the dialog does not outlive the fragment.
     */
    private ModeSelectionDialog modeSelectionDialog;
    private boolean pumpModeSelection;

    /**
     * cancelStatus is true when the dialog is opened from the connection icon while connected; it
     * is stored in pumpModeSelection, which then suppresses the welcome speech in both modes.
     */
    public void showPumpModeSelection(boolean cancelStatus) {
        ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);
        pumpModeSelection = cancelStatus;
        modeSelectionDialog = new ModeSelectionDialog(getActivity());
        modeSelectionDialog.setCancelable(false);
        modeSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modeSelectionDialog.setOnSelectListener(new ModeSelectionDialog.OnSelectListener() {
            @Override
            public void onSelectBluetooth() {
                macId = deviceAddress;
                connectionMode.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_bluetooth_off));
                modeSelectionDialog.dismiss();
                PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
                PumpPref.getInstance(getActivity()).setPumpInBleMode(true);
                // Without a live BLE link, stopService(1) ends any MQTT session and starts a scan.
                // With a link, the load and restart flags are reset so every tab does a full read
                // pass again.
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
                        // The 150 ms delay lets the mode flags settle. The first command either
                        // writes the serial number (id 1620) or, if that was done already, reads
                        // VG003 (id 1601); both replies lead to identifyScreen.
                        handler.postDelayed(() -> {
                            if (!WRITE_SN_TO_PUMP) {
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                                sendSetCommandToDevice(1620, ("SN:" + getSharedPreferences().getString("selectedProductSN", "")).trim().getBytes());
                            } else {
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                                sendCommandToDevice(1601, "read:VG003".getBytes());
                            }
                        }, 150);
                    }
                }
            }

            @Override
            public void onSelectWiFi() {
                // In Wi-Fi mode the shown MAC comes from VG132 of the last snapshot when one
                // exists; otherwise macId keeps its previous value.
                if (subscriberResponse != null) {
                    if (subscriberResponse.getVG029().getVG132() != null) {
                        macId = subscriberResponse.getVG029().getVG132();
                    }
                }
                connectionMode.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_wifi_range_0));
                modeSelectionDialog.dismiss();
                PumpPref.getInstance(getActivity()).setPumpInWiFiMode(true);
                PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
                // The sync timer is cancelled first so the BLE silence that follows is not
                // reported as a disconnect; BLE is then torn down before the cloud login starts.
                if (syncTimer != null) {
                    syncTimer.cancel();
                }
                disconnectBLE();
                getAccessToken();
            }

            @Override
            public void onSelectCancel() {
                // From the connection icon, cancel keeps the current mode; on first entry, cancel
                // leaves the screen because no mode was chosen.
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
     * The OK button opens the pump settings entry in the drawer.
     */
    private void redirectToConfiguration(String message) {
        mAlertHelper.showAlert(message, getActivity().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            ((MainActivity) requireActivity()).setSelectedMenu(R.id.nav_pump_settings, true);
        }, false);
    }

    /**
     * setUpBluetooth must come before initializeViews: it creates subscriberResponse, which the
     * child tabs and every reply handler read.
     */
    private void initComponents(View view) {
        this.view = view;
        active = true;
        setUpBluetooth();
        initProduct();
        initializeViews(view);
        // If AlarmHandler creation throws, the error is printed and mAlarmHandler stays null.
        try {
            mAlarmHandler = new AlarmHandler(getActivity(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so the helper created here is also reachable through the class; onDestroy clears its
     * callback and the reference.
     */
    public static MQTTHelper mqttHelper;

    /**
     * Needs KEY1 and KEY2 from getKeyList: the start message is encrypted with them and Base64
     * encoded before it goes to MQTTHelper, whose callbacks then arrive in this fragment.
     */
    public void onUserSelectInternetMode() {
        showLoadingProgress(getString(R.string.info_wait), false);
        mqttHelper = new MQTTHelper(getContext(), mPump.getSerialNumber(), "", "PMP", Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "start".getBytes()), Base64.DEFAULT));
        mqttHelper.setMQTTCallback(this);
    }

    /**
     * Encrypts the plain command with the key pair, Base64-encodes it and publishes it for the
     * pump product code. With no helper nothing is sent, and any exception is printed instead of
     * being thrown.
     */
    public synchronized void sendCommandThroughMQTT(String message, int requestCode) {
        try {
            if (mqttHelper != null) {
                mqttHelper.publish(Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, message.getBytes()), Base64.DEFAULT), "PMP");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private CardView mWarningContainer;

    /**
     * setupViewPager must run before setupWithViewPager so the tab layout finds the adapter's
     * three titles.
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
        FrameLayout layout = view.findViewById(R.id.fl);
        float pad = Util.dpToPixels(requireActivity(), 8);
        // Lets the warning card be dragged, keeping it inside the layout
        mWarningContainer.setOnTouchListener((view1, event) -> {
            switch (event.getAction()) {
                // Stores the offset between the card's corner and the finger, so the card moves
                // with the finger instead of jumping its corner to it.
                case MotionEvent.ACTION_DOWN:
                    dx = mWarningContainer.getX() - event.getRawX();
                    dy = mWarningContainer.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    mWarningContainer.animate().x(event.getRawX() + dx).y(event.getRawY() + dy).setDuration(0).start();
                    break;
                // On release the card is pushed back inside the frame with an 8 dp margin.
                // Example: frame width 1080 px, card width 400 px, margin 24 px gives a largest x
                // of 1080 - (400 + 24) = 656.
                case MotionEvent.ACTION_UP:
                    if (mWarningContainer.getX() < pad) {
                        mWarningContainer.animate().x(pad).setDuration(0).start();
                    }
                    if (mWarningContainer.getX() > layout.getWidth() - (mWarningContainer.getWidth() + pad)) {
                        mWarningContainer.animate().x(layout.getWidth() - (mWarningContainer.getWidth() + pad)).setDuration(0).start();
                    }
                    if (mWarningContainer.getY() > (layout.getHeight() - (mWarningContainer.getHeight() + pad))) {
                        mWarningContainer.animate().y(layout.getHeight() - (mWarningContainer.getHeight() + pad)).setDuration(0).start();
                    }
                    if (mWarningContainer.getY() < pad) {
                        mWarningContainer.animate().y(pad).setDuration(0).start();
                    }
                    return false;
                default:
                    return false;

            }
            // Down and move return true so the view keeps getting the rest of the gesture; release
            // and other actions return false.
            return true;
        });
        // Switching mode is offered only from the status tab; handleConnectionMode also disables
        // the icon on the other two tabs.
        connectionMode.setOnClickListener(view1 -> {
            if (getSelFrag() instanceof PumpControlFragment) {
                showPumpModeSelection(true);
            }
        });
    }

    /**
     * Requests an OAuth token with the password grant, using the saved email and password as form
     * fields and a Basic authorization header built from string resources. On success the token is
     * stored synchronously and the key list is fetched; on failure the progress is hidden and the
     * error handled.
     */
    private void getPumpAccessToken() {
        StringRequest loginRequest = new StringRequest(Request.Method.POST,
                "https://www.pumpcloud.example/authorizationserver/oauth/token",
                response -> {
                    gson = new Gson();
                    AccessToken accessToken = gson.fromJson(response, AccessToken.class);
                    getSharedPreferencesEditor().putString("access_token", accessToken.getAccessToken()).commit();
                    getKeyList();
                },
                error -> {
                    hideDataLoadingProgress();
                    handleError(error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(PumpConstants.USERNAME, Objects.requireNonNull(getSharedPreferences().getString("email", "")));
                params.put("password", Objects.requireNonNull(getSharedPreferences().getString("password", "")));
                params.put(PumpConstants.GRANT_TYPE, "password");
                return params;
            }

            @NonNull
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-type", "application/x-www-form-urlencoded");
                // The Basic credential is encoded with the Base64 class shipped inside the Paho
                // MQTT library.
                headers.put("Authorization", getString(R.string.basic) + " " + org.eclipse.paho.client.mqttv3.internal.websocket.Base64.encode(getString(R.string.basic_auth_username) + ":" + getString(R.string.basic_auth_pwd)));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        VolleyHelper.getInstance(requireContext()).addToRequestQueue(loginRequest);
    }

    /**
     * A token stored earlier is reused without checking it; only an empty stored token triggers a
     * new login.
     */
    private void getAccessToken() {
        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
        if (getSharedPreferences().getString("access_token", "").equals("")) {
            getPumpAccessToken();
        } else {
            getKeyList();
        }
    }

    /**
     * Fetches the encryption key pair for the selected serial number, passing the email and stored
     * token as query parameters, and then starts the MQTT session.
     */
    private void getKeyList() {
        mRequestHelper.simpleStringRequest(Request.Method.GET,
                "https://pumpcloud.example:8443/resourceserver/cloud/webapi/generatekey/"
                        + getSharedPreferences().getString("selectedProductSN", "")
                        + "?email=" + getSharedPreferences().getString("email", "")
                        + "&access_token=" + getSharedPreferences().getString("access_token", ""),
                new RequestHelper.SimpleListener() {
                    @Override
                    public void onResponse(String jsonObject) {
                        // Parsing drops braces and double quotes and splits on commas, taking the
                        // first two parts as the keys. Example: {"p","q"} becomes p,q, so KEY1 is
                        // p and KEY2 is q; a body without a comma throws
                        // ArrayIndexOutOfBoundsException in this listener.
                        String response = jsonObject.replace("{", "").replace("}", "");
                        response = response.trim().replace("\"", "");
                        String[] keyTemp = response.split(",");
                        PumpConstants.KEY1 = keyTemp[0];
                        PumpConstants.KEY2 = keyTemp[1];
                        onUserSelectInternetMode();
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hideDataLoadingProgress();
                        handleError(volleyError);
                    }
                });
    }

    /**
     * Public entry for the child tabs to send a command over MQTT; publishFlag is passed on as the
     * request code.
     */
    public void callPublish(String commandToPublish, int publishFlag) {
        sendCommandThroughMQTT(commandToPublish, publishFlag);
    }

    /**
     * Only the tab that is currently selected is refreshed from the new snapshot.
     */
    private void updateAllScreens() {
        if (getSelFrag() instanceof PumpControlFragment) {
            ((PumpControlFragment) getSelFrag()).handleSubscriberResponse();
        }
        if (getSelFrag() instanceof PumpSettingsFragment) {
            ((PumpSettingsFragment) getSelFrag()).getSettings();
        }
        if (getSelFrag() instanceof PumpTrendsFragment) {
            // First snapshot on the trends tab: the graph is loaded once and the five values are
            // remembered. Later, any change among them clears the previous graph data and the new
            // values become the reference.
            if (lastVg270 == null && lastVg197 == null && lastVg269 == null && lastVg268 == null && lastVg039 == null) {
                if (!loadGraph) {
                    ((PumpTrendsFragment) getSelFrag()).loadBleData();
                    loadGraph = true;
                }
                lastVg270 = subscriberResponse.getVG029().getvG270();
                lastVg197 = subscriberResponse.getVG029().getvG197();
                lastVg269 = subscriberResponse.getVG029().getvG269();
                lastVg268 = subscriberResponse.getVG029().getvG268();
                lastVg039 = subscriberResponse.getVG029().getVG039();
            } else if (!lastVg270.equals(subscriberResponse.getVG029().getvG270()) || !lastVg197.equals(subscriberResponse.getVG029().getvG197()) || !lastVg269.equals(subscriberResponse.getVG029().getvG269()) || !lastVg268.equals(subscriberResponse.getVG029().getvG268()) || !lastVg039.equals(subscriberResponse.getVG029().getVG039())) {
                ((PumpTrendsFragment) getSelFrag()).clearPreviousData();
                lastVg270 = subscriberResponse.getVG029().getvG270();
                lastVg197 = subscriberResponse.getVG029().getvG197();
                lastVg269 = subscriberResponse.getVG029().getvG269();
                lastVg268 = subscriberResponse.getVG029().getvG268();
                lastVg039 = subscriberResponse.getVG029().getVG039();
            }
        }
    }

    /**
     * The welcome speech is given at most once per fragment in Wi-Fi mode, while the views are set
     * up, and never when the dialog was opened from the connection icon.
     */
    private void completeSubscription() {
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode() && active && !pumpModeSelection) {
            if (!voiceAlarmStatus) {
                initiateVoiceMessage();
                voiceAlarmStatus = true;
            }
        }
    }

    /**
     * Set after the Wi-Fi welcome speech so later MQTT snapshots do not repeat it.
     */
    private boolean voiceAlarmStatus = false;

    /**
     * Builds one spoken sentence from the snapshot: the alarm, pump on or off, tank level, auto
     * mode, fill tank and holiday state, each phrase appended in that order.
     */
    private void initiateVoiceMessage() {
        String text = "Welcome,  ";
        if (subscriberResponse != null && subscriberResponse.getVG029() != null) {
            // Codes come from getAlarmDataCode; 0 and any code without a case add no alarm phrase.
            switch (getAlarmDataCode(subscriberResponse.getVG029().getVG092())) {
                case 1:
                    text = text + (" Pump is in high voltage, Shut down");
                    break;
                case 2:
                    text = text + (" Pump is in low voltage, Shut down");
                    break;
                case 3:
                    text = text + (" Pump is in dry run");
                    break;
                case 4:
                    text = text + (" Pump is in over load");
                    break;
                case 5:
                    text = text + (" Pump is in rotor lock");
                    break;
                case 6:
                    text = text + ("bypass mode or card error");
                    break;
                case 7:
                    text = text + (" Sensor disconnected");
                    break;
                case 8:
                    text = text + (" Dry run sensor error");
                    break;
                case 10:
                    text = text + (" Pump is in float stuck");
                    break;
                case 11:
                    text = text + (" Sensor cleaning recommended");
                    break;
                case 12:
                    text = text + (" Holiday Mode Recovery");
                    break;
            }
            // The first character of VG094 gives pump on ('1') or off ('0'); any other character
            // adds nothing.
            if (subscriberResponse.getVG029().getVG094().charAt(0) == '1') {
                text = text + (" , Your pump is on, ");
            } else if (subscriberResponse.getVG029().getVG094().charAt(0) == '0') {
                text = text + (" , Your pump is off, ");
            }
            // The 75 and 50 phrases apply only while the pump is off. Example: VG175 "75" with
            // VG094 starting '1' falls to the last branch and says the level is 75 percentage.
            if (subscriberResponse.getVG029().getVG175().equals("75") && subscriberResponse.getVG029().getVG094().charAt(0) == '0') {
                text = text + (" , Present water level of the tank is below seventy five percentage, ");
            } else if (subscriberResponse.getVG029().getVG175().equals("50") && subscriberResponse.getVG029().getVG094().charAt(0) == '0') {
                text = text + (" , Present water level of the tank is below fifty percentage, ");
            } else if (subscriberResponse.getVG029().getVG175().equals("0")) {
                text = text + (" , Present water level of the tank is below twenty five percentage, ");
            } else {
                text = text + (" , Present water level of the tank is " + subscriberResponse.getVG029().getVG175() + "percentage, ");
            }


            if (subscriberResponse.getVG029() != null) {
                // Auto mode is reported as enabled only when VG094's second character is '1',
                // VG273 does not start with '1' and VG271 is not "1".
                if (subscriberResponse.getVG029().getVG094().charAt(1) == '1' && subscriberResponse.getVG029().getvG273().charAt(0) != '1' && !subscriberResponse.getVG029().getvG271().equals("1")) {
                    text = text + (" , Auto mode is enabled");
                } else {
                    text = text + (" , Auto mode is disabled");
                }
            }

            if (subscriberResponse.getVG029().getVG194().charAt(0) == '1') {
                text = text + (" , Fill tank is enabled");
            } else if (subscriberResponse.getVG029().getVG194().charAt(0) == '0') {
                text = text + (" , Fill tank is disabled");
            }

            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
            // When VG273 starts with '1', its date is compared with today; holiday mode is
            // announced only if they are equal, and nothing is said about it otherwise.
            if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
                saveStartTimeAndEndTime(subscriberResponse.getVG029().getvG273());
                if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_DATE)) {
                    text = text + (" , Holiday mode is enabled, ");
                }
            } else {
                text = text + (" , Holiday mode is disabled, ");
            }
        }
        speakText(text);
    }

    /**
     * Turns characters 1 to 14 of VG273 into "yyyy/MM/dd HH:mm:ss" form and keeps only the
     * converted date. Example: "1YYYYMMDDhhmmss..." gives "YYYY/MM/DD hh:mm:ss". Fewer than 15
     * characters throws StringIndexOutOfBoundsException.
     */
    private void saveStartTimeAndEndTime(String data) {
        String sTimeFrom = data.substring(1, 5);
        String sTimeTo = sTimeFrom.concat("/").concat(data.substring(5, 7) + "/").concat(data.substring(7, 9) + " ").concat(data.substring(9, 11) + ":").concat(data.substring(11, 13) + ":").concat(data.substring(13, 15));
        sConvertedDate = DateConversion.getConvertedTime(sTimeTo, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_DATE);
    }

    /**
     * Set when the user changes tabs while a BLE reply is awaited; the next reply then starts the
     * new tab's read chain instead of continuing the old one.
     */
    public boolean needToInitialize = false;
    private final Handler handlerPcb = new Handler();

    /**
     * Clears the static write payloads so a recreated view does not resend stale input, and stops
     * the MQTT restart timer.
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

    private Timer publishTimer;

    /**
     * Returns the adapter's fragment for the current page; the many instanceof checks on it decide
     * which read chain and screen update to use.
     */
    private Fragment getSelFrag() {
        return adapter.getItem(bindingPager.getCurrentItem());
    }

    /**
     * Releases everything the fragment started: timers, the GATT receiver, the service binding,
     * the BLE link, dialogs, the five schedule receivers and the MQTT session.
     */
    @Override
    public void onDestroy() {
        hideDataLoadingProgress();
        if (syncTimer != null) {
            syncTimer.cancel();
        }
        otaUpdateCheckerTimer.cancel();
        lastVg270 = null;
        lastVg197 = null;
        lastVg269 = null;
        lastVg268 = null;
        lastVg039 = null;
        loadGraph = false;
        // The GATT receiver exists only after a scan was started, hence the null check; the
        // schedule receivers registered in onCreate are always unregistered.
        if (mGattUpdateReceiver != null) {
            requireActivity().unregisterReceiver(mGattUpdateReceiver);
        }
        if (mServiceConnection != null) {
            requireActivity().unbindService(mServiceConnection);
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            // The static flags are reset here so the next instance does not believe it is still
            // connected or already paired.
            BLUETOOTH_CONNECTION = false;
            WRITE_SN_TO_PUMP = false;
        }
        if (modeSelectionDialog != null && modeSelectionDialog.isShowing()) {
            modeSelectionDialog.dismiss();
        }
        requireActivity().unregisterReceiver(mNotificationReceiver);
        getActivity().unregisterReceiver(mScheduleListReceiver);
        getActivity().unregisterReceiver(mDeleteScheduleReceiver);
        getActivity().unregisterReceiver(mStatusReceiver);
        getActivity().unregisterReceiver(mConnectReceiver);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (shutDialog != null && shutDialog.isShowing()) {
            shutDialog.dismiss();
        }
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
        // In Wi-Fi mode stopService(0) publishes the stop message and destroys the helper without
        // starting a scan.
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            stopService(0);
        }
        if (mqttHelper != null) {
            mqttHelper.setMQTTCallback(null);
            mqttHelper = null;
        }
        PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
        PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
        super.onDestroy();
    }

    /**
     * Ends the MQTT session: an encrypted stop message is published and the helper destroyed in
     * finally even if publishing throws. Flag 1 also starts a BLE scan, but only while the
     * fragment is added.
     */
    private void stopService(int flag) {
        if (mqttHelper != null) {
            try {
                mqttHelper.publish(Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "stop".getBytes()), Base64.DEFAULT), "PMP");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mqttHelper.destroy();
            }
        }
        // Only the switch to BLE passes 1; onDestroy passes 0 so no scan starts while the fragment
        // is going away.
        if (flag == 1) {
            if (!isAdded()) {
                return;
            }
            showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
            startScan();
        }
    }

    /**
     * Asks the activity to enable Bluetooth and starts scanning once it is enabled.
     * If Bluetooth is denied or unavailable, the user is taken back to the previous screen.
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
                showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
                // Both init calls return early when their object already exists, so each retry
                // reuses the same receiver and scan callback.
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
     * Tab order is fixed: 0 status, 1 settings, 2 trends, which the position switches below and in
     * updateStaticViewsForScreen depend on.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(PumpControlFragment.newInstance(this, mProductInfo), getActivity().getString(R.string.pump_status_title));
        adapter.addFragment(PumpSettingsFragment.newInstance(this), getActivity().getString(R.string.pump_settings_title));
        adapter.addFragment(PumpTrendsFragment.newInstance(this, skipConnection), getActivity().getString(R.string.pump_trends_title));
        viewPager.setAdapter(adapter);
        // Keeps all three child fragments alive, so switching tabs reuses them and their views.
        bindingPager.setOffscreenPageLimit(3);
        bindingPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Recolours the icons during a swipe once the next page is more than half visible.
                // Example: at position 0 with offset 0.6 the next screen becomes 1; back below 0.5
                // it returns to 0. Icons update only when that target changes.
                if (position == mCurrentSelectedScreen) {
                    if (positionOffset > 0.5) {
                        int newPosition = position + 1;
                        if (newPosition != mNextSelectedScreen) {
                            mNextSelectedScreen = newPosition;
                            updateStaticViewsForScreen(mNextSelectedScreen);
                        }
                    } else {
                        if (position != mNextSelectedScreen) {
                            mNextSelectedScreen = position;
                            updateStaticViewsForScreen(mNextSelectedScreen);
                        }
                    }
                } else {
                    if (positionOffset > 0.5) {
                        int newPosition = position + 1;
                        if (newPosition != mNextSelectedScreen) {
                            mNextSelectedScreen = newPosition;
                            updateStaticViewsForScreen(mNextSelectedScreen);
                        }
                    } else {
                        if (position != mNextSelectedScreen) {
                            mNextSelectedScreen = position;
                            updateStaticViewsForScreen(mNextSelectedScreen);
                        }
                    }
                }
            }

            // Selecting a tab restarts the BLE polling for it and, on the status tab only, enables
            // the connection-mode icon.
            @Override
            public void onPageSelected(int position) {
                updateStaticViewsForScreen(position);
                mCurrentSelectedScreen = position;
                mNextSelectedScreen = position;
                // If no reply is awaited the new tab's chain starts now; otherwise
                // needToInitialize makes handleOnDataAvailable start it when the pending reply
                // arrives.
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
                switch (position) {
                    case 0:
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            if (!controlRestart) {
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                            }
                            // Two delays stack: 100 ms on a new Handler, then 90 ms in
                            // handleCommandDelays, so the read goes out about 190 ms later;
                            // removeHandler can cancel only the inner post.
                            new Handler().postDelayed(() -> handleCommandDelays(1615, "read:VG092"), 100);
                        }
                        handleConnectionMode(1);
                        break;
                    case 1:
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            if (!settingsRestart) {
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                            }
                            new Handler().postDelayed(() -> handleCommandDelays(1638, "read:VG092"), 100);
                        }
                        handleConnectionMode(0);
                        cancelSpeech();
                        break;
                    case 2:
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            removeHandler();
                            if (!trendsRestart) {
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                            }
                            new Handler().postDelayed(() -> handleCommandDelays(1639, "read:VG092"), 150);
                        }
                        handleConnectionMode(0);
                        cancelSpeech();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Ignore
            }
        });
    }

    /**
     * Tints the selected tab's icon and replaces the other two with fresh, untinted drawables;
     * other indexes change nothing.
     */
    private void updateStaticViewsForScreen(int index) {
        switch (index) {
            case 0:
                int SelectedColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(0)).getIcon()).setColorFilter(SelectedColor, PorterDuff.Mode.SRC_IN);
                mTabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
                Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));
                Objects.requireNonNull(mTabLayout.getTabAt(2)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_power_trends, null));
                break;
            case 1:
                SelectedColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(1)).getIcon()).setColorFilter(SelectedColor, PorterDuff.Mode.SRC_IN);
                mTabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
                Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));
                Objects.requireNonNull(mTabLayout.getTabAt(2)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_power_trends, null));
                break;
            case 2:
                SelectedColor = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(2)).getIcon()).setColorFilter(SelectedColor, PorterDuff.Mode.SRC_IN);
                mTabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);
                Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));
                Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));
                break;
        }
    }

    /**
     * ADD_SCHEDULE broadcasts carry the command id and text; the write goes out 700 ms later
     * through the pending-write path, with id 0 when the extra is absent.
     */
    private final BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int commandId = intent.getIntExtra("commandId", 0);
            String command = intent.getStringExtra("command");
            handler.postDelayed(() -> {
                sendSetCommandToDevice(commandId, command.trim().getBytes());
            }, 700);
        }
    };


    /**
     * Starts a schedule read: the buffer is reset, queued steps are cancelled, and VG030 then
     * VG004 are read as ids 991 and 992, ending in a SCHEDULE_LIST_TRUE broadcast.
     */
    private final BroadcastReceiver mScheduleListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            vg030ScheduleBuffer = new StringBuffer();
            removeHandler();
            new Handler().postDelayed(() ->
                    sendCommandToDevice(991, "read:VG030".getBytes()), 200);

        }
    };
    /**
     * The delete is written as id 1634, whose reply starts a VG030 and VG004 re-read as 771 and
     * 772.
     */
    private final BroadcastReceiver mDeleteScheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            handler.postDelayed(() -> {
                sendSetCommandToDevice(1634, command.trim().getBytes());
            }, 90);
        }
    };
    /**
     * A schedule screen can ask for a new connection; this runs the same enable-and-scan flow.
     */
    private final BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startScan();
        }
    };
    private final String oldTimestamp = "";
    /**
     * When statusInput holds a VG004 part, its first 19 characters plus '@' are written as 1636;
     * that reply writes its last three characters as 1633. Example: a 22-character input is sent
     * as characters 0 to 18, then 19 to 21.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (statusInput.contains("VG004")) {
                String vg030 = statusInput.substring(0, 19).concat("@");
                sendSetCommandToDevice(1636, vg030.trim().getBytes());
            }
        }
    };


    /**
     * Registered once per fragment and removed in onDestroy; it reacts to disconnect, service
     * discovery and data broadcasts.
     */
    private void initGattUpdateReceiver() {
        if (mGattUpdateReceiver != null) {
            return;
        }
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // On the schedule screen the disconnect is also broadcast as SCHEDULE_DISCONNECTED
                // so that screen can react.
                if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    if (TO_SCHEDULE) {
                        onBluetoothDisconnected();
                        Intent disconnectIntent = new Intent("SCHEDULE_DISCONNECTED");
                        requireActivity().sendBroadcast(disconnectIntent);
                    } else {
                        onBluetoothDisconnected();
                    }
                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // If enabling the read characteristics fails, the link is treated as
                    // disconnected. Otherwise, 200 ms later, the first command writes the serial
                    // number or reads VG003 as in the mode dialog.
                    BLUETOOTH_CONNECTION = true;
                    glowBlIcon();
                    if (mBluetoothLeService.enableReadCharacteristics()) {
                        handler.postDelayed(() -> {
                            if (!WRITE_SN_TO_PUMP) {
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                                sendSetCommandToDevice(1620, ("SN:" + getSharedPreferences().getString("selectedProductSN", "")).trim().getBytes());
                            } else {
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                                sendCommandToDevice(1601, "read:VG003".getBytes());
                            }
                        }, 200);

                    } else {
                        onBluetoothDisconnected();
                    }
                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    if (intent.hasExtra("data")) {
                        String response = intent.getStringExtra("data");
                        // Every 'U' character anywhere in the reply is removed before it is
                        // handled.
                        if (response.contains("U")) {
                            strippedData = response.replace("U", "");
                            handleOnDataAvailable(strippedData);
                        } else {
                            handleOnDataAvailable(response);
                        }
                    }
                }
            }
        };
        ContextCompat.registerReceiver(requireActivity(), mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Matches a scanned device when its address contains the stored address, ignoring case; the
     * scan is stopped and the GATT service bound on the UI thread. Results after the activity is
     * gone are ignored.
     */
    private void initBluetoothScanCallBack() {
        if (mBluetoothScanCallBack != null) {
            return;
        }
        mBluetoothScanCallBack = (bluetoothDevice, rssi, scanRecord) -> {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (bluetoothDevice.getAddress().trim().toLowerCase().contains(deviceAddress.trim().toLowerCase())) {
                getActivity().runOnUiThread(() -> {
                    scanBluetoothDevice(false);
                    startGattService();
                });
            }
        };
    }

    /**
     * true starts a scan with a timeout on mHandler; false stops it. A device found earlier clears
     * mScanning, so the timeout then finds nothing to do.
     */
    private void scanBluetoothDevice(final boolean flag) {
        if (flag) {
            mHandler.postDelayed(() -> {
                // The timeout also does nothing once the fragment is detached, so it never touches
                // a destroyed view.
                if (mScanning && isAdded()) {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mBluetoothScanCallBack);
                    if (TO_SCHEDULE) {
                        hideDataLoadingProgress();
                        Intent disconnectIntent = new Intent("PUMP_DISCONNECTED");
                        requireActivity().sendBroadcast(disconnectIntent);
                    } else {
                        hideDataLoadingProgress();
                        mAlertHelper.showAlert(null, getActivity().getString(R.string.error_ups_not_found), getActivity().getString(R.string.retry), getActivity().getString(R.string.exit), (dialog, which) -> {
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
     * Quiet teardown used when switching to Wi-Fi: flags are reset and the link closed without any
     * alert.
     */
    private void disconnectBLE() {
        isSetCommandPending = false;
        isWaiting = false;
        loadTrends = false;
        loadControlAndSchedule = false;
        loadPumpSettings = false;
        WRITE_SN_TO_PUMP = false;
        disableServices();
    }

    /**
     * Used for an unexpected loss: the sync timer is stopped and nulled so it can be recreated,
     * the link is closed, and the user gets retry or exit.
     */
    private void onBluetoothDisconnected() {
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
        isSetCommandPending = false;
        isWaiting = false;
        WRITE_SN_TO_PUMP = false;
        disableServices();
        hideDataLoadingProgress();
        mAlertHelper.showAlert(null, getActivity().getString(R.string.error_ble_connection), getActivity().getString(R.string.retry), getActivity().getString(R.string.exit), (dialog, which) -> {
            dialog.dismiss();
            startScan();
        }, (dialog, which) -> {
            dialog.dismiss();
            requireActivity().onBackPressed();
        }, false);
    }

    /**
     * Nulling both fields lets startGattService bind again; unbinding happens only when a
     * connection object exists.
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
     * Handles one BLE response: stores the value read for the last command sent,
     * collects multi-part responses in their buffers and requests the next value
     * of the read chain. The collected data is saved as JSON afterwards.
     *
     * @param response text received from the pump
     */
    private void handleOnDataAvailable(String response) {
        String processedData = response;
        lastDataAvailableOn = System.currentTimeMillis();
        // Cleared before anything else so the command sent below is not blocked by the reply that
        // just arrived.
        isWaiting = false;
        // A pending write takes priority: it is sent and the reply that just arrived is not passed
        // to the switch.
        if (isSetCommandPending) {
            sendSetCommandToDevice(pendingSetCommandId, pendingSetCommand);
            isSetCommandPending = false;
        } else if (needToInitialize && !TO_SCHEDULE) {
            initializeDataReading(getSelFrag());
            needToInitialize = false;
        } else {
            switch (lastSendCommand) {
                // 771 and 772 re-read VG030 then VG004 after a schedule write; 991 and 992 do the
                // same for a list request. Both end with a SCHEDULE_LIST_TRUE broadcast.
                case 771: {
                    vg030RefreshBuffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg030 = vg030RefreshBuffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setVG030(removeColon(vg030));
                        vg030RefreshBuffer.delete(0, vg030RefreshBuffer.length());
                        vg004RefreshBuffer = new StringBuffer();
                        handleCommandDelays(772, "read:VG004");
                    }
                    break;
                }
                case 772: {
                    vg004RefreshBuffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg004 = vg004RefreshBuffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setVG004(removeColon(vg004));
                        vg004RefreshBuffer.delete(0, vg004RefreshBuffer.length());
                        Intent vg004Intent = new Intent("SCHEDULE_LIST_TRUE");
                        requireActivity().sendBroadcast(vg004Intent);
                    }
                    break;
                }
                // 881 stores VG030 without sending a follow-up read.
                case 881: {
                    vg030ResponseBuffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg030 = vg030ResponseBuffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setVG030(removeColon(vg030));
                        vg030ResponseBuffer.delete(0, vg030ResponseBuffer.length());
                    }
                    break;
                }
                case 882: {
                    vg004ResponseBuffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg004 = vg004ResponseBuffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setVG004(removeColon(vg004));
                        vg004ResponseBuffer.delete(0, vg004ResponseBuffer.length());
                        Intent vg004Intent = new Intent("SCHEDULE_LIST_TRUE");
                        requireActivity().sendBroadcast(vg004Intent);
                    }
                    break;
                }
                case 991: {
                    vg030ScheduleBuffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg030 = vg030ScheduleBuffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setVG030(removeColon(vg030));
                        vg030ScheduleBuffer.delete(0, vg030ScheduleBuffer.length());
                        vg004ScheduleBuffer = new StringBuffer();
                        handleCommandDelays(992, "read:VG004");
                    }
                    break;
                }
                case 992: {
                    vg004ScheduleBuffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg004 = vg004ScheduleBuffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setVG004(removeColon(vg004));
                        vg004ScheduleBuffer.delete(0, vg004ScheduleBuffer.length());
                        Intent vg004Intent = new Intent("SCHEDULE_LIST_TRUE");
                        requireActivity().sendBroadcast(vg004Intent);
                        vg030ScheduleBuffer = new StringBuffer();
                    }
                    break;
                }
                // The pump accepted the clock write; the pairing step is marked done and the read
                // chain for the selected tab starts.
                case 1526:
                    if (response.contains("VG008:")) {
                        WRITE_SN_TO_PUMP = true;
                        identifyScreen();
                    }
                    break;
                // hasMore decides whether more VG136 parts follow; parts are collected in
                // vg136Buffer and the complete value starts the VG132 read after about 240 ms.
                case 1650: {
                    boolean hasMoreData = hasMore(response);
                    if (response.contains("VG136")) {
                        processedData = removeColon(response);
                    }
                    if (hasMoreData) {
                        vg136Buffer.append(removeMore(processedData));
                    } else {
                        vg136Buffer.append(processedData);
                        subscriberResponse.getVG029().setVG136(vg136Buffer.toString());
                        vg136Buffer = new StringBuffer();
                        new Handler().postDelayed(() -> handleCommandDelays(1643, "read:VG132"), 150);
                    }
                    break;
                }
                // Last step of the settings chain: the tab's data is pushed and the next pass
                // queued through initializeDataReading.
                case 1687: {
                    vg004SettingsBuffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg004 = vg004SettingsBuffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setVG004(removeColon(vg004));
                        vg004SettingsBuffer.delete(0, vg004SettingsBuffer.length());
                        settingsRestart = true;
                        initializeDataReading(getSelFrag());
                    }
                    break;
                }
                case 1990:
                case 1999:
                    handleCommandDelays(1988, "read:VG271");
                    break;
                // VG268 is also stored under the tank-capacity preference key before VG012 is
                // read.
                case 2650:
                    if (response.contains("VG268")) {
                        subscriberResponse.getVG029().setvG268(removeColon(response));
                        mEditor.putString(PumpConstants.TANK_CAPACITY, removeColon(response)).commit();
                    }
                    handleCommandDelays(1642, "read:VG012");
                    break;
                case 3451:
                    if (response.contains("VG177")) {
                        subscriberResponse.getVG029().setVG177(removeColon(response));
                    }
                    handleCommandDelays(11175, "read:VG175");
                    break;
                case 11175:
                    if (response.contains("VG175")) {
                        subscriberResponse.getVG029().setVG175(removeColon(response));
                    }
                    handleCommandDelays(1608, "read:VG268");
                    break;
                case 1987:
                    handleCommandDelays(1609, "read:VG272");
                    break;
                case 1988:
                    if (response.contains("VG271")) {
                        subscriberResponse.getVG029().setvG271(removeColon(response));
                    }
                    vg004SettingsBuffer = new StringBuffer();
                    handleCommandDelays(1607, "read:VG005");
                    break;
                case 2000:
                    if (response.contains("VG271")) {
                        subscriberResponse.getVG029().setvG271(removeColon(response));
                    }
                    handleCommandDelays(1603, "read:VG094");
                    break;
                // Reply to the VG003 read sent when the serial number was written before; queued
                // steps are dropped and the tab's chain starts.
                case 1601:
                    removeHandler();
                    identifyScreen();
                    break;
                case 1602:
                    if (response.contains("VG175")) {
                        subscriberResponse.getVG029().setVG175(removeColon(response));
                    }
                    handleCommandDelays(2650, "read:VG268");
                    break;
                case 1603:
                    if (response.contains("VG094")) {
                        subscriberResponse.getVG029().setVG094(removeColon(response));
                    }
                    handleCommandDelays(1604, "read:VG194");
                    break;
                case 1604:
                    if (response.contains("VG194")) {
                        subscriberResponse.getVG029().setVG194(removeColon(response));
                    }
                    handleCommandDelays(1637, "read:VG273");
                    break;
                // A reply of exactly "VG273:0" sends no further read from here. Otherwise only a
                // complete value of 29 characters is stored, and VG004 is read next as 1687.
                case 1606:
                    if (!response.equals("VG273:0")) {
                        vg273PollBuffer.append(response);
                        boolean contains = response.contains("@") || response.contains("?");
                        String vg273 = vg273PollBuffer.toString().replace("@", "").replace("?", "");

                        if (!contains) {
                            if (removeColon(vg273).length() == 29) {
                                subscriberResponse.getVG029().setvG273(removeColon(vg273));
                                vg273PollBuffer.delete(0, vg273PollBuffer.length());
                            } else {
                                vg273PollBuffer.delete(0, vg273PollBuffer.length());
                            }
                            handleCommandDelays(1687, "read:VG004");
                        }
                    }
                    break;
                case 1607:
                    if (response.contains("VG005")) {
                        subscriberResponse.getVG029().setVG005(removeColon(response));
                    }
                    handleCommandDelays(3451, "read:VG177");
                    break;
                case 1608:
                    if (response.contains("VG268")) {
                        subscriberResponse.getVG029().setvG268(removeColon(response));
                    }
                    handleCommandDelays(1609, "read:VG272");
                    break;
                case 1609:
                    if (response.contains("VG272")) {
                        subscriberResponse.getVG029().setvG272(removeColon(response));
                    }
                    handleCommandDelays(1610, "read:VG274");
                    break;
                case 1610:
                    if (response.contains("VG274")) {
                        subscriberResponse.getVG029().setvG274(removeColon(response));
                    }
                    handleCommandDelays(1641, "read:VG094");
                    break;
                case 1611: {
                    vg270Buffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg270 = vg270Buffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setvG270(removeColon(vg270));
                        vg270Buffer.delete(0, vg270Buffer.length());
                        handleCommandDelays(1617, "read:VG197");
                    }
                    break;
                }
                case 1612: {
                    vg269Buffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg269 = vg269Buffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setvG269(removeColon(vg269));
                        vg269Buffer.delete(0, vg269Buffer.length());
                        handleCommandDelays(1611, "read:VG270");
                    }
                    break;
                }
                // 1613 and 1614 read VG004 and VG030 alternately, each completed value starting
                // the other read.
                case 1613: {
                    vg004PollBuffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg004 = vg004PollBuffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setVG004(removeColon(vg004));
                        vg004PollBuffer.delete(0, vg004PollBuffer.length());
                        new Handler().postDelayed(() -> handleCommandDelays(1614, "read:VG030"), 90);
                    }
                    break;
                }
                case 1614: {
                    vg030PollBuffer.append(response);
                    boolean cont = response.contains("@") || response.contains("?");
                    String vg030 = vg030PollBuffer.toString().replace("@", "").replace("?", "");
                    if (!cont) {
                        subscriberResponse.getVG029().setVG030(removeColon(vg030));
                        vg030PollBuffer.delete(0, vg030PollBuffer.length());
                        handleCommandDelays(1613, "read:VG004");
                    }
                    break;
                }
                // Start of the status chain: VG092, VG175, VG268, VG012, VG136, VG132, VG271,
                // VG094, VG194 and VG273 are read in turn, ids 1615, 1602, 2650, 1642, 1650, 1643,
                // 2000, 1603, 1604, 1637.
                case 1615:
                    if (!loadControlAndSchedule) {
                        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                    }
                    if (response.contains("VG092")) {
                        subscriberResponse.getVG029().setVG092(removeColon(response));
                    }
                    handleCommandDelays(1602, "read:VG175");
                    break;
                // End of the trends chain, which reads VG092, VG268, VG269, VG270, VG197 and VG039
                // as 1639, 1640, 1612, 1611, 1617 and 1616; the data is then pushed and the next
                // pass queued.
                case 1616:
                    if (response.contains("VG039")) {
                        subscriberResponse.getVG029().setVG039(removeColon(response));
                        trendsRestart = true;
                        initializeDataReading(getSelFrag());
                    }
                    break;
                case 1617:
                    if (response.contains("VG197")) {
                        subscriberResponse.getVG029().setvG197(removeColon(response));
                    }
                    handleCommandDelays(1616, "read:VG039");
                    break;
                case 1618:
                case 1619:
                    controlRestart = false;
                    handleCommandDelays(1641, "read:VG094");
                    break;
                // The pump echoes "SN:" plus the serial on success; a reply equal to the
                // auth_failed string shows an alert that leaves the screen, and any other reply
                // sends nothing further.
                case 1620:
                    if (response.equals("SN:" + getSharedPreferences().getString("selectedProductSN", ""))) {
                        WRITE_SN_TO_PUMP = true;
                        new Handler().postDelayed(() -> {
                            // Sets the pump clock to the phone's current time
                            sendCommandToDevice(1526, ("VG008:" + DateConversion.getCurrentDate(DateConversion.FORMAT_VG008)).trim().getBytes());
                        }, 90);
                    } else if (response.equals(getActivity().getString(R.string.auth_failed))) {
                        mAlertHelper.showAlert(getActivity().getString(R.string.pump_auth),
                                getActivity().getString(R.string.ok), (dialog, which) -> {
                                    try {
                                        requireActivity().onBackPressed();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }, false);
                    }
                    break;
                case 1621:
                    handler.postDelayed(() -> sendCommandToDevice(1604, "read:VG194".getBytes()), 100);
                    break;
                case 1622:
                    if (response.contains("VG194")) {
                        subscriberResponse.getVG029().setVG194(removeColon(response));
                    }
                    handleCommandDelays(1604, "read:VG194");
                    break;
                // Reply to switching holiday mode off. After the card's OK it then clears VG092 as
                // 1635; otherwise VG273 is read again as 1606.
                case 1623:
                    if (mWarningContainer.getVisibility() == View.VISIBLE) {
                        mWarningContainer.setVisibility(View.INVISIBLE);
                    }
                    if (clearWarningAfterHoliday) {
                        clearWarningAfterHoliday = false;
                        handler.postDelayed(() -> sendSetCommandToDevice(1635, "VG092:0".getBytes()), 90);
                    } else {
                        handleCommandDelays(1606, "read:VG273");
                    }
                    break;
                // The second holiday write is sent only after the first reply shows "VG273:" with
                // the '@' marker.
                case 1624:
                    if (response.contains("VG273:") && response.contains("@")) {
                        new Handler().postDelayed(() -> sendSetCommandToDevice(1625, nextHolidayInput.trim().getBytes()), 150);
                    }
                    break;
                case 1625:
                    nextHolidayInput = "";
                    handleCommandDelays(1641, "read:VG094");
                    break;
                case 1626:
                case 1627:
                    handleCommandDelays(1607, "read:VG005");
                    break;
                case 1628:
                    handleCommandDelays(1608, "read:VG268");
                    break;
                case 1629:
                    handleCommandDelays(1987, "read:VG272");
                    handleCommandDelays(1988, "read:VG271");
                    break;
                case 1630:
                    handleCommandDelays(1610, "read:VG274");
                    break;
                // Splits nextInput into two writes: characters 0 to 18 plus '@' as 1632, then its
                // last three characters as 1633, after which 1633's reply re-reads VG030 as 771.
                case 1631:
                    if (response.contains("VG030:") && nextInput.contains("VG004")) {
                        String vg030 = nextInput.substring(0, 19).concat("@");
                        handler.postDelayed(() -> sendSetCommandToDevice(1632, vg030.trim().getBytes()), 120);
                    }
                    break;
                case 1632: {
                    // Example: a 22-character nextInput gives "tail" = characters 19 to 21; an
                    // input shorter than three characters throws StringIndexOutOfBoundsException.
                    String lastThree = nextInput.substring(nextInput.length() - 3);
                    handler.postDelayed(() -> {
                        nextInput = "";
                        sendSetCommandToDevice(1633, lastThree.trim().getBytes());
                    }, 90);
                    break;
                }
                case 1633:
                    vg030RefreshBuffer = new StringBuffer();
                    handler.postDelayed(() -> sendCommandToDevice(771, "read:VG030".getBytes()), 90);
                    break;
                case 1634:
                    handler.postDelayed(() -> sendCommandToDevice(771, "read:VG030".getBytes()), 90);
                    break;
                // After VG092 is cleared the card is hidden and the chain for the selected tab
                // restarts from its first VG092 read.
                case 1635:
                    if (mWarningContainer.getVisibility() == View.VISIBLE) {
                        mWarningContainer.setVisibility(View.INVISIBLE);
                    }
                    if (getSelFrag() instanceof PumpControlFragment) {
                        handleCommandDelays(1615, "read:VG092");
                    } else if (getSelFrag() instanceof PumpSettingsFragment) {
                        handleCommandDelays(1638, "read:VG092");
                    } else if (getSelFrag() instanceof PumpTrendsFragment) {
                        handleCommandDelays(1639, "read:VG092");
                    }
                    break;
                // WRITE_FLAG is raised before the second part of the status write goes out as
                // 1633.
                case 1636:
                    WRITE_FLAG = true;
                    String statusSuffix = statusInput.substring(statusInput.length() - 3);
                    handler.postDelayed(() -> sendSetCommandToDevice(1633, statusSuffix.trim().getBytes()), 90);
                    break;
                // A complete 29-character VG273 marks the status data as ready; the chain then
                // restarts through initializeDataReading, and the BLE welcome speech is given once
                // unless the dialog was opened from the icon.
                case 1637: {
                    vg273HolidayBuffer.append(response);
                    boolean contains = response.contains("@") || response.contains("?");
                    String vg273 = vg273HolidayBuffer.toString().replace("@", "").replace("?", "");
                    if (!contains) {
                        if (removeColon(vg273).length() == 29) {
                            subscriberResponse.getVG029().setvG273(removeColon(vg273));
                            vg273HolidayBuffer.delete(0, vg273HolidayBuffer.length());
                            controlRestart = true;
                        }
                        initializeDataReading(getSelFrag());
                        if (!bluetoothSpeech && !pumpModeSelection) {
                            initiateVoiceMessage();
                            bluetoothSpeech = true;
                        }
                    } else {
                        // A VG273 reply still marked with '@' or '?' restarts the status chain at
                        // VG092 instead of reading the next part, so the part stays in
                        // vg273HolidayBuffer until a later pass.
                        new Handler().postDelayed(() -> handleCommandDelays(1615, "read:VG092"), 150);
                    }
                    break;
                }
                // Start of the settings chain: VG092, VG271, VG005, VG177, VG175, VG268, VG272,
                // VG274, VG094, VG273 and VG004 in turn; without "VG092" in the reply the chain
                // stops here.
                case 1638:
                    if (!loadPumpSettings) {
                        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                    }
                    if (response.contains("VG092")) {
                        subscriberResponse.getVG029().setVG092(removeColon(response));
                        handleCommandDelays(1988, "read:VG271");
                    }
                    break;
                // The progress dialog shows on each pass until the trends tab has finished one
                // full pass.
                case 1639:
                    if (!loadTrends) {
                        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                    }
                    if (response.contains("VG092")) {
                        subscriberResponse.getVG029().setVG092(removeColon(response));
                    }
                    handleCommandDelays(1640, "read:VG268");
                    break;
                case 1640:
                    if (response.contains("VG268")) {
                        subscriberResponse.getVG029().setvG268(removeColon(response));
                    }
                    handleCommandDelays(1612, "read:VG269");
                    break;
                // VG273 is read 50 ms later through a new Handler, so removeHandler cannot cancel
                // this step.
                case 1641:
                    if (response.contains("VG094")) {
                        subscriberResponse.getVG029().setVG094(removeColon(response));
                    }
                    new Handler().postDelayed(() -> sendCommandToDevice(1606, "read:VG273".getBytes()), 50);
                    break;
                case 1642:
                    if (response.contains("VG012")) {
                        subscriberResponse.getVG029().setVG012(removeColon(response));
                    }
                    handleCommandDelays(1650, "read:VG136");
                    break;
                case 1643:
                    if (response.contains("VG132")) {
                        subscriberResponse.getVG029().setVG132(removeColon(response));
                    }
                    handleCommandDelays(2000, "read:VG271");
                    break;
            }
            // Runs after every reply that reached the switch: the whole snapshot is saved as JSON,
            // so other screens can read the latest values.
            gson = new Gson();
            subscriberData = gson.toJson(subscriberResponse);
            getSharedPreferencesEditor().putString("subscriber_data", subscriberData).commit();
            // On the schedule screen the silence check is stopped; elsewhere it is created if it
            // does not exist yet.
            if (TO_SCHEDULE) {
                if (syncTimer != null) {
                    syncTimer.cancel();
                }
            } else {
                disconnectBleTimer();
            }
        }
    }

    /**
     * Chooses the first read by tab: VG092 with id 1615, 1638 or 1639. With none of the three tabs
     * selected, only the schedule screen starts a VG030 read.
     */
    private void identifyScreen() {
        if (getSelFrag() instanceof PumpControlFragment) {
            handleCommandDelays(1615, "read:VG092");
        } else if (getSelFrag() instanceof PumpSettingsFragment) {
            handleCommandDelays(1638, "read:VG092");
        } else if (getSelFrag() instanceof PumpTrendsFragment) {
            handleCommandDelays(1639, "read:VG092");
        } else {
            if (TO_SCHEDULE) {
                removeHandler();
                new Handler().postDelayed(() ->
                        handleCommandDelays(991, "read:VG030"), 90);
            }
        }
    }

    /**
     * Creates the silence check once; it ticks every two seconds for Integer.MAX_VALUE ms and is
     * replaced only after onBluetoothDisconnected nulls it.
     */
    private void disconnectBleTimer() {
        if (syncTimer != null) {
            return;
        }
        syncTimer = new CountDownTimer(Integer.MAX_VALUE, 2000L) {
            @Override
            public void onTick(long l) {
                // Example: last reply at time t, tick at t + 1.5 s, so the gap is over 1000 ms and
                // the link is treated as lost unless the schedule screen is open.
                if (lastDataAvailableOn != -1 && System.currentTimeMillis() - lastDataAvailableOn > 1000L) {
                    if (!TO_SCHEDULE) {
                        onBluetoothDisconnected();
                    }
                } else if (!isWaiting && !isSetCommandPending) {
                    if (lastDataAvailableOn != -1) {
                    }
                }
            }

            @Override
            public void onFinish() {
                //Ignore
            }
        }.start();
    }

    /**
     * Pushes the snapshot to the selected tab when its restart flag says a full pass finished,
     * then queues that tab's next pass, or a VG030 read on the schedule screen.
     */
    private void initializeDataReading(final Fragment selectedFragment) {
        if (getSelFrag() instanceof PumpControlFragment) {
            // The status branch always queues the next pass and ends with controlRestart true, so
            // any later call pushes the snapshot to the tab.
            if (controlRestart) {
                handleErrorPopUpCode(subscriberResponse.getVG029().getVG092());
                ((PumpControlFragment) selectedFragment).handleSubscriberResponse();
                ((PumpControlFragment) selectedFragment).setData();
                controlRestart = false;
            }
            hideDataLoadingProgress();
            loadControlAndSchedule = true;
            if (!TO_SCHEDULE) {
                new Handler().postDelayed(() -> handleCommandDelays(1615, "read:VG092"), 90);
            } else {
                new Handler().postDelayed(() -> handleCommandDelays(991, "read:VG030"), 90);
            }
            controlRestart = true;
        } else if (getSelFrag() instanceof PumpSettingsFragment) {
            // Without a finished pass the settings tab just starts its chain again from VG092.
            if (settingsRestart) {
                handleErrorPopUpCode(subscriberResponse.getVG029().getVG092());
                ((PumpSettingsFragment) selectedFragment).getSettings();
                hideDataLoadingProgress();
                settingsRestart = false;
                loadPumpSettings = true;
                if (!TO_SCHEDULE) {
                    new Handler().postDelayed(() -> handleCommandDelays(1638, "read:VG092"), 100);
                } else {
                    new Handler().postDelayed(() -> handleCommandDelays(991, "read:VG030"), 150);
                }
            } else {
                new Handler().postDelayed(() -> handleCommandDelays(1638, "read:VG092"), 100);
            }
        } else if (getSelFrag() instanceof PumpTrendsFragment) {
            // Same graph rule as updateAllScreens: load once, clear when any of the five values
            // changes. The progress is hidden a second later, leaving time for the graph to draw.
            if (trendsRestart) {
                handleErrorPopUpCode(subscriberResponse.getVG029().getVG092());
                if (lastVg270 == null && lastVg197 == null && lastVg269 == null && lastVg268 == null && lastVg039 == null) {
                    if (!loadGraph) {
                        ((PumpTrendsFragment) selectedFragment).loadBleData();
                        loadGraph = true;
                    }
                    lastVg270 = subscriberResponse.getVG029().getvG270();
                    lastVg197 = subscriberResponse.getVG029().getvG197();
                    lastVg269 = subscriberResponse.getVG029().getvG269();
                    lastVg268 = subscriberResponse.getVG029().getvG268();
                    lastVg039 = subscriberResponse.getVG029().getVG039();
                } else if (!lastVg270.equals(subscriberResponse.getVG029().getvG270()) || !lastVg197.equals(subscriberResponse.getVG029().getvG197()) || !lastVg269.equals(subscriberResponse.getVG029().getvG269()) || !lastVg268.equals(subscriberResponse.getVG029().getvG268()) || !lastVg039.equals(subscriberResponse.getVG029().getVG039())) {
                    ((PumpTrendsFragment) selectedFragment).clearPreviousData();
                    lastVg270 = subscriberResponse.getVG029().getvG270();
                    lastVg197 = subscriberResponse.getVG029().getvG197();
                    lastVg269 = subscriberResponse.getVG029().getvG269();
                    lastVg268 = subscriberResponse.getVG029().getvG268();
                    lastVg039 = subscriberResponse.getVG029().getVG039();
                }
                new Handler().postDelayed(this::hideDataLoadingProgress, 1000);
                trendsRestart = false;
                loadTrends = true;
                if (!TO_SCHEDULE) {
                    new Handler().postDelayed(() -> handleCommandDelays(1639, "read:VG092"), 90);
                } else {
                    new Handler().postDelayed(() -> handleCommandDelays(991, "read:VG030"), 90);
                }
                // trendsRestart ends true, so the next completed pass also pushes data to the
                // trends tab.
                trendsRestart = true;
            } else {
                if (!TO_SCHEDULE) {
                    new Handler().postDelayed(() -> handleCommandDelays(1639, "read:VG092"), 90);
                }
            }
        } else if (TO_SCHEDULE) {
            removeHandler();
            new Handler().postDelayed(() ->
                    handleCommandDelays(991, "read:VG030"), 90);
        } else {
            if (getSelFrag() instanceof PumpSettingsFragment) {
                handleCommandDelays(1638, "read:VG092");
            } else if (getSelFrag() instanceof PumpTrendsFragment) {
                handleCommandDelays(1639, "read:VG092");
            } else if (getSelFrag() instanceof PumpControlFragment) {
                handleCommandDelays(1615, "read:VG092");
            } else {
                hideDataLoadingProgress();
            }
        }
    }


    /**
     * The receiver acts on disconnect, service discovery and data broadcasts; the other two
     * actions reach it without effect.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    /**
     * Scanning starts only when location permission is granted; a refusal leaves the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                requireActivity().onBackPressed();
            }
        }
    }

    /**
     * Only shows the message with an OK button that dismisses it; the screen stays open.
     */
    private void showAlertAndExit(String msg) {
        mAlertHelper.showAlert(msg, getActivity().getString(R.string.ok), (dialog, which) -> dialog.dismiss(), false);
    }

    /**
     * Binds PumpBLService once; the connect call follows from onServiceConnected only after
     * initialize succeeds.
     */
    private void startGattService() {
        if (mServiceConnection != null) {
            return;
        }
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mBluetoothLeService = ((PumpBLService.LocalBinder) iBinder).getService();
                // A failed initialize leaves mBluetoothLeService set but never connected, and the
                // user gets the connection error.
                if (!mBluetoothLeService.initialize()) {
                    hideDataLoadingProgress();
                    showAlertAndExit(getActivity().getString(R.string.error_ble_connection));
                    return;
                }
                showLoadingProgress(getActivity().getString(R.string.info_wait), true);
                mBluetoothLeService.connect(deviceAddress, true);
            }

            // Called when the service process dies; commands are no longer sent because the
            // service reference is nulled.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mBluetoothLeService = null;
                hideDataLoadingProgress();
                showAlertAndExit(getActivity().getString(R.string.error_ble_connection));
            }
        };
        Intent gattServiceIntent = new Intent(getActivity(), PumpBLService.class);
        requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Creates the empty snapshot that every reply handler writes into, so this must run before any
     * BLE or MQTT data arrives.
     */
    private void setUpBluetooth() {
        subscriberResponse = new SubscriberResponse();
        VG029 vg029 = new VG029();
        subscriberResponse.setVG029(vg029);
        mHandler = new Handler();
        final BluetoothManager bluetoothManager = (BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        getSharedPreferencesEditor().putLong("preference_troubleshoot_interval", 5L).commit();
    }

    /**
     * Any other request code or a refused Bluetooth request also leaves the screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            startScan();
        } else {
            requireActivity().onBackPressed();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelSpeech();
    }

    /**
     * Clears only handler; callbacks posted on new Handler() instances and the scan timeout on
     * mHandler keep running.
     */
    public void removeHandler() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Asks before updating; on confirm, the OTA payload from OTAHelper is published over MQTT and
     * a watchdog checks every 10 s that progress keeps arriving.
     */
    private void updateOTAversion(final String publish) {

        mAlertHelper.showAlert(null, getString(R.string.want_to_update_ota), getString(R.string.update), getString(R.string.exit), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCommandThroughMQTT(publish, 0);
                dialog.dismiss();
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("0% updated");
                progressDialog.setCancelable(false);
                progressDialog.show();
                lastOTAUpdatedTime = System.currentTimeMillis();
                otaTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Example: last progress at time t, check at t + 80 s, so the gap exceeds
                        // 70 s and the update is reported failed and the watchdog task cancelled.
                        if (System.currentTimeMillis() - lastOTAUpdatedTime > 70000L && isAdded()) {
                            progressDialog.dismiss();
                            getActivity().runOnUiThread(() -> mAlertHelper.showAlert(null, "OTA update failed", getString(R.string.exit), (dialog, which) -> dialog.dismiss(),
                                    false));
                            otaTimerTask.cancel();
                            otaUpdateCheckerTimer.purge();
                        }
                    }
                };
                otaUpdateCheckerTimer.schedule(otaTimerTask, 0, 10000L);
            }
        }, (dialog, which) -> dialog.dismiss(), false);
    }

    /**
     * Looks up the product by serial for its device code and lets OTAHelper compare versions; a
     * newer version calls back updateOTAversion with the payload to publish.
     */
    private void checkOTAversion(String serialNo, String currentVersion) {
        Product product = mProductActions.getProductBySerialNumber(serialNo);
        String modelCode = product.getDeviceCode();
        OTAHelper otaHelper = new OTAHelper(getContext(), currentVersion, "PUMP", modelCode, this::updateOTAversion);
        otaHelper.checkOTAVersion();
    }

    /**
     * Status values from VG990: -5 to -1 are failures, 1 is success, and anything else is shown as
     * a percentage. Every value restarts the 70-second watchdog.
     */
    public void updatedOTA(int status) {
        lastOTAUpdatedTime = System.currentTimeMillis();
        String message;
        switch (status) {
            case -5:
                message = "OTA update failed due to " + "Boot partition set failed";
                break;
            case -4:
                message = "OTA update failed due to " + "OTA_END failed";
                break;
            case -3:
                message = "OTA update failed due to " + "OTAU Start to fail";
                break;
            case -2:
                message = "OTA update failed due to " + "OTAU data write failure";
                break;
            case -1:
                message = "OTA update failed due to " + "OTAU data read failure";
                break;
            case 1:
                message = "Updated successfully";
                break;
            default:
                message = "";
        }
        // A final result dismisses the progress and cancels the shared watchdog timer for good.
        if (!message.isEmpty()) {
            progressDialog.dismiss();
            otaUpdateCheckerTimer.cancel();
            mAlertHelper.showAlert(null, message, getActivity().getString(R.string.exit), (dialog, which) -> {
                if (status == 1) {
                    dialog.dismiss();
                    showLoadingProgress(getActivity().getString(R.string.restarting), false);
                    mqttHelper.setMQTTCallback(null);
                    // After a success the helper stops receiving callbacks; after 25 s plus a 1 s
                    // timer a new session is started with the same key pair.
                    new Handler().postDelayed(() -> {
                        publishTimer = new Timer();
                        publishTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mqttHelper = new MQTTHelper(getContext(), mPump.getSerialNumber(), "", "PMP", Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, "start".getBytes()), Base64.DEFAULT));
                                mqttHelper.setMQTTCallback(PumpHomeFragment.this);
                            }
                        }, 1000);
                    }, 25000);
                } else {
                    dialog.dismiss();
                }
            }, false);
        } else {
            // Example: status 45 shows "45% updated"; status 0 or any unmapped value is shown the
            // same way.
            progressDialog.setMessage(status + "% updated");
        }
    }

    /**
     * Maps a decimal alarm word to one alarm code by its highest set bit, read in the lower 16
     * bits; non-numeric input returns 0.
     */
    private int getAlarmDataCode(String code) {
        try {
            // OR-ing 0x10000 fixes the binary string at 17 digits, and dropping the leading '1'
            // leaves 16 digits, so index 15 is bit 0. Example: "1" gives "0000000000000001", index
            // 15, code 1.
            int number = Integer.parseInt(code) | 0x10000;
            String binary = Integer.toBinaryString(number);
            binary = binary.substring(1);
            int firstOccurrence = binary.indexOf('1');
            // Bits 0 to 6 give codes 1 to 7, bits 8 to 11 give 8, 10, 11 and 12. Bits 12 to 15 and
            // a zero word return 0. Example: "2048" sets bit 11, index 4, code 12.
            if (firstOccurrence == 15) {
                return 1;
            } else if (firstOccurrence == 14) {
                return 2;
            } else if (firstOccurrence == 13) {
                return 3;
            } else if (firstOccurrence == 12) {
                return 4;
            } else if (firstOccurrence == 11) {
                return 5;
            } else if (firstOccurrence == 10) {
                return 6;
            } else if (firstOccurrence == 9) {
                return 7;
            } else if (firstOccurrence == 8) {
                int secondOccurrence = binary.indexOf('1', firstOccurrence + 1);
                if (secondOccurrence == 15) {
                    return 1;
                } else if (secondOccurrence == 14) {
                    return 2;
                } else if (secondOccurrence == 13) {
                    return 3;
                } else if (secondOccurrence == 12) {
                    return 4;
                } else if (secondOccurrence == 11) {
                    return 5;
                } else if (secondOccurrence == 10) {
                    return 6;
                } else if (secondOccurrence == 9) {
                    return 7;
                } else {
                    return 0;
                }
            } else if (firstOccurrence == 7) {
                return 8;
            } else if (firstOccurrence == 6) {
                return 10;
            } else if (firstOccurrence == 5) {
                return 11;
            } else if (firstOccurrence == 4) {
                return 12;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * A zero code hides the card and lets the next fault speak again; any other code resets the
     * duplicate check so AlarmHandler's callback is shown even for the same fault.
     */
    public void handleErrorPopUpCode(String errorCode) {
        int alarmCode = getAlarmDataCode(errorCode);
        if (alarmCode == 0) {
            speakText = false;
            if (mWarningContainer.getVisibility() == View.VISIBLE) {
                mWarningContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            lastAlarmError = -2;
            mAlarmHandler.handleAlarmData(alarmCode, mProduct, 1);
        }
    }

    /**
     * -2 means no fault shown; onPumpFaultDetected ignores a code equal to this value.
     */
    private long lastAlarmError = -2;
    private float dx = 0.0F, dy = 0.0F;
    private boolean speakText = false;

    /**
     * Shows the warning card for a fault from AlarmHandler and speaks its title once until a zero
     * code resets speakText.
     */
    @Override
    public void onPumpFaultDetected(@NonNull Product product, int faultCode, String title, String message) {
        if (!isAdded()) {
            return;
        }
        // Repeated calls for the same code are dropped until handleErrorPopUpCode or
        // onPumpFaultCleared resets the stored code.
        if (lastAlarmError != faultCode) {
            lastAlarmError = faultCode;
        } else {
            return;
        }
        mAlertWarningDesc.setVisibility(View.GONE);
        mAlertWarning.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getActivity()));
        mAlertWarning.setText(title);
        alertWarningDescNew.setText(message);
        // Code 12 adds the holiday actions to the card. In Wi-Fi mode, after the user has acted on
        // it, the card returns only if the snapshot's VG008 is later than that moment.
        if (faultCode == 12) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                if (currentTime != null) {
                    if (DateConversion.getConvertedDate(subscriberResponse.getVG029().getVG008()).after(currentTime)) {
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
                // In BLE mode the code is set to -1 so the branch below still speaks and vibrates.
                faultCode = -1;
            }
        } else {
            mWarningContainer.setVisibility(View.VISIBLE);
        }
        Animation pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        mWarningContainer.findViewById(R.id.warningIcon).startAnimation(pulse);
        // A zero code also stores it under the error-code key through the preferences editor.
        if (faultCode != 0) {
            if (!speakText) {
                speakText = true;
                vibrateTheDevice();
                initTextToSpeech();
                speakText(title);
            }
        } else {
            speakText = false;
            getSharedPreferencesEditor().putInt("error_code", faultCode);
        }
    }

    /**
     * The card's OK switches holiday mode off and clears VG092; cancel clears only VG092. Both
     * hide the card, and in Wi-Fi mode they record the time used by the VG008 check.
     */
    private void holidayModeError() {
        mAlertWarningDesc.setVisibility(View.VISIBLE);
        mAlertWarningDesc.setOnClickListener(view -> mAlertHelper.showAlert(null, getActivity().getString(R.string.disable_holiday), getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
            // In BLE mode clearWarningAfterHoliday makes the reply to the VG273 write, case 1623,
            // also clear VG092.
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                currentTime = Calendar.getInstance().getTime();
                disableHolidayMode();
            } else {
                WRITE_FLAG = true;
                clearWarningAfterHoliday = true;
                sendSetCommandToDevice(1623, "VG273:0".getBytes());
            }
            if (mWarningContainer.getVisibility() == View.VISIBLE) {
                mWarningContainer.setVisibility(View.INVISIBLE);
            }
        }, (dialog, which) -> {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                currentTime = Calendar.getInstance().getTime();
                callPublish("VG092:0", 0);
            } else {
                sendSetCommandToDevice(1635, "VG092:0".getBytes());
            }
            if (mWarningContainer.getVisibility() == View.VISIBLE) {
                mWarningContainer.setVisibility(View.INVISIBLE);
            }
        }, false));
    }

    /**
     * Resets the duplicate check so the same fault can show again, and removes the card from the
     * layout.
     */
    @Override
    public void onPumpFaultCleared(@NonNull Product product) {
        if (!isAdded()) {
            return;
        }
        lastAlarmError = -2;
        if (mWarningContainer.getVisibility() == View.VISIBLE) {
            mWarningContainer.setVisibility(View.GONE);
        }
    }

    private TextView mAlertWarning, mAlertWarningDesc, alertWarningDescNew;

    private void disableHolidayMode() {
        sendCommandThroughMQTT("VG273:0", 0);
        sendCommandThroughMQTT("VG092:0", 0);
    }

    /**
     * Levels 1 to 4 pick a signal icon; any other value, including 0, shows the empty one.
     */
    private void changeWifiStatus(int status) {
        switch (status) {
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
     * Shows the BLE icon lit only while the GATT services are connected.
     */
    public void glowBlIcon() {
        if (BLUETOOTH_CONNECTION) {
            connectionMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bluetooth_glow));
        } else {
            connectionMode.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_bluetooth_off));
        }
    }

    /**
     * Maps a signal strength in dBm to a level. Example: -55 gives 3, -85 gives 1, and -95 also
     * gives 1.
     */
    private void handleWifiStrength(int strength) {
        if (strength >= -40) {
            changeWifiStatus(4);
        } else if (strength >= -60) {
            changeWifiStatus(3);
        } else if (strength >= -80) {
            changeWifiStatus(2);
        } else if (strength > -89) {
            changeWifiStatus(1);
        } else if (strength < -89) {
            changeWifiStatus(1);
        }
    }

    /**
     * 1 enables the mode icon on the status tab; 0 disables it on the other tabs; other values
     * change nothing.
     */
    public void handleConnectionMode(int mode) {
        switch (mode) {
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

    /**
     * Coming back to the settings tab in BLE mode reads VG092 again to restart its chain.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getSelFrag() instanceof PumpSettingsFragment) {
            if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                new Handler().postDelayed(() -> handleCommandDelays(1638, "read:VG092"), 100);
            }
        }
    }

    @Override
    public void onPumpDoDiagnose() {
        //Ignore
    }

    /**
     * MQTT message handling: plain status words count toward a connection error; other messages
     * are Base64 decoded and decrypted with the key pair, then treated as OTA progress or as a
     * full JSON snapshot.
     */
    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage mqttMessage) {
        if (!isAdded()) {
            return;
        }
        // Example: the sixth "shutdown" or "online" in a row makes the count 6, which is over 5,
        // so the error is shown and the count reset; any other message resets it to 0.
        if (mqttMessage.toString().equals("shutdown") || mqttMessage.toString().equals("online")) {
            shutdownCount++;
            if (shutdownCount > 5) {
                hideDataLoadingProgress();
                changeWifiStatus(0);
                showErrorInitially();
                shutdownCount = 0;
            }
        } else {
            shutdownCount = 0;
            String dataToProcess = mqttMessage.toString();
            dataToProcess = Crypto.decrypt(PumpConstants.KEY1, PumpConstants.KEY2, org.apache.commons.codec.binary.Base64.decodeBase64(dataToProcess.getBytes()));
            if (dataToProcess != null && dataToProcess.contains("VG990:")) {
                // The text after the first "VG990:" is passed through removeColon and parsed; a
                // non-numeric value starting with '1' still counts as success.
                String otaStatus = removeColon(dataToProcess.trim().split("VG990:")[1]);
                try {
                    this.status = Integer.parseInt(otaStatus.trim());
                    updatedOTA(this.status);
                } catch (NumberFormatException nfe) {
                    if (otaStatus.startsWith("1")) {
                        updatedOTA(1);
                    }
                }
                hideDataLoadingProgress();
            } else {
                // A JSON snapshot replaces the BLE-built one. VG011 must parse as an int for the
                // signal icon, otherwise NumberFormatException ends this callback before the tabs
                // are refreshed.
                if (dataToProcess != null && dataToProcess.startsWith("{")) {
                    gson = new Gson();
                    subscriberResponse = gson.fromJson(dataToProcess, SubscriberResponse.class);
                    subscriberData = gson.toJson(subscriberResponse);
                    getSharedPreferencesEditor().putString("subscriber_data", subscriberData).commit();
                    getModel();
                    handleErrorPopUpCode(subscriberResponse.getVG029().getVG092());
                    completeSubscription();
                    handleWifiStrength(Integer.parseInt(subscriberResponse.getVG029().getVG011()));
                    mEditor.putString(PumpConstants.TANK_CAPACITY, subscriberResponse.getVG029().getvG268()).commit();
                    hideDataLoadingProgress();
                    updateAllScreens();
                    // The version check runs once per fragment, on the first snapshot, with VG012
                    // as the current version.
                    if (!isOTAChecked) {
                        isOTAChecked = true;
                        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                        checkOTAversion(mPump.getSerialNumber(), subscriberResponse.getVG029().getVG012());
                    }
                }
            }
        }
    }

    private int shutdownCount = 0;
    public AlertDialog shutDialog;

    /**
     * OK leaves the screen; the second button opens the internet settings screen.
     */
    private void showErrorInitially() {
        mAlertHelper.showAlert(null, getActivity().getString(R.string.error_pump_connection), getActivity().getString(R.string.ok), getActivity().getString(R.string.wifi_settings), (dialog, which) -> {
            dialog.dismiss();
            requireActivity().onBackPressed();
        }, (dialog, which) -> gotoInternetSettings(), false);
    }

    /**
     * @param e         The represents {@code Throwable} which was thrown in {@link MQTTHelper}
     * @param errorCode The represents {@code int} code which was thrown in {@link MQTTHelper}
     */
    @Override
    public void onMQTTFailure(Throwable e, int errorCode) {
        if (!isAdded()) {
            return;
        }
        hideDataLoadingProgress();
        // Errors are shown only in Wi-Fi mode; code 4 adds a button to the internet settings, and
        // other codes show the server-connection message.
        if (errorCode != 2 && PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            if (errorCode == 2) {
                showErrorAndExitToHome(false, getString(R.string.error_connection));
            } else if (errorCode == 4) {
                showErrorAndExitToHome(true, getString(R.string.error_pump_connection));
            } else {
                showErrorAndExitToHome(false, getString(R.string.error_server_connection));
            }
        }
    }

    /**
     * Reconnects are shown as a blocking progress until the next message or failure hides it.
     */
    @Override
    public void onMQTTReconnecting() {
        if (!isAdded()) {
            return;
        }
        showLoadingProgress(getString(R.string.info_connecting), false);
    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        //Unused method
    }

    /**
     * Closes any alert the selected child tab is showing so the two dialogs do not stack, then
     * shows the error, whose OK leaves the screen.
     */
    private void showErrorAndExitToHome(boolean showSetting, String msg) {
        Fragment fragment = getSelFrag();
        if (fragment != null) {
            if (fragment instanceof BaseFragment) {
                androidx.appcompat.app.AlertDialog alertDialog = ((BaseFragment) fragment).alertDialog;
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        }
        if (!isAdded() && getActivity() == null) {
            return;
        }
        if (showSetting) {
            mAlertHelper.showAlert(null, msg, getString(R.string.ok), getString(R.string.wifi_settings), (dialog, which) -> {
                dialog.dismiss();
                requireActivity().onBackPressed();
            }, (dialog, which) -> gotoInternetSettings(), false);
        } else {
            mAlertHelper.showAlert(msg, getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                requireActivity().onBackPressed();
            }, false);
        }
    }

    /**
     * Opens internet settings for the pump product code and also closes this screen.
     */
    private void gotoInternetSettings() {
        Intent intent = new Intent(getActivity(), InternetSettingsActivity.class);
        intent.putExtra("product_config_code", "PUMP");
        startActivity(intent);
        requireActivity().onBackPressed();
    }
}
