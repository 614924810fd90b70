/*
 * Shows the fan's saved schedules and lets the user add, delete or toggle them, sending each
 * device action as a package-scoped broadcast (SCHEDULE_LIST, ADD_SCHEDULE, DELETE_SCHEDULE,
 * SCHEDULE_STATUS) and reading the results from the shared BaseFragment.subscriberResponse. In BLE
 * mode it first renders the cached response, asks for a fresh list one second later, and then
 * re-renders on each SCHEDULE_LIST_TRUE broadcast, asking again after each render unless an add is
 * under way. In Wi-Fi mode it registers itself as the MQTT listener on
 * BldcFanHomeFragment.mqttHelper. Each message is Base64-decoded, decrypted, parsed into that
 * shared response, saved under "subscriber_data" and rendered. Static flags hold state that
 * outlives any single instance of the screen.
 */
package com.lorriro.ui.fan.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.databinding.ActivityScheduleFanListBinding;
import com.lorriro.product.fan.FanConstants;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.fan.adapters.ScheduleListFanAdapter;
import com.lorriro.ui.fan.fragments.bldc.BldcFanAddScheduleDialog;
import com.lorriro.ui.fan.fragments.bldc.BldcFanHomeFragment;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.helpers.AddScheduleCallback;
import com.lorriro.ui.pump.helpers.AlertCallback;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.VG029;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ScheduleFanListActivity extends BaseActivity implements View.OnClickListener, AlertCallback, AddScheduleCallback, MQTTHelper.MQTTListener {
    /**
     * Set to true once an add command has been broadcast, and cleared in callback(); being static,
     * it survives the restart that refreshActivity performs.
     */
    public static boolean BLOCK_UI = false;
    /**
     * True while the add dialog is open; while it is true, initData stops re-requesting the list
     * in BLE mode. deleteSchedule, changeStatus and refreshActivity reset it.
     */
    public static boolean isAdd = false;
    public static boolean IS_DELETE = false;
    /**
     * Cleared when the list shows as empty, when a delete starts and on destroy; delayStatus sets
     * it to true right after a delete or status broadcast.
     */
    public static boolean REFRESH_UI = false;
    private ActivityScheduleFanListBinding binding;
    private ScheduleListFanAdapter scheduleFanListAdapter;
    private Gson gson;
    private ImageView connectionMode;
    /**
     * Time of the last render. In Wi-Fi mode a response is rendered only if its VG008 time, as
     * converted by DateConversion, is later than this, so older messages leave the list unchanged;
     * while it is null the first response is always rendered.
     */
    public Date currentTime = null;
    private String[] schedules;
    private String[] repeats;
    /**
     * The arrays last used to build the adapter; null means the next initData builds the list from
     * scratch, including its layout manager.
     */
    private String[] tempSchedules = null;
    private String[] tempRepeats = null;
    /**
     * Created by readSchedulesInBackground; its pending read is cancelled on back and on destroy
     * in BLE mode.
     */
    private Handler mHandler;
    /**
     * Runs the checkPbPresence timeout and is cleared in onDestroy.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds to wait after a list request before treating a still-visible progress dialog as
     * no answer.
     */
    private final int interval = 15000;
    /**
     * On PUMP_DISCONNECTED, offers a retry that broadcasts SCHEDULE_CONNECT, or an exit through
     * the normal back path.
     */
    private final BroadcastReceiver mFanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            mAlertHelper.showAlert(null, getString(R.string.error_ups_not_found), getString(R.string.retry), getString(R.string.exit),
                    (di, i) -> {
                        di.dismiss();
                        Intent intent1 = new Intent("SCHEDULE_CONNECT");
                        intent1.setPackage(getPackageName());
                        sendBroadcast(intent1);
                    },
                    (di, i) -> {
                        di.dismiss();
                        onBackPressed();
                    },
                    false
            );
        }
    };
    /**
     * On SCHEDULE_DISCONNECTED, the retry sets TO_SCHEDULE before the reconnect broadcast and
     * keeps the progress dialog up until the next response hides it.
     */
    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            mAlertHelper.showAlert(null, getString(R.string.error_ble_connection), getString(R.string.retry), getString(R.string.exit),
                    (di, i) -> {
                        di.dismiss();
                        BldcFanHomeFragment.TO_SCHEDULE = true;
                        Intent intent1 = new Intent("SCHEDULE_CONNECT");
                        intent1.setPackage(getPackageName());
                        sendBroadcast(intent1);
                        showLoadingProgress(getString(R.string.info_wait), false);
                    },
                    (di, i) -> {
                        di.dismiss();
                        onBackPressed();
                    },
                    false
            );
        }
    };

    /**
     * Not final, because handleBack and onDestroy set it to null after unregistering so that a
     * later path skips unregistering it again.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            handleSubscriberResponse();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_schedule_fan_list);
        setUpToolbar();
        initSharedPreference();
        initHelpers();
        initActions();
        setUpFooter();
        // All three receivers are unregistered in onDestroy; the notification receiver can already
        // have been removed by handleBack in BLE mode.
        registerReceiver(mNotificationReceiver, new IntentFilter("SCHEDULE_LIST_TRUE"));
        registerReceiver(mConnectionReceiver, new IntentFilter("SCHEDULE_DISCONNECTED"));
        registerReceiver(mFanReceiver, new IntentFilter("PUMP_DISCONNECTED"));
        // Both branches load through handleResumeStatus. In Wi-Fi mode the progress dialog stays
        // up until the first MQTT message hides it.
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            BldcFanHomeFragment.TO_SCHEDULE = true;
            handleResumeStatus();
        } else {
            showLoadingProgress(getString(R.string.info_wait), false);
            handleResumeStatus();
        }
    }

    private void setUpToolbar() {
        connectionMode = findViewById(R.id.connectionMode);
        binding.toolbarTitle.setText(getString(R.string.scheduler));
        binding.ivBack.setOnClickListener(view -> onBackPressed());
        binding.btnAddSchedule.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Number of comma-separated entries in VG004; 0 means there are none or the count is
        // unknown, and adding is then allowed.
        int scheduleValue = 0;
        if (v.getId() == R.id.btn_add_schedule) {

            if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
                scheduleValue = getScheduleList();
            } else {
                // In BLE mode the count is taken only when VG030 is non-empty; otherwise
                // scheduleValue stays 0 and the add dialog opens.
                if (!Objects.equals(BaseFragment.subscriberResponse.getVG029().getVG030(), "")
                        && BaseFragment.subscriberResponse.getVG029().getVG030() != null) {
                    scheduleValue = getScheduleList();
                }
            }

            if (scheduleValue != 0) {
                // Eight entries is the limit, so a VG004 that splits into exactly 8 parts shows
                // the warning instead of the dialog.
                if (scheduleValue == 8) {
                    //Can't add more.
                    mAlertHelper.showAlert(getString(R.string.warning), getString(R.string.cannot_add_more), getString(R.string.ok), false);
                } else {
                    isAdd = true;
                    new BldcFanAddScheduleDialog().show(getSupportFragmentManager(), "AddSchedule");
                }
            } else if (scheduleValue == 0) {
                isAdd = true;
                new BldcFanAddScheduleDialog().show(getSupportFragmentManager(), "AddSchedule");
            }
        }
    }

    /**
     * Counts entries by splitting VG004 on commas, so "x,y" gives 2. The empty-string guard
     * matters because "".split(",") returns one element; a null response, a missing VG029 or an
     * empty VG004 all give 0.
     */
    private int getScheduleList() {
        if (BaseFragment.subscriberResponse == null || BaseFragment.subscriberResponse.getVG029() == null ||
                Objects.equals(BaseFragment.subscriberResponse.getVG029().getVG004(), "")) {
            return 0;
        }
        String temp = BaseFragment.subscriberResponse.getVG029().getVG004();
        if (!Objects.equals(temp, "") && temp != null) {
            return temp.split(",").length;
        }
        return 0;
    }

    @Override
    public void onBackPressed() {
        handleBack();
        super.onBackPressed();
    }

    /**
     * In BLE mode it stops the notification receiver and any pending background read so no list
     * request fires after leaving. It then clears TO_SCHEDULE, broadcasts BACK and opens
     * MainActivity before super.onBackPressed finishes this screen.
     */
    private void handleBack() {
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            if (mNotificationReceiver != null) {
                unregisterReceiver(mNotificationReceiver);
            }
            mNotificationReceiver = null;
            if (mHandler != null)
                mHandler.removeCallbacksAndMessages(null);
        }
        BldcFanHomeFragment.TO_SCHEDULE = false;
        sendBroadcast(new Intent("BACK").setPackage(getPackageName()));
        startActivity(new Intent(this, MainActivity.class));
    }

    private void setUpFooter() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            connectionMode.setImageResource(R.drawable.ic_wifi_range_0);
        } else {
            connectionMode.setImageResource(R.drawable.ic_bluetooth_glow);
        }
    }

    /**
     * In Wi-Fi mode the signal icon is updated from VG011, read as an RSSI, and only responses
     * newer than currentTime are rendered; in BLE mode every response is rendered.
     */
    private void handleSubscriberResponse() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            handleWifiStrength(Integer.parseInt(BaseFragment.subscriberResponse.getVG029().getVG011()));
            if (BaseFragment.subscriberResponse != null) {
                if (currentTime != null) {
                    if (DateConversion.getConvertedDate(BaseFragment.subscriberResponse.getVG029().getVG008()).after(currentTime)) {
                        getSchedules(BaseFragment.subscriberResponse.getVG029());
                    }
                } else {
                    getSchedules(BaseFragment.subscriberResponse.getVG029());
                }
            }
        } else {
            hideLoadingProgress();
            getSchedules(BaseFragment.subscriberResponse.getVG029());
        }
    }

    /**
     * An empty VG004 or VG030 shows the empty-state text. Otherwise both are split, and splitting
     * a non-empty string always yields at least one element, so the length check passes; initData
     * then checks that the two lengths match.
     */
    private void getSchedules(VG029 scheduleRecord) {
        if (scheduleRecord.getVG004().equals("") || scheduleRecord.getVG030().equals("")) {
            hideLoadingProgress();
            REFRESH_UI = false;
            binding.rvListScheduler.setVisibility(View.GONE);
            binding.tvNoSchedules.setVisibility(View.VISIBLE);
        } else {
            schedules = scheduleRecord.getVG004().split(",");
            repeats = scheduleRecord.getVG030().split(",");
            if (schedules.length > 0 && repeats.length > 0) {
                binding.rvListScheduler.setVisibility(View.VISIBLE);
                binding.tvNoSchedules.setVisibility(View.GONE);
                initData();
            }
        }
    }

    /**
     * Maps RSSI to bars by descending thresholds: -55 fails >= -40, passes >= -60 and gives 3
     * bars; -89 or lower gives 0.
     */
    private void handleWifiStrength(int rssi) {
        if (rssi >= -40) {
            //Excellent.
            changeWifiStatus(4);
        } else if (rssi >= -60) {
            //Good.
            changeWifiStatus(3);
        } else if (rssi >= -80) {
            //Average.
            changeWifiStatus(2);
        } else if (rssi > -89) {
            //Bad.
            changeWifiStatus(1);
        } else if (rssi <= -89) {
            changeWifiStatus(0);
        }
    }

    private void changeWifiStatus(int range) {
        switch (range) {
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
     * Swaps the adapter only on the first render or when the arrays differ. Trace: first list A
     * sets temp to A; A again does nothing; list B differs, so the adapter is rebuilt with B and
     * temp is set to null; B again then takes the first branch and rebuilds once more with temp
     * set to B. If the two lengths differ, the list is left as it was. After any of these,
     * currentTime is stamped, and in BLE mode with no add under way the list is requested again,
     * forming a polling loop with SCHEDULE_LIST_TRUE.
     */
    private void initData() {
        if (schedules.length > 0 && repeats.length > 0 && schedules.length == repeats.length) {
            if (tempSchedules == null && tempRepeats == null) {
                binding.rvListScheduler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                scheduleFanListAdapter = new ScheduleListFanAdapter(schedules, repeats, this);
                binding.rvListScheduler.setAdapter(scheduleFanListAdapter);
                tempSchedules = schedules;
                tempRepeats = repeats;
            } else {
                if (!Arrays.equals(tempSchedules, schedules) || !Arrays.equals(tempRepeats, repeats)) {
                    scheduleFanListAdapter = new ScheduleListFanAdapter(schedules, repeats, this);
                    binding.rvListScheduler.setAdapter(scheduleFanListAdapter);
                    tempSchedules = null;
                    tempRepeats = null;
                }
            }
        }
        currentTime = Calendar.getInstance().getTime();
        if (PumpPref.getInstance(this).isPumpInBleMode() && !isAdd) {
            reload();
        }
    }

    /**
     * Public so other classes holding this activity can ask the device for the list again.
     */
    public void reload() {
        //Reload
        sendBroadcast(new Intent("SCHEDULE_LIST").setPackage(getPackageName()));
    }

    /**
     * Broadcasts DELETE_SCHEDULE with the given command and hides progress after 500 ms.
     * REFRESH_UI is cleared and then set again at once by delayStatus, so it is true when the
     * method returns.
     */
    public void deleteSchedule(String command) {
        REFRESH_UI = false;
        Intent intent = new Intent("DELETE_SCHEDULE");
        intent.setPackage(getPackageName());
        intent.putExtra("command", command);
        sendBroadcast(intent);
        isAdd = false;
        new Handler().postDelayed(() -> {
            hideLoadingProgress();
        }, 500);
        delayStatus();
    }

    private void delayStatus() {
        REFRESH_UI = true;
    }

    /**
     * Alert callback: clears the blocking flag and the cached arrays, then restarts the screen so
     * the list is rebuilt from scratch.
     */
    @Override
    public void callback() {
        BLOCK_UI = false;
        tempRepeats = null;
        tempSchedules = null;
        refreshActivity();
    }

    /**
     * Finishing and then starting the same intent runs onCreate again. Resetting isAdd first lets
     * the new instance resume BLE polling in initData.
     */
    private void refreshActivity() {
        isAdd = false;
        finish();
        startActivity(getIntent());
    }

    @Override
    public void addScheduleCallback(int mode, String command) {
        Intent intent = new Intent("ADD_SCHEDULE");
        intent.setPackage(getPackageName());
        // WRITE_FLAG is raised before the broadcast so that the flag is already set when the
        // broadcast goes out.
        BldcFanHomeFragment.WRITE_FLAG = true;
        //1631 for scheduling.
        intent.putExtra("commandId", 1631);
        intent.putExtra("command", command);
        sendBroadcast(intent);
        BLOCK_UI = true;
    }

    /**
     * A plain "shutdown" payload triggers the shutdown alert. Any other payload is Base64-decoded
     * and decrypted, and only text starting with "{" is parsed; anything else is ignored, although
     * progress is hidden either way.
     */
    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        hideLoadingProgress();
        if (message.toString().equals("shutdown")) {
            shutDownAlert();
        } else {
            String decryptedString = Crypto.decrypt(FanConstants.KEY1, FanConstants.KEY2, Base64.decodeBase64(message.toString().getBytes()));
            if (decryptedString != null && decryptedString.startsWith("{")) {
                //Converting pub identity mqtt message to POJO class.
                gson = new Gson();
                BaseFragment.subscriberResponse = gson.fromJson(decryptedString, SubscriberResponse.class);
                // The response is re-serialised and stored with commit(), which writes
                // synchronously, so the latest data is kept beyond this screen.
                BaseFragment.subscriberData = gson.toJson(BaseFragment.subscriberResponse);
                getSharedPreferencesEditor().putString("subscriber_data", BaseFragment.subscriberData).commit();
                handleSubscriberResponse();
            }
        }
    }

    /**
     * The dialog is posted to the UI thread so this can be called from MQTT callbacks and handler
     * runnables, and it is skipped while the activity is finishing; choosing OK clears TO_SCHEDULE
     * and closes the screen.
     */
    private void shutDownAlert() {
        changeWifiStatus(0);
        runOnUiThread(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    mAlertHelper.showAlert(getString(R.string.fan_shut_down), getString(R.string.ok), (di, i) -> {
                        try {
                            BldcFanHomeFragment.TO_SCHEDULE = false;
                            supportFinishAfterTransition();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, false);
                }
            }
        });
    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken token) {

    }

    @Override
    public void onMQTTReconnecting() {

    }

    /**
     * Any MQTT failure is reported the same way as a device shutdown.
     */
    @Override
    public void onMQTTFailure(Throwable ex, int cause) {
        hideLoadingProgress();
        shutDownAlert();
    }

    /**
     * Stores the command in statusInput, raises WRITE_FLAG, broadcasts SCHEDULE_STATUS and hides
     * progress after 900 ms.
     */
    public void changeStatus(String command) {
        Log.d("COMMAND_1", command);
        BldcFanHomeFragment.statusInput = command;
        BldcFanHomeFragment.WRITE_FLAG = true;
        Intent intent = new Intent("SCHEDULE_STATUS");
        intent.setPackage(getPackageName());
        intent.putExtra("command", command);
        sendBroadcast(intent);
        isAdd = false;
        new Handler().postDelayed(() -> {
            hideLoadingProgress();
        }, 900);
        delayStatus();
    }

    /**
     * Encrypts with the same key pair used to decrypt incoming messages, Base64-encodes the result
     * with DEFAULT flags and publishes it to "SF1"; it does nothing when no helper exists.
     */
    public synchronized void sendCommandThroughMQTT(String command) {
        if (BldcFanHomeFragment.mqttHelper != null) {
            BldcFanHomeFragment.mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(FanConstants.KEY1, FanConstants.KEY2, command.getBytes()), android.util.Base64.DEFAULT), "SF1");
        }
    }

    /**
     * Re-asserts TO_SCHEDULE on every resume, and reloads only when mAlertHelper holds no alert
     * dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BldcFanHomeFragment.TO_SCHEDULE = true;
        if (mAlertHelper.getAlertDialog() == null) {
            handleResumeStatus();
        }
    }

    @Override
    protected void onDestroy() {
        // The notification receiver is unregistered at most once, because whichever block
        // unregisters it also sets it to null.
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            if (mNotificationReceiver != null) {
                unregisterReceiver(mNotificationReceiver);
            }
            mNotificationReceiver = null;
            if (mHandler != null)
                mHandler.removeCallbacksAndMessages(null);
        }
        if (mNotificationReceiver != null) {
            unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (mConnectionReceiver != null) {
            unregisterReceiver(mConnectionReceiver);
        }
        if (mFanReceiver != null) {
            unregisterReceiver(mFanReceiver);
        }
        BldcFanHomeFragment.TO_SCHEDULE = false;
        REFRESH_UI = false;
        super.onDestroy();
    }

    /**
     * Wi-Fi mode expects BldcFanHomeFragment.mqttHelper to be set; BLE mode expects
     * BaseFragment.subscriberResponse to be set. BLE renders the cached data immediately, then
     * reads fresh data after a one-second delay.
     */
    private void handleResumeStatus() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            BldcFanHomeFragment.mqttHelper.setMQTTCallback(this);
        } else {
            if (!isFinishing()) {
                getSchedules(BaseFragment.subscriberResponse.getVG029());
                readSchedulesInBackground();
            }
        }
    }

    /**
     * A new Handler is created on each call, and TO_SCHEDULE is set again just before the read,
     * one second after this call.
     */
    private void readSchedulesInBackground() {
        mHandler = new Handler();
        mHandler.postDelayed(() -> {
            BldcFanHomeFragment.TO_SCHEDULE = true;
            readSchedules();
        }, 1000);
    }

    private void readSchedules() {
        checkPbPresence();
        sendBroadcast(new Intent("SCHEDULE_LIST").setPackage(getPackageName()));
    }

    /**
     * Fifteen seconds after a list request, a progress dialog that is still showing in Wi-Fi mode
     * is treated as a silent device and raises the shutdown alert; in BLE mode the check does
     * nothing.
     */
    private void checkPbPresence() {
        Runnable runnable = new Runnable() {
            public void run() {
                if (progressHUD != null && progressHUD.isShowing()) {
                    if (PumpPref.getInstance(ScheduleFanListActivity.this).isPumpInWiFiMode()) {
                        shutDownAlert();
                    }
                }
            }
        };
        handler.postAtTime(runnable, System.currentTimeMillis() + interval);
        handler.postDelayed(runnable, interval);
    }
}
