/*
 * Lets a user ask for a password reset by email: the button runs a local check of the field and
 * only then POSTs the address as JSON. The server's "statusMessage" is shown in an alert whose OK
 * closes the screen. Network errors and unreadable responses both reach Util.handleResponse after
 * the spinner is dismissed.
 */
package com.lorriro.ui;

import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.util.Util;
import com.lorriro.validators.InputValidator;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;

import java.util.Map;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity {
    private AppCompatButton mGetPassword;
    private EditText mEmail;
    private TextInputLayout mEmailLayout;
    private RequestHelper mRequestHelper;
    private AlertHelper mAlertHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        initToolBar(getString(R.string.forgot_password), true);
        initComponents();
    }

    private void initComponents() {
        mEmail = findViewById(R.id.email);
        mEmailLayout = findViewById(R.id.emailLayout);
        mRequestHelper = new RequestHelper(this);
        mAlertHelper = new AlertHelper(this);
        mGetPassword = findViewById(R.id.getPassword);
        // The request is sent only when validation passes; otherwise the error stays shown on the
        // field.
        mGetPassword.setOnClickListener(view -> {
            if (validateFields()) {
                getPassword();
            }
        });
    }

    /**
     * An empty field and a malformed address each set their own error on the layout and return
     * false; only an address accepted by InputValidator returns true.
     */
    private boolean validateFields() {
        if (mEmail.getText().toString().isEmpty()) {
            mEmailLayout.setError(getString(R.string.error_enter_email));
        } else if (!InputValidator.validateEmail(mEmail.getText().toString())) {
            mEmailLayout.setError(getString(R.string.error_enter_valid_email));
        } else {
            return true;
        }
        return false;
    }

    private void getPassword() {
        try {
            // The spinner cannot be cancelled, so it stays until one of the request callbacks
            // dismisses it.
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();
            JSONObject map = new JSONObject();
            map.put("email", mEmail.getText().toString());
            // Plain JSON headers only; unlike the authenticated calls, no access token is added.
            final Map<String, String> mHeaders = Util.getSimpleJsonRequestHeader();
            mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?/Users/forgotPassword", mHeaders, map, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.i("Login", response.toString());
                        // The HUD is dismissed before reading the body. A response without
                        // "statusMessage" is reported through the common error handling.
                        if (progressHUD != null && progressHUD.isShowing())
                            progressHUD.dismiss();
                        // OK on the alert finishes the activity and returns the user to the
                        // previous screen.
                        mAlertHelper.showAlert(response.getString("statusMessage"), getString(R.string.ok), (dialog, which) -> finish(), false);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.handleResponse(ForgotPasswordActivity.this, new VolleyError(e));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The same dismissal as on success, so the spinner never covers the error
                    // display.
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();
                    Util.handleResponse(ForgotPasswordActivity.this, error);
                }
            });
        } catch (Exception e) {
        }

    }
}
