/*
 * Lets the user set a smart plug's loop timer, either one repeat interval with an on/off state or
 * separate alternate on and off durations, and sends it to the plug. Taps on the time labels set
 * selectedPicker and open one shared NumberPicker dialog; its OK button writes the chosen
 * positions into the matching index fields and redraws the labels. Save checks those indexes,
 * builds a text command from them and sends it by broadcast in BLE mode or encrypted over MQTT in
 * Wi-Fi mode. In repeat mode a second command carrying the state follows, then the screen closes.
 */
package com.lorriro.ui.plug.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.NumberPicker;

import androidx.cardview.widget.CardView;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.product.plug.PlugConstants;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.plug.fragment.SmartPlugHomeFragment;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.TextView;

public class PlugLoopTimerActivity extends BaseActivity implements View.OnClickListener {

    NumberPicker npStart, npEnd;
    private TextView tvLoopMethod, tvRepeatTime, tvRepeatState,
            tvAlternateOnTime, tvAlternateOffTime;
    private CardView cvRepeat, cvAlternateOff, cvAlternateOn;
    private AppCompatButton btnSave;
    /**
     * Tells the shared dialog which time it is editing; onClick sets it before showTimePicker, and
     * the OK handler reads it to choose which index pair to write.
     */
    private SelectedPicker selectedPicker;
    /**
     * These are picker positions, not clock values: hour indexes look up
     * PlugConstants.TIME_IN_HOURS and minute indexes look up TIME_IN_MINUTES. All of them start at
     * 0, which isValidTimer treats as not set.
     */
    private int
            repeatHourIndex,
            repeatMinIndex,
            onHourIndex,
            onMinIndex,
            offHourIndex,
            offMinIndex;
    /**
     * isRepeatStateOn is flipped by taps on tvRepeatState and decides which half of the repeat
     * command gets the "0000" filler and which suffix the second command uses.
     */
    private boolean isRepeatMode, isRepeatStateOn;

    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_loop_timer);

        init();
    }

    void init() {
        // The caller must supply this extra; any value other than "Repeat" selects alternate mode.
        isRepeatMode = getIntent().getStringExtra("loop_timer_method")
                .equals("Repeat");
        offHourIndex = 0;
        offMinIndex = 0;
        onHourIndex = 0;
        onMinIndex = 0;
        repeatHourIndex = 0;
        repeatMinIndex = 0;
        isRepeatStateOn = false;

        // initViews has to run before refreshUI and setListeners, because both use the views it
        // looks up. The mode flag is set just above and decides which cards are shown and which
        // labels get listeners.
        setUpToolbar();
        initViews();
        initAlertHelper();
        refreshUI();
        setListeners();
        initTimePicker();
    }

    private void initViews() {
        tvLoopMethod = findViewById(R.id.tvLoopMethod);
        cvRepeat = findViewById(R.id.cvRepeat);
        tvRepeatTime = findViewById(R.id.tvRepeatTime);
        tvRepeatState = findViewById(R.id.tvRepeatState);
        cvAlternateOff = findViewById(R.id.cvAlternateOff);
        cvAlternateOn = findViewById(R.id.cvAlternateOn);
        tvAlternateOffTime = findViewById(R.id.tvAlternateOffTime);
        tvAlternateOnTime = findViewById(R.id.tvAlternateOnTime);
        btnSave = findViewById(R.id.btnSave);

        tvLoopMethod.setText(getString(isRepeatMode ? R.string.repeat : R.string.alternate));
        cvAlternateOn.setVisibility(isRepeatMode ? View.GONE : View.VISIBLE);
        cvAlternateOff.setVisibility(isRepeatMode ? View.GONE : View.VISIBLE);
        cvRepeat.setVisibility(isRepeatMode ? View.VISIBLE : View.GONE);
    }

    void refreshUI() {
        if (isRepeatMode) {
            // The hour index is passed as it is, while the minute index is first mapped through
            // TIME_IN_MINUTES and parsed to an int.
            tvRepeatTime.setText(getFormattedLoopTime(repeatHourIndex,
                    Integer.parseInt(PlugConstants.TIME_IN_MINUTES[repeatMinIndex])));
        } else {
            tvAlternateOnTime.setText(getFormattedLoopTime(onHourIndex,
                    Integer.parseInt(PlugConstants.TIME_IN_MINUTES[onMinIndex])));
            tvAlternateOffTime.setText(getFormattedLoopTime(offHourIndex,
                    Integer.parseInt(PlugConstants.TIME_IN_MINUTES[offMinIndex])));
        }
    }

    private void setUpToolbar() {
        findViewById(R.id.clBack).setOnClickListener(view -> onBackPressed());
    }

    private void setListeners() {
        btnSave.setOnClickListener(this);
        if (isRepeatMode) {
            tvRepeatTime.setOnClickListener(this);
            tvRepeatState.setOnClickListener(this);
        } else {
            tvAlternateOnTime.setOnClickListener(this);
            tvAlternateOffTime.setOnClickListener(this);
        }
    }

    private void initTimePicker() {
        // The dialog is built once here and reused for every time field; only the index fields
        // differ between uses.
        View view = getLayoutInflater().inflate(R.layout.loop_timer_layout, null);
        TextView txtOk = view.findViewById(R.id.btn_ok);
        TextView txtCancel = view.findViewById(R.id.btn_cancel);
        npStart = view.findViewById(R.id.npStart);
        npEnd = view.findViewById(R.id.npEnd);

        // Hour positions run from 0 to 12, so setDisplayedValues needs TIME_IN_HOURS to hold at
        // least 13 labels. The minute range follows the length of its array.
        npStart.setMaxValue(12);
        npStart.setDisplayedValues(PlugConstants.TIME_IN_HOURS);

        npEnd.setMaxValue(PlugConstants.TIME_IN_MINUTES.length - 1);
        npEnd.setDisplayedValues(PlugConstants.TIME_IN_MINUTES);

        // Create Alert using Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle(getString(R.string.select_time));
        // Because the dialog is not cancelable, only OK or Cancel closes it. Cancel leaves every
        // index field as it was.
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        txtOk.setOnClickListener(v -> {
            // Copies the picker positions into the index pair chosen by selectedPicker, then
            // refreshUI redraws the labels from the new indexes.
            if (selectedPicker == SelectedPicker.repeat) {
                repeatHourIndex = npStart.getValue();
                repeatMinIndex = npEnd.getValue();
            } else if (selectedPicker == SelectedPicker.alternateOn) {
                onHourIndex = npStart.getValue();
                onMinIndex = npEnd.getValue();
            } else if (selectedPicker == SelectedPicker.alternateOff) {
                offHourIndex = npStart.getValue();
                offMinIndex = npEnd.getValue();
            }
            refreshUI();
            alertDialog.dismiss();
        });

        txtCancel.setOnClickListener(v -> alertDialog.dismiss());
    }

    private void showTimePicker() {
        alertDialog.show();
        // The picker is reset to the stored indexes of the chosen field, so it reopens on the last
        // confirmed value and not on whatever another field left in it.
        if (selectedPicker == SelectedPicker.repeat) {
            npStart.setValue(repeatHourIndex);
            npEnd.setValue(repeatMinIndex);
        } else if (selectedPicker == SelectedPicker.alternateOn) {
            npStart.setValue(onHourIndex);
            npEnd.setValue(onMinIndex);
        } else if (selectedPicker == SelectedPicker.alternateOff) {
            npStart.setValue(offHourIndex);
            npEnd.setValue(offMinIndex);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                save();
                break;
            case R.id.tvAlternateOffTime:
                selectedPicker = SelectedPicker.alternateOff;
                showTimePicker();
                break;
            case R.id.tvAlternateOnTime:
                selectedPicker = SelectedPicker.alternateOn;
                showTimePicker();
                break;
            case R.id.tvRepeatState:
                // The repeat state lives only in this flag and the label; save reads it later.
                isRepeatStateOn = !isRepeatStateOn;
                tvRepeatState.setText(getString(isRepeatStateOn ? R.string.on : R.string.off));
                break;
            case R.id.tvRepeatTime:
                selectedPicker = SelectedPicker.repeat;
                showTimePicker();
                break;
        }
    }

    private void save() {
        if (isValidTimer()) {
            // The command is the fixed prefix, then '1' for repeat or '0' for alternate, then two
            // time fields. Each time field is the hourFormat-formatted hour followed by the minute
            // label.
            StringBuilder command = new StringBuilder("VG302:1");
            command.append(isRepeatMode ? '1' : '0');
            if (isRepeatMode) {
                // With the state on, the chosen time fills the second field and the first is
                // "0000"; with it off, the order is reversed. For example, repeat with the state
                // off gives prefix, '1', the time, then "0000".
                if (isRepeatStateOn) {
                    command.append("0000")
                            .append(hourFormat.format(Integer.parseInt(PlugConstants.TIME_IN_HOURS[repeatHourIndex])))
                            .append(PlugConstants.TIME_IN_MINUTES[repeatMinIndex]);
                } else {
                    command.append(hourFormat.format(Integer.parseInt(PlugConstants.TIME_IN_HOURS[repeatHourIndex])))
                            .append(PlugConstants.TIME_IN_MINUTES[repeatMinIndex])
                            .append("0000");
                }
            } else {
                // Alternate mode sends the on time first and the off time second.
                command.append(hourFormat.format(Integer.parseInt(PlugConstants.TIME_IN_HOURS[onHourIndex])))
                        .append(PlugConstants.TIME_IN_MINUTES[onMinIndex])
                        .append(hourFormat.format(Integer.parseInt(PlugConstants.TIME_IN_HOURS[offHourIndex])))
                        .append(PlugConstants.TIME_IN_MINUTES[offMinIndex]);
            }
            // BLE takes precedence: the command is broadcast with SET_COMMAND_ID 4010 for whatever
            // receives "SEND_SET_COMMAND". If neither mode is active, nothing is sent, but the
            // screen still closes.
            if (PumpPref.getInstance(this).isPumpInBleMode()) {
                Intent setCommandIntent = new Intent("SEND_SET_COMMAND");
                setCommandIntent.putExtra("SET_COMMAND_ID", 4010);
                setCommandIntent.putExtra("SET_COMMAND", command.toString());
                sendBroadcast(setCommandIntent);
            } else if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
                sendCommandThroughMQTT(command.toString());
            }

            if (isRepeatMode) {

                if (PumpPref.getInstance(this).isPumpInBleMode()) {
                    Intent setCommandIntent = new Intent("SEND_SET_COMMAND");
                    setCommandIntent.putExtra("SET_COMMAND_ID", 4012);
                    // The second command ends in ":1" when isRepeatStateOn is false and ":0" when
                    // it is true. It goes by the same transport as the first one.
                    setCommandIntent.putExtra("SET_COMMAND", !isRepeatStateOn ? "VG303:1" : "VG303:0");
                    sendBroadcast(setCommandIntent);
                } else if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
                    sendCommandThroughMQTT(!isRepeatStateOn ? "VG303:1" : "VG303:0");
                }
            }
            finish();
        } else {
            mAlertHelper.showAlert(getString(R.string.select_time),
                    getString(R.string.ok),
                    false);
        }
    }

    boolean isValidTimer() {
        // Repeat mode needs a non-zero hour or minute index. Alternate mode needs that for both
        // the on and the off time, so on at index 0/0 fails even when the off time is set.
        return (isRepeatMode && (repeatHourIndex != 0 || repeatMinIndex != 0)) ||
                (!isRepeatMode && (onHourIndex != 0 || onMinIndex != 0) &&
                        (offHourIndex != 0 || offMinIndex != 0));
    }

    public synchronized void sendCommandThroughMQTT(String command) {
        // When the shared MQTT helper is null, the command is dropped without any notice.
        if (SmartPlugHomeFragment.mqttHelper != null) {
            byte[] b = Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, command.getBytes());
            // The command bytes use the platform default charset and are encrypted with the two
            // constant keys. The Base64 DEFAULT flag wraps long output and ends it with a newline,
            // and the result is published on the "PLG" channel.
            String encodedCmd = Base64.encodeToString(b, Base64.DEFAULT);
            SmartPlugHomeFragment.mqttHelper.publish(encodedCmd, "PLG");
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing before the activity is destroyed avoids
        // Android's leaked-window error.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    private enum SelectedPicker {
        repeat,
        alternateOn,
        alternateOff
    }
}
