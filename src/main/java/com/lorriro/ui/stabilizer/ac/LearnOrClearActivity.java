/*
 * Runs a 20-second window for learning one AC key chosen in the key grid. It reads the key and
 * colour from the intent, takes over the shared MQTT helper's callback and, one second after
 * creation, starts a countdown that closes the screen when it ends. The Add Custom button stays
 * grey and disabled until a VG173 reply arrives. After that, a tap publishes the learn command for
 * the key, and the next VG029 reply is returned to the caller with result code 2 under
 * "responseString".
 */
package com.lorriro.ui.stabilizer.ac;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.product.inverter.internet.mqtt.MQTTHelper;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.ui.pump.constants.PumpConstants;
import com.lorriro.ui.pump.helpers.Crypto;
import com.lorriro.view.TextView;

import java.util.Timer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class LearnOrClearActivity extends BaseActivity implements View.OnClickListener, MQTTHelper.MQTTListener {

    private TextView tvAddCustom;
    private TextView tvTimer;
    /**
     * Null until the delayed start runs, so each cancel checks it first.
     */
    private CountDownTimer wTimer = null;
    /**
     * Its pending start is removed in onDestroy, so no countdown begins after the screen is gone.
     */
    private final Handler startHandler = new Handler();
    private Timer timerSubscribe;
    private final int shutdown = 0;
    private int keyColor;
    private String learnValue;
    private TextView tvClearKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_torch);
        initHelpers();
        getIntentData();
        initViews();
        // Placeholder text shown until the countdown's first tick.
        tvTimer.setText(getString(R.string.remain_20));

        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stay20Seconds();
            }
        }, 1000);
        onUserSelectInternetMode();
    }

    private String publishCmd = "";

    private void onUserSelectInternetMode() {
        publishCmd = "start";
        // There is no null check here, so KeyListingActivity must already have created the helper.
        AcConfigurationActivity.mqttHelper.setMQTTCallback(this);
    }

    private void getIntentData() {
        // The caller must supply "learn", because onClick calls equals on learnValue.
        if (getIntent().hasExtra("learn")) learnValue = getIntent().getStringExtra("learn");
        if (getIntent().hasExtra("color")) keyColor = getIntent().getIntExtra("color", 0);
    }

    private void initViews() {
        tvAddCustom = findViewById(R.id.btAddCustom);
        tvTimer = findViewById(R.id.tvTimer);
        learningEnabled = false;
        // The screen opens with the button grey and disabled.
        disableCustom(false, 0);
        tvAddCustom.setOnClickListener(this);
    }

    /**
     * Type 0 shows the grey background; any other type restores the normal background and hides
     * the timer text while the countdown keeps running.
     */
    private void disableCustom(boolean enable, int type) {

        if (type == 0)
            tvAddCustom.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.btn_bg_grey));
        else {
            tvTimer.setVisibility(View.INVISIBLE);
            tvAddCustom.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.btn_bg));
        }
        tvAddCustom.setEnabled(enable);
        tvAddCustom.setClickable(enable);
    }

    private void stay20Seconds() {
        wTimer = new CountDownTimer(20000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Whole seconds are shown, rounded down; for example, 19500 ms left shows 19.
                tvTimer.setText(getString(R.string.remain) + " " + millisUntilFinished / 1000 + " seconds");
            }

            public void onFinish() {
                leaveLearning();
            }
        }.start();
    }

    /**
     * Closes without setting a result unless one was set beforehand, so the caller then receives
     * no response data.
     */
    private void leaveLearning() {
        if (wTimer != null) wTimer.cancel();
        finish();
    }

    @Override
    protected void onDestroy() {
        cancelAPIRequests();
        startHandler.removeCallbacksAndMessages(null);
        if (wTimer != null) wTimer.cancel();
        if (timerSubscribe != null) {
            timerSubscribe.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btAddCustom) {
            showLoadingProgress(getString(R.string.info_wait), false);
            // For example, "22" gives "VG173:L1022000", and OFF gives the fixed "VG173:L0018000".
            if (learnValue.equals("OFF")) {
                publishCmd = "VG173:L0018000";
                sendCommandThroughMQTT("VG173:L0018000");
            } else {
                publishCmd = "VG173:L10" + learnValue + "000";
                sendCommandThroughMQTT("VG173:L10" + learnValue + "000");
            }
        }
    }

    /**
     * Nothing is sent when the helper is null. There is no catch here, so exceptions from
     * encryption or publish reach the caller.
     */
    public synchronized void sendCommandThroughMQTT(String command) {
        if (AcConfigurationActivity.mqttHelper != null) {
            AcConfigurationActivity.mqttHelper.publish(Base64.encodeToString(Crypto.encrypt(PumpConstants.KEY1, PumpConstants.KEY2, command.getBytes()), Base64.DEFAULT),
                    "STBR");
        }
    }

    @Override
    public void onBackPressed() {
        if (wTimer != null) wTimer.cancel();
        super.onBackPressed();
    }

    /**
     * Becomes true on the first VG173 reply and never turns back, which decides whether a VG029
     * reply is returned or only logged.
     */
    private boolean learningEnabled = false;

    @Override
    public void onMQTTMessageArrived(String topic, MqttMessage message) {
        // "shutdown" is checked on the raw text before any decryption.
        if (message.toString().contains("shutdown")) {
            hideLoadingProgress();
            showErrorInitially();
        } else {
            String decrypted = Crypto.decrypt(PumpConstants.KEY1, PumpConstants.KEY2, org.apache.commons.codec.binary.Base64.decodeBase64(message.toString().getBytes()));
            if (decrypted.startsWith("VG173:")) {
                if (!learningEnabled) {
                    learningEnabled = true;
                    disableCustom(true, 1);
                }
            } else if (decrypted.contains("VG029")) {
                // Only a VG029 after learning was enabled is passed back with result code 2; an
                // earlier one is only logged and keeps the button disabled.
                if (learningEnabled)  {
                    Intent intent = new Intent();
                    intent.putExtra("responseString", decrypted);
                    setResult(2, intent);
                    leaveLearning();
                } else {
                    // Learning not yet enabled
                    Log.d("LEAN_CLEAN", decrypted);
                    disableCustom(false, 0);
                }
            } else {
                if (!learningEnabled)
                    disableCustom(false, 0);
            }
        }
    }

    private void showErrorInitially() {
        mAlertHelper.showAlert(null, getString(R.string.error_stabilizer_connection), getString(R.string.ok), getString(R.string.wifi_settings), (dialogInterface, i) -> {
            dialogInterface.dismiss();
            supportFinishAfterTransition();
        }, (dialogInterface, i) -> {
            startActivity(new Intent(this, InternetSettingsActivity.class));
            supportFinishAfterTransition();
        }, false);
    }

    private void showErrorAndExitToHome(boolean showInternetSettings, String errorMessage) {
        if (showInternetSettings) {
            if (!isFinishing())
                mAlertHelper.showAlert(null, errorMessage, getString(R.string.ok), getString(R.string.wifi_settings), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    supportFinishAfterTransition();
                }, (dialogInterface, i) -> {
                    startActivity(new Intent(this, InternetSettingsActivity.class));
                    supportFinishAfterTransition();
                }, false);
        } else {
            if (!isFinishing())
                mAlertHelper.showAlert(errorMessage, getString(R.string.ok), (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    supportFinishAfterTransition();
                }, false);
        }
    }


    @Override
    public void onMQTTDeliveryComplete(IMqttDeliveryToken token) {

    }

    @Override
    public void onMQTTFailure(Throwable exception, int statuscode) {
        // Unlike KeyListingActivity, the error alert is still attempted while finishing;
        // showErrorAndExitToHome itself checks isFinishing. Codes 2 and 4 select the same messages
        // as there.
        if (!isFinishing())
            hideLoadingProgress();
        PumpPref pumpPref = PumpPref.getInstance(this);
        if (pumpPref.isPumpInWiFiMode()) {
            if (statuscode == 2)
                showErrorAndExitToHome(false, getString(R.string.error_connection));
            else if (statuscode == 4)
                showErrorAndExitToHome(true, getString(R.string.error_stabilizer_connection));
            else
                showErrorAndExitToHome(false, getString(R.string.error_server_connection));
        }
    }

    @Override
    public void onMQTTReconnecting() {
        if (!isFinishing())
            showLoadingProgress(getString(R.string.info_connecting), false);
    }
}
