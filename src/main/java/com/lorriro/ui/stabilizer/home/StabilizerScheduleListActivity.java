/*
 * Activity that shows, adds, deletes and toggles device schedules, reaching the device over BLE
 * or, in Wi-Fi mode, over MQTT. It sends intents such as "SCHEDULE_LIST" inside its own package
 * and waits for a reply. The reply comes back as a "SCHEDULE_LIST_TRUE" broadcast or as an MQTT
 * message, and both paths end in handleSubscriberResponse, which reads the shared static
 * BaseFragment.subscriberResponse. From there getSchedules splits the comma-separated VG004 and
 * VG030 strings into arrays, and initData binds them to the adapter. Progress is tracked through
 * static flags here and in StabilizerHomeFragment (TO_SCHEDULE, WRITE_FLAG), so their values
 * outlive any one instance.
 */
package com.lorriro.ui.stabilizer.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.adapter.StabilizerScheduleListAdapter;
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

/**
 * Implements four listener roles: clicks on the add button, the AlertCallback and
 * AddScheduleCallback hooks used by the add dialog, and MQTTListener, which receives device
 * messages in Wi-Fi mode.
 */
public class StabilizerScheduleListActivity extends BaseActivity implements View.OnClickListener, AlertCallback, AddScheduleCallback, MQTTHelper.MQTTListener {
    /**
     * Static, so it survives restarts. delayStatus sets it true after a delete or status change;
     * it is cleared when the empty state is shown and in onDestroy.
     */
    public static boolean REFRESH_UI = false;
    public static boolean IS_DELETE = false;
    /**
     * True while an add dialog has been opened. While it is set, initData skips its BLE reload so
     * the list is not re-polled. deleteSchedule, changeStatus and refreshActivity clear it.
     */
    public static boolean isAdd = false;
    /**
     * Set true once a new schedule is broadcast, and set false again by callback() before the
     * screen restarts.
     */
    public static boolean BLOCK_UI = false;
    /**
     * Time of the last initData run. In Wi-Fi mode a later response is drawn only if its converted
     * VG008 date is after this value.
     */
    public Date currentTime = null;
    private final String oldTimestamp = "";
    private RecyclerView mRecyclerScheduler;
    private TextView tvNoSchedules;
    private StabilizerScheduleListAdapter scheduleListAdapter;
    private ImageView connectionMode;
    private final List<String> tsList = new ArrayList<>();
    /**
     * tempSchedules and tempRepeats hold the arrays last bound to the adapter. When both are null,
     * the next initData creates a fresh layout manager and adapter.
     */
    private String[] schedules, repeats, tempSchedules = null, tempRepeats = null;
    /**
     * 0, 1 or 2, derived from vG991 in handleSubscriberResponse and passed to the adapter.
     */
    private int type;
    /**
     * Delay in milliseconds before checkPbPresence decides that no reply came.
     */
    private final int interval = 15000;
    private BroadcastReceiver mNotificationReceiver, mConnectionReceiver, mPumpReceiver;
    private final Handler handler = new Handler();
    /**
     * Replaced on each readSchedulesInBackground call. In BLE mode, handleBack and onDestroy drop
     * its pending reads.
     */
    private Handler mHandler;
    private Gson gson;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_schedule) {

            // In Wi-Fi mode the count comes straight from VG004. Otherwise it is counted only when
            // VG030 is non-empty, so BaseFragment.subscriberResponse and its VG029 must be
            // non-null here.
            int scheduleSize = 0;
            if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
                scheduleSize = getScheduleList();
            } else {
                if (BaseFragment.subscriberResponse.getVG029().getVG030() != null && !BaseFragment.subscriberResponse.getVG029().getVG030().equals("")) {
                    scheduleSize = getScheduleList();
                } else {
                    scheduleSize = 0;
                }
            }
            if (scheduleSize != 0) {
                // A count of exactly 8 blocks adding. Any other count opens the dialog; for
                // example, VG004 "a,b,c" gives 3 and the dialog opens.
                if (scheduleSize == 8) {
                    mAlertHelper.showAlert(getString(R.string.warning), getString(R.string.cannot_add_more), getString(R.string.ok), false);
                } else {
                    isAdd = true;
                    showAddSchedulePopUp();
                }
            } else {
                if (scheduleSize == 0) {
                    isAdd = true;
                    showAddSchedulePopUp();
                }
            }
        }
    }

    /**
     * Show AddScheduleDialog PopUp
     */
    private void showAddSchedulePopUp() {
        // Picks the dialog mode from vG991. A value containing "cust:" gives mode 2, and
        // substring(5) drops its first five characters, which is the "cust:" prefix when the value
        // starts with it, so "cust:ABC" yields "ABC". "cust" without a colon gives mode 1, and
        // anything else gives mode 0.
        if (BaseFragment.subscriberResponse.getVG029().getvG991().contains("cust")) {
            if (BaseFragment.subscriberResponse.getVG029().getvG991().contains("cust:")) {
                String apiCode = BaseFragment.subscriberResponse.getVG029().getvG991().substring(5);
                StabilizerAddScheduleDialog.newInstance(apiCode, 2, PumpConstants.KEY1, PumpConstants.KEY2).show(getSupportFragmentManager(), "AddSchedule");
            } else {
                StabilizerAddScheduleDialog.newInstance(null, 1, PumpConstants.KEY1, PumpConstants.KEY2).show(getSupportFragmentManager(), "AddSchedule");
            }
        } else {
            if (!BaseFragment.subscriberResponse.getVG029().getvG991().equals("") && !BaseFragment.subscriberResponse.getVG029().getvG991().isEmpty()) {
                StabilizerAddScheduleDialog.newInstance(null, 0, PumpConstants.KEY1, PumpConstants.KEY2).show(getSupportFragmentManager(), "AddSchedule");
            } else {
                StabilizerAddScheduleDialog.newInstance(null, 0, PumpConstants.KEY1, PumpConstants.KEY2).show(getSupportFragmentManager(), "AddSchedule");
            }
        }

    }

    /**
     * @param commandId - ignored; the broadcast always carries command id 1631
     * @param command   - schedule command to send
     */
    @Override
    public void addScheduleCallback(int commandId, String command) {
        Intent addSchedule = new Intent("ADD_SCHEDULE");
        // WRITE_FLAG is raised before the broadcast leaves. BLOCK_UI then stays true until
        // callback() runs.
        StabilizerHomeFragment.WRITE_FLAG = true;
        addSchedule.putExtra("commandId", 1631);
        addSchedule.putExtra("command", command);
        // setPackage limits delivery to receivers in this app, which matches the not-exported
        // registrations in onCreate.
        addSchedule.setPackage(getPackageName());
        sendBroadcast(addSchedule);
        BLOCK_UI = true;
    }

    /**
     * Clears the cached schedules and restarts the activity.
     */
    @Override
    public void callback() {
        BLOCK_UI = false;
        tempRepeats = null;
        tempSchedules = null;
        // refreshActivity finishes this instance and relaunches it with the same intent, so every
        // field starts again from scratch.
        refreshActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);
        // Must come before setUpFooter, because it looks up connectionMode, the list and the
        // empty-state view that later steps use.
        setUpToolbar();
        initSharedPreference();
        initHelpers();
        initActions();
        setUpFooter();
        // Handles the reply to a "SCHEDULE_LIST" request. It hides progress and re-reads the
        // shared subscriberResponse.
        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideLoadingProgress();
                handleSubscriberResponse();
            }
        };
        ContextCompat.registerReceiver(this, mNotificationReceiver, new IntentFilter("SCHEDULE_LIST_TRUE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // On "SCHEDULE_DISCONNECTED" the user can retry or exit. Retry sets TO_SCHEDULE, asks for
        // a reconnect with "SCHEDULE_CONNECT" and shows progress again; exit runs the normal back
        // path.
        mConnectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideLoadingProgress();
                mAlertHelper.showAlert(null, getString(R.string.error_ble_connection),
                        getString(R.string.retry), getString(R.string.exit), (dialog, which) -> {
                            dialog.dismiss();
                            StabilizerHomeFragment.TO_SCHEDULE = true;
                            Intent schedule = new Intent("SCHEDULE_CONNECT");
                            schedule.setPackage(getPackageName());
                            sendBroadcast(schedule);
                            showLoadingProgress(getString(R.string.info_wait), false);
                        }, (dialog, which) -> {
                            dialog.dismiss();
                            onBackPressed();
                        }, false);
            }
        };
        ContextCompat.registerReceiver(this, mConnectionReceiver, new IntentFilter("SCHEDULE_DISCONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Same retry and exit alert for "PUMP_DISCONNECTED", except that retry leaves TO_SCHEDULE
        // untouched.
        mPumpReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideLoadingProgress();
                mAlertHelper.showAlert(null, getString(R.string.error_ups_not_found),
                        getString(R.string.retry), getString(R.string.exit), (dialog, which) -> {
                            dialog.dismiss();
                            Intent schedule = new Intent("SCHEDULE_CONNECT");
                            schedule.setPackage(getPackageName());
                            sendBroadcast(schedule);
                            showLoadingProgress(getString(R.string.info_wait), false);
                        }, (dialog, which) -> {
                            dialog.dismiss();
                            onBackPressed();
                        }, false);
            }
        };
        ContextCompat.registerReceiver(this, mPumpReceiver, new IntentFilter("PUMP_DISCONNECTED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // onResume also calls handleResumeStatus, so this logic runs again right after onCreate.
        // Outside BLE mode the 15 s timeout is armed first.
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            StabilizerHomeFragment.TO_SCHEDULE = true;
            handleResumeStatus();
        } else {
            showLoadingProgress(getString(R.string.info_wait), false);
            checkPbPresence();
            handleResumeStatus();
        }
    }

    private void handleResumeStatus() {
        // In Wi-Fi mode data arrives through onMQTTMessageArrived once this activity is set as the
        // MQTT callback. Otherwise a BLE read is queued for one second later, unless the activity
        // is finishing.
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            StabilizerHomeFragment.mqttHelper.setMQTTCallback(this);
        } else {
            showLoadingProgress(getString(R.string.info_wait), false);
            if (!isFinishing()) {
                readSchedulesInBackground();
            }
        }
    }

    /**
     * Drops the Wi-Fi icon to zero bars. The dialog is posted with runOnUiThread because the MQTT
     * listener and the delayed timeout can both call this method. Pressing OK clears TO_SCHEDULE
     * and closes the screen.
     */
    private void shutDownAlert() {
        changeWifiStatus(0);
        runOnUiThread(() -> {
            if (!isFinishing()) {
                mAlertHelper.showAlert(getString(R.string.shutdown_stabilizer), getString(R.string.ok), (dialog, which) -> {
                    try {
                        StabilizerHomeFragment.TO_SCHEDULE = false;
                        supportFinishAfterTransition();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, false);

            }
        });
    }

    private void checkPbPresence() {
        // After the interval, progress that is still showing means no reply came. This counts as a
        // shutdown only in Wi-Fi mode; in BLE mode the check does nothing.
        Runnable r = () -> {
            if (progressHUD.isShowing()) {
                if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
                    shutDownAlert();
                }
            }
        };
        handler.postDelayed(r, interval);
    }

    //Read Schedules
    private void readSchedules() {
        // Shows progress and arms the timeout, then requests the list. The answer arrives through
        // the "SCHEDULE_LIST_TRUE" receiver.
        showLoadingProgress(getString(R.string.info_wait), false);
        checkPbPresence();
        sendBroadcast(new Intent("SCHEDULE_LIST").setPackage(getPackageName()));

    }

    private void readSchedulesInBackground() {
        mHandler = new Handler();
        mHandler.postDelayed(() -> {
            // TO_SCHEDULE is set inside the delayed task, just before the request goes out.
            StabilizerHomeFragment.TO_SCHEDULE = true;
            if (!isFinishing()) {
                readSchedules();
            }
        }, 1000);
    }


    /**
     * Initialize toolbar
     */
    private void setUpToolbar() {
        TextView title = findViewById(R.id.toolbarTitle);
        FrameLayout back = findViewById(R.id.ivBack);
        mRecyclerScheduler = findViewById(R.id.rvListScheduler);
        tvNoSchedules = findViewById(R.id.tvNoSchedules);
        Button add = findViewById(R.id.btn_add_schedule);
        connectionMode = findViewById(R.id.connectionMode);
        add.setOnClickListener(this);
        title.setText(getString(R.string.scheduler));
        back.setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            // Detaches the MQTT listener so messages stop reaching this activity once it leaves.
            StabilizerHomeFragment.mqttHelper.setMQTTCallback(null);
        }
        handleBack();
        super.onBackPressed();
    }

    private void setUpFooter() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            // Wi-Fi mode starts at zero bars until the first response supplies VG011.
            connectionMode.setImageResource(R.drawable.ic_wifi_range_0);
        } else {
            connectionMode.setImageResource(R.drawable.ic_bluetooth_glow);
        }
    }

    /**
     * Back button click event.
     */
    private void handleBack() {
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            // Nulling the receiver after unregistering makes the null check in onDestroy skip a
            // second unregister, which would throw IllegalArgumentException.
            if (mNotificationReceiver != null) {
                unregisterReceiver(mNotificationReceiver);
            }
            mNotificationReceiver = null;
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
        StabilizerHomeFragment.TO_SCHEDULE = false;
        // Tells other components that the schedule screen is closing, then opens MainActivity.
        Intent back = new Intent("BACK");
        back.setPackage(getPackageName());
        sendBroadcast(back);
        startActivity(new Intent(this, MainActivity.class));
    }

    private void handleSubscriberResponse() {
        // A non-empty vG991 without "/all.ts" gives type 2 if it contains "cust:" and type 0
        // otherwise; an empty value or one with "/all.ts" gives type 1. For example, "cust:X"
        // gives 2 and "a/all.ts" gives 1.
        if (!BaseFragment.subscriberResponse.getVG029().getvG991().equals("") && !BaseFragment.subscriberResponse.getVG029().getvG991().contains("/all.ts") && !BaseFragment.subscriberResponse.getVG029().getvG991().isEmpty()) {
            if (BaseFragment.subscriberResponse.getVG029().getvG991().contains("cust:")) {
                type = 2;
            } else {
                type = 0;
            }
        } else {
            type = 1;
        }
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            // VG011 must be a decimal integer, or parseInt throws NumberFormatException.
            handleWifiStrength(Integer.parseInt(BaseFragment.subscriberResponse.getVG029().getVG011()));
            if (BaseFragment.subscriberResponse != null) {
                // The first response, when currentTime is still null, is always drawn. After that
                // only responses whose VG008 date is newer than the last draw get through.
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
            // BLE replies are always drawn and also hide the progress indicator.
            getSchedules(BaseFragment.subscriberResponse.getVG029());
        }
    }

    /**
     * Re-requests the list without progress or a timeout. Because BLE-mode initData calls this
     * after every draw, the list keeps polling while schedules exist and isAdd is false.
     */
    public void reload() {
        sendBroadcast(new Intent("SCHEDULE_LIST").setPackage(getPackageName()));
    }

    private void initData() {
        // Nothing is rebound unless both arrays are non-empty and have equal length.
        if (schedules.length > 0 && repeats.length > 0) {
            if ((schedules.length == repeats.length)) {
                if (tempSchedules == null && tempRepeats == null) {
                    mRecyclerScheduler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                    scheduleListAdapter = new StabilizerScheduleListAdapter(schedules, repeats, this, type);
                    mRecyclerScheduler.setAdapter(scheduleListAdapter);
                    tempSchedules = schedules;
                    tempRepeats = repeats;
                } else if (!Arrays.equals(tempSchedules, schedules) || !Arrays.equals(tempRepeats, repeats)) {
                    scheduleListAdapter = new StabilizerScheduleListAdapter(schedules, repeats, this, type);
                    mRecyclerScheduler.setAdapter(scheduleListAdapter);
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
     * Returns the number of comma-separated entries in VG004, for example "08:00,09:00" gives 2.
     * It returns 0 when the response, VG029 or VG004 is null or when VG004 is empty.
     */
    private int getScheduleList() {
        String scheduleData;
        if (BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null) {
            if (!Objects.equals(BaseFragment.subscriberResponse.getVG029().getVG004(), "")) {
                scheduleData = BaseFragment.subscriberResponse.getVG029().getVG004();
                if (!Objects.equals(scheduleData, "") && scheduleData != null) {
                    return scheduleData.split(",").length;
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }

    private void getSchedules(VG029 pumpRecord) {
        // Both VG004 and VG030 must be non-empty to show the list. Otherwise progress is hidden,
        // REFRESH_UI is cleared and the empty-state text is shown.
        if (!(pumpRecord.getVG004().equals(""))) {
            if (!(pumpRecord.getVG030().equals(""))) {
                schedules = pumpRecord.getVG004().split(",");
                repeats = pumpRecord.getVG030().split(",");
                if (schedules.length > 0 && repeats.length > 0) {
                    mRecyclerScheduler.setVisibility(View.VISIBLE);
                    tvNoSchedules.setVisibility(View.GONE);
                    initData();
                }
            } else {
                hideLoadingProgress();
                REFRESH_UI = false;
                mRecyclerScheduler.setVisibility(View.GONE);
                tvNoSchedules.setVisibility(View.VISIBLE);
            }
        } else {
            hideLoadingProgress();
            REFRESH_UI = false;
            mRecyclerScheduler.setVisibility(View.GONE);
            tvNoSchedules.setVisibility(View.VISIBLE);
        }

    }

    private void changeWifiStatus(int strengthFlag) {
        // Values 1 to 4 select a bar icon; any other value, including 0, shows the zero-bar icon.
        switch (strengthFlag) {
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
     * -40 or above gives 4 bars, -60 or above 3, -80 or above 2, above -89 1, and -89 or below 0.
     * For example, -65 gives 2 bars.
     */
    private void handleWifiStrength(int strength) {
        if (strength >= -40) {
            changeWifiStatus(4);
        } else if (strength >= -60) {
            changeWifiStatus(3);
        } else if (strength >= -80) {
            changeWifiStatus(2);
        } else if (strength > -89) {
            changeWifiStatus(1);
        } else if (strength <= -89) {
            changeWifiStatus(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen re-registers the MQTT listener or queues a fresh BLE read.
        StabilizerHomeFragment.TO_SCHEDULE = true;
        handleResumeStatus();
    }

    public void deleteSchedule(String input) {
        REFRESH_UI = false;
        // The command string is forwarded unchanged in the "command" extra.
        Intent delete = new Intent("DELETE_SCHEDULE");
        delete.putExtra("command", input);
        delete.setPackage(getPackageName());
        sendBroadcast(delete);
        isAdd = false;
        // new Handler() binds to the calling thread's Looper, so this method must run on a Looper
        // thread such as the main thread.
        new Handler().postDelayed(this::hideLoadingProgress, 500);
        delayStatus();
    }

    private void delayStatus() {
        REFRESH_UI = true;
    }

    public void changeStatus(String input) {
        // The input is kept in statusInput and WRITE_FLAG is raised before the broadcast is sent.
        StabilizerHomeFragment.statusInput = input;
        StabilizerHomeFragment.WRITE_FLAG = true;
        Intent statusIntent = new Intent("SCHEDULE_STATUS");
        statusIntent.putExtra("command", input);
        statusIntent.setPackage(getPackageName());
        sendBroadcast(statusIntent);
        isAdd = false;
        new Handler().postDelayed(this::hideLoadingProgress, 900);
        delayStatus();
    }

    private void refreshActivity() {
        isAdd = false;
        // finish() comes first, so the relaunch with the same intent replaces this instance
        // instead of stacking on top of it.
        finish();
        startActivity(getIntent());
    }

    @Override
    protected void onDestroy() {
        // mNotificationReceiver may already have been unregistered and nulled by handleBack in BLE
        // mode.
        if (mNotificationReceiver != null) {
            unregisterReceiver(mNotificationReceiver);
        }
        if (PumpPref.getInstance(this).isPumpInBleMode()) {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
        if (mConnectionReceiver != null) {
            unregisterReceiver(mConnectionReceiver);
        }
        if (mPumpReceiver != null) {
            unregisterReceiver(mPumpReceiver);
        }
        // These flags are static, so they are reset here to stop them carrying over into the next
        // instance.
        StabilizerHomeFragment.TO_SCHEDULE = false;
        REFRESH_UI = false;
        super.onDestroy();
    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        hideLoadingProgress();
        // A plain "shutdown" text takes the shutdown path. Any other message is Base64-decoded and
        // decrypted, and only text starting with "{" is parsed.
        if (message.toString().equals("shutdown")) {
            shutDownAlert();
        } else {

            String str = Crypto.decrypt(PumpConstants.KEY1, PumpConstants.KEY2, Base64.decodeBase64(message.toString().getBytes()));
            if (str != null && str.startsWith("{")) {
                gson = new Gson();
                // The parsed response replaces the shared static and is re-serialized into
                // "subscriber_data"; commit() writes it synchronously before the list is redrawn.
                BaseFragment.subscriberResponse = gson.fromJson(str, SubscriberResponse.class);
                BaseFragment.subscriberData = gson.toJson(BaseFragment.subscriberResponse);
                getSharedPreferencesEditor().putString("subscriber_data", BaseFragment.subscriberData).commit();
                handleSubscriberResponse();
            }

        }
    }

    @Override
    public void onMQTTFailure(Throwable e, int errorCode) {
        hideLoadingProgress();
        shutDownAlert();
    }

    @Override
    public void onMQTTReconnecting() {
    }

    /**
     * synchronized serialises callers on this instance. The command is encrypted, encoded with
     * android Base64.DEFAULT and published with the "STBR" argument; nothing is sent while
     * mqttHelper is null.
     */
    public synchronized void sendCommandThroughMQTT(String command) {
        if (StabilizerHomeFragment.mqttHelper != null) {
            StabilizerHomeFragment.mqttHelper.publish(android.util.Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, command.getBytes()), android.util.Base64.DEFAULT), "STBR");
        }
    }
}
