/*
 * Settings screen for a water heater that shows and changes auto mode, child lock, three
 * temperature presets, an energy limit, a schedule indicator, holiday dates and a geofence. Device
 * state arrives through handleSettings, which reads VG029 fields of subscriberResponse (VG094,
 * VG278, VG277, VG192, VG004, VG273) into tiles and fields. User actions go out as "CODE:value"
 * strings through the parent IrisHomeFragment's handleCommands, and several writes first stamp the
 * parent's currentTime so state pushed in the next 3 seconds is not applied. Geofence state lives
 * on a web endpoint: getGeoFencingStatus must run first to store the tokens and ids that
 * submitRadius and GeoFenceHelper reuse, and the returned on/off status registers or removes one
 * fence through the geofencing client. WiFi and non-WiFi modes differ in how a write is flagged
 * and whether MQTT is restarted.
 */
package com.lorriro.ui.verano.iris;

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
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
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
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.stabilizer.home.GeoFencingActivity;
import com.lorriro.ui.verano.BaseFragment;
import com.lorriro.util.Util;
import com.lorriro.view.CheckBox;
import com.lorriro.view.EditText;
import com.lorriro.view.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import static com.lorriro.ui.pump.helpers.DateConversion.FORMAT_DATE_24;
import static com.lorriro.ui.pump.helpers.DateConversion.FORMAT_DATE_HOLIDAY;
import static com.lorriro.ui.pump.helpers.DateConversion.FORMAT_HOLIDAY_NEW;
import static com.lorriro.ui.pump.helpers.DateConversion.convertDate;
import static com.lorriro.ui.pump.helpers.DateConversion.getConvertedDate;
import static com.lorriro.ui.pump.helpers.DateConversion.getConvertedTime;
import static com.lorriro.ui.pump.helpers.DateConversion.getCurrentDate;
import static com.lorriro.ui.pump.helpers.DateConversion.isEqualDate;
import static com.lorriro.ui.pump.helpers.DateConversion.isGreaterDate;
import static com.lorriro.ui.pump.helpers.DateConversion.isLesserDate;

public class IrisSettingsFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Static flag shared with other screens. onResume restarts the parent's MQTT service when it
     * is true in WiFi mode; this class only sets it to false, just before opening the schedule
     * list or the geofence map.
     */
    public static boolean BACK_TO_SETTINGS = false;
    /**
     * Formats unit values with at least one integer digit and exactly two decimals, e.g. 2.3
     * becomes "2.30" and 0.5 becomes "0.50".
     */
    private final DecimalFormat df = new DecimalFormat("####0.00");

    private IrisHomeFragment mIrisHomeFragment;
    private AppCompatImageView ivAuto, ivChild, ivGeo, ivSchedule, ivEnergy, ivHoliday;
    private TextView tvAutoOn, tvChildOn, tvSchedulerOn, tvHolidayStatus, tvHolidayDate, tvEnergyOn;
    /**
     * Each holds 1 for on and 0 for off. They are set from VG094 and VG278 in handleAutoMode and
     * handleChildLock and flipped after a confirmed toggle, and onClick picks which confirmation
     * to show from them.
     */
    private int autoStatus = 0, childLockStatus = 0;
    /**
     * Holds '1' or '0' once holiday data or a holiday write has been seen. Until then it is the
     * default char value, so a tap on the holiday tile matches neither branch in onClick and does
     * nothing.
     */
    private char holidayModeStatus;

    /**
     * Shared by onClick and onLongClick, so a tap and a long press within 1000 ms of each other
     * count as one action.
     */
    private long mLastClickTime = 0;
    /**
     * These are cleared each time the date dialog opens, so only a calendar picked in that dialog
     * is used.
     */
    private Calendar sCalendar = null, eCalendar = null;
    /**
     * The geo* values, the api tokens and gUserId are filled by getGeoFencingStatus and reused
     * later by submitRadius and every new GeoFenceHelper. sConvertedDate and eConvertedDate come
     * from saveStartTimeAndEndTime, and sPopUp/ePopUp prefill the date dialog in chooseDates.
     */
    private String sConvertedDate, eConvertedDate, data, gUserId,
            currentDate, apiRefreshToken, apiDeviceToken, apiAccessToken, geoSerialNo,
            geoEmail, geoDeviceCode, geoKey1, geoKey2, geoAccessToken, ePopUp, sPopUp;
    /**
     * Initial selection for both date pickers. chooseDates resets them to today, and each pick
     * moves them to the picked day, so the end picker opens on the chosen start date.
     */
    private int mYear, mMonth, mDay, mode;

    private AlertDialog alertDialog;
    /**
     * Sized to match getDurationList (9 entries); sUnitList below is sized for getLimitList (15
     * entries).
     */
    private String[] sDurationList;
    private String[] sUnitList;
    /**
     * limit and duration hold the three-character unit and duration fields of VG192. subLimit and
     * subDuration keep the values read from the device so pickTemp can restore them, and
     * selectedValue and rSelectedValue receive the item chosen in the preset and energy pickers.
     */
    private String limit = "", duration = "", selectedValue = "", subLimit = "", subDuration = "", rSelectedValue = "";
    private RadioButton rbDuration, rbUnit;
    private SeekBar seekBar;
    private TextView tvProgressSelected, tvProgressStart, tvProgressEnd;
    private RecyclerView rvList;
    private EditText etDuration;
    private Group groupGeofence;

    private CheckBox cbDaily;
    /**
     * Balance read from VG192 characters 8 to 10, scaled by 0.1, e.g. "023" gives 2.3 units.
     */
    private double balanceEnergy;
    /**
     * Balance time from VG192 characters 11 to 14 multiplied by 10, e.g. "0360" gives 3600
     * seconds.
     */
    private long balanceTimeSeconds;

    private RelativeLayout rlProgress;
    private ConstraintLayout clTransparent, clEnergySettings;
    private String sTime, eTime;
    private String[] schedules;
    private boolean schedulerStatus = false;
    private ConstraintLayout clLuke, clWarm, clHot;
    private TextView tvLukeInput, tvWarmInput, tvHotInput;
    /**
     * Last preset temperatures read from VG277; popUpDialog puts them back on the label when OK is
     * pressed with nothing picked.
     */
    private String selectedLuke = "", selectedWarm = "", selectedHot = "";
    private boolean geoFencingStatus = false;
    /**
     * Radius in metres as text; identifyRadius turns it into the float handed to the fence.
     */
    private String selectedRadius = "100";
    private double smartLimit;
    /**
     * isSmartEnabled is true for smart modes 2 and 6. isEnergyLimitByUnit is true when the first
     * three VG192 characters are 999, which by the VG192 table below means the limit is by
     * duration, so the seekbar then shows time instead of units.
     */
    private boolean isSmartEnabled, isEnergyLimitByUnit;
    /**
     * Smart mode digit from VG192 character 6; 0 makes the seekbar show zero, and 4 or 6 pre-check
     * the daily box in the energy panel.
     */
    private int smartMode;
    private AppCompatImageView ivSchedulerInfo, ivGeoInfo, ivChildInfo, ivHolidayInfo, ivEnergyInfo, ivPresetInfo;
    private AlertDialog alertInfoDialog;
    private TextView tvDuration;
    private String selectedLatitude, selectedLongitude;
    private double convertedLatitude, convertedLongitude;
    /**
     * Fence centre built in getRadius from the latitude and longitude strings of the last radius
     * response.
     */
    private LatLng latLng;
    private String limitStatus;
    private TextView tvGeoOn;
    private final int PERMISSION_FINE_LOCATION = 1003;
    private GeoFenceHelper geoFenceHelper;
    private GeofencingClient geofencingClient;
    /**
     * Set only after addGeoFence in this instance; onResume and removeGeofencing use a non-null
     * value as a sign that this instance registered a fence.
     */
    private PendingIntent pendingIntent;
    private boolean isGeoFenceUpdated = false;


    /**
     * Listens for the "BACK" action registered in registerReceivers and refreshes device state
     * when it arrives.
     */
    private final BroadcastReceiver onBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleResumedState();
        }
    };

    /**
     * In WiFi mode the MQTT connection is restarted. Otherwise currentTime is cleared, so the next
     * handleSettings applies state at once without the 3 second hold, and a "once_read" command
     * asks the device for its state.
     */
    private void handleResumedState() {
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            mIrisHomeFragment.startMqttService();
        } else {
            mIrisHomeFragment.currentTime = null;
            mIrisHomeFragment.handleCommands("once_read");
        }
    }

    public IrisSettingsFragment() {
        // Required empty public constructor
    }

    /**
     * The parent is passed in a field, not in the arguments bundle. A page the system recreates
     * through the empty constructor takes its parent fragment in onCreateView instead. The cast
     * throws ClassCastException for any other fragment type.
     */
    public static IrisSettingsFragment newInstance(Fragment irisHomeFragment) {
        IrisSettingsFragment fragment = new IrisSettingsFragment();
        fragment.mIrisHomeFragment = (IrisHomeFragment) irisHomeFragment;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mIrisHomeFragment == null && getParentFragment() instanceof IrisHomeFragment) {
            mIrisHomeFragment = (IrisHomeFragment) getParentFragment();
        }
        View view = inflater.inflate(R.layout.fragment_iris_settings, container, false);
        // The receiver registered here is unregistered in onDestroyView. initComponents calls
        // isPebble() and isOwner() on the parent, so mIrisHomeFragment must be set by this point.
        if (isAdded()) {
            registerReceivers();
            initSharedPreference();
            initComponents(view);
            initHelpers();
        }
        return view;
    }

    private void registerReceivers() {
        // The filter matches only the action string "BACK"; any sender of that broadcast triggers
        // handleResumedState.
        requireActivity().registerReceiver(onBackReceiver, new IntentFilter("BACK"));
    }

    /**
     * Binds views and routes all taps and the three long presses (energy, holiday, geo) to this
     * fragment's onClick and onLongClick.
     */
    private void initComponents(View view) {

        ivAuto = view.findViewById(R.id.ivAuto);
        ivChild = view.findViewById(R.id.ivChild);
        // ivScheduler and ivSchedule are looked up with the same id, so they refer to the same
        // view; the local one only gets the click listener.
        AppCompatImageView ivScheduler = view.findViewById(R.id.ivScheduler);
        ivGeo = view.findViewById(R.id.ivGeo);
        ivHoliday = view.findViewById(R.id.ivHolidayMode);
        ivSchedule = view.findViewById(R.id.ivScheduler);
        tvHolidayStatus = view.findViewById(R.id.tvHolidayModeOn);
        tvHolidayDate = view.findViewById(R.id.tvDate);
        ivEnergy = view.findViewById(R.id.ivEnergy);
        tvAutoOn = view.findViewById(R.id.tvAutoOn);
        tvSchedulerOn = view.findViewById(R.id.tvSchedulerOn);
        tvChildOn = view.findViewById(R.id.tvChildOn);
        clTransparent = view.findViewById(R.id.clTransparent);
        clEnergySettings = view.findViewById(R.id.clEnergySettings);
        rbUnit = view.findViewById(R.id.rbUnit);
        rbDuration = view.findViewById(R.id.rbDuration);
        etDuration = view.findViewById(R.id.etDuration);
        cbDaily = view.findViewById(R.id.cbDaily);
        tvEnergyOn = view.findViewById(R.id.tvEnergyOn);
        seekBar = view.findViewById(R.id.progressBar);
        rlProgress = view.findViewById(R.id.rLProgress);
        tvProgressStart = view.findViewById(R.id.tvProgressStart);
        tvProgressEnd = view.findViewById(R.id.tvProgressEnd);
        tvProgressSelected = view.findViewById(R.id.tvProgressSelected);

        TextView tvApply = view.findViewById(R.id.tvApply);
        TextView tvCancel = view.findViewById(R.id.tvCancel);
        clLuke = view.findViewById(R.id.clLukeContainer);
        clWarm = view.findViewById(R.id.clWarmContainer);
        clHot = view.findViewById(R.id.clHotContainer);

        tvLukeInput = view.findViewById(R.id.tvLukeInput);
        tvWarmInput = view.findViewById(R.id.tvWarmInput);
        tvHotInput = view.findViewById(R.id.tvHotInput);

        ivSchedulerInfo = view.findViewById(R.id.ivSchedulerInfo);
        ivGeoInfo = view.findViewById(R.id.ivGeoInfo);
        ivChildInfo = view.findViewById(R.id.ivChildInfo);
        ivHolidayInfo = view.findViewById(R.id.ivHolidayInfo);
        ivEnergyInfo = view.findViewById(R.id.ivEnergyInfo);
        tvDuration = view.findViewById(R.id.tvDuration);
        ivPresetInfo = view.findViewById(R.id.ivPresetInfo);
        tvGeoOn = view.findViewById(R.id.tvGeoOn);
        groupGeofence = view.findViewById(R.id.groupGeofence);
        // The geofence controls are hidden when the parent reports isPebble(), and also for
        // non-owners below.
        if (mIrisHomeFragment.isPebble()) {
            groupGeofence.setVisibility(View.GONE);
        }
        ivEnergy.setOnClickListener(this);
        ivEnergy.setOnLongClickListener(this);
        ivAuto.setOnClickListener(this);
        ivChild.setOnClickListener(this);
        ivScheduler.setOnClickListener(this);
        ivGeo.setOnClickListener(this);
        ivHoliday.setOnClickListener(this);
        ivHoliday.setOnLongClickListener(this);
        ivGeo.setOnLongClickListener(this);
        rbUnit.setOnClickListener(this);
        rbDuration.setOnClickListener(this);
        tvApply.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        etDuration.setOnClickListener(this);
        clLuke.setOnClickListener(this);
        clWarm.setOnClickListener(this);
        clHot.setOnClickListener(this);
        ivSchedulerInfo.setOnClickListener(this);
        ivGeoInfo.setOnClickListener(this);
        ivChildInfo.setOnClickListener(this);
        ivHolidayInfo.setOnClickListener(this);
        ivEnergyInfo.setOnClickListener(this);
        ivPresetInfo.setOnClickListener(this);
        setEnergySeekbarListener();
        setDurationAndUnitLabels();
        // Only owners get a geofencing client. For other users geofencingClient stays null, so
        // removeGeofencing does nothing.
        if (mIrisHomeFragment.isOwner()) {
            initGeoFence();
        } else {
            groupGeofence.setVisibility(View.GONE);
        }
    }

    /**
     * Re-labels the selected value whenever progress changes, including changes made by
     * setProgress in updateSmartBalance, which then replace the label it set just before.
     */
    void setEnergySeekbarListener() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                updateTvProgressSelectedPos();
                if (isEnergyLimitByUnit) {
                    // Time mode scales the balance time, not the full duration, by the progress
                    // percent: with 3600 seconds and progress 50 the label is calculateTime(1800),
                    // "00:30:00". Smart mode 0 shows "00:00:00".
                    float currentProgress = (balanceTimeSeconds * i) / 100F;
                    tvProgressSelected.setText(calculateTime(smartMode != 0 ? (long) currentProgress : 0));
                } else {
                    // Unit mode scales the balance units: 2.3 units at progress 46 gives 1.058,
                    // shown as "1.06 UNIT ".
                    float currentProgress = (float) (balanceEnergy * i / 100.0);
                    tvProgressSelected.setText((smartMode != 0 ? df.format(currentProgress) : 0) + " UNIT ");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Runs after the next layout pass so the thumb bounds and view edges are measured. The label
     * follows the thumb's left edge but is capped at rlProgress.getRight() -
     * tvProgressSelected.getRight() so it stays inside the progress container.
     */
    void updateTvProgressSelectedPos() {
        tvProgressSelected.post(new Runnable() {
            @Override
            public void run() {
                tvProgressSelected.setX(Math.min(rlProgress.getRight() - tvProgressSelected.getRight(),
                        seekBar.getThumb().getBounds().left));
            }
        });
    }

    /**
     * Stores the tokens and ids passed in, which later geofence calls reuse, then asks the server
     * for the saved radius settings of this user.
     */
    public void getGeoFencingStatus(String deviceToken, String accessToken, String refreshToken,
                                    String serialNo, String email, String deviceCode, String key1,
                                    String key2, String geoAccessToken, String gUserId) {
        try {
            this.geoSerialNo = serialNo;
            this.geoEmail = email;
            this.geoDeviceCode = deviceCode;
            this.geoKey1 = key1;
            this.geoKey2 = key2;
            this.geoAccessToken = geoAccessToken;
            this.apiAccessToken = accessToken;
            this.apiDeviceToken = deviceToken;
            this.apiRefreshToken = refreshToken;
            this.gUserId = gUserId;
            showLoadingProgress(getString(R.string.info_wait), false);

            JSONObject jsonObject = new JSONObject();
            // The body carries only user_id; the access and device tokens go in headers, and the
            // refresh token is handed to simpleJsonAuthRequest separately.
            jsonObject.put("user_id", gUserId);
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", accessToken);
            headers.put("Device-Token", deviceToken);
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://heater-cloud.example/mobileapps/verano/index.php?getRadiusSettings",
                    refreshToken, headers, jsonObject, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (isAdded()) {
                                hideDataLoadingProgress();
                                // Mode 0 lets getRadius start the fence itself when the server
                                // reports status "1".
                                getRadius(response, 0);

                                // Starts MQTT after the radius load only when the parent's static
                                // helper does not exist yet.
                                if (IrisHomeFragment.mqttHelper == null) {
                                    mIrisHomeFragment.startMqttService();
                                }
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
     * Applies a radius response to the geo tile and fields. mStatus 0 is the initial load and may
     * register the fence; 1 is the reply to submitRadius, whose own callback handles the fence.
     */
    private void getRadius(JSONObject response, int mStatus) {
        String status;

        try {
            if (response.has("status")) {
                status = response.getString("status");

                // "" and "0" both mean off and "1" means on; any other status leaves the tile and
                // geoFencingStatus unchanged.
                if (status.equals("") || status.equals("0")) {
                    ivGeo.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_geo_off));
                    tvGeoOn.setText(getString(R.string.caps_off));
                    geoFencingStatus = false;
                } else if (status.equals("1")) {
                    ivGeo.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_geo_on));
                    tvGeoOn.setText(getString(R.string.caps_on));
                    geoFencingStatus = true;
                }
            }
            // An empty status forces the default radius "100" even when a radius is present.
            if (response.has("radius")) {
                if (response.getString("status").equals("")) {
                    selectedRadius = "100";
                } else {
                    selectedRadius = response.getString("radius");
                }
            }
            // Latitude and longitude are required: a missing key or a non-numeric value throws,
            // the catch below logs it, and the fence step after this is skipped.
            selectedLatitude = response.getString("latitude");
            selectedLongitude = response.getString("longitude");
            convertedLatitude = Double.parseDouble(selectedLatitude);
            convertedLongitude = Double.parseDouble(selectedLongitude);
            latLng = new LatLng(convertedLatitude, convertedLongitude);
            if (response.has("status")) {
                // On API 23+ the fence is added only when the app already ignores battery
                // optimizations; otherwise the system request screen opens and no fence is added
                // in this pass.
                if ((mStatus == 0) && response.getString("status").equals("1")) {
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
        } catch (Exception e) {
            Log.e("GEOFENCE", "getRadius Exception : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds one fence with request id "iris_geo_fence_id" and registers it. The same id is what
     * removeGeofencing removes, so the two must stay equal.
     */
    private void addGeoFence(LatLng latLng, float radius, int loiteringDelay) {
        // The fence reports dwell, enter and exit transitions.
        Geofence geofence = geoFenceHelper.getGeoFence("iris_geo_fence_id", latLng, radius, Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        GeofencingRequest geofencingRequest = geoFenceHelper.getGeoFencingRequest(geofence);
        pendingIntent = geoFenceHelper.getPendingIntent(Constants.ProductName.WaterHeater);
        geofencingClient.addGeofences(geofencingRequest, pendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // On success the stored GEO_FENCE_STATUS flag and the parent's static
                        // status are set; startGeoFencing reads the stored flag to avoid
                        // registering twice.
                        isGeoFenceUpdated = true;
                        getSharedPreferencesEditor().putBoolean("GEO_FENCE_STATUS", true).commit();
                        IrisHomeFragment.GEO_FENCING_STATUS = true;
                    }
                })
                .addOnFailureListener(e -> {
                    // On failure only a toast with the helper's error text is shown; the stored
                    // flag stays as it was.
                    String errorMessage = geoFenceHelper.getErrorString(e);
                    Toast.makeText(getActivity(), "" + errorMessage, Toast.LENGTH_SHORT).show();
                });
    }

    /**
     * Maps the four radius strings to metres; anything else, e.g. "250", falls back to 100.
     */
    private float identifyRadius(String selectedRadius) {
        if (selectedRadius.equals("100")) {
            return 100;
        } else if (selectedRadius.equals("500")) {
            return 500;
        } else if (selectedRadius.equals("1000")) {
            return 1000;
        } else if (selectedRadius.equals("2000")) {
            return 2000;
        }
        return 100;
    }

    private void initGeoFence() {
        geofencingClient = LocationServices.getGeofencingClient(getActivity());
    }

    /**
     * Checking either radio button resets the field to the first entry of its list, "30 Min" or
     * "1.0 units", and changes the field caption to match.
     */
    private void setDurationAndUnitLabels() {
        rbDuration.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                tvDuration.setText(getString(R.string.duration));
                etDuration.setText("30 Min");
            }
        });
        rbUnit.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                tvDuration.setText(getString(R.string.enter_unit));
                etDuration.setText("1.0 units");
            }
        });
    }

    /**
     * Reads the VG192 limit, duration and smart mode fields, caches them for onOffEnergy and the
     * energy panel, and shows the on or off energy tile. Integer.parseInt throws
     * NumberFormatException on non-digit characters and nothing here catches it.
     */
    private void handleEnergyLimit() {
        limit = charAt(subscriberResponse.getVG029().getVg192(), 0) + "" +
                charAt(subscriberResponse.getVG029().getVg192(), 1) + "" +
                charAt(subscriberResponse.getVG029().getVg192(), 2);
        duration = charAt(subscriberResponse.getVG029().getVg192(), 3) + "" +
                charAt(subscriberResponse.getVG029().getVg192(), 4) + "" +
                charAt(subscriberResponse.getVG029().getVg192(), 5);
        smartLimit = Integer.parseInt(charAt(subscriberResponse.getVG029().getVg192(), 0) + "" + charAt(subscriberResponse.getVG029().getVg192(), 1) + "" + charAt(subscriberResponse.getVG029().getVg192(), 2));
        // The device values are also copied to subLimit and subDuration so pickTemp can restore
        // them after a picker edit.
        limit = subLimit = subscriberResponse.getVG029().getVg192().substring(0, 3);
        duration = charAt(subscriberResponse.getVG029().getVg192(), 3) + "" + charAt(subscriberResponse.getVG029().getVg192(), 4) + "" + charAt(subscriberResponse.getVG029().getVg192(), 5);
        if (smartLimit != 999) {
            charAt(subscriberResponse.getVG029().getVg192(), 0);
            charAt(subscriberResponse.getVG029().getVg192(), 1);
            charAt(subscriberResponse.getVG029().getVg192(), 2);
        }
        duration = subDuration = subscriberResponse.getVG029().getVg192().substring(3, 6);
        // Character 6 sets both smartMode and mode; modes 2 and 6 count as enabled.
        smartMode = mode = Integer.parseInt(charAt(subscriberResponse.getVG029().getVg192(), 6) + "");
        isSmartEnabled = mode == 2 || mode == 6;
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

    /**
     * Hides every part of the progress display; showSeekBar is the reverse.
     */
    private void hideSeekBar() {
        rlProgress.setVisibility(View.GONE);
        tvProgressSelected.setVisibility(View.GONE);
        tvProgressEnd.setVisibility(View.GONE);
        tvProgressStart.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
    }

    /**
     * Fills the seekbar from VG192. Example duration limit "999020600000360": limit1 is 999,
     * duration 2.0 hours, balance 3600 seconds, maxSeconds 7200, end label "02:00:00", selected
     * "01:00:00", progress 50. Example unit limit "050999200230000": limit 5.0, balance 2.3, end
     * "5.00 UNIT", progress (int)(2.3 / 5.0 * 100) = 46.
     */
    private void updateSmartBalance() {
        String maxValue = "";
        // Both three-digit fields are tenths: "050" gives 5.0 units and "020" gives 2.0 hours.
        double limit = subscriberResponse.getVG029().getVg192().isEmpty() ? 0 : Integer.parseInt(subscriberResponse.getVG029().getVg192().substring(0, 3)) * 0.1;
        double duration = subscriberResponse.getVG029().getVg192().isEmpty() ? 0 : Integer.parseInt(subscriberResponse.getVG029().getVg192().substring(3, 6)) * 0.1;
        balanceEnergy = subscriberResponse.getVG029().getVg192().isEmpty() ? 0 : Integer.parseInt(subscriberResponse.getVG029().getVg192().substring(8, 11)) * 0.1;

        double limit1 = Integer.parseInt(charAt(subscriberResponse.getVG029().getVg192(), 0) + "" + charAt(subscriberResponse.getVG029().getVg192(), 1) + "" + charAt(subscriberResponse.getVG029().getVg192(), 2));
        smartMode = Integer.parseInt(charAt(subscriberResponse.getVG029().getVg192(), 6) + "");
        isEnergyLimitByUnit = limit1 == 999;

        if (limit1 == 999) {
            // Balance time field is in tens of seconds, so "0360" becomes 3600 seconds.
            balanceTimeSeconds = subscriberResponse.getVG029().getVg192().isEmpty() ? 0 : 10 * Integer.parseInt(subscriberResponse.getVG029().getVg192().substring(11, 15));

            long maxSeconds = (long) (duration * 60) * 60;

            // The end label is the time string of the duration entry whose hour equals the parsed
            // duration; with no match it stays empty.
            for (int i = 0; i < getDurationList().size(); i++) {
                if (getDurationList().get(i).getHour() == duration) {
                    maxValue = getDurationList().get(i).getTimeString();
                    break;
                }
            }
            tvProgressStart.setText("00:00:00");
            tvProgressEnd.setText(maxValue);
            String selectedValue = calculateTime(smartMode != 0 ? balanceTimeSeconds : 0);
            tvProgressSelected.setText(selectedValue);
            int progress = (int) ((balanceTimeSeconds * 1.0f / (maxSeconds * 1.0f)) * 100);
            seekBar.setProgress(smartMode == 0 ? 0 : progress);
            updateTvProgressSelectedPos();
            // The seekbar only displays the balance; showSeekBar also makes its thumb transparent.
            seekBar.setClickable(false);
        } else {
            tvProgressStart.setText("0:00 UNIT");
            tvProgressEnd.setText((smartMode != 0 ? df.format(limit) : 0) + " UNIT");
            tvProgressSelected.setText("" + (smartMode != 0 ? df.format(balanceEnergy) : 0) + " UNIT");
            // Progress is the balance as a percent of the limit; smart mode 0 shows 0 here and "0
            // UNIT" on the labels.
            seekBar.setProgress(smartMode != 0 ? ((int) (balanceEnergy / limit * 100)) : 0);
        }
    }

    /**
     * Setting the thumb alpha to 0 after mutate() hides the thumb on this seekbar's drawable only.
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
     * Applies pushed device state only while the fragment is added and visible. After a local
     * write stamps currentTime, state arriving within the next 3000 ms is ignored so the tiles
     * keep the value just set: a write at time T ignores state at T+2000 and applies state at
     * T+3500.
     */
    public void handleSettings() {
        if (isAdded() && isVisible()) {
            hideDataLoadingProgress();
            if (mIrisHomeFragment.currentTime != null) {
                if ((mIrisHomeFragment.currentTime.getTime() + 3000) < System.currentTimeMillis()) {
                    handleChildLock();
                    handleAutoMode();
                    handleLukeWarmHot();
                    handleEnergyLimit();
                    handleScheduler();
                    // Holiday state is applied only when VG273 is non-empty, so an empty value
                    // leaves the last shown holiday state in place.
                    if (!subscriberResponse.getVG029().getvG273().isEmpty()) {
                        handleHolidayMode(subscriberResponse.getVG029().getvG273());
                    }
                }
            } else {
                handleChildLock();
                handleAutoMode();
                handleLukeWarmHot();
                handleEnergyLimit();
                handleScheduler();
                if (!subscriberResponse.getVG029().getvG273().isEmpty()) {
                    handleHolidayMode(subscriberResponse.getVG029().getvG273());
                }
            }
        }
    }

    private void handleScheduler() {
        // An empty VG004 shows the scheduler as off without parsing.
        if (!subscriberResponse.getVG029().getVG004().equals("")) {
            validateScheduler(subscriberResponse.getVG029().getVG004(), subscriberResponse.getVG029().getVG030());
        } else {
            tvSchedulerOn.setText(getActivity().getString(R.string.caps_off));
            ivSchedule.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.scheduler_white));
        }
    }

    /**
     * Marks the scheduler on when any comma-separated entry has '1' or '3' at index 12; entries of
     * 12 characters or fewer are skipped. The second argument is not read.
     */
    private void validateScheduler(String schedule0, String schedule1) {

        schedulerStatus = false;
        if (!schedule0.equals("")) {
            schedules = schedule0.split(",");
        }
        for (int i = 0; i < schedules.length; i++) {
            if (schedules[i].length() > 12) {
                if ((schedules[i].charAt(12)) == '1' || (schedules[i].charAt(12)) == '3') {
                    schedulerStatus = true;
                    break;
                }
            }
        }

        if (schedulerStatus) {
            changeScheduleStatus(1);
        } else {
            tvSchedulerOn.setText(getActivity().getString(R.string.caps_off));
            ivSchedule.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.scheduler_white));
        }
    }

    /**
     * 0 shows the off label and white icon, 1 the on label and normal icon; other values change
     * nothing.
     */
    private void changeScheduleStatus(int i) {
        switch (i) {
            case 0:
                tvSchedulerOn.setText(getActivity().getString(R.string.caps_off));
                ivSchedule.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.scheduler_white));
                break;
            case 1:
                tvSchedulerOn.setText(getString(R.string.caps_on));
                ivSchedule.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.scheduler));
                break;
        }
    }

    /**
     * VG277 is split on commas and each of the first three parts loses its first character before
     * display, e.g. "135,248,365" shows 35, 48 and 65. With fewer than three parts the labels keep
     * their previous text.
     */
    private void handleLukeWarmHot() {
        String finalVal = subscriberResponse.getVG029().getVg277();
        String[] temperatures = finalVal.split(",");
        if (temperatures.length >= 3) {
            temperatures[0] = temperatures[0].substring(1, temperatures[0].length());
            selectedLuke = temperatures[0];
            tvLukeInput.setText(selectedLuke + getString(R.string.temp_unit));
            temperatures[1] = temperatures[1].substring(1, temperatures[1].length());
            selectedWarm = temperatures[1];
            tvWarmInput.setText(selectedWarm + getString(R.string.temp_unit));
            temperatures[2] = temperatures[2].substring(1, temperatures[2].length());
            selectedHot = temperatures[2];
            tvHotInput.setText(selectedHot + getString(R.string.temp_unit));
        }
    }

    /**
     * Stores the status character and both dates, then sets the tile. With status '1', a start
     * today or earlier shows ON, and a start after today shows OFF but still lists the dates; any
     * other status shows OFF with no dates. data must be non-empty because charAt(0) is read below
     * without a check.
     */
    private void handleHolidayMode(String data) {
        if (!Objects.equals(data, "")) {
            holidayModeStatus = data.charAt(0);
            saveStartTimeAndEndTime(data);
        }
        if (data.charAt(0) == '1') {
            currentDate = getCurrentDate(FORMAT_HOLIDAY_NEW);
            if (isEqualDate(sConvertedDate, currentDate, FORMAT_HOLIDAY_NEW)) {

                ivHoliday.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_selected));
                tvHolidayStatus.setText(getActivity().getString(R.string.caps_on));
                String date = getActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + " " + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                tvHolidayDate.setText(date);
            } else if (isLesserDate(sConvertedDate, currentDate, FORMAT_HOLIDAY_NEW)) {

                ivHoliday.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_selected));
                tvHolidayStatus.setText(getActivity().getString(R.string.caps_on));
                String date = getActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + " " + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                tvHolidayDate.setText(date);
            } else if (isGreaterDate(currentDate, sConvertedDate, FORMAT_HOLIDAY_NEW)) {

                ivHoliday.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_holiday_unselected));
                tvHolidayStatus.setText(getActivity().getString(R.string.caps_off));
                String date = getActivity().getString(R.string.start_date_colon) + " " + sConvertedDate + " " + getActivity().getString(R.string.end_date_colon) + " " + eConvertedDate;
                tvHolidayDate.setText(date);
            }

        } else {
            tvHolidayStatus.setText(requireActivity().getString(R.string.caps_off));
            tvHolidayDate.setText("");
            ivHoliday.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
        }

    }

    /**
     * Character 0 of VG273 is the status. Characters 1 to 14 are cut into groups of 4, 2, 2, 2, 2
     * and 2 digits and joined with "/", "/", " ", ":" and ":", to be parsed with FORMAT_DATE_24
     * and reformatted as FORMAT_HOLIDAY_NEW for display.
     */
    private void saveStartTimeAndEndTime(String data) {
        sTime = data.substring(1, 5).concat("/").concat(data.substring(5, 7) + "/")
                .concat(data.substring(7, 9) + " ").concat(data.substring(9, 11) + ":")
                .concat(data.substring(11, 13) + ":").concat(data.substring(13, 15));
        // The end time starts at character 15 and its last group takes the rest of the string from
        // character 27; a value shorter than 27 characters throws StringIndexOutOfBoundsException.
        eTime = data.substring(15, 19).concat("/").concat(data.substring(19, 21) + "/")
                .concat(data.substring(21, 23) + " ").concat(data.substring(23, 25) + ":")
                .concat(data.substring(25, 27) + ":").concat(data.substring(27));
        sConvertedDate = getConvertedTime(sTime, FORMAT_DATE_24, FORMAT_HOLIDAY_NEW);
        eConvertedDate = getConvertedTime(eTime, FORMAT_DATE_24, FORMAT_HOLIDAY_NEW);
    }

    /**
     * VG278 "1" means on; any other value, including empty, shows off.
     */
    private void handleChildLock() {
        if (subscriberResponse.getVG029().getVg278().equals("1")) {

            ivChild.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.child_lock_on));
            childLockStatus = 1;
            tvChildOn.setText(getString(R.string.caps_on));
        } else {

            ivChild.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.child_lock_off));
            childLockStatus = 0;
            tvChildOn.setText(getString(R.string.caps_off));
        }
    }

    /**
     * VG094 "1" means on; any other value shows off.
     */
    private void handleAutoMode() {
        if (subscriberResponse.getVG029().getVG094().equals("1")) {
            autoStatus = 1;
            ivAuto.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_auto_glow));
            tvAutoOn.setText(getString(R.string.caps_on));
        } else {
            autoStatus = 0;
            ivAuto.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_auto_off));
            tvAutoOn.setText(getString(R.string.caps_off));
        }
    }

    /**
     * Confirms, then sends "VG273:0". WiFi mode updates the tile at once and stamps currentTime so
     * pushed state does not flip it back within 3 s; other modes clear currentTime, flag IS_WRITE
     * and show OFF while waiting for the device.
     */
    private void disableHolidayMode() {
        mAlertHelper.showAlert("", requireActivity().getString(R.string.disable_holiday), getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
            if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                // The dialog callback can run after the fragment is detached, where getActivity()
                // would be null.
                if (!isAdded()) return;

                showLoadingProgress(getActivity().getString(R.string.info_wait), false);

                mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                ivHoliday.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
                mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                tvHolidayDate.setText("");
                tvHolidayStatus.setText(getActivity().getString(R.string.caps_off));
                holidayModeStatus = '0';
                mIrisHomeFragment.handleCommands("VG273:0");
            } else {
                if (!isAdded()) return;

                mIrisHomeFragment.currentTime = null;
                showLoadingProgress(getActivity().getString(R.string.info_wait), false);

                IrisHomeFragment.IS_WRITE = true;
                mIrisHomeFragment.handleCommands("VG273:0");
                ivHoliday.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
                tvHolidayStatus.setText(getActivity().getString(R.string.caps_off));
            }
        }, ((dialog, which) -> {
        }), false);
    }

    /**
     * Shows a two-field date dialog for a holiday, validates the range and sends "VG273:1"
     * followed by the start digits, "000000", the end digits and "235900". Runs only while the
     * fragment is visible.
     */
    private void chooseDates() {
        if (isVisible()) {
            sCalendar = null;
            eCalendar = null;
            EditText etStartDate, etEndDate;
            View view = getLayoutInflater().inflate(R.layout.dialog_date_picker, null);
            etStartDate = view.findViewById(R.id.etStartDate);
            etEndDate = view.findViewById(R.id.etEndDate);

            // Prefills come from sPopUp and ePopUp, which callers set to the stored holiday dates
            // before calling this.
            if ((sPopUp != null) && (!sPopUp.equals(""))) {
                etStartDate.setText(sPopUp);
            }

            if ((ePopUp != null) && (!ePopUp.equals(""))) {
                etEndDate.setText(ePopUp);
            }
            Calendar calendar = Calendar.getInstance();
            mYear = calendar.get(Calendar.YEAR);
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);

            etStartDate.setOnClickListener(view1 -> {
                // Launch Date Picker Dialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), (view11, year, monthOfYear, dayOfMonth) -> {
                    sCalendar = Calendar.getInstance();
                    sCalendar.set(Calendar.YEAR, year);
                    sCalendar.set(Calendar.MONTH, monthOfYear);
                    sCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    String date = convertDate(FORMAT_HOLIDAY_NEW, sCalendar);
                    etStartDate.setText(date);
                    mDay = dayOfMonth;
                    mMonth = monthOfYear;
                    mYear = year;
                }, mYear, mMonth, mDay);
                // The minimum is one second before now, so today itself can still be picked.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                datePickerDialog.show();
            });
            etEndDate.setOnClickListener(view12 -> {
                // The end picker opens only after a start is chosen, and it opens on the start's
                // day because the start pick moved mYear, mMonth and mDay.
                if (etStartDate.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), requireActivity().getString(R.string.select_start_date), Toast.LENGTH_SHORT).show();
                } else {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(requireActivity(), (view1, year, monthOfYear, dayOfMonth) -> {
                        eCalendar = Calendar.getInstance();
                        eCalendar.set(Calendar.YEAR, year);
                        eCalendar.set(Calendar.MONTH, monthOfYear);
                        eCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        String convertedDate = convertDate(FORMAT_HOLIDAY_NEW, eCalendar);
                        etEndDate.setText(convertedDate);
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
            builder.setPositiveButton(requireActivity().getString(R.string.ok), null);
            builder.setNegativeButton(getActivity().getString(R.string.cancel_btn_label), null);

            alertDialog = builder.create();
            alertDialog.show();

            // The button listeners are replaced after show(), so a failed check leaves the dialog
            // open; a listener passed to the builder would dismiss it on every press.
            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
            negativeButton.setOnClickListener(view13 -> alertDialog.dismiss());

            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
            positiveButton.setOnClickListener(view14 -> {
                currentDate = getCurrentDate(FORMAT_HOLIDAY_NEW);
                if (etStartDate.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_start_date), Toast.LENGTH_SHORT).show();

                    builder.setCancelable(false);
                } else if (etEndDate.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_end_date), Toast.LENGTH_SHORT).show();
                } else if (!isGreaterDate(etStartDate.getText().toString(), etEndDate.getText().toString(), FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.select_valid_date), Toast.LENGTH_SHORT).show();
                } else if (isLesserDate(etStartDate.getText().toString(), currentDate, FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.start_date_lesser), Toast.LENGTH_SHORT).show();
                } else if (isLesserDate(etEndDate.getText().toString(), currentDate, FORMAT_HOLIDAY_NEW)) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.end_date_lesser), Toast.LENGTH_SHORT).show();
                } else {
                    alertDialog.dismiss();

                    String sDate = null, eDate = null;

                    // The typed text is used only when no calendar was picked in this dialog.
                    if (sCalendar == null) {
                        sDate = getConvertedDate(etStartDate.getText().toString(), FORMAT_HOLIDAY_NEW, FORMAT_DATE_HOLIDAY);
                    }
                    if (eCalendar == null) {
                        eDate = getConvertedDate(etEndDate.getText().toString(), FORMAT_HOLIDAY_NEW, FORMAT_DATE_HOLIDAY);
                    }

                    // A picked calendar is converted directly; typed or prefilled text goes
                    // through getConvertedDate from the display format.
                    if (sCalendar != null) {
                        Objects.requireNonNull(sCalendar);
                        sDate = convertDate(FORMAT_DATE_HOLIDAY, sCalendar);
                    }
                    if (eCalendar != null) {
                        Objects.requireNonNull(eCalendar);
                        eDate = convertDate(FORMAT_DATE_HOLIDAY, eCalendar);
                    }

                    Objects.requireNonNull(sDate);
                    assert sDate != null;
                    String start = sDate.replaceAll("/", "");
                    Objects.requireNonNull(eDate);
                    assert eDate != null;
                    String end = eDate.replaceAll("/", "");
                    // Every holiday runs from 00:00:00 on the start day to 23:59:00 on the end
                    // day; slashes and colons are stripped so the command is digits only.
                    String startTime = "00:00:00";
                    String endTime = "23:59:00";
                    String startDateTime = start.concat(startTime);
                    String endDateTime = end.concat(endTime);
                    startDateTime = startDateTime.replaceAll(":", "");
                    endDateTime = endDateTime.replaceAll(":", "");
                    String finalString = "VG273:1" + startDateTime + endDateTime;
                    // In WiFi mode the tile and dates update right away and currentTime is stamped
                    // before sending, so state pushed in the next 3 s keeps this display.
                    if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                        if (isGreaterDate(sDate, eDate, FORMAT_DATE_HOLIDAY)) {
                            ivHoliday.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_selected));
                        }
                        String displaySDate = getConvertedTime(sDate, FORMAT_DATE_HOLIDAY, FORMAT_HOLIDAY_NEW);
                        String displayEDate = getConvertedTime(eDate, FORMAT_DATE_HOLIDAY, FORMAT_HOLIDAY_NEW);

                        String date = getActivity().getString(R.string.start_date_colon)
                                + " " + displaySDate + " "
                                + getActivity().getString(R.string.end_date_colon)
                                + " " + displayEDate;

                        tvHolidayStatus.setText(getActivity().getString(R.string.caps_on));
                        tvHolidayDate.setText(date);
                        mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                        holidayModeStatus = '1';
                        showLoadingProgress(getString(R.string.info_wait), false);
                        mIrisHomeFragment.handleCommands(finalString);

                    } else {
                        mIrisHomeFragment.currentTime = null;
                        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                        // "VG273:1" alone is 7 characters, so this check sends only when the date
                        // digits made the command longer than 20 characters; the selected icon is
                        // set either way.
                        if (finalString.length() > 20) {
                            holidayModeStatus = '1';
                            IrisHomeFragment.IS_WRITE = true;
                            mIrisHomeFragment.handleCommands(finalString);
                        }
                        ivHoliday.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_selected));
                    }
                }
            });
        }
    }

    /**
     * The array holds 9 slots for the 9 durations; adding entries to getDurationList needs a
     * larger array or the loop throws ArrayIndexOutOfBoundsException.
     */
    private void convertDurationToStringArray() {
        sDurationList = new String[9];
        for (int i = 0; i < getDurationList().size(); i++) {
            sDurationList[i] = getDurationList().get(i).getText();
        }
    }

// VG192 energy limit fields
//    0-3      unit limit (999 when limited by duration)
//    3-6      duration limit (999 when limited by units)
//    6-7      smart mode state
//    7-8      limit status
//    8-11     balance units
//    11-15    balance time

    @Override
    public void onClick(View view) {
        // Taps within 1000 ms of the previous tap or long press are dropped, which also stops a
        // second dialog or duplicate command from a double tap.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        if (view.getId() == R.id.ivAuto) {
            vibrateTheDevice();

            // Loading progress is shown before the confirmation appears; the cancel button only
            // dismisses the dialog.
            IrisHomeFragment.IS_WRITE = true;
            mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
            showLoadingProgress(getString(R.string.info_wait), false);

            if (autoStatus == 1) {
                mAlertHelper.showAlert(null, getActivity().getString(R.string.auto_mode_off), getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    ivAuto.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_auto_off));
                    mIrisHomeFragment.handleCommands("VG094:0");
                    tvAutoOn.setText(getString(R.string.caps_off));
                    autoStatus = 0;
                }, ((dialog, which) -> dialog.dismiss()), false);
            } else if (autoStatus == 0) {
                mAlertHelper.showAlert(null, getActivity().getString(R.string.auto_mode_on), getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    ivAuto.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_auto_glow));
                    mIrisHomeFragment.handleCommands("VG094:1");
                    tvAutoOn.setText(getString(R.string.caps_on));
                    autoStatus = 1;
                }, ((dialog, which) -> dialog.dismiss()), false);
            }
        } else if (view.getId() == R.id.ivChild) {
            vibrateTheDevice();

            IrisHomeFragment.IS_WRITE = true;
            mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();

            if (childLockStatus == 1) {
                mAlertHelper.showAlert(null, getActivity().getString(R.string.child_lock_off), getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    ivChild.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.child_lock_off));
                    mIrisHomeFragment.handleCommands("VG278:0");
                    tvChildOn.setText(getString(R.string.caps_off));
                    childLockStatus = 0;
                }, ((dialog, which) -> dialog.dismiss()), false);
            } else if (childLockStatus == 0) {
                // The child-lock-on prompt is formatted with the VG298 value.
                mAlertHelper.showAlert(null, getActivity().getString(R.string.child_lock_on, subscriberResponse.getVG029().getVg298()), getActivity().getString(R.string.ok), getActivity().getString(R.string.cancel_btn_label), (dialog, which) -> {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    ivChild.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.child_lock_on));
                    mIrisHomeFragment.handleCommands("VG278:1");
                    tvChildOn.setText(getString(R.string.caps_on));
                    childLockStatus = 1;
                }, ((dialog, which) -> dialog.dismiss()), false);
            }
        } else if (view.getId() == R.id.ivScheduler) {
            // IS_WRITE is set and BACK_TO_SETTINGS cleared before the schedule list opens.
            IrisHomeFragment.IS_WRITE = true;
            BACK_TO_SETTINGS = false;
            startActivity(new Intent(mIrisHomeFragment.getActivity(), IrisScheduleListActivity.class));
        } else if (view.getId() == R.id.ivGeo) {
            // Turning geofencing on or off starts with the battery check, then permissions, then
            // GPS, and ends in submitRadius.
            checkBatteryOptimizationGeo();
        } else if (view.getId() == R.id.ivHolidayMode) {
            vibrateTheDevice();
            // Tapping while ON: a start of today or earlier offers Disable only, and a start ahead offers
            // Edit (prefilled dialog) or Disable.
            if (holidayModeStatus == '1') {
                currentDate = getCurrentDate(FORMAT_HOLIDAY_NEW);

                if (isEqualDate(sConvertedDate, currentDate, FORMAT_HOLIDAY_NEW) || isLesserDate(sConvertedDate, currentDate, FORMAT_HOLIDAY_NEW)) {
                    vibrateTheDevice();
                    disableHolidayMode();
                } else if (isGreaterDate(currentDate, sConvertedDate, FORMAT_HOLIDAY_NEW)) {

                    mAlertHelper.showAlert("", requireActivity().getString(R.string.overrite_date), getActivity().getString(R.string.edit), getActivity().getString(R.string.disable), (dialog, which) -> {
                        if (isAdded()) {
                            sPopUp = sConvertedDate;
                            ePopUp = eConvertedDate;
                            chooseDates();
                        }
                    }, ((dialog, which) -> {
                        // Disable from the Edit/Disable prompt does the same work as
                        // disableHolidayMode without a second confirmation; in WiFi mode it shows
                        // no loading progress.
                        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                            if (!isAdded()) return;

                            ivHoliday.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
                            mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                            tvHolidayDate.setText("");
                            holidayModeStatus = '0';
                            tvHolidayStatus.setText(getActivity().getString(R.string.caps_off));
                            mIrisHomeFragment.handleCommands("VG273:0");
                        } else {
                            if (!isAdded()) return;

                            mIrisHomeFragment.currentTime = null;
                            showLoadingProgress(getActivity().getString(R.string.info_wait), false);

                            IrisHomeFragment.IS_WRITE = true;
                            mIrisHomeFragment.handleCommands("VG273:0");
                            ivHoliday.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_holiday_unselected));
                            holidayModeStatus = '0';
                        }
                    }), true);

                }
            } else if (holidayModeStatus == '0') {
                // With the holiday off, the tile does not open the date dialog. A stored start
                // equal to today only sets the prefills to the start date; a start later than
                // today clears the prefills and shows the enter-date alert; an earlier start sets
                // the prefills to the stored dates and shows the same alert. sTime and eTime must
                // have been filled by earlier holiday data.
                String finalVal = "VG273:1" + sTime.concat(eTime)
                        .replaceAll("/", "").replaceAll(" ", "")
                        .replaceAll(":", "");

                currentDate = getCurrentDate(FORMAT_DATE_24);

                if (isEqualDate(sTime, currentDate, FORMAT_HOLIDAY_NEW)) {
                    sPopUp = sConvertedDate;
                    ePopUp = sConvertedDate;
                } else {
                    if (isGreaterDate(sTime, currentDate, FORMAT_HOLIDAY_NEW)) {

                        sPopUp = "";
                        ePopUp = "";
                        if (!isAdded()) return;

                        showDelayAlert();
                    } else {
                        sPopUp = sConvertedDate;
                        ePopUp = eConvertedDate;
                        if (!isAdded()) return;

                        showDelayAlert();
                    }
                }
                IrisHomeFragment.IS_WRITE = true;
            }
        } else if (view.getId() == R.id.ivEnergy) {
            // A tap toggles the energy limit through onOffEnergy(0) after a confirmation; a long
            // press opens the settings panel instead.
            mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
            vibrateDevice();
            if (subscriberResponse.getVG029() != null && subscriberResponse.getVG029().getVg192() != null) {
                if (!isAdded()) return;

                onOffEnergy(0);
            }
        } else if (view.getId() == R.id.tvCancel) {
            if (!isAdded()) return;

            hideEnergySettings(View.GONE);
        } else if (view.getId() == R.id.rbUnit) {
            if (!isAdded()) return;

            // A radio tap writes the first entry of its list, as the checked-change listeners also
            // do.
            etDuration.setText(getLimitList().get(0).getText());
        } else if (view.getId() == R.id.rbDuration) {
            if (!isAdded()) return;

            etDuration.setText(getDurationList().get(0).getText());
        } else if (view.getId() == R.id.etDuration) {
            if (!isAdded()) return;

            // The picker content follows the checked radio button; the string array is rebuilt
            // each time before pickTemp reads it.
            if (rbDuration.isChecked()) {
                convertDurationToStringArray();
                pickTemp(1);
            } else if (rbUnit.isChecked()) {
                convertUnitToStringArray();
                pickTemp(2);
            }
        } else if (view.getId() == R.id.tvApply) {
            // Apply writes the panel's choice through onOffEnergy(1), which also closes the panel.
            if (subscriberResponse.getVG029() != null && subscriberResponse.getVG029().getVg192() != null) {
                if (!isAdded()) return;

                onOffEnergy(1);
            }
        } else if (view.getId() == R.id.clLukeContainer) {
            selectedValue = "";
            // Each preset offers whole degrees: 30 to 40, 45 to 55 and 60 to 75. selectedValue is
            // cleared first so an OK without a pick restores the old value.
            final String[] sLukeList = {"30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40"};
            if (!isAdded()) return;

            popUpDialog(requireActivity().getString(R.string.temp_preset), sLukeList, tvLukeInput, "luke");
        } else if (view.getId() == R.id.clWarmContainer) {
            selectedValue = "";
            final String[] sWarmList = {"45", "46", "47", "48", "49", "50", "51", "52", "53", "54", "55"};
            if (!isAdded()) return;

            popUpDialog(requireActivity().getString(R.string.temp_preset), sWarmList, tvWarmInput, "warm");
        } else if (view.getId() == R.id.clHotContainer) {
            selectedValue = "";
            final String[] sHotList = {"60", "61", "62", "63", "64", "65", "66", "67", "68", "69", "70", "71", "72", "73", "74", "75"};
            if (!isAdded()) return;

            popUpDialog(requireActivity().getString(R.string.temp_preset), sHotList, tvHotInput, "hot");
        } else if (view.getId() == R.id.ivSchedulerInfo) {
            // The numbers pick the title and text in showInfoPopup; no tap here uses option 5.
            showInfoPopup(7);
        } else if (view.getId() == R.id.ivGeoInfo) {
            showInfoPopup(3);
        } else if (view.getId() == R.id.ivChildInfo) {
            showInfoPopup(2);
        } else if (view.getId() == R.id.ivHolidayInfo) {
            showInfoPopup(8);
        } else if (view.getId() == R.id.ivEnergyInfo) {
            showInfoPopup(6);
        } else if (view.getId() == R.id.ivPresetInfo) {
            showInfoPopup(4);
        }
    }

    private void nonDozeMode() {
        turnOnFencing();
    }

    /**
     * On API 23+ the radius is submitted as on only when the app already ignores battery
     * optimizations; otherwise the system request screen opens and nothing is submitted. On the
     * tap path checkBatteryOptimizationGeo has already made the same test.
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
                submitRadius("1");
            }
        } else {
            submitRadius("1");
        }
    }

    /**
     * Opens the geofence map screen. The parent's handler is removed and the MQTT callback cleared
     * first, so no device updates reach the parent while the map is open.
     */
    private void startFencing() {
        BACK_TO_SETTINGS = false;
        IrisHomeFragment.IS_WRITE = true;
        mIrisHomeFragment.removeHandler();
        IrisHomeFragment.mqttHelper.setMQTTCallback(null);
        Intent radiusIntent = new Intent(mIrisHomeFragment.getActivity(), GeoFencingActivity.class);
        radiusIntent.putExtra("product_name", getString(R.string.label_model_water_heaters));
        radiusIntent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        // The extras tell the map screen the product label, the type marker and whether the
        // parent's model type equals the Pebble constant.
        radiusIntent.putExtra("is_pebble", mIrisHomeFragment.modelType.equals(VeranoConstants.TYPE_PEBBLE));
        startActivity(radiusIntent);
    }

    /**
     * Plain message alert with one OK button and no action.
     */
    private void showDelayAlert() {
        mAlertHelper.showAlert("",
                getActivity().getString(R.string.enter_date),
                getActivity().getString(R.string.ok), false);
    }

    /**
     * The array holds 15 slots, matching the 15 entries of getLimitList.
     */
    private void convertUnitToStringArray() {
        sUnitList = new String[15];
        for (int i = 0; i < getLimitList().size(); i++) {
            sUnitList[i] = getLimitList().get(i).getText();
        }
    }

    /**
     * Both branches send the same "VG192:" + data command.
     */
    private void publishWriteVG192(String data) {
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            mIrisHomeFragment.handleCommands("VG192:" + data);
        } else {
            final String finalData = "VG192:" + data;
            mIrisHomeFragment.handleCommands(finalData);
        }
    }

    /**
     * Closes the energy panel only when it is open and re-enables the other tiles.
     */
    private void hideSettings() {
        if (isAdded() && clEnergySettings.getVisibility() == View.VISIBLE) {
            clEnergySettings.setVisibility(View.GONE);
            clTransparent.setVisibility(View.GONE);
            disableSettings(true);
        }
    }

    /**
     * Builds a full VG192 string and sends it. high 1 applies the panel; otherwise the current
     * state is toggled after a confirmation. data is a field because the confirmation callbacks
     * read it later, so a second call before OK replaces what will be sent.
     */
    private void onOffEnergy(int high) {
        data = "";
        limitStatus = charAt(subscriberResponse.getVG029().getVg192(), 7) + "";
        String balanceUnit = subscriberResponse.getVG029().getVg192().substring(8, 11);
        String balanceTime = subscriberResponse.getVG029().getVg192().substring(11);

        char smartModeState = subscriberResponse.getVG029().getVg192().charAt(6);

        if (high == 1) {
            if (cbDaily.isChecked()) {
                mode = 6;
            } else {
                mode = 2;
            }

            if (rbDuration.isChecked()) {
                // Duration example: "2 Hours" with daily checked and limit status '0' gives "999"
                // + "020" + "6" + "0" + "0000000" = "999020600000000". Text not found in the
                // duration list gives an empty middle field.
                data = "999" + getDurationHour(etDuration.getText().toString()) + mode + limitStatus + "0000000";
            } else if (rbUnit.isChecked()) {
                // Unit example: "5.0 units" without daily gives "050" + "999" + "2" + "0" +
                // "0000000". The seven zeros reset the balance units and time.
                data = getDurationLimit(etDuration.getText().toString()) + "999" + mode + limitStatus + "0000000";
            }
            hideSettings();

            if (!isAdded()) return;

            showLoadingProgress(getString(R.string.info_wait), false);
            publishWriteVG192(data);
        } else if (!isSmartEnabled) {
            if (smartModeState == '0') {
                mode = 2;
            } else if (smartModeState == '4') {
                mode = 6;
            }
            if (limit.equals("999")) {
                data = "999" + duration + mode + limitStatus + balanceUnit + balanceTime;
            } else {
                data = limit + "999" + mode + limitStatus + balanceUnit + balanceTime;
            }
            mAlertHelper.showAlert("", getString(R.string.energy_limit_confirm), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isAdded()) {
                        showLoadingProgress(getString(R.string.info_wait), false);
                        publishWriteVG192(data);
                    }
                }
            }, ((dialog, which) -> dialog.dismiss()), false);
        } else {
            // Turning off maps 2 to 0 and 6 to 4 and zeros the balance fields. When neither limit
            // nor duration is "999", data stays the empty string set at the top.
            if (smartModeState == '2') {
                mode = 0;
            } else if (smartModeState == '6') {
                mode = 4;
            }
            if (limit.equals("999")) {
                data = "999" + duration + mode + limitStatus + "0000000";
            } else if (duration.equals("999")) {
                data = limit + "999" + mode + limitStatus + "0000000";
            }

            mAlertHelper.showAlert("", getString(R.string.energy_limit_off), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isAdded()) {
                        showLoadingProgress(getString(R.string.info_wait), false);
                        publishWriteVG192(data);
                    }
                }
            }, ((dialog, which) -> dialog.dismiss()), false);
        }
    }

    /**
     * Long press on holiday opens the prefilled date dialog, on energy opens the settings panel,
     * and on geo opens the map in WiFi mode only.
     */
    @Override
    public boolean onLongClick(View v) {
        // Returns true during the debounce so the press is consumed; the timestamp set below also
        // makes onClick drop the tap that can follow the release.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        if (v.getId() == R.id.ivHolidayMode) {
            if (isVisible()) {
                sPopUp = sConvertedDate;
                ePopUp = eConvertedDate;
                chooseDates();
            }
        } else if (v.getId() == R.id.ivEnergy) {
            hideEnergySettings(View.VISIBLE);
        } else if (v.getId() == R.id.ivGeo) {
            if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                startFencing();
            } else {
                mAlertHelper.showAlert(getString(R.string.cannot_operate_geo),
                        getString(R.string.ok),
                        false);
            }
        }
        // Returning false leaves the event unconsumed, so a click may follow on release; the
        // debounce above catches it when it comes within 1000 ms.
        return false;
    }

    /**
     * Each entry pairs a label, hours, the three-digit VG192 duration code in tenths of an hour
     * and a display time; "005" is 0.5 hours. The list is rebuilt on each call.
     */
    public List<Duration> getDurationList() {
        ArrayList<Duration> list = new ArrayList<>();
        list.add(new Duration("30 Min", 0.5, "005", "00:30:00"));
        list.add(new Duration("1 Hours", 1, "010", "01:00:00"));
        list.add(new Duration("2 Hours", 2, "020", "02:00:00"));
        list.add(new Duration("3 Hours", 3, "030", "03:00:00"));
        list.add(new Duration("4 Hours", 4, "040", "04:00:00"));
        list.add(new Duration("6 Hours", 6, "060", "06:00:00"));
        list.add(new Duration("8 Hours", 8, "080", "08:00:00"));
        list.add(new Duration("12 Hours", 12, "120", "12:00:00"));
        list.add(new Duration("16 Hours", 16, "160", "16:00:00"));
        return list;
    }

    /**
     * Maps a unit label to its code, e.g. "2.5 units" to "025"; a label not in getLimitList gives
     * "".
     */
    private String getDurationLimit(String durationHour) {
        for (int i = 0; i < getLimitList().size(); i++) {
            if (getLimitList().get(i).getText().equals(durationHour)) {
                durationHour = getLimitList().get(i).getHourId();
                break;
            } else {
                durationHour = "";
            }
        }
        return durationHour;
    }

    /**
     * Reverse of getDurationLimit: "025" gives "2.5 units", an unknown code gives "".
     */
    private String getHourLimit(String durationHour) {
        for (int i = 0; i < getLimitList().size(); i++) {
            if (getLimitList().get(i).getHourId().equals(durationHour)) {
                durationHour = getLimitList().get(i).getText();
                break;
            } else {
                durationHour = "";
            }
        }
        return durationHour;
    }

    /**
     * Maps a duration code to its label, e.g. "020" to "2 Hours"; an unknown code gives "".
     */
    private String getHourDuration(String duration) {
        for (int i = 0; i < getDurationList().size(); i++) {
            if (getDurationList().get(i).getHourId().equals(duration)) {
                duration = getDurationList().get(i).getText();
                break;
            } else {
                duration = "";
            }
        }
        return duration;
    }

    /**
     * Maps a duration label to its code, e.g. "2 Hours" to "020"; an unknown label gives "".
     */
    private String getDurationHour(String duration) {
        for (int i = 0; i < getDurationList().size(); i++) {
            if (getDurationList().get(i).getText().equals(duration)) {
                duration = getDurationList().get(i).getHourId();
                break;
            } else {
                duration = "";
            }
        }
        return duration;
    }

    /**
     * GONE closes the panel and re-enables the tiles. VISIBLE opens it preset from the cached
     * fields and disables the tiles until it closes.
     */
    private void hideEnergySettings(int visibility) {
        if (visibility == View.GONE) {
            clEnergySettings.setVisibility(View.GONE);
            clTransparent.setVisibility(View.GONE);
            disableSettings(true);
        } else if (visibility == View.VISIBLE) {
            clEnergySettings.setVisibility(View.VISIBLE);
            clTransparent.setVisibility(View.VISIBLE);

            // Modes 4 and 6 are the daily variants, so they check the box; 0 and 2 clear it, and
            // other modes leave it unchanged.
            if (smartMode == 4 || smartMode == 6) {
                cbDaily.setChecked(true);
            } else if (smartMode == 0 || smartMode == 2) {
                cbDaily.setChecked(false);
            }

            // Both fields "999" means no limit is set, so units with the first entry are offered.
            // "999" in only one field selects the other field's type and shows its stored value as
            // a label.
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
     * true enables and false disables the geo, scheduler, child lock, energy and holiday tiles,
     * their info icons and the three preset rows.
     */
    private void disableSettings(boolean enable) {
        ivGeoInfo.setEnabled(enable);
        ivGeo.setEnabled(enable);
        ivSchedulerInfo.setEnabled(enable);
        ivSchedule.setEnabled(enable);
        ivChildInfo.setEnabled(enable);
        ivChild.setEnabled(enable);
        ivEnergyInfo.setEnabled(enable);
        ivEnergy.setEnabled(enable);
        ivHolidayInfo.setEnabled(enable);
        ivHoliday.setEnabled(enable);
        clLuke.setEnabled(enable);
        clWarm.setEnabled(enable);
        clHot.setEnabled(enable);
    }

    /**
     * Each entry pairs a label, units and the three-digit VG192 limit code in tenths of a unit,
     * e.g. "1.5 units" is "015".
     */
    public List<Duration> getLimitList() {
        ArrayList<Duration> list = new ArrayList<>();
        list.add(new Duration("1.0 units", 1, "010"));
        list.add(new Duration("1.5 units", 1.5, "015"));
        list.add(new Duration("2.0 units", 2, "020"));
        list.add(new Duration("2.5 units", 2.5, "025"));
        list.add(new Duration("3.0 units", 3, "030"));
        list.add(new Duration("4.0 units", 4, "040"));
        list.add(new Duration("5.0 units", 5, "050"));
        list.add(new Duration("8.0 units", 8, "080"));
        list.add(new Duration("10.0 units", 10, "100"));
        list.add(new Duration("15.0 units", 15, "150"));
        list.add(new Duration("20.0 units", 20, "200"));
        list.add(new Duration("25.0 units", 25, "250"));
        list.add(new Duration("30.0 units", 30, "300"));
        list.add(new Duration("40.0 units", 40, "400"));
        list.add(new Duration("50.0 units", 50, "500"));
        return list;
    }

    /**
     * Formats seconds as HH:mm:ss with the days dropped: 90061 seconds is 1 day, 1 hour, 1 minute
     * and 1 second and prints "01:01:01", and 3600 prints "01:00:00".
     */
    private String calculateTime(long seconds) {
        int day = (int) TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (day * 24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
        long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) * 60);
        return (String.format("%02d", hours) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second));
    }

    /**
     * Shows the duration or unit list from the arrays built by convertDurationToStringArray or
     * convertUnitToStringArray, which must be filled before this call.
     */
    private void pickTemp(int settingsType) {
        // settingsType: 1 - duration, 2 - unit
        View view = getLayoutInflater().inflate(R.layout.dialog_settings_picker, null);
        rvList = view.findViewById(R.id.rvList);
        TextView tvHeading = view.findViewById(R.id.tvHeading);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (settingsType == 1) {
            rvList.setAdapter(new ValuePickerAdapter(sDurationList, rSelectedValue -> this.rSelectedValue = rSelectedValue, "", getActivity()));
            // Opening the picker resets the cached field to the device value, so edits in the
            // panel never change the cached limit or duration.
            duration = subDuration;
            tvHeading.setText(getString(R.string.select_duration));
        } else if (settingsType == 2) {
            rvList.setAdapter(new ValuePickerAdapter(sUnitList, rSelectedValue -> this.rSelectedValue = rSelectedValue, "", getActivity()));
            limit = subLimit;
            tvHeading.setText(getString(R.string.select_units));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (dialog, id) -> dialog.dismiss());
        builder.setPositiveButton(getString(R.string.ok), (dialog, id) -> {
            if ((settingsType == 1) || (settingsType == 2)) {
                // OK copies the last value the adapter reported, which may be from an earlier
                // picker if nothing was tapped this time.
                etDuration.setText(rSelectedValue);
            }
        });
        AlertDialog shutDialog = builder.create();
        shutDialog.show();
        shutDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
        shutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Dismisses open dialogs, cancels pending requests and unregisters the receiver before the
     * view goes, so no callback touches the destroyed views.
     */
    @Override
    public void onDestroyView() {
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (alertInfoDialog != null && alertInfoDialog.isShowing()) {
            alertInfoDialog.dismiss();
        }
        cancelRequests();
        unregisterReceivers();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void unregisterReceivers() {
        requireActivity().unregisterReceiver(onBackReceiver);
    }

    /**
     * Preset picker for the three temperature rows. OK with a pick stamps currentTime and sends
     * "VG277:" plus the preset digit 1, 2 or 3 and the value, e.g. "VG277:245" for 45 in the warm
     * row; OK without a pick restores the last device value. The dialog is stored on the parent as
     * shutDialog.
     */
    private void popUpDialog(String title, final String[] sList, TextView tvBtn, String settingsType) {
        View view = getLayoutInflater().inflate(R.layout.dialog_settings_picker, null);
        TextView tvHeading = view.findViewById(R.id.tvHeading);
        rvList = view.findViewById(R.id.rvList);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvList.setAdapter(new ValuePickerAdapter(sList, selectedValue -> this.selectedValue = selectedValue, "", getActivity()));
        tvHeading.setText(title);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(requireActivity().getString(R.string.cancel_btn_label), (dialog, id) -> {
            if (isVisible()) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getActivity().getString(R.string.ok), (dialog, id) -> {
            if (isVisible()) {
                switch (settingsType) {
                    case "luke":
                        mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                        tvBtn.setText(selectedValue + getActivity().getString(R.string.temp_unit));
                        if (!selectedValue.isEmpty()) {
                            mIrisHomeFragment.handleCommands("VG277:1" + selectedValue);
                        } else {
                            tvBtn.setText(selectedLuke + getActivity().getString(R.string.temp_unit));
                        }
                        break;
                    case "warm":
                        mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                        tvBtn.setText(selectedValue + getActivity().getString(R.string.temp_unit));
                        if (!selectedValue.isEmpty()) {
                            mIrisHomeFragment.handleCommands("VG277:2" + selectedValue);
                        } else {
                            tvBtn.setText(selectedWarm + getActivity().getString(R.string.temp_unit));
                        }
                        break;
                    case "hot":
                        mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                        tvBtn.setText(selectedValue + getActivity().getString(R.string.temp_unit));
                        if (!selectedValue.isEmpty()) {
                            mIrisHomeFragment.handleCommands("VG277:3" + selectedValue);
                        } else {
                            tvBtn.setText(selectedHot + getActivity().getString(R.string.temp_unit));
                        }
                        break;
                    default:
                        tvBtn.setText(selectedValue);
                        break;
                }
            }
        });
        mIrisHomeFragment.shutDialog = builder.create();
        mIrisHomeFragment.shutDialog.show();
        mIrisHomeFragment.shutDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireActivity(), R.color.color_tab_highlight_text));
        mIrisHomeFragment.shutDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.color_tab_highlight_text));
    }

    /**
     * Fills one info dialog from the option number: 2 child lock, 3 geofence, 4 presets, 5 auto
     * mode, 6 energy limit, 7 scheduler, 8 holiday. Other numbers show the dialog with the
     * layout's own text.
     */
    private void showInfoPopup(int option) {
        if (!isAdded()) return;

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_iris_info, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);
        builder.setPositiveButton(getActivity().getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        TextView title = view.findViewById(R.id.titleText);
        TextView content = view.findViewById(R.id.whatItDoes);
        TextView use_when = view.findViewById(R.id.whenToUse);
        TextView tvHeading = view.findViewById(R.id.tvWhenLabel);

        switch (option) {
            case 2:
                title.setText(getActivity().getString(R.string.child));
                // The child lock texts are formatted with the VG298 value, the geofence text with
                // the parent's model type.
                content.setText(Html.fromHtml(getActivity().getString(R.string.info_child_lock, subscriberResponse.getVG029().getVg298(), subscriberResponse.getVG029().getVg298())));
                use_when.setText(Html.fromHtml(getActivity().getString(R.string.info_child_lock_use)));
                break;
            case 3:
                title.setText(getActivity().getString(R.string.geo_fence));
                content.setText(Html.fromHtml(getActivity().getString(R.string.info_geo_fence, mIrisHomeFragment.modelType)));
                use_when.setText(Html.fromHtml(getActivity().getString(R.string.info_geo_fence_use)));
                break;
            case 4:
                title.setText(getActivity().getString(R.string.preset));
                content.setText(Html.fromHtml(getActivity().getString(R.string.info_prset)));
                use_when.setText(Html.fromHtml(getActivity().getString(R.string.info_prset_use)));
                break;
            case 5:
                title.setText(getActivity().getString(R.string.auto_mode_));
                content.setText(Html.fromHtml(getActivity().getString(R.string.info_auto_mode)));
                use_when.setText(Html.fromHtml(getActivity().getString(R.string.info_auto_mode_use)));
                break;
            case 6:
                title.setText(getActivity().getString(R.string.energy_limit));
                content.setText(Html.fromHtml(getActivity().getString(R.string.info_energy_limit)));
                use_when.setText(Html.fromHtml(getActivity().getString(R.string.info_energy_limit_use)));
                break;
            case 7:
                title.setText(getActivity().getString(R.string.scheduler));
                content.setText(Html.fromHtml(getActivity().getString(R.string.info_schedular_heater)));
                use_when.setText(Html.fromHtml(getActivity().getString(R.string.info_schedular_use_heater)));

                break;
            case 8:
                title.setText(getActivity().getString(R.string.holiday_mode));
                content.setText(Html.fromHtml(getActivity().getString(R.string.info_holiday_mode_content_heater)));
                use_when.setText(Html.fromHtml(getActivity().getString(R.string.info_holiday_mode_use_heater)));
                break;
        }

        alertInfoDialog = builder.create();
        alertInfoDialog.show();
    }

    /**
     * Each return to this screen clears IS_WRITE, stops the parent's handler and cancels pending
     * requests. BLE mode then restarts reading through initSecond; WiFi mode updates the geo tile
     * and may restart MQTT.
     */
    @Override
    public void onResume() {
        super.onResume();

        IrisHomeFragment.IS_WRITE = false;
        mIrisHomeFragment.removeHandler();
        cancelRequests();
        if (PumpPref.getInstance(getActivity()).isPumpInBleMode()) {
            mIrisHomeFragment.initSecond();
        } else if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            // While GEO_FENCING_INSIDE is set, the tile shows ON and a fence this tab registered
            // is removed; the one the map screen just registered stays.
            if (IrisHomeFragment.GEO_FENCING_INSIDE) {
                ivGeo.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_geo_on));
                tvGeoOn.setText(getString(R.string.caps_on));
                geoFencingStatus = true;
                if (pendingIntent != null)
                    removeGeofencing();
            }
            if (BACK_TO_SETTINGS) {
                mIrisHomeFragment.startMqttService();
            }
        }
    }

    /**
     * Flips the server-side state: off submits "1" after the battery check, on submits "0".
     */
    private void turnOnFencing() {
        if (!geoFencingStatus) {
            checkForDozeMode();
        } else {
            submitRadius("0");
        }
    }

    /**
     * Posts the current radius, coordinates and the new status with the stored tokens. The reply
     * is applied in mode 1, then status "1" registers the fence and "0" removes it.
     */
    private void submitRadius(String status) {
        try {
            JSONObject rootObj = new JSONObject();
            rootObj.put("user_id", gUserId);
            rootObj.put("radius", selectedRadius);
            rootObj.put("latitude", selectedLatitude);
            rootObj.put("longitude", selectedLongitude);
            rootObj.put("status", status);

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", apiAccessToken);
            headers.put("Device-Token", apiDeviceToken);
            Log.d("RADIUS_SUB_IRIS", rootObj + "");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://heater-cloud.example/mobileapps/verano/index.php?submitRadiusSettings",
                    apiRefreshToken, headers, rootObj, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (isAdded()) {
                                hideDataLoadingProgress();
                                getRadius(response, 1);

                                if (status.equals("1")) {
                                    startGeoFencing();
                                } else {
                                    removeGeofencing();
                                }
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
     * Removes the fence by its request id when this instance added it or the stored flag says it
     * is registered, and clears the stored flag.
     */
    private void removeGeofencing() {
        if (geofencingClient != null) {
            if (pendingIntent != null || getSharedPreferences().getBoolean("GEO_FENCE_STATUS", false)) {
                isGeoFenceUpdated = false;
                getSharedPreferencesEditor().putBoolean("GEO_FENCE_STATUS", false).commit();
                geofencingClient.removeGeofences(Collections.singletonList("iris_geo_fence_id"));
            }
        }
    }

    /**
     * Only WiFi mode can change geofencing. A fresh helper is built from the stored geo values
     * before the server call, since startGeoFencing and addGeoFence use it.
     */
    private void clickIvGeo() {
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            cancelRequests();
            mIrisHomeFragment.removeHandler();
            showLoadingProgress(getString(R.string.info_wait), false);

            geoFenceHelper = new GeoFenceHelper(getActivity(), geoSerialNo, geoEmail, geoAccessToken, geoDeviceCode, geoKey1, geoKey2);
            nonDozeMode();
        } else {
            mAlertHelper.showAlert(getString(R.string.cannot_operate_geo),
                    getString(R.string.ok),
                    false);
        }
    }

    /**
     * API 29+ requires background location, older versions fine location; without it nothing is
     * added. The stored GEO_FENCE_STATUS flag prevents a second registration. Exceptions are only
     * printed.
     */
    private void startGeoFencing() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(
                        getActivity(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (!getSharedPreferences().getBoolean("GEO_FENCE_STATUS", false)) {
                        addGeoFence(latLng, identifyRadius(selectedRadius), 1);
                    }
                }
            } else {
                if (ContextCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    if (!getSharedPreferences().getBoolean("GEO_FENCE_STATUS", false)) {
                        addGeoFence(latLng, identifyRadius(selectedRadius), 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 23+ apps not yet ignoring battery optimizations are sent to the system request screen
     * and the flow stops; the user taps again afterwards.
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
     * Both launchers are field initializers, so they are registered during construction, as the
     * Activity Result API requires. On API 29+ a granted fine permission still needs background
     * location, so the disclosure is shown first.
     */
    private final ActivityResultLauncher<String> fineLocationPermissionLauncherGeo =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            showDisclosureDialog();
                        } else {
                            locationPermissionAccepted();
                        }
                    } else {
                        locationPermissionAccepted();
                    }
                } else {
                    showLocationNecessityMsg();
                }
            });
    /**
     * Result of the background location request started from the disclosure dialog.
     */
    private final ActivityResultLauncher<String> bgLocationPermissionLauncherGeo =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    locationPermissionAccepted();
                } else {
                    showLocationNecessityMsg();
                }
            });

    /**
     * On API 29+: no fine permission asks for it; fine but no background shows the disclosure;
     * both held relaunches the fine request, whose result comes back granted and continues to
     * locationPermissionAccepted. Below API 29 a missing fine permission shows the disclosure, and
     * a held one goes through the launcher the same way.
     */
    private void checkLocationPermissionGeo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                fineLocationPermissionLauncherGeo.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    showDisclosureDialog();
                } else {
                    fineLocationPermissionLauncherGeo.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showDisclosureDialog();
            } else {
                fineLocationPermissionLauncherGeo.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

    }

    /**
     * Continues only when the GPS provider is on; other providers do not count.
     */
    void locationPermissionAccepted() {
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            clickIvGeo();
        } else {
            showGPSMessageGeo();
        }
    }

    /**
     * Explains why location is needed; it offers only a Cancel button and cannot be dismissed by
     * touching outside.
     */
    void showLocationNecessityMsg() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.location_necessity_title)
                .setMessage(R.string.location_necessity_msg)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * Full-width disclosure shown before any background location request. Accept asks for
     * background location on API 29+.
     */
    private void showDisclosureDialog() {

        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disclosure);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        TextView tvDisclosure = dialog.findViewById(R.id.tvDisclosure);
        tvDisclosure.setText(mIrisHomeFragment.modelType.equals(VeranoConstants.TYPE_PEBBLE) ?
                R.string.location_disclosure_msg_pebble : R.string.location_disclosure_msg_iris);
        dialog.findViewById(R.id.ibClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    bgLocationPermissionLauncherGeo.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                } else {
                    // Below API 29 the fine request goes through ActivityCompat with
                    // PERMISSION_FINE_LOCATION as the request code, so its result goes to the
                    // activity, not to the launchers above; when fine is already held, the
                    // necessity message is shown instead.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSION_FINE_LOCATION);
                    } else {
                        showLocationNecessityMsg();
                    }
                }
            }
        });
        dialog.findViewById(R.id.btnDeny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The tvTxtV10 view is shown only on API 29 and above, the versions where background
        // location is asked for separately.
        dialog.findViewById(R.id.tvTxtV10).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? View.VISIBLE : View.GONE);
    }

    /**
     * Yes opens the system location settings; No only closes the dialog, and the geo flow stops
     * either way until the next tap.
     */
    private void showGPSMessageGeo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.enable_gps)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog,
                                        final int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

}
