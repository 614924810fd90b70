/*
 * Walks the user through provisioning a water heater module over its own Wi-Fi network. The
 * configure button first checks the current SSID. If it does not contain "VERANO", the user is
 * prompted to join that network. Otherwise a progress overlay is shown and setDeviceToken sends
 * the device token; its success chains into setNewWiFiCredentials, and only that second success
 * marks mVerano configured, saves it and passes the serial number to CRMRegisterActivity. Other
 * links skip straight to that hand-off or post an installation request, while onResume keeps
 * asking for fine location until the user denies it.
 */
package com.lorriro.ui.verano;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.TransferData;
import com.lorriro.ui.CRMRegisterActivity;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureActivity extends BaseActivity implements BaseActivity.NetworkStateChanged {

    private AppCompatButton configure;
    private String title;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Set by onConnected when the reported SSID contains the factory name or the stored SSID;
     * onConnectionError clears both together.
     */
    private boolean isUserConnectedDefault = false, isUserConnectedConfigured = false;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    /**
     * Set to true by onRequestPermissionsResult on denial, so onResume stops asking for the rest
     * of this instance's life. It is not persisted, so a new instance of the activity asks again.
     */
    private boolean isLocationPermissionDenied = false;

    private String serialNumber;
    private TextView mInfoText, mAlreadyConfigured, mInstallRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);
        // The title extra is read first because both the toolbar and the configure button label
        // use it.
        this.title = getIntent().getStringExtra("title");
        initHelpers();
        initActions();
        serialNumber = getIntent().getStringExtra("serial_number");
        // initVerano has to run before initComponents, which reads mVerano for its registration
        // state, SSID and key.
        initVerano(serialNumber);
        initToolBar(title, true);
        initComponents();
        initSharedPreference();
        initializeWifiManager();
    }

    private void initComponents() {
        configure = findViewById(R.id.configure);
        mInfoText = findViewById(R.id.infoText);
        mInstallRequest = findViewById(R.id.installRequest);
        mAlreadyConfigured = findViewById(R.id.alreadyConfigured);
        mAlreadyConfigured.setText(Util.getHtmlString(getString(R.string.info_verano_already_configured)), TextView.BufferType.SPANNABLE);
        mInfoText.setText(getString(R.string.info_verano_configure));
        // A device already registered hides both the skip link and the installation-request link,
        // leaving only the configure button.
        if (mVerano.getIsRegistered() == 1) {
            mAlreadyConfigured.setVisibility(View.GONE);
            mInstallRequest.setVisibility(View.GONE);
        }
        configure.setText(title);
        configure.setOnClickListener(view -> {
            // check if currently connected to the module
            if (!getSSIDName().contains("VERANO")) {
                // prompt the user to connect to the verano to configure
                configureWaterHeaterPrompt("VERANO", "12341234", mVerano.isConfigured());
            } else {
                // set device token.
                this.progressHUD = KProgressHUD.create(this)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setCustomView(new SpinView(this))
                        .setLabel(getString(R.string.info_configuring))
                        .setDimAmount(0.5f)
                        .show();

                // The overlay is closed only in the error callbacks or on setNewWiFiCredentials'
                // success, so every exit from the two-step chain has to dismiss it.
                setDeviceToken();
            }
        });

        mAlreadyConfigured.setOnClickListener(view -> {
            // This is a substring match, so any current SSID that embeds the stored one counts.
            // The record is marked configured and saved before registration opens.
            if (getSSIDName().contains(mVerano.getSSID())) {
                mVerano.setConfigured(true);
                mVeranoActions.updateVerano(mVerano);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ConfigureActivity.this, CRMRegisterActivity.class);
                        intent.putExtra("serial_number", mVerano.getSerialNumber());
                        startActivity(intent);
                        finish();
                    }
                });
            } else
                configureWaterHeaterPrompt(mVerano.getSSID(), mVerano.getKey(), mVerano.isConfigured());
        });

        mInstallRequest.setOnClickListener(view -> {
            // The dialog cannot be cancelled by tapping outside it; only Yes sends the request,
            // and No just dismisses it.
            mAlertHelper.showAlert(null, getString(R.string.confirm_installation_request),
                    getString(R.string.yes), getString(R.string.no), (dialogInterface, i) -> {
                        requestInstallation();
                    }, (dialogInterface, i) -> dialogInterface.dismiss(), false);
        });
    }

    /**
     * Second configuration step: sends the stored SSID and the first four characters of the stored
     * key to the module. A key such as "abcd5678" sends "abcd"; a key shorter than four characters
     * makes substring throw before anything is sent.
     */
    private void setNewWiFiCredentials() {
        TransferData transferData = new TransferData();
        transferData.resetWiFiCredentials(this, mVerano.getSSID(),
                mVerano.getKey().substring(0, 4), new TransferData.OnResponseListener() {
                    @Override
                    public void onSuccessResponse(String msg) {
                        if (progressHUD != null && progressHUD.isShowing())
                            progressHUD.dismiss();
                        // On success, the record is marked configured and saved only once the user
                        // taps OK. Registration then opens and this activity finishes, so Back
                        // does not return to it.
                        mAlertHelper.showAlert(getString(R.string.info_configured, mVerano.getName()), getString(R.string.ok),
                                (dialogInterface, i) -> {
                                    if (ConfigureActivity.this != null) {
                                        mVerano.setConfigured(true);
                                        mVeranoActions.updateVerano(mVerano);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(ConfigureActivity.this, CRMRegisterActivity.class);
                                                intent.putExtra("serial_number", mVerano.getSerialNumber());
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                    }
                                }, false);
                    }

                    @Override
                    public void onErrorResponse(String msg) {
                        // On failure, the Wi-Fi receiver is unregistered before the overlay closes
                        // and the error is shown.
                        unRegisterWifiReceiver();
                        if (ConfigureActivity.this != null) {
                            if (progressHUD != null && progressHUD.isShowing())
                                progressHUD.dismiss();
                            mAlertHelper.showAlert(getString(R.string.error_configuration_failed), getString(R.string.ok),
                                    true);

                        }
                    }
                });
    }

    /**
     * First configuration step: pushes mVerano's device token to the module. Only a success moves
     * on to setNewWiFiCredentials, so the credentials step never runs after a failed token step.
     */
    private void setDeviceToken() {
        TransferData transferData = new TransferData();
        transferData.setDeviceToken(this, mVerano.getDeviceToken(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String msg) {
                if (ConfigureActivity.this != null) {
                    setNewWiFiCredentials();
                }
            }

            @Override
            public void onErrorResponse(String msg) {
                // Same failure handling as the credentials step: unregister the receiver, close
                // the overlay, then show the configuration-failed alert.
                unRegisterWifiReceiver();
                if (ConfigureActivity.this != null) {
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();
                    mAlertHelper.showAlert(getString(R.string.error_configuration_failed), getString(R.string.ok),
                            true);

                }
            }
        });
    }

    /**
     * The JSON body carries the stored user id and the device's model id. The headers add the
     * access token and device token to the common JSON headers, and the refresh token goes to the
     * helper separately.
     */
    private void requestInstallation() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            jsonObject.put("product_id", mVerano.getModelId());
            Map<String, String> map = Util.getSimpleJsonRequestHeader();
            map.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            map.put("Device-Token", mVerano.getDeviceToken());
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            this.progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();

            // POSTs through the authenticated helper. Both callbacks close the overlay first; on
            // success the alert shows the server's statusMessage.
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://appserver.example/mobileapps/verano/index.php?installationRequest", refreshToken, map, jsonObject,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (progressHUD != null && progressHUD.isShowing())
                                progressHUD.dismiss();
                            try {
                                // If the response has no statusMessage, the JSONException is only
                                // logged and no alert appears.
                                mAlertHelper.showAlert(response.getString("statusMessage"), getString(R.string.ok), true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing())
                                progressHUD.dismiss();
                            // Volley errors go to the shared Util handler rather than a local
                            // alert.
                            Util.handleResponse(ConfigureActivity.this, error);
                        }
                    });
        } catch (Exception e) {
            // Exceptions raised while building the body or headers are only logged; no alert is
            // shown.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConnected(Context context, WifiInfo wifiInfo) {
        // The factory name is tested first, so an SSID that contains both names sets only
        // isUserConnectedDefault.
        if (wifiInfo.getSSID().contains("VERANO"))
            isUserConnectedDefault = true;
        else if (wifiInfo.getSSID().contains(mVerano.getSSID()))
            isUserConnectedConfigured = true;
    }

    @Override
    public void onConnectionError() {
        isUserConnectedDefault = false;
        isUserConnectedConfigured = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on every resume while location access is missing, until the user denies
        // it. Android hides the real
        // Wi-Fi SSID without it, which would break the VERANO name checks. Both branches send the
        // same request.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && !isLocationPermissionDenied) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            } else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // A denial shows a toast and stops onResume from asking again on this screen.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                    }
                } else {
                    isLocationPermissionDenied = true;
                    // Unlike the fragment's locPer flag, this denial is kept only in memory.
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
