/*
 * Shows an inverter's smart options (main force cut, turbo charging, appliance mode, holiday mode,
 * extra backup) and two linked regulator seek bars, and sends each change the user makes to the
 * inverter. The host InverterHomeFragment pushes status in through setData, which fills the
 * boolean flags and the seek positions. The click handler and the seek listeners check those flags
 * in a fixed order, then show a toast, ask for confirmation or apply the change. An applied change
 * flips the local flag, writes the new value into the home fragment's mInverterStatus bundle, and
 * sends it as a text command over MQTT in WiFi mode or through sendSetCommandToDevice otherwise.
 * onViewCreated must bind the views before setData or any change method runs, because all of them
 * use the view fields directly.
 */
package com.lorriro.ui.inverter;

import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;

import com.weldavik.tookit.AlertHelper;
import com.lorriro.R;
import com.lorriro.product.inverter.CommandGenerator;
import com.lorriro.product.inverter.InverterConstants.InverterCommands;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.util.Util;
import com.lorriro.view.TextView;

/**
 * Registers itself as the click listener for every info and switch icon, so onClick tells them
 * apart by view id.
 */
public class SmartSettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Switch icons whose selected state mirrors the matching flag; setIconStatus keeps them in
     * step.
     */
    private ImageButton mMainForceIcon, mTurboChargingIcon, mIronBoxIcon, mHolidayModeIcon, mExtraBackUpIcon;
    /**
     * ON/OFF labels for each option, plus the default-regulator button (mDefault) and the
     * reconnect-time text for main force cut.
     */
    private TextView mMainForceSwitch, mTurboSwitch, mIronBoxSwitch, mHolidaySwitch, mExtraBackUpSwitch,
            mDefault, mMainForceTime;
    /**
     * Info icons; each one opens showOptionInfoDialog with its own id.
     */
    private ImageView mMainForceInfo, mSeekInfo, mTurboChargingInfo, mIronBoxInfo, mHolidayModeInfo, mExtraBackUpInfo;
    /**
     * mSeekBar and mBatterySeekbar are mirrors of each other: for the same regulator value their
     * progresses always add up to 6.
     */
    private SeekBar mSeekBar, mBatterySeekbar;
    /**
     * Used for the shared status bundle, the low-battery flag, the model check and both send
     * paths; onViewCreated falls back to the parent fragment when it is null.
     */
    private InverterHomeFragment mInverterHomeFragment;
    /**
     * Last known inverter state. setData sets these flags, the change methods flip them, and every
     * guard in onClick and the seek listeners reads them.
     */
    private boolean isMainForceEnabled = false, isTurboEnabled = false, isIronBoxEnabled = false,
            isHolidayEnabled = false, isExtraBackUpEnabled = false, isMainAvailable, isUPSModeEnabled = false,
            isPowerButtonEnabled = false;
    /**
     * When true, every change path shows the registered-only toast and sends nothing.
     */
    private boolean skipConnection = false;
    /**
     * Last accepted mSeekBar progress (0 to 6). Rejected drags snap both bars back to it, so it
     * has to be updated on every accepted change, in setData and in the reset.
     */
    private int voltageRegulatorValue = 0;
    /**
     * highBitData holds the HIGH_BIT_COMMAND word from setData; only the clear-force-cut path
     * reads it, through bit 0x400.
     */
    private int value, highBitData = 0;

    /**
     * The home fragment reference is set as a field; skipConnection is also kept in the arguments
     * bundle, so a fragment the system recreates reads it back and takes its parent fragment as
     * home. When skipConnection is true, every change shows the registered-only toast instead.
     */
    public static SmartSettingsFragment newInstance(InverterHomeFragment inverterHomeFragment, boolean skipConnection) {
        Bundle mArgs = new Bundle();
        mArgs.putBoolean("skip_connection", skipConnection);
        SmartSettingsFragment fragment = new SmartSettingsFragment();
        fragment.mInverterHomeFragment = inverterHomeFragment;
        fragment.skipConnection = skipConnection;
        fragment.setArguments(mArgs);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the flag back from the arguments so that a fragment the system recreates keeps it;
        // the field value is only the fallback.
        skipConnection = requireArguments().getBoolean("skip_connection", skipConnection);
        // After recreation the home reference field is null, so the parent fragment is used, but
        // only when it has the expected type.
        if (mInverterHomeFragment == null && getParentFragment() instanceof InverterHomeFragment) {
            mInverterHomeFragment = (InverterHomeFragment) getParentFragment();
        }
        // initComponents must run before bindViewActions and setIconStatus, because both of them
        // use the view fields it fills.
        initHelpers();
        initComponents(view);
        bindViewActions();
        setIconStatus();
    }

    /**
     * Applies a status bundle from the home fragment and ignores it while the fragment is not
     * added. It sets mains availability from a bit mask, places both seek bars from
     * VOLTAGE_REGULATOR_VALUE, copies the option flags and refreshes labels, icons and the
     * force-cut time visibility.
     */
    protected void setData(Bundle bundle) {
        if (!isAdded()) {
            return;
        }
        // Only bit 0x08 counts: a status of 0x0C gives true and 0x04 gives false.
        isMainAvailable = (bundle.getInt("BACK_UP_MODE_STATUS") & 0x08) == 0x08;
        highBitData = bundle.getInt("HIGH_BIT_COMMAND");

        // A value of 0 means the default regulator setting. The bar positions then come from
        // POWER_MODE: 5 and 1 when it is true, 4 and 2 when it is false, which still add up to 6.
        if (bundle.getInt("VOLTAGE_REGULATOR_VALUE") == 0) {
            mDefault.setSelected(true);
            mSeekBar.setProgress(bundle.getBoolean("POWER_MODE") ? 5 : 4);
            mBatterySeekbar.setProgress(bundle.getBoolean("POWER_MODE") ? 1 : 2);
        } else {
            mDefault.setSelected(false);
            Log.d("currentValue",
                    "" + (bundle.getInt("VOLTAGE_REGULATOR_VALUE") - 1));
            Log.d("currentValueSecond",
                    "" + (6 - (bundle.getInt("VOLTAGE_REGULATOR_VALUE") - 1)));
            // Any other value v is stored one higher than the progress. For v = 3, mSeekBar goes
            // to 2 and mBatterySeekbar to 6 - 2 = 4.
            mSeekBar.setProgress(bundle.getInt("VOLTAGE_REGULATOR_VALUE") - 1);
            mBatterySeekbar.setProgress(6 - (bundle.getInt("VOLTAGE_REGULATOR_VALUE") - 1));

        }

        // Remembers the position just applied so a later rejected drag can restore it.
        voltageRegulatorValue = mSeekBar.getProgress();

        isMainForceEnabled = bundle.getBoolean("MAIN_FORCE_CUT");
        isTurboEnabled = bundle.getBoolean("TURBO_CHARGING");
        isIronBoxEnabled = bundle.getBoolean("IRON_BOX_MODE");
        isHolidayEnabled = bundle.getBoolean("HOLIDAY_MODE");
        isUPSModeEnabled = bundle.getBoolean("POWER_MODE");
        isPowerButtonEnabled = bundle.getBoolean("POWER_BUTTON_STATUS");
        isExtraBackUpEnabled = bundle.getBoolean("EXTRA_BACK_UP_MODE");
        // Turbo charging is only shown as active while mains is available
        if (isTurboEnabled) {
            isTurboEnabled = isMainAvailable && isTurboEnabled;
        }
        // Labels are set from the flags after the turbo adjustment, so the turbo label shows OFF
        // whenever mains is absent.
        mMainForceSwitch.setText(isMainForceEnabled ? getString(R.string.on) : getString(R.string.off));
        mTurboSwitch.setText(isTurboEnabled ? getString(R.string.on) : getString(R.string.off));
        mIronBoxSwitch.setText(isIronBoxEnabled ? getString(R.string.on) : getString(R.string.off));
        mHolidaySwitch.setText(isHolidayEnabled ? getString(R.string.on) : getString(R.string.off));
        mExtraBackUpSwitch.setText(isExtraBackUpEnabled ? getString(R.string.on) : getString(R.string.off));

        setIconStatus();

        // The reconnect-time text only shows while main force cut is on; setMainForceCutTimeData
        // fills it.
        mMainForceTime.setVisibility(isMainForceEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the reconnect text: a MAIN_FORCE_CUT_TIME of 45 gives the reconnect_in string, then
     * "45", a space and the minute string. It does not check isAdded the way setData does.
     */
    protected void setMainForceCutTimeData(Bundle bundle) {
        mMainForceTime.setText(
                getString(R.string.reconnect_in) + String.valueOf(bundle.getInt("MAIN_FORCE_CUT_TIME"))
                        + " " + getString(R.string.minute));
    }

    /**
     * Pushes the five flags to the icons' selected state. It must be called after every flag
     * change to keep icons and labels in step.
     */
    private void setIconStatus() {
        mMainForceIcon.setSelected(isMainForceEnabled);
        mTurboChargingIcon.setSelected(isTurboEnabled);
        mIronBoxIcon.setSelected(isIronBoxEnabled);
        mHolidayModeIcon.setSelected(isHolidayEnabled);
        mExtraBackUpIcon.setSelected(isExtraBackUpEnabled);
    }

    @Override
    public void onClick(View view) {
        // The six info ids only open help text. Each switch case runs a guard chain where the
        // first matching check wins, and it calls disableView with 600 on every outcome,
        // rejections included.
        switch (view.getId()) {
            case R.id.main_forced_cut:
                showOptionInfoDialog(view.getId());
                break;
            case R.id.seek_info:
                showOptionInfoDialog(view.getId());
                break;
            case R.id.holiday_mode:
                showOptionInfoDialog(view.getId());
                break;
            case R.id.turbo_charging:
                showOptionInfoDialog(view.getId());
                break;
            case R.id.iron_box:
                showOptionInfoDialog(view.getId());
                break;
            case R.id.extra_backup:
                showOptionInfoDialog(view.getId());
                break;
            case R.id.holiday_mode_icon:
                // Holiday mode turns off at once but needs the confirm dialog to turn on.
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else if (isHolidayEnabled) {
                    changeHolidayModeStatus();
                } else
                    showHolidayModeConfirmDialog();
                disableView(mHolidayModeIcon, 600);
                break;
            // The appliance-mode checks run in this order: registered only, holiday mode, mains
            // available, power button off. Only when all of them pass is the toggle offered.
            case R.id.iron_box_switch_icon:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else if (isHolidayEnabled) {
                    showInstantToast(getString(R.string.holiday_mode_active));
                } else if (isMainAvailable) {
                    showInstantToast(getString(R.string.main_already_available));
                } else if (!isPowerButtonEnabled) {
                    showInstantToast(getString(R.string.ups_switch_off));
                } else {
                    // The UPS-mode warning only shows when turning the mode on, and it does not
                    // block: the confirmation dialog still follows.
                    if (isUPSModeEnabled && !isIronBoxEnabled) {
                        showInstantToast(getString(R.string.not_recommended_in_ups_mode));
                    }
                    changeApplianceModeConfirmationDialog();
                }
                disableView(mIronBoxIcon, 600);
                break;
            // The default button uses the same guards, in the same order, as the seek bar
            // listeners, so a reset is refused exactly when a drag would be.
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
            // Only the registration and holiday checks are here; changeTurboChargingModeStatus
            // adds the mains and force-cut checks.
            case R.id.turbo_charging_icon:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else if (isHolidayEnabled) {
                    showInstantToast(getString(R.string.holiday_mode_active));
                } else {
                    changeTurboChargingModeStatus();
                }
                disableView(mTurboChargingIcon, 600);
                break;
            // This icon can only turn extra backup on, and only when the home fragment reports
            // lowBattery. When the mode is already on, the click does nothing except call
            // disableView.
            case R.id.extra_backup_switch_icon:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else if (!isExtraBackUpEnabled) {
                    if (isHolidayEnabled) {
                        showInstantToast(getString(R.string.holiday_mode_active));
                    } else {
                        if (mInverterHomeFragment.lowBattery) {
                            changeExtraBackUpModeStatus();
                        } else {
                            showInstantToast(getString(R.string.info_extra_backup_not_available));
                        }
                    }
                }
                disableView(mExtraBackUpIcon, 600);
                break;
            // When the checks pass, the time-selection dialog opens whatever the current force-cut
            // state; clearing the cut is one of its choices.
            case R.id.main_forced_cut_icon:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else if (isHolidayEnabled) {
                    showInstantToast(getString(R.string.holiday_mode_active));
                } else
                    showMainForceCutSetUpDialog();
                disableView(mMainForceIcon, 600);
                break;
        }
    }

    /**
     * A maximum of 6 gives progress 0 to 6, which the listeners send as regulator values 1 to 7; 0
     * is kept for the default reset.
     */
    private void initComponents(View rootView) {
        mSeekBar = rootView.findViewById(R.id.seekBar);
        mSeekBar.setMax(6);
        mBatterySeekbar = rootView.findViewById(R.id.seekbarBattery);
        mBatterySeekbar.setMax(6);

        mMainForceInfo = rootView.findViewById(R.id.main_forced_cut);
        mSeekInfo = rootView.findViewById(R.id.seek_info);
        mTurboChargingInfo = rootView.findViewById(R.id.turbo_charging);
        mIronBoxInfo = rootView.findViewById(R.id.iron_box);
        mHolidayModeInfo = rootView.findViewById(R.id.holiday_mode);
        mExtraBackUpInfo = rootView.findViewById(R.id.extra_backup);

        mMainForceIcon = rootView.findViewById(R.id.main_forced_cut_icon);
        mTurboChargingIcon = rootView.findViewById(R.id.turbo_charging_icon);
        mIronBoxIcon = rootView.findViewById(R.id.iron_box_switch_icon);
        mExtraBackUpIcon = rootView.findViewById(R.id.extra_backup_switch_icon);
        mHolidayModeIcon = rootView.findViewById(R.id.holiday_mode_icon);

        mMainForceSwitch = rootView.findViewById(R.id.main_force_switch);
        mTurboSwitch = rootView.findViewById(R.id.turbo_switch);
        mIronBoxSwitch = rootView.findViewById(R.id.iron_box_switch);
        mHolidaySwitch = rootView.findViewById(R.id.holiday_switch);
        mExtraBackUpSwitch = rootView.findViewById(R.id.extra_backup_switch);
        mDefault = rootView.findViewById(R.id.defaultButton);
        mMainForceTime = rootView.findViewById(R.id.main_force_time);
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

        // Only onStopTrackingTouch acts, so a drag sends a single command when it is released, not
        // one for each intermediate step.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Each rejection puts the bar back at voltageRegulatorValue, because the drag has
                // already moved it on screen.
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                    seekBar.setProgress(voltageRegulatorValue);
                } else {
                    if (isMainAvailable) {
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
                        // Progress 0 or 6 is an end of the range set by setMax(6); reaching it
                        // gives a 50 ms vibration.
                        if (seekBar.getProgress() == 6 || seekBar.getProgress() == 0) {
                            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                        }
                        mDefault.setSelected(false);
                        // The stored and sent value is progress + 1. Releasing at 2 stores 3,
                        // sends 3 and moves the battery bar to 6 - 2 = 4.
                        mInverterHomeFragment.mInverterStatus.putInt("VOLTAGE_REGULATOR_VALUE",
                                seekBar.getProgress() + 1);
                        mBatterySeekbar.setProgress(6 - seekBar.getProgress());
                        voltageRegulatorValue = seekBar.getProgress();
                        // Only logs the generated command; the send below builds it again from the
                        // same value.
                        Log.d("commandintencity", "" + CommandGenerator.setVoltageRegulatorCommand(seekBar.getProgress() + 1));
                        // In WiFi mode the value goes out as text appended to the "VG035:" prefix;
                        // otherwise CommandGenerator builds the device command from the same
                        // number.
                        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                            mInverterHomeFragment.sendCommandThroughMQTT("VG035:" + (seekBar.getProgress() + 1));
                        } else {
                            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_VOLTAGE_REGULATOR_VALUE,
                                    CommandGenerator.setVoltageRegulatorCommand(seekBar.getProgress() + 1));
                        }
                        disableView(seekBar, 600);
                        showInstantToast(getString(R.string.info_regulator));
                    }
                }
            }
        });

        // The battery bar runs the other way: position b stands for regulator value 6 - b + 1 = 7
        // - b.
        mBatterySeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A rejection restores both bars, because the battery bar's position comes from
                // the main bar's saved value.
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                    mSeekBar.setProgress(voltageRegulatorValue);
                    seekBar.setProgress(
                            6 - voltageRegulatorValue);
                } else {
                    if (isMainAvailable) {
                        showInstantToast(getString(R.string.main_already_available));
                        mSeekBar.setProgress(voltageRegulatorValue);
                        seekBar.setProgress(
                                6 - voltageRegulatorValue);
                    } else if (!isPowerButtonEnabled) {
                        showInstantToast(getString(R.string.ups_switch_off));
                        mSeekBar.setProgress(voltageRegulatorValue);
                        seekBar.setProgress(
                                6 - voltageRegulatorValue);
                    } else if (isHolidayEnabled) {
                        showInstantToast(getString(R.string.holiday_mode_active));
                        mSeekBar.setProgress(voltageRegulatorValue);
                        seekBar.setProgress(
                                6 - voltageRegulatorValue);
                    } else if (isIronBoxEnabled) {
                        showInstantToast(getString(R.string.appliance_mode_active));
                        mSeekBar.setProgress(voltageRegulatorValue);
                        seekBar.setProgress(
                                6 - voltageRegulatorValue);
                    } else {
                        if (seekBar.getProgress() == 6 || seekBar.getProgress() == 0) {
                            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                        }
                        mDefault.setSelected(false);
                        // Releasing the battery bar at 1 stores 6 - 1 + 1 = 6, sets mSeekBar to 5
                        // and records 5 as the accepted position.
                        mInverterHomeFragment.mInverterStatus.putInt("VOLTAGE_REGULATOR_VALUE",
                                6 - seekBar.getProgress() + 1);
                        mSeekBar.setProgress(6 - seekBar.getProgress());
                        voltageRegulatorValue = mSeekBar.getProgress();
                        // Send command through MQTT in WiFi mode, otherwise directly to the device
                        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                            mInverterHomeFragment.sendCommandThroughMQTT(
                                    "VG035:" + (6 - seekBar.getProgress() + 1));
                        } else {
                            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_VOLTAGE_REGULATOR_VALUE,
                                    CommandGenerator.setVoltageRegulatorCommand(
                                            6 - seekBar.getProgress() + 1));
                        }
                        disableView(seekBar, 600);
                        showInstantToast(getString(R.string.info_regulator));
                    }
                }
            }
        });
    }

    /**
     * Turbo charging can only change while mains is available and main force cut is off; otherwise
     * the main-not-available toast shows. Turning it on asks for confirmation, while turning it
     * off applies at once.
     */
    private void changeTurboChargingModeStatus() {
        if (isMainAvailable && !isMainForceEnabled) {
            if (!isTurboEnabled) {
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option,
                        null);
                TextView titleText = dialogView.findViewById(R.id.titleText);
                TextView descriptionText = dialogView.findViewById(R.id.descriptionText);
                TextView confirmText = dialogView.findViewById(R.id.confirmText);
                titleText.setText(getString(R.string.turbo_charging));
                descriptionText.setText(getString(R.string.info_turbo_charge));
                confirmText.setText(getString(R.string.confirm_turbo_charge));
                AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity()).setView(dialogView);
                mAlertBuilder.setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    changeTurboChargingStatus();
                });
                mAlertBuilder.setNegativeButton(getString(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
                alertDialog = mAlertBuilder.create();
                alertDialog.show();
            } else {
                changeTurboChargingStatus();
            }
        } else
            showInstantToast(getString(R.string.main_not_available));
    }

    /**
     * The flag is flipped first, so the status bundle, the command and the label all use the new
     * value. A true flag sends "1" over MQTT, a false flag sends "0".
     */
    private void changeTurboChargingStatus() {
        isTurboEnabled = !isTurboEnabled;
        vibrateDevice();
        mInverterHomeFragment.mInverterStatus.putBoolean("TURBO_CHARGING", isTurboEnabled);
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mInverterHomeFragment.sendCommandThroughMQTT("VG099:" + (isTurboEnabled ? "1" : "0"));
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_TURBO_CHARGING,
                    CommandGenerator.setTurboChargingCommand(isTurboEnabled));
        }
        Util.animateView(mTurboChargingIcon);
        mTurboSwitch.setText(isTurboEnabled ? getString(R.string.on) : getString(R.string.off));
        setIconStatus();
    }

    /**
     * Only turning appliance mode on goes through the confirmation dialog; turning it off calls
     * changeApplianceModeStatus directly.
     */
    private void changeApplianceModeConfirmationDialog() {
        if (!isIronBoxEnabled) {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option,
                    null);
            TextView titleText = dialogView.findViewById(R.id.titleText);
            TextView descriptionText = dialogView.findViewById(R.id.descriptionText);
            TextView confirmText = dialogView.findViewById(R.id.confirmText);
            titleText.setText(getString(R.string.appliance_mode));
            descriptionText.setText(getString(R.string.info_appliance_mode));
            confirmText.setText(getString(R.string.confirm_appliance_mode));
            AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity()).setView(dialogView);
            mAlertBuilder.setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
                dialogInterface.dismiss();
                changeApplianceModeStatus();
            });
            mAlertBuilder.setNegativeButton(getString(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
            alertDialog = mAlertBuilder.create();
            alertDialog.show();
        } else {
            changeApplianceModeStatus();
        }
    }

    /**
     * Same sequence as the turbo toggle: flip the flag, vibrate, update the shared bundle, send
     * over MQTT or to the device, then animate and refresh the label and icons.
     */
    private void changeApplianceModeStatus() {
        isIronBoxEnabled = !isIronBoxEnabled;
        vibrateDevice();
        mInverterHomeFragment.mInverterStatus.putBoolean("IRON_BOX_MODE", isIronBoxEnabled);
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mInverterHomeFragment.sendCommandThroughMQTT("VG036:" + (isIronBoxEnabled ? "1" : "0"));
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_IRON_BOX_MODE,
                    CommandGenerator.setIronBoxModeCommand(isIronBoxEnabled));
        }
        Util.animateView(mIronBoxIcon);
        mIronBoxSwitch.setText(isIronBoxEnabled ? getString(R.string.on) : getString(R.string.off));
        setIconStatus();
    }

    /**
     * Only used for turning holiday mode on, because onClick calls changeHolidayModeStatus
     * directly when the mode is already active.
     */
    private void showHolidayModeConfirmDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option,
                null);
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity()).setView(dialogView);
        TextView titleText = dialogView.findViewById(R.id.titleText);
        TextView descriptionText = dialogView.findViewById(R.id.descriptionText);
        TextView confirmText = dialogView.findViewById(R.id.confirmText);
        titleText.setText(getString(R.string.holiday_mode));
        descriptionText.setText(getString(R.string.info_holiday_mode));
        confirmText.setText(getString(R.string.confirm_holiday_mode));
        mAlertBuilder.setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            changeHolidayModeStatus();
        });
        mAlertBuilder.setNegativeButton(getString(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
        alertDialog = mAlertBuilder.create();
        alertDialog.show();
    }

    /**
     * Acts only while extra backup is off. The OK callback therefore always switches it from off
     * to on, and cancel leaves everything unchanged.
     */
    private void changeExtraBackUpModeStatus() {
        if (!isExtraBackUpEnabled) {
            AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity());
            mAlertBuilder.setTitle(getString(R.string.info_extra_back_up_title));
            mAlertBuilder.setMessage(getString(R.string.info_extra_back_up_des));
            mAlertBuilder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
                dialogInterface.dismiss();
                isExtraBackUpEnabled = !isExtraBackUpEnabled;
                vibrateDevice();
                mInverterHomeFragment.mInverterStatus.putBoolean("EXTRA_BACK_UP_MODE", isExtraBackUpEnabled);
                if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                    mInverterHomeFragment.sendCommandThroughMQTT("VG072:" + (isExtraBackUpEnabled ? "1" : "0"));
                } else {
                    mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_EXTRA_BACKUP,
                            CommandGenerator.setExtraBackUpCommand(isExtraBackUpEnabled));
                }
                Util.animateView(mExtraBackUpIcon);
                mExtraBackUpSwitch.setText(isExtraBackUpEnabled ? getString(R.string.on) : getString(R.string.off));
                setIconStatus();
            });
            mAlertBuilder.setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss());
            alertDialog = mAlertBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Flips holiday mode and sends it. While it is on, most other switches and both seek bars
     * refuse changes with the holiday-mode toast.
     */
    private void changeHolidayModeStatus() {
        isHolidayEnabled = !isHolidayEnabled;
        vibrateDevice();
        mInverterHomeFragment.mInverterStatus.putBoolean("HOLIDAY_MODE", isHolidayEnabled);
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mInverterHomeFragment.sendCommandThroughMQTT("VG100:" + (isHolidayEnabled ? "1" : "0"));
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_HOLIDAY_MODE,
                    CommandGenerator.setHolidayModeCommand(isHolidayEnabled));
        }
        Util.animateView(mHolidayModeIcon);
        mHolidaySwitch.setText(isHolidayEnabled ? getString(R.string.on) : getString(R.string.off));
        setIconStatus();
    }

    /**
     * Sends regulator value 0, which setData reads as the default, and then moves the bars to the
     * same default positions setData would choose.
     */
    private void resetVoltageRegulatorValue() {
        vibrateDevice();
        mInverterHomeFragment.mInverterStatus.putInt("VOLTAGE_REGULATOR_VALUE", 0);
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mInverterHomeFragment.sendCommandThroughMQTT("VG035:0");
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_VOLTAGE_REGULATOR_VALUE,
                    CommandGenerator.setVoltageRegulatorCommand(0));
        }
        Util.animateView(mDefault);
        setIconStatus();
        mDefault.setSelected(true);

        // POWER_MODE is read from the home fragment's status bundle, not from isUPSModeEnabled. A
        // true value gives progress 5 and a battery bar of 1.
        if (mInverterHomeFragment.mInverterStatus.getBoolean("POWER_MODE")) {
            mSeekBar.setProgress(5);
        } else {
            mSeekBar.setProgress(4);
        }
        mBatterySeekbar.setProgress(6 - mSeekBar.getProgress());
        voltageRegulatorValue = mSeekBar.getProgress();
    }

    /**
     * Fills the shared info layout with the title and two description texts for the clicked info
     * id; any other id leaves the layout's own texts in place.
     */
    private void showOptionInfoDialog(int info) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_smart_settings_info, null);
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity()).setView(dialogView);
        mAlertBuilder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> dialogInterface.dismiss());
        TextView titleText = dialogView.findViewById(R.id.titleText);
        TextView whatItDoes = dialogView.findViewById(R.id.whatItDoes);
        TextView whenToUse = dialogView.findViewById(R.id.whenToUse);
        switch (info) {
            case R.id.main_forced_cut:
                titleText.setText(getString(R.string.main_forced_cut));
                whatItDoes.setText(getString(R.string.main_force_cut_des_1));
                whenToUse.setText(getString(R.string.main_force_cut_des_2));
                break;
            case R.id.seek_info:
                titleText.setText(getString(R.string.seek_info));
                whatItDoes.setText(getString(R.string.max_per_back_des_1));
                whenToUse.setText(getString(R.string.max_per_back_des_2));
                break;
            case R.id.turbo_charging:
                titleText.setText(getString(R.string.turbo_charging));
                whatItDoes.setText(getString(R.string.turbo_charging_des_1));
                whenToUse.setText(getString(R.string.turbo_charging_des_2));
                break;
            case R.id.extra_backup:
                titleText.setText(getString(R.string.extra_backup));
                whatItDoes.setText(getString(R.string.extra_back_up_des_1));
                whenToUse.setText(getString(R.string.extra_back_up_des_2));
                break;
            case R.id.iron_box:
                titleText.setText(getString(R.string.appliance_mode));
                whatItDoes.setText(getString(R.string.iron_box_mode_des_1));
                whenToUse.setText(getString(R.string.iron_box_mode_des_2));
                break;
            case R.id.holiday_mode:
                titleText.setText(getString(R.string.holiday_mode));
                whatItDoes.setText(getString(R.string.holiday_mode_des_1));
                whenToUse.setText(getString(R.string.holiday_mode_des_2));
                break;
        }
        alertDialog = mAlertBuilder.create();
        alertDialog.show();
    }

    /**
     * Builds a radio button for each force-cut option and applies the chosen one when the user
     * confirms.
     */
    private void showMainForceCutSetUpDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_power_cut_time_selector, null);
        RadioGroup radioGroup = dialogView.findViewById(R.id.battery_selector);
        String[] powerCuts;
        // The option labels come from one of two string arrays, depending on isDupsSolarModel.
        if (mInverterHomeFragment.isDupsSolarModel()) {
            powerCuts = getResources().getStringArray(R.array.solar_power_cut);
        } else {
            powerCuts = getResources().getStringArray(R.array.power_cut);
        }
        // Each label becomes a radio button with the regular font from assets. None of them starts
        // checked.
        for (String cut : powerCuts) {
            RadioButton mRadioButton = new RadioButton(getActivity());
            mRadioButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.fontName_regular)));
            mRadioButton.setText(cut);
            radioGroup.addView(mRadioButton);
        }
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(getActivity()).setView(dialogView);
        mAlertBuilder.setNegativeButton(getString(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
        mAlertBuilder.setPositiveButton(getString(R.string.yes), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            // If no checked button is found, the null check skips every change and the button only
            // dismisses the dialog.
            RadioButton applySelectedBattery = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            if (applySelectedBattery != null && applySelectedBattery.getText() != null) {
                // Options are matched by their exact label text, so each label in both arrays must
                // equal one of these cases. Any other label changes nothing, although the label
                // and icon refresh below still runs.
                switch (applySelectedBattery.getText().toString()) {
                    case "Clear Main Force Cut":
                        if (mInverterHomeFragment.isDupsSolarModel()) {
                            // On solar models with bit 0x400 of highBitData set, clearing needs a
                            // second confirmation. The flag changes only in that callback, so the
                            // refresh after the switch uses the previous value, and the callback
                            // repeats the UI updates itself.
                            if ((highBitData & 0x400) == 0x400) {
                                mAlertHelper.showAlert("", getString(R.string.forced_cut_pop_up),
                                        getString(R.string.yes), getString(R.string.no),
                                        (dialog, which) -> {
                                            isMainForceEnabled = false;
                                            setMainsForceCut("VG037:-1", "VG038:0",
                                                    InverterCommands.CMD_SET_MAIN_FORCE_CUT_TIME_CLEAR, -1);
                                            mMainForceTime.setVisibility(View.GONE);
                                            mMainForceSwitch.setText(getString(R.string.off));
                                            setIconStatus();
                                        },
                                        new AlertHelper.NegativeCallBack() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        },
                                        false);
                            } else {
                                // Without the 0x400 bit, the solar model clears at once, the same
                                // way as the other models.
                                isMainForceEnabled = false;
                                setMainsForceCut("VG037:-1", "VG038:0",
                                        InverterCommands.CMD_SET_MAIN_FORCE_CUT_TIME_CLEAR, -1);
                            }
                        } else {
                            isMainForceEnabled = false;
                            setMainsForceCut("VG037:-1", "VG038:0",
                                    InverterCommands.CMD_SET_MAIN_FORCE_CUT_TIME_CLEAR, -1);
                        }
                        break;
                    // Each timed option turns force cut on and passes its minutes both in the MQTT
                    // text and as the minutes argument.
                    case "30 Min":
                        isMainForceEnabled = true;
                        setMainsForceCut("VG037:30", "VG038:1",
                                InverterCommands.CMD_SET_MAIN_FORCE_CUT_TIME, 30);
                        break;
                    case "60 Min":
                        isMainForceEnabled = true;
                        setMainsForceCut("VG037:60", "VG038:1",
                                InverterCommands.CMD_SET_MAIN_FORCE_CUT_TIME, 60);
                        break;
                    case "120 Min":
                        isMainForceEnabled = true;
                        setMainsForceCut("VG037:120", "VG038:1",
                                InverterCommands.CMD_SET_MAIN_FORCE_CUT_TIME, 120);
                        break;
                    case "180 Min":
                        isMainForceEnabled = true;
                        setMainsForceCut("VG037:180", "VG038:1",
                                InverterCommands.CMD_SET_MAIN_FORCE_CUT_TIME, 180);
                        break;
                    case "240 Min":
                        isMainForceEnabled = true;
                        setMainsForceCut("VG037:240", "VG038:1",
                                InverterCommands.CMD_SET_MAIN_FORCE_CUT_TIME, 240);
                        break;
                }
                // Refreshes the time visibility, label and icon from the flag as it stands after
                // the switch.
                mMainForceTime.setVisibility(isMainForceEnabled ? View.VISIBLE : View.GONE);
                Util.animateView(mMainForceIcon);
                mMainForceSwitch.setText(isMainForceEnabled ? getString(R.string.on) : getString(R.string.off));
                setIconStatus();
            }
        });
        alertDialog = mAlertBuilder.create();
        alertDialog.show();
    }

    /**
     * In WiFi mode, sends the time string first and the status string second, as two MQTT
     * messages. Otherwise one device command carries commandId and the minutes, with -1 meaning
     * clear.
     */
    private void setMainsForceCut(String mfCutTime, String mfCutStatus, int commandId,
                                  int minutes) {
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mInverterHomeFragment.sendCommandThroughMQTT(mfCutTime);
            mInverterHomeFragment.sendCommandThroughMQTT(mfCutStatus);
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(commandId,
                    CommandGenerator.setMainsForcedCutTimeCommand(minutes));
        }
    }
}
