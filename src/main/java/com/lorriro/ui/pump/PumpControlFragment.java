/*
 * Shows a pump's tank level, motor state, auto-mode state and fill-tank control, and sends
 * fill-tank on/off commands through the parent PumpHomeFragment. The parent fills the inherited
 * subscriberResponse and calls handleSubscriberResponse, which updates the level guide animation,
 * the motor and auto-mode views and the fill-tank icons from VG029 fields. A tap on a fill-tank
 * icon asks for confirmation, sets the icons through handleFillTank and then calls executeCommand.
 * executeCommand sends over MQTT in WiFi mode and as a device set command otherwise. An info
 * dialog shows device details that setData fills from the parent's fields and the response.
 */
package com.lorriro.ui.pump;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.lorriro.R;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.view.TextView;

import java.util.Calendar;

public class PumpControlFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    private ImageView ivInfo;
    private PumpHomeFragment pumpHomeFragment;
    private AppCompatImageView ivMotor;
    /**
     * The two fill-tank icons share one slot, and every method here that changes them sets one
     * VISIBLE and the other INVISIBLE as a pair.
     */
    private AppCompatImageView ivFillTankDisable;
    private AppCompatImageView ivFillTankEnable;
    private TextView tvWaterLevel;
    private TextView tvAutomodeDisabled;
    private TextView tvAutomodeEnabled;
    /**
     * Time of the last accepted click from SystemClock.elapsedRealtime, which onClick compares
     * against to drop repeated taps.
     */
    private long mLastClickTime = 0;
    private Guideline guideline;
    /**
     * currentDate is today in FORMAT_DATE. sConvertedDate is the date parsed from vG273 by
     * saveStartTimeAndEndTime, and the two are compared to decide whether today falls on that
     * date.
     */
    private String currentDate, sConvertedDate;
    /**
     * Set by the animator's first frame and cleared when the target level changes, so a repeated
     * level is not animated again.
     */
    boolean alreadyAnimated = false;
    /**
     * The guide fraction the last animation targeted. It starts at 0.9, the same fraction
     * handleTankWaterLevel uses for a level of 0.
     */
    float previousWaterLevel = 0.9f;

    private TextView tvUserManual;
    /**
     * A detached info layout, inflated once in initViews and reused as the content of mInfoDialog.
     */
    private LinearLayout mInverterInfo;
    private TextView mConnectedTo;
    private TextView mVersion;
    private TextView mModel;
    private TextView mSerialNumber;
    private TextView mMacId;
    private TextView mFirmwareVersion;
    private TextView mWiFiMacId;
    private ImageView mPumpIcon;
    /**
     * Built on the first info tap and reused for later taps.
     */
    private AlertDialog mInfoDialog;
    private AppCompatImageView ivWifi;
    private TextView mSSID;
    private TableRow mWiFiMacIdRow;

    /**
     * The parent reference is kept in a plain field, and only the bundle survives when the system
     * recreates the fragment. The cast throws ClassCastException if the passed fragment is not a
     * PumpHomeFragment.
     */
    public static PumpControlFragment newInstance(Fragment pumpHomeFragment, Bundle bundle) {
        PumpControlFragment fragment = new PumpControlFragment();
        fragment.pumpHomeFragment = (PumpHomeFragment) pumpHomeFragment;
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Restores the parent link when the fragment was recreated by the system rather than
        // through newInstance.
        if (pumpHomeFragment == null && getParentFragment() instanceof PumpHomeFragment) {
            pumpHomeFragment = (PumpHomeFragment) getParentFragment();
        }

        View rootView = inflater.inflate(R.layout.fragment_control_schedule, container, false);

        // The base-class initialisers and view binding run only while attached; otherwise the
        // inflated view is returned with the view fields left null.
        if (isAdded()) {
            initTextToSpeech();
            initSharedPreference();
            initHelpers();
            initActions();

            initComponents(rootView);
        }

        return rootView;
    }

    /**
     * Hides the host activity's assistant layout while this screen is shown, then binds views and
     * listeners. initViews must run first because initClicks uses the bound views.
     */
    private void initComponents(View rootView) {

        ((MainActivity) requireActivity()).assistantLayout.setVisibility(View.INVISIBLE);

        initViews(rootView);

        initClicks();
    }

    private void initViews(View rootView) {

        ivInfo = rootView.findViewById(R.id.info);
        ivMotor = rootView.findViewById(R.id.ivMotor);
        ivFillTankDisable = rootView.findViewById(R.id.ivFillTankDisable);
        ivFillTankEnable = rootView.findViewById(R.id.ivFillTankEnable);
        tvWaterLevel = rootView.findViewById(R.id.tvWaterLevel);
        tvAutomodeDisabled = rootView.findViewById(R.id.tvAutoModeDisabled);
        tvAutomodeEnabled = rootView.findViewById(R.id.tvAutoModeEnabled);
        guideline = rootView.findViewById(R.id.guideline);
        tvUserManual = rootView.findViewById(R.id.tvUserManual);
        // Inflated with no parent so it can later become dialog content; its rows are looked up
        // here once.
        mInverterInfo = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_pump_info, null);
        mConnectedTo = mInverterInfo.findViewById(R.id.connected_to);
        mVersion = mInverterInfo.findViewById(R.id.tvVersion);
        mModel = mInverterInfo.findViewById(R.id.model);
        mSerialNumber = mInverterInfo.findViewById(R.id.serialNumber);
        mMacId = mInverterInfo.findViewById(R.id.mac_id);
        mFirmwareVersion = mInverterInfo.findViewById(R.id.inverter_firmware);
        mWiFiMacIdRow = mInverterInfo.findViewById(R.id.wifiMacId);
        mWiFiMacId = mInverterInfo.findViewById(R.id.wifi_mac_id);
        mPumpIcon = rootView.findViewById(R.id.pumpIcon);
        mSSID = mInverterInfo.findViewById(R.id.ssid_name);

    }

    /**
     * Uses the product_image argument as the image source unless it is missing or the literal text
     * "null"; otherwise it loads the bundled drawable. Called from handleSubscriberResponse on
     * each update.
     */
    private void loadImage() {

        if (getArguments() != null && getArguments().getString("product_image") != null
                && !getArguments().getString("product_image").equals("null")) {
            Glide.with(this)
                    .load(getArguments().getString("product_image"))
                    .into(mPumpIcon);
        } else {
            Glide.with(this)
                    .load(R.drawable.ic_aquasmart)
                    .into(mPumpIcon);
        }
    }

    /**
     * No long-click listener is registered, so each of these views is handled only by onClick.
     */
    private void initClicks() {

        ivFillTankDisable.setOnClickListener(this);
        ivFillTankEnable.setOnClickListener(this);
        tvAutomodeEnabled.setOnClickListener(this);
        tvAutomodeDisabled.setOnClickListener(this);
        tvUserManual.setOnClickListener(this);
        ivInfo.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // mis-clicking prevention, using threshold of 1000 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (view.getId()) {
            case R.id.info:
                // Refreshes the info fields before every show so the dialog reflects the latest
                // response.
                setData();
                if (mInfoDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setView(mInverterInfo);
                    // The got-it listener reads mInfoDialog only when tapped, and by then
                    // mInfoDialog has been assigned on the next line.
                    mInverterInfo.findViewById(R.id.gotIt)
                            .setOnClickListener(view1 -> mInfoDialog.dismiss());
                    mInfoDialog = builder.create();
                }
                if (!mInfoDialog.isShowing())
                    mInfoDialog.show();
                break;
            case R.id.ivFillTankDisable:
                currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
                vibrateTheDevice();
                // The checks run in priority order. vG271 equal to "1" blocks the command with the
                // garden message. Next, a vG273 flag of '1' whose date is today blocks it with the
                // holiday message. Then a VG175 value of exactly "100" shows the full-tank
                // message. Only when none of these apply is confirmation asked.
                if (subscriberResponse.getVG029().getvG271().equals("1")) {
                    mAlertHelper.showAlert(null,
                            getActivity().getString(R.string.garden_fill_tank),
                            getActivity().getString(R.string.ok),
                            false);
                } else {
                    if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
                        // sConvertedDate holds the date last parsed in handleFillTank, so this
                        // comparison uses the most recently processed response.
                        if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_DATE)) {
                            mAlertHelper.showAlert(null,
                                    getActivity().getString(R.string.holiday_fill_tank),
                                    getActivity().getString(R.string.ok),
                                    false);
                        } else {

                            if (!subscriberResponse.getVG029().getVG175().equals("100")) {

                                mAlertHelper.showAlert(null,
                                        getActivity().getString(R.string.pump_on),
                                        getActivity().getString(R.string.ok),
                                        getActivity().getString(R.string.cancel_btn_label),
                                        (dialog, which) -> {
                                            if (!PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                                            }
                                            // Tints the motor and switches the icons through
                                            // handleFillTank before sending. On the non-WiFi path,
                                            // executeCommand then sets the same icons again.
                                            ivMotor.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.color_motor), PorterDuff.Mode.SRC_IN);
                                            handleFillTank('1');
                                            executeCommand("VG194:1");
                                        },
                                        (dialog, which) -> dialog.dismiss(),
                                        false);
                            } else {

                                mAlertHelper.showAlert(null,
                                        getActivity().getString(R.string.full_tank),
                                        getActivity().getString(R.string.ok),
                                        false);

                            }

                        }
                    } else {
                        // Without the vG273 flag, the holiday check is skipped and only the
                        // full-tank value decides.
                        if (subscriberResponse.getVG029().getVG175().equals("100")) {
                            mAlertHelper.showAlert(null,
                                    getActivity().getString(R.string.full_tank),
                                    getActivity().getString(R.string.ok),
                                    false);
                        } else {
                            mAlertHelper.showAlert(null,
                                    getActivity().getString(R.string.pump_on),
                                    getActivity().getString(R.string.ok),
                                    getActivity().getString(R.string.cancel_btn_label),
                                    (dialog, which) -> {
                                        if (!PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                                            showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                                        }
                                        ivMotor.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.color_motor), PorterDuff.Mode.SRC_IN);
                                        handleFillTank('1');
                                        executeCommand("VG194:1");
                                    },
                                    (dialog, which) -> dialog.dismiss(),
                                    false);
                        }
                    }
                }
                break;
            case R.id.ivFillTankEnable:
                // Turning off runs no mode or level checks; only confirmation is asked.
                vibrateTheDevice();
                mAlertHelper.showAlert(
                        null,
                        getActivity().getString(R.string.pump_off),
                        getActivity().getString(R.string.ok),
                        getActivity().getString(R.string.cancel_btn_label),
                        (dialog, which) -> {
                            if (!PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                                showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                            }
                            handleFillTank('0');
                            executeCommand("VG194:0");
                        },
                        (dialog, which) -> dialog.dismiss(),
                        false);
                break;
            case R.id.tvAutoModeDisabled:
            case R.id.tvAutoModeEnabled:
                // Moves the parent's pager to page index 1.
                pumpHomeFragment.bindingPager.setCurrentItem(1);
                break;
            case R.id.tvUserManual:
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.setData(Uri.parse("http://docs.example/assets/user-manual.pdf"));

                // resolveActivity returns null when no installed app handles the view intent.
                // Checking it first avoids the ActivityNotFoundException that startActivity would
                // throw.
                if (pdfIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(pdfIntent);
                } else {
                    Toast.makeText(getActivity(), "No application found to open this PDF.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Runs the same off flow as a tap on ivFillTankEnable, but with yes/no button labels.
     */
    private void turnOffFillTank() {
        mAlertHelper.showAlert(
                null,
                getActivity().getString(R.string.pump_off),
                getActivity().getString(R.string.yes),
                getActivity().getString(R.string.no),
                (dialog, which) -> {
                    if (!PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                        showLoadingProgress(getActivity().getString(R.string.info_wait), false);
                    }
                    handleFillTank('0');
                    executeCommand("VG194:0");
                },
                (dialog, which) -> dialog.dismiss(),
                false);
    }

    /**
     * Runs only while attached and visible; otherwise the update is dropped and the screen keeps
     * its old state until the next call.
     */
    public void handleSubscriberResponse() {
        if (isAdded() && isVisible()) {
            loadImage();
            // The image load and the progress hide happen even when subscriberResponse is null.
            hideDataLoadingProgress();
            if (subscriberResponse != null) {
                // While the parent's currentTime is null, every response is applied. Once
                // executeCommand stamps it in WiFi mode, a response is applied only if its VG008
                // time is after the stamp, so status sent before the command cannot undo its icon
                // change.
                if (pumpHomeFragment.currentTime == null) {
                    // VG175 is parsed as an int, and a non-numeric value throws
                    // NumberFormatException.
                    handleTankWaterLevel(Integer.parseInt(subscriberResponse.getVG029().getVG175()));
                    handleMotorStatus();
                    // handleFillTank treats a '1' here as on and any other character as off.
                    handleFillTank(subscriberResponse.getVG029().getVG194().charAt(0));
                } else {
                    if (DateConversion.getConvertedDate(subscriberResponse.getVG029().getVG008()).after(pumpHomeFragment.currentTime)) {
                        handleTankWaterLevel(Integer.parseInt(subscriberResponse.getVG029().getVG175()));
                        handleMotorStatus();
                        handleFillTank(subscriberResponse.getVG029().getVG194().charAt(0));
                    }
                }
            }
        }

    }

    /**
     * Shows only the disabled icon and leaves clickability as it is, so a tap still reaches
     * onClick, which shows the garden message.
     */
    public void handleGardeningMode() {
        ivFillTankDisable.setVisibility(View.VISIBLE);
        ivFillTankEnable.setVisibility(View.INVISIBLE);
    }

    /**
     * Unlike handleGardeningMode, this also makes the disabled icon enabled and clickable again.
     */
    private void disableFillTank() {
        ivFillTankDisable.setVisibility(View.VISIBLE);
        ivFillTankEnable.setVisibility(View.INVISIBLE);
        ivFillTankDisable.setEnabled(true);
        ivFillTankDisable.setClickable(true);
    }

    /**
     * Garden mode wins over everything else. Next, a vG273 flag of '1' with a date equal to today
     * forces the disabled icon. Otherwise the tank character picks the icon.
     */
    public void handleFillTank(char tank) {

        if (subscriberResponse.getVG029().getvG271().equals("1")) {
            handleGardeningMode();
        } else {
            if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
                // Re-parses the vG273 date on every call so the comparison below uses the latest
                // value.
                saveStartTimeAndEndTime(subscriberResponse.getVG029().getvG273());
                currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
                if (DateConversion.isEqualDate(sConvertedDate, currentDate, DateConversion.FORMAT_DATE)) {
                    // On that date the disabled icon is shown only through visibility; its enabled
                    // and clickable state are left unchanged.
                    ivFillTankDisable.setVisibility(View.VISIBLE);
                    ivFillTankEnable.setVisibility(View.INVISIBLE);
                } else {
                    if (tank == '1') {
                        ivFillTankDisable.setVisibility(View.INVISIBLE);
                        ivFillTankEnable.setVisibility(View.VISIBLE);
                    } else {
                        disableFillTank();
                    }
                }
            } else {
                if (tank == '1') {
                    ivFillTankDisable.setVisibility(View.INVISIBLE);
                    ivFillTankEnable.setVisibility(View.VISIBLE);
                } else {
                    disableFillTank();
                }
            }
        }
    }

    /**
     * Takes characters 1 to 14 of the value, skipping the flag at index 0. It joins them as groups
     * of four, two and two with slashes, then a space, then three pairs with colons, and converts
     * the result from FORMAT_DATE_24 to FORMAT_DATE. A value shorter than 15 characters throws
     * StringIndexOutOfBoundsException.
     */
    private void saveStartTimeAndEndTime(String string) {

        sConvertedDate = DateConversion.getConvertedTime(
                string.substring(1, 5).concat("/")
                        .concat(string.substring(5, 7) + "/")
                        .concat(string.substring(7, 9) + " ")
                        .concat(string.substring(9, 11) + ":")
                        .concat(string.substring(11, 13) + ":")
                        .concat(string.substring(13, 15)),
                DateConversion.FORMAT_DATE_24,
                DateConversion.FORMAT_DATE);
    }

    /**
     * Maps a percentage to a guide fraction and a label. For example, 60 gives (100-60)/100 = 0.4
     * and "60%". A level of 0, 1 to 24, or a negative value gives 0.9 and the less-than-25 text. A
     * level of 100 or more keeps the default 0.1.
     */
    private void handleTankWaterLevel(int waterLevel) {
        float levelInPercentage = 0.1f;
        if (waterLevel > 100) {
            waterLevel = 100;
        }
        if (waterLevel >= 25 && waterLevel != 100) {
            levelInPercentage = (100 - waterLevel) / 100f;
            // The "below" text replaces the figure only at exactly 75 or 50 when VG094 starts with
            // '0', the motor-off character in handleMotorStatus. These two cases skip the 0.2
            // floor, but their fractions of 0.25 and 0.5 are above it anyway.
            if (waterLevel == 75 && subscriberResponse.getVG029().getVG094().charAt(0) == '0') {
                tvWaterLevel.setText(getActivity().getString(R.string.below) + " 75%");
            } else if (waterLevel == 50 && subscriberResponse.getVG029().getVG094().charAt(0) == '0') {
                tvWaterLevel.setText(getActivity().getString(R.string.below) + " 50%");
            } else {
                // Keeps the fraction at or above 0.2; for example, 95 gives 0.05, which is raised
                // to 0.2.
                levelInPercentage = Math.max(levelInPercentage, 0.2f);
                tvWaterLevel.setText(waterLevel + "%");
            }
        } else if (waterLevel == 0) {
            levelInPercentage = 0.9f;
            tvWaterLevel.setText(getActivity().getString(R.string.lessthan25));
        } else if (waterLevel >= 100) {
            tvWaterLevel.setText(waterLevel + "%");
        } else {
            tvWaterLevel.setText(getActivity().getString(R.string.lessthan25));
            levelInPercentage = 0.9f;
        }

        // Animate when the level has changed or has not been animated yet
        if (previousWaterLevel != levelInPercentage) {
            alreadyAnimated = false;
            waterLevelAnimation(levelInPercentage);
        } else if (!alreadyAnimated) {
            waterLevelAnimation(levelInPercentage);
        }
    }

    /**
     * Animates guidePercent from previousWaterLevel to the target over 3000 ms, eased at both
     * ends. The first frame already stores the target in previousWaterLevel, so a call made
     * mid-animation starts from the target value rather than from the guide's current position.
     */
    private void waterLevelAnimation(float levelInPercentage) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(previousWaterLevel, levelInPercentage);
        valueAnimator.setDuration(3000);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> {

            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
            params.guidePercent = (float) animation.getAnimatedValue();
            // Reassigning the params is what makes the layout apply the new guide position on each
            // frame.
            guideline.setLayoutParams(params);

            alreadyAnimated = true;
            previousWaterLevel = levelInPercentage;

        });
        valueAnimator.start();
    }

    private void handleMotorStatus() {
        // A VG094 whose length is not exactly 2 leaves the motor and auto-mode views unchanged.
        if (subscriberResponse.getVG029().getVG094().length() == 2) {
            char motorStatus = subscriberResponse.getVG029().getVG094().charAt(0);
            // 0--off
            // 1--on
            char autoMode = subscriberResponse.getVG029().getVG094().charAt(1);
            // 0--off
            // 1--on
            if (motorStatus == '1') {
                ivMotor.setVisibility(View.VISIBLE);
                ivMotor.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_motor), PorterDuff.Mode.SRC_IN);
            } else {
                ivMotor.setVisibility(View.INVISIBLE);
            }

            // The holiday flag or garden mode forces the auto-mode-disabled label, whatever the
            // auto-mode character says.
            if (subscriberResponse.getVG029().getvG273().charAt(0) == '1' || subscriberResponse.getVG029().getvG271().equals("1")) {
                tvAutomodeDisabled.setVisibility(View.VISIBLE);
                tvAutomodeEnabled.setVisibility(View.INVISIBLE);
            } else {
                if (autoMode == '1') {
                    tvAutomodeDisabled.setVisibility(View.INVISIBLE);
                    tvAutomodeEnabled.setVisibility(View.VISIBLE);
                } else {
                    tvAutomodeDisabled.setVisibility(View.VISIBLE);
                    tvAutomodeEnabled.setVisibility(View.INVISIBLE);
                }
            }


        }
    }

    /**
     * Only the two literal commands are handled, and any other string does nothing. The WiFi path
     * stamps the parent's currentTime and publishes over MQTT. The other path sends the command
     * text's bytes with id 1621 or 1622 and sets the icons directly.
     */
    private void executeCommand(String command) {
        switch (command) {
            case "VG194:1":
                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                    pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                    pumpHomeFragment.sendCommandThroughMQTT("VG194:1", 0);
                } else {
                    // WRITE_FLAG is static, so the value is shared by every PumpHomeFragment
                    // instance, and it is set before the send.
                    PumpHomeFragment.WRITE_FLAG = true;
                    pumpHomeFragment.sendSetCommandToDevice(1621,
                            "VG194:1".getBytes());
                    ivFillTankDisable.setVisibility(View.INVISIBLE);
                    ivFillTankEnable.setVisibility(View.VISIBLE);
                }
                break;
            case "VG194:0":
                if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                    pumpHomeFragment.currentTime = Calendar.getInstance().getTime();
                    pumpHomeFragment.sendCommandThroughMQTT("VG194:0", 0);
                } else {
                    PumpHomeFragment.WRITE_FLAG = true;
                    pumpHomeFragment.sendSetCommandToDevice(1622,
                            "VG194:0".getBytes());
                    ivFillTankDisable.setVisibility(View.VISIBLE);
                    ivFillTankEnable.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {

        // Both dialogs are dismissed before super.onDestroy so neither stays on screen after the
        // fragment goes. The null checks cover the case where onCreateView skipped initialisation.
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
        if (mInfoDialog != null && mInfoDialog.isShowing()) {
            mInfoDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * Fills the detached info layout. Empty response fields leave the text from the previous call
     * in place.
     */
    public void setData() {
        if (isAdded() && isVisible()) {
            mConnectedTo.setText(pumpHomeFragment.name);
            mModel.setText(pumpHomeFragment.modelName);
            mSerialNumber.setText(pumpHomeFragment.sn);
            if (!subscriberResponse.getVG029().getVG132().equals("")) {
                // A 12-character VG132 is read as hex, 2 is added, and the result is turned back
                // into lowercase hex without leading zeros before getConverted. For example,
                // "000000000010" gives 16+2=18, then "12". Non-hex characters throw
                // NumberFormatException.
                if (subscriberResponse.getVG029().getVG132().length() == 12) {
                    long l = Long.parseLong(subscriberResponse.getVG029().getVG132(), 16) + 2;
                    mMacId.setText(getConverted(Long.toHexString(l)));
                }
            }
            if (!subscriberResponse.getVG029().getVG136().equals("")) {
                mSSID.setText(subscriberResponse.getVG029().getVG136());

            }
            if (!subscriberResponse.getVG029().getVG012().equals("")) {
                mFirmwareVersion.setText(subscriberResponse.getVG029().getVG012());
            }
            if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                mWiFiMacIdRow.setVisibility(View.VISIBLE);
                // This row shows the raw VG132 value, without the +2 offset applied to mMacId.
                mWiFiMacId.setText(subscriberResponse.getVG029().getVG132());
            } else {
                mWiFiMacIdRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps '1' to '4' to "25", "50", "75" and "100", and any other character to "0".
     */
    private String getMinLevel(char tankLevel) {
        String minLevel;
        switch (tankLevel) {
            case '1':
                minLevel = "25";
                break;
            case '2':
                minLevel = "50";
                break;
            case '3':
                minLevel = "75";
                break;
            case '4':
                minLevel = "100";
                break;
            default:
                minLevel = "0";
        }
        return minLevel;
    }
}
