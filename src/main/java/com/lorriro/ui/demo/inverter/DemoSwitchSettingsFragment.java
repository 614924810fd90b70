/*
 * Shows and edits inverter switch settings: power mode, battery type lock, charging mode, power
 * saver, day-time load usage and the night forced cut time. onViewCreated finds the views, wires
 * the clicks, then passes setData a bundle of fixed values. setData fills the labels. For models
 * the home fragment reports as solar, it also reveals the extra rows, and it shows the night-cut
 * row when bit 0x0400 of the high-bit value is set. Clicks open confirmation or info dialogs; a
 * confirmed change updates the local status fields and views, writes into the home fragment's
 * mInverterStatus bundle and, in Wi-Fi mode, sends a code:value text command through the home
 * fragment's MQTT method. The home fragment must be set, by newInstance or as the parent, before
 * setData or any click handler runs.
 */
package com.lorriro.ui.demo.inverter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.lorriro.R;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.ui.inverter.BaseFragment;
import com.lorriro.util.Util;
import com.lorriro.view.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DemoSwitchSettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Selected power mode: 0 shows normal mode, 1 UPS mode and any other value the equipment mode;
     * solar models cycle it through 0 to 2, other models through 0 to 1.
     */
    private int mUpsModeStatus;
    /**
     * Lock count at or above which the battery type control opens its dialog; after a reset the
     * lock label shows this value minus the count.
     */
    private final int TYPE_CHANGE_TIMER_THRESHOLD = 30;
    /**
     * Compared with the threshold to pick the battery type icon and to gate the battery type
     * dialog; only clearBatteryTypeChangeTimer writes it here, setting it to 0.
     */
    private int mBatteryLockStatus;
    private TextView mSelectedMode;
    private TextView mTextInverterMode;
    private TextView mBatteryTypeLabel;
    private TextView mChargingMode;
    private TextView mBatteryType;
    private TextView mPowerSaveMode;
    private TextView mBatteryTypeChangeStatus;
    private AppCompatImageView mModeSwitch;
    private AppCompatImageView mModeBatteryType;
    private AppCompatImageView mPowerModeIndicator;
    private View mContainerPowerSaveMode;
    private View mContainerDayTimeLoad;

    private TextView mDayTimeSelectedMode;
    private AppCompatImageView mDayTimeSelectedModeIndicator;
    private ImageView mChargingModeInfo;
    private ImageView mBatteryTypeInfo;
    private ImageView mModeSelectedInfo;
    private ImageView mPowerSaverModeInfo;
    private ImageView mDayTimeLoadInfo;
    private ImageView mNightCutInfo;
    /**
     * 0 shows the normal text and inactive icon, any other value the max text and selected icon;
     * read from the bundle only for solar models.
     */
    private int mPowerSaverModeStatus;


    /**
     * 0 shows yes with the selected icon, any other value shows no; the day-time dialog toggles it
     * between 0 and 1.
     */
    private int mDayTimeLoadUsageStatus;

    /**
     * When true, the mode, battery type and night-cut controls only show a toast; onViewCreated
     * reads it back from the arguments.
     */
    private boolean skipConnection = false;
    /**
     * Supplies the solar-model test, the shared mInverterStatus bundle and the MQTT sender, and is
     * dereferenced directly by setData and the click handlers.
     */
    private DemoInverterHomeFragment mInverterHomeFragment;

    /**
     * Set to false when a battery type reset command is sent, and set back to true by a task
     * posted 15 seconds later.
     */
    private boolean readInfo = true;
    private ImageView mNightCutType;
    private TextView mNightCutStatus;
    private int mNightForceCutValue;
    /**
     * The two night-cut row views are always shown or hidden together, based on bit 0x0400 of
     * highBitData.
     */
    private View llView;
    private RelativeLayout rlView;
    /**
     * True while a night cut time other than the 14400 no-cut value is displayed.
     */
    private boolean isMainForceEnabled = false;
    /**
     * Flag bits from HIGH_BIT_COMMAND; setUpComponentsByDupsModel tests bit 0x0400 of this value.
     */
    private int highBitData = 0;


    /**
     * The flag is also kept in the bundle so a recreated fragment reads it back; the home
     * fragment is taken from the parent fragment when it is one.
     */
    public static DemoSwitchSettingsFragment newInstance(DemoInverterHomeFragment inverterHomeFragment, boolean skipConnection) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("skip_connection", skipConnection);
        DemoSwitchSettingsFragment fragment = new DemoSwitchSettingsFragment();
        fragment.mInverterHomeFragment = inverterHomeFragment;
        fragment.skipConnection = skipConnection;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_switch_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The field value is the default, so the arguments only override it when the key is
        // present; a fragment built by newInstance gets the same value either way.
        if (getArguments() != null) {
            skipConnection = getArguments().getBoolean("skip_connection", skipConnection);
        }
        // A recreated fragment loses the reference set by newInstance, so it falls back to the
        // parent when that is the home fragment; with any other parent the field stays null.
        if (mInverterHomeFragment == null && getParentFragment() instanceof DemoInverterHomeFragment) {
            mInverterHomeFragment = (DemoInverterHomeFragment) getParentFragment();
        }
        initView(view);
        bindViewActions();
        // Fixed input: mode 1 (UPS) and high-bit value 1, whose bit 0x0400 is clear, so a solar
        // model hides the night-cut row. The other keys are absent and getInt returns 0 for them,
        // giving normal power saver and yes for day-time load.
        Bundle mBundle=new Bundle();
        mBundle.putInt("POWER_MODE_STATUS",1);
        mBundle.putInt("HIGH_BIT_COMMAND",1);
        setData(mBundle);
    }

    /**
     * Only looks up views; the child views of the power saver and day-time containers are looked
     * up later, in configureComponentsByDupsModel.
     */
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
        llView = view.findViewById(R.id.viewNight);
        rlView = view.findViewById(R.id.rlNight);

    }

    /**
     * The power saver and day-time switches are not registered here;
     * configureComponentsByDupsModel registers them once the solar containers are shown.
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
     * Does nothing when the fragment is not attached, since getString and getContext need a host.
     */
    protected void setData(Bundle bundle) {
        if (isAdded()) {
            // Stored before the next call because setUpComponentsByDupsModel reads highBitData to
            // decide on the night-cut row.
            highBitData = bundle.getInt("HIGH_BIT_COMMAND");
            setUpComponentsByDupsModel(bundle);
            mUpsModeStatus = bundle.getInt("POWER_MODE_STATUS");
            mSelectedMode.setText(getUpsMode());
            mModeSwitch.setImageResource(getUpsModeIcon());
            bundle.getString("model_name", "");
            // Charging mode, battery type and lock label get fixed values rather than values from
            // the bundle.
            mChargingMode.setText(getString(R.string.high_charging));
            mBatteryType.setText(Util.getBatteryTypeTL(getContext(), 1));
            mBatteryTypeChangeStatus.setText(getString(R.string.battery_type_change_locked));

            // With the lock count still at its default 0, this picks the unlock-selected icon.
            mModeBatteryType.setImageResource(getModeBatteryTypeImage());
        }


    }

    // The device value counts 1800 units per hour; it is shown as a 12-hour time.
    private void convertNightForce(int nightForceValue) {
        // For 35100 (19 * 1800 + 900), hours is 19 and the remainder 900 gives 900 / 1800 * 60 =
        // 30.0 minutes, so the text built is 19:30.0.
        int hours = nightForceValue / 1800;
        float min = nightForceValue % 1800;
        min = (min / 1800) * (float) 60;
        String date_ = hours + ":" + min;
        // The built text is parsed with the hh:mm pattern and formatted again with an AM/PM
        // marker; both formats use the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm aa");
        String formattedTime = "";
        try {
            Date date = sdf.parse(date_);
            formattedTime = displayFormat.format(date);
            // 14400 is 8 * 1800, the value the dialog sends for the No Force Cut choice, so it
            // shows the no-cut label instead of a time.
            if (nightForceValue == 14400) {
                mNightCutType.setImageResource(R.drawable.ic_inverter_forced_power_cut);
                mNightCutStatus.setText(getString(R.string.no_force_cut));
                isMainForceEnabled = false;
            } else {

                mNightCutType.setImageResource(R.drawable.ic_inverter_forced_power_selected);
                isMainForceEnabled = true;
                mNightCutStatus.setText(formattedTime);
            }
        } catch (ParseException ignored) {
        }

    }


    /**
     * Only mode 1 gets the selected icon; modes 0 and 2 share the inactive one.
     */
    private int getUpsModeIcon() {
        return mUpsModeStatus == 1 ? R.drawable.ic_mode_selected : R.drawable.ic_mode_inactive;
    }

    private String getUpsMode() {
        return mUpsModeStatus == 1 ? getString(R.string.ups_mode) : getString(mUpsModeStatus == 0 ? R.string.normal_mode : R.string.sm_equipment_mode);
    }

    /**
     * Worked cases: a count of 0 gives unlock-selected, 30 gives lock-selected and 45 gives
     * lock-inactive; any count below 30 gives unlock-selected.
     */
    private int getModeBatteryTypeImage() {
        if (mBatteryLockStatus >= TYPE_CHANGE_TIMER_THRESHOLD) {
            if (mBatteryLockStatus <= TYPE_CHANGE_TIMER_THRESHOLD) {
                return R.drawable.ic_battery_type_lock_selected;
            }
            return R.drawable.ic_battery_type_lock_inactive;
        } else if (mBatteryLockStatus <= TYPE_CHANGE_TIMER_THRESHOLD) {
            return R.drawable.ic_battery_type_unlock_selected;
        } else {
            return R.drawable.ic_battery_type_unlock_inactive;
        }
    }

    /**
     * Runs only for solar models; for other models the power saver, day-time and night-cut rows
     * keep their layout visibility, and this method reads no keys.
     */
    private void setUpComponentsByDupsModel(Bundle bundle) {
        if (mInverterHomeFragment.isDupsSolarModel()) {
            mPowerSaverModeStatus = bundle.getInt("POWER_SAVER_MODE");
            mDayTimeLoadUsageStatus = bundle.getInt("DAY_TIME_LOAD_USAGE");
            configureComponentsByDupsModel();
            // Bit 0x0400 (1024) gates the night-cut row; for example, a high-bit value of 1025
            // shows it and 1 hides it.
            if ((highBitData&0x0400) == 0x0400) {
                llView.setVisibility(View.VISIBLE);
                rlView.setVisibility(View.VISIBLE);
                // A missing NIGHT_FORCE_CUT key reads as 0 and is shown as 12:00 AM with the
                // selected icon.
                convertNightForce(bundle.getInt("NIGHT_FORCE_CUT"));
            } else {
                llView.setVisibility(View.GONE);
                rlView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The visibility check makes sure only the first call reveals the containers, appends the
     * suffixes, finds the child views and registers the switches; without it every refresh would
     * append another slash suffix to both labels.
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
        // These refresh lines use views found in the branch above, so they rely on an earlier call
        // having taken that branch.
        mPowerSaveMode.setText(getString(mPowerSaverModeStatus == 0 ? R.string.sm_normal : R.string.sm_max));
        mPowerModeIndicator.setImageResource(mPowerSaverModeStatus == 0 ? R.drawable.ic_power_saved_mode_inactive : R.drawable.ic_power_saved_mode_selected);
        mDayTimeSelectedMode.setText(getString(mDayTimeLoadUsageStatus == 0 ? R.string.yes : R.string.no));
        mDayTimeSelectedModeIndicator.setImageResource(mDayTimeLoadUsageStatus == 0 ? R.drawable.ic_day_time_load_selected : R.drawable.ic_day_time_load_inactive);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mode_switch:

                // An unregistered session only gets a toast, here and for the battery type and
                // night-cut controls.
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else {
                    // Solar models ask for confirmation unless the mode is 2, other models unless
                    // it is 1, so leaving the last mode, which wraps to 0, needs no dialog.
                    // Example: a solar model at 0 shows the dialog, and at 2 goes straight to 0.
                    if ((mInverterHomeFragment.isDupsSolarModel() ? mUpsModeStatus != 2 : mUpsModeStatus != 1)) {
                        showUPSModeConfirmDialog();
                    } else {
                        changeModeSelected();
                    }
                }
                disableView(mModeSwitch, 600);
                break;

            case R.id.mode_battery_type:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else {
                    // The dialog opens only when the lock count has reached 30; below that, the
                    // tap does nothing.
                    if (mBatteryLockStatus >= TYPE_CHANGE_TIMER_THRESHOLD) {

                        showBatteryTypeConfirmDialog();
                    }
                }
                break;

            // These two switches have no skipConnection check, and they only receive clicks after
            // configureComponentsByDupsModel has registered them.
            case R.id.power_saver_mode_switch:
                showPowerSaverSwitchConfirmationDialog();
                break;

            case R.id.day_time_load_switch:
                showDayTimeLoadUsageSwitchConfirmationDialog();
                break;

            // The six info icons share one dialog, which picks its text from the clicked id.
            case R.id.charging_mode_info:
            case R.id.battery_type_info:
            case R.id.selected_mode_info:
            case R.id.power_saver_mode_info:
            case R.id.day_time_load_info:
            case R.id.night_cut_info:
                showOptionInfoDialog(view.getId());
                break;

            case R.id.night_cut_type:
                if (skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                } else {
                    showMainForceCutSetUpDialog();
                }

                break;
        }
    }

    /**
     * The radio choices come from the power_cut_time string array, and the positive handler
     * matches each one by its exact text, so an entry must equal a case label for a command to be
     * sent.
     */
    private void showMainForceCutSetUpDialog() {

        View customLayout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_power_cut_time_selector, null);
        RadioGroup radioGroup = customLayout.findViewById(R.id.battery_selector);
        TextView tvHeading = customLayout.findViewById(R.id.tvHeading);
        tvHeading.setText(getString(R.string.select_night_forced_cut_time));
        String[] timeDecoded = getResources().getStringArray(R.array.power_cut_time);
        for (String s : timeDecoded) {
            RadioButton radioButton = new RadioButton(getActivity());
            // The regular font is loaded from the assets again for each button.
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.fontName_regular));
            radioButton.setTypeface(typeface);
            radioButton.setText(s);
            radioGroup.addView(radioButton);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(customLayout);
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            // With nothing checked the id is -1, findViewById returns null and the handler does
            // nothing.
            RadioButton rb = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());

            if (rb != null && rb.getText() != null) {
                String selectedOption = rb.getText().toString();
                int selectedTime;
                // Each choice is its hour of day times 1800: 07:00 PM gives 19 * 1800 = 34200 and
                // 00:00 AM gives 0, while No Force Cut uses 8 * 1800 = 14400, which
                // convertNightForce treats as no cut.
                switch (selectedOption) {
                    case "07:00 PM":
                        selectedTime = 19 * 1800;

                        // The VG219 command carries the computed value, for example VG219:34200,
                        // and is sent only in Wi-Fi mode.
                        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                            mInverterHomeFragment.sendCommandThroughMQTT("VG219" + ":" + selectedTime);
                        }
                        break;
                    case "00:00 AM":
                        selectedTime = 0 * 1800;

                        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                            mInverterHomeFragment.sendCommandThroughMQTT("VG219" + ":" + selectedTime);
                        }
                        break;
                    case "No Force Cut":
                        selectedTime = 8 * 1800;

                        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                            mInverterHomeFragment.sendCommandThroughMQTT("VG219" + ":" + selectedTime);
                        }
                        break;
                    case "06:00 PM":
                        selectedTime = 18 * 1800;

                        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                            mInverterHomeFragment.sendCommandThroughMQTT("VG219" + ":" + selectedTime);
                        }
                        break;
                    case "08:00 PM":
                        selectedTime = 20 * 1800;

                        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                            mInverterHomeFragment.sendCommandThroughMQTT("VG219" + ":" + selectedTime);
                        }
                        break;
                    case "09:00 PM":
                        selectedTime = 21 * 1800;

                        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                            mInverterHomeFragment.sendCommandThroughMQTT("VG219" + ":" + selectedTime);
                        }
                        break;
                    case "10:00 PM":
                        selectedTime = 22 * 1800;

                        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                            mInverterHomeFragment.sendCommandThroughMQTT("VG219" + ":" + selectedTime);
                        }
                        break;
                    case "11:00 PM":
                        selectedTime = 23 * 1800;

                        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                            mInverterHomeFragment.sendCommandThroughMQTT("VG219" + ":" + selectedTime);
                        }
                        break;
                    // Text that matches no case sends nothing but still displays 18 * 1800, the
                    // 06:00 PM value.
                    default:
                        selectedTime = 18 * 1800;
                        break;
                }

                // Updates the icon, the label and isMainForceEnabled whether or not a command was
                // sent.
                convertNightForce(selectedTime);


            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The text depends only on whether the current mode is 0; confirming advances the mode by one
     * step through changeModeSelected.
     */
    private void showUPSModeConfirmDialog() {
        View customLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(customLayout);

        TextView titleText = customLayout.findViewById(R.id.titleText);
        TextView descriptionText = customLayout.findViewById(R.id.descriptionText);
        TextView confirmText = customLayout.findViewById(R.id.confirmText);
        titleText.setText(getString(R.string.mode_selected));
        if (mUpsModeStatus == 0) {
            descriptionText.setText(getString(R.string.info_ups_mode));
            confirmText.setText(getString(R.string.confirm_ups_mode));
        } else {
            descriptionText.setText(getString(R.string.mode_selected_des_2_solar));
            confirmText.setText(getString(R.string.confirm_day_time_load_usage));
        }
        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            changeModeSelected();
        });
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reached only when the lock count is at least 30; confirming resets it through
     * clearBatteryTypeChangeTimer.
     */
    private void showBatteryTypeConfirmDialog() {
        View customLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(customLayout);

        TextView titleText = customLayout.findViewById(R.id.titleText);
        TextView descriptionText = customLayout.findViewById(R.id.descriptionText);
        TextView confirmText = customLayout.findViewById(R.id.confirmText);

        titleText.setText(getString(R.string.battery_type));
        descriptionText.setText(getString(R.string.info_battery_type));
        confirmText.setText(getString(R.string.confirm_battery_type));

        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            clearBatteryTypeChangeTimer();
        });
        builder.setNegativeButton(getString(R.string.no), (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * An id not handled by the switch leaves the layout's own text in the three fields.
     */
    private void showOptionInfoDialog(int id) {

        View customLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_smart_settings_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(customLayout);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
        });

        TextView titleText = customLayout.findViewById(R.id.titleText);
        TextView whatItDoes = customLayout.findViewById(R.id.whatItDoes);
        TextView whenToUse = customLayout.findViewById(R.id.whenToUse);

        switch (id) {
            case R.id.charging_mode_info:
                titleText.setText(getString(R.string.charging_mode));
                whatItDoes.setText(getString(R.string.charging_mode_des_1));
                whenToUse.setText(getString(R.string.charging_mode_des_2));
                break;
            case R.id.battery_type_info:
                titleText.setText(getString(R.string.battery_type));
                whatItDoes.setText(mInverterHomeFragment.isDupsSolarModel() ? getString(R.string.battery_type_solar_des_1) : getString(R.string.battery_type_solar_des_1));
                whenToUse.setText(mInverterHomeFragment.isDupsSolarModel() ? getString(R.string.battery_type_solar_des_2) : getString(R.string.battery_type_solar_des_2));
                break;
            case R.id.selected_mode_info:
                titleText.setText(getString(R.string.mode_selected));
                // Solar models get the equipment-mode text appended after a blank line, and the
                // when-to-use text gets a solar sentence.
                whatItDoes.setText(getString(R.string.mode_selected_des_1).concat(mInverterHomeFragment.isDupsSolarModel() ? "\n\n" + getString(R.string.sm_equipment_mode) + " " + getString(R.string.mode_selected_des_1_solar) : ""));
                whenToUse.setText(getString(R.string.mode_selected_des_2).concat(mInverterHomeFragment.isDupsSolarModel() ? " " + getString(R.string.mode_selected_des_2_solar) : ""));
                break;
            case R.id.night_cut_info:
                titleText.setText(getString(R.string.night_forced_cut_time_info));
                whatItDoes.setText(getString(R.string.night_des_1));
                whenToUse.setText(getString(R.string.night_des_2));
                break;
            case R.id.power_saver_mode_info:
                titleText.setText(getString(R.string.power_saver_mode));
                whatItDoes.setText(getString(R.string.power_saver_mode_des_1));
                whenToUse.setText(getString(R.string.power_saver_mode_des_2));
                break;
            case R.id.day_time_load_info:
                titleText.setText(getString(R.string.sm_day_time_load_usage));
                whatItDoes.setText(getString(R.string.day_time_load_usage_des_1));
                whenToUse.setText(getString(R.string.day_time_load_usage_des_2));
                break;
        }
        alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Informational only: OK just dismisses, with no change of state and no command, and the
     * confirm line is hidden.
     */
    private void showPowerSaverSwitchConfirmationDialog() {
        View customLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(customLayout);

        TextView titleText = customLayout.findViewById(R.id.titleText);
        TextView descriptionText = customLayout.findViewById(R.id.descriptionText);
        TextView confirmText = customLayout.findViewById(R.id.confirmText);
        confirmText.setVisibility(View.GONE);

        titleText.setText(getString(R.string.power_saver_mode));
        descriptionText.setText(R.string.sm_power_saver_mode);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Yes toggles day-time load usage; Cancel only dismisses.
     */
    private void showDayTimeLoadUsageSwitchConfirmationDialog() {
        View customLayout = LayoutInflater.from(getContext()).inflate(R.layout.layout_confirm_smart_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(customLayout);

        TextView titleText = customLayout.findViewById(R.id.titleText);
        TextView descriptionText = customLayout.findViewById(R.id.descriptionText);
        TextView confirmText = customLayout.findViewById(R.id.confirmText);

        titleText.setText(getString(R.string.sm_day_time_load_usage));
        descriptionText.setText(getString(R.string.info_day_time_load_usage));
        confirmText.setText(getString(R.string.confirm_day_time_load_usage));

        builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
            toggleDayTimeLoadUsageStatus();
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    private void changeModeSelected() {
        // Advances the mode by one step and wraps: solar models go 0, 1, 2, 0 and other models 0,
        // 1, 0.
        mUpsModeStatus = mUpsModeStatus < (mInverterHomeFragment.isDupsSolarModel() ? 2 : 1) ? mUpsModeStatus + 1 : 0;
        mModeSwitch.setImageResource(getUpsModeIcon());
        mSelectedMode.setText(getUpsMode());
        vibrateDevice();
        // Written into the home fragment's shared bundle so it holds the new mode; POWER_MODE is
        // true only for mode 1.
        mInverterHomeFragment.mInverterStatus.putBoolean("POWER_MODE", mUpsModeStatus == 1);
        mInverterHomeFragment.mInverterStatus.putInt("POWER_MODE_STATUS", mUpsModeStatus);

        // The views and shared bundle change in any case; the VG021 command with the new mode
        // number, for example VG021:2, is sent only in Wi-Fi mode.
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            mInverterHomeFragment.sendCommandThroughMQTT("VG021" + ":" + mUpsModeStatus);
        }


        Util.animateView(mModeSwitch);
    }

    private void clearBatteryTypeChangeTimer() {
        vibrateDevice();

        // The VG105:1 command and the readInfo pause happen only in Wi-Fi mode; the local reset
        // below always happens.
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            readInfo = false;
            mInverterHomeFragment.sendCommandThroughMQTT("VG105" + ":" + 1);
            // The handler uses the looper of the calling thread, which here is the dialog
            // callback's main thread, and sets readInfo back to true after 15000 ms.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                readInfo = true;
            }, 15000);
        }

        // After the reset the label shows 30 - 0 = 30 and the icon becomes unlock-selected, so
        // battery type taps do nothing until the count reaches 30 again.
        mBatteryLockStatus = 0;
        mBatteryTypeChangeStatus.setText(getString(R.string.battery_type_locked, TYPE_CHANGE_TIMER_THRESHOLD - mBatteryLockStatus));
        mModeBatteryType.setImageResource(getModeBatteryTypeImage());
        Util.animateView(mModeBatteryType);
    }

    private void toggleDayTimeLoadUsageStatus() {
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            // The value is computed from the old state before the flip below, so command and
            // display agree: 0 sends VG185:1, becomes 1 and shows no.
            mInverterHomeFragment.sendCommandThroughMQTT("VG185" + ":" + (mDayTimeLoadUsageStatus == 0 ? 1 : 0));
        }
        mDayTimeLoadUsageStatus = mDayTimeLoadUsageStatus == 0 ? 1 : 0;
        mInverterHomeFragment.mInverterStatus.putInt("DAY_TIME_LOAD_USAGE", mDayTimeLoadUsageStatus);
        // Refreshes the label and icon only, since the one-time setup already ran before this
        // switch could be clicked.
        configureComponentsByDupsModel();
        Util.animateView(mDayTimeSelectedModeIndicator);
    }
}
