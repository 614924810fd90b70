/*
 * Shows and edits an inverter's load-alarm percentage, battery alarm and buzzer mode in demo mode.
 * A SeekArc sets the load alarm behind a yes/no confirmation, and two checkboxes switch the alarm
 * and the buzzer. Every change is written into the mInverterStatus of the DemoInverterHomeFragment
 * passed to newInstance, and muting the buzzer also sends a command over MQTT when the inverter is
 * in WiFi mode. When skipConnection is true, each user action shows a toast instead of saving, and
 * the arc is moved back. Only user-initiated changes are acted on, so programmatic updates do
 * nothing.
 */
package com.lorriro.ui.demo.inverter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.weldavik.tookit.AlertHelper;
import com.lorriro.R;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.ui.fan.views.SeekArc;
import com.lorriro.ui.inverter.BaseFragment;
import com.lorriro.view.CheckBox;

public class DemoLoadManagementFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private SeekArc loadAlarmProgressArc;
    private TextView loadAlarmProgressText, alarmState, buzzerState;

    private CheckBox alarmButton, buzzerButton;

    /**
     * loadAlarmPercentage holds the last confirmed arc value and is the restore point when a
     * change is refused or cancelled; selectedBuzzer is 0 for buzzer on and 2 for muted, and
     * starts at 0.
     */
    private int loadAlarmPercentage, selectedBuzzer;

    /**
     * Set only through newInstance; true makes every control show the registered-only toast
     * instead of saving.
     */
    private boolean skipConnection = false;

    private AlertHelper mAlertHelper;

    /**
     * Receives all saved values; it is set only when the fragment is created through newInstance.
     */
    private DemoInverterHomeFragment mInverterHomeFragment;

    /**
     * True while the load-alarm confirmation dialog is open; both dialog buttons reset it.
     */
    private boolean isShownAlarmConfirmation = false;

    /**
     * Both values are assigned straight onto the instance rather than put into the Bundle.
     */
    public static DemoLoadManagementFragment newInstance(DemoInverterHomeFragment inverterHomeFragment, boolean skipConnection) {
        Bundle b = new Bundle();
        DemoLoadManagementFragment fragment = new DemoLoadManagementFragment();
        fragment.mInverterHomeFragment = inverterHomeFragment;
        fragment.skipConnection = skipConnection;
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_load_management, parent, false);

    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        initView(rootView);
        bindViewActions();
        setData();
    }

    private void initView(View rootView) {
        mAlertHelper = new AlertHelper(getActivity());
        loadAlarmProgressArc = rootView.findViewById(R.id.alarm);
        alarmState = rootView.findViewById(R.id.alarmState);
        buzzerState = rootView.findViewById(R.id.buzzerState);
        loadAlarmProgressText = rootView.findViewById(R.id.seekArcProgress);

        alarmButton = rootView.findViewById(R.id.rbAlarm);
        buzzerButton = rootView.findViewById(R.id.rbBuzzer);

        // One listener serves both checkboxes; onCheckedChanged tells them apart by view id.
        alarmButton.setOnCheckedChangeListener(this);
        buzzerButton.setOnCheckedChangeListener(this);

    }

    protected void setData() {

        // The arc and its label always start at 100, not at a value read from mInverterStatus.
        loadAlarmProgressArc.setProgress(100);
        loadAlarmProgressText.setText(String.valueOf(100) + "%");

    }

    private void setBuzzerIcons() {

        // Maps the buzzer mode to checkbox and label: 0 is on, 2 is off, and any other value
        // leaves both unchanged.
        if (selectedBuzzer == 0) {
            buzzerButton.setChecked(true);
            buzzerState.setText(R.string.on);

        } else if (selectedBuzzer == 2) {
            buzzerState.setText(R.string.off);
            buzzerButton.setChecked(false);
        }
    }

    private void bindViewActions() {

        loadAlarmProgressArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
                // Records the value before dragging so it can be put back if the change is
                // refused.
                loadAlarmPercentage = seekArc.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekArc seekArc, final int progress, boolean fromUser) {

                // Ignores stops not caused by the user, such as programmatic setProgress calls.
                if (!fromUser) return;

                if(skipConnection) {
                    showInstantToast(getString(R.string.info_available_only_registered));
                    // Without a connection the arc jumps back to the value saved at touch start.
                    loadAlarmProgressArc.setProgress(loadAlarmPercentage);
                }else {
                    isShownAlarmConfirmation = true;
                    // Example: the arc is at 80 and dragged to 60. Yes shows "60%", stores
                    // LOAD_ALARM 60 and calls delayTouch(1000); no returns the arc to 80.
                    mAlertHelper.showAlert(
                            null, getString(R.string.confirm_alarm_load_update),
                            getString(R.string.yes),
                            getString(R.string.no),
                            (dialog, which) -> {
                                loadAlarmProgressText.setText(String.valueOf(progress) + "%");
                                loadAlarmPercentage = progress;
                                changeLoadAlarmValue(loadAlarmPercentage);
                                loadAlarmProgressArc.delayTouch(1000);

                                isShownAlarmConfirmation = false;
                            },
                            (dialog, which) -> {
                                isShownAlarmConfirmation = false;
                                loadAlarmProgressArc.setProgress(loadAlarmPercentage);
                            }, false
                    );
                }
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, final int progress, boolean fromUser) {
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.rbAlarm:
                // isPressed separates real taps from setChecked calls, such as those in
                // setBuzzerIcons, which must not trigger saves.
                if (!view.isPressed()) {
                    break;
                }
                if (view.isChecked()) {
                    if (view.isPressed()) {
                        vibrateDevice();
                    }

                    if(skipConnection){
                        showInstantToast(getString(R.string.info_available_only_registered));
                    }else {
                        alarmState.setText(R.string.on);
                        // The battery alarm is stored as 1 for on and 0 for off.
                        changeBatteryAlarmValue(1);
                        disableView(alarmButton, 600);
                    }

                } else {

                    if(skipConnection){
                        showInstantToast(getString(R.string.info_available_only_registered));
                    }else {
                        alarmState.setText(R.string.off);
                        changeBatteryAlarmValue(0);
                        disableView(alarmButton, 600);
                    }
                }
                break;

            case R.id.rbBuzzer:
                if (!view.isPressed()) {
                    break;
                }
                // Checked means buzzer on (mode 0); unchecked means 24-hour mute (mode 2).
                if (view.isChecked()) {
                    if(skipConnection){
                        showInstantToast(getString(R.string.info_available_only_registered));
                    }else {
                        buzzerState.setText(R.string.on);
                        changeBuzzerStatus();
                        disableView(buzzerButton, 600);
                    }

                } else {
                    if(skipConnection){
                        showInstantToast(getString(R.string.info_available_only_registered));
                    }else {
                        buzzerState.setText(R.string.off);
                        change24HBuzzerStatus();
                        disableView(buzzerButton, 600);
                    }

                }
                break;
        }
    }

    /**
     * Stores the confirmed percentage under LOAD_ALARM; it is called only from the dialog's yes
     * button.
     */
    private void changeLoadAlarmValue(int currentProgress) {

        vibrateDevice();

        mInverterHomeFragment.mInverterStatus.putInt("LOAD_ALARM", currentProgress);

    }

    private void changeBatteryAlarmValue(int loadAlarm) {
        // With no status object the battery alarm is not saved, though the caller has already
        // switched the label.
        if (mInverterHomeFragment.mInverterStatus == null) {
            // can't save battery status
            return;
        }
        mInverterHomeFragment.mInverterStatus.putInt("BATTERY_ALARM", loadAlarm);
    }

    private void changeBuzzerStatus() {

        // The mode guard makes a repeated request for the current mode do nothing: no vibration
        // and no duplicate write.
        if (selectedBuzzer != 0) {
            selectedBuzzer = 0;
            vibrateDevice();
            mInverterHomeFragment.mInverterStatus.putInt("BUZZER_SETTINGS", 0);
        }
    }

    private void change24HBuzzerStatus() {

        // MUTE 24hr
        if (selectedBuzzer != 2) {

            showInstantToast(getString(R.string.info_mute_only_change_over));
            selectedBuzzer = 2;
            vibrateDevice();
            mInverterHomeFragment.mInverterStatus.putInt("BUZZER_SETTINGS", 2);

            // Within this fragment only the mute is sent to the device directly, and only over
            // MQTT in WiFi mode; otherwise the change stays in mInverterStatus.
            if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                mInverterHomeFragment.sendCommandThroughMQTT("VG034:2");
            }
        }
    }

}
