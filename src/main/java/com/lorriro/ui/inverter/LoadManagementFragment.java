/*
 * Shows and changes three inverter settings: the load alarm level on an arc, the battery alarm
 * toggle and the buzzer toggle. setData fills the widgets from a status Bundle supplied by the
 * caller, and the listeners turn user gestures into set commands. Commands go out as MQTT strings
 * when InverterPref reports WiFi mode and through sendSetCommandToDevice otherwise. Every change
 * is also written into the home fragment's shared mInverterStatus bundle, and in WiFi mode the
 * load and battery alarm values are mirrored into the DataUtil info packet. When skipConnection is
 * set, the controls show a toast instead of sending anything.
 */
package com.lorriro.ui.inverter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.weldavik.tookit.AlertHelper;
import com.lorriro.R;
import com.lorriro.product.inverter.CommandGenerator;
import com.lorriro.product.inverter.InverterConstants.InverterCommands;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.product.inverter.internet.DataUtil;
import com.lorriro.ui.fan.views.SeekArc;
import com.lorriro.view.CheckBox;

public class LoadManagementFragment extends BaseFragment implements
        CompoundButton.OnCheckedChangeListener {

    private TextView alarmState;
    private TextView buzzerState;
    private TextView loadAlarmProgressText;

    private CheckBox alarmButton;
    private CheckBox buzzerButton;

    private SeekArc loadAlarmProgressArc;

    /**
     * Last buzzer mode seen or sent: 0 shows the toggle as on and 2 as off. The change methods
     * compare against it so that a mode already in effect is not sent again.
     */
    private int selectedBuzzer;
    /**
     * Arc position, not the load itself: progress = (load - 50) * 2. It is the value the arc is
     * restored to when a drag is refused or cancelled.
     */
    private int loadAlarmPercentage;
    private InverterHomeFragment mInverterHomeFragment;
    private boolean skipConnection = false;
    /**
     * True while the load confirmation dialog is open. setData then leaves the arc and its label
     * alone, so an incoming status does not overwrite the user's pending choice.
     */
    private boolean isShownAlarmConfirmation = false;
    private AlertHelper mAlertHelper;

    /**
     * The home fragment and the flag are assigned straight to fields; the arguments bundle is left
     * empty.
     */
    public static LoadManagementFragment newInstance(InverterHomeFragment detailFragment, boolean skipConnection) {
        Bundle bundle = new Bundle();
        LoadManagementFragment fragment = new LoadManagementFragment();
        fragment.mInverterHomeFragment = detailFragment;
        fragment.skipConnection = skipConnection;
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.fragment_load_management, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        bindViewActions();
    }

    private void initView(View view) {
        mAlertHelper = new AlertHelper(getActivity());
        loadAlarmProgressArc = view.findViewById(R.id.alarm);
        alarmState = view.findViewById(R.id.alarmState);
        buzzerState = view.findViewById(R.id.buzzerState);
        loadAlarmProgressText = view.findViewById(R.id.seekArcProgress);
        alarmButton = view.findViewById(R.id.rbAlarm);
        buzzerButton = view.findViewById(R.id.rbBuzzer);

        alarmButton.setOnCheckedChangeListener(this);
        buzzerButton.setOnCheckedChangeListener(this);

    }

    /**
     * Reads the keys BUZZER_SETTINGS, LOAD_ALARM and BATTERY_ALARM; Bundle.getInt returns 0 for
     * any key that is missing.
     */
    protected void setData(Bundle mInverterStatus) {

        selectedBuzzer = mInverterStatus.getInt("BUZZER_SETTINGS");
        setBuzzerIcons();

        if (!isShownAlarmConfirmation) {
            int load = mInverterStatus.getInt("LOAD_ALARM");
            // A LOAD_ALARM of 500 is displayed as 100%.
            if (load == 500) {
                load = 100;
            }
            // Maps load to arc position, for example 80% gives (80 - 50) * 2 = 60 and 100% gives
            // 100.
            loadAlarmPercentage = (load - 50) * 2;
            loadAlarmProgressArc.setProgress(loadAlarmPercentage);
            loadAlarmProgressText.setText(load + "%");
        }
        // Battery alarm values 0 and 100 mean off and 1100 means on, the same values
        // changeBatteryAlarmValue writes into the info packet. Any other value leaves the toggle
        // as it was.
        if (mInverterStatus.getInt("BATTERY_ALARM") == 100
                || mInverterStatus.getInt("BATTERY_ALARM") == 0) {
            alarmButton.setChecked(false);
            alarmState.setText(R.string.off);
        } else if (mInverterStatus.getInt("BATTERY_ALARM") == 1100) {
            alarmButton.setChecked(true);
            alarmState.setText(R.string.on);
        }

        // In WiFi mode every refresh also asks for a fresh "info" message over MQTT.
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode() && mInverterHomeFragment != null) {
            mInverterHomeFragment.sendCommandThroughMQTT("info");
        }
    }

    /**
     * Only modes 0 and 2 change the toggle; any other value leaves it untouched.
     */
    private void setBuzzerIcons() {
        if (selectedBuzzer == 0) {
            buzzerButton.setChecked(true);
            buzzerState.setText(R.string.on);
        } else if (selectedBuzzer == 2) {
            buzzerState.setText(R.string.off);
            buzzerButton.setChecked(false);
        }
    }

    private void bindViewActions() {
        loadAlarmProgressArc
                .setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekArc seekArc,
                                                    final int progress, boolean fromUser) {
                        // Ignores progress set from code, such as the restores below.
                        if (!fromUser) {
                            return;
                        }
                        if (skipConnection) {
                            showInstantToast(getString(R.string.info_available_only_registered));
                            // Snaps the arc back to the position saved in onStartTrackingTouch.
                            loadAlarmProgressArc.setProgress(loadAlarmPercentage);
                        } else {
                            isShownAlarmConfirmation = true;
                            mAlertHelper.showAlert(null, getString(R.string.confirm_alarm_load_update), getString(R.string.yes), getString(R.string.no), (dialog, which) -> {
                                // Inverse of setData's mapping, using integer division: progress
                                // 60 gives 60 / 2 + 50 = 80, and progress 61 also gives 80.
                                int load = progress / 2 + 50;
                                loadAlarmProgressText.setText(load + "%");
                                // Keeps the raw progress so that a later cancel restores this
                                // exact arc position.
                                loadAlarmPercentage = progress;
                                changeLoadAlarmValue(load);
                                loadAlarmProgressArc.delayTouch(1000);
                                isShownAlarmConfirmation = false;
                            }, (dialog, which) -> {
                                isShownAlarmConfirmation = false;
                                // Answering no puts the arc back where the drag began.
                                loadAlarmProgressArc.setProgress(loadAlarmPercentage);
                            }, false);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekArc seekArc) {
                        // Saved before the drag moves the arc, so a refused or cancelled change
                        // can restore it.
                        loadAlarmPercentage = seekArc.getProgress();
                    }

                    @Override
                    public void onProgressChanged(SeekArc seekArc, final int progress,
                                                  boolean fromUser) {
                    }
                });
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        switch (compoundButton.getId()) {
            case R.id.rbAlarm:
                // setChecked calls from setData also fire this listener. Only events while the
                // button is pressed, meaning a user tap, go on to send commands.
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (compoundButton.isChecked()) {
                    if (compoundButton.isPressed()) {
                        vibrateDevice();
                    }
                    if (skipConnection) {
                        showInstantToast(getString(R.string.info_available_only_registered));
                    } else {
                        alarmState.setText(R.string.on);
                        // 1 enables the battery alarm and 0 disables it.
                        changeBatteryAlarmValue(1);
                        disableView(alarmButton, 600);
                    }
                } else {
                    if (skipConnection) {
                        showInstantToast(getString(R.string.info_available_only_registered));
                    } else {
                        alarmState.setText(R.string.off);
                        changeBatteryAlarmValue(0);
                        disableView(alarmButton, 600);
                    }
                }
                break;
            case R.id.rbBuzzer:
                if (!compoundButton.isPressed()) {
                    return;
                }
                if (compoundButton.isChecked()) {
                    if (skipConnection) {
                        showInstantToast(getString(R.string.info_available_only_registered));
                    } else {
                        buzzerState.setText(R.string.on);
                        // Checked maps to buzzer mode 0 and unchecked to mode 2.
                        changeBuzzerStatus();
                        disableView(buzzerButton, 600);
                    }
                } else {
                    if (skipConnection) {
                        showInstantToast(getString(R.string.info_available_only_registered));
                    } else {
                        buzzerState.setText(R.string.off);
                        change24HBuzzerStatus();
                        disableView(buzzerButton, 600);
                    }
                }
                break;
        }
    }

    /**
     * Change load alarm value
     *
     * @param p percentage
     */
    private void changeLoadAlarmValue(int p) {
        vibrateDevice();
        // Records the new load in the home fragment's shared status bundle so it matches what is
        // sent.
        mInverterHomeFragment.mInverterStatus.putInt("LOAD_ALARM", p);

        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            // Over MQTT the load goes out as "VG050:<percent>", for example "VG050:80", and the
            // cached info packet is updated to match.
            mInverterHomeFragment.sendCommandThroughMQTT("VG050:" + p);
            // Update model
            DataUtil.getInstance().getCurrentInfoPacket().getVG076().setVG050(p + "");
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_LOAD_ALARM,
                    CommandGenerator.setLoadAlarmCommand(p));
        }
    }

    /**
     * Change battery alarm value
     *
     * @param p, alarm enable/disable
     */
    private void changeBatteryAlarmValue(int p) {
        // Without a status bundle nothing is recorded or sent.
        if (mInverterHomeFragment.mInverterStatus == null) {
            return;
        }

        mInverterHomeFragment.mInverterStatus.putInt("BATTERY_ALARM", p);

        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            // The MQTT command carries 1 or 0, but the cached packet stores 1100 or 100, the
            // values setData reads as on and off.
            mInverterHomeFragment.sendCommandThroughMQTT("VG071:" + p);
            // Update model
            DataUtil.getInstance().getCurrentInfoPacket().getVG076().setVG071(p == 1 ? "1100" : "100");
        } else {
            mInverterHomeFragment.sendSetCommandToDevice(502,
                    CommandGenerator.setBatteryAlarmCommand(p));
        }
    }

    /**
     * Change buzzer status
     */
    private void changeBuzzerStatus() {
        // Does nothing when mode 0 is already set, so repeated toggles send no duplicate command.
        if (selectedBuzzer != 0) {
            selectedBuzzer = 0;
            vibrateDevice();
            mInverterHomeFragment.mInverterStatus.putInt("BUZZER_SETTINGS", 0);

            if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                mInverterHomeFragment.sendCommandThroughMQTT("VG034:0");
            } else {
                mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_BUZZER_SETTINGS,
                        CommandGenerator.setBuzzerOnCommand());
            }
        }
    }

    /**
     * Switch buzzer to 24 hour mode
     */
    private void change24HBuzzerStatus() {
        // Does nothing when mode 2 is already set; otherwise it shows the mute notice before
        // switching.
        if (selectedBuzzer != 2) {
            showInstantToast(getString(R.string.info_mute_only_change_over));
            selectedBuzzer = 2;
            vibrateDevice();
            mInverterHomeFragment.mInverterStatus.putInt("BUZZER_SETTINGS", 2);

            if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
                mInverterHomeFragment.sendCommandThroughMQTT("VG034:2");
            } else {
                mInverterHomeFragment.sendSetCommandToDevice(InverterCommands.CMD_SET_BUZZER_24H_SETTINGS,
                        CommandGenerator.setBuzzerOn24hrCommand());
            }
        }
    }
}
