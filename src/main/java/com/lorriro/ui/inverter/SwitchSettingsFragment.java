/*
 * Shows and changes an inverter's switch settings: power mode, charging mode and the battery type
 * lock, plus power saver mode, daytime load usage and night forced cut time on models where
 * isDupsSolarModel() is true. The owning InverterHomeFragment passes a status Bundle into setData,
 * which stores the values in fields and redraws each row. onClick then sends each tap to a
 * confirmation dialog, an info dialog or a toast. A confirmed change updates the field and the UI
 * at once. It sends the new value as a "VGxxx:value" MQTT command when the inverter is in WiFi
 * mode, or as a CommandGenerator command otherwise, and some changes are also written into the
 * home fragment's mInverterStatus bundle.
 */
package com.lorriro.ui.inverter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.lorriro.R;
import com.lorriro.product.inverter.CommandGenerator;
import com.lorriro.product.inverter.InverterConstants.InverterCommands;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.product.inverter.internet.DataUtil;
import com.lorriro.util.Util;
import com.lorriro.view.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements OnClickListener itself, so every clickable control is handled by the single onClick
 * switch, keyed by view id.
 */
public class SwitchSettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Battery lock count at which a battery type change becomes allowed. Below it, the status row
     * shows how many counts remain, e.g. a count of 12 shows 18.
     */
    private final int TYPE_CHANGE_TIMER_THRESHOLD = 30;
    /**
     * Owner that supplies the model check, the shared mInverterStatus bundle and both command
     * channels. It is set only through newInstance.
     */
    private InverterHomeFragment mInverterHomeFragment;

    private RelativeLayout rlView;

    private View mContainerPowerSaveMode, mContainerDayTimeLoad;
    private TextView mSelectedMode;
    private TextView mBatteryTypeChangeStatus;
    private TextView mTextInverterMode;
    private TextView mChargingMode;
    private TextView mBatteryType;
    private TextView mBatteryTypeLabel;
    private AppCompatImageView mModeSwitch;
    private AppCompatImageView mModeBatteryType;
    /**
     * 0 is normal, 1 is UPS, and anything else is shown as equipment mode. changeModeSelected
     * reaches 2 only when isDupsSolarModel() is true.
     */
    private int mUpsModeStatus;
    /**
     * Battery type lock count, taken from the bundle or from the cached MQTT info packet and
     * compared with TYPE_CHANGE_TIMER_THRESHOLD.
     */
    private int mBatteryLockStatus;
    private int mPowerSaverModeStatus;
    private TextView mPowerSaveMode;
    private TextView mDayTimeSelectedMode;
    private int mDayTimeLoadUsageStatus;
    private AppCompatImageView mPowerModeIndicator;
    private AppCompatImageView mDayTimeSelectedModeIndicator;
    private ImageView mNightCutType;
    private ImageView mDayTimeLoadInfo;
    /**
     * When true, the controls that would send commands show a "registered only" toast instead. The
     * info icons and the power saver switch do not check it.
     */
    private boolean skipConnection = false;
    private TextView mNightCutStatus;
    private boolean isMainForceEnabled;
    private int mNightForceCutValue;
    private ImageView mNightCutInfo;
    /**
     * Bit flags from the HIGH_BIT_COMMAND key. The bit with value 1024 decides whether the night
     * forced cut row is shown and can be tapped.
     */
    private int highBitData = 0;
    /**
     * Cleared for 15 seconds after a battery timer reset in WiFi mode. During that time setData
     * keeps the local count of 0 instead of reading it from the cached info packet.
     */
    private boolean readInfo = true;

    /**
     * The owner fragment and the skip flag are assigned straight to fields, and the argument
     * Bundle stays empty.
     */
    public static SwitchSettingsFragment newInstance(InverterHomeFragment inverterHomeFragment, boolean isSkip) {
        Bundle args = new Bundle();
        SwitchSettingsFragment fragment = new SwitchSettingsFragment();
        fragment.mInverterHomeFragment = inverterHomeFragment;
        fragment.skipConnection = isSkip;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_switch_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run before bindViewActions, which attaches listeners to the views that
        // initView looks up.
        initView(view);
        bindViewActions();
    }

    private void initView(View view) {
         mContainerPowerSaveMode = view.findViewById(R.id.container_power_save_mode);
         mContainerDayTimeLoad = view.findViewById(R.id.container_day_time_load);

        mSelectedMode = view.findViewById(R.id.selected_mode);
        mBatteryTypeChangeStatus = view.findViewById(R.id.batteryTypeChangeStatus);
        mTextInverterMode = view.findViewById(R.id.text_inverter_mode);
        mChargingMode = view.findViewById(R.id.charging_mode);
        mBatteryType = view.findViewById(R.id.battery_type);
        mBatteryTypeLabel = view.findViewById(R.id.battery_type_label);
        mModeSwitch = view.findViewById(R.id.mode_switch);
        mModeBatteryType = view.findViewById(R.id.mode_battery_type);

        mChargingModeInfo = view.findViewById(R.id.charging_mode_info);
        mBatteryTypeInfo = view.findViewById(R.id.battery_type_info);
        mModeSelectedInfo = view.findViewById(R.id.selected_mode_info);
        mNightCutType = view.findViewById(R.id.night_cut_type);
        mPowerSaverModeInfo = view.findViewById(R.id.power_saver_mode_info);
        mDayTimeLoadInfo = view.findViewById(R.id.day_time_load_info);
        mNightCutInfo = view.findViewById(R.id.night_cut_info);
        mNightCutStatus = view.findViewById(R.id.night_cut_label);
        // llView and rlView are the two parts of the night cut row, shown or hidden together in
        // setUpComponentsByDupsModel.
        llView = view.findViewById(R.id.viewNight);
        rlView = view.findViewById(R.id.rlNight);
    }

    /**
     * Declared below initView but filled by it, then given click listeners in bindViewActions.
     */
    private ImageView mChargingModeInfo;
    private ImageView mBatteryTypeInfo;
    private ImageView mModeSelectedInfo;
    private ImageView mPowerSaverModeInfo;
    private View llView;

    /**
     * Registers this fragment as the listener for the controls present from the start. The power
     * saver and daytime load switches are registered later in configureComponentsByDupsModel,
     * because they are looked up only when their containers are first shown.
     */
    private void bindViewActions() {
        mModeSwitch.setOnClickListener(this);
        mModeBatteryType.setOnClickListener(this);
        mChargingModeInfo.setOnClickListener(this);
        mBatteryTypeInfo.setOnClickListener(this);
        mModeSelectedInfo.setOnClickListener(this);
        mPowerSaverModeInfo.setOnClickListener(this);
        mDayTimeLoadInfo.setOnClickListener(this);
        mNightCutType.setOnClickListener(this);
        mNightCutInfo.setOnClickListener(this);
    }

    /**
     * Refreshes every row from a status Bundle. It does nothing while the fragment is not
     * attached, since getString and getContext need it.
     */
    protected void setData(Bundle info) {
        if (isAdded()) {
            // highBitData must be set before setUpComponentsByDupsModel, which tests it to decide
            // whether to show the night cut row.
            highBitData = info.getInt("HIGH_BIT_COMMAND");
            setUpComponentsByDupsModel(info);
            mUpsModeStatus = info.getInt("POWER_MODE_STATUS");
            mSelectedMode.setText(getUpsMode());
            mModeSwitch.setImageResource(getUpsModeIcon());
            Log.e("model ", "model "+info.getString("model_name")+" "+info.getInt("CHARGING_MODE"));
            String nameModel = info.getString("model_name", "");
            // Mode 0 shows low charging only when the model name contains the smart_2300 string,
            // else normal. 1 shows high and 2 shows normal. Any other value leaves the previous
            // text in place.
            switch (info.getInt("CHARGING_MODE")) {
                case 0:
                    if (nameModel.contains(getString(R.string.smart_2300))) {
                        mChargingMode.setText(getString(R.string.low_charging));
                    } else {
                        mChargingMode.setText(getString(R.string.normal_charging));
                    }
                    break;
                case 1:
                    mChargingMode.setText(getString(R.string.high_charging));
                    break;
                case 2: //Normal
                    mChargingMode.setText(getString(R.string.normal_charging));
                    break;
            }
            mBatteryType.setText(Util.getBatteryTypeTL(getContext(), info.getInt("BATTERY_TYPE")));


            // In WiFi mode an "info" request is sent, then the lock count is read from the cached
            // current info packet. Otherwise it comes from the bundle, with 0 as the default.
            if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                mInverterHomeFragment.sendCommandThroughMQTT("info");

                if (DataUtil.getInstance().getCurrentInfoPacket() != null && readInfo) {
                    mBatteryLockStatus = Util.toInt(DataUtil.getInstance().getCurrentInfoPacket().getVG076().getVG073());
                }
                // A value of -1 is treated as 0. If no packet is cached or readInfo is false, the
                // previous count stays.
                mBatteryLockStatus = mBatteryLockStatus == -1 ? 0 : mBatteryLockStatus;
            } else {
                mBatteryLockStatus = info.getInt("BATTERY_LOCK_STATUS", 0);
            }


            // At or above the threshold the change is unlocked. Below it the text gets the
            // remaining count, e.g. 30 - 25 = 5.
            mBatteryTypeChangeStatus.setText(mBatteryLockStatus >= TYPE_CHANGE_TIMER_THRESHOLD
                    ? getString(R.string.battery_type_change_locked)
                    : getString(R.string.battery_type_locked, TYPE_CHANGE_TIMER_THRESHOLD - mBatteryLockStatus));

            mModeBatteryType.setImageResource(getModeBatteryTypeImage());
        }
    }

    /**
     * Turns a night cut value into a clock label at 1800 counts per hour. For example, 34200 /
     * 1800 = 19 with remainder 0 gives "19:0.0", which the lenient hh:mm parse reads as 19:00 and
     * displays as "07:00 PM".
     */
    private void convertNightForce(int powerCutTime) {

        int hours = powerCutTime/1800;
        int minutes = powerCutTime%1800;
        // The remainder becomes a fraction of an hour, so 900 gives 0.5 * 60 = 30.0 minutes. The
        // parse stops at the dot and keeps only the whole minutes.
        float minu = (float)minutes/1800;
        String time =  hours+":"+minu*60;

        SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm");
        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm aa");

        // A parse failure is ignored and leaves the icon, the text and isMainForceEnabled
        // unchanged.
        try {
            Date date = parseFormat.parse(time);
            String result = displayFormat.format(date);
            // 14400 is the value sent for "No Force Cut". It shows the no-cut icon and text
            // instead of a time, and clears isMainForceEnabled.
            if (powerCutTime == 14400){
                mNightCutType.setImageResource(R.drawable.ic_inverter_forced_power_cut);
                mNightCutStatus.setText(getString(R.string.no_force_cut));
                isMainForceEnabled = false;

            } else {
                mNightCutType.setImageResource(R.drawable.ic_inverter_forced_power_selected);
                isMainForceEnabled = true;
                mNightCutStatus.setText(result);
            }
        } catch (ParseException e) {
        }
    }

    /**
     * Only UPS mode (1) gets the selected icon; normal and equipment mode both show the inactive
     * one.
     */
    private int getUpsModeIcon() {
        return mUpsModeStatus == 1 ?  R.drawable.ic_mode_selected : R.drawable.ic_mode_inactive;
    }

    /**
     * Any status other than 1 or 0 is shown as equipment mode.
     */
    private String getUpsMode() {
        return mUpsModeStatus == 1 ? getString(R.string.ups_mode)
                : getString(mUpsModeStatus == 0 ? R.string.normal_mode : R.string.sm_equipment_mode);
    }

    /**
     * A count equal to the threshold gives the selected lock icon and one above it gives the
     * inactive lock icon. Below the threshold it gives the selected unlock icon.
     */
    private int getModeBatteryTypeImage() {
        if (mBatteryLockStatus >= TYPE_CHANGE_TIMER_THRESHOLD) {
            if (mBatteryLockStatus <= TYPE_CHANGE_TIMER_THRESHOLD) {
                return R.drawable.ic_battery_type_lock_selected;
            } else {
                return R.drawable.ic_battery_type_lock_inactive;
            }
        } else {
            if (mBatteryLockStatus <= TYPE_CHANGE_TIMER_THRESHOLD) {
                return R.drawable.ic_battery_type_unlock_selected;
            } else {
                return R.drawable.ic_battery_type_unlock_inactive;
            }
        }
    }

    //Solar/DUPS Charging

    private void setUpComponentsByDupsModel(Bundle info) {
        // Only models where isDupsSolarModel() is true read the power saver, daytime load and
        // night cut values. For other models these rows stay as the layout defines them.
        if (mInverterHomeFragment.isDupsSolarModel()) {
            mPowerSaverModeStatus = info.getInt("POWER_SAVER_MODE");
            mDayTimeLoadUsageStatus = info.getInt("DAY_TIME_LOAD_USAGE");
            configureComponentsByDupsModel();
            // For example, highBitData 1536 has the 1024 bit set, so the row is shown and
            // NIGHT_FORCE_CUT is converted; 512 hides the row.
            if ((highBitData & 1024) == 1024) {
                llView.setVisibility(View.VISIBLE);
                rlView.setVisibility(View.VISIBLE);
                convertNightForce(info.getInt("NIGHT_FORCE_CUT"));
            } else {
                llView.setVisibility(View.GONE);
                rlView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Container visibility serves as a first-run flag. The block runs once, so the labels get
     * their solar suffix only once and the inner views are looked up before the lines below use
     * them.
     */
    private void configureComponentsByDupsModel() {
        if (mContainerPowerSaveMode.getVisibility() != View.VISIBLE) {
            mContainerPowerSaveMode.setVisibility(View.VISIBLE);
            mContainerDayTimeLoad.setVisibility(View.VISIBLE);
            mTextInverterMode.append("/" + getString(R.string.sm_equipment));
            mBatteryTypeLabel.append("/" + getString(R.string.battery_type_local));
            mPowerSaveMode = mContainerPowerSaveMode.findViewById(R.id.power_saver_selected_mode);
            mPowerModeIndicator = mContainerPowerSaveMode.findViewById(R.id.power_saver_mode_switch);
            mDayTimeSelectedMode = mContainerDayTimeLoad.findViewById(R.id.day_time_selected_mode);
            mDayTimeSelectedModeIndicator = mContainerDayTimeLoad.findViewById(R.id.day_time_load_switch);
            mPowerModeIndicator.setOnClickListener(this);
            mDayTimeSelectedModeIndicator.setOnClickListener(this);
        }
        // Power saver 0 shows normal with the inactive icon, and any other value shows max with
        // the selected icon. Daytime load 0 shows yes with the selected icon, and any other value
        // shows no.
        mPowerSaveMode.setText(getString(mPowerSaverModeStatus == 0 ? R.string.sm_normal : R.string.sm_max));
        mPowerModeIndicator.setImageResource(mPowerSaverModeStatus == 0 ? R.drawable.ic_power_saved_mode_inactive
                : R.drawable.ic_power_saved_mode_selected);
        mDayTimeSelectedMode.setText(getString(mDayTimeLoadUsageStatus == 0 ? R.string.yes : R.string.no));
        mDayTimeSelectedModeIndicator.setImageResource(mDayTimeLoadUsageStatus == 0 ? R.drawable.ic_day_time_load_selected :
                R.drawable.ic_day_time_load_inactive);
    }

//On Click Events

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.mode_switch:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else {
                    // A tap at the last mode (2 for solar models, 1 otherwise) wraps to 0 without
                    // confirmation. Any other mode asks first.
                    if (mInverterHomeFragment.isDupsSolarModel() ? mUpsModeStatus == 2 : mUpsModeStatus == 1) {
                        changeModeSelected();
                    } else {
                        showUPSModeConfirmDialog();
                    }
                }
                // Runs in every branch, including the toast branch, with 600 as its argument.
                disableView(mModeSwitch, 600);
                break;

            case R.id.mode_battery_type:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else {
                    // Below the threshold the tap does nothing; the status text already shows the
                    // remaining count.
                    if (mBatteryLockStatus >= TYPE_CHANGE_TIMER_THRESHOLD) {
                        showBatteryTypeConfirmDialog();
                    }
                }
                break;

            case R.id.selected_mode_info:
            case R.id.charging_mode_info:
            case R.id.battery_type_info:
            case R.id.power_saver_mode_info:
            case R.id.day_time_load_info:
            case R.id.night_cut_info:
                showOptionInfoDialog(view.getId());
                break;

            // Only shows an explanation dialog. It neither checks skipConnection nor changes the
            // mode.
            case R.id.power_saver_mode_switch:
                showPowerSaverSwitchConfirmationDialog();
                break;
            case R.id.night_cut_type:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else {
                    // Same 1024 bit test as in setUpComponentsByDupsModel, so the dialog opens
                    // only while the row is shown.
                    if ((highBitData & 1024) == 1024) {
                        showMainForceCutSetUpDialog();
                    }
                }
                break;

            case R.id.day_time_load_switch:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else {
                    // Daytime load usage can be toggled only while the power saver status is 1;
                    // otherwise an error toast is shown.
                    if (mPowerSaverModeStatus == 1) {
                        showDayTimeLoadUsageSwitchConfirmationDialog();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_set_day_time_load, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Builds one radio button per R.array.power_cut_time entry. On Yes, it maps the checked label
     * to a value, sends it as VG219 over MQTT or as a night cut set command, and redraws the row
     * through convertNightForce.
     */
    private void showMainForceCutSetUpDialog(){
        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_power_cut_time_selector, null);
        RadioGroup mRadioGroup = v.findViewById(R.id.battery_selector);
        TextView tvHeading = v.findViewById(R.id.tvHeading);
        tvHeading.setText(getString(R.string.select_night_forced_cut_time));
        // The case labels below must match these array entries exactly, since the checked button
        // is matched by its text.
        for (String mode : getResources().getStringArray(R.array.power_cut_time)) {
            RadioButton mRadioButton = new RadioButton(getActivity());
            mRadioButton.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.fontName_regular)));
            mRadioButton.setText(mode);
            mRadioGroup.addView(mRadioButton);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v);
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            // With nothing checked the id is -1, the lookup yields null, and nothing is sent.
            RadioButton radioButton = mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
            // Kept when the label matches no case. In that case no command is sent, and the row is
            // redrawn as 32400, i.e. 06:00 PM.
            int mnight_forced_cut = 32400;

                if (radioButton != null) {
                    // Check the Selected Radio Button's Text
                    if(radioButton.getText()!= null ) {
                        switch (radioButton.getText().toString()) {
                            // Each value is the hour times 1800, e.g. 19 * 1800 = 34200 for 07:00
                            // PM. The no-cut value 14400 is the one convertNightForce checks for.
                            case "No Force Cut":
                                if(InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                                    mInverterHomeFragment.sendCommandThroughMQTT("VG219:14400");
                                } else {
                                    mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_NIGHT_FORCE_CUT_TIME, CommandGenerator.setNightForcedCutTimeCommand(14400));
                                }
                                mnight_forced_cut = 14400;
                                break;
                            case "07:00 PM":
                                if(InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                                    mInverterHomeFragment.sendCommandThroughMQTT("VG219:34200");
                                } else {
                                    mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_NIGHT_FORCE_CUT_TIME, CommandGenerator.setNightForcedCutTimeCommand(34200));
                                }
                                mnight_forced_cut = 34200;
                                break;

                            case "08:00 PM":
                                if(InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                                    mInverterHomeFragment.sendCommandThroughMQTT("VG219:36000");
                                } else {
                                    mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_NIGHT_FORCE_CUT_TIME, CommandGenerator.setNightForcedCutTimeCommand(36000));
                                }
                                mnight_forced_cut = 36000;
                                break;

                            case "09:00 PM":
                                if(InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                                    mInverterHomeFragment.sendCommandThroughMQTT("VG219:37800");
                                } else {
                                    mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_NIGHT_FORCE_CUT_TIME, CommandGenerator.setNightForcedCutTimeCommand(37800));
                                }
                                mnight_forced_cut = 37800;
                                break;

                            case "10:00 PM":
                                if(InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                                    mInverterHomeFragment.sendCommandThroughMQTT("VG219:39600");
                                } else {
                                    mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_NIGHT_FORCE_CUT_TIME, CommandGenerator.setNightForcedCutTimeCommand(39600));
                                }
                                mnight_forced_cut = 39600;
                                break;

                            case "11:00 PM":
                                if(InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                                    mInverterHomeFragment.sendCommandThroughMQTT("VG219:41400");
                                } else {
                                    mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_NIGHT_FORCE_CUT_TIME, CommandGenerator.setNightForcedCutTimeCommand(41400));
                                }
                                mnight_forced_cut = 41400;
                                break;
                            // Midnight is sent as 0, which convertNightForce shows as 12:00 AM.
                            case "00:00 AM":
                                if(InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                                    mInverterHomeFragment.sendCommandThroughMQTT("VG219:0");
                                } else {
                                    mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_NIGHT_FORCE_CUT_TIME, CommandGenerator.setNightForcedCutTimeCommand(0));
                                }
                                mnight_forced_cut = 0;
                                break;
                            case "06:00 PM":
                                if(InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                                    mInverterHomeFragment.sendCommandThroughMQTT("VG219:32400");
                                } else {
                                    mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_NIGHT_FORCE_CUT_TIME, CommandGenerator.setNightForcedCutTimeCommand(32400));
                                }
                                mnight_forced_cut = 32400;
                                break;
                        }
                        convertNightForce(mnight_forced_cut);
                    }
                }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Confirms moving to the next mode. The text differs for normal mode (0) and for the other
     * modes, and Yes calls changeModeSelected.
     */
    private void showUPSModeConfirmDialog() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v);
        TextView tvTitle = v.findViewById(R.id.titleText);
        TextView tvDescription = v.findViewById(R.id.descriptionText);
        TextView tvConfirm = v.findViewById(R.id.confirmText);

        tvTitle.setText(getString(R.string.mode_selected));
        if (mUpsModeStatus == 0) {
            tvDescription.setText(getString(R.string.info_ups_mode));
            tvConfirm.setText(getString(R.string.confirm_ups_mode));
        } else {
            tvDescription.setText(getString(R.string.mode_selected_des_2_solar));
            tvConfirm.setText(getString(R.string.confirm_day_time_load_usage));
        }

        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            changeModeSelected();
        });

        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
        alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Yes resets the battery type change timer through clearBatteryTypeChangeTimer.
     */
    private void showBatteryTypeConfirmDialog() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v);
        TextView tvTitle = v.findViewById(R.id.titleText);
        TextView tvDescription = v.findViewById(R.id.descriptionText);
        TextView tvConfirm = v.findViewById(R.id.confirmText);

        tvTitle.setText(getString(R.string.battery_type));
        tvDescription.setText(getString(R.string.info_battery_type));
        tvConfirm.setText(getString(R.string.confirm_battery_type));

        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            clearBatteryTypeChangeTimer();
        });

        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fills one info dialog with a title, a what-it-does text and a when-to-use text, chosen by
     * the id of the tapped icon.
     */
    private void showOptionInfoDialog(int viewId) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_smart_settings_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());

        TextView tvTitle = v.findViewById(R.id.titleText);
        TextView tvWhatItDoes = v.findViewById(R.id.whatItDoes);
        TextView tvWhenToUse = v.findViewById(R.id.whenToUse);


        switch (viewId) {
            case R.id.selected_mode_info:
                tvTitle.setText(getString(R.string.mode_selected));
                // For solar models the equipment mode text is appended to both paragraphs.
                tvWhatItDoes.setText(getString(R.string.mode_selected_des_1)
                        .concat(mInverterHomeFragment.isDupsSolarModel() ? ("\n\n" + getString(R.string.sm_equipment_mode) + " " + getString(R.string.mode_selected_des_1_solar)) : ""));
                tvWhenToUse.setText(getString(R.string.mode_selected_des_2)
                        .concat(mInverterHomeFragment.isDupsSolarModel() ? (" " + getString(R.string.mode_selected_des_2_solar)) : ""));
                break;

            case R.id.battery_type_info:
                tvTitle.setText(getString(R.string.battery_type));
                // Both branches use the solar battery type strings.
                tvWhatItDoes.setText(mInverterHomeFragment.isDupsSolarModel() ? getString(R.string.battery_type_solar_des_1) :
                        getString(R.string.battery_type_solar_des_1));
                tvWhenToUse.setText(mInverterHomeFragment.isDupsSolarModel() ? getString(R.string.battery_type_solar_des_2) :
                        getString(R.string.battery_type_solar_des_2));
                break;

            case R.id.charging_mode_info:
                tvTitle.setText(getString(R.string.charging_mode));
                tvWhatItDoes.setText(getString(R.string.charging_mode_des_1));
                tvWhenToUse.setText(getString(R.string.charging_mode_des_2));
                break;

            case R.id.power_saver_mode_info:
                tvTitle.setText(getString(R.string.power_saver_mode));
                tvWhatItDoes.setText(getString(R.string.power_saver_mode_des_1));
                tvWhenToUse.setText(getString(R.string.power_saver_mode_des_2));
                break;

            case R.id.day_time_load_info:
                tvTitle.setText(getString(R.string.sm_day_time_load_usage));
                tvWhatItDoes.setText(getString(R.string.day_time_load_usage_des_1));
                tvWhenToUse.setText(getString(R.string.day_time_load_usage_des_2));
                break;
            case R.id.night_cut_info:
                tvTitle.setText(getString(R.string.night_forced_cut_time_info));
                tvWhatItDoes.setText(getString(R.string.night_des_1));
                tvWhenToUse.setText(getString(R.string.night_des_2));
                break;

        }
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Only an OK dialog explaining power saver mode; the confirm line is hidden and nothing is
     * sent.
     */
    private void showPowerSaverSwitchConfirmationDialog() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v);
        TextView tvTitle = v.findViewById(R.id.titleText);
        TextView tvDescription = v.findViewById(R.id.descriptionText);
        TextView tvConfirm = v.findViewById(R.id.confirmText);
        tvConfirm.setVisibility(View.GONE);

        tvTitle.setText(getString(R.string.power_saver_mode));
        tvDescription.setText(R.string.sm_power_saver_mode);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Yes flips daytime load usage through toggleDayTimeLoadUsageStatus.
     */
    private void showDayTimeLoadUsageSwitchConfirmationDialog() {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(v);
        TextView tvTitle = v.findViewById(R.id.titleText);
        TextView tvDescription = v.findViewById(R.id.descriptionText);
        TextView tvConfirm = v.findViewById(R.id.confirmText);

        tvTitle.setText(getString(R.string.sm_day_time_load_usage));
        tvDescription.setText(getString(R.string.info_day_time_load_usage));
        tvConfirm.setText(getString(R.string.confirm_day_time_load_usage));

        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            toggleDayTimeLoadUsageStatus();
        });

        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        alertDialog = builder.create();
        alertDialog.show();
    }


//Command Change

    private void changeModeSelected() {
        // Steps up to the model's last mode, then wraps to 0: solar models go 0 → 1 → 2 → 0 and
        // others go 0 → 1 → 0. The ++ inside the assignment yields the incremented value, so each
        // call moves by exactly one.
        mUpsModeStatus = (mUpsModeStatus < (mInverterHomeFragment.isDupsSolarModel() ? 2 : 1)) ? ++mUpsModeStatus : 0;
        mModeSwitch.setImageResource(getUpsModeIcon());
        mSelectedMode.setText(getUpsMode());
        vibrateDevice();
        // Writes the new mode to the home fragment's shared bundle. POWER_MODE is true only for
        // UPS mode (1).
        mInverterHomeFragment.mInverterStatus.putBoolean("POWER_MODE", mUpsModeStatus == 1);
        mInverterHomeFragment.mInverterStatus.putInt("POWER_MODE_STATUS", mUpsModeStatus);
        // WiFi mode sends VG021 with the status, e.g. "VG021:2"; otherwise a power mode set
        // command carries the value.
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mInverterHomeFragment.sendCommandThroughMQTT("VG021:" + mUpsModeStatus);
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_POWER_MODE, CommandGenerator.setPowerModeCommand(mUpsModeStatus));
        }

        Util.animateView(mModeSwitch);
    }

    /**
     * Resets the battery lock count on the inverter and shows 0 locally without waiting for a
     * reply.
     */
    private void clearBatteryTypeChangeTimer() {
        vibrateDevice();
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            // readInfo is cleared before the send and set again by a Handler 15000 ms later, so
            // setData calls in between do not take the count from the cached info packet.
            readInfo=false;
            mInverterHomeFragment.sendCommandThroughMQTT("VG105:1");
            new Handler().postDelayed(() -> {
                readInfo=true;
            }, 15000);
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_TYPE_CHANGE_TIMER, CommandGenerator.setTypeChangeTimerCommand());
        }
        // After the reset the count is 0, so the text shows 30 remaining and the icon becomes the
        // selected unlock image.
        mBatteryLockStatus = 0;
        mBatteryTypeChangeStatus.setText(getString(R.string.battery_type_locked, TYPE_CHANGE_TIMER_THRESHOLD - 0));
        mModeBatteryType.setImageResource(getModeBatteryTypeImage());
        Util.animateView(mModeBatteryType);
    }

    /**
     * The command is built from the old value before the flip: 0 sends VG185:1 or the clear
     * command, and 1 sends VG185:0 or the set command.
     */
    private void toggleDayTimeLoadUsageStatus() {
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mInverterHomeFragment.sendCommandThroughMQTT("VG185:" + (mDayTimeLoadUsageStatus == 0 ? 1 : 0));
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_DAY_TIME_LOAD_USAGE, (mDayTimeLoadUsageStatus == 0) ? CommandGenerator.clearDayTimeUsageCommand() : CommandGenerator.setDayTimeUsageCommand());
        }
        // The flipped value goes into the shared bundle, then configureComponentsByDupsModel
        // redraws the text and icon. This relies on an earlier setData having set up the
        // containers.
        mDayTimeLoadUsageStatus = (mDayTimeLoadUsageStatus == 0) ? 1 : 0;
        mInverterHomeFragment.mInverterStatus.putInt("DAY_TIME_LOAD_USAGE", mDayTimeLoadUsageStatus);
        configureComponentsByDupsModel();
        Util.animateView(mDayTimeSelectedModeIndicator);
    }

}
