/*
 * Drives the inverter smart-settings screen: a two-bar voltage regulator and toggles for main
 * force cut, turbo charging, appliance mode, holiday mode and extra backup. setData loads state
 * from a status Bundle into the flag fields and views, so it must run after onViewCreated has
 * bound the views. User actions check those flags, then write results into the home fragment's
 * mInverterStatus Bundle. The regulator, default and turbo actions also send a "VG" text command
 * over MQTT when the inverter is in WiFi mode. When skipConnection is set, the regulator, default,
 * main force, turbo and holiday controls only show a toast and keep their previous state.
 */
package com.lorriro.ui.demo.inverter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.lorriro.R;
import com.lorriro.product.inverter.CommandGenerator;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.ui.inverter.BaseFragment;
import com.lorriro.util.Util;
import com.lorriro.view.TextView;

/**
 * Registers itself as the click listener for every info icon, every toggle icon and the default
 * button, and dispatches by view id in onClick.
 */
public class DemoSmartSettingsFragment extends BaseFragment implements View.OnClickListener {

    private ImageView mMainForceInfo, mSeekInfo, mTurboChargingInfo, mIronBoxInfo, mHolidayModeInfo, mExtraBackUpInfo;
    private int value;
    private ImageButton mMainForceIcon, mTurboChargingIcon, mIronBoxIcon, mHolidayModeIcon, mExtraBackUpIcon;
    /**
     * Both bars run 0..6 and are kept as mirrors: battery progress is set to 6 minus regulator
     * progress, so regulator 2 pairs with battery 4.
     */
    private SeekBar mSeekBar, mBatterySeekbar;
    /**
     * Owner of the shared mInverterStatus Bundle and of the MQTT sender; it is assigned only in
     * newInstance.
     */
    private DemoInverterHomeFragment mInverterHomeFragment;
    /**
     * The mode flags hold the values from the last setData Bundle and are flipped locally by the
     * toggle handlers; the refusal chains read them.
     */
    private boolean isMainForceEnabled = false;
    private boolean isTurboEnabled = false;
    private boolean isIronBoxEnabled = false;
    private boolean isHolidayEnabled = false;
    private boolean isExtraBackUpEnabled = false;
    private boolean isUPSModeEnabled = false;
    /**
     * Starts true so the regulator is usable before the first setData; setData then replaces it
     * from POWER_BUTTON_STATUS.
     */
    private boolean isPowerButtonEnabled = true;
    /**
     * Derived in setData from BACK_UP_MODE_STATUS; while it is true, regulator and default-button
     * changes are refused.
     */
    private boolean isMainAvailable;
    /**
     * Set from newInstance's isDemoDevice flag and checked first in each refusal chain, so it wins
     * over every other refusal reason.
     */
    private boolean skipConnection = false;
    private TextView mMainForceSwitch, mTurboSwitch, mIronBoxSwitch, mHolidaySwitch, mExtraBackUpSwitch, mDefault, mMainForceTime;
    /**
     * Regulator bar progress (0..6) that refused drags snap back to; it is refreshed only by
     * setData and resetVoltageRegulatorValue, not by accepted drags.
     */
    private int voltageRegulatorValue = 0;
    private int highBitData = 0;

    /**
     * Hands the home fragment and the device flag to the new instance through fields; the
     * arguments Bundle is left empty.
     */
    public static DemoSmartSettingsFragment newInstance(DemoInverterHomeFragment demoInverterHomeFragment, boolean isDemoDevice) {
        Bundle bundle = new Bundle();
        DemoSmartSettingsFragment demoSmartSettingsFragment = new DemoSmartSettingsFragment();
        demoSmartSettingsFragment.mInverterHomeFragment = demoInverterHomeFragment;
        demoSmartSettingsFragment.skipConnection = isDemoDevice;
        demoSmartSettingsFragment.setArguments(bundle);
        return demoSmartSettingsFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: views must be found before listeners are bound and before setIconStatus
        // reads the icon fields.
        initHelpers();
        initComponents(view);
        bindViewActions();
        setIconStatus();
    }

    private void initComponents(View view) {

        mSeekBar = view.findViewById(R.id.seekBar);
        // Six steps give seven regulator levels, 0..6, which are stored for the inverter as 1..7.
        mSeekBar.setMax(6);

        mBatterySeekbar = view.findViewById(R.id.seekbarBattery);
        mBatterySeekbar.setMax(6);
        mMainForceInfo = view.findViewById(R.id.main_forced_cut);
        mSeekInfo = view.findViewById(R.id.seek_info);
        mTurboChargingInfo = view.findViewById(R.id.turbo_charging);
        mIronBoxInfo = view.findViewById(R.id.iron_box);
        mHolidayModeInfo = view.findViewById(R.id.holiday_mode);
        mExtraBackUpInfo = view.findViewById(R.id.extra_backup);
        mMainForceIcon = view.findViewById(R.id.main_forced_cut_icon);
        mTurboChargingIcon = view.findViewById(R.id.turbo_charging_icon);
        mIronBoxIcon = view.findViewById(R.id.iron_box_switch_icon);
        mExtraBackUpIcon = view.findViewById(R.id.extra_backup_switch_icon);
        mHolidayModeIcon = view.findViewById(R.id.holiday_mode_icon);
        mMainForceSwitch = view.findViewById(R.id.main_force_switch);
        mTurboSwitch = view.findViewById(R.id.turbo_switch);
        mIronBoxSwitch = view.findViewById(R.id.iron_box_switch);
        mHolidaySwitch = view.findViewById(R.id.holiday_switch);
        mExtraBackUpSwitch = view.findViewById(R.id.extra_backup_switch);
        mDefault = view.findViewById(R.id.defaultButton);
        mMainForceTime = view.findViewById(R.id.main_force_time);
    }

    private void bindViewActions() {
        mMainForceInfo.setOnClickListener(this);
        mSeekInfo.setOnClickListener(this);
        mTurboChargingInfo.setOnClickListener(this);
        mIronBoxInfo.setOnClickListener(this);
        mHolidayModeInfo.setOnClickListener(this);
        mExtraBackUpInfo.setOnClickListener(this);
        mMainForceIcon.setOnClickListener(this);
        mTurboChargingIcon.setOnClickListener(this);
        mIronBoxIcon.setOnClickListener(this);
        mHolidayModeIcon.setOnClickListener(this);
        mExtraBackUpIcon.setOnClickListener(this);
        mDefault.setOnClickListener(this);
        // Only the release event acts, so dragging changes nothing in the shared state until the
        // finger lifts.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Checks run in a fixed order and the first match wins; each refusal restores the
                // bar to voltageRegulatorValue. For example, with holiday and appliance mode both
                // on, only the holiday toast shows.
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                    seekBar.setProgress(voltageRegulatorValue);
                } else if (isMainAvailable) {
                    showInstantToast(getString(R.string.main_already_available));
                    seekBar.setProgress(voltageRegulatorValue);
                } else if (!isPowerButtonEnabled) {
                    showInstantToast(getString(R.string.ups_switch_off));
                    seekBar.setProgress(voltageRegulatorValue);
                } else if (isHolidayEnabled) {
                    showInstantToast(getString(R.string.holiday_mode_active));
                    seekBar.setProgress(voltageRegulatorValue);
                } else if (isIronBoxEnabled) {
                    showInstantToast(getString(R.string.appliance_mode_active));
                    seekBar.setProgress(voltageRegulatorValue);
                } else {
                    // A release at either end, 0 or 6, gives a 50 ms vibration as an end-stop cue.
                    if (seekBar.getProgress() == 6 || seekBar.getProgress() == 0) {
                        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    }
                    mDefault.setSelected(false);
                    // The stored value is progress plus one, which keeps 0 free to mean default:
                    // progress 2 stores 3, sends "VG035:3" in WiFi mode and moves the battery bar
                    // to 4.
                    mInverterHomeFragment.mInverterStatus.putInt("VOLTAGE_REGULATOR_VALUE", seekBar.getProgress() + 1);
                    mBatterySeekbar.setProgress(6 - seekBar.getProgress());
                    // CommandGenerator's result is only logged; the MQTT path sends the plain
                    // VG035 text below.
                    Log.d("commandintencity", CommandGenerator.setVoltageRegulatorCommand(seekBar.getProgress() + 1) + "");
                    if (InverterPref.getInstance(getContext()).isInverterInWiFiMode())
                        mInverterHomeFragment.sendCommandThroughMQTT("VG035:" + (seekBar.getProgress() + 1));
                    // voltageRegulatorValue is not updated on this path, so a later refused drag
                    // snaps back to the value from the last setData or reset.
                    disableView(seekBar, 600);
                    showInstantToast(getString(R.string.info_regulator));
                }
            }

        });
        mBatterySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same refusal order as the regulator bar; a refusal restores both bars from
                // voltageRegulatorValue, the battery bar as 6 minus it.
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                    mSeekBar.setProgress(voltageRegulatorValue);
                    seekBar.setProgress(6 - voltageRegulatorValue);
                } else if (isMainAvailable) {
                    showInstantToast(getString(R.string.main_already_available));
                    mSeekBar.setProgress(voltageRegulatorValue);
                    seekBar.setProgress(6 - voltageRegulatorValue);
                } else if (!isPowerButtonEnabled) {
                    showInstantToast(getString(R.string.ups_switch_off));
                    mSeekBar.setProgress(voltageRegulatorValue);
                    seekBar.setProgress(6 - voltageRegulatorValue);
                } else if (isHolidayEnabled) {
                    showInstantToast(getString(R.string.holiday_mode_active));
                    mSeekBar.setProgress(voltageRegulatorValue);
                    seekBar.setProgress(6 - voltageRegulatorValue);
                } else if (isIronBoxEnabled) {
                    showInstantToast(getString(R.string.appliance_mode_active));
                    mSeekBar.setProgress(voltageRegulatorValue);
                    seekBar.setProgress(6 - voltageRegulatorValue);
                } else {
                    // The end-stop check reads this bar's released position; either end of this
                    // bar is also an end of the mirrored regulator bar.
                    if (seekBar.getProgress() == 6 || seekBar.getProgress() == 0) {
                        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    }
                    mDefault.setSelected(false);
                    // Converts back to regulator terms: battery progress 1 means regulator 5,
                    // which is stored and sent as 6 - 1 + 1 = 6.
                    mInverterHomeFragment.mInverterStatus.putInt("VOLTAGE_REGULATOR_VALUE", 6 - seekBar.getProgress() + 1);
                    mSeekBar.setProgress(6 - seekBar.getProgress());
                    if (InverterPref.getInstance(getContext()).isInverterInWiFiMode())
                        mInverterHomeFragment.sendCommandThroughMQTT("VG035:" + (6 - seekBar.getProgress() + 1));
                    disableView(seekBar, 600);
                    showInstantToast(getString(R.string.info_regulator));
                }

            }
        });
    }

    protected void setData(Bundle data) {
        // Returns early when the fragment is not attached; the views must already be bound, since
        // every later step writes to them.
        if (!isAdded())
            return;
        int activeSettings = data.getInt("BACK_UP_MODE_STATUS");
        // bit 3 of the backup mode status flags mains availability
        isMainAvailable = ((activeSettings & 8) == 8);
        highBitData = data.getInt("HIGH_BIT_COMMAND");
        // A VOLTAGE_REGULATOR_VALUE of 0 means default: the bars go to 5 and 1 when POWER_MODE is
        // true, else to 4 and 2, matching resetVoltageRegulatorValue.
        if (data.getInt("VOLTAGE_REGULATOR_VALUE") == 0) {
            mDefault.setSelected(true);
            mSeekBar.setProgress(data.getBoolean("POWER_MODE") ? 5 : 4);
            mBatterySeekbar.setProgress(data.getBoolean("POWER_MODE") ? 1 : 2);

        } else {
            mDefault.setSelected(false);
            Log.d("currentValue", (data.getInt("VOLTAGE_REGULATOR_VALUE") - 1) + "");
            Log.d("currentValueSecond", (6 - (data.getInt("VOLTAGE_REGULATOR_VALUE") - 1)) + "");
            // A stored value v maps to regulator progress v - 1 and battery progress 7 - v, so 4
            // gives 3 and 3.
            mSeekBar.setProgress(data.getInt("VOLTAGE_REGULATOR_VALUE") - 1);
            mBatterySeekbar.setProgress(6 - (data.getInt("VOLTAGE_REGULATOR_VALUE") - 1));
        }
        // Caches the applied position as the snap-back point for refused regulator drags.
        voltageRegulatorValue = mSeekBar.getProgress();
        // Each flag is overwritten from the Bundle, and a missing boolean key reads as false; an
        // absent POWER_BUTTON_STATUS therefore makes the regulator refuse with the switch-off
        // toast.
        isMainForceEnabled = data.getBoolean("MAIN_FORCE_CUT");
        isTurboEnabled = data.getBoolean("TURBO_CHARGING");
        isIronBoxEnabled = data.getBoolean("IRON_BOX_MODE");
        isHolidayEnabled = data.getBoolean("HOLIDAY_MODE");
        isUPSModeEnabled = data.getBoolean("POWER_MODE");
        isPowerButtonEnabled = data.getBoolean("POWER_BUTTON_STATUS");
        isExtraBackUpEnabled = data.getBoolean("EXTRA_BACK_UP_MODE");
        // turbo charging only counts as active while mains are available
        isTurboEnabled = isTurboEnabled ? (isMainAvailable && isTurboEnabled) : isTurboEnabled;
        // Labels and icons are refreshed only after every flag is set, so turbo shows its
        // mains-adjusted value.
        mMainForceSwitch.setText(isMainForceEnabled ? getString(R.string.on) : getString(R.string.off));
        mTurboSwitch.setText(isTurboEnabled ? getString(R.string.on) : getString(R.string.off));
        mIronBoxSwitch.setText(isIronBoxEnabled ? getString(R.string.on) : getString(R.string.off));
        mHolidaySwitch.setText(isHolidayEnabled ? getString(R.string.on) : getString(R.string.off));
        mExtraBackUpSwitch.setText(isExtraBackUpEnabled ? getString(R.string.on) : getString(R.string.off));
        setIconStatus();
        // The reconnect-time label shows only while main force cut is on; its text comes from
        // setMainForceCutTimeData or from the cut-time dialog.
        mMainForceTime.setVisibility(isMainForceEnabled ? View.VISIBLE : View.GONE);
    }

    protected void setMainForceCutTimeData(Bundle data) {
        // Joins the reconnect prefix, the minute count and the minute word, with no separator
        // after the prefix: 15 gives prefix + "15 " + minute word.
        mMainForceTime.setText(getString(R.string.reconnect_in) + String.valueOf(data.getInt("MAIN_FORCE_CUT_TIME")) + " " + getString(R.string.minute));

    }

    /**
     * Icon selected states copy the five flags, so callers must update the flags before calling
     * this.
     */
    private void setIconStatus() {
        mMainForceIcon.setSelected(isMainForceEnabled);
        mTurboChargingIcon.setSelected(isTurboEnabled);
        mIronBoxIcon.setSelected(isIronBoxEnabled);
        mHolidayModeIcon.setSelected(isHolidayEnabled);
        mExtraBackUpIcon.setSelected(isExtraBackUpEnabled);
    }

    @Override
    public void onClick(View v) {

        // Info icons open a description dialog; toggle icons and the default button run their
        // action and then pass the tapped view and 600 to disableView, even when a toast refused
        // the action.
        switch (v.getId()) {
            case R.id.main_forced_cut:
                showOptionInfoDialog(R.id.main_forced_cut);
                break;
            case R.id.seek_info:
                showOptionInfoDialog(R.id.seek_info);
                break;
            case R.id.turbo_charging:
                showOptionInfoDialog(R.id.turbo_charging);
                break;
            case R.id.iron_box:
                showOptionInfoDialog(R.id.iron_box);
                break;
            case R.id.holiday_mode:
                showOptionInfoDialog(R.id.holiday_mode);
                break;
            case R.id.extra_backup:
                showOptionInfoDialog(R.id.extra_backup);
                break;
            // Extra backup has no skipConnection or holiday check here.
            case R.id.extra_backup_switch_icon:
                changeExtraBackUpModeStatus();
                disableView(mExtraBackUpIcon, 600);
                break;
            // Main force cut is refused when skipConnection is set or holiday mode is on;
            // otherwise the cut-time picker opens.
            case R.id.main_forced_cut_icon:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else if (isHolidayEnabled)
                    showInstantToast(getString(R.string.holiday_mode_active));
                else
                    showMainForceCutSetUpDialog();
                disableView(mMainForceIcon, 600);
                break;
            case R.id.turbo_charging_icon:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else if (isHolidayEnabled)
                    showInstantToast(getString(R.string.holiday_mode_active));
                else
                    changeTurboChargingModeStatus();
                disableView(mTurboChargingIcon, 600);
                break;
            // Appliance mode is not gated by skipConnection or by holiday mode.
            case R.id.iron_box_switch_icon:
                changeApplianceModeConfirmationDialog();
                disableView(mIronBoxIcon, 600);
                break;
            // Turning holiday mode off happens at once; turning it on goes through a confirmation
            // dialog first.
            case R.id.holiday_mode_icon:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else if (isHolidayEnabled) {
                    changeHolidayModeStatus();
                } else {
                    showHolidayModeConfirmDialog();
                }
                disableView(mHolidayModeIcon, 600);
                break;
            // Same refusal chain as the regulator bars, but on refusal the bars are left alone
            // since nothing moved them.
            case R.id.defaultButton:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else if (isMainAvailable) {
                    showInstantToast(getString(R.string.main_already_available));
                } else if (!isPowerButtonEnabled) {
                    showInstantToast(getString(R.string.ups_switch_off));
                } else if (isHolidayEnabled) {
                    showInstantToast(getString(R.string.holiday_mode_active));
                } else if (isIronBoxEnabled) {
                    showInstantToast(getString(R.string.appliance_mode_active));
                } else {
                    resetVoltageRegulatorValue();
                }
                disableView(mDefault, 600);
                break;
        }
    }

    /**
     * Refused with a toast while main force cut is on; otherwise enabling needs the Yes button and
     * disabling is immediate.
     */
    private void changeTurboChargingModeStatus() {
        if (!isMainForceEnabled) {
            if (!isTurboEnabled) {


                final View dialogView = LayoutInflater.from(getContext())
                        .inflate(R.layout.layout_confirm_smart_option, null);

                TextView title = dialogView.findViewById(R.id.titleText);
                TextView description = dialogView.findViewById(R.id.descriptionText);
                TextView confirmText = dialogView.findViewById(R.id.confirmText);
                title.setText(getString(R.string.turbo_charging));
                description.setText(getString(R.string.info_turbo_charge));
                confirmText.setText(getString(R.string.confirm_turbo_charge));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView);
                builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    dialog.dismiss();
                    changeTurboChargingStatus();
                });
                builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                });

                alertDialog = builder.create();
                alertDialog.show();
            } else {
                changeTurboChargingStatus();
            }
        } else
            showInstantToast(getString(R.string.main_not_available));
    }

    private void changeTurboChargingStatus() {

        isTurboEnabled = !isTurboEnabled;
        vibrateDevice();
        // The flipped flag is recorded in mInverterStatus before the optional send, so the shared
        // Bundle holds it whether or not WiFi mode is on; the send is "VG099:1" or "VG099:0".
        mInverterHomeFragment.mInverterStatus.putBoolean("TURBO_CHARGING", isTurboEnabled);
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode())
            mInverterHomeFragment.sendCommandThroughMQTT("VG099:" + (isTurboEnabled ? "1" : "0"));
        Util.animateView(mTurboChargingIcon);
        mTurboSwitch.setText(getString((isTurboEnabled ? R.string.on : R.string.off)));
        setIconStatus();
    }

    /**
     * Enabling appliance mode needs the Yes button; disabling runs at once.
     */
    private void changeApplianceModeConfirmationDialog() {

        if (!isIronBoxEnabled) {

            final View dialogView = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_confirm_smart_option, null);

            TextView title = dialogView.findViewById(R.id.titleText);
            TextView description = dialogView.findViewById(R.id.descriptionText);
            TextView confirmText = dialogView.findViewById(R.id.confirmText);
            title.setText(getString(R.string.appliance_mode));
            description.setText(getString(R.string.info_appliance_mode));
            confirmText.setText(getString(R.string.confirm_appliance_mode));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView);
            builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                dialog.dismiss();
                changeApplianceModeStatus();
            });
            builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                dialog.dismiss();
            });

            alertDialog = builder.create();
            alertDialog.show();
        } else {
            changeApplianceModeStatus();
        }
    }

    /**
     * Flips the flag and records it under IRON_BOX_MODE; the new state reaches only
     * mInverterStatus and the views.
     */
    private void changeApplianceModeStatus() {
        isIronBoxEnabled = !isIronBoxEnabled;
        vibrateDevice();
        mInverterHomeFragment.mInverterStatus.putBoolean("IRON_BOX_MODE", isIronBoxEnabled);
        InverterPref.getInstance(getContext()).isInverterInWiFiMode();
        Util.animateView(mIronBoxIcon);
        mIronBoxSwitch.setText(getString(isIronBoxEnabled ? R.string.on : R.string.off));
        setIconStatus();
    }

    /**
     * Yes flips the flag through changeHolidayModeStatus; onClick opens this dialog only while
     * holiday mode is off.
     */
    private void showHolidayModeConfirmDialog() {

        final View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_confirm_smart_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView);
        TextView title = dialogView.findViewById(R.id.titleText);
        TextView description = dialogView.findViewById(R.id.descriptionText);
        TextView confirmText = dialogView.findViewById(R.id.confirmText);
        title.setText(getString(R.string.holiday_mode));
        description.setText(getString(R.string.info_holiday_mode));
        confirmText.setText(getString(R.string.confirm_holiday_mode));
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            changeHolidayModeStatus();
        });
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
            dialog.dismiss();
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Enabling needs the OK button in the info dialog. Disabling clears and stores the flag and
     * refreshes the icon and label.
     */
    private void changeExtraBackUpModeStatus() {
        if (!isExtraBackUpEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.info_extra_back_up_title));
            builder.setMessage(getString(R.string.info_extra_back_up_des));
            builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                dialog.dismiss();
                // The flip runs only inside the OK handler, so Cancel leaves the flag off.
                isExtraBackUpEnabled = !isExtraBackUpEnabled;
                vibrateDevice();
                mInverterHomeFragment.mInverterStatus.putBoolean("EXTRA_BACK_UP_MODE", isExtraBackUpEnabled);
                InverterPref.getInstance(getContext()).isInverterInWiFiMode();
                Util.animateView(mExtraBackUpIcon);
                mExtraBackUpSwitch.setText(getString(isExtraBackUpEnabled ? R.string.on : R.string.off));
                setIconStatus();
            });
            builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                dialog.dismiss();
            });
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            // This path gives no vibration, unlike the enable path.
            isExtraBackUpEnabled = false;
            mInverterHomeFragment.mInverterStatus.putBoolean("EXTRA_BACK_UP_MODE", isExtraBackUpEnabled);
            Util.animateView(mExtraBackUpIcon);
            mExtraBackUpSwitch.setText(getString(isExtraBackUpEnabled ? R.string.on : R.string.off));
            setIconStatus();
        }
    }

    /**
     * Records HOLIDAY_MODE in mInverterStatus; while it is on, the regulator, default, main force
     * and turbo controls refuse with a toast.
     */
    private void changeHolidayModeStatus() {
        isHolidayEnabled = !isHolidayEnabled;
        vibrateDevice();
        mInverterHomeFragment.mInverterStatus.putBoolean("HOLIDAY_MODE", isHolidayEnabled);
        Util.animateView(mHolidayModeIcon);
        mHolidaySwitch.setText(getString(isHolidayEnabled ? R.string.on : R.string.off));
        setIconStatus();
    }

    private void resetVoltageRegulatorValue() {
        vibrateDevice();
        // Stores 0, the default marker that setData maps back to default bar positions, and sends
        // "VG035:0" in WiFi mode.
        mInverterHomeFragment.mInverterStatus.putInt("VOLTAGE_REGULATOR_VALUE", 0);
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode())
            mInverterHomeFragment.sendCommandThroughMQTT("VG035:" + 0);
        Util.animateView(mDefault);
        setIconStatus();
        mDefault.setSelected(true);
        // Reads POWER_MODE from the shared Bundle, not from isUPSModeEnabled: true puts the bars
        // at 5 and 1, false at 4 and 2.
        if (mInverterHomeFragment.mInverterStatus.getBoolean("POWER_MODE")) {
            mSeekBar.setProgress(5);
        } else {
            mSeekBar.setProgress(4);
        }
        mBatterySeekbar.setProgress(6 - mSeekBar.getProgress());
        // Refreshes the snap-back point so later refused drags return to the default position.
        voltageRegulatorValue = mSeekBar.getProgress();
    }

    /**
     * type is the id of the tapped info icon; an id outside the six cases leaves the layout's own
     * texts in place.
     */
    private void showOptionInfoDialog(int type) {
        final View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_smart_settings_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        TextView title = dialogView.findViewById(R.id.titleText);
        TextView whatItDoes = dialogView.findViewById(R.id.whatItDoes);
        TextView whenToUse = dialogView.findViewById(R.id.whenToUse);
        switch (type) {
            case R.id.main_forced_cut:
                title.setText(getString(R.string.main_forced_cut));
                whatItDoes.setText(getString(R.string.main_force_cut_des_1));
                whenToUse.setText(getString(R.string.main_force_cut_des_2));
                break;
            case R.id.seek_info:
                title.setText(getString(R.string.seek_info));
                whatItDoes.setText(getString(R.string.max_per_back_des_1));
                whenToUse.setText(getString(R.string.max_per_back_des_2));
                break;
            case R.id.turbo_charging:
                title.setText(getString(R.string.turbo_charging));
                whatItDoes.setText(getString(R.string.turbo_charging_des_1));
                whenToUse.setText(getString(R.string.turbo_charging_des_2));
                break;
            case R.id.iron_box:
                title.setText(getString(R.string.appliance_mode));
                whatItDoes.setText(getString(R.string.iron_box_mode_des_1));
                whenToUse.setText(getString(R.string.iron_box_mode_des_2));
                break;
            case R.id.holiday_mode:
                title.setText(getString(R.string.holiday_mode));
                whatItDoes.setText(getString(R.string.holiday_mode_des_1));
                whenToUse.setText(getString(R.string.holiday_mode_des_2));
                break;
            case R.id.extra_backup:
                title.setText(getString(R.string.extra_backup));
                whatItDoes.setText(getString(R.string.extra_back_up_des_1));
                whenToUse.setText(getString(R.string.extra_back_up_des_2));
                break;
        }
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sends parameter1 and then parameter2 over MQTT, only when the inverter is in WiFi mode.
     */
    private void clearMainsForceCut(String parameter1, String parameter2, int value, int itemId) {
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mInverterHomeFragment.sendCommandThroughMQTT(parameter1);
            mInverterHomeFragment.sendCommandThroughMQTT(parameter2);
        }
    }

    /**
     * Fills the radio group from the solar or the standard cut-time array, depending on
     * isDupsSolarModel.
     */
    private void showMainForceCutSetUpDialog() {

        final View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_power_cut_time_selector, null);
        RadioGroup radioGroup = dialogView.findViewById(R.id.battery_selector);
        String dupCutTime[];
        if (mInverterHomeFragment.isDupsSolarModel())
            dupCutTime = getResources().getStringArray(R.array.solar_power_cut);
        else
            dupCutTime = getResources().getStringArray(R.array.power_cut);
        for (String time : dupCutTime) {
            RadioButton radioButton = new RadioButton(getActivity());
            // Each option uses the regular font loaded from assets under the name held in
            // fontName_regular.
            radioButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
                    getString(R.string.fontName_regular)));
            radioButton.setText(time);
            radioGroup.addView(radioButton);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(dialogView);
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
            dialog.dismiss();
        });
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            // With nothing checked the group reports -1, findViewById returns null, and Yes
            // changes nothing.
            RadioButton radioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            if (radioButton != null) {
                // The entry text is matched literally against "Clear Main Force Cut"; any other
                // entry turns the cut on and shows "reconnect in" followed by the entry text.
                if (radioButton.getText().toString().equals("Clear Main Force Cut"))
                    isMainForceEnabled = false;
                else {
                    isMainForceEnabled = true;
                    mMainForceTime.setText(getString(R.string.reconnect_in) + radioButton.getText().toString());
                }
                // The choice updates only the local flag and views; nothing is written to
                // mInverterStatus or sent from this dialog.
                mMainForceTime.setVisibility(isMainForceEnabled ? View.VISIBLE : View.GONE);
                Util.animateView(mMainForceIcon);
                mMainForceSwitch.setText(getString(isMainForceEnabled ? R.string.on : R.string.off));
                setIconStatus();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

}
