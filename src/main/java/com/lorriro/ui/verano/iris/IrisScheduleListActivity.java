/*
 * Lists the schedules stored on an Iris device and lets the user add more. Device state arrives
 * either by polling over the direct TransferData link, or, when the pump is in Wi-Fi mode, by
 * listening on the MQTT helper held in IrisHomeFragment. Either path decrypts a JSON
 * SubscriberResponse, stores it in BaseFragment's static fields and shared preferences, then fills
 * the list from the comma-separated VG004 and VG030 strings. The static WRITE_STATUS flag pauses
 * direct polling while the add dialog is open. After an add or an alert callback the activity
 * restarts itself to reload; the MQTT listener is attached in onResume and detached in onPause and
 * on back.
 */
package com.lorriro.ui.verano.iris;

import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldavik.tookit.VolleyHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Verano;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.product.verano.TransferData;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.ui.pump.helpers.AddIrisScheduleCallback;
import com.lorriro.ui.pump.helpers.AlertCallback;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.ui.stabilizer.home.StabilizerHomeFragment;
import com.lorriro.ui.verano.BaseFragment;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class IrisScheduleListActivity extends BaseActivity implements View.OnClickListener, AlertCallback,
        AddIrisScheduleCallback, MQTTHelper.MQTTListener {

    public static boolean REFRESH_UI;
    /**
     * Set while the add-schedule dialog is open; it stops initSecond from re-reading after an
     * empty reply and stops handleResumeStatus from starting a read. onResume and
     * addScheduleCallback clear it.
     */
    public static boolean WRITE_STATUS;

    private final List<String> tsList = new ArrayList<>();
    private final String oldTimestamp = "";
    public Date currentTime = null;
    public static boolean IS_DELETE;
    private Gson gson;
    private RecyclerView mRecyclerScheduler;
    private TextView tvNoSchedules;
    private IrisScheduleListAdapter scheduleListAdapter;
    /**
     * Parallel arrays split from VG004 and VG030, paired by index; initData uses them only when
     * their lengths match.
     */
    private String[] schedules;
    private String[] repeats;
    /**
     * Snapshot of the arrays last given to the adapter, or null when nothing is remembered;
     * initData compares against it to decide whether to rebuild.
     */
    private String[] tempSchedules = null;
    private String[] tempRepeats = null;
    private String snNo = "";
    private Verano verano;
    /**
     * Counts consecutive failed direct reads; it is reset by a parsed success or when the error
     * dialog is confirmed.
     */
    private int errorCount = 0;
    private int type;
    private ImageView connectionMode;
    /**
     * Nothing is posted to it in this class; its queue is only cleared, in showAddSchedulePopUp
     * and onDestroy.
     */
    private final Handler wifiHandler = new Handler();

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.btn_add_schedule) {
            WRITE_STATUS = true;
            int countSchedule;
            if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
                countSchedule = getScheduleList();
            } else {
                countSchedule = getScheduleList();
            }

            // A count of exactly 8 shows the cannot-add warning; any other count opens the add
            // dialog.
            if (countSchedule == 0) {
                showAddSchedulePopUp();
            } else {
                if (countSchedule == 8)
                    mAlertHelper.showAlert(getString(R.string.warning), getString(R.string.cannot_add_more), getString(R.string.ok), false);
                else
                    showAddSchedulePopUp();
            }


        }
    }

    /**
     * Cancels pending Volley requests and queued handler work before the dialog opens. It then
     * hands the dialog the device keys, the device code and the current schedule and repeat
     * arrays.
     */
    private void showAddSchedulePopUp() {
        WRITE_STATUS = true;
        cancelRequests();
        wifiHandler.removeCallbacksAndMessages(null);
        DialogFragment addSchedule = new IrisAddScheduleDialog();
        FragmentManager fm = getSupportFragmentManager();
        addSchedule = IrisAddScheduleDialog.newInstance(1, verano.getKey1(), verano.getKey2(), verano.getDeviceCode(), schedules, repeats);
        addSchedule.show(fm, "AddSchedule");
    }

    @Override
    public void addScheduleCallback() {
        // The screen is rebuilt by relaunching its own intent rather than updated in place;
        // WRITE_STATUS is cleared first so reading can resume.
        WRITE_STATUS = false;
        showLoadingProgress(getString(R.string.info_wait), false);
        refreshActivity();

    }


    @Override
    public void callback() {
        // Forgets the adapter snapshot and restarts the activity so the list is reloaded from the
        // device.
        tempSchedules = null;
        tempRepeats = null;
        refreshActivity();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);
        setUpToolbar();
        initSharedPreference();
        initHelpers();
        initActions();
        setUpFooter();
        cancelRequests();
        // The selected product's serial number picks the Verano record, and so the key pair used
        // by every encrypt and decrypt call here. Loading itself starts in onResume.
        snNo = getSharedPreferences().getString("selectedProductSN", "");
        verano = mVeranoActions.getVerano(snNo);


    }

    /**
     * Direct-mode read: sends the fixed request once_read, encrypted with the device key pair and
     * Base64-encoded. An empty reply triggers another read at once unless WRITE_STATUS is set, so
     * this keeps calling itself until data arrives or a write begins.
     */
    private void initSecond() {

        final String decodedMessage = "once_read";
        byte[] encrypt = Crypto.encrypt(verano.getKey1(), verano.getKey2(), decodedMessage.getBytes());
        String cryptedMessage = Base64.encodeToString(encrypt, Base64.DEFAULT);

        TransferData data = new TransferData();
        data.sendStart(cryptedMessage, this, new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                if (!response.equals("") && !response.isEmpty()) {
                    // The reply is Base64 text of an encrypted payload. Only a decrypted string
                    // that begins with '{' is parsed as JSON; anything else ends in the connection
                    // error dialog.
                    String data = Crypto.decrypt(verano.getKey1(), verano.getKey2(), org.apache.commons.codec.binary.Base64.decodeBase64(response.getBytes()));
                    if (data != null && !data.isEmpty() && !data.equals("") && data.startsWith("{")) {
                        gson = new Gson();
                        BaseFragment.subscriberResponse = gson.fromJson(data, SubscriberResponse.class);
                        // The parsed object is serialised again and committed synchronously to
                        // subscriber_data before the list is updated.
                        BaseFragment.subscriberData = gson.toJson(BaseFragment.subscriberResponse);
                        getSharedPreferencesEditor().putString("subscriber_data", BaseFragment.subscriberData).commit();
                        handleSubscriberResponse();
                        errorCount = 0;
                    } else {
                        errorConnectionDialog();

                    }
                } else {
                    // Empty reply: poll again unless a write is in progress
                    if (!WRITE_STATUS)
                        initSecond();
                }
            }

            @Override
            public void onErrorResponse(String error) {
                // Failures are ignored once the activity is finishing. Otherwise reads retry at
                // once: failures one to five each call initSecond again, and the sixth in a row
                // shows the error dialog.
                if (!isFinishing()) {
                    errorCount++;
                    if (errorCount >= 6) {
                        errorConnectionDialog();
                    } else {
                        initSecond();
                    }
                }
            }
        });


    }

    /**
     * Confirming the alert resets the retry counter and closes the screen. Nothing is shown once
     * the activity is finishing.
     */
    private void errorConnectionDialog() {
        if (!isFinishing()) {
            hideLoadingProgress();
            mAlertHelper.showAlert(getString(R.string.error_connection), getString(R.string.ok), (dialog, which) -> {
                try {
                    errorCount = 0;
                    supportFinishAfterTransition();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }, false);
        }
    }

    /**
     * Wi-Fi mode waits for pushed MQTT messages; direct mode shows progress and starts the read
     * loop unless a write is under way.
     */
    private void handleResumeStatus() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            startMqttService();
        } else {
            showLoadingProgress(getString(R.string.info_wait), false);
            if (!WRITE_STATUS)
                initSecond();
        }
    }

    private void startMqttService() {
        showLoadingProgress(getString(R.string.info_wait), false);
        // Only swaps this screen in as the listener on the shared helper, so
        // IrisHomeFragment.mqttHelper must already be non-null here.
        IrisHomeFragment.mqttHelper.setMQTTCallback(this);
    }

    /**
     * Encrypts the command with the device keys and publishes its Base64 form under the Iris type.
     * Nothing is sent when the shared helper is null, and Base64.DEFAULT breaks lines every 76
     * characters.
     */
    public synchronized void sendCommandThroughMQTT(String cmd) {
        if (IrisHomeFragment.mqttHelper != null) {
            byte[] encryptedTransferMessage = Crypto.encrypt(verano.getKey1(), verano.getKey2(), cmd.getBytes());
            String cryptedTransferMessage = Base64.encodeToString(encryptedTransferMessage, Base64.DEFAULT);
            IrisHomeFragment.mqttHelper.publish(cryptedTransferMessage, VeranoConstants.TYPE_IRIS);
        }
    }

    /**
     * Drops the signal icon to its lowest level, then shows the alert on the UI thread, because
     * MQTT callbacks call this method. Confirming clears TO_SCHEDULE and closes the screen.
     */
    private void shutDownAlert() {
        changeWifiStatus(0);
        runOnUiThread(() -> {
            if (!isFinishing()) {
                mAlertHelper.showAlert(getString(R.string.shutdown_iris), getString(R.string.ok), (dialog, which) -> {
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

    /**
     * Despite their names, backButton holds the toolbar title and send is the back control.
     */
    private void setUpToolbar() {
        TextView backButton = findViewById(R.id.toolbarTitle);
        FrameLayout send = findViewById(R.id.ivBack);
        mRecyclerScheduler = findViewById(R.id.rvListScheduler);


        tvNoSchedules = findViewById(R.id.tvNoSchedules);
        Button addSchedules = findViewById(R.id.btn_add_schedule);
        connectionMode = findViewById(R.id.connectionMode);
        addSchedules.setOnClickListener(this);

        backButton.setText(getString(R.string.scheduler));
        send.setOnClickListener(v -> onBackPressed());

    }

    @Override
    public void onBackPressed() {
        // Raises IrisSettingsFragment.BACK_TO_SETTINGS. In Wi-Fi mode it also detaches from the
        // shared MQTT helper so messages stop reaching this finishing screen.
        IrisSettingsFragment.BACK_TO_SETTINGS = true;
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            IrisHomeFragment.mqttHelper.setMQTTCallback(null);
        }
        super.onBackPressed();

    }


    // Initialise the footer
    private void setUpFooter() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            connectionMode.setImageResource(R.drawable.ic_wifi_range_0);
        } else {
            connectionMode.setImageResource(R.drawable.ic_direct);
        }

    }

    private void cancelRequests() {
        VolleyHelper.getInstance(this).cancelAll();
    }

    /**
     * VG011 must be a decimal integer string; Integer.parseInt throws NumberFormatException for
     * anything else. Direct mode hides progress here, while Wi-Fi mode already hid it when the
     * message arrived.
     */
    private void handleSubscriberResponse() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode()) {
            handleWifiStrength(Integer.parseInt(BaseFragment.subscriberResponse.getVG029().getVG011()));
            getSchedules(BaseFragment.subscriberResponse.getVG029());

        } else {
            hideLoadingProgress();
            getSchedules(BaseFragment.subscriberResponse.getVG029());
        }
    }


    private void initData() {
        // Runs only when both arrays are non-empty and of equal length. With no snapshot, it
        // installs the layout manager and adapter and remembers the arrays. If the snapshot's
        // contents differ, it installs a new adapter and clears the snapshot, so the next call
        // takes the first branch again. Equal contents leave the adapter as it is.
        if (schedules.length > 0 && repeats.length > 0 && schedules.length == repeats.length) {
            if (tempSchedules == null && tempRepeats == null) {
                mRecyclerScheduler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                scheduleListAdapter = new IrisScheduleListAdapter(schedules, repeats, this, type,
                        verano.getKey1(),verano.getKey2(),verano.getDeviceCode());
                mRecyclerScheduler.setAdapter(scheduleListAdapter);
                tempSchedules = schedules;
                tempRepeats = repeats;

                //True if something changed or page is refreshed
            } else if (!Arrays.equals(tempSchedules, schedules) || !Arrays.equals(tempRepeats, repeats)) {

                scheduleListAdapter = new IrisScheduleListAdapter(schedules, repeats, this, type,
                        verano.getKey1(),verano.getKey2(),verano.getDeviceCode());
                mRecyclerScheduler.setAdapter(scheduleListAdapter);
                tempSchedules = null;
                tempRepeats = null;
            }
        }

        // Records when the data was last processed, whether or not the adapter changed.
        currentTime = Calendar.getInstance().getTime();


    }


    /**
     * Counts the comma-separated entries of VG004 in the cached response: "a,b,c" gives 3, and an
     * empty or missing value gives 0. String.split drops trailing empty strings, so "a,b," gives
     * 2.
     */
    private int getScheduleList() {

        if (BaseFragment.subscriberResponse != null && BaseFragment.subscriberResponse.getVG029() != null &&
                !Objects.equals(BaseFragment.subscriberResponse.getVG029().getVG004(), "")) {

            String schedules = BaseFragment.subscriberResponse.getVG029().getVG004();
            if (Objects.equals(schedules, "") || schedules == null)
                return 0;
            return schedules.split(",").length;
        }
        return 0;

    }

    private void getSchedules(VG029 vg029) {

        // Both VG004 and VG030 must be non-empty for the list to show; they are split on commas
        // and paired by index. A string of only commas splits to an empty array and falls through
        // to the no-schedules view.
        if (!vg029.getVG004().equals("") && !vg029.getVG030().equals("")) {
            schedules = vg029.getVG004().split(",");
            repeats = vg029.getVG030().split(",");
            if (schedules.length > 0 && repeats.length > 0) {
                mRecyclerScheduler.setVisibility(View.VISIBLE);
                tvNoSchedules.setVisibility(View.GONE);
                initData();
            } else {
                mRecyclerScheduler.setVisibility(View.GONE);
                tvNoSchedules.setVisibility(View.VISIBLE);

            }
        } else {
            // Empty data ends loading here and clears REFRESH_UI.
            hideLoadingProgress();
            REFRESH_UI = false;
            mRecyclerScheduler.setVisibility(View.GONE);
            tvNoSchedules.setVisibility(View.VISIBLE);


        }
    }

    private void changeWifiStatus(int flag) {
        switch (flag) {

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
            case 0:
            default:
                connectionMode.setImageResource(R.drawable.ic_wifi_range_0);
                break;
        }
    }

    /**
     * Maps the signal value to icon levels: -40 or above gives 4, -41 to -60 gives 3, -61 to -80
     * gives 2, -81 to -88 gives 1, and -89 or below gives 0. For example, -72 fails the first two
     * tests and passes value >= -80, giving level 2.
     */
    private void handleWifiStrength(int value) {

        if (value >= -40) {
            changeWifiStatus(4);
        } else if (value >= -60) {
            changeWifiStatus(3);
        } else if (value >= -80) {
            changeWifiStatus(2);
        } else if (value > -89) {
            changeWifiStatus(1);
        } else if (value <= -89) {
            changeWifiStatus(0);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground clears WRITE_STATUS and starts loading again, which also
        // re-attaches the MQTT listener dropped in onPause.
        WRITE_STATUS = false;
        handleResumeStatus();
    }

    /**
     * The new instance started from the same intent loads from scratch in its own onResume.
     */
    private void refreshActivity() {
        finish();
        startActivity(getIntent());
    }

    @Override
    protected void onPause() {
        if (PumpPref.getInstance(this).isPumpInWiFiMode() && IrisHomeFragment.mqttHelper != null) {
            // Detached while not visible; onResume registers this screen again.
            IrisHomeFragment.mqttHelper.setMQTTCallback(null);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels pending Volley work, queued handler messages and any open alert while the
        // activity is being destroyed.
        cancelRequests();
        wifiHandler.removeCallbacksAndMessages(null);
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
        hideLoadingProgress();
        super.onDestroy();
    }

    /**
     * Sends an encrypted command over the direct link. Success starts a fresh read through
     * initSecond, and any failure shows the connection error dialog.
     */
    public void handleDirectMode(String msg) {
        byte[] encryptedTransferMessage = Crypto.encrypt(verano.getKey1(), verano.getKey2(), msg.getBytes());
        String cryptedTransferMessage = Base64.encodeToString(encryptedTransferMessage, Base64.DEFAULT);

        TransferData data = new TransferData();
        data.sendPowerStatus(cryptedTransferMessage, this, new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {

                initSecond();

            }

            @Override
            public void onErrorResponse(String error) {
                errorConnectionDialog();
            }
        });


    }


    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        // Any message ends the loading state. Plain-text shutdown raises the shutdown alert and
        // online is ignored. Anything else is taken as Base64 of an encrypted SubscriberResponse;
        // a failed decrypt or malformed JSON drops the message and leaves the cached state
        // unchanged.
        hideLoadingProgress();
        if (message.toString().equals("shutdown")) {
            shutDownAlert();
        } else if (!message.toString().equals("online")) {
            String msg = Crypto.decrypt(verano.getKey1(), verano.getKey2(), org.apache.commons.codec.binary.Base64.decodeBase64(message.toString().getBytes()));
            gson = new Gson();
            SubscriberResponse parsed;
            try {
                parsed = msg == null ? null : gson.fromJson(msg, SubscriberResponse.class);
            } catch (JsonSyntaxException e) {
                parsed = null;
            }
            if (parsed == null)
                return;
            BaseFragment.subscriberResponse = parsed;
            BaseFragment.subscriberData = gson.toJson(BaseFragment.subscriberResponse);
            getSharedPreferencesEditor().putString("subscriber_data", BaseFragment.subscriberData).commit();
            handleSubscriberResponse();

        }
    }

    @Override
    public void onMQTTFailure(Throwable cause, int error) {
        // Every error code, including 2 and 4, leads to the shutdown alert. Failures are ignored
        // while the activity is finishing or when the pump is not in Wi-Fi mode.
        if (!isFinishing() && PumpPref.getInstance(this).isPumpInWiFiMode()) {
            hideLoadingProgress();

            switch (error) {

                case 2:
                    shutDownAlert();
                    break;
                case 4:
                    shutDownAlert();
                    break;
                default:
                    shutDownAlert();
            }
        }

    }

    @Override
    public void onMQTTReconnecting() {
        if (!isFinishing()) {
            showLoadingProgress(getString(R.string.info_connecting), false);
        }
    }

    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken token) {

    }


}
