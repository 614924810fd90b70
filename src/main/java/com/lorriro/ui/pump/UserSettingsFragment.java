/*
 * Builds one settings screen for a pump, a stabilizer or an Iris/Pebble product, chosen by the
 * TYPE argument, which decides which rows show and where each tap leads. The notification,
 * vibration and voice switches are posted to a server, and the values in the reply are written
 * back to shared preferences. For pumps, tapping the tank capacity scans over BLE for the stored
 * MAC address, binds PumpBLService and runs a reply-driven chain: serial-number auth, date/time,
 * capacity read, then a picker whose choice is written and read back. The isWaiting and
 * isSetCommandPending flags keep one write outstanding at a time, with a set command queued until
 * the next reply arrives.
 */
package com.lorriro.ui.pump;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.fan.views.RadioButton;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.stabilizer.ac.AcConfigurationActivity;
import com.lorriro.ui.stabilizer.ac.FilterCleanActivity;
import com.lorriro.ui.stabilizer.home.GeoFencingActivity;
import com.lorriro.ui.verano.ConfigInfoPebbleActivity;
import com.lorriro.ui.verano.iris.IrisModeSelectionDialog;
import com.lorriro.ui.verano.iris.IrisSmartConfigActivity;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mSharedPreferences, mEditor, mAlertHelper, mHandler, mPump, mStabilizer and the init* helpers
 * used below are inherited from BaseFragment.
 */
public class UserSettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request code for ConfigInfoActivity; onActivityResult matches it with RESULT_OK to go back
     * to the pump or stabilizer home.
     */
    private final int REQUEST_RECONFIGURE = 100;
    /**
     * Request code passed along with the location permission request in checkLocationPermissions.
     */
    private final int LOCATION_REQUEST_CODE = 106;
    private String snNo, deviceName;
    /**
     * Static, so one value is shared by every instance of this fragment; onBluetoothDisconnected
     * resets it to false.
     */
    private static boolean tcRead = false;
    private ConstraintLayout clReconfigure, clRemoteConfig, clAcFilter, clGeoFence, clTankCapacity, clActivityLog, clCompatibility, clConnectionMode;
    private SwitchCompat scNotification, scVibration, scVoice, scCompatibility, scConnectionMode;
    private TextView tvTC, tvReconfigure;
    private ImageView ivEdit;
    /**
     * bleConn turns true once any data broadcast arrives and decides whether a capacity tap opens
     * the picker at once or starts a scan. isWaiting means a write is awaiting its reply.
     * isSetCommandPending means a set command is queued behind that write.
     */
    private boolean bleConn, isSetCommandPending, isWaiting;
    /**
     * The queued set command's bytes, replayed by handleOnDataAvailable when the next reply
     * arrives.
     */
    private byte[] pendingSetCommand;
    private int pendingSetCommandId;
    /**
     * Id of the last command written; handleOnDataAvailable switches on it to decide what a reply
     * means.
     */
    private int lastSendCommand;

    /**
     * Request code for the system enable-Bluetooth screen; RESULT_OK for it restarts the scan in
     * onActivityResult.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    /**
     * Last reply with every "U" removed, as passed on to handleOnDataAvailable.
     */
    private String rs;
    /**
     * Address the scan callback looks for, copied from mPump.getMacAddress() in initWaterPump.
     */
    public String macId = "";
    /**
     * Scan timeout in milliseconds: 10000 ms = 10 seconds before the not-found alert.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Kept so a new scan can cancel the previous scan's pending timeout before posting its own.
     */
    private Runnable scanTimeout;

    // BLE Service
    private PumpBLService mBluetoothLeService;
    /**
     * The scan callback, service connection and receiver are each created once and reused; their
     * init methods return early when the field is already set.
     */
    private BluetoothAdapter.LeScanCallback mBluetoothScanCallBack;
    private ServiceConnection mServiceConnection;
    private BroadcastReceiver mGattUpdateReceiver;

    /**
     * Last status values from the server reply, stored as ints (1 = on) before being written to
     * preferences as booleans.
     */
    private int notificationStatus, vibrationStatus, voiceAlarmStatus;
    private Verano verano;
    private IrisModeSelectionDialog modeSelectionDialog;
    private static final String TITLE = "title";
    private static final String TYPE = "type";

    /**
     * TITLE goes to the toolbar; TYPE selects the product branch ("PUMP", "STABILIZER" or an
     * Iris/Pebble type) all through this class.
     */
    public static UserSettingsFragment newInstance(String title, String type) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(TYPE, type);
        UserSettingsFragment fragment = new UserSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Carries the delayed command sends; removeHandler clears everything posted to it, so delayed
     * sends can be cancelled together.
     */
    private final Handler handler = new Handler();
    /**
     * Preset value last picked in the tank capacity dialog. It is a field, so a pick survives to
     * later openings of the dialog.
     */
    private String selectedValue = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_settings_pump, container, false);
        // initComponents must run before initializeSettings, because the latter sets checked
        // states and text on the views the former finds.
        if (isAdded()) {
            initSharedPreference();
            initComponents(view);
            initHelpers();
            initializeSettings();
            checkWiFi();
            // Static flag set here and cleared in onDestroy, so it is true only while this screen
            // exists.
            MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        }

        return view;
    }

    /**
     * When Wi-Fi is on, records the current network name under CONNECTED_NETWORK unless it
     * contains the given marker. getSSID normally returns the name wrapped in double quotes, and
     * the stored value keeps them.
     */
    private void checkWiFi() {
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            if (!getConnectedSSID().contains("VG_EWH_WF_2")) {
                mEditor.putString("CONNECTED_NETWORK", getConnectedSSID()).commit();
            }
        }
    }

    private WifiManager wifiManager;

    /**
     * Relies on wifiManager having been set by checkWiFi first.
     */
    private String getConnectedSSID() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * Writes only when the service is bound, no write is awaiting a reply and no set command is
     * queued. Unlike sendSetCommandToDevice it never queues: a command arriving while isWaiting is
     * true is dropped without notice.
     */
    public void sendCommandToDevice(int cmdToWrite, final byte[] bytes) {
        if (mBluetoothLeService != null) {
            if (!isWaiting) {
                if (!isSetCommandPending) {
                    // isWaiting stays true until handleOnDataAvailable or onBluetoothDisconnected
                    // clears it.
                    isWaiting = true;
                    lastSendCommand = cmdToWrite;
                    mBluetoothLeService.writeRXCharacteristic(bytes);
                }
            }
        }
    }

    /**
     * Fills the switches and the capacity text from preferences, then sets up the product objects
     * for the current TYPE and decides whether the reconfigure row shows.
     */
    private void initializeSettings() {
        scVibration.setChecked(mSharedPreferences.getBoolean("vibration_status", false));
        scVoice.setChecked(mSharedPreferences.getBoolean("voice_alarm_status", false));
        scNotification.setChecked(mSharedPreferences.getBoolean("notification_status", false));

        // With no stored capacity only the unit is shown, in a light grey placeholder color.
        if (mSharedPreferences.getString(PumpConstants.TANK_CAPACITY, "").equals("") ||
                mSharedPreferences.getString(PumpConstants.TANK_CAPACITY, "").equals(null)) {
            tvTC.setText(getString(R.string.ltr));
            tvTC.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_blue_grey_100));
        } else {
            // For example a stored "1000" shows as "1000 " followed by the unit string, in black.
            tvTC.setText(mSharedPreferences.getString(PumpConstants.TANK_CAPACITY, " ") + " " +
                    getString(R.string.ltr));
            tvTC.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_black_1000));
        }

        // "NONE" is the default when no product is selected. Each TYPE branch below sets the row's
        // visibility again.
        snNo = mSharedPreferences.getString("selectedProductSN", "NONE");
        if (snNo.equals("NONE")) {
            clReconfigure.setVisibility(View.GONE);
        }

        // Both action helpers must be ready before getVerano or the stabilizer and pump init calls
        // below.
        initActions();
        initVeranoActions();

        // The row shows only when a product record is found and it is not shared (isShared null or
        // "N"); otherwise it is hidden. Iris/Pebble is checked first, then STABILIZER, and every
        // other TYPE is treated as a pump.
        if (Util.isIrisOrPebble(getArguments().get(TYPE).toString())) {

            verano = mVeranoActions.getVerano(snNo);
            if (verano != null && (verano.isShared() == null || verano.isShared().equals("N"))) {
                clReconfigure.setVisibility(View.VISIBLE);
            } else {
                clReconfigure.setVisibility(View.GONE);
            }
        } else if (getArguments().get(TYPE).equals("STABILIZER")) {
            initStabilizerActions();
            initStabilizer();
            if (mStabilizer != null && (mStabilizer.isShared() == null || mStabilizer.isShared().equals("N"))) {
                clReconfigure.setVisibility(View.VISIBLE);
            } else {
                clReconfigure.setVisibility(View.GONE);
            }
        } else {
            // Only the pump branch calls setUpBluetooth, so mBluetoothAdapter is set only for
            // pumps; the BLE paths that use it are reached only from pump capacity taps.
            initPumpActions();
            setUpBluetooth();
            initPump();
            if (mPump != null && (mPump.isShared() == null || mPump.isShared().equals("N"))) {
                clReconfigure.setVisibility(View.VISIBLE);
            } else {
                clReconfigure.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the toolbar title, finds the views, attaches this fragment as their click listener and
     * shows or hides rows by TYPE.
     */
    private void initComponents(View view) {
        ((MainActivity) requireActivity()).getToolbarTitleView().setText(requireArguments().getString(TITLE));
        ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);

        clRemoteConfig = view.findViewById(R.id.clAcRemoteConfig);
        clAcFilter = view.findViewById(R.id.clAcFilterClean);
        clGeoFence = view.findViewById(R.id.clEditGeofence);
        scVibration = view.findViewById(R.id.scVibrate);
        scVoice = view.findViewById(R.id.scVoiceAlarm);
        scNotification = view.findViewById(R.id.scNotifications);
        // Held locally because nothing but their click listeners needs them later.
        AppCompatImageView ivInfo = view.findViewById(R.id.ivInfo);
        AppCompatImageView ivCompatibilityInfo = view.findViewById(R.id.ivCompatibilityInfo);
        tvTC = view.findViewById(R.id.tvValue);
        tvReconfigure = view.findViewById(R.id.tvReconfigure);
        ivEdit = view.findViewById(R.id.ivEdit);
        clReconfigure = view.findViewById(R.id.clReconfigure);
        ConstraintLayout clWiFi = view.findViewById(R.id.clWiFi);
        clTankCapacity = view.findViewById(R.id.clTankCapacity);
        clActivityLog = view.findViewById(R.id.clActivityLog);
        clCompatibility = view.findViewById(R.id.clCompatibility);
        scCompatibility = view.findViewById(R.id.scCompatibility);
        clConnectionMode = view.findViewById(R.id.clConnectionMode);

        scVibration.setOnClickListener(this);
        scVoice.setOnClickListener(this);
        scNotification.setOnClickListener(this);
        ivInfo.setOnClickListener(this);
        ivCompatibilityInfo.setOnClickListener(this);
        tvTC.setOnClickListener(this);
        ivEdit.setOnClickListener(this);
        clReconfigure.setOnClickListener(this);
        clWiFi.setOnClickListener(this);
        clRemoteConfig.setOnClickListener(this);
        clAcFilter.setOnClickListener(this);
        scCompatibility.setOnClickListener(this);
        clConnectionMode.setOnClickListener(this);
        clGeoFence.setOnClickListener(this);

        // STABILIZER shows remote config and filter clean. Iris/Pebble hide tank capacity and show
        // the compatibility switch, with its row hidden for Pebble. Any other TYPE shows tank
        // capacity.
        if (getArguments().get(TYPE).equals("STABILIZER")) {
            clRemoteConfig.setVisibility(View.VISIBLE);
            clAcFilter.setVisibility(View.VISIBLE);
            clGeoFence.setVisibility(View.GONE);
            tvReconfigure.setText(getString(R.string.re_configure_stabilizer));
            deviceName = getString(R.string.label_model_stabilizer);
            clTankCapacity.setVisibility(View.GONE);
            clConnectionMode.setVisibility(View.GONE);
            scCompatibility.setVisibility(View.GONE);
        } else if (Util.isIrisOrPebble(getArguments().get(TYPE).toString())) {
            clRemoteConfig.setVisibility(View.GONE);
            clAcFilter.setVisibility(View.GONE);
            clTankCapacity.setVisibility(View.GONE);
            clGeoFence.setVisibility(View.GONE);
            tvReconfigure.setText(getString(R.string.reconfigure_water_heater));
            deviceName = getString(R.string.label_model_water_heaters);
            clCompatibility.setVisibility(getArguments().get(TYPE).equals(VeranoConstants.TYPE_PEBBLE) ? View.GONE : View.VISIBLE);
            scCompatibility.setVisibility(View.VISIBLE);
            // Compatibility defaults to on when nothing is stored.
            scCompatibility.setChecked(getSharedPreferences().getBoolean("compatibility_status", true));
        } else {
            clRemoteConfig.setVisibility(View.GONE);
            clAcFilter.setVisibility(View.GONE);
            clGeoFence.setVisibility(View.GONE);
            tvReconfigure.setText(getString(R.string.re_configure_pump));
            deviceName = getString(R.string.label_model_pump);
            clTankCapacity.setVisibility(View.VISIBLE);
        }
        // Mirrors every checked change into the compatibility_status preference.
        scCompatibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    getSharedPreferencesEditor().putBoolean("compatibility_status", true).commit();
                } else if (!isChecked) {
                    getSharedPreferencesEditor().putBoolean("compatibility_status", false).commit();
                }
            }
        });

        // Returning true consumes every touch, so the switch's own toggling and click handling
        // never run. The toggle happens here only on finger lift; setChecked also fires the change
        // listener above, which writes the same value again.
        scCompatibility.setOnTouchListener((view1, motionEvent) -> {
            if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                return true;
            }
            if (scCompatibility.isChecked()) {
                scCompatibility.setChecked(false);
                getSharedPreferencesEditor().putBoolean("compatibility_status", false).commit();
            } else {
                scCompatibility.setChecked(true);
                getSharedPreferencesEditor().putBoolean("compatibility_status", true).commit();
            }
            return true;
        });
    }

    /**
     * getAdapter can return null on a device without Bluetooth. The troubleshoot interval
     * preference is set to 5 every time this runs.
     */
    private void setUpBluetooth() {
        mHandler = new Handler();
        BluetoothManager bluetoothManager = (BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        getSharedPreferencesEditor().putLong("preference_troubleshoot_interval", 5).commit();
    }

    /**
     * Routes each tap by view id. Several cases also branch on TYPE to pick the screen for the
     * product.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clEditGeofence:
                editGeoFencing();
                break;
            case R.id.clReconfigure:
                // Checked in order: PUMP, Iris, Pebble. Any other TYPE opens stabilizer
                // configuration.
                if (getArguments().get(TYPE).equals("PUMP"))
                    initConfig(getString(R.string.re_configure_pump), "PUMP");
                else if (getArguments().get(TYPE).equals(VeranoConstants.TYPE_IRIS))
                    loadIrisInfo();
                else if (getArguments().get(TYPE).equals(VeranoConstants.TYPE_PEBBLE))
                    gotoConfigInfo();
                else
                    initConfig(getString(R.string.re_configure_stabilizer), "STABILIZER");
                break;
            case R.id.clWiFi:
                if (getArguments().get(TYPE).equals(VeranoConstants.TYPE_IRIS))
                    initIrisWifiSettings();
                else if (getArguments().get(TYPE).equals(VeranoConstants.TYPE_PEBBLE))
                    initPebbleWifiSettings();
                else
                    initWiFiSettings();
                break;
            case R.id.clAcRemoteConfig:
                // The screen opens only if exact alarms are allowed. Otherwise
                // canScheduleExactAlarms has already shown the permission alert and nothing else
                // happens.
                if (canScheduleExactAlarms())
                    mAlertHelper.showAlert("", getString(R.string.stabilizer_internet),
                            getString(R.string.ok), getString(R.string.cancel), (dialog, which) -> startActivity(new Intent(getActivity(), AcConfigurationActivity.class)), (dialog, which) -> dialog.dismiss(), false);
                break;
            case R.id.clAcFilterClean:
                if (canScheduleExactAlarms())
                    mAlertHelper.showAlert("", getString(R.string.stabilizer_internet),
                            getString(R.string.ok), getString(R.string.cancel), (dialog, which) -> {
                                startActivity(new Intent(getActivity(), FilterCleanActivity.class));
                            }, (dialog, which) -> dialog.dismiss(), false);
                break;
            case R.id.ivEdit:
                // Both modes do the same thing: with a live link (bleConn) the picker opens at
                // once, otherwise initWaterPump scans and connects, and the picker opens at the
                // end of the command chain.
                if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                    if (bleConn)
                        selectTC();
                    else
                        initWaterPump();
                } else {
                    if (bleConn)
                        selectTC();
                    else
                        initWaterPump();
                }
                break;
            case R.id.ivInfo:
                showInfo();
                break;
            case R.id.clConnectionMode:
                if (isAdded())
                    showIrisModeSelection();
                break;
            case R.id.ivCompatibilityInfo:
                if (isAdded())
                    showCompatibilityInfo();
                break;
            case R.id.tvValue:
                if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                    if (bleConn)
                        selectTC();
                    else
                        initWaterPump();
                } else {
                    if (bleConn)
                        selectTC();
                    else
                        initWaterPump();
                }
                break;
            // Any of the three switches sends the current state of all three together.
            case R.id.scNotifications:
            case R.id.scVibrate:
            case R.id.scVoiceAlarm:
                initiateAPI();
                break;
        }
    }

    /**
     * Below Android 12 (S) this always returns true. From S on it asks AlarmManager, and when the
     * answer is false it shows the permission alert before returning false.
     */
    private boolean canScheduleExactAlarms() {
        Boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            boolean isAllowed = alarmManager.canScheduleExactAlarms();
            allow = isAllowed;
            if (!isAllowed) {
                showAlarmPermissionAlert();
            }
        }
        return allow;
    }

    /**
     * The positive button opens the system exact-alarm settings; the negative one only closes the
     * alert.
     */
    private void showAlarmPermissionAlert() {
        mAlertHelper.showAlert(null, R.string.alarm_rationale, getActivity().getString(R.string.enable_alarm_permission), getActivity().getString(R.string.cancel_alarm_permission),
                (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                    getActivity().startActivity(intent);
                },
                (dialog, which) -> dialog.dismiss(), false);
    }

    /**
     * Opens the geofence screen in edit mode with fixed extras; the product name comes from
     * deviceName set in initComponents.
     */
    private void editGeoFencing() {
        Intent intent = new Intent(getActivity(), GeoFencingActivity.class);
        intent.putExtra("edit", "edit");
        intent.putExtra("from_product", "STBR");
        intent.putExtra("product_name", deviceName);
        intent.putExtra("is_pebble", false);
        startActivity(intent);
    }

    /**
     * Reuses the Iris info layout with both section titles hidden. Only the title and the
     * what-it-does text are filled in.
     */
    private void showCompatibilityInfo() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_iris_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        TextView tvTitle = dialogView.findViewById(R.id.titleText);
        TextView tvWhathItDoes = dialogView.findViewById(R.id.whatItDoes);
        TextView tvWhenToUse = dialogView.findViewById(R.id.whenToUse);
        TextView tvWhatItDoesTitle = dialogView.findViewById(R.id.tvWhatItDoesTitle);
        TextView tvWhenToUseTitle = dialogView.findViewById(R.id.tvWhenToUseTitle);
        tvWhatItDoesTitle.setVisibility(View.INVISIBLE);
        tvWhenToUseTitle.setVisibility(View.INVISIBLE);
        tvTitle.setText(getString(R.string.compatibility_mode));
        tvWhathItDoes.setText(Html.fromHtml(getString(R.string.info_compatibility)));
        builder.create().show();
    }

    /**
     * Each choice sets the BLE and Wi-Fi mode flags to opposite values, so exactly one is true,
     * then switches to the verano home. Cancel only closes the dialog.
     */
    public void showIrisModeSelection() {
        modeSelectionDialog = new IrisModeSelectionDialog(getActivity());
        modeSelectionDialog.setCancelable(false);
        modeSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modeSelectionDialog.setOnSelectListener(new IrisModeSelectionDialog.OnSelectListener() {
            @Override
            public void onSelectBluetooth() {
                modeSelectionDialog.dismiss();
                PumpPref.getInstance(getActivity()).setPumpInBleMode(true);
                PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
                ((MainActivity) requireActivity()).setSelectedMenu(R.id.nave_verano_home, false);
            }

            @Override
            public void onSelectWiFi() {
                modeSelectionDialog.dismiss();
                PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
                PumpPref.getInstance(getActivity()).setPumpInWiFiMode(true);
                ((MainActivity) requireActivity()).setSelectedMenu(R.id.nave_verano_home, false);
            }

            @Override
            public void onSelectCancel() {
                modeSelectionDialog.dismiss();
            }
        });
        modeSelectionDialog.show();
    }

    /**
     * Pebble uses InternetSettingsActivity from this package; Iris uses the verano package's one
     * below.
     */
    private void initPebbleWifiSettings() {
        Intent intent = new Intent(getActivity(), InternetSettingsActivity.class);
        intent.putExtra("serial_number", getSharedPreferences().getString("selectedProductSN", ""));
        intent.putExtra("product_config_code", "WATER_HEATER");
        intent.putExtra("productModel", VeranoConstants.TYPE_PEBBLE);
        startActivity(intent);
    }

    private void initIrisWifiSettings() {
        Intent intent = new Intent(getActivity(), com.lorriro.ui.verano.InternetSettingsActivity.class);
        intent.putExtra("serial_number", getSharedPreferences().getString("selectedProductSN", ""));
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        intent.putExtra("from_settings", "from_settings_ssid");
        intent.putExtra("FROM_SETTINGS_BACK", "FROM_SETTINGS_BACK");
        intent.putExtra("connection_mode", "connection_mode");
        startActivity(intent);
    }

    /**
     * Uses verano, which initializeSettings loads in the Iris/Pebble branch. The reconfigure row
     * shows there only when verano is non-null, so the row tap reaches this with a loaded record.
     */
    private void loadIrisInfo() {
        Intent intent = new Intent(getActivity(), IrisSmartConfigActivity.class);
        intent.putExtra("serial_number", getSharedPreferences().getString("selectedProductSN", ""));
        intent.putExtra("title", getActivity().getString(R.string.configure_heater));
        intent.putExtra("device_code", verano.getDeviceCode());
        intent.putExtra("from_settings", "from_settings");
        intent.putExtra("from_settings_to_destroy", "from_settings_to_destroy");
        getActivity().startActivity(intent);
    }

    private void gotoConfigInfo() {
        Intent intent = new Intent(getActivity(), ConfigInfoPebbleActivity.class);
        intent.putExtra("serial_number", getSharedPreferences().getString("selectedProductSN", ""));
        intent.putExtra("product_config_code", "WATER_HEATER");
        intent.putExtra("productModel", VeranoConstants.TYPE_PEBBLE);
        intent.putExtra("from_settings", "from_settings");
        intent.putExtra("device_code", verano.getDeviceCode());
        getActivity().startActivity(intent);
    }

    /**
     * A pump with a non-empty MAC address starts the scan; a missing pump or an empty address
     * shows the "Device not configured" alert.
     */
    private void initWaterPump() {
        if (mPump != null && !TextUtils.isEmpty(mPump.getMacAddress())) {
            macId = mPump.getMacAddress();
            startScan();
        } else {
            mAlertHelper.showAlert(null, "Device not configured", false);
        }
    }

    /**
     * Returns true only when an adapter exists and is on. Otherwise it launches the system enable
     * request, whose result comes back in onActivityResult, and returns false.
     */
    private boolean enableBlueTooth() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
            return false;
        }
        return true;
    }

    /**
     * True when the device reports the Bluetooth LE feature.
     */
    private boolean checkBluetoothSupport() {
        return requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Below Android 6 (M) this returns true. From M on it needs both coarse and fine location
     * granted; otherwise it requests both and returns false.
     */
    private boolean checkLocationPermissions() {
        String[] locationPermissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int isCoarseLocationPermissionGranted = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int isFineLocationPermissionGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            if (isCoarseLocationPermissionGranted == PackageManager.PERMISSION_GRANTED && isFineLocationPermissionGranted == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermissions(locationPermissions, LOCATION_REQUEST_CODE);
                return false;
            }
        } else return true;
    }

    /**
     * MainActivity handles enabling Bluetooth and its permissions. On success the receiver and
     * scan callback are prepared before scanning starts; every failure path returns to My
     * Products.
     */
    private void startScan() {
        ((MainActivity) requireActivity()).enableBluetooth(new BaseActivity.BluetoothEnableListener() {
            @Override
            public void onEnable() {
                showLoadingProgress(getString(R.string.info_wait), false);
                initGattUpdateReceiver();
                initBluetoothScanCallBack();
                scanBluetoothDevice(true);
            }

            @Override
            public void onUnavailable() {
                Toast.makeText(getContext(), getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_my_products, true);
            }

            @Override
            public void onDeny() {
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_my_products, true);
            }

            @Override
            public void onRationale() {
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_my_products, true);
            }
        });
    }

    /**
     * The callback can run off the main thread, so stopping the scan and binding the service are
     * posted to the UI thread.
     */
    private void initBluetoothScanCallBack() {
        if (mBluetoothScanCallBack != null)
            return;

        mBluetoothScanCallBack = ((device, rssi, scanRecord) -> {
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Trimmed, lowercased containment rather than equality, so "aa:bb" in macId
                // matches a device reporting "AA:BB" with different case.
                if (device.getAddress().trim().toLowerCase().contains(macId.trim().toLowerCase())) {
                    getActivity().runOnUiThread(() -> {
                        scanBluetoothDevice(false);
                        startGattService();
                    });
                }
            }
        });
    }

    /**
     * Binds at most once, because mServiceConnection stays non-null until a disconnect or teardown
     * clears it.
     */
    private void startGattService() {
        if (mServiceConnection != null) return;

        // Code to manage Service lifecycle.
        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                mBluetoothLeService = ((PumpBLService.LocalBinder) iBinder).getService();
                // If initialize fails, the progress is hidden and an error alert shown; no connect
                // is attempted.
                if (!mBluetoothLeService.initialize()) {
                    // Show alert dialog
                    hideDataLoadingProgress();
                    showAlertAndExit(getString(R.string.error_ble_connection));
                    return;
                }

                showLoadingProgress(getString(R.string.info_wait), true);
                mBluetoothLeService.connect(macId, true);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Dropping the service reference makes sendCommandToDevice and
                // sendSetCommandToDevice do nothing until the service is bound again.
                mBluetoothLeService = null;
                hideDataLoadingProgress();
                showAlertAndExit(getString(R.string.error_ble_connection));
            }
        };

        Intent gattServiceIntent = new Intent(getActivity(), PumpBLService.class);
        requireActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Shows msg with one OK button that only closes the dialog.
     */
    private void showAlertAndExit(String msg) {
        mAlertHelper.showAlert(msg, getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
        }, false);
    }

    /**
     * enable=true posts a fresh 10 s timeout and starts the scan; enable=false only stops it. The
     * old timeout is removed first so only one can be pending.
     */
    private void scanBluetoothDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a predefined scan period.
            if (scanTimeout != null) mHandler.removeCallbacks(scanTimeout);
            scanTimeout = () -> {
                // If a match already stopped the scan, mScanning is false and this timeout does
                // nothing. It also does nothing once the fragment is detached.
                if (mScanning && isAdded()) {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mBluetoothScanCallBack);
                    hideDataLoadingProgress();
                    mAlertHelper.showAlert(null, getString(R.string.error_ups_not_found), getString(R.string.retry), getString(R.string.exit), (dialog, which) -> {
                        dialog.dismiss();
                        startScan();
                    }, (dialog, which) -> dialog.dismiss(), false);

                }

            };
            mHandler.postDelayed(scanTimeout, SCAN_PERIOD);

            mScanning = true;
            mBluetoothAdapter.startLeScan(mBluetoothScanCallBack);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mBluetoothScanCallBack);
        }
    }

    /**
     * Resets every link flag so the next connection starts clean, releases the GATT service and
     * the binding, then offers a retry only while this screen is visible.
     */
    private void onBluetoothDisconnected() {
        isSetCommandPending = false;
        isWaiting = false;
        tcRead = false;
        bleConn = false;

        if (mBluetoothLeService != null) {
            // Disconnect the gatt service
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            mBluetoothLeService = null;
        }

        if (mServiceConnection != null) {
            requireActivity().unbindService(mServiceConnection);
        }
        // Cleared even when nothing was bound, so startGattService can bind again later.
        mServiceConnection = null;
        hideDataLoadingProgress();

        if (isAdded() && isVisible()) {
            mAlertHelper.showAlert(null, getString(R.string.error_ble_connection), getString(R.string.retry), getString(R.string.exit), (dialog, which) -> {
                dialog.dismiss();
                startScan();
            }, (dialog, which) -> dialog.dismiss(), false);
        }
    }

    /**
     * Registered once and kept until onDestroy. The action strings must match the broadcasts
     * PumpBLService sends.
     */
    private void initGattUpdateReceiver() {

        if (mGattUpdateReceiver != null)
            return;

        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    onBluetoothDisconnected();

                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                    // Services discovered: turn on reads, then start the chain with the auth
                    // command after 200 ms. If reads can't be enabled, it is treated as a
                    // disconnect.
                    boolean isSuccess = mBluetoothLeService.enableReadCharacteristics();
                    if (isSuccess) {
                        // Send the auth command after a short delay
                        removeHandler();
                        handler.postDelayed(() -> {
                            showLoadingProgress(getString(R.string.info_wait), false);
                            // Sent as a set command, so it is queued instead of dropped if a write
                            // is still awaiting its reply.
                            sendSetCommandToDevice(1620,
                                    ("SN:" + getSharedPreferences().getString("selectedProductSN", ""))
                                            .trim().getBytes());
                        }, 200);

                    } else {
                        onBluetoothDisconnected();
                    }

                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    // Any data broadcast marks the link live, even one without a "data" extra.
                    bleConn = true;
                    if (intent.hasExtra("data")) {
                        String data = intent.getStringExtra("data");
                        // String.replace removes every "U" in the reply, not only the first.
                        if (data.contains("U")) {
                            rs = data.replace("U", "");
                            handleOnDataAvailable(rs);
                        } else {
                            handleOnDataAvailable(data);
                        }

                    }
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(requireActivity(), mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The GATT connection ends with the view. The service binding is released with the view and
     * the receiver in onDestroy.
     */
    @Override
    public void onDestroyView() {
        // Clearing bleConn means a capacity tap after the view comes back starts a new scan.
        bleConn = false;
        disableServices();
        super.onDestroyView();

    }

    /**
     * Nulling mServiceConnection here keeps onDestroy from unbinding the same connection a second
     * time.
     */
    private void disableServices() {
        if (mBluetoothLeService != null) {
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
     * onBluetoothDisconnected runs the same cleanup again. With the view already gone isVisible is
     * false, so its retry alert is not shown.
     */
    @Override
    public void onDestroy() {
        hideDataLoadingProgress();
        onBluetoothDisconnected();
        if (mGattUpdateReceiver != null) {
            // The receiver is unregistered only when it was created, which happens only after a
            // scan was started.
            requireActivity().unregisterReceiver(mGattUpdateReceiver);
        }

        if (mServiceConnection != null) {
            requireActivity().unbindService(mServiceConnection);
        }

        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        if (modeSelectionDialog != null) {
            if (modeSelectionDialog.isShowing()) {
                modeSelectionDialog.dismiss();
            }
        }
        // Clears the flag set in onCreateView.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
        super.onDestroy();
    }

    /**
     * Any reply clears isWaiting. A queued set command takes priority: the reply is not
     * interpreted, and the queued command is sent instead. Normal chain: 1620 auth echo, then 150
     * ms later 1526 date/time; a reply containing "VG008:", then 1608 read; the 1608 reply saves
     * the capacity and opens the picker. A pick sends 1628, and any reply to it triggers 2651,
     * which saves the value read back.
     */
    private void handleOnDataAvailable(String data) {
        isWaiting = false;
        if (isSetCommandPending) {
            // This makes lastSendCommand the queued id, so the next reply is read against it. The
            // flag is cleared afterwards, because sendSetCommandToDevice would not queue while
            // isWaiting is false.
            sendSetCommandToDevice(pendingSetCommandId, pendingSetCommand);
            isSetCommandPending = false;
            return;
        }

        switch (lastSendCommand) {
            case 1620:
                // If command is auth, this will be the response
                if (data.equals("SN:" + getSharedPreferences().getString("selectedProductSN", ""))) {
                    // Add delay and send the date/time command
                    new Handler().postDelayed(() -> sendCommandToDevice(1526,
                            ("VG008:" + DateConversion.getCurrentDate(DateConversion.FORMAT_VG008)).trim().getBytes()), 150);

                } else if (data.equals(getString(R.string.auth_failed))) {
                    // Show Authentication failed alert
                    mAlertHelper.showAlert(getString(R.string.pump_auth), getString(R.string.ok), (dialog, which) -> {
                        try {
                            mAlertHelper.getAlertDialog().dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, false);
                }
                break;

            case 1526:
                // Date/time was set on the pump, read the tank capacity next
                if (data.contains("VG008:")) {
                    // 1608 and 2651 send the same read text; only the id differs, and it decides
                    // whether the picker opens afterwards.
                    handleCommandDelays(1608, "read:VG268");
                }
                break;

            // Any reply to a set, whatever its text, triggers the read-back.
            case 1628:
                // Tank capacity was set, read it back
                handleCommandDelays(2651, "read:VG268");
                break;

            case 2651:
                if (data.contains("VG268")) {
                    // Only the stored value is updated here; the displayed text was already set
                    // when the user picked.
                    mEditor.putString(PumpConstants.TANK_CAPACITY,
                            removeColon(data)).commit();
                }
                break;

            // The picker opens after this reply even when it holds no capacity value.
            case 1608:
                hideDataLoadingProgress();
                if (data.contains("VG268")) {
                    mEditor.putString(PumpConstants.TANK_CAPACITY,
                            removeColon(data)).commit();
                    tvTC.setText(removeColon(data) + " " + getString(R.string.ltr));
                    tvTC.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_black_1000));
                }
                selectTC();
                break;

        }
    }

    /**
     * Goes through the shared handler, so removeHandler or a later set command can cancel it
     * during the 150 ms delay.
     */
    private void handleCommandDelays(final int cmd, final String command) {
        handler.postDelayed(() -> sendCommandToDevice(cmd, command.trim().getBytes()), 150);
    }

    /**
     * A null token removes every pending runnable and message on handler, including delayed auth
     * and read sends.
     */
    private void removeHandler() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Cancels any delayed sends, then writes at once if nothing is awaiting a reply, or else
     * queues this command. Each call overwrites the pending id and bytes, so only the latest set
     * command stays queued; e.g. two picks during one wait send only the second.
     */
    public void sendSetCommandToDevice(final int cmd, final byte[] command) {
        removeHandler();
        if (mBluetoothLeService != null) {
            pendingSetCommandId = cmd;
            pendingSetCommand = command;

            if (!isWaiting) {
                isWaiting = true;
                lastSendCommand = cmd;
                mBluetoothLeService.writeRXCharacteristic(command);
            } else {
                isSetCommandPending = true;
            }
        }
    }

    /**
     * Builds the tank capacity help dialog from HTML string resources.
     */
    private void showInfo() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pump_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        TextView tvTitle = dialogView.findViewById(R.id.titleText);
        TextView tvWhathItDoes = dialogView.findViewById(R.id.whatItDoes);
        TextView tvWhenToUse = dialogView.findViewById(R.id.whenToUse);
        tvTitle.setText(getString(R.string.tank_capacity));
        tvWhathItDoes.setText(Html.fromHtml(getString(R.string.info_tank_capacity)));
        tvWhenToUse.setText(Html.fromHtml(getString(R.string.info_tank_capacity_use)));
        builder.create().show();
    }

    /**
     * The product code passed on is the fragment's TYPE as a string.
     */
    private void initWiFiSettings() {
        Intent intent = new Intent(getActivity(), InternetSettingsActivity.class);
        intent.putExtra("product_config_code", getArguments().get(TYPE).toString());
        startActivity(intent);
    }

    /**
     * Opened for a result so a RESULT_OK reconfigure can return to the product home; the serial
     * falls back to "NONE".
     */
    private void initConfig(final String title, final String product_config_code) {
        Intent intent = new Intent(getActivity(), ConfigInfoActivity.class);
        intent.putExtra("serial_number", mSharedPreferences.getString("selectedProductSN", "NONE"));
        intent.putExtra("title", title);
        intent.putExtra("product_config_code", product_config_code);
        startActivityForResult(intent, REQUEST_RECONFIGURE);
    }

    /**
     * RESULT_OK reconfigure leads to the pump or stabilizer home, and an accepted enable-Bluetooth
     * request restarts the scan. Every other result, including a cancelled reconfigure or a
     * refused Bluetooth request, goes to My Products.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECONFIGURE && resultCode == Activity.RESULT_OK && getArguments().get(TYPE).equals("PUMP")) {
            ((MainActivity) requireActivity()).setSelectedMenu(R.id.nav_pump_home, false);
        } else if (requestCode == REQUEST_RECONFIGURE && resultCode == Activity.RESULT_OK && getArguments().get(TYPE).equals("STABILIZER")) {
            ((MainActivity) requireActivity()).setSelectedMenu(R.id.nav_stabilizer_home, false);
        } else if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            startScan();
        } else {
            ((MainActivity) requireActivity()).setSelectedMenu(R.id.nave_my_products, true);
        }
    }

    /**
     * Posts the three switch states with a blocking progress overlay. A successful reply's values
     * are saved to preferences; on error only handleError runs, and the switches keep the state
     * the user set.
     */
    private void initiateAPI() {
        // Show loading progress bar
        KProgressHUD progressHud = KProgressHUD.create(requireContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getContext()))
                .setDimAmount(0.5f);
        progressHud.show();
        try {
            RequestHelper requestHelper = new RequestHelper(getActivity());
            UserPreferenceActions userPreferenceActions = new UserPreferenceActions(new DatabaseHelper(getContext()));
            JSONObject params = new JSONObject();
            params.put("user_id", userPreferenceActions.getKeyValue("user_id"));
            // Each switch is sent as 1 or 0; the notification state uses the key "status".
            params.put("status", scNotification.isChecked() ? 1 : 0);
            params.put("voice_alarm_status", scVoice.isChecked() ? 1 : 0);
            params.put("vibration_status", scVibration.isChecked() ? 1 : 0);
            params.put("language", mSharedPreferences.getString("language", ""));
            Map<String, String> headerMap = Util.getSimpleJsonRequestHeader();
            // The access token goes in a header, and the refresh token is handed to the request
            // helper separately.
            headerMap.put("Access-Token", userPreferenceActions.getKeyValue("access_token"));

            requestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://service.example/mobileapps/verano/index.php?submitNotificationStatus", userPreferenceActions.getKeyValue("refresh_token"), headerMap, params, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    // Checked first in both callbacks, so nothing touches the fragment after it is
                    // detached.
                    if (!isAdded()) {
                        return;
                    }
                    progressHud.dismiss();
                    try {
                        notificationStatus = response.getInt("notification_status");
                        vibrationStatus = response.getInt("vibration_status");
                        voiceAlarmStatus = response.getInt("voice_alarm_status");
                        // Only a value of 1 is stored as true; any other integer is stored as
                        // false.
                        mEditor.putBoolean("notification_status", notificationStatus == 1).commit();
                        mEditor.putBoolean("vibration_status", vibrationStatus == 1).commit();
                        mEditor.putBoolean("voice_alarm_status", voiceAlarmStatus == 1).commit();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded()) {
                        return;
                    }
                    progressHud.dismiss();
                    handleError(error);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers six preset sizes plus a custom entry. A custom value must be non-empty and at most
     * 9000; e.g. "1200" sends "VG268:1200" as command 1628, while "9500" only shows a toast. The
     * label is updated before the pump replies.
     */
    private void selectTC() {
        String[] tankList = {"500", "750", "1000", "1500", "1750", "2000"};

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_value_picker, null);
        TextView tvHeading = dialogView.findViewById(R.id.tvHeading);
        RecyclerView rvList = dialogView.findViewById(R.id.rvList);
        RadioButton rbCustom = dialogView.findViewById(R.id.rbCustom);
        View viewCustom = dialogView.findViewById(R.id.viewCustom);
        EditText etCustom = dialogView.findViewById(R.id.etCustom);

        etCustom.setEnabled(false);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Each preset pick is stored in the selectedValue field, which the OK handler reads.
        rvList.setAdapter(new ValuePickerAdapter(tankList, selectedValue -> this.selectedValue = selectedValue, "", getActivity()));
        rbCustom.setVisibility(View.VISIBLE);
        viewCustom.setVisibility(View.VISIBLE);
        etCustom.setVisibility(View.VISIBLE);
        // Choosing custom enables the text box and swaps in an adapter whose pick clears and
        // disables the box and unchecks custom, so only one source is active at a time.
        rbCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etCustom.setEnabled(true);
                etCustom.requestFocus();
                rvList.setAdapter(new ValuePickerAdapter(tankList, selectedValue -> {
                    UserSettingsFragment.this.selectedValue = selectedValue;
                    etCustom.setText("");
                    etCustom.setEnabled(false);
                    rbCustom.setChecked(false);
                }, "", getActivity()));
            }
        });

        tvHeading.setText(getString(R.string.tank_capacity));
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(dialogView);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, which) -> dialog.dismiss());
        alertDialog.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            if (rbCustom.isChecked()) {
                if (etCustom.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.invalid_tank_capacity), Toast.LENGTH_SHORT).show();
                    alertDialog.setCancelable(false);
                } else {
                    // 9000 is the upper limit for a custom capacity; there is no lower limit here.
                    if (Integer.parseInt(etCustom.getText().toString()) > 9000) {
                        Toast.makeText(getActivity(), getString(R.string.tank_capacity_validation), Toast.LENGTH_SHORT).show();
                    } else {
                        tvTC.setText(etCustom.getText().toString() + " " + getString(R.string.ltr));
                        tvTC.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_black_1000));
                        sendSetCommandToDevice(1628,
                                ("VG268:" + etCustom.getText().toString())
                                        .trim().getBytes());
                    }
                }
            } else {
                // selectedValue keeps a pick from an earlier opening, so OK without a new pick
                // resends that earlier value.
                if (selectedValue.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.invalid_tank_capacity), Toast.LENGTH_SHORT).show();
                    alertDialog.setCancelable(false);
                } else {
                    tvTC.setText(selectedValue + " " + getString(R.string.ltr));
                    tvTC.setTextColor(ContextCompat.getColor(getActivity(), R.color.md_black_1000));
                    if (!Objects.equals(selectedValue, ""))
                        sendSetCommandToDevice(1628,
                                ("VG268:" + selectedValue).trim().getBytes());
                }
            }

        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
        // getButton returns the dialog's buttons only after show, which is why the colors are set
        // after it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));

    }

    /**
     * Lists five actions, but the receiver acts only on disconnected, services discovered and data
     * available; the other two arrive and are ignored.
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
}
