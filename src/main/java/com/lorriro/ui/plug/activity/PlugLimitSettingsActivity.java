/*
 * Shows and edits a smart plug's protection limits: low and high voltage cut-offs, a current
 * limit, and an energy limit set either in units or as a duration. The current state is read from
 * the shared BaseFragment.subscriberResponse, and handleSubscriberResponse and handleEnergyLimit
 * parse its VG005, VG301 and VG192 strings into fields and views. Each user change is encoded as a
 * "VGxxx:" command string. In BLE mode it goes out as a SEND_SET_COMMAND broadcast; in Wi-Fi mode
 * it goes out as an encrypted, Base64-encoded MQTT publish. New state comes back through the
 * BROADCAST_REFRESH_UI receiver or onMQTTMessageArrived, and both feed handleSubscriberResponse
 * again. In BLE mode the receivers are registered in onResume and unregistered in onPause; in
 * Wi-Fi mode onResume makes this activity the MQTT callback.
 */
package com.lorriro.ui.plug.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldavik.tookit.AlertHelper;
import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.models.stabilizer.Duration;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.plug.PlugConstants;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.plug.dialog.ItemPickerDialog;
import com.lorriro.ui.plug.fragment.SmartPlugHomeFragment;
import com.lorriro.ui.plug.utils.SmartPlugUtils;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.adapter.ValuePickerAdapter;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.view.CheckBox;
import com.lorriro.view.EditText;
import com.lorriro.view.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Acts as its own click, long-click and MQTT listener, so every tap, long press and broker event
 * for this screen lands in the methods below.
 */
public class PlugLimitSettingsActivity extends BaseActivity implements View.OnClickListener, MQTTHelper.MQTTListener, View.OnLongClickListener {

    /**
     * Voltage picker bounds in volts; LOW_HIGH_DIFF keeps at least 30 V between the low and high
     * cut-off in both pickers.
     */
    private static final int LOW_CUT_MIN = 100;
    private static final int HIGH_CUT_MAX = 270;
    private static final int LOW_HIGH_DIFF = 30;
    /**
     * Not final: initValues sets it to 16 or 10 from the socket model before any picker is built,
     * and being static it is shared by every instance of this activity.
     */
    private static int CURRENT_LIMIT_MAX;
    private static final int CURRENT_LIMIT_MIN = 5;
    private static final int CURRENT_LIMIT_MAX_10A = 10;
    private static final int CURRENT_LIMIT_MAX_16A = 16;
    /**
     * Values shown in the three limit rows; they are updated both from intent extras and from
     * parsed device responses.
     */
    private int lowCut, highCut, currentLimit;
    private ImageView ivLowCut, ivHighCut, ivCurrentLimit,ivEnergyLimit;
    private TextView tvLowCut, tvHighCut, tvCurrentLimit,tvProgress,tvProgressEnd,tvProgressStart,tvEnergyOn,tvDuration,tvApply,tvCancel;
    private ItemPickerDialog itemPickerDialog;
    /**
     * Shared by onClick and onLongClick, so any tap or long press within 1000 ms of the previous
     * accepted one is ignored.
     */
    private long mLastClickTime = 0;
    /**
     * Time of the last local limit change; MQTT updates arriving within 3000 ms of it are skipped
     * so a pending device echo does not overwrite the just-picked value.
     */
    private long uiUpdateTime = 0;
    /**
     * Counts consecutive "shutdown"/"online" MQTT messages; any other message resets it to zero.
     */
    private int shutdownCount = 0;
    private SeekBar sbEnergyLimit;
    private String[] sDurationList;
    private String[] sUnitList;
    /**
     * mode is the mode digit to send in the next VG192 command; smartMode is the last mode digit
     * parsed from the device and drives the daily checkbox.
     */
    private int mode, smartMode;
    private boolean isSmartEnabled;
    private String limitStatus;
    private String subLimit, subDuration;
    private ConstraintLayout clEnergySettings,clTransparent;
    private RadioButton rbUnit, rbDuration;
    private EditText etDuration;
    private RecyclerView rvList;
    private AlertDialog alertDialogManufacturer;
    private TextView vPickerTitle;
    /**
     * Holds the picker's current choice; pickTemp reseeds it with the field's text so pressing OK
     * without a new selection keeps the old value.
     */
    private String rSelectedValue = "24";
    private CheckBox cbDaily;
    private String duration = "";
    /**
     * Built by onOffEnergy and read later inside the confirm dialog callbacks, so it must be a
     * field rather than a local.
     */
    private String data;
    /**
     * Three-character limit and duration fields taken from VG192; "999" in one of them marks the
     * other one as the active energy limit.
     */
    private String limit = "";
    private double smartLimit;
    private String smartDuration;
    private ImageView ivInfo;
    private AlertDialog alertInfoDialog;

    /**
     * Formats unit values with two decimals, e.g. 2.5 becomes "2.50".
     */
    private final DecimalFormat df = new DecimalFormat("####0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_limit_settings);
        // The alert helper must exist before any receiver or MQTT callback can call
        // mAlertHelper.showAlert.
        initAlertHelper();
        setUpToolbar();
        // initValues runs before initViews because showCurrentLimitPopup and refreshUI depend on
        // CURRENT_LIMIT_MAX and the cut values read here.
        initValues();
        initViews();
        initListeners();
        // Checked-change listeners are installed after initViews so they can reach tvDuration and
        // etDuration.
        setDurationAndUnitLabels();
        refreshUI();
    }

    /**
     * Fired when the BLE link drops: Retry broadcasts SCHEDULE_CONNECT and shows a wait spinner
     * until the next refresh, and Exit leaves through onBackPressed.
     */
    private final BroadcastReceiver mBleDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            mAlertHelper.showAlert(null,
                    getString(R.string.error_ble_connection),
                    getString(R.string.retry),
                    getString(R.string.exit),
                    (di, which) -> {
                        di.dismiss();
                        Intent scheduleConnection = new Intent("SCHEDULE_CONNECT");
                        sendBroadcast(scheduleConnection);
                        showLoadingProgress(getString(R.string.info_wait), false);
                    },
                    (di, which) -> {
                        di.dismiss();
                        onBackPressed();

                    }, false);
        }
    };

    @Override
    protected void onPause() {

        // Unregistering only in BLE mode mirrors onResume, which registers these receivers only in
        // BLE mode.
        if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInBleMode()) {
            if (mRefreshUiReceiver != null)
                unregisterReceiver(mRefreshUiReceiver);
            if (mBleDisconnectedReceiver != null)
                unregisterReceiver(mBleDisconnectedReceiver);
            if (mDeviceNotFoundReceiver != null)
                unregisterReceiver(mDeviceNotFoundReceiver);
        }
        // Cleared while this screen is not in front; onResume sets it back to true.
        SmartPlugHomeFragment.BROADCAST_EVENTS = false;
        super.onPause();
    }

    @Override
    protected void onResume() {


        if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInBleMode()) {
            registerReceiver(mRefreshUiReceiver, new IntentFilter("BROADCAST_REFRESH_UI"));
            registerReceiver(mBleDisconnectedReceiver, new IntentFilter("BROADCAST_BLE_DISCONNECTED"));
            registerReceiver(mDeviceNotFoundReceiver, new IntentFilter("BROADCAST_DEVICE_NOT_FOUND"));
            // Redraws from the cached response right away instead of waiting for the next device
            // update.
            handleSubscriberResponse();
        } else if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInWiFiMode()) {
            // With no MQTT client there is nothing to talk to in Wi-Fi mode, so the user is
            // offered Wi-Fi settings or an exit.
            if (SmartPlugHomeFragment.mqttHelper == null) {
                shutDownAlert();
            } else {
                // Routes incoming broker messages and failures to this activity's MQTT callbacks.
                SmartPlugHomeFragment.mqttHelper.setMQTTCallback(this);
                handleSubscriberResponse();
            }
        }
        SmartPlugHomeFragment.BROADCAST_EVENTS = true;

        super.onResume();
    }

    private void setUpToolbar() {
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.limit_settings));
        View clBack = findViewById(R.id.clBack);
        clBack.setOnClickListener(v -> {
            onBackPressed();
        });

    }

    void initValues() {
        lowCut = getIntent().getIntExtra("low_cut", LOW_CUT_MIN);
        // A 16 A socket model allows current limits up to 16 A; any other model caps the picker at
        // 10 A.
        CURRENT_LIMIT_MAX = SmartPlugUtils.is16ASocket(getIntent().getStringExtra("model_name")) ? CURRENT_LIMIT_MAX_16A : CURRENT_LIMIT_MAX_10A;
        lowCut = getIntent().getIntExtra("low_cut", LOW_CUT_MIN);
        highCut = getIntent().getIntExtra("high_cut", HIGH_CUT_MAX);
        // Defaults used when the caller passed no extras; handleSubscriberResponse later replaces
        // them with values reported by the device.
        currentLimit = getIntent().getIntExtra("current_limit", CURRENT_LIMIT_MAX);
    }

    void initViews() {
        ivLowCut = findViewById(R.id.ivLowCut);
        ivHighCut = findViewById(R.id.ivHighCut);
        ivCurrentLimit = findViewById(R.id.ivCurrentLimit);
        ivEnergyLimit = findViewById(R.id.ivEnergyLimit);
        tvLowCut = findViewById(R.id.tvLowCut);
        tvHighCut = findViewById(R.id.tvHighCut);
        tvCurrentLimit = findViewById(R.id.tvCurrentLimit);
        tvProgress = findViewById(R.id.tvProgress);
        tvProgressEnd = findViewById(R.id.tvProgressEnd);
        tvProgressStart = findViewById(R.id.tvProgressStart);
        sbEnergyLimit = findViewById(R.id.sbEnergyLimit);
        itemPickerDialog = new ItemPickerDialog(this);
        tvEnergyOn = findViewById(R.id.tvEnergyOn);
        cbDaily = findViewById(R.id.cbDaily);
        rbUnit = findViewById(R.id.rbUnit);
        rbDuration = findViewById(R.id.rbDuration);
        etDuration = findViewById(R.id.etDuration);
        clTransparent = findViewById(R.id.clTransparent);
        clEnergySettings = findViewById(R.id.clEnergySettings);
        tvApply = findViewById(R.id.tvApply);
        tvCancel = findViewById(R.id.tvCancel);
        tvDuration = findViewById(R.id.tvDuration);
        ivInfo = findViewById(R.id.ivInfo);
    }

    void initListeners() {
        ivLowCut.setOnClickListener(this);
        ivHighCut.setOnClickListener(this);
        ivCurrentLimit.setOnClickListener(this);
        ivEnergyLimit.setOnClickListener(this);
        rbUnit.setOnClickListener(this);
        rbDuration.setOnClickListener(this);
        etDuration.setOnClickListener(this);
        tvApply.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        ivInfo.setOnClickListener(this);
        // A long press opens the energy settings panel, while a short tap on the same icon toggles
        // the energy limit through onClick.
        ivEnergyLimit.setOnLongClickListener(this);
        sbEnergyLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the value label following the thumb whenever progress changes, including
                // changes made in code by updateSmartBalance.
                updateTvProgressPos();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    void updateTvProgressPos() {
        // Posted so the measured widths and thumb bounds are read after layout; before layout they
        // can still be zero.
        tvProgress.post(() -> {
            // Centres the label on the thumb: seek bar left edge plus thumb left offset minus half
            // the label width.
            float pos = sbEnergyLimit.getLeft() + (sbEnergyLimit.getThumb().getBounds().left - tvProgress.getWidth() / 2f);
            // Clamped so the label never runs past either end of the seek bar.
            pos = Math.max(sbEnergyLimit.getLeft(), pos);
            pos = Math.min(sbEnergyLimit.getRight() - tvProgress.getWidth(), pos);
            tvProgress.setX(pos);
        });
    }

    private void setDurationAndUnitLabels() {

        // Switching mode resets the value field to the first entry of the matching list so the old
        // text is never read as the other kind of value.
        rbDuration.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tvDuration.setText(getString(R.string.duration));
                etDuration.setText("30 Minutes");
            }

        });
        rbUnit.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tvDuration.setText(getString(R.string.enter_unit));
                etDuration.setText("1.0 Unit");
            }
        });

    }

    void refreshUI() {
        tvLowCut.setText(lowCut + " V");
        tvHighCut.setText(highCut + " V");
        tvCurrentLimit.setText(currentLimit + " A");
    }

    @Override
    public void onClick(View v) {
        // Debounce: clicks within one second of the last accepted click or long press are dropped.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        switch (v.getId()) {

            case R.id.ivLowCut:
                showLowCutPopup();
                break;
            case R.id.ivHighCut:
                showHighCutPopup();
                break;
            case R.id.ivCurrentLimit:
                showCurrentLimitPopup();
                break;
            case R.id.ivEnergyLimit:
                vibrateDevice();
                // The toggle needs a VG192 string to read the current mode and fields from;
                // without one the tap only vibrates.
                if (BaseFragment.subscriberResponse.getVG029() != null && BaseFragment.subscriberResponse.getVG029().getVg192() != null) {
                    // 0 means toggle from the icon; onOffEnergy uses 1 for Apply from the settings
                    // panel.
                    onOffEnergy(0);
                }
                break;
            case R.id.rbDuration:
                etDuration.setText(getDurationList().get(0).getText());
                break;
            case R.id.rbUnit:
                etDuration.setText(getLimitList().get(0).getText());
                break;
            case R.id.tvCancel:
                hideEnergySettings(View.GONE);
                break;
            case R.id.etDuration:
                if (rbDuration.isChecked()) {
                    // The arrays are rebuilt just before the picker is shown, so pickTemp reads
                    // whichever list fits the checked radio button.
                    convertDurationToStringArray();
                    pickTemp(1);
                } else if (rbUnit.isChecked()) {
                    convertUnitToStringArray();
                    pickTemp(2);
                }
                break;
            case R.id.tvApply:
                if (BaseFragment.subscriberResponse.getVG029() != null && BaseFragment.subscriberResponse.getVG029().getVg192() != null) {
                    // Character 7 of VG192 is the limit status; "1" leads to the reset prompt
                    // instead of sending a new limit.
                    limitStatus = charAt(BaseFragment.subscriberResponse.getVG029().getVg192(), 7) + "";
                    if (limitStatus.equals("1")) {
                        onResetLimitClicked();
                    } else {
                        onOffEnergy(1);
                    }
                }
                break;
            case R.id.ivInfo:
                showInfoPopup();
                break;
        }
    }

    private void convertUnitToStringArray() {
        // Sized for the 15 entries that getLimitList returns.
        sUnitList = new String[15];
        for (int i = 0; i < getLimitList().size(); i++) {
            sUnitList[i] = getLimitList().get(i).getText();
        }
    }

    private void convertDurationToStringArray() {
        // Sized for the 9 entries that getDurationList returns.
        sDurationList = new String[9];
        for (int i = 0; i < getDurationList().size(); i++) {
            sDurationList[i] = getDurationList().get(i).getText();
        }
    }

    /**
     * type 1 shows duration choices and type 2 shows unit choices; the convert methods must have
     * filled the matching array first, or the adapter gets a stale or null array.
     */
    private void pickTemp(int type) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_settings_picker, null);
        rvList = view.findViewById(R.id.rvList);
        vPickerTitle = view.findViewById(R.id.tvHeading);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        rSelectedValue = etDuration.getText().toString();
        if (type == 1) {
            // The adapter callback only records the choice; etDuration changes only when OK is
            // pressed.
            rvList.setAdapter(new ValuePickerAdapter(sDurationList, rSelectedValue -> this.rSelectedValue = rSelectedValue, "", this));

            vPickerTitle.setText(getString(R.string.select_duration));
        } else if (type == 2) {
            rvList.setAdapter(new ValuePickerAdapter(sUnitList, rSelectedValue -> this.rSelectedValue = rSelectedValue, "", this));

            vPickerTitle.setText(getString(R.string.select_units));
        }

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);

        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), (di, which) -> di.dismiss());
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (type == 1)
                    etDuration.setText(rSelectedValue);
                else if (type == 2)
                    etDuration.setText(rSelectedValue);
            }
        });
        // Non-cancelable, so the dialog closes only through the Cancel or OK buttons.
        alertDialogManufacturer = builder.create();
        alertDialogManufacturer.show();
        // Buttons exist only after show(), so their colours are set afterwards; -2 and -1 are the
        // negative and positive button ids.
        alertDialogManufacturer.getButton(-2).setTextColor(ContextCompat.getColor(this, R.color.color_tab_highlight_text));
        alertDialogManufacturer.getButton(-1).setTextColor(ContextCompat.getColor(this, R.color.color_tab_highlight_text));

    }

    /**
     * Reset sends the fixed VG192 reset payload and closes the settings panel; Exit only closes
     * the panel.
     */
    private void onResetLimitClicked() {
        mAlertHelper.showAlert(null,
                getString(R.string.reset_message),
                getString(R.string.reset),
                getString(R.string.exit),
                new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingProgress(getString(R.string.info_wait), false);
                        sendEnergyResetCommand();
                        hideSettings();
                        dialog.dismiss();

                    }
                }, (di, which) -> {
                    hideSettings();
                    di.dismiss();
                }
                , false);
    }

    void showLowCutPopup() {
        List<String> list = new ArrayList<>();
        // Offers 10 V steps from 100 V up to 30 V below the current high cut, e.g. highCut 270
        // gives 100 V to 240 V.
        for (int i = LOW_CUT_MIN; i <= highCut - LOW_HIGH_DIFF; i += 10)
            list.add(i + " V");
        itemPickerDialog.show(getString(R.string.low_cut), list, lowCut + " V", new ItemPickerDialog.OnItemSelected() {
            @Override
            public void itemSelected(String str) {
                // Drops everything but digits and dots, so "180 V" parses to 180.
                lowCut = Integer.parseInt(str.replaceAll("[^\\d.]", ""));
                refreshUI();

                if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInBleMode()) {
                    Intent sendSetCommandIntent = new Intent("SEND_SET_COMMAND");
                    sendSetCommandIntent.putExtra("SET_COMMAND_ID", 4008);
                    // Both cut-offs travel together as two three-digit numbers, e.g. 180 and 250
                    // give "VG005:180250"; handleSubscriberResponse splits the reply the same way.
                    sendSetCommandIntent.putExtra("SET_COMMAND", "VG005:" + lowCut + highCut);
                    sendBroadcast(sendSetCommandIntent);
                } else if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInWiFiMode()) {
                    sendCommandThroughMQTT("VG005:" + lowCut + highCut);
                }

                // Starts the 3 s window in which MQTT updates are ignored, so the value the user
                // just picked stays on screen.
                uiUpdateTime = SystemClock.elapsedRealtime();
            }
        });
    }

    void showHighCutPopup() {
        List<String> list = new ArrayList<>();
        // Offers 10 V steps from 30 V above the current low cut up to 270 V, e.g. lowCut 180 gives
        // 210 V to 270 V.
        for (int i = lowCut + LOW_HIGH_DIFF; i <= HIGH_CUT_MAX; i += 10)
            list.add(i + " V");
        itemPickerDialog.show(getString(R.string.high_cut), list, highCut + " V", new ItemPickerDialog.OnItemSelected() {
            @Override
            public void itemSelected(String str) {
                highCut = Integer.parseInt(str.replaceAll("[^\\d.]", ""));
                refreshUI();


                if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInBleMode()) {
                    Intent sendSetCommandIntent = new Intent("SEND_SET_COMMAND");
                    sendSetCommandIntent.putExtra("SET_COMMAND_ID", 4008);
                    // The unchanged low cut is sent again with the new high cut because VG005
                    // always carries both values.
                    sendSetCommandIntent.putExtra("SET_COMMAND", "VG005:" + lowCut + highCut);
                    sendBroadcast(sendSetCommandIntent);
                } else if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInWiFiMode()) {
                    sendCommandThroughMQTT("VG005:" + lowCut + highCut);
                }

                uiUpdateTime = SystemClock.elapsedRealtime();

            }
        });
    }

    void showCurrentLimitPopup() {
        List<String> list = new ArrayList<>();
        // One-ampere steps from 5 A to the model-dependent maximum of 10 or 16.
        for (int i = CURRENT_LIMIT_MIN; i <= CURRENT_LIMIT_MAX; i++)
            list.add(i + " A");
        itemPickerDialog.show(getString(R.string.current_limit), list, currentLimit + " A", new ItemPickerDialog.OnItemSelected() {
            @Override
            public void itemSelected(String str) {
                currentLimit = Integer.parseInt(str.replaceAll("[^\\d.]", ""));
                refreshUI();
                if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInBleMode()) {
                    Intent sendSetCommandIntent = new Intent("SEND_SET_COMMAND");
                    sendSetCommandIntent.putExtra("SET_COMMAND_ID", 4009);
                    // Pads the value to two digits and appends "000", e.g. 5 A gives "VG301:05000"
                    // and 16 A gives "VG301:16000"; the parser reads the first two characters
                    // back.
                    sendSetCommandIntent.putExtra("SET_COMMAND", "VG301:" + (currentLimit < 10 ? "0" : "") + currentLimit + "000");
                    sendBroadcast(sendSetCommandIntent);
                } else if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInWiFiMode()) {
                    sendCommandThroughMQTT("VG301:" + (currentLimit < 10 ? "0" : "") + currentLimit + "000");
                }
                uiUpdateTime = SystemClock.elapsedRealtime();

            }
        });
    }

    /**
     * Needs BaseFragment.subscriberResponse and its VG029 to be non-null; invalid VG005 or VG301
     * strings keep the previous values and only show a toast.
     */
    void handleSubscriberResponse() {
        String vg005Value = BaseFragment.subscriberResponse.getVG029().getVG005();
        String vg301Value = BaseFragment.subscriberResponse.getVG029().getVG301();

        if (SmartPlugUtils.isValidVG005(vg005Value)) {
            // First three characters are the low cut and the rest is the high cut, e.g. "180250"
            // gives 180 and 250.
            lowCut = Integer.parseInt(vg005Value.substring(0, 3));
            highCut = Integer.parseInt(vg005Value.substring(3));
        } else {
            SmartPlugUtils.showInvalidToast("VG005",vg005Value);
        }

        if (SmartPlugUtils.isValidVG301(vg301Value)) {
            currentLimit = Integer.parseInt(vg301Value.substring(0, 2));
        } else {
            SmartPlugUtils.showInvalidToast("VG301",vg301Value);
        }

        refreshUI();

        // Energy limit views are refreshed on every update, after the voltage and current rows.
        handleEnergyLimit();
    }

    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        // Only the ninth consecutive status message in a row raises the connection alert, so a few
        // "shutdown"/"online" messages in a row are tolerated.
        if (message.toString().equals("shutdown") || message.toString().equals("online")) {
            if (++shutdownCount > 8) {
                hideLoadingProgress();
                shutDownAlert();
                shutdownCount = 0;
            }
        } else {
            shutdownCount = 0;
            // Updates in the 3 s after a local change are dropped so the on-screen value is not
            // reverted before the device applies it.
            if (SystemClock.elapsedRealtime() - uiUpdateTime < 3000)
                return;

            hideLoadingProgress();
            // Payloads are Base64 text holding encrypted JSON; anything that does not decrypt to a
            // string starting with "{" is ignored.
            String response = Crypto.decrypt(PlugConstants.KEY1, PlugConstants.KEY2, Base64.decodeBase64(message.toString().getBytes()));
            if (!TextUtils.isEmpty(response) && response.startsWith("{")) {
                Gson gson = new Gson();
                // Replaces the shared response that other screens also read, then redraws from it.
                BaseFragment.subscriberResponse = gson.fromJson(response, SubscriberResponse.class);
                BaseFragment.subscriberData = gson.toJson(BaseFragment.subscriberResponse);
                handleSubscriberResponse();
            }
        }
    }

    /**
     * OK closes this screen; the second button opens InternetSettingsActivity for the "PLG"
     * product and finishes this activity.
     */
    private void shutDownAlert() {
        hideLoadingProgress();
        mAlertHelper.showAlert(null, getString(R.string.error_plug_connection), getString(R.string.ok), getString(R.string.wifi_settings), (di, which) -> {
                    di.dismiss();
                    supportFinishAfterTransition();
                },
                (di, which) -> {
                    Intent internetSettingsIntent = new Intent(this, InternetSettingsActivity.class);
                    internetSettingsIntent.putExtra("product_config_code", "PLG");
                    startActivity(internetSettingsIntent);
                    finish();
                }
                , false);
    }

    @Override
    public void onMQTTFailure(Throwable exception, int statusCode) {
        shutDownAlert();
    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void onMQTTReconnecting() {
        // Shows a connecting spinner when there is no alert helper or when an alert is already up.
        if (mAlertHelper == null || mAlertHelper.isDialogShowing())
            showLoadingProgress(getString(R.string.info_connecting), false);
        if (SmartPlugHomeFragment.mqttHelper != null &&
                !SmartPlugHomeFragment.mqttHelper.isMqttClientNull() && (mAlertHelper == null || mAlertHelper.getAlertDialog() == null || !mAlertHelper.getAlertDialog().isShowing())) {
            // Publishes an encrypted "start" message, but only when a client exists and no alert
            // is showing.
            SmartPlugHomeFragment.mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, "start".getBytes()), 0), "PLG");
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the progress dialog does not outlive the activity window.
        if (progressHUD != null && progressHUD.isShowing())
            progressHUD.dismiss();
        super.onDestroy();
    }

    /**
     * Encrypts the command, Base64-encodes it with default flags and publishes it under "PLG";
     * without an MQTT helper nothing is sent.
     */
    public synchronized void sendCommandThroughMQTT(String command) {
        if (SmartPlugHomeFragment.mqttHelper != null) {
            SmartPlugHomeFragment.mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, command.getBytes()), 0), "PLG");
        }
    }

    @Override
    public void onBackPressed() {
        // Starts MainActivity before finishing, so going back always lands there rather than on
        // the previous screen.
        startActivity(new Intent(PlugLimitSettingsActivity.this, MainActivity.class));
        super.onBackPressed();
    }

    /**
     * Parses VG192 by position: characters 0–2 are the limit, 3–5 the duration, 6 the mode and 7
     * the status. Any parse error is caught and logged, so a malformed string leaves the earlier
     * state in place.
     */
    private void handleEnergyLimit() {
        try {
            SubscriberResponse response = BaseFragment.subscriberResponse;

            limit = charAt(response.getVG029().getVg192().trim(), 0) + "" + charAt(response.getVG029().getVg192().trim(), 1) + "" + charAt(response.getVG029().getVg192().trim(), 2);
            duration = charAt(response.getVG029().getVg192().trim(), 3) + "" + charAt(response.getVG029().getVg192().trim(), 4) + "" + charAt(response.getVG029().getVg192().trim(), 5);

            // Missing characters come back as spaces from charAt and are stripped before parsing,
            // so a short string yields a shorter number instead of failing on the spaces.
            smartLimit = Integer.parseInt(
                    (charAt(response.getVG029().getVg192().trim(), 0) + "" + charAt(response.getVG029().getVg192().trim(), 1) + "" + charAt(response.getVG029().getVg192().trim(), 2)).replace(" ", "")
            );
            limit = subLimit = response.getVG029().getVg192().substring(0, 3).trim();
            duration = charAt(response.getVG029().getVg192().trim(), 3) + "" + charAt(response.getVG029().getVg192().trim(), 4) + "" + charAt(response.getVG029().getVg192().trim(), 5);
            if (smartLimit != 999) {
                charAt(response.getVG029().getVg192().trim(), 0);
                charAt(response.getVG029().getVg192().trim(), 1);
                charAt(response.getVG029().getVg192().trim(), 2);
            }
            // Mode and on/off views are updated only when VG192 has more than 6 characters, which
            // means the mode digit is present.
            if (response.getVG029().getVg192().trim().length() > 6) {
                duration = subDuration = response.getVG029().getVg192().substring(3, 6).trim();

                smartMode = mode = Integer.parseInt(
                        (charAt(response.getVG029().getVg192().trim(), 6) + "").replace(" ", "")
                );
                // Mode digits 2 and 6 mean the limit is on; onOffEnergy sends 2 for a one-off
                // limit and 6 when Daily is checked.
                isSmartEnabled = smartMode == 2 || smartMode == 6;
                if (isSmartEnabled) {
                    ivEnergyLimit.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_energy_on));
                    tvEnergyOn.setText(getString(R.string.caps_on));
                    showSeekBar();
                    updateSmartBalance();
                } else {
                    ivEnergyLimit.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_energy_off));
                    tvEnergyOn.setText(getString(R.string.caps_off));
                    hideSeekBar();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a space instead of throwing when the index is past the end, which lets callers
     * assemble fixed-width fields from short strings.
     */
    private char charAt(String value, int index) {
        if (value.length() > index)
            return value.charAt(index);
        else
            return ' ';
    }

    private void showSeekBar() {
        tvProgress.setVisibility(View.VISIBLE);
        tvProgressEnd.setVisibility(View.VISIBLE);
        tvProgressStart.setVisibility(View.VISIBLE);
        sbEnergyLimit.setVisibility(View.VISIBLE);
    }

    private void hideSeekBar() {

        tvProgress.setVisibility(View.GONE);
        tvProgressEnd.setVisibility(View.GONE);
        tvProgressStart.setVisibility(View.GONE);
        sbEnergyLimit.setVisibility(View.GONE);
    }

    /**
     * Fields are in tenths: limit 0–2, duration 3–5 (hours), balance 8–10, and used time 11–14 in
     * steps of 10 s. For example, limit "050" is 5.0 units and balance "025" is 2.5 units, giving
     * progress 50.
     */
    private void updateSmartBalance() {
        try {
            SubscriberResponse response = BaseFragment.subscriberResponse;

            double limitInC = response.getVG029().getVg192().isEmpty() ? 0.0 : ((Integer.parseInt(response.getVG029().getVg192().substring(0, 3).trim())) * 0.1);
            double durationInHr = response.getVG029().getVg192().isEmpty() ? 0.0 : ((Integer.parseInt(response.getVG029().getVg192().substring(3, 6).trim())) * 0.1);
            double balanceInC = response.getVG029().getVg192().isEmpty() ? 0.0 : (Integer.parseInt(response.getVG029().getVg192().substring(8, 11).trim())) * 0.1;

            double limit = Integer.parseInt(
                    (charAt(response.getVG029().getVg192().trim(), 0) + "" + charAt(response.getVG029().getVg192().trim(), 1) + "" + charAt(response.getVG029().getVg192().trim(), 2))
            );
            int currentMode = Integer.parseInt(
                    (charAt(response.getVG029().getVg192().trim(), 6) + "")
            );
            // A limit of 999 means a duration-based limit, so the bar shows elapsed time;
            // otherwise it shows units used against the limit.
            if (limit == 999) {

                if (response.getVG029().getVg192().substring(11, 15).trim().matches("[0-9]+")) {
                    // For example, used "0180" is 1800 s; with duration "010" (1 hour) totalTime
                    // is 3600 s, so progress is 50 and the label reads "00:30:00".
                    long usedTime = response.getVG029().getVg192().isEmpty() ? 0L : ((Integer.parseInt(response.getVG029().getVg192().substring(11, 15).trim())) * 10L);
                    long totalTime = ((long) (durationInHr * 60)) * 60L;
                    String duration = "";
                    for (Duration duration1 : getDurationList()) {
                        // Matches the parsed hours against the list, e.g. 0.5 hours finds
                        // "00:30:00"; with no match the end label stays empty.
                        if (duration1.getHour() == durationInHr) {
                            duration = duration1.getTimeString();
                            break;
                        }
                    }
                    tvProgressEnd.setText(duration);
                    // Mode 0 means the limit is off, so elapsed time and progress are shown as
                    // zero.
                    usedTime = currentMode == 0 ? 0L : usedTime;
                    tvProgress.setText(calculateTime(usedTime));
                    int val = currentMode == 0 ? 0 : (int) (((usedTime * 1f) / (totalTime * 1f)) * 100f);
                    sbEnergyLimit.setProgress(val);
                    tvProgressStart.setText("00:00:00");
                    sbEnergyLimit.setClickable(false);
                }
            } else {
                tvProgressStart.setText("0.00 UNIT");
                tvProgressEnd.setText((currentMode == 0 ? 0 : df.format(limitInC)) + " UNIT");
                tvProgress.setText((currentMode == 0 ? 0 : df.format(balanceInC)) + " UNIT");
                // Progress is the balance as a percentage of the limit, truncated to an int.
                sbEnergyLimit.setProgress(currentMode == 0 ? 0 : (int) ((balanceInC / limitInC) * 100));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each entry holds display text, hours, a three-digit id in tenths of an hour as used inside
     * VG192, and an hh:mm:ss label; "005" is 0.5 hours.
     */
    private List<Duration> getDurationList() {
        List<Duration> list = new ArrayList<>();
        list.add(new Duration("30 Minutes", 0.5, "005",  "00:30:00"));
        list.add(new Duration("1 Hour", 1, "010", "01:00:00"));
        list.add(new Duration("2 Hours", 2, "020", "02:00:00"));
        list.add(new Duration("3 Hours", 3, "030",  "03:00:00"));
        list.add(new Duration("4 Hours", 4, "040",  "04:00:00"));
        list.add(new Duration("6 Hours", 6, "060",  "06:00:00"));
        list.add(new Duration("8 Hours", 8, "080",  "08:00:00"));
        list.add(new Duration("12 Hours", 12, "120",  "12:00:00"));
        list.add(new Duration("16 Hours", 16, "160",  "16:00:00"));
        return list;
    }

    /**
     * Unit choices whose ids are the value in tenths, e.g. "015" for 1.5 units, matching the VG192
     * limit field.
     */
    public List<Duration> getLimitList() {
        List<Duration> list = new ArrayList<>();
        list.add(new Duration("1.0 Unit", 1, "010"));
        list.add(new Duration("1.5 Units", 1.5, "015"));
        list.add(new Duration("2.0 Units", 2, "020"));
        list.add(new Duration("2.5 Units", 2.5, "025"));
        list.add(new Duration("3.0 Units", 3, "030"));
        list.add(new Duration("4.0 Units", 4, "040"));
        list.add(new Duration("5.0 Units", 5, "050"));
        list.add(new Duration("8.0 Units", 8, "080"));
        list.add(new Duration("10.0 Units", 10, "100"));
        list.add(new Duration("15.0 Units", 15, "150"));
        list.add(new Duration("20.0 Units", 20, "200"));
        list.add(new Duration("25.0 Units", 25, "250"));
        list.add(new Duration("30.0 Units", 30, "300"));
        list.add(new Duration("40.0 Units", 40, "400"));
        list.add(new Duration("50.0 Units", 50, "500"));
        return list;
    }

    /**
     * Formats as hh:mm:ss with whole days removed from the hour count, e.g. 3725 s gives
     * "01:02:05" and 90000 s gives "01:00:00".
     */
    private String calculateTime(long seconds) {
        int days = (int) TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) -
                (days * 24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) -
                (TimeUnit.SECONDS.toHours(seconds) * 60);
        long second = TimeUnit.SECONDS.toSeconds(seconds) -
                (TimeUnit.SECONDS.toMinutes(seconds) * 60);

        return String.format("%02d", hours) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", second);

    }

    /**
     * Builds the VG192 payload as limit(3) + duration(3) + mode(1) + status(1) + trailer. For
     * example, Apply with "2 Hours", Daily unchecked and status "0" yields "999020200000000".
     */
    private void onOffEnergy(int buttonType) {
        data = "";
        // charAt(6) and substring(8, 11) assume VG192 has at least 11 characters; a shorter string
        // throws here.
        limitStatus = charAt(BaseFragment.subscriberResponse.getVG029().getVg192(), 7) + "";
        String upDowm = BaseFragment.subscriberResponse.getVG029().getVg192().substring(8, 11).trim();
        String reset = BaseFragment.subscriberResponse.getVG029().getVg192().substring(11).trim();
        char modeFromResponse = BaseFragment.subscriberResponse.getVG029().getVg192().charAt(6);
        if (buttonType == 1) {
            // Daily checked selects mode 6 and unchecked selects mode 2; both count as "on" in
            // handleEnergyLimit.
            mode = cbDaily.isChecked() ? 6 : 2;

            if (rbDuration.isChecked()) {
                // In duration mode the limit slot holds "999" and the duration id comes from the
                // selected text via getDurationHour.
                data = "999" + getDurationHour(etDuration.getText().toString()) + mode + limitStatus + "0000000";

            } else if (rbUnit.isChecked()) {
                data = getDurationLimit(etDuration.getText().toString()) + "999" + mode + limitStatus + "0000000";

            }
            hideSettings();
            showLoadingProgress(getString(R.string.info_wait), false);
            // The panel closes and the spinner shows before sending; the spinner is hidden when
            // the next device update arrives.
            sendEnergyLimitCommand(data);
        } else {
            // Turning on from the icon reuses the stored limit and duration and keeps the device's
            // balance and used-time fields, mapping mode 0 to 2 and 4 to 6 so the daily choice is
            // kept.
            if (!isSmartEnabled) {
                if (modeFromResponse == '0') {
                    mode = 2;
                } else if (modeFromResponse == '4') {
                    mode = 6;
                }
                if (limit.equals("999")) {
                    // limit and duration come from the last handleEnergyLimit run, so the toggle
                    // needs a parsed response first.
                    data = "999" + duration + mode + limitStatus + upDowm + reset;
                } else {
                    data = limit + "999" + mode + limitStatus + upDowm + reset;
                }

                mAlertHelper.showAlert("", getString(R.string.energy_limit_confirm), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingProgress(getString(R.string.info_wait), false);
                        // Sends the data prepared before the dialog opened, once the user
                        // confirms.
                        sendEnergyLimitCommand(data);
                    }
                }, (di, which) ->
                        di.dismiss(), false);
            } else {
                // Turning off maps mode 2 to 0 and 6 to 4, which keeps the daily choice and zeroes
                // the trailing counters.
                if (modeFromResponse == '2') {
                    mode = 0;
                } else if (modeFromResponse == '6') {
                    mode = 4;
                }
                if (limit.equals("999")) {
                    data = "999" + duration + mode + limitStatus + "0000000";
                } else if (duration.equals("999")) {
                    data = limit + "999" + mode + limitStatus + "0000000";
                }                     mAlertHelper.showAlert("", getString(R.string.energy_limit_off), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showLoadingProgress(getString(R.string.info_wait), false);
                        sendEnergyLimitCommand(data);
                    }
                }, (di, which) ->
                        di.dismiss(), false);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Shares the one-second debounce with onClick, so a long press right after a tap is
        // swallowed.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        if (view.getId() == R.id.ivEnergyLimit) {
            hideEnergySettings(View.VISIBLE);
        }
        return false;
    }

    /**
     * GONE hides the panel and its overlay; VISIBLE shows them and loads the controls from the
     * last parsed VG192 values.
     */
    private void hideEnergySettings(int visibility) {
        if (visibility == View.GONE) {
            clEnergySettings.setVisibility(View.GONE);
            clTransparent.setVisibility(View.GONE);
        } else if (visibility == View.VISIBLE) {
            clEnergySettings.setVisibility(View.VISIBLE);
            clTransparent.setVisibility(View.VISIBLE);
            // Modes 4 and 6 carry the daily flag whether the limit is on or off.
            if (smartMode == 4 || smartMode == 6)
                cbDaily.setChecked(true);
            else if (smartMode == 0 || smartMode == 2)
                cbDaily.setChecked(false);
            // With both fields 999 no limit is stored, so the panel defaults to units with the
            // first unit choice.
            if (limit.equals("999") && duration.equals("999")) {
                rbUnit.setChecked(true);
                rbDuration.setChecked(false);
                etDuration.setText(getLimitList().get(0).getText());
            } else if (limit.equals("999")) {
                rbUnit.setChecked(false);
                rbDuration.setChecked(true);
                etDuration.setText(getHourDuration(duration));
            } else if (duration.equals("999")) {
                rbUnit.setChecked(true);
                rbDuration.setChecked(false);
                etDuration.setText(getHourLimit(limit));
            }
        }
    }

    /**
     * Maps a three-digit unit id such as "015" to its text "1.5 Units", falling back to the first
     * entry when nothing matches.
     */
    private String getHourLimit(String limitStr) {
        String val = "";
        for (int i = 0; i < getLimitList().size(); i++) {
            if (getLimitList().get(i).getHourId().equals(limitStr)) {
                val = getLimitList().get(i).getText();
                break;
            }
        }

        if (val.equals(""))
            val = getLimitList().get(0).getText();
        return val;
    }

    /**
     * Same lookup for durations, e.g. "020" gives "2 Hours", falling back to "30 Minutes".
     */
    private String getHourDuration(String limitStr) {
        String val = "";
        for (int i = 0; i < getDurationList().size(); i++) {
            if (getDurationList().get(i).getHourId().equals(limitStr)) {
                val = getDurationList().get(i).getText();
                break;
            }
        }
        if (val.equals(""))
            val = getDurationList().get(0).getText();

        return val;
    }

    /**
     * Hides the panel only if it is currently shown, so callers can call it unconditionally.
     */
    private void hideSettings() {
        if (clEnergySettings.getVisibility() == View.VISIBLE) {
            clEnergySettings.setVisibility(View.GONE);
            clTransparent.setVisibility(View.GONE);
        }
    }

    /**
     * Maps display text back to the duration id, e.g. "2 Hours" gives "020", or "" when the text
     * is not in the list.
     */
    private String getDurationHour(String duration) {
        String durationToSend = "";
        for (int i = 0; i < getDurationList().size(); i++) {
            if (getDurationList().get(i).getText().equals(duration)) {
                durationToSend = getDurationList().get(i).getHourId();
                break;
            }
        }
        return durationToSend;
    }

    /**
     * Maps unit text back to its id, e.g. "1.5 Units" gives "015", or "" when nothing matches.
     */
    private String getDurationLimit(String limitToSend) {
        String limit = "";
        for (int i = 0; i < getLimitList().size(); i++) {
            if (getLimitList().get(i).getText().equals(limitToSend)) {
                limit = getLimitList().get(i).getHourId();
                break;
            }
        }
        return limit;
    }

    /**
     * BLE sends use command id 4017; Wi-Fi sends the same "VG192:" string over MQTT.
     */
    private void sendEnergyLimitCommand(String data) {
        if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInBleMode()) {
            Intent sendSetCommandIntent = new Intent("SEND_SET_COMMAND");
            sendSetCommandIntent.putExtra("SET_COMMAND_ID", 4017);
            sendSetCommandIntent.putExtra("SET_COMMAND", "VG192:" + data);
            sendBroadcast(sendSetCommandIntent);
        } else if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInWiFiMode()) {
            sendCommandThroughMQTT("VG192:" + data);
        }
    }

    private void sendEnergyResetCommand() {
        // VG192:9990010
        if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInBleMode()) {
            // The reset uses its own command id, 4018, with a fixed payload instead of one built
            // from the current fields.
            Intent sendSetCommandIntent = new Intent("SEND_SET_COMMAND");
            sendSetCommandIntent.putExtra("SET_COMMAND_ID", 4018);
            sendSetCommandIntent.putExtra("SET_COMMAND", "VG192:" + "9990010");
            sendBroadcast(sendSetCommandIntent);
        } else if (PumpPref.getInstance(PlugLimitSettingsActivity.this).isPumpInWiFiMode()) {
            sendCommandThroughMQTT("VG192:" + "9990010");
        }
    }

    /**
     * Fired when the BLE side has new data; it redraws from the shared response and clears any
     * wait spinner.
     */
    private BroadcastReceiver mRefreshUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            handleSubscriberResponse();
        }
    };

    /**
     * Retry only schedules a new connection attempt and shows no spinner, unlike the
     * BLE-disconnect Retry.
     */
    private final BroadcastReceiver mDeviceNotFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            mAlertHelper.showAlert(null,
                    getString(R.string.error_ups_not_found),
                    getString(R.string.retry),
                    getString(R.string.exit),
                    (di, which) -> {
                        di.dismiss();
                        Intent scheduleConnection = new Intent("SCHEDULE_CONNECT");
                        sendBroadcast(scheduleConnection);
                    },
                    (di, which) -> {
                        di.dismiss();
                        onBackPressed();
                    }, false);
        }
    };


    /**
     * Fills the shared info layout with the energy limit title and HTML texts from resources each
     * time it is opened.
     */
    private void showInfoPopup() {
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_pump_info, null);
        AlertDialog.Builder infoAlertBuilder = new AlertDialog.Builder(this).setView(layout);
        infoAlertBuilder.setPositiveButton(getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        TextView titleText = layout.findViewById(R.id.titleText);
        TextView whatItDoes = layout.findViewById(R.id.whatItDoes);
        TextView whenToUse = layout.findViewById(R.id.whenToUse);
        titleText.setText(getString(R.string.energy_limit));
        whatItDoes.setText(Html.fromHtml(getString(R.string.info_smart_energy_plug)));
        whenToUse.setText(Html.fromHtml(getString(R.string.info_smart_energy_use_plug)));
        alertInfoDialog = infoAlertBuilder.create();
        alertInfoDialog.show();
    }
}
