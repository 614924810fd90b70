/*
 * Runs the inverter home screen over one of two links and fills one shared status bundle from
 * either. On BLE, onBluetoothConnected builds the read list and queues start-up writes.
 * sendNextCommand then puts one frame in flight at a time, guarded by isWaiting. Either a reply
 * (onFrameReceived, then storeReading) or mResponseTimeout releases the next frame, and
 * mPollRunnable ends the pause between rounds. All of these timers run on the main-thread
 * mHandler. On MQTT, messages are posted to the same thread and decoded into the bundle before the
 * tabs are refreshed, while AlarmHandler callbacks drive the warning bar, vibration and speech.
 */
package com.lorriro.ui.inverter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.adaptor.TabViewPagerAdapter;
import com.lorriro.constant.Constants;
import com.lorriro.constant.URLConstants;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.inverter.AlarmHandler;
import com.lorriro.product.inverter.CommandGenerator;
import com.lorriro.product.inverter.InverterConstants;
import com.lorriro.product.inverter.InverterConstants.InverterCommands;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.product.inverter.internet.DataUtil;
import com.lorriro.product.inverter.internet.JSONUtils;
import com.lorriro.product.inverter.internet.model.ActualPacket;
import com.lorriro.product.inverter.internet.model.InfoPacket;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.Util;
import com.lorriro.view.TabLayout;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inverter home: hosts the status, solar, smart settings, switch settings, load management and
 * power trends tabs and keeps the shared status bundle (mInverterStatus) that they read and write.
 * <p>
 * Over BLE it talks through PumpBLService in the 8-byte frames of CommandGenerator: 0xFF, value
 * low, value high, register low, register high, flag (0x01 read, 0x00 write), 0xFF, 0xFF. The
 * inverter answers every frame with the same layout carrying the register's current value (after a
 * write, the value written), so replies are matched by register. The home reads all registers in
 * turn, hands the bundle to the tabs after each round and sends queued set commands first.
 * Over the internet it subscribes through MQTTHelper to device/dups/&lt;model&gt;/&lt;sn&gt; (and the lwt
 * topic); VG029 JSON packets fill the bundle through DataUtil and VG076 packets the power trends.
 */
public class InverterHomeFragment extends BaseFragment implements AlarmHandler.AlarmListener, MQTTHelper.MQTTListener {
    private static final String TAG = "InverterHomeFragment";
    /**
     * Argument key for the scan-list MAC address; its presence alone switches the screen into
     * scan-list mode in onViewCreated.
     */
    private static final String ADDRESS = "ADDRESS";
    /**
     * Used as the selected product code preference, as the product code handed to MQTTHelper and
     * as the tag of every MQTT publish.
     */
    private static final String PRODUCT_CODE = "INV";
    /**
     * Gap between a reply and the next frame, the wait for a reply before moving on, and the pause
     * between two reading rounds, in milliseconds.
     */
    private static final long COMMAND_GAP_MS = 70L;
    private static final long RESPONSE_TIMEOUT_MS = 1500L;
    private static final long POLL_INTERVAL_MS = 1000L;
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms; a stored forecast younger than this is reused unless a
     * refresh is forced.
     */
    private static final long WEATHER_REFRESH_MS = 3 * 60 * 60 * 1000L;

    /**
     * Static, so one flag is shared by every instance; it turns true only in onBluetoothConnected
     * and gates both sendSetCommandToDevice and sendNextCommand, so writes are dropped while it is
     * false.
     */
    public static boolean BLUETOOTH_CONNECTION;

    /**
     * Latest readings, under the keys of InverterConstants. The tabs read it and write their
     * changes into it before the device confirms them.
     */
    public Bundle mInverterStatus = new Bundle();
    /**
     * Capacity of one battery in Ah, from the stored inverter.
     */
    public int batteryCapacity;
    /**
     * Set only through onBatteryCharged from the alarm handler.
     */
    public boolean batteryCharged;
    /**
     * Recomputed in onFaultDetected for faults in the OVERLOAD to FUSE_BLOWN range and reset in
     * onFaultCleared.
     */
    public boolean fuseBlown;
    /**
     * Same lifecycle as fuseBlown; when it turns true the status tab is told to hide its battery
     * status.
     */
    public boolean lowBattery;
    /**
     * Status readings shown so far; StatusFragment counts it up.
     */
    public int mStatusReadingCount;

    /**
     * True in scan-list mode; the stored inverter is then never looked up, and every tab receives
     * the flag through its newInstance.
     */
    private boolean skipConnection = false;
    /**
     * Taken from the arguments in scan-list mode, otherwise from the stored inverter's MAC; an
     * empty value blocks BLE and raises the reset alert.
     */
    private String deviceAddress;
    private Product mInverterProduct;
    /**
     * Product details handed to StatusFragment; it holds only the "unknown" placeholders in
     * scan-list mode.
     */
    private final Bundle mProductInfo = new Bundle();

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private ImageView mConnectionMode;
    private View mWarningBar;
    private TextView mWarningTitle, mWarningInfo;

    private StatusFragment mStatusFragment;
    private SolarStatusFragment mSolarStatusFragment;
    private SmartSettingsFragment mSmartSettingsFragment;
    private SwitchSettingsFragment mSwitchSettingsFragment;
    private LoadManagementFragment mLoadManagementFragment;
    private PowerTrendsFragment mPowerTrendsFragment;

    private AlarmHandler mAlarmHandler;
    /**
     * -2 marks "no fault on the warning bar": onFaultCleared restores it, and onSolarCleaning
     * hides the bar only while it holds.
     */
    private int lastFault = -2;
    private ModeSelectionDialog modeSelectionDialog;

    /**
     * Bound to the main looper, so timeouts, poll restarts, reply handling and MQTT results all
     * run on one thread and touch the queue fields in turn.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending writes in arrival order; sendNextCommand drains all of them before sending any read.
     */
    private final ArrayDeque<Command> mSetCommands = new ArrayDeque<>();
    /**
     * Rebuilt on each connection; its order is the order in which registers are read within a
     * round.
     */
    private final List<Command> mReadCommands = new ArrayList<>();
    /**
     * Position of the next read; reaching the list size ends a round and resets it to 0.
     */
    private int mReadIndex;
    /**
     * True from the moment a frame is written until its reply or timeout, so at most one frame is
     * in flight.
     */
    private boolean isWaiting;
    /**
     * True during the POLL_INTERVAL_MS pause after a round; writes still go out, but reads wait
     * until mPollRunnable clears it.
     */
    private boolean isPollPaused;
    private int lastSendCommand;
    /**
     * Set by the first complete BLE round or the first valid VG029 packet; it hides the progress
     * once and lets tabs created later get the bundle.
     */
    private boolean isDataLoaded;

    /**
     * Non-null only while in internet mode; handleMQTTMessage drops any message that arrives after
     * it is cleared.
     */
    private MQTTHelper mqttHelper;

    /**
     * Pairs an InverterCommands id with the bytes to write; replies are matched by the register
     * inside the frame, not by this id.
     */
    private static class Command {
        final int id;
        final byte[] frame;

        Command(int id, byte[] frame) {
            this.id = id;
            this.frame = frame;
        }
    }

    private final Runnable mResponseTimeout = () -> {
        // No reply in time: the frame is dropped and the round goes on.
        isWaiting = false;
        // The next frame is sent at once here, without the COMMAND_GAP_MS delay used after a
        // reply.
        sendNextCommand();
    };

    /**
     * All three failure signals end in onBluetoothDisconnected; only a services-discovered
     * broadcast counts as connected, not a GATT-connected one.
     */
    private final InverterBleLink mLink = new InverterBleLink(new InverterBleLink.Listener() {
        @Override
        public void onServiceFailed() {
            onBluetoothDisconnected();
        }

        @Override
        public void onServiceLost() {
            onBluetoothDisconnected();
        }

        @Override
        public void onGattDisconnected() {
            onBluetoothDisconnected();
        }

        @Override
        public void onServicesDiscovered() {
            onBluetoothConnected();
        }

        @Override
        public void onDataAvailable(byte[] value) {
            onFrameReceived(value);
        }
    });

    /**
     * Ends the pause between rounds; if a write is still in flight, that write's own follow-up
     * call to sendNextCommand picks up the reads.
     */
    private final Runnable mPollRunnable = () -> {
        isPollPaused = false;
        if (!isWaiting) {
            sendNextCommand();
        }
    };

    public static Fragment newInstance() {
        InverterHomeFragment fragment = new InverterHomeFragment();
        // Empty arguments mean no ADDRESS key, so onViewCreated loads the stored inverter.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Opens the home for a device picked from the scan list, with no registered product behind it.
     * The tabs then show readings but refuse changes.
     */
    public static Fragment newInstance(String mac) {
        Bundle args = new Bundle();
        args.putString(ADDRESS, mac);
        InverterHomeFragment fragment = new InverterHomeFragment();
        // Only set on this instance; the ADDRESS argument is what keeps scan-list mode when the
        // fragment is re-created.
        fragment.skipConnection = true;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inverter_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSharedPreference();
        initHelpers();
        initActions();
        initTextToSpeech();
        // When the system re-creates the fragment with its no-argument constructor, skipConnection
        // is back to false; the ADDRESS check restores scan-list mode from the saved arguments.
        if (getArguments() != null && getArguments().containsKey(ADDRESS)) {
            skipConnection = true;
        }
        if (!skipConnection) {
            initInverter();
            if (mInverter == null) {
                // No inverter selected yet: the drawer offers connecting to one instead.
                getSharedPreferencesEditor().putString("selectedProductCode", PRODUCT_CODE).apply();
                getSharedPreferencesEditor().putString("selectedProductSN", "NONE").apply();
                ((MainActivity) requireActivity()).updateMenu(R.menu.menu_inverter_drawer_skip);
                ((MainActivity) requireActivity()).setSelectedMenu(R.id.nave_inverter_connect, false);
                // Leaves before the alarm handler, views and tabs are created, so none of the
                // later setup exists in this state.
                return;
            }
            // May be null when no product matches the serial number; the model name then falls
            // back to the inverter's model code.
            mInverterProduct = mProductActions.getProductBySerialNumber(mInverter.getSerialNumber());
        }
        try {
            // A failed construction leaves mAlarmHandler null, and every use of it checks for null
            // first.
            mAlarmHandler = new AlarmHandler(getActivity(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initProductInfo();
        initViews(view);
        setupViewPager();
        // Clears a flag that the static field may still carry from an earlier instance.
        BLUETOOTH_CONNECTION = false;
        // The stored mode starts as BLE on every opening; onBluetoothDisconnected, updateTab and
        // onMQTTFailure all branch on it.
        InverterPref.getInstance(getContext()).setInverterInWiFiMode(false);
        // Scan-list mode goes straight to BLE. A stored inverter with no address and no Wi-Fi gets
        // the reset alert and the settings page. A Wi-Fi-capable one gets the mode dialog even
        // without an address, and any other goes to BLE.
        if (skipConnection) {
            startBluetoothMode();
        } else if (TextUtils.isEmpty(deviceAddress) && !mInverter.getHasWiFi()) {
            // Never configured over BLE, so there is no address to connect to.
            mAlertHelper.showAlert(getString(R.string.error_ups_reset), getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                ((MainActivity) requireActivity()).setSelectedMenu(R.id.nav_inverter_settings, true);
            }, false);
        } else if (mInverter.getHasWiFi()) {
            showModeSelection(false);
        } else {
            startBluetoothMode();
        }
        // Forecasts are only fetched for solar models, whose solar tab draws them.
        if (isDupsSolarModel()) {
            getWeatherForeCastData(false);
        }
    }

    private void initProductInfo() {
        if (skipConnection) {
            // In this mode no product image or manual is put in, and batteryCapacity stays at its
            // default of 0.
            deviceAddress = requireArguments().getString(ADDRESS);
            String unknown = getString(R.string.unknown);
            mProductInfo.putString("name", unknown);
            mProductInfo.putString("model_name", unknown);
            mProductInfo.putString("serial_number", unknown);
            mProductInfo.putString("battery_type", "");
        } else {
            deviceAddress = mInverter.getMacAddress();
            mProductInfo.putString("name", mInverter.getName());
            mProductInfo.putString("model_name", mInverterProduct != null ? mInverterProduct.getModelName() : mInverter.getModelCode());
            mProductInfo.putString("serial_number", mInverter.getSerialNumber());
            mProductInfo.putString("product_image", mInverter.getProductUrl());
            mProductInfo.putString("product_manual", mInverter.getManualUrl());
            mProductInfo.putString("battery_type", mInverter.getBatteryType() != null ? mInverter.getBatteryType() : "");
            try {
                // Any RuntimeException from reading the stored capacity leaves batteryCapacity at
                // 0 instead of failing the screen.
                batteryCapacity = mInverter.getBatteryCapacity();
            } catch (RuntimeException e) {
                batteryCapacity = 0;
            }
        }
        // Put in both modes, so the status tab always receives the address in use.
        mProductInfo.putString("mac_id", deviceAddress);
        // SwitchSettingsFragment reads the model name from the status bundle.
        mInverterStatus.putString("model_name", mProductInfo.getString("model_name"));
    }

    private void initViews(View view) {
        mViewPager = view.findViewById(R.id.inverterPager);
        mTabLayout = view.findViewById(R.id.inverterTabs);
        mConnectionMode = view.findViewById(R.id.inverterConnectionMode);
        mWarningBar = view.findViewById(R.id.inverterWarningBar);
        mWarningTitle = view.findViewById(R.id.inverterWarningTitle);
        mWarningInfo = view.findViewById(R.id.inverterWarningInfo);
        ((BaseActivity) requireActivity()).getToolbarTitleView().setText(mProductInfo.getString("name"));
        mConnectionMode.setOnClickListener(v -> {
            // The icon only reopens the dialog for a stored Wi-Fi-capable inverter, and passes
            // true so that Cancel keeps the screen open.
            if (!skipConnection && mInverter != null && mInverter.getHasWiFi()) {
                showModeSelection(true);
            }
        });
    }

    private void setupViewPager() {
        boolean isSolar = isDupsSolarModel();
        // Every tab receives this fragment as its host, which is how they reach mInverterStatus
        // and the send methods.
        mStatusFragment = StatusFragment.newInstance(this, skipConnection, mProductInfo, isSolar);
        mSmartSettingsFragment = SmartSettingsFragment.newInstance(this, skipConnection);
        mSwitchSettingsFragment = SwitchSettingsFragment.newInstance(this, skipConnection);
        mLoadManagementFragment = LoadManagementFragment.newInstance(this, skipConnection);
        mPowerTrendsFragment = PowerTrendsFragment.newInstance(this);
        TabViewPagerAdapter adapter = new TabViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(mStatusFragment, getString(R.string.inv_home_tab_status));
        // The solar tab is added only for solar models; otherwise mSolarStatusFragment stays null,
        // which isViewReady treats as not ready.
        if (isSolar) {
            mSolarStatusFragment = SolarStatusFragment.newInstance(this, skipConnection);
            adapter.addFragment(mSolarStatusFragment, getString(R.string.inv_home_tab_solar));
        }
        adapter.addFragment(mSmartSettingsFragment, getString(R.string.inv_home_tab_smart));
        adapter.addFragment(mSwitchSettingsFragment, getString(R.string.inv_home_tab_switch));
        adapter.addFragment(mLoadManagementFragment, getString(R.string.inv_home_tab_load));
        adapter.addFragment(mPowerTrendsFragment, getString(R.string.inv_home_tab_trends));
        // A tab whose view is made after readings arrived gets the current bundle straight away.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f, @NonNull View v, @Nullable Bundle savedInstanceState) {
                // The status tab is left out and gets data only from updateAllTabs; the post runs
                // updateTab after the view-created callback has returned.
                if (isDataLoaded && f != mStatusFragment) {
                    mHandler.post(() -> updateTab(f));
                }
            }
        }, false);
        mViewPager.setAdapter(adapter);
        // Keeping every page alive means each tab keeps its view, and so receives every round's
        // update rather than only the visible ones.
        mViewPager.setOffscreenPageLimit(adapter.getCount());
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.changeTabsFont();
    }

    public boolean isDupsSolarModel() {
        // Compares the lower-cased model code with the prefix; a null inverter or model code gives
        // false.
        return mInverter != null && mInverter.getModelCode() != null
                && mInverter.getModelCode().toLowerCase().startsWith(InverterConstants.MODEL_SOLAR_PREFIX);
    }

    /**
     * cancelStatus is false for the first prompt, where Cancel leaves the screen, and true from
     * the icon, where Cancel keeps the current mode.
     */
    private void showModeSelection(boolean cancelStatus) {
        modeSelectionDialog = new ModeSelectionDialog(getActivity());
        modeSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modeSelectionDialog.setOnSelectListener(new ModeSelectionDialog.OnSelectListener() {
            @Override
            public void onSelectBluetooth() {
                modeSelectionDialog.dismiss();
                if (TextUtils.isEmpty(deviceAddress)) {
                    mAlertHelper.showAlert(getString(R.string.error_ups_reset), getString(R.string.ok), false);
                    return;
                }
                // Choosing BLE while already connected over BLE does nothing; otherwise MQTT is
                // stopped first and BLE started again.
                if (InverterPref.getInstance(getContext()).isInverterInWiFiMode() || !BLUETOOTH_CONNECTION) {
                    stopInternetMode();
                    startBluetoothMode();
                }
            }

            @Override
            public void onSelectWiFi() {
                modeSelectionDialog.dismiss();
                // Choosing Wi-Fi while already in Wi-Fi mode does nothing; otherwise the BLE link
                // is fully released before MQTT starts.
                if (!InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                    disconnectBluetooth();
                    startInternetMode();
                }
            }

            @Override
            public void onSelectCancel() {
                modeSelectionDialog.dismiss();
                if (!cancelStatus) {
                    requireActivity().onBackPressed();
                }
            }
        });
        modeSelectionDialog.show();
    }

    // ---------------------------------------------------------------- BLE

    private void startBluetoothMode() {
        // The mode flag turns to BLE before Bluetooth is even enabled, so a later disconnect shows
        // the BLE alert.
        InverterPref.getInstance(getContext()).setInverterInWiFiMode(false);
        mConnectionMode.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bluetooth_off));
        ((BaseActivity) requireActivity()).enableBluetooth(new BaseActivity.BluetoothEnableListener() {
            @Override
            public void onUnavailable() {
                Toast.makeText(getContext(), getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                // Without Bluetooth support, and equally on denial or rationale, the screen is
                // left at once.
                requireActivity().onBackPressed();
            }

            @Override
            public void onEnable() {
                showProgress(getString(R.string.info_connecting));
                // The receiver is registered before the bind asks for a connection, so the
                // services-discovered broadcast cannot arrive unheard; a repeat call adds no
                // second receiver.
                mLink.listen(requireActivity());
                startGattService();
            }

            @Override
            public void onDeny() {
                requireActivity().onBackPressed();
            }

            @Override
            public void onRationale() {
                requireActivity().onBackPressed();
            }
        });
    }

    private void startGattService() {
        // Already bound: reconnects on the existing service. If the binding is still pending,
        // nothing is done, because its onServiceConnected will connect.
        if (mLink.isBound()) {
            if (mLink.getService() != null) {
                mLink.getService().connect(deviceAddress, true);
            }
            return;
        }
        mLink.bind(requireActivity(), deviceAddress, true);
    }

    /**
     * Register and value of a reply frame, or null when the bytes are not a frame.
     */
    static int[] parseFrame(byte[] frame) {
        // Only the length and the leading 0xFF are checked. For example FF 08 00 1E 0C 01 FF FF
        // gives value 0x0008 = 8 and register 0x0C1E, returned as {register, value}.
        if (frame == null || frame.length < 6 || frame[0] != (byte) 0xFF) {
            return null;
        }
        int value = (frame[1] & 0xFF) | ((frame[2] & 0xFF) << 8);
        int register = (frame[3] & 0xFF) | ((frame[4] & 0xFF) << 8);
        return new int[]{register, value};
    }

    private void onBluetoothConnected() {
        if (mLink.getService() == null || !isAdded()) {
            return;
        }
        // If notifications on the read characteristic cannot be enabled, no reply would ever
        // arrive, so this is handled as a disconnect.
        if (!mLink.getService().enableReadCharacteristics()) {
            onBluetoothDisconnected();
            return;
        }
        BLUETOOTH_CONNECTION = true;
        // Counters restart so that the progress and the status count behave as on a first load
        // after every reconnection.
        mStatusReadingCount = 0;
        isDataLoaded = false;
        mConnectionMode.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bluetooth_glow));
        showProgress(getString(R.string.info_wait));
        buildReadCommands();
        mReadIndex = 0;
        isPollPaused = false;
        isWaiting = false;
        // Writes queued on an earlier connection are dropped so that they are not replayed onto
        // this one.
        mSetCommands.clear();
        // Tell the inverter the app is on BLE and set its clock before the first reading round.
        mSetCommands.add(new Command(InverterCommands.CMD_SEND_BLE_CONNECTED, CommandGenerator.setBluetoothSelected()));
        mSetCommands.add(new Command(InverterCommands.CMD_SET_PRESENT_TIME_FLAG, CommandGenerator.setPresentTimeFlagCommand()));
        mSetCommands.add(new Command(InverterCommands.CMD_SET_PRESENT_TIME, CommandGenerator.setPresentTimeCommand()));
        // The first frame, the BLE-connected write, leaves one command gap after discovery.
        mHandler.postDelayed(this::sendNextCommand, COMMAND_GAP_MS);
    }

    private void onBluetoothDisconnected() {
        // Read before the reset so the alert can tell a failed first connection from a lost one.
        boolean wasConnected = BLUETOOTH_CONNECTION;
        BLUETOOTH_CONNECTION = false;
        // Timers and queued writes are stopped even when the fragment is no longer added, so
        // nothing is sent to a dead link.
        stopPolling();
        if (!isAdded()) {
            return;
        }
        hideProgress();
        mConnectionMode.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_bluetooth_off));
        // In Wi-Fi mode the BLE teardown is expected and stays silent.
        if (!InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mAlertHelper.showAlert(getString(R.string.error_ble_connection), getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                // Dismissing leaves the screen only when this attempt never connected; after a
                // lost connection the screen stays open.
                if (!wasConnected && isAdded()) {
                    requireActivity().onBackPressed();
                }
            }, false);
        }
    }

    private void buildReadCommands() {
        // Each round holds 27 common reads plus 14 per-day reads, 41 in all, and 51 for solar
        // models; at 70 ms of gap after each reply that is at least 2,870 ms per round, before the
        // 1,000 ms pause.
        mReadCommands.clear();
        addRead(InverterCommands.CMD_GET_ALARM, CommandGenerator.getAlarmCommand());
        addRead(InverterCommands.CMD_GET_POWER_BUTTON_STATUS, CommandGenerator.getSwitchStatusCommand());
        addRead(InverterCommands.CMD_GET_LOAD_PERCENTAGE, CommandGenerator.getLoadPercentageCommand());
        addRead(InverterCommands.CMD_GET_BATTERY_PERCENTAGE, CommandGenerator.getBatteryPercentageCommand());
        addRead(InverterCommands.CMD_GET_BATTERY_CAPACITY, CommandGenerator.getBatteryCapacityCommand());
        addRead(InverterCommands.CMD_GET_BATTERY_REMAINING, CommandGenerator.getBatteryRemainingCommand());
        addRead(InverterCommands.CMD_GET_NO_OF_BATTERIES, CommandGenerator.getNumberOfBatteriesCommand());
        addRead(InverterCommands.CMD_GET_BATTERY_VOLTAGE, CommandGenerator.getBatteryVoltageCommand());
        addRead(InverterCommands.CMD_GET_LOAD_CURRENT, CommandGenerator.getLoadCurrentCommand());
        addRead(InverterCommands.CMD_GET_MAIN_VOLTAGE, CommandGenerator.getMainsVoltageCommand());
        addRead(InverterCommands.CMD_GET_CHARGING_CURRENT, CommandGenerator.getChargingCurrentCommand());
        addRead(InverterCommands.CMD_GET_SYSTEM_TEMPERATURE, CommandGenerator.getSystemTemperatureCommand());
        addRead(InverterCommands.CMD_GET_FIRMWARE_VERSION, CommandGenerator.getFirmwareVersionCommand());
        addRead(InverterCommands.CMD_GET_VOLTAGE_REGULATOR_VALUE, CommandGenerator.getVoltageRegulatorCommand());
        addRead(InverterCommands.CMD_GET_MAIN_FORCE_CUT, CommandGenerator.getMainsForcedCutCommand());
        addRead(InverterCommands.CMD_GET_MAIN_FORCE_CUT_TIME, CommandGenerator.getMainsForcedCutTimeCommand());
        addRead(InverterCommands.CMD_GET_TURBO_CHARGING, CommandGenerator.getTurboChargingCommand());
        addRead(InverterCommands.CMD_GET_IRON_BOX_MODE, CommandGenerator.getIronBoxModeCommand());
        addRead(InverterCommands.CMD_GET_EXTRA_BACKUP, CommandGenerator.getExtraBackUpCommand());
        addRead(InverterCommands.CMD_GET_HOLIDAY_MODE, CommandGenerator.getHolidayModeCommand());
        addRead(InverterCommands.CMD_GET_POWER_MODE, CommandGenerator.getSelectedPowerModeCommand());
        addRead(InverterCommands.CMD_GET_CHARGING_MODE, CommandGenerator.getChargingModeCommand());
        addRead(InverterCommands.CMD_GET_BATTERY_TYPE, CommandGenerator.getBatteryTypeCommand());
        addRead(InverterCommands.CMD_GET_BATTERY_TYPE_CHANGE_TIMER, CommandGenerator.getBatteryLockedStatusCommand());
        addRead(InverterCommands.CMD_GET_LOAD_ALARM, CommandGenerator.getLoadAlarmCommand());
        addRead(InverterCommands.CMD_GET_BATTERY_ALARM, CommandGenerator.getBatteryAlarmCommand());
        addRead(InverterCommands.CMD_GET_BUZZER_SETTINGS, CommandGenerator.getBuzzerSettingCommand());
        for (int day = 1; day <= 7; day++) {
            // The ids for days 2 to 7 are taken as the day-1 id plus the day offset, in both the
            // count and the duration series.
            addRead(InverterCommands.CMD_GET_DAY_1_COUNT + day - 1, CommandGenerator.getDayCountCommand(day));
            addRead(InverterCommands.CMD_GET_DAY_1_DURATION + day - 1, CommandGenerator.getDayDurationCommand(day));
        }
        if (isDupsSolarModel()) {
            addRead(InverterCommands.CMD_GET_SOLAR_ALARM, CommandGenerator.getSolarAlarmCommand());
            addRead(InverterCommands.CMD_GET_SOLAR_CURRENT, CommandGenerator.getSolarCurrentCommand());
            addRead(InverterCommands.CMD_GET_SOLAR_GAUGE, CommandGenerator.getSolarGaugeCommand());
            addRead(InverterCommands.CMD_GET_SOLAR_SAVINGS_TODAY, CommandGenerator.getSolarSavingsTodayCommand());
            addRead(InverterCommands.CMD_GET_SOLAR_SAVINGS_YESTERDAY, CommandGenerator.getSolarSavingsYesterdayCommand());
            addRead(InverterCommands.CMD_GET_SOLAR_SAVINGS_TOTAL, CommandGenerator.getSolarSavingsTotalCommand());
            addRead(InverterCommands.CMD_GET_POWER_SAVER_MODE, CommandGenerator.getPowerSaverModeCommand());
            addRead(InverterCommands.CMD_GET_DAY_TIME_LOAD_USAGE, CommandGenerator.getDayTimeLoadUsageCommand());
            addRead(InverterCommands.CMD_NIGHT_FORCED_CUT, CommandGenerator.getNightForceCutCommand());
            addRead(InverterCommands.CMD_GET_SOLAR_CLEANING, CommandGenerator.getSolarCleaning());
        }
    }

    private void addRead(int id, byte[] frame) {
        mReadCommands.add(new Command(id, frame));
    }

    /**
     * Queues a write for the BLE link; it goes out before the next reading frame.
     */
    public void sendSetCommandToDevice(int commandId, byte[] command) {
        // Writes made while there is no connection are dropped, not queued for later.
        if (mLink.getService() == null || !BLUETOOTH_CONNECTION) {
            return;
        }
        mSetCommands.add(new Command(commandId, command));
        // Sent at once when nothing is in flight, even during the pause between rounds, because
        // sendNextCommand checks the write queue before the pause.
        if (!isWaiting) {
            sendNextCommand();
        }
    }

    private void sendNextCommand() {
        if (mLink.getService() == null || !BLUETOOTH_CONNECTION) {
            // Clearing the flag here stops a later reply or timeout from acting on a link that is
            // gone.
            isWaiting = false;
            return;
        }
        Command command = mSetCommands.poll();
        if (command == null) {
            // During the pause, or when no reads are built, sending stops; mPollRunnable or the
            // next queued write starts it again.
            if (isPollPaused || mReadCommands.isEmpty()) {
                isWaiting = false;
                return;
            }
            if (mReadIndex >= mReadCommands.size()) {
                mReadIndex = 0;
                isPollPaused = true;
                isWaiting = false;
                // The tabs are refreshed before the pause starts, once per complete pass over
                // mReadCommands.
                onReadingRoundComplete();
                mHandler.postDelayed(mPollRunnable, POLL_INTERVAL_MS);
                return;
            }
            command = mReadCommands.get(mReadIndex++);
        }
        isWaiting = true;
        lastSendCommand = command.id;
        mLink.getService().writeRXCharacteristic(command.frame);
        // Removing any earlier timeout before posting keeps exactly one timeout pending, tied to
        // this frame.
        mHandler.removeCallbacks(mResponseTimeout);
        mHandler.postDelayed(mResponseTimeout, RESPONSE_TIMEOUT_MS);
    }

    private void stopPolling() {
        mHandler.removeCallbacks(mResponseTimeout);
        mHandler.removeCallbacks(mPollRunnable);
        // Queued writes are discarded. mReadIndex is left as it is, and onBluetoothConnected
        // resets it on the next connection.
        mSetCommands.clear();
        isWaiting = false;
        isPollPaused = false;
    }

    private void onFrameReceived(byte[] frame) {
        int[] reply = parseFrame(frame);
        if (reply == null) {
            return;
        }
        // Stored before the isWaiting check, so unsolicited frames and replies that arrive after a
        // timeout still update the bundle.
        storeReading(reply[0], reply[1]);
        if (!isWaiting) {
            // A frame the inverter sent on its own answers nothing that is pending.
            return;
        }
        mHandler.removeCallbacks(mResponseTimeout);
        isWaiting = false;
        mHandler.postDelayed(() -> {
            // Checked again after the gap, because sendSetCommandToDevice may already have sent a
            // write during those 70 ms.
            if (!isWaiting) {
                sendNextCommand();
            }
        }, COMMAND_GAP_MS);
    }

    /**
     * Puts one register reading into the status bundle under the keys the tabs read, scaled as the
     * internet packets are: volts and amps in tenths, solar current in hundredths.
     */
    private void storeReading(int register, int value) {
        // The case is chosen by the register in the reply, not by the command id. A write's echo
        // therefore updates the bundle in the same way as a read.
        Bundle status = mInverterStatus;
        switch (register) {
            case 0x0C1E:
                // One word carries the alarm bits and, in bit 3, mains availability.
                status.putInt(InverterConstants.ALARM_DATA, value);
                status.putInt(InverterConstants.BACK_UP_MODE_STATUS, value);
                if (mAlarmHandler != null) {
                    mAlarmHandler.handleAlarmData(value, mInverterProduct);
                }
                break;
            case 0x0C16:
                status.putBoolean(InverterConstants.POWER_BUTTON_STATUS, value != 0);
                break;
            case 0x0C2C:
                status.putInt(InverterConstants.LOAD_PERCENTAGE, value);
                break;
            case 0x0C3C:
                status.putInt(InverterConstants.BATTERY_PERCENTAGE, value);
                break;
            case 0x0BCC:
                status.putInt(InverterConstants.BATTERY_CAPACITY, value);
                break;
            case 0x0C38:
                status.putFloat(InverterConstants.BATTERY_REMAINING, value);
                break;
            case 0x0C74:
                status.putInt(InverterConstants.NO_OF_BATTERIES, value);
                status.putInt(InverterConstants.NO_OF_BATTERIES_SOLAR, value);
                break;
            case 0x0C06:
                // Tenths to volts, for example 124 gives 12.4f.
                status.putFloat(InverterConstants.BATTERY_VOLTAGE, value / 10f);
                break;
            case 0x0C0C:
                // Integer division drops the tenth, for example 57 gives 5, unlike the float keys
                // above and below.
                status.putInt(InverterConstants.LOAD_CURRENT, value / 10);
                break;
            case 0x0C08:
                // Stored unscaled and as text, unlike the other readings.
                status.putString(InverterConstants.MAIN_VOLTAGE, String.valueOf(value));
                break;
            case 0x0C10:
                status.putFloat(InverterConstants.CHARGING_CURRENT, value / 10f);
                status.putFloat(InverterConstants.MAINS_CHARGING_CURRENT, value / 10f);
                break;
            case 0x0C0E:
                status.putFloat(InverterConstants.SYSTEM_TEMPERATURE, value);
                break;
            case 0x0BCA:
                status.putInt(InverterConstants.FIRMWARE_VERSION, value);
                break;
            case 0x0C24:
                status.putInt(InverterConstants.VOLTAGE_REGULATOR_VALUE, value);
                break;
            case 0x0C28:
                // Here and for turbo charging any non-zero value counts as on, while iron box,
                // holiday and power mode below are true only for exactly 1.
                status.putBoolean(InverterConstants.MAIN_FORCE_CUT, value != 0);
                break;
            case 0x0C2A:
                status.putInt(InverterConstants.MAIN_FORCE_CUT_TIME, value);
                break;
            case 0x0C30:
                status.putBoolean(InverterConstants.TURBO_CHARGING, value != 0);
                break;
            case 0x0C26:
                status.putBoolean(InverterConstants.IRON_BOX_MODE, value == 1);
                break;
            case 0x0C6E:
                // Only the exact value 1000 counts as on; every other value, 1 included, is off.
                status.putBoolean(InverterConstants.EXTRA_BACK_UP_MODE, value == 1000);
                break;
            case 0x0C32:
                status.putBoolean(InverterConstants.HOLIDAY_MODE, value == 1);
                break;
            case 0x0C18:
                status.putBoolean(InverterConstants.POWER_MODE, value == 1);
                status.putInt(InverterConstants.POWER_MODE_STATUS, value);
                break;
            case 0x0C1A:
                status.putInt(InverterConstants.CHARGING_MODE, value);
                break;
            case 0x0C1C:
                status.putInt(InverterConstants.BATTERY_TYPE, value);
                break;
            case 0x0C2E:
                status.putInt(InverterConstants.BATTERY_LOCK_STATUS, value);
                break;
            case 0x0C3A:
                status.putInt(InverterConstants.LOAD_ALARM, value);
                break;
            case 0x0C3E:
                status.putInt(InverterConstants.BATTERY_ALARM, value);
                break;
            case 0x0C20:
                status.putInt(InverterConstants.BUZZER_SETTINGS, value);
                break;
            case 0x0C80:
                status.putInt(InverterConstants.POWER_SAVER_MODE, value);
                break;
            case 0x0C84:
                status.putInt(InverterConstants.DAY_TIME_LOAD_USAGE, value);
                break;
            case 0x0C86:
                status.putInt(InverterConstants.NIGHT_FORCE_CUT, value);
                break;
            case 0x0C90:
                status.putInt(InverterConstants.HIGH_BIT_COMMAND, value);
                status.putInt(InverterConstants.SOLAR_ALARM, value);
                if (mAlarmHandler != null && isDupsSolarModel()) {
                    mAlarmHandler.handleSolarAlarmData(value, mInverterProduct);
                }
                break;
            case 0x0C76:
                // Hundredths, for example 345 gives 3.45f.
                status.putFloat(InverterConstants.SOLAR_CURRENT, value / 100f);
                break;
            case 0x0C96:
                status.putInt(InverterConstants.SOLAR_GAUGE_STATUS, value);
                break;
            case 0x0C7C:
                status.putInt(InverterConstants.SOLAR_SAVINGS_TODAY, value);
                break;
            case 0x0C7E:
                status.putInt(InverterConstants.SOLAR_SAVINGS_YESTERDAY, value);
                break;
            case 0x0C7A:
                status.putInt(InverterConstants.SOLAR_SAVINGS_TOTAL, value);
                break;
            case 0x0C8A:
                // Nothing is stored in the bundle for this register; the value only goes to the
                // alarm handler.
                if (mAlarmHandler != null) {
                    mAlarmHandler.handleSolarCleaning(value, mInverterProduct);
                }
                break;
            default:
                // Even registers in each block map to numbered keys, for example 0x0C44 gives (4 /
                // 2) + 1 = 3, so DAY_3_COUNT; odd or out-of-range registers are ignored.
                if (register >= 0x0C40 && register <= 0x0C4E && register % 2 == 0) {
                    status.putInt("DAY_" + ((register - 0x0C40) / 2 + 1) + "_COUNT", value);
                } else if (register >= 0x0C50 && register <= 0x0C5E && register % 2 == 0) {
                    status.putInt("DAY_" + ((register - 0x0C50) / 2 + 1) + "_DURATION", value);
                }
                break;
        }
    }

    private void onReadingRoundComplete() {
        if (!isAdded()) {
            return;
        }
        if (!isDataLoaded) {
            isDataLoaded = true;
            // The progress from onBluetoothConnected is hidden only after the first full round, so
            // the tabs open with a complete bundle.
            hideProgress();
        }
        updateAllTabs();
    }

    private void disconnectBluetooth() {
        // Polling stops before the link is released, so no timer fires into the released service.
        stopPolling();
        BLUETOOTH_CONNECTION = false;
        mLink.release();
    }

    // ---------------------------------------------------------------- tabs

    private boolean isViewReady(Fragment fragment) {
        // Covers the absent solar tab (null) and any tab whose view has not been made yet or is
        // already destroyed.
        return fragment != null && fragment.isAdded() && fragment.getView() != null;
    }

    private void updateAllTabs() {
        updateTab(mStatusFragment);
        updateTab(mSolarStatusFragment);
        updateTab(mSmartSettingsFragment);
        updateTab(mSwitchSettingsFragment);
        updateTab(mLoadManagementFragment);
        updateTab(mPowerTrendsFragment);
    }

    private void updateTab(Fragment fragment) {
        if (!isViewReady(fragment)) {
            return;
        }
        if (fragment == mStatusFragment) {
            // Without a capacity from the inverter, the charge is estimated from the battery
            // voltage and the stored capacity.
            mStatusFragment.setData(mInverterStatus, mInverterStatus.getInt(InverterConstants.BATTERY_CAPACITY) <= 0);
        } else if (fragment == mSolarStatusFragment) {
            mSolarStatusFragment.setData(mInverterStatus);
        } else if (fragment == mSmartSettingsFragment) {
            mSmartSettingsFragment.setData(mInverterStatus);
            mSmartSettingsFragment.setMainForceCutTimeData(mInverterStatus);
        } else if (fragment == mSwitchSettingsFragment) {
            mSwitchSettingsFragment.setData(mInverterStatus);
        } else if (fragment == mLoadManagementFragment) {
            mLoadManagementFragment.setData(mInverterStatus);
        } else if (fragment == mPowerTrendsFragment) {
            mPowerTrendsFragment.setLoadCurrentData(mInverterStatus);
            // In Wi-Fi mode the power-cut figures come from VG076 packets instead, pushed in
            // handleMQTTMessage.
            if (!InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                mPowerTrendsFragment.setPowerCutData(mInverterStatus);
            }
        }
    }

    // ---------------------------------------------------------------- internet (MQTT)

    private void startInternetMode() {
        InverterPref.getInstance(getContext()).setInverterInWiFiMode(true);
        // Packets cached from an earlier session are cleared so that stale values are not mixed
        // into the bundle.
        DataUtil.getInstance().clear();
        mStatusReadingCount = 0;
        isDataLoaded = false;
        mConnectionMode.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_wifi_range_0));
        showProgress(getString(R.string.info_wait));
        // Only reached for a stored Wi-Fi-capable inverter, since both paths to the mode dialog
        // require one, so mInverter is set here.
        mqttHelper = new MQTTHelper(getContext(), mInverter.getSerialNumber(), mInverter.getModelCode(), PRODUCT_CODE, "");
        mqttHelper.setMQTTCallback(this);
    }

    private void stopInternetMode() {
        if (mqttHelper != null) {
            // The callback is removed first so that no message or failure arrives during the
            // publish and destroy that follow.
            mqttHelper.setMQTTCallback(null);
            mqttHelper.publish("stop", PRODUCT_CODE);
            mqttHelper.destroy();
            mqttHelper = null;
        }
        InverterPref.getInstance(getContext()).setInverterInWiFiMode(false);
    }

    public void sendCommandThroughMQTT(String command) {
        // Does nothing outside internet mode.
        if (mqttHelper != null) {
            mqttHelper.publish(command, PRODUCT_CODE);
        }
    }

    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        String payload = message.toString();
        // The payload is turned into text on the client's callback thread, and the handling is
        // posted to the main thread, where views and the bundle are touched.
        mHandler.post(() -> handleMQTTMessage(topic, payload));
    }

    private void handleMQTTMessage(String topic, String payload) {
        // The mqttHelper check drops messages that were already posted when internet mode was
        // stopped.
        if (!isAdded() || mqttHelper == null) {
            return;
        }
        if (topic != null && topic.contains("/lwt/")) {
            // Any last-will payload other than "online", ignoring case and surrounding spaces,
            // counts as the device going offline.
            if (!"online".equalsIgnoreCase(payload.trim())) {
                hideProgress();
                showErrorAndExit(true, getString(R.string.inv_home_offline));
            }
            return;
        }
        if (JSONUtils.isJSONValid(payload, ActualPacket.class)) {
            ActualPacket actualPacket = JSONUtils.convertActualPacket(payload);
            // A packet without its VG029 block is ignored completely.
            if (actualPacket == null || actualPacket.getVG029() == null) {
                return;
            }
            DataUtil.getInstance().setCurrentActualPacket(actualPacket);
            try {
                // A partly filled packet keeps whatever DataUtil wrote before failing, and the
                // tabs are still refreshed.
                DataUtil.getInstance().setDataBundle(mInverterStatus, actualPacket);
            } catch (RuntimeException e) {
                Log.e(TAG, "Incomplete VG029 packet", e);
            }
            handleWifiStrength(Util.toInt(actualPacket.getVG029().getVg011()));
            if (mAlarmHandler != null) {
                // Alarms are evaluated again from the bundle after every packet, as storeReading
                // does for each alarm register over BLE.
                mAlarmHandler.handleAlarmData(mInverterStatus.getInt(InverterConstants.ALARM_DATA), mInverterProduct);
                if (isDupsSolarModel()) {
                    mAlarmHandler.handleSolarAlarmData(mInverterStatus.getInt(InverterConstants.SOLAR_ALARM), mInverterProduct);
                    mAlarmHandler.handleSolarCleaning(actualPacket.getVG029().getVG186(), mInverterProduct);
                }
            }
            if (!isDataLoaded) {
                isDataLoaded = true;
                hideProgress();
            }
            updateAllTabs();
        } else if (JSONUtils.isJSONValid(payload, InfoPacket.class)) {
            InfoPacket infoPacket = JSONUtils.convertInfoPacket(payload);
            if (infoPacket == null || infoPacket.getVG076() == null) {
                return;
            }
            DataUtil.getInstance().setCurrentInfoPacket(infoPacket);
            // Info packets only feed the power trends, and only that tab is refreshed.
            DataUtil.getInstance().setPowerTrendsBundle(mInverterStatus, infoPacket);
            if (isViewReady(mPowerTrendsFragment)) {
                mPowerTrendsFragment.setPowerCutData(mInverterStatus);
            }
        }
    }

    private void handleWifiStrength(int strength) {
        int level;
        // 0 is treated as no signal. Otherwise the thresholds apply from the top: for example -55
        // fails -40 but meets -60, giving range 3, and -85 gives range 1.
        if (strength == 0) {
            level = R.drawable.ic_wifi_range_0;
        } else if (strength >= -40) {
            level = R.drawable.ic_wifi_range_4;
        } else if (strength >= -60) {
            level = R.drawable.ic_wifi_range_3;
        } else if (strength >= -80) {
            level = R.drawable.ic_wifi_range_2;
        } else {
            level = R.drawable.ic_wifi_range_1;
        }
        mConnectionMode.setImageResource(level);
    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken imqttDeliveryToken) {
    }

    @Override
    public void onMQTTReconnecting() {
        mHandler.post(() -> {
            if (isAdded()) {
                showProgress(getString(R.string.info_connecting));
            }
        });
    }

    @Override
    public void onMQTTFailure(Throwable throwable, int errorType) {
        mHandler.post(() -> {
            // Failures that arrive after the switch back to BLE are ignored.
            if (!isAdded() || !InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                return;
            }
            hideProgress();
            // A lost connection only hides the progress, with no alert and no exit.
            if (errorType == MQTTHelper.ERROR_CONNECTION_LOST) {
                return;
            }
            if (errorType == MQTTHelper.ERROR_READ_FAILED) {
                // A read failure shows the offline message with a Wi-Fi settings button; every
                // other error shows the server message with OK only.
                showErrorAndExit(true, getString(R.string.inv_home_offline));
            } else {
                showErrorAndExit(false, getString(R.string.error_server_connection));
            }
        });
    }

    private void showErrorAndExit(boolean showSettings, String message) {
        if (showSettings) {
            // OK leaves the screen; the settings button opens InternetSettingsActivity and also
            // leaves the screen.
            mAlertHelper.showAlert(null, message, getString(R.string.ok), getString(R.string.wifi_settings), (dialog, which) -> {
                dialog.dismiss();
                requireActivity().onBackPressed();
            }, (dialog, which) -> {
                startActivity(new Intent(getActivity(), InternetSettingsActivity.class));
                requireActivity().onBackPressed();
            }, false);
        } else {
            mAlertHelper.showAlert(message, getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                requireActivity().onBackPressed();
            }, false);
        }
    }

    // ---------------------------------------------------------------- weather

    /**
     * Loads the five-day forecast for the inverter's location into the preference the solar tab
     * draws from. Without forceUpdate a forecast younger than three hours is reused.
     */
    public void getWeatherForeCastData(boolean forceUpdate) {
        if (mInverter == null || !isAdded()) {
            return;
        }
        // Both coordinates at 0 count as no location; the solar tab is redrawn from whatever
        // forecast is stored.
        if (mInverter.getLatitude() == 0 && mInverter.getLongitude() == 0) {
            refreshSolarForecast();
            return;
        }
        long lastUpdated = getSharedPreferences().getLong(Constants.PREFERENCE_WEATHER_FORECAST_LAST_UPDATED_TIME, 0L);
        // Reuse needs stored data and an age below three hours; for example, data saved two hours
        // ago is reused, and forceUpdate always fetches.
        if (!forceUpdate && getSharedPreferences().getString(Constants.PREFERENCE_WEATHER_FORECAST_DATA, null) != null
                && System.currentTimeMillis() - lastUpdated < WEATHER_REFRESH_MS) {
            refreshSolarForecast();
            return;
        }
        // The query carries the inverter's coordinates and the unit and key constants.
        String url = URLConstants.API_WEATHER_FORECAST + "?lat=" + mInverter.getLatitude() + "&lon=" + mInverter.getLongitude()
                + "&units=" + Constants.API_WEATHER_FORECAST_UNIT + "&appid=" + Constants.API_WEATHER_FORECAST_KEY;
        mRequestHelper.simpleStringRequest(Request.Method.GET, url, new RequestHelper.SimpleListener() {
            @Override
            public void onResponse(String response) {
                if (!isAdded()) {
                    return;
                }
                try {
                    String forecast = toForecastData(new JSONObject(response));
                    // The data and its timestamp are written only after parsing succeeds, so a bad
                    // reply leaves the old forecast and its age as they were.
                    getSharedPreferencesEditor().putString(Constants.PREFERENCE_WEATHER_FORECAST_DATA, forecast).apply();
                    getSharedPreferencesEditor().putLong(Constants.PREFERENCE_WEATHER_FORECAST_LAST_UPDATED_TIME, System.currentTimeMillis()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The tab is redrawn even after a parse failure, using the previously stored
                // forecast.
                refreshSolarForecast();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    // A failed request also redraws from the stored forecast.
                    refreshSolarForecast();
                }
            }
        });
    }

    /**
     * Reduces a forecast reply (a "list" of 3-hourly entries with dt_txt, main.temp and weather,
     * and a "city") to one entry a day with the date, temperature and weather words.
     */
    static String toForecastData(JSONObject response) throws JSONException {
        JSONArray list = response.getJSONArray("list");
        Map<String, JSONObject> days = new LinkedHashMap<>();
        // Any missing "dt_txt", "main" or "temp" throws JSONException and fails the whole
        // conversion, which the caller catches.
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            String dateTime = entry.getString("dt_txt");
            // The first ten characters are used as the day key; a shorter string is used whole.
            String date = dateTime.length() >= 10 ? dateTime.substring(0, 10) : dateTime;
            // The first entry of a day is kept unless the midday one comes later.
            if (!days.containsKey(date) || dateTime.contains("12:00")) {
                JSONObject day = new JSONObject();
                day.put("dt_txt", date);
                day.put("temp", entry.getJSONObject("main").getDouble("temp"));
                StringBuilder keywords = new StringBuilder();
                JSONArray weather = entry.optJSONArray("weather");
                if (weather != null && weather.length() > 0) {
                    keywords.append(weather.getJSONObject(0).optString("main")).append(' ')
                            .append(weather.getJSONObject(0).optString("description"));
                }
                day.put("weather_keywords", keywords.toString().trim());
                // Replacing a key in a LinkedHashMap keeps its original position, so days stay in
                // the order they first appear.
                days.put(date, day);
            }
        }
        JSONObject result = new JSONObject();
        JSONArray forecast = new JSONArray();
        for (JSONObject day : days.values()) {
            forecast.put(day);
        }
        result.put("forecast", forecast);
        JSONObject city = response.optJSONObject("city");
        // A missing city gives an empty location rather than an error.
        result.put("location", city != null ? city.optString("name") : "");
        return result.toString();
    }

    private void refreshSolarForecast() {
        if (isViewReady(mSolarStatusFragment)) {
            mSolarStatusFragment.createSolarForecastDynamicTableRow();
        }
    }

    // ---------------------------------------------------------------- alarms

    @Override
    public void onFaultDetected(Product product, int fault, String shortInfo, String longInfo) {
        if (!isAdded()) {
            return;
        }
        // Only faults in the OVERLOAD to FUSE_BLOWN range recompute the two battery flags; other
        // faults leave them as they were.
        if (fault >= AlarmHandler.OVERLOAD && fault <= AlarmHandler.FUSE_BLOWN) {
            lowBattery = fault == AlarmHandler.LOW_BATTERY;
            fuseBlown = fault == AlarmHandler.FUSE_BLOWN;
            if (lowBattery && isViewReady(mStatusFragment)) {
                mStatusFragment.batteryStatusHide();
            }
        }
        showWarning(shortInfo, longInfo);
        // The bar is refreshed on every call, but vibration and speech happen only when the fault
        // code changes, so a repeated alarm does not repeat them.
        if (lastFault != fault) {
            lastFault = fault;
            vibrateTheDevice();
            speakText(shortInfo);
        }
    }

    @Override
    public void onFaultCleared(Product product) {
        lowBattery = false;
        fuseBlown = false;
        // Restoring the marker lets the next fault vibrate and speak again, even when it is the
        // same fault as before.
        lastFault = -2;
        if (isAdded()) {
            mWarningBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMainForceCutChange(boolean isForceCut) {
        // Only stored here; the tabs see it at their next update.
        mInverterStatus.putBoolean(InverterConstants.MAIN_FORCE_CUT_SOLAR_ALARM, isForceCut);
    }

    @Override
    public void onSolarCleaning(Product product, boolean isCleaning, String date) {
        if (!isAdded()) {
            return;
        }
        if (isCleaning) {
            showWarning(date, null);
        } else if (lastFault == -2) {
            mWarningBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBatteryCharged(boolean isBatterySate) {
        batteryCharged = isBatterySate;
    }

    @Override
    public void onDoDiagnose() {
        // The same fault keeps coming back: over BLE the user may clear the inverter's faults.
        if (!isAdded() || !BLUETOOTH_CONNECTION || skipConnection) {
            return;
        }
        mAlertHelper.showAlert(null, getString(R.string.inv_home_diagnose), getString(R.string.yes), getString(R.string.no),
                (dialog, which) -> sendSetCommandToDevice(InverterCommands.CMD_CLEAR_FAULTS, CommandGenerator.getClearFaultsCommand()),
                (dialog, which) -> dialog.dismiss(), false);
    }

    /**
     * True when the battery type the inverter reports differs from the one stored for it.
     */
    @Override
    public boolean checkBatteryType() {
        // Returns false whenever either side is unknown: no stored type, or no type read from the
        // inverter yet.
        if (mInverter == null || TextUtils.isEmpty(mInverter.getBatteryType()) || !mInverterStatus.containsKey(InverterConstants.BATTERY_TYPE)) {
            return false;
        }
        // The reported code is turned into its label and compared with the stored string, trimmed
        // and ignoring case.
        CharSequence reported = Util.getBatteryTypeTL(getContext(), mInverterStatus.getInt(InverterConstants.BATTERY_TYPE));
        return reported != null && !TextUtils.isEmpty(reported)
                && !reported.toString().trim().equalsIgnoreCase(mInverter.getBatteryType().trim());
    }

    private void showWarning(String title, String info) {
        mWarningTitle.setText(title);
        mWarningInfo.setText(info);
        // An empty detail line is hidden so that the bar shows only the title.
        mWarningInfo.setVisibility(TextUtils.isEmpty(info) ? View.GONE : View.VISIBLE);
        mWarningBar.setVisibility(View.VISIBLE);
    }

    // ---------------------------------------------------------------- progress and teardown

    private void showProgress(String label) {
        // Does nothing when the host activity is not a BaseActivity or is already gone.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showLoadingProgress(label, true);
        }
    }

    private void hideProgress() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideLoadingProgress();
        }
    }

    @Override
    public void onDestroyView() {
        // A dialog still showing would otherwise outlive the view it was opened from.
        if (modeSelectionDialog != null && modeSelectionDialog.isShowing()) {
            modeSelectionDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // All posted timeouts, poll restarts and MQTT results are dropped first, so none runs
        // during or after the teardown.
        mHandler.removeCallbacksAndMessages(null);
        // Both links are torn down only while an activity is attached, since stopInternetMode and
        // hideProgress need it.
        if (getActivity() != null) {
            disconnectBluetooth();
            stopInternetMode();
            hideProgress();
        }
        BLUETOOTH_CONNECTION = false;
        // Cached packets are cleared whether or not the links were torn down, so the next screen
        // starts from an empty cache.
        DataUtil.getInstance().clear();
        super.onDestroy();
    }
}
