/*
 * Shows the smart plug's schedule list and sends schedule changes to the plug either as BLE
 * broadcasts or over MQTT, depending on the mode stored in PumpPref. Schedules come from the
 * shared BaseFragment.subscriberResponse. Its VG029 record holds comma-separated VG004 schedule
 * strings and VG030 repeat strings, which handleSubscriberResponse splits and passes to the
 * adapter. In BLE mode, commands go out as "SEND_SET_COMMAND" broadcasts and updates come back as
 * refresh, disconnect and not-found broadcasts. In Wi-Fi mode the activity becomes the callback of
 * SmartPlugHomeFragment's shared MQTT helper: it decrypts incoming messages into a new
 * subscriberResponse and publishes encrypted commands on "PLG". currentTime gates refreshes, so
 * only records dated after the last command or accepted refresh update the list.
 */
package com.lorriro.ui.plug.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.plug.PlugConstants;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.plug.adapter.PlugAddEditScheduleDialog;
import com.lorriro.ui.plug.adapter.PlugScheduleListAdapter;
import com.lorriro.ui.plug.fragment.SmartPlugHomeFragment;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.ui.stabilizer.home.StabilizerScheduleListActivity;
import com.lorriro.view.TextView;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class PlugScheduleListActivity extends BaseActivity implements View.OnClickListener, MQTTHelper.MQTTListener, PlugAddEditScheduleDialog.PlugScheduleAlertCallback {

    /**
     * The add button opens the dialog only while the stored VG004 list has fewer than eight
     * entries.
     */
    private static final int MAX_SCHEDULES = 8;
    private RecyclerView mRecyclerScheduler;
    private PlugAddEditScheduleDialog scheduleDialog;
    private PlugScheduleListAdapter scheduleListAdapter;
    private TextView tvNoSchedules;
    /**
     * Parallel arrays split from VG004 and VG030, where index i of each describes the same list
     * row. They stay null until the first accepted response, and the row callbacks index them by
     * adapter position.
     */
    private String[] schedules, repeats;
    private ImageView connectionMode;
    /**
     * Time of the last sent command or accepted refresh. A response is applied only if its VG008
     * date is after this; null accepts the next response.
     */
    private Date currentTime = null;
    /**
     * Set when the add/edit dialog reports back. MQTT data messages arriving within 3000 ms of it
     * are dropped.
     */
    private long uiUpdateTime = 0;
    /**
     * Counts consecutive "shutdown"/"online" messages; any other message resets it to zero.
     */
    private int shutdownCount = 0;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_schedule_list);
        setUpToolbar();
        initHelpers();
        initViews();
        // Must run after initViews, which sets mRecyclerScheduler. The adapter must also exist
        // before onResume, because handleSubscriberResponse calls changeList on it.
        refreshList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are registered only in BLE mode, and onPause unregisters them under the same
        // check, so the two stay paired while the mode is unchanged.
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            registerReceiver(mRefreshUiReceiver, new IntentFilter("BROADCAST_REFRESH_UI"));
            registerReceiver(mBleDisconnectedReceiver, new IntentFilter("BROADCAST_BLE_DISCONNECTED"));
            registerReceiver(mDeviceNotFoundReceiver, new IntentFilter("BROADCAST_DEVICE_NOT_FOUND"));

            // Applies the already stored response at once, without waiting for the next refresh
            // broadcast.
            handleSubscriberResponse();
        } else if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            // Without the shared helper nothing can be sent or received, so the user is offered to
            // close the screen or open internet settings.
            if (SmartPlugHomeFragment.mqttHelper == null) {
                shutDownAlert();
            } else {
                // Takes over the helper's callback, so plug messages are delivered to this screen
                // while it is shown.
                SmartPlugHomeFragment.mqttHelper.setMQTTCallback(this);
                handleSubscriberResponse();
            }
        }

        // The flag is true only between this screen's onResume and onPause.
        SmartPlugHomeFragment.BROADCAST_EVENTS = true;
    }

    @Override
    protected void onPause() {
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            if (null != mRefreshUiReceiver)
                unregisterReceiver(mRefreshUiReceiver);
            if (null != mBleDisconnectedReceiver)
                unregisterReceiver(mBleDisconnectedReceiver);
            if (null != mDeviceNotFoundReceiver)
                unregisterReceiver(mDeviceNotFoundReceiver);

        }
        SmartPlugHomeFragment.BROADCAST_EVENTS = false;
        super.onPause();
    }

    private void setUpToolbar() {
        ((TextView) findViewById(R.id.toolbarTitle)).setText(getString(R.string.scheduler));
        findViewById(R.id.clBack).setOnClickListener(view -> onBackPressed());
    }

    void initViews() {
        scheduleDialog = PlugAddEditScheduleDialog.newInstance();
        findViewById(R.id.btn_add_schedule).setOnClickListener(this);
        mRecyclerScheduler = findViewById(R.id.rvListScheduler);
        tvNoSchedules = findViewById(R.id.tvNoSchedules);
        connectionMode = findViewById(R.id.connectionMode);
    }

    void refreshList() {
        mRecyclerScheduler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // Row callbacks for delete, active toggle and edit each receive the row position, which
        // indexes schedules and repeats.
        scheduleListAdapter = new PlugScheduleListAdapter(getApplicationContext(),
                position -> deleteSchedule(position), (position, isActive) -> changeActive(position, isActive),
                position -> scheduleDialog.showEditDialog(getSupportFragmentManager(), position));
        mRecyclerScheduler.setAdapter(scheduleListAdapter);
    }

    void changeActive(int pos, boolean isActive) {
        // A schedule string of 12 characters or fewer has no index 12, so it is ignored. Index 12
        // holds the active flag: toggling off writes '0' there, and the whole string is sent after
        // "VG004:".
        if (schedules[pos].length() > 12) {
            if (isActive) vibrateTheDevice();
            // Stamped before sending, so only responses dated after this command refresh the list.
            currentTime = Calendar.getInstance().getTime();
            StringBuilder scheduleTime = new StringBuilder(schedules[pos]);
            scheduleTime.setCharAt(12, isActive ? '1' : '0');
            // BLE mode sends the text as a broadcast with a command id; Wi-Fi mode publishes the
            // same text encrypted.
            if (PumpPref.getInstance(this).isPumpInBleMode()) {
                Intent intent = new Intent("SEND_SET_COMMAND");
                intent.putExtra("SET_COMMAND_ID", 4005);
                intent.putExtra("SET_COMMAND", "VG004:" + scheduleTime);
                sendBroadcast(intent);
            } else if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
                sendCommandThroughMQTT("VG004:" + scheduleTime);
            }
        }
    }

    void deleteSchedule(int pos) {
        mAlertHelper.showAlert(getString(R.string.confirm_delete), getString(R.string.confirm_delete_schedule),
                getString(R.string.yes), getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                    // Skips the delete when the position lies beyond the repeats array.
                    if (repeats.length > pos) {
                        StabilizerScheduleListActivity.IS_DELETE = true;
                        currentTime = Calendar.getInstance().getTime();
                        // The progress stays until handleSubscriberResponse accepts a newer
                        // response and hides it.
                        showLoadingProgress(getString(R.string.info_wait), false);
                        if (PumpPref.getInstance(this).isPumpInBleMode()) {
                            Intent intent = new Intent("SEND_SET_COMMAND");
                            intent.putExtra("SET_COMMAND_ID", 4007);
                            // The delete command is "VG004:0" followed by the first two characters
                            // of the row's repeat entry; for example, a repeat entry starting "03"
                            // gives "VG004:003".
                            intent.putExtra("SET_COMMAND", "VG004:0" + repeats[pos].substring(0, 2));
                            sendBroadcast(intent);
                        } else if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
                            sendCommandThroughMQTT("VG004:0" + repeats[pos].substring(0, 2));
                        }
                    }
                }, (dialog, which) -> dialog.dismiss(),
                true);
    }

    /**
     * Counts the comma-separated entries in the stored VG004, so "a,b,c" gives 3. It returns 0
     * when the response, its VG029 or the string is missing or empty.
     */
    private int getScheduleCount() {
        int scheduleCount = 0;
        if (BaseFragment.subscriberResponse != null) {
            if (BaseFragment.subscriberResponse.getVG029() != null) {
                if (!TextUtils.isEmpty(BaseFragment.subscriberResponse.getVG029().getVG004())) {
                    String vg004 = BaseFragment.subscriberResponse.getVG029().getVG004();
                    if (!TextUtils.isEmpty(vg004)) {
                        String[] vg004List = vg004.split(",");
                        scheduleCount = vg004List.length;
                    }
                }
            }
        }
        return scheduleCount;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add_schedule:
                if (getScheduleCount() < MAX_SCHEDULES) {
                    scheduleDialog.showAddDialog(getSupportFragmentManager());
                } else {
                    mAlertHelper.showAlert(getString(R.string.warning), getString(R.string.cannot_add_more),
                            getString(R.string.ok), false);
                }
                break;
        }
    }

    /**
     * Updates the Wi-Fi icon first, then rebuilds the list only from a response newer than
     * currentTime.
     */
    private void handleSubscriberResponse() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode() && BaseFragment.subscriberResponse != null) {
            // Precondition in Wi-Fi mode with a stored subscriberResponse: its VG029 exists and
            // VG011 holds an integer RSSI, otherwise this throws.
            handleWifiStrength(Integer.parseInt(BaseFragment.subscriberResponse.getVG029().getVG011()));
        }
        if (BaseFragment.subscriberResponse != null) {
            // The record is accepted when no stamp exists yet or its VG008 date is after the
            // stamp; otherwise the screen is left as is.
            if (currentTime == null ||
                    DateConversion.getConvertedDate(BaseFragment.subscriberResponse.getVG029().getVG008()).after(currentTime)) {
                VG029 pumpRecord = BaseFragment.subscriberResponse.getVG029();

                // If either string is blank, the empty-state text is shown and schedules and
                // repeats keep their previous values.
                if (pumpRecord.getVG004().trim().equals("") || pumpRecord.getVG030().trim().equals("")) {
                    hideLoadingProgress();
                    mRecyclerScheduler.setVisibility(View.GONE);
                    tvNoSchedules.setVisibility(View.VISIBLE);
                    return;
                }
                schedules = pumpRecord.getVG004().split(",");
                repeats = pumpRecord.getVG030().split(",");

                if (schedules.length > 0 && repeats.length > 0) {
                    mRecyclerScheduler.setVisibility(View.VISIBLE);
                    tvNoSchedules.setVisibility(View.GONE);

                    // The adapter is updated only when both lists have the same count; otherwise
                    // the list is made visible but keeps its earlier rows.
                    if (schedules.length > 0 && repeats.length > 0 && schedules.length == repeats.length) {
                        scheduleListAdapter.changeList(schedules, repeats);
                    }

                    // The new stamp means a later record must carry a VG008 date after this moment
                    // to be applied.
                    currentTime = Calendar.getInstance().getTime();
                    hideLoadingProgress();
                }
            }
        }
    }

    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        // Status messages are counted, and after nine in a row (count above 8) the connection is
        // treated as lost: progress is hidden, the icon is set to zero bars, the alert is shown
        // and the count restarts.
        if (message.toString().equals("shutdown") || message.toString().equals("online")) {
            shutdownCount++;
            if (shutdownCount > 8) {
                hideLoadingProgress();
                changeWifiStatus(0);
                shutDownAlert();
                shutdownCount = 0;
            }
        } else {
            shutdownCount = 0;
            // Within 3 s of a dialog callback, data messages are ignored, though the status count
            // is still reset.
            if (SystemClock.elapsedRealtime() - uiUpdateTime < 3000) {
                return;
            }
            hideLoadingProgress();
            // The payload is Base64-decoded and then decrypted with the plug keys; only text
            // starting with "{" is parsed as JSON.
            String json = Crypto.decrypt(PlugConstants.KEY1, PlugConstants.KEY2, Base64.decodeBase64(message.toString().getBytes()));
            if (!TextUtils.isEmpty(json) && json.startsWith("{")) {
                gson = new Gson();
                // Replaces the shared response and its JSON copy, so other readers of BaseFragment
                // see this update too.
                BaseFragment.subscriberResponse = gson.fromJson(json, SubscriberResponse.class);
                BaseFragment.subscriberData = gson.toJson(BaseFragment.subscriberResponse);
                handleSubscriberResponse();
            }

        }
    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken token) {

    }

    @Override
    public void onMQTTFailure(Throwable exception, int errorCode) {
        // Any MQTT failure ends in the connection alert.
        shutDownAlert();
    }

    @Override
    public void onMQTTReconnecting() {
        // Progress is shown when there is no alert helper or a dialog is showing. The encrypted
        // "start" is published only when a client exists and no alert dialog is visible.
        if (mAlertHelper == null || mAlertHelper.isDialogShowing()) {
            showLoadingProgress(getString(R.string.info_connecting), false);
        }
        if (SmartPlugHomeFragment.mqttHelper != null && !SmartPlugHomeFragment.mqttHelper.isMqttClientNull() && (mAlertHelper == null || mAlertHelper.getAlertDialog() == null || !mAlertHelper.getAlertDialog().isShowing())) {

            SmartPlugHomeFragment.mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, "start".getBytes()), android.util.Base64.DEFAULT)
                    , "PLG");
        }
    }

    /**
     * Encrypts the command with the plug keys, Base64-encodes it with DEFAULT flags and publishes
     * it on "PLG". It does nothing when the helper is null.
     */
    public synchronized void sendCommandThroughMQTT(String commandString) {
        if (SmartPlugHomeFragment.mqttHelper != null) {
            SmartPlugHomeFragment.mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PlugConstants.KEY1, PlugConstants.KEY2, commandString.getBytes()), android.util.Base64.DEFAULT)
                    , "PLG");
        }
    }

    /**
     * Can be reached from MQTT callbacks, so the alert is posted to the UI thread and skipped when
     * the activity is finishing.
     */
    private void shutDownAlert() {
        hideLoadingProgress();
        changeWifiStatus(0);
        runOnUiThread(() -> {
            if (!isFinishing()) {
                mAlertHelper.showAlert(null, getString(R.string.error_plug_connection),
                        getString(R.string.ok), getString(R.string.wifi_settings), (dialog, which) -> {
                            dialog.dismiss();
                            try {
                                supportFinishAfterTransition();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }, (dialog, which) -> {
                            Intent intent = new Intent(this, InternetSettingsActivity.class);
                            intent.putExtra("product_config_code", "PLG");
                            startActivity(intent);
                            finish();
                        }, false);
            }
        });
    }

    /**
     * Values 1 to 4 select the matching bar icon; any other value, including 0, shows the empty
     * icon.
     */
    private void changeWifiStatus(int wifiStrength) {
        switch (wifiStrength) {
            case 1:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_1);
                break;

            case 2:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_2);
                break;

            case 3:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_3);
                break;

            case 4:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_4);
                break;

            default:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_0);
                break;
        }
    }

    /**
     * Maps RSSI in dBm to bars. For example, -55 gives 3, -85 gives 1, and -89 gives 0 because the
     * last test is strict.
     */
    private void handleWifiStrength(int rssi) {
        if (rssi >= -40) {
            changeWifiStatus(4);
        } else if (rssi >= -60) {
            changeWifiStatus(3);
        } else if (rssi >= -80) {
            changeWifiStatus(2);
        } else if (rssi > -89) {
            changeWifiStatus(1);
        } else {
            changeWifiStatus(0);
        }
    }

    /**
     * Retry broadcasts "SCHEDULE_CONNECT" and shows a wait spinner; exit leaves through
     * onBackPressed.
     */
    private final BroadcastReceiver mBleDisconnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            mAlertHelper.showAlert(null, getString(R.string.error_ble_connection), getString(R.string.retry),
                    getString(R.string.exit), (dialog, which) -> {
                        dialog.dismiss();
                        sendBroadcast(new Intent("SCHEDULE_CONNECT"));
                        showLoadingProgress(getString(R.string.info_wait), false);
                    }, (dialog, which) -> {
                        dialog.dismiss();
                        onBackPressed();
                    }, false);
        }
    };

    /**
     * Applies the latest stored response, which the BLE side updates before sending this
     * broadcast.
     */
    private BroadcastReceiver mRefreshUiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            handleSubscriberResponse();
        }
    };

    /**
     * Retry here broadcasts "SCHEDULE_CONNECT" without showing progress.
     */
    private final BroadcastReceiver mDeviceNotFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            mAlertHelper.showAlert(null, getString(R.string.error_ups_not_found), getString(R.string.retry), getString(R.string.exit),
                    (dialog, which) -> {
                        dialog.dismiss();
                        sendBroadcast(new Intent("SCHEDULE_CONNECT"));
                    }, (dialog, which) -> {
                        dialog.dismiss();
                        onBackPressed();
                    }, false);
        }
    };

    @Override
    protected void onDestroy() {
        // Dismisses a still-visible progress dialog so it does not outlive the activity's window.
        if (progressHUD != null && progressHUD.isShowing())
            progressHUD.dismiss();
        super.onDestroy();
    }

    @Override
    public void callback(String value) {
        showLoadingProgress(getString(R.string.info_wait), false);
        mAlertHelper.showAlert(value, getString(R.string.ok), (dialog, which) -> {}, false);
        uiUpdateTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onBackPressed() {
        // Back, the toolbar arrow and the alerts' exit buttons all start MainActivity before this
        // screen finishes.
        startActivity(new Intent(this, MainActivity.class));
        super.onBackPressed();
    }

}
