/*
 * Shows a stabilizer's live state and sends its control commands: voltage gauges, a twelve-bar
 * energy indicator, power, temperature, AC mode, fan speed, brightness and an info dialog.
 * Refreshes enter through handleSubscriberResponse, which reads the inherited subscriberResponse's
 * VG029 block, chiefly the vG007 digits (2 standby, 3–4 temperature, 5 power, 6 AC mode, 7 fan
 * speed) and the vG991 list. Clicks pass through onClick, rebuild vG007 with one changed field,
 * update the screen at once and go to the host by callPublish in WiFi mode or
 * sendSetCommandToDevice otherwise. The host must come from newInstance, and mLastClickTime holds
 * refreshes back for three seconds after a click.
 */
package com.lorriro.ui.stabilizer.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.github.anastr.speedviewlib.SpeedView;
import com.github.anastr.speedviewlib.components.Section;
import com.lorriro.R;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.stabilizer.constants.StabilizerConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * One onClick handler serves all seven clickable views registered in initClicks, so a new
 * clickable view needs both a registration there and a case in the switch.
 */
public class StabilizerStatusFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The twelve bars of the energy indicator, in display order; each forOne..forTwelve method
     * shows the first N of them and hides the rest, and hideAllViews hides all twelve.
     */
    private View viewB1, viewB2, viewB3, viewB4, viewB5, viewB6, viewB7, viewB8, viewB9, view10, view11, view12;
    private ImageView ivStabilizer, ivInfo, ivStOn, ivSunSmall, ivFanMode, ivAc;
    private TextView mConnectedTo, mModel, mSerialNumber, mMacId, mFirmwareVersion, mWiFiFirmwareVersion, mWiFiMacId, mSSID;
    private TableRow mWiFiMacIdRow;

    private LinearLayout mInverterInfo;
    /**
     * Built lazily on the first info click and then reused, so the dialog always wraps the same
     * mInverterInfo view.
     */
    private AlertDialog mInfoDialog;
    private TextView tvPlus, tvMinus, tvUserManual, tvTemp, tvEnergy, tvAc, tvFan;
    /**
     * Time from elapsedRealtime of the last accepted click; onClick drops clicks within 1000 ms of
     * it, and handleSubscriberResponse skips its refresh for 3000 ms after it, so the screen state
     * a click sets is not overwritten by a response arriving in that window.
     */
    private long mLastClickTime = 0;
    /**
     * temp is the set-point shared by the refresh path and the plus/minus handlers; the selected*
     * fields hold the value a click is about to send, and acMode is reassigned from different
     * vG007 positions by different methods.
     */
    private int tempValue = 0, tempFinal = 0, fanSpeed = 0, selectedFanSpeed = 0, acMode = 0, selectedAcMode = 0, temp = 0, selectedTemp = 0;
    private final boolean delay = false;
    /**
     * Digit at position 5 of vG007, stored by handlePower; every forN method shows bars only when
     * it is exactly 1 and otherwise hides them all.
     */
    private int acPowerValue = 0;
    private AppCompatSeekBar seekBar;
    /**
     * Digit at position 2 of vG007; a value of 1 forces the power-off look, hides the energy bars
     * and disables plus/minus.
     */
    private int standbyValue = 0;
    /**
     * Starts as the literal "OFF" and is later set by switchOn to the caps_on or caps_off string;
     * powerOnOff decides what to send by comparing it with caps_off.
     */
    private String onOffStatus = "OFF";
    /**
     * Raw entries of the vG991 list after the "cust:" prefix; reqItems is a mutable copy with the
     * first "OFF" removed and sorted as strings, which puts two-digit values in numeric order.
     */
    private List<String> items;
    private ArrayList reqItems;
    /**
     * Position of the current temperature inside reqItems; handleTemp sets it from the response
     * and increaseCustTemp moves it by one per click.
     */
    private int selectedIndex = 0;
    /**
     * Becomes true once a response with a non-empty vG160 has set the seek bar, so later responses
     * leave the bar where it is.
     */
    private boolean seekbarStatus = false;
    private Guideline glLeft, glRight;
    private ConstraintLayout clGauge;
    private ConstraintLayout clOutput;
    private ConstraintLayout clInput;
    private ConstraintLayout clEnergy;
    /**
     * Assigned only in newInstance; every method that reads modelCode, hideFanAc, enableOperation
     * or sends a command depends on it.
     */
    private StabilizerHomeFragment stabilizerHomeFragment;
    /**
     * Lets setOutputVisibility run once, on the first refresh that reaches this fragment while
     * added and visible.
     */
    private boolean isFirstResponse = true;
    private SpeedView speedViewInput, speedViewOutput;
    /**
     * Scratch values for handleDial: the clamped voltages and the span each gauge section covers,
     * 20 for the five input sections and 33.33 for the three output ones.
     */
    private float ipDial, opDial, sectorAngle, opSectorAngle;
    /**
     * Holiday date from vG273 and today's date, both written by handleHolidayMode during a refresh
     * and compared by activeHolidayMode on each click.
     */
    private String sConvertedDate;
    private String currentDate;

    public StabilizerStatusFragment() {
        // Required empty public constructor
    }

    /**
     * Casts the given fragment, so anything other than a StabilizerHomeFragment throws
     * ClassCastException here; the product bundle becomes the arguments that loadImage reads.
     */
    public static StabilizerStatusFragment newInstance(Fragment stabilizerHomeFragment, Bundle mProductInfo) {
        StabilizerStatusFragment fragment = new StabilizerStatusFragment();
        fragment.stabilizerHomeFragment = (StabilizerHomeFragment) stabilizerHomeFragment;
        fragment.setArguments(mProductInfo);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_stabilizer_status, container, false);

        // All setup runs only while attached, since the init steps call getActivity, getContext
        // and getString; a detached call returns the bare inflated view.
        if (isAdded()) {
            initTextToSpeech();
            initSharedPreference();
            initHelpers();
            initActions();
            initComponents(view);
        }
        return view;
    }

    /**
     * initViews must come first because handleGauge and initClicks use the views it looks up;
     * initInfo only needs a context.
     */
    private void initComponents(View view) {
        initViews(view);
        handleGauge();
        initInfo();
        initClicks();
    }

    /**
     * Reveals the gauge block that initViews left invisible; for modelCode "1011" the output gauge
     * is removed and the two guidelines move to 0.5 and 1.
     */
    private void setOutputVisibility() {
        clGauge.setVisibility(View.VISIBLE);
        if (stabilizerHomeFragment.modelCode.equals("1011")) {
            clOutput.setVisibility(View.GONE);
            glLeft.setGuidelinePercent(0.5f);
            glRight.setGuidelinePercent(1f);
        }
        // The container widths are known only after layout, so the resize runs in a posted task;
        // each gauge is then made as wide as its container.
        speedViewInput.post(() -> {
            ViewGroup.LayoutParams params = speedViewInput.getLayoutParams();
            params.width = clInput.getWidth();
            speedViewInput.setLayoutParams(params);
            ViewGroup.LayoutParams params1 = speedViewOutput.getLayoutParams();
            params1.width = clOutput.getWidth();
            speedViewOutput.setLayoutParams(params1);
        });
    }

    private void initClicks() {
        tvUserManual.setOnClickListener(this);
        ivInfo.setOnClickListener(this);
        ivStOn.setOnClickListener(this);
        ivFanMode.setOnClickListener(this);
        ivAc.setOnClickListener(this);
        tvPlus.setOnClickListener(this);
        tvMinus.setOnClickListener(this);
    }

    /**
     * The info layout is inflated with no parent because it becomes the content of mInfoDialog;
     * its text views stay empty until setData fills them.
     */
    private void initInfo() {
        mInverterInfo = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_stabilizer_info, null);
        mConnectedTo = mInverterInfo.findViewById(R.id.connected_to);
        TextView tvVersion = mInverterInfo.findViewById(R.id.tvVersion);
        tvVersion.setText(getString(R.string.stabilizer_ver));
        mModel = mInverterInfo.findViewById(R.id.model);
        mSerialNumber = mInverterInfo.findViewById(R.id.serialNumber);
        mMacId = mInverterInfo.findViewById(R.id.mac_id);
        mFirmwareVersion = mInverterInfo.findViewById(R.id.inverter_firmware);
        mWiFiFirmwareVersion = mInverterInfo.findViewById(R.id.wifi_firmware);
        mWiFiMacIdRow = mInverterInfo.findViewById(R.id.wifiMacId);
        mWiFiMacId = mInverterInfo.findViewById(R.id.wifi_mac_id);
        mSSID = mInverterInfo.findViewById(R.id.ssid_name);
    }

    /**
     * Looks up every status view; the gauges stay invisible until the first refresh and the seek
     * bar is limited to the brightness steps 0 to 5.
     */
    private void initViews(View view) {
        ivStabilizer = view.findViewById(R.id.ivSt);
        ivInfo = view.findViewById(R.id.info);
        speedViewInput = view.findViewById(R.id.speedView);
        speedViewOutput = view.findViewById(R.id.speedViewOutput);
        ivStOn = view.findViewById(R.id.ivStOn);
        tvPlus = view.findViewById(R.id.tvPlus);
        tvMinus = view.findViewById(R.id.tvMinus);
        tvUserManual = view.findViewById(R.id.tvUserManual);
        tvTemp = view.findViewById(R.id.tvTemp);
        ivFanMode = view.findViewById(R.id.ivFanMode);
        ivAc = view.findViewById(R.id.ivAc);
        ivSunSmall = view.findViewById(R.id.ivSunSmall);
        seekBar = view.findViewById(R.id.seekBar);
        tvEnergy = view.findViewById(R.id.tvEnergy);
        viewB1 = view.findViewById(R.id.viewB1);
        viewB2 = view.findViewById(R.id.viewB2);
        viewB3 = view.findViewById(R.id.viewB3);
        viewB4 = view.findViewById(R.id.viewB4);
        viewB5 = view.findViewById(R.id.viewB5);
        viewB6 = view.findViewById(R.id.viewB6);
        viewB7 = view.findViewById(R.id.viewB7);
        viewB8 = view.findViewById(R.id.viewB8);
        viewB9 = view.findViewById(R.id.viewB9);
        view10 = view.findViewById(R.id.view10);
        view11 = view.findViewById(R.id.view11);
        view12 = view.findViewById(R.id.view12);
        tvAc = view.findViewById(R.id.tvAcMode);
        tvFan = view.findViewById(R.id.tvFanMode);
        clInput = view.findViewById(R.id.clInput);
        clEnergy = view.findViewById(R.id.clEnergy);
        clOutput = view.findViewById(R.id.clOutput);
        clGauge = view.findViewById(R.id.clGauge);
        glRight = view.findViewById(R.id.glRight);
        glLeft = view.findViewById(R.id.glLeft);
        clGauge.setVisibility(View.INVISIBLE);
        seekBar.setMax(5);
        // The listener sends nothing until a response with VG029 exists.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (subscriberResponse == null || subscriberResponse.getVG029() == null)
                        return;
                    // Clamps the reported progress into 0..5 before it goes into the command; with
                    // progress 3 the payload is "VG160:3".
                    int progress;
                    if (seekBar.getProgress() <= 0)
                        progress = 0;
                    else
                        progress = Math.min(seekBar.getProgress(), 5);

                    // In WiFi mode the host gets a timestamp in currentTime and the payload
                    // through callPublish; otherwise currentTime is cleared and the bytes go out
                    // through sendSetCommandToDevice with VG161.
                    if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                        stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
                        stabilizerHomeFragment.callPublish("VG160" + ":" + progress, 0, 1);
                    } else {
                        stabilizerHomeFragment.currentTime = null;
                        stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG161, ("VG160" + ":" + progress).trim().getBytes());
                    }
                    disableView(seekBar, 600);
                }
            });
    }

    /**
     * Chooses the product picture for the header image on each refresh.
     */
    private void loadImage() {
        // TextUtils.isEmpty is true for a null or empty "product_image", so a bundle without the
        // key also falls back to the built-in drawable; requireArguments throws if no bundle was
        // set.
        if (TextUtils.isEmpty(requireArguments().getString("product_image"))) {
            Glide.with(this).load(R.drawable.stabilizer_2).fitCenter().into(ivStabilizer);
        } else {
            // A remote image shows the built-in drawable while loading and keeps it if the load
            // fails.
            Glide.with(this).load(getArguments().getString("product_image")).placeholder(R.drawable.stabilizer_2).error(R.drawable.stabilizer_2).fitCenter().into(ivStabilizer);
        }
    }

    /**
     * Gives the input gauge five equal colour bands, red, yellow, green, yellow, red, and the
     * output gauge three, yellow, green, yellow; handleDial places its needle values on these
     * bands.
     */
    private void handleGauge() {
        //For INPUT
        speedViewInput.setMarksNumber(4);
        // The default sections are cleared first, so the gauge shows only the bands added below
        // and a repeated call does not stack them.
        speedViewInput.getSections().clear();
        Section sectionRedFirstInput = new Section(0f, 0.2f,
                ContextCompat.getColor(getActivity(), R.color.color_gauge_red), speedViewInput.dpTOpx(3));
        Section sectionYellowFirstInput = new Section(0.2f, 0.4f, ContextCompat.getColor(getActivity(), R.color.color_gauge_yellow), speedViewInput.dpTOpx(3));
        Section sectionGreenInput = new Section(0.4f, 0.6f, ContextCompat.getColor(getActivity(), R.color.color_green_energy), speedViewInput.dpTOpx(3));
        Section sectionYellowSecondInput = new Section(0.6f, 0.8f, ContextCompat.getColor(getActivity(), R.color.color_gauge_yellow), speedViewInput.dpTOpx(3));
        Section sectionRedSecondInput = new Section(0.8f, 1f, ContextCompat.getColor(getActivity(), R.color.color_gauge_red), speedViewInput.dpTOpx(3));
        speedViewInput.addSections(sectionRedFirstInput, sectionYellowFirstInput, sectionGreenInput,
                sectionYellowSecondInput, sectionRedSecondInput);

        //For OUTPUT
        if (!stabilizerHomeFragment.modelCode.equals("1011")) {
            // The output gauge is set up only for models other than "1011", the same model for
            // which setOutputVisibility removes it.
            speedViewOutput.setMarksNumber(4);
            speedViewOutput.getSections().clear();
            Section sectionYellowFirstOutput = new Section(0.0f, 0.33f,
                    ContextCompat.getColor(getActivity(), R.color.color_gauge_yellow), speedViewInput.dpTOpx(3));
            Section sectionGreenOutput = new Section(0.33f, 0.67f, ContextCompat.getColor(getActivity(), R.color.color_green_energy), speedViewInput.dpTOpx(3));
            Section sectionYellowSecondOutput = new Section(0.67f, 1f, ContextCompat.getColor(getActivity(), R.color.color_gauge_yellow), speedViewInput.dpTOpx(3));
            speedViewOutput.addSections(sectionYellowFirstOutput, sectionGreenOutput, sectionYellowSecondOutput);
        }
    }

    /**
     * Refreshes the whole status screen from subscriberResponse; nothing happens unless the
     * fragment is both added and visible, so responses that arrive while it is hidden are not
     * applied.
     */
    public void handleSubscriberResponse() {
        if (isAdded() && isVisible()) {
            if (isFirstResponse) {
                isFirstResponse = false;
                setOutputVisibility();
            }
            loadImage();
            // The loading indicator is cleared before the click hold-off check, so a refresh
            // skipped within three seconds of a click still ends the wait display.
            hideDataLoadingProgress();
            if (SystemClock.elapsedRealtime() - mLastClickTime < 3000) {
                return;
            }
            // A non-empty vG991 that lacks "cust:" or that contains "OFF" takes the normal power
            // path, so "cust:20,OFF" goes to handlePower while "cust:20,22" disables the power
            // button and hides every control.
            if (!subscriberResponse.getVG029().getvG991().isEmpty() && !subscriberResponse.getVG029().getvG991().equals("") && subscriberResponse.getVG029().getvG991() != null) {
                if (!subscriberResponse.getVG029().getvG991().contains("cust:") || subscriberResponse.getVG029().getvG991().contains("OFF")) {
                    handlePower();
                } else {
                    ivStOn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_inverter_power_off));
                    ivStOn.setEnabled(false);
                    ivFanMode.setVisibility(View.INVISIBLE);
                    ivAc.setVisibility(View.INVISIBLE);
                    tvAc.setVisibility(View.INVISIBLE);
                    tvFan.setVisibility(View.INVISIBLE);
                    handlePlusMinus(false);
                    hideAllViews();
                }
            } else {
                // An empty vG991 gets the same disabled, all-hidden look as a custom list without
                // "OFF".
                ivStOn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_inverter_power_off));
                ivStOn.setEnabled(false);
                ivFanMode.setVisibility(View.INVISIBLE);
                ivAc.setVisibility(View.INVISIBLE);
                tvAc.setVisibility(View.INVISIBLE);
                tvFan.setVisibility(View.INVISIBLE);
                handlePlusMinus(false);
                hideAllViews();
            }
            // These three run on every refresh past the hold-off, whichever power branch was taken
            // above.
            handleCommonActions();
            handleHolidayMode();
            handleDial();
        }
    }

    /**
     * Shows the energy bars only when not in standby, vG991 is non-empty and acPowerValue is not
     * 0; after that it refreshes temperature, fan, AC mode and brightness.
     */
    private void handleCommonActions() {
        if (standbyValue == 1) {
            tvEnergy.setVisibility(View.INVISIBLE);
        } else if (!subscriberResponse.getVG029().getvG991().isEmpty() && !subscriberResponse.getVG029().getvG991().equals("") && subscriberResponse.getVG029().getvG991() != null) {
            if (acPowerValue == 0)
                tvEnergy.setVisibility(View.INVISIBLE);
            else {
                tvEnergy.setVisibility(View.VISIBLE);
                // handleEnergy runs before handleTemp in this sequence, so the bars are drawn from
                // the temp value stored by the earlier call, not the one this response carries.
                handleEnergy();
            }
        } else
            tvEnergy.setVisibility(View.INVISIBLE);
        // handleTemp sets the final fan and AC visibility and most plus/minus states for the
        // refresh, overriding what handlePower chose a moment earlier.
        handleTemp();
        handleFan();
        handleAC();
        handleBrightness();
    }


    /**
     * Only the two limits are handled: 18 shows all twelve bars and 30 shows the first bar alone;
     * any other value leaves the bars unchanged.
     */
    private void handleVisibility(int tempValue) {
        if (tempValue == 18)
            forEighteen();
        else if (tempValue == 30)
            showFirstViewOnly();
    }

    /**
     * Shows all twelve bars, the same pattern as forTwelve, when acPowerValue is 1.
     */
    private void forEighteen() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.VISIBLE);
            viewB5.setVisibility(View.VISIBLE);
            viewB6.setVisibility(View.VISIBLE);
            viewB7.setVisibility(View.VISIBLE);
            viewB8.setVisibility(View.VISIBLE);
            viewB9.setVisibility(View.VISIBLE);
            view10.setVisibility(View.VISIBLE);
            view11.setVisibility(View.VISIBLE);
            view12.setVisibility(View.VISIBLE);
        } else {
            hideAllViews();
        }
    }


    /**
     * Shows only the first bar, the same pattern as forOne, when acPowerValue is 1.
     */
    private void showFirstViewOnly() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.INVISIBLE);
            viewB3.setVisibility(View.INVISIBLE);
            viewB4.setVisibility(View.INVISIBLE);
            viewB5.setVisibility(View.INVISIBLE);
            viewB6.setVisibility(View.INVISIBLE);
            viewB7.setVisibility(View.INVISIBLE);
            viewB8.setVisibility(View.INVISIBLE);
            viewB9.setVisibility(View.INVISIBLE);
            view10.setVisibility(View.INVISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the bars' space, so the indicator layout does not shift
     * when it empties.
     */
    private void hideAllViews() {
        viewB1.setVisibility(View.INVISIBLE);
        viewB2.setVisibility(View.INVISIBLE);
        viewB3.setVisibility(View.INVISIBLE);
        viewB4.setVisibility(View.INVISIBLE);
        viewB5.setVisibility(View.INVISIBLE);
        viewB6.setVisibility(View.INVISIBLE);
        viewB7.setVisibility(View.INVISIBLE);
        viewB8.setVisibility(View.INVISIBLE);
        viewB9.setVisibility(View.INVISIBLE);
        view10.setVisibility(View.INVISIBLE);
        view11.setVisibility(View.INVISIBLE);
        view12.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows bars 1–8 and hides 9–12 when acPowerValue is 1; any other power value hides all
     * twelve.
     */
    private void forEight() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.VISIBLE);
            viewB5.setVisibility(View.VISIBLE);
            viewB6.setVisibility(View.VISIBLE);
            viewB7.setVisibility(View.VISIBLE);
            viewB8.setVisibility(View.VISIBLE);
            viewB9.setVisibility(View.INVISIBLE);
            view10.setVisibility(View.INVISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    /**
     * Maps AC mode and temperature to a bar count: in mode 0 a set-point between 18 and 30 gives
     * 12 − (temp − 18) bars, so 24 gives 6 and 29 gives 1.
     */
    private void handleEnergy() {
        tempFinal = 0;
        tempValue = 0;
        // The mode is the digit at position 6 of vG007; a non-digit there makes parseInt throw
        // NumberFormatException, which nothing here catches.
        acMode = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 6));
        if (standbyValue != 1) {
            if (acMode == 0) {
                // Together with the next test this keeps only temperatures strictly between 18 and
                // 30; 18 or below falls to the twelve-bar case and 30 or above to the one-bar
                // case.
                if (temp != 18 && temp >= 18) {
                    if (temp != 30 && temp <= 30) {
                        // Example: temp 20 gives tempValue 2 and tempFinal 10, so forTen shows
                        // bars 1–10.
                        tempValue = temp - 18;
                        tempFinal = 12 - tempValue;
                        if (tempFinal == 1)
                            forOne();
                        else if (tempFinal == 2)
                            forTwo();
                        else if (tempFinal == 3)
                            forThree();
                        else if (tempFinal == 4)
                            forFour();
                        else if (tempFinal == 5)
                            forFive();
                        else if (tempFinal == 6)
                            forSix();
                        else if (tempFinal == 7)
                            forSeven();
                        else if (tempFinal == 8)
                            forEight();
                        else if (tempFinal == 9)
                            forNine();
                        else if (tempFinal == 10)
                            forTen();
                        else if (tempFinal == 11)
                            forEleven();
                        else if (tempFinal == 12)
                            forTwelve();
                    } else {
                        // Set-points at or above 30 show a single bar.
                        handleVisibility(30);
                    }
                } else {
                    // Set-points at or below 18 show all twelve bars.
                    handleVisibility(18);
                }
            } else if (acMode == 2 || acMode == 3) {
                // Modes 2 and 3 always show six bars and mode 1 three, whatever the temperature; a
                // mode digit above 3 leaves the bars as they were.
                forSix();
            } else if (acMode == 1) {
                forThree();
            }
        } else {
            hideAllViews();
        }

    }

    /**
     * Shows every bar when acPowerValue is 1. Each forN method below follows the same rule: the
     * first N bars visible, the rest invisible, and all hidden when the power digit is not 1.
     */
    private void forTwelve() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.VISIBLE);
            viewB5.setVisibility(View.VISIBLE);
            viewB6.setVisibility(View.VISIBLE);
            viewB7.setVisibility(View.VISIBLE);
            viewB8.setVisibility(View.VISIBLE);
            viewB9.setVisibility(View.VISIBLE);
            view10.setVisibility(View.VISIBLE);
            view11.setVisibility(View.VISIBLE);
            view12.setVisibility(View.VISIBLE);
        } else {
            hideAllViews();
        }
    }

    /**
     * Bars 1–11 visible, bar 12 hidden, when powered.
     */
    private void forEleven() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.VISIBLE);
            viewB5.setVisibility(View.VISIBLE);
            viewB6.setVisibility(View.VISIBLE);
            viewB7.setVisibility(View.VISIBLE);
            viewB8.setVisibility(View.VISIBLE);
            viewB9.setVisibility(View.VISIBLE);
            view10.setVisibility(View.VISIBLE);
            view11.setVisibility(View.VISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    private void forTen() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.VISIBLE);
            viewB5.setVisibility(View.VISIBLE);
            viewB6.setVisibility(View.VISIBLE);
            viewB7.setVisibility(View.VISIBLE);
            viewB8.setVisibility(View.VISIBLE);
            viewB9.setVisibility(View.VISIBLE);
            view10.setVisibility(View.VISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    /**
     * Bars 1–9 visible, 10–12 hidden, when powered.
     */
    private void forNine() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.VISIBLE);
            viewB5.setVisibility(View.VISIBLE);
            viewB6.setVisibility(View.VISIBLE);
            viewB7.setVisibility(View.VISIBLE);
            viewB8.setVisibility(View.VISIBLE);
            viewB9.setVisibility(View.VISIBLE);
            view10.setVisibility(View.INVISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    private void forSeven() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.VISIBLE);
            viewB5.setVisibility(View.VISIBLE);
            viewB6.setVisibility(View.VISIBLE);
            viewB7.setVisibility(View.VISIBLE);
            viewB8.setVisibility(View.INVISIBLE);
            viewB9.setVisibility(View.INVISIBLE);
            view10.setVisibility(View.INVISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    /**
     * Bars 1–6 visible, used for tempFinal 6 and for AC modes 2 and 3.
     */
    private void forSix() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.VISIBLE);
            viewB5.setVisibility(View.VISIBLE);
            viewB6.setVisibility(View.VISIBLE);
            viewB7.setVisibility(View.INVISIBLE);
            viewB8.setVisibility(View.INVISIBLE);
            viewB9.setVisibility(View.INVISIBLE);
            view10.setVisibility(View.INVISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    private void forFive() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.VISIBLE);
            viewB5.setVisibility(View.VISIBLE);
            viewB6.setVisibility(View.INVISIBLE);
            viewB7.setVisibility(View.INVISIBLE);
            viewB8.setVisibility(View.INVISIBLE);
            viewB9.setVisibility(View.INVISIBLE);
            view10.setVisibility(View.INVISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    private void forFour() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.VISIBLE);
            viewB5.setVisibility(View.INVISIBLE);
            viewB6.setVisibility(View.INVISIBLE);
            viewB7.setVisibility(View.INVISIBLE);
            viewB8.setVisibility(View.INVISIBLE);
            viewB9.setVisibility(View.INVISIBLE);
            view10.setVisibility(View.INVISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    /**
     * Bars 1–3 visible, used for tempFinal 3 and for AC mode 1.
     */
    private void forThree() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.VISIBLE);
            viewB4.setVisibility(View.INVISIBLE);
            viewB5.setVisibility(View.INVISIBLE);
            viewB6.setVisibility(View.INVISIBLE);
            viewB7.setVisibility(View.INVISIBLE);
            viewB8.setVisibility(View.INVISIBLE);
            viewB9.setVisibility(View.INVISIBLE);
            view10.setVisibility(View.INVISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    private void forTwo() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.VISIBLE);
            viewB3.setVisibility(View.INVISIBLE);
            viewB4.setVisibility(View.INVISIBLE);
            viewB5.setVisibility(View.INVISIBLE);
            viewB6.setVisibility(View.INVISIBLE);
            viewB7.setVisibility(View.INVISIBLE);
            viewB8.setVisibility(View.INVISIBLE);
            viewB9.setVisibility(View.INVISIBLE);
            view10.setVisibility(View.INVISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }
    }

    /**
     * Only the first bar visible, the smallest non-empty level, reached by set-point 29.
     */
    private void forOne() {
        if (acPowerValue == 1) {
            viewB1.setVisibility(View.VISIBLE);
            viewB2.setVisibility(View.INVISIBLE);
            viewB3.setVisibility(View.INVISIBLE);
            viewB4.setVisibility(View.INVISIBLE);
            viewB5.setVisibility(View.INVISIBLE);
            viewB6.setVisibility(View.INVISIBLE);
            viewB7.setVisibility(View.INVISIBLE);
            viewB8.setVisibility(View.INVISIBLE);
            viewB9.setVisibility(View.INVISIBLE);
            view10.setVisibility(View.INVISIBLE);
            view11.setVisibility(View.INVISIBLE);
            view12.setVisibility(View.INVISIBLE);
        } else {
            hideAllViews();
        }

    }


    /**
     * Turns the reported input and output voltages into needle positions on a 0–100 scale by
     * linear interpolation inside each coloured section; a non-numeric value is caught and leaves
     * both needles where they were.
     */
    private void handleDial() {
        float ip_angle = 0;
        float op_angle = 0;
        try {
            // Float.parseFloat throws NumberFormatException on malformed text, which the catch
            // below absorbs, but NullPointerException on a null string, which it does not.
            ipDial = Float.parseFloat(subscriberResponse.getVG029().getVG014());
            opDial = Float.parseFloat(subscriberResponse.getVG029().getVg015());

            sectorAngle = 20f;
            opSectorAngle = 33.33f;

            // Clamping keeps the needle inside the 100–280 V range the sections cover, so 90 V
            // reads as 100 V and 300 V as 280 V.
            if (ipDial < 100) {
                ipDial = 100;
            } else if (ipDial > 280) {
                ipDial = 280;
            }

            // The five input sections cover unequal voltage spans, 50, 50, 40, 20 and 20 V, yet
            // each takes 20 units of needle travel.
            if (ipDial >= 100 && ipDial < 150) {
                float fraction = (ipDial - 100) / 50;
                ip_angle += 0 * sectorAngle + fraction * sectorAngle;
            } else if (ipDial >= 150 && ipDial < 200) {
                float fraction = (ipDial - 150) / 50;
                ip_angle += (1) * sectorAngle + fraction * sectorAngle;
            } else if (ipDial >= 200 && ipDial < 240) {
                // Example: 220 V gives fraction (220 − 200) / 40 = 0.5, so the angle is 2 × 20 +
                // 0.5 × 20 = 50, the centre of the green band.
                float fraction = (ipDial - 200) / 40;
                ip_angle += (2) * sectorAngle + fraction * sectorAngle;
            } else if (ipDial >= 240 && ipDial < 260) {
                float fraction = (ipDial - 240) / 20;
                ip_angle += 3 * sectorAngle + fraction * sectorAngle;
            } else if (ipDial >= 260 && ipDial <= 280) {
                float fraction = (ipDial - 260) / 20;
                ip_angle += 4 * sectorAngle + fraction * sectorAngle;
            }


            //For OUTPUT
            if (opDial < 100) {
                // Output uses three sections, 100–200, 200–240 and 240–280 V, each taking 33.33
                // units, so 220 V gives 33.33 + 0.5 × 33.33 ≈ 50.
                opDial = 100;
            } else if (opDial > 280) {
                opDial = 280;
            }

            if (opDial >= 100 && opDial < 200) {
                float fraction = (opDial - 100) / 100;
                op_angle += (0) * opSectorAngle + fraction * opSectorAngle;
            } else if (opDial >= 200 && opDial < 240) {
                float fraction = (opDial - 200) / 40;
                op_angle += (1) * opSectorAngle + fraction * opSectorAngle;

            } else if (opDial >= 240 && opDial <= 280) {
                float fraction = (opDial - 240) / 40;
                op_angle += (2) * opSectorAngle + fraction * opSectorAngle;
            }

            // Only the input needle moves for model "1011", whose output gauge is removed.
            speedViewInput.speedTo(ip_angle);
            if (!stabilizerHomeFragment.modelCode.equals("1011"))
                speedViewOutput.speedTo(op_angle);

        } catch (NumberFormatException e) {
            // A parse failure is only logged; ipDial and opDial may hold the newly parsed input
            // value while both needles keep their previous positions.
            e.printStackTrace();
        }
    }

    /**
     * Reads the brightness level from vG160 and updates the sun icon on every refresh, but moves
     * the seek bar only on the first refresh that carries the value.
     */
    private void handleBrightness() {
        if (!subscriberResponse.getVG029().getvG160().isEmpty()) {
            double brightness = Integer.parseInt(subscriberResponse.getVG029().getvG160());
            //for seekBar
            if (!seekbarStatus) {
                // Progress is set once so that later responses do not move the bar; from then on
                // only the user changes it.
                seekBar.setProgress((int) brightness);
                seekbarStatus = true;
            }
            // Level 0 shows a grey crossed sun, any other level a yellow sun.
            ivSunSmall.setImageResource(brightness == 0 ? R.drawable.sun_cross : R.drawable.ic_sun);
            ivSunSmall.setColorFilter(ContextCompat.getColor(getContext(), brightness == 0 ? R.color.colorGrey : R.color.colorYellow));
        }
    }

    /**
     * Shows the AC mode icon for the digit at position 6 of vG007.
     */
    private void handleAC() {
        int modeValue = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 6));
        setAcModeIcons(modeValue, ivAc, R.drawable.ic_ac_cool, R.drawable.ic_ac_fan, R.drawable.ic_ac_auto, R.drawable.ic_ac_dehumidity);
    }

    /**
     * Maps a digit 0..3 to the matching one of four icons, in argument order; any other value
     * leaves the icon as it was. The AC mode and fan speed displays both use it.
     */
    private void setAcModeIcons(int modeValue, ImageView ivAc, int iconTemp_crid, int iconFan_crid, int iconAuto_crid, int iconDehumidity_crid) {
        switch (modeValue) {
            case 0:
                ivAc.setImageDrawable(ContextCompat.getDrawable(requireActivity(), iconTemp_crid));
                break;
            case 1:
                ivAc.setImageDrawable(ContextCompat.getDrawable(requireActivity(), iconFan_crid));
                break;
            case 2:
                ivAc.setImageDrawable(ContextCompat.getDrawable(requireActivity(), iconAuto_crid));
                break;
            case 3:
                ivAc.setImageDrawable(ContextCompat.getDrawable(requireActivity(), iconDehumidity_crid));
                break;
        }
    }

    /**
     * true gives both buttons the active background and enables them, false greys and disables
     * both; disablePlusOrMinusButton covers the single-button case.
     */
    private void handlePlusMinus(boolean resource) {
        if (resource) {
            tvPlus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_fan_count));
            tvMinus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_fan_count));
        } else {
            tvPlus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_plus_grey));
            tvMinus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_plus_grey));
        }

        tvPlus.setEnabled(resource);
        tvPlus.setClickable(resource);

        tvMinus.setEnabled(resource);
        tvMinus.setClickable(resource);
    }

    /**
     * Decides the temperature text, the set-point in temp and the plus/minus state, then sets fan
     * and AC visibility; the chosen branch depends on standby, the power digit and the vG991 list.
     */
    private void handleTemp() {
        standbyValue = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 2));
        // Here acMode holds position 5, the digit handlePower stores as acPowerValue, not the AC
        // mode digit at position 6 that handleEnergy and handleAC read.
        acMode = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 5));
        // In standby, when the power digit is 0 or when vG991 is empty, the reported set-point is
        // shown with both buttons disabled.
        if (standbyValue == 1 || acMode == 0 || subscriberResponse.getVG029().getvG991().isEmpty() || subscriberResponse.getVG029().getvG991().equals("") || subscriberResponse.getVG029().getvG991() == null) {
            // The set-point is the two digits at positions 3 and 4 of vG007 joined as text, so "2"
            // and "4" give 24.
            temp = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 3) + charAt(subscriberResponse.getVG029().getvG007(), 4));
            tvTemp.setText(temp + "\u2103");
            handlePlusMinus(false);
        } else {
            // A bare "cust" with no list shows "---" and stores 18 as the set-point.
            if (subscriberResponse.getVG029().getvG991().equals("cust")) {
                temp = 18;
                tvTemp.setText("---");
                handlePlusMinus(false);
            } else {
                if (subscriberResponse.getVG029().getvG991().contains("cust:")) {
                    temp = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 3) + charAt(subscriberResponse.getVG029().getvG007(), 4));
                    if (subscriberResponse.getVG029().getvG991().contains("cust:")) {
                        // contains 'cust'
                        items = Arrays.asList(subscriberResponse.getVG029().getvG991().substring(5).split("\\s*,\\s*"));
                        reqItems = new ArrayList(items);
                        reqItems.remove("OFF");
                        // After removing "OFF" and sorting, that example becomes 20, 22, 24.
                        Collections.sort(reqItems);
                        // A reported set-point that is in the list is kept; otherwise the lowest
                        // entry replaces it, so 26 against 20, 22, 24 becomes 20 at index 0.
                        if (reqItems.contains(temp + "")) {
                            tvTemp.setText(temp + "\u2103");
                            selectedIndex = reqItems.indexOf(temp + "");
                        } else {
                            if (reqItems.size() == 0) {
                                tvTemp.setText("---");
                            } else {
                                temp = Integer.parseInt(reqItems.get(0).toString());
                                selectedIndex = 0;
                                tvTemp.setText(reqItems.get(0) + "\u2103");
                            }
                        }
                        // With several entries only the button at the matching end is disabled,
                        // leaving the other button in whatever state it had; a one-entry or empty
                        // list disables both.
                        if (reqItems.size() == 1) {
                            handlePlusMinus(false);
                        } else if (reqItems.size() > 1) {
                            if (reqItems.indexOf(temp + "") == (reqItems.size() - 1)) {
                                disablePlusOrMinusButton(tvPlus);
                            } else if (reqItems.indexOf(temp + "") == 0) {
                                disablePlusOrMinusButton(tvMinus);
                            } else {
                                handlePlusMinus(true);
                            }
                        } else {
                            handlePlusMinus(false);
                        }
                    } else {
                        if (temp <= 18) {
                            tvTemp.setText(temp + "\u2103");
                            handlePlusMinus(false);
                        } else if (temp >= 30) {
                            tvTemp.setText(temp + "\u2103");
                            handlePlusMinus(false);
                        }
                    }
                } else {
                    // A local acMode, read from position 6, shadows the field; a non-list vG991 in
                    // modes 1, 2 or 3 hides the set-point and disables both buttons.
                    int acMode = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 6));
                    if (acMode == 1 || acMode == 2 || acMode == 3) {
                        temp = 18;
                        tvTemp.setText("---");
                        handlePlusMinus(false);
                    } else {
                        temp = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 3) + charAt(subscriberResponse.getVG029().getvG007(), 4));
                        tvTemp.setText(temp + "\u2103");
                        // In mode 0 the buttons follow the 18–30 limits: at 18 minus is greyed, at
                        // 30 plus is greyed, and between them both are enabled.
                        if (temp <= 18) {
                            disablePlusOrMinusButton(tvMinus);
                        } else if (temp >= 30) {
                            disablePlusOrMinusButton(tvPlus);
                        } else {
                            handlePlusMinus(true);
                        }
                    }
                }
            }
        }
        // The power digit is read again and the fan and AC controls are shown only when not in
        // standby, powered, with a non-empty list without "cust:", and the host's hideFanAc false.
        acMode = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 5));
        if (standbyValue == 1 || acMode == 0 || subscriberResponse.getVG029().getvG991().isEmpty() || subscriberResponse.getVG029().getvG991().equals("") || subscriberResponse.getVG029().getvG991() == null) {
            ivFanMode.setVisibility(View.INVISIBLE);
            ivAc.setVisibility(View.INVISIBLE);
            tvFan.setVisibility(View.INVISIBLE);
            tvAc.setVisibility(View.INVISIBLE);
        } else if (subscriberResponse.getVG029().getvG991().contains("cust:")) {
            ivFanMode.setVisibility(View.INVISIBLE);
            ivAc.setVisibility(View.INVISIBLE);
            tvFan.setVisibility(View.INVISIBLE);
            tvAc.setVisibility(View.INVISIBLE);
        } else if (stabilizerHomeFragment.hideFanAc) {
            ivFanMode.setVisibility(View.INVISIBLE);
            ivAc.setVisibility(View.INVISIBLE);
            tvFan.setVisibility(View.INVISIBLE);
            tvAc.setVisibility(View.INVISIBLE);
        } else {
            ivFanMode.setVisibility(View.VISIBLE);
            ivAc.setVisibility(View.VISIBLE);
            tvFan.setVisibility(View.VISIBLE);
            tvAc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the position 7 digit in fanSpeed, the value changeFanModes advances from on the next
     * fan click.
     */
    private void handleFan() {
        fanSpeed = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 7));
        setAcModeIcons(fanSpeed, ivFanMode, R.drawable.ic_fan_mode_auto, R.drawable.ic_fan_mode_low, R.drawable.ic_fan_mode_medium, R.drawable.ic_fan_mode_high);
    }

    /**
     * Sets the power button and control visibility from the standby and power digits of vG007;
     * standby wins over the power digit.
     */
    private void handlePower() {
        try {
            standbyValue = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 2));
            acPowerValue = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 5));
            // Standby sets the literal "OFF" rather than the caps_off string, and it keeps the
            // power button icon in its off state.
            if (standbyValue == 1) {
                handlePlusMinus(false);
                hideAllViews();
                ivStOn.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_inverter_power_off));
                onOffStatus = "OFF";
            } else if (acPowerValue == 1) {
                // For a custom list the plus/minus buttons stay enabled but fan and AC controls
                // are hidden; handleTemp then refines both later in the same refresh.
                switchOn(R.drawable.ic_inverter_power_on, R.string.caps_on);
                if (subscriberResponse.getVG029().getvG991().contains("cust:")) {
                    ivFanMode.setVisibility(View.INVISIBLE);
                    ivAc.setVisibility(View.INVISIBLE);
                    tvAc.setVisibility(View.INVISIBLE);
                    tvFan.setVisibility(View.INVISIBLE);
                    handlePlusMinus(true);
                } else {
                    ivFanMode.setVisibility(View.VISIBLE);
                    ivAc.setVisibility(View.VISIBLE);
                    tvAc.setVisibility(View.VISIBLE);
                    tvFan.setVisibility(View.VISIBLE);
                    handlePlusMinus(true);
                }
            } else {
                // Any power digit other than 1, including values above 1, is shown as off with
                // every control hidden.
                ivFanMode.setVisibility(View.INVISIBLE);
                ivAc.setVisibility(View.INVISIBLE);
                tvFan.setVisibility(View.INVISIBLE);
                tvAc.setVisibility(View.INVISIBLE);
                handlePlusMinus(false);
                hideAllViews();
                switchOn(R.drawable.ic_inverter_power_off, R.string.caps_off);
            }
        } catch (NumberFormatException e) {
            // A malformed digit is logged and the previous power state, standbyValue and
            // acPowerValue all stay as they were.
            e.printStackTrace();
        }
    }

    /**
     * Sets the power icon and onOffStatus together, for switching off as well as on, so the text
     * powerOnOff compares always matches the icon.
     */
    private void switchOn(int iconOn, int statusOn) {
        ivStOn.setImageDrawable(ContextCompat.getDrawable(getActivity(), iconOn));
        onOffStatus = getString(statusOn);
    }

    /**
     * Fills the info dialog from the host's name, model and serial and from VG029; it does nothing
     * while the fragment is not added and visible.
     */
    public void setData() {
        if (isAdded() && isVisible()) {
            mConnectedTo.setText(stabilizerHomeFragment.name);
            mModel.setText(stabilizerHomeFragment.modelName);
            mSerialNumber.setText(stabilizerHomeFragment.sn);
            // The MAC is shown only when vG132 has exactly 12 characters; it is read as
            // hexadecimal, increased by 2 and printed back by Long.toHexString, which gives
            // lowercase digits without leading zeros before getConverted formats it.
            if ((!subscriberResponse.getVG029().getVG132().equals("") && subscriberResponse.getVG029().getVG132().length() == 12)) {
                String number = Long.toHexString(Long.parseLong(subscriberResponse.getVG029().getVG132(), 16) + 2);
                mMacId.setText(getConverted(number));
            }
            if (!subscriberResponse.getVG029().getVG136().equals("")) {
                mSSID.setText(subscriberResponse.getVG029().getVG136());
            }
            if (!subscriberResponse.getVG029().getVG012().equals("")) {
                mFirmwareVersion.setText(subscriberResponse.getVG029().getVg010());
            }
            if (!subscriberResponse.getVG029().getVg010().equals("")) {
                mWiFiFirmwareVersion.setText(subscriberResponse.getVG029().getVG012());
            }
            // The WiFi MAC row appears only in WiFi mode and shows vG132 as received, without the
            // +2 adjustment.
            if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                mWiFiMacIdRow.setVisibility(View.VISIBLE);
                mWiFiMacId.setText(subscriberResponse.getVG029().getVG132());
            } else {
                mWiFiMacIdRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles every status control; a click counts only if at least 1000 ms have passed since the
     * last accepted one, and accepting it also starts the three-second refresh hold-off.
     */
    @Override
    public void onClick(View view) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            // setData runs before the dialog shows, so the dialog always opens with the latest
            // response values.
            case R.id.info:
                setData();
                if (mInfoDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(mInverterInfo);
                    View gotIt = mInverterInfo.findViewById(R.id.gotIt);
                    // The dismiss listener reads mInfoDialog when pressed, by which time create()
                    // below has assigned it.
                    gotIt.setOnClickListener(v -> mInfoDialog.dismiss());
                    mInfoDialog = builder.create();
                }
                if (!mInfoDialog.isShowing()) {
                    mInfoDialog.show();
                }
                break;

            // Opens the user manual PDF from a fixed web link with ACTION_VIEW.
            case R.id.tvUserManual:
                String url = "http://manuals.example/mobileapps/verano/assets/images/VI_4170_GENIUS-USER_MANUAL.pdf";
                Intent iManual = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // resolveActivity returns null when no app can handle the intent, so the user sees
                // a toast instead of the app failing in startActivity.
                if (iManual.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(iManual);
                } else {
                    Toast.makeText(getContext(),
                            "No application found to open this PDF.",
                            Toast.LENGTH_LONG).show();
                }
                break;
            // The device vibrates on every accepted press, even when no command follows because no
            // response has arrived or the host's enableOperation is false.
            case R.id.ivStOn:
                vibrateTheDevice();
                if (subscriberResponse != null && subscriberResponse.getVG029() != null && stabilizerHomeFragment.enableOperation) {
                    if (activeHolidayMode()) {
                        activeHolidayAlert();
                    } else {
                        powerOnOff();
                    }
                }
                break;
            // Plus, minus, AC and fan clicks all need a loaded VG029 and the host's
            // enableOperation, and an active holiday mode replaces the command with an alert.
            case R.id.tvPlus:
                if (subscriberResponse != null && subscriberResponse.getVG029() != null && stabilizerHomeFragment.enableOperation) {
                    if (activeHolidayMode()) {
                        activeHolidayAlert();
                    } else {
                        // A "cust:" list steps through its allowed values; otherwise the set-point
                        // moves by one degree.
                        if (subscriberResponse.getVG029().getvG991().contains("cust:")) {
                            increaseCustTemp('+');
                        } else {
                            increaseTemp('+');
                        }
                    }
                }
                break;
            case R.id.tvMinus:
                if (subscriberResponse != null && subscriberResponse.getVG029() != null && stabilizerHomeFragment.enableOperation) {
                    if (activeHolidayMode()) {
                        activeHolidayAlert();
                    } else {
                        if (subscriberResponse.getVG029().getvG991().contains("cust:")) {
                            increaseCustTemp('-');
                        } else {
                            increaseTemp('-');
                        }
                    }
                }
                break;
            case R.id.ivAc:
                if (subscriberResponse != null && subscriberResponse.getVG029() != null && stabilizerHomeFragment.enableOperation) {
                    if (activeHolidayMode()) {
                        activeHolidayAlert();
                    } else {
                        changeAcModes();
                    }
                }
                break;
            case R.id.ivFanMode:
                if (subscriberResponse != null && subscriberResponse.getVG029() != null && stabilizerHomeFragment.enableOperation) {
                    if (activeHolidayMode()) {
                        activeHolidayAlert();
                    } else {
                        changeFanModes();
                    }
                }
                break;
        }
    }

    /**
     * Moves one step through the sorted allowed list, updates the display and button states at
     * once, and sends the new set-point.
     */
    private void increaseCustTemp(char eventValue) {
        selectedTemp = temp;
        if (eventValue == '+')
            selectedIndex++;
        else
            selectedIndex--;

        // The index moves by one per click, so these two checks are enough to keep it inside the
        // list; with 20, 22, 24 at index 2, plus stays on 24.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        } else if (selectedIndex == reqItems.size()) {
            selectedIndex = reqItems.size() - 1;
        }
        selectedTemp = Integer.parseInt(reqItems.get(selectedIndex).toString());
        // At either end both buttons are first enabled and then only the end button is greyed, so
        // reaching 24 greys plus and re-enables minus.
        if (reqItems.size() == 1) {
            handlePlusMinus(false);
        } else if (reqItems.size() > 1) {
            if (selectedIndex == (reqItems.size() - 1)) {
                handlePlusMinus(true);
                disablePlusOrMinusButton(tvPlus);
            } else if (selectedIndex == 0) {
                handlePlusMinus(true);
                disablePlusOrMinusButton(tvMinus);
            } else {
                handlePlusMinus(true);
            }
        } else {
            handlePlusMinus(false);
        }
        // The set-point is shown and used for the energy bars before any response confirms it; the
        // three-second hold-off keeps a refresh from resetting it meanwhile.
        temp = selectedTemp;
        tvTemp.setText(temp + "\u2103");
        // The outgoing vG007 is the last received string passed to insertChar with the new
        // temperature and positions 3 and 4, where handleTemp reads the set-point.
        String message = insertChar(subscriberResponse.getVG029().getvG007(), "" + selectedTemp, 3, 4, 1);

        // WiFi mode shows this fragment's loading indicator and stamps currentTime before
        // callPublish; the other path clears currentTime and uses the host's indicator and
        // VG007114.
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
            stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
            this.temp = selectedTemp;
            handleEnergy();
            stabilizerHomeFragment.callPublish("VG007" + ":" + message, 0, 0);
        } else {
            stabilizerHomeFragment.currentTime = null;
            stabilizerHomeFragment.showLoadingProgress2(requireActivity().getString(R.string.info_wait), false);
            this.temp = selectedTemp;
            handleEnergy();
            stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG007114, ("VG007" + ":" + message).trim().getBytes());
        }
    }

    /**
     * Greys and disables only the given button, plus or minus despite the parameter name; the
     * other button is not touched.
     */
    private void disablePlusOrMinusButton(TextView tvPlus) {
        tvPlus.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_plus_grey));
        tvPlus.setEnabled(false);
        tvPlus.setClickable(false);
    }

    /**
     * Steps the set-point by one degree within 18..30, updates the display and buttons, and sends
     * it even when clamping left the value unchanged.
     */
    private void increaseTemp(char eventValue) {
        selectedTemp = temp;
        if (eventValue == '+')
            selectedTemp = temp + 1;
        else
            selectedTemp = temp - 1;
        // Example: 29 with plus becomes 30 and greys plus; 18 with minus becomes 17, is clamped
        // back to 18 and greys minus. The result is always two digits.
        if (selectedTemp <= 18) {
            selectedTemp = 18;
        } else if (selectedTemp >= 30) {
            selectedTemp = 30;
        }
        temp = selectedTemp;
        if (temp <= 18) {
            temp = 18;
        } else if (temp >= 30) {
            temp = 30;
        }
        tvTemp.setText(temp + "\u2103");

        if (temp <= 18) {
            disablePlusOrMinusButton(tvMinus);
        } else if (temp >= 30) {
            disablePlusOrMinusButton(tvPlus);
        } else {
            handlePlusMinus(true);
        }

        // Built the same way as in increaseCustTemp, with the clamped value written at positions 3
        // and 4.
        String message = insertChar(subscriberResponse.getVG029().getvG007(), "" + selectedTemp, 3, 4, 1);
        if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
            showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
            stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
            handleEnergy();
            stabilizerHomeFragment.callPublish("VG007" + ":" + message, 0, 0);
        } else {
            stabilizerHomeFragment.currentTime = null;
            stabilizerHomeFragment.showLoadingProgress2(requireActivity().getString(R.string.info_wait), false);
            handleEnergy();
            stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG007114, ("VG007" + ":" + message).trim().getBytes());
        }
    }

    /**
     * Advances the AC mode digit at position 6 through 0, 1, 2, 3 and back to 0, then sends the
     * modified vG007.
     */
    private void changeAcModes() {
        // The current mode is read from the last response rather than the field, so clicks before
        // a new response all start from the same reported mode.
        acMode = Integer.parseInt("" + charAt(subscriberResponse.getVG029().getvG007(), 6));
        selectedAcMode = acMode;
        // Example: mode 3 becomes 0 and mode 1 becomes 2; a digit above 3 is still raised by one.
        if (acMode == 3) {
            selectedAcMode = 0;
        } else {
            selectedAcMode = acMode + 1;
        }
        // The new mode replaces position 6 of the last received vG007.
        String message = insertChar(subscriberResponse.getVG029().getvG007(), "" + selectedAcMode, 6, 0, 0);
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
            setAcModeIcons(selectedAcMode, ivAc, R.drawable.ic_ac_cool, R.drawable.ic_ac_fan, R.drawable.ic_ac_auto, R.drawable.ic_ac_dehumidity);
            this.acMode = selectedAcMode;
            // handleTemp and handleEnergy re-read the unchanged subscriberResponse and overwrite
            // acMode from it, so until a new response arrives only the icon shows the new mode.
            handleTemp();
            handleEnergy();
            stabilizerHomeFragment.callPublish("VG007" + ":" + message, 0, 0);
        } else {
            // Unlike the WiFi branch, this path shows the loading indicator before sending with
            // VG007113.
            stabilizerHomeFragment.currentTime = null;
            showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
            setAcModeIcons(selectedAcMode, ivAc, R.drawable.ic_ac_cool, R.drawable.ic_ac_fan, R.drawable.ic_ac_auto, R.drawable.ic_ac_dehumidity);
            this.acMode = selectedAcMode;
            handleTemp();
            handleEnergy();
            stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG007113, ("VG007" + ":" + message).trim().getBytes());
        }
    }

    /**
     * Cycles the fan speed at position 7 through 0..3. The icon is set from the new value right
     * away.
     */
    private void changeFanModes() {
        // fanSpeed comes from the last handleFan or the previous click, so repeated clicks before
        // a response keep advancing from the locally stored value.
        selectedFanSpeed = fanSpeed;
        if (fanSpeed == 3) {
            selectedFanSpeed = 0;
        } else {
            selectedFanSpeed = fanSpeed + 1;
        }
        // The new speed replaces position 7 of the last received vG007, while the other positions
        // keep their reported values.
        String message = insertChar(subscriberResponse.getVG029().getvG007(), "" + selectedFanSpeed, 7, 0, 0);
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
            setAcModeIcons(selectedFanSpeed, ivFanMode, R.drawable.ic_fan_mode_auto, R.drawable.ic_fan_mode_low, R.drawable.ic_fan_mode_medium, R.drawable.ic_fan_mode_high);
            fanSpeed = selectedFanSpeed;
            stabilizerHomeFragment.callPublish("VG007" + ":" + message, 0, 0);
        } else {
            stabilizerHomeFragment.currentTime = null;
            showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
            setAcModeIcons(selectedFanSpeed, ivFanMode, R.drawable.ic_fan_mode_auto, R.drawable.ic_fan_mode_low, R.drawable.ic_fan_mode_medium, R.drawable.ic_fan_mode_high);
            fanSpeed = selectedFanSpeed;
            stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG007112, ("VG007" + ":" + message).trim().getBytes());
        }
    }

    /**
     * Holiday mode counts as active only when vG273 starts with '1' and the stored holiday date
     * equals the date captured at the last refresh, not the date at click time.
     */
    private boolean activeHolidayMode() {
        if (subscriberResponse != null && subscriberResponse.getVG029() != null)
            if (subscriberResponse.getVG029().getvG273() != null && subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
                // Both dates are stored by handleHolidayMode; until a refresh has seen a vG273
                // starting with '1' they are unset.
                return DateConversion.isEqualDate(sConvertedDate,
                        currentDate, DateConversion.FORMAT_DATE);
            }
        return false;
    }

    /**
     * Sends "1" at position 5 when in standby or when the screen shows off, and "0" otherwise, so
     * a press from the on state without standby sends "0".
     */
    private void powerOnOff() {
        String value;
        value = standbyValue == 1 ? "1" : onOffStatus.equals(getString(R.string.caps_off)) ? "1" : "0";
        // Without a vG007 to modify nothing is sent and the icon stays as it is.
        if (subscriberResponse.getVG029().getvG007() != null) {
            String message = insertChar(subscriberResponse.getVG029().getvG007(), value, 5, 0, 0);
            if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
                showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
                // The icon flips at once from off to on or from on to off; in standby with the on
                // text the icon is left alone while the command still goes out.
                if (onOffStatus.equals(getString(R.string.caps_off))) {
                    stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
                    switchOn(R.drawable.ic_inverter_power_on, R.string.caps_on);
                } else if (onOffStatus.equals(getString(R.string.caps_off)) || (onOffStatus.equals(getString(R.string.caps_on)) && standbyValue == 1)) {
                    stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
                } else {
                    stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
                    switchOn(R.drawable.ic_inverter_power_off, R.string.caps_off);
                }
                stabilizerHomeFragment.callPublish("VG007" + ":" + message, 0, 0);
            } else {
                // Outside WiFi mode currentTime is cleared and the command goes out through
                // sendSetCommandToDevice with VG00711.
                stabilizerHomeFragment.currentTime = null;
                showLoadingProgress(requireActivity().getString(R.string.info_wait), false);
                if (onOffStatus.equals(getString(R.string.caps_off))) {
                    switchOn(R.drawable.ic_inverter_power_on, R.string.caps_on);
                } else if (onOffStatus.equals(getString(R.string.caps_off)) || (onOffStatus.equals(getString(R.string.caps_on)) && standbyValue == 1)) {
                } else {
                    switchOn(R.drawable.ic_inverter_power_off, R.string.caps_off);
                }
                stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG00711, ("VG007" + ":" + message).trim().getBytes());
            }
        }
    }

    /**
     * Reads the holiday start from fixed positions of vG273: index 0 is the flag, then four digits
     * of year and two each of month, day, hour, minute and second, so the string needs at least 15
     * characters.
     */
    private void saveStartTimeAndEndTime(String startDateTime) {
        String year = startDateTime.substring(1, 5);
        String month = startDateTime.substring(5, 7);
        String day = startDateTime.substring(7, 9);
        String hour = startDateTime.substring(9, 11);
        String min = startDateTime.substring(11, 13);
        String sec = startDateTime.substring(13, 15);

        // The pieces form a "year/month/day hour:min:sec" string, which is converted from
        // FORMAT_DATE_24 to FORMAT_DATE to match the format of currentDate.
        String date = year.concat("/").concat(month + "/").concat(day + " ")
                .concat(hour + ":").concat(min + ":").concat(sec);

        sConvertedDate = DateConversion.getConvertedTime(date,
                DateConversion.FORMAT_DATE_24, DateConversion.FORMAT_DATE);
    }

    /**
     * Runs on each refresh and stores the holiday date and today's date for activeHolidayMode;
     * vG273 must be non-empty, since charAt(0) throws on an empty string.
     */
    private void handleHolidayMode() {
        if (subscriberResponse.getVG029().getvG273().charAt(0) == '1') {
            saveStartTimeAndEndTime(subscriberResponse.getVG029().getvG273());
            currentDate = DateConversion.getCurrentDate(DateConversion.FORMAT_DATE);
            DateConversion.isEqualDate(sConvertedDate,
                    currentDate, DateConversion.FORMAT_DATE);
        }
    }

    /**
     * Shows the holiday_fill_tank message with an OK button through the inherited mAlertHelper in
     * place of the blocked command.
     */
    private void activeHolidayAlert() {
        mAlertHelper.showAlert(null, getActivity().getString(R.string.holiday_fill_tank),
                getActivity().getString(R.string.ok), false);
    }
}
