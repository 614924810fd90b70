/*
 * Shows a setup info screen for one device, chosen by the serial number and product code passed in
 * the intent, and routes the user to the matching setup flow. onCreate reads the extras.
 * initComponents then picks the toolbar title and device loader by product code, and
 * identifyProduct fills in the info text and button label. The configure button sends plugs to the
 * internet settings screen once both location permissions are held, asking for them first on
 * Android 6 and later, with onRequestPermissionsResult picking up from there. It sends other
 * products to ConfigureActivity. The install link posts an installation request and shows the
 * server's status message.
 */
package com.lorriro.ui.pump;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Fan;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Product;
import com.lorriro.entity.Pump;
import com.lorriro.entity.Stabilizer;
import com.lorriro.entity.Verano;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.plug.PlugConstants;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.plug.activity.PlugInternetSettingsActivity;
import com.lorriro.ui.plug.activity.PlugManualConfigInfoActivity;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigInfoActivity extends BaseActivity {

    private TextView mAlreadyConfigured, mInfoText,mInstallRequest;
    private ImageView mImageView;
    private Pump mPump;
    private Plug mPlug;
    private Fan mFan;
    private Stabilizer mStabilizer;
    private AppCompatButton configure,btnManualMode;
    private Verano mVerano;
    private Product mProduct;
    private String title;
    private String serialNumber;
    private String pdtType;
    private String productModel;
    /**
     * Request code that ties the requestPermissions call in the configure handler to the check in
     * onRequestPermissionsResult.
     */
    private final int PERMISSION_LOCATION = 8001;
    /**
     * fromSettings starts empty and only changes when the launching intent carries a from_settings
     * extra, so the isEmpty check before starting plug settings has a value to test.
     */
    private String fromSettings="", snNo,deviceCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configinfo);
        serialNumber = getIntent().getStringExtra("serial_number");
        // The product code has no default, yet initComponents calls equals on it, so callers must
        // always supply product_config_code.
        pdtType = getIntent().getStringExtra("product_config_code");
        // Missing model and device code become empty strings, so the later isEmpty and equals
        // checks on them need no null guard.
        productModel = getIntent().hasExtra("productModel") ? getIntent().getStringExtra("productModel") : "";
        deviceCode = getIntent().hasExtra("device_code") ?  getIntent().getStringExtra("device_code"): "";

        initHelpers();
        initActions();
        // Must follow setContentView, because it looks up views from this layout.
        initComponents();
        initSharedPreference();
    }

    private void navigateToPlugInternetSettings() {
        // Replaces any device_code extra with the code stored on the loaded plug record, so mPlug
        // must already be loaded.
        deviceCode = mPlug.getDeviceCode();

        snNo = getIntent().getStringExtra("serial_number");

        if(getIntent().hasExtra("from_settings"))
            fromSettings = getIntent().getStringExtra("from_settings");

        Intent intent = new Intent(this, PlugInternetSettingsActivity.class);
        intent.putExtra("serial_number", snNo);
        intent.putExtra("FROM_CONFIG",true);
        intent.putExtra("CONFIG_TYPE", PlugConstants.ConfigType.SMART);
        intent.putExtra("device_code", deviceCode);
        // Forwards a fixed "from_settings" marker rather than the received value; only its
        // presence matters.
        if(!fromSettings.isEmpty())
            intent.putExtra("from_settings", "from_settings");
        // The access point name comes from getSSIDName, which is inherited rather than defined
        // here.
        intent.putExtra("AP_NAME_FROM_CONFIG", getSSIDName());
        startActivity(intent);
        // Finishing removes this screen, so going back from plug settings skips it.
        finish();
    }

    private void initComponents() {

        mImageView = findViewById(R.id.ivPump);

        // Only these four codes set a toolbar and load a device; any other code leaves the device
        // fields null and identifyProduct does nothing.
        if(pdtType.equals("PUMP")){
            initToolBar(getString(R.string.configure_pump), true);
            loadPump();
        } else if(pdtType.equals("PLG")){
            initToolBar(getString(R.string.configure_plug), true);
            loadPlug();
        } else if(pdtType.equals("FAN")){
            initToolBar(getString(R.string.configure_fan), true);
            loadFan();
        }else if(pdtType.equals("STABILIZER")){
            initToolBar(getString(R.string.configure_stabilizer), true);
            loadStabilizer();
        }

        // mProduct supplies the model id and device token that requestInstallation sends.
        mProduct = mProductActions.getProductBySerialNumber(serialNumber);
        configure = findViewById(R.id.configure);
        mInfoText = findViewById(R.id.infoText);
        mInstallRequest = findViewById(R.id.installRequest);
        mAlreadyConfigured = findViewById(R.id.alreadyConfigured);
        // Hidden from the start; the configureX methods only ever hide it again, never show it.
        mAlreadyConfigured.setVisibility(View.GONE);
        btnManualMode = findViewById(R.id.btnManualMode);
        // Manual setup is offered only for plugs; the click handler checks the code again before
        // acting.
        btnManualMode.setVisibility(pdtType.equals("PLG") ? View.VISIBLE: View.GONE);

        // Runs after the views are found and the device is loaded, because it writes to mInfoText
        // and configure and reads mPump, mPlug, mFan or mStabilizer.
        identifyProduct();

        btnManualMode.setOnClickListener(view -> {
            if(pdtType.equals("PLG")){
                Intent intent = new Intent(ConfigInfoActivity.this, PlugManualConfigInfoActivity.class);
                intent.putExtra("serial_number", serialNumber);
                startActivity(intent);
                finish();
            }
        });

        configure.setOnClickListener(view -> {
            if(pdtType.equals("PLG")){
                // navigate to plug configuration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Both coarse and fine location must be granted; if either is missing, both
                    // are requested together.
                    if (ContextCompat.checkSelfPermission(ConfigInfoActivity.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ConfigInfoActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                        navigateToPlugInternetSettings();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_LOCATION);
                    }
                } else {
                    navigateToPlugInternetSettings();
                }

            }else {
                Intent intent = new Intent(ConfigInfoActivity.this, ConfigureActivity.class);
                // Forwards any result from ConfigureActivity to the activity that started this
                // one, which works because this screen finishes right after.
                intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                intent.putExtra("serial_number", getIntent().getStringExtra("serial_number"));
                if (!TextUtils.isEmpty(productModel)) {
                    intent.putExtra("productModel", productModel);
                }

                // model_code is sent only for pebble water heaters and fans; a fan opened without
                // device_code still sends an empty string here.
                if ((pdtType.equals("WATER_HEATER") && productModel.equals(VeranoConstants.TYPE_PEBBLE)) || pdtType.equals("FAN")) {
                    intent.putExtra("model_code", deviceCode);
                }
                intent.putExtra("title", getString(R.string.configure));
                intent.putExtra("product_config_code", pdtType);
                startActivity(intent);
                finish();
            }

        });

        mAlreadyConfigured.setOnClickListener(view -> {
        });

        mInstallRequest.setOnClickListener(view -> {
            // Asks for confirmation first; Yes calls requestInstallation and No just closes the
            // dialog.
            mAlertHelper.showAlert(null
                    , getString(R.string.confirm_installation_request)
                    , getString(R.string.yes)
                    , getString(R.string.no)
                    , (dialog, which) -> requestInstallation()
                    , (dialog, which) -> dialog.dismiss()
                    , false
            );
        });

    }

    private void identifyProduct() {
        if(pdtType.equals("PUMP")){
            configurePump();
            configure.setText(getString(R.string.configure_pump));
        } else if(pdtType.equals("PLG")) {
            configurePlug();
            configure.setText(getString(R.string.configure));
        }else if(pdtType.equals("FAN")) {
            configureFan();
            configure.setText(getString(R.string.configure));
        }else if(pdtType.equals("STABILIZER")) {
            configureStabilizer();
            configure.setText(getString(R.string.configure));
        }
    }

    private void loadStabilizer() {
        mStabilizer = mStabilizerActions.getStabilizer(serialNumber);
        mImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_stabilizer_model));
    }

    private void loadPump() {
        mPump = mPumpActions.getPump(serialNumber);
        mImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pump_model));
    }

    private void loadPlug() {
        mPlug = mPlugActions.getPlug(serialNumber);
        mImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_plug_model));
    }

    private void configurePlug() {
        mInfoText.setText(Html.fromHtml(getString(R.string.info_plug_configure)));

        // For a registered plug, both the already-configured link and the install request link are
        // hidden.
        if (mPlug.isRegistered()) {
            mAlreadyConfigured.setVisibility(View.GONE);
            mInstallRequest.setVisibility(View.GONE);
        }
    }

    private void loadFan() {
        mFan = mFanActions.getFan(serialNumber);
        mImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_fan_model));
        // A transparent background is set only for fans; the other loaders leave the image
        // background unchanged.
        mImageView.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
    }

    private void configurePump() {
        if (mPump.isConfigured()) {
            mInfoText.setText(Html.fromHtml(getString(R.string.info_pump_configure)));
        } else {
            mInfoText.setText(Html.fromHtml(getString(R.string.info_pump_configure)));
        }

        if (mPump.isRegistered()) {
            mAlreadyConfigured.setVisibility(View.GONE);
            mInstallRequest.setVisibility(View.GONE);
        }
    }

    private void configureFan() {

        // Looks up the product record by the fan's serial so Util.isInsightFan can choose between
        // the two info texts based on its model name.
        Product product = mProductActions.getProductBySerialNumber(mFan.getSerialNumber());

        if (Util.isInsightFan(product.getModelName())) {
            mInfoText.setText(Html.fromHtml(getString(R.string.info_insight_fan_configure)));
        } else {
            mInfoText.setText(Html.fromHtml(getString(R.string.info_fan_configure)));
        }

        if (mFan.isRegistered()) {
            mAlreadyConfigured.setVisibility(View.GONE);
            mInstallRequest.setVisibility(View.GONE);
        }
    }

    private void configureStabilizer() {
        if (mStabilizer.isConfigured()) {
            mInfoText.setText(Html.fromHtml(getString(R.string.info_stabilizer_configure)));
        } else {
            mInfoText.setText(Html.fromHtml(getString(R.string.info_stabilizer_configure)));
        }

        if (mStabilizer.isRegistered()) {
            mAlreadyConfigured.setVisibility(View.GONE);
            mInstallRequest.setVisibility(View.GONE);
        }
    }

    private void requestInstallation() {
        try {
            JSONObject postData = new JSONObject();
            // The user id and tokens are read from stored preferences rather than from this
            // screen's intent.
            postData.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            postData.put("product_id", mProduct.getModelId());


            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            // The device token comes from mProduct, so the product must have been found by serial
            // number in initComponents.
            headers.put("Device-Token", mProduct.getDeviceToken());

            // The refresh token is handed to the request helper separately from the headers, next
            // to the access token header.
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            // The progress dialog cannot be cancelled, so the screen stays blocked until one of
            // the two callbacks dismisses it.
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();
            String requestUrl = "https://appserver.example/mobileapps/verano/index.php?installationRequest";
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, requestUrl, refreshToken, headers, postData, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {

                    // Each callback dismisses the progress dialog first, so it closes whether the
                    // request succeeds or fails.
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }

                    try {
                        // Shows the server's statusMessage; if that field is missing, the
                        // JSONException is only printed and no alert appears, though the dialog is
                        // already closed.
                        mAlertHelper.showAlert(
                                response.getString("statusMessage"),
                                getString(R.string.ok),
                                true
                        );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }

                    // Network and HTTP errors go to Util.handleResponse, which handles them for
                    // this activity.
                    Util.handleResponse(ConfigInfoActivity.this, error);
                }
            });

        } catch (Exception e) {
            // Any failure while building the body, headers or request is only printed, so the user
            // gets no message.
            e.printStackTrace();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Returns at the first permission that was not granted. Otherwise, if any result came
        // back, it goes on to plug setup.
        if (requestCode == PERMISSION_LOCATION && grantResults.length > 0) {

            // For example, results {GRANTED, DENIED} return at the second entry; an empty array,
            // as when the prompt is cancelled, is already excluded by the length check.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED)
                    return;
            }

            navigateToPlugInternetSettings();
        }
    }
}
