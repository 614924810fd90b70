/*
 * Runs the home screen for one selected water heater and keeps its status, settings and trends
 * tabs supplied with data over one of two links. Cloud mode first fetches geofencing settings over
 * HTTP and then starts an MQTT session, whose encrypted JSON messages become subscriberResponse.
 * Direct mode scans for the heater's access point, joins it and sends a VG008 time command. It
 * then reads with "once_read" and repeats every two seconds through handlerDirect. The PumpPref
 * Wi-Fi and BLE flags pick the active path, and dialogs, onResume flags and retry counters move
 * control between the two paths.
 */
package com.lorriro.ui.verano.iris;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.lorriro.R;
import com.lorriro.adaptor.TabViewPagerAdapter;
import com.lorriro.constant.Constants;
import com.lorriro.entity.Product;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.GeoFenceHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.product.verano.TransferData;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.helpers.AlarmHandler;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.stabilizer.home.StabilizerSettingsFragment;
import com.lorriro.ui.verano.BaseFragment;
import com.lorriro.util.GpsUtils;
import com.lorriro.util.OTAHelper;
import com.lorriro.util.Util;
import com.lorriro.view.FontCache;
import com.lorriro.view.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Receives alarm callbacks from AlarmHandler and connection and message callbacks from MQTTHelper.
 * Both kinds of callback feed the same warning card and tab refresh logic that the direct polling
 * loop uses.
 */
public class IrisHomeFragment extends BaseFragment implements AlarmHandler.AlarmListener, MQTTHelper.MQTTListener {
    /**
     * Static, so it outlives this fragment instance; startMqttService releases any previous helper
     * before replacing it, and updatedOTA builds a new one after a successful firmware update.
     */
    public static MQTTHelper mqttHelper;
    /**
     * While true, a successful direct read does not schedule the next poll; handleDirectMode sets
     * it back to false once a command has been answered and restarts reading.
     */
    public static boolean IS_WRITE = false;
    public static boolean IS_MQTT_WRITE = false;
    public static boolean GEO_FENCING_INSIDE = false;
    public static boolean GEO_FENCING_STATUS;
    private static final String TITLE = "title";
    public String modelType;
    public Verano verano;
    public boolean stopBgReadingForTrends = false;
    public AlertDialog shutDialog;
    public boolean isInstructionPopShowing = false;
    public String name = "";
    public String modelName = "";
    public String sn = "";
    /**
     * Index of the active alarm, 0 to 9, as produced by getAlarmDataCode; -1 means no valid alarm,
     * which hides the warning card and re-arms the spoken alert.
     */
    public int alarmData = -1;
    public AppCompatImageView connectionMode;
    public ViewPager bindingPager;
    final Handler handler = new Handler();
    /**
     * Carries the two-second repeat of initSecond; removeHandler clears it, which stops the direct
     * polling loop.
     */
    final Handler handlerDirect = new Handler();// polls direct-mode data
    /**
     * Carries the 15-second scan watchdog posted by registerAndStartScanning; each new scan
     * removes the previous watchdog first, and onDestroy clears it.
     */
    final Handler wifiScanHandler = new Handler();// times out Wi-Fi scanning
    /**
     * Created only when an MQTT failure follows a reconnect attempt, and set back to null after
     * its 15-second check, so at most one such check is pending at a time.
     */
    Handler reconnectHandler = null;
    String curTime() {
        return DateFormat.format("hh:mm:ss", new java.util.Date()) + " " + System.currentTimeMillis() + " ";
    }

    private final boolean loadGraph = false;
    private boolean geoFencingStatus;
    private TabViewPagerAdapter adapter;
    /**
     * Page whose tab icon is currently highlighted; it lets onPageScrolled recolour icons only
     * when a swipe crosses the halfway point, not on every scroll frame.
     */
    private int mNextSelectedScreen;
    private com.lorriro.view.TabLayout mTabLayout;
    private CardView mWarningContainer;
    private AlarmHandler mAlarmHandler;
    private TextView mAlertWarning, alertWarningDescNew, mAlertWarningDesc;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback apNetworkCallback;
    private String apName = null;
    private String snNo = "";
    private IrisModeSelectionDialog modeSelectionDialog;
    private WifiManager wifiManager;
    /**
     * Shared retry counter for the direct link. sendVG008 and handleDirectMode give up above 15,
     * getConnectedSSID and handleMultipleHeater above 10, and initSecond errors above 5;
     * successful replies reset it.
     */
    private int waitingCount = 0;
    /**
     * Counts scan rounds in which the access point was not found; getScanResultsInFrequent gives
     * up after the 51st round.
     */
    private int wifiRetryCount = 0;
    /**
     * Gate for the direct link: polling and command follow-ups continue only while it is true;
     * moveToPdtListing and onDestroy clear it.
     */
    private boolean isApConnected = false;
    private boolean speakText = false;
    /**
     * Last alarm code shown, used to ignore repeated fault callbacks; -2 means cleared, while -1
     * and -3 are written after a card has been handled.
     */
    private long lastAlarm = -2;
    /**
     * Offset between the finger and the warning card's corner, captured on ACTION_DOWN and added
     * to every ACTION_MOVE position so the card does not jump under the finger.
     */
    private float dx = 0, dy = 0;
    private ProgressDialog progressDialog = null;
    /**
     * Once true, the spoken welcome summary is not built again for this fragment instance.
     */
    private boolean voiceAlarmStatus = false;
    /**
     * Counts calls to handleMultipleHeater made while the phone is not on the access point; the
     * 16th such call shows the reconnect alert.
     */
    private int heaterCount = 0;
    /**
     * Set when the user is sent to the system Wi-Fi picker to leave the heater's access point;
     * onResume clears it and checks which network the phone came back on.
     */
    private boolean toSettings = false;
    private boolean mqttConnected = false;
    private boolean dataUpdated = false;
    /**
     * Set after an MQTT data message has been applied; picking cloud mode again while it is true
     * only closes the dialog instead of reconnecting.
     */
    private boolean nousDataUpdated = false;
    /**
     * Set when the user is sent to join the access point by hand; onResume clears it and resumes
     * direct mode if the phone is now on that network.
     */
    private boolean toSettingsForManualConnection = false;
    /**
     * Counts consecutive non-JSON direct replies; initSecond gives up after the sixth.
     */
    private int emptyDataCount = 0;
    /**
     * Set when the Wi-Fi settings screen is opened on API 29 and above, where apps cannot switch
     * Wi-Fi on themselves; onResume then continues direct mode.
     */
    private boolean turnOnWiFi = false;
    /**
     * Whether location services are known to be on; initialDirectMode asks for them until this
     * becomes true.
     */
    private boolean isGPS = false;
    public boolean isEnergy = false;
    /**
     * Time of the last OTA progress message; the OTA watchdog treats 70 seconds without an update
     * as failure.
     */
    private long lastOTAUpdatedTime;
    private TimerTask otaTimerTask;
    /**
     * Runs the OTA watchdog every 10 seconds; updatedOTA cancels it when a final result arrives.
     */
    private final Timer otaUpdateCheckerTimer = new Timer();
    /**
     * Trend date strings filled by setDayMonthAndYearForTrends; sConvertedDate holds the holiday
     * start time that saveStartTimeAndEndTime parsed and converted.
     */
    private String getCurrentDate, getYearDate, getMonthDate, sConvertedDate;
    /**
     * Created after a successful OTA to rebuild the MQTT helper; onDestroyView cancels it.
     */
    private Timer publishTimer;
    /**
     * The cancelStatus of the last mode dialog, replayed when onResume continues direct mode after
     * the user returns from the Wi-Fi screens.
     */
    private boolean irisModeSelection;
    /**
     * Tints the selected tab's icon in the primary colour, turns unselected icons white, and moves
     * the pager to the tapped tab.
     */
    final TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getIcon() != null) {
                tab.getIcon().setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
            bindingPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (tab.getIcon() != null) {
                // API 29 and above use BlendModeColorFilter, and older versions use the PorterDuff
                // overload; both apply SRC_IN with white.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tab.getIcon().setColorFilter(new BlendModeColorFilter(Color.WHITE, BlendMode.SRC_IN));
                } else {
                    tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
    public Date currentTime = null;
    private ScanResult scanResult;
    /**
     * Stay null until the trends tab first receives data; while all three are null the graphs are
     * drawn once, and after that each update only clears the previous data.
     */
    private String previousVg251 = null, previousVg197 = null, previousVg269 = null;
    /**
     * Counts consecutive errors from initiateStart; the sixth error shows the connection alert.
     */
    private int shutdownCount = 0;
    /**
     * Device code and the two keys copied from the product in setUpIris; every command and MQTT
     * payload is encrypted with key1 and key2, and empty keys stop startMqttService from creating
     * a helper.
     */
    private String deviceCode = "", key1 = "", key2 = "";
    private List<ScanResult> scanResults = null;
    private boolean connected = false;
    /**
     * True from startScan until the scan broadcast arrives; the 15-second watchdog shows its alert
     * only while this is still true.
     */
    private boolean scanningWifi = false;
    private int status;
    /**
     * Registered for SCAN_RESULTS_AVAILABLE_ACTION by registerAndStartScanning; each broadcast
     * stores the latest results and hands them to getScanResultsInFrequent.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts can arrive after the fragment has been detached; the guard prevents
            // reading the Wi-Fi state or showing dialogs without an activity.
            if (isAdded()) {
                scanningWifi = false;
                scanResults = wifiManager.getScanResults();
                getScanResultsInFrequent();
            }


        }
    };
    /**
     * Stores the title under the TITLE key in the arguments bundle, so the value survives fragment
     * re-creation.
     */
    public static IrisHomeFragment newInstance(String title) {

        IrisHomeFragment fragment = new IrisHomeFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tab pages the system restores build their views before onActivityCreated, so the
        // product they read is loaded here first.
        initSharedPreference();
        // initSnNoAndVerano reads the stored serial number and looks up the product through
        // mVeranoActions, so it runs after the two init calls above.
        initActions();
        initSnNoAndVerano();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for REQUEST_GPS continues into direct mode. Any other result leaves
        // the flow where it stopped.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQUEST_GPS) {
            // Marking GPS as on makes initialDirectMode skip the location prompt and go straight
            // into the Wi-Fi access point flow.
            isGPS = true;
            initialDirectMode(false, 4);

        }

    }

    /**
     * Builds the screen in a fixed order. Views are bound before the tab icons are set up, because
     * mTabLayout is assigned in initializeViews. The product and keys are loaded in setUpIris
     * before any connection starts. The Wi-Fi and connectivity managers are fetched before mode
     * selection, because reloadConnection reads the current SSID through wifiManager.
     */
    @Override

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isAdded()) {
            initSharedPreference();
            initHelpers();
            initActions();
            initSnNoAndVerano();
            initTextToSpeech();
            initializeViews(getView());
            setupTabIconsAndListeners();
            initProduct();
            setUpIris();
            initAlarmHandler();
            wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // A Pebble with no stored MAC address cannot continue; the user is told to reset and
            // is sent to the settings menu instead of the connection flow.
            if (isPebble() && TextUtils.isEmpty(verano.getMacAddress())) {
                mAlertHelper.showAlert(getString(R.string.error_ups_reset), getActivity().getString(R.string.ok), (di, i) -> {
                    di.dismiss();
                    ((MainActivity) requireActivity()).setSelectedMenu(R.id.nav_verano_settings, true);
                }, false);
            } else {
                showIrisModeSelection(false);
            }
        }

    }

    /**
     * The serial number defaults to "" when none is stored. modelType is derived from the model
     * name and later decides isPebble, isIris and the MQTT publish topic.
     */
    private void initSnNoAndVerano() {
        snNo = getSharedPreferences().getString("selectedProductSN", "");
        verano = mVeranoActions.getVerano(snNo);
        name = verano.getName();
        modelName = verano.getModelName();
        modelType = Util.getHeaterModelType(modelName);
    }

    /**
     * With location on, this goes straight to the access point flow. Otherwise it asks GpsUtils to
     * enable location and then re-enters itself with the result that the callback recorded.
     */
    private void initialDirectMode(boolean cancelStatus, int from) {
        if (isGPS) {
            showLoadingProgress(getString(R.string.info_wait), false);
            gpsEnabledDirectMode(cancelStatus);
        } else {
            showLoadingProgress(getString(R.string.info_wait), false);
            GpsUtils gpsUtils = new GpsUtils(requireActivity());
            gpsUtils.turnGPSOn(isGPSEnable -> {
                isGPS = isGPSEnable;
                initialDirectMode(cancelStatus, 0);

            });
        }
    }

    /**
     * Cancels pending HTTP requests and queued polls first, so that an earlier cloud or direct
     * loop cannot keep writing into the shared state while direct mode restarts.
     */
    private void gpsEnabledDirectMode(boolean cancelStatus) {
        cancelRequests();
        removeHandler();
        reloadWifiMode(cancelStatus);
    }

    private void turnOnGps() {
        GpsUtils gpsUtils = new GpsUtils(requireActivity());
        gpsUtils.turnGPSOn(isGPSEnable -> {
            isGPS = isGPSEnable;
        });
    }

    /**
     * The cloud path starts here: the geofencing request's response leads on to startMqttService.
     */
    private void loadTrendsInitially() {
        getGeoFencingStatus();
    }

    /**
     * Leaving is the only option offered; dismissing the alert runs the full teardown in
     * moveToPdtListing.
     */
    private void showNoNetworkConnection() {
        hideDataLoadingProgress();
        mAlertHelper.showAlert("", getString(R.string.error_network), getString(R.string.ok), (di, i) -> {
            di.dismiss();
            moveToPdtListing();
        }, false);

    }

    /**
     * Posts the user id, with Access-Token and Device-Token headers and the refresh token passed
     * to the request helper. A status of 1 means geofencing is on, and for a Pebble it is then
     * switched off on both the phone and the server. The response is then forwarded to the status
     * tab and MQTT is started.
     */
    private void getGeoFencingStatus() {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> httpHeaders = Util.getSimpleJsonRequestHeader();
            httpHeaders.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            httpHeaders.put("Device-Token", verano.getDeviceToken());
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-cloud.example/mobileapps/verano/index.php?getRadiusSettings", mUserPreferenceActions.getKeyValue("refresh_token"), httpHeaders, jsonBody, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.has("status")) {
                            geoFencingStatus = response.getInt("status") == 1;
                            if (geoFencingStatus) {
                                if (isPebble()) {
                                    String latitude = response.getString("latitude");
                                    String longitude = response.getString("longitude");
                                    String radius="";
                                    // A missing or empty radius falls back to "100", so the
                                    // disable request always sends a radius value.
                                    if (response.has("radius") && !response.getString("radius").equals(""))
                                        radius = response.getString("radius");
                                    else
                                        radius = "100";
                                    disableGeofence(radius, latitude, longitude);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // These calls sit outside the try block, so MQTT still starts when a field
                    // such as latitude is missing and parsing throws.
                    getRadius(response);
                    // The first two arguments are the trend date strings that setUpIris prepared,
                    // and "M" is passed as the period type.
                    getTrendsDataBasedOnYearAndMonth(getYearDate, getCurrentDate, "M");

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded()) {
                        hideDataLoadingProgress();
                        // On failure no MQTT session is started; handleError, from the base class,
                        // deals with the Volley error.
                        handleError(error);

                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disableGeofence(String radius, String latitude, String longitude) {
        // The local geofence is removed before the server is told, so the phone stops reacting
        // even if the server request fails.
        removeGeofenceClient();
        disableGeofenceApi(radius, latitude, longitude);

    }

    /**
     * Rebuilds the geofence helper with this product's identity to obtain its PendingIntent. Only
     * when that intent exists is the stored GEO_FENCE_STATUS cleared, with a synchronous commit,
     * and the geofences removed.
     */
    private void removeGeofenceClient() {
        GeoFenceHelper geoFencingHelper = new GeoFenceHelper(getActivity(), verano.getSerialNumber(), mUserPreferenceActions.getKeyValue("email"), mUserPreferenceActions.getKeyValue("access_token"), verano.getDeviceToken(), verano.getKey1(), verano.getKey2());
        PendingIntent pendingIntent = geoFencingHelper.getPendingIntent(Constants.ProductName.WaterHeater);
        GeofencingClient geofencingClient = LocationServices.getGeofencingClient(getActivity());
        if (pendingIntent != null) {
            getSharedPreferencesEditor().putBoolean("GEO_FENCE_STATUS", false).commit();
            geofencingClient.removeGeofences(pendingIntent);

        }
    }

    /**
     * Sends the same radius and coordinates back with status "0" to switch geofencing off on the
     * server. Both the response and any error are ignored.
     */
    private void disableGeofenceApi(String radius, String latitude, String longitude) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("radius", radius);
            jsonBody.put("latitude", latitude);
            jsonBody.put("longitude", longitude);
            jsonBody.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            jsonBody.put("status", "0");
            Map<String, String> httpHeaders = Util.getSimpleJsonRequestHeader();
            httpHeaders.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            httpHeaders.put("Device-Token", verano.getDeviceToken());
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://heater-cloud.example/mobileapps/verano/index.php?submitRadiusSettings", mUserPreferenceActions.getKeyValue("refresh_token"), httpHeaders, jsonBody, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the status tab consumes the geofencing response; on other tabs it is dropped.
     */
    private void getRadius(JSONObject jsonObject) {
        if (isAdded() && getSelFrag() instanceof IrisStatusFragment) {
            ((IrisStatusFragment) getSelFrag()).fencingStatus(jsonObject);
        }
    }

    /**
     * Continues the cloud start-up chain through initiateDestroyAndStart and startInFiveSeconds
     * into startMqttService. Each step returns early if the fragment has been detached.
     */
    private void getTrendsDataBasedOnYearAndMonth(String getYearDate, String getCurrentDate, String dayMonthType) {
        initiateDestroyAndStart();
    }


    private void initiateDestroyAndStart() {
        if (isAdded()) {

            startInFiveSeconds();

        }

    }

    /**
     * Despite its name, this starts MQTT at once; no delay is applied here.
     */
    private void startInFiveSeconds() {
        if (isAdded()) {
            startMqttService();
        }
    }


    /**
     * Calls the hidden getMobileDataEnabled method through reflection on the ConnectivityManager's
     * runtime class. Reflection failures are thrown to the callers, whose try blocks log them. It
     * also replaces the connectivityManager field.
     */
    private boolean isMobileDataEnabled() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        connectivityManager = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        Class clazz = null;
        Method method = null;
        clazz = Class.forName(connectivityManager.getClass().getName());
        method = clazz.getDeclaredMethod("getMobileDataEnabled");
        method.setAccessible(true);
        return (boolean) method.invoke(connectivityManager);
    }

    /**
     * Shows the current SSID and asks the user to leave the heater's access point through the
     * system Wi-Fi picker. toSettings makes onResume check the network again when the user
     * returns, and Cancel leaves the screen.
     */
    private void connectToOlderNetwork() {
        mAlertHelper.showAlert("", getString(R.string.disconnect_step_1) + " " + getSSIDName() + " " + getString(R.string.disconnect_step_2), getString(R.string.ok), getString(R.string.cancel), (di, i) -> {
            if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing())
                mAlertHelper.getAlertDialog().dismiss();
            // Retry counters start again from zero for the connection attempt that follows the
            // return from settings.
            shutdownCount = 0;
            wifiRetryCount = 0;
            startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
            toSettings = true;
        }, (di, i) -> moveToPdtListing(), false);
    }


    /**
     * Sets up the product before any link starts: it sets the toolbar title, stores the nickname
     * and model id, resolves the access point name, and copies the device code and keys used for
     * encryption.
     */
    private void setUpIris() {
        setDayMonthAndYearForTrends();
        mDatabaseHelper = new DatabaseHelper(getActivity());

        ((MainActivity) (requireActivity())).getToolbarTitleView().setText(verano.getSSID());
        getSharedPreferencesEditor().putString("iris_nickname", verano.getSSID());
        getSharedPreferencesEditor().putString("iris_model_id", verano.getModelId());
        // The product's AP name wins unless it is null or the literal text "null". Then the saved
        // preference_ap_name is used if not empty, and otherwise the product's value is kept as it
        // is. For example, a product value of "null" with a saved name of X gives X.
        if (verano.getApName() != null && !verano.getApName().equals("null")) {
            apName = verano.getApName();
        } else if (!mSharedPreferences.getString("preference_ap_name", "").equals("")) {
            apName = mSharedPreferences.getString("preference_ap_name", "");
        } else {
            apName = verano.getApName();
        }

        deviceCode = verano.getDeviceCode();
        // Both keys are copied only together; if either is null they stay "", which keeps
        // startMqttService from creating a helper and sends initSecond to its fallback branch.
        if (verano.getKey1() != null && verano.getKey2() != null) {
            key1 = verano.getKey1();
            key2 = verano.getKey2();
        }
        deviceCodeAndKeysForGeoFencing();
        // Quotes are removed so apName can be compared directly with getSSIDName, which strips
        // them as well.
        if (apName != null && !apName.equals("null") && apName.contains("\"")) {
            apName = apName.replaceAll("\"", "");

        }

    }

    /**
     * Each value is committed synchronously under its GEO_* key as soon as setUpIris has resolved
     * the device code and keys.
     */
    private void deviceCodeAndKeysForGeoFencing() {
        getSharedPreferencesEditor().putString("GEO_DEVICE_CODE", deviceCode).commit();
        getSharedPreferencesEditor().putString("GEO_KEY_1", key1).commit();
        getSharedPreferencesEditor().putString("GEO_KEY_2", key2).commit();

    }

    /**
     * Today's date, the date one year back and the date one month back, all in the trends format.
     */
    private void setDayMonthAndYearForTrends() {
        getCurrentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_TRENDS);
        getYearDate = DateConversion.getOneYearBackDate(DateConversion.FORMAT_TRENDS);
        getMonthDate = DateConversion.getOneMonthBackDate(DateConversion.FORMAT_TRENDS);
    }

    /**
     * Despite its name, this checks that Wi-Fi is on and then checks the connected SSID. When
     * Wi-Fi is off it asks the user to enable it, and it does nothing when the fragment is
     * detached or hidden.
     */
    private void getApName() {
        showLoadingProgress(getString(R.string.info_wait), false);
        wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (isAdded() && isVisible()) {
            if (wifiManager.isWifiEnabled() == false) {
                hideDataLoadingProgress();
                enableWifi();
                return;
            }
        } else {
            return;
        }

        getConnectedSSID();


    }

    private void enableWifi() {
        mAlertHelper.showAlert(null, getString(R.string.plz_enable_wifi_cf2), getString(R.string.ok), getString(R.string.cancel), (di, i) -> {
            // Apps targeting API 29 and above cannot switch Wi-Fi on themselves, so the settings
            // screen is opened. Below that, Wi-Fi is switched on directly and the connection is
            // checked two seconds later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
            } else {
                wifiManager.setWifiEnabled(true);
                showLoadingProgress(getString(R.string.info_wait), false);
                new Handler().postDelayed(() -> {
                    if (isAdded()) {

                        forceWiFiConnection();
                    }


                }, 2000);
            }
        }, (di, i) -> {
            if (isAdded()) {
                moveToPdtListing();
            }
        }, false);
    }

    /**
     * Sends "VG008:" followed by the current date in the VG008 format, encrypted with both keys. A
     * reply switches the icon to direct mode and starts the first read in initiateStart. An error
     * retries at once, and the sixteenth consecutive error shows the alert.
     */
    private void sendVG008() {
        // The access point has been reached by now, so the scan receiver is no longer needed.
        removeConnectionReceivers();
        isApConnected = true;
        String sVG008 = ("VG008:" + DateConversion.getCurrentDate(DateConversion.FORMAT_VG008)).trim();
        // Base64.DEFAULT wraps long output and ends the encoded text with a newline.
        String encryptedData = Base64.encodeToString(Crypto.encrypt(verano.getKey1(), verano.getKey2(), sVG008.getBytes()), Base64.DEFAULT);
        new TransferData().sendStart(encryptedData, getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String data) {
                waitingCount = 0;
                if (isAdded()) {
                    connectionMode.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_direct));
                    initiateStart(3);
                }

            }

            @Override
            public void onErrorResponse(String error) {
                waitingCount++;
                if (waitingCount > 15) {
                    if (isAdded()) {

                        hideDataLoadingProgress();
                        mAlertHelper.showAlert(error, getString(R.string.ok), (di, i) -> requireActivity().onBackPressed(), false);
                    }
                    return;
                }
                if (isAdded()) {

                    sendVG008();
                }
            }
        });

    }

    /**
     * Looks through the latest scan for an SSID equal to apName. The first match stops the loop,
     * records the result and unregisters the receiver, and connectToWiFi then joins it. With no
     * match, it rescans, or reuses the current connection when a heater network was selected
     * earlier.
     */
    private void getScanResultsInFrequent() {
        if (scanResults != null) {

            for (int i = 0; i < scanResults.size(); i++) {
                String ssid = scanResults.get(i).SSID;
                // Every non-matching entry resets connected, so connected stays true only when the
                // loop breaks on a match.
                if (!ssid.equals(apName)) {
                    connected = false;
                } else {
                    wifiRetryCount = 0;
                    selectedSSID = ssid;
                    isApConnected = true;
                    connected = true;
                    scanResult = scanResults.get(i);
                    removeConnectionReceivers();
                    break;
                }

            }
            if (!connected) {
                // An empty selectedSSID means the access point has not appeared in any scan this
                // session, so another scan round is started.
                if (selectedSSID.equals("")) {

                    wifiRetryCount++;
                    // The counter is checked after incrementing, so the 51st empty round shows the
                    // unavailable alert instead of scanning again.
                    if (wifiRetryCount > 50) {
                        hideDataLoadingProgress();
                        if (isAdded()) {
                            mAlertHelper.showAlert(getString(R.string.ap_name_unavailable), getString(R.string.ok), ((dialog, which) -> requireActivity().onBackPressed()), false);
                        }
                        return;
                    } else {

                        registerAndStartScanning();
                    }
                    return;
                } else if (selectedSSID.contains("VG_EWH_WF_2")) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    currentSSID = info.getSSID();
                    if (info.getSSID().contains("VG_EWH_WF_2")) {
                        waitingCount = 0;
                        wifiRetryCount = 0;
                        new Handler().postDelayed(() -> {
                            if (isAdded()) {
                                forceWiFiConnection();
                            }

                        }, 3000);
                    }
                }
                return;


            }
            wifiRetryCount = 0;


            connectToWiFi(scanResult);

        }
    }

    /**
     * On API 29 and above turnOnWiFi is set before opening settings, so onResume continues direct
     * mode. Below that, Wi-Fi is switched on and scanning starts two seconds later.
     */
    private void requestUserToTurnOnWifi() {
        mAlertHelper.showAlert("", getString(R.string.plz_enable_wifi_cf2)
                , getString(R.string.ok), getString(R.string.cancel), (di, i) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        turnOnWiFi = true;
                        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);

                    } else {
                        wifiManager.setWifiEnabled(true);
                        new Handler().postDelayed(() -> {

                            registerAndStartScanning();


                        }, 2000);

                    }

                }, (di, i) -> {
                    di.dismiss();
                    moveToPdtListing();
                }, false);
    }

    /**
     * Performs the first direct read after VG008. A JSON reply is parsed and stored, alarms and
     * the welcome speech are handled, the visible tab is refreshed, and polling is handed to
     * initSecond. An empty reply retries at once, other text shows the reconfigure alert, and
     * after five retried errors the sixth shows the connection alert.
     */
    private void initiateStart(int from) {
        String sVG = "once_read";
        String encryptedData = Base64.encodeToString(Crypto.encrypt(verano.getKey1(), verano.getKey2(), sVG.getBytes()), Base64.DEFAULT);
        new TransferData().sendStart(encryptedData, getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String data) {
                waitingCount = 0;
                shutdownCount = 0;
                // The reply is Base64 text holding an encrypted payload; it is decoded and
                // decrypted with the same two keys used for the request.
                String decryptedData = Crypto.decrypt(verano.getKey1(), verano.getKey2(), org.apache.commons.codec.binary.Base64.decodeBase64(data.getBytes()));
                if (decryptedData != null && !decryptedData.isEmpty() && decryptedData.startsWith("{")) {
                    gson = new Gson();
                    subscriberResponse = gson.fromJson(decryptedData, SubscriberResponse.class);

                    // The parsed object is serialised again so that "subscriber_data" holds
                    // normalised JSON for other screens to read.
                    subscriberData = gson.toJson(subscriberResponse);
                    getSharedPreferencesEditor().putString("subscriber_data", subscriberData).commit();
                    getModel();
                    shutdownCount = 0;
                    emptyDataCount = 0;
                    // An empty vg264 means no alarm field, so the alarm logic is skipped and the
                    // warning card is left as it is.
                    if (!subscriberResponse.getVG029().getVg264().isEmpty()) {
                        handleErrorCode(subscriberResponse.getVG029().getVg264());
                    }
                    initVoiceMsg();
                    if (getSelFrag() instanceof IrisStatusFragment) {
                        ((IrisStatusFragment) getSelFrag()).handleStatus();
                    }
                    if (getSelFrag() instanceof IrisSettingsFragment) {
                        ((IrisSettingsFragment) getSelFrag()).handleSettings();
                    }
                    if (getSelFrag() instanceof IrisTrendsFragment) {
                        // The graphs are drawn only for the first data set; on later updates only
                        // the previous data is cleared.
                        if (previousVg251 == null && previousVg197 == null && previousVg269 == null) {
                            ((IrisTrendsFragment) getSelFrag()).handleGraphs();
                        }
                        ((IrisTrendsFragment) getSelFrag()).clearPreviousData();
                        previousVg251 = subscriberResponse.getVG029().getVG251();
                        previousVg197 = subscriberResponse.getVG029().getvG197();
                        previousVg269 = subscriberResponse.getVG029().getvG269();
                    }
                    if (isAdded()) {

                        initSecond();
                    }

                } else {
                    // An empty reply is treated as not ready yet: the read is repeated immediately
                    // with the spinner showing, and no retry limit applies.
                    if (data.isEmpty()) {
                        //No data case
                        if (isAdded()) {
                            emptyDataCount = 0;
                            showLoadingProgress(getString(R.string.info_wait), false);
                            initiateStart(1);
                        }
                    } else {
                        if (isAdded()) {
                            hideDataLoadingProgress();
                            removeHandler();
                            mAlertHelper.showAlert(getString(R.string.plz_reconfigure), getString(R.string.ok), (di, i) -> requireActivity().onBackPressed(), false);
                        }
                    }


                }

            }

            @Override
            public void onErrorResponse(String error) {
                shutdownCount++;
                if (isAdded()) {
                    if (shutdownCount > 5) {
                        hideDataLoadingProgress();
                        mAlertHelper.showAlert(getString(R.string.error_connection), getString(R.string.ok), (di, i) -> requireActivity().onBackPressed(), false);

                    } else {
                        initiateStart(2);
                    }
                }
            }
        });
    }

    /**
     * The welcome summary is spoken only once per fragment, on the first successful read from
     * either link.
     */
    private void initVoiceMsg() {
        if (!voiceAlarmStatus) {

            initVoice();
            voiceAlarmStatus = true;
        }
    }

    /**
     * Builds one spoken sentence from subscriberResponse: the active alarm, then on/off state,
     * temperature, energy limit, child lock, geofencing and holiday mode. Each part comes from a
     * fixed position in a VG029 field. With no data only the greeting is spoken.
     */
    private void initVoice() {
        String speakMsg = "Welcome,   ";
        if (subscriberResponse != null && subscriberResponse.getVG029() != null) {
            // The alarm index from getAlarmDataCode selects the phrase; -1 and any value outside 0
            // to 9 add nothing.
            switch (getAlarmDataCode(subscriberResponse.getVG029().getVg264())) {
                case 0:
                    speakMsg = speakMsg + (isPebble() ? " Pebble" : " Iris") + " Energy/Time Limit expired";
                    break;
                case 1:
                    speakMsg = speakMsg + " E7 Heating system fail";
                    break;
                case 2:
                    speakMsg = speakMsg + " E6 Relay weld";
                    break;
                case 3:
                    speakMsg = speakMsg + " E5 Dry Heat";
                    break;
                case 4:
                    speakMsg = speakMsg + " E4 Overheating";
                    break;
                case 5:
                    speakMsg = speakMsg + " E3 RTC Error";
                    break;
                case 6:
                    speakMsg = speakMsg + " E2 Sensor short";
                    break;
                case 7:
                    speakMsg = speakMsg + " E1 Sensor open";
                    break;
                case 8:
                    speakMsg = speakMsg + " Mains High Voltage";
                    break;
                case 9:
                    speakMsg = speakMsg + " Mains Low Voltage";
                    break;
            }

            //vg007
            if (subscriberResponse.getVG029().getvG007().charAt(5) == '1') {

                // With alarm index 1 to 8 the on/off phrase is left out; for index 0, 9 and -1 it
                // is still spoken.
                if (getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 1 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 2 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 3 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 4 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 5 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 6 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 7 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 8) {

                } else {
                    speakMsg = speakMsg + " , Your heater is on, ";

                }
            } else if (subscriberResponse.getVG029().getvG007().charAt(5) == '0') {
                if (getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 1 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 2 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 3 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 4 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 5 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 6 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 7 || getAlarmDataCode(subscriberResponse.getVG029().getVg264()) == 8) {

                } else {
                    speakMsg = speakMsg + " , Your heater is off, ";

                }
            }

            //current temperature
            String tenthDigit = subscriberResponse.getVG029().getvG007().substring(0, 2);
            if (!tenthDigit.contains("H")) {
                if (tenthDigit.contains("-L")) {
                    speakMsg = speakMsg + " , Current temperature is, less than -9 degree celcius, ";
                } else {
                    speakMsg = speakMsg + " , Current temperature is, " + Integer.parseInt(tenthDigit) + " degree celcius, ";
                }
            }

            // Character 6 of vg192 is parsed as a single digit; 2 or 6 means the energy limit is
            // on, so for a digit of 6 "enabled" is spoken.
            int energyDigit = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getVg192(), 6));
            boolean energyLimit = energyDigit == 2 || energyDigit == 6;


            if (energyLimit) {
                speakMsg = speakMsg + " , Energy limit is enabled, ";
            } else {
                speakMsg = speakMsg + " , Energy limit is disabled, ";

            }

            if (subscriberResponse.getVG029().getVg278().equals("1")) {
                speakMsg = speakMsg + " , Child lock is enabled, ";

            } else {
                speakMsg = speakMsg + " , Child lock is disabled, ";

            }
            // The geofencing line is spoken only for Iris models in Wi-Fi mode, using the status
            // that the geofencing request stored.
            if (!isPebble()) {
                if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                    if (geoFencingStatus) {
                        speakMsg = speakMsg + ", Geofencing is enabled, ";
                    } else {
                        speakMsg = speakMsg + ", Geofencing is disabled, ";
                    }
                }
            }
            String sCurrentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
            // A leading '1' in vG273 marks holiday mode as set, but it is announced only when the
            // parsed start date equals today's date.
            if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
                String sHolidaydata = subscriberResponse.getVG029().getvG273();
                saveStartTimeAndEndTime(sHolidaydata);
                if (DateConversion.isEqualDate(sConvertedDate, sCurrentDate, DateConversion.FORMAT_DATE)) {
                    speakMsg = speakMsg + " , Holiday mode is enabled, ";
                }

            } else {
                speakMsg = speakMsg + " , Holiday mode is disabled, ";

            }

        }
        speakText(speakMsg);
    }

    /**
     * Reads characters 1 to 14 of the holiday field as year (4), month, day, hour, minute and
     * second, with two digits each after the year. It joins them as "yyyy/MM/dd HH:mm:ss" and
     * stores the result converted to the date format in sConvertedDate. Only the start time is
     * parsed.
     */
    private void saveStartTimeAndEndTime(String sdata) {
        String date = sdata.substring(1, 5).concat("/")
                .concat(sdata.substring(5, 7) + "/")
                .concat(sdata.substring(7, 9) + " ")
                .concat(sdata.substring(9, 11) + ":")
                .concat(sdata.substring(11, 13) + ":")
                .concat(sdata.substring(13, 15));
        sConvertedDate = DateConversion.getConvertedTime(date, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_DATE);
    }


    /**
     * Runs the direct polling loop. Each cycle sends an encrypted "once_read", applies a JSON
     * reply to the tabs and schedules the next read two seconds later. Polling continues while the
     * fragment is attached, isApConnected holds and IS_WRITE is false. Without keys, it copies
     * them from the product or, failing that, shuts the screen down.
     */
    public void initSecond() {
        if (key1 != null && key2 != null && !key1.isEmpty() && !key2.isEmpty()) {
            String sVG = "once_read";
            String encryptedData = Base64.encodeToString(Crypto.encrypt(key1, key2, sVG.getBytes()), Base64.DEFAULT);

            new TransferData().sendStart(encryptedData, getActivity(), new TransferData.OnResponseListener() {
                @Override
                public void onSuccessResponse(String data) {

                    // An empty reply skips decryption and goes to the else branch, which retries
                    // immediately.
                    if (!data.equals("") && !data.isEmpty()) {
                        String decryptedData = Crypto.decrypt(key1, key2, org.apache.commons.codec.binary.Base64.decodeBase64(data.getBytes()));

                        if (!decryptedData.isEmpty() && !decryptedData.equals("") && decryptedData.startsWith("{")) {
                            if (isAdded()) {
                                connectionMode.setImageDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_direct));
                            }

                            waitingCount = 0;
                            gson = new Gson();
                            subscriberResponse = gson.fromJson(decryptedData, SubscriberResponse.class);
                            subscriberData = gson.toJson(subscriberResponse);
                            getSharedPreferencesEditor().putString("subscriber_data", subscriberData).commit();
                            getModel();
                            emptyDataCount = 0;
                            if (!subscriberResponse.getVG029().getVg264().isEmpty()) {
                                handleErrorCode(subscriberResponse.getVG029().getVg264());
                            }

                            // Direct mode refreshes the tabs here, and no spoken summary is
                            // produced on these later reads.
                            updateDirectModeData();
                            dataUpdated = true;
                            if (isAdded()) {
                                if (!IS_WRITE) {
                                    // The repeat is posted on handlerDirect, so removeHandler or a
                                    // command write stops the loop without touching other
                                    // handlers.
                                    handlerDirect.postDelayed(() -> {
                                        if (getContext() != null && isAdded()) {
                                            if (isApConnected) {
                                                initSecond();
                                            }
                                        }
                                    }, 2000);
                                }
                            }

                        } else {
                            // Clears any queued read before retrying directly, so two loops do not
                            // run at the same time.
                            removeHandler();
                            if (isAdded() && isApConnected) {
                                emptyDataCount = emptyDataCount + 1;
                                // The sixth consecutive non-JSON reply ends the loop with the
                                // reconfigure alert; the first five retry immediately.
                                if (emptyDataCount > 5) {
                                    removeHandler();
                                    hideDataLoadingProgress();
                                    mAlertHelper.showAlert(getString(R.string.plz_reconfigure), getString(R.string.ok), (di, i) -> requireActivity().onBackPressed(), false);
                                } else {
                                    initSecond();
                                }
                            }


                        }

                    } else {
                        // Empty replies reset the non-JSON counter and retry at once with no
                        // delay.
                        emptyDataCount = 0;
                        if (isAdded()) {
                            initSecond();
                        }

                    }


                }

                @Override
                public void onErrorResponse(String error) {
                    if (isAdded()) {
                        removeHandler();
                        waitingCount++;
                        // Errors are retried, two seconds apart, only while the BLE flag is set,
                        // and the sixth consecutive error shows the alert. In other modes the loop
                        // stops here.
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            if (waitingCount > 5) {
                                mAlertHelper.showAlert(error, getString(R.string.ok), (di, i) -> requireActivity().onBackPressed(), false);
                            } else {
                                handlerDirect.postDelayed(() -> {
                                    if (getContext() != null && isAdded()) {
                                        if (isApConnected) {
                                            initSecond();
                                        }
                                    }
                                }, 2000);
                            }
                        }
                    }
                }
            });

            return;
        }
        // When the keys were empty, they are copied from the product here, but no new read is
        // started in this call.
        if (verano.getKey1() != null && verano.getKey2() != null) {
            key1 = verano.getKey1();
            key2 = verano.getKey2();
        } else {
            if (isAdded()) {
                hideDataLoadingProgress();
                shutdownIris();
            }


        }

    }

    /**
     * Refreshes whichever tab is visible after a direct read. Unlike the MQTT path, the trends
     * graphs are redrawn on every poll, and then the spinner is hidden.
     */
    private void updateDirectModeData() {
        if (getSelFrag() instanceof IrisStatusFragment && isAdded()) {
            ((IrisStatusFragment) getSelFrag()).handleStatus();
        }
        if (getSelFrag() instanceof IrisSettingsFragment && isAdded()) {
            ((IrisSettingsFragment) getSelFrag()).handleSettings();
        }
        if (getSelFrag() instanceof IrisTrendsFragment && isAdded()) {
            ((IrisTrendsFragment) getSelFrag()).handleGraphs();
            ((IrisTrendsFragment) getSelFrag()).clearPreviousData();
        }
        hideDataLoadingProgress();
    }

    /**
     * On API 29 and above the access point is requested through the connectivity API two seconds
     * later. Below that, a saved configuration is enabled now and the result is checked three
     * seconds later by forceWiFiConnection.
     */
    private void connectToWiFi(ScanResult scanResult) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new Handler().postDelayed(() -> {
                if (isAdded()) {
                    connectTo29(scanResult.SSID);

                }
            }, 2000);
        } else {
            forLowerVersions(scanResult);
            new Handler().postDelayed(() -> {
                if (isAdded()) {
                    forceWiFiConnection();
                }
            }, 3000);


        }


    }

    /**
     * Requests a Wi-Fi network for this SSID, with the WPA2 passphrase set in code, and with the
     * internet capability removed. This lets the system accept an access point that has no
     * internet access. Any earlier request is released first, so only one callback is registered
     * at a time.
     */
    private void connectTo29(String SSID) {
        final NetworkSpecifier specifier;
        specifier = new WifiNetworkSpecifier.Builder().setSsid(SSID).setWpa2Passphrase("12345678").build();
        final NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(specifier).build();
        connectivityManager = (ConnectivityManager) requireActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            releaseApNetworkRequest();
            connectivityManager.requestNetwork(request, apNetworkCallback = new ConnectivityManager.NetworkCallback() {

                @Override
                public void onAvailable(final Network network) {
                    super.onAvailable(network);
                    waitingCount = 0;
                    removeConnectionReceivers();
                    if (isAdded()) {
                        requireActivity().runOnUiThread(() -> {
                            // Binding the process routes all of this app's sockets, including the
                            // direct transfer commands, over the access point; the disconnect
                            // methods bind to null to undo it.
                            connectivityManager.bindProcessToNetwork(network);
                            if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing())
                                mAlertHelper.getAlertDialog().dismiss();
                            handleMultipleHeater();
                        });
                    }


                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    waitingCount++;
                    if (isAdded()) {
                        hideDataLoadingProgress();

                        removeConnectionReceivers();
                        // After the request fails, the alert and exit are shown only while the BLE
                        // flag is set.
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            if (isAdded()) {
                                mAlertHelper.showAlert(getString(R.string.error_connection), getString(R.string.ok), (di, i) -> requireActivity().onBackPressed(), false);
                            }

                        }
                    }


                }

                @Override
                public void onLost(final Network network) {
                    super.onLost(network);
                }
            });
        }
    }

    /**
     * Unregisters the pending network request, if any, and forgets the callback, so a second call
     * does nothing.
     */
    private void releaseApNetworkRequest() {
        if (apNetworkCallback != null && connectivityManager != null) {
            Util.unregisterNetworkCallback(connectivityManager, apNetworkCallback);
            apNetworkCallback = null;
        }
    }

    /**
     * Reuses a saved network configuration when its SSID matches and contains the heater prefix,
     * and otherwise adds a new one. enableNetwork with true asks the system to drop other networks
     * and join this one. The caller then checks the result.
     */
    private void forLowerVersions(ScanResult scanResult) {
        connected = true;
        WifiManager wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration conf = getCurrentSSID(scanResult.SSID);
        if (conf == null || !conf.SSID.contains("VG_EWH_WF_2")) {
            conf = createNewConfiguration(scanResult);
        }
        if (conf != null) {
            wifiManager.enableNetwork(conf.networkId, true);
            wifiManager.isWifiEnabled();
        } else {
            hideDataLoadingProgress();
            removeConnectionReceivers();
            if (!toSettingsForManualConnection) {
                showInstructionPop();
            }

        }
    }

    private void nullConfigurationAlert() {
        hideDataLoadingProgress();
        mAlertHelper.showAlert("", getString(R.string.plz_connect_to_ap_name), getString(R.string.ok), (di, i) -> {
            di.dismiss();
            startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
            toSettingsForManualConnection = true;
        }, false);
    }

    /**
     * Saved SSIDs are stored in quotes, so the search looks for the quoted name. It returns the
     * first saved entry that contains it, or null.
     */
    private WifiConfiguration getCurrentSSID(String SSID) {
        WifiManager wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration wi : wifiManager.getConfiguredNetworks()) {
            if (wi.SSID != null) {
                if (wi.SSID.contains("\"" + SSID + "\"")) {
                    return wi;
                }
            }
        }
        return null;
    }

    /**
     * WifiConfiguration expects quoted strings for both the SSID and the pre-shared key.
     * addNetwork stores the configuration and returns its id, which enableNetwork uses afterwards.
     */
    private WifiConfiguration createNewConfiguration(ScanResult scanResult) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + scanResult.SSID + "\"";
        conf.preSharedKey = "\"12345678\"";
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

        WifiManager wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        conf.networkId = wifiManager.addNetwork(conf);
        return conf;
    }

    /**
     * Expects three tabs, which setupWithViewPager created from the adapter in initializeViews.
     * Tab 0 starts in the primary colour and tabs 1 and 2 in white. The shared listener then keeps
     * the tints in step with the selection.
     */
    private void setupTabIconsAndListeners() {
        Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));

        Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));

        Objects.requireNonNull(mTabLayout.getTabAt(2)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_power_trends, null));
        int color = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
        Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(0)).getIcon()).setColorFilter(color, PorterDuff.Mode.SRC_IN);

        // A colour of 0 is fully transparent, which hides the selection indicator line; the
        // selected tab is shown only by its icon tint.
        mTabLayout.setSelectedTabIndicatorColor(0);
        for (int i = 1; i < 3; i++) {
            Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(i)).getIcon()).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
        mTabLayout.changeTabsFont();


    }


    @Nullable

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_iris_home, container, false);
    }

    /**
     * Hides the toolbar's home and refresh buttons. It then picks up the flow the user left for an
     * outside screen: leaving the access point, joining it by hand, or turning on Wi-Fi. Only the
     * first flag that is set is handled, and failing all three, an active Wi-Fi mode reconnects.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) requireActivity()).getToolbar().findViewById(R.id.home).setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbar().findViewById(R.id.refresh).setVisibility(View.GONE);
        if (toSettings) {
            toSettings = false;
            showLoadingProgress(getString(R.string.info_wait), false);
            // If the phone is still on a heater network the user is asked again; otherwise the app
            // switches to Wi-Fi mode and reloads from the cloud.
            if (getSSIDName().contains("VG_EWH_WF_2_C_") || getSSIDName().contains("VG_EWH_WF_2")) {
                connectToOlderNetwork();
            } else {
                PumpPref.getInstance(getActivity()).setPumpInWiFiMode(true);
                PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
                reloadWifiConnection();
            }

        } else if (toSettingsForManualConnection) {
            toSettingsForManualConnection = false;

            cancelRequests();
            removeHandler();
            // If the phone is already on the access point, direct mode resumes. Otherwise it waits
            // three seconds for the connection to settle, checks again, and shows the manual
            // instructions if it still fails.
            if (getSSIDName().contains(apName)) {
                directModeWithoutAutoConnect(irisModeSelection);
            } else {
                if (isAdded()) {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideDataLoadingProgress();
                            if (getSSIDName().contains(apName)) {
                                directModeWithoutAutoConnect(irisModeSelection);
                            } else {
                                showInstructionPop();
                            }
                        }
                    }, 3000);
                }

            }

        } else if (turnOnWiFi) {
            // The compatibility setting defaults to true, and in that case the phone must already
            // be on the access point; when it is false, direct mode scans and joins on its own.
            if (getSharedPreferences().getBoolean("compatibility_status", true)) {
                if (getSSIDName().contains(apName)) {
                    directModeWithoutAutoConnect(irisModeSelection);
                } else {
                    if (isAdded()) {
                        showInstructionPop();
                    }
                }
            } else {
                directModeWithoutAutoConnect(irisModeSelection);

            }
        } else if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            reloadConnection();

        }

    }

    /**
     * When the phone is on the access point and Wi-Fi reports connected or connecting, the scan
     * receiver is dropped and the heater handshake begins. Otherwise it rescans, and the eleventh
     * miss gives up, showing an alert only while the BLE flag is set.
     */
    private void getConnectedSSID() {

        currentSSID = getSSIDName();
        if (currentSSID.contains("\"")) {
            currentSSID = currentSSID.replaceAll("\"", "");

        }
        if (currentSSID.equals(apName)) {
            waitingCount = 0;
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (Objects.requireNonNull(info).isConnectedOrConnecting()) {
                    removeConnectionReceivers();
                    handleMultipleHeater();
                } else {
                    unregisterRegisterAndStartScanning();
                }
            } else {
                unregisterRegisterAndStartScanning();
            }


        } else {
            waitingCount++;
            if (waitingCount > 10) {
                hideDataLoadingProgress();
                removeConnectionReceivers();
                if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                    mAlertHelper.showAlert(getString(R.string.error_connection), getString(R.string.ok), ((dialog, which) -> requireActivity().onBackPressed()), false);
                }
            } else {
                showLoadingProgress(getString(R.string.info_wait), false);
                unregisterRegisterAndStartScanning();
            }
        }
    }

    /**
     * On the access point, queued polls are cleared and two seconds later the SSID is checked
     * again before VG008 is sent. When not on it, heaterCount grows and the 16th miss shows the
     * reconnect alert.
     */
    private void handleMultipleHeater() {
        if (getSSIDName().equals(apName)) {
            removeHandler();
            new Handler().postDelayed(() -> {
                if (isAdded()) {
                    showLoadingProgress(getString(R.string.info_wait), false);
                }
                if (getSSIDName().equals(apName) && wifiManager.isWifiEnabled()) {
                    if (isAdded()) {
                        if (isApConnected) {
                            sendVG008();
                        }

                    }


                } else {
                    if (isAdded()) {
                        // If the second check fails, VG008 is still tried while the BLE flag is
                        // set, until waitingCount passes 10.
                        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                            if (waitingCount > 10) {
                                hideDataLoadingProgress();
                                mAlertHelper.showAlert(getString(R.string.error_connection), getString(R.string.ok), ((dialog, which) -> requireActivity().onBackPressed()), false);
                            } else {
                                sendVG008();
                            }

                        }


                    }


                }
            }, 2000);
        } else {
            heaterCount++;
            if (heaterCount > 15) {
                hideDataLoadingProgress();
                mAlertHelper.showAlert(getString(R.string.info_reconnect_to), getString(R.string.ok), ((dialog, which) -> requireActivity().onBackPressed()), false);

            }
        }
    }

    private void unregisterRegisterAndStartScanning() {
        removeConnectionReceivers();
        registerAndStartScanning();

    }

    /**
     * WifiInfo returns the SSID in quotes, so they are stripped to allow equality checks with
     * apName. The value is also cached in currentSSID, which the disconnect methods read later.
     * Android reports an unknown SSID when location access is unavailable.
     */
    private String getSSIDName() {
        WifiInfo info = wifiManager.getConnectionInfo();
        currentSSID = info.getSSID();
        if (currentSSID.contains("\"")) {
            currentSSID = currentSSID.replaceAll("\"", "");

        }

        return currentSSID;
    }

    /**
     * Last SSID read from WifiInfo, without quotes.
     */
    private String currentSSID = "";
    /**
     * Access point name found by a scan in this session; empty until the first match.
     */
    private String selectedSSID = "";

    /**
     * Construction failures are only logged; mAlarmHandler then stays null and handleErrorCode
     * does not forward alarms.
     */
    private void initAlarmHandler() {
        try {
            mAlarmHandler = new AlarmHandler(getActivity(), this, isPebble());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the status, settings and trends children with a reference to this fragment, which
     * they use to reach shared data. An offscreen limit of 3 keeps all three pages alive, so the
     * instance that getSelFrag returns can always be refreshed.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new TabViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(IrisStatusFragment.newInstance(this), requireActivity().getString(R.string.pump_status_title));
        adapter.addFragment(IrisSettingsFragment.newInstance(this), getActivity().getString(R.string.pump_settings_title));

        adapter.addFragment(IrisTrendsFragment.newInstance(this), getActivity().getString(R.string.pump_trends_title));
        viewPager.setAdapter(adapter);
        bindingPager.setOffscreenPageLimit(3);
        bindingPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Highlights the page the user is heading to once more than half of it is visible.
                // For example, at position 0 with an offset of 0.6, tab 1 is lit, and falling back
                // below 0.5 lights tab 0 again.
                if (positionOffset > 0.5) {
                    int nextSelectedItem = position + 1;
                    if (nextSelectedItem != mNextSelectedScreen) {
                        mNextSelectedScreen = nextSelectedItem;
                        setUpIconAndText(mNextSelectedScreen);
                    }
                } else {
                    if (position != mNextSelectedScreen) {
                        mNextSelectedScreen = position;
                        setUpIconAndText(mNextSelectedScreen);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                setUpIconAndText(position);
                mNextSelectedScreen = position;
                // Page 0 reloads geofencing status, while pages 1 and 2 stop any speech; page 1
                // also reloads geofencing in Wi-Fi mode.
                switch (position) {
                    case 0:
                        invokeGeoStatusFromHome();
                        break;
                    case 1:
                        cancelSpeech();
                        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                            if (getSelFrag() instanceof IrisSettingsFragment) {
                                cancelRequests();
                                removeHandler();
                                // Only owners, not users of a shared product, may query geofencing
                                // settings, and only then are the device code and keys stored for
                                // it.
                                if (isOwner()) {
                                    ((IrisSettingsFragment) getSelFrag())
                                            .getGeoFencingStatus(verano.getDeviceToken(),
                                                    mUserPreferenceActions.getKeyValue("access_token"),
                                                    mUserPreferenceActions.getKeyValue("refresh_token"),
                                                    verano.getSerialNumber(),
                                                    mUserPreferenceActions.getKeyValue("email"),
                                                    verano.getDeviceCode(),
                                                    verano.getKey1(),
                                                    verano.getKey2(),
                                                    getSharedPreferences().getString("access_token", ""),
                                                    mUserPreferenceActions.getKeyValue("user_id"));
                                    getSharedPreferencesEditor().putString("GEO_DEVICE_CODE", verano.getDeviceCode()).commit();
                                    getSharedPreferencesEditor().putString("GEO_KEY_1", verano.getKey1()).commit();
                                    getSharedPreferencesEditor().putString("GEO_KEY_2", verano.getKey2()).commit();
                                }

                            }


                        }
                        break;
                    case 2:
                        cancelSpeech();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    /**
     * Only in Wi-Fi mode with the status tab visible. Pending requests and polls are cancelled
     * before the tab starts its own geofencing query, and the device code and keys are then
     * committed for geofencing.
     */
    private void invokeGeoStatusFromHome() {
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            if (getSelFrag() instanceof IrisStatusFragment) {
                cancelRequests();
                removeHandler();
                ((IrisStatusFragment) getSelFrag())
                        .getGeoFencingStatus(verano.getDeviceToken(),
                                mUserPreferenceActions.getKeyValue("access_token"),
                                mUserPreferenceActions.getKeyValue("refresh_token"),
                                verano.getSerialNumber(),
                                mUserPreferenceActions.getKeyValue("email"),
                                verano.getDeviceCode(),
                                verano.getKey1(),
                                verano.getKey2(),
                                getSharedPreferences().getString("access_token", ""),
                                mUserPreferenceActions.getKeyValue("user_id"));
                getSharedPreferencesEditor().putString("GEO_DEVICE_CODE", verano.getDeviceCode()).commit();
                getSharedPreferencesEditor().putString("GEO_KEY_1", verano.getKey1()).commit();
                getSharedPreferencesEditor().putString("GEO_KEY_2", verano.getKey2()).commit();

            }


        }

    }


    /**
     * Tints the given tab's icon in the primary colour. The other two icons are replaced with
     * freshly created drawables, which drops the tint applied to them earlier.
     */
    private void setUpIconAndText(int position) {
        switch (position) {
            case 0:
                int color = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(0)).getIcon()).setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
                } else {
                    Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(0)).getIcon()).setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
                mTabLayout.setSelectedTabIndicatorColor(0);

                Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));


                Objects.requireNonNull(mTabLayout.getTabAt(2)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_power_trends, null));
                break;
            case 1:
                int color1 = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(1)).getIcon()).setColorFilter(new BlendModeColorFilter(color1, BlendMode.SRC_IN));
                } else {
                    Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(1)).getIcon()).setColorFilter(color1, PorterDuff.Mode.SRC_IN);
                }
                mTabLayout.setSelectedTabIndicatorColor(0);

                Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));

                Objects.requireNonNull(mTabLayout.getTabAt(2)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_power_trends, null));
                break;
            case 2:
                int color2 = ContextCompat.getColor(requireActivity(), R.color.colorPrimary);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(2)).getIcon()).setColorFilter(new BlendModeColorFilter(color2, BlendMode.SRC_IN));
                } else {
                    Objects.requireNonNull(Objects.requireNonNull(mTabLayout.getTabAt(2)).getIcon()).setColorFilter(color2, PorterDuff.Mode.SRC_IN);
                }
                mTabLayout.setSelectedTabIndicatorColor(0);

                Objects.requireNonNull(mTabLayout.getTabAt(0)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_status, null));

                Objects.requireNonNull(mTabLayout.getTabAt(1)).setIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_inverter_tab_smart_settings, null));


                break;
        }

    }

    /**
     * Publishes "stop" on the INV topic and destroys the MQTT helper, if one exists. With i equal
     * to 1, direct mode starts two seconds later; any other value only stops MQTT.
     */
    private void stopService(int i, boolean cancelStatus) {
        if (mqttHelper != null) {
            mqttHelper.publish("stop", "INV");
            mqttHelper.destroy();


        }
        if (i == 1 && isAdded()) {
            new Handler().postDelayed(() -> {
                initialDirectMode(cancelStatus, 1);

            }, 2000);
        }
    }

    private void initializeViews(View view) {
        connectionMode = view.findViewById(R.id.connectionMode);
        // The pager is bound and given its adapter before the tab layout is linked to it, so the
        // tabs take their titles from the adapter.
        bindingPager = view.findViewById(R.id.pager);
        mAlertWarning = view.findViewById(R.id.alertWarning);
        alertWarningDescNew = view.findViewById(R.id.alertWarningDescnew);
        mAlertWarningDesc = view.findViewById(R.id.alertWarningDesc);
        mWarningContainer = view.findViewById(R.id.warningContainer);
        alertWarningDescNew = view.findViewById(R.id.alertWarningDescnew);
        setupViewPager(bindingPager);
        mTabLayout = (com.lorriro.view.TabLayout) view.findViewById(R.id.tabLayout);
        mTabLayout.setupWithViewPager(bindingPager);
        FrameLayout fl = view.findViewById(R.id.fl);
        // An 8 dp margin, in pixels, that the dragged warning card must keep from each edge of the
        // frame.
        final float dpWidth = Util.dpToPixels(requireActivity(), 8);
        // Lets the user drag the warning card around, and snaps it back inside the frame when
        // released.
        mWarningContainer.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stores how far the card's corner is from the touch point; for example, a
                    // card at x 100 touched at raw x 150 gives dx of -50.
                    dx = mWarningContainer.getX() - event.getRawX();
                    dy = mWarningContainer.getY() - event.getRawY();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    mWarningContainer.animate().x(event.getRawX() + dx).y(event.getRawY() + dy).setDuration(0).start();
                    return true;

                case MotionEvent.ACTION_UP:
                    // Touch released: keep the card inside the layout
                    if (mWarningContainer.getX() < dpWidth) {
                        mWarningContainer.animate().x(dpWidth).setDuration(0).start();
                    }
                    // Keeps the right edge inside the margin. For example, a frame 1000 wide with
                    // a card 300 wide and a margin of 20 gives a largest x of 680.
                    if (mWarningContainer.getX() > (fl.getWidth() - (mWarningContainer.getWidth() + dpWidth))) {
                        mWarningContainer.animate().x(fl.getWidth() - (mWarningContainer.getWidth() + dpWidth)).setDuration(0).start();
                    }
                    if (mWarningContainer.getY() > (fl.getHeight() - (mWarningContainer.getHeight() + dpWidth))) {
                        mWarningContainer.animate().y(fl.getHeight() - (mWarningContainer.getHeight() + dpWidth)).setDuration(0).start();
                    }

                    if (mWarningContainer.getY() < dpWidth) {
                        mWarningContainer.animate().y(dpWidth).setDuration(0).start();
                    }
            }

            // Only reached for actions other than down, move and up, which each return true
            // earlier.
            return false;
        });

        // The mode dialog can be reopened only from the status tab and only for Iris models, and
        // it is passed true so that Cancel just closes it.
        connectionMode.setOnClickListener(v -> {
            if ((getSelFrag() instanceof IrisStatusFragment && isAdded() && isIris())) {
                showIrisModeSelection(true);
            }
        });

    }


    /**
     * Stops the scan watchdog, HTTP requests and polls, then closes whichever link is active. The
     * mode flags are read before they are cleared, and the static connected flag and settings
     * flags are reset last.
     */
    @Override
    public void onDestroy() {
        wifiScanHandler.removeCallbacksAndMessages(null);
        cancelRequests();
        removeHandler();
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing())
            mAlertHelper.getAlertDialog().dismiss();

        isApConnected = false;
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            stopService(0, false);

        }
        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            removeConnectionReceivers();
            disconnectAllAp();
        }
        releaseApNetworkRequest();
        // These flags are cleared only after the checks above have read them to choose which link
        // to close.
        PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
        PumpPref.getInstance(getActivity()).setPumpInBleMode(false);


        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;


        if (shutDialog != null && shutDialog.isShowing()) {
            shutDialog.dismiss();
        }
        if (modeSelectionDialog != null && modeSelectionDialog.isShowing()) {
            modeSelectionDialog.dismiss();
        }
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing())
            mAlertHelper.getAlertDialog().dismiss();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        waitingCount = 0;
        shutdownCount = 0;
        IrisSettingsFragment.BACK_TO_SETTINGS = false;
        StabilizerSettingsFragment.BACK_TO_SETTINGS = false;

        if (PumpPref.getInstance(requireActivity()).isPumpInBleMode()) {
            removeConnectionReceivers();
        }
        super.onDestroy();
    }


    @Override
    public void onDestroyView() {
        // Stops the timer that rebuilds MQTT after an OTA, so it does not fire after the view is
        // gone.
        if (publishTimer != null) {
            publishTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Can be called whether or not the receiver is registered; unregistering one that is not
     * registered throws, and the exception is only logged.
     */
    private void removeConnectionReceivers() {
        try {
            requireActivity().unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeSocket() {
        TransferData transferData = new TransferData();
        transferData.closeIrisSocket(getActivity(), null);
    }

    /**
     * On API 29 and above this acts only when the connected SSID is a heater network. It removes
     * the process binding, closes the transfer socket and removes the network suggestion. Below
     * that it uses the cached currentSSID and disconnects Wi-Fi.
     */
    private void disconnectAp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wifiManager != null) {
                List<WifiNetworkSuggestion> suggestionList = new ArrayList<>();
                if (wifiManager.getConnectionInfo().getSSID().contains("VG_EWH_WF_2") || wifiManager.getConnectionInfo().getSSID().contains("VG_EWH_WF_2_C_")) {
                    connectivityManager = (ConnectivityManager) requireActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.bindProcessToNetwork(null);
                    closeSocket();
                    WifiNetworkSuggestion ans = new WifiNetworkSuggestion.Builder().setSsid(wifiManager.getConnectionInfo().getSSID()).build();
                    suggestionList.add(ans);
                    wifiManager.removeNetworkSuggestions(suggestionList);

                }
            }
        } else {
            if (wifiManager != null) {
                if (currentSSID.contains("VG_EWH_WF_2")) {
                    closeSocket();
                    wifiManager.disconnect();

                }

            }
        }
    }

    /**
     * Like disconnectAp, except that API 29 and above also checks the cached currentSSID, and
     * older versions disconnect without closing the socket.
     */
    private void disconnectAllNetworks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wifiManager != null) {
                if (currentSSID.contains("VG_EWH_WF_2")) {
                    List<WifiNetworkSuggestion> suggestionList = new ArrayList<>();
                    connectivityManager = (ConnectivityManager) requireActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.bindProcessToNetwork(null);
                    closeSocket();
                    WifiNetworkSuggestion ans = new WifiNetworkSuggestion.Builder().setSsid(wifiManager.getConnectionInfo().getSSID()).build();
                    suggestionList.add(ans);
                    wifiManager.removeNetworkSuggestions(suggestionList);

                }
            }
        } else {
            if (wifiManager != null) {
                if (currentSSID.contains("VG_EWH_WF_2")) {
                    wifiManager.disconnect();

                }

            }
        }
    }

    /**
     * Only SIM_STATE_READY counts as available; absent, locked and unknown states all return
     * false.
     */
    private boolean simAvailable() {

        TelephonyManager telephonyManager = ((TelephonyManager) requireActivity().getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Below API 29, tries to rejoin the network saved as CONNECTED_NETWORK, checking again each
     * second while the phone is still on the AP. Once off the AP, cloud loading starts 5 seconds
     * later.
     */
    private void connectToOlderNetworkInLowerVersions(int i) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = getSharedPreferences().getString("CONNECTED_NETWORK", "");
        WifiManager wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Adds a configuration that holds only the saved SSID and enables it. enableNetwork with
        // true asks the system to drop other networks in favour of this one.
        wifiConfig.networkId = wifiManager.addNetwork(wifiConfig);
        wifiManager.enableNetwork(wifiConfig.networkId, true);
        wifiManager.isWifiEnabled();
        if (!getSSIDName().contains("VG_EWH_WF_2_C_") && !getSSIDName().contains("VG_EWH_WF_2")) {
            // An empty SSID means no network has come up yet. The method then calls itself again
            // a second later until one does.
            if (!getSSIDName().isEmpty() && getSSIDName() != null && !getSSIDName().contains("VG_EWH_WF_2_C_") && !getSSIDName().contains("VG_EWH_WF_2")) {
                showLoadingProgress(getString(R.string.info_wait), false);
                if (isAdded()) {
                    new Handler().postDelayed(() -> loadTrendsInitially(), 5000);
                }

            } else {
                new Handler().postDelayed(() -> {
                    if (isAdded()) {
                        connectToOlderNetworkInLowerVersions(i);
                    }
                }, 1000);
            }
        } else {
            // While still on a heater network, the access point is dropped and the check repeats
            // one second later, with no limit on attempts.
            disconnectAp();
            new Handler().postDelayed(() -> {
                if (isAdded()) {
                    connectToOlderNetworkInLowerVersions(i);
                }
            }, 1000);
        }
    }

    /**
     * Closes any open dialogs first. A Pebble goes straight to Wi-Fi mode, while an Iris gets a
     * dialog to choose between the direct link, Wi-Fi and cancel. cancelStatus is true when opened
     * from the connection icon, so that Cancel only closes the dialog instead of leaving the
     * screen.
     */
    public void showIrisModeSelection(boolean cancelStatus) {
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing())
            mAlertHelper.getAlertDialog().dismiss();
        if (modeSelectionDialog != null && modeSelectionDialog.isShowing()) {
            modeSelectionDialog.dismiss();
        }
        irisModeSelection = cancelStatus;
        if (isPebble()) {
            MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
            dataUpdated = false;

            PumpPref.getInstance(getContext()).setPumpInWiFiMode(true);
            PumpPref.getInstance(getContext()).setPumpInBleMode(false);

            if (isAdded()) {

                if (nousDataUpdated) {
                    modeSelectionDialog.dismiss();

                } else {
                    reloadConnection();
                }
            }


        } else {
            modeSelectionDialog = new IrisModeSelectionDialog(getActivity());
            modeSelectionDialog.setCancelable(false);
            modeSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            modeSelectionDialog.setOnSelectListener(new IrisModeSelectionDialog.OnSelectListener() {

                @Override
                public void onSelectBluetooth() {
                    MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
                    modeSelectionDialog.dismiss();
                    nousDataUpdated = false;
                    // Switching from Wi-Fi mode: the flags flip, MQTT is stopped, and stopService
                    // starts direct mode two seconds later.
                    if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {

                        PumpPref.getInstance(getContext()).setPumpInBleMode(true);
                        PumpPref.getInstance(getContext()).setPumpInWiFiMode(false);
                        showLoadingProgress(getString(R.string.info_wait), false);
                        stopService(1, cancelStatus);
                    } else {
                        PumpPref.getInstance(getContext()).setPumpInBleMode(true);
                        PumpPref.getInstance(getContext()).setPumpInWiFiMode(false);
                        // Direct data has already arrived in this session, so the dialog just
                        // closes.
                        if (dataUpdated) {
                            if (!isAdded()) {

                                return;
                            }
                            modeSelectionDialog.dismiss();

                        } else {
                            if (isAdded()) {
                                initialDirectMode(cancelStatus, 3);
                            }
                        }


                    }
                }

                @Override
                public void onSelectWiFi() {
                    MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
                    modeSelectionDialog.dismiss();
                    dataUpdated = false;
                    // Switching from direct mode: the access point is released and the cloud
                    // reload waits four seconds, giving the phone time to rejoin a normal network.
                    if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                        PumpPref.getInstance(getContext()).setPumpInWiFiMode(true);
                        PumpPref.getInstance(getContext()).setPumpInBleMode(false);
                        if (isAdded()) {

                            showLoadingProgress(getString(R.string.info_wait), false);
                            removeConnectionReceivers();
                            disconnectAllAp();
                            new Handler().postDelayed(() -> reloadConnection(), 4000);
                        }
                    } else {
                        PumpPref.getInstance(getContext()).setPumpInWiFiMode(true);
                        PumpPref.getInstance(getContext()).setPumpInBleMode(false);
                        if (isAdded()) {

                            if (nousDataUpdated) {
                                modeSelectionDialog.dismiss();

                            } else {
                                reloadConnection();
                            }
                        }


                    }

                }

                @Override
                public void onSelectCancel() {
                    modeSelectionDialog.dismiss();
                    // Cancel only closes the dialog when a connection is already running, and
                    // otherwise leaves the screen.
                    if (cancelStatus) {
                        modeSelectionDialog.dismiss();
                    } else {
                        if (isAdded()) {
                            moveToPdtListing();
                        }

                    }
                }
            });
            modeSelectionDialog.show();
        }
    }

    public void startMqttService() {

        showLoadingProgress(getString(R.string.info_wait), false);
        if (!key1.equals("") && !key2.equals("")) {

            // mqttHelper is static. The previous helper is released before a new one replaces it.
            if (mqttHelper != null) {
                mqttHelper.setMQTTCallback(null);
                mqttHelper.destroy();
            }
            // The helper is identified by serial number, device code and model type, and is given
            // the encrypted "start" text; the callback is attached right after construction.
            mqttHelper = new MQTTHelper(requireActivity(), snNo, deviceCode, modelType, Base64.encodeToString(Crypto.encrypt(key1, key2, "start".getBytes()), Base64.DEFAULT));
            mqttHelper.setMQTTCallback(this);
        }
    }

    /**
     * Tears down scanning, requests, polls, the link flags and the shutdown dialog before going
     * back, so no callback reopens the connection after the screen closes.
     */
    private void moveToPdtListing() {
        removeConnectionReceivers();
        cancelRequests();
        removeHandler();
        isApConnected = false;
        PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
        PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
        if (shutDialog != null && shutDialog.isShowing()) {
            shutDialog.dismiss();
        }
        waitingCount = 0;
        shutdownCount = 0;
        requireActivity().onBackPressed();
    }

    /**
     * Moves to the cloud. If the phone is still on a heater network, the access point is dropped
     * first. API 29 and above then ask the user to switch networks. Older versions pick a route:
     * mobile data loads from the cloud after five seconds, Wi-Fi rejoins the saved network, and
     * with neither a no-network alert is shown.
     */
    private void reloadConnection() {

        if (getSSIDName().contains("VG_EWH_WF_2_C_") || getSSIDName().contains("VG_EWH_WF_2")) {
            disconnectAp();
            shutdownCount = 0;
            wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectToOlderNetwork();
            } else {
                showLoadingProgress(getString(R.string.info_wait), false);
                // The reflection in isMobileDataEnabled can throw; the exception is only logged.
                try {
                    if (simAvailable()) {
                        if (isMobileDataEnabled()) {
                            new Handler().postDelayed(() -> loadTrendsInitially(), 5000);
                        } else {
                            if (wifiManager.isWifiEnabled()) {
                                connectToOlderNetworkInLowerVersions(0);
                            } else {
                                showNoNetworkConnection();

                            }
                        }

                    } else {
                        if (wifiManager.isWifiEnabled()) {
                            connectToOlderNetworkInLowerVersions(1);
                        } else {
                            showNoNetworkConnection();

                        }

                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else {
            shutdownCount = 0;
            reloadWifiConnection();
        }

    }


    /**
     * With the compatibility setting on, its default, direct mode needs the phone to be on the
     * access point already, and otherwise shows manual instructions; with it off, direct mode
     * scans and joins on its own.
     */
    private void reloadWifiMode(boolean cancelStatus) {
        if (getSharedPreferences().getBoolean("compatibility_status", true)) {
            if (getSSIDName().contains(apName)) {
                directModeWithoutAutoConnect(cancelStatus);
            } else {
                if (isAdded()) {
                    showInstructionPop();
                }
            }

        } else {
            directModeWithoutAutoConnect(cancelStatus);
        }
    }

    /**
     * The flag keeps a second instruction dialog from opening. Choosing to connect opens the
     * system Wi-Fi picker, and toSettingsForManualConnection lets onResume continue when the user
     * returns.
     */
    private void showInstructionPop() {
        if (isInstructionPopShowing) {
            return;

        }
        isInstructionPopShowing = true;
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_iris_instruction);
        dialog.getWindow().getAttributes().width = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        TextView tvWhenLabel = dialog.findViewById(R.id.tvWhenLabel);
        TextView tvApName = dialog.findViewById(R.id.tvApName);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        tvApName.setText(getString(R.string.iris_instruction_step_1) + " " + apName + " ");
        tvWhenLabel.setOnClickListener(v -> {
            isInstructionPopShowing = false;
            dialog.dismiss();
            if (isAdded()) {
                startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
                toSettingsForManualConnection = true;

            }
        });
        tvCancel.setOnClickListener(v -> {
            isInstructionPopShowing = false;
            dialog.dismiss();
            if (isAdded()) {

                moveToPdtListing();
            }


        });
        dialog.show();
    }

    private void directModeWithoutAutoConnect(boolean cancelStatus) {
        handleDirectModeSelection(cancelStatus);

    }

    /**
     * Both branches start direct mode, so it starts only when the fragment is attached and
     * visible, whatever cancelStatus is. currentTime is cleared so that later alarms are not
     * filtered by time.
     */
    private void handleDirectModeSelection(boolean cancelStatus) {
        currentTime = null;
        if (isAdded() && isVisible() && !cancelStatus) {
            initiateDirectMode();
        } else {
            if (isAdded() && isVisible() && cancelStatus) {
                initiateDirectMode();
                return;
            }
        }
    }

    private void initiateDirectMode() {
        showLoadingProgress(getString(R.string.info_wait), false);
        registerAndStartScanning();
    }

    /**
     * Sets Wi-Fi mode, drops any access point and starts the cloud load after 500 ms. With a SIM,
     * mobile data is checked first and Wi-Fi after it; either one being on is enough. When neither
     * is on, the no-network alert is shown.
     */
    private void reloadWifiConnection() {


        PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
        PumpPref.getInstance(getActivity()).setPumpInWiFiMode(true);




        shutdownCount = 0;
        wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        disconnectAp();
        showLoadingProgress(getString(R.string.info_wait), false);
        try {
            if (simAvailable()) {
                if (isMobileDataEnabled()) {
                    new Handler().postDelayed(() -> loadTrendsInitially(), 500);
                } else {
                    if (wifiManager.isWifiEnabled()) {
                        new Handler().postDelayed(() -> loadTrendsInitially(), 500);
                    } else {
                        showNoNetworkConnection();

                    }
                }
            } else {
                if (wifiManager.isWifiEnabled()) {
                    new Handler().postDelayed(() -> loadTrendsInitially(), 500);
                } else {
                    showNoNetworkConnection();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the outcome of a join attempt. If the phone is on the access point, the receiver and
     * polls are cleared and the heater handshake starts; both branches do the same. On another
     * network, the heater networks are dropped and scanning starts again.
     */
    private void forceWiFiConnection() {

        wifiManager = (WifiManager) requireActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                // An empty SSID means no network is reported yet, and nothing happens in this
                // call.
                if (!getSSIDName().equals("")) {
                    if (getSSIDName().equals(apName)) {
                        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        if (Objects.requireNonNull(info).isConnectedOrConnecting()) {
                            removeConnectionReceivers();
                            removeHandler();
                            handleMultipleHeater();

                        } else {
                            removeConnectionReceivers();
                            removeHandler();
                            handleMultipleHeater();
                        }
                    } else {
                        disconnectAllNetworks();
                        removeConnectionReceivers();
                        removeHandler();
                        registerAndStartScanning();
                    }
                }

            }

        } else {
            getApName();
        }


    }

    /**
     * Registers the scan receiver, starts a scan and re-arms a 15-second watchdog, which shows the
     * unavailable alert if no scan result has arrived by then. If Wi-Fi is off, the user is asked
     * to turn it on.
     */
    private void registerAndStartScanning() {
        if (wifiManager.isWifiEnabled()) {
            requireActivity().registerReceiver(connectionReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();
            scanningWifi = true;
            wifiScanHandler.removeCallbacksAndMessages(null);
            wifiScanHandler.postDelayed(new Runnable() {
                               @Override
                               public void run() {
                                   if(isAdded() && scanningWifi){
                                       mAlertHelper.showAlert(getString(R.string.ap_name_unavailable), getString(R.string.ok), ((dialog, which) -> requireActivity().onBackPressed()), false);
                                   }
                               }
                           }
                    , 15 *1000);
        } else {
            requestUserToTurnOnWifi();
        }
    }

    /**
     * Values 1 to 4 pick the signal-bar icons, and any other value shows the empty icon.
     */
    private void changeWifiStatus(int value) {
        switch (value) {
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
                break;
        }
    }

    /**
     * Maps the signal strength in dBm to bars: -35 gives 4, -50 gives 3, -70 gives 2, and -85 or
     * -95 give 1.
     */
    private void handleWifiStrength(int temp) {
        if (temp >= -40) {
            changeWifiStatus(4);
        } else if (temp >= -60) {
            changeWifiStatus(3);
        } else if (temp >= -80) {
            changeWifiStatus(2);
        } else if (temp > -89) {
            changeWifiStatus(1);
        } else if (temp < -89) {
            changeWifiStatus(1);
        }
    }

    /**
     * Applies an MQTT data message. VG011 sets the signal icon, then alarms, the welcome speech
     * and the visible tab are updated as on the first direct read. nousDataUpdated is then set, so
     * choosing Wi-Fi again skips the reload.
     */
    private void wifiDataInBgAfterDataUpdate() {
        handleWifiStrength(Integer.parseInt(subscriberResponse.getVG029().getVG011()));

        if (!subscriberResponse.getVG029().getVg264().isEmpty()) {
            handleErrorCode(subscriberResponse.getVG029().getVg264());
        }
        initVoiceMsg();
        if (getSelFrag() instanceof IrisStatusFragment && isAdded()) {
            ((IrisStatusFragment) getSelFrag()).handleStatus();
        }
        if (getSelFrag() instanceof IrisSettingsFragment && isAdded()) {
            ((IrisSettingsFragment) getSelFrag()).handleSettings();
        }
        if (getSelFrag() instanceof IrisTrendsFragment && isAdded()) {
            // As in initiateStart, the graphs are drawn only for the first data set; later
            // messages only clear the previous data.
            if (previousVg251 == null && previousVg197 == null && previousVg269 == null) {
                ((IrisTrendsFragment) getSelFrag()).handleGraphs();
            }
            ((IrisTrendsFragment) getSelFrag()).clearPreviousData();
            previousVg251 = subscriberResponse.getVG029().getVG251();
            previousVg197 = subscriberResponse.getVG029().getvG197();
            previousVg269 = subscriberResponse.getVG029().getvG269();
        }
        nousDataUpdated = true;


    }

    /**
     * Destroys any MQTT helper, then shows the shutdown alert; confirming it runs the full
     * teardown and leaves the screen.
     */
    private void shutdownIris() {
        if (mqttHelper != null) {
            mqttHelper.setMQTTCallback(this);
            mqttHelper.destroy();
        }
        mAlertHelper.showAlert(requireActivity().getString(R.string.shutdown_iris), getActivity().getString(R.string.ok), (di, i) -> {
            try {
                moveToPdtListing();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }, false);
    }

    /**
     * OTAHelper calls this with the message to publish when an update is offered. Choosing Update
     * sends it, shows a percentage dialog and starts a watchdog that checks every 10 seconds.
     * Progress messages keep the watchdog from firing.
     */
    private void updateOTAversion(final String otaPubMessage) {
        mAlertHelper.showAlert(null, getString(R.string.want_to_update_ota), getString(R.string.update), getString(R.string.exit), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendCommandThroughMQTT(otaPubMessage);
                dialog.dismiss();
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage("0% updated");
                progressDialog.setCancelable(false);
                progressDialog.show();

                lastOTAUpdatedTime = System.currentTimeMillis();
                otaTimerTask = new TimerTask() {
                    @Override
                    public void run() {

                        // Fails the update after 70 seconds without progress. For example, with
                        // the last progress 80 seconds before a check, the dialog closes and the
                        // failure alert is shown.
                        if (System.currentTimeMillis() - lastOTAUpdatedTime > (70 * 1000) && isAdded()) {
                            progressDialog.dismiss();

                            // TimerTask runs on the timer's thread, so the alert is posted to the
                            // UI thread.
                            getActivity().runOnUiThread(() -> mAlertHelper.showAlert(null, "OTA update failed", getString(R.string.exit), (di, i) -> di.dismiss(), false));


                            otaTimerTask.cancel();
                            otaUpdateCheckerTimer.purge();
                        }


                    }
                };
                otaUpdateCheckerTimer.schedule(otaTimerTask, 0, 10 * 1000);
            }
        }, (di, i) -> di.dismiss(), false);
    }


    private void checkOTAversion(String vg012) {
        // Passes VG012 from the first MQTT message, the product code WATER_HEATER and the device
        // code; updateOTAversion is called back if an update is offered.
        OTAHelper otaHelper = new OTAHelper(getContext(), vg012, "WATER_HEATER", deviceCode, this::updateOTAversion);

        otaHelper.checkOTAVersion();
    }

    /**
     * Handles VG990 values. 1 is success and -1 to -5 name a failure stage, and these close the
     * dialog and the watchdog. Any other value is shown as progress, so 42 shows "42% updated".
     * Every call resets the watchdog clock.
     */
    public void updatedOTA(int value) {
        lastOTAUpdatedTime = System.currentTimeMillis();
        String otaStatus = "";
        switch (value) {
            case 1:
                otaStatus = "Updated successfully";
                break;
            case -1:
                otaStatus = "OTA update failed due to " + "OTAU data read failure";
                break;
            case -2:
                otaStatus = "OTA update failed due to " + "OTAU data write failure";
                break;
            case -3:
                otaStatus = "OTA update failed due to " + "OTAU Start to fail";
                break;
            case -4:
                otaStatus = "OTA update failed due to " + "OTA_END failed";
                break;
            case -5:
                otaStatus = "OTA update failed due to " + "Boot partition set failed";
                break;
        }
        if (!otaStatus.isEmpty()) {
            progressDialog.dismiss();
            otaUpdateCheckerTimer.cancel();
            // After success, the user's confirmation waits 25 seconds for the heater to restart
            // before a new MQTT helper is built.
            boolean otaReset = value == 1;
            mAlertHelper.showAlert(null, otaStatus, getActivity().getString(R.string.exit), (di, i) -> {
                if (otaReset) {
                    di.dismiss();
                    showLoadingProgress(getActivity().getString(R.string.restarting), false);
                    // Detaching the callback keeps messages that arrive during the restart from
                    // reaching this fragment.
                    mqttHelper.setMQTTCallback(null);
                    new Handler().postDelayed(() -> {
                        publishTimer = new Timer();
                        publishTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // This runs on the Timer's thread; the new helper replaces the
                                // static instance and reattaches this fragment as its listener.
                                mqttHelper = new MQTTHelper(getContext(), snNo, deviceCode, modelType, Base64.encodeToString(Crypto.encrypt(key1, key2, "start".getBytes()), Base64.DEFAULT));
                                mqttHelper.setMQTTCallback(IrisHomeFragment.this);
                            }
                        }, 1000);


                    }, 25000);
                } else {
                    di.dismiss();

                }
            }, false);
        } else {
            progressDialog.setMessage(value + "% updated");
        }
    }

    /**
     * Parses vg264 as a decimal number. OR-ing with 0x10000 and dropping the first character gives
     * exactly 16 binary digits, with bit 15 at index 0. The loop returns the index of the
     * rightmost '1', which is the lowest set bit. So "64" (bit 6) gives 9, "32768" gives 0, "1"
     * gives 15, and "0" gives -1.
     */
    private int getAlarmDataCode(String vg264) {
        try {
            String binaryString = Integer.toBinaryString(0x10000 | Integer.parseInt(vg264)).substring(1);
            for (int i = binaryString.length() - 1; i >= 0; i--) {
                if (binaryString.charAt(i) == '1') {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Text that is not a number returns 0, the same index as the first alarm.
            return 0;
        }
        return -1;
    }

    /**
     * Converts vg264 to an alarm index and keeps only 0 to 9. Any other index hides the warning
     * card and re-arms the spoken alert. A valid index is passed to the alarm handler, but only
     * when currentTime is unset or the VG008 time in the data is later than it.
     */
    private void handleErrorCode(String code) {
        alarmData = getAlarmDataCode(code);
        List<Integer> validErrorCodes = new ArrayList<>();
        validErrorCodes.add(0);
        validErrorCodes.add(1);
        validErrorCodes.add(2);
        validErrorCodes.add(3);
        validErrorCodes.add(4);
        validErrorCodes.add(5);
        validErrorCodes.add(6);
        validErrorCodes.add(7);
        validErrorCodes.add(8);
        validErrorCodes.add(9);
        if (!validErrorCodes.contains(alarmData)) {
            alarmData = -1;
        }
        if (alarmData == -1) {
            speakText = false;
            if (mWarningContainer.getVisibility() == View.VISIBLE) {
                mWarningContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            // Reset before each hand-off so the listener's repeat check does not match, which
            // means the card is refreshed on every update that carries an alarm.
            lastAlarm = -2;

            if (mAlarmHandler != null) {
                if (currentTime != null) {
                    String VG008 = subscriberResponse.getVG029().getVG008();
                    Date mVG008 = DateConversion.getConvertedDate(VG008);
                    if (mVG008.after(currentTime)) {
                        mAlarmHandler.handleAlarmData(alarmData, mProduct, 3);
                    }
                } else {
                    mAlarmHandler.handleAlarmData(alarmData, mProduct, 3);

                }
            }

        }


    }

    /**
     * Returns the page the pager shows; it depends on the adapter set in initializeViews.
     */
    private Fragment getSelFrag() {
        return adapter.getItem(bindingPager.getCurrentItem());
    }

    /**
     * Sends a command over MQTT in Wi-Fi mode and over the direct link otherwise. isEnergy is
     * cleared after the MQTT send, so a caller that sets it afterwards, like resetEnergyLimit,
     * leaves it true.
     */
    public void handleCommands(String cmd) {
        if (isAdded()) {

            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                sendCommandThroughMQTT(cmd);
                isEnergy = false;

            } else {
                handleDirectMode(cmd);
            }
        }
    }

    /**
     * Writes an encrypted command over the direct link. Both a reply and an error clear IS_WRITE
     * and restart polling through initSecond. After the sixteenth consecutive error, the
     * connection alert is shown instead.
     */
    private void handleDirectMode(String cmd) {
        String encryptedCmd = Base64.encodeToString(Crypto.encrypt(key1, key2, cmd.getBytes()), Base64.DEFAULT);
        new TransferData().sendPowerStatus(encryptedCmd, getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String data) {
                if (isAdded()) {
                    if (isApConnected) {
                        IS_WRITE = false;
                        initSecond();

                    }
                }

            }

            @Override
            public void onErrorResponse(String error) {
                if (isAdded()) {
                    waitingCount++;
                    if (waitingCount > 15) {
                        hideDataLoadingProgress();
                        mAlertHelper.showAlert(getString(R.string.error_connection), getString(R.string.ok), (di, i) -> requireActivity().onBackPressed(), false);
                    } else {
                        if (isApConnected) {

                            IS_WRITE = false;
                            initSecond();
                        }
                    }
                }


            }
        });

    }


    /**
     * Puts chars at pos and '0' at pos + 1, so pos must be at least two characters before the end.
     * For example, pos 1 and '9' applied to "1234" gives "1904".
     */
    public String changeCharAtPos(int pos, char chars, String str) {

        char[] myNewChar = str.toCharArray();
        myNewChar[pos] = chars;
        myNewChar[pos + 1] = '0';
        return new String(myNewChar);
    }

    /**
     * Clears only the generic and direct polling handlers; the scan watchdog and the reconnect
     * check are cleared elsewhere.
     */
    public void removeHandler() {
        handler.removeCallbacksAndMessages(null);
        handlerDirect.removeCallbacksAndMessages(null);

    }

    /**
     * Shows the warning card for a new alarm code and ignores a repeat of the last one. The
     * description opens a complaint flow unless the product is shared. Energy alarm 0 offers a
     * reset button, and the first alarm after a clear vibrates and is spoken.
     */
    @Override
    public void onPumpFaultDetected(Product mProduct, int code, String message, String additionalInfo) {
        if (!isAdded()) {
            return;
        }

        if (lastAlarm == code) {
            return;
        }
        lastAlarm = code;
        mAlertWarningDesc.setVisibility(View.GONE);
        mWarningContainer.setVisibility(View.VISIBLE);
        mAlertWarning.setTypeface(FontCache.getTypeface(requireActivity().getString(R.string.fontName_bold), getActivity()));
        mAlertWarning.setText(message);
        alertWarningDescNew.setText(HtmlCompat.fromHtml(additionalInfo, HtmlCompat.FROM_HTML_MODE_LEGACY));
        alertWarningDescNew.setOnClickListener(v -> {
            if (verano.isShared().equals("Y")) {
                mAlertHelper.showAlert(getString(R.string.cannot_register), getString(R.string.ok), false);
                return;
            }
            mAlertHelper.showAlert("", getString(R.string.do_you_want_contact), getString(R.string.yes), getString(R.string.no), (di, i) -> {
                getSharedPreferencesEditor().putBoolean("complaint", true).commit();
                getSharedPreferencesEditor().putString("iris_error", message).commit();
                ((MainActivity) requireActivity()).setSelectedMenu(R.id.nav_complaint, true);

            }, (di, i) -> di.dismiss(), false);
        });


        //energy reset
        if (alarmData == 0) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                if (!isEnergy) {
                    resetEnergyLimit();
                } else {
                    mWarningContainer.setVisibility(View.GONE);
                    isEnergy = false;
                }
                lastAlarm = -3;
            } else {
                resetEnergyLimit();
                lastAlarm = -3;
            }
        } else {
            mWarningContainer.setVisibility(View.VISIBLE);
            lastAlarm = -1;
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        View pulseImageView = mWarningContainer.findViewById(R.id.warningIcon);
        pulseImageView.startAnimation(animation);
        if (alarmData != -1) {
            // speakText stays true until handleErrorCode sees no alarm, so each run of alarms is
            // spoken only once.
            if (!speakText) {
                speakText = true;
                vibrateTheDevice();
                initTextToSpeech();
                speakText(message);
            }
        }

    }

    /**
     * The reset button sends the current vg192 value back as "VG192:<value>" through whichever
     * link is active, then hides the card and marks the energy reset as sent.
     */
    private void resetEnergyLimit() {
        mAlertWarningDesc.setVisibility(View.VISIBLE);
        mAlertWarningDesc.setText(getString(R.string.reset_caps));
        mAlertWarningDesc.setOnClickListener(view -> {
            String vG192 = subscriberResponse.getVG029().getVg192();
            handleCommands("VG192:" + vG192);
            isEnergy = true;
            if (mWarningContainer.getVisibility() == View.VISIBLE) {
                mWarningContainer.setVisibility(View.INVISIBLE);
                lastAlarm = -1;
            }
        });
    }


    @Override
    public void onPumpFaultCleared(Product mProduct) {
        if (!isAdded()) {
            return;
        }
        // Clearing lastAlarm lets the next fault, even with the same code, show the card again.
        lastAlarm = -2;
        if (mWarningContainer.getVisibility() == View.VISIBLE) {
            mWarningContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPumpDoDiagnose() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Speech stops whenever the screen is paused.
        cancelSpeech();
    }


    /**
     * Unlike disconnectAp, API 29 and above act without checking the SSID. The process binding is
     * always removed and the suggestion for the current SSID is dropped.
     */
    private void disconnectAllAp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wifiManager != null) {
                List<WifiNetworkSuggestion> suggestionList = new ArrayList<>();
                connectivityManager = (ConnectivityManager) requireActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.bindProcessToNetwork(null);
                closeSocket();
                WifiNetworkSuggestion ans = new WifiNetworkSuggestion.Builder().setSsid(wifiManager.getConnectionInfo().getSSID()).build();
                suggestionList.add(ans);
                wifiManager.removeNetworkSuggestions(suggestionList);
            }
        } else {
            if (wifiManager != null) {
                if (currentSSID.contains("VG_EWH_WF_2")) {
                    closeSocket();
                    wifiManager.disconnect();

                }

            }
        }
    }

    /**
     * Plain "shutdown" ends the session. Any other message is Base64-decoded and decrypted.
     * "VG990:" messages carry OTA progress, and JSON messages update the screen. The first JSON
     * message in Wi-Fi mode also starts a single firmware version check.
     */
    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage data) {
        if (!isAdded()) {
            return;
        }
        if (data.toString().equals("shutdown") || data.equals ("online") ) {
            hideDataLoadingProgress();
            shutdownIris();

        } else {
            mqttConnected = true;
            String decryptedData = Crypto.decrypt(key1, key2, org.apache.commons.codec.binary.Base64.decodeBase64(data.toString().getBytes()));
            if (decryptedData != null && decryptedData.contains("VG990:")) {
                // For example, "VG990:42" splits into an empty part and "42". After removeColon
                // and parsing, updatedOTA receives 42.
                String str[] = decryptedData.trim().split("VG990:");
                decryptedData = removeColon(str[1]);
                try {
                    status = Integer.parseInt(decryptedData.trim());
                    updatedOTA(status);


                } catch (Exception e) {
                    e.printStackTrace();
                }
                hideDataLoadingProgress();

            } else if (decryptedData != null && decryptedData.startsWith("{")) {

                gson = new Gson();
                subscriberResponse = gson.fromJson(decryptedData, SubscriberResponse.class);
                subscriberData = gson.toJson(subscriberResponse);
                hideDataLoadingProgress();

                wifiDataInBgAfterDataUpdate();
                if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode() && !isOTAChecked) {
                    isOTAChecked = true;
                    showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                    checkOTAversion(subscriberResponse.getVG029().getVG012());
                }

            }
        }


    }

    /**
     * Limits the firmware version check to one per fragment instance.
     */
    private boolean isOTAChecked = false;


    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * In Wi-Fi mode, a failure within 15 seconds of a reconnect attempt starts one delayed check.
     * If MQTT is still down 15 seconds later, the heater is treated as shut down. Any other
     * failure shows an error chosen by cause: 2 for the phone connection, 4 for the heater with a
     * Wi-Fi settings option, and any other value for the server.
     */
    @Override
    public void onMQTTFailure(Throwable exception, int cause) {
        mqttConnected = false;

        if (!isAdded()) {
            return;
        }
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {

            // For example, a failure 10 seconds after a reconnect attempt waits; one 20 seconds
            // after it goes straight to the error alert.
            if (lastReconTime != -1 && (System.currentTimeMillis() - lastReconTime) <= 15000) {
                if (reconnectHandler == null) {
                    reconnectHandler = new Handler();

                    reconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {

                                if (!mqttConnected) {
                                    lastReconTime = -1;
                                    hideDataLoadingProgress();
                                    shutdownIris();


                                }
                                reconnectHandler.removeCallbacksAndMessages(null);
                                reconnectHandler = null;
                            }
                        }
                    }, 15 * 1000);
                }
            } else {
                hideDataLoadingProgress();
                if (cause == 2) {
                    showErrorAndExitToHome(false, getString(R.string.error_connection));
                } else if (cause == 4) {
                    showErrorAndExitToHome(true, getString(R.string.error_heater_connection, modelType));
                } else {
                    showErrorAndExitToHome(false, getString(R.string.error_server_connection));
                }

            }


        }

    }

    /**
     * Shows a connecting spinner unless an error alert is open. It publishes an encrypted "stop"
     * with the callback detached and then "start" with it attached, both on the INV topic. The
     * time is recorded so onMQTTFailure can tell a failure that follows a reconnect.
     */
    @Override
    public void onMQTTReconnecting() {
        if (!isAdded()) {
            return;
        }

        if (!isErrorPopupShowing) {
            showLoadingProgress(getString(R.string.info_connecting), false);

        }

        if (mqttHelper != null && !mqttHelper.isMqttClientNull() && !PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            mqttHelper.setMQTTCallback(null);
            mqttHelper.publish(Base64.encodeToString(Crypto.encrypt(key1, key2, "stop".getBytes()), Base64.DEFAULT), "INV");
            mqttHelper.setMQTTCallback(this);
            mqttHelper.publish(Base64.encodeToString(Crypto.encrypt(key1, key2, "start".getBytes()), Base64.DEFAULT), "INV");
            lastReconTime = System.currentTimeMillis();
        }

    }

    /**
     * Time of the last reconnect restart, or -1 when none is pending.
     */
    long lastReconTime = -1;

    /**
     * Clears both mode flags and closes any dialog the visible tab holds, then shows the error.
     * With checkWifi, a second button opens the internet settings screen, the pump version for a
     * Pebble with its serial number, product code and model, and leaves this screen.
     */
    private void showErrorAndExitToHome(boolean checkWifi, String errorMsg) {
        isErrorPopupShowing = true;
        PumpPref.getInstance(getActivity()).setPumpInWiFiMode(false);
        PumpPref.getInstance(getActivity()).setPumpInBleMode(false);
        Fragment fragment = getSelFrag();
        if (fragment instanceof com.lorriro.ui.inverter.BaseFragment) {
            androidx.appcompat.app.AlertDialog popup = ((com.lorriro.ui.inverter.BaseFragment) fragment).alertDialog;
            if (popup != null) {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        }
        if (isAdded() || getActivity() != null) {
            if (checkWifi) {
                mAlertHelper.showAlert(null, errorMsg, getString(R.string.ok), getString(R.string.wifi_settings), (di, which) -> {
                    isErrorPopupShowing = false;
                    di.dismiss();
                    requireActivity().onBackPressed();
                }, (dialog1, which) -> {
                    Intent intent = new Intent();
                    if (isPebble()) {
                        intent.setClass(getActivity(), InternetSettingsActivity.class);
                        intent.putExtra("serial_number", getSharedPreferences().getString("selectedProductSN", ""));
                        intent.putExtra("product_config_code", "WATER_HEATER");
                        intent.putExtra("productModel", VeranoConstants.TYPE_PEBBLE);
                    } else {
                        intent.setClass(getActivity(), com.lorriro.ui.inverter.InternetSettingsActivity.class);
                    }

                    startActivity(intent);
                    requireActivity().onBackPressed();

                }, false);
            } else {
                mAlertHelper.showAlert(errorMsg, getString(R.string.ok), (di, which) -> {
                    di.dismiss();
                    isErrorPopupShowing = false;
                    requireActivity().onBackPressed();
                }, false);
            }
        }
    }

    /**
     * While true, onMQTTReconnecting does not cover the error alert with a spinner.
     */
    private boolean isErrorPopupShowing = false;

    /**
     * Synchronized, so commands from different threads are published one at a time; the topic is
     * the model type, and nothing is sent without a helper.
     */
    public synchronized void sendCommandThroughMQTT(String cmd) {
        if (mqttHelper != null) {
            mqttHelper.publish(Base64.encodeToString(Crypto.encrypt(key1, key2, cmd.getBytes()), Base64.DEFAULT), modelType);
        }

    }


    public boolean isPebble() {
        return modelType.equals(VeranoConstants.TYPE_PEBBLE);

    }

    public boolean isIris() {
        return modelType.equals(VeranoConstants.TYPE_IRIS);
    }


    /**
     * A product with no shared flag counts as owned; only "N" or null qualifies.
     */
    public boolean isOwner() {
        return verano != null && (verano.isShared() == null || verano.isShared().equals("N"));

    }

}
