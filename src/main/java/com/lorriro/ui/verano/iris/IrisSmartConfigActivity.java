/*
 * Guides the user through joining the phone to a Wi-Fi access point whose SSID contains
 * VG_EWH_WF_2_C_ and then sending setup messages over it. The screen opens behind a transparent
 * overlay with the Configure button disabled; tapping the overlay or the CF1/CF2 chooser enables
 * the button. CF1 goes straight to InternetSettingsActivity. CF2 needs location and Wi-Fi, scans
 * through a results broadcast receiver and a 500 ms polling handler, and joins the matched network
 * (WifiNetworkSpecifier on Android 10 and above, a saved WifiConfiguration below). It then sends
 * the SSID and a VG008 message through TransferData before opening InternetSettingsActivity.
 * Shared fields carry retry limits and the already-sent guard, and onDestroy and onBackPressed
 * undo the receiver, the process network binding and the Wi-Fi connection.
 */
package com.lorriro.ui.verano.iris;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.weldavik.tookit.AlertHelper;
import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.constant.Constants;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.models.iris.MainConfig;
import com.lorriro.product.verano.TransferData;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.verano.InternetSettingsActivity;
import com.lorriro.util.GpsUtils;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Most of the flow's progress lives in fields, because network callbacks, delayed Handler posts,
 * broadcasts and dialog buttons each resume the flow later on the activity's state.
 */
public class IrisSmartConfigActivity extends BaseActivity {

    private AppCompatButton btnConfig;
    /**
     * Set true when a scan poll matches an access point or the pre-Android 10 join starts, and
     * false on send errors; the poll reads it to choose between connecting and retrying.
     */
    private boolean connected = false;
    private AppCompatImageView ivArrow;
    private String snNo, deviceCode;
    private NestedScrollView nsCf1, nsCf2;
    /**
     * Elapsed-realtime timestamp of the last accepted Configure press, used by
     * preventMultipleClick.
     */
    private long mLastClickTime = 0;
    private ConstraintLayout clTransparent;
    /**
     * Shared retry counter: the scan poll alerts once it passes 50, while handleConfigClick and
     * getConnectedSSID alert once it passes 10. Every successful match or hand-off resets it to 0.
     */
    private int wifiRetryCount = 0;
    /**
     * Full SSID of the last access point the scan poll matched; it is later stored as the AP name
     * of the Verano record.
     */
    private String selectedSSID = "";
    private int scanCount = 0;
    /**
     * Stays null until the first scan-results broadcast; while it is null, a poll returns without
     * scheduling another.
     */
    private List<ScanResult> scanResults = null;
    private boolean wifiFlag = false;
    private boolean networkUnavailable = false;
    private ScanResult scanResult;
    private WifiInfo wifiInfo;
    private ConnectivityManager connectivityManager;
    private WifiConfiguration wifiConfiguration;
    private CountDownTimer wifiScanCountDownTimer, countDownTimer;
    private int waitingCount = 0;
    private NetworkRequest networkRequest;
    private ConnectivityManager.NetworkCallback networkCallback;
    private int notInConfigCount = 0;
    private TextView tvStep, tvTurnOn, tvLink, tvStep3, tvSecondStep1, tvSecondStep2,
            tvSecondStep3, tvStepCf2, tvTurnOnCf2, tvStep3Cf2, tvSecondStep3Cf2,
            tvCf1Cf2, tvSecondStep2Cf2;
    private String currentSSID;
    private String ssid;
    private String selectedWiFi = "";
    private int count = 0;

    private String fromSettings = "";
    /**
     * Set when the user is sent to the Wi-Fi picker, so that the next onResume knows to send the
     * SSID.
     */
    private boolean toSettingsForManualConnection = false;
    /**
     * Counts onUnavailable and onLost callbacks since the last onAvailable; the user is only
     * alerted once it exceeds 3.
     */
    private int lostCount = 0;
    /**
     * Guard against sending the setup messages twice: it becomes true only after a VG008 reply,
     * and each delayed or callback path checks it before calling sendSSID.
     */
    private boolean isSent = false;
    /**
     * Holds the short CF1 or CF2 label. onConfigureClick runs the CF1 path only when this equals
     * the R.string.cf1 text, and any other value takes the CF2 path.
     */
    private String selectedType = "CF1";
    /**
     * Makes onResume apply the locked overlay state only on its first run.
     */
    private boolean setUpStatus = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_iris);
        initToolBar(getString(R.string.configure_water_heater), true);
        initHelpers();
        initSharedPreference();
        initViews();
        // Runs after initViews because it uses clTransparent and btnConfig, which are null until
        // found.
        setUpStatus();
        handleIntent();
        setValuesCf1();
        initVeranoActions();
        // Cleared again in onDestroy, so the flag is true only while this screen exists.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        mDatabaseHelper = new DatabaseHelper(this);
        wifiFlag = true;
        initializeWifiManager();
    }

    private void setUpStatus() {
        // Locks the screen: the overlay stays visible and the button is dimmed to half opacity
        // until the overlay or the CF1/CF2 chooser is tapped.
        clTransparent.setVisibility(View.VISIBLE);
        btnConfig.setEnabled(false);
        btnConfig.setAlpha(0.5f);
    }

    private void turnOnGps() {
        // The callback only stores the result in isGPS; startCf2 checks that field, so the user
        // has to press Configure again once location is on.
        new GpsUtils(this).turnGPSOn(isGPSEnable -> isGPS = isGPSEnable);
    }

    /**
     * Check the wi-fi is enabled or not
     *
     * @return true if wi-fi is enabled
     */
    private boolean checkForWifiAvailability() {
        if (wifiManager.isWifiEnabled()) {
            currentSSID = wifiManager.getConnectionInfo().getSSID();
            return true;
        }
        return false;
    }

    private void connectToWiFi(ScanResult scanResult) {
        // Android 10 and above cannot join networks through WifiConfiguration, so they take the
        // network-request path after a 2 s delay; older versions join directly through the
        // saved-network API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeConnectionReceivers();
                    connectTo29(scanResult.SSID);
                }
            }, 2000);
        } else {
            removeConnectionReceivers();
            forLowerVersions(scanResult);
        }
    }

    /**
     * for connecting on android 10 and above devices
     */
    private void connectTo29(String SSID) {
        // Builds a WPA2 request for exactly this SSID. The system shows its own join prompt, and
        // the result arrives through the callback below.
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        builder.setSsid(SSID);
        builder.setWpa2Passphrase("12345678");
        WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Without this, the request would require internet access, and an access point that offers
        // none could never satisfy it.
        networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        networkRequest = networkRequestBuilder.build();
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Releases any earlier request and process binding first, so repeated attempts don't
            // stack callbacks.
            unregisterNetworkCallback();
            connectivityManager.requestNetwork(networkRequest, networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    // A successful join clears both failure counters, so later losses start
                    // counting from zero again.
                    waitingCount = 0;
                    lostCount = 0;
                    removeConnectionReceivers();
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingProgress();
                            // Routes this process's sockets over the joined network, so the
                            // sendSSID call that follows uses it even though the network has no
                            // internet.
                            connectivityManager.bindProcessToNetwork(network);
                            removeConnectionReceivers();
                            if (!isSent)
                                sendSSID();
                        }
                    });
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    // The request failed to match a network. Both counters grow, but the
                    // connection-error alert appears only from the fourth failure on (lostCount
                    // 4).
                    waitingCount++;
                    lostCount++;
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                    if (!isFinishing()) {
                        runOnUiThread(() -> {
                            hideLoadingProgress();
                            if (lostCount > 3)
                                mAlertHelper.showAlert("", getString(R.string.error_connection), getString(R.string.ok), false);
                        });
                    }

                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    // Shares lostCount with onUnavailable. For example, three drops pass silently;
                    // on the fourth, the app disconnects, unregisters the receiver and shows the
                    // manual-connection instructions.
                    lostCount++;
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                    if (!isFinishing()) {
                        runOnUiThread(() -> {
                            hideLoadingProgress();
                            if (lostCount > 3) {
                                disconnectAp();
                                removeConnectionReceivers();
                                nullConfigurationAlert();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * for connecting lower android devices
     */
    private void forLowerVersions(ScanResult scanResult) {
        // Looks up a saved network for the SSID. If there is none, or its stored SSID lacks the
        // prefix, it adds one with the same passphrase and reads it back.
        connected = true;
        WifiManager wifiManager2 = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiConfiguration = getCurrentSSID(scanResult.SSID);
        if (wifiConfiguration == null || !wifiConfiguration.SSID.contains("VG_EWH_WF_2_C_")) {
            wifiConfiguration = createNewConfiguration(scanResult);
            // The configuration is read back from the saved list because the system assigns
            // networkId on add; the object built locally is not used further.
            wifiConfiguration = getCurrentSSID(scanResult.SSID);
        }
        if (wifiConfiguration != null) {
            if (wifiConfiguration.networkId != -1) {
                // Passing true asks the system to connect to this network and disable the others.
                wifiManager2.enableNetwork(wifiConfiguration.networkId, true);
                wifiManager2.isWifiEnabled();
                // If the phone is already on a prefixed network, the flow moves straight to
                // sending. Otherwise it rescans and lets the poll decide again.
                if (getSSIDName().contains("VG_EWH_WF_2_C_")) {
                    wifiRetryCount = 0;
                    handleConfigClick();
                } else {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    unregisterRegisterAndStartScanning();
                }

            } else {
                nullConfigurationAlert();
            }
        } else {
            nullConfigurationAlert();
        }
    }

    /**
     * showing Ap name instruction
     */
    private void nullConfigurationAlert() {
        // The else belongs to the inner isFinishing test: the popup shows while the activity is
        // live, and nothing runs when the current SSID contains AP_NAME_FROM_CONFIG.
        hideLoadingProgress();
        if (!getSSIDName().contains("AP_NAME_FROM_CONFIG"))
            if (!isFinishing())
                showInstructionPopUp();
            else
                onConfigureClick();
    }

    private void assignHighestPriority(WifiConfiguration wifiConfiguration) {
        List<WifiConfiguration> wifis = wifiManager.getConfiguredNetworks();
        if (wifis != null) {
            for (WifiConfiguration wifi : wifis) {
                if (wifiConfiguration.priority <= wifi.priority) {
                    wifiConfiguration.priority = wifi.priority + 1;
                }
            }
        }


    }

    /**
     * create new configuration if wifiConfiguration is null
     */

    private WifiConfiguration createNewConfiguration(ScanResult scanResult) {
        // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes, so both
        // are quoted, and the network allows WPA and RSN with PSK key management.
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = "\"" + scanResult.SSID + "\"";
        conf.preSharedKey = '\"' + "12345678" + '\"';
        conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        WifiManager wifiManager2 = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiManager2.addNetwork(conf);
        return conf;
    }

    /**
     * Returns the first saved network whose quoted SSID contains the quoted name, or null when
     * none matches.
     */
    private WifiConfiguration getCurrentSSID(String ssid) {
        WifiManager wifiManager2 = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        List<WifiConfiguration> configuration = wifiManager2.getConfiguredNetworks();
        for (WifiConfiguration wifiConfiguration : configuration) {
            if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.contains("\"" + ssid + "\"")) {
                return wifiConfiguration;
            }
        }
        return null;
    }


    private void handleIntent() {
        // Both values are passed on to TransferData and InternetSettingsActivity. from_settings
        // only needs to be non-empty to send the flow down the settings branch.
        deviceCode = getIntent().getStringExtra("device_code");
        snNo = getIntent().getStringExtra("serial_number");

        if (getIntent().hasExtra("from_settings")) {
            fromSettings = getIntent().getStringExtra("from_settings");
        }
    }

    /**
     * Html.fromHtml turns the markup in these string resources into styled text for the CF1
     * instruction page.
     */
    private void setValuesCf1() {
        tvStep.setText(Html.fromHtml(getString(R.string.info_iris_configure)));
        tvStep3.setText(Html.fromHtml(getString(R.string.turn_on_off_cf1)));
        tvTurnOn.setText(Html.fromHtml(getString(R.string.tap_the_heater_cf1)));
        tvSecondStep1.setText(Html.fromHtml(getString(R.string.second_step_3_cf1)));
        tvSecondStep2.setText(Html.fromHtml(getString(R.string.second_step_connect_cf1)));
    }

    private void setValuesCf2() {
        tvStepCf2.setText(Html.fromHtml(getString(R.string.info_iris_configure)));
        tvTurnOnCf2.setText(Html.fromHtml(getString(R.string.tap_the_heater_cf2)));
        tvStep3Cf2.setText(Html.fromHtml(getString(R.string.turn_on_off_cf2)));
        tvSecondStep3Cf2.setText(Html.fromHtml(getString(R.string.second_step_3_cf2)));
        setLink();
    }

    private void initViews() {
        tvStep = findViewById(R.id.tvStep1);
        tvTurnOn = findViewById(R.id.tvTurnOn);
        tvLink = findViewById(R.id.tvLink);
        tvStep3 = findViewById(R.id.tvStep3);
        tvSecondStep1 = findViewById(R.id.tvSecondStep1);
        tvSecondStep2 = findViewById(R.id.tvSecondStep2);
        tvSecondStep3 = findViewById(R.id.tvSecondStep3);
        clTransparent = findViewById(R.id.clTransparent);
        tvCf1Cf2 = findViewById(R.id.tvWeek);
        ivArrow = findViewById(R.id.ivArrow);
        nsCf1 = findViewById(R.id.nestedCf1);
        nsCf2 = findViewById(R.id.nestedCf2);
        tvStepCf2 = findViewById(R.id.tvStep1Cf2);
        tvTurnOnCf2 = findViewById(R.id.tvTurnOnCf2);
        tvStep3Cf2 = findViewById(R.id.tvStep3Cf2);
        tvSecondStep3Cf2 = findViewById(R.id.tvSecondStep3Cf2);
        btnConfig = findViewById(R.id.btnConfigure);

        // The first tap on the overlay unlocks the Configure button. The chooser below unlocks it
        // the same way.
        clTransparent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clTransparent.setVisibility(View.GONE);
                btnConfig.setEnabled(true);
                btnConfig.setAlpha(1f);
            }
        });
        tvCf1Cf2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCf1Cf2();
            }
        });
        ivArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCf1Cf2();
            }
        });
        btnConfig.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This runs on every touch event the button gets, but only a press past the
                // one-second click guard configures. Returning false leaves the event to the
                // button's own handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !preventMultipleClick())
                    onConfigureClick();
                return false;
            }


        });
    }


    /**
     * Unlocks the button and offers the two long descriptions. The chosen one is mapped back to
     * its short CF1 or CF2 label before being stored and shown.
     */
    private void showCf1Cf2() {
        clTransparent.setVisibility(View.GONE);
        btnConfig.setEnabled(true);
        btnConfig.setAlpha(1f);
        String[] values = new String[]{
                getString(R.string.cf1_exp),
                getString(R.string.cf2_exp)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(values, (dialog, index) -> {
            selectedType = values[index];
            if (selectedType.equals(getString(R.string.cf1_exp))) {
                tvCf1Cf2.setText(getString(R.string.cf1));
                selectedType = getString(R.string.cf1);
            } else {
                tvCf1Cf2.setText(getString(R.string.cf2));
                selectedType = getString(R.string.cf2);
            }
            handleCf1Cf2(selectedType);
        });
        builder.create().show();
    }

    /**
     * Switches between the two instruction scroll views. A label that matches neither leaves both
     * as they are.
     */
    private void handleCf1Cf2(String selectedType) {
        if (selectedType.equals(getString(R.string.cf1))) {
            nsCf1.setVisibility(View.VISIBLE);
            setValuesCf1();
            nsCf2.setVisibility(View.GONE);
        } else if (selectedType.equals(getString(R.string.cf2))) {
            nsCf1.setVisibility(View.GONE);
            nsCf2.setVisibility(View.VISIBLE);
            setValuesCf2();
        }
    }

    /**
     * set link for the instruction page
     */
    private void setLink() {
        // The span covers characters 12 to 16 of R.string.link, because the end index 17 is
        // exclusive, so that string must be at least 17 characters long.
        int startIndex = 12;
        int endIndex = 17;
        SpannableString spannableString = new SpannableString(getString(R.string.link));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (!isFinishing())
                    showInstructionPopUp();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(getColor(R.color.md_light_blue_900));
            }
        };
        spannableString.setSpan(clickableSpan,
                startIndex,
                endIndex,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView textView = findViewById(R.id.tvLinkCf2);
        textView.setText(spannableString);
        // Clickable spans only receive taps when the TextView uses LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.BLUE);
    }

    /**
     * Instruction popup for connecting wi-fi
     */

    private void showInstructionPopUp() {
        hideLoadingProgress();
        final Dialog instructionDialog = new Dialog(this);
        instructionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the user has to pick one of the two actions to leave it.
        instructionDialog.setCancelable(false);
        instructionDialog.setContentView(R.layout.dialog_iris_instruction);
        instructionDialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        TextView tvWhenLabel = instructionDialog.findViewById(R.id.tvWhenLabel);
        TextView tvApName = instructionDialog.findViewById(R.id.tvApName);
        TextView tvCancel = instructionDialog.findViewById(R.id.tvCancel);
        tvApName.setText(getString(R.string.iris_instruction_step_1)+ " " + getString(R.string.iris_instruction_ap_name_c));
        tvWhenLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                instructionDialog.dismiss();
                if (countDownTimer != null)
                    countDownTimer.cancel();
                toSettingsForManualConnection();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructionDialog.dismiss();
            }
        });
        instructionDialog.show();
    }

    /**
     * The manual path: onResume sees the flag on return and sends the SSID after 3 s. commit()
     * writes the compatibility_status preference synchronously before the activity is left.
     */
    private void toSettingsForManualConnection() {
        Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
        startActivity(intent);
        toSettingsForManualConnection = true;
        getSharedPreferencesEditor().putBoolean("compatibility_status", true).commit();
    }

    private void onConfigureClick() {
        if (selectedType.equals(getString(R.string.cf1)))
            startCf1();
        else
            startCf2();
    }

    private void startCf1() {
        // CF1 skips scanning entirely. It passes the SSID the phone is on now as
        // AP_NAME_FROM_CONFIG, and from_settings only when this screen was opened with it.
        Intent availLocationIntent = new Intent(this, InternetSettingsActivity.class);
        availLocationIntent.putExtra("serial_number", snNo);
        availLocationIntent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        availLocationIntent.putExtra("FROM_CONFIG", "FROM_SMART_CONFIG");
        availLocationIntent.putExtra("device_code", deviceCode);
        if (!fromSettings.isEmpty())
            availLocationIntent.putExtra("from_settings", "from_settings");
        availLocationIntent.putExtra("AP_NAME_FROM_CONFIG", getSSIDName());
        startActivity(availLocationIntent);
    }

    private void startCf2() {
        // Checks run in order: location first, then Wi-Fi, then whether the phone is already on a
        // prefixed network. A failing check prompts the user and stops there.
        if (isGPS) {
            if (wifiManager.isWifiEnabled()) {
                if (getSSIDName().contains("VG_EWH_WF_2_C_")) {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    // Already on the access point, so the flow waits 5 s and then sends, unless
                    // isSent is already set.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeConnectionReceivers();
                            if (!isSent)
                                sendSSID();
                        }
                    }, 5000);
                } else {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    // Not yet on the access point, so the scan-and-join flow starts after 3 s.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanForAPName();
                        }
                    }, 3000);
                }
            } else
                requestUserToTurnOnWifi();
        } else
            turnOnGps();
    }

    private void requestUserToTurnOnWifi() {
        mAlertHelper.showAlert("",
                getString(R.string.plz_enable_wifi_cf2),
                getString(R.string.ok),
                getString(R.string.cancel),
                new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On Android 10 and above apps cannot switch Wi-Fi on themselves, so the
                        // user is sent to Wi-Fi settings; older versions enable it directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Intent panelIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivityForResult(panelIntent, 0);
                        } else {
                            wifiManager.setWifiEnabled(true);
                        }
                    }
                }, new AlertHelper.NegativeCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, false);
    }

    private boolean preventMultipleClick() {
        // Preventing multiple clicks, using threshold of 1 second
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return true;
        }
        // Only accepted presses move the timestamp. Presses at 5000 ms and 5600 ms accept the
        // first and reject the second (600 < 1000); a press at 6100 ms is accepted (1100 ms
        // later).
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Reached from the pre-Android 10 join. On a prefixed SSID it sends at once; otherwise it
     * rescans until wifiRetryCount passes 10 and then reports failure.
     */
    private void handleConfigClick() {
        showLoadingProgress(getString(R.string.info_wait), false);
        if (getSSIDName().contains("VG_EWH_WF_2_C_")) {
            if (countDownTimer != null)
                countDownTimer.cancel();
            wifiRetryCount = 0;
            showLoadingProgress(getString(R.string.info_wait), false);
            removeConnectionReceivers();
            if (!isSent)
                sendSSID();
        } else {
            if (wifiRetryCount > 10) {
                wifiRetryCount = 0;
                hideLoadingProgress();
                if (countDownTimer != null)
                    countDownTimer.cancel();
                mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
            } else
                unregisterRegisterAndStartScanning();
        }
    }

    private void sendSSID() {
        removeConnectionReceivers();
        new TransferData().sendSSID(deviceCode, snNo, this, new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    // A reply that is null, empty or doesn't start with "{" counts as a failed
                    // configuration, before any JSON parsing is tried.
                    if (response == null || response.isEmpty() || response.equals("") || !response.startsWith("{")) {
                        hideLoadingProgress();
                        if (countDownTimer != null)
                            countDownTimer.cancel();
                        mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
                    } else {
                        MainConfig mainConfig = new Gson().fromJson(response, MainConfig.class);
                        Log.d("IRIS____", "BG");
                        // Only config.status "1" moves on to the VG008 step. Any parse error or
                        // missing field lands in the catch and shows the same configure-failed
                        // alert.
                        if (mainConfig.config.status.equals("1")) {
                            sendVG008();
                        } else {
                            Log.d("IRIS____", "BG");
                            hideLoadingProgress();
                            if (countDownTimer != null)
                                countDownTimer.cancel();
                            mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    hideLoadingProgress();
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                    mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
                }

            }

            @Override
            public void onErrorResponse(String error) {
                // Clears connected so that a later poll treats the access point as not joined.
                connected = false;
                if (!isFinishing()) {
                    hideLoadingProgress();
                    mAlertHelper.showAlert("", getString(R.string.error_connection), getString(R.string.ok), false);
                }
            }
        });
    }

    private void sendVG008() {
        // The message is "VG008:" followed by the current date in FORMAT_VG008. It is sent only
        // after sendSSID has succeeded.
        new TransferData().sendStart(("VG008:" + DateConversion.getCurrentDate(DateConversion.FORMAT_VG008)), this, new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    // Success means the reply echoes VG008. The flow then marks the data as sent
                    // and stops scanning and receivers before navigating away.
                    if (response.contains("VG008")) {
                        isSent = true;
                        cancelWiFiScanTimer(wifiScanCountDownTimer);
                        removeConnectionReceivers();
                        if (countDownTimer != null)
                            countDownTimer.cancel();
                        handleVG008(response);
                    } else {
                        mAlertHelper.showAlert(getString(R.string.something_went_wrong), getString(R.string.ok), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideLoadingProgress();
                    mAlertHelper.showAlert(getString(R.string.something_went_wrong), getString(R.string.ok), false);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                hideLoadingProgress();
                connected = false;
            }
        });
    }

    /**
     * The reply's content is not read here; the only choice is between the settings and first-time
     * branches, based on fromSettings.
     */
    private void handleVG008(String response) {
        if (!fromSettings.isEmpty())
            fromSettings();
        else
            fromConfiguration();
    }

    /**
     * For the first-time setup, it resets the flow flags, saves the matched access point name on
     * the Verano record for snNo, closes any open alert and hands off to InternetSettingsActivity.
     */
    private void fromConfiguration() {
        removeConnectionReceivers();
        wifiRetryCount = 0;
        // Clearing isSent and wifiRetryCount lets the flow run again if the user comes back to
        // this screen.
        wifiFlag = false;
        isSent = false;
        hideLoadingProgress();
        Verano verano = mVeranoActions.getVerano(snNo);
        // The stored AP name is selectedSSID, which the scan poll sets to the matched access point
        // name.
        verano.setApName(selectedSSID);
        mVeranoActions.updateVerano(verano);
        cancelWiFiScanTimer(wifiScanCountDownTimer);
        if (mAlertHelper != null)
            if (mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing())
                mAlertHelper.getAlertDialog().dismiss();
        Intent intent = new Intent(this, InternetSettingsActivity.class);
        intent.putExtra("serial_number", snNo);
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        intent.putExtra("FROM_CONFIG", "FROM_CONFIG");
        intent.putExtra("AP_NAME_FROM_CONFIG", getSSIDName());
        startActivity(intent);
    }

    /**
     * The settings branch skips updating the stored AP name and sends no AP_NAME_FROM_CONFIG
     * extra, only the serial number and the from_settings marker.
     */
    private void fromSettings() {
        wifiFlag = false;
        hideLoadingProgress();
        cancelWiFiScanTimer(wifiScanCountDownTimer);
        if (mAlertHelper != null)
            if (mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing())
                mAlertHelper.getAlertDialog().dismiss();
        isSent = false;
        Intent intent = new Intent(this, InternetSettingsActivity.class);
        intent.putExtra("serial_number", snNo);
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        intent.putExtra("from_settings", "from_settings");
        startActivity(intent);
    }

    private void connectToMobileData(int sim) {
        try {
            Class<?> conmanClass = Class.forName(connectivityManager.getClass().getName());
            Method getMobileDataEnabledMethod = conmanClass.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            ((Boolean) (getMobileDataEnabledMethod.invoke(connectivityManager))).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void closeSocket() {
        new TransferData().closeIrisSocket(this, null);
    }

    private void disconnectAp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wifiManager != null) {
                final List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();
                connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Passing null undoes bindProcessToNetwork, so app traffic goes back to the
                // system default network, whatever network the phone is on now.
                connectivityManager.bindProcessToNetwork(null);
                // Removes the suggestion only when the phone is still on a prefixed network, using
                // its current SSID.
                if (wifiManager.getConnectionInfo().getSSID().contains("VG_EWH_WF_2_C_")) {
                    WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                            .setSsid(wifiManager.getConnectionInfo().getSSID())
                            .build();
                    suggestionsList.add(suggestion);
                    wifiManager.removeNetworkSuggestions(suggestionsList);
                }
            }
        } else {
            // Below Android 10 it disconnects from any SSID containing VG_EWH_WF_2, which also
            // covers the _C_ names.
            if ((wifiManager != null && getSSIDName().contains("VG_EWH_WF_2_C_")) || (wifiManager != null && getSSIDName().contains("VG_EWH_WF_2"))) {
                wifiManager.disconnect();
            }
        }
    }


    /**
     * Undoes connectTo29's request and binding. networkCallback is set to null so that a second
     * call does nothing.
     */
    private void unregisterNetworkCallback() {
        if (connectivityManager != null && networkCallback != null) {
            Util.unregisterNetworkCallback(connectivityManager, networkCallback);
            connectivityManager.bindProcessToNetwork(null);
            networkCallback = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down everything that could call back into a destroyed activity: the receiver, the
        // network callback, pending scan polls, open alerts and timers.
        removeConnectionReceivers();
        unregisterNetworkCallback();
        scanHandler.removeCallbacksAndMessages(null);
        if (mAlertHelper != null)
            if (mAlertHelper.getAlertDialog() != null && mAlertHelper.getAlertDialog().isShowing())
                mAlertHelper.getAlertDialog().dismiss();
        cancelWiFiScanTimer(wifiScanCountDownTimer);
        wifiRetryCount = 0;
        isSent = false;
        if (countDownTimer != null)
            countDownTimer.cancel();
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
        super.onDestroy();
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, so catching it here lets
     * every path call this freely, whatever state the flow is in.
     */
    private void removeConnectionReceivers() {
        try {
            if (connectionReceiver != null)
                unregisterReceiver(connectionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has already locked the screen once; this applies the same state again on the
        // first resume only.
        if (!setUpStatus) {
            setUpStatus();
            setUpStatus = true;
        }
        // The flag is cleared here, so only the first resume after the Wi-Fi settings screen shows
        // progress and, after 3 s, sends the SSID unless isSent is already true.
        if (toSettingsForManualConnection) {
            toSettingsForManualConnection = false;
            showLoadingProgress(getString(R.string.info_wait), false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeConnectionReceivers();
                    if (!isSent)
                        sendSSID();
                }
            }, 3000);
        }
    }

    /**
     * Re-reads the Wi-Fi manager. If Wi-Fi is off or marked unavailable, it asks the user to open
     * settings, and Cancel finishes the activity; otherwise it checks the current SSID.
     */
    private void scanForAPName() {
        initializeWifiManager();
        showLoadingProgress(getString(R.string.info_wait), false);
        if (wifiManager.isWifiEnabled()) {
            if (networkUnavailable) {
                hideLoadingProgress();
                removeConnectionReceivers();
                mAlertHelper.showAlert(null, getString(R.string.plz_enable_wifi_cf2), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                            }
                        },
                        new AlertHelper.NegativeCallBack() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                        , false);
            } else {
                getConnectedSSID();
            }
        } else {
            // Wi-Fi is off here, so this opens the general settings screen rather than the Wi-Fi
            // one.
            mAlertHelper.showAlert(null, getString(R.string.plz_enable_wifi_cf2), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        }
                    },
                    new AlertHelper.NegativeCallBack() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }
                    , false);
        }
    }

    /**
     * getting ssid name the device is (currently)connected to
     */
    private void getConnectedSSID() {
        currentSSID = getSSIDName();
        if (currentSSID.contains("VG_EWH_WF_2_C_")) {
            waitingCount = 0;
            wifiFlag = false;
            if (connectivityManager != null) {
                if (!(connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).isConnectedOrConnecting()) {
                    unregisterRegisterAndStartScanning();
                }
            } else {
                unregisterRegisterAndStartScanning();
            }

        } else {
            waitingCount++;
            if (wifiRetryCount > 10) {
                hideLoadingProgress();
                removeConnectionReceivers();
                wifiRetryCount = 0;
                if (countDownTimer != null)
                    countDownTimer.cancel();
                mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
            } else
                unregisterRegisterAndStartScanning();
        }
    }

    /**
     * Created with the activity, so polls run on the main thread. It holds only the 500 ms scan
     * polls, so removeCallbacksAndMessages(null) cancels them all.
     */
    private Handler scanHandler = new Handler();


    /**
     * Each poll re-checks scanResults, which changes only when a new broadcast arrives. The first
     * entry containing the prefix wins and stops the receiver.
     */
    private void getScanResultsInFrequent() {
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanResults == null)
                    return;
                else {
                    // Each non-matching entry resets connected, so for a non-empty list it ends
                    // true only if some entry matched.
                    for (int i = 0; i < scanResults.size(); i++) {
                        String ssid = scanResults.get(i).SSID;
                        if (ssid.contains("VG_EWH_WF_2_C_")) {
                            selectedWiFi = ssid;
                            connected = true;
                            selectedSSID = ssid;
                            scanResult = scanResults.get(i);
                            removeConnectionReceivers();
                            break;
                        } else {
                            connected = false;
                        }
                    }
                    if (!connected) {
                        // If an earlier poll already matched an access point, this branch only
                        // refreshes currentSSID and waitingCount and schedules no further poll.
                        if (selectedSSID != null && selectedSSID.contains("VG_EWH_WF_2_C_")) {
                            if (selectedSSID.contains("VG_EWH_WF_2_C_")) {
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                currentSSID = wifiInfo.getSSID();
                                if (wifiInfo.getSSID().contains("VG_EWH_WF_2_C_")) {
                                    waitingCount = 0;
                                }
                            }
                        } else {
                            wifiRetryCount++;
                            scanCount = 0;
                            // With polls 500 ms apart, the alert comes on the 51st miss in a row,
                            // about 25 s after the first miss, unless a match resets the counter.
                            if (wifiRetryCount > 50) {
                                hideLoadingProgress();
                                if (!isFinishing()) {
                                    wifiRetryCount = 0;
                                    scanHandler.removeCallbacksAndMessages(null);
                                    if (countDownTimer != null)
                                        countDownTimer.cancel();
                                    mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
                                }
                            } else {
                                getScanResultsInFrequent();
                            }
                        }
                    } else {
                        // A match resets both counters and hands the chosen ScanResult to
                        // connectToWiFi.
                        scanCount = 0;
                        wifiRetryCount = 0;
                        connectToWiFi(scanResult);
                    }
                }
            }
        }, 500);
    }

    /**
     * registering and unregistering Broadcastreceivers. Scan for the available WiFi devices.
     */
    private void unregisterRegisterAndStartScanning() {
        // Unregistering first keeps the receiver registered only once, however many times a rescan
        // is started.
        removeConnectionReceivers();
        registerReceiver(connectionReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    /**
     * Connection receiver to scan for the AP and Connect to the device
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every results broadcast replaces any pending poll with a new 500 ms poll of the list
            // it just fetched.
            scanResults = wifiManager.getScanResults();
            scanHandler.removeCallbacksAndMessages(null);
            getScanResultsInFrequent();
        }
    };

    /**
     * cancel the scan timer
     */
    private void cancelWiFiScanTimer(CountDownTimer wifiScanCountDownTimer) {
        if (wifiScanCountDownTimer != null)
            wifiScanCountDownTimer.cancel();
    }


    private void startScanTimer() {
        if (!isFinishing())
            wifiScanCountDownTimer = new CountDownTimer(50000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (!isFinishing())
                        mAlertHelper.showAlert("", getString(R.string.time_out), getString(R.string.ok),
                                new AlertHelper.PositiveCallBack() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeConnectionReceivers();
                                        wifiRetryCount = 0;
                                        if (countDownTimer != null)
                                            countDownTimer.cancel();
                                        hideLoadingProgress();
                                        dialog.dismiss();
                                    }
                                }, false);
                }
            }.start();
    }

    @Override
    public void onBackPressed() {
        // Leaves the access point before leaving the screen, so the phone can return to its usual
        // network.
        initializeWifiManager();
        disconnectAp();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sets isGPS only for a successful REQUEST_GPS result. The Wi-Fi settings launches use
        // request code 0 and do not change anything here.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQUEST_GPS) {
            isGPS = true;
        }

    }

    /**
     * Location must be on before CF2 can start. Only the GpsUtils callback and a successful
     * REQUEST_GPS result set this to true.
     */
    private boolean isGPS = false;

    private void countDownTimerForNetwork() {
        countDownTimer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                disconnectAp();
                removeConnectionReceivers();
                hideLoadingProgress();
                if (countDownTimer != null)
                    countDownTimer.cancel();
                mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
            }
        }.start();
    }
}
