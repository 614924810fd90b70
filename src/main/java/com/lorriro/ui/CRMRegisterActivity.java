/*
 * Shows a product's model, serial number and purchase date, and on submit registers the product
 * with a remote service, then marks it registered in local storage and opens that product type's
 * tutorial. When the screen was started with an "ap_name" extra, submit first moves the phone off
 * the device's access point and back to a network with internet, posts the AP name, and only then
 * registers. State is shared through fields: handleIntent fills serialNumber, mApName, verano and
 * wifiManager, initComponents loads product, and the submit handler, the request callbacks and
 * updateProduct all read them.
 */
package com.lorriro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Inverter;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.entity.Verano;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.TransferData;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.fan.activity.TutorialBldcFanActivity;
import com.lorriro.ui.fan.activity.TutorialFanActivity;
import com.lorriro.ui.inverter.TutorialActivity;
import com.lorriro.ui.plug.activity.PlugTutorialActivity;
import com.lorriro.ui.stabilizer.TutorialStabilizerActivity;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the lookup results and Wi-Fi handles in fields because the registration flow runs across
 * delayed handlers, network callbacks and onResume rather than in one call.
 */
public class CRMRegisterActivity extends BaseActivity {
    private TextView mModel, mSlNo, mDate;
    private TextView tvDateColonLabel, tvDateLabel;
    private AppCompatButton submit;
    private String serialNumber;
    private Verano verano;
    /**
     * Loaded in initComponents by serial number; it stays null when no stored product matches, in
     * which case the detail labels keep their layout text.
     */
    private Product product;

    private ConnectivityManager connectivityManager;
    /**
     * Set only in handleIntent when "ap_name" is present, so disconnectAp checks it for null
     * before use.
     */
    private WifiManager wifiManager = null;


    /**
     * Closes the socket held by TransferData, passing this activity and a null second argument.
     */
    private void closeSocket() {
        new TransferData().closeIrisSocket(CRMRegisterActivity.this, null);
    }

    /**
     * The AP name sent to the server and saved on the Verano; it is derived from
     * mApNameFromConfiguration in handleIntent.
     */
    private String mApName;
    private String mApNameFromConfiguration;
    /**
     * Set true when the user is sent to the Wi-Fi picker and reset to false when the AP-name
     * update is scheduled.
     */
    private boolean isPwdWritten = false;

    /**
     * Returns true only for SIM_STATE_READY, so an absent, locked or not-yet-ready SIM all count
     * as unavailable.
     */
    private boolean simAvailable() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE));
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return true;
        }
        return false;
    }

    /**
     * Any failure in the lookup or the invoke, such as the hidden method being missing, is caught
     * and leaves the result false, so callers treat mobile data as off.
     */
    private boolean isMobileDataEnabled() {

        boolean mobileDataEnabled = false; // Assume disabled
        try {
            // getMobileDataEnabled is hidden, so it is reached through reflection
            connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            Class connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
            Method getMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            mobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mobileDataEnabled;
    }

    /**
     * On Android Q and later the app does not switch Wi-Fi itself: this alert names the current
     * SSID and its OK button opens the system Wi-Fi picker so the user changes network by hand.
     * When the user comes back, onResume runs isVeranoConnected.
     */
    private void connectToOlderNetwork() {


        isPwdWritten = true;

        mAlertHelper.showAlert("", getString(R.string.disconnect_step_1) + " " + getSSIDName() + " " + getString(R.string.disconnect_step_2),
                getString(R.string.ok), (dialog, which) -> {
                    Intent i = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                    startActivity(i);
                }, false);
    }


    /**
     * handleIntent and initComponents use the action objects, so they come after the init calls;
     * initComponents also needs the serialNumber that handleIntent stores, so their order matters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_register);
        initToolBar(getString(R.string.register), true);
        initSharedPreference();
        initHelpers();
        initActions();
        handleIntent();
        initComponents();
    }


    /**
     * "serial_number" is read even when absent, giving null; the Verano and WifiManager are looked
     * up only for the AP-configuration flow signalled by "ap_name".
     */
    private void handleIntent() {
        serialNumber = getIntent().getStringExtra("serial_number");

        if (getIntent().hasExtra("ap_name")) {
            mApNameFromConfiguration = getIntent().getStringExtra("ap_name");

            // Names containing this prefix lose their "C_"; any other name is kept as it is.
            // replace() removes every "C_", so "VG_EWH_WF_2_C_XC_1" becomes "VG_EWH_WF_2_X1".
            if (mApNameFromConfiguration.contains("VG_EWH_WF_2_C_"))
                mApName = mApNameFromConfiguration.replace("C_", "");
            else
                mApName = mApNameFromConfiguration;


            // This Verano is the one later passed to updateAPName for its device token.
            verano = mVeranoActions.getVerano(serialNumber);
            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        }

    }


    private void initComponents() {

        submit = findViewById(R.id.submit);
        // Plugs register directly. In the AP flow the choice depends on the current SSID, the
        // Android version, the SIM and mobile data; with no extra, registration runs at once. The
        // handler reads product, which is only assigned further down in initComponents, but it
        // runs later on a tap, by which time the lookup is done.
        submit.setOnClickListener(view -> {

            if (product != null && product.getProductCode().equals("PLG")) {
                registerProductToCRM();
            } else if (getIntent().hasExtra("ap_name")) {
                // A name containing VG_EWH_WF_2_C_ always contains VG_EWH_WF_2, so this branch is
                // taken whenever the shorter prefix appears in the SSID.
                if (getSSIDName().contains("VG_EWH_WF_2") || getSSIDName().contains("VG_EWH_WF_2_C_")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        connectToOlderNetwork();
                    } else {
                        // Below Q, with a ready SIM and mobile data on, the AP-name post goes out
                        // after three seconds without touching Wi-Fi; with a ready SIM but no data
                        // the saved network is rejoined first; with no ready SIM this branch does
                        // nothing on tap.
                        if (simAvailable()) {
                            if (isMobileDataEnabled())
                                updateApNameAfterThreeSeconds();
                            else
                                connectToOlderNetworkInLowerVersions();
                        }
                    }
                } else {
                    // Here the phone is not on the device's network; without both a ready SIM and
                    // mobile data it still goes through the reconnect path, which posts the AP
                    // name once an SSID is reported.
                    if (simAvailable()) {
                        if (isMobileDataEnabled())
                            updateApNameAfterThreeSeconds();
                        else
                            connectToOlderNetworkInLowerVersions();
                    } else {
                        connectToOlderNetworkInLowerVersions();
                    }
                }
            } else {
                // registerProductToCRM shows the same progress dialog again itself.
                showLoadingProgress(getString(R.string.info_wait), false);
                registerProductToCRM();
            }
        });

        mModel = findViewById(R.id.model);
        tvDateColonLabel = findViewById(R.id.tvDateColonLabel);
        tvDateLabel = findViewById(R.id.tvDateLabel);
        mSlNo = findViewById(R.id.slNo);
        mDate = findViewById(R.id.date);


        // Plugs have no purchase date, so the date value and both of its labels are hidden for
        // code "PLG".
        product = mProductActions.getProductBySerialNumber(serialNumber);
        if (product != null) {
            if (product.getProductCode().equals("PLG")) {
                mDate.setVisibility(View.GONE);
                tvDateColonLabel.setVisibility(View.GONE);
                tvDateLabel.setVisibility(View.GONE);
            } else {
                mDate.setText(product.getPurchaseDate());
            }
            mSlNo.setText(product.getSerialNumber());
            mModel.setText(product.getModelName());
        }


    }

    /**
     * Runs on every resume, including the return from the Wi-Fi picker; while the SSID still
     * contains "VERANO" the settings screen is opened again.
     */
    private void isVeranoConnected() {
        if (getSSIDName().contains("VERANO")) {
            openSettings();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        isVeranoConnected();
    }

    /**
     * Posts the user id with the access token and the product's device token as headers; the
     * refresh token goes to RequestHelper alongside them. Success moves on to updateProduct. Any
     * exception while building the request, such as a JSON error, is caught and printed, and the
     * progress dialog is not hidden.
     */
    private void registerProductToCRM() {
        if (!isFinishing()) {
            try {
                showLoadingProgress(getString(R.string.info_wait), false);
                JSONObject requestJsonObject = new JSONObject();
                requestJsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
                Map<String, String> headers = Util.getSimpleJsonRequestHeader();
                headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
                headers.put("Device-Token", product.getDeviceToken());

                String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
                mRequestHelper.simpleJsonAuthRequestForRegister(Request.Method.POST, "https://vendor.example/mobileapps/verano/index.php?connectproduct",
                        refreshToken, headers, requestJsonObject, new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject resultResponse) {
                                hideLoadingProgress();
                                // The response may arrive after the activity has started
                                // finishing, so the local update and the navigation are skipped
                                // then.
                                if (!isFinishing()) {
                                    updateProduct();
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isFinishing()) {
                                    hideLoadingProgress();
                                    Util.handleResponse(CRMRegisterActivity.this, error);
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the local record by product code: each case copies the name and serial into the
     * "selected" shared preferences, marks the record registered, saves it and opens a tutorial. A
     * walkthrough flag that is missing counts as true, so on first use the tutorial opens. A code
     * not listed leaves the activity open with nothing saved.
     */
    private void updateProduct() {

        switch (product.getProductCode()) {
            case "VR1":
                // This local Verano hides the field of the same name and is read fresh from
                // storage after registration.
                Verano verano = mVeranoActions.getVerano(serialNumber);
                getSharedPreferencesEditor().putString("selectedProductCode", "VR1").apply();
                getSharedPreferencesEditor().putString("selectedProductName", verano.getName()).apply();
                getSharedPreferencesEditor().putString("selectedProductSN", verano.getSerialNumber()).apply();
                getSharedPreferencesEditor().putString("selectedModelName", verano.getModelName()).apply();


                // For Iris or Pebble models, for example a model name containing the Pebble type,
                // the record stores mApName and registered = 1, and the alert's OK saves the AP
                // name, opens the Iris tutorial with is_pebble true, then finishes.
                if (Util.isIrisOrPebble(verano.getModelName())) {
                    verano.setApName(mApName);
                    verano.setIsRegistered(1);
                    mVeranoActions.updateVerano(verano);
                    if (!isFinishing())
                        mAlertHelper.showAlert("", getString(R.string.info_product_configured), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getSharedPreferencesEditor().putString("preference_ap_name", mApName).apply();

                                if (getSharedPreferences().getBoolean("veranoWalkThrough", true)) {
                                    Intent intent = new Intent(CRMRegisterActivity.this, com.lorriro.ui.verano.iris.TutorialActivity.class);
                                    intent.putExtra("is_pebble", verano.getModelName().contains(VeranoConstants.TYPE_PEBBLE) ? true : false);
                                    intent.putExtra("data", true);
                                    startActivity(intent);
                                } else {
                                    // When the walkthrough has already been seen, the goToConnect
                                    // flag is left for the next screen instead of opening the
                                    // tutorial.
                                    getSharedPreferencesEditor().putBoolean("goToConnect", true).apply();
                                }
                                finish();
                            }
                        }, false);
                } else {
                    // Other Verano models reset the static temperature value to 0 and the relay
                    // flag, and clear the internet-connect flag before saving.
                    VeranoConstants.CURRENT_TEMPERATURE_VALUE = 0;
                    VeranoConstants.isRelay = false;
                    verano.setConnectInternet(false);
                    verano.setIsRegistered(1);
                    mVeranoActions.updateVerano(verano);

                    if (getSharedPreferences().getBoolean("veranoWalkThrough", true)) {
                        Intent intent = new Intent(CRMRegisterActivity.this, com.lorriro.ui.verano.TutorialActivity.class);
                        intent.putExtra("data", true);
                        startActivity(intent);
                    } else {
                        getSharedPreferencesEditor().putBoolean("goToConnect", true).apply();
                    }

                    finish();
                }
                break;
            case "SF1":
                Fan fan = mFanActions.getFan(serialNumber);
                getSharedPreferencesEditor().putString("selectedProductCode", "SF1").apply();
                getSharedPreferencesEditor().putString("selectedProductName", fan.getName()).apply();
                getSharedPreferencesEditor().putString("selectedProductSN", fan.getSerialNumber()).apply();
                fan.setRegistered(true);
                mFanActions.updateFan(fan);


                // BLDC fans get their own tutorial, with is_insight_fan added for Insight models;
                // with the walkthrough flag false the activity just finishes.
                if (getSharedPreferences().getBoolean("fanWalkThrough", true)) {

                    if (Util.isBldcFan(product.getModelName())) {
                        Intent intent = new Intent(CRMRegisterActivity.this, TutorialBldcFanActivity.class);
                        if (Util.isInsightFan(product.getModelName()))
                            intent.putExtra("is_insight_fan", true);
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(CRMRegisterActivity.this, TutorialFanActivity.class);
                        startActivity(i);
                    }

                }
                finish();
                break;

            case "PMP":
                Pump pump = mPumpActions.getPump(serialNumber);
                getSharedPreferencesEditor().putString("selectedProductCode", "PMP").apply();
                getSharedPreferencesEditor().putString("selectedProductName", pump.getName()).apply();
                getSharedPreferencesEditor().putString("selectedProductSN", pump.getSerialNumber()).apply();
                pump.setIsRegistered(true);
                mPumpActions.updatePump(pump);

                // Pumps and stabilizers always open their tutorial; no walkthrough preference is
                // checked.
                Intent intentPump = new Intent(CRMRegisterActivity.this, com.lorriro.ui.pump.TutorialActivity.class);
                startActivity(intentPump);
                finish();
                break;
            case "STBR":
                Stabilizer stabilizer = mStabilizerActions.getStabilizer(serialNumber);
                getSharedPreferencesEditor().putString("selectedProductCode", "STBR").apply();
                getSharedPreferencesEditor().putString("selectedProductName", stabilizer.getName()).apply();
                getSharedPreferencesEditor().putString("selectedProductSN", stabilizer.getSerialNumber()).apply();
                stabilizer.setIsRegistered(true);
                mStabilizerActions.updateStabilizer(stabilizer);

                Intent intentStabilizer = new Intent(CRMRegisterActivity.this, TutorialStabilizerActivity.class);
                startActivity(intentStabilizer);
                finish();
                break;
            case "INV":
                Inverter inverter = mInverterActions.getInverter(serialNumber);
                getSharedPreferencesEditor().putString("selectedProductCode", "INV").apply();
                getSharedPreferencesEditor().putString("selectedProductName", inverter.getName()).apply();
                getSharedPreferencesEditor().putString("selectedProductSN", inverter.getSerialNumber()).apply();
                inverter.setRegistered(true);
                mInverterActions.updateInverter(inverter);


                if (getSharedPreferences().getBoolean("inverterWalkThrough", true)) {
                    Intent intent = new Intent(CRMRegisterActivity.this, TutorialActivity.class);
                    // The extra is keyed by VeranoConstants.TYPE_IRIS with the value
                    // VeranoConstants.TYPE_VERANO, as the inverter tutorial receives it.
                    intent.putExtra(VeranoConstants.TYPE_IRIS, VeranoConstants.TYPE_VERANO);
                    intent.putExtra("data", true);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }

                break;

            case "PLG":
                Plug plug = mPlugActions.getPlug(serialNumber);
                getSharedPreferencesEditor().putString("selectedProductCode", "PLG").apply();
                getSharedPreferencesEditor().putString("selectedProductName", plug.getName()).apply();
                getSharedPreferencesEditor().putString("selectedProductSN", plug.getSerialNumber()).apply();
                plug.setRegistered(true);
                mPlugActions.updatePlug(plug);

                // Static flag on MainActivity, set here so that screen can go to the plug home
                // when it resumes.
                MainActivity.NAVIGATE_TO_PLUG_HOME_ON_RESUME = true;

                // finish() only schedules the close, so the code below still runs and can still
                // start the plug tutorial.
                finish();
                if (getSharedPreferences().getBoolean("plugWalkThrough", true)) {
                    Intent intentPlug = new Intent(CRMRegisterActivity.this, PlugTutorialActivity.class);
                    startActivity(intentPlug);
                    finish();
                } else {
                    finish();
                }

                break;
        }
    }

    /**
     * Posts user_id, the Verano's device_token, mApName and the default time zone ID, for example
     * "Europe/London". On success it chains straight into registerProductToCRM, so the CRM call
     * only happens after the AP name is accepted.
     */
    private void updateAPName(Verano verano) {
        try {
            showLoadingProgress(getString(R.string.info_wait), false);
            JSONObject json = new JSONObject();
            json.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            json.put("device_token", verano.getDeviceToken());
            json.put("ap_name", mApName);
            json.put("time_zone", TimeZone.getDefault().getID());

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            String url = "https://vendor.example/mobileapps/verano/index.php?submitMacId";
            getSharedPreferencesEditor().putBoolean("preference_update_mac", true);

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, refreshToken, headers, json, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject resultResponse) {
                    try {
                        registerProductToCRM();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors end the chain: the progress dialog is hidden and registration is not
                    // attempted.
                    if (!isFinishing()) {
                        hideLoadingProgress();
                        Util.handleResponse(CRMRegisterActivity.this, error);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The Handler is created on the calling thread's looper, here the main thread; the request
     * goes out 3000 ms later, after the preceding network change has had that long to take effect.
     */
    private void updateApNameAfterThreeSeconds() {
        isPwdWritten = false;
        showLoadingProgress(getString(R.string.info_wait), false);

        new Handler().postDelayed(() -> {
                    updateAPName(verano);
                }
                , 3000);
    }

    /**
     * Rejoins the network saved under "CONNECTED_NETWORK" (empty string if none) by adding a
     * configuration for it and enabling it, which disables the others. If the SSID still shows the
     * device prefix, the device AP is dropped. If another non-empty SSID is reported, the post
     * runs after 5 s plus the 3 s in updateApNameAfterThreeSeconds, about 8 s in total.
     */
    private void connectToOlderNetworkInLowerVersions() {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = getSharedPreferences().getString("CONNECTED_NETWORK", "");

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // addNetwork returns -1 when the configuration cannot be added; that id is still passed to
        // enableNetwork.
        int networkId = wifiManager.addNetwork(wifiConfig);
        wifiManager.enableNetwork(networkId, true);
        wifiManager.isWifiEnabled();
        if (getSSIDName().contains("VG_EWH_WF_2_C_") || getSSIDName().contains("VG_EWH_WF_2")) {
            disconnectAp();
        } else {
            if (!getSSIDName().isEmpty() && getSSIDName() != null
                    && !getSSIDName().contains("VG_EWH_WF_2_C_") && !getSSIDName().contains("VG_EWH_WF_2")) {
                showLoadingProgress(getString(R.string.info_wait), false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateApNameAfterThreeSeconds();
                    }
                }, 5000);
            } else {
                // With no SSID reported, the reconnect is retried after a second on the main
                // looper rather than by a direct call.
                new Handler().postDelayed(this::connectToOlderNetworkInLowerVersions, 1000);
            }
        }
    }

    /**
     * From Q on, only when wifiManager is set and the SSID carries VG_EWH_WF_2_C_: the process
     * binding is cleared with bindProcessToNetwork(null), the device socket is closed, and the
     * suggestion for that SSID is removed. Below Q it calls disconnect() when the SSID carries the
     * device prefix.
     */
    private void disconnectAp() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (wifiManager != null) {
                List<WifiNetworkSuggestion> suggestionsList = new ArrayList<>();
                if (wifiManager.getConnectionInfo().getSSID().contains("VG_EWH_WF_2_C_")) {
                    connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    connectivityManager.bindProcessToNetwork(null);
                    closeSocket();
                    // The SSID comes back wrapped in quotes, so the regex strips one leading and
                    // one trailing quote: "\"VG_EWH_WF_2_C_A\"" becomes VG_EWH_WF_2_C_A, which
                    // matches how the suggestion is named.
                    WifiNetworkSuggestion networkSuggestion = new WifiNetworkSuggestion.Builder()
                            .setSsid(wifiManager.getConnectionInfo().getSSID().replaceAll("^\"|\"$", ""))
                            .build();

                    suggestionsList.add(networkSuggestion);

                    wifiManager.removeNetworkSuggestions(suggestionsList);

                }
            }
        } else {
            if ((wifiManager != null && getSSIDName().contains("VG_EWH_WF_2_C_")) || getSSIDName().contains("VG_EWH_WF_2")) {
                wifiManager.disconnect();
            }
        }
    }

    /**
     * For a Verano whose model name contains the Iris type, Back only sets RESULT_OK and leaves
     * the screen open; every other product uses the default behaviour. product is read without a
     * null check here.
     */
    @Override
    public void onBackPressed() {


        if (product.getProductCode().equals("VR1")) {
            Verano verano = mVeranoActions.getVerano(serialNumber);
            if (verano.getModelName().contains(VeranoConstants.TYPE_IRIS)) {
                setResult(RESULT_OK);
            } else {
                super.onBackPressed();
            }

        } else {
            super.onBackPressed();
        }
    }
}
