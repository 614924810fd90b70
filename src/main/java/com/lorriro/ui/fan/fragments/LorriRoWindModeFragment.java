/*
 * Turns touches on breeze buttons, a speed knob with plus and minus buttons, an intelligent-mode
 * switch and an hour timer (seek bar, step buttons and a picker dialog) into commands sent through
 * LorriRoDataSender to the device id taken from the host activity's DeviceController. The parent
 * fragment's power switch and label are read and changed here. A breeze level or speed above zero
 * switches power on, speed zero switches it off, and breeze off switches it off when the knob is
 * at zero; each of these power changes sends FAN_ON or FAN_OFF. WindModeState is the shared store:
 * setData copies it into the views, while user actions and onDetach write into it.
 * LorriRo.sendData is a global flag that setData clears while it mirrors state, so the gated sends
 * stay silent during that time. initData must run before any handler, because it fetches the log,
 * device id and views that all of them use.
 */
package com.lorriro.ui.fan.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.LorriRo;
import com.lorriro.entity.FanLog;
import com.lorriro.product.fan.entities.LorriRoData;
import com.lorriro.product.fan.interfaces.DeviceController;
import com.lorriro.product.fan.utils.LorriRoDataSender;
import com.lorriro.product.fan.utils.WindModeState;
import com.lorriro.ui.fan.views.SwitchView;
import com.lorriro.view.Knob;

import java.util.ArrayList;
import java.util.List;

/**
 * Wind-mode controls for the selected device: breeze level, knob speed, intelligent mode and hour
 * timer. Each action sends a LorriRoData command and bumps a counter in the parent's FanLog. The
 * parent fragment must be a LorriRoControllerFragment, because many methods cast to it.
 */
public class LorriRoWindModeFragment extends BaseFragment
        implements View.OnClickListener, NumberPicker.OnValueChangeListener,
        SeekBar.OnSeekBarChangeListener, Knob.OnStateChanged {

    /**
     * Minute step for the picker dialog: 60 / 15 gives four slots, shown as 00, 15, 30 and 45.
     */
    private final int TIME_PICKER_INTERVAL = 15;
    private RadioButton breezeOff, breezeOne, breezeTwo, breezeThree;
    private TextView mIMode;
    private SeekBar timerSeekBar;
    private ImageView mFanSpeedUp, mFanSpeedDown, timerIncrement, timerDecrement, mivClock;
    private LinearLayout mLinearLayout;
    public SwitchView intelligentMode;
    public Knob mFanSpeedView;
    private int deviceId;

    /**
     * Hour chosen in the picker dialog. It is seeded from the seek bar when the dialog opens and
     * from received state in setData, and is applied only when OK is pressed.
     */
    private int mFanTimerHour;
    /**
     * Minute chosen in the picker, a multiple of TIME_PICKER_INTERVAL. It only preselects the
     * minute picker and is never part of a command.
     */
    private int mFanTimerMin = 0;
    /**
     * The parent's FanLog; methods here only add one to its counters.
     */
    private FanLog mLog;
    /**
     * Labels for the minute picker, built on the first dialog and reused by later ones.
     */
    private List<String> mMinutePickerDisplayedValues;

    /**
     * Seek-bar progress when a drag starts, restored if the drag ends while power is off.
     */
    private int prevTimer;
    /**
     * Set only when the host is an Activity; initData reads the selected device id from it.
     */
    private DeviceController mController;

    public static LorriRoWindModeFragment newInstance() {
        return new LorriRoWindModeFragment();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only an Activity host is cast. A host that is an Activity but not a DeviceController
        // fails here with a message naming it.
        try {
            if (activity instanceof Activity) {
                mController = (DeviceController) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DeviceController callback interface.");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Writes the current knob state and switch into the singleton, from which setData later
        // restores the views.
        WindModeState.getInstance().setFanSpeed(mFanSpeedView.getState());
        WindModeState.getInstance().setIntelligentMode(intelligentMode.isChecked());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wind, container, false);
        initData(v);
        initHelpers();
        return v;
    }

    private void initData(View view) {
        mIMode = view.findViewById(R.id.iModeState);

        // Keeps a reference to the parent's log object, so counts added here are in the parent's
        // FanLog.
        mLog = (((LorriRoControllerFragment) getParentFragment()).mFanLog);
        mivClock = view.findViewById(R.id.ivClock);

        breezeOff = view.findViewById(R.id.btn_off);
        breezeOne = view.findViewById(R.id.btn_one);
        breezeTwo = view.findViewById(R.id.btn_two);
        breezeThree = view.findViewById(R.id.btn_three);
        mFanSpeedView = view.findViewById(R.id.knobView);
        mFanSpeedUp = view.findViewById(R.id.speed_plus);
        mFanSpeedDown = view.findViewById(R.id.speed_minus);
        intelligentMode = view.findViewById(R.id.svIntelligentMode);
        timerSeekBar = view.findViewById(R.id.seekBarTimer);
        timerIncrement = view.findViewById(R.id.timerPlus);
        timerDecrement = view.findViewById(R.id.timerDecrement);

        view.findViewById(R.id.tvBreeze).setOnClickListener(this);
        view.findViewById(R.id.tvIntelligent).setOnClickListener(this);
        view.findViewById(R.id.tvSpeed).setOnClickListener(this);
        view.findViewById(R.id.tvTime).setOnClickListener(this);

        timerDecrement.setOnClickListener(this);
        timerIncrement.setOnClickListener(this);
        mivClock.setOnClickListener(this);

        // Opens the global send gate so that user actions on this view send commands.
        LorriRo.sendData = true;
        // Read once here; every command from this fragment goes to this id.
        deviceId = mController.getSelectedDeviceId();
        timerSeekBar.setOnSeekBarChangeListener(this);
        mFanSpeedView.setOnStateChanged(this);
        mFanSpeedUp.setOnClickListener(this);
        mFanSpeedDown.setOnClickListener(this);
        breezeOff.setOnClickListener(this);
        breezeOne.setOnClickListener(this);
        breezeTwo.setOnClickListener(this);
        breezeThree.setOnClickListener(this);
        intelligentMode.setOnCheckedChangeListener((buttonView, isChecked) ->
                setIMode(isChecked));

    }

    @Override
    public void onClick(View v) {
        // The four info labels only show help text; the other ids dispatch to breeze, timer, speed
        // and clock actions.
        switch (v.getId()) {
            case R.id.tvBreeze:
                showAlert(getString(R.string.breeze_mode_dialog));
                break;
            case R.id.tvIntelligent:
                showAlert(getString(R.string.intelligent_dialog));
                break;
            case R.id.tvSpeed:
                showAlert(getString(R.string.speed_dialog));
                break;
            case R.id.tvTime:
                showAlert(getString(R.string.counter_dialog));
                break;

            case R.id.btn_off:
                checkBreezeMode(breezeOff, 0);
                break;
            case R.id.btn_one:
                checkBreezeMode(breezeOne, 1);
                break;
            case R.id.btn_two:
                checkBreezeMode(breezeTwo, 2);
                break;
            case R.id.btn_three:
                checkBreezeMode(breezeThree, 3);
                break;
            // The timer dialog opens only while the parent's power switch is on.
            case R.id.ivClock:
                if (!((LorriRoControllerFragment) getParentFragment()).fanPower.isChecked()) {
                    showAlert(getString(R.string.alert_fan_power));
                } else
                    showCounterDialog();
                break;
            case R.id.speed_plus:
                speedUpFan();
                break;
            case R.id.speed_minus:
                speedDownFan();
                break;
            case R.id.svIntelligentMode:
                Log.e("svIntelligentMode", "svIntelligentMode " + intelligentMode.isChecked());
                setIMode(intelligentMode.isChecked());
                break;
            case R.id.timerPlus:
                IncrementTimer();
                break;
            case R.id.timerDecrement:
                DecrementTimer();
                break;
        }
    }

    /**
     * If power is off and the switch has just turned on, the switch is reverted and nothing is
     * sent or stored. Turning the switch off always goes through.
     */
    private void setIMode(boolean isChecked) {
        if (!((LorriRoControllerFragment) getParentFragment()).fanPower.isChecked() && intelligentMode.isChecked()) {
            intelligentMode.setChecked(false, false);
            showAlert(getString(R.string.alert_fan_power));
            return;
        }
        Log.e("svIntelligentMode", "After svIntelligentMode " + intelligentMode.isChecked());
        setIntelligenceMode(isChecked);
        // Stores the new mode even when setIntelligenceMode sent nothing because the gate was
        // closed.
        WindModeState.getInstance().setIntelligentMode(isChecked);
        mIMode.setText(getString(isChecked ? R.string.on : R.string.off));

    }

    /**
     * Breeze is refused while intelligent mode is on, and the off button is rechecked. Otherwise
     * the radio state and counter change at once, and the BREEZE_MODE value with the level
     * appended goes out 600 ms later; level 2, for example, gives that value followed by "2".
     */
    private void checkBreezeMode(RadioButton breezeBtn, final int breezeMode) {
        if (intelligentMode.isChecked()) {
            breezeOff.setChecked(true);
            showAlert(getString(R.string.alert_i_mode_on_to_breeze));
            return;
        }
        // Any level above off turns power on first, sending FAN_ON before the delayed breeze
        // command.
        if (breezeBtn.getId() != R.id.btn_off && !((LorriRoControllerFragment) getParentFragment()).fanPower.isChecked()) {
            ((LorriRoControllerFragment) getParentFragment()).fanPower.setChecked(true, false);
            ((LorriRoControllerFragment) getParentFragment()).tvFan.setText(getString(R.string.fan_on));
            toggleFanPowerStatus(true);
        }

        // Power goes off only when breeze is off and the knob is at 0. FAN_OFF is sent here even
        // if the switch was already off.
        if (breezeBtn.getId() == R.id.btn_off && mFanSpeedView.getState() == 0) {
            if (((LorriRoControllerFragment) getParentFragment()).fanPower.isChecked()) {
                ((LorriRoControllerFragment) getParentFragment()).fanPower.setChecked(false);
                ((LorriRoControllerFragment) getParentFragment()).tvFan.setText(getString(R.string.fan_off));
            }
            toggleFanPowerStatus(false);
        }

        setBreezLog(breezeMode);
        breezeBtn.setChecked(true);
        // The gate is checked when the delay ends, so the breeze command is dropped if sendData is
        // false at that moment.
        new Handler().postDelayed(() -> setBreezeMode(LorriRoData.BREEZE_MODE.getDataValue() + breezeMode), 600);
    }

    /**
     * Level 0 (off) has no counter and is ignored.
     */
    private void setBreezLog(int breezeMode) {
        switch (breezeMode) {
            case 1:
                mLog.setBreezeModeOne((mLog.getBreezeModeOne() + 1));
                break;
            case 2:
                mLog.setBreezeModeTwo((mLog.getBreezeModeTwo() + 1));
                break;
            case 3:
                mLog.setBreezeModeThree((mLog.getBreezeModeThree() + 1));
                break;
        }
    }

    private void showAlert(String msg) {
        mAlertHelper.showAlert(msg, getString(R.string.ok), false);
    }

    /**
     * Builds a new Dialog each time with an hour picker from 0 to 8, started at the seek bar's
     * value. OK copies the chosen hour to the seek bar and sends it. Cancel only closes the
     * dialog.
     */
    private void showCounterDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.counter_dialog_layout);
        final Button btnOk = dialog.findViewById(R.id.button1);

        Button btnCancel = dialog.findViewById(R.id.button2);
        RelativeLayout counterDialog = dialog.findViewById(R.id.counterDialog);

        NumberPicker hourPicker = counterDialog.findViewById(R.id.hourPicker);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(8);
        // Re-seeded from the seek bar, so an hour picked in a cancelled dialog does not carry
        // over.
        mFanTimerHour = timerSeekBar.getProgress();
        hourPicker.setValue(mFanTimerHour);
        hourPicker.setWrapSelectorWheel(false);
        hourPicker.setOnValueChangedListener(this);

        NumberPicker minutePicker = counterDialog.findViewById(R.id.minutePicker);
        minutePicker.setMinValue(0);
        // Picker values are slot indexes 0 to 3; onValueChange maps them to minutes.
        minutePicker.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
        if (mMinutePickerDisplayedValues == null) {
            mMinutePickerDisplayedValues = new ArrayList<String>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                mMinutePickerDisplayedValues.add(String.format("%02d", i));
            }
        }
        minutePicker.setDisplayedValues(
                mMinutePickerDisplayedValues.toArray(
                        new String[mMinutePickerDisplayedValues.size()]));
        // The formatted minute is looked up in the labels to find its slot; 30 gives "30" at index
        // 2.
        minutePicker.setValue(mMinutePickerDisplayedValues.indexOf(String.format("%02d", mFanTimerMin)));
        minutePicker.setWrapSelectorWheel(false);
        minutePicker.setOnValueChangedListener(this);
        // The minute picker is set up but hidden, so only the hour can be chosen.
        minutePicker.setVisibility(View.GONE);

        btnOk.setOnClickListener(v -> {
            // setProgress sends nothing by itself, because onProgressChanged is empty; the next
            // line sends the command.
            timerSeekBar.setProgress(mFanTimerHour);
            sendTimerProgress(mFanTimerHour);
            dialog.dismiss();
        });
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();

    }

    /**
     * Stops at 0; a press at 0 does nothing.
     */
    private void speedDownFan() {
        int currentState = mFanSpeedView.getState();
        int nextState = currentState - 1;
        if (nextState >= 0) {
            setFanSpeed(nextState);
        }
    }

    /**
     * The upper limit is the knob's getNumberOfStates(); a next state equal to that count is still
     * passed on.
     */
    private void speedUpFan() {
        int currentState = mFanSpeedView.getState();

        int nextState = currentState + 1;
        if (nextState <= mFanSpeedView.getNumberOfStates()) {
            setFanSpeed(nextState);
        }
    }

    /**
     * With power on, moves the bar up one hour and holds it at its max. It sends and counts on
     * every press, even when the value stays at the max.
     */
    private void IncrementTimer() {
        if (!((LorriRoControllerFragment) getParentFragment()).fanPower.isChecked()) {
            showAlert(getString(R.string.alert_fan_power));
            return;
        }
        int timer = timerSeekBar.getProgress();
        if (timer != timerSeekBar.getMax()) {
            timerSeekBar.setProgress(timerSeekBar.getProgress() + 1);
        } else {
            timerSeekBar.setProgress(timerSeekBar.getMax());
        }
        sendTimerProgress(timerSeekBar.getProgress());
        mLog.setFanTimer(mLog.getFanTimer() + 1);
    }

    /**
     * With power on, moves the bar down one hour and holds it at 0. It sends and counts on every
     * press, even at 0.
     */
    private void DecrementTimer() {
        if (!((LorriRoControllerFragment) getParentFragment()).fanPower.isChecked()) {
            showAlert(getString(R.string.alert_fan_power));
            return;
        }
        int timer = timerSeekBar.getProgress();
        if (timer != 0) {
            timerSeekBar.setProgress(timerSeekBar.getProgress() - 1);
        } else {
            timerSeekBar.setProgress(0);
        }
        sendTimerProgress(timerSeekBar.getProgress());
        mLog.setFanTimer(mLog.getFanTimer() + 1);
    }

    /**
     * Mirrors WindModeState into the knob, seek bar, switch, mode label and breeze buttons. It
     * does not touch the parent's power switch or the log.
     */
    void setData() {
        // While received state is applied, the commands gated on LorriRo.sendData (speed, breeze,
        // intelligent mode) are suppressed, so mirroring the device does not echo commands back.
        // Timer and power commands are not gated by this flag.
        LorriRo.sendData = false;
        Log.e("receive", "wind ");
        Log.e("receive", "speed " + WindModeState.getInstance().getFanSpeed());
        int timer = WindModeState.getInstance().getTimerValue();
        Log.e("receive", "timer " + timer);
        boolean iMode = WindModeState.getInstance().isIntelligentMode();
        Log.e("receive", "intelligentMode " + iMode);
        int breezSpeed = WindModeState.getInstance().getBreezeLevel();
        Log.e("receive", "breezSpeed " + breezSpeed);
        mFanSpeedView.setState(WindModeState.getInstance().getFanSpeed());
        // The listener is removed around setProgress, so the received value reaches none of this
        // fragment's seek-bar callbacks.
        timerSeekBar.setOnSeekBarChangeListener(null);
        timerSeekBar.setProgress(timer);
        timerSeekBar.setOnSeekBarChangeListener(this);
        intelligentMode.setChecked(WindModeState.getInstance().isIntelligentMode(), false);
        mIMode.setText(getString(WindModeState.getInstance().isIntelligentMode() ? R.string.on : R.string.off));
        // A level outside 0 to 3 leaves the radio buttons as they were.
        if (WindModeState.getInstance().getBreezeLevel() == 0) {
            breezeOff.setChecked(true);
        } else if (WindModeState.getInstance().getBreezeLevel() == 1) {
            breezeOne.setChecked(true);
        } else if (WindModeState.getInstance().getBreezeLevel() == 2) {
            breezeTwo.setChecked(true);
        } else if (WindModeState.getInstance().getBreezeLevel() == 3) {
            breezeThree.setChecked(true);
        }
        // The gate is reopened so later user actions send again.
        LorriRo.sendData = true;
        // Keeps the dialog's starting hour in step with the received timer.
        mFanTimerHour = timer;
        int fanSpeed = WindModeState.getInstance().getFanSpeed();
        if (fanSpeed == 0) {
            fanSpeed = WindModeState.getInstance().getBreezeLevel();
        }
    }

    /**
     * Turning on also checks breeze off, matching checkBreezeMode's refusal of breeze in
     * intelligent mode. Both the check and the sends are skipped while the gate is closed, but the
     * counter is always bumped.
     */
    private void setIntelligenceMode(boolean isOn) {
        if (isOn) {
            if (LorriRo.sendData) {
                breezeOff.setChecked(true);
                LorriRoDataSender.sendData(deviceId, LorriRoData.INTELLIGENT_MODE_ON.getDataValue());
            }
        } else {
            if (LorriRo.sendData) {
                LorriRoDataSender.sendData(deviceId, LorriRoData.INTELLIGENT_MODE_OFF.getDataValue());
            }
        }
        mLog.setFanIMode(mLog.getFanIMode() + 1);
    }

    /**
     * The gate is read when this runs, which for breeze is after the 600 ms delay.
     */
    private void setBreezeMode(String dataValue) {
        if (LorriRo.sendData) {
            LorriRoDataSender.sendData(deviceId, dataValue);
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Saved so setTimer can undo a drag made while power is off.
        prevTimer = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The timer command goes out only when the drag ends, not on each progress step.
        setTimer(seekBar.getProgress());
    }

    /**
     * With power off, the bar snaps back to prevTimer and nothing is sent. The timer counter is
     * bumped in either case.
     */
    private void setTimer(int i) {
        if (!((LorriRoControllerFragment) getParentFragment()).fanPower.isChecked()) {
            showAlert(getString(R.string.alert_fan_power));
            timerSeekBar.setProgress(prevTimer);
        } else {
            sendTimerProgress(i);
        }
        mLog.setFanTimer(mLog.getFanTimer() + 1);
    }

    /**
     * Stores the hours in WindModeState, then sends TIMER's value with the hours appended, e.g. 3
     * gives that value followed by "3". This is sent regardless of LorriRo.sendData.
     */
    private void sendTimerProgress(int i) {
        WindModeState.getInstance().setTimerValue(i);
        LorriRoDataSender.sendData(deviceId, LorriRoData.TIMER.getDataValue() + i);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Log.e("onValueChange", "onValueChange " + oldVal + " " + newVal);
        switch (picker.getId()) {
            case R.id.hourPicker:
                mFanTimerHour = newVal;
                break;
            case R.id.minutePicker:
                // Converts a slot index to minutes; slot 3 gives 15 * 3 = 45.
                mFanTimerMin = TIME_PICKER_INTERVAL * newVal;
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * While intelligent mode is on, the knob is reset to the stored speed and nothing else
     * changes. Otherwise breeze is cleared, the speed is stored and counted, and the FAN_SPEED
     * value with the speed appended is sent if the gate is open; 4, for example, gives that value
     * followed by "4".
     */
    private void setFanSpeed(final int progress) {
        if (intelligentMode.isChecked()) {
            showAlert(getString(R.string.alert_intelligent_mode));
            mFanSpeedView.setState(WindModeState.getInstance().getFanSpeed());
            return;
        }
        // Selecting a speed unchecks any breeze level in the UI; no breeze command is sent for it.
        breezeOff.setChecked(true);
        String dataToSend = LorriRoData.FAN_SPEED.getDataValue() + progress;
        WindModeState.getInstance().setFanSpeed(progress);
        if (LorriRo.sendData) {
            LorriRoDataSender.sendData(deviceId, dataToSend);
        }
        // Sets the knob again, so the plus and minus buttons move it too.
        mFanSpeedView.setState(progress);
        setLogForFanSpeed(progress);
        // Power follows the speed command by 600 ms. At speed 0 the switch is turned off and
        // FAN_OFF is sent. Above 0 with power off, the switch is turned on and FAN_ON is sent.
        // Nothing is done once this fragment has been removed from its parent.
        new Handler().postDelayed(() -> {
            if (!isAdded()) {
                return;
            }
            if (progress == 0) {
                turnFanOff();
                toggleFanPowerStatus(false);
            } else if (progress > 0 && !((LorriRoControllerFragment) getParentFragment()).fanPower.isChecked()) {
                ((LorriRoControllerFragment) getParentFragment()).fanPower.setChecked(true, false);
                ((LorriRoControllerFragment) getParentFragment()).tvFan.setText(getString(R.string.fan_on));
                toggleFanPowerStatus(true);
            }
        }, 600);

    }

    /**
     * Only updates the parent's switch and label; the caller sends FAN_OFF.
     */
    private void turnFanOff() {
        if (((LorriRoControllerFragment) getParentFragment()).fanPower.isChecked()) {
            ((LorriRoControllerFragment) getParentFragment()).fanPower.setChecked(false, false);
            ((LorriRoControllerFragment) getParentFragment()).tvFan.setText(getString(R.string.fan_off));
        }
    }

    /**
     * Speed 0 and values above 8 are not counted.
     */
    private void setLogForFanSpeed(int progress) {
        switch (progress) {
            case 1:
                mLog.setFanSpeedOne((mLog.getFanSpeedOne() + 1));
                break;
            case 2:
                mLog.setFanSpeedTwo((mLog.getFanSpeedTwo() + 1));
                break;
            case 3:
                mLog.setFanSpeedThree((mLog.getFanSpeedThree() + 1));
                break;
            case 4:
                mLog.setFanSpeedFour((mLog.getFanSpeedFour() + 1));
                break;
            case 5:
                mLog.setFanSpeedFive((mLog.getFanSpeedFive() + 1));
                break;
            case 6:
                mLog.setFanSpeedSix((mLog.getFanSpeedSix() + 1));
                break;
            case 7:
                mLog.setFanSpeedSeven((mLog.getFanSpeedSeven() + 1));
                break;
            case 8:
                mLog.setFanSpeedEight((mLog.getFanSpeedEight() + 1));
                break;
        }
    }

    @Override
    public void onState(int state) {
        // A knob callback changes the fan only when isUserInteracted() is true.
        if (mFanSpeedView.isUserInteracted()) {
            setFanSpeed(state);
        }

    }

    /**
     * Sent regardless of LorriRo.sendData; every call adds to the on or off counter.
     */
    private void toggleFanPowerStatus(final boolean state) {
        if (state) {
            LorriRoDataSender.sendData(deviceId, LorriRoData.FAN_ON.getDataValue());
            mLog.setFanStatusOn((mLog.getFanStatusOn() + 1));
        } else {
            LorriRoDataSender.sendData(deviceId, LorriRoData.FAN_OFF.getDataValue());
            mLog.setFanStatusOff((mLog.getFanStatusOff() + 1));
        }
    }

}
