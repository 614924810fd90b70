/*
 * Shows an info screen for the inverter named by the "serial_number" extra, then either forwards
 * to ConfigureActivity or sends an installation request. onCreate reads the extras and parses an
 * optional "capacity" JSON string, and the base init calls run before initComponents, which looks
 * up the inverter and product through mInverterActions and mProductActions. An empty serial or an
 * unknown inverter closes the screen with a toast. The install-request button asks for
 * confirmation, posts the user and product ids with auth headers, and shows the server's
 * statusMessage or hands errors to Util.handleResponse.
 */
package com.lorriro.ui.inverter;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Inverter;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureInfoActivity extends BaseActivity {


    private AppCompatButton configure;
    /**
     * jsonReq keeps the raw "capacity" extra and stays null when that extra is absent.
     */
    private String serialNumber, title, jsonReq = null;
    private Inverter mInverter;
    private Product mProduct;
    /**
     * Null unless the "capacity" extra was present and parsed as a JSON object.
     */
    private JSONObject requestObject;
    private ImageView mImageView;
    private TextView mInfoText;
    private TextView mInstallRequest, mAlreadyConfigured;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure);
        // get the intent parameters
        title = getIntent().getStringExtra("title");
        serialNumber = getIntent().getStringExtra("serial_number");
        if (getIntent().hasExtra("capacity")) {
            // A parse failure is only printed; for an extra such as "abc", JSONException leaves
            // requestObject null, so no capacity is forwarded later.
            try {
                jsonReq = getIntent().getStringExtra("capacity");
                requestObject = new JSONObject(jsonReq);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        initHelpers();
        initActions();
        initToolBar(title, true);
        initComponents();
        initSharedPreference();
    }

    private void initComponents() {
        // TextUtils.isEmpty is true for both null and "", so a missing extra also ends the screen;
        // return stops the view setup after finish().
        if (TextUtils.isEmpty(serialNumber)) {
            Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mInverter = mInverterActions.getInverter(serialNumber);

        if (mInverter == null) {
            Toast.makeText(getApplicationContext(), "Not found the inverter with serial number : " + serialNumber, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mProduct = mProductActions.getProductBySerialNumber(serialNumber);
        configure = findViewById(R.id.configure);
        mInfoText = findViewById(R.id.infoText);
        mImageView = findViewById(R.id.imageView);
        mInstallRequest = findViewById(R.id.installRequest);
        mAlreadyConfigured = findViewById(R.id.alreadyConfigured);
        mAlreadyConfigured.setVisibility(View.GONE);


        mImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_inverter));
        // Already configured inverters get the reconfigure wording, others the first-time
        // configure wording; both strings are rendered as HTML.
        if (mInverter.isConfigured()) {
            mInfoText.setText(Html.fromHtml(getString(R.string.info_ups_reconfigure)));
        } else {
            mInfoText.setText(Html.fromHtml(getString(R.string.info_ups_configure)));
        }
        // Registered inverters hide both extra actions; otherwise mInstallRequest keeps its layout
        // visibility.
        if (mInverter.isRegistered()) {
            mAlreadyConfigured.setVisibility(View.GONE);
            mInstallRequest.setVisibility(View.GONE);
        }
        configure.setText(title);
        configure.setOnClickListener(view -> {
            Intent i = new Intent(ConfigureInfoActivity.this, ConfigureActivity.class);
            // FLAG_ACTIVITY_FORWARD_RESULT passes any result set by ConfigureActivity back to
            // whoever started this screen, and finish() below takes this screen off the back
            // stack.
            i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            i.putExtra("serial_number", getIntent().getStringExtra("serial_number"));
            i.putExtra("title", getString(R.string.configure));
            // Capacity is forwarded only when the extra was supplied and parsed.
            if(requestObject != null) {
                i.putExtra("capacity", requestObject.toString());
            }
            startActivity(i);
            finish();
        });

        mAlreadyConfigured.setOnClickListener(view -> {
        });

        mInstallRequest.setOnClickListener(view -> mAlertHelper.showAlert(null, getString(R.string.confirm_installation_request), getString(R.string.yes), getString(R.string.no), (dialog, which) -> {
            requestInstallation();
        }, (dialog, which) -> {
            dialog.dismiss();
        }, false));
    }

    private void requestInstallation() {
        try {
            JSONObject jsonObject = new JSONObject();
            // Request body carries the stored user id and the product's model id under
            // "product_id".
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            jsonObject.put("product_id", mProduct.getModelId());
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            // Device-Token comes from the product found by serial number, while Access-Token comes
            // from stored user preferences.
            headers.put("Device-Token", mProduct.getDeviceToken());

            String url = "https://app.example/mobileapps/verano/index.php?installationRequest";
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            // The HUD cannot be cancelled by the user; only the response or error callback
            // dismisses it.
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2).setCustomView(new SpinView(this))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, refreshToken, headers, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    // Checked before dismissing because progressHUD is a field that other code may
                    // have replaced or already dismissed.
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    try {
                        // A response without "statusMessage" throws JSONException, which is only
                        // printed, so no alert appears in that case.
                        mAlertHelper.showAlert(response.getString("statusMessage"), getString(R.string.ok), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    Util.handleResponse(ConfigureInfoActivity.this, error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
