/*
 * Finds nearby Bluetooth LE devices, connects to the one the user picks, and pushes setup data to
 * it one command at a time. After a scan fills the device list, startConfiguring binds
 * PumpBLService and registers a broadcast receiver for its GATT events. Once services are
 * discovered, each reply is routed through handleConfigureData, which reads lastSendCommand to
 * decide which command to send next: identify, serial number, date, model, Wi-Fi SSID and password
 * pieces, then coordinates, with the steps depending on the product type. A type-specific success
 * handler then marks the product configured, posts its MAC to the server, tears down the BLE link
 * and either confirms or opens registration. For stabilizers, Pebble heaters and plugs, a fused
 * location client supplies currentLocation for the server call and the plug's coordinate commands.
 */
package com.lorriro.ui.pump;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.icu.text.DecimalFormat;
import android.icu.text.DecimalFormatSymbols;
import android.icu.text.NumberFormat;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.entity.Verano;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.pump.adapter.LeDeviceListAdapter;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Google API client callback and location listener, so onConnected,
 * onConnectionFailed and onLocationChanged are the only places that set currentLocation.
 */
public class ConfigureActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private final String TAG = "ConfigureActivity";

    /**
     * Set in onServiceConnected and cleared in handleOnServiceDisconnected or
     * onServiceDisconnected; while it is null, sendCommandToDevice writes nothing.
     */
    public PumpBLService mPumpBLService;
    public AlertHelper mAlertHelper;
    /**
     * Built by initBLEScanCallBack; scanLeDevice does nothing while it is null, and onDestroy uses
     * it to stop the scan.
     */
    private BluetoothAdapter.LeScanCallback mLEScanCallback;
    private BroadcastReceiver mWifiReceiver;
    /**
     * Created and registered by initGattUpdateReceiver when configuration starts;
     * handleOnServiceDisconnected unregisters it and nulls it, so a second teardown skips it.
     */
    private BroadcastReceiver mGattUpdateReceiver;
    private ServiceConnection mServiceConnection;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private RecyclerView mRecyclerView;

    private Product mProduct;
    private Pump mPump;
    private Stabilizer mStabilizer;
    private Fan mFan;

    /**
     * Router name and password from the intent, empty when absent; only Pebble heaters and plugs
     * receive them, split into pieces by fetchSSID and fetchPwdValues.
     */
    private String wifiSsid;
    private String wifiPassword;
    /**
     * Looked up in PumpPref by serial number; its only use is as ap_name in updateMacId.
     */
    private String ssidToConnect;
    private String keyToConnect;
    private String serialNumber;
    /**
     * Address given to startConfiguring; each success handler stores it as the product's MAC and
     * sends it to the server as mac_id.
     */
    private String configuredDeviceAddress;
    /**
     * Chunk arrays for the Wi-Fi commands; a null slot means there is no further piece, which is
     * how the reply handlers decide between sending another piece and moving to the next step.
     */
    private String[] pwdValues;
    private String[] ssidValues;
    private String title;
    private String pdtType;
    /**
     * Holds the last reply with every "U" removed, as passed to handleConfigureData.
     */
    private String rs;
    private String productModel;
    private boolean mWifiReceiverRegistered = false;
    /**
     * Id of the most recent command written; handleConfigureData reads it to know which request a
     * reply answers, so every write must go through sendCommandToDevice.
     */
    private int lastSendCommand;

    private BluetoothAdapter mBluetoothAdapter;
    private final int REQUEST_ENABLE_BT = 1;
    private String modelCode;
    private String configureDeviceName = "";
    /**
     * Text after the first colon of the identify reply; "1" and "0" pick the two different serial
     * number commands.
     */
    private String pumpMode = "";

    private boolean isForReset;

    private final static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location currentLocation;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Only stabilizers, Pebble heaters and plugs build the client in onCreate; for other types
     * mGoogleApiClient stays unset, so the same type test guards every use.
     */
    protected void onResume(){
        super.onResume();
        if(pdtType.equals("STABILIZER") ||isPebbleWaterHeater() ||isPlug()) mGoogleApiClient.connect();
    }

    /**
     * Location updates are removed and the client disconnected only when it is connected, under
     * the same product type test as onResume.
     */
    protected void onPause(){
        super.onPause();
        if((pdtType.equals("STABILIZER") || isPebbleWaterHeater() || isPlug()) && mGoogleApiClient.isConnected()){
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }



    /**
     * The last known fix is used if there is one; otherwise updates are requested with
     * mLocationRequest and arrive in onLocationChanged.
     */
    public void onConnected(@Nullable Bundle bundle) {
        if(pdtType.equals("STABILIZER") || isPebbleWaterHeater() || isPlug()){
            currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if(currentLocation == null)
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {}

    /**
     * If Play services offers a resolution it is launched with request code 9000; otherwise only
     * the error code is logged, currentLocation stays null, and the plug flow and updateMacId then
     * go on without coordinates.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("Error", "Location services connection failed with code " + connectionResult.getErrorCode());
            }
    }

    /**
     * Each new fix replaces the previous one; updates keep arriving until onPause removes them.
     */
    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;

    }

    /**
     * The action objects are set up first because initComponents and identifyProduct query them,
     * and the intent extras are read before initComponents because identifyProduct,
     * isPebbleWaterHeater and isPlug read pdtType and productModel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inverter_configure);

        initActions();
        initProductActions();
        initPumpActions();
        initVeranoActions();
        initPlugActions();

        title = getIntent().getStringExtra("title");
        // Callers must supply this extra; pdtType is compared with equals throughout the class.
        pdtType = getIntent().getStringExtra("product_config_code");
        productModel = getIntent().hasExtra("productModel") ? getIntent().getStringExtra("productModel") : "";
        modelCode = getIntent().hasExtra("model_code") ? getIntent().getStringExtra("model_code") : "";
        wifiSsid = getIntent().hasExtra("ssid_name") ? getIntent().getStringExtra("ssid_name") : "";
        wifiPassword = getIntent().hasExtra("ssid_password") ? getIntent().getStringExtra("ssid_password") : "";

        initToolBar(title, true);

        initHelpers();

        initComponents();

        initSharedPreference();

        // The same three-way type test is repeated in onResume, onPause and onConnected, so a
        // product type added here must be added there too.
        if(pdtType.equals("STABILIZER") || isPebbleWaterHeater() || isPlug()){
            initGoogleApiClient(); initLocationRequest();
        }

        // When no model_code extra was given, the stored product's device code is used; modelCode
        // is later sent as the "MOD:" command.
        if(modelCode.equals("") && mProduct != null && !TextUtils.isEmpty(mProduct.getDeviceCode())){
            modelCode = mProduct.getDeviceCode();
        }
    }

    /**
     * The activity registers itself for both connection callbacks and failure, and only the
     * location API is added.
     */
    void initGoogleApiClient() {mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();}

    void initLocationRequest(){
        // High accuracy fixes requested every 5000 ms, accepted as often as every 1000 ms.
        mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(5000).setFastestInterval(1000);
    }

    private void initComponents() {

        // BluetoothManager is fetched up front; its adapter is read after the product lookups and
        // is null on devices without Bluetooth, which scanLeDevice checks.
        final BluetoothManager btManager =
                (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);

        serialNumber = getIntent().getStringExtra("serial_number");

        // The raw serial number is stored before trimming; the identify reply handler reads it
        // back from this key to build the "SN:" command.
        getSharedPreferencesEditor().putString("selectedProductSN", serialNumber).commit();

        if(!TextUtils.isEmpty(serialNumber))
            serialNumber = serialNumber.trim();

        // True only when the extra exists and is true; a missing extra gives false.
        this.isForReset = getIntent().hasExtra("is_for_reset") && getIntent().getBooleanExtra("is_for_reset", false);

        // identifyProduct loads the type-specific entity, while mProduct is loaded separately and
        // supplies the device token for updateMacId and the fallback device code in onCreate.
        identifyProduct();

        mProduct = this.mProductActions.getProductBySerialNumber(serialNumber);

        mBluetoothAdapter = btManager.getAdapter();

        this.mRecyclerView = this.findViewById(R.id.recyclerView);

        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The list starts empty and is told the product type; the scan callback appends devices to
        // it.
        LeDeviceListAdapter leDevAdapter = new LeDeviceListAdapter(this, null, new ArrayList<BluetoothDevice>(), pdtType);

        this.mLeDeviceListAdapter = leDevAdapter;

        this.mRecyclerView.setAdapter(leDevAdapter);

        // Both Wi-Fi values are stored per serial number in PumpPref; only the SSID is used later.
        this.ssidToConnect = PumpPref.getInstance(this.getApplicationContext()).getSSID(serialNumber);

        this.keyToConnect = PumpPref.getInstance(this.getApplicationContext()).getWiFiPassword(serialNumber);

        // Scanning starts after a 1000 ms delay on the main thread, after onCreate has finished.
        new Handler().postDelayed(()->startScan(),1000);
    }

    /**
     * Plugs load nothing here; the plug entity is fetched only in onConfigurationPlugSuccess.
     */
    private void identifyProduct(){

        if(pdtType.equals("PUMP")){
            mPump = mPumpActions.getPump(serialNumber);
        }
        else if(pdtType.equals("STABILIZER")){
            mStabilizer = mStabilizerActions.getStabilizer(serialNumber);
        }
        else if(pdtType.equals("FAN")){
            mFan = mFanActions.getFan(serialNumber);
        }
        else if(isPebbleWaterHeater()){
            mVerano = mVeranoActions.getVerano(serialNumber);
        }

    }

    /**
     * Both the type and the model must match; a water heater of another model fits none of the
     * branches after the date reply, so its flow ends there with the progress dialog hidden.
     */
    private boolean isPebbleWaterHeater(){
        return (pdtType.equals("WATER_HEATER") && productModel.equals(VeranoConstants.TYPE_PEBBLE));
    }

    private boolean isPlug(){
        return (pdtType.equals("PLG"));
    }

    /**
     * When Bluetooth is on, the scan callback is built before scanning starts, and on Android M
     * and later the location settings request is also shown; being unavailable, denied or given a
     * rationale each closes the activity.
     */
    private void startScan(){
          enableBluetooth(new BluetoothEnableListener() {
            @Override
            public void onUnavailable() {
                Toast.makeText(getApplicationContext(), getString(R.string.error_bluetooth_not_supported), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onEnable() {
                initBLEScanCallBack();
                scanLeDevice(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Util.displayLocationSettingsRequest(ConfigureActivity.this);
                }
            }

            @Override
            public void onDeny() {
                finish();
            }

            @Override
            public void onRationale() {
                finish();
            }
        });
    }

    /**
     * Each helper is created only if it is still null, so repeated calls keep the existing
     * instances.
     */
    public void initHelpers() {

        if (this.mAlertHelper == null)
            this.mAlertHelper = new AlertHelper(this);

        if (this.mRequestHelper == null)
            this.mRequestHelper = new RequestHelper(this);

    }

    /**
     * Reports whether the device declares the Bluetooth LE system feature.
     */
    private boolean checkBLESupport() {

        return this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

    }

    /**
     * Returns true only when an adapter exists and is on; otherwise it launches the system enable
     * dialog and returns false, and the answer arrives in onActivityResult under
     * REQUEST_ENABLE_BT.
     */
    private boolean enableBlueTooth() {

        boolean btEnabled = false;

        if (mBluetoothAdapter != null && this.mBluetoothAdapter.isEnabled()) {

            btEnabled = true;

        } else {

            this.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), this.REQUEST_ENABLE_BT);

        }

        return btEnabled;

    }

    private void initBLEScanCallBack() {

        // Each scan result is added on the UI thread because the RecyclerView adapter must only
        // change on the main thread, and scan callbacks do not promise to run there.
        this.mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                runOnUiThread(() -> {

                    ConfigureActivity.this.mLeDeviceListAdapter.addDevice(device);

                    Log.e("BLE DEVICES -- ", String.valueOf(device));
                });

            }
        };

    }

    /**
     * Does nothing when there is no adapter or no callback yet; stopping also writes 5 to the
     * troubleshoot interval preference.
     */
    public void scanLeDevice(final boolean enable) {

        if (this.mBluetoothAdapter != null && this.mLEScanCallback != null) {

            if (enable) {

                this.mBluetoothAdapter.startLeScan(this.mLEScanCallback);

            } else {

                this.getSharedPreferencesEditor().putLong("preference_troubleshoot_interval", 5).commit();

                this.mBluetoothAdapter.stopLeScan(this.mLEScanCallback);

            }

        }

    }

    /**
     * Nothing starts without a network connection; otherwise the chosen address and name are
     * saved, the progress dialog is shown, the service binding is requested and the GATT receiver
     * is registered.
     */
    public void startConfiguring(String address, String deviceName) {

        if (Util.isConnected(this)) {

            this.configuredDeviceAddress = address;

            this.configureDeviceName = deviceName;

            this.showLoadingProgress();

            this.startGattService(address);

            this.initGattUpdateReceiver();

        } else {

            this.mAlertHelper.showAlert(getString(R.string.warning_network_connection), getString(R.string.ok), false);

        }

    }

    /**
     * Teardown order: receiver, binding, then the service's connection; each step checks for null
     * and clears its field, so calling it again, as onDestroy does after a success handler, only
     * hides the progress dialog.
     */
    private void handleOnServiceDisconnected() {

        if (this.mGattUpdateReceiver != null) {

            unregisterReceiver(this.mGattUpdateReceiver);

            this.mGattUpdateReceiver = null;

        }

        if (this.mServiceConnection != null) {

            unbindService(this.mServiceConnection);

            this.mServiceConnection = null;

        }

        if (this.mPumpBLService != null) {

            this.mPumpBLService.disconnect();

            this.mPumpBLService.close();

            this.mPumpBLService = null;

        }

        hideDataLoadingProgress();

    }

    /**
     * Only these four actions reach the receiver, and onReceive compares against the same literal
     * strings.
     */
    private IntentFilter makeGattUpdateIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");

        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");

        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");

        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    private void initGattUpdateReceiver() {

        this.mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                final String action = intent.getAction();

                // A connection alone triggers nothing; the command chain waits for service
                // discovery.
                if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

                } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

                    // The alert is skipped once the activity is finishing or destroyed; its OK
                    // button runs the full teardown.
                    if(!isFinishing() && !isDestroyed()) {
                        mAlertHelper.showAlert(getString(R.string.error_ble_connection), getString(R.string.ok), (dialog, which) -> handleOnServiceDisconnected(), false);
                    }

                } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                    // Notifications are enabled first, and 70 ms later the identify command is
                    // written; its reply is the first one handled by handleConfigureData.
                    if (ConfigureActivity.this.mPumpBLService != null) {

                        ConfigureActivity.this.mPumpBLService.enableReadCharacteristics();

                        new Handler().postDelayed(() -> {

                            sendCommandToDevice(PumpConstants.IDENTIFY_PUMP, "read:VG027".getBytes());

                        }, 70);
                    }


                } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                    final String data = intent.getStringExtra("data");

                    // Any reply containing "U" has every "U" removed before parsing, e.g.
                    // "VG027:1U" becomes "VG027:1".
                    if (data.contains("U")) {

                        rs = data.replace("U", "");

                        handleConfigureData(rs);

                    } else {

                        handleConfigureData(data);
                    }

                }

            }
        };

        this.registerReceiver(this.mGattUpdateReceiver, makeGattUpdateIntentFilter());

    }

    // Splits the password into "PWD:" commands of up to 16 characters each.
    private void fetchPwdValues(String key) {

        // Two slots: a 20-character key gives "PWD:" plus the first 16 characters and "PWD:" plus
        // the last 4; an empty key gives "PWD:" alone; a key over 32 characters leaves both slots
        // null, so no password command is sent and the chain stops.
        this.pwdValues = new String[2];

        if (key.length() <= 32) {

            if (key.length() <= 16) {

                pwdValues[0] = "PWD:" + key;

            }

            if (key.length() > 16) {

                pwdValues[0] = "PWD:" + key.substring(0, 16);

                pwdValues[1] = "PWD:" + key.substring(16);


            }

        }

    }

    // Splits the SSID into "SSID:" commands of up to 15 characters each.
    private void fetchSSID(String ssid) {

        // Three slots: a 20-character SSID gives 15 characters in slot 0 and 5 in slot 1 with slot
        // 2 null; a 35-character SSID gives 15, 15 and 5; one over 32 characters leaves every slot
        // null.
        this.ssidValues = new String[3];

        if (ssid.length() <= 32) {

            if (ssid.length() <= 15) {

                ssidValues[0] = "SSID:" + ssid;

            }

            if (ssid.length() > 15 && ssid.length() <= 30) {

                ssidValues[0] = "SSID:" + ssid.substring(0, 15);

                ssidValues[1] = "SSID:" + ssid.substring(15);

            }

            if (ssid.length() >= 30) {

                ssidValues[0] = "SSID:" + ssid.substring(0, 15);

                ssidValues[1] = "SSID:" + ssid.substring(15, 30);

                ssidValues[2] = "SSID:" + ssid.substring(30);

            }

        }

    }


    // Handles the device's reply according to the last command sent.
    private void handleConfigureData(String data) {


        // The case is picked by the last command sent, not by the reply text, and each case sends
        // the next command after 70 or 90 ms, which updates lastSendCommand. Order: identify,
        // serial, date, model, SSID pieces, password pieces, latitude, longitude. Pumps finish
        // after the date, stabilizers and fans after the model, heaters after the password, and
        // plugs after the password or the longitude.
        switch (lastSendCommand) {

            case PumpConstants.IDENTIFY_PUMP:

                // E.g. a reply "VG027:1" gives pumpMode "1" and the plain serial command,
                // "VG027:0" gives the auth serial command, and any other value sends nothing,
                // leaving the flow waiting.
                if (data.contains("VG027:")) {

                    this.pumpMode = removeColon(data);

                    if (pumpMode.equals("1")) {

                        // The serial number is the one initComponents saved under
                        // selectedProductSN, and trim strips only the ends of the whole "SN:"
                        // string.
                        String sNum = ("SN:" + getSharedPreferences().getString("selectedProductSN", "")).trim();

                        new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_SERIAL_NUMBER, sNum.getBytes()), 90);

                    } else if (pumpMode.equals("0")) {

                        String sNum = ("SN:" + getSharedPreferences().getString("selectedProductSN", "")).trim();

                        new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_SERIAL_NUMBER_FOR_AUTH, sNum.getBytes()), 90);

                    }

                }

                break;
            case PumpConstants.RECONFIG_CMD_SERIAL_NUMBER:

                if (data.contains("SN:")) {

                    // The date is the current date in the VG008 format from DateConversion,
                    // prefixed with "VG008:".
                    final String dateCommand = ("VG008:" + DateConversion.getCurrentDate(DateConversion.FORMAT_VG008)).trim();

                    new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_VG008, dateCommand.getBytes()), 90);


                }

                break;

            case PumpConstants.RECONFIG_CMD_VG008:
                if (data.contains("VG008")) {

                    // Pebble heaters keep the dialog up because their SSID and password steps
                    // follow; onConfigurationHeaterSuccess hides it at the end.
                    if (!isPebbleWaterHeater()) {
                        hideDataLoadingProgress();
                    }

                    if (pdtType.equals("PUMP")) {

                        onConfigurationSuccess();

                    } else if (isPebbleWaterHeater() || pdtType.equals("STABILIZER") || pdtType.equals("FAN") || isPlug()) {


                        // modelCode comes from the intent or, failing that, the stored product's
                        // device code.
                        String mod = ("MOD:" + modelCode);

                        new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_MOD, mod.getBytes()), 90);

                    }

                }

                break;

            case PumpConstants.RECONFIG_CMD_MOD: //reply to the model code

                // The model reply's text is not checked; any reply moves the flow on.
                if (isPebbleWaterHeater() || isPlug()) {

                    fetchSSID(wifiSsid);

                    // Slot 0 is null only for an SSID over 32 characters; then nothing is sent and
                    // the flow waits.
                    if (ssidValues[0] != null) {

                        new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_SSID_1, ssidValues[0].getBytes()), 70);

                    }

                } else {
                    if (pdtType.equals("STABILIZER")) {
                        onConfigurationSuccessStabilizer();
                    } else if (pdtType.equals("FAN")) {
                        onConfigurationFanSuccess();
                    }
                }
                break;

            case PumpConstants.RECONFIG_CMD_ROUTER_SSID_1: //reply to the 1st SSID part

                // An SSID that fits in one piece goes straight to the first password piece.
                if (ssidValues[1] != null) {

                    new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_SSID_2, ssidValues[1].getBytes()), 70);

                } else {

                    fetchPwdValues(wifiPassword);

                    if (pwdValues[0] != null) {
                        new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_1, pwdValues[0].getBytes()), 70);
                    }

                }

                break;

            case PumpConstants.RECONFIG_CMD_ROUTER_SSID_2: //reply to the 2nd SSID part

                if (ssidValues[2] != null) {

                    new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_SSID_3, ssidValues[2].getBytes()), 70);

                } else {

                    fetchPwdValues(wifiPassword);

                    if (pwdValues[0] != null) {
                        new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_1, pwdValues[0].getBytes()), 70);
                    }
                }

                break;

            case PumpConstants.RECONFIG_CMD_ROUTER_SSID_3: //reply to the 3rd SSID part

                fetchPwdValues(wifiPassword);

                if (pwdValues[0] != null) {
                    new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_1, pwdValues[0].getBytes()), 70);
                }

                break;

            case PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_1:

                if (pwdValues[1] != null) {

                    new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_2, pwdValues[1].getBytes()), 70);

                } else {

                    // A plug with a location fix goes on to the latitude command; without one it
                    // finishes without coordinates. A heater finishes here.
                    if (isPlug()) {

                        if (currentLocation != null) {

                            new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_LATITUDE, ("Lat:" + getFormattedLatLong(currentLocation.getLatitude())).getBytes()), 70);

                        } else {
                            onConfigurationPlugSuccess();

                        }

                    } else {

                        onConfigurationHeaterSuccess();
                    }

                }

                break;

            // The same ending as a one-piece password, reached after the second piece is
            // acknowledged.
            case PumpConstants.RECONFIG_CMD_ROUTER_PASSWORD_2:

                if (isPlug()) {

                    if (currentLocation != null) {

                        new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_LATITUDE, ("Lat:" + getFormattedLatLong(currentLocation.getLatitude())).getBytes()), 70);

                    } else {
                        onConfigurationPlugSuccess();

                    }

                } else {

                    onConfigurationHeaterSuccess();
                }
                break;

            case PumpConstants.RECONFIG_CMD_LATITUDE:
                // currentLocation was non-null when the latitude went out and is read again here,
                // so a fix that arrived in between supplies the longitude.
                new Handler().postDelayed(() -> sendCommandToDevice(PumpConstants.RECONFIG_CMD_LONGITUDE, ("Lon:" + getFormattedLatLong(currentLocation.getLongitude())).getBytes()), 70);
                break;

            // The longitude reply ends the plug flow whatever its text.
            case PumpConstants.RECONFIG_CMD_LONGITUDE:
                onConfigurationPlugSuccess();
                break;

            // Each auth outcome shows a product-specific alert whose OK tears the connection down.
            // A pump answering "SN:" gets the longer message, while the auth-failed text reply
            // gets the pump message; the water heater branch matches any heater model.
            case PumpConstants.RECONFIG_CMD_SERIAL_NUMBER_FOR_AUTH:

                if (!isFinishing() && !isDestroyed()) {

                    if (data.contains("SN:")) {

                        hideDataLoadingProgress();

                        if (pdtType.equals("PUMP")) {

                            mAlertHelper.showAlert(getString(R.string.auth_failed_lengthy), getString(R.string.ok), (dialog, which) -> {

                                handleOnServiceDisconnected();

                            }, false);

                        } else if (pdtType.equals("STABILIZER")) {

                            mAlertHelper.showAlert(getString(R.string.stabilizer_auth), getString(R.string.ok), (dialog, which) -> {

                                handleOnServiceDisconnected();

                            }, false);

                        } else if (pdtType.equals("FAN")) {

                            mAlertHelper.showAlert(getString(R.string.fan_auth), getString(R.string.ok), (dialog, which) -> {

                                handleOnServiceDisconnected();

                            }, false);

                        } else if (pdtType.equals("WATER_HEATER")) {

                            mAlertHelper.showAlert(getString(R.string.heater_auth), getString(R.string.ok), (dialog, which) -> {

                                handleOnServiceDisconnected();

                            }, false);

                        } else if (isPlug()) {

                            mAlertHelper.showAlert(getString(R.string.plug_auth), getString(R.string.ok), (dialog, which) -> {

                                handleOnServiceDisconnected();

                            }, false);
                        }

                    } else if (data.contains(getString(R.string.auth_failed))) {

                        hideDataLoadingProgress();

                        if (pdtType.equals("PUMP")) {

                            mAlertHelper.showAlert(getString(R.string.pump_auth), getString(R.string.ok), (dialog, which) -> {

                                handleOnServiceDisconnected();

                            }, false);

                        } else if (pdtType.equals("STABILIZER")) {

                            mAlertHelper.showAlert(getString(R.string.stabilizer_auth), getString(R.string.ok), (dialog, which) -> {

                                handleOnServiceDisconnected();

                            }, false);

                        } else if (pdtType.equals("FAN")) {

                            mAlertHelper.showAlert(getString(R.string.fan_auth), getString(R.string.ok), (dialog, which) -> {

                                handleOnServiceDisconnected();

                            }, false);

                        } else if (pdtType.equals("WATER_HEATER")) {

                            mAlertHelper.showAlert(getString(R.string.heater_auth), getString(R.string.ok), (dialog, which) -> {

                                handleOnServiceDisconnected();

                            }, false);

                        } else if (isPlug()) {

                            mAlertHelper.showAlert(getString(R.string.plug_auth), getString(R.string.ok), (dialog, which) -> {

                                handleOnServiceDisconnected();

                            }, false);
                        }

                    }

                }

                break;

            default:

                break;


        }
    }

    /**
     * On Android N and later the ICU pattern keeps at most five decimals and drops trailing zeros,
     * e.g. 12.9715987 becomes "12.9716", and the separator is always a point. Older
     * versions send Double.toString output at full precision.
     */
    private String getFormattedLatLong(Double latLong) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NumberFormat ukFormat = new DecimalFormat("#.#####", new DecimalFormatSymbols(Locale.UK));
            return ukFormat.format(latLong);
        }
        return latLong.toString();
    }


    /**
     * Stops scanning, hides the dialog and shows the reset message; its OK button closes the
     * activity, and the alert is cancellable.
     */
    private void OnSuccessFullyReconfigured() {

        scanLeDevice(false);

        hideDataLoadingProgress();

        mAlertHelper.showAlert(getString(R.string.info_product_reset), getString(R.string.ok), (dialog, which) -> {

            dialog.dismiss();

            ConfigureActivity.this.finish();

        }, true);

    }

    // Writes the command to the device and remembers its id for the reply.
    protected void sendCommandToDevice(final int characteristic, final byte[] command) {

        // Without a bound service nothing is written and lastSendCommand keeps its previous value.
        if (this.mPumpBLService != null) {

            this.lastSendCommand = characteristic;

            this.mPumpBLService.writeRXCharacteristic(command);

        }

    }

    private void startGattService(final String address) {

        this.mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {

                // The cast to LocalBinder requires the service to run in this process and return
                // that binder.
                mPumpBLService = ((PumpBLService.LocalBinder) service).getService();

                // The dialog is hidden when initialize fails, and connect is then called either
                // way.
                if (!mPumpBLService.initialize())
                    hideDataLoadingProgress();

                // Tries to connect to the device upon successful start-up initialization
                mPumpBLService.connect(address, true);

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Runs only when the bound service goes away unexpectedly; mServiceConnection is
                // kept, so handleOnServiceDisconnected can still unbind it.
                mPumpBLService = null;
                hideDataLoadingProgress();
            }
        };

        // Configuring BLE Service
        Intent gattServiceIntent = new Intent(this, PumpBLService.class);

        this.bindService(gattServiceIntent, this.mServiceConnection, BIND_AUTO_CREATE);

    }

    /**
     * An already visible dialog is kept. It can be cancelled by the user, which hides it without
     * stopping the BLE flow.
     */
    private void showLoadingProgress() {
        if (progressHUD != null && progressHUD.isShowing())
            return;
        progressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setLabel(getString(R.string.info_configuring))
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(this))
                .setDimAmount(0.5f)
                .show();
    }

    private void hideDataLoadingProgress() {
        if (progressHUD != null && progressHUD.isShowing())
            progressHUD.dismiss();
    }

    /**
     * Order: mark the pump configured with its MAC, post the MAC to the server, save it locally,
     * tear down BLE, then branch on registration. Registered pumps become the selected product
     * with code "PMP", and OK clears subscriber_data and the tank capacity before returning
     * RESULT_OK; unregistered ones open registration with the serial number.
     */
    private void onConfigurationSuccess() {

        Pump pump = mPumpActions.getPump(serialNumber);

        pump.setConfigured(true);

        pump.setMacAddress(this.configuredDeviceAddress);

        this.updateMacId(configuredDeviceAddress);

        mPumpActions.updatePump(pump);

        handleOnServiceDisconnected();

        if (pump.isRegistered()) {

            getSharedPreferencesEditor().putString("selectedProductCode", "PMP").apply();

            getSharedPreferencesEditor().putString("selectedProductName", pump.getName()).apply();

            getSharedPreferencesEditor().putString("selectedProductSN", pump.getSerialNumber()).apply();


            mAlertHelper.showAlert(getString(R.string.info_product_configured), getString(R.string.ok), (dialog, which) -> {

                dialog.dismiss();

                getSharedPreferencesEditor().putString("subscriber_data", "").commit();

                getSharedPreferencesEditor().putString(PumpConstants.TANK_CAPACITY, "").commit();

                ConfigureActivity.this.setResult(Activity.RESULT_OK);

                ConfigureActivity.this.finish();

            }, false);

        } else {
            Intent intent = new Intent(this, CRMRegisterActivity.class);
            intent.putExtra("serial_number", serialNumber);
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * Same sequence as the pump with code "SF1"; OK clears only subscriber_data.
     */
    private void onConfigurationFanSuccess() {

        Fan fan = mFanActions.getFan(serialNumber);

        fan.setConfigured(true);

        fan.setMacAddress(this.configuredDeviceAddress);

        this.updateMacId(configuredDeviceAddress);

        mFanActions.updateFan(fan);

        handleOnServiceDisconnected();

        if (fan.isRegistered()) {

            getSharedPreferencesEditor().putString("selectedProductCode", "SF1").apply();

            getSharedPreferencesEditor().putString("selectedProductName", fan.getName()).apply();

            getSharedPreferencesEditor().putString("selectedProductSN", fan.getSerialNumber()).apply();


            mAlertHelper.showAlert(getString(R.string.info_product_configured), getString(R.string.ok), (dialog, which) -> {

                dialog.dismiss();

                getSharedPreferencesEditor().putString("subscriber_data", "").commit();

                ConfigureActivity.this.setResult(Activity.RESULT_OK);

                ConfigureActivity.this.finish();

            }, false);

        } else {
            Intent intent = new Intent(this, CRMRegisterActivity.class);
            intent.putExtra("serial_number", serialNumber);
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * Same sequence with code "PLG"; the alert is skipped if the activity is already finishing, in
     * which case no result is set.
     */
    private void onConfigurationPlugSuccess() {

        hideDataLoadingProgress();

        Plug plug = mPlugActions.getPlug(serialNumber);

        plug.setConfigured(true);

        plug.setMacAddress(this.configuredDeviceAddress);

        this.updateMacId(configuredDeviceAddress);

        mPlugActions.updatePlug(plug);

        handleOnServiceDisconnected();

        if (plug.isRegistered()) {

            getSharedPreferencesEditor().putString("selectedProductCode", "PLG").apply();

            getSharedPreferencesEditor().putString("selectedProductName", plug.getName()).apply();

            getSharedPreferencesEditor().putString("selectedProductSN", plug.getSerialNumber()).apply();

            if(!isFinishing()) mAlertHelper.showAlert(getString(R.string.info_product_configured), getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                getSharedPreferencesEditor().putString("subscriber_data", "").commit();
                ConfigureActivity.this.setResult(Activity.RESULT_OK);
                ConfigureActivity.this.finish();
            }, false);

        } else {
            Intent intent = new Intent(this, CRMRegisterActivity.class);
            intent.putExtra("serial_number", serialNumber);
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * Registration is an int here, and any nonzero value counts as registered; the selected
     * product code is "VR1".
     */
    private void onConfigurationHeaterSuccess(){

        hideDataLoadingProgress();

        Verano verano = mVeranoActions.getVerano(serialNumber);

        verano.setConfigured(true);

        verano.setMacAddress(this.configuredDeviceAddress);

        this.updateMacId(configuredDeviceAddress);

        mVeranoActions.updateVerano(verano);

        handleOnServiceDisconnected();

        if (verano.getIsRegistered() != 0) {

            getSharedPreferencesEditor().putString("selectedProductCode", "VR1").apply();

            getSharedPreferencesEditor().putString("selectedProductName", verano.getName()).apply();

            getSharedPreferencesEditor().putString("selectedProductSN", verano.getSerialNumber()).apply();

            if(!isFinishing()) mAlertHelper.showAlert(getString(R.string.info_product_configured), getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                getSharedPreferencesEditor().putString("subscriber_data", "").commit();
                ConfigureActivity.this.setResult(Activity.RESULT_OK);
                ConfigureActivity.this.finish();
            }, false);

        } else {
            Intent intent = new Intent(this, CRMRegisterActivity.class);
            intent.putExtra("serial_number", serialNumber);
            this.startActivity(intent);
            this.finish();
        }
    }


    /**
     * Same sequence with code "STBR"; OK sets RESULT_OK without clearing subscriber_data.
     */
    private void onConfigurationSuccessStabilizer() {

        Stabilizer stabilizer = mStabilizerActions.getStabilizer(serialNumber);

        stabilizer.setConfigured(true);

        stabilizer.setMacAddress(this.configuredDeviceAddress);

        this.updateMacId(configuredDeviceAddress);

        mStabilizerActions.updateStabilizer(stabilizer);

        handleOnServiceDisconnected();

        if (stabilizer.isRegistered()) {
            getSharedPreferencesEditor().putString("selectedProductCode", "STBR").apply();
            getSharedPreferencesEditor().putString("selectedProductName", stabilizer.getName()).apply();
            getSharedPreferencesEditor().putString("selectedProductSN", stabilizer.getSerialNumber()).apply();

            mAlertHelper.showAlert(getString(R.string.info_product_configured), getString(R.string.ok), (dialog, which) -> {

                dialog.dismiss();

                ConfigureActivity.this.setResult(Activity.RESULT_OK);

                ConfigureActivity.this.finish();

            }, false);

        } else {
            Intent intent = new Intent(this, CRMRegisterActivity.class);
            intent.putExtra("serial_number", serialNumber);
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * Posts the device details as JSON, with method 1 being Volley's POST. ap_name is the stored
     * SSID with every "C_" removed, e.g. "C_Home" gives "Home"; coordinates are added only for the
     * three location-using types and only when a fix exists. The access token goes in the header
     * and the refresh token to the helper, and errors are ignored.
     */
    private void updateMacId(String macId) {

        try {

            JSONObject updateDevice = new JSONObject();

            updateDevice.put("ap_name", ssidToConnect.replace("C_", ""));

            updateDevice.put("device_token", mProduct != null ? mProduct.getDeviceToken() : null);

            updateDevice.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            updateDevice.put("mac_id", macId);

            // The device's default time zone id, such as "Asia/Kolkata", is sent with each update.
            updateDevice.put("time_zone", TimeZone.getDefault().getID());

            updateDevice.put("device_type", 2);

            if(currentLocation != null){
                if(pdtType.equals("STABILIZER") || isPebbleWaterHeater() || isPlug()) {
                    updateDevice.put("latitude", currentLocation.getLatitude());
                    updateDevice.put("longitude", currentLocation.getLongitude());
                }
            }


            Map<String, String> requestHeader = Util.getSimpleJsonRequestHeader();

            requestHeader.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            String customUrl = "https://appserver.example/mobileapps/verano/index.php?submitMacId";

            this.getSharedPreferencesEditor().putBoolean("preference_update_mac", true);

            this.mRequestHelper.simpleJsonAuthRequest(1, customUrl, refreshToken, requestHeader, updateDevice, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    ConfigureActivity.this.getSharedPreferencesEditor().putBoolean("preference_update_mac", false);
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

    @Override
    protected void unRegisterWifiReceiver() {

        // The flag is cleared before unregistering, and the handler reference is dropped with it.
        if (this.mWifiReceiver != null && this.mWifiReceiverRegistered) {

            this.mWifiReceiverRegistered = false;

            unregisterReceiver(this.mWifiReceiver);

            this.mWifiReceiverHandler = null;

        }
    }

    /**
     * A previous denial stored under locPer ends the method silently; otherwise a rationale alert
     * or a direct permission request is shown. With the permission already held, the flag is
     * cleared and scanning starts.
     */
    private void getPermissionForM() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (this.getSharedPreferences().getBoolean("locPer", false))
                return;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                mAlertHelper.showAlert(null, getString(R.string.permission_location), getString(R.string.ok), getString(R.string.no), (dialog, which) -> ActivityCompat.requestPermissions(ConfigureActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION), (dialog, which) -> dialog.dismiss(), false);

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }

        } else {

            this.getSharedPreferencesEditor().putBoolean("locPer", false);

            this.startScan();

        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {

                // A grant starts the scan; a denial or empty result sets locPer so
                // getPermissionForM stops asking.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    this.startScan();

                } else {

                    this.getSharedPreferencesEditor().putBoolean("locPer", true);

                }
            }


        }
    }

    @Override
    protected void onDestroy() {

        // Scanning is stopped before the service teardown, and the adapter and callback are nulled
        // so scanLeDevice does nothing afterwards.
        this.unRegisterWifiReceiver();

        if (this.mBluetoothAdapter != null && this.mLEScanCallback != null) {

            this.mBluetoothAdapter.stopLeScan(this.mLEScanCallback);

            this.mLEScanCallback = null;

            this.mBluetoothAdapter = null;

        }

        handleOnServiceDisconnected();

        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful answer to the Bluetooth enable dialog restarts scanning; a refusal
        // leaves the list empty.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {

            this.initBLEScanCallBack();

            this.scanLeDevice(true);
        }

    }

    /**
     * Returns the trimmed text after the first colon, e.g. "VG027: 1" gives "1"; with no colon,
     * indexOf gives -1 and the whole string is returned trimmed.
     */
    public String removeColon(String command) {
        int index = command.indexOf(":");
        return command.substring(index + 1).trim();
    }

}
