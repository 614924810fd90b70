/*
 * Drives a heater's status page: handleStatus reads the VG029 block of subscriberResponse and
 * redraws the dial, power button, preset values, status icons and buzzer icon. User actions
 * (dragging the knob, the up and down buttons, the three presets, power, buzzer) build command
 * strings such as "VG007:..." or "VG034:1" and pass them to mIrisHomeFragment.handleCommands.
 * Before a temperature or power change is sent, an active holiday mode or running schedule is
 * checked, and either one replaces the change with an alert. Each write stamps
 * mIrisHomeFragment.currentTime, and handleStatus ignores incoming status for three seconds
 * afterwards so stale data does not overwrite the user's change. Schedule state found by scanning
 * VG004 is kept in schedulerStatus, scheduleCount and scheduleTemp and shared by the refresh and
 * power paths.
 */
package com.lorriro.ui.verano.iris;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.weldavik.tookit.AlertHelper;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.verano.BaseFragment;
import com.lorriro.util.Util;
import com.lorriro.view.Knob2;
import com.lorriro.view.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;

/**
 * One OnClickListener instance serves every clickable view; onClick tells them apart by view id
 * and drops any click that comes within one second of the previous one.
 */
public class IrisStatusFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated once in initComponents without a parent. It is the content view of mInfoDialog, and
     * setData fills its rows.
     */
    private LinearLayout mDeviceInfo;
    /**
     * Created lazily on the first info click and reused afterwards. initComponents resets it to
     * null, so a new view hierarchy gets a new dialog around the new mDeviceInfo.
     */
    private AlertDialog mInfoDialog;

    private ImageView ivInfo, ivdialInfo;
    private ImageView ivBuzzerMute, ivHeater, ivChildStatus, ivEnergyStatus, ivGeoStatus, ivHolidayStatus, ivScheduleStatus,ivSt;
    /**
     * Filled from the arguments of getGeoFencingStatus on each call.
     */
    private String gUserId,geoKey1,geoSerialNo,geoAccessToken,geoEmail,geoDeviceCode,geoKey2,apiDeviceToken,apiAccessToken,apiRefreshToken;
    private TextView mMacId, mConnectedTo, mVersion, mModel, mSerialNumber;
    private TextView mFirmwareVersion, mWifiFirmwareVersion;
    private TextView mSSID;
    private TextView mWiFiMacId;
    private TableRow mWiFiMacIdRow, wifiFirmware, tableRowMacId;
    /**
     * Parent page that owns the command channel, alarmData, currentTime and the product flags.
     * Almost every method dereferences it, so it must be set before onCreateView reaches
     * initComponents.
     */
    private IrisHomeFragment mIrisHomeFragment;
    private ImageView knobForeground;
    private AppCompatImageView ivPower;
    private ImageView heaterControlBackground;
    private TextView knobValue;
    private TextView timeRemaining;
    private TextView tvActualDeviceValue;
    private TextView tvSet, tvSetTemperature, tvLukeInput, tvWarmInput, tvHotInput, tvUserManual, tvMacId, tvAutoModeEnable;
    /**
     * currentDate and sConvertedDate are both written by handleHolidayMode and compared by
     * activeHolidayMode, so activeHolidayMode answers from the state of the last refresh.
     */
    private String currentDate, sConvertedDate;
    private Knob2 heaterControl;
    private Handler handler;
    private ConstraintLayout clParent;
    private Runnable dialRunnable;
    /**
     * Comma-separated entries of VG004 from the most recent scan. Each scan overwrites the array.
     */
    private String[] schedules;
    /**
     * Mirrors character 5 of vG007: 1 when it is '1', 0 otherwise. turnOnPower picks the on or off
     * prompt from this value.
     */
    private int irisPower = 0;
    /**
     * 1 when the first character of vg034 is '1', else 0. It is set by handleBuzzerMute and by the
     * confirm actions in turnOnBuzzer, and it decides which prompt turnOnBuzzer shows.
     */
    private int buzzerStatus = 0;
    /**
     * Time of the last accepted click on the elapsedRealtime clock. That clock is not moved by
     * changes to the wall-clock time.
     */
    private long mLastClickTime = 0;
    /**
     * The three preset temperatures are kept as bare numbers without the unit. handleLukeWarmHot
     * sets them from vg277, and onClick parses them with Integer.parseInt before it sends one.
     */
    private String selectedLuke = "";
    private String selectedWarm = "";
    private String selectedHot = "";
    private final int previousState = 0;
    private ConstraintLayout clBgPreset, clBgTransparent, clTransparentClickable;
    ConstraintLayout clKnobParent;
    private LinearLayout llDeviceStats;
    /**
     * Set to true by every schedule scan that finds a matching entry. checkScheduler never sets it
     * back to false; validateScheduler and updateRemainingTime do.
     */
    private boolean schedulerStatus = false;
    /**
     * Set by showScheduleStatus. It counts entries whose flag is '1' or '3', so it can be true
     * while schedulerStatus is false.
     */
    private boolean viewScheduleStatus = false;
    private int scheduleCount = 0;
    private String scheduleTemp = "";
    /**
     * The result of the last checkScheduler call. Every call resets it to false first.
     */
    private boolean validateScheduler = false;

    /**
     * Reads only characters 1 through 14 of holidayData, skipping the flag at index 0, as a
     * yyyyMMddHHmmss stamp. It rebuilds them as "yyyy/MM/dd HH:mm:ss" and converts that to
     * FORMAT_DATE. Example: "1YYYYMMDDhhmmss" becomes "YYYY/MM/DD hh:mm:ss" before the conversion.
     * A string shorter than 15 characters throws StringIndexOutOfBoundsException.
     */
    private void saveStartTimeAndEndTime(String holidayData) {

        String yearmonthday = holidayData.substring(1, 5).concat("/");
        String month = yearmonthday.concat(holidayData.substring(5, 7) + "/");
        String day = month.concat(holidayData.substring(7, 9) + " ");
        String hours = day.concat(holidayData.substring(9, 11) + ":");
        String min = hours.concat(holidayData.substring(11, 13) + ":");
        String sec = min.concat(holidayData.substring(13, 15));
        sConvertedDate = DateConversion.getConvertedTime(sec, DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_DATE);
    }

    /**
     * Stores every token and key in the geo fields, then POSTs {"user_id": userId} with
     * Access-Token and Device-Token headers. refreshToken is passed to simpleJsonAuthRequest
     * separately. The response goes to getRadius, which toggles the geo-fence icon. Both callbacks
     * first check isAdded, because the reply can arrive after the fragment has been detached, and
     * then the views must not be touched.
     */
    public void getGeoFencingStatus(String deviceToken, String accessToken, String refreshToken, String serialNo, String email, String deviceCode, String key1, String key2, String assessToken, String userId) {

        if (!this.isAdded()) return;
        try {
            geoSerialNo = serialNo;
            geoEmail = email;
            geoDeviceCode = deviceCode;
            geoKey1 = key1;
            geoKey2 = key2;
            geoAccessToken = assessToken;
            apiAccessToken = accessToken;
            apiDeviceToken = deviceToken;
            apiRefreshToken = refreshToken;
            gUserId = userId;

            Log.d("DEV_REF,", "device, access and refresh tokens received");
            String API = "https://vendor.example/mobileapps/verano/index.php?getRadiusSettings";
            // The loading indicator is hidden only by one of the two callbacks.
            showLoadingProgress(getString(R.string.info_wait), false);

            JSONObject jo = new JSONObject();
            jo.put("user_id", userId);

            // The shared JSON header map gets the two token headers added on top.
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", accessToken);
            headers.put("Device-Token", deviceToken);

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, API, refreshToken, headers, jo, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (!isAdded()) return;
                    hideDataLoadingProgress();
                    Log.d("RADIUS_SUB_IRIS_RES", response + "");
                    getRadius(response, 0);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!isAdded()) return;
                    hideDataLoadingProgress();
                    handleError(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A "status" of "1" shows the geo-fence icon, and any other value hides it. A response without
     * "status" leaves the icon unchanged. A JSONException from getString is caught and printed.
     */
    private void getRadius(JSONObject response, int requestId) {

        try {
            if (response.has("status")) {
                if (response.getString("status").equals("1")) {
                    ivGeoStatus.setVisibility(View.VISIBLE);
                } else {
                    ivGeoStatus.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fragment must be an IrisHomeFragment or the cast throws ClassCastException. It is kept in a
     * field, not in the arguments, and initComponents and loadProductImage rely on it. A page the
     * system recreates through the empty constructor takes its parent fragment instead.
     */
    public static IrisStatusFragment newInstance(Fragment fragment) {
        IrisStatusFragment f = new IrisStatusFragment();
        f.mIrisHomeFragment = (IrisHomeFragment) fragment;
        return f;
    }

    /**
     * Works like the single-argument form, and also stores productInfo as the arguments. The
     * framework restores the arguments after recreation, unlike the mIrisHomeFragment field.
     */
    public static IrisStatusFragment newInstance(Fragment homeFragment, Bundle productInfo) {
        IrisStatusFragment f = new IrisStatusFragment();
        f.mIrisHomeFragment = (IrisHomeFragment) homeFragment;
        f.setArguments(productInfo);
        return f;
    }

    /**
     * The parent-fragment fallback must run before initComponents and loadProductImage, because
     * both dereference mIrisHomeFragment. If the fragment is not added, the inflated layout is
     * returned without any wiring or listeners.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup containerView, @Nullable Bundle savedInstanceState) {
        if (mIrisHomeFragment == null && getParentFragment() instanceof IrisHomeFragment) {
            mIrisHomeFragment = (IrisHomeFragment) getParentFragment();
        }
        View view = inflater.inflate(R.layout.fragment_iris_status, containerView, false);
        if (!isAdded()) return view;
        initComponents(view);
        initHelpers();
        loadProductImage();
        return view;
    }

    /**
     * Finds the views, builds the device-info panel and installs the click, knob and long-press
     * listeners. mIrisHomeFragment must be set by now, because the heater image and every listener
     * read it.
     */
    private void initComponents(View view) {

        llDeviceStats = view.findViewById(R.id.layoutDeviceStats);
        tvUserManual = view.findViewById(R.id.tvUserManual);
        ivSt = view.findViewById(R.id.ivSt);
        ivPower = view.findViewById(R.id.ivStOn);
        knobValue = view.findViewById(R.id.knobValue);
        tvActualDeviceValue = view.findViewById(R.id.tvActualDevValue);
        timeRemaining = view.findViewById(R.id.timeRemaining);
        heaterControl = view.findViewById(R.id.knobView);
        ImageButton tempUp = view.findViewById(R.id.tempUp);
        ImageButton tempDown = view.findViewById(R.id.tempDown);
        tvAutoModeEnable = view.findViewById(R.id.tvAutoModeEnabled);
        clParent = view.findViewById(R.id.clParent);
        clBgPreset = view.findViewById(R.id.clBgPreset);
        clBgTransparent = view.findViewById(R.id.clTransparent);
        clTransparentClickable = view.findViewById(R.id.clTransparentClickable);
        tvLukeInput = view.findViewById(R.id.tvLukeInput);
        tvWarmInput = view.findViewById(R.id.tvWarmInput);
        tvHotInput = view.findViewById(R.id.tvHotInput);
        ivHeater = view.findViewById(R.id.ivHeater);
        // The heater icon depends on the product type reported by isIris.
        ivHeater.setImageResource(mIrisHomeFragment.isIris() ? R.drawable.ic_iris : R.drawable.ic_pebble);
        ivHolidayStatus = view.findViewById(R.id.ivHolidayStatus);
        ivEnergyStatus = view.findViewById(R.id.ivEnergyStatus);
        ivChildStatus = view.findViewById(R.id.ivChildStatus);
        ivScheduleStatus = view.findViewById(R.id.ivSchedulerStatus);
        ivGeoStatus = view.findViewById(R.id.ivGeoStatus);
        ivBuzzerMute = view.findViewById(R.id.ivBuzzerMute);
        clKnobParent = view.findViewById(R.id.knobParent);
        ConstraintLayout clLukeContainer = view.findViewById(R.id.clLukeContainer);
        ConstraintLayout clWarmContainer = view.findViewById(R.id.clWarmContainer);
        ConstraintLayout clHotContainer = view.findViewById(R.id.clHotContainer);
        tvSet = view.findViewById(R.id.tempStatus);
        tvSetTemperature = view.findViewById(R.id.tvSetTemp);
        heaterControlBackground = view.findViewById(R.id.knobBackground);
        knobForeground = view.findViewById(R.id.knobForeground);
        ivInfo = view.findViewById(R.id.info);
        ivdialInfo = view.findViewById(R.id.ivdialInfo);

        // Inflated with a null parent because it becomes the content view of an AlertDialog later,
        // in onClick.
        mDeviceInfo = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_pump_info, null);
        mInfoDialog = null;
        tvMacId = mDeviceInfo.findViewById(R.id.tvMacId);
        tvMacId.setText(getString(R.string.wifi_mac_id));
        mConnectedTo = mDeviceInfo.findViewById(R.id.connected_to);
        mVersion = mDeviceInfo.findViewById(R.id.tvVersion);
        mModel = mDeviceInfo.findViewById(R.id.model);
        mSerialNumber = mDeviceInfo.findViewById(R.id.serialNumber);
        mMacId = mDeviceInfo.findViewById(R.id.mac_id);
        mFirmwareVersion = mDeviceInfo.findViewById(R.id.inverter_firmware);
        mWifiFirmwareVersion = mDeviceInfo.findViewById(R.id.wifi_firmware);
        mWiFiMacIdRow = mDeviceInfo.findViewById(R.id.wifiMacId);
        wifiFirmware = mDeviceInfo.findViewById(R.id.wifiFirmware);
        tableRowMacId = mDeviceInfo.findViewById(R.id.tableRowMacId);
        mWiFiMacId = mDeviceInfo.findViewById(R.id.wifi_mac_id);
        mSSID = mDeviceInfo.findViewById(R.id.ssid_name);
        // The Wi-Fi firmware row is always shown and the separate Wi-Fi MAC row always hidden. The
        // MAC from VG132 goes into mMacId, whose label was set to the Wi-Fi MAC string above.
        wifiFirmware.setVisibility(View.VISIBLE);
        mWiFiMacIdRow.setVisibility(View.GONE);
        mVersion.setText(getString(R.string.iris_ver));

        // Each of these clicks is routed to onClick, which switches on view id.
        ivPower.setOnClickListener(this);
        tvAutoModeEnable.setOnClickListener(this);
        clTransparentClickable.setOnClickListener(this);
        clLukeContainer.setOnClickListener(this);
        clWarmContainer.setOnClickListener(this);
        clHotContainer.setOnClickListener(this);
        ivInfo.setOnClickListener(this);
        ivdialInfo.setOnClickListener(this);
        ivBuzzerMute.setOnClickListener(this);
        tvUserManual.setOnClickListener(this);


        if (this.isAdded()) {
            // onState fires repeatedly while the knob is dragged and only updates the label, the
            // dial colour and the write flags. endOfScroll fires when the drag ends and decides
            // whether a command is sent.
            heaterControl.setOnStateChanged(new Knob2.OnStateChanged() {
                @Override
                public void onState(int state) {

                    // The knob responds only when alarmData is -1 or 0. For any other value,
                    // dragging changes the knob's own state but nothing here.
                    if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {
                        heaterControl.setMinRange(30);
                        // When a schedule is active, checkScheduler has already written the
                        // schedule temperature into knobValue, so the dragged value is not shown.
                        // Below 30 the label shows 30: a state of 25 is displayed as "30" plus the
                        // unit.
                        if (!checkScheduler()) {

                            if (heaterControl.getState() < 30) {
                                knobValue.setText(30 + getString(R.string.temp_unit));
                            } else {

                                knobValue.setText(heaterControl.getState() + getString(R.string.temp_unit));
                            }
                        }
                        // Only when alarmData is exactly 0 does every drag step cancel pending
                        // requests, remove the home fragment's handler and raise IS_WRITE.
                        if (mIrisHomeFragment.alarmData == 0) {

                            cancelRequests();
                            mIrisHomeFragment.removeHandler();
                            IrisHomeFragment.IS_WRITE = true;
                        }
                        // The dial colour uses the same floor of 30 as the label.
                        if (state < 30) {

                            changeColorOfDial(30);
                        } else {

                            changeColorOfDial(state);
                        }
                    }

                }

                @Override
                public void endOfScroll(int state) {
                    // Decides the outcome of a released drag, in this order: holiday mode shows an
                    // alert, an active schedule asks to override it, a child-lock limit is
                    // enforced, and otherwise the user confirms the new value. Any state below 30
                    // is treated as 30.
                    if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {
                        heaterControl.setMinRange(30);
                        // vg298 is parsed here on every release, before any branch runs.
                        int childLockTemp = Integer.parseInt(subscriberResponse.getVG029().getVg298());
                        if (IrisStatusFragment.this.isAdded()) {
                            // currentTime is stamped only when no schedule is active, and it
                            // starts handleStatus's three-second quiet window.
                            if (!checkScheduler()) {
                                mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                            }
                            cancelRequests();
                            // handleDialAndPower runs first so the knob jumps back to the device's
                            // values before the alert appears.
                            if (activeHolidayMode()) {
                                handleDialAndPower();
                                activeHolidayAlert();
                            } else if (checkScheduler()) {
                                activeSchedule(true);
                            } else if (subscriberResponse.getVG029().getVg278().equals("1") && state > childLockTemp) {

                                handleDialAndPower();
                                showChildLockDialog();
                                heaterControl.forceState(childLockTemp);
                                knobValue.setText(childLockTemp + "\u2103");
                            } else {

                                cancelRequests();
                                mIrisHomeFragment.removeHandler();
                                IrisHomeFragment.IS_WRITE = true;
                                // The value sent on confirmation is the one passed as param. A
                                // release at 22 asks about 30 and sends 30.
                                if (state < 30) {

                                    showDialog(IrisStatusFragment.this.getString(R.string.dialogDialMessage) + " 30" + IrisStatusFragment.this.getString(R.string.temp_unit) + " ?", 30);

                                } else {

                                    showDialog(IrisStatusFragment.this.getString(R.string.dialogDialMessage) + " " + state + IrisStatusFragment.this.getString(R.string.temp_unit) + " ?", state);
                                }
                            }
                        }
                    }
                }
            });
        }

        if (this.isAdded()) {
            // A long press on the stats area opens the preset overlay unless holiday mode or an
            // active schedule blocks it. Returning false leaves the long press unconsumed.
            llDeviceStats.setOnLongClickListener(view1 -> {

                if (activeHolidayMode()) {
                    activeHolidayAlert();
                } else if (checkScheduler()) {
                    activeSchedule(false);
                } else {
                    // The argument order does not matter, since hideBgs gives all three layouts
                    // the same visibility.
                    hideBgs(clBgTransparent, View.VISIBLE, clTransparentClickable);
                    displayLukeWarmHeat();
                }
                return false;
            });
            // The up and down buttons are wired only when the fragment is added, like the two
            // listeners above.
            upDownTemp(tempUp, tempDown);
        }
        // The remaining-time text keeps a one-second pulse animation for as long as the view
        // exists.
        timeRemaining.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.pulse_one_sec));
    }

    /**
     * Posting to clParent delays the check until layout has measured its height. Height in pixels
     * divided by densityDpi gives roughly the height in inches, and below 3.2 the power button and
     * knob get a top margin of about 5 dp. Example: a 1000 px tall parent at 420 dpi gives about
     * 2.38, so the margins are applied; with xdpi 320 each margin is 10 px.
     */
    void resizeViewsOnSmallScreen() {
        clParent.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics d = getResources().getDisplayMetrics();
                if ((float) clParent.getHeight() / d.densityDpi < 3.2f) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) ivPower.getLayoutParams();
                    params.topMargin = Math.round(d.xdpi / 160 * 5);
                    ivPower.setLayoutParams(params);
                    ConstraintLayout.LayoutParams knobParentParams = (ConstraintLayout.LayoutParams) clKnobParent.getLayoutParams();
                    // UNSET drops the bottom constraint, so the knob is placed by its top margin
                    // alone.
                    knobParentParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                    knobParentParams.topMargin = Math.round(d.xdpi / 160 * 5);
                    clKnobParent.setLayoutParams(knobParentParams);
                }
            }
        });
    }

    /**
     * The message is formatted with the current vg298 value, so it names the limit the device
     * reports.
     */
    private void showChildLockDialog() {
        String childLockValue = subscriberResponse.getVG029().getVg298();
        mAlertHelper.showAlert(getString(R.string.v_guard), getString(R.string.child_lock_alert, childLockValue), getString(R.string.ok), true).show();
    }

    /**
     * Both buttons act only when alarmData is -1 or 0. Up moves any state of 0 or below to 29 and
     * a state of 1 to 29 to 30. Down lifts any state below 30 to 30. Each then calls its VG264
     * handler, which applies the step and sends the command.
     */
    private void upDownTemp(ImageButton tempUp, ImageButton tempDown) {

        tempUp.setOnClickListener(view -> {

            if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {

                // The state read here, after the adjustment, is what tempUpVG264 receives.
                if (heaterControl.getState() == 0 || heaterControl.getState() < 0) {
                    heaterControl.setState(29);
                    heaterControl.setMinRange(30);
                } else {
                    if (heaterControl.getState() < 30) {
                        heaterControl.setState(30);
                        heaterControl.setMinRange(30);
                    }
                }
                tempUpVG264(heaterControl.getState());
            }
        });

        tempDown.setOnClickListener(view -> {
            if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {
                if (heaterControl.getState() == 0 || heaterControl.getState() < 0 || heaterControl.getState() < 30) {
                    heaterControl.setState(30);
                    heaterControl.setMinRange(30);
                } else {
                    if (heaterControl.getState() < 30) {
                        heaterControl.setState(30);
                        heaterControl.setMinRange(30);
                    }
                }
                tempDownVG264();
            }
        });
    }

    /**
     * Checks holiday mode first, then an active schedule, and only then lowers the knob by one
     * step and sends the new value.
     */
    private void tempDownVG264() {

        if (activeHolidayMode()) {
            activeHolidayAlert();
        } else if (checkScheduler()) {
            activeSchedule(false);
        } else {
            mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
            heaterControl.decreaseValue();
            // The colour band floors at 30, as on the knob.
            if (Integer.parseInt(heaterControl.getDeviceStateValue()) < 30) {
                changeColorOfDial(30);
            } else {
                changeColorOfDial(Integer.parseInt(heaterControl.getDeviceStateValue()));
            }
            // Keeps characters 0 to 2 of vG007, puts the knob state in their place, writes "10"
            // and appends everything from index 7. Example: state 48 gives vG007[0..3) + "48" +
            // "10" + vG007[7..]. A two-digit state keeps the string at its original length.
            String vg007 = (subscriberResponse.getVG029().getvG007().substring(0, 3) + heaterControl.getState() + "10" + subscriberResponse.getVG029().getvG007().substring(7));
            showLoadingProgress(getString(R.string.info_wait), false);
            mIrisHomeFragment.handleCommands("VG007:" + vg007);
        }
    }

    /**
     * stateValue is the knob state before the step. The order of checks is holiday mode, active
     * schedule, child lock, then the upper bound. At 75 or above nothing is sent, so one press can
     * lift the value to 75 at most.
     */
    private void tempUpVG264(int stateValue) {
        int childLockTemp = Integer.parseInt(subscriberResponse.getVG029().getVg298());
        if (activeHolidayMode()) {

            activeHolidayAlert();
        } else if (checkScheduler()) {

            activeSchedule(false);
        } else if (subscriberResponse.getVG029().getVg278() != null && subscriberResponse.getVG029().getVg278().equals("1") && stateValue >= childLockTemp) {

            showChildLockDialog();
            heaterControl.forceState(childLockTemp);
            knobValue.setText(childLockTemp + "\u2103");
        } else if (stateValue < 75) {

            mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
            heaterControl.increaseValue();
            if (Integer.parseInt(heaterControl.getDeviceStateValue()) < 30) {
                changeColorOfDial(30);
            } else {
                changeColorOfDial(Integer.parseInt(heaterControl.getDeviceStateValue()));
            }

            // Built the same way as in tempDownVG264, with the increased state in characters 3 and
            // 4.
            String vG007 = (subscriberResponse.getVG029().getvG007().substring(0, 3) + heaterControl.getState() + "10" + subscriberResponse.getVG029().getvG007().substring(7));
            showLoadingProgress(getString(R.string.info_wait), false);
            mIrisHomeFragment.handleCommands("VG007:" + vG007);
        }
    }

    /**
     * Shows the last parsed presets. Before handleLukeWarmHot has run, the labels show only the
     * unit.
     */
    private void displayLukeWarmHeat() {
        tvLukeInput.setText(selectedLuke + getString(R.string.temp_unit));
        tvWarmInput.setText(selectedWarm + getString(R.string.temp_unit));
        tvHotInput.setText(selectedHot + getString(R.string.temp_unit));
    }

    /**
     * Every status update runs through here. hideDataLoadingProgress runs even when the update is
     * skipped. Updates are applied only if at least 3000 ms have passed since the last user write.
     * Example: a write at time t skips an update at t+2s and applies one at t+4s.
     * handleHolidayMode runs before validateScheduler, so later holiday checks read fresh dates.
     */
    public void handleStatus() {
        if (!this.isAdded()) return;
        hideDataLoadingProgress();
        if (mIrisHomeFragment.currentTime != null) {
            if (mIrisHomeFragment.currentTime.getTime() + 3000 < System.currentTimeMillis()) {
                handleLukeWarmHot();

                handleHolidayMode();
                validateScheduler(0);
                handleIconStatus();
                handleBuzzerMute();
            }

        } else {
            handleLukeWarmHot();

            handleHolidayMode();
            validateScheduler(0);
            handleIconStatus();
            handleBuzzerMute();
        }
    }

    /**
     * A null vg034 leaves the icon and buzzerStatus as they were.
     */
    private void handleBuzzerMute() {

        if (subscriberResponse.getVG029().getVg034() != null) {

            if (subscriberResponse.getVG029().getVg034().charAt(0) == '1') {

                ivBuzzerMute.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_buzzer_off_iris));
                buzzerStatus = 1;
            } else {

                ivBuzzerMute.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_buzzer_on_iris));
                buzzerStatus = 0;
            }
        }
    }

    /**
     * handleHolidayMode runs again here, so a full refresh evaluates holiday state twice.
     */
    private void handleIconStatus() {
        handleHolidayMode();
        handleEnergyLimit();
        handleChildLock();
        showScheduleStatus();
    }

    /**
     * Reads character 6 of vg192 through the bounded charAt. Digit 2 or 6 shows the energy-limit
     * icon, and any other digit hides it.
     */
    private void handleEnergyLimit() {
        int sLimit = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getVg192(), 6));
        if (sLimit == 2 || sLimit == 6) {

            ivEnergyStatus.setVisibility(View.VISIBLE);
        } else {

            ivEnergyStatus.setVisibility(View.GONE);
        }
    }

    private void handleChildLock() {

        // "1" in vg278 means child lock in every check in this class, including the temperature
        // limits taken from vg298.
        if (subscriberResponse.getVG029().getVg278().equals("1")) {

            ivChildStatus.setVisibility(View.VISIBLE);
        } else {

            ivChildStatus.setVisibility(View.GONE);
        }
    }

    /**
     * A leading '1' in vG273 enables holiday mode. The stamp after it is compared with today's
     * date in FORMAT_DATE, and the icon shows only on a match. sConvertedDate and currentDate are
     * refreshed only on this branch, so activeHolidayMode later sees the values from the last
     * enabled refresh.
     */
    private void handleHolidayMode() {
        if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
            saveStartTimeAndEndTime(subscriberResponse.getVG029().getvG273());
            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
            if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_DATE)) {
                ivHolidayStatus.setVisibility(View.VISIBLE);
            } else {
                ivHolidayStatus.setVisibility(View.GONE);
            }
        } else {
            ivHolidayStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Splits vg277 on commas and drops the first character of each of the first three parts.
     * Example: "x40,y50,z60" gives luke "40", warm "50", hot "60". With fewer than three parts the
     * previous presets stay, and parts after the third are ignored.
     */
    private void handleLukeWarmHot() {

        String[] lukeWarmHeat = subscriberResponse.getVG029().getVg277().split(",");
        if (lukeWarmHeat.length >= 3) {

            lukeWarmHeat[0] = lukeWarmHeat[0].substring(1);
            selectedLuke = lukeWarmHeat[0];
            lukeWarmHeat[1] = lukeWarmHeat[1].substring(1);
            selectedWarm = lukeWarmHeat[1];
            lukeWarmHeat[2] = lukeWarmHeat[2].substring(1);
            selectedHot = lukeWarmHeat[2];
        }
    }

    /**
     * Characters 0 and 1 of vG007 are shown as the measured value. "H" shows 75, and "-L" or any
     * other leading '-' puts the dial at 0 and shows the text as received. All-digit values above
     * 75 are capped at 75. Any other text is shown but leaves the knob's device value as it was.
     * The dial colour then follows that device value.
     */
    private void handleTempAndTimeRemaining() {
        String actualTemp = subscriberResponse.getVG029().getvG007().substring(0, 2);

        if (actualTemp.contains("H")) {
            tvActualDeviceValue.setText("75" + getString(R.string.degreeCelcius));
            heaterControl.setDeviceStateValue("75", "H");
        } else if (actualTemp.contains("-L")) {
            heaterControl.setDeviceStateValue("0", "-L");
            tvActualDeviceValue.setText("-L" + getString(R.string.degreeCelcius));
        } else if (actualTemp.startsWith("-")) {
            heaterControl.setDeviceStateValue("0", actualTemp);
            tvActualDeviceValue.setText(actualTemp + "\u2103");

        } else {
            if (TextUtils.isDigitsOnly(actualTemp)) {
                if (Integer.valueOf(actualTemp).intValue() > 75) {
                    actualTemp = "75";
                }
                heaterControl.setDeviceStateValue(actualTemp, actualTemp);
            }
            tvActualDeviceValue.setText(actualTemp + "\u2103");
        }
        changeColorOfDial(Integer.parseInt(heaterControl.getDeviceStateValue()));

        // The remaining time is vg279 divided by 60, capped at 999 and never shown as 0.
        // DecimalFormat("##") rounds half-even: 90 gives 1.5, shown as "2", and 150 gives 2.5,
        // shown as "2". An empty vg264 shows the countdown, and any other value shows stand-by.
        if (subscriberResponse.getVG029().getVg279() != null) {
            if (!subscriberResponse.getVG029().getVg279().equals("")) {
                Double countTime = Double.parseDouble(subscriberResponse.getVG029().getVg279()) / 60;
                countTime = Math.min(countTime, 999);
                if (countTime == 0.0) {
                    countTime = 1.0;
                }
                String val = new DecimalFormat("##").format(countTime);
                if (subscriberResponse.getVG029().getVg264().isEmpty()) {
                    timeRemaining.setText(getString(R.string.in) + " " + val + " " + getString(R.string.mins));
                } else {
                    timeRemaining.setText(getString(R.string.stand_by));
                }
            }
        }
    }

    /**
     * Character 5 of vG007 sets the power icon and irisPower. With power on, character 2 chooses
     * between the heater icon with a countdown and "ready to use". When alarmData is not -1 or 0,
     * that text is blanked instead.
     */
    private void handleOnOff() {
        if (subscriberResponse.getVG029().getvG007().charAt(5) == '1') {
            ivPower.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_inverter_power_on));
            irisPower = 1;
            if (subscriberResponse.getVG029().getvG007().charAt(2) == '1') {
                ivHeater.setVisibility(View.VISIBLE);
                timeRemaining.setVisibility(View.VISIBLE);
                tvSet.setVisibility(View.VISIBLE);
                // Uses the same divide-by-60, cap and minimum-1 arithmetic as
                // handleTempAndTimeRemaining.
                Double countTime = Double.parseDouble(subscriberResponse.getVG029().getVg279()) / 60;
                countTime = Math.min(countTime, 999);
                if (countTime == 0.0) {
                    countTime = 1.0;
                }
                String val = new DecimalFormat("##").format(countTime);
                timeRemaining.setText(getString(R.string.in) + " " + val + " " + getString(R.string.mins));
            } else {
                ivHeater.setVisibility(View.INVISIBLE);
                timeRemaining.setVisibility(View.INVISIBLE);
                tvSet.setVisibility(View.VISIBLE);
                if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {

                    timeRemaining.setText(R.string.ready_to_use);
                } else {

                    timeRemaining.setText("");
                }
            }
        } else {
            ivHeater.setVisibility(View.INVISIBLE);
            ivPower.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_inverter_power_off));
            irisPower = 0;

            tvSet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the knob from device data, which undoes a drag the user did not confirm. With power
     * off ('0' at index 5), the label shows the set value from characters 3 and 4, and the knob is
     * forced to the measured value from characters 0 and 1, with its minimum equal to that value.
     * "H" maps to 75, and "-L" or a leading '-' maps to 0. With power on, the minimum is 30 and
     * the knob shows the set value.
     */
    private void handleDialAndPower() {
        String actualTemp = subscriberResponse.getVG029().getvG007().substring(3, 5);
        String deviceTemp = subscriberResponse.getVG029().getvG007().substring(0, 2);
        if (subscriberResponse.getVG029().getvG007().charAt(5) == '0') {

            if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {

                timeRemaining.setText(getString(R.string.stand_by));
            } else {

                timeRemaining.setText("");
            }
            int childLockTemp = Integer.parseInt(subscriberResponse.getVG029().getVg298());

            // Caps the label at the child-lock limit. Example: limit 50 with a set value of "60"
            // shows 50.
            if (subscriberResponse.getVG029().getVg278().equals("1") && Integer.parseInt(actualTemp) > childLockTemp) {

                actualTemp = "" + childLockTemp;
            }
            knobValue.setText(actualTemp + getString(R.string.temp_unit));

            if (deviceTemp.contains("H")) {
                heaterControl.setMinRange(Integer.parseInt("75"));
                heaterControl.forceState(Integer.parseInt("75"));
            } else if (deviceTemp.contains("-L")) {

                heaterControl.setMinRange(Integer.parseInt("0"));
                heaterControl.forceState(Integer.parseInt("0"));

            } else if (deviceTemp.startsWith("-")) {

                heaterControl.setMinRange(Integer.parseInt("0"));
                heaterControl.forceState(Integer.parseInt("0"));
            } else {
                heaterControl.setMinRange(Integer.parseInt(deviceTemp));
                heaterControl.forceState(Integer.parseInt(deviceTemp));
            }
        } else {
            int childLockTemp = Integer.parseInt(subscriberResponse.getVG029().getVg298());

            // In the power-on branch the cap also applies to the knob, because forceState below
            // uses the capped text.
            if (subscriberResponse.getVG029().getVg278().equals("1") && Integer.parseInt(actualTemp) > childLockTemp) {

                actualTemp = "" + childLockTemp;
            }
            knobValue.setText(actualTemp + getString(R.string.temp_unit));

            heaterControl.setMinRange(30);
            heaterControl.forceState(Integer.parseInt(actualTemp));
            if (subscriberResponse.getVG029().getvG007().charAt(2) == '1') {
                tvSet.setVisibility(View.VISIBLE);
            } else {
                if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {
                    timeRemaining.setText(R.string.ready_to_use);
                }
            }
        }
    }

    /**
     * Does not re-read the dates. It compares the values that handleHolidayMode stored on its last
     * enabled pass against the holiday flag at index 0 of the current vG273.
     */
    private boolean activeHolidayMode() {
        boolean activeHoliday = false;
        if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
            activeHoliday = DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_DATE);
        }
        return activeHoliday;
    }

    /**
     * vg298 is parsed before the debounce check, so it is parsed on every click, including ones
     * that are then dropped.
     */
    @Override
    public void onClick(final View view) {
        int childLockTemp = Integer.parseInt(subscriberResponse.getVG029().getVg298());
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        // Power is gated by alarmData and holiday mode. turnOnPower checks the schedule itself.
        if (view.getId() == R.id.ivStOn) {

            if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {

                if (activeHolidayMode()) {

                    activeHolidayAlert();
                } else {

                    if (this.isAdded()) {

                        IrisHomeFragment.IS_WRITE = true;
                        turnOnPower();
                    }
                }
            }
        } else if (view.getId() == R.id.ivBuzzerMute) {

            if (this.isAdded()) {

                IrisHomeFragment.IS_WRITE = true;
            }
            turnOnBuzzer();
        } else if (view.getId() == R.id.tvAutoModeDisabled || view.getId() == R.id.tvAutoModeEnabled) {
            //Auto Mode
            mIrisHomeFragment.bindingPager.setCurrentItem(1);
        } else if (view.getId() == R.id.clTransparentClickable) {

            if (!this.isAdded()) return;
            hideBgs(clTransparentClickable, View.GONE, clBgTransparent);

        } else if (view.getId() == R.id.clLukeContainer) {

            //Luke
            if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {

                if (!this.isAdded()) return;
                if (subscriberResponse.getVG029().getVg278().equals("1") && Integer.parseInt(selectedLuke) > childLockTemp) {
                    showChildLockDialog();
                    hideBgs(clTransparentClickable, View.GONE, clBgTransparent);
                    return;
                }
                showLoadingProgress(getString(R.string.info_wait), false);
                IrisHomeFragment.IS_WRITE = true;
                submitLukeWarmHot(selectedLuke, "1");
            }
        } else if (view.getId() == R.id.clWarmContainer) {

            //Warm
            if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {

                if (!this.isAdded()) return;
                if (subscriberResponse.getVG029().getVg278().equals("1") && Integer.parseInt(selectedWarm) > childLockTemp) {
                    showChildLockDialog();
                    hideBgs(clTransparentClickable, View.GONE, clBgTransparent);
                    return;
                }
                showLoadingProgress(getString(R.string.info_wait), false);
                IrisHomeFragment.IS_WRITE = true;
                submitLukeWarmHot(selectedWarm, "2");
            }
        } else if (view.getId() == R.id.clHotContainer) {

            //Hot
            if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {

                if (!this.isAdded()) return;
                if (subscriberResponse.getVG029().getVg278().equals("1") && Integer.parseInt(selectedHot) > childLockTemp) {
                    showChildLockDialog();
                    hideBgs(clTransparentClickable, View.GONE, clBgTransparent);
                    return;
                }
                showLoadingProgress(getString(R.string.info_wait), false);
                IrisHomeFragment.IS_WRITE = true;
                submitLukeWarmHot(selectedHot, "3");
            }
        } else if (view.getId() == R.id.info) {

            // Runs before the dialog is created or shown, so the rows hold the latest device
            // values each time.
            setData();
            // The dialog is built once around mDeviceInfo. setData refreshes its texts before
            // every show.
            if (mInfoDialog == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(mDeviceInfo);
                mDeviceInfo.findViewById(R.id.gotIt).setOnClickListener(view1 -> {

                    mInfoDialog.dismiss();
                });
                mInfoDialog = builder.create();
            }
            // The isShowing check keeps a second show off a dialog that is already open.
            if (!mInfoDialog.isShowing()) {

                mInfoDialog.show();
            }
        } else if (view.getId() == R.id.tvUserManual) {
            // The manual document depends on isIris. The intent is started only if some installed
            // activity can handle it, and otherwise a toast is shown.
            String pdfUrl = mIrisHomeFragment.isIris() ? "http://vendor.example/mobileapps/verano/assets/images/USER_MANUAL_IRIS_SMART.pdf" : "http://vendor.example/mobileapps/verano/assets/images/Pebble_Smart_App_Content.pdf";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl));

            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {

                Toast.makeText(getActivity(), "No application found to open this PDF.", Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == R.id.ivdialInfo) {

            showDialInfoDialog();
        }
    }

    /**
     * Shows a fixed explanation of the dial with a single OK button.
     */
    private void showDialInfoDialog() {

        mAlertHelper.showAlert(getString(R.string.v_guard), getString(R.string.dial_info_msg), getString(R.string.ok), true).show();
    }

    /**
     * The device vibrates before the prompt. Confirming sends VG034:1 when buzzerStatus is 0 and
     * VG034:0 when it is 1, and updates the icon and buzzerStatus right away without waiting for
     * the device. currentTime is stamped, so the next three seconds of status updates do not
     * revert the icon.
     */
    private void turnOnBuzzer() {
        vibrateTheDevice();
        if (buzzerStatus == 0) {

            mAlertHelper.showAlert(null, getString(R.string.turn_on_buzzer), getString(R.string.ok), getString(R.string.cancel), (dialog, whichButton) -> {
                if (IrisStatusFragment.this.isAdded()) {

                    showLoadingProgress(getString(R.string.info_wait), false);
                    mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                    mIrisHomeFragment.handleCommands("VG034:1");

                    ivBuzzerMute.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_buzzer_off_iris));
                    buzzerStatus = 1;
                }
            }, (dialog, whichButton) -> {
                dialog.dismiss();
            }, false);
        } else if (buzzerStatus == 1) {

            mAlertHelper.showAlert(null, getString(R.string.turn_off_buzzer), getString(R.string.ok), getString(R.string.cancel), (dialog, whichButton) -> {
                if (IrisStatusFragment.this.isAdded()) {

                    showLoadingProgress(getString(R.string.info_wait), false);
                    mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                    mIrisHomeFragment.handleCommands("VG034:0");

                    ivBuzzerMute.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_buzzer_on_iris));
                    buzzerStatus = 0;
                }
            }, (dialog, whichButton) -> {
                dialog.dismiss();
            }, false);
        }
    }

    /**
     * Fills the info panel from the parent fragment and VG029. The MAC is written only when VG132
     * has exactly 12 characters, formatted by getConverted. Each blank field keeps whatever text
     * its row already held.
     */
    public void setData() {

        if (!this.isAdded()) return;
        mConnectedTo.setText(mIrisHomeFragment.name);
        mModel.setText(mIrisHomeFragment.modelName);
        mSerialNumber.setText(subscriberResponse.getVG029().getVG003());
        mVersion.setText(getString(mIrisHomeFragment.isPebble() ? R.string.pebble_ver : R.string.iris_ver));

        if (!subscriberResponse.getVG029().getVG132().equals("") && subscriberResponse.getVG029().getVG132().length() == 12) {
            String resultAfterSplit = subscriberResponse.getVG029().getVG132();
            mMacId.setText(getConverted(resultAfterSplit));
        }
        if (!subscriberResponse.getVG029().getVG136().equals("")) {
            mSSID.setText(subscriberResponse.getVG029().getVG136());
        }

        if (!subscriberResponse.getVG029().getVg010().equals("")) {
            mFirmwareVersion.setText(subscriberResponse.getVG029().getVg010());
        }

        if (!subscriberResponse.getVG029().getVG012().equals("")) {
            mWifiFirmwareVersion.setText(subscriberResponse.getVG029().getVG012());
        }
    }

    /**
     * Uses getActivity() directly, so it assumes the fragment is attached when called.
     */
    private void activeHolidayAlert() {

        mAlertHelper.showAlert(null, getActivity().getString(R.string.holiday_fill_tank), getActivity().getString(R.string.ok), false);
    }

    /**
     * Builds the preset command from the current vG007: characters 0 to 2 are kept, then the
     * preset temperature, "1", the mode digit, and everything from index 7. Example: "40" with
     * mode "2" gives vG007[0..3) + "40" + "1" + "2" + vG007[7..]. The overlay closes before the
     * command is sent.
     */
    private void submitLukeWarmHot(String selectedTemp, String tempMode) {
        mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
        hideBgs(clTransparentClickable, View.GONE, clBgTransparent);
        String vG007 = (subscriberResponse.getVG029().getvG007().substring(0, 3) + selectedTemp + "1" + tempMode + subscriberResponse.getVG029().getvG007().substring(7));
        mIrisHomeFragment.handleCommands("VG007:" + vG007);
    }

    /**
     * The parameters shadow the fields of the same names. The middle layout always refers to the
     * clBgPreset field.
     */
    private void hideBgs(ConstraintLayout clTransparentClickable, int visibility, ConstraintLayout clBgTransparent) {
        clTransparentClickable.setVisibility(visibility);
        clBgPreset.setVisibility(visibility);
        clBgTransparent.setVisibility(visibility);
    }

    /**
     * Toggles power after a yes/no prompt unless a schedule is active. vg007 is a one-element
     * array so the dialog lambdas can assign to it. Nothing happens when vG007 is empty. The UI is
     * redrawn from the vG007 held before the command, because subscriberResponse is unchanged
     * until the next status update.
     */
    private void turnOnPower() {
        final String[] vg007 = new String[1];
        if (subscriberResponse != null) {
            if (irisPower == 0) {
                if (!subscriberResponse.getVG029().getvG007().isEmpty()) {
                    //Turn On Power
                    if (checkScheduler()) {
                        //alert
                        activeSchedule(false);
                    } else {
                        mAlertHelper.showAlert(null, getString(R.string.turn_on_heater), getString(R.string.yes), getString(R.string.no), (dialog, whichButton) -> {
                            if (IrisStatusFragment.this.isAdded()) {

                                cancelRequests();
                                mIrisHomeFragment.removeHandler();
                                showLoadingProgress(getString(R.string.info_wait), false);
                                mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                                // changeCharAtPos replaces character 5 of vG007, the power flag
                                // that handleOnOff reads.
                                vg007[0] = "VG007:" + mIrisHomeFragment.changeCharAtPos(5, '1', subscriberResponse.getVG029().getvG007());

                                mIrisHomeFragment.handleCommands(vg007[0]);
                                // Only the power-on path sets IS_MQTT_WRITE. The power-off path
                                // leaves it unchanged.
                                IrisHomeFragment.IS_MQTT_WRITE = true;

                                ivPower.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_inverter_power_on));

                                // With a schedule active, the label shows the schedule number and
                                // temperature while the knob goes to the set value in characters 3
                                // and 4.
                                if (schedulerStatus) {
                                    String selectedTemp = subscriberResponse.getVG029().getvG007().substring(3, 5);
                                    timeRemaining.setText(getString(R.string.sch) + " " + scheduleCount);
                                    knobValue.setText(scheduleTemp + getString(R.string.temp_unit));
                                    heaterControl.forceState(Integer.parseInt(selectedTemp));

                                    if (subscriberResponse.getVG029().getvG007().charAt(2) == '1') {
                                        ivHeater.setVisibility(View.VISIBLE);
                                    } else {
                                        ivHeater.setVisibility(View.INVISIBLE);
                                    }

                                } else {
                                    if (subscriberResponse.getVG029().getvG007().charAt(2) == '1') {

                                        ivHeater.setVisibility(View.VISIBLE);
                                        tvSet.setVisibility(View.VISIBLE);
                                    } else {

                                        ivHeater.setVisibility(View.INVISIBLE);
                                        tvSet.setVisibility(View.VISIBLE);
                                    }

                                    String selectedTemp = subscriberResponse.getVG029().getvG007().substring(3, 5);
                                    knobValue.setText(selectedTemp + getString(R.string.temp_unit));
                                    heaterControl.forceState(Integer.parseInt(selectedTemp));

                                }
                                // Both calls read the pre-command subscriberResponse. irisPower
                                // changes only after them, so a second tap before the next status
                                // update shows the power-off prompt.
                                handleTempAndTimeRemaining();
                                setRemainingTime();
                                irisPower = 1;
                            }
                        }, (dialog, whichButton) -> {
                            dialog.dismiss();
                        }, false);
                    }
                }
            } else if (irisPower == 1) {
                if (!subscriberResponse.getVG029().getvG007().isEmpty()) {

                    if (checkScheduler()) {

                        activeSchedule(false);
                    } else {
                        mAlertHelper.showAlert(null, getString(R.string.turn_off_heater), getString(R.string.yes), getString(R.string.no), (dialog, whichButton) -> {
                            if (IrisStatusFragment.this.isAdded()) {

                                cancelRequests();
                                mIrisHomeFragment.removeHandler();
                                showLoadingProgress(getString(R.string.info_wait), false);
                                mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                                // The power-off command clears only character 5, and the rest of
                                // vG007 is sent as received.
                                vg007[0] = "VG007:" + mIrisHomeFragment.changeCharAtPos(5, '0', subscriberResponse.getVG029().getvG007());
                                mIrisHomeFragment.handleCommands(vg007[0]);

                                ivPower.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.ic_inverter_power_off));
                                irisPower = 0;
                                ivHeater.setVisibility(View.GONE);
                                String deviceTemp = subscriberResponse.getVG029().getvG007().substring(0, 2);
                                String selectedTemp = subscriberResponse.getVG029().getvG007().substring(3, 5);
                                // Without a schedule, the knob is reset the same way as the
                                // power-off branch of handleDialAndPower, with the minimum range
                                // matching the measured value.
                                if (schedulerStatus) {

                                    timeRemaining.setText(getString(R.string.sch) + " " + scheduleCount);
                                    knobValue.setText(scheduleTemp + getString(R.string.temp_unit));
                                    heaterControl.forceState(Integer.parseInt(selectedTemp));
                                } else {

                                    timeRemaining.setText(getString(R.string.stand_by));
                                    knobValue.setText(selectedTemp + getString(R.string.temp_unit));
                                    if (deviceTemp.contains("H")) {
                                        heaterControl.setMinRange(Integer.parseInt("75"));
                                        heaterControl.forceState(Integer.parseInt("75"));
                                    } else if (deviceTemp.contains("-L")) {

                                        heaterControl.setMinRange(Integer.parseInt("0"));
                                        heaterControl.forceState(Integer.parseInt("0"));

                                    } else if (deviceTemp.startsWith("-")) {

                                        heaterControl.setMinRange(Integer.parseInt("0"));
                                        heaterControl.forceState(Integer.parseInt("0"));
                                    } else {

                                        heaterControl.setMinRange(Integer.parseInt(deviceTemp));
                                        heaterControl.forceState(Integer.parseInt(deviceTemp));
                                    }
                                }
                            }
                        }, (dialog, whichButton) -> {
                            dialog.dismiss();
                        }, false);
                    }
                }
            }
        }
    }

    /**
     * Tells the user a schedule is running. OK sends VG004:1. Cancel restores the knob when the
     * call came from a drag, removes the home fragment's handler and clears IS_WRITE. When the
     * pump is in BLE mode and not in Wi-Fi mode it also calls initSecond.
     */
    private void activeSchedule(boolean IsFromHeaterControl) {
        mAlertHelper.showAlert("", getString(R.string.active_schedule), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (IrisStatusFragment.this.isAdded()) {
                    dialog.dismiss();

                    mIrisHomeFragment.removeHandler();
                    mIrisHomeFragment.handleCommands("VG004:1");
                }
            }
        }, (dialog, which) -> {
            dialog.dismiss();
            if (IrisStatusFragment.this.isAdded()) {
                if (IsFromHeaterControl) {
                    handleDialAndPower();
                }
                mIrisHomeFragment.removeHandler();
                IrisHomeFragment.IS_WRITE = false;
                if (!PumpPref.getInstance(getActivity()).isPumpInWiFiMode() && PumpPref.getInstance(getActivity()).isPumpInBleMode()) {

                    IrisHomeFragment.IS_WRITE = false;
                    mIrisHomeFragment.initSecond();
                }
            }
        }, false);
    }

    /**
     * Chooses one drawable per 5-degree band and applies it to the knob, its background and its
     * foreground. Example: 47 selects dialer_45_50, and 75 or above selects dialer_75_above. A
     * negative stage matches no band, so the previous images remain.
     */
    public void changeColorOfDial(int stage) {

        if (!this.isAdded()) return;
        if (stage >= 0 && stage < 5) {

            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_0_5));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_0_5));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_0_5));
        } else if (stage >= 5 && stage < 10) {

            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_5_10));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_5_10));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_5_10));
        } else if (stage >= 10 && stage < 15) {

            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_10_15));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_10_15));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_10_15));
        } else if (stage >= 15 && stage < 20) {

            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_15_20));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_15_20));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_15_20));
        } else if (stage >= 20 && stage < 25) {

            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_20_25));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_20_25));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_20_25));
        } else if (stage >= 25 && stage < 30) {

            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_25_30));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_25_30));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_25_30));
        } else if (stage >= 30 && stage < 35) {

            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_30_35));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_30_35));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_30_35));
        } else if (stage >= 35 && stage < 40) {

            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_35_40));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_35_40));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_35_40));
        } else if (stage >= 40 && stage < 45) {
            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_40_45));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_40_45));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_40_45));
        } else if (stage >= 45 && stage < 50) {
            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_45_50));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_45_50));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_45_50));
        } else if (stage >= 50 && stage < 55) {
            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_50_55));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_50_55));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_50_55));
        } else if (stage >= 55 && stage < 60) {
            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_55_60));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_55_60));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_55_60));
        } else if (stage >= 60 && stage < 65) {
            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_60_65));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_60_65));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_60_65));
        } else if (stage >= 65 && stage < 70) {
            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_65_70));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_65_70));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_65_70));
        } else if (stage >= 70 && stage < 75) {
            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_70_75));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_70_75));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_70_75));
        } else if (stage >= 75) {
            heaterControl.setKnobDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_75_above));
            heaterControlBackground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_75_above));
            knobForeground.setImageDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.dialer_75_above));
        }
    }

    /**
     * All runnables on this handler belong to this method, so clearing them keeps at most one
     * colour update pending.
     */
    private void changeColorOfDial(final int stage, long delay) {
        // Applies the dial colour after the delay, replacing any pending update
        dialRunnable = () -> changeColorOfDial(stage);
        // The handler is created on first use and bound to the main looper, so the delayed update
        // runs on the UI thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(dialRunnable, delay);
    }

    /**
     * Confirmation dialog for a released knob drag. OK sends param with the same VG007 layout as
     * the step buttons and updates the dial colour one second later from the knob's device value.
     * Cancel restores the knob, removes the home fragment's handler, clears IS_WRITE (and calls
     * initSecond in BLE-only mode) and reruns handleStatus.
     */
    public void showDialog(String message, final int param) {

        cancelRequests();
        mAlertHelper.showAlert(null, message, getString(R.string.ok), getString(R.string.cancel), (dialog, whichButton) -> {
            if (IrisStatusFragment.this.isAdded()) {

                mIrisHomeFragment.currentTime = Calendar.getInstance().getTime();
                // Example: param 55 gives vG007[0..3) + "55" + "10" + vG007[7..].
                String vG007 = (subscriberResponse.getVG029().getvG007().substring(0, 3) + param + "10" + subscriberResponse.getVG029().getvG007().substring(7));
                mIrisHomeFragment.handleCommands("VG007:" + vG007);

                changeColorOfDial(Integer.parseInt(heaterControl.getDeviceStateValue()), 1000);
                dialog.dismiss();
            }
        }, (dialog, which) -> {
            if (IrisStatusFragment.this.isAdded()) {
                handleDialAndPower();
                mIrisHomeFragment.removeHandler();
                IrisHomeFragment.IS_WRITE = false;
                if (!PumpPref.getInstance(getActivity()).isPumpInWiFiMode() && PumpPref.getInstance(getActivity()).isPumpInBleMode()) {

                    IrisHomeFragment.IS_WRITE = false;
                    mIrisHomeFragment.initSecond();
                }
                handleStatus();
                dialog.dismiss();
            }
        }, false);
    }

    /**
     * Returns true when some VG004 entry has '3' at index 12. As a side effect it writes "schedule
     * N" and that entry's temperature (characters 10 and 11) into the labels. Example: the first
     * '3' entry is the second one, giving scheduleCount 2. Entries of 12 characters or fewer are
     * skipped. The result also depends on schedulerStatus from earlier scans, because this method
     * never clears it.
     */
    private boolean checkScheduler() {
        if (this.isAdded()) {
            validateScheduler = false;
            if (subscriberResponse != null && !subscriberResponse.getVG029().equals("")) {
                if (!subscriberResponse.getVG029().getVG004().isEmpty() && !subscriberResponse.getVG029().getVG004().equals("")) {
                    schedules = subscriberResponse.getVG029().getVG004().split(",");
                    for (int i = 0; i < schedules.length; i++) {
                        if (schedules[i].length() > 12) {
                            if (schedules[i].charAt(12) == '3') {
                                schedulerStatus = true;
                                scheduleCount = i + 1;
                                scheduleTemp = schedules[i].substring(10, 12);
                                break;
                            }
                        }
                    }
                    if (schedulerStatus) {
                        timeRemaining.setText(getString(R.string.sch) + " " + scheduleCount);
                        knobValue.setText(scheduleTemp + getString(R.string.temp_unit));

                        validateScheduler = true;
                    } else {
                        validateScheduler = false;
                    }
                }
            }
            return validateScheduler;
        }
        return false;
    }

    /**
     * Called with 0 from handleStatus, which matches only '3' entries; 1 would also accept '1'. A
     * matching entry pins the knob to the schedule temperature, with the label capped at the
     * child-lock limit. With no match, the normal temperature, dial and power refresh runs
     * instead. An empty VG004 takes the normal refresh path.
     */
    private void validateScheduler(int scStatus) {
        if (!subscriberResponse.getVG029().getVG004().isEmpty() && !subscriberResponse.getVG029().getVG004().equals("")) {
            schedules = subscriberResponse.getVG029().getVG004().split(",");
            // A non-matching entry clears schedulerStatus and the scan goes on, so the flag ends
            // true only if some entry matched. Entries too short to hold index 12 leave the flag
            // as it was.
            for (int i = 0; i < schedules.length; i++) {
                if (schedules[i].length() > 12) {
                    if (scStatus == 0) {
                        if (schedules[i].charAt(12) == '3') {
                            schedulerStatus = true;
                            scheduleCount = i + 1;
                            scheduleTemp = schedules[i].substring(10, 12);
                            break;
                        } else {
                            schedulerStatus = false;
                        }
                    } else if (scStatus == 1) {
                        if (schedules[i].charAt(12) == '3' || schedules[i].charAt(12) == '1') {
                            schedulerStatus = true;
                            scheduleCount = i + 1;
                            scheduleTemp = schedules[i].substring(10, 12);
                            break;
                        } else {
                            schedulerStatus = false;
                        }
                    }
                }
            }
            if (schedulerStatus) {
                // With scStatus 0 this branch hides nothing: the schedule icon is handled by
                // showScheduleStatus.
                if (scStatus == 1) {
                    ivScheduleStatus.setVisibility(View.VISIBLE);
                } else {
                    subscriberResponse.getVG029().getvG007().substring(3, 5);
                    handleTempAndTimeRemaining();
                    handleOnOff();
                    if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {
                        timeRemaining.setText(getString(R.string.sch) + " " + scheduleCount);
                    } else {
                        timeRemaining.setText("");
                    }
                    // The schedule temperature is capped for display only. Example: limit 50 and
                    // schedule 60 show "50" while the knob is forced to 60.
                    if (subscriberResponse.getVG029().getVg278().equals("1") && Integer.parseInt(subscriberResponse.getVG029().getVg298()) < Integer.parseInt(scheduleTemp)) {
                        knobValue.setText(subscriberResponse.getVG029().getVg298() + getString(R.string.temp_unit));
                    } else {
                        knobValue.setText(scheduleTemp + getString(R.string.temp_unit));
                    }
                    heaterControl.forceState(Integer.parseInt(scheduleTemp));
                }
            } else {
                ivScheduleStatus.setVisibility(View.GONE);

                handleTempAndTimeRemaining();
                handleDialAndPower();
                handleOnOff();
            }
        } else {
            if (subscriberResponse.getVG029().getVG004().isEmpty()) {
                handleTempAndTimeRemaining();
                handleDialAndPower();
                handleOnOff();
            }
        }
    }

    /**
     * Called after the power-on command. With a schedule active it shows the schedule number;
     * otherwise it shows the heater icon and the countdown from vg279, using the same minute
     * arithmetic as handleOnOff.
     */
    private void setRemainingTime() {
        if (schedulerStatus) {
            if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {
                timeRemaining.setText(getString(R.string.sch) + " " + scheduleCount);
            } else {
                timeRemaining.setText("");
            }
        } else {
            ivHeater.setVisibility(View.VISIBLE);
            timeRemaining.setVisibility(View.VISIBLE);
            tvSet.setVisibility(View.VISIBLE);
            Double countTime = Double.parseDouble(subscriberResponse.getVG029().getVg279()) / 60;
            countTime = Math.min(countTime, 999);
            if (countTime == 0.0) {
                countTime = 1.0;
            }
            String val = new DecimalFormat("##").format(countTime);
            timeRemaining.setText(getString(R.string.in) + " " + val + " " + getString(R.string.mins));
        }
    }

    /**
     * Same '3' scan as validateScheduler with scStatus 0, but on a match it only refreshes the
     * temperature and the schedule label and leaves the knob where it is.
     */
    private void updateRemainingTime() {

        if (!subscriberResponse.getVG029().getVG004().isEmpty() && !subscriberResponse.getVG029().getVG004().equals("")) {
            schedules = subscriberResponse.getVG029().getVG004().split(",");
            for (int i = 0; i < schedules.length; i++) {
                if (schedules[i].length() > 12) {
                    if (schedules[i].charAt(12) == '3') {
                        schedulerStatus = true;
                        scheduleCount = i + 1;
                        scheduleTemp = schedules[i].substring(10, 12);
                        break;
                    } else {
                        schedulerStatus = false;
                    }
                }
            }
            if (schedulerStatus) {

                handleTempAndTimeRemaining();
                if (mIrisHomeFragment.alarmData == -1 || mIrisHomeFragment.alarmData == 0) {
                    timeRemaining.setText(getString(R.string.sch) + " " + scheduleCount);
                    Log.i("zzzzzY", "time - 6");

                } else {
                    timeRemaining.setText("");
                }
            }
        } else {
            if (subscriberResponse.getVG029().getVG004().isEmpty()) {
                handleTempAndTimeRemaining();
                handleDialAndPower();
                handleOnOff();
            }
        }
    }

    // Inserts ':' after every two characters, e.g. for MAC addresses
    private String getConverted(String resultHEx) {
        // The lookahead (?=.) stops a colon after the last pair. Example: "A1B2C3D4E5F6" becomes
        // "A1:B2:C3:D4:E5:F6".
        return resultHEx.replaceAll(".{2}(?=.)", "$0:");
    }

    /**
     * Bounded character lookup: an index at or past the end returns a space instead of throwing.
     */
    @Override
    public char charAt(String s, int i) {
        if (s.length() <= i) {
            return ' ';
        }
        return s.charAt(i);
    }

    /**
     * Applies the same status rule as getRadius to a response supplied by the caller. "1" shows
     * the geo-fence icon, another status hides it, and a missing status leaves it unchanged.
     */
    public void fencingStatus(JSONObject response) {


        try {
            if (response.has("status")) {
                if (response.getString("status").equals("1")) {
                    ivGeoStatus.setVisibility(View.VISIBLE);
                } else {
                    ivGeoStatus.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the schedule icon when any VG004 entry has '1' or '3' at index 12, and hides it when
     * none does or VG004 is empty. Entries of 12 characters or fewer are skipped.
     */
    private void showScheduleStatus() {
        if (!subscriberResponse.getVG029().getVG004().isEmpty() && !subscriberResponse.getVG029().getVG004().equals("")) {
            schedules = subscriberResponse.getVG029().getVG004().split(",");
            for (int i = 0; i < schedules.length; i++) {
                if (schedules[i].length() > 12) {
                    if (schedules[i].charAt(12) == '3' || schedules[i].charAt(12) == '1') {
                        viewScheduleStatus = true;
                        break;
                    } else {
                        viewScheduleStatus = false;
                    }
                }
            }
            if (viewScheduleStatus) {
                ivScheduleStatus.setVisibility(View.VISIBLE);
            } else {
                ivScheduleStatus.setVisibility(View.GONE);
            }
        } else {
            if (subscriberResponse.getVG029().getVG004().isEmpty()) {
                ivScheduleStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The same product-specific drawable serves as placeholder while loading and as fallback if
     * loading fails. The image source is the parent's verano product image.
     */
    private void loadProductImage() {
        int placeHolder = mIrisHomeFragment.isIris() ? R.drawable.ic_heater_main : R.drawable.pebble;
        Glide.with(this)
                .load(mIrisHomeFragment.verano.getProductImage())
                .placeholder(placeHolder)
                .error(placeHolder)
                .fitCenter()
                .into(ivSt);
    }
}
