/*
 * Screen that collects a Wi-Fi network name and password for a heater and hands them to the pump
 * ConfigureActivity, then finishes so that screen takes its place. onCreate reads the serial
 * number, config code, model and device code from the launching intent before it sets up the
 * views. The SSID can be typed or picked with SSIDPickerActivity, and a security spinner shows or
 * hides the password fields. A separate link posts an installation request for the product and
 * shows the server's status message.
 */
package com.lorriro.ui.verano;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.entity.Verano;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.VeranoConstants;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigInfoPebbleActivity extends BaseActivity implements View.OnClickListener {
    private String serialNumber;
    private Verano mVerano;
    private Product mProduct;
    private AppCompatButton configure;
    private TextView mInfoText, mInstallRequest, importantText;
    private AppCompatSpinner mSecurityMode;
    private ImageView mScan;
    private EditText mSSID, mPassword;
    private CheckBox mCheckBox;
    /**
     * Spinner entries: position 0 is the secured mode and needs a password, position 1 hides the
     * password fields.
     */
    private String[] securityType = {"Secured", "Not secured"};
    private ArrayAdapter<String> securityAdaptor;
    private TextInputLayout mSSIDLayout,mPasswordLayout;
    /**
     * Request code used to pick out SSIDPickerActivity results in onActivityResult.
     */
    private final int REQUEST_SSID = 100;
    private String productModel;
    private String pdtType;
    /**
     * Length above which the SSID and password fields show an error; longer text can still be
     * typed.
     */
    private final int MAX_INPUT_LENGTH = 32;
    private String deviceCode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configinfo_pebble);
        this.serialNumber = getIntent().getStringExtra("serial_number");
        this.pdtType=getIntent().getStringExtra("product_config_code");
        // The optional extras fall back to the empty string, so the later isEmpty and equals
        // checks need no null test; serial_number and product_config_code have no fallback.
        this.productModel=getIntent().hasExtra("productModel") ? getIntent().getStringExtra("productModel"):"";
        this.deviceCode=getIntent().hasExtra("device_code") ? getIntent().getStringExtra("device_code"):"";
        initHelpers();
        initActions();
        // initComponents uses mVeranoActions and mProductActions, so it comes after initHelpers
        // and initActions.
        initComponents();
        initSharedPreference();
        // Static flag on MainActivity, visible to the whole app once this screen opens.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        closeKeyBoardOnClick(findViewById(R.id.rootView));
    }

    private void initComponents() {
        initToolBar(getString(R.string.configure_heater), true);
        // Both records are looked up by the serial number from the intent.
        mVerano = mVeranoActions.getVerano(serialNumber);
        mProduct = mProductActions.getProductBySerialNumber(serialNumber);
        configure = findViewById(R.id.configure);
        mInfoText = findViewById(R.id.infoText);
        importantText = findViewById(R.id.importantText);
        mInstallRequest = findViewById(R.id.installRequest);
        mScan = findViewById(R.id.scan);
        mSSID = findViewById(R.id.ssid);
        mPassword = findViewById(R.id.password);
        mCheckBox = findViewById(R.id.checkBox);
        mSecurityMode = findViewById(R.id.securityMode);
        mSSIDLayout  = findViewById(R.id.ssidLayout);
        mPasswordLayout  = findViewById(R.id.passwordLayout);
        setEditTextMaxLength(mSSID,mSSIDLayout,MAX_INPUT_LENGTH,getString(R.string.max_char_limit_pump));
        setEditTextMaxLength(mPassword,mPasswordLayout,MAX_INPUT_LENGTH,getString(R.string.max_char_limit_pwd_pump));

        mScan.setOnClickListener(this);
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // If it is checked then show password else hide password
            if (isChecked) {
                mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            } else {
                mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            }

        });
        securityAdaptor = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, securityType);
        mSecurityMode.setAdapter(securityAdaptor);
        mInfoText.setText(Html.fromHtml(getString(R.string.info_pebble_configure)));
        importantText.setText(Html.fromHtml(getString(R.string.info_imp_pebble_configure)));
        // A registered device hides the installation-request link; any other value leaves it
        // visible.
        if (mVerano.getIsRegistered() == 1) {
            mInstallRequest.setVisibility(View.GONE);
        }
        configure.setText(getString(R.string.configure));
        configure.setOnClickListener(view -> {
                if (validateFields()) {
                    Intent intent = new Intent(this, com.lorriro.ui.pump.ConfigureActivity.class);
                    // FORWARD_RESULT passes this activity's result duty on to ConfigureActivity,
                    // so a caller that started this screen for a result gets it from there after
                    // finish.
                    intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    intent.putExtra("serial_number", getIntent().getStringExtra("serial_number"));
                    if(!TextUtils.isEmpty(productModel))
                        intent.putExtra("productModel",productModel);
                    // Network fields are added only for the WATER_HEATER config code combined with
                    // the TYPE_PEBBLE model. Other products get only serial, model, title and
                    // config code.
                    if(pdtType.equals("WATER_HEATER") && productModel.equals(VeranoConstants.TYPE_PEBBLE)) {
                        intent.putExtra("model_code", deviceCode);
                        intent.putExtra("ssid_name", mSSID.getText().toString().trim());
                        // The password is sent only in the secured mode, and a blank or space-only
                        // password is left out; an absent password is how the not-secured mode
                        // reaches the next screen.
                        if(mSecurityMode.getSelectedItemPosition() == 0 && !TextUtils.isEmpty(mPassword.getText().toString().trim()))
                            intent.putExtra("ssid_password", mPassword.getText().toString().trim());
                    }
                    intent.putExtra("title", getString(R.string.configure));
                    intent.putExtra("product_config_code",pdtType);
                    startActivity(intent);
                    finish();
                }

        });

        mSecurityMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 (Secured) shows the password field and its show-password box;
                // position 1 (Not secured) hides both.
                switch (position) {
                    case 0: {
                        mCheckBox.setVisibility(View.VISIBLE);
                        mPasswordLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 1: {
                        mCheckBox.setVisibility(View.GONE);
                        mPasswordLayout.setVisibility(View.GONE);
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        mInstallRequest.setOnClickListener(view -> {
            mAlertHelper.showAlert(null, getString(R.string.confirm_installation_request), getString(R.string.yes), getString(R.string.no), (dialog, which) -> {
                // Yes sends the request; No only closes the dialog.
                requestInstallation();
            }, (dialog, which) -> {
                dialog.dismiss();
            }, false);
        });
    }
    /**
     * Sets message on the layout while the text is longer than length and clears it once the text
     * is back within the limit. With 32, the 33rd character sets the error and deleting one clears
     * it; the text itself is never cut.
     */
    public void setEditTextMaxLength(EditText editText,TextInputLayout inputLayout, int length,String message) {
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editText.getText().length() > length) {
                    inputLayout.setError(message);
                } else {
                    inputLayout.setError(null);
                }
            }

            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scan) {
            Intent intent = new Intent(this, SSIDPickerActivity.class);
            startActivityForResult(intent, REQUEST_SSID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SSID && resultCode == RESULT_OK) {
            // Fills the SSID from the picker's ssid_name extra; a cancelled or other result leaves
            // the field unchanged.
            mSSID.setText(data.getStringExtra("ssid_name"));
        }
    }

    /**
     * Checks stop at the first failure and set an error on that field only; a password is required
     * only when the secured mode is selected.
     */
    private boolean validateFields() {
        if (mSSID.getText().toString().isEmpty()) {
            mSSIDLayout.setError(getString(R.string.error_enter_ssid));
            return false;
        }
        else if (mSecurityMode.getSelectedItemPosition() == 0 && mPassword.getText().toString().isEmpty()) {
            mPasswordLayout.setError(getString(R.string.error_enter_password));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Posts the user id and the product's model id, with the access and device tokens as headers;
     * the refresh token is passed to the request helper alongside them.
     */
    private void requestInstallation() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            jsonObject.put("product_id", mProduct.getModelId());
            Map<String, String> requestHeader = Util.getSimpleJsonRequestHeader();
            requestHeader.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            requestHeader.put("Device-Token", mProduct.getDeviceToken());
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            // The HUD cannot be cancelled, so the user waits for a reply; both callbacks dismiss
            // it.
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f).show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?installationRequest", refreshToken, requestHeader, jsonObject, new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            try {
                                // Shows the server's statusMessage; a reply without that field is
                                // only logged.
                                mAlertHelper.showAlert(jsonObject.getString("statusMessage"), getString(R.string.ok), true);
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            // Error display is left to the shared Util handler.
                            Util.handleResponse(ConfigInfoPebbleActivity.this, error);

                        }
                    }
            );
        } catch (Exception e) {
            // A failure while building the JSON body or headers is logged, and no request is sent.
            e.printStackTrace();

        }
    }


}
