/*
 * Walks the user through joining a device's own Wi-Fi access point, sending it a configuration
 * request, and then opening InternetSettingsActivity. In CF1 mode the configure button goes
 * straight to InternetSettingsActivity. In CF2 mode, scan broadcasts feed a polling loop that
 * looks for the device SSID prefix. When it finds a match, connectToWiFi joins that network: on
 * Android Q and later through a network request, and on older versions through a saved
 * WifiConfiguration. Once joined, sendSSID runs, then sendVG008, then handleVG008, which picks the
 * next screen. The flags isSent, lostCount and wifiRetryCount, the two timers and scanHandler are
 * shared by these steps, so they are reset wherever a flow ends.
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
import android.net.NetworkInfo;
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
import android.view.Window;
import android.widget.LinearLayout;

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

public class IrisConfigureActivity extends BaseActivity {
    /**
     * Step texts come in pairs: the plain names belong to the CF1 scroll view and the Cf2 names to
     * the CF2 scroll view, filled by setValuesCf1 and setValuesCf2.
     */
    private TextView tvSecondStep1, tvSecondStep2, tvSecondStep2Cf2, tvSecondStep3, tvSecondStep3Cf2, tvStep, tvStepCf2, tvLink, tvTurnOn, tvTurnOnCf2, tvStep3, tvStep3Cf2, tvCf1Cf2;
    /**
     * Left empty unless the intent carries from_settings; later code tests only for emptiness to
     * choose between the settings flow and the configuration flow.
     */
    private String fromSettings = "";
    /**
     * Set after each scan pass to show whether the device SSID was found; cleared again when a
     * transfer fails.
     */
    private boolean connected = false;
    private String selectedWiFi = "";
    private int count = 0;
    private CountDownTimer countDownTimer, wifiScanCountDownTimer;
    private long mLastClickTime = 0;
    /**
     * Replaced on every scan broadcast; while it is null the polling loop does nothing and does
     * not reschedule itself.
     */
    private List<ScanResult> scanResults = null;
    private boolean wifiFlag = false, networkUnavailable = false;
    /**
     * wifiRetryCount is raised by the polling loop and checked by getConnectedSSID (gives up above
     * 10) and the loop itself (gives up above 50).
     */
    private int waitingCount = 0, wifiRetryCount = 0;
    /**
     * selectedSSID is filled only when a scan finds the device prefix, and fromConfiguration later
     * stores it as the AP name.
     */
    private String selectedSSID = "", ssid, currentSSID, snNo, deviceCode;
    private ScanResult scanResult;
    private WifiConfiguration wifiConfiguration;
    private int notInConfigCount = 0, scanCount = 0;
    /**
     * Carries the 500 ms polling loop; clearing its callbacks stops the loop, which happens on
     * each scan broadcast, on give-up and in onDestroy.
     */
    private Handler scanHandler = new Handler();
    /**
     * Set just before opening the system Wi-Fi picker, so onResume knows to try sendSSID once the
     * user comes back.
     */
    private boolean toSettingsForManualConnection = false;
    private ConnectivityManager connectivityManager;
    private NetworkRequest networkRequest;
    /**
     * Holds the single outstanding network request callback, so it can be unregistered before a
     * new request and in onDestroy.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Counts onLost and onUnavailable events since the last onAvailable; the fourth failure
     * (lostCount > 3) triggers the error handling.
     */
    private int lostCount = 0;
    private WifiInfo wifiInfo;
    private ConstraintLayout clTransparent;
    private AppCompatImageView ivArrow;
    private AppCompatButton btnConfig;
    private NestedScrollView nsCf1, nsCf2;
    /**
     * True once VG008 has been acknowledged, so later delayed triggers skip sendSSID; it is reset
     * when the flow hands off and in onDestroy.
     */
    private boolean isSent = false;
    /**
     * Holds the short CF1/CF2 label chosen in the dialog. Until a choice is made it holds the
     * literal "CF1", which onConfigureClick compares against the cf1 string resource.
     */
    private String selectedType = "CF1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up views, and initViews must run before
        // setValuesCf1 writes their text.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_iris);
        initToolBar(getString(R.string.configure_water_heater), true);
        handleIntent();
        initHelpers();
        initSharedPreference();
        initViews();
        setValuesCf1();
        initVeranoActions();
        // Static flag raised for the life of this screen and cleared in onDestroy.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        mDatabaseHelper = new DatabaseHelper(this);
        wifiFlag = true;
        initializeWifiManager();
    }

    /**
     * Gates startCf2; set by the GPS prompt callback or by a REQUEST_GPS result in
     * onActivityResult.
     */
    private boolean isGPS = false;

    //ask the user to turn on gps and remember whether it is enabled
    private void turnOnGps() {
        new GpsUtils(this).turnGPSOn(isGPSEnable -> {
            this.isGPS = isGPSEnable;
        });
    }

    /**
     * Returns false when Wi-Fi is off. Otherwise it records the current connection's SSID in
     * currentSSID and returns true.
     */
    private boolean checkForWifiAvailability() {
        if (wifiManager.isWifiEnabled()) {
            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            currentSSID = connectionInfo.getSSID();
        } else {
            return false;
        }
        return true;
    }

    /**
     * On Android Q and later, the network request is made after a 2000 ms delay. Older versions
     * connect at once through the saved-configuration path. Both paths first drop the scan
     * receiver so no further scan results restart the polling loop.
     */
    private void connectToWiFi(ScanResult scanResult) {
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
     * Asks the system for the device network by SSID with a fixed WPA2 passphrase. The internet
     * capability is removed from the request because a device access point offers none, and a
     * request that required internet would never match. Any earlier callback is unregistered
     * first, so only one request is pending at a time.
     */
    private void connectTo29(String SSID) {
        WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();
        builder.setSsid(SSID);
        builder.setWpa2Passphrase("12345678");
        WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
        NetworkRequest.Builder networkBuilder = new NetworkRequest.Builder();
        networkBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        networkBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        networkRequest = networkBuilder.build();
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            unregisterNetworkCallback();
            connectivityManager.requestNetwork(networkRequest, networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    // Network callbacks arrive off the main thread, so UI work and the transfer
                    // are posted with runOnUiThread.
                    Log.d("VG_IRIS", "onAvailable");
                    super.onAvailable(network);
                    waitingCount = 0;
                    lostCount = 0;
                    removeConnectionReceivers();
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingProgress();
                            // Binds the whole process to the device network so TransferData's
                            // sockets go through it rather than through mobile data.
                            connectivityManager.bindProcessToNetwork(network);
                            removeConnectionReceivers();
                            // onAvailable can fire again after a reconnect; isSent keeps a
                            // finished exchange from being repeated.
                            if (!isSent) {
                                sendSSID();
                            }
                        }
                    });
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    waitingCount++;
                    lostCount++;
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                    if (!isFinishing()) {
                        runOnUiThread(() -> {
                            hideLoadingProgress();
                            // Counts up across onUnavailable and onLost. For example, three
                            // failures stay silent and the fourth shows the connection error.
                            if (lostCount > 3) {
                                mAlertHelper.showAlert("", getString(R.string.error_connection), getString(R.string.ok), false);
                            }
                        });
                    }

                }

                @Override
                public void onLost(@NonNull Network network) {
                    super.onLost(network);
                    lostCount++;
                    if (countDownTimer != null)
                        countDownTimer.cancel();
                    if (!isFinishing()) {
                        runOnUiThread(() -> {
                            hideLoadingProgress();
                            // After the fourth loss the process binding is released, the scan
                            // receiver is dropped, and the manual-connection instructions are
                            // offered.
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
     * Path for versions before Q, using saved network configurations.
     */
    private void forLowerVersions(ScanResult scanResult) {
        connected = true;
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiConfiguration = getCurrentSSID(scanResult.SSID);
        // A fresh configuration is added when none is saved or the saved one lacks the device
        // prefix. It is then read back from the configured list to get the entry with its
        // system-assigned networkId, because the local object keeps networkId -1.
        if (wifiConfiguration == null || !wifiConfiguration.SSID.contains("VG_EWH_WF_2_C_")) {
            wifiConfiguration = createNewConfiguration(scanResult);
            wifiConfiguration = getCurrentSSID(scanResult.SSID);
        }
        if (wifiConfiguration != null) {
            if (wifiConfiguration.networkId != -1) {
                // Passing true to enableNetwork makes this the network to join and disables the
                // other saved networks.
                wifiManager.enableNetwork(wifiConfiguration.networkId, true);
                wifiManager.isWifiEnabled();
                // If the phone is already on the device network the transfer starts at once;
                // otherwise a new scan is started and the polling loop tries again.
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
     * Hides progress, then does nothing more when the current SSID name contains the literal
     * AP_NAME_FROM_CONFIG. Otherwise it shows the manual instructions, or calls onConfigureClick
     * directly when the activity is finishing.
     */
    private void nullConfigurationAlert() {
        hideLoadingProgress();
        if (!getSSIDName().contains("AP_NAME_FROM_CONFIG")) {
            if (!isFinishing())
                showInstructionPopUp();
            else {
                onConfigureClick();
            }
        }
    }

    /**
     * Raises config.priority above every saved network's priority. For example, starting from 0
     * with saved priorities 3, 7, 5: 0≤3 gives 4, 4≤7 gives 8, and 8>5 leaves 8. A null list
     * leaves it unchanged.
     */
    private void assignHighestPriority(final WifiConfiguration config) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations == null)
            return;
        for (WifiConfiguration existingConfig : configurations) {
            if (config.priority <= existingConfig.priority) {
                config.priority = existingConfig.priority + 1;
            }
        }
    }

    private WifiConfiguration createNewConfiguration(ScanResult scanResult) {
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in double quotes, which is
        // also why getCurrentSSID searches for the quoted form.
        wifiConfiguration.SSID = "\"" + scanResult.SSID + "\"";
        wifiConfiguration.preSharedKey = "\"" + "12345678" + "\"";
        // Allows both WPA and RSN (WPA2) protocols with pre-shared-key management, so the access
        // point can use either.
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
        wifiManager.addNetwork(wifiConfiguration);
        return wifiConfiguration;
    }

    /**
     * Returns the first saved configuration whose SSID contains the quoted name, or null when none
     * matches.
     */
    private WifiConfiguration getCurrentSSID(String SSID) {
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration configuration : list) {
            if (configuration.SSID != null && configuration.SSID.contains("\"" + SSID + "\"")) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Reads the device code and serial number that are sent to the device and forwarded to
     * InternetSettingsActivity.
     */
    private void handleIntent() {
        deviceCode = getIntent().getStringExtra("device_code");
        snNo = getIntent().getStringExtra("serial_number");
        if (getIntent().hasExtra("from_settings")) {
            fromSettings = getIntent().getStringExtra("from_settings");
        }
    }

    private void setValuesCf1() {
        tvStep.setText(Html.fromHtml(getString(R.string.info_iris_configure)));
        tvTurnOn.setText(Html.fromHtml(getString(R.string.tap_the_heater_cf1)));
        tvStep3.setText(Html.fromHtml(getString(R.string.turn_on_off_cf1)));
        tvSecondStep1.setText(Html.fromHtml(getString(R.string.second_step_3_cf1)));
        tvSecondStep2.setText(Html.fromHtml(getString(R.string.second_step_connect_cf1)));
    }

    /**
     * Besides the step texts, this installs the clickable link that opens the manual-connection
     * instructions.
     */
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
        // Both selectors start enabled, so the CF1/CF2 chooser can be opened before the overlay is
        // dismissed.
        tvCf1Cf2.setEnabled(true);
        ivArrow.setEnabled(true);
        btnConfig = findViewById(R.id.btnConfigure);

        //onclick listener
        clTransparent.setOnClickListener(view -> {
            // Tapping the semi-transparent overlay removes it and makes the configure button
            // usable again.
            clTransparent.setVisibility(View.GONE);
            btnConfig.setEnabled(true);
            btnConfig.setAlpha(1f);
            ivArrow.setEnabled(true);
            ivArrow.setClickable(true);
        });
        tvCf1Cf2.setOnClickListener(view -> {
            showCf1Cf2();
        });
        ivArrow.setOnClickListener(view -> {
            showCf1Cf2();
        });
        // Reacts on ACTION_DOWN rather than on a click. Returning false lets the event continue to
        // the button's normal handling, such as its pressed state.
        btnConfig.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                onConfigureClick();
            return false;
        });
    }

    /**
     * Dismisses the overlay and offers the two expanded labels. The chosen expanded label is
     * mapped to its short cf1/cf2 label, stored in selectedType and applied by handleCf1Cf2.
     */
    private void showCf1Cf2() {
        clTransparent.setVisibility(View.GONE);
        btnConfig.setEnabled(true);
        btnConfig.setAlpha(1f);
        String items[] = new String[]{getString(R.string.cf1_exp), getString(R.string.cf2_exp)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setItems(items, (di, i) -> {
            selectedType = items[i];
            if (selectedType.equals(getString(R.string.cf1_exp))) {
                tvCf1Cf2.setText(getString(R.string.cf1));
                selectedType = getString(R.string.cf1);
            } else {
                tvCf1Cf2.setText(getString(R.string.cf2));
                selectedType = getString(R.string.cf2);
            }
            handleCf1Cf2(selectedType);
        });
        AlertDialog dlg = dialog.create();
        dlg.show();

    }

    /**
     * Shows exactly one of the two scroll views and refills its texts; a label matching neither
     * resource leaves the views as they are.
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

    private void setLink() {
        SpannableString link = new SpannableString(getString(R.string.link));
        // Characters 12 through 16 of the link string (end index 17 is exclusive, so five
        // characters) become clickable. The string resource must therefore be at least 17
        // characters long, or setSpan throws.
        link.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if (!isFinishing()) {
                    showInstructionPopUp();
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
                ds.setColor(getColor(R.color.md_light_blue_900));
            }
        }, 12, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView txtLink = findViewById(R.id.tvLinkCf2);
        txtLink.setText(link);
        // A ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
        txtLink.setMovementMethod(LinkMovementMethod.getInstance());
        txtLink.setHighlightColor(Color.BLUE);
    }

    /**
     * The dialog cannot be cancelled by tapping outside it or by pressing back, so the user must
     * choose one of its two actions.
     */
    private void showInstructionPopUp() {
        hideLoadingProgress();
        final Dialog dialog = new Dialog(IrisConfigureActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_iris_instruction);
        dialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.WRAP_CONTENT;

        TextView tvYes = dialog.findViewById(R.id.tvWhenLabel), tvName = dialog.findViewById(R.id.tvApName), tvNo = dialog.findViewById(R.id.tvCancel);
        tvName.setText(getString(R.string.iris_instruction_step_1) + " " + getString(R.string.iris_instruction_ap_name_c));

        // Accepting cancels the network timer and opens the system Wi-Fi picker; onResume
        // continues the flow when the user returns.
        tvYes.setOnClickListener(view -> {
            dialog.dismiss();
            if (countDownTimer != null)
                countDownTimer.cancel();
            toSettingsForManualConnection();
        });
        tvNo.setOnClickListener(view -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * The flag must be set here so onResume can tell a return from the picker apart from an
     * ordinary resume. commit() writes the preference synchronously.
     */
    private void toSettingsForManualConnection() {
        startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
        toSettingsForManualConnection = true;
        getSharedPreferencesEditor().putBoolean("compatibility_status", true).commit();
    }

    /**
     * Any selectedType that does not equal the cf1 resource, including an unmatched initial value,
     * takes the CF2 path.
     */
    private void onConfigureClick() {
        if (selectedType.equals(getString(R.string.cf1))) {
            startCf1();
        } else {
            startCf2();
        }
    }

    /**
     * In CF1 mode no access-point exchange happens here; the serial number, device code, current
     * SSID name and settings origin are handed straight to InternetSettingsActivity.
     */
    private void startCf1() {
        Intent intent = new Intent(this, InternetSettingsActivity.class);
        intent.putExtra("serial_number", snNo);
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        intent.putExtra("FROM_CONFIG", "FROM_SMART_CONFIG");
        intent.putExtra("device_code", deviceCode);
        if (!fromSettings.isEmpty()) {
            intent.putExtra("from_settings", "from_settings");
        }
        intent.putExtra("AP_NAME_FROM_CONFIG", getSSIDName());
        startActivity(intent);
    }

    private void startCf2() {
        // Wi-Fi scan results need location to be on, so CF2 waits until isGPS is set by the GPS
        // prompt or by onActivityResult with REQUEST_GPS.
        if (isGPS) {
            if (wifiManager.isWifiEnabled()) {
                // Already on the device network: wait 5000 ms for it to settle, then send.
                // Otherwise wait 3000 ms and begin scanning for it.
                if (getSSIDName().contains("VG_EWH_WF_2_C_")) {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeConnectionReceivers();
                            if (!isSent) {
                                sendSSID();
                            }
                        }
                    }, 5000);
                } else {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanForAPName();
                        }
                    }, 3000);
                }
            } else {
                requestUserToTurnOnWifi();
            }
        } else {
            // Only prompts; isGPS is not known to be true until the prompt answers, so the user
            // has to press configure again.
            turnOnGps();
        }
    }

    private void requestUserToTurnOnWifi() {
        mAlertHelper.showAlert("", getString(R.string.plz_enable_wifi_cf2), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // From Android Q, apps cannot toggle Wi-Fi themselves, so the Wi-Fi settings
                // screen is opened instead. Request code 0 is ignored by onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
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

    /**
     * Returns true for a press within 1000 ms of the last accepted one. For example, with the last
     * press at 5000 ms, a press at 5600 ms (600 < 1000) is rejected and mLastClickTime stays 5000,
     * so the window is measured from accepted presses only.
     */
    private boolean preventMultipleClick() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Sends at once when connected to the device network. Otherwise it rescans, or gives up with
     * the configure alert once wifiRetryCount exceeds 10.
     */
    private void handleConfigClick() {
        showLoadingProgress(getString(R.string.info_wait), false);
        if (getSSIDName().contains("VG_EWH_WF_2_C_")) {
            if (countDownTimer != null)
                countDownTimer.cancel();
            wifiRetryCount = 0;
            showLoadingProgress(getString(R.string.info_wait), false);
            removeConnectionReceivers();
            if (!isSent) {
                sendSSID();
            }
        } else {
            if (wifiRetryCount > 10) {
                wifiRetryCount = 0;
                hideLoadingProgress();
                if (countDownTimer != null)
                    countDownTimer.cancel();
                mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
            } else {
                unregisterRegisterAndStartScanning();
            }
        }
    }

    /**
     * The first step of the exchange, run over the device network. A JSON reply whose
     * config.status is "1" continues with sendVG008. Any other reply, a non-JSON reply, or a parse
     * failure ends the attempt with the configure alert.
     */
    private void sendSSID() {
        removeConnectionReceivers();
        new TransferData().sendSSID(deviceCode, snNo, IrisConfigureActivity.this, new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    // Only replies beginning with "{" are handed to Gson; anything else counts as
                    // a failed configuration.
                    if (response != null && !response.isEmpty() && !response.equals("") && response.startsWith("{")) {
                        Gson gson = new Gson();
                        MainConfig config = gson.fromJson(response, MainConfig.class);
                        if (config.config.status.equals("1")) {
                            sendVG008();
                        } else {
                            hideLoadingProgress();
                            if (countDownTimer != null)
                                countDownTimer.cancel();
                            mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
                        }
                    } else {
                        hideLoadingProgress();
                        if (countDownTimer != null)
                            countDownTimer.cancel();
                        mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideLoadingProgress();
                    mAlertHelper.showAlert(getString(R.string.pdt_configure), getString(R.string.ok), false);
                }
            }

            @Override
            public void onErrorResponse(String error) {
                // A transport error clears connected and shows the connection error, unless the
                // activity is already finishing.
                connected = false;
                if (!isFinishing()) {
                    hideLoadingProgress();
                    mAlertHelper.showAlert("", getString(R.string.error_connection), getString(R.string.ok), false);
                }
            }
        });
    }

    private void sendVG008() {
        // Sends the VG008 command followed by the current date in FORMAT_VG008. The exchange
        // counts as successful only if the reply contains VG008.
        new TransferData().sendStart("VG008:" + DateConversion.getCurrentDate(DateConversion.FORMAT_VG008), this, new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                try {
                    if (response.contains("VG008")) {
                        // Marking the exchange as sent before routing stops pending delayed
                        // triggers and onAvailable from calling sendSSID again.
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
                // A failure here only hides progress and clears connected; no alert is shown.
                hideLoadingProgress();
                connected = false;
            }
        });
    }

    /**
     * An intent that carried from_settings returns to the settings flow; otherwise the first-time
     * configuration flow continues.
     */
    private void handleVG008(String response) {
        if (!fromSettings.isEmpty()) {
            fromSettings();
        } else {
            fromConfiguration();
        }
    }

    /**
     * Resets the retry state, saves selectedSSID as the access-point name on the stored record for
     * this serial number, closes any open alert, and opens InternetSettingsActivity marked
     * FROM_CONFIG.
     */
    private void fromConfiguration() {
        removeConnectionReceivers();
        wifiRetryCount = 0;
        wifiFlag = false;
        isSent = false;
        hideLoadingProgress();
        Verano verano = mVeranoActions.getVerano(snNo);
        verano.setApName(selectedSSID);
        mVeranoActions.updateVerano(verano);
        cancelWiFiScanTimer(wifiScanCountDownTimer);
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null) {
            if (mAlertHelper.getAlertDialog().isShowing()) {
                mAlertHelper.getAlertDialog().dismiss();
            }
        }
        Intent intent = new Intent(this, InternetSettingsActivity.class);
        intent.putExtra("serial_number", snNo);
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        intent.putExtra("FROM_CONFIG", "FROM_CONFIG");
        intent.putExtra("AP_NAME_FROM_CONFIG", getSSIDName());
        startActivity(intent);
    }

    /**
     * Unlike fromConfiguration, this writes nothing to the database and passes from_settings
     * instead of the AP name.
     */
    private void fromSettings() {
        wifiFlag = false;
        hideLoadingProgress();
        cancelWiFiScanTimer(wifiScanCountDownTimer);
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null) {
            if (mAlertHelper.getAlertDialog().isShowing()) {
                mAlertHelper.getAlertDialog().dismiss();
            }
        }
        isSent = false;
        Intent intent = new Intent(this, InternetSettingsActivity.class);
        intent.putExtra("serial_number", snNo);
        intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_IRIS);
        intent.putExtra("from_settings", "from_settings");
        startActivity(intent);
    }


    /**
     * Looks up the hidden getMobileDataEnabled method by reflection and invokes it on
     * connectivityManager. Any failure, including a null connectivityManager, is caught and
     * printed.
     */
    private void connectToMobileData(int timeOut) {
        try {
            Method dataMtd = Class.forName(connectivityManager.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");

            dataMtd.setAccessible(true);

            ((Boolean) dataMtd.invoke(connectivityManager)).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeSocket() {
        // Passes no listener, so nothing reacts to how closing the socket turns out.
        new TransferData().closeIrisSocket(this, null);
    }

    private void disconnectAp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wifiManager != null) {
                List<WifiNetworkSuggestion> removeSuggestionsList = new ArrayList<>();
                // The process binding is always released; a suggestion is removed only for the
                // heater's SSID.
                connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.bindProcessToNetwork(null);
                if (wifiManager.getConnectionInfo().getSSID().contains("VG_EWH_WF_2_C_")) {
                    removeSuggestionsList.add(new WifiNetworkSuggestion.Builder().setSsid(wifiManager.getConnectionInfo().getSSID()).build());
                    wifiManager.removeNetworkSuggestions(removeSuggestionsList);
                }
            }
        } else {
            // Before Q the phone is disconnected only while its current SSID name carries one of
            // the device prefixes.
            if (wifiManager != null) {
                if (getSSIDName().contains("VG_EWH_WF_2_C_") || getSSIDName().contains("VG_EWH_WF_2")) {
                    wifiManager.disconnect();
                }
            }
        }
    }

    /**
     * Also releases the process binding so traffic returns to the default network. Nulling the
     * callback makes repeated calls do nothing.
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
        // Stops every source of later callbacks before the activity goes away: the scan receiver,
        // the network request, the polling loop, open alerts and both timers.
        removeConnectionReceivers();
        unregisterNetworkCallback();
        scanHandler.removeCallbacksAndMessages(null);
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null) {
            if (mAlertHelper.getAlertDialog().isShowing()) {
                mAlertHelper.getAlertDialog().dismiss();
            }
        }
        cancelWiFiScanTimer(wifiScanCountDownTimer);
        wifiRetryCount = 0;
        isSent = false;
        if (countDownTimer != null)
            countDownTimer.cancel();
        // Clears the static flag raised in onCreate.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
        super.onDestroy();
    }


    /**
     * unregisterReceiver throws when the receiver is not registered. Catching that makes this safe
     * to call at any point in the flow, which the many call sites rely on.
     */
    private void removeConnectionReceivers() {
        try {
            if (connectionReceiver != null)
                unregisterReceiver(connectionReceiver);
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after a return from the Wi-Fi picker. It waits 3000 ms for the phone to join
        // the chosen network before trying the exchange.
        if (toSettingsForManualConnection) {
            toSettingsForManualConnection = false;
            showLoadingProgress(getString(R.string.info_wait), false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeConnectionReceivers();
                    if (!isSent) {
                        sendSSID();
                    }
                }
            }, 3000);
        }
    }

    /**
     * Entry point of the CF2 scan once Wi-Fi is enabled. Declining either Wi-Fi prompt closes the
     * activity.
     */
    private void scanForAPName() {
        initializeWifiManager();
        showLoadingProgress(getString(R.string.info_wait), false);
        if (wifiManager.isWifiEnabled()) {
            // When networkUnavailable is set, the receiver is dropped and the user is sent to the
            // Wi-Fi settings instead of scanning.
            if (networkUnavailable) {
                hideLoadingProgress();
                removeConnectionReceivers();
                mAlertHelper.showAlert(null, getString(R.string.plz_enable_wifi_cf2), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                    }
                }, new AlertHelper.NegativeCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, false);
            } else {
                getConnectedSSID();
            }
        } else {
            mAlertHelper.showAlert(null, getString(R.string.plz_enable_wifi_cf2), getString(R.string.ok), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With Wi-Fi off, this prompt opens the top-level settings screen rather than
                    // the Wi-Fi screen.
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            }, new AlertHelper.NegativeCallBack() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, false);
        }
    }

    /**
     * wifiRetryCount is advanced by the polling loop, not here; this method only checks it against
     * 10 before starting another scan.
     */
    private void getConnectedSSID() {
        currentSSID = getSSIDName();
        if (currentSSID.contains("VG_EWH_WF_2_C_")) {
            waitingCount = 0;
            wifiFlag = false;
            // Already on the device SSID: a rescan starts only when Wi-Fi is neither connected nor
            // connecting, or when no connectivityManager is set yet.
            if (connectivityManager != null) {
                final NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI);
                if (!wifiNetwork.isConnectedOrConnecting()) {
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
            } else {
                unregisterRegisterAndStartScanning();
            }
        }
    }

    /**
     * Runs 500 ms after each scan broadcast and scans the latest results for the first SSID with
     * the device prefix. A match stops the loop and connects. With no match and no earlier
     * selection, it counts a retry and polls again.
     */
    private void getScanResultsInFrequent() {
        scanHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scanResults != null) {
                    for (int i = 0; i < scanResults.size(); i++) {
                        String ssid = scanResults.get(i).SSID;
                        Log.d("IRIS__SSID", ssid + "****");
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
                        // A device SSID was seen on an earlier pass, so instead of retrying, only
                        // the live connection is checked. The loop is not rescheduled from this
                        // branch.
                        if (selectedSSID != null && selectedSSID.contains("VG_EWH_WF_2_C_")) {
                            if (selectedSSID.contains("VG_EWH_WF_2_C_")) {
                                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                                currentSSID = connectionInfo.getSSID();
                                if (connectionInfo.getSSID().contains("VG_EWH_WF_2_C_")) {
                                    waitingCount = 0;
                                }
                            }
                        } else {
                            wifiRetryCount++;
                            scanCount = 0;
                            // Counting from zero, the 51st empty pass gives up, about 51 × 500 ms
                            // ≈ 25.5 s after polling began.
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
                        scanCount = 0;
                        wifiRetryCount = 0;
                        connectToWiFi(scanResult);
                    }
                }
            }
        }, 500);
    }

    /**
     * Dropping the receiver before registering it keeps it registered at most once. Results arrive
     * through the SCAN_RESULTS_AVAILABLE_ACTION broadcast.
     */
    private void unregisterRegisterAndStartScanning() {
        removeConnectionReceivers();
        registerReceiver(connectionReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    private void cancelWiFiScanTimer(CountDownTimer countDownTimer) {
        if (countDownTimer != null)
            countDownTimer.cancel();
    }

    private void startScanTimer() {
        if (!isFinishing()) {
            // Runs for 50 s with a 5 s tick that does nothing. Only onFinish matters: it shows the
            // timeout alert, and confirming that alert resets the retry state.
            wifiScanCountDownTimer = new CountDownTimer(50000, 5000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    if (!isFinishing()) {
                        mAlertHelper.showAlert("", getString(R.string.time_out), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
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
                }
            }.start();
        }
    }

    @Override
    public void onBackPressed() {
        // The Wi-Fi manager is initialised first because disconnectAp uses it, and it may not have
        // been set up on every path.
        initializeWifiManager();
        disconnectAp();
        super.onBackPressed();
    }

    /**
     * Each scan broadcast snapshots the results and restarts the polling loop from a clean
     * handler, so two loops never run side by side.
     */
    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scanResults = wifiManager.getScanResults();
            scanHandler.removeCallbacksAndMessages(null);
            getScanResultsInFrequent();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful REQUEST_GPS result is handled; results from the settings screens
        // (request code 0) change nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == Constants.REQUEST_GPS) {
            isGPS = true;
        }
    }

    private void countDownTimerForNetwork() {
        // A 20 s limit on joining the device network with a 1 s tick that only logs the seconds
        // left. On expiry it disconnects, drops the receiver and shows the configure alert;
        // onAvailable and the other handlers cancel it when they finish first.
        countDownTimer = new CountDownTimer(20000, 1000) {
            public void onTick(long millisUntilFinished) {
                Log.d("seconds remaining: ", "" + millisUntilFinished / 1000);
            }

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
