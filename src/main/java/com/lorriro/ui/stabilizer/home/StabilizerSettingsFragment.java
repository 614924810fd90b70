/*
 * Settings screen for a stabilizer device that shows and changes five features: scheduler, sleep
 * mode, holiday mode, energy limit and geofence. The device state arrives as fixed-width strings
 * in subscriberResponse.getVG029(), and handleSettings parses them into icons, labels and fields.
 * A user change edits the matching string and hands it to stabilizerHomeFragment, which either
 * publishes it whole (WiFi mode) or sends it as BLE commands, split into a 19-character chunk plus
 * "@" when long. Geofencing stores credentials from getGeoFencingStatus, talks to a radius
 * endpoint, registers a fence with GeofencingClient and keeps the outcome in the shared preference
 * "GEO_FENCE_STATUS". stabilizerHomeFragment.currentTime is stamped at local writes so that older
 * server responses are ignored.
 */
package com.lorriro.ui.stabilizer.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.lorriro.R;
import com.lorriro.constant.Constants;
import com.lorriro.helper.GeoFenceHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.stabilizer.Duration;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.PumpHomeFragment;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.stabilizer.constants.StabilizerConstants;
import com.lorriro.ui.verano.iris.IrisHomeFragment;
import com.lorriro.util.Util;
import com.lorriro.view.CheckBox;
import com.lorriro.view.EditText;
import com.lorriro.view.FontCache;
import com.lorriro.view.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Short taps go to onClick and usually toggle a feature. Long presses go to onLongClick and open
 * an editor: the sleep temperature picker, the holiday date dialog, the energy sheet or the
 * geofence screen. Create instances through newInstance, because nearly every handler dereferences
 * stabilizerHomeFragment.
 */
public class StabilizerSettingsFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    // Info popup types
    private static final int SLEEP = 0;
    private static final int SMART_ENERGY = 1;
    private static final int GEO_FENCE = 2;
    private static final int SCHEDULER = 3;
    private static final int HOLIDAY_MODE = 4;

    /**
     * Root view inflated once in onCreateView. initData binds every other view field from it.
     */
    private View v;
    private TextView tvSchedulerOn, tvSleepOn, tvHolidayOn, tvMaxTmp, vPickerTitle;
    private AppCompatImageView ivScheduler, ivSleepMode, ivSleepInfo, ivHolidayMode, ivEnergy, ivEnergyInfo, ivGeoFence, ivGeoInfo, ivHolidayModeInfo, ivSchedulerInfo;
    private TextView tvScheduler;
    private RecyclerView rvList;
    /**
     * Static flag that is cleared before the schedule list or the geofence screen opens. In WiFi
     * mode, onResume restarts internet mode when this flag is set and
     * StabilizerHomeFragment.mqttHelper is null.
     */
    public static boolean BACK_TO_SETTINGS;
    /**
     * duration holds characters 3–5 of VG192, a three-digit hour id such as "020", or "999" when
     * the limit is set in units. Its counterpart limit comes from characters 0–2.
     */
    private String subDuration, duration = "";
    private String[] schedules;
    /**
     * Sleep temperature choices. pickTemp writes the first two characters of the chosen entry into
     * VG007 as the two temperature digits.
     */
    private final String[] tempList = {"24 ℃", "25 ℃", "26 ℃", "27 ℃", "28 ℃", "29 ℃", "30 ℃"};
    private String sleepModeMaxTemp = "";
    private StabilizerHomeFragment stabilizerHomeFragment;
    private String tempForSleep;
    private boolean schedulerStatus = false, isSleepEnabled;
    /**
     * res and powerRes hold the VG007 string rebuilt by enableSleep: res has only the last flag
     * changed, and powerRes also has index 5 set to '1'.
     */
    private String sleepSettings, res, powerRes, tripleU, fourRs, smartDuration;
    private int smartMode;
    private boolean isSmartEnabled;
    private ConstraintLayout clEnergySettings, clTransparent;
    private TextView tvProgressEnd, tvProgressSelected, tvProgressStart, tvCancel, tvApply, tvEnergyOn, tvDuration;
    private TextView tvGeoOn;
    private RadioButton rbUnit, rbDuration;
    private EditText etDuration;
    private CheckBox cbDaily;
    private String[] sDurationList;
    private String[] sUnitList;
    /**
     * Energy mode digit, written into character 6 of VG192. 2 and 6 mean on and 0 and 4 mean off.
     * 4 and 6 tick the Daily checkbox in hideEnergySettings.
     */
    private int mode;
    private SeekBar seekBar;
    private RelativeLayout rlProgress;
    private double smartLimit;
    /**
     * limit holds characters 0–2 of VG192, in tenths of a unit (for example "050" is 5.0 units),
     * or "999" when the limit is a duration.
     */
    private String limit = "", subLimit;
    /**
     * Runs when a "BACK" broadcast arrives. It clears StabilizerHomeFragment.TO_SCHEDULE and
     * re-reads device state. registerReceivers registers it in onCreateView and
     * unregisterReceivers removes it in onDestroyView, so those two calls must stay paired.
     */
    private final BroadcastReceiver onBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            StabilizerHomeFragment.TO_SCHEDULE = false;
            handleResumedState();
        }
    };
    /**
     * Final fields assigned in the instance initializer below, because registerForActivityResult
     * has to be called before the fragment is started.
     */
    private final ActivityResultLauncher<String> fineLocationPermissionLauncherGeo;
    private final ActivityResultLauncher<String> bgLocationPermissionLauncherGeo;
    private String sConvertedDate, currentDate, eConvertedDate;
    /**
     * Formats unit values to two decimals, for example 5.0 becomes "5.00" and 12.35 becomes
     * "12.35".
     */
    private final DecimalFormat df = new DecimalFormat("####0.00");
    private double convertedLatitude, convertedLongitude;
    /**
     * Timestamp shared by onClick and onLongClick. Either handler ignores any event within 1000 ms
     * of the previous one.
     */
    private long mLastClickTime = 0;
    /**
     * Credentials and ids captured by getGeoFencingStatus. clickIvGeo and getRadius later build
     * GeoFenceHelper from them, and submitRadius sends the tokens as headers. selectedLatitude and
     * selectedLongitude come from the server response, and sTime and eTime come from the holiday
     * string.
     */
    private String geoSerialNo, geoEmail, geoAccessToken, geoDeviceCode, geoKey1, geoKey2, apiDeviceToken, apiAccessToken, apiRefreshToken, selectedLatitude, selectedLongitude, gUserId, eTime, sTime;
    private GeoFenceHelper geoFenceHelper;
    private LatLng latLng;
    private Group groupGeofence;

    /**
     * First character of VG273 ('1' enabled, '0' disabled). It stays the char default '\0' until a
     * non-empty holiday string has been parsed.
     */
    private char holidayModeStatus;
    /**
     * Text of the last row picked in a ValuePickerAdapter, for example "24 ℃" or "2 Hours". It
     * starts as "24".
     */
    private String rSelectedValue = "24";
    private TextView tvDate;
    private AlertDialog alertInfoDialog;

    /**
     * Set by the date pickers in chooseDates. While null, the dialog builds its payload by parsing
     * the text already in the field instead.
     */
    private Calendar sCalendar = null, eCalendar = null;
    private int mDay, mMonth, mYear;
    /**
     * Prefill texts for the start and end fields of the holiday date dialog. Empty or null leaves
     * a field blank.
     */
    private String sPopUp, ePopUp;
    private PendingIntent pendingIntent;
    private GeofencingClient geofencingClient;
    /**
     * Mirrors the geofence icon. turnOnFencing reads it to decide between enabling (status "1")
     * and disabling (status "0").
     */
    private boolean geoFencingStatus = false;
    private String limitStatus;
    private String balanceTimeText;

    /**
     * The argument is cast to StabilizerHomeFragment, so passing any other Fragment type throws
     * ClassCastException here.
     */
    public static StabilizerSettingsFragment newInstance(Fragment stabilizerHomeFragment) {
        StabilizerSettingsFragment fragment = new StabilizerSettingsFragment();
        fragment.stabilizerHomeFragment = (StabilizerHomeFragment) stabilizerHomeFragment;
        return fragment;
    }

    /**
     * Re-reads device state after returning from another screen. In WiFi mode it re-enters
     * internet mode. Over BLE it clears currentTime, so the next response is applied
     * unconditionally, then sends the read command.
     */
    private void handleResumedState() {
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            stabilizerHomeFragment.onUserSelectInternetMode();
        } else {
            stabilizerHomeFragment.currentTime = null;
            stabilizerHomeFragment.sendCommandToDevice(StabilizerConstants.VG092111, "read:VG256".getBytes());
        }
    }

    private void registerReceivers() {
        // Matched by unregisterReceivers in onDestroyView. Registering again without unregistering
        // would deliver each "BACK" broadcast twice.
        getActivity().registerReceiver(onBackReceiver, new IntentFilter("BACK"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_stabilizer_settings, container, false);
        // Initialization runs only while the fragment is attached. initData must run before
        // initClicks, because initClicks sets listeners on the views that initData binds.
        if (isAdded()) {
            registerReceivers();
            StabilizerHomeFragment.TO_SCHEDULE = false;
            initSharedPreference();
            initActions();
            initStabilizer();
            initData(v);
            initHelpers();
            initClicks();
            // Runs after every init call. Users who are not owners never see the geofence
            // controls.
            if (!isOwner()) groupGeofence.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * A stabilizer counts as owned when mStabilizer exists and isShared() is null or exactly "N".
     * Any other value, such as "Y", hides the geofence group in onCreateView.
     */
    private boolean isOwner() {
        return mStabilizer != null && (mStabilizer.isShared() == null || mStabilizer.isShared().equals("N"));
    }

    /**
     * ivEnergy is registered twice with the same listener, which leaves a single listener. Only
     * energy, sleep, holiday and geofence respond to long presses.
     */
    private void initClicks() {
        ivScheduler.setOnClickListener(this);
        ivSleepMode.setOnClickListener(this);
        ivSleepInfo.setOnClickListener(this);
        ivHolidayMode.setOnClickListener(this);
        ivEnergy.setOnClickListener(this);
        tvApply.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        rbUnit.setOnClickListener(this);
        rbDuration.setOnClickListener(this);
        etDuration.setOnClickListener(this);
        ivEnergyInfo.setOnClickListener(this);
        ivEnergy.setOnClickListener(this);
        ivGeoFence.setOnClickListener(this);
        ivGeoInfo.setOnClickListener(this);
        ivSchedulerInfo.setOnClickListener(this);
        ivHolidayModeInfo.setOnClickListener(this);

        ivEnergy.setOnLongClickListener(this);
        ivSleepMode.setOnLongClickListener(this);
        ivHolidayMode.setOnLongClickListener(this);
        ivGeoFence.setOnLongClickListener(this);
    }

    /**
     * Binds every view used by the fragment. It then installs the radio listeners and the bold
     * font, both of which need the bound views.
     */
    private void initData(View v) {
        tvSchedulerOn = v.findViewById(R.id.tvSchedulerOn);
        ivScheduler = v.findViewById(R.id.ivScheduler);
        tvScheduler = v.findViewById(R.id.tvScheduler);
        ivSleepMode = v.findViewById(R.id.ivSleep);
        tvSleepOn = v.findViewById(R.id.tvSleepOn);
        tvMaxTmp = v.findViewById(R.id.tvMaxTemp);
        ivSleepInfo = v.findViewById(R.id.ivSleepInfo);
        ivHolidayMode = v.findViewById(R.id.ivHolidayMode);
        tvHolidayOn = v.findViewById(R.id.tvHolidayModeOn);
        tvDate = v.findViewById(R.id.tvDate);
        ivEnergy = v.findViewById(R.id.ivEnergy);
        tvEnergyOn = v.findViewById(R.id.tvEnergyOn);
        tvApply = v.findViewById(R.id.tvApply);
        tvCancel = v.findViewById(R.id.tvCancel);
        clTransparent = v.findViewById(R.id.clTransparent);
        clEnergySettings = v.findViewById(R.id.clEnergySettings);
        rbUnit = v.findViewById(R.id.rbUnit);
        rbDuration = v.findViewById(R.id.rbDuration);
        etDuration = v.findViewById(R.id.etDuration);
        tvDuration = v.findViewById(R.id.tvDuration);
        cbDaily = v.findViewById(R.id.cbDaily);
        tvProgressEnd = v.findViewById(R.id.tvProgressEnd);
        tvProgressSelected = v.findViewById(R.id.tvProgressSelected);
        tvProgressStart = v.findViewById(R.id.tvProgressStart);
        seekBar = v.findViewById(R.id.progressBar);
        rlProgress = v.findViewById(R.id.rLProgress);
        ivEnergyInfo = v.findViewById(R.id.ivEnergyInfo);
        ivGeoFence = v.findViewById(R.id.ivGeo);
        ivGeoInfo = v.findViewById(R.id.ivGeoInfo);
        ivSchedulerInfo = v.findViewById(R.id.ivSchedulerInfo);
        ivHolidayModeInfo = v.findViewById(R.id.ivHolidayModeInfo);
        tvGeoOn = v.findViewById(R.id.tvGeoOn);
        groupGeofence = v.findViewById(R.id.groupGeofence);

        // The radio listeners reset etDuration to the first option of the newly chosen kind: "30
        // Min" for duration, "1.0 units" for units.
        setDurationAndUnitLabels();
        changeTextStyle();
    }


    /**
     * Forces the geofence UI to OFF. It does not touch the shared preference or the registered
     * fence.
     */
    public void setGeoFencingStatus() {
        ivGeoFence.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_geo_off));
        tvGeoOn.setText(getString(R.string.caps_off));
        geoFencingStatus = false;
    }

    /**
     * Stores the credentials for later geofence calls, then asks the server for the saved radius
     * settings of userId. A JSONException while building the body is caught below, and no request
     * is sent.
     */
    public void getGeoFencingStatus(String apiDeviceToken, String apiAccessToken, String apiRefreshToken, String geoSerialNo, String geoEmail, String geoDeviceCode, String geoKey1, String geoKey2, String geoAccessToken, String userId) {
        try {
            this.geoSerialNo = geoSerialNo;
            this.geoEmail = geoEmail;
            this.geoDeviceCode = geoDeviceCode;
            this.geoKey1 = geoKey1;
            this.geoKey2 = geoKey2;
            this.geoAccessToken = geoAccessToken;
            this.apiAccessToken = apiAccessToken;
            this.apiDeviceToken = apiDeviceToken;
            this.apiRefreshToken = apiRefreshToken;
            this.gUserId = userId;

            showLoadingProgress(getString(R.string.info_wait), false);

            JSONObject jsonObject = new JSONObject();
            // Only user_id goes in the body. The access and device tokens travel as headers, and
            // the refresh token goes separately to simpleJsonAuthRequest.
            jsonObject.put("user_id", userId);
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", apiAccessToken);
            headers.put("Device-Token", apiDeviceToken);
            // API call
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/index.php?getRadiusSettings", apiRefreshToken, headers, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (isAdded()) {
                        hideDataLoadingProgress();
                        // intentStatus 0 lets getRadius re-register the fence when the server says
                        // it is on. isInitiated true lets it copy the server radius into
                        // GeoFencingActivity.selectedRadius.
                        getRadius(response, 0, true);
                        // On success and on error alike, WiFi mode with no MQTT helper starts
                        // internet mode. The device connection therefore begins only after the
                        // geofence status request has finished.
                        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                            if (StabilizerHomeFragment.mqttHelper == null) {
                                stabilizerHomeFragment.onUserSelectInternetMode();
                            }
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded()) {
                        hideDataLoadingProgress();
                        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                            if (StabilizerHomeFragment.mqttHelper == null) {
                                stabilizerHomeFragment.onUserSelectInternetMode();
                            }
                        }
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a single fence with the fixed id "stabilizer_geo_fence_id" that fires on enter, exit
     * and dwell. Adding a fence whose id is already registered replaces the old one.
     */
    private void addGeoFence(LatLng latLng, float radius) {
        Geofence geoFence = geoFenceHelper.getGeoFence("stabilizer_geo_fence_id", latLng, radius, Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_ENTER);
        GeofencingRequest geofencingRequest = geoFenceHelper.getGeoFencingRequest(geoFence);
        pendingIntent = geoFenceHelper.getPendingIntent(Constants.ProductName.Stabilizer);
        // The client is created once and kept in this field, so removeGeofencing can later remove
        // fences through the same client and pendingIntent.
        if (geofencingClient == null)
            geofencingClient = LocationServices.getGeofencingClient(getActivity());

        geofencingClient.addGeofences(geofencingRequest, pendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // commit() writes synchronously, so the preference guard in startGeoFencing sees
                // true right away and does not register the fence a second time.
                getSharedPreferencesEditor().putBoolean("GEO_FENCE_STATUS", true).commit();
                StabilizerHomeFragment.GEO_FENCING_STATUS = true;
            }
        }).addOnFailureListener(e -> {
            // A failure only shows a toast. The preference keeps its old value, so the next
            // startGeoFencing call tries again.
            String errorMessage = geoFenceHelper.getErrorString(e);
            Toast.makeText(getActivity(), "" + errorMessage, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Maps the server radius string to metres. Only "100", "500", "1000" and "2000" are
     * recognised; anything else, including "", gives 100.
     */
    private float identifyRadius(String radius) {
        if (radius.equals("100"))
            return 100;
        else if (radius.equals("500"))
            return 500;
        else if (radius.equals("1000"))
            return 1000;
        else if (radius.equals("2000"))
            return 2000;
        else
            return 100;
    }

    /**
     * Registers the fence only while "GEO_FENCE_STATUS" is false. On API 29 and later it also
     * requires background location; without it, nothing happens and nothing is reported.
     */
    private void startGeoFencing() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                //We need background permission
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    //This means app has location permission all the time
                    if (!getSharedPreferences().getBoolean("GEO_FENCE_STATUS", false)) {
                        addGeoFence(latLng, identifyRadius(GeoFencingActivity.selectedRadius));
                    }
                }
            } else {
                //We are good as long as user gave us the location permission
                if (!getSharedPreferences().getBoolean("GEO_FENCE_STATUS", false)) {
                    addGeoFence(latLng, identifyRadius(GeoFencingActivity.selectedRadius));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the app is still under battery optimisation, this opens the system exemption prompt and
     * returns without contacting the server, so the user has to tap the geofence icon again.
     * Otherwise it submits status "1".
     */
    private void checkForDozeMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getActivity().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            } else {
                submitRadius("1", 0);
            }
        } else {
            submitRadius("1", 1);
        }
    }

    /**
     * Sends the radius, the coordinates and the on/off status to the server. On success it applies
     * the change locally: "1" registers the fence, anything else removes it. Request-building
     * errors are caught and nothing is sent.
     */
    private void submitRadius(String status, int intentStatus) {
        try {
            final String finalStatus = status;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", gUserId);
            // The radius comes from the static GeoFencingActivity.selectedRadius, set either by
            // that screen or by getRadius during the first fetch.
            jsonObject.put("radius", GeoFencingActivity.selectedRadius);
            jsonObject.put("latitude", selectedLatitude);
            jsonObject.put("longitude", selectedLongitude);
            jsonObject.put("status", status);
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", apiAccessToken);
            headers.put("Device-Token", apiDeviceToken);
            // API call
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/index.php?submitRadiusSettings", apiRefreshToken, headers, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (isAdded()) {
                        hideDataLoadingProgress();
                        // intentStatus 1 stops getRadius from re-registering the fence itself. The
                        // branch just below does that.
                        getRadius(response, 1, false);
                        // startGeoFencing reads "GEO_FENCE_STATUS" before the lines below
                        // overwrite it. A fence is therefore added only if the preference was
                        // still false at that moment.
                        if (finalStatus.equals("1"))
                            startGeoFencing();
                        else
                            removeGeofencing();

                        StabilizerHomeFragment.GEO_FENCING_STATUS = finalStatus.equals("1");
                        getSharedPreferencesEditor().putBoolean("GEO_FENCE_STATUS", StabilizerHomeFragment.GEO_FENCING_STATUS).commit();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (isAdded()) {
                        hideDataLoadingProgress();
                        handleError(error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Applies a radius-settings response. It always updates the geofence icon. Outside BLE mode it
     * also records the radius and coordinates and, for the first fetch (intentStatus 0) with
     * status "1", registers the fence again. Any JSON or number error is caught and skips the
     * remaining steps.
     */
    private void getRadius(JSONObject response, int intentStatus, boolean isInitiated) {
        try {
            if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
                setGeoFencingStatus(response);
            }else {
                setGeoFencingStatus(response);
                // Only on the first fetch: an empty status means nothing is saved yet, so the
                // radius defaults to "100". Otherwise the server's value is used.
                if (isInitiated ) {
                    if (response.has("radius"))
                        if (response.getString("status").equals(""))
                            GeoFencingActivity.selectedRadius = "100";
                        else
                            GeoFencingActivity.selectedRadius = response.getString("radius");
                }

                // getString throws when a key is missing, and parseDouble throws on an empty or
                // non-numeric value. Either goes to the catch below, leaving latLng unchanged and
                // skipping the re-registration.
                selectedLatitude = response.getString("latitude");
                selectedLongitude = response.getString("longitude");
                convertedLatitude = Double.parseDouble(selectedLatitude);
                convertedLongitude = Double.parseDouble(selectedLongitude);
                latLng = new LatLng(convertedLatitude, convertedLongitude);


                // While the app is not exempt from battery optimisation, the system prompt opens
                // instead and the fence is not registered on this pass.
                if (response.has("status") && intentStatus == 0) {
                    if (response.getString("status").equals("1")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Intent intent = new Intent();
                            String packageName = getActivity().getPackageName();
                            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
                            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:" + packageName));
                                startActivity(intent);
                            } else {
                                geoFenceHelper = new GeoFenceHelper(getActivity(), geoSerialNo, geoEmail, geoAccessToken, geoDeviceCode, geoKey1, geoKey2);
                                startGeoFencing();
                            }
                        } else {
                            geoFenceHelper = new GeoFenceHelper(getActivity(), geoSerialNo, geoEmail, geoAccessToken, geoDeviceCode, geoKey1, geoKey2);
                            startGeoFencing();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "" and "0" show OFF and "1" shows ON. A missing status or any other value leaves the icon
     * and geoFencingStatus as they were.
     */
    private void setGeoFencingStatus(JSONObject response) throws JSONException {
        if (response.has("status")) {
            if (response.getString("status").equals("") || response.getString("status").equals("0")) {
                refreshGeoFenceUI(false);
            }else if (response.getString("status").equals("1")){
                refreshGeoFenceUI(true);
            }
        }
    }

    /**
     * Only sets the icon, the label and geoFencingStatus. It does not add or remove a fence.
     */
    void refreshGeoFenceUI(boolean on) {
        ivGeoFence.setImageDrawable(ContextCompat.getDrawable(requireActivity(), on ? R.drawable.ic_geo_on : R.drawable.ic_geo_off));
        tvGeoOn.setText(getString(on ? R.string.caps_on : R.string.caps_off));
        geoFencingStatus = on;
    }

    /**
     * Fires only for the radio that becomes checked, so each switch loads the default label of the
     * new kind.
     */
    private void setDurationAndUnitLabels() {
        rbDuration.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tvDuration.setText(getString(R.string.duration));
                etDuration.setText("30 Min");
            }
        });
        rbUnit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tvDuration.setText(getString(R.string.enter_unit));
                etDuration.setText("1.0 units");
            }
        });
    }

    /**
     * The typeface is looked up by the font name held in R.string.fontName_bold.
     */
    private void changeTextStyle() {
        tvScheduler.setTypeface(FontCache.getTypeface(getActivity().getString(R.string.fontName_bold), getContext()));
    }

    /**
     * Does something only when this fragment instance has registered a fence, because both fields
     * are set in addGeoFence. The preference is cleared before the removal call.
     */
    private void removeGeofencing() {
        if (geofencingClient != null && pendingIntent != null) {
            getSharedPreferencesEditor().putBoolean("GEO_FENCE_STATUS", false).commit();

            geofencingClient.removeGeofences(pendingIntent);
        }
    }

    /**
     * VG004 holds the schedules. Empty means no schedules, so the scheduler shows as off.
     */
    private void handleScheduler() {
        if (!subscriberResponse.getVG029().getVG004().equals(""))
            validateScheduler(subscriberResponse.getVG029().getVG004());
        else
            turnOffScheduler();
    }

    /**
     * Unlike the no-active-schedule case in validateScheduler, this hides the ON/OFF label.
     */
    private void turnOffScheduler() {
        tvSchedulerOn.setVisibility(View.INVISIBLE);
        ivScheduler.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.scheduler_white));
        tvSchedulerOn.setText(getActivity().getString(R.string.caps_off));
    }

    /**
     * Splits VG004 on commas and looks for one active schedule. Entries with 12 or fewer
     * characters are skipped. For example, with "x,abcdefghijkl1", the first entry is too short
     * and the second has '1' at index 12, so the scheduler shows ON.
     */
    private void validateScheduler(String vg004) {
        schedulerStatus = false;
        if (!vg004.equals("")) {
            schedules = vg004.split(",");
        }
        // A schedule is active when its 13th character is '1'
        for (int i = 0; i < schedules.length; i++) {
            if (schedules[i].length() > 12) {
                if (schedules[i].charAt(12) == '1') {
                    schedulerStatus = true;
                    break;
                }
            }
        }
        if (schedulerStatus) {
            changeScheduleStatus(SCHEDULED);
        } else {
            // No schedule is active: the label stays visible and shows OFF, with the white icon.
            tvSchedulerOn.setVisibility(View.VISIBLE);
            ivScheduler.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.scheduler_white));
            tvSchedulerOn.setText(getActivity().getString(R.string.caps_off));
        }
    }

    /**
     * Arguments for changeScheduleStatus. Any other value changes nothing.
     */
    private static final int NOT_SCHEDULED = 0;
    private static final int SCHEDULED = 1;

    private void changeScheduleStatus(int status) {
        switch (status) {
            case NOT_SCHEDULED:
                tvSchedulerOn.setVisibility(View.INVISIBLE);
                ivScheduler.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.scheduler_white));
                tvSchedulerOn.setText(getActivity().getString(R.string.caps_off));
                break;
            case SCHEDULED:
                tvSchedulerOn.setVisibility(View.VISIBLE);
                ivScheduler.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.scheduler));
                tvSchedulerOn.setText(getActivity().getString(R.string.caps_on));
                break;
        }
    }

    /**
     * Public refresh hook. It does nothing once the fragment is detached.
     */
    public void getSettings() {
        if (isAdded()) handleSubscriberResponse();
    }

    /**
     * Applies the latest subscriberResponse. With a null response nothing changes, and the loading
     * indicator stays up.
     */
    private void handleSubscriberResponse() {
        if (subscriberResponse != null) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                try {
                    // In WiFi mode, currentTime is stamped at local writes. A response whose VG008
                    // time is not after that stamp is dropped, so an older server state cannot
                    // overwrite the UI already changed locally. A parse failure is caught, and the
                    // progress indicator then stays visible.
                    if (stabilizerHomeFragment.currentTime != null) {
                        Date respTime = DateConversion.getConvertedDate(subscriberResponse.getVG029().getVG008());
                        if (respTime.after(stabilizerHomeFragment.currentTime))
                            handleSettings();
                    } else {
                        handleSettings();
                    }
                    hideDataLoadingProgress();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // BLE responses answer the device directly and are always applied. Clearing
                // currentTime removes the WiFi gate.
                stabilizerHomeFragment.currentTime = null;
                handleSettings();
                hideDataLoadingProgress();
            }
        }
    }

    /**
     * Pairs with registerReceivers in onCreateView.
     */
    private void unregisterReceivers() {
        if (onBackReceiver != null) getActivity().unregisterReceiver(onBackReceiver);
    }

    /**
     * Refreshes the four device-driven features in turn. Geofence state is handled separately
     * through getGeoFencingStatus and onResume.
     */
    private void handleSettings() {
        if (isAdded()) {
            handleScheduler();
            handleSleepMode();
            handleHolidayMode(subscriberResponse.getVG029().getvG273().trim());
            handleEnergyLimit();
        }
    }

    /**
     * Parses VG192: characters 0–2 are the limit and 3–5 the duration (either may be "999"), 6 is
     * the mode digit, 7 the limit status, 8–10 and 11 onward the counters. For example,
     * "999060200000360" gives limit "999", duration "060" and mode 2, so energy shows ON.
     * Exceptions from short or non-numeric strings are caught, and the state stays as it was.
     */
    private void handleEnergyLimit() {
        try {
            String a7 = subscriberResponse.getVG029().getVg192().trim();
            limit = charAt(a7,0) + "" + charAt(subscriberResponse.getVG029().getVg192().trim(),1) + charAt(subscriberResponse.getVG029().getVg192().trim(),2) + "";
            duration = charAt(subscriberResponse.getVG029().getVg192().trim(),3) + "" + charAt(subscriberResponse.getVG029().getVg192().trim(), 4) + charAt(subscriberResponse.getVG029().getVg192().trim(), 5);
            // smartLimit is the numeric form of the limit field, with spaces removed before
            // parsing. "999" marks a duration-based limit.
            smartLimit = Integer.parseInt((charAt(subscriberResponse.getVG029().getVg192().trim(),0) + "" + charAt(subscriberResponse.getVG029().getVg192().trim(),1)+ charAt(subscriberResponse.getVG029().getVg192().trim(),2)).replace(" ", ""));
            // Re-reads limit from the untrimmed string, overwriting the value built from trimmed
            // characters above. subLimit keeps the same text.
            this.limit = this.subLimit = subscriberResponse.getVG029().getVg192().substring(0, 3).trim();
            duration = charAt(subscriberResponse.getVG029().getVg192().trim(),3) + "" + charAt(subscriberResponse.getVG029().getVg192().trim(),4) + charAt(subscriberResponse.getVG029().getVg192().trim(),5);
            if (smartLimit != 999) {
                String month = charAt(subscriberResponse.getVG029().getVg192().trim(),0) + "" + charAt(subscriberResponse.getVG029().getVg192().trim(),1) + charAt(subscriberResponse.getVG029().getVg192().trim(),2) + "";
            }
            // The mode digit is read only when the trimmed string is longer than six characters.
            // Shorter strings leave the energy icon and seek bar untouched.
            if (subscriberResponse.getVG029().getVg192().trim().length() > 6) {
                this.duration = this.subDuration = subscriberResponse.getVG029().getVg192().substring(3, 6).trim();
                int result1Val = Integer.parseInt((charAt(subscriberResponse.getVG029().getVg192().trim(),6) + "").
                        replace(" ", ""));
                this.smartMode = result1Val;
                this.mode = result1Val;
                // Modes 2 and 6 count as enabled. This flag later tells onOffEnergy whether a tap
                // switches the limit on or off.
                isSmartEnabled = result1Val == 2 || result1Val == 6;
                if (isSmartEnabled) {
                    ivEnergy.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_energy_on));
                    tvEnergyOn.setText(getString(R.string.caps_on));
                    showSeekBar();
                    updateSmartBalance();
                } else {
                    ivEnergy.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_energy_off));
                    tvEnergyOn.setText(getString(R.string.caps_off));
                    hideSeekBar();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The thumb is made invisible, so the bar is display-only. mutate() gives this view its own
     * drawable state, so the alpha change does not spread to other users of the same drawable.
     */
    private void showSeekBar() {
        rlProgress.setVisibility(View.VISIBLE);
        tvProgressSelected.setVisibility(View.VISIBLE);
        tvProgressEnd.setVisibility(View.VISIBLE);
        tvProgressStart.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        seekBar.getThumb().mutate().setAlpha(0);
    }

    /**
     * Hides the progress row and all three labels that belong to it.
     */
    private void hideSeekBar() {
        rlProgress.setVisibility(View.GONE);
        tvProgressSelected.setVisibility(View.GONE);
        tvProgressEnd.setVisibility(View.GONE);
        tvProgressStart.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
    }

    /**
     * Fills the progress bar from VG192 with a 0.1 scale. a1 is the unit limit (characters 0–2),
     * a2 the duration in hours (3–5) and a3 the used units (8–10). When the mode digit is 0, the
     * bar and the labels show zero. Parse errors are caught, and the previous values stay on
     * screen.
     */
    private void updateSmartBalance() {
        try {
            double a1 = subscriberResponse.getVG029().getVg192().isEmpty() ? 0 : Integer.parseInt(subscriberResponse.getVG029().getVg192().substring(0, 3).trim()) * 0.1;
            double a2 = subscriberResponse.getVG029().getVg192().isEmpty() ? 0 : Integer.parseInt(subscriberResponse.getVG029().getVg192().substring(3, 6).trim()) * 0.1;
            double a3 = subscriberResponse.getVG029().getVg192().isEmpty() ? 0 : Integer.parseInt(subscriberResponse.getVG029().getVg192().substring(8, 11).trim()) * 0.1;
            double smartResultVal = Integer.parseInt(charAt(subscriberResponse.getVG029().getVg192().trim(),0)+ "" + charAt(subscriberResponse.getVG029().getVg192().trim(),1)+ charAt(subscriberResponse.getVG029().getVg192().trim(),2) + "");
            int result1Val = Integer.parseInt(charAt(subscriberResponse.getVG029().getVg192().trim(),6)  + "");
            // A limit field of 999 selects the duration branch. Elapsed time then comes from
            // characters 11–14 in tens of seconds, and it is used only when those characters are
            // all digits.
            if (smartResultVal == 999) {
                // Duration based limit: show the elapsed time against the selected duration
                String subKwStringVal = subscriberResponse.getVG029().getVg192().substring(11, 15).trim();
                if (subKwStringVal.matches("[0-9]+")) {
                    long a4 = subscriberResponse.getVG029().getVg192().isEmpty() ? 0 : Integer.parseInt(subscriberResponse.getVG029().getVg192().substring(11, 15).trim()) * 10;
                    // Total seconds of the chosen duration. For example, duration "060" gives a2 =
                    // 6.0, so the total is 360 × 60 = 21600.
                    long result = (long) (60 * a2) * 60;
                    String endTime = "";
                    // Finds the list entry whose hour equals a2 to label the end of the bar. For
                    // a2 = 6.0 that is "06:00:00". If nothing matches, the label is empty.
                    for (Duration res : getDurationList()) {
                        if (res.getHour() == a2) {
                            endTime = res.getTimeString();
                            break;
                        }
                    }
                    tvProgressEnd.setText(endTime);
                    String balance = calculateTime(result1Val != 0 ? a4 : 0);
                    tvProgressSelected.setText(balance);
                    // Elapsed share as a percentage. For example, "0360" gives a4 = 3600 seconds,
                    // and 3600 / 21600 × 100 truncates to 16, with the label showing "01:00:00".
                    int progress = (result1Val == 0 ? 0 : (int) (a4 * 1f / (result * 1f) * 100f));
                    seekBar.setProgress(progress);
                    // Moves the balance label to the thumb's left edge so it follows the progress.
                    int currentSeekPos = seekBar.getThumb().getBounds().left;
                    tvProgressSelected.setX(currentSeekPos);

                    tvProgressStart.setText("00:00:00");
                    seekBar.setClickable(false);
                }
            } else {
                // Unit branch. For example, limit "050" and used "025" give a1 = 5.0 and a3 = 2.5.
                // The end label shows "5.00 UNIT", the current one "2.50 UNIT", and progress (2.5
                // / 5.0) × 100 = 50.
                tvProgressStart.setText("0.00 UNIT");
                tvProgressEnd.setText((result1Val != 0 ? df.format(a1) : 0) + " UNIT");
                tvProgressSelected.setText((result1Val != 0 ? df.format(a3) : 0) + " UNIT");
                int progress = (result1Val == 0 ? 0 : (int) ((a3 / a1) * 100));
                seekBar.setProgress(progress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats seconds as HH:mm:ss. Whole days are taken out of the hours, so 90061 seconds gives
     * days 1 and then "01:01:01". Durations here stop at 16 hours and never reach a day.
     */
    private String calculateTime(long seconds) {
        int days = (int) TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (days * 24L);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60L);
        long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) * 60L);
        return String.format("%02d", hours) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);
    }

    /**
     * Splits the VG273 string after its status character: characters 1–14 hold the start as
     * yyyyMMddHHmmss and 15 onward the end. They become "yyyy/MM/dd HH:mm:ss" strings in sTime and
     * eTime, then display forms in sConvertedDate and eConvertedDate. The string needs at least 28
     * characters.
     */
    private void saveStartTimeAndEndTime(String holidaySettings) {
        sTime = holidaySettings.substring(1, 5).concat("/").concat(holidaySettings.substring(5, 7) + "/").concat(holidaySettings.substring(7, 9) + " ").concat(holidaySettings.substring(9, 11) + ":").concat(holidaySettings.substring(11, 13) + ":").concat(holidaySettings.substring(13, 15));
        eTime = holidaySettings.substring(15, 19).concat("/").concat(holidaySettings.substring(19, 21) + "/").concat(holidaySettings.substring(21, 23) + " ").concat(holidaySettings.substring(23, 25) + ":").concat(holidaySettings.substring(25, 27) + ":").concat(holidaySettings.substring(27));
        sConvertedDate = DateConversion.getConvertedTime(sTime, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_HOLIDAY_NEW);
        eConvertedDate = DateConversion.getConvertedTime(eTime, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_HOLIDAY_NEW);
    }

    /**
     * Status '1' whose start is equal to or before today shows ON with both dates. A start after
     * today (isGreaterDate(today, start)) shows OFF but still lists the dates. Any other status
     * clears the dates and shows OFF.
     */
    private void handleHolidayMode(String holMode) {
        if (!Objects.equals(holMode, "")) {
            holidayModeStatus = holMode.charAt(0);
            saveStartTimeAndEndTime(holMode);
        }
        if (holMode.charAt(0) == '1') {
            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);
            if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                ivHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_selected));
                tvHolidayOn.setText(getActivity().getString(R.string.caps_on));
                String myDate = getActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + "\n" + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                tvDate.setText(myDate);
            } else if (DateConversion.isLesserDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                ivHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_selected));
                tvHolidayOn.setText(getActivity().getString(R.string.caps_on));
                String myDate = getActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + "\n" + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                tvDate.setText(myDate);
            } else if (DateConversion.isGreaterDate(currentDate, sConvertedDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                ivHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
                tvHolidayOn.setText(getActivity().getString(R.string.caps_off));
                String myDate = getActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + "\n" + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                tvDate.setText(myDate);
            }
        } else {
            tvHolidayOn.setText(getActivity().getString(R.string.caps_off));
            tvDate.setText("");
            ivHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
        }
    }

    /**
     * VG007 holds the sleep settings. Characters 9–10 are the maximum temperature, and the last
     * character is the on/off flag.
     */
    private void handleSleepMode() {
        sleepSettings = subscriberResponse.getVG029().getvG007();
        sleepModeMaxTemp = subscriberResponse.getVG029().getvG007().substring(9, 11).trim();

        // Only a final '1' or '0' changes the UI. Any other last character leaves the sleep icon
        // and fields as they were.
        if (sleepSettings.endsWith("1")) {
            ivSleepMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_sleep_on));
            tvSleepOn.setText(getString(R.string.caps_on));
            tempForSleep = sleepSettings.substring(10, 12).trim();
            // Showing the maximum temperature.
            tvMaxTmp.setText(getString(R.string.max_temp) + sleepModeMaxTemp + "℃");
            isSleepEnabled = true;
        } else if (sleepSettings.endsWith("0")) {
            ivSleepMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_sleep_off));
            tvSleepOn.setText(getString(R.string.caps_off));
            tvMaxTmp.setText("");
            tempForSleep = sleepSettings.substring(10, 12).trim();
            isSleepEnabled = false;
        }
    }

    /**
     * Unregisters here because the receiver is registered in onCreateView, so each create/destroy
     * view pair adds and removes it exactly once.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReceivers();
    }

    /**
     * Dismisses every dialog this fragment may still be showing, so none outlives the activity
     * window. The mAlertHelper dialog is checked with isShowing first.
     */
    @Override
    public void onDestroy() {
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
        if (alertDialog != null) alertDialog.dismiss();
        if(alertInfoDialog != null && alertInfoDialog.isShowing())
            alertInfoDialog.dismiss();

        if (alertDialogManufacturer!= null && alertDialogManufacturer.isShowing())
            alertDialogManufacturer.dismiss();

        super.onDestroy();
    }

    /**
     * Shown when holiday mode is off and needs dates before it can be switched on.
     */
    private void showDelayAlert() {
        mAlertHelper.showAlert("", getActivity().getString(R.string.enter_date), getActivity().getString(R.string.ok), false);
    }

    /**
     * Dispatches taps by view id. The 1000 ms debounce below drops repeated taps, including a tap
     * that follows a long press which set the same timestamp.
     */
    @Override
    public void onClick(View view) {
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) return;
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.ivSleep:
                // Sleep can be switched on only once a remote is configured. Remote data that is
                // empty or contains "all.tx" asks for AC setup first. A "cust" remote needs at
                // least 14 comma-separated entries after index 5.
                if (!isSleepEnabled) {
                    String remoteString = subscriberResponse.getVG029().getvG991();
                    // Counts entries after index 5. For example, a value with three
                    // comma-separated items there gives 3, which is below 14, so sleep is refused.
                    int no = remoteString.contains("cust") ? (remoteString.substring(5).split(",").length) : 0;
                    if (remoteString.contains("all.tx") || remoteString.length() == 0) {
                        mAlertHelper.showAlert(getString(R.string.plz_configure_ac), getString(R.string.ok), false);
                    } else if (remoteString.contains("cust") && no < 14) {
                        mAlertHelper.showAlert(getString(R.string.custom_remote_add_all), getString(R.string.ok), false);
                    } else
                        mAlertHelper.showAlert(null, getActivity().getString(R.string.are_you_sure_enable_sleep), getActivity().getString(R.string.yes), getActivity().getString(R.string.no), (dialog, which) -> {
                            // The UI switches to ON right after the write is sent, without waiting
                            // for the device to answer. The next handleSettings run brings it in
                            // line again.
                            enableSleep('1');
                            ivSleepMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_sleep_on));
                            tvSleepOn.setText(getString(R.string.caps_on));
                            tempForSleep = sleepSettings.substring(10, 12).trim();
                            tvMaxTmp.setText(getString(R.string.max_temp) + subscriberResponse.getVG029().getvG007().substring(9, 11) + "℃");
                        }, (dialog, which) -> dialog.dismiss(), false);
                } else {
                    // Switching sleep off needs no confirmation and clears the temperature label
                    // at once.
                    enableSleep('0');
                    ivSleepMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_sleep_off));
                    tvSleepOn.setText(getString(R.string.caps_off));
                    tvMaxTmp.setText("");
                }
                break;
            case R.id.ivGeoInfo:
                showInfoPopup(GEO_FENCE);
                break;
            case R.id.ivGeo:
                // Geofencing works only over WiFi. A short tap goes through the battery-exemption
                // and permission checks and ends in clickIvGeo.
                if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                    ivGeoLongClick = false;
                    checkBatteryOptimizationGeo();
                } else
                    mAlertHelper.showAlert(getString(R.string.cannot_operate_geo_ble), getString(R.string.ok), false);
                break;
            case R.id.ivScheduler:
                handleScheduleClick();
                break;
            case R.id.ivSleepInfo:
                showInfoPopup(SLEEP);
                break;
            case R.id.ivHolidayMode:
                // When holiday mode is on, a start of today offers a plain disable, a future start
                // offers edit or disable, and other cases (start in the past) offer disable. When
                // it is off, a start of today sends an enable directly; otherwise the user is
                // asked for dates.
                vibrateTheDevice();
                if (holidayModeStatus == '1') {
                    currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);
                    if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                        vibrateTheDevice();
                        disableHolidayMode();
                    } else if (DateConversion.isGreaterDate(currentDate, sConvertedDate, DateConversion.FORMAT_HOLIDAY_NEW))
                        mAlertHelper.showAlert("", getActivity().getString(R.string.overrite_date), getActivity().getString(R.string.edit), getActivity().getString(R.string.disable), (dialog, which) -> {
                            if (isAdded()) {
                                sPopUp = sConvertedDate;
                                ePopUp = eConvertedDate;
                                chooseDates();
                            }
                        }, (dialog, which) -> {
                            // Disable without a confirmation. The WiFi path updates the UI right
                            // away and stamps currentTime, so older responses are ignored. The BLE
                            // path sets WRITE_FLAG and waits for the device.
                            if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                                ivHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
                                stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
                                tvDate.setText("");
                                holidayModeStatus = '0';
                                tvHolidayOn.setText(getActivity().getString(R.string.caps_off));
                                stabilizerHomeFragment.callPublish("VG273:0", 0, 0);
                            }else {
                                stabilizerHomeFragment.currentTime = null;
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                                StabilizerHomeFragment.WRITE_FLAG = true;
                                stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG2730, "VG273:0".getBytes());
                                ivHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
                                holidayModeStatus = '0';
                            }

                        },true);
                    else {
                        vibrateTheDevice();
                        disableHolidayMode();
                    }
                } else {
                    vibrateTheDevice();
                    if (holidayModeStatus == '0') {
                        /*when holiday is disabled */
                        currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE_24);
                        if (DateConversion.isEqualDate(sTime, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                            sPopUp = sConvertedDate;
                            ePopUp = sConvertedDate;
                            if (PumpPref.getInstance(getContext()).isPumpInWiFiMode())
                                stabilizerHomeFragment.callPublish("VG273:1", 0, 0);
                            else
                                stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG2730, "VG273:1".getBytes());

                        } else if (DateConversion.isGreaterDate(sTime, currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                            sPopUp = "";
                            ePopUp = "";
                            if (isAdded()) showDelayAlert();
                        } else {
                            sPopUp = sConvertedDate;
                            ePopUp = eConvertedDate;
                            if (isAdded()) showDelayAlert();
                        }
                    }
                }
                break;
            case R.id.ivHolidayModeInfo:
                showInfoPopup(HOLIDAY_MODE);
                break;
            case R.id.ivSchedulerInfo:
                showInfoPopup(SCHEDULER);
                break;
            case R.id.ivEnergyInfo:
                showInfoPopup(SMART_ENERGY);
                break;
            case R.id.ivEnergy:
                vibrateDevice();
                // Toggles the limit without opening the sheet. onOffEnergy then keeps or zeroes
                // the counters depending on the current state.
                if (subscriberResponse.getVG029() != null && subscriberResponse.getVG029().getVg192() != null)
                    onOffEnergy(0);
                break;
            case R.id.tvApply:
                if (subscriberResponse.getVG029() != null && subscriberResponse.getVG029().getVg192() != null) {
                    // Character 7 of VG192 is the limit status. When it is "1", Apply offers a
                    // reset instead of writing new settings.
                    limitStatus = charAt(subscriberResponse.getVG029().getVg192(),7) + "";
                    if (limitStatus.equals("1"))
                        onResetLimitClicked();
                    else
                        onOffEnergy(1);
                }
                break;
            case R.id.tvCancel:
                hideEnergySettings(View.GONE);
                break;
            case R.id.rbUnit:
                // Unit and duration fields each start from the first entry of their list: "1.0
                // units" or "30 Min".
                etDuration.setText(getLimitList().get(0).getText());
                break;
            case R.id.rbDuration:
                etDuration.setText(getDurationList().get(0).getText());
                break;
            case R.id.etDuration:
                // Tapping the field opens the picker for whichever radio is checked. With neither
                // checked, nothing opens.
                if (rbDuration.isChecked()) {
                    convertDurationToStringArray();
                    pickTemp(1);
                } else if (rbUnit.isChecked()) {
                    convertUnitToStringArray();
                    pickTemp(2);
                }
                break;
        }
    }

    /**
     * Chooses the direction from geoFencingStatus: off goes through the battery check to
     * submitRadius("1"), on goes straight to submitRadius("0").
     */
    private void turnOnFencing() {
        if (!geoFencingStatus) {
            checkForDozeMode();
        } else submitRadius("0", 2);
    }

    /**
     * Array size 15 matches the 15 entries of getLimitList. Adding entries there also means
     * growing this array.
     */
    private void convertUnitToStringArray() {
        sUnitList = new String[15];
        for (int i = 0; i < getLimitList().size(); i++) {
            sUnitList[i] = getLimitList().get(i).getText();
        }
    }

    /**
     * Array size 9 matches the 9 entries of getDurationList.
     */
    private void convertDurationToStringArray() {
        sDurationList = new String[9];
        for (int i = 0; i < getDurationList().size(); i++) {
            sDurationList[i] = getDurationList().get(i).getText();
        }
    }

    /**
     * View.GONE closes the energy sheet and re-enables the other controls. View.VISIBLE opens it,
     * fills the checkbox and radios from the stored fields and disables the other controls. Any
     * other value does nothing.
     */
    private void hideEnergySettings(int onVisible) {
        if (onVisible == View.GONE) {
            clEnergySettings.setVisibility(View.GONE);
            clTransparent.setVisibility(View.GONE);
            disableSettings(true);
        } else if (onVisible == View.VISIBLE) {
            clEnergySettings.setVisibility(View.VISIBLE);
            clTransparent.setVisibility(View.VISIBLE);
            // Daily is ticked for modes 4 and 6 and cleared for 0 and 2. Any other mode leaves the
            // checkbox as it was.
            if (smartMode == 4 || smartMode == 6) {
                cbDaily.setChecked(true);
            } else if (smartMode == 0 || smartMode == 2) {
                cbDaily.setChecked(false);
            }
            // if limit = 999, duration is changed. If duration is 999, limit is changed.
            if (limit.equals("999") && duration.equals("999")) {
                rbUnit.setChecked(true);
                rbDuration.setChecked(false);
                etDuration.setText(getLimitList().get(0).getText());
            } else if (limit.equals("999")) {
                rbUnit.setChecked(false);
                rbDuration.setChecked(true);
                etDuration.setText(getHourDuration(duration));
            } else if (duration.equals("999")) {
                rbUnit.setChecked(true);
                rbDuration.setChecked(false);
                etDuration.setText(getHourLimit(limit));
            }

            disableSettings(false);
        }
    }

    /**
     * Turns a limit id into its label, for example "050" into "5.0 units". An unknown id falls
     * back to "1.0 units".
     */
    private String getHourLimit(String hourId) {
        String text = "";
        for (int i = 0; i < getLimitList().size(); i++) {
            if (getLimitList().get(i).getHourId().equals(hourId)) {
                text = getLimitList().get(i).getText();
                break;
            }
        }
        return text.equals("") ? "1.0 units" : text;
    }

    /**
     * Turns a duration id into its label, for example "060" into "6 Hours". An unknown id falls
     * back to "30 Min".
     */
    private String getHourDuration(String hourId) {
        String text = "";
        for (int i = 0; i < getDurationList().size(); i++) {
            if (getDurationList().get(i).getHourId().equals(hourId)) {
                text = getDurationList().get(i).getText();
                break;
            }
        }
        return text.equals("") ? "30 Min" : text;
    }

    /**
     * true enables the feature controls and false disables them. The parameter states the new
     * enabled state.
     */
    private void disableSettings(boolean enable) {
        ivGeoInfo.setEnabled(enable);
        ivGeoFence.setEnabled(enable);
        ivSchedulerInfo.setEnabled(enable);
        ivScheduler.setEnabled(enable);
        ivSleepInfo.setEnabled(enable);
        ivSleepMode.setEnabled(enable);
        ivEnergyInfo.setEnabled(enable);
        ivEnergy.setEnabled(enable);
        ivHolidayMode.setEnabled(enable);
        ivHolidayModeInfo.setEnabled(enable);
    }

    /**
     * Reverse of getHourDuration: a label such as "2 Hours" gives "020". Text that matches no
     * entry gives "", which then ends up in the VG192 payload.
     */
    private String getDurationHour(String text) {
        String hourId = "";
        for (int i = 0; i < getDurationList().size(); i++) {
            if (getDurationList().get(i).getText().equals(text)) {
                hourId = getDurationList().get(i).getHourId();
                break;
            }
        }
        return hourId;
    }

    /**
     * Reverse of getHourLimit: a label such as "1.5 units" gives "015". Text that matches no entry
     * gives "".
     */
    private String getDurationLimit(String text) {
        String hourId = "";
        for (int i = 0; i < getLimitList().size(); i++) {
            if (getLimitList().get(i).getText().equals(text)) {
                hourId = getLimitList().get(i).getHourId();
                break;
            }
        }
        return hourId;
    }

    /**
     * Payload kept in a field so that the confirmation dialogs' callbacks send the value built
     * just before they were shown.
     */
    private String data;

    /**
     * isConfirmed 1 applies the energy sheet. 0 toggles the current limit: off to on keeps the
     * counters, on to off zeroes them. Characters 8–10 and 11 onward of VG192 are the counters
     * carried over when switching on.
     */
    private void onOffEnergy(int isConfirmed) {
        data = "";
        limitStatus = charAt(subscriberResponse.getVG029().getVg192(),7) + "";
        String weekly = subscriberResponse.getVG029().getVg192().substring(8, 11).trim();
        String monthly = subscriberResponse.getVG029().getVg192().substring(11).trim();
        char energyStatus = subscriberResponse.getVG029().getVg192().charAt(6);
        if (isConfirmed == 1) {
            // Daily (the checkbox) selects mode 6, otherwise mode 2. Applying the sheet always
            // leaves the limit on.
            mode = cbDaily.isChecked() ? 6 : 2;

            // Duration layout: "999" + hour id + mode + limit status + "0" + "000000". For
            // example, "2 Hours", daily, status '0' gives "999020600000000".
            if (rbDuration.isChecked())
                data = "999" + getDurationHour(etDuration.getText().toString()) + mode + limitStatus + "0" + "000000";
            else if (rbUnit.isChecked())
                data = getDurationLimit(etDuration.getText().toString()) + "999" + mode + limitStatus + "0" + "000000";
            hideSettings();
            showLoadingProgress(getString(R.string.info_wait), false);
            publishWriteVG192(data);
        } else if (!isSmartEnabled) {
            // Switching on maps off mode 0 to 2 and off mode 4 to 6, so the daily choice survives
            // the toggle.
            if (energyStatus == '0')
                mode = 2;
            else if (energyStatus == '4')
                mode = 6;
            if (limit.equals("999"))
                data = "999" + duration + mode + limitStatus + weekly + monthly;
            else
                data = limit + "999" + mode + limitStatus + weekly + monthly;
            mAlertHelper.showAlert("", getString(R.string.energy_limit_confirm), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    publishWriteVG192(data);
                }
            }, (dialog, which) -> dialog.dismiss(), false);
        } else {
            // off
            if (energyStatus == '2')
                mode = 0;
            else if (energyStatus == '6')
                mode = 4;
            if (limit.equals("999"))
                data = "999" + duration + mode + limitStatus + "0" + "000000";
            else if (duration.equals("999")) {
                data = limit + "999" + mode + limitStatus + "0" + "000000";
            }
            mAlertHelper.showAlert("", getString(R.string.energy_limit_off), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    publishWriteVG192(data);
                }
            }, (dialog, which) -> dialog.dismiss(), false);
        }
    }

    /**
     * Over WiFi the whole "VG192:" string is published. Over BLE it is split: for
     * "VG192:999020600000000" the first 19 characters plus "@" are sent now, and "00" is parked in
     * StabilizerHomeFragment.nextvg192.
     */
    private void publishWriteVG192(String data) {
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            stabilizerHomeFragment.callPublish("VG192:" + data, 0, 0);
        } else {
            String sett = "VG192:" + data;
            //We have to send the settings in chunk of 20 bytes
            if (sett.length() > 19) {
                String tmp = sett.substring(0, 19).trim() + "@";
                StabilizerHomeFragment.nextvg192 = sett.substring(19).trim();
                stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG19211, tmp.trim().getBytes());
            }
        }
    }

    /**
     * Closes the sheet only when it is open, and re-enables the other controls.
     */
    private void hideSettings() {
        if (clEnergySettings.getVisibility() == View.VISIBLE) {
            clEnergySettings.setVisibility(View.GONE);
            clTransparent.setVisibility(View.GONE);
            disableSettings(true);
        }
    }

    /**
     * Reset sends a fixed VG192 payload through the WiFi or BLE path. Both buttons close the
     * energy sheet.
     */
    private void onResetLimitClicked() {
        mAlertHelper.showAlert(null, getString(R.string.reset_message), getString(R.string.reset), getString(R.string.exit), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoadingProgress(getString(R.string.info_wait), false);
                if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                    stabilizerHomeFragment.callPublish("VG192:9990010", 0, 0);
                } else {
                    stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG19233, "VG192:9990010".getBytes());
                }
                hideSettings();
                dialog.dismiss();
            }
        }, (dialog, which) -> {
            hideSettings();
            dialog.dismiss();
        }, false);

    }

    /**
     * Builds a one-button help dialog for one of the five popup types. The text resources are
     * HTML, hence Html.fromHtml. The dialog is kept in alertInfoDialog so onDestroy can dismiss
     * it.
     */
    private void showInfoPopup(int type) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_pump_info, null);
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity()).setView(view);
        ab.setPositiveButton(getActivity().getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        TextView textHeading = view.findViewById(R.id.titleText);
        TextView whatItDoes = view.findViewById(R.id.whatItDoes);
        TextView whenTouse = view.findViewById(R.id.whenToUse);
        switch (type) {
            case SCHEDULER:
                textHeading.setText(getActivity().getString(R.string.scheduler));
                whatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_schedular_stabilizer)));
                whenTouse.setText(Html.fromHtml(getActivity().getString(R.string.info_scheduler_use_stabilizer)));
                break;
            case SLEEP:
                textHeading.setText(getActivity().getString(R.string.sleep_mode));
                whatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_sleep_mode)));
                whenTouse.setText(Html.fromHtml(getActivity().getString(R.string.info_sleep_mode_use)));
                break;
            case GEO_FENCE:
                textHeading.setText(getActivity().getString(R.string.geo_fence));
                whatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_geo_fence_stabilizer)));
                whenTouse.setText(Html.fromHtml(getActivity().getString(R.string.info_geo_fence_use_stabilizer_use)));
                break;
            case HOLIDAY_MODE:
                textHeading.setText(getActivity().getString(R.string.holiday_mode));
                whatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_holiday_mode_stabilizer)));
                whenTouse.setText(Html.fromHtml(getActivity().getString(R.string.info_holiday_mode_use_stabilizer)));
                break;
            case SMART_ENERGY:
                textHeading.setText(getActivity().getString(R.string.energy_limit));
                whatItDoes.setText(Html.fromHtml(getActivity().getString(R.string.info_smart_energy)));
                whenTouse.setText(Html.fromHtml(getActivity().getString(R.string.info_smart_energy_use)));
                break;
        }
        alertInfoDialog = ab.create();
        alertInfoDialog.show();
    }

    /**
     * Replaces one character, for example replaceChar("abcd", 'X', 1) gives "aXcd". index must be
     * within the string, or substring throws.
     */
    private String replaceChar(String str, char ch, int index) {
        return str.substring(0, index) + ch + str.substring(index + 1);
    }

    /**
     * Writes the sleep flag into the last character of VG007. When switching on, it also sets
     * index 5 to '1' in the string that is sent. Example: flag '1' sends powerRes, flag '0' sends
     * res with only the last character changed.
     */
    private void enableSleep(char sleepMode) {
        showLoadingProgress(getString(R.string.info_wait), false);
        res = replaceChar(subscriberResponse.getVG029().getvG007(), sleepMode, subscriberResponse.getVG029().getvG007().length() - 1);
        powerRes = replaceChar(res, '1', 5);
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()){
            if (sleepMode == '1')
                stabilizerHomeFragment.callPublish("VG007:" + powerRes, 0, 0);
            else
                stabilizerHomeFragment.callPublish("VG007:" + res, 0, 0);
        }else {

            if (sleepMode == '1') {
                stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG00726, ("VG007:" + powerRes).trim().getBytes());
            } else {
                stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG00726, ("VG007:" + res).trim().getBytes());
            }
        }
    }

    /**
     * Sets TO_SCHEDULE before leaving. The "BACK" receiver clears it again when the user returns.
     */
    private void handleScheduleClick() {
        stabilizerHomeFragment.settingsRestart = false;
        StabilizerHomeFragment.TO_SCHEDULE = true;
        stabilizerHomeFragment.removeHandler();
        moveToSchedule();
    }

    /**
     * In WiFi mode, stamps currentTime so responses from before the visit are ignored, and stops
     * destroyService if one exists. BLE mode only removes the handler.
     */
    private void moveToSchedule() {
        if(PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
            if(stabilizerHomeFragment.destroyService != null){
                getActivity().stopService(stabilizerHomeFragment.destroyService);
            }
        }else if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            stabilizerHomeFragment.removeHandler();
        }
        BACK_TO_SETTINGS = false;
        startActivity(new Intent(stabilizerHomeFragment.getActivity(), StabilizerScheduleListActivity.class));
    }


    /**
     * Opens the editor that belongs to each feature. Returning false leaves the event unconsumed.
     * The shared mLastClickTime makes any onClick within 1000 ms return early.
     */
    @Override
    public boolean onLongClick(View view) {
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000) return true;
        mLastClickTime = SystemClock.elapsedRealtime();
        if (view.getId() == R.id.ivSleep) {
            if (isAdded()) {
                // The same remote checks as a short tap apply before the temperature picker opens,
                // but only while sleep is off. When sleep is on, the picker opens directly.
                if (!isSleepEnabled) {
                    String remoteString = subscriberResponse.getVG029().getvG991();
                    int no = remoteString.contains("cust") ? (remoteString.substring(5).split(",").length) : 0;
                    if (remoteString.contains("all.tx") || remoteString.length() == 0) {
                        mAlertHelper.showAlert(getString(R.string.plz_configure_ac), getString(R.string.ok), false);
                    } else if (remoteString.contains("cust") && no < 14) {
                        mAlertHelper.showAlert(getString(R.string.custom_remote_add_all), getString(R.string.ok), false);
                    } else pickTemp(0);
                } else
                    pickTemp(0);
            }
        } else if (view.getId() == R.id.ivHolidayMode) {
            if (isVisible()) {
                sPopUp = sConvertedDate;
                ePopUp = eConvertedDate;
                chooseDates();
            }
        } else if (view.getId() == R.id.ivEnergy)
            hideEnergySettings(View.VISIBLE);
        else if (view.getId() == R.id.ivGeo) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                // A long press marks the geofence flow so that locationPermissionAccepted opens
                // GeoFencingActivity instead of toggling. In this branch the screen opens
                // directly, without the permission checks.
                ivGeoLongClick = true;

                startFencing();
            } else
                mAlertHelper.showAlert(getString(R.string.cannot_operate_geo_ble), getString(R.string.ok), false);
        }
        return false;
    }

    /**
     * Opens the geofence screen with fixed extras that tell it which product is being edited.
     */
    private void startFencing() {
        BACK_TO_SETTINGS = false;
        Intent intent = new Intent(stabilizerHomeFragment.getActivity(), GeoFencingActivity.class);
        intent.putExtra("product_name", getString(R.string.label_model_stabilizer));
        intent.putExtra("from_product", "STBR");
        startActivity(intent);
    }

    private AlertDialog alertDialog;

    /**
     * Collects a holiday start and end date and sends VG273 with status '1'. Nothing is shown
     * while the fragment is not visible.
     */
    private void chooseDates() {
        if (isVisible()) {
            View view = getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
            EditText startDate = view.findViewById(R.id.etStartDate);
            EditText endDate = view.findViewById(R.id.etEndDate);
            if (sPopUp != null && !sPopUp.equals(""))
                startDate.setText(sPopUp);
            if (ePopUp != null && !ePopUp.equals(""))
                endDate.setText(ePopUp);

            // mYear, mMonth and mDay are shared by both pickers, so the end picker opens on the
            // day chosen for the start.
            Calendar calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);

            startDate.setOnClickListener(view1 -> {
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), (datePicker, year, monthOfYear, dayOfMonth) -> {
                    sCalendar = Calendar.getInstance();
                    sCalendar.set(Calendar.YEAR, year);
                    sCalendar.set(Calendar.MONTH, monthOfYear);
                    sCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    startDate.setText(DateConversion.convertDate(DateConversion.FORMAT_HOLIDAY_NEW, sCalendar));
                    mDay = dayOfMonth;
                    mMonth = monthOfYear;
                    mYear = year;
                }, mYear, mMonth, mDay);
                // The minimum is one second before now, so today can still be picked.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            });
            endDate.setOnClickListener(view1 -> {
                if (startDate.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_start_date), Toast.LENGTH_SHORT).show();
                } else {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), (datePicker, year, monthOfYear, dayOfMonth) -> {
                        eCalendar = Calendar.getInstance();
                        eCalendar.set(Calendar.YEAR, year);
                        eCalendar.set(Calendar.MONTH, monthOfYear);
                        eCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        endDate.setText(DateConversion.convertDate(DateConversion.FORMAT_HOLIDAY_NEW, eCalendar));
                        mDay = dayOfMonth;
                        mMonth = monthOfYear;
                        mYear = year;
                    }, mYear, mMonth, mDay);
                    datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                    datePickerDialog.show();
                }

            });

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            builder.setPositiveButton(getActivity().getString(R.string.ok), null);
            builder.setNegativeButton(getActivity().getString(R.string.cancel_btn_label), null);
            alertDialog = builder.create();
            alertDialog.show();

            // The button listeners are attached after show(). getButton returns the buttons only
            // then, and a listener set this way keeps the dialog open when validation fails.
            Button btnNegButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNegButton.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            btnNegButton.setOnClickListener(view1 -> alertDialog.dismiss());

            Button btnPosButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPosButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
            btnPosButton.setOnClickListener(view13 -> {
                currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_HOLIDAY_NEW);

                // Checks in order: start set, end set, end after start (isGreaterDate), start not
                // before today, end not before today. The first failure shows a toast and leaves
                // the dialog open.
                if (startDate.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_start_date), Toast.LENGTH_SHORT).show();
                    builder.setCancelable(false);
                } else if (endDate.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_end_date), Toast.LENGTH_SHORT).show();
                } else if (!DateConversion.isGreaterDate(startDate.getText().toString(), endDate.getText().toString(), DateConversion.FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_valid_date), Toast.LENGTH_SHORT).show();
                } else if (DateConversion.isLesserDate(startDate.getText().toString(), currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.start_date_lesser), Toast.LENGTH_SHORT).show();
                } else if (DateConversion.isLesserDate(endDate.getText().toString(), currentDate, DateConversion.FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.end_date_lesser), Toast.LENGTH_SHORT).show();
                } else {
                    alertDialog.dismiss();

                    String month1 = null, month2 = null;

                    // Without a pick in this dialog, the prefilled display text is converted to
                    // the payload date format.
                    if (sCalendar == null) {
                        month1 = DateConversion.getConvertedDate(startDate.getText().toString(), DateConversion.FORMAT_HOLIDAY_NEW, DateConversion.FORMAT_DATE_HOLIDAY);
                    }
                    if (eCalendar == null) {
                        month2 = DateConversion.getConvertedDate(endDate.getText().toString(), DateConversion.FORMAT_HOLIDAY_NEW, DateConversion.FORMAT_DATE_HOLIDAY);
                    }
                    if (sCalendar != null) {
                        month1 = DateConversion.convertDate(DateConversion.FORMAT_DATE_HOLIDAY, sCalendar);
                    }
                    if (eCalendar != null) {
                        month2 = DateConversion.convertDate(DateConversion.FORMAT_DATE_HOLIDAY, eCalendar);
                    }
                    String startDigits = month1.replaceAll("/", "");
                    String endDigits = month2.replaceAll("/", "");
                    String data = "VG273:".concat("1");
                    // Payload = "VG273:1" + start digits + "000000" + end digits + "235900", with
                    // '/' and ':' removed. The holiday runs from midnight on the start day to
                    // 23:59:00 on the end day.
                    data = data.concat(startDigits.concat("000000").replaceAll(":", "").concat(endDigits.concat("235900").replaceAll(":", "")));
                    // WiFi updates the UI right away and stamps currentTime, so responses from
                    // before this write are ignored.
                    if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                        if (DateConversion.isGreaterDate(month1, month2, DateConversion.FORMAT_DATE_HOLIDAY))
                            ivHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_selected));

                        String sDate = DateConversion.getConvertedTime(month1, DateConversion.FORMAT_DATE_HOLIDAY, DateConversion.FORMAT_HOLIDAY_NEW);
                        String eDate = DateConversion.getConvertedTime(month2, DateConversion.FORMAT_DATE_HOLIDAY, DateConversion.FORMAT_HOLIDAY_NEW);
                        String dateSet = getActivity().getString(R.string.start_date_colon) + " " + sDate + "\n" + getActivity().getString(R.string.end_date_colon) + " " + eDate;

                        tvHolidayOn.setText(getActivity().getString(R.string.caps_on));
                        tvDate.setText(dateSet);
                        stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
                        holidayModeStatus = '1';
                        showLoadingProgress(getString(R.string.info_wait), false);
                        stabilizerHomeFragment.callPublish(data, 0, 0);
                    }else {
                        stabilizerHomeFragment.currentTime = null;
                        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                        // BLE sends the first 19 characters plus "@" and parks the rest in
                        // StabilizerHomeFragment.nextHolidayInput.
                        if (data.length() > 20) {
                            String tmp = data.substring(0, 19) + "@";
                            holidayModeStatus = '1';
                            StabilizerHomeFragment.nextHolidayInput = data.substring(19);
                            stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG27311, tmp.trim().getBytes());
                        }
                        ivHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_selected));
                    }
                }
            });
        }
    }

    private AlertDialog alertDialogManufacturer;

    /**
     * isSleep selects the list: 0 sleep temperature, 1 duration, 2 unit limit. Lists 1 and 2 need
     * sDurationList or sUnitList filled first, which the etDuration tap does.
     */
    private void pickTemp(int isSleep) {
        View view = getLayoutInflater().inflate(R.layout.dialog_settings_picker, null);
        rvList = view.findViewById(R.id.rvList);
        vPickerTitle = view.findViewById(R.id.tvHeading);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (isSleep == 0) {
            ValuePickerAdapter adapter = new ValuePickerAdapter(tempList, selectedValue -> rSelectedValue = selectedValue, tempForSleep, getActivity());
            for (int i = 0; i < tempList.length; i++) {
                // Preselects the row whose text contains the current maximum temperature, for
                // example "26" selects "26 ℃".
                if (tempList[i].contains(sleepModeMaxTemp)) {
                    adapter.selectedItem = i;
                    break;
                }
            }
            rvList.setAdapter(adapter);
            vPickerTitle.setText(getString(R.string.choose_a_temp));
        } else if (isSleep == 1) {
            rvList.setAdapter(new ValuePickerAdapter(sDurationList, selectedValue -> rSelectedValue = selectedValue, "", getActivity()));
            duration = getDurationHour(rSelectedValue);
            vPickerTitle.setText(getString(R.string.select_duration));
        } else if (isSleep == 2) {
            rvList.setAdapter(new ValuePickerAdapter(sUnitList, selectedValue -> rSelectedValue = selectedValue, "", getActivity()));
            limit = getDurationLimit(rSelectedValue);//hourID
            vPickerTitle.setText(getString(R.string.select_units));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isSleep == 0) {
                    tvMaxTmp.setText(getString(R.string.max_temp) + rSelectedValue.substring(0, 2) + "℃");
                    showLoadingProgress(getString(R.string.info_wait), false);
                    // The two digits of the chosen row, for example '2' and '7' from "27 ℃", go to
                    // VG007 indices 9 and 10, and the last character becomes '1' so sleep turns
                    // on.
                    char maxTempChar1 = rSelectedValue.charAt(0);
                    char maxTempChar2 = rSelectedValue.charAt(1);
                    // Write the chosen temperature and turn on sleep mode
                    String sleepString1 = replaceChar(subscriberResponse.getVG029().getvG007(), maxTempChar1, 9);
                    String sleepString2 = replaceChar(sleepString1, maxTempChar2, 10);
                    String res = replaceChar(sleepString2, '1', subscriberResponse.getVG029().getvG007().length() - 1);
                    ivSleepMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_sleep_on));
                    tvSleepOn.setText(getString(R.string.caps_on));
                        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode())
                            stabilizerHomeFragment.callPublish("VG007:" + res, 0, 0);
                        else{
                            stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG0071117, ("VG007:" + res).trim().getBytes());

                        }
                } else if (isSleep == 1 || isSleep == 2)
                    etDuration.setText(rSelectedValue);
            }
        });
        alertDialogManufacturer = builder.create();
        alertDialogManufacturer.show();
        Button btnNegButton = alertDialogManufacturer.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnNegButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
        Button btnPosButton = alertDialogManufacturer.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPosButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Confirmed disable of holiday mode. WiFi updates the UI right away and publishes. BLE clears
     * currentTime, shows progress and sends "VG273:0".
     */
    private void disableHolidayMode() {
        mAlertHelper.showAlert("", getActivity().getString(R.string.disable_holiday), getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
            if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
                ivHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
                stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
                tvDate.setText("");
                tvHolidayOn.setText(getActivity().getString(R.string.caps_off));
                holidayModeStatus = '0';
                stabilizerHomeFragment.callPublish("VG273:0", 0, 0);
            }else {
                stabilizerHomeFragment.currentTime = null;
                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                PumpHomeFragment.WRITE_FLAG = true;
                stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG2730, "VG273:0".getBytes());
                ivHolidayMode.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
                tvHolidayOn.setText(getActivity().getString(R.string.caps_off));
            }
        }, (dialog, which) -> {
        }, false);

    }

    /**
     * The hour id is the hour count times ten in three digits, for example "005" for 0.5 hours.
     * updateSmartBalance reads it back with its 0.1 scale.
     */
    public List<Duration> getDurationList() {
        ArrayList<Duration> data = new ArrayList<>();
        data.add(new Duration("30 Min", 0.5, "005", "00:30:00"));
        data.add(new Duration("1 Hours", 1.0, "010", "01:00:00"));
        data.add(new Duration("2 Hours", 2.0, "020", "02:00:00"));
        data.add(new Duration("3 Hours", 3.0, "030", "03:00:00"));
        data.add(new Duration("4 Hours", 4.0, "040", "04:00:00"));
        data.add(new Duration("6 Hours", 6.0, "060", "06:00:00"));
        data.add(new Duration("8 Hours", 8.0, "080", "08:00:00"));
        data.add(new Duration("12 Hours", 12.0, "120", "12:00:00"));
        data.add(new Duration("16 Hours", 16.0, "160", "16:00:00"));
        return data;
    }

    /**
     * The id is the unit count times ten in three digits, for example "025" for 2.5 units,
     * matching the 0.1 scale in updateSmartBalance.
     */
    public List<Duration> getLimitList() {
        ArrayList<Duration> data = new ArrayList<>();
        data.add(new Duration("1.0 units", 1.0, "010"));
        data.add(new Duration("1.5 units", 1.5, "015"));
        data.add(new Duration("2.0 units", 2.0, "020"));
        data.add(new Duration("2.5 units", 2.5, "025"));
        data.add(new Duration("3.0 units", 3.0, "030"));
        data.add(new Duration("4.0 units", 4.0, "040"));
        data.add(new Duration("5.0 units", 5.0, "050"));
        data.add(new Duration("8.0 units", 8.0, "080"));
        data.add(new Duration("10.0 units", 10.0, "100"));
        data.add(new Duration("15.0 units", 15.0, "150"));
        data.add(new Duration("20.0 units", 20.0, "200"));
        data.add(new Duration("25.0 units", 25.0, "250"));
        data.add(new Duration("30.0 units", 30.0, "300"));
        data.add(new Duration("40.0 units", 40.0, "400"));
        data.add(new Duration("50.0 units", 50.0, "500"));
        return data;
    }

    @Override
    public void onResume() {
        super.onResume();
        // BLE mode re-reads device state 90 ms after resuming, once the handler has been removed
        // and TO_SCHEDULE cleared.
        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            stabilizerHomeFragment.removeHandler();
            StabilizerHomeFragment.TO_SCHEDULE = false;
            final Handler handler = new Handler();
            handler.postDelayed(() -> {
                stabilizerHomeFragment.sendCommandToDevice(StabilizerConstants.VG092111, "read:VG256".getBytes());
            }, 90);
        }
        else if(PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            // When IrisHomeFragment.GEO_FENCING_INSIDE is set, the registered fence is removed,
            // which clears the preference.
            if (IrisHomeFragment.GEO_FENCING_INSIDE) {
                ivGeoFence.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_geo_on));
                tvGeoOn.setText(getString(R.string.caps_on));
                geoFencingStatus = true;
                removeGeofencing();
            }
            // The final icon state always comes from "GEO_FENCE_STATUS" and overrides the ON shown
            // just above.
            refreshGeoFenceUI(getSharedPreferences().getBoolean("GEO_FENCE_STATUS", false));
            if (BACK_TO_SETTINGS) {
                if (StabilizerHomeFragment.mqttHelper == null) {
                    stabilizerHomeFragment.onUserSelectInternetMode();
                }
            }
        }
    }

    /**
     * End of the short-tap geofence flow. It rebuilds GeoFenceHelper from the stored credentials,
     * then toggles through turnOnFencing.
     */
    void clickIvGeo() {
        stabilizerHomeFragment.removeHandler();
        showLoadingProgress(getString(R.string.info_wait), false);
        geoFenceHelper = new GeoFenceHelper(getActivity(), geoSerialNo, geoEmail, geoAccessToken, geoDeviceCode, geoKey1, geoKey2);
        turnOnFencing();
    }

    /**
     * Tells locationPermissionAccepted whether a long press (open the geofence screen) or a tap
     * (toggle) started the flow.
     */
    private boolean ivGeoLongClick = false;
    private final int BACKGROUND_ACCESS = 1002;
    /**
     * Request code used only when ActivityCompat.requestPermissions is called from the disclosure
     * dialog.
     */
    private final int PERMISSION_FINE_LOCATION = 1003;
    {
        // On API 29 and later, a granted fine location still needs background location, so the
        // disclosure explains it first. A denial shows the necessity message.
        fineLocationPermissionLauncherGeo = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        //Show disclosure
                        showDisclosureDialog();
                    } else {
                        //Background location is already given by the user
                        locationPermissionAccepted();
                    }
                } else {
                    locationPermissionAccepted();
                }
            } else {
                showLocationNecessityMsg();
            }
        });

        // Background location granted continues the flow. Denied shows the necessity message.
        bgLocationPermissionLauncherGeo = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                locationPermissionAccepted();
            } else showLocationNecessityMsg();
        });


    }

    /**
     * When the app is still battery-optimised, opens the exemption prompt and stops; the
     * permission checks run on a later tap.
     */
    private void checkBatteryOptimizationGeo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getActivity().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            } else {
                checkLocationPermissionGeo();
            }
        } else {
            checkLocationPermissionGeo();
        }
    }

    /**
     * API 29 and later: without fine location, request it; with it but without background, show
     * the disclosure; with both, launch the fine request again, which returns granted and
     * continues. Older APIs: without fine location, disclosure first; otherwise the launcher
     * continues.
     */
    private void checkLocationPermissionGeo() {
        if (Build.VERSION.SDK_INT >= 29) {
            //We need background permission
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                fineLocationPermissionLauncherGeo.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    //Show disclosure
                    showDisclosureDialog();
                } else {
                    fineLocationPermissionLauncherGeo.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showDisclosureDialog();
            } else {
                fineLocationPermissionLauncherGeo.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }
    
    /**
     * Needs GPS turned on. Otherwise the user is sent to the location settings, and the geofence
     * action does not run on this pass.
     */
    void locationPermissionAccepted() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (ivGeoLongClick)
                startFencing();
            else
                clickIvGeo();
        } else {
            showGPSMessageGeo();
        }
    }

    /**
     * Explains why location is needed. It has only a cancel button, so the flow ends here.
     */
    void showLocationNecessityMsg() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.location_necessity_title).setMessage(R.string.location_necessity_msg).setCancelable(false).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Accept asks for background location on API 29 and later. Below that, fine location is
     * requested through ActivityCompat when a rationale is due, and through the fine-location
     * launcher otherwise.
     */
    private void showDisclosureDialog() {
        // Full-width dialog without a title. The accept button decides which permission request
        // follows.
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disclosure);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.show();

        TextView tvDisclosure = dialog.findViewById(R.id.tvDisclosure);
        tvDisclosure.setText(R.string.location_disclosure_msg_stabilizer);

        dialog.findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= 29) {
                    bgLocationPermissionLauncherGeo.launch(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_FINE_LOCATION);
                    } else {
                        fineLocationPermissionLauncherGeo.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
            }
        });

        dialog.findViewById(R.id.btnDeny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The extra line is shown only on API 29 and later, where background location is
        // requested.
        dialog.findViewById(R.id.tvTxtV10).setVisibility(Build.VERSION.SDK_INT >= 29 ? View.VISIBLE : View.GONE);
    }

    /**
     * Yes opens the system location settings. Nothing here starts the geofence flow again
     * afterwards.
     */
    private void showGPSMessageGeo() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.enable_gps).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
