/*
 * Drives manual Wi-Fi setup of a smart plug while the phone is joined to the plug's own access
 * point. Connect checks GPS, then Wi-Fi, then whether the current SSID contains "VG_PLUG_WF_3";
 * only then does it start the two-step exchange. That exchange is sendConfig, followed 4 seconds
 * after a status "1" reply by sendSSID, which passes on the home network name and password
 * received from the previous screen. A successful SSID reply marks the plug configured in local
 * storage and goes to the main screen or to registration. Going back drops the link to the plug's
 * access point.
 */
package com.lorriro.ui.plug.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;

import com.weldavik.tookit.AlertHelper;
import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Plug;
import com.lorriro.models.iris.MainConfig;
import com.lorriro.models.iris.WiFiConfig;
import com.lorriro.product.verano.TransferData;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.GpsUtils;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.List;

public class PlugManualConfigConnectActivity extends BaseActivity {

    /**
     * This is the wait in milliseconds between a successful config reply and sending the SSID.
     */
    private final int SSID_COMMAND_DELAY = 4000;
    private String ssid, password, snNo, deviceCode;
    private ConnectivityManager connectivityManager;
    /**
     * isSent turns true only after the plug accepts the SSID. It then stops any still-pending
     * delayed config send from running again.
     */
    private boolean isSent = false, isGPSEnabled = false;
    /**
     * This handler holds only the delayed sendConfig posts, so onDestroy can cancel them. The
     * delayed sendSSID uses its own handler.
     */
    private final Handler configHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_manual_config_connect);
        initToolBar(getString(R.string.manual_mode), true);
        // initComponents reads shared preferences and the plug store, so the helpers, plug actions
        // and preferences are set up before it runs.
        initHelpers();
        initPlugActions();
        initSharedPreference();
        initComponents();
        initVeranoActions();
        initializeWifiManager();
    }

    private void initComponents() {
        TextView tvInfo = findViewById(R.id.tvInfo);
        ssid = getIntent().getStringExtra("ssid_name");
        password = getIntent().getStringExtra("password");
        // "NONE" is used when no product serial is stored. deviceCode comes from that plug's
        // stored record.
        snNo = getSharedPreferences().getString("selectedProductSN", "NONE");
        deviceCode = mPlugActions.getPlug(snNo).getDeviceCode();

        tvInfo.setText(Html.fromHtml(getString(R.string.info_plug_manual_config_2)));
        findViewById(R.id.btnConnect).setOnClickListener(view -> {
            startConfiguration();
        });
    }

    private void turnOnGps() {
        GpsUtils gpsUtils = new GpsUtils(this);
        // The callback stores the reported GPS state in isGPSEnabled. startConfiguration reads
        // that field as it stands right after the request is made.
        gpsUtils.turnGPSOn(isGPSEnable -> {
            this.isGPSEnabled = isGPSEnable;
        });
    }

    private void startConfiguration() {
        turnOnGps();
        if (isGPSEnabled) {
            if (wifiManager.isWifiEnabled()) {
                // Being on the plug's access point is required before anything is sent. Otherwise
                // the Wi-Fi settings open so the user can join it and tap Connect again.
                if (getSSIDName().contains("VG_PLUG_WF_3")) {
                    showLoadingProgress(getString(R.string.info_wait), false);
                    Handler handler = configHandler;
                    // After a 5 second wait, the config is sent unless an earlier attempt already
                    // completed the SSID step.
                    handler.postDelayed(() -> {
                        if (!isSent) {
                            sendConfig();
                        }
                    }, 5000);
                } else {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            } else {
                requestUserToTurnOnWifi();
            }
        }
    }

    private void requestUserToTurnOnWifi() {
        mAlertHelper.showAlert("", getString(R.string.plz_enable_wifi_cf2),
                getString(R.string.ok), getString(R.string.cancel),
                new AlertHelper.PositiveCallBack() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // From Android 10, apps cannot switch Wi-Fi on themselves, so the settings
                        // screen opens instead. Older versions switch it on directly.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                        } else {
                            wifiManager.setWifiEnabled(true);
                        }
                    }
                }, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                }, false);
    }

    private void sendConfig() {
        new TransferData().sendPlugConfig(
                deviceCode,
                snNo,
                this,
                new TransferData.OnResponseListener() {
                    @Override
                    public void onSuccessResponse(String response) {
                        // Only a non-empty reply starting with "{" is parsed as JSON. Anything
                        // else, or a config status other than "1", ends in the connection error
                        // dialog.
                        if (!TextUtils.isEmpty(response) && response.startsWith("{")) {
                            Gson gson = new Gson();
                            MainConfig mainConfig = gson.fromJson(response, MainConfig.class);
                            if (mainConfig.config.status.equals("1")) {
                                // A fresh Handler is used here, so onDestroy's
                                // removeCallbacksAndMessages on configHandler does not cancel this
                                // pending sendSSID.
                                Handler handler = new Handler();
                                handler.postDelayed(() -> {
                                    sendSSID();
                                }, SSID_COMMAND_DELAY);
                            } else {
                                showErrorDialog();
                            }
                        } else {
                            showErrorDialog();
                        }
                    }

                    @Override
                    public void onErrorResponse(String errorResponse) {
                        if (!isFinishing()) {
                            hideLoadingProgress();
                            mAlertHelper.showAlert("", getString(R.string.error_connection),
                                    getString(R.string.ok), false);
                        }
                    }
                });
    }

    private void sendSSID() {
        new TransferData().sendPlugSSID(snNo,
                ssid,
                password,
                this,
                new TransferData.OnResponseListener() {
                    @Override
                    public void onSuccessResponse(String response) {
                        // The loading dialog is hidden before the reply is checked; on failure,
                        // showErrorDialog then shows the error.
                        hideLoadingProgress();
                        if (!TextUtils.isEmpty(response) && response.startsWith("{")) {
                            Gson gson = new Gson();
                            WiFiConfig wifiConfig = gson.fromJson(response, WiFiConfig.class);
                            if (wifiConfig.wifi.status.equals("1")) {
                                // The plug is marked configured and saved before the confirmation
                                // dialog, so the stored state is updated even if the user never
                                // taps OK.
                                isSent = true;
                                Plug product = mPlugActions.getPlug(snNo);
                                product.setConfigured(true);
                                mPlugActions.updatePlug(product);

                                mAlertHelper.showAlert(getString(R.string.product_reconfigured),
                                        getString(R.string.ok),
                                        (dialogInterface, i) -> {
                                            if (!isFinishing()) {
                                                // A registered plug goes to MainActivity, with the
                                                // static flag telling it to open the plug home when
                                                // it resumes. An unregistered plug goes to CRM
                                                // registration with its serial number.
                                                if (product.isRegistered()) {
                                                    MainActivity.NAVIGATE_TO_PLUG_HOME_ON_RESUME = true;
                                                    Intent mainActivityIntent =
                                                            new Intent(PlugManualConfigConnectActivity.this, MainActivity.class);
                                                    startActivity(mainActivityIntent);
                                                } else {
                                                    Intent intent =
                                                            new Intent(PlugManualConfigConnectActivity.this, CRMRegisterActivity.class);
                                                    intent.putExtra("serial_number", snNo);
                                                    startActivity(intent);
                                                }
                                                finish();
                                            }
                                        }, false);
                            } else {
                                showErrorDialog();
                            }
                        } else {
                            showErrorDialog();
                        }
                    }

                    @Override
                    public void onErrorResponse(String errorResponse) {
                        showErrorDialog();
                    }
                });
    }

    private void showErrorDialog() {
        // The error dialog is skipped once the activity is finishing, so no dialog is shown for a
        // closing window.
        if (!isFinishing()) {
            hideLoadingProgress();
            mAlertHelper.showAlert("", getString(R.string.error_connection),
                    getString(R.string.ok), false);
        }
    }

    private void disconnectAp() {
        // Only acts while the SSID still contains the plug's prefix. On Android 10 and later it
        // unbinds the process from any network and removes the plug's network suggestion.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            if (wifiManager != null) {
                List<WifiNetworkSuggestion> suggestionList = new ArrayList<>();
                String ssid = wifiManager.getConnectionInfo().getSSID();
                if (ssid.contains("VG_PLUG_WF_3")) {
                    connectivityManager =
                            (ConnectivityManager) getApplicationContext()
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.bindProcessToNetwork(null);
                    WifiNetworkSuggestion suggestion =
                            new WifiNetworkSuggestion.Builder()
                                    .setSsid(ssid.startsWith("\"") && ssid.endsWith("\"")
                                            ? ssid.substring(1, ssid.length() - 1) : ssid)
                                    .build();
                    suggestionList.add(suggestion);
                    wifiManager.removeNetworkSuggestions(suggestionList);
                }
            }
        } else {
            if (wifiManager != null) {
                String ssid = getSSIDName();
                if (ssid.contains("VG_PLUG_WF_3")) {
                    // Before Android 10, disconnecting from the current network is enough to leave
                    // the plug's access point.
                    wifiManager.disconnect();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mAlertHelper != null && mAlertHelper.getAlertDialog() != null &&
                mAlertHelper.getAlertDialog().isShowing()) {
            mAlertHelper.getAlertDialog().dismiss();
        }
        // Pending config posts are removed before the activity goes away, so no send runs against
        // a destroyed screen.
        isSent = false;
        configHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        disconnectAp();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK (-1) for request code 172 marks GPS as enabled. Other results leave the
        // flag as it was.
        if (resultCode == -1 && requestCode == 172) {
            isGPSEnabled = true;
        }
    }
}
