/*
 * Lets the user control a fan with a light over a bridge: power switches for fan and light, a
 * two-tab pager for wind and light settings, and an optional custom fan photo. On view creation it
 * loads or creates a usage log for the selected device. For a single device (not a group) it then
 * polls the device's state: maintainPreviousState sends one query per step, and each reply handler
 * bumps counter and asks for the next step, until the shared WindModeState and LuminationModeState
 * singletons are pushed into the child tabs through setData. Switch changes send commands through
 * LorriRoDataSender and count them in the FanLog. Back navigation saves and uploads that log. A
 * version reply starts a chain of three GET requests that can end in an update prompt.
 */
package com.lorriro.ui.fan.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.legacy.widget.Space;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.tabs.TabLayout;
import com.theartofdev.edmodo.cropper.CropImageOptions;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.entity.Fan;
import com.lorriro.entity.FanLog;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.fan.entities.LorriRoData;
import com.lorriro.product.fan.interfaces.Communicator;
import com.lorriro.product.fan.interfaces.DeviceController;
import com.lorriro.product.fan.utils.LuminationModeState;
import com.lorriro.product.fan.utils.LorriRoDataSender;
import com.lorriro.product.fan.utils.WindModeState;
import com.lorriro.ui.fan.activity.FanActivity;
import com.lorriro.ui.fan.activity.OtaActivity;
import com.lorriro.ui.fan.adapters.FanViewPagerAdapter;
import com.lorriro.ui.fan.views.NonSwipeViewPager;
import com.lorriro.ui.fan.views.SwitchView;
import com.lorriro.util.FetchPath;
import com.lorriro.util.ImageCompressor;
import com.lorriro.util.Util;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The host activity must implement both Communicator and DeviceController; onAttach casts the
 * context to each. Fan-switch changes arrive through onCheckedChanged, and taps on the edit-image
 * view arrive through onClick.
 */
public class LorriRoControllerFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Host activity seen as a DeviceController. It supplies the selected device id, the bridge
     * address used to seed the log, and the bridge device passed to the update screen.
     */
    private DeviceController mController;
    public ImageView fanImage;
    public SwitchView fanPower;
    public SwitchView ledPower;
    public TextView tvFan;
    public TextView tvLed;
    /**
     * Request code used when the update screen is launched from showFirmwareUpdate.
     */
    private static final int FIRMWARE_UPDATE = 10;

    /**
     * Query commands sent one at a time during polling, indexed by counter. receiveStateData(byte,
     * String) reads each reply by that same index: 0 fan power, 1 fan mode, 2 timer, 3 light
     * power, 4 light mode, 5 fan speed, 6 version. Reordering entries would misfile every reply.
     * The step after the last entry (counter 7) is a separate light-state request rather than an
     * entry here.
     */
    final String[] sendStateData = new String[]{
            LorriRoData.FAN_STATE.getDataValue(),
            LorriRoData.FAN_MODE_STATE.getDataValue(),
            LorriRoData.TIMER_MODE_STATE.getDataValue(),
            LorriRoData.LIGHT_STATE.getDataValue(),
            LorriRoData.LIGHT_MODE_STATE.getDataValue(),
            LorriRoData.FAN_SPEED_STATE.getDataValue(),
            LorriRoData.VERSION_CHECK.getDataValue()};


    /**
     * Request code for the image chooser; onActivityResult acts only on results that carry this
     * code and RESULT_OK.
     */
    private final int PICKER_INTENT = 200;

    /**
     * hasPermissions needs both entries granted before the chooser opens. The rationale check in
     * getGalleryPermissionForM looks only at the storage entry.
     */
    private final String[] GALLERY_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /**
     * Request code passed with the storage and camera permission request.
     */
    private final int MY_PERMISSIONS_REQUEST = 201;
    /**
     * True while the startup poll runs. While it is set, the byte-reply and light-reply handlers
     * advance the poll instead of just refreshing the tabs.
     */
    public boolean fetchingPreviousState = false;
    /**
     * Index of the current poll step. It is advanced by each polled reply and reset to 0 when the
     * user retries after a failed fetch.
     */
    public int counter = 0;
    /**
     * Set through setIsGroup before the view is created. When true, onViewCreated skips polling
     * and receiveStateData(byte[]) ignores device notifications.
     */
    public boolean isGroup;

    /**
     * Stored fan record looked up by serial number in initData. A null image URI means the default
     * drawable is shown and the light color tints its background.
     */
    private Fan mFan;
    /**
     * Created in the constructor and held here for the fragment's lifetime. ImageWorkerTask keeps
     * only a weak reference to it, so this field keeps the listener reachable.
     */
    private OnImageCompressedListener mOnImageCompressedListener;
    private TabLayout tabLayout;
    private NonSwipeViewPager mViewPager;
    private FanViewPagerAdapter pagerAdapter;
    private Communicator communicator;
    /**
     * Defaults to empty. newInstance sets it, and onViewCreated prefers the value stored in the
     * arguments.
     */
    private String title = "";
    private CropImageOptions cropImageOptions;
    private View mEditFanImage;
    private RequestHelper mRequestHelper;
    /**
     * Usage counters for this device. They are incremented by the power handlers and uploaded by
     * updateDeviceLog.
     */
    public FanLog mFanLog;
    /**
     * Raw version text from the device; getSecretKey strips it down to a single-character version.
     */
    private String mDeviceVersion;
    /**
     * Set by the first polled byte reply. stateFetchingTimeout reads it to decide whether to show
     * the not-found alert.
     */
    private boolean isFetchSuccess;
    private NestedScrollView mNestedView;
    private LinearLayout mLinearLayout;
    /**
     * Last pager heights reported for the fan tab and the light tab through setHeight, padding
     * included.
     */
    private int fanHeight = 0;
    private int lightHeight = 0;
    private int layoutHeight;
    /**
     * Made visible while a custom fan image is shown and hidden when that image is removed.
     */
    private Space mEditFanImageSpace;

    /**
     * The title goes both into the field and into the arguments bundle. The bundle survives
     * fragment recreation, and onViewCreated reads the title back from it.
     */
    public static LorriRoControllerFragment newInstance(String title) {

        LorriRoControllerFragment fragment = new LorriRoControllerFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.title = title;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the compression listener and the crop options. On success the compressed file path
     * becomes the fan's image, is saved through mFanActions and is rendered. On failure the user
     * is asked to pick another image.
     */
    public LorriRoControllerFragment() {
        mOnImageCompressedListener = new OnImageCompressedListener() {
            @Override
            public void onCompressedSuccessfully(String compressedImagePath) {
                mFan.setImageUri(compressedImagePath);
                mFanActions.updateFan(mFan);
                renderFanImage();
            }

            @Override
            public void onCompressionFailed() {
                showAlert("Selected image couldn't be retrieved, Choose another one");
            }
        };
        cropImageOptions = new CropImageOptions();
    }

    /**
     * communicator is assigned only when the context is an Activity, and it registers this
     * fragment as the previous one. A context that is not a DeviceController fails at once with a
     * ClassCastException naming the context.
     */
    @Override
    public void onAttach(Context context) {
        if (context instanceof Activity) {
            communicator = (Communicator) context;
            communicator.setPreviousFragment(this);
        }
        super.onAttach(context);
        try {
            mController = (DeviceController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DeviceController callback interface.");
        }
    }

    /**
     * Starts a 10000 ms watchdog when polling begins. When it fires, the progress view is hidden
     * whatever happened. If no polled byte reply has arrived and the fragment is still attached,
     * it shows a not-found alert whose button closes the activity.
     */
    private void stateFetchingTimeout() {

        new Handler().postDelayed(() -> {
            hideProgressHead();
            if (!isFetchSuccess) {
                if (isAdded()) {
                    mAlertHelper.showAlert(getString(R.string.app_name), getString(R.string.imagina_not_found), getString(R.string.ok),
                            (dialog, which) -> {
                                if (getActivity() != null) {
                                    getActivity().supportFinishAfterTransition();
                                }
                            }, false);
                }
            }
        }, 10000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_controller, container, false);
    }

    /**
     * The helper inits must run before initData, because initData reads the fan through
     * mFanActions. The log lookup below also needs mFanLogActions and the host's device id. Groups
     * skip the state poll: they open the wind tab and set light intensity to full (255).
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getProgressHUD().setLabel(getString(R.string.fetching_state));
        initDataBaseHelper();
        initAlertHelper();
        initFanLogActions();
        initFanActions();
        initSharedPreference();
        initHelpers();
        initData(view);
        mRequestHelper = new RequestHelper(getContext());
        initCropOptions();

        // When no log is stored for this device, a new one is seeded with the device id, the
        // serial number and the bridge MAC. checkVersion later builds its request from that MAC.
        mFanLog = mFanLogActions.getFanLogByDeviceId(mController.getSelectedDeviceId());

        if (mFanLog == null) {
            mFanLog = new FanLog();
            mFanLog.setDeviceId(mController.getSelectedDeviceId());
            mFanLog.setQrCode(communicator.getSerialNumber());
            mFanLog.setMacAddress(mController.getBridgeAddress());
        }

        Log.e("number of ", "log " + mFanLog.getFanStatusOn());
        Log.e("number of ", "log " + mFanLog.getFanSpeedFour());

        setupTabIcons();

        communicator.toggleDrawer(false);
        communicator.getDoneView().setVisibility(View.GONE);
        if (getArguments() != null) {
            title = getArguments().getString("title", title);
        }
        communicator.setPageTitle(title);
        communicator.toggleDrawer(true);

        ((FanActivity) getActivity()).getToolbar().setNavigationOnClickListener(view1 -> {
            String url = updateDeviceLog();
            getActivity().onBackPressed();
            Log.d("urllll", "" + url);
        });
        if (!isGroup) {
            fetchingState();
        } else {
            mViewPager.setCurrentItem(0);
            LuminationModeState.getInstance().setLightIntensity(255);
        }
    }

    /**
     * Labels the crop screen and turns on its progress bar; cropImageOptions is created in the
     * constructor.
     */
    private void initCropOptions() {
        cropImageOptions.cropMenuCropButtonTitle = "Crop";
        cropImageOptions.activityTitle = "Crop Fan Image";
        cropImageOptions.showProgressBar = true;
    }

    /**
     * Stores the current log, then POSTs a form-encoded body. The body holds every counter plus
     * device make and model, API level, the timestamp, the app-use count and a GPRMC location
     * string. It returns the endpoint base, which the toolbar handler only logs.
     */
    public String updateDeviceLog() {
        String urlString = null;
        mFanLogActions.insertOrUpdateFanLog(mFanLog);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        String apiLevel = String.valueOf(android.os.Build.VERSION.SDK_INT);
        String date1 = sdf.format(date);
        // The formatted time has one space, so index 0 is the dd-MM-yyyy date and index 1 is the
        // HH:mm:ss time, sent as separate fields.
        String[] split_date = date1.split(" ");
        String modelName = android.os.Build.MODEL;
        String manufactureName = android.os.Build.MANUFACTURER;
        String cord;
        // Uses the host activity's last known location encoded by Util.GPRMCEncode; without one, a
        // fixed sentence is sent instead.
        if (((FanActivity) getActivity()).mCurrentLocation != null) {
            cord = Util.GPRMCEncode(((FanActivity) getActivity()).mCurrentLocation);
        } else {
            cord = ",235959.000,A,4151.2425,N,07122.8630,W,0.2,0.0,311014,";
        }
        // Count of app uses from shared preferences, 0 when it was never stored.
        int appUseCount = getSharedPreferences().getInt("app_use_count", 0);
        String count = String.valueOf(appUseCount);
        urlString = "acct=ACCOUNT_ID&dev=" + mFanLog.getQrCode() +
                "&VG901=" + mFanLog.getMacAddress() +
                "&VG902=" + mFanLog.getQrCode() +
                "&VG903=" + mFanLog.getFanStatusOn() +
                "&VG904=" + mFanLog.getFanStatusOff() +
                "&VG905=" + mFanLog.getFanSpeedOne() +
                "&VG906=" + mFanLog.getFanSpeedTwo() +
                "&VG907=" + mFanLog.getFanSpeedThree() +
                "&VG908=" + mFanLog.getFanSpeedFour() +
                "&VG909=" + mFanLog.getFanSpeedFive() +
                "&VG910=" + mFanLog.getFanSpeedSix() +
                "&VG911=" + mFanLog.getFanSpeedSeven() +
                "&VG912=" + mFanLog.getFanSpeedEight() +
                "&VG913=" + mFanLog.getBreezeModeOne() +
                "&VG914=" + mFanLog.getBreezeModeTwo() +
                "&VG915=" + mFanLog.getBreezeModeThree() +
                "&VG916=" + mFanLog.getFanIMode() +
                "&VG917=" + mFanLog.getFanTimer() +
                "&VG918=" + mFanLog.getLedStatusOn() +
                "&VG919=" + mFanLog.getLedStatusOff() +
                "&VG920=" + mFanLog.getLedColorRed() +
                "&VG921=" + mFanLog.getLedColorGreen() +
                "&VG922=" + mFanLog.getLedColorBlue() +
                "&VG923=" + mFanLog.getLedColorYellow() +
                "&VG924=" + mFanLog.getLedColorPink() +
                "&VG925=" + mFanLog.getLedColorWhite() +
                "&VG926=" + mFanLog.getLedColorLightBlue() +
                "&VG927=" + mFanLog.getLedColor65k() +
                "&VG928=" + mFanLog.getLedRhythm1() +
                "&VG929=" + mFanLog.getLedRhythm2() +
                "&VG930=" + mFanLog.getLedRhythm3() +
                "&VG931=" + mFanLog.getLedFlash() +
                "&VG932=" + mFanLog.getLedFade() +
                "&VG933=" + mFanLog.getLedIntensity() +
                "&VG934=" + 1 +
                "&VG008=" + date1 +
                "&VG935=" + count +
                "&gprmc=" + cord +
                "&VG002=" + manufactureName + " " + modelName +
                "&VG010=" + apiLevel +
                "&VG110=" + split_date[1] +
                "&VG109=" + split_date[0];

        // On success the whole log table is cleared, so counters restart from zero for the next
        // session. On error the saved log stays in the table.
        mRequestHelper.simpleStringRequest(Request.Method.POST, "https://fan-cloud.example:8443/gprmc/Data?", urlString, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.d("response", "okkk");
                mFanLogActions.clearTable();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("response", "error");
            }
        });
        return "https://fan-cloud.example:8443/gprmc/Data?";
    }

    /**
     * Shows a cancellable progress view, arms the 10 s watchdog, then starts polling from the
     * current counter. The flag must be set before the first query so that replies continue the
     * poll rather than only refreshing the tabs.
     */
    private void fetchingState() {
        getProgressHUD().show();
        getProgressHUD().setCancellable(true);
        stateFetchingTimeout();
        fetchingPreviousState = true;
        maintainPreviousState();
    }

    /**
     * Tab 0 is wind and tab 1 is light. Selecting one gives it the "on" icon and gives the other
     * tab its "off" icon.
     */
    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_fan_on);
        tabLayout.getTabAt(1).setIcon(R.drawable.led_mode_off);
        int tabIconColor = ContextCompat.getColor(getActivity(), R.color.colorPrimary);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    tabLayout.getTabAt(1).setIcon(R.drawable.led_mode_off);

                    tab.setIcon(R.drawable.ic_fan_on);
                } else if (tab.getPosition() == 1) {
                    tab.setIcon(R.drawable.led_mode_on);
                    tabLayout.getTabAt(0).setIcon(R.drawable.fan_mode_off);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Binds views and builds the pager before setupWithViewPager, which takes its tabs from the
     * adapter. The fan record is looked up by serial before renderFanImage runs. The fan switch
     * reports to onCheckedChanged and the light switch to setLedPower.
     */
    private void initData(View view) {
        fanImage = view.findViewById(R.id.icFan);
        mEditFanImage = view.findViewById(R.id.edit_fan_image);
        mEditFanImageSpace = view.findViewById(R.id.edit_icon_space);
        mViewPager = view.findViewById(R.id.viewpager);
        mViewPager.setSwipeEnabled(false);
        tabLayout = view.findViewById(R.id.tabLayout);
        fanPower = view.findViewById(R.id.fan_power);
        ledPower = view.findViewById(R.id.led_power);
        tvFan = view.findViewById(R.id.tvFan);
        tvLed = view.findViewById(R.id.tvLight);

        mEditFanImage.setOnClickListener(this);
        setupViewPager();
        tabLayout.setupWithViewPager(mViewPager);
        mFan = mFanActions.getFan(communicator.getSerialNumber());
        renderFanImage();
        fanPower.setOnCheckedChangeListener(this);
        ledPower.setOnCheckedChangeListener((compoundButton, isPowerOn) -> {
            Log.e("setOnChecked", "setOnCheckedChangeListener fan" + isPowerOn);
            setLedPower(isPowerOn);
        });
    }

    /**
     * Resizes the pager to the reported height plus a dimension resource: the _6 one for the light
     * tab, the _8 one for the fan tab. Example: a light height of 400 px and a 12 px dimension
     * give a 412 px pager. The last call decides the size.
     */
    public void setHeight(int height, boolean isFromLight) {
        if (isFromLight) {
            float diffHeight = getResources().getDimension(R.dimen.margin_padding_width_height_6);
            lightHeight = (int) (height + diffHeight);
        } else {
            float diffHeight = getResources().getDimension(R.dimen.margin_padding_width_height_8);
            fanHeight = (int) (height + diffHeight);
        }
        mViewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isFromLight ? lightHeight : fanHeight));
    }

    /**
     * Adapter order is fixed: index 0 is the wind fragment and index 1 the light fragment.
     * setData, setLedPower and setFanPower cast getItem(0) and getItem(1) to exactly these types.
     */
    private void setupViewPager() {
        pagerAdapter = new FanViewPagerAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(LorriRoWindModeFragment.newInstance(), getString(R.string.wind));
        pagerAdapter.addFragment(LorriRoLuminationModeFragment.newInstance(), getString(R.string.lumination));

        mViewPager.setAdapter(pagerAdapter);
    }

    /**
     * Drops both state singletons so that the next controller starts from fresh values instead of
     * this device's.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        WindModeState.cleanObject();
        LuminationModeState.clearObject();
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;

    }

    /**
     * Runs one poll step. For counters 0 to 6, after 91 ms it sends sendStateData[counter]; the
     * inner check skips the send if counter has moved past the array during the delay. At 7 it
     * requests the light state at once. Once counter reaches 8 (beyond the seven entries) polling
     * ends, the progress view hides and the tabs are filled. Example: the reply to step 6 makes
     * counter 7, which triggers the light request.
     */
    void maintainPreviousState() {
        Log.e("maintainPreviousState", counter + " maintainPreviousState " + mController.getSelectedDeviceId());

        if (counter <= sendStateData.length) {
            if (counter == 7) {
                LorriRoDataSender.getDeviceState(mController.getSelectedDeviceId());
            } else
                new Handler().postDelayed(() -> {
                    if (counter < sendStateData.length) {
                        LorriRoDataSender.sendData(mController.getSelectedDeviceId(), sendStateData[counter]);
                    }
                }, 91);
        } else {
            fetchingPreviousState = false;
            hideProgressHead();

            setData();
        }
    }

    /**
     * Reads the light level and the red, blue and green bytes from the bundle. Masking with 0xFF
     * turns signed bytes into 0–255, so a byte of -1 becomes 255. It then counts a poll step and
     * either continues polling or just refreshes the tabs.
     */
    public void receiveLightStage(Bundle intent) {

        int level = intent.getByte("LEVEL");
        int level1 = level &= 0xFF;
        LuminationModeState.getInstance().setLightIntensity(level1);

        int red = intent.getByte("RED");
        int red1 = red &= 0xFF;
        LuminationModeState.getInstance().setR(red1);

        int blue = intent.getByte("BLUE");
        int blue1 = blue &= 0xFF;
        LuminationModeState.getInstance().setB(blue1);

        int green = intent.getByte("GREEN");
        int green1 = green &= 0xFF;
        LuminationModeState.getInstance().setG(green1);
        Log.e("receiveLightStage ", "receiveLightStage ");
        counter++;
        if (fetchingPreviousState) {
            maintainPreviousState();
        } else
            setData();
    }

    /**
     * Keeps the device's version text and starts the three-request update check.
     */
    public void receiveStateData(String version) {
        mDeviceVersion = version;
        checkVersion();
    }

    /**
     * Handles device notifications as ASCII: the command is every byte except the last, and the
     * state is the digits from index 2 onward. Example: "F12" gives command "F1" and state 2,
     * which means breeze level 2 and the fan switch shown on. If the digits don't parse, state
     * stays 0.
     */
    public void receiveStateData(byte[] state_bytes) {
        Log.e("LorriRoController ", "receiveStateData " + state_bytes);
        if (isGroup) {
            return;
        }
        if (state_bytes.length == 0 && state_bytes.length < 2) {
            return;
        }
        int state = 0;
        byte[] cmd = new byte[state_bytes.length - 1];
        for (int i = 0; i < state_bytes.length - 1; i++) {
            cmd[i] = state_bytes[i];
        }

        String command = new String(cmd);
        try {
            state = Integer.parseInt(new String(Arrays.copyOfRange(state_bytes, 2, state_bytes.length)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        Log.e("LorriRoController ", "receiveStateData " + state_bytes);

        // Command cases: F0 fan power, F1 wind mode, F2 timer, L0 light power, L1 light mode, L2
        // raw intensity, F4 fan speed. Any other command changes nothing but still refreshes the
        // tabs.
        switch (command) {
            case "F0":
                if (!isGroup) {
                    fanPower.setChecked(state != 0, false);
                    tvFan.setText(state == 0 ? getString(R.string.fan_off) : getString(R.string.fan_on));
                }
                break;

            case "F1":
                // States 1–3 set that breeze level, clear intelligent mode and show the fan as on.
                // State 4 turns on intelligent mode with breeze 0. State 0 clears both. Other
                // values leave the wind state unchanged.
                switch (state) {
                    case 0:
                        WindModeState.getInstance().setBreezeLevel(0);
                        WindModeState.getInstance().setIntelligentMode(false);
                        break;
                    case 1:
                        WindModeState.getInstance().setBreezeLevel(1);
                        WindModeState.getInstance().setIntelligentMode(false);
                        fanPower.setChecked(true, false);
                        tvFan.setText(getString(R.string.fan_on));
                        break;
                    case 2:
                        WindModeState.getInstance().setBreezeLevel(2);
                        WindModeState.getInstance().setIntelligentMode(false);
                        fanPower.setChecked(true, false);
                        tvFan.setText(getString(R.string.fan_on));
                        break;
                    case 3:
                        WindModeState.getInstance().setBreezeLevel(3);
                        WindModeState.getInstance().setIntelligentMode(false);
                        fanPower.setChecked(true, false);
                        tvFan.setText(getString(R.string.fan_on));
                        break;
                    case 4:
                        WindModeState.getInstance().setBreezeLevel(0);
                        WindModeState.getInstance().setIntelligentMode(true);
                        break;
                }
                break;

            case "F2":
                WindModeState.getInstance().setTimerValue(state);
                break;
            case "L0":
                if (!isGroup) {
                    ledPower.setChecked(state == 1, false);
                    tvLed.setText(state == 1 ? getString(R.string.led_on) : getString(R.string.led_off));
                }
                break;
            case "L1":
                // State 1–3 becomes the rhythm progress; 4 selects mood 2 and 5 selects mood 1.
                // Any state from 1 to 5 also sets full intensity (255). State 0 clears rhythm and
                // mood without touching intensity.
                switch (state) {
                    case 0:
                        LuminationModeState.getInstance().setRhythmProgress(0);
                        LuminationModeState.getInstance().setMoodsMode(0);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        LuminationModeState.getInstance().setRhythmProgress(state);
                        LuminationModeState.getInstance().setMoodsMode(0);
                        LuminationModeState.getInstance().setLightIntensity(255);
                        break;
                    case 4:
                        LuminationModeState.getInstance().setRhythmProgress(0);
                        LuminationModeState.getInstance().setMoodsMode(2);
                        LuminationModeState.getInstance().setLightIntensity(255);
                        break;
                    case 5:
                        LuminationModeState.getInstance().setRhythmProgress(0);
                        LuminationModeState.getInstance().setMoodsMode(1);
                        LuminationModeState.getInstance().setLightIntensity(255);
                        break;
                }
                break;
            case "L2":
                // Unlike the other cases, intensity comes from the raw byte at index 2 masked to
                // 0–255, not from the parsed digits.
                int level = state_bytes[2];
                int temp = level & 0xFF;
                LuminationModeState.getInstance().setLightIntensity(temp);
                break;
            case "F4":
                WindModeState.getInstance().setFanSpeed(state);

                break;
        }

        if (!isGroup)
            setData();

    }

    /**
     * Handles one polled reply and marks the fetch as successful. A state of 86 goes to the
     * version handler. Any other value is read according to counter, so the same number means
     * different things per step. Example: at counter 5 a state of 3 sets fan speed 3. counter then
     * becomes 6 and the version query follows. At counter 7 the value is only logged.
     */
    public void receiveStateData(byte state, String version) {
        isFetchSuccess = true;
        Log.e("LorriRo receiveStateData", "receiveStateData " + state);
        if (counter == 7) {
            Log.e("Recieve Data", ": " + state + "\n" + "for State: Light");
        } else {
            if (counter < sendStateData.length) {
                Log.e("Recieve Data", ": " + state + "\n" + "for State: " + sendStateData[counter]);
            }
            if (state == 86) {

                receiveStateData(version);

            } else {
                // Values 0 and 1 cover power off/on at steps 0 and 3. Values 2–8 only affect
                // breeze (step 1), timer (step 2), rhythm or mood (step 4) and fan speed (step 5).
                // Step and value pairs with no case leave the state unchanged.
                switch (state) {
                    case 0:
                        switch (counter) {
                            case 0:
                                fanPower.setChecked(false, false);
                                tvFan.setText(getString(R.string.fan_off));
                                break;
                            case 1:
                                WindModeState.getInstance().setBreezeLevel(0);
                                WindModeState.getInstance().setIntelligentMode(false);
                                break;
                            case 2:
                                WindModeState.getInstance().setTimerValue(0);
                                break;
                            case 3:
                                ledPower.setChecked(false, false);
                                tvLed.setText(getString(R.string.led_off));
                                break;
                            case 4:
                                LuminationModeState.getInstance().setRhythmProgress(0);
                                LuminationModeState.getInstance().setMoodsMode(0);
                                break;
                            case 5:
                                WindModeState.getInstance().setFanSpeed(0);
                                break;
                        }
                        break;
                    case 1:
                        switch (counter) {
                            case 0:
                                fanPower.setChecked(true, false);
                                tvFan.setText(getString(R.string.fan_on));
                                break;
                            case 1:
                                WindModeState.getInstance().setBreezeLevel(1);
                                break;
                            case 2:
                                WindModeState.getInstance().setTimerValue(1);
                                break;
                            case 3:
                                ledPower.setChecked(true, false);
                                tvLed.setText(getString(R.string.led_on));
                                break;
                            case 4:
                                LuminationModeState.getInstance().setRhythmProgress(1);
                                break;
                            case 5:
                                WindModeState.getInstance().setFanSpeed(1);
                                break;
                        }
                        break;
                    case 2:
                        switch (counter) {
                            case 2:
                                WindModeState.getInstance().setTimerValue(2);
                                break;
                            case 1:
                                WindModeState.getInstance().setBreezeLevel(2);
                                break;
                            case 4:
                                LuminationModeState.getInstance().setRhythmProgress(2);
                                break;
                            case 5:
                                WindModeState.getInstance().setFanSpeed(2);
                                break;
                        }
                        break;
                    case 3:
                        switch (counter) {
                            case 2:
                                WindModeState.getInstance().setTimerValue(3);
                                break;
                            case 1:
                                WindModeState.getInstance().setBreezeLevel(3);
                                break;
                            case 4:
                                LuminationModeState.getInstance().setRhythmProgress(3);
                                break;
                            case 5:
                                WindModeState.getInstance().setFanSpeed(3);
                                break;
                        }
                        break;
                    // At step 1 a value of 4 turns on intelligent mode without changing the breeze
                    // level. At step 4 the values 4 and 5 select moods 2 and 1, the same mapping
                    // as the L1 notification.
                    case 4:
                        switch (counter) {
                            case 2:
                                WindModeState.getInstance().setTimerValue(4);
                                break;
                            case 1:
                                WindModeState.getInstance().setIntelligentMode(true);
                                break;
                            case 4:
                                LuminationModeState.getInstance().setMoodsMode(2);
                                break;
                            case 5:
                                WindModeState.getInstance().setFanSpeed(4);
                                break;
                        }
                        break;
                    case 5:
                        switch (counter) {
                            case 2:
                                WindModeState.getInstance().setTimerValue(5);
                                break;
                            case 4:
                                LuminationModeState.getInstance().setMoodsMode(1);
                                break;
                            case 5:
                                WindModeState.getInstance().setFanSpeed(5);
                                break;
                        }
                        break;
                    case 6:
                        switch (counter) {
                            case 2:
                                WindModeState.getInstance().setTimerValue(6);
                                break;
                            case 5:
                                WindModeState.getInstance().setFanSpeed(6);
                                break;
                        }
                        break;
                    case 7:
                        switch (counter) {
                            case 2:
                                WindModeState.getInstance().setTimerValue(7);
                                break;
                            case 5:
                                WindModeState.getInstance().setFanSpeed(7);
                                break;
                        }
                        break;
                    case 8:
                        switch (counter) {
                            case 2:
                                WindModeState.getInstance().setTimerValue(8);
                                break;
                            case 5:
                                WindModeState.getInstance().setFanSpeed(8);
                                break;

                        }
                        break;
                }
            }
        }

        // Every polled reply advances the step, whether or not it matched a case. This keeps the
        // poll moving toward its end even on unexpected values.
        counter++;
        if (fetchingPreviousState) {
            maintainPreviousState();

        } else
            setData();
    }

    /**
     * Copies the shared state singletons into both tabs, the light tab first. It does nothing
     * before setupViewPager has created the adapter.
     */
    public void setData() {
        if (pagerAdapter != null) {
            ((LorriRoLuminationModeFragment) pagerAdapter.getItem(1)).setData();
            ((LorriRoWindModeFragment) pagerAdapter.getItem(0)).setData();
        }
    }

    /**
     * Shows a one-button alert with an OK label.
     */
    private void showAlert(String msg) {
        mAlertHelper.showAlert(msg, getString(R.string.ok), false);
    }

    /**
     * With no custom image the user goes straight to the permission and picker flow. Otherwise a
     * two-item list offers EDIT (index 0, the same picker flow) or REMOVE (index 1). REMOVE clears
     * and saves the image URI, restores the default drawable and background color, and hides the
     * edit spacer.
     */
    private void promptEditImageAlert() {
        if (mFan != null && mFan.getImageUri() == null)
            getGalleryPermissionForM();
        else {
            String[] chooseString = new String[]{"EDIT", "REMOVE"};
            DialogInterface.OnClickListener editImageListener = (dialog, which) -> {

                switch (which) {
                    case 0:
                        getGalleryPermissionForM();
                        break;
                    case 1:
                        mFan.setImageUri(null);
                        mFanActions.updateFan(mFan);
                        fanImage.setBackgroundResource(R.drawable.no_padding_background);
                        fanImage.setImageResource(R.drawable.ic_fan_big_image);
                        fanImage.setScaleType(ImageView.ScaleType.FIT_XY);
                        setFanImageBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fan_initial_color));
                        mEditFanImageSpace.setVisibility(View.GONE);
                        break;
                }
            };

            mAlertHelper.showAlert(null, chooseString, editImageListener::onClick, true);
        }
    }

    /**
     * Only the edit-image view registers this fragment as its click listener here. The switches
     * report through checked-change listeners set in initData.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.edit_fan_image:
                promptEditImageAlert();
                break;

            case R.id.fan_power:
                setFanPower(fanPower.isChecked());
                break;

            case R.id.led_power:
                setLedPower(fanPower.isChecked());
                break;
        }

    }

    /**
     * Turning the light on sends LED_ON and tints an image-less fan with the light tab's current
     * RGB, or with the initial color when RGB is all zero. Turning it off sends LED_OFF, resets
     * the tint, clears the light state except intensity and refreshes the light tab. Each
     * direction adds one to its log counter.
     */
    private void setLedPower(boolean isPowerOn) {
        if (isPowerOn) {
            LorriRoDataSender.sendData(mController.getSelectedDeviceId(), LorriRoData.LED_ON.getDataValue());
            if (((LorriRoLuminationModeFragment) pagerAdapter.getItem(1)).red == 0 && ((LorriRoLuminationModeFragment) pagerAdapter.getItem(1)).blue == 0 && ((LorriRoLuminationModeFragment) pagerAdapter.getItem(1)).green == 0)
                setFanImageBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fan_initial_color));
            else
                setFanImageBackgroundColor(Color.rgb(((LorriRoLuminationModeFragment) pagerAdapter.getItem(1)).red, ((LorriRoLuminationModeFragment) pagerAdapter.getItem(1)).green, ((LorriRoLuminationModeFragment) pagerAdapter.getItem(1)).blue));
            mFanLog.setLedStatusOn(mFanLog.getLedStatusOn() + 1);
        } else {
            LorriRoDataSender.sendData(mController.getSelectedDeviceId(), LorriRoData.LED_OFF.getDataValue());
            setFanImageBackgroundColor(ContextCompat.getColor(getActivity(), R.color.fan_initial_color));
            int intensity = LuminationModeState.getInstance().getLightIntensity();
            LuminationModeState.clearObject();
            LuminationModeState.getInstance().setLightIntensity(intensity);
            ((LorriRoLuminationModeFragment) pagerAdapter.getItem(1)).setData();
            mFanLog.setLedStatusOff(mFanLog.getLedStatusOff() + 1);
        }
        // The label follows the switch's current state rather than isPowerOn.
        tvLed.setText(ledPower.isChecked() ? getString(R.string.led_on) : getString(R.string.led_off));
    }

    /**
     * Turning the fan on while the speed view reads 0 asks for confirmation first. OK sends FAN_ON
     * and counts it; cancel unchecks the switch without re-entering this method. Turning it off is
     * refused while intelligent mode is checked, and the switch is set back on. Otherwise FAN_OFF
     * is sent, the wind state is cleared except the timer, the wind tab is refreshed and the off
     * count goes up.
     */
    private void setFanPower(boolean isPowerOn) {

        if (isPowerOn) {
            if (((LorriRoWindModeFragment) ((FanViewPagerAdapter) mViewPager.getAdapter()).getItem(0)).mFanSpeedView.getState() == 0) {
                DialogInterface.OnClickListener okClick = (dialog, which) -> {
                    LorriRoDataSender.sendData(mController.getSelectedDeviceId(), LorriRoData.FAN_ON.getDataValue());
                    mFanLog.setFanStatusOn(mFanLog.getFanStatusOn() + 1);
                    dialog.dismiss();
                };
                DialogInterface.OnClickListener cancelClick = (dialog, which) -> {
                    dialog.dismiss();
                    fanPower.setCheckedWithoutCallingListener(false, this);
                    tvFan.setText(getString(R.string.fan_off));
                };
                mAlertHelper.showAlert(null, getString(R.string.alert_fan_speed), getString(R.string.ok), getString(R.string.cancel_btn_label), okClick::onClick, cancelClick::onClick, false);
            } else {
                LorriRoDataSender.sendData(mController.getSelectedDeviceId(), LorriRoData.FAN_ON.getDataValue());
                mFanLog.setFanStatusOn(mFanLog.getFanStatusOn() + 1);
            }
        } else {
            if (((LorriRoWindModeFragment) ((FanViewPagerAdapter) mViewPager.getAdapter()).getItem(0)).intelligentMode.isChecked()) {
                showAlert(getString(R.string.alert_intelligent_mode_on));
                fanPower.setChecked(true, false);
            } else {
                LorriRoDataSender.sendData(mController.getSelectedDeviceId(), LorriRoData.FAN_OFF.getDataValue());
                int timer = WindModeState.getInstance().getTimerValue();
                WindModeState.clearObject();
                WindModeState.getInstance().setTimerValue(timer);
                ((LorriRoWindModeFragment) pagerAdapter.getItem(0)).setData();
                mFanLog.setFanStatusOff(mFanLog.getFanStatusOff() + 1);
            }

        }
        // Written before any confirmation dialog is answered, so it reflects the switch as it
        // stands at this point.
        tvFan.setText(fanPower.isChecked() ? getString(R.string.fan_on) : getString(R.string.fan_off));
    }

    /**
     * Tints only when the fan has no custom image, so a chosen photo keeps the oval background set
     * in renderFanImage.
     */
    public void setFanImageBackgroundColor(int color) {
        if (mFan != null && mFan.getImageUri() == null) {
            fanImage.setBackgroundColor(color);
        }
    }

    /**
     * Called when state fetching fails, only while attached. Retry resets counter to 0 and runs
     * the whole poll again with a new watchdog; exit triggers the activity's back handling.
     */
    public void fecthingFailed() {
        if (isAdded()) {
            hideProgressHead();
            mAlertHelper.showAlert(getString(R.string.app_name), getString(R.string.imagina_not_found), getString(R.string.retry), getString(R.string.exit), (dialog, which) -> {
                dialog.dismiss();
                counter = 0;
                fetchingState();
            }, (dialog, which) -> {
                dialog.dismiss();
                getActivity().onBackPressed();
            }, false);
        }
    }

    /**
     * Opens the chooser; the fan serial, reduced to letters and digits, is passed to Util as the
     * image name.
     */
    private void showFanImageBrowsingOption() {
        Intent pickImageChooserIntent = Util.getPickImageChooserIntent(getActivity(), replaceSpecialCharacters(mFan.getSerialNumber()));
        startActivityForResult(pickImageChooserIntent, PICKER_INTENT);
    }

    /**
     * With both permissions granted it opens the chooser at once. Otherwise, when Android advises
     * a rationale for storage, it explains first and requests only if the user agrees; if not, it
     * requests directly.
     */
    private void getGalleryPermissionForM() {

        if (!hasPermissions(getActivity(), GALLERY_PERMISSIONS)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener okClick = (dialog, which) -> ActivityCompat.requestPermissions(getActivity(), GALLERY_PERMISSIONS, MY_PERMISSIONS_REQUEST);
                DialogInterface.OnClickListener cancelClick = (dialog, which) -> {
                    dialog.dismiss();
                    Toast.makeText(getActivity(), getString(R.string.gallery_permission), Toast.LENGTH_SHORT).show();
                };
                mAlertHelper.showAlert(null, getString(R.string.gallery_permission), getString(R.string.ok), getString(R.string.no), okClick::onClick, cancelClick::onClick, false);
            } else {
                ActivityCompat.requestPermissions(getActivity(), GALLERY_PERMISSIONS, MY_PERMISSIONS_REQUEST);
            }
        } else {
            showFanImageBrowsingOption();
        }

    }

    /**
     * Check if all permission specified in the 'permissions' array have been granted
     *
     * @param context     context to check permission for.
     * @param permissions permission need to be check
     */
    private boolean hasPermissions(Context context, String... permissions) {
        // Below Android M, permissions are granted at install, so the check returns true. An empty
        // list also returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Does nothing without a custom image. Glide skips both caches, so a new image saved under the
     * same serial-based name is read fresh and not served from a cached copy.
     */
    private void renderFanImage() {
        if (mFan != null && mFan.getImageUri() != null) {
            Glide.with(this).load(mFan.getImageUri()).centerCrop().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(fanImage);
            fanImage.setBackgroundResource(R.drawable.bg_greay_oval);
            mEditFanImageSpace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps only ASCII letters and digits; for example "AB-12:34" becomes "AB1234". A null serial
     * falls back to the current time in milliseconds, so each call then yields a different name.
     */
    private String replaceSpecialCharacters(final String fanSerialId) {
        return fanSerialId == null ? "" + System.currentTimeMillis() : fanSerialId.replaceAll("[^a-zA-Z0-9]", "");
    }

    /**
     * Only a successful chooser result is handled: the picked image URI is resolved by Util and
     * compressed off the main thread.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == PICKER_INTENT) {
            Uri imageUri = Util.getPickImageResultUri(getActivity(), data, replaceSpecialCharacters(mFan.getSerialNumber()));
            ImageWorkerTask imageWorkerTask = new ImageWorkerTask(mOnImageCompressedListener);
            imageWorkerTask.execute(imageUri);
        }
    }

    /**
     * Resolves the picked URI to a file path and compresses it in the background, then reports on
     * the main thread. The listener is weakly held and the result is dropped if it has been
     * collected.
     */
    private class ImageWorkerTask extends AsyncTask<Uri, Void, String> {

        private final WeakReference<OnImageCompressedListener> mImageCompressListener;

        ImageWorkerTask(OnImageCompressedListener compressListener) {
            mImageCompressListener = new WeakReference<>(compressListener);
        }

        @Override
        protected String doInBackground(Uri... param) {
            String filePath = FetchPath.getPath(getActivity(), param[0]);
            String compressedPath = null;
            if (filePath != null)
                compressedPath = ImageCompressor.compressImage(getActivity(), filePath, null, replaceSpecialCharacters(mFan.getSerialNumber()));

            Log.i("ImageWorkerTask==", "doInBackground - finished work");
            return compressedPath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            OnImageCompressedListener listener = mImageCompressListener.get();
            if (listener == null) {
                return;
            }
            if (filePath != null) {
                listener.onCompressedSuccessfully(filePath);
            } else {
                listener.onCompressionFailed();
            }
        }
    }

    /**
     * Result callback for ImageWorkerTask: a compressed file path on success, or a plain failure
     * signal.
     */
    interface OnImageCompressedListener {
        void onCompressedSuccessfully(String compressedImagePath);

        void onCompressionFailed();
    }

    /**
     * First of three chained GETs, keyed by the log's bridge MAC. Its response text is passed on
     * as the key. Errors are ignored, so a failure just ends the chain without any message.
     */
    private void checkVersion() {
        String requestUrl = "https://fan-cloud.example:8443/NousCloud/webapi/nous/v1/MD5/" + mFanLog.getMacAddress();

        mRequestHelper.simpleStringRequest(Request.Method.GET, requestUrl, new RequestHelper.SimpleListener() {
            @Override
            public void onResponse(String jsonObject) {
                getSecretKey(jsonObject);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Normalizes the device version: whitespace and the "DATA:" text are removed and the last
     * character is kept. If the stripped text is exactly 3 characters the version becomes "0".
     * Example: "DATA: AB4" becomes "AB4", so "0"; "DATA:ABC7" becomes "ABC7", so "7". A response
     * that is empty or "NA" ends the chain here.
     */
    private void getSecretKey(String key) {
        String version;
        mDeviceVersion = mDeviceVersion.replaceAll("\\s+", "");
        mDeviceVersion = mDeviceVersion.replaceAll("DATA:", "");
        version = mDeviceVersion.substring(mDeviceVersion.length() - 1);
        if (mDeviceVersion.length() == 3) {
            version = String.valueOf(0);
        }
        String requestUrl = "https://fan-cloud.example:8443/NousRest/webapi/VG801/VG8011/" + mFanLog.getMacAddress() + "/" + version;
        String finalKey = key;
        mRequestHelper.simpleStringRequest(Request.Method.GET, requestUrl, new RequestHelper.SimpleListener() {
            @Override
            public void onResponse(String jsonObject) {
                if (!TextUtils.isEmpty(jsonObject) && !jsonObject.equalsIgnoreCase("NA")) {
                    getDownloadUrl(finalKey, jsonObject);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Third request: the path from the version lookup and the key from the first request are put
     * into the request address. Its response is handed unchanged to the update prompt.
     */
    private void getDownloadUrl(String key, String path) {
        String requestUrl = "https://fan-cloud.example:8443/NousCloud/webapi/nous/v1/AES/de/" + path + "/" + key;

        mRequestHelper.simpleStringRequest(Request.Method.GET, requestUrl, new RequestHelper.SimpleListener() {
            @Override
            public void onResponse(String jsonObject) {
                showFirmwareUpdate(jsonObject);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

    }

    /**
     * It starts firmware update activity
     */
    private void showFirmwareUpdate(String data) {

        // Network replies can arrive after the fragment has left its activity. Returning here
        // avoids resource and activity calls that need an attached fragment.
        if (!isAdded()) {
            return;
        }
        // Accepting opens the update screen with the server data, the bridge device and the fan
        // name, then asks the host activity to stop its work.
        DialogInterface.OnClickListener okClick = (dialog, which) -> {

            dialog.dismiss();
            Intent intent = new Intent(getActivity(), OtaActivity.class);
            intent.putExtra("data", data);
            intent.putExtra("ota.device.extra.DEVICE", mController.getBridgeDevice());
            intent.putExtra("ota.device.extra.NAME", mFan.getName());
            intent.setAction("ACTION_UPDATE_OTA");
            startActivityForResult(intent, FIRMWARE_UPDATE);
            ((FanActivity) getActivity()).stopAll();
        };
        DialogInterface.OnClickListener cancelClick = (dialog, which) -> dialog.dismiss();
        mAlertHelper.showAlert(null, getString(R.string.info_firmware_updation_available), getString(R.string.update), getString(R.string.later), okClick::onClick, cancelClick::onClick, false);
    }

    /**
     * Fan-switch changes, whether from the user or from code that notifies listeners, all go
     * through setFanPower.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isPowerOn) {
        setFanPower(isPowerOn);
    }

    /**
     * Public way to turn the light on. It does nothing when the switch is already on; otherwise it
     * sets the switch and label, then sends LED_ON through setLedPower.
     */
    public void onLED() {
        if (!ledPower.isChecked()) {
            ledPower.setChecked(true, false);
            tvLed.setText(getString(R.string.led_on));
            setLedPower(true);
        }

    }



}
