/*
 * Shows the pump's schedule list and passes add, delete and status commands on as broadcasts,
 * redrawing from the shared BaseFragment.subscriberResponse. In Bluetooth mode it broadcasts
 * SCHEDULE_LIST and redraws whenever SCHEDULE_LIST_TRUE comes back. Each redraw asks again, so the
 * requests form a polling loop. In Wi-Fi mode it registers as the MQTT listener and decrypts each
 * message into subscriberResponse before redrawing. Both paths end in getSchedules, which splits
 * two comma-separated fields into parallel arrays for the adapter. Static flags such as isAdd,
 * REFRESH_UI, BLOCK_UI and PumpHomeFragment.TO_SCHEDULE share state with the pump home screen.
 */
package com.lorriro.ui.pump;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.adapter.ScheduleListAdapter;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.AddScheduleCallback;
import com.lorriro.ui.pump.helpers.AlertCallback;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ScheduleListActivity extends BaseActivity implements View.OnClickListener, AlertCallback, AddScheduleCallback, MQTTHelper.MQTTListener {

    /**
     * Set by onClick before the add dialog opens; while true, initData skips the Bluetooth reload
     * so polling does not rebuild the list under the dialog. deleteSchedule, changeStatus and
     * refreshActivity clear it.
     */
    public static boolean isAdd;
    /**
     * Set true once an add command is broadcast and cleared in callback before the activity
     * restarts.
     */
    public static boolean BLOCK_UI;
    /**
     * Ends true after deleteSchedule or changeStatus via delayStatus; cleared when the list turns
     * out empty and in onDestroy.
     */
    public static boolean REFRESH_UI;
    public static boolean IS_DELETE;
    /**
     * Time of the last redraw. In Wi-Fi mode a response is applied only if its VG008 date is later
     * than this, so older messages cannot overwrite newer data. While null, the first response is
     * always applied.
     */
    public Date currentTime = null;
    private RecyclerView mRecyclerScheduler;
    private ScheduleListAdapter scheduleListAdapter;
    /**
     * Parallel arrays split from VG004 and VG030: index i of each describes the same entry, so
     * initData binds them only when their lengths match.
     */
    private String[] schedules, repeats;
    private TextView tvNoSchedules;
    private String oldTimestamp = "";
    private Gson gson;
    private List<String> tsList = new ArrayList<>();
    /**
     * Arrays last bound by the first-bind branch. After a changed list is bound they are cleared,
     * so the next call runs that branch again and records the arrays anew.
     */
    private String[] tempSchedules = null, tempRepeats = null;
    private ImageView connectionMode;
    /**
     * Not final, so handleBack can null it after unregistering. onDestroy then skips a second
     * unregisterReceiver, which would throw IllegalArgumentException.
     */
    private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            handleSubscriberResponse();
        }
    };
    private Handler mHandler;
    /**
     * On PUMP_DISCONNECTED, shows a non-cancelable alert. Retry broadcasts SCHEDULE_CONNECT and
     * shows progress again; exit leaves through onBackPressed.
     */
    private final BroadcastReceiver mPumpReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            mAlertHelper.showAlert(null, getString(R.string.error_ups_not_found), getString(R.string.retry), getString(R.string.exit), (di, i) -> {
                di.dismiss();
                sendBroadcast(new Intent("SCHEDULE_CONNECT"));
                showLoadingProgress(getString(R.string.info_wait), false);
            }, (di, i) -> {
                di.dismiss();
                onBackPressed();
            }, false);

        }
    };
    /**
     * Same retry/exit flow for SCHEDULE_DISCONNECTED, but it also sets TO_SCHEDULE before asking
     * to reconnect.
     */
    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideLoadingProgress();
            mAlertHelper.showAlert(null, getString(R.string.error_ble_connection), getString(R.string.retry), getString(R.string.exit), (di, i) -> {
                di.dismiss();
                PumpHomeFragment.TO_SCHEDULE = true;
                sendBroadcast(new Intent("SCHEDULE_CONNECT"));
                showLoadingProgress(getString(R.string.info_wait), false);
            }, (di, i) -> {
                di.dismiss();
                onBackPressed();
            }, false);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);
        // Must run before setUpFooter and the receivers, because it looks up connectionMode and
        // the list views that the other steps use.
        setUpToolbar();
        initSharedPreference();
        initHelpers();
        initActions();
        setUpFooter();
        // Registered before handleResumeStatus starts the first read, so an early reply is not
        // missed.
        registerReceiver(mNotificationReceiver, new IntentFilter("SCHEDULE_LIST_TRUE"));
        registerReceiver(mConnectionReceiver, new IntentFilter("SCHEDULE_DISCONNECTED"));
        registerReceiver(mPumpReciever, new IntentFilter("PUMP_DISCONNECTED"));

        // The Wi-Fi branch also arms the 15-second watchdog, because replies come over MQTT and
        // may never arrive. The Bluetooth branch only schedules the delayed read.
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            PumpHomeFragment.TO_SCHEDULE = true;
            handleResumeStatus();
        } else {
            showLoadingProgress(getString(R.string.info_wait), false);
            checkPbPresence();
            handleResumeStatus();
        }
    }

    private void setUpFooter() {
        // In Wi-Fi mode the icon starts at range 0 until the first VG011 strength value arrives.
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            connectionMode.setImageResource(R.drawable.ic_wifi_range_0);
        } else {
            connectionMode.setImageResource(R.drawable.ic_bluetooth_glow);
        }
    }

    private void setUpToolbar() {
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        FrameLayout ivBack = findViewById(R.id.ivBack);
        mRecyclerScheduler = findViewById(R.id.rvListScheduler);
        tvNoSchedules = findViewById(R.id.tvNoSchedules);
        Button btnAdd = findViewById(R.id.btn_add_schedule);
        connectionMode = findViewById(R.id.connectionMode);
        btnAdd.setOnClickListener(this);
        toolbarTitle.setText(getString(R.string.scheduler));
        ivBack.setOnClickListener(v -> onBackPressed());
    }

    /**
     * In Bluetooth mode, stops list updates and cancels any pending delayed read so no
     * SCHEDULE_LIST goes out after leaving. It then clears TO_SCHEDULE, broadcasts BACK and opens
     * MainActivity.
     */
    private void handleBack() {
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            if (mNotificationReceiver != null) {
                unregisterReceiver(mNotificationReceiver);
            }
            mNotificationReceiver = null;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
        PumpHomeFragment.TO_SCHEDULE = false;
        sendBroadcast(new Intent("BACK"));
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * Can be reached from MQTT callbacks, so the dialog is posted to the UI thread and skipped if
     * the activity is already finishing.
     */
    private void shutDownAlert() {
        changeWifiStatus(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mAlertHelper.showAlert(getString(R.string.shut_down), getString(R.string.ok), (dialogInterface, i) -> {
                        try {
                            PumpHomeFragment.TO_SCHEDULE = false;
                            supportFinishAfterTransition();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, false);
                }
            }
        });
    }

    /**
     * Maps the value to an icon level by the first threshold met. For example, -55 fails -40 but
     * meets -60 and gives 3, -85 gives 1 and -95 gives 0. Exactly -89 matches no branch and leaves
     * the icon as it was.
     */
    private void handleWifiStrength(int i) {
        if (i >= -40) {
            changeWifiStatus(4);
        } else if (i >= -60) {
            changeWifiStatus(3);
        } else if (i >= -80) {
            changeWifiStatus(2);
        } else if (i > -89) {
            changeWifiStatus(1);
        } else if (i < -89) {
            changeWifiStatus(0);
        }
    }

    /**
     * Levels 1 to 4 pick the matching drawable; any other value, including 0, shows range 0.
     */
    private void changeWifiStatus(int level) {
        switch (level) {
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
     * Needs subscriberResponse and its VG029 to be set, and in Wi-Fi mode VG011 must parse as an
     * int. Wi-Fi redraws only newer data, while Bluetooth redraws every time and hides the
     * progress.
     */
    private void handleSubscriberResponse() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            handleWifiStrength(Integer.parseInt(BaseFragment.subscriberResponse.getVG029().getVG011()));
            if (BaseFragment.subscriberResponse != null) {
                if (currentTime != null) {
                    // For example, if the last redraw was at 10:00:05, a message whose VG008
                    // converts to 10:00:02 is ignored, and one at 10:00:09 is drawn.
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
     * Broadcasts DELETE_SCHEDULE with the command and hides the progress 500 ms later. REFRESH_UI
     * ends true through delayStatus.
     */
    public void deleteSchedule(String command) {
        REFRESH_UI = false;
        Intent in = new Intent("DELETE_SCHEDULE");
        in.putExtra("command", command);
        sendBroadcast(in);
        isAdd = false;
        new Handler().postDelayed(() -> {
            hideLoadingProgress();
        }, 500);
        delayStatus();
    }

    /**
     * Relaunches with the same intent, so onCreate rebuilds all views and starts a fresh read.
     */
    private void refreshActivity() {
        isAdd = false;
        finish();
        startActivity(getIntent());
    }

    private void delayStatus() {
        REFRESH_UI = true;
    }

    /**
     * Stores the command in PumpHomeFragment.statusInput and sets WRITE_FLAG before broadcasting
     * SCHEDULE_STATUS. It hides the progress 900 ms later.
     */
    public void changeStatus(String command) {
        Log.d("COMMAND_1", command);
        PumpHomeFragment.statusInput = command;
        PumpHomeFragment.WRITE_FLAG = true;
        Intent in = new Intent("SCHEDULE_STATUS");
        in.putExtra("command", command);
        sendBroadcast(in);
        isAdd = false;
        new Handler().postDelayed(() -> {
            hideLoadingProgress();
        }, 900);
        delayStatus();
    }

    /**
     * An empty VG004 or VG030 shows the empty-list text instead. Otherwise each field is split on
     * commas, so "a,b" gives two entries.
     */
    private void getSchedules(VG029 vg029) {
        if (vg029.getVG004().equals("") || vg029.getVG030().equals("")) {
            hideLoadingProgress();
            REFRESH_UI = false;
            mRecyclerScheduler.setVisibility(View.GONE);
            tvNoSchedules.setVisibility(View.VISIBLE);
        } else {
            schedules = vg029.getVG004().split(",");
            repeats = vg029.getVG030().split(",");
            // Needed because split drops trailing empty strings: "," splits to a zero-length
            // array, and then nothing is shown or changed.
            if (schedules.length > 0 && repeats.length > 0) {
                mRecyclerScheduler.setVisibility(View.VISIBLE);
                tvNoSchedules.setVisibility(View.GONE);
                initData();
            }
        }
    }

    /**
     * Binds only when both arrays are non-empty and the same length; with a mismatch the previous
     * adapter stays. It always records currentTime. In Bluetooth mode it then requests the list
     * again unless an add is in progress, which keeps polling going.
     */
    private void initData() {
        if (schedules.length > 0 && repeats.length > 0 && schedules.length == repeats.length) {
            if (tempSchedules == null && tempRepeats == null) {
                mRecyclerScheduler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                scheduleListAdapter = new ScheduleListAdapter(schedules, repeats, this);
                mRecyclerScheduler.setAdapter(scheduleListAdapter);
                tempSchedules = schedules;
                tempRepeats = repeats;
            } else {
                // Arrays.equals compares element by element, so a new but identical response does
                // not rebuild the adapter.
                if (!Arrays.equals(tempSchedules, schedules) || !Arrays.equals(tempRepeats, repeats)) {
                    scheduleListAdapter = new ScheduleListAdapter(schedules, repeats, this);
                    mRecyclerScheduler.setAdapter(scheduleListAdapter);
                    tempSchedules = null;
                    tempRepeats = null;
                }
            }
        }
        currentTime = Calendar.getInstance().getTime();
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            if (!isAdd) {
                reload();
            }
        }
    }

    /**
     * Counts the comma-separated entries in VG004, giving 0 when the response, VG029 or VG004 is
     * missing or empty.
     */
    private int getScheduleList() {

        if (BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null && !Objects.equals(BaseFragment.subscriberResponse.getVG029().getVG004(), "")) {
            String schedule = BaseFragment.subscriberResponse.getVG029().getVG004();
            if (!Objects.equals(schedule, "") && schedule != null) {
                return schedule.split(",").length;
            }
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_schedule) {
            // In Bluetooth mode the count stays 0 unless VG030 is also present and non-empty.
            int count = 0;

            if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
                count = getScheduleList();
            } else if (BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null && BaseFragment.subscriberResponse.getVG029().getVG030() != null && !BaseFragment.subscriberResponse.getVG029().getVG030().equals("")) {
                count = getScheduleList();
            }

            if (count == 0) {
                isAdd = true;
                AddScheduleDialog addSchedule = new AddScheduleDialog();
                addSchedule.show(getSupportFragmentManager(), "AddSchedule");
            } else if (count == 8) {
                mAlertHelper.showAlert(getString(R.string.warning), getString(R.string.cannot_add_more), getString(R.string.ok), false);
            } else {
                isAdd = true;
                AddScheduleDialog addSchedule = new AddScheduleDialog();
                addSchedule.show(getSupportFragmentManager(), "AddSchedule");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // mNotificationReceiver may already be null after handleBack; the other two receivers are
        // registered only in onCreate and unregistered once here.
        if (mNotificationReceiver != null) {
            unregisterReceiver(mNotificationReceiver);
        }
        mNotificationReceiver = null;
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }

        if (mConnectionReceiver != null) {
            unregisterReceiver(mConnectionReceiver);
        }

        if (mPumpReciever != null) {
            unregisterReceiver(mPumpReciever);
        }
        // Cancels any watchdog still pending so it cannot fire after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        PumpHomeFragment.TO_SCHEDULE = false;
        REFRESH_UI = false;
        super.onDestroy();
    }

    /**
     * Runs on every return to the foreground, re-registering as the MQTT listener or scheduling
     * another Bluetooth read.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PumpHomeFragment.TO_SCHEDULE = true;
        handleResumeStatus();
    }

    /**
     * Shows progress and arms the watchdog before requesting the list; a reply through
     * handleSubscriberResponse hides the progress.
     */
    private void readSchedules() {
        showLoadingProgress(getString(R.string.info_wait), false);
        checkPbPresence();
        sendBroadcast(new Intent("SCHEDULE_LIST"));
    }

    public void reload() {
        sendBroadcast(new Intent("SCHEDULE_LIST"));
    }

    @Override
    public void onBackPressed() {
        handleBack();
        super.onBackPressed();
    }

    /**
     * Clears the bound-array record and BLOCK_UI so the restarted activity binds from scratch.
     */
    @Override
    public void callback() {
        BLOCK_UI = false;
        tempSchedules = null;
        tempRepeats = null;
        refreshActivity();
    }

    /**
     * Sets WRITE_FLAG and broadcasts ADD_SCHEDULE carrying the command, then sets BLOCK_UI until
     * callback clears it.
     */
    @Override
    public void addScheduleCallback(int commandId, String command) {
        Intent intent = new Intent("ADD_SCHEDULE");
        PumpHomeFragment.WRITE_FLAG = true;
        intent.putExtra("commandId", 1631);
        intent.putExtra("command", command);
        sendBroadcast(intent);
        BLOCK_UI = true;
    }

    private void handleResumeStatus() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            PumpHomeFragment.mqttHelper.setMQTTCallback(this);
        } else {
            showLoadingProgress(getString(R.string.info_wait), false);
            if (!isFinishing()) {
                readSchedulesInBackground();
            }
        }
    }

    /**
     * Each call creates a new Handler and overwrites mHandler, so only the latest one is cancelled
     * in handleBack and onDestroy. The read runs after one second.
     */
    private void readSchedulesInBackground() {
        mHandler = new Handler();
        mHandler.postDelayed(() -> {
            PumpHomeFragment.TO_SCHEDULE = true;
            readSchedules();
        }, 1000);
    }

    // Shows the shutdown alert if the progress is still showing after 15 seconds in Wi-Fi mode
    private void checkPbPresence() {
        Runnable mRunnable;
        long millis = 15000;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // If the progress is still showing, no reply has hidden it within the 15 seconds.
                if (progressHUD.isShowing()) {
                    if (PumpPref.getInstance(ScheduleListActivity.this).isPumpInWiFiMode()) {
                        shutDownAlert();
                    }
                }
            }
        };
        handler.postAtTime(mRunnable, System.currentTimeMillis() + millis);
        handler.postDelayed(mRunnable, millis);
    }

    private final int interval = 15000;
    /**
     * Created with the activity on the main thread, so its Runnables run on the main looper.
     * onDestroy clears it.
     */
    private Handler handler = new Handler();

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        // Any message hides the progress, so the watchdog will not raise the alert once one
        // arrives.
        hideLoadingProgress();
        if (message.toString().equals("shutdown")) {
            shutDownAlert();
        } else {
            // The payload is Base64 text that is decoded, decrypted, and accepted only if it looks
            // like a JSON object.
            byte[] value = Base64.decodeBase64(message.toString().getBytes());
            String decryptedData = Crypto.decrypt(PumpConstants.KEY1, PumpConstants.KEY2, value);
            if (decryptedData != null && decryptedData.startsWith("{")) {
                gson = new Gson();
                BaseFragment.subscriberResponse = gson.fromJson(decryptedData, SubscriberResponse.class);
                // Re-serializes the parsed object and saves it under subscriber_data with commit,
                // which writes synchronously before the redraw.
                BaseFragment.subscriberData = gson.toJson(BaseFragment.subscriberResponse);
                getSharedPreferencesEditor().putString("subscriber_data", BaseFragment.subscriberData).commit();
                handleSubscriberResponse();
            }
        }
    }

    @Override
    public void onMQTTFailure(Throwable throwable, int i) {
        hideLoadingProgress();
        shutDownAlert();
    }

    @Override
    public void onMQTTReconnecting() {

    }

    /**
     * Encrypts the command and Base64-encodes it with DEFAULT, which inserts line breaks, then
     * publishes it on "PMP". Does nothing while mqttHelper is null. Synchronized on the activity,
     * so concurrent sends publish one at a time.
     */
    public synchronized void sendCommandThroughMQTT(String command) {
        if (PumpHomeFragment.mqttHelper != null) {
            byte[] value = Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, command.getBytes());
            String commandStr = android.util.Base64.encodeToString(value, android.util.Base64.DEFAULT);

            PumpHomeFragment.mqttHelper.publish(commandStr, "PMP");
        }

    }

}
