/*
 * Collects home Wi-Fi credentials for a smart plug and delivers them to the device, in a mode
 * chosen by the launching intent. In smart mode it watches Wi-Fi changes, fills the SSID from the
 * phone's current network, then runs an ESP-Touch broadcast in EsptouchAsyncTask4 and sends the
 * device code and serial to the IP the plug reports back. In manual mode the button either hands
 * SSID and password to PlugManualConfigConnectActivity or sends them through TransferData, joining
 * and leaving the plug's access point and posting the access-point name to a server. A shared
 * progress HUD, a countdown timer, retry counters and flags such as toSettingsForManualConnection,
 * isWrittenSSID and isUpdated carry state between these callbacks and onResume. The last known
 * location is gathered so the server request can include coordinates.
 */
package com.lorriro.ui.plug.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.task.EsptouchTaskParameter;
import com.espressif.iot.esptouch.task.IEsptouchTaskParameter;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.MyEspTouchTask;
import com.lorriro.R;
import com.lorriro.LorriRo;
import com.lorriro.controller.WiFiController;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.iris.WiFiConfig;
import com.lorriro.product.plug.PlugConstants;
import com.lorriro.product.verano.TransferData;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.verano.SSIDPickerActivity;
import com.lorriro.util.EspTouchActivityAbs;
import com.lorriro.util.GpsUtils;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener for the scan icon and the Google Play services connection and
 * fused-location callbacks, so this activity receives the client connection result and each
 * location fix itself.
 */
public class PlugInternetSettingsActivity extends EspTouchActivityAbs implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private AppCompatButton mSet;
    private ImageView mScan;
    private EditText mSSID;
    private EditText mPassword;
    private TextInputLayout mSSIDLayout;
    private TextInputLayout mPasswordLayout;
    private CheckBox mCheckBox;
    private AppCompatSpinner mSecurityMode;
    private ArrayAdapter<String> securityAdaptor;
    /**
     * Spinner labels. The selection listener and validateFields compare against these exact
     * strings, so renaming an entry means changing those comparisons as well.
     */
    private String[] securityType = {"Secured", "Not secured"};
    /**
     * Request code for SSIDPickerActivity; onActivityResult matches it to copy the picked network
     * name into the SSID field.
     */
    private int REQUEST_SSID = 100;
    private boolean mIsConnecting = false;
    private String fromSettings = null;
    private String deviceCode = null;
    private String snNo;
    private Plug plug;
    private String currentSSID = "";
    private List<ScanResult> scanResults = null;
    private ScanResult scanResult;
    private boolean connected = false;
    private boolean wifiFlag = false;
    /**
     * Static so the countdown inside EsptouchAsyncTask4 and hideLoadingInProgress share it: false
     * while timer ticks may re-show the HUD with the remaining time, set true once the HUD is
     * actually dismissed so later ticks stop showing it again.
     */
    public static boolean showHide;
    private boolean networkUnavailable = false;
    /**
     * waitingCount counts passes spent waiting for the plug access point; wifiRetryCount caps the
     * scan-matching loop, which gives up once it exceeds 15.
     */
    private int waitingCount = 0, wifiRetryCount = 0;
    private Product mProduct;
    private String selectedSSID = "";
    private TextView tvZh, tvLink;
    /**
     * Access-point SSID remembered for the CRM intent and for the access-point name sent to the
     * server; updateAPName derives the submitted name from it.
     */
    private String storeSID = "";
    private boolean connectionMode = false;
    private JSONObject jsonWifi;
    private int notInConfigurationCount = 0;
    private Handler connectionHandler = new Handler();
    private String ssid;
    private boolean isWrittenSSID = false;
    /**
     * Status carried across a trip to the system Wi-Fi picker: connectToOlderNetwork stores it and
     * onResume and connectToOlderNetworkInLowerVersions pass it on, 0 meaning reconfiguration.
     */
    private int pickWifiStatus = 0;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private NetworkRequest networkRequest;
    private boolean isGPS = false;
    private Handler scanHandler = new Handler();
    private String hms;
    private String apName = "";
    private boolean isUpdated = false;
    private ScanResult ssidScanResult;
    /**
     * Set when the system Wi-Fi picker is opened for a manual join; onResume clears it and sends
     * the encrypted credentials 3 s after the user returns.
     */
    private boolean toSettingsForManualConnection = false;
    private int lostCount = 0;
    /**
     * Set on the first send so repeated button presses do not call sendSSIDAndPWD again.
     */
    private boolean isSent = false;
    private int errorCount = 0;
    private String bssid = "";
    private String ipAddress = "";
    /**
     * True when the intent carries "from_settings"; initiateStep1 then reports status 0
     * (reconfigured) instead of 1 (first configuration).
     */
    private boolean fromSettingsForSmartConfig = false;
    /**
     * Lets onWifiChanged hide the HUD only on the first call that finds Wi-Fi on and an SSID
     * filled in.
     */
    private boolean rFlag = false;
    private KProgressHUD progressHUD;
    private String msg;
    private WifiManager mWifiManager;
    private String mSsid;
    private byte[] mSsidBytes;
    private String mBssid;
    private CountDownTimer countDownTimer;
    /**
     * At most one broadcast task runs: startSmartConfig cancels any existing task before creating
     * a new one, and onPostExecute clears this field.
     */
    private EsptouchAsyncTask4 mTask;
    private WifiConfiguration wifiConfiguration;
    private WifiInfo wifiInfo;
    /**
     * Time of the last handled Wi-Fi connect event; initWifiReceiver ignores connect events
     * arriving within 2000 ms of it.
     */
    private long mOnConnectedTriggeredAt;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationSettingsRequest mLocationSettingsRequest;
    private Location mCurrentLocation;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Half of the 10000 ms interval, so fused location may deliver fixes as often as every 5000
     * ms.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Returned with the location-settings resolution dialog; onActivityResult restarts location
     * updates when it comes back with RESULT_OK.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;
    protected LocationRequest mLocationRequest;
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Request code used by checkLocationPermission when asking for both location permissions.
     */
    private int LOCATION_REQUEST_CODE = 5001;
    /**
     * Becomes true when the connected SSID contains the plug's SSID and false on a connection
     * error.
     */
    private static boolean IS_WIFI_CONNECTED = false;

    /**
     * Stays null until handleIntent sets SMART or MANUAL; the button handler and onResume branch
     * on it.
     */
    private PlugConstants.ConfigType configType =null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_settings);
        initToolBar(getString(R.string.wifi_settings), true);
        initComponents();
        initSharedPreference();
        initHelpers();
        initActions();
        initProductActions();
        initPlugActions();
        initHelpers();
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        initLocationComponents();
        handleIntent();
        closeKeyBoardOnClick(findViewById(R.id.rootView));

    }

    /**
     * Builds the {@link GoogleApiClient} used for location services.
     */
    protected synchronized void buildGoogleApiClient() {
        // Registers this activity for connection results; checkLocationPermission calls connect(),
        // so the client has to be built before that runs or mGoogleApiClient is null.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    /**
     * Must run before buildLocationSettingsRequest, which reads mLocationRequest; asks for
     * high-accuracy fixes every 10 s, accepting them as often as every 5 s.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
    /**
     * Uses a {@link com.google.android.gms.location.LocationSettingsRequest.Builder} to build
     * a {@link com.google.android.gms.location.LocationSettingsRequest} that is used for checking
     * if a device has the needed location settings.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }
    @TargetApi(23)
    private void checkLocationPermission() {
        // Both coarse and fine location must be granted; if either is missing both are requested
        // with LOCATION_REQUEST_CODE, otherwise the client connects and onConnected fetches a
        // location. Below API 23 permissions are granted at install time, so it connects directly.
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Build.VERSION.SDK_INT >= 23
            if (!(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(permissions, LOCATION_REQUEST_CODE);
            } else {
                mGoogleApiClient.connect();
            }
        } else {
            mGoogleApiClient.connect();
        }
    }
    private void initLocationComponents(){
        // Seeds mCurrentLocation from the most accurate last-known fix, so the access-point
        // submission can carry coordinates even before the fused client delivers one.
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
        getLastKnownLocation();
    }
    private void handleIntent() {
        // Only the presence of the "from_settings" extra counts; its value is never read.
        if (getIntent().hasExtra("from_settings")) {
            fromSettingsForSmartConfig = true;
        } else {
            fromSettingsForSmartConfig = false;
        }

        // Only an extra equal to SMART selects smart mode; a missing or different value falls back
        // to MANUAL. The == comparison works because deserializing an enum yields the same
        // constant instance.
        if(getIntent().hasExtra("CONFIG_TYPE") && getIntent().getSerializableExtra("CONFIG_TYPE")== PlugConstants.ConfigType.SMART){
            configType = PlugConstants.ConfigType.SMART;
            handleSmartConfiguration();
        }else{
            configType = PlugConstants.ConfigType.MANUAL;
        }
    }
    private void handleSmartConfiguration(){
        // The scan icon is hidden because in smart mode the SSID comes from the phone's current
        // connection, not from a picker.
        mScan.setVisibility(View.GONE);
        snNo = getIntent().getStringExtra("serial_number");
        plug = mPlugActions.getPlug(snNo);
        deviceCode = getIntent().getStringExtra("device_code");
        // mWifiManager is the instance checkWifi reads, so smart mode has to set it before
        // onWifiChanged first runs.
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, the enable prompt is shown and onResume retries this same check when the
        // user returns.
        if (wifiManager.isWifiEnabled()) {
            startListeningToSSID();
        }else{
            enableWifi();
        }
    }
    private void startListeningToSSID(){
        // Every observed broadcast calls onWifiChanged, which re-runs the permission, location and
        // Wi-Fi checks and refreshes mSsid, mSsidBytes and mBssid for startSmartConfig.
        LorriRo.getInstance().observeBroadcast(this, s -> onWifiChanged());
    }
    private void enableWifi(){

        // Non-cancelable prompt. From Android 10 apps can no longer switch Wi-Fi on themselves, so
        // it opens the Wi-Fi settings screen and relies on onResume to start listening; on older
        // versions it switches Wi-Fi on directly.
        mAlertHelper.showAlert(getString(R.string.plz_enable_wifi), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    final Intent panelIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivityForResult(panelIntent, 0);
                } else {
                    if (!isFinishing()) {
                        wifiManager.setWifiEnabled(true);
                        showLoadingInProgress(getString(R.string.info_wait),false);
                        // Re-checks after switching on: if Wi-Fi reports enabled, listening starts
                        // after 2000 ms so the radio has time to associate; otherwise the SSID
                        // field is disabled and a toast asks for an SSID.
                        if(wifiManager.isWifiEnabled()){
                            new Handler().postDelayed(() -> {
                                if(!isFinishing()) {
                                    startListeningToSSID();
                                }
                            }, 2000);
                        }else{
                            hideLoadingInProgress();
                            mSSID.setEnabled(false);
                            Toast.makeText(PlugInternetSettingsActivity.this, getString(R.string.plz_enter_ssid), Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            }
        },false);
    }
    @TargetApi(Build.VERSION_CODES.P)
    protected EspTouchActivityAbs.StateResult checkLocation() {
        EspTouchActivityAbs.StateResult result = new EspTouchActivityAbs.StateResult();
        result.locationRequirement = true;

        if (Build.VERSION.SDK_INT >= 28) {
            boolean locationOn = false;
            LocationManager locationManager = getSystemService(LocationManager.class);

            if (locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager)) {
                locationOn = true;
            }
            if (!locationOn) {
                result.message = getString(R.string.esptouch_message_location);
                return result;
            }
        }
        result.locationRequirement = false;
        return result;
    }
    private void setLink() {
        // Only characters 12 to 16 (end index 17 is exclusive) of the link text become clickable,
        // so R.string.link must be at least 17 characters long or setSpan throws
        // IndexOutOfBoundsException; tapping opens the manual-join instructions.
        String link = getString(R.string.link);
        SpannableString ss = new SpannableString(link);
        ClickableSpan clickLink = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (!isFinishing()) {
                    nullConfigurationAlert();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(getColor(R.color.md_light_blue_900));
            }
        };
        ss.setSpan(clickLink, 12, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = findViewById(R.id.tvLink);
        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.BLUE);
    }
    private void getScanResultsInFrequent() {
        // Runs 500 ms after each call. Walks scanResults for the first SSID containing apName; on
        // a match it records the network, unregisters the scan receiver, resets the retry count
        // and calls connectToWiFi. With scanResults still null nothing is rescheduled, so the loop
        // only restarts from the next scan broadcast.
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanResults != null) {
                    int index = 0;
                    while (index < scanResults.size()) {
                        String ssid = scanResults.get(index).SSID;
                        if (ssid.contains(apName)) {
                            connected = true;
                            selectedSSID = ssid;
                            scanResult = scanResults.get(index);
                            if (ssid.contains(apName)) {
                                storeSID = ssid;
                            }
                            removeConnectionReceivers();
                            break;
                        } else {
                            connected = false;
                            index++;
                        }
                    }
                    if (!connected) {
                        // Retries only while no SSID with the plug prefix has been chosen. Trace:
                        // wifiRetryCount climbs 1, 2, … 15, each miss rescheduling 500 ms later;
                        // the sixteenth consecutive miss (about 8 s) stops the handler and shows
                        // the connection error.
                        if (selectedSSID.equals("") || !selectedSSID.contains("VG_PLUG_WF_3_C_")) {
                            wifiRetryCount++;
                            if (wifiRetryCount > 15) {
                                hideLoadingInProgress();
                                if (!isFinishing()) {
                                    wifiRetryCount = 0;
                                    scanHandler.removeCallbacksAndMessages(null);
                                    if (!isFinishing()) {
                                        mAlertHelper.showAlert(getString(R.string.error_connection), getString(R.string.ok), false);
                                        return;
                                    }
                                }
                            } else {
                                getScanResultsInFrequent();
                            }

                        } else {
                            // A plug access point was already chosen in an earlier pass, so
                            // instead of rescheduling it only refreshes currentSSID and resets
                            // waitingCount when the phone is on it.
                            if (selectedSSID.contains(apName)) {
                                wifiRetryCount = 0;
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                currentSSID = wifiInfo.getSSID();
                                if (wifiInfo.getSSID().contains(apName)) {
                                    waitingCount = 0;
                                }
                            }
                        }

                    } else {
                        wifiRetryCount = 0;
                        connectToWiFi(scanResult);
                    }
                }
            }
        }, 500);

    }

    private void removeConnectionReceivers() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // catching it lets the many paths that call this, including onDestroy, call it any number
        // of times.
        try {
            if (connectionReceiver != null) {
                unregisterReceiver(connectionReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered for SCAN_RESULTS_AVAILABLE_ACTION by unregisterRegisterAndStartScanning; each
     * scan result snapshot starts a 500 ms matching pass in getScanResultsInFrequent.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scanResults = wifiManager.getScanResults();
            getScanResultsInFrequent();

        }
    };

    private void nullConfigurationAlert() {
        // Fallback when the app cannot join the access point itself: shows the non-cancelable
        // instruction dialog naming the access point, and only its two labels close it.
        hideLoadingInProgress();
        Dialog dialog = new Dialog(PlugInternetSettingsActivity.this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_iris_instruction);
        dialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        TextView when = dialog.findViewById(R.id.tvWhenLabel);
        TextView cancel = dialog.findViewById(R.id.tvCancel);
        TextView apName = dialog.findViewById(R.id.tvApName);
        // this.apName is the activity field; the local TextView of the same name only receives the
        // text.
        apName.setText(getString(R.string.iris_instruction_step_1) + " " + this.apName);
        when.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan receiver is removed before opening the system Wi-Fi picker so scan
                // results while the user is away do not restart the matching loop; the flag then
                // makes onResume send the encrypted credentials.
                dialog.dismiss();
                removeConnectionReceivers();
                startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                toSettingsForManualConnection = true;
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    private void forLowerVersions(ScanResult scanResult) {
        // Path used below Android 10. It looks up a saved profile for the quoted SSID; if there is
        // none or it lacks the plug prefix, a WPA-PSK profile is added and re-read from the saved
        // list, because the object built in createNewConfiguration keeps networkId -1 while the
        // stored copy carries the id the system assigned.
        connected = true;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiConfiguration = getCurrentSSID(scanResult.SSID);
        if (wifiConfiguration == null || !wifiConfiguration.SSID.contains("VG_PLUG_WF_3_C_")) {
            wifiConfiguration = createNewConfiguration(scanResult);
            wifiConfiguration = getCurrentSSID(scanResult.SSID);
            storeSID = scanResult.SSID;
            // Sends the encrypted credentials right after the profile is created, before the join
            // below is attempted.
            encryptSSIDAndPWD();
        }
        if (wifiConfiguration != null) {
            // With a valid id the network is enabled with attemptConnect true, which disables the
            // other saved networks, and a fresh scan is started; without a profile or a valid id
            // the manual-join dialog is shown instead.
            if (wifiConfiguration.networkId != -1) {
                wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                wifiManager.isWifiEnabled();
                if (!isFinishing()) {
                    showLoadingInProgress(getString(R.string.info_wait),false);
                    unregisterRegisterAndStartScanning();
                }
            } else {
                if (!isFinishing()) {
                   nullConfigurationAlert();
                }
            }
        } else {
            if (!isFinishing()) {
             nullConfigurationAlert();
            }
        }
    }


    private void toSettingsForManualConnection() {
        removeConnectionReceivers();
        // Same action as the instruction dialog's confirm label, without showing the dialog.
        startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
        toSettingsForManualConnection = true;
    }

    private WifiConfiguration createNewConfiguration(ScanResult scanResult) {
        WifiConfiguration wifi = new WifiConfiguration();
        // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes, hence
        // the added quotes; the fixed passphrase is also what connectTo29 uses.
        wifi.SSID = "\"" + scanResult.SSID + "\"";
        wifi.preSharedKey = "\"12345678\"";
        wifi.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The network id returned by addNetwork is discarded, so callers find the saved profile
        // again through getCurrentSSID.
        wifiManager.addNetwork(wifi);
        return wifi;
    }

    private void connectToWiFi(ScanResult scanResult) {
        // From Android 10 the join waits 2000 ms and goes through a network request; older
        // versions use a saved profile. Both paths unregister the scan receiver first so further
        // scan results do not trigger another join.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeConnectionReceivers();
                    connectTo29(scanResult.SSID);
                }
            }, 2000);
        } else {
            removeConnectionReceivers();
            forLowerVersions(scanResult);
        }

    }


    private void connectTo29(String ssid) {
        // Asks for that exact SSID with the fixed WPA2 passphrase; removing the INTERNET
        // capability lets a local access point with no internet satisfy the request.
        NetworkSpecifier specifier =
                new WifiNetworkSpecifier.Builder()
                        .setSsid(ssid)
                        .setWpa2Passphrase("12345678")
                        .build();
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.setNetworkSpecifier(specifier);
        storeSID = ssid;
        networkRequest = builder.build();
        connectivityManager =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Any earlier callback is released first so only one request is outstanding at a time.
            releaseNetworkCallback();
            connectivityManager.requestNetwork(networkRequest,
                    networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            waitingCount = 0;
                            lostCount = 0;
                            removeConnectionReceivers();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoadingInProgress();
                                    // Binds the whole process to the plug's network so the
                                    // following TransferData sockets go through it; disconnectAp
                                    // and connectToOlderNetwork undo this with
                                    // bindProcessToNetwork(null).
                                    connectivityManager.bindProcessToNetwork(network);
                                    // Runs on the UI thread because it reads the EditText fields.
                                    encryptSSIDAndPWD();
                                }
                            });


                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            // Also marks networkUnavailable, which makes a later scanForAPName ask
                            // the user to check Wi-Fi instead of scanning again. lostCount is
                            // shared with onLost and reset in onAvailable; the alert appears from
                            // the fourth failure, when lostCount exceeds 3.
                            waitingCount++;
                            lostCount++;
                            networkUnavailable = true;
                            if (!isFinishing()) {
                                hideLoadingInProgress();
                                removeConnectionReceivers();
                                if (lostCount > 3) {
                                    mAlertHelper.showAlert("",
                                            getString(R.string.error_connection),
                                            getString(R.string.ok), false);
                                }

                            }
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            // From the fourth loss or failure since the last onAvailable it leaves
                            // the access point, removes the scan receiver and falls back to the
                            // manual-join dialog.
                            lostCount++;
                            if (!isFinishing()) {
                                hideLoadingInProgress();
                                if (lostCount > 3) {
                                    disconnectAp();
                                    removeConnectionReceivers();
                                    nullConfigurationAlert();
                                }

                            }
                        }
                    });
        }
    }

    private void releaseNetworkCallback() {
        // Nulls the field afterwards so a second call, for example from onDestroy, does nothing.
        if (networkCallback != null && connectivityManager != null) {
            Util.unregisterNetworkCallback(connectivityManager, networkCallback);
            networkCallback = null;
        }
    }


    private boolean checkForWifiAvailability() {
        if (wifiManager.isWifiEnabled()) {
            // Besides the result, refreshes currentSSID, which WifiInfo returns wrapped in double
            // quotes.
            currentSSID = wifiManager.getConnectionInfo().getSSID();
            return true;
        } else {
            return false;
        }
    }

    private WifiConfiguration getCurrentSSID(String ssid) {
        WifiConfiguration wifiConfiguration = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration configuredWifiConfiguration : configuredNetworks) {
            // Matches with contains on the quoted name, so a saved SSID that merely includes
            // "\"name\"" is accepted; the first match wins.
            if (configuredWifiConfiguration.SSID != null && configuredWifiConfiguration.SSID.contains("\"" + ssid + "\"")) {
                wifiConfiguration = configuredWifiConfiguration;
                break;
            }
        }
        return wifiConfiguration;
    }

    private void showLoadingInProgress(String message, boolean isCancelable) {
        // Callable from network callbacks because the work is posted to the UI thread. The HUD is
        // created once and then reused with a new label and cancelability, which is how the
        // countdown updates the remaining time each second.
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressHUD == null) {
                        progressHUD = KProgressHUD.create(PlugInternetSettingsActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setCancellable(true)
                                .setAnimationSpeed(2)
                                .setCustomView(new SpinView(PlugInternetSettingsActivity.this))
                                .setDimAmount(0.5f);
                        progressHUD.setLabel(message);
                        progressHUD.setCancellable(isCancelable);
                        progressHUD.show();
                    } else {
                        progressHUD.setCancellable(isCancelable);
                        progressHUD.setLabel(message);
                        if (!isFinishing()) {
                            if (!progressHUD.isShowing()) {
                                progressHUD.show();
                            }
                        }
                    }
                }
            });
        }
    }

    private void initComponents() {
        tvZh = findViewById(R.id.tvGh);
        tvLink = findViewById(R.id.tvLink);
        mSet = findViewById(R.id.set);
        // Overrides whatever text the layout gives the button.
        mSet.setText("NEXT");
        mScan = findViewById(R.id.scan);
        mSSID = findViewById(R.id.ssid);
        mPassword = findViewById(R.id.password);
        mSecurityMode = findViewById(R.id.securityMode);
        securityAdaptor = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, securityType);
        mSecurityMode.setAdapter(securityAdaptor);
        mSSIDLayout = findViewById(R.id.ssidLayout);
        mPasswordLayout = findViewById(R.id.passwordLayout);
        mCheckBox = findViewById(R.id.checkBox);
        mCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                // Checking the box shows the password in plain text; unchecking masks it again.
                mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else {
                mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        });
        mScan.setOnClickListener(this);
        mSecurityMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compares the selected label, so a new entry in securityType needs its own case
                // here; "Not secured" hides the password input and its toggle.
                switch (securityType[position]) {
                    case "Secured":
                        mCheckBox.setVisibility(View.VISIBLE);
                        mPasswordLayout.setVisibility(View.VISIBLE);
                        break;
                    case "Not secured":
                        mCheckBox.setVisibility(View.GONE);
                        mPasswordLayout.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The SSID must be non-blank after trimming. With FROM_CONFIG present and true the
                // configuration mode decides the next step; otherwise onSetWiFiSettingsClick
                // validates and sends the credentials from this screen.
                if (!mSSID.getText().toString().trim().isEmpty()) {
                    if (getIntent().hasExtra("FROM_CONFIG") && getIntent().getBooleanExtra("FROM_CONFIG", true)) {
                        if (configType == PlugConstants.ConfigType.SMART) {
                            startSmartConfig();
                        } else if ((configType == PlugConstants.ConfigType.MANUAL)) {
                            // Manual mode passes the untrimmed SSID, the password and the serial
                            // number on, and finishes so Back does not return here.
                            Intent intent = new Intent(PlugInternetSettingsActivity.this, PlugManualConfigConnectActivity.class);
                            intent.putExtra("ssid_name", mSSID.getText().toString());
                            intent.putExtra("password", mPassword.getText().toString());
                            intent.putExtra("serial_number", snNo);
                            startActivity(intent);
                            finish();
                        }

                    } else {
                        onSetWiFiSettingsClick();
                    }

                } else {
                    Toast.makeText(PlugInternetSettingsActivity.this, getString(R.string.plz_enter_ssid), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void startSmartConfig() {
        if (wifiManager.isWifiEnabled()) {
            // Prefers the raw SSID bytes captured by checkWifi, which keep names that are not
            // valid text intact, over the bytes of the SSID string.
            byte[] ssid = mSsidBytes != null ? mSsidBytes
                    : ByteUtil.getBytesByString(mSsid);
            byte[] password = mPassword == null ? null : ByteUtil.getBytesByString(mPassword.getText().toString());
            byte[] bssid = TouchNetUtil.parseBssid2bytes(mBssid);
            // Passed as ASCII bytes: doInBackground parses "1" as a device count of 1, and the
            // single byte of "0" is 48, so its comparison with 1 turns package broadcast off.
            byte[] deviceCount = "1".getBytes();
            byte[] broadcast = "0".getBytes();

            // Cancelling the previous task first keeps at most one broadcast running.
            if (mTask != null) {
                mTask.cancelEsptouch();
            }
            mTask = new EsptouchAsyncTask4(this);
            mTask.execute(ssid, bssid, password, deviceCount, broadcast);
        } else {
            // With Wi-Fi off the broadcast cannot run, so the HUD is hidden and a toast is shown.
            hideLoadingInProgress();
            Toast.makeText(PlugInternetSettingsActivity.this, getString(R.string.plz_enter_ssid), Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void onClick(View view) {
        // Only the scan icon registers this listener; the picked name comes back through
        // onActivityResult under REQUEST_SSID.
        switch (view.getId()) {
            case R.id.scan:
                startActivityForResult(new Intent(this, SSIDPickerActivity.class), REQUEST_SSID);
                break;
        }
    }

    private void onSetWiFiSettingsClick() {
        if (!isFinishing()) {
            // Nothing happens unless validateFields passes. A null fromSettings or "from_settings"
            // sends the plain credentials once, guarded by isSent, while "from_settings_ssid" goes
            // through the GPS, Wi-Fi and scan path of connectAndEncrypt.
            if (validateFields()) {
                if (fromSettings != null) {
                    if (fromSettings.equals("from_settings")) {
                        showLoadingInProgress(getString(R.string.info_wait),false);
                        if (!isSent) {
                            sendSSIDAndPWD();
                        }
                    } else if (fromSettings.equals("from_settings_ssid")) {
                        showLoadingInProgress(getString(R.string.info_wait),false);
                        connectAndEncrypt();
                    }
                } else {
                    showLoadingInProgress(getString(R.string.info_wait),false);
                    if (!isSent) {
                        sendSSIDAndPWD();
                    }
                }


            }
        }


    }

    private void turnOnGps() {
        GpsUtils gpsUtils = new GpsUtils(this);
        // The callback only records the GPS state; connectAndEncrypt does not run again on its
        // own, so another press is needed once GPS is on. onActivityResult with code 172 also sets
        // isGPS.
        gpsUtils.turnGPSOn(new GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                isGPS = isGPSEnable;
            }
        });
    }

    private void requestUserToTurnOnWifi() {
        if (!isFinishing()) {
            // From Android 10 it opens Wi-Fi settings with request code 0, which onActivityResult
            // does not handle; older versions switch Wi-Fi on directly.
            mAlertHelper.showAlert("", getString(R.string.plz_enable_wifi),
                    getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                final Intent panelIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivityForResult(panelIntent, 0);
                            } else {
                                wifiManager.setWifiEnabled(true);
                            }
                        }
                    }, new AlertHelper.NegativeCallBack() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, false);
        }
    }

    private void connectAndEncrypt() {
        // Gates in order: the recorded GPS state, then Wi-Fi enabled, then the scan for the access
        // point; each failed gate hides the HUD and prompts the user instead.
        initializeWifiManager();
        if (isGPS) {
            if (wifiManager.isWifiEnabled()) {
                showLoadingInProgress(getString(R.string.info_wait),false);
                if (!isFinishing()) {
                    scanForAPName();
                }

            } else {
                hideLoadingInProgress();
                requestUserToTurnOnWifi();
            }
        } else {
            hideLoadingInProgress();
            turnOnGps();
        }

    }

    private void scanForAPName() {
        initializeWifiManager();
        showLoadingInProgress(getString(R.string.info_wait),false);
        if (wifiManager.isWifiEnabled()) {
            // After connectTo29 has reported the network unavailable, it asks the user to open
            // Wi-Fi settings instead of scanning again; cancelling finishes the activity.
            if (networkUnavailable) {
                hideLoadingInProgress();
                removeConnectionReceivers();
                if (!isFinishing()) {
                    mAlertHelper.showAlert(null, getString(R.string.plz_enable_wifi_cf2),
                            getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                                }
                            }, new AlertHelper.NegativeCallBack() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }, false);

                }
            } else {
                getConnectedSSID();
            }
        } else {
            if (!isFinishing()) {
                mAlertHelper.showAlert(null, getString(R.string.plz_enable_wifi_cf2),
                        getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With Wi-Fi off, the general settings screen is opened rather
                                // than the Wi-Fi screen.
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                            }
                        }, new AlertHelper.NegativeCallBack() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, false);

            }
        }
    }

    private void encryptSSIDAndPWD() {
        // Builds {"wifi":{"ssid","pwd","sn"}} with the SSID trimmed and the password as typed;
        // jsonWifi keeps the object for the retries in handleDirectCmd, and a JSON error is only
        // logged.
        try {
            JSONObject json = new JSONObject();
            json.put("ssid", mSSID.getText().toString().trim());
            json.put("pwd", mPassword.getText().toString());
            json.put("sn", snNo);
            jsonWifi = new JSONObject();
            jsonWifi.put("wifi", json);
            sendEncryptedSSIDAndPwd(jsonWifi.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void sendEncryptedSSIDAndPwd(String ssidWifiPassword) {
        // Encrypts the JSON bytes with the plug's two keys and Base64-encodes them; Base64.DEFAULT
        // inserts a line break every 76 characters. plug must be non-null here or this throws
        // NullPointerException.
        ssidWifiPassword = Base64.encodeToString(Crypto.encrypt(plug.getKey1(), plug.getKey2(), ssidWifiPassword.getBytes()), Base64.DEFAULT);
        handleDirectCmd(ssidWifiPassword);
    }

    /**
     * Consecutive failure counter for handleDirectCmd, reset on every success.
     */
    int jsonError = 0;

    private void handleDirectCmd(String toSend) {
        TransferData transferData = new TransferData();
        // Success goes to fromSettings(1), the credentials-written path. Errors are retried at
        // once with no delay until jsonError exceeds 10: the eleventh consecutive failure shows
        // the connection error and finishes.
        transferData.sendPowerStatus(toSend, this, new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                jsonError = 0;
                fromSettings(1);

            }

            @Override
            public void onErrorResponse(String error) {
                jsonError++;
                if (!isFinishing()) {
                    if (jsonError > 10) {
                        hideLoadingInProgress();
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }

                        mAlertHelper.showAlert("",
                                getString(R.string.error_connection),
                                getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        supportFinishAfterTransition();
                                    }
                                }, false);


                    } else {
                        handleDirectCmd(jsonWifi.toString());
                    }
                }


            }
        });
    }

    private void fromSettings(int status) {
        // Below Android 10 it always closes the socket and disconnects from Wi-Fi first, whatever
        // the status.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (wifiManager != null) {
                closeSocket();
                wifiManager.disconnect();
            }

        }
        // Status 0 comes from the reconfiguration flow: it leaves the access point, then on
        // Android 10 and later defers to resumeFromSettings. Below that, with a ready SIM and
        // mobile data on, it submits the access-point name straight away; otherwise it waits 5 s
        // and rejoins the saved home network.
        if (status == 0) {
            disconnectAp();
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resumeFromSettings(status);
            } else {
                if (simAvailable()) {
                    if (isMobileDataEnabled()) {
                        updateAPName(plug, status);
                    } else {
                        if (wifiManager.isWifiEnabled()) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectToOlderNetworkInLowerVersions();
                                }
                            }, 5000);
                        } else {
                            hideLoadingInProgress();
                            if (!isFinishing()) {
                                mAlertHelper.showAlert("",
                                        getString(R.string.error_network),
                                        getString(R.string.ok), false);


                            }


                        }

                    }

                } else {
                    if (wifiManager.isWifiEnabled()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectToOlderNetworkInLowerVersions();
                            }
                        }, 5000);
                    } else {
                        hideLoadingInProgress();
                        if (!isFinishing()) {
                            mAlertHelper.showAlert("",
                                    getString(R.string.error_network),
                                    getString(R.string.ok), false);


                        }


                    }

                }
            }

        } else {
            // Any other status shows the credentials-written message, whose OK leaves the access
            // point.
            if (!isFinishing()) {
                disconnectAndFinish(R.string.wifi_credentials);
            }

        }
    }

    private void resumeFromSettings(int status) {
        // Also called from onResume after the user returns from the Wi-Fi picker: with Wi-Fi on it
        // checks which network is current, otherwise mobile data is the only remaining route to
        // the server, and without either a network error is shown.
        if (wifiManager.isWifiEnabled()) {
            checkWiFiStatusIn10AndAboveAndInitiateAPI(status);
        } else if (simAvailable()) {
            if (isMobileDataEnabled()) {
                updateAPName(plug,status);
            } else {
                if (!isFinishing()) {
                    hideLoadingInProgress();
                    mAlertHelper.showAlert("",
                            getString(R.string.error_network),
                            getString(R.string.ok), false);


                }
            }
        } else {
            if (!isFinishing()) {
                hideLoadingInProgress();
                mAlertHelper.showAlert("",
                        getString(R.string.error_network),
                        getString(R.string.ok), false);


            }
        }
    }

    private void checkWiFiStatusIn10AndAboveAndInitiateAPI(int status) {
        // Any name containing the shorter prefix passes, which covers the longer one. While the
        // phone is still on the plug's access point the user is asked to switch; otherwise the
        // access-point name is submitted.
        if (getSSIDName().contains("VG_PLUG_WF_3_C_") || getSSIDName().contains("VG_PLUG_WF_3")) {
            connectToOlderNetwork(status);
        } else {
            updateAPName(plug, status);

        }
    }

    private boolean isMobileDataEnabled() {
        boolean mobileDataEnabled = false; // Assume disabled
        // Reaches the hidden getMobileDataEnabled through reflection on the runtime class; any
        // failure (missing method, access refused, null result) leaves the result false. It also
        // overwrites the connectivityManager field.
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class cmClass = Class.forName(connectivityManager.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(connectivityManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    private boolean simAvailable() {
        // Only SIM_STATE_READY counts; absent, locked or unknown SIM states are treated as no SIM.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Check if SIM card is ready
        boolean isSimAvailable = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
        //Return if SIM card is available
        return isSimAvailable;
    }

    private void connectToOlderNetwork(int status) {
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unbinding the process lets traffic use the default network again instead of the plug's
        // access point.
        connectivityManager.bindProcessToNetwork(null);
        // Remembered so onResume can re-run resumeFromSettings with the same status after the user
        // has picked a network.
        pickWifiStatus = status;
        if (!isFinishing()) {
            mAlertHelper.showAlert("",
                    getString(R.string.disconnect_step_1) + " " + getSSIDName() + " " + getString(R.string.disconnect_step_2),
                    getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                        }
                    }, false);
        }
    }

    private void connectToOlderNetworkInLowerVersions() {
        if (!isFinishing()) {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // Re-adds and enables the home network using the SSID stored under
            // "CONNECTED_NETWORK".
            wifiConfig.SSID = getSharedPreferences().getString("CONNECTED_NETWORK", "");
            WifiManager wifiManager1 = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiConfig.networkId = wifiManager1.addNetwork(wifiConfig);
            wifiManager1.enableNetwork(wifiConfig.networkId, true);
            wifiManager1.isWifiEnabled();
            // Polls every 5 s: while the plug's access point is current it disconnects and checks
            // again, and it keeps waiting while the SSID is empty; the guard at the top stops the
            // loop once the activity is finishing.
            if (getSSIDName().contains("VG_PLUG_WF_3_C_") || getSSIDName().contains("VG_PLUG_WF_3")) {
                disconnectAp();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectToOlderNetworkInLowerVersions();
                    }
                }, 5000);

            } else if (getSSIDName().isEmpty() || getSSIDName() == null || getSSIDName().contains("VG_PLUG_WF_3_C_") || getSSIDName().contains("VG_PLUG_WF_3")) {
                // No usable network yet, so it checks again after 5 s without disconnecting.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectToOlderNetworkInLowerVersions();
                    }
                }, 5000);

            } else {
                // A non-plug network is current: after 5 s the access-point name is submitted with
                // pickWifiStatus.
                showLoadingInProgress(getString(R.string.info_wait),false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateAPName(plug, pickWifiStatus);
                    }
                }, 5000);

            }
        }

    }

    private void disconnectAndFinish(int stringId) {

        // Non-cancelable. OK closes the socket and leaves the access point if Wi-Fi is on and
        // removes the scan receiver; from Android 10 it sets isUpdated so the next onResume
        // finishes the activity, then asks the user to move off the plug's network, while older
        // versions finish at once.
        mAlertHelper.showAlert("",
                getString(stringId),
                getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            if (wifiManager.isWifiEnabled()) {
                                closeSocket();
                                disconnectAp();
                            }

                        }
                        removeConnectionReceivers();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            isUpdated = true;
                            dialog.dismiss();
                            connectToOlderNetwork(0);

                        } else {
                            finish();
                        }

                    }
                }, false);


    }

    private void showSuccessMsg(int msg) {
        // Every dismissal finishes the activity, which is why it also serves for the connection
        // error.
        if (!isFinishing()) {
            mAlertHelper.showAlert("",
                    getString(msg),
                    getString(R.string.ok),
                    new AlertHelper.PositiveCallBack() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, false);
        }
    }

    private void sendSSIDAndPWD() {
        // storeSID captures the currently connected SSID, normally the plug's access point, before
        // the credentials are sent.
        isSent = true;
        storeSID = getSSIDName();
        TransferData transferData = new TransferData();
        transferData.sendSSIDAndPWD(mSSID.getText().toString().trim(), mPassword.getText().toString(), snNo, this, new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                // Only a non-empty reply starting with "{" is parsed; anything else resends the
                // credentials at once.
                if (response != null && !response.isEmpty() && !response.equals("") && response.startsWith("{")) {
                    WiFiConfig wiFiConfig = new Gson().fromJson(response, WiFiConfig.class);
                    String status = wiFiConfig.wifi.status;
                    // Status "1" means accepted: with fromSettings "from_settings" it marks
                    // isWrittenSSID and runs fromSettings(0), with fromSettings null it goes to
                    // CRM registration, and other values do nothing. Any other status shows the
                    // configure message and finishes.
                    if (status.equals("1")) {
                        if (fromSettings != null) {
                            if (fromSettings.equals("from_settings")) {
                                isWrittenSSID = true;
                                fromSettings(0);
                            }
                        } else {
                            disconnectAndRestart(2);
                        }
                    } else {
                        if (!isFinishing()) {
                            mAlertHelper.showAlert("", getString(R.string.pdt_configure), getString(R.string.ok),
                                    new AlertHelper.PositiveCallBack() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            supportFinishAfterTransition();
                                        }
                                    }, false);
                        }
                    }
                } else {
                    sendSSIDAndPWD();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                // A transport error dismisses both the shared HUD and progressHUD before showing
                // the error whose OK finishes.
                if (!isFinishing()) {
                    hideLoadingInProgress();
                    if (!isFinishing()) {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        mAlertHelper.showAlert("",
                                getString(R.string.error_connection),
                                getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        supportFinishAfterTransition();
                                    }
                                }, false);


                    }

                }


            }
        });

    }

    private void disconnectAndRestart(int status) {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Below Android 10 it disconnects from Wi-Fi before leaving; from Android 10 it goes
        // straight to CRM registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            moveToCRM(plug);
        } else {
            if (wifiManager != null) {
                wifiManager.disconnect();
            }
            moveToCRM(plug);
        }
    }

    private void moveToCRM(Plug plug) {
        // Passes the serial number and storeSID, and finishes so Back does not return to this
        // screen.
        Intent intent = new Intent(PlugInternetSettingsActivity.this, CRMRegisterActivity.class);
        intent.putExtra("serial_number", plug.getSerialNumber());
        intent.putExtra("ap_name", storeSID);
        startActivity(intent);
        finish();
    }

    private void updateInternetSettings() {
        // Replaces progressHUD with a new non-cancelable instance; the reply text becomes the
        // alert message whose OK finishes, while an error keeps the screen open.
        progressHUD = KProgressHUD.create(PlugInternetSettingsActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(PlugInternetSettingsActivity.this))
                .setLabel(getString(R.string.info_resetting))
                .setDimAmount(0.5f)
                .show();
        TransferData transferData = new TransferData();
        transferData.setInternetCredentials(this, mSSID.getText().toString(), mPassword.getText().toString(),
                new TransferData.OnResponseListener() {
                    @Override
                    public void onSuccessResponse(String response) {
                        if (!isFinishing()) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            mAlertHelper.showAlert(response, getString(R.string.ok),
                                    (di, i) -> finish(), false);
                        }

                    }

                    @Override
                    public void onErrorResponse(String error) {
                        if (!isFinishing()) {
                            mAlertHelper.showAlert(error, getString(R.string.ok), false);
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }

                        }

                    }
                });


    }

    private void showGoToConnectWiFiConfirmation() {
        if (!isFinishing()) {
            // The plug's SSID is formatted into the question; "yes" returns result code 1 to the
            // caller and finishes.
            mAlertHelper.showAlert(null, String.format(getString(R.string.confirm_goto_connect_wifi), mPlug.getSSID()),
                    getString(R.string.yes), getString(R.string.no),
                    (di, i) -> {
                        setResult(1);
                        finish();
                    }, (di, i) -> di.dismiss(), false);
        }
    }

    private boolean validateFields() {
        // Checks the SSID as typed, without trimming. "Secured" also needs a non-empty password
        // and "Not secured" passes; on failure the error is set on the layout and false is
        // returned.
        if (mSSID.getText().toString().isEmpty()) {
            mSSIDLayout.setError(getString(R.string.error_enter_ssid));
        } else {
            String security = mSecurityMode.getItemAtPosition(mSecurityMode.getSelectedItemPosition()).toString();
            if (security.equals("Secured")) {
                if (!mPassword.getText().toString().isEmpty()) {
                    return true;
                } else {
                    mPasswordLayout.setError(getString(R.string.error_enter_password));
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private void initWifiReceiver() {
        // Unregisters first so the receiver is registered once. The state handler is created only
        // while mWifiReceiverHandler is null and is then reused.
        unRegisterWifiReceiver();
        if (mWifiReceiverHandler == null) {
            initWiFiStateReceiver(new BaseActivity.NetworkStateChanged() {
                @Override
                public void onConnected(Context context, WifiInfo info) {
                    // Connect events within 2000 ms of the last handled one are dropped, so
                    // several broadcasts for one connection run the actions once.
                    if (mOnConnectedTriggeredAt + 2000 > System.currentTimeMillis())
                        return;
                    onConnectedActions();
                    String ssid = WiFiController.getCurrentSSID(context);
                    // Only when the current SSID contains the plug's SSID does it open a socket
                    // and read the SSID from the device.
                    if (ssid != null && ssid.contains(mPlug.getSSID())) {
                        IS_WIFI_CONNECTED = true;
                        TransferData transferData = new TransferData();
                        transferData.initSocket(PlugInternetSettingsActivity.this, null);
                        readSSID();
                    }
                }

                @Override
                public void onConnectionError() {
                    canShowConnectToHeaterPrompt();
                    IS_WIFI_CONNECTED = false;
                }
            });
        }
        registerWifiReceiver();
    }

    private void onConnectedActions() {
        // The time is recorded before the alert is dismissed so the 2000 ms check in
        // initWifiReceiver uses it.
        mOnConnectedTriggeredAt = System.currentTimeMillis();
        if (mConnectionAlert != null && mConnectionAlert.getAlertDialog() != null
                && mConnectionAlert.getAlertDialog().isShowing()) {
            mConnectionAlert.getAlertDialog().dismiss();
        }
    }

    private void canShowConnectToHeaterPrompt() {
        // First error shows the prompt and sets mIsConnecting; a later error while it is set only
        // schedules a reset 2000 ms on, so the prompt appears again only on an error after that
        // reset.
        if (mIsConnecting) {
            new Handler().postDelayed(() -> mIsConnecting = false, 2000);
        } else {
            connectToWaterHeaterPrompt(false);
            mIsConnecting = true;
        }
    }

    private void readSSID() {
        progressHUD = KProgressHUD.create(PlugInternetSettingsActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(PlugInternetSettingsActivity.this))
                .setLabel(getString(R.string.info_loading))
                .setDimAmount(0.5f)
                .show();
        TransferData transferData = new TransferData();
        transferData.readSSID(this, new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                // The device reply keeps the SSID from index 2 on.
                if (response.length() > 1) {
                    // The second character holds the SSID length, offset by 35
                    int len = response.charAt(1);
                    int start = 2;
                    // Trace: if the second character has code 43, len is 43 and end is 2 + 43 - 35
                    // = 10, so substring(2, 10) yields 8 characters. A reply shorter than end
                    // throws, which the empty catch swallows, leaving the SSID field unchanged.
                    int end = start + len - 35;
                    try {
                        response = response.substring(start, end);
                        if (mSSID != null) {
                            mSSID.setText(response);
                        }
                    } catch (Exception e) {

                    }

                }
            }

            @Override
            public void onErrorResponse(String error) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the Wi-Fi state receiver while the activity is not visible.
        unRegisterWifiReceiver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SSID) {
            if (resultCode == Activity.RESULT_OK) {
                mSSID.setText(data.getStringExtra("ssid_name"));
            }
        } else if (requestCode == 172) {
            if (resultCode == Activity.RESULT_OK) {
                isGPS = true;
            }
        }
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                startLocationUpdates();
            }
        }
    }

    protected void startLocationUpdates() {
        // Needs a connected client and mLocationSettingsRequest already built. On SUCCESS, with
        // either location permission, updates go to onLocationChanged; RESOLUTION_REQUIRED shows
        // the system dialog, whose result returns under REQUEST_CHECK_SETTINGS;
        // SETTINGS_CHANGE_UNAVAILABLE does nothing.
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest)
                .setResultCallback(result -> {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED)) {
                                return;
                            }
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            break;
                    }
                });
    }

    private void closeSocket() {
        TransferData transferData = new TransferData();
        // Closes the device socket through TransferData.
        transferData.closeIrisSocket(this, null);
    }

    private void disconnectAp() {
        // From Android 10 it acts only while the current SSID contains the longer plug prefix: it
        // unbinds the process from that network, closes the socket and removes a suggestion built
        // from the current SSID. Older versions disconnect when either prefix matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wifiManager != null) {
                List<WifiNetworkSuggestion> suggestionList = new ArrayList();
                String ssid = wifiManager.getConnectionInfo().getSSID();
                if (ssid.contains("VG_PLUG_WF_3_C_")) {
                    connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.bindProcessToNetwork(null);
                    closeSocket();
                    WifiNetworkSuggestion suggestion =
                            new WifiNetworkSuggestion.Builder()
                                    .setSsid(wifiManager.getConnectionInfo().getSSID())
                                    .build();
                    suggestionList.add(suggestion);
                    wifiManager.removeNetworkSuggestions(suggestionList);

                }
            }

        } else {
            if (wifiManager != null) {
                if (getSSIDName().contains("VG_PLUG_WF_3_C_") || getSSIDName().contains("VG_PLUG_WF_3")) {
                    wifiManager.disconnect();
                }


            }
        }
        // Cleared in every case, even when nothing was disconnected.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;

    }

    @Override
    protected void onDestroy() {
        // Tears down in order before super.onDestroy: HUD, broadcast task, countdown, socket and
        // access point, scan receiver, open alert and network callback, so no late callback runs
        // against a destroyed screen.
        hideLoadingInProgress();
        if (mTask != null) {
            mTask.cancelEsptouch();
            mTask = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                closeSocket();
                disconnectAp();
            }
        }
        removeConnectionReceivers();
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
        releaseNetworkCallback();
        super.onDestroy();
    }

    private void updateAPName(Plug plug,int pickWifi) {
        String apName = "";
        // The submitted name is storeSID with every "C_" removed; for example
        // "VG_PLUG_WF_3_C_AB12" becomes "VG_PLUG_WF_3_AB12".
        apName = storeSID;
        apName = apName.replace("C_", "");
        showLoadingInProgress(getString(R.string.info_wait), false);
        String finalApName1 = apName;
        // Submits after 3000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestResponseForAPNameSubmission(plug, pickWifi, finalApName1);
            }
        }, 3000);
    }

    private void requestResponseForAPNameSubmission(Plug plug, int status, String ap_name) {
        try {
            // Body: user id, device token, access-point name, default time-zone ID, device_type 2,
            // plus latitude and longitude only when a location is known. The refresh token goes
            // with the request so the helper can renew the access token.
            final JSONObject json = new JSONObject();
            json.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            json.put("device_token", plug.getDeviceToken());
            json.put("ap_name", ap_name);
            json.put("time_zone", TimeZone.getDefault().getID());
            json.put("device_type", 2);
            //Add current location if available
            if (mCurrentLocation != null) {
                json.put("latitude", mCurrentLocation.getLatitude());
                json.put("longitude", mCurrentLocation.getLongitude());
            }
            final Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            final String url = "https://devices.example/mobileapps/verano/index.php?submitMacId";
            final String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            // Only put on the editor here; the putString in updateAPNameToDb ends with apply().
            getSharedPreferencesEditor().putBoolean("preference_update_mac", true);
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    url, refreshToken, headers, json, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                hideLoadingInProgress();
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                }
                                if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
                                    mAlertHelper.getAlertDialog().dismiss();
                                }
                                // decideSuccessMessage must come before successfulAPNameSubmission
                                // because dismissOrMoveToCRM shows the msg it sets.
                                updateAPNameToDb(plug, ap_name);
                                decideSuccessMessage(status);
                                successfulAPNameSubmission(status, plug);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.getMessage();
                            // On failure only the HUD is hidden; Util.handleResponse reports the
                            // Volley error and the screen stays open.
                            if (!isFinishing()) {
                                hideLoadingInProgress();
                                Util.handleResponse(PlugInternetSettingsActivity.this, error);
                            }
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void updateAPNameToDb(Plug plug, String ap_name) {
        // Saves the name on the plug record and under "preference_ap_name".
        plug.setApName(ap_name);
        mPlugActions.updatePlug(plug);
        getSharedPreferencesEditor().putString("preference_ap_name", ap_name).apply();
    }

    private void decideSuccessMessage(int status) {
        hideLoadingInProgress();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Status 0 picks the reconfigured text and any other value the configured text; the result
        // goes into msg for the final dialog.
        if (status == 0) {
            hideLoadingInProgress();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            msg = getString(R.string.product_reconfigured);

        } else {
            hideLoadingInProgress();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            msg = (getString(R.string.info_product_configured));
        }
    }

    private void successfulAPNameSubmission(int status, Plug plug) {
        // The configured flag is saved before the dialog so it persists even if the user leaves
        // without pressing OK.
        plug.setConfigured(true);
        mPlugActions.updatePlug(plug);
        hideLoadingInProgress();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        dismissOrMoveToCRM(status, plug);

    }

    private void dismissOrMoveToCRM(int status, Plug plug) {
        if (!isFinishing()) {
            mAlertHelper.showAlert("", msg, getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Status 0, or an already registered plug, goes to MainActivity with the flag
                    // asking it to open the plug home on resume; an unregistered plug goes to CRM
                    // registration with the serial number and storeSID.
                    if (status == 0) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                        MainActivity.NAVIGATE_TO_PLUG_HOME_ON_RESUME = true;
                    } else {
                        if (plug.isRegistered()) {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                            finish();
                            MainActivity.NAVIGATE_TO_PLUG_HOME_ON_RESUME = true;
                        } else {
                            Intent intent = new Intent(PlugInternetSettingsActivity.this, CRMRegisterActivity.class);
                            intent.putExtra("serial_number", plug.getSerialNumber());
                            intent.putExtra("ap_name", storeSID);
                            startActivity(intent);
                            finish();
                        }
                    }

                }
            }, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            // Checked in priority order: returning from the manual-join picker sends the encrypted
            // credentials after 3000 ms; after credentials were written, Android 10 and later
            // re-check the network; after disconnectAndFinish set isUpdated the screen finishes;
            // otherwise smart mode listens for Wi-Fi or prompts to enable it.
            if (toSettingsForManualConnection) {
                toSettingsForManualConnection = false;
                showLoadingInProgress(getString(R.string.info_wait),false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        encryptSSIDAndPWD();
                    }
                }, 3000);
            } else {
                if (isWrittenSSID) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        resumeFromSettings(pickWifiStatus);
                    }
                } else if (isUpdated) {
                    finish();
                }else if(configType== PlugConstants.ConfigType.SMART){
                    if(wifiManager.isWifiEnabled()){
                        startListeningToSSID();
                    }else{
                        enableWifi();
                    }
                }
            }
        }

    }


    private void unregisterRegisterAndStartScanning() {
        // Unregistering first keeps the receiver registered once; the scan results then arrive in
        // connectionReceiver.
        removeConnectionReceivers();
        registerReceiver(connectionReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    private void getConnectedSSID() {
        currentSSID = getSSIDName();
        // On the access point it rescans only when Wi-Fi is neither connected nor connecting, or
        // when connectivityManager is unset; off it, waitingCount grows and it rescans until
        // wifiRetryCount exceeds 15, then shows the connection error whose OK finishes.
        if (currentSSID.contains(apName)) {
            waitingCount = 0;
            wifiFlag = false;
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (!networkInfo.isConnectedOrConnecting()) {
                    unregisterRegisterAndStartScanning();
                }
            } else {
                unregisterRegisterAndStartScanning();
            }
        } else {
            waitingCount++;
            if (wifiRetryCount > 15) {
                hideLoadingInProgress();
                removeConnectionReceivers();
                wifiRetryCount = 0;
                showSuccessMsg(R.string.error_connection);
            } else {
                unregisterRegisterAndStartScanning();

            }
        }
    }

    private void disconnectAllNetworks() {
        // From Android 10 it unbinds the process and closes the socket; older versions disconnect
        // only when currentSSID contains the plug prefix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wifiManager != null) {
                List<WifiNetworkSuggestion> suggestionList = new ArrayList();
                connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.bindProcessToNetwork(null);
                closeSocket();
            }

        } else {
            if (wifiManager != null) {
                if (currentSSID.contains("VG_PLUG_WF_3")) {
                    wifiManager.disconnect();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    public void onConnected(Bundle connectionHint) {
        // Needs either location permission; uses the fused last location, falls back to the best
        // provider fix, then starts updates.
        if (isFinishing()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (location != null) {
            mCurrentLocation = location;
        } else {
            mCurrentLocation = getLastKnownLocation();
        }
        startLocationUpdates();
    }

    private Location getLastKnownLocation() {
        // Looks only at enabled providers and keeps the fix with the smallest accuracy radius; for
        // example, a 20 m GPS fix beats a 50 m network fix. It also sets mCurrentLocation and
        // returns null when no provider has a fix.
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = mLocationManager.getProviders(true);

        mCurrentLocation = null;
        for (String provider : providers) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (mCurrentLocation == null || l.getAccuracy() < mCurrentLocation.getAccuracy()) {
                mCurrentLocation = l;
            }
        }
        if (mCurrentLocation == null)
            return null;

        return mCurrentLocation;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // One fresh fix is enough, so updates stop after the first.
        mCurrentLocation = location;
        stopLocationUpdates();
    }

    protected void stopLocationUpdates() {
        // Removing updates needs a connected client.
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 and the first result are checked; a denial shows a non-cancelable
        // dialog whose OK finishes the activity.
        if (requestCode == 1) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.esptouch1_location_permission_message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                        .show();
            }
        }
    }

    /**
     * Runs the ESP-Touch broadcast off the main thread. onPreExecute shows the HUD and a 210 s
     * countdown, doInBackground builds the task and waits for devices to answer, and onPostExecute
     * records each device's BSSID tail and IP, then calls initiateStep1 after 2 s to hand over the
     * device code and serial. As an inner class it also calls the activity's methods directly.
     */
    private class EsptouchAsyncTask4 extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {
        private final Object mLock = new Object();
        private final WeakReference<PlugInternetSettingsActivity> mActivity;
        private IEsptouchTask mEsptouchTask;
        private androidx.appcompat.app.AlertDialog mResultDialog;

        EsptouchAsyncTask4(PlugInternetSettingsActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        void cancelEsptouch() {
            // cancel(true) interrupts the background thread, and interrupting mEsptouchTask makes
            // executeForResults return early; any result dialog is closed too.
            cancel(true);
            PlugInternetSettingsActivity activity = mActivity.get();
            if (mResultDialog != null) {
                mResultDialog.dismiss();
            }
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }

        @Override
        protected void onPreExecute() {
            PlugInternetSettingsActivity activity = mActivity.get();
            if (!isFinishing()) {
                showLoadingInProgress(getString(R.string.info_wait), false);
                // Cleared so timer ticks keep re-showing the HUD with the remaining time until it
                // is dismissed.
                showHide = false;
                startTimer();
            }

        }

        @Override
        protected void onProgressUpdate(IEsptouchResult... values) {
            PlugInternetSettingsActivity activity = mActivity.get();
            if (activity != null) {
                IEsptouchResult result = values[0];
            }
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            PlugInternetSettingsActivity activity = mActivity.get();
            int taskResultCount;
            synchronized (mLock) {
                byte[] apSsid = params[0];
                byte[] apBssid = params[1];
                byte[] apPassword = params[2];
                byte[] deviceCountData = params[3];
                byte[] broadcastData = params[4];
                // Trace: the bytes of "1" parse to 1 expected device; an empty array would give
                // -1.
                taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(deviceCountData));
                Context context = activity.getApplicationContext();
                EsptouchTaskParameter esptouchTaskParameter = new EsptouchTaskParameter();
                // The UDP wait totals 176000 ms, 34000 ms less than the 210000 ms countdown
                // started in onPreExecute.
                esptouchTaskParameter.setWaitUdpTotalMillisecond(120000 + 56000);
                mEsptouchTask = new MyEspTouchTask(apSsid, apBssid, apPassword, context, esptouchTaskParameter);
                // Only a first byte equal to 1 turns package broadcast on; the byte of "0" is 48,
                // so it stays off.
                mEsptouchTask.setPackageBroadcast(broadcastData[0] == 1);
                mEsptouchTask.setEsptouchListener(result -> {
                    publishProgress(result);
                });
            }
            return mEsptouchTask.executeForResults(taskResultCount);
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            // A null list shows the error dialog whose OK finishes; a cancelled first result
            // returns silently; an unsuccessful one shows the same error dialog.
            PlugInternetSettingsActivity activity = mActivity.get();
            activity.mTask = null;
            if (!isFinishing()) {
                showLoadingInProgress(getString(R.string.info_wait), false);
                if (result == null) {
                    hideLoadingInProgress();
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    hideLoadingInProgress();
                    mResultDialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.plug_error_config))
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            supportFinishAfterTransition();
                                        }
                                    })
                            .show();
                    hideLoadingInProgress();
                    mResultDialog.setCanceledOnTouchOutside(false);
                    return;
                }
                // result.get(0) requires a non-empty list.
                IEsptouchResult firstResult = result.get(0);
                if (firstResult.isCancelled()) {
                    return;
                }
                if (!firstResult.isSuc()) {
                    hideLoadingInProgress();
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    hideLoadingInProgress();
                    mResultDialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.plug_error_config))
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            supportFinishAfterTransition();
                                        }
                                    })
                            .show();
                    hideLoadingInProgress();
                    mResultDialog.setCanceledOnTouchOutside(false);
                    return;
                }


                ArrayList<CharSequence> resultMsgList = new ArrayList<>(result.size());
                for (IEsptouchResult resultInList : result) {
                    String message = activity.getString(R.string.app_name, resultInList.getBssid(), resultInList.getInetAddress()
                            .getHostAddress());
                    resultMsgList.add(message);
                    // Keeps the last four characters upper-cased; a BSSID ending "b2c3" gives
                    // "B2C3".
                    bssid = resultInList.getBssid().trim().toString().substring(resultInList.getBssid().length() - 4);
                    bssid = bssid.toUpperCase();
                    // InetAddress.toString yields "hostname/address" or "/address", so removing
                    // "/" leaves the bare address only when no host name is set.
                    ipAddress = resultInList.getInetAddress().toString().replace("/", "");
                    ipAddress = ipAddress.trim();
                    // Each result schedules initiateStep1 2000 ms later; bssid and ipAddress are
                    // shared fields, so with several results the last one's values are the ones
                    // sent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initiateStep1();
                        }
                    }, 2000);
                }
                CharSequence[] items = new CharSequence[resultMsgList.size()];
            }
        }

        private void initiateStep1() {
            TransferData transferData = new TransferData();
            // On success it completes as reconfiguration (status 0) when launched from settings,
            // otherwise as first configuration (status 1) with storeSID set to the plug prefix
            // plus the BSSID tail, which the CRM intent carries.
            transferData.sendSSIDForSmartConfig(ipAddress, deviceCode, snNo, PlugInternetSettingsActivity.this, new TransferData.OnResponseListener() {
                @Override
                public void onSuccessResponse(String response) {
                    try {
                        hideLoadingInProgress();
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        if (fromSettingsForSmartConfig) {
                            decideSuccessMessage(0);
                            successfulAPNameSubmission(0, plug);
                        } else {
                            decideSuccessMessage(1);
                            storeSID = "VG_PLUG_WF_3_" + bssid;
                            successfulAPNameSubmission(1, plug);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void onErrorResponse(String error) {
                    errorCount++;

                    // Errors retry every 2000 ms; the sixth failure, when errorCount exceeds 5,
                    // stops the timer and shows the configuration error whose OK finishes.
                    if (errorCount > 5) {
                        hideLoadingInProgress();
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        hideLoadingInProgress();
                        mAlertHelper.showAlert("",
                                getString(R.string.plug_error_config),
                                getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        supportFinishAfterTransition();
                                    }
                                }, false);

                        hideLoadingInProgress();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initiateStep1();
                            }
                        }, 2000);
                    }
                }
            });
        }
        private void updateAPNameFromSmartConfig(int status) {
            try {
                final JSONObject json = new JSONObject();
                json.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
                json.put("device_token", plug.getDeviceToken());
                // Builds the access-point name from the plug prefix and the BSSID tail instead of
                // storeSID, and unlike requestResponseForAPNameSubmission sends no device_type.
                json.put("ap_name", "VG_PLUG_WF_3_" + bssid);
                json.put("time_zone", TimeZone.getDefault().getID());
                //Add current location if available
                if (mCurrentLocation != null) {
                    json.put("latitude", mCurrentLocation.getLatitude());
                    json.put("longitude", mCurrentLocation.getLongitude());
                }

                final Map<String, String> headers = Util.getSimpleJsonRequestHeader();
                headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
                final String url = "https://devices.example/mobileapps/verano/index.php?submitMacId";
                final String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
                getSharedPreferencesEditor().putBoolean("preference_update_mac", true);
                mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                        url, refreshToken, headers, json, new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    hideLoadingInProgress();
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                    }
                                    // Status 0 completes as reconfiguration; any other value sets
                                    // storeSID for the CRM intent and completes as first
                                    // configuration.
                                    if (status == 0) {
                                        decideSuccessMessage(0);
                                        successfulAPNameSubmission(0, plug);
                                    } else {
                                        decideSuccessMessage(1);
                                        storeSID = "VG_PLUG_WF_3_" + bssid;
                                        successfulAPNameSubmission(1, plug);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.getMessage();
                                if (!isFinishing()) {
                                    hideLoadingInProgress();
                                    if (countDownTimer != null) {
                                        countDownTimer.cancel();
                                    }
                                    Util.handleResponse(PlugInternetSettingsActivity.this, error);
                                }
                            }
                        }
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        private void startTimer() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // 210000 ms is 3 min 30 s, ticking every 1000 ms; the success and failure paths cancel
            // it, and reaching the end counts as failure.
            countDownTimer = new CountDownTimer(210000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Trace: 95000 ms left gives 1 minute minus 0 hours of minutes and 95 - 60 =
                    // 35 seconds, so "01:35".
                    hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    );
                    // Skipped once hideLoadingInProgress has set showHide, so a dismissed HUD is
                    // not re-shown by later ticks.
                    if (!isFinishing() && !showHide) {
                        showLoadingInProgress(getString(R.string.info_wait) + hms, false);
                    }

                }

                public void onFinish() {
                    // On timeout it closes the socket, disconnects Wi-Fi and shows the
                    // configuration error whose OK finishes.
                    if (!isFinishing()) {
                        hideLoadingInProgress();
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }

                        hideLoadingInProgress();
                        if (wifiManager != null) {
                            closeSocket();
                            wifiManager.disconnect();
                        }

                        mAlertHelper.showAlert("",
                                getString(R.string.plug_error_config),
                                getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        supportFinishAfterTransition();
                                    }
                                }, false);

                        hideLoadingInProgress();
                    }

                }
            }.start();
        }
    }

    private void hideLoadingInProgress() {
        // Posted to the UI thread so network and timer callbacks can call it; showHide is set only
        // when a showing HUD was actually dismissed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                    showHide = true;
                }
            }
        });
    }

    @Override
    protected String getEspTouchVersion() {
        return null;
    }
    private EspTouchActivityAbs.StateResult check() {
        // Stops at the first failing stage: permission, then location, then Wi-Fi. Each later
        // result marks the earlier stages as passed so the caller sees one consistent state.
        EspTouchActivityAbs.StateResult permissionStateResult = checkPermission();
        if (!permissionStateResult.permissionGranted) {
            return permissionStateResult;
        }

        EspTouchActivityAbs.StateResult locationStateResult = checkLocation();
        locationStateResult.permissionGranted = true;
        if (locationStateResult.locationRequirement) {
            return locationStateResult;
        }

        EspTouchActivityAbs.StateResult wifiStateResult = checkWifi();
        wifiStateResult.permissionGranted = true;
        wifiStateResult.locationRequirement = false;
        return wifiStateResult;
    }

    protected EspTouchActivityAbs.StateResult checkWifi() {
        // Reads mWifiManager, so smart mode has to set it before this runs. When not connected it
        // returns only the message.
        EspTouchActivityAbs.StateResult result = new EspTouchActivityAbs.StateResult();
        result.wifiConnected = false;
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (!com.espressif.iot.esptouch2.provision.TouchNetUtil.isWifiConnected(mWifiManager)) {
            result.message = getString(R.string.turn_on_wifi_gps);
            return result;
        }

        String ssid = com.espressif.iot.esptouch2.provision.TouchNetUtil.getSsidString(info);
        // Uses the WifiInfo address when it is non-zero, otherwise an IPv4 interface address and
        // then IPv6.
        if (info.getIpAddress() != 0) {
            result.address = com.espressif.iot.esptouch2.provision.TouchNetUtil.getAddress(info.getIpAddress());
        } else {
            result.address = com.espressif.iot.esptouch2.provision.TouchNetUtil.getIPv4Address();
            if (result.address == null) {
                result.address = com.espressif.iot.esptouch2.provision.TouchNetUtil.getIPv6Address();
            }
        }

        result.wifiConnected = true;
        result.message = "";
        // A 5 GHz connection is still reported as connected but carries a message, and
        // onWifiChanged warns with a toast.
        result.is5G = com.espressif.iot.esptouch2.provision.TouchNetUtil.is5G(info.getFrequency());
        if (result.is5G) {
            result.message = getString(R.string.current_wifi_connection);
        }
        result.ssid = ssid;
        // Falls back to the SSID string's bytes when no raw bytes are available.
        result.ssidBytes = com.espressif.iot.esptouch2.provision.TouchNetUtil.getRawSsidBytesOrElse(info, ssid.getBytes());
        result.bssid = info.getBSSID();
        return result;
    }
    private void onWifiChanged() {
        // Copies the SSID, raw bytes and BSSID that startSmartConfig broadcasts.
        EspTouchActivityAbs.StateResult stateResult = check();

        mSsid = stateResult.ssid;
        mSsidBytes = stateResult.ssidBytes;
        mBssid = stateResult.bssid;

        CharSequence message = stateResult.message;

        if (stateResult.wifiConnected) {
            if (stateResult.is5G) {
                Toast.makeText(PlugInternetSettingsActivity.this, getString(R.string.device_dont_support), Toast.LENGTH_LONG).show();
            }
        } else {
            // Losing Wi-Fi during a broadcast cancels the task and shows a dialog whose cancel
            // button finishes the activity.
            if (mTask != null) {
                mTask.cancelEsptouch();
                mTask = null;
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setMessage(getString(R.string.wifi_disconnected))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        supportFinishAfterTransition();
                    }
                })
                        .show();

            }
        }

        IEsptouchTaskParameter mTaskParameter = new IEsptouchTaskParameter() {
            @Override
            public void setBroadcast(boolean b) {

            }

            @Override
            public long getTimeoutTotalCodeMillisecond() {
                return 0;
            }

            @Override
            public long getTimeoutGuideCodeMillisecond() {
                return 0;
            }

            @Override
            public long getTimeoutDataCodeMillisecond() {
                return 0;
            }

            @Override
            public long getIntervalGuideCodeMillisecond() {
                return 0;
            }

            @Override
            public long getIntervalDataCodeMillisecond() {
                return 0;
            }

            @Override
            public int getTotalRepeatTime() {
                return 45000;
            }

            @Override
            public int getEsptouchResultOneLen() {
                return 0;
            }

            @Override
            public int getEsptouchResultMacLen() {
                return 0;
            }

            @Override
            public int getEsptouchResultIpLen() {
                return 0;
            }

            @Override
            public int getEsptouchResultTotalLen() {
                return 0;
            }

            @Override
            public int getPortListening() {
                return 0;
            }

            @Override
            public String getTargetHostname() {
                return null;
            }

            @Override
            public int getTargetPort() {
                return 0;
            }

            @Override
            public int getWaitUdpSendingMillisecond() {
                return 0;
            }

            @Override
            public int getWaitUdpReceivingMillisecond() {
                return 0;
            }

            @Override
            public int getWaitUdpTotalMillisecond() {
                return 0;
            }

            @Override
            public void setWaitUdpTotalMillisecond(int i) {

            }

            @Override
            public int getThresholdSucBroadcastCount() {
                return 0;
            }

            @Override
            public int getExpectTaskResultCount() {
                return 0;
            }

            @Override
            public void setExpectTaskResultCount(int i) {

            }
        };

        mTaskParameter.setWaitUdpTotalMillisecond(120000);

        // The SSID is forced to the phone's current network and locked, because the broadcast can
        // only target the network the phone is on.
        mSSID.setText(mSsid);
        mSSID.setEnabled(false);



        // The first time Wi-Fi is on and an SSID is shown, the HUD from enableWifi is hidden;
        // rFlag keeps this from repeating.
        if (!rFlag && wifiManager.isWifiEnabled() && !mSSID.getText().toString().isEmpty()) {
            rFlag = true;
            hideLoadingInProgress();


        }
    }

}
