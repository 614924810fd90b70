/*
 * Collects a Wi-Fi SSID and password and delivers them to a device along one of three paths,
 * chosen by handleIntent from the launching intent's extras. Without the TYPE_IRIS extra,
 * credentials go through TransferData.setInternetCredentials once the phone is on the device's
 * SSID. Otherwise, either EsptouchAsyncTask4 broadcasts them and the SSID then goes to the IP the
 * device reports, or the phone joins the access point found by scanning for apName and writes them
 * there. Both IRIS paths post the access point name to the server, and flags such as
 * toSettingsForManualConnection, isWrittenSSID, isUpdated and isCf1 steer onResume after trips to
 * system settings.
 */
package com.lorriro.ui.verano;

import android.Manifest.permission;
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
import android.net.NetworkRequest;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.lorriro.constant.Constants;
import com.lorriro.LorriRo;
import com.lorriro.controller.WiFiController;
import com.lorriro.entity.Product;
import com.lorriro.entity.Verano;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.iris.WiFiConfig;
import com.lorriro.product.verano.TransferData;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.helpers.Crypto;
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

public class InternetSettingsActivity extends EspTouchActivityAbs implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
  private EditText mSSID, mPassword;
  private AppCompatSpinner mSecurityMode;
  private ArrayAdapter<String> securityAdaptor;
  private AppCompatButton mSet;
  private CheckBox mCheckBox;
  private TextInputLayout mSSIDLayout, mPasswordLayout;
  /**
   * mSsid, mSsidBytes and mBssid are refreshed by onWifiChanged from checkWifi's result;
   * startSmartConfig prefers the raw SSID bytes over re-encoding mSsid and parses mBssid into
   * bytes.
   */
  private String mSsid;
  private byte[] mSsidBytes;
  private String mBssid;
  private WifiManager mWifiManager;
  private KProgressHUD progressHUD;
  private Verano verano;
  private Product mProduct;
  private String snNo;
  private String ssid;
  private String fromSettings;
  /**
   * Stays null until handleCf2 assigns the TYPE_IRIS constant itself, so the reference comparison
   * in onSetWiFiSettingsClick is true exactly when handleCf2 has run.
   */
  private String heaterType = null;
  /**
   * Holds the last credential JSON built by encryptSSIDAndPWD; handleDirectCmd reads its text when
   * it retries after an error response.
   */
  private JSONObject jsonWifi;
  private boolean wifiFlag= false;
  /**
   * storeSID is the access point SSID later posted to the server by updateAPName and passed to
   * CRMRegisterActivity as ap_name; selectedSSID is the last scan result that contained apName.
   */
  private String currentSSID = "", selectedSSID="", storeSID= "";
  private boolean connected = false;
  /**
   * Set when the user is sent to the system network picker; onResume clears it and, 3 s later,
   * runs encryptSSIDAndPWD again.
   */
  private boolean toSettingsForManualConnection = false;
  /**
   * Set once the device accepted the plain credentials on the from_settings path; from API 29,
   * onResume then calls resumeFromSettings after each return from the network picker.
   */
  private boolean isWrittenSSID = false;
  /**
   * scanHandler drives the 500 ms polling in getScanResultsInFrequent and is cleared when that
   * polling gives up.
   */
  private Handler scanHandler = new Handler(), connectionHandler = new Handler();
  private boolean connectionMode = false;
  private EsptouchAsyncTask4 mTask;
  private TextView tvZh, tvLink;
  private List<ScanResult> scanResults = null;
  /**
   * Registered for SCAN_RESULTS_AVAILABLE_ACTION by unregisterRegisterAndStartScanning; each
   * broadcast snapshots the results into scanResults and schedules one poll.
   */
  private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      scanResults = wifiManager.getScanResults();
      getScanResultsInFrequent();
    }
  };
  private NetworkRequest networkRequest;
  private int notInConfigurationCount= 0;
  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Set by the API 29+ network callback's onUnavailable and not cleared anywhere in this class;
   * from then on scanForAPName offers Wi-Fi settings instead of scanning.
   */
  private boolean networkUnavailable = false;
  private ScanResult ssidScanResult;
  /**
   * Status carried across the trip to the network picker: 0 leads to the reconfigured message and
   * MainActivity, any other value to the configured message and CRMRegisterActivity.
   */
  private int pickWifiStatus = 0;
  /**
   * Location update intervals in milliseconds: updates are wanted every 10 s and accepted as often
   * as every 5 s.
   */
  public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
  public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
  /**
   * Request code for the location-settings resolution started in startLocationUpdates;
   * onActivityResult restarts updates when it returns RESULT_OK.
   */
  public static final int REQUEST_CHECK_SETTINGS = 1;
  private Location mCurrentLocation;
  protected LocationRequest mLocationRequest;
  protected LocationSettingsRequest mLocationSettingsRequest;
  protected GoogleApiClient mGoogleApiClient;
  private boolean isGPS = false;
  private String apName = "";
  private boolean isUpdated = false;
  private String msg;
  private CountDownTimer countDownTimer;
  private String hms;
  /**
   * Static and set true whenever hideLoadingInProgress dismisses a visible HUD; while it is true,
   * the countdown's ticks stop re-showing the HUD.
   */
  public static boolean showHide= false;
  /**
   * Counts onLost and onUnavailable callbacks of the current network request; alerts appear only
   * once it exceeds 3, and onAvailable resets it.
   */
  private int lostCount = 0;
  private WifiConfiguration wifiConfiguration;
  private WifiInfo wifiInfo;
  /**
   * Set before the plain credentials are sent and never reset here, so sendSSIDAndPWD is started
   * from a button at most once per screen.
   */
  private boolean isSent = false;
  private boolean isCf1 = false;
  private ScanResult scanResult;
  private String deviceCode;
  /**
   * Failed attempts of initiateStep1; the sixth failure stops retrying and shows the error alert.
   */
  private int errorCount = 0;
  /**
   * bssid keeps the last four characters of the EspTouch result's BSSID in upper case, and
   * ipAddress the result's address without the slash; initiateStep1 and
   * updateAPNameFromSmartConfig read them.
   */
  private String bssid = "";
  private String ipAddress = "";
  private boolean fromSettingsForSmartConfig = false;
  private boolean rFlag = false;
  private ImageView mScan;
  /**
   * Static, so the value outlives this instance; the Wi-Fi state receiver sets it when the current
   * SSID contains the device's SSID and clears it on connection errors.
   */
  private static boolean IS_WIFI_CONNECTED;
  private int LOCATION_REQUEST_CODE = 5001;
  private String[] securityType= {"Secured", "Not secured"};
  private int REQUEST_SSID= 100;
  private static final int REQUEST_PERMISSION = 1;
  /**
   * Time of the last handled onConnected, used to drop repeats that arrive within 2 s.
   */
  private long mOnConnectedTriggeredAt;
  private boolean mIsConnecting = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_internet_settings);
    initToolBar(getString(R.string.wifi_settings), true);
    // initComponents must run before handleIntent, because handleCf1 and handleCf2 touch mScan and
    // tvLink.
    initComponents();
    initSharedPreference();
    initHelpers();
    initActions();
    initProductActions();
    initVeranoActions();
    initHelpers();
    // Static flag for MainActivity; disconnectAp sets it back to false when this screen leaves the
    // device network.
    MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
    // Seeds mCurrentLocation from the last known fix so the access point submission can carry
    // coordinates before any location update arrives.
    initLocationComponents();
    handleIntent();
    closeKeyBoardOnClick(findViewById(R.id.rootView));
  }

  /**
   * Registers this activity for connection callbacks and failures on a client with the location
   * API; checkLocationPermission calls connect on it.
   */
  protected synchronized void buildGoogleApiClient() {
    this.mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
  }

  /**
   * Fills mLocationRequest for high accuracy at the intervals above; buildLocationSettingsRequest
   * reads mLocationRequest, so this has to run first.
   */
  protected void createLocationRequest() {
    this.mLocationRequest = new LocationRequest();
    this.mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
    this.mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
    this.mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  /**
   * Wraps mLocationRequest in the settings request that startLocationUpdates checks before asking
   * for updates.
   */
  protected void buildLocationSettingsRequest() {
    com.google.android.gms.location.LocationSettingsRequest.Builder builder = new com.google.android.gms.location.LocationSettingsRequest.Builder();
    builder.addLocationRequest(this.mLocationRequest);
    this.mLocationSettingsRequest = builder.build();
  }

  /**
   * Connects the client only when both coarse and fine location are granted, otherwise asks for
   * both under LOCATION_REQUEST_CODE (5001); below API 23 permissions come with installation, so
   * it connects at once.
   */
  private void checkLocationPermission() {
    String[] PERMISSIONS = new String[]{permission.ACCESS_COARSE_LOCATION, permission.ACCESS_FINE_LOCATION};
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        this.mGoogleApiClient.connect();
      } else {
        this.requestPermissions(PERMISSIONS, this.LOCATION_REQUEST_CODE);
      }
    } else {
      this.mGoogleApiClient.connect();
    }
  }

  private void initLocationComponents() {
    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    getLastKnownLocation();
  }

  /**
   * With TYPE_IRIS and FROM_CONFIG equal to FROM_SMART_CONFIG it takes the smart-config path and
   * records whether from_settings was present; every other TYPE_IRIS launch takes handleCf2.
   * Without TYPE_IRIS, the device is loaded from the saved selectedProductSN and the Wi-Fi state
   * receiver is armed only if that device is not already online.
   */
  private void handleIntent() {
    if (getIntent().hasExtra("from_settings") && getIntent().hasExtra("FROM_CONFIG")){
      getIntent().getStringExtra("FROM_CONFIG").equals("FROM_SMART_CONFIG");
    }
    if (getIntent().hasExtra(VeranoConstants.TYPE_IRIS)) {
      if (getIntent().hasExtra("FROM_CONFIG")){
        if (getIntent().getStringExtra("FROM_CONFIG").equals("FROM_SMART_CONFIG")){
          if (getIntent().hasExtra("from_settings")) {
            fromSettingsForSmartConfig = true;
            handleCf1();
          } else {
            fromSettingsForSmartConfig = false;
            handleCf1();
          }
        } else {
          handleCf2();
        }
      } else {
        handleCf2();
      }
    } else {

      this.initVerano(getSharedPreferences().getString("selectedProductSN", ""));
      if (!mVerano.isConnectInternet()) {
        initWifiReceiver();
      }
    }
  }

  /**
   * Smart-config setup: the scan button is hidden because the SSID comes from the phone's own
   * connection, and the serial number and device code are kept for initiateStep1.
   */
  private void handleCf1() {
    mScan.setVisibility(View.GONE);
    snNo = getIntent().getStringExtra("serial_number");
    verano = mVeranoActions.getVerano(snNo);
    deviceCode = getIntent().getStringExtra("device_code");
    mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    isCf1 = true;
    if (wifiManager.isWifiEnabled()){
      startListeningToSSID();
    } else {
      enableWifi();
    }
  }

  /**
   * Every broadcast observed through the application object reruns onWifiChanged, so the SSID
   * field follows the phone's current network.
   */
  private void startListeningToSSID() {
    LorriRo.getInstance().observeBroadcast(this, s -> onWifiChanged());
  }

  /**
   * From API 29 apps can no longer switch Wi-Fi on themselves, so the user is sent to Wi-Fi
   * settings and onResume checks again; below that it enables Wi-Fi directly and starts listening
   * 2 s later.
   */
  private void enableWifi() {
    this.mAlertHelper.showAlert(this.getString(R.string.plz_enable_wifi), this.getString(R.string.ok), new AlertHelper.PositiveCallBack() {
      public void onClick(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          InternetSettingsActivity.this.startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 0);
        } else {
          if (!InternetSettingsActivity.this.isFinishing()) {
            wifiManager.setWifiEnabled(true);
            InternetSettingsActivity.this.showLoadingInProgress(InternetSettingsActivity.this.getString(R.string.info_wait), false);
            // The state is read right after the enable request; if Wi-Fi does not yet report on,
            // SSID entry is disabled and a toast is shown instead.
            if (wifiManager.isWifiEnabled()){
              new Handler().postDelayed(() -> {
                if (!isFinishing()) {
                  startListeningToSSID();
                }
              }, 2000);
            } else {
              hideLoadingInProgress();
              mSSID.setEnabled(false);
              Toast.makeText(InternetSettingsActivity.this, getString(R.string.plz_enter_ssid), Toast.LENGTH_SHORT).show();
            }
          }
        }
      }
    }, false);
  }

  /**
   * locationRequirement left true means the location service is off and message holds the
   * reminder; check() stops at that result.
   */
  protected com.lorriro.util.EspTouchActivityAbs.StateResult checkLocation() {
    com.lorriro.util.EspTouchActivityAbs.StateResult result = new com.lorriro.util.EspTouchActivityAbs.StateResult();
    result.locationRequirement = true;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      // Android is lower than P, don't need to check location
      result.locationRequirement = false;
      return result;
    }
    LocationManager locationManager = getSystemService(LocationManager.class);
    boolean locServiceEnable = locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    if (!locServiceEnable) {
      result.message = getString(R.string.esptouch_message_location);
      return result;
    }
    result.locationRequirement = false;
    return result;
  }

  /**
   * Manual path: the scan button opens SSIDPickerActivity, and the link to the instruction dialog
   * shows only when from_settings equals from_settings_ssid.
   */
  private void handleCf2(){
    mScan.setVisibility(View.VISIBLE);
    wifiFlag = true;
    snNo = getIntent().getStringExtra("serial_number");
    heaterType = VeranoConstants.TYPE_IRIS;
    deviceCode = getIntent().getStringExtra("device_code");
    mProduct = mProductActions.getProductBySerialNumber(snNo);
    fromSettings = getIntent().getStringExtra("from_settings");
    if (getIntent().hasExtra("from_settings")){
      if  (fromSettings.equals("from_settings_ssid")){
        tvLink.setVisibility(View.VISIBLE);
        setLink();
      } else {
        tvLink.setVisibility(View.INVISIBLE);
      }
    } else {
      tvLink.setVisibility(View.INVISIBLE);
    }
    if (getIntent().hasExtra("connection_mode")){
      getIntent().getStringExtra("connection_mode");
      connectionMode = true;
    }
    verano = mVeranoActions.getVerano(snNo);
    // apName comes from AP_NAME_FROM_CONFIG when present, otherwise from the stored device record.
    if (getIntent().hasExtra("AP_NAME_FROM_CONFIG")){
      apName = getIntent().getStringExtra("AP_NAME_FROM_CONFIG");
    } else {
      apName = verano.getApName();
    }
    // Quotes are stripped so apName can be found with contains in both quoted SSIDs from WifiInfo
    // and unquoted ones from scan results.
    if (apName.contains("\"")){
      apName = apName.replaceAll("\"","");
    }
  }

  /**
   * Makes characters 12 through 16 of the link string (end index 17 is exclusive) a clickable
   * underlined span that opens the instruction dialog; the string must be at least 17 characters
   * long or setSpan throws.
   */
  private void setLink() {
    SpannableString ssLink = new SpannableString(getString(R.string.link));
    ClickableSpan linkSpan = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        // handle CLick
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
    ssLink.setSpan(linkSpan, 12, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    TextView linkView = findViewById(R.id.tvLink);
    linkView.setText(ssLink);
    // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
    linkView.setMovementMethod(LinkMovementMethod.getInstance());
    linkView.setHighlightColor(Color.BLUE);
  }

  /**
   * Each run checks the last scan snapshot for an SSID containing apName; on a match it
   * unregisters the receiver and connects, otherwise it schedules itself again 500 ms later. When
   * scanResults is null nothing is rescheduled, so polling resumes only with the next scan
   * broadcast.
   */
  private void getScanResultsInFrequent(){
    scanHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (scanResults != null) {
          for (int i = 0; i < scanResults.size(); i++) {
            String ssid = scanResults.get(i).SSID;
            if (ssid.contains(apName)) {
              connected = true;
              selectedSSID = ssid;
              scanResult = scanResults.get(i);
              if (ssid.contains(apName)){
                storeSID = ssid;
              }
              removeConnectionReceivers();
              break;
            } else {
              connected = false;
            }
          }

          if (connected) {
            wifiRetryCount = 0;
            connectToWiFi(scanResult);
          } else {
            // A previous match with the device prefix that contains apName counts no retry and
            // does not reschedule; it only reads the current connection and resets waitingCount
            // when the phone is already on that network.
            if (!selectedSSID.equals("") && selectedSSID.contains("VG_EWH_WF_2_C_")) {
              if (selectedSSID.contains(apName)) {
                wifiRetryCount = 0;
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                currentSSID = connectionInfo.getSSID();
                if (connectionInfo.getSSID().contains(apName)) {
                  waitingCount = 0;
                }
              }
            } else {
              wifiRetryCount ++;
              // The sixteenth miss in a row gives up; at 500 ms per poll that is about 8 s of
              // polling after the last scan broadcast.
              if (wifiRetryCount > 15){
                hideLoadingInProgress();
                if (!isFinishing()) {
                  wifiRetryCount = 0;
                  scanHandler.removeCallbacksAndMessages(null);
                  if (!isFinishing()) {
                    mAlertHelper.showAlert(getString(R.string.error_connection), getString(R.string.ok), false);
                  }
                }
              } else {
                getScanResultsInFrequent();
              }
            }
          }
        }
      }
    }, 500);
  }

  /**
   * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
   * the catch lets the many call sites call this any number of times.
   */
  private void removeConnectionReceivers() {
    try {
      if (connectionReceiver != null){
        unregisterReceiver(connectionReceiver);
      }
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Instruction dialog naming apName; its action unregisters the scan receiver, opens the system
   * network picker and sets the flag that makes onResume resend the encrypted credentials 3 s
   * after the user returns.
   */
  private void nullConfigurationAlert() {
    hideLoadingInProgress();
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setContentView(R.layout.dialog_iris_instruction);
    Window window = dialog.getWindow();
    android.view.WindowManager.LayoutParams wlp = window.getAttributes();
    wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    TextView tvWhenLabel = dialog.findViewById(R.id.tvWhenLabel);
    TextView tvCancel= dialog.findViewById(R.id.tvCancel);
    TextView tvApName= dialog.findViewById(R.id.tvApName);
    tvApName.setText(getString(R.string.iris_instruction_step_1) + " " + apName);
    tvWhenLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        removeConnectionReceivers();
        startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
        // Setting the flag after startActivity still works, because onResume runs later on the
        // main thread.
        toSettingsForManualConnection = true;
      }
    });
    tvCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Pre-API 29 join: a saved configuration for the scanned SSID is reused only if it carries the
   * device prefix; otherwise one is added and looked up again, because the object built locally
   * keeps networkId -1 and only the saved copy has the id addNetwork assigned.
   */
  private void forLowerVersions(ScanResult scanResult) {
    connected = true;
    WifiManager wifiManager = (WifiManager) getApplicationContext()
            .getSystemService(WIFI_SERVICE);
    wifiConfiguration = getCurrentSSID(scanResult.SSID);
    if (wifiConfiguration == null || !wifiConfiguration.SSID.contains("VG_EWH_WF_2_C_")) {
      wifiConfiguration = createNewConfiguration(scanResult);
      wifiConfiguration = getCurrentSSID(scanResult.SSID);
      storeSID = scanResult.SSID;
      // The encrypted credentials are sent here, before enableNetwork below switches networks.
      encryptSSIDAndPWD();
    }
    if (wifiConfiguration != null){
      // A networkId of -1 or a configuration that cannot be found sends the user to the
      // instruction dialog for a manual connection.
      if (wifiConfiguration.networkId != -1) {
        wifiManager.enableNetwork(wifiConfiguration.networkId, true);
        wifiManager.isWifiEnabled();
        if (!isFinishing()) {
          showLoadingInProgress(getString(R.string.info_wait), false);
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
    startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
    toSettingsForManualConnection = true;
  }

  /**
   * SSID and key are wrapped in double quotes, as WifiConfiguration expects for text values; WPA
   * and RSN with WPA-PSK key management, using the same fixed passphrase as connectTo29.
   */
  private WifiConfiguration createNewConfiguration(ScanResult scanResult) {
    WifiConfiguration wifiConfiguration = new WifiConfiguration();
    wifiConfiguration.SSID = "\"" + scanResult.SSID + "\"";
    wifiConfiguration.preSharedKey = "\"" + "12345678" + "\"";
    wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
    wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
    wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
    WifiManager wifiManager = (WifiManager) getApplicationContext()
            .getSystemService(WIFI_SERVICE);
    wifiManager.addNetwork(wifiConfiguration);
    return wifiConfiguration;
  }

  /**
   * On API 29 and up the network request is made 2 s later; earlier versions connect at once. Both
   * unregister the scan receiver first so later broadcasts cannot start the poll again.
   */
  private void connectToWiFi(ScanResult scanResult) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          removeConnectionReceivers();
          connectTo29(scanResult.SSID);
        }
      },2000);
    } else {
      removeConnectionReceivers();
      forLowerVersions(scanResult);
    }
  }

  /**
   * Asks the system for a Wi-Fi network with this exact SSID and WPA2 passphrase.
   * NetworkRequest.Builder includes NET_CAPABILITY_INTERNET by default, and removing it lets a
   * network without internet access satisfy the request.
   */
  private void connectTo29(String SSID) {
    final WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
    builder.setSsid(SSID);
    builder.setWpa2Passphrase("12345678");
    final WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
    NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
    networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
    storeSID = SSID;
    networkRequest = networkRequestBuilder.build();
    connectivityManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager != null) {
      // A previous callback is released before a new one is built, otherwise the old request stays
      // registered and both would fire.
      releaseNetworkCallback();
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
          super.onAvailable(network);
          waitingCount = 0;
          lostCount = 0;
          removeConnectionReceivers();
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              hideLoadingInProgress();
              connectivityManager.bindProcessToNetwork(network);
              encryptSSIDAndPWD();
            }
          });

        }

        @Override
        public void onUnavailable() {
          super.onUnavailable();
          waitingCount++;
          lostCount++;
          networkUnavailable = true;
          if (!isFinishing()) {
            runOnUiThread(() -> {
              hideLoadingInProgress();
              removeConnectionReceivers();
              if (lostCount > 3) {
                mAlertHelper.showAlert("", getString(R.string.error_connection), getString(R.string.ok), false);
              }
            });
          }
        }

        @Override
        public void onLost(@NonNull Network network) {
          super.onLost(network);
          lostCount++;
          if (!isFinishing()) {
            runOnUiThread(() -> {
              hideLoadingInProgress();
              if (lostCount > 3) {
                disconnectAp();
                removeConnectionReceivers();
                nullConfigurationAlert();
              }
            });
          }

        }
      };
      // The callback stays registered until releaseNetworkCallback, which onDestroy calls.
      connectivityManager.requestNetwork(networkRequest, networkCallback);
    }

  }

  /**
   * Clearing the field makes a second release a no-op.
   */
  private void releaseNetworkCallback() {
    if (networkCallback != null && connectivityManager != null) {
      Util.unregisterNetworkCallback(connectivityManager, networkCallback);
      networkCallback = null;
    }
  }

  /**
   * Also refreshes currentSSID with the connected SSID, which WifiInfo returns in double quotes.
   */
  private boolean checkForWifiAvailability() {
    if (wifiManager.isWifiEnabled()) {
      currentSSID = wifiManager.getConnectionInfo().getSSID();
      return true;
    } else {
      return false;
    }

  }

  /**
   * The name is matched with its quotes included, so a saved "abc" is found for abc but a saved
   * "abcd" is not; returns null when nothing matches.
   */
  private WifiConfiguration getCurrentSSID(String scanResult) {
    WifiManager wifiManager = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
    List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
    for (WifiConfiguration wifiConfiguration : list) {
      if (wifiConfiguration.SSID != null) {
        if (wifiConfiguration.SSID.contains("\"" + scanResult + "\"")) {
          return wifiConfiguration;
        }
      }
    }
    return null;
  }

  /**
   * The HUD is created once and reused; later calls only relabel it and show it again if hidden.
   * Work is posted to the UI thread because network and timer callbacks call this too.
   */
  private void showLoadingInProgress(String text, boolean shouldDismiss) {
    if (!isFinishing()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (progressHUD == null) {
            progressHUD = KProgressHUD.create(InternetSettingsActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(InternetSettingsActivity.this))
                    .setDimAmount(0.5f);
            progressHUD.setLabel(text);
            progressHUD.setCancellable(shouldDismiss);
            progressHUD.show();
          } else {
            progressHUD.setCancellable(shouldDismiss);
            progressHUD.setLabel(text);
            if (!isFinishing() && !progressHUD.isShowing()) {
              progressHUD.show();
            }
          }
        }
      });

    }
  }

  private void initComponents() {
    tvZh = this.findViewById(R.id.tvGh);
    this.tvLink = this.findViewById(R.id.tvLink);
    this.mSet = this.findViewById(R.id.set);
    this.mScan = this.findViewById(R.id.scan);
    this.mSSID = this.findViewById(R.id.ssid);
    this.mPassword = this.findViewById(R.id.password);
    this.mSecurityMode = this.findViewById(R.id.securityMode);
    // The spinner lists securityType in order, so position 0 is Secured and position 1 is Not
    // secured.
    this.securityAdaptor = new ArrayAdapter(this, android.R.layout.simple_spinner_item, securityType);
    this.mSecurityMode.setAdapter(this.securityAdaptor);
    this.mSSIDLayout = this.findViewById(R.id.ssidLayout);
    this.mPasswordLayout = this.findViewById(R.id.passwordLayout);
    this.mCheckBox = this.findViewById(R.id.checkBox);
    // Toggles between visible and masked password input while keeping the text class.
    this.mCheckBox.setOnCheckedChangeListener((button, isChecked) -> {
      if (isChecked) {
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
      } else {
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
      }
    });

    this.mSet.setOnClickListener(this);
    this.mScan.setOnClickListener(this);
    this.mSecurityMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Matching is on the label text, so renaming an entry in securityType also needs these
        // cases and the Secured check in validateFields changed.
        switch (InternetSettingsActivity.this.securityType[position]) {
          case "Not secured":
            InternetSettingsActivity.this.mCheckBox.setVisibility(View.GONE);
            InternetSettingsActivity.this.mPasswordLayout.setVisibility(View.GONE);
            break;
          case "Secured":
            InternetSettingsActivity.this.mCheckBox.setVisibility(View.VISIBLE);
            InternetSettingsActivity.this.mPasswordLayout.setVisibility(View.VISIBLE);
            break;
        }
      }
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    // Submission runs from the touch listener, which fires for each touch event of a tap; isSent,
    // disableView and startSmartConfig's cancellation of a running task limit the repeats.
    // Returning false leaves the event unconsumed, so normal button handling continues.
    this.mSet.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent motionEvent) {
        if (InternetSettingsActivity.this.getIntent().hasExtra(VeranoConstants.TYPE_IRIS)) {
          if (InternetSettingsActivity.this.getIntent().hasExtra("FROM_CONFIG")){
            if (InternetSettingsActivity.this.getIntent().getStringExtra("FROM_CONFIG").equals("FROM_SMART_CONFIG")){
              if (InternetSettingsActivity.this.mSSID.getText().toString().trim().isEmpty()) {
                Toast.makeText(InternetSettingsActivity.this,
                        InternetSettingsActivity.this.getString(R.string.plz_enter_ssid), Toast.LENGTH_SHORT).show();
              } else {
                startSmartConfig();
              }
            } else {
              InternetSettingsActivity.this.onSetWiFiSettingsClick();
            }
          } else {
            InternetSettingsActivity.this.onSetWiFiSettingsClick();
          }
        } else {
          InternetSettingsActivity.this.onSetWiFiSettingsClick();
        }
        return false;
      }
    });
  }

  /**
   * Builds the five byte arrays that doInBackground reads by position: SSID, BSSID, password,
   * expected device count and broadcast flag. The count "1" is parsed there into one expected
   * result.
   */
  private void startSmartConfig() {
    if (wifiManager.isWifiEnabled()) {
      byte[] ssid = mSsidBytes == null ? ByteUtil.getBytesByString(mSsid) : mSsidBytes;
      byte[] password = mPassword == null ? null : ByteUtil.getBytesByString(mPassword.getText()
              .toString());
      byte[] bssid = TouchNetUtil.parseBssid2bytes(mBssid);
      byte[] deviceCount = "1".getBytes();
      byte[] broadcast = "0".getBytes();
      // Only one broadcast runs at a time: a running task is cancelled before the new one starts.
      if (mTask != null) {
        mTask.cancelEsptouch();
      }
      mTask = new EsptouchAsyncTask4(this);
      mTask.execute(ssid, bssid, password, deviceCount, broadcast);
    } else {
      hideLoadingInProgress();
      Toast.makeText(this, getString(R.string.plz_enter_ssid), Toast.LENGTH_SHORT).show();
    }

  }

  /**
   * Only the scan button is handled here; the chosen SSID comes back through onActivityResult
   * under REQUEST_SSID.
   */
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.scan:
        startActivityForResult(new Intent(this, SSIDPickerActivity.class),
                REQUEST_SSID);
        break;
    }
  }

  /**
   * IRIS routing: from_settings or no from_settings extra sends the plain credentials over the
   * current connection, while from_settings_ssid first joins the access point and sends them
   * encrypted. Other devices need IS_WIFI_CONNECTED, else the user is asked to connect first.
   */
  private void onSetWiFiSettingsClick() {
    if (isFinishing()) {
      return;
    }

    if (!validateFields()) {
      return;
    }

    if (heaterType == VeranoConstants.TYPE_IRIS) {
      if (fromSettings != null) {
        if (fromSettings.equals("from_settings")) {
          showLoadingInProgress(getString(R.string.info_wait), false);
          if (!isSent) {
            sendSSIDAndPWD();
          }
        } else if (fromSettings.equals("from_settings_ssid")) {
          showLoadingInProgress(getString(R.string.info_wait), false);
          connectAndEncrypt();
        }
      } else {
        showLoadingInProgress(getString(R.string.info_wait), false);
        if (!isSent) {
          sendSSIDAndPWD();
        }
      }
    } else {
      if (IS_WIFI_CONNECTED) {
        updateInternetSettings();
      } else {
        showGoToConnectWiFiConfirmation();
      }
      // Blocks the button for 1000 ms so one tap cannot start several requests.
      disableView(mSet, 1000);
    }
  }

  /**
   * GpsUtils reports asynchronously, so isGPS is set only after the user answers; the button must
   * be pressed again to continue.
   */
  private void turnOnGps() {
    new GpsUtils(this).turnGPSOn(new GpsUtils.onGpsListener() {
      @Override
      public void gpsStatus(boolean isGPSEnable) {
        isGPS = isGPSEnable;
      }
    });
  }

  /**
   * From API 29 only the settings screen can turn Wi-Fi on; below that, setWifiEnabled is called
   * directly.
   */
  private void requestUserToTurnOnWifi() {
    if (!isFinishing()) {
      mAlertHelper.showAlert("", getString(R.string.plz_enable_wifi),
              getString(R.string.ok), getString(R.string.cancel),
              new AlertHelper.PositiveCallBack() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),0);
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

  /**
   * Scanning needs location turned on, so the first tap with isGPS false only asks for location;
   * isGPS becomes true through turnOnGps's callback or a REQUEST_GPS result of RESULT_OK.
   */
  private void connectAndEncrypt() {
    initializeWifiManager();
    if (isGPS) {
      if (wifiManager.isWifiEnabled()) {
        showLoadingInProgress(getString(R.string.info_wait), false);
        if (!isFinishing()){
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

  /**
   * With Wi-Fi on and no earlier failed network request it checks the current connection;
   * otherwise it offers settings, and cancelling closes the screen.
   */
  private void scanForAPName() {
    initializeWifiManager();
    showLoadingInProgress(getString(R.string.info_wait), false);
    if (wifiManager.isWifiEnabled()) {
      if (networkUnavailable) {
        hideLoadingInProgress();
        removeConnectionReceivers();
        if (!isFinishing()) {
          mAlertHelper.showAlert(null, getString(R.string.plz_enable_wifi_cf2),
                  getString(R.string.ok), getString(R.string.cancel),
                  new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),0);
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
                getString(R.string.ok), getString(R.string.cancel),
                new AlertHelper.PositiveCallBack() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS),0);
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

  /**
   * Builds {"wifi":{"ssid":…,"pwd":…,"sn":…}} from the trimmed fields and the serial number; JSON
   * errors are only logged, so no request is made and the HUD stays up.
   */
  private void encryptSSIDAndPWD(){
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("ssid", mSSID.getText().toString().trim());
      jsonObject.put("pwd", mPassword.getText().toString().trim());
      jsonObject.put("sn", snNo);
      jsonWifi = new JSONObject();
      jsonWifi.put("wifi", jsonObject);
      sendEncryptedSSIDAndPwd(jsonWifi.toString());
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Encrypts with the device record's two keys; getBytes uses the platform default charset, UTF-8
   * on Android. Base64.DEFAULT inserts line breaks every 76 characters and ends with a newline.
   */
  private void sendEncryptedSSIDAndPwd(String jsonString) {
    String key1 = verano.getKey1();
    String key2 = verano.getKey2();
    byte[] plainBytes =jsonString.getBytes();
    byte[] encryptedBytes = Crypto.encrypt(key1, key2, plainBytes);
    String encryptedString = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    handleDirectCmd(encryptedString);
  }
  /**
   * Consecutive failures of handleDirectCmd; reset to 0 by a success.
   */
  int jsonError = 0;
  /**
   * Success moves on through fromSettings(1); failures retry at once until the eleventh, which
   * shows an alert that closes the screen.
   */
  private void handleDirectCmd(String encryptedString) {
    new TransferData().sendPowerStatus(encryptedString, this, new TransferData.OnResponseListener() {
      @Override
      public void onSuccessResponse(String response) {
        jsonError = 0;
        fromSettings(1);
      }

      @Override
      public void onErrorResponse(String error) {
        jsonError++;
        if (!isFinishing()){
          if (jsonError > 10) {
            hideLoadingInProgress();
            if (progressHUD != null && progressHUD.isShowing()){
              progressHUD.dismiss();
            }
            mAlertHelper.showAlert("", getString(R.string.error_connection), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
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

  /**
   * Below API 29 the device socket is closed and Wi-Fi dropped first, for both statuses. Status 1
   * follows the encrypted write and ends in disconnectAndFinish; status 0 follows an accepted
   * plain write and must reach the internet again before the access point name is posted.
   */
  private void fromSettings(int status) {
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && wifiManager != null){
      closeSocket();
      wifiManager.disconnect();
    }
    if (status == 0) {
      disconnectAp();
      wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        resumeFromSettings(status);

      } else {
        // Below API 29 mobile data is used when a ready SIM has it on; otherwise the saved network
        // is rejoined 5 s later, or an error shows when Wi-Fi is off.
        if (simAvailable()) {
          if (isMobileDataEnabled()) {
            updateAPName(verano, status);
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
                mAlertHelper.showAlert("", getString(R.string.error_network), getString(R.string.ok), false);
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
              mAlertHelper.showAlert("", getString(R.string.error_network), getString(R.string.ok), false);
            }
          }
        }
      }
    } else {
      if (!isFinishing()) {
        disconnectAndFinish(R.string.wifi_credentials);
      }
    }
  }

  /**
   * With Wi-Fi on, the current SSID decides the next step; with Wi-Fi off the post needs a ready
   * SIM with mobile data, or an error is shown.
   */
  private void resumeFromSettings(int status) {
    if (wifiManager.isWifiEnabled()) {
      checkWiFiStatusIn10AndAboveAndInitiateAPI(status);
    } else {
      if (simAvailable()) {
        if (isMobileDataEnabled()) {
          updateAPName(verano, status);
        } else {
          if (!isFinishing()) {
            hideLoadingInProgress();
            mAlertHelper.showAlert("", getString(R.string.error_network), getString(R.string.ok), false);
          }
        }
      } else {
        if (!isFinishing()) {
          hideLoadingInProgress();
          mAlertHelper.showAlert("", getString(R.string.error_network), getString(R.string.ok), false);
        }
      }
    }
  }

  /**
   * While the phone is still on a device-prefixed SSID the user is asked to switch networks first;
   * otherwise the access point name is posted.
   */
  private void checkWiFiStatusIn10AndAboveAndInitiateAPI(int status) {
    String ssid = getSSIDName();
    if (ssid.contains("VG_EWH_WF_2_C_") || ssid.contains("VG_EWH_WF_2")) {
      connectToOlderNetwork(status);
    } else {
      updateAPName(verano, status);
    }
  }

  /**
   * Reads the hidden getMobileDataEnabled through reflection; any exception returns false, which
   * leads callers to the Wi-Fi branch or the error alert.
   */
  private boolean isMobileDataEnabled(){
    try {
      connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      Class<?> c = Class.forName(connectivityManager.getClass().getName());
      Method m = c.getDeclaredMethod("getMobileDataEnabled");
      m.setAccessible(true);
      return (Boolean)m.invoke(connectivityManager);
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Only SIM_STATE_READY counts; absent, locked or unknown SIMs return false.
   */
  private boolean simAvailable() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Unbinding the process lets traffic leave the device network. pickWifiStatus keeps the status
   * for onResume, which uses isWrittenSSID or isUpdated to decide what to do after the picker.
   */
  private void connectToOlderNetwork(int status) {
    connectivityManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    connectivityManager.bindProcessToNetwork(null);
    pickWifiStatus = status;
    if (!isFinishing()) {
      mAlertHelper.showAlert("", getString(R.string.disconnect_step_1) + " " + getSSIDName() + " " + getString(R.string.disconnect_step_2), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
        }
      }, false);
    }
  }

  /**
   * Pre-API 29 loop repeating every 5 s: it re-adds the network saved as CONNECTED_NETWORK, drops
   * the device SSID while still on it, and once on another non-empty SSID posts the access point
   * name 5 s later. There is no attempt limit; only a finishing activity stops it.
   */
  private void connectToOlderNetworkInLowerVersions() {

    if (!isFinishing()) {
      WifiConfiguration wifiConfiguration = new WifiConfiguration();
      wifiConfiguration.SSID = getSharedPreferences().getString("CONNECTED_NETWORK", "");
      WifiManager wifiManager = (WifiManager) getApplicationContext()
              .getSystemService(WIFI_SERVICE);
      wifiConfiguration.networkId = wifiManager.addNetwork(wifiConfiguration);
      wifiManager.enableNetwork(wifiConfiguration.networkId, true);
      wifiManager.isWifiEnabled();

      if (getSSIDName().contains("VG_EWH_WF_2_C_") || getSSIDName().contains("VG_EWH_WF_2")) {
        disconnectAp();
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            connectToOlderNetworkInLowerVersions();
          }
        }, 5000);

      } else {
        if (!getSSIDName().isEmpty() && getSSIDName() !=null && !getSSIDName().contains("VG_EWH_WF_2_C_") && !getSSIDName().contains("VG_EWH_WF_2")) {
          showLoadingInProgress(getString(R.string.info_wait), false);
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              updateAPName(verano, pickWifiStatus);
            }
          }, 5000);
        } else {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              connectToOlderNetworkInLowerVersions();
            }
          }, 5000);
        }
      }
    }

  }

  /**
   * After the user confirms, the socket is closed and the access point left if Wi-Fi is on. From
   * API 29, isUpdated is set and the picker prompt opens with status 0, so onResume closes the
   * screen on return; below that the screen closes at once.
   */
  private void disconnectAndFinish(int msgCode) {
    mAlertHelper.showAlert("", getString(msgCode), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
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

  /**
   * Shows the given message and closes the screen on OK; also used for the connection error after
   * polling gives up.
   */
  private void showSuccessMsg(int msgCode){
    if (!isFinishing()) {
      mAlertHelper.showAlert("", getString(msgCode), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      }, false);
    }
  }

  /**
   * storeSID is captured before sending, while the phone is still on the device's network. A
   * status of "1" continues with fromSettings(0) on the from_settings path, or opens
   * CRMRegisterActivity when no from_settings extra was given; any other status shows an alert
   * that closes the screen.
   */
  private void sendSSIDAndPWD() {
    isSent = true;
    storeSID = getSSIDName();
    new TransferData().sendSSIDAndPWD(mSSID.getText().toString().trim(), mPassword.getText().toString().trim(), snNo, this, new TransferData.OnResponseListener() {
      @Override
      public void onSuccessResponse(String response) {
        // Only a non-empty response starting with { is parsed as WiFiConfig; anything else resends
        // the credentials at once, with no retry limit.
        if (response != null && !response.isEmpty() && !response.equals("") && response.startsWith("{")){
          Gson gson = new Gson();
          WiFiConfig wiFiConfig = gson.fromJson(response, WiFiConfig.class);
          String status = wiFiConfig.wifi.status;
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
              mAlertHelper.showAlert("", getString(R.string.pdt_configure),
                      getString(R.string.ok), new AlertHelper.PositiveCallBack() {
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
        if (!isFinishing()){
          hideLoadingInProgress();
          if (!isFinishing()){
            if (progressHUD != null && progressHUD.isShowing()){
              progressHUD.dismiss();
            }
            mAlertHelper.showAlert("", getString(R.string.error_connection), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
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

  /**
   * Below API 29 Wi-Fi is dropped before leaving; from 29 nothing is disconnected here. Both go to
   * CRMRegisterActivity.
   */
  private void disconnectAndRestart(int status) {
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      moveToCRM(this.verano);
    } else {
      if (wifiManager != null) {
        wifiManager.disconnect();
      }
      moveToCRM(this.verano);
    }

  }

  /**
   * Passes storeSID as ap_name and closes this screen so back does not return to it.
   */
  private void moveToCRM(Verano verano) {
    Intent intent = new Intent(this, CRMRegisterActivity.class);
    intent.putExtra("serial_number", verano.getSerialNumber());
    intent.putExtra("ap_name", storeSID);
    startActivity(intent);
    finish();
  }

  /**
   * Non-IRIS path: a fresh non-cancellable HUD covers the request; on success the server's
   * response text is shown and OK closes the screen, on error the message is shown and the screen
   * stays open.
   */
  private void updateInternetSettings() {
    this.progressHUD = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setCustomView(new SpinView(this))
            .setLabel(getString(R.string.info_resetting))
            .setDimAmount(.5f)
            .show();
    new TransferData().setInternetCredentials(this, this.mSSID.getText().toString(), this.mPassword.getText().toString(), new TransferData.OnResponseListener() {
      public void onSuccessResponse(String response) {
        if (!InternetSettingsActivity.this.isFinishing()) {
          if (InternetSettingsActivity.this.progressHUD != null && InternetSettingsActivity.this.progressHUD.isShowing()) {
            InternetSettingsActivity.this.progressHUD.dismiss();
          }

          mAlertHelper.showAlert(response, getString(R.string.ok), (di, i) -> InternetSettingsActivity.this.finish(), false);
        }
      }

      public void onErrorResponse(String error) {
        if (!InternetSettingsActivity.this.isFinishing()) {
          mAlertHelper.showAlert(error, InternetSettingsActivity.this.getString(R.string.ok), false);
          if (InternetSettingsActivity.this.progressHUD != null && InternetSettingsActivity.this.progressHUD.isShowing()) {
            InternetSettingsActivity.this.progressHUD.dismiss();
          }

        }
      }
    });
  }

  /**
   * Yes returns RESULT_FIRST_USER to the caller and closes the screen.
   */
  private void showGoToConnectWiFiConfirmation() {
    if (!isFinishing()) {
      mAlertHelper.showAlert(null, String.format(getString(R.string.confirm_goto_connect_wifi), this.mVerano.getSSID()), getString(R.string.yes), getString(R.string.no), (di, i) -> {
        setResult(RESULT_FIRST_USER);
        this.finish();
      }, (di, i) -> di.dismiss(), false);
    }
  }

  /**
   * The SSID is checked untrimmed, so whitespace passes here although the send paths trim it; a
   * password is required only when Secured is selected. Errors are set on the layouts and not
   * cleared here.
   */
  private boolean validateFields() {
    if (this.mSSID.getText().toString().isEmpty()) {
      this.mSSIDLayout.setError(this.getString(R.string.error_enter_ssid));
    } else {
      if (this.mSecurityMode
              .getItemAtPosition(this.mSecurityMode.getSelectedItemPosition())
              .toString()
              .equals("Secured")
              && this.mPassword.getText().toString().isEmpty()) {
        this.mPasswordLayout.setError(this.getString(R.string.error_enter_password));
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * Any earlier registration is removed first so the receiver is never registered twice; the
   * callback is created only when mWifiReceiverHandler is null, and onPause unregisters it.
   */
  private void initWifiReceiver() {
    unRegisterWifiReceiver();
    if (mWifiReceiverHandler == null) {
      initWiFiStateReceiver(new BaseActivity.NetworkStateChanged() {
        @Override
        public void onConnected(Context context, WifiInfo wifiInfo) {
          // Repeats within 2 s are ignored: a second onConnected 1.5 s after the first returns
          // here.
          if (mOnConnectedTriggeredAt + 2000L > System.currentTimeMillis()) {
            return;
          }
          onConnectedActions();
          String SSID = WiFiController.getCurrentSSID(context);
          // Only the device's own SSID marks the phone connected, opens the socket and reads the
          // SSID stored on the device.
          if (SSID != null && SSID.contains(mVerano.getSSID())) {
            IS_WIFI_CONNECTED = true;
            new TransferData().initSocket(InternetSettingsActivity.this, null);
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

  /**
   * Stamps the time for the debounce and closes any connection prompt left open.
   */
  private void onConnectedActions() {
    mOnConnectedTriggeredAt = System.currentTimeMillis();
    if (mConnectionAlert != null && mConnectionAlert.getAlertDialog() != null && mConnectionAlert.getAlertDialog().isShowing()) {
      mConnectionAlert.getAlertDialog().dismiss();
    }
  }

  /**
   * The first error shows the prompt and sets mIsConnecting; later errors clear it 2 s later.
   * Errors at 0 s, 1 s and 4 s show the prompt at 0 s, schedule the clear for 3 s and show it
   * again at 4 s.
   */
  private void canShowConnectToHeaterPrompt() {
    if (mIsConnecting) {
      new Handler().postDelayed(() -> mIsConnecting = false, 2000L);
    } else {
      connectToWaterHeaterPrompt(false);
      mIsConnecting = true;
    }
  }

  private void readSSID() {
    progressHUD = KProgressHUD.create(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setCustomView(new SpinView(this))
            .setLabel(getString(R.string.info_loading))
            .setDimAmount(.5f)
            .show();
    new TransferData().readSSID(this, new TransferData.OnResponseListener() {
      @Override
      public void onSuccessResponse(String response) {
        if (progressHUD != null && progressHUD.isShowing()) {
          progressHUD.dismiss();
        }
        // The response holds the SSID length plus 35 at index 1 and the SSID from index 2: a
        // second character with code 40 gives length 5, so characters 2 to 6 become the SSID. Any
        // exception, such as a too-short response, leaves the field unchanged.
        int startIndex = 2;
        if (response.length() > 1) {
          try {
            int length = response.charAt(1) - 35;
            String resp = response.substring(startIndex, startIndex + length);
            if (mSSID != null) {
              mSSID.setText(resp);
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
    // Registration happens only through initWifiReceiver, called from handleIntent during
    // onCreate.
    unRegisterWifiReceiver();
  }

  /**
   * REQUEST_GPS with RESULT_OK marks location as on. REQUEST_CHECK_SETTINGS is the location
   * settings resolution from startLocationUpdates, and it restarts the updates.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // With RESULT_OK the picker must return an intent, because data is dereferenced for ssid_name.
    if (requestCode == REQUEST_SSID && resultCode == RESULT_OK) {
      mSSID.setText(data.getStringExtra("ssid_name"));
    } else if (requestCode == Constants.REQUEST_GPS && resultCode == RESULT_OK) {
      this.isGPS = true;
    }
    if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK) {
      startLocationUpdates();
    }
  }

  /**
   * When location settings need a change, the system dialog returns through onActivityResult with
   * REQUEST_CHECK_SETTINGS. SETTINGS_CHANGE_UNAVAILABLE is ignored, and no updates are requested.
   */
  protected void startLocationUpdates() {
    LocationServices.SettingsApi.checkLocationSettings(this.mGoogleApiClient, this.mLocationSettingsRequest).setResultCallback(result -> {
      Status status = result.getStatus();
      switch (status.getStatusCode()) {
        case LocationSettingsStatusCodes.SUCCESS:
          // Either location permission is enough to request updates.
          if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleApiClient, this.mLocationRequest, this);
          }
          break;
        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

          try {
            status.startResolutionForResult(this, REQUEST_CHECK_SETTINGS);
          } catch (IntentSender.SendIntentException sendIntentException) {

          }
          break;
        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

          break;
      }
    });
  }

  /**
   * Closes the device socket through TransferData without a response listener.
   */
  private void closeSocket(){
    new TransferData().closeIrisSocket(this, null);
  }

  /**
   * On API 29 and up, the process binding is always released; only a device access point
   * connection has its socket closed and its suggestion removed. Below that, Wi-Fi drops only
   * when on a device SSID. The connected flag is cleared in every case.
   */
  private void disconnectAp() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (wifiManager != null) {
        List<WifiNetworkSuggestion> netList = new ArrayList<>();
        String ssid = wifiManager.getConnectionInfo().getSSID();
        connectivityManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.bindProcessToNetwork(null);
        if (ssid.contains("VG_EWH_WF_2_C_")) {
          closeSocket();

          final WifiNetworkSuggestion suggestion1 = new WifiNetworkSuggestion.Builder()
                  .setSsid(wifiManager.getConnectionInfo().getSSID())
                  .build();
          netList.add(suggestion1);
          wifiManager.removeNetworkSuggestions(netList);

        }
      }
    } else {
      if (wifiManager != null) {
        if (getSSIDName().contains("VG_EWH_WF_2_C_") || getSSIDName().contains("VG_EWH_WF_2")) {
          wifiManager.disconnect();
        }
      }
    }

    // Cleared on every path, whether or not a network was dropped.
    MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
  }

  /**
   * Cleanup order: hide the HUD and cancel the countdown, leave the access point if Wi-Fi is on,
   * unregister the scan receiver, dismiss any alert so its window is not leaked, and release the
   * network request before super.onDestroy.
   */
  @Override
  protected void onDestroy() {
    hideLoadingInProgress();
    if (countDownTimer != null){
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

  /**
   * Every C_ in storeSID is removed: VG_EWH_WF_2_C_AB12 is posted as VG_EWH_WF_2_AB12. The request
   * is made 3 s after the HUD appears.
   */
  private void updateAPName(Verano verano, int status) {
    String apNameCloud = storeSID.replace("C_", "");
    showLoadingInProgress(getString(R.string.info_wait), false);
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
          requestResponseForAPNameSubmission(verano, status, apNameCloud);
        }
    }, 3000);
  }

  /**
   * Posts user id, device token, access point name, time zone id and device type 2 with the access
   * token header; coordinates are added only when mCurrentLocation is known. On success the local
   * record is updated, the message chosen by status, and the alert shown.
   */
  private void requestResponseForAPNameSubmission(Verano verano, int status, String apName) {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("user_id", this.mUserPreferenceActions.getKeyValue("user_id"));
      jsonObject.put("device_token", verano.getDeviceToken());
      jsonObject.put("ap_name", apName);
      jsonObject.put("time_zone", TimeZone.getDefault().getID());
      jsonObject.put("device_type", 2);
      if (mCurrentLocation != null) {
        jsonObject.put("latitude", mCurrentLocation.getLatitude());
        jsonObject.put("longitude", mCurrentLocation.getLongitude());
      }
      Map<String, String> headers = Util.getSimpleJsonRequestHeader();
      headers.put("Access-Token",
              mUserPreferenceActions.getKeyValue("access_token"));
      String url = "https://device-portal.example/mobileapps/verano/index.php?submitMacId";
      String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
      this.getSharedPreferencesEditor().putBoolean("preference_update_mac", true);
      mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, refreshToken, headers, jsonObject, new RequestHelper.Listener() {
        @Override
        public void onResponse(JSONObject jsonObject) {
          try {
            if (progressHUD != null && progressHUD.isShowing()) {
              progressHUD.dismiss();
            }
            hideLoadingInProgress();
            if (countDownTimer != null){
              countDownTimer.cancel();
            }
            if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
              mAlertHelper.getAlertDialog().dismiss();
            }
            updateAPNameToDb(verano, apName);
            decideSuccessMessage(status);
            successfulAPNameSubmission(status, verano);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
          volleyError.getMessage();
          if (!InternetSettingsActivity.this.isFinishing()) {
            InternetSettingsActivity.this.hideLoadingInProgress();
            Util.handleResponse(InternetSettingsActivity.this, volleyError);
          }
        }
      });
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Keeps the record in the local store and the preference in step with what the server accepted.
   */
  private void updateAPNameToDb(Verano verano, String apName) {
    verano.setApName(apName);
    this.mVeranoActions.updateVerano(verano);
    this.getSharedPreferencesEditor().putString("preference_ap_name", apName).apply();
  }

  /**
   * Status 0 picks the reconfigured message and any other status the configured message; the
   * result goes into msg for dismissOrMoveToCRM.
   */
  private void decideSuccessMessage(int status) {
    hideLoadingInProgress();
    if (countDownTimer != null){
      countDownTimer.cancel();
    }
    if (status == 0){
      hideLoadingInProgress();
      if (countDownTimer != null){
        countDownTimer.cancel();
      }
      msg = getString(R.string.product_reconfigured);
    } else {
      hideLoadingInProgress();
      if (countDownTimer != null){
        countDownTimer.cancel();
      }
      msg = getString(R.string.info_product_configured);
    }
  }

  private void successfulAPNameSubmission(int status, Verano verano) {
    hideLoadingInProgress();
    if (countDownTimer != null){
      countDownTimer.cancel();
    }
    // Reads msg, so decideSuccessMessage must run before this.
    dismissOrMoveToCRM(status, verano);
  }

  private void dismissOrMoveToCRM(int status, Verano verano) {
    if (!isFinishing()) {
      mAlertHelper.showAlert("", msg,
              getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Setting the static after startActivity still comes before MainActivity is
                  // created, because the launch is processed after this click handler returns.
                  if (status == 0) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                    MainActivity.FROM_IRIS_RECONFIGURE_SETTINGS = true;
                  } else {
                    Intent intent = new Intent(InternetSettingsActivity.this, CRMRegisterActivity.class);
                    intent.putExtra("serial_number", verano.getSerialNumber());
                    intent.putExtra("ap_name", storeSID);
                    startActivity(intent);
                    finish();
                  }

                }
              }, false);
    }
  }

  /**
   * Only the first matching flag acts: manual connection resends after 3 s, a written SSID resumes
   * on API 29 and up, an update closes the screen, and smart config listens again or asks for
   * Wi-Fi.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (!isFinishing()) {
      if (toSettingsForManualConnection){
        toSettingsForManualConnection = false;
        showLoadingInProgress(getString(R.string.info_wait), false);
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            encryptSSIDAndPWD();
          }
        }, 3000);
      } else if (isWrittenSSID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          resumeFromSettings(pickWifiStatus);
        }
      } else if (isUpdated) {
        finish();
      } else if (isCf1) {
        if (wifiManager.isWifiEnabled()) {
          startListeningToSSID();
        } else {
          enableWifi();
        }
      }
    }
  }


  /**
   * Unregistering first keeps a single registration; the scan's results arrive as a broadcast that
   * feeds the 500 ms poll.
   */
  private void unregisterRegisterAndStartScanning() {
    removeConnectionReceivers();
    registerReceiver(connectionReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    wifiManager.startScan();
  }

  /**
   * Shared with the scan poll: wifiRetryCount grows on each unmatched poll, and waitingCount on
   * each check that finds the phone off apName.
   */
  private int waitingCount= 0;
  private int wifiRetryCount= 0;
  /**
   * When already on apName, scanning is skipped while the Wi-Fi network reports connected or
   * connecting. Off apName it scans again, unless the poll left wifiRetryCount above 15, which
   * ends with the error message.
   */
  private void getConnectedSSID() {
    currentSSID= getSSIDName();
    if (currentSSID.contains(apName)){
      waitingCount = 0;
      wifiFlag = false;
      if (connectivityManager != null) {
        if (!connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
          unregisterRegisterAndStartScanning();
        }
      } else {
        unregisterRegisterAndStartScanning();
      }
    } else {
      waitingCount ++;
      if (wifiRetryCount > 15){
        hideLoadingInProgress();
        removeConnectionReceivers();
        wifiRetryCount = 0;
        showSuccessMsg(R.string.error_connection);
      } else {
        unregisterRegisterAndStartScanning();
      }

    }
  }
  /**
   * From API 29 it unbinds the process and closes the socket; below that Wi-Fi drops only when
   * currentSSID has the device prefix.
   */
  private void disconnectAllNetworks() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (wifiManager != null) {
        List<WifiNetworkSuggestion> netList = new ArrayList<>();
        connectivityManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.bindProcessToNetwork(null);
        closeSocket();
      }
    } else {
      if (wifiManager != null) {
        if (currentSSID.contains("VG_EWH_WF_2")) {
          wifiManager.disconnect();
        }
      }
    }
  }

  @Override
  protected String getEspTouchVersion() {
    return null;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  public void onConnected(@Nullable Bundle bundle) {
    if (!isFinishing()) {
      return;
    }
    // The fused last location is preferred, and the most accurate provider fix is the fallback
    // before updates start.
    if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(this.mGoogleApiClient);
      if (mLastLocation != null) {
        this.mCurrentLocation = mLastLocation;
      } else {
        mCurrentLocation = getLastKnownLocation();
      }
      this.startLocationUpdates();
    }
  }

  /**
   * Among enabled providers the fix with the smallest accuracy radius wins: 8 m from one provider
   * beats 30 m from another. Also stores the winner in mCurrentLocation; null when no provider has
   * a fix.
   */
  private Location getLastKnownLocation() {
    LocationManager mLocationManager =(LocationManager) getSystemService(LOCATION_SERVICE);
    List<String> providers = mLocationManager.getProviders(true);
    Location bestLocation = null;
    for (String provider : providers) {
      Location l = mLocationManager.getLastKnownLocation(provider);
      if (l == null) {
        continue;
      }
      if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
        bestLocation = l;
      }
    }
    mCurrentLocation = bestLocation;
    if (mCurrentLocation == null) {
      return null;
    }
    return mCurrentLocation;
  }

  public void onConnectionSuspended(int i) {
  }

  public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
  }

  /**
   * One fix is enough for the submission, so updates stop after the first.
   */
  public void onLocationChanged(Location location) {
    this.mCurrentLocation = location;
    this.stopLocationUpdates();
  }

  protected void stopLocationUpdates() {
    if (this.mGoogleApiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(this.mGoogleApiClient, this);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // if no permission granted, warn user and exit
    if (requestCode == 1) {
      // Only the first grant result is checked; a denial shows an alert whose OK closes the
      // screen.
      if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.esptouch1_location_permission_message).setCancelable(false).setPositiveButton(android.R.string.ok, (dialog, which) -> InternetSettingsActivity.this.finish()).show();
      }
    }
  }

  /**
   * Each later result replaces the earlier one, so permissionGranted is set again and
   * locationRequirement cleared on the location and Wi-Fi results.
   */
  private com.lorriro.util.EspTouchActivityAbs.StateResult check() {
    com.lorriro.util.EspTouchActivityAbs.StateResult result = checkPermission();
    if (!result.permissionGranted) {
      return result;
    }
    result = checkLocation();
    result.permissionGranted = true;
    // location service is off, the user has to be reminded
    if (result.locationRequirement) {
      return result;
    }
    result = checkWifi();
    result.permissionGranted = true;
    result.locationRequirement = false;
    return result;
  }

  protected com.lorriro.util.EspTouchActivityAbs.StateResult checkWifi() {
    com.lorriro.util.EspTouchActivityAbs.StateResult result = new com.lorriro.util.EspTouchActivityAbs.StateResult();
    result.wifiConnected = false;
    android.net.wifi.WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
    // first check whether Android phone connect to Wifi or not
    boolean wifiConnected = com.espressif.iot.esptouch2.provision.TouchNetUtil.isWifiConnected(mWifiManager);
    if (!wifiConnected) {
      result.message = getString(R.string.turn_on_wifi_gps);
      return result;
    }
    String ssid = com.espressif.iot.esptouch2.provision.TouchNetUtil.getSsidString(wifiInfo);

    // A zero WifiInfo address falls back to the interface IPv4 address, then IPv6.
    if (wifiInfo.getIpAddress() != 0) {
      result.address = com.espressif.iot.esptouch2.provision.TouchNetUtil.getAddress(wifiInfo.getIpAddress());
    } else {
      result.address = com.espressif.iot.esptouch2.provision.TouchNetUtil.getIPv4Address();
      if (result.address == null) {
        result.address = com.espressif.iot.esptouch2.provision.TouchNetUtil.getIPv6Address();
      }
    }

    result.wifiConnected = true;
    result.message = "";

    // A 5 GHz connection is flagged with its own message while still counting as connected.
    result.is5G = com.espressif.iot.esptouch2.provision.TouchNetUtil.is5G(wifiInfo.getFrequency());
    if (result.is5G) {
      result.message = getString(R.string.current_wifi_connection);
    }
    result.ssid = ssid;
    // Raw SSID bytes are used when WifiInfo provides them; otherwise the string's bytes are used.
    result.ssidBytes = com.espressif.iot.esptouch2.provision.TouchNetUtil.getRawSsidBytesOrElse(wifiInfo, ssid.getBytes());
    result.bssid = wifiInfo.getBSSID();
    return result;

  }

  private void onWifiChanged()  {
    com.lorriro.util.EspTouchActivityAbs.StateResult result = check();
    mSsid = result.ssid;
    mSsidBytes = result.ssidBytes;
    mBssid = result.bssid;
    CharSequence message = result.message;

    if (result.wifiConnected) {
      if (result.is5G) {
        message = getString(R.string.device_dont_support);
      }
    } else {
      // If Wi-Fi drops while a broadcast runs, it is cancelled and the user may leave the screen.
      if (mTask != null) {
        mTask.cancelEsptouch();
        mTask = null;
        new androidx.appcompat.app.AlertDialog.Builder(this).setMessage(getString(R.string.wifi_disconnected)).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            supportFinishAfterTransition();
          }
        }).show();
      }
    }

    IEsptouchTaskParameter parameter = new IEsptouchTaskParameter() {
      @Override
      public long getTimeoutTotalCodeMillisecond() {
        return 0;
      }

      @Override
      public long getIntervalDataCodeMillisecond() {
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
      public long getTimeoutGuideCodeMillisecond() {
        return 0;
      }

      @Override
      public int getTotalRepeatTime() {
        return 45000;
      }

      @Override
      public int getWaitUdpTotalMillisecond() {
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
      public int getThresholdSucBroadcastCount() {
        return 0;
      }

      @Override
      public int getExpectTaskResultCount() {
        return 0;
      }

      @Override
      public void setExpectTaskResultCount(int minResultCount) {

      }

      @Override
      public int getTargetPort() {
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
      public void setBroadcast(boolean broadcast) {

      }

      @Override
      public int getEsptouchResultTotalLen() {
        return 0;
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
      public void setWaitUdpTotalMillisecond(int waitUdpTotalMillisecond) {

      }
    };

    parameter.setWaitUdpTotalMillisecond(120000);
    // The SSID field is filled from the phone's current network and locked, so smart config uses
    // the connected network.
    mSSID.setText(mSsid);
    mSSID.setEnabled(false);
    // rFlag makes the HUD hide only once, on the first non-empty SSID while Wi-Fi is on.
    if (!rFlag) {
      if (wifiManager.isWifiEnabled()) {
        if (!mSSID.getText().toString().isEmpty()) {
          rFlag = true;
          hideLoadingInProgress();
        }
      }
    }
  }

  /**
   * Posted to the UI thread; showHide becomes true only when a visible HUD was actually dismissed.
   */
  private void hideLoadingInProgress() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (progressHUD != null && progressHUD.isShowing()){
          progressHUD.dismiss();
          showHide = true;
        }
      }
    });
  }

  /**
   * Smart-config broadcast off the main thread; it keeps the activity in a WeakReference and, as
   * an inner class, also uses outer fields such as bssid, ipAddress and countDownTimer.
   */
  private class EsptouchAsyncTask4 extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {

    private final Object mLock = new Object();
    private final WeakReference<InternetSettingsActivity> mActivity;
    private androidx.appcompat.app.AlertDialog mResultDialog;
    private IEsptouchTask mEsptouchTask;

    EsptouchAsyncTask4(InternetSettingsActivity activity) {
      mActivity = new WeakReference<>(activity);
    }

    /**
     * cancel(true) interrupts the background thread and interrupt stops the broadcast; the result
     * dialog, if any, is dismissed.
     */
    void cancelEsptouch() {
      cancel(true);
      InternetSettingsActivity activity = mActivity.get();
      if (mResultDialog != null) {
        mResultDialog.dismiss();
      }
      if (mEsptouchTask != null) {
        mEsptouchTask.interrupt();
      }
    }

    @Override
    protected void onPreExecute() {
      InternetSettingsActivity activity = mActivity.get();
      if (!isFinishing()) {
        showLoadingInProgress(getString(R.string.info_wait), false);
        showHide = false;
        startTimer();
      }
    }

    @Override
    protected void onProgressUpdate(IEsptouchResult... values) {
      InternetSettingsActivity activity = mActivity.get();
      if (activity != null) {
        IEsptouchResult result = values[0];
      }
    }

    @Override
    protected List<IEsptouchResult> doInBackground(byte[]... params) {
      InternetSettingsActivity activity = mActivity.get();
      int taskResultCount;
      synchronized (mLock) {
        byte[] apSsid = params[0];
        byte[] apBssid = params[1];
        byte[] apPassword = params[2];
        byte[] deviceCountData = params[3];
        byte[] broadcastData = params[4];
        // An empty count array gives -1; the "1" sent by startSmartConfig gives 1 expected result.
        taskResultCount = deviceCountData.length == 0 ? -1 : Integer.parseInt(new String(deviceCountData));
        Context context = activity.getApplicationContext();
        EsptouchTaskParameter parameter = new EsptouchTaskParameter();
        // Sets the wait for device replies to 176000 ms.
        parameter.setWaitUdpTotalMillisecond(176000);
        mEsptouchTask = new MyEspTouchTask(apSsid, apBssid, apPassword, context, parameter);
        mEsptouchTask.setPackageBroadcast(broadcastData[0] == 1);

        // Report each result as progress
        EsptouchAsyncTask4 task = this;
        mEsptouchTask.setEsptouchListener(result -> {
          task.publishProgress(new IEsptouchResult[]{result});
        });
      }

      // Blocks until the expected number of results, a timeout or interruption.
      return mEsptouchTask.executeForResults(taskResultCount);
    }

    @Override
    protected void onPostExecute(List<IEsptouchResult> result) {
      InternetSettingsActivity activity = mActivity.get();
      // Clearing mTask lets a later tap start a new broadcast without cancelling this one.
      activity.mTask = null;
      if (!isFinishing()) {
        showLoadingInProgress(getString(R.string.info_wait), false);
        // A null list or a first result that did not succeed shows the error whose OK closes the
        // screen; a cancelled first result returns without any dialog.
        if (result == null) {
          hideLoadingInProgress();
          if (countDownTimer != null){
            countDownTimer.cancel();
          }
          hideLoadingInProgress();
          mResultDialog = new androidx.appcompat.app.AlertDialog.Builder(activity).setMessage(getString(R.string.error_cf1))
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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

        // check whether the task is cancelled and no results received
        IEsptouchResult firstResult = result.get(0);
        if (firstResult.isCancelled()) {
          return;
        }
        // the task ended without a successful result
        if (!firstResult.isSuc()) {
          hideLoadingInProgress();
          if (countDownTimer != null){
            countDownTimer.cancel();
          }
          hideLoadingInProgress();
          mResultDialog = new androidx.appcompat.app.AlertDialog.Builder(activity).setMessage(getString(R.string.error_cf1))
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
        for (IEsptouchResult touchResult : result) {
          String message = getString(R.string.app_name, touchResult.getBssid(),
                  touchResult.getInetAddress().getHostAddress());
          resultMsgList.add(message);
          // Keeps the last four characters in upper case: a BSSID ending in b2c3 gives B2C3, and
          // the access point name becomes VG_EWH_WF_2_B2C3.
          bssid = touchResult.getBssid().trim().toString().substring(touchResult.getBssid().length() - 4);
          bssid = bssid.toUpperCase();
          ipAddress = touchResult.getInetAddress().toString().replace("/","").trim().toString();

          // Each result schedules initiateStep1 2 s later with the bssid and ipAddress just set.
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

    /**
     * Sends the SSID to the address the device reported. Success posts the access point name with
     * status 0 when opened from settings and 1 otherwise; failures retry every 2 s until the
     * sixth.
     */
    private void initiateStep1() {
      new TransferData().sendSSIDForSmartConfig(ipAddress, deviceCode, snNo, InternetSettingsActivity.this, new TransferData.OnResponseListener() {
        @Override
        public void onSuccessResponse(String response) {
          try {
            if (fromSettingsForSmartConfig) {
              updateAPNameFromSmartConfig(0);
            } else if (!fromSettingsForSmartConfig){
              updateAPNameFromSmartConfig(1);
            } else {
              updateAPNameFromSmartConfig(0);
            }
          } catch (Exception e){
            e.printStackTrace();
          }
        }

        @Override
        public void onErrorResponse(String error) {
          errorCount++;
          if (errorCount > 5) {
            hideLoadingInProgress();
            if (countDownTimer != null){
              countDownTimer.cancel();
            }
            hideLoadingInProgress();
            mAlertHelper.showAlert("", getString(R.string.error_cf1),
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

    /**
     * Unlike updateAPName, the name is built from bssid, device_type is not sent and the local
     * record is not updated; status 1 also sets storeSID so CRMRegisterActivity receives the name.
     */
    private void updateAPNameFromSmartConfig(int status) {
      try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", InternetSettingsActivity.this.mUserPreferenceActions.getKeyValue("user_id"));
        jsonObject.put("device_token", verano.getDeviceToken());
        jsonObject.put("ap_name", "VG_EWH_WF_2_" + bssid);
        jsonObject.put("time_zone", TimeZone.getDefault().getID());
        if (mCurrentLocation != null) {
          jsonObject.put("latitude", mCurrentLocation.getLatitude());
          jsonObject.put("longitude", mCurrentLocation.getLongitude());
        }
        Map<String, String> headers = Util.getSimpleJsonRequestHeader();
        headers.put("Access-Token",
                mUserPreferenceActions.getKeyValue("access_token"));
        String url = "https://device-portal.example/mobileapps/verano/index.php?submitMacId";
        String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
        getSharedPreferencesEditor().putBoolean("preference_update_mac", true);
        mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, refreshToken, headers, jsonObject, new RequestHelper.Listener() {
          @Override
          public void onResponse(JSONObject jsonObject) {
            try {
              hideLoadingInProgress();
              if (countDownTimer != null){
                countDownTimer.cancel();
              }
              if (status == 0) {
                decideSuccessMessage(0);
                successfulAPNameSubmission(0, verano);
              } else {
                decideSuccessMessage(1);
                storeSID = "VG_EWH_WF_2_" + bssid;
                successfulAPNameSubmission(1, verano);
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }

          @Override
          public void onErrorResponse(VolleyError volleyError) {
            volleyError.getMessage();
            if (!InternetSettingsActivity.this.isFinishing()) {
              InternetSettingsActivity.this.hideLoadingInProgress();
              if (countDownTimer != null){
                countDownTimer.cancel();
              }
              Util.handleResponse(InternetSettingsActivity.this, volleyError);
            }
          }
        });
      } catch (JSONException ex) {
        ex.printStackTrace();
      }
    }

    /**
     * An overall limit of 210000 ms (3:30) for smart config, ticking each second; a running
     * countdown is cancelled first so only one runs.
     */
    private void startTimer() {
      if (countDownTimer != null) {
        countDownTimer.cancel();
      }
      countDownTimer = new CountDownTimer(210000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          // Minutes and seconds are each taken modulo 60: 125000 ms left gives "02:05".
          hms = String.format("%02d:%02d",
                  TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                  TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
          if (!isFinishing()) {
            if (!showHide){
              showLoadingInProgress(getString(R.string.info_wait) + hms, false);
            }
          }
        }

        @Override
        public void onFinish() {
          // Time ran out: the socket is closed, Wi-Fi dropped and the error shown, with OK closing
          // the screen.
          if (!isFinishing()){
            hideLoadingInProgress();
            if (countDownTimer != null){
              countDownTimer.cancel();
            }
            hideLoadingInProgress();
            if (wifiManager != null) {
              closeSocket();
              wifiManager.disconnect();
            }
            mAlertHelper.showAlert("", getString(R.string.error_cf1),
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

}
