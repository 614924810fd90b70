/*
 * Collects a new password and its confirmation, validates them, then posts a sign-up request whose
 * other fields come from the "data" bundle extra on the launching intent. On success it stores the
 * returned user id and tokens, plus the bundle fields, through UserPreferenceActions, and writes
 * email and password to the "lorriro" shared preferences. After the user acknowledges the server's
 * alert, it opens MainActivity in a cleared task. A 409 response shows the server message and
 * leads to LoginActivity; any other failure goes to Util.handleResponse. The inherited progressHUD
 * is shown before the request and dismissed in both callbacks.
 */
package com.lorriro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.entity.UserPreference;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.util.Util;
import com.lorriro.validators.InputValidator;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener, so onClick must filter by view id.
 */
public class PasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText mPassword;
    private EditText mConfirmPassword;
    private TextView signUp;
    private TextInputLayout mPasswordLayout;
    private TextInputLayout mConfirmPasswordLayout;

    /**
     * Built in initComponents; every field below is null until onCreate has run.
     */
    private RequestHelper mRequestHelper;
    private AlertHelper mAlertHelper;
    private DatabaseHelper mDatabaseHelper;
    private UserPreferenceActions mUserPreferenceActions;
    private SharedPreferences mSharedPreferences;
    /**
     * Editor over mSharedPreferences, reused for both writes after a successful sign-up.
     */
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initComponents, because its findViewById calls would
        // otherwise return null.
        setContentView(R.layout.activity_password);
        initToolBar(getString(R.string.sign_up), true);
        initComponents();
    }

    private void initComponents() {
        mRequestHelper = new RequestHelper(this);
        mAlertHelper = new AlertHelper(this);
        mDatabaseHelper = new DatabaseHelper(this);
        mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
        // Private preferences file where the sign-up response handler stores the email and
        // password.
        mSharedPreferences = this.getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        mPassword = findViewById(R.id.password);
        mConfirmPassword = findViewById(R.id.confirmPassword);
        signUp = findViewById(R.id.signUp);
        mPasswordLayout = findViewById(R.id.passwordLayout);
        mConfirmPasswordLayout = findViewById(R.id.confirmPasswordLayout);

        signUp.setOnClickListener(this);
    }

    /**
     * Checks the password fields in a fixed order and sets only the first failing error, so at
     * most one message shows. For example, with password "abc" failing InputValidator, only the
     * length error appears and the confirmation is not checked. Returns true only when all four
     * checks pass.
     */
    private boolean validateFields() {
        // Both errors are cleared first so a message from an earlier attempt does not linger after
        // the input is corrected.
        mPasswordLayout.setError(null);
        mConfirmPasswordLayout.setError(null);
        if (mPassword.getText().toString().isEmpty()) {
            mPasswordLayout.setError(this.getString(R.string.error_enter_password));
        } else if (!InputValidator.validatePassword(mPassword.getText().toString())) {
            // The 8 is only formatted into the message text; the actual rule lives in
            // InputValidator.validatePassword.
            mPasswordLayout.setError(String.format(this.getString(R.string.error_password_length), 8));
        } else if (mConfirmPassword.getText().toString().isEmpty()) {
            mConfirmPasswordLayout.setError(this.getString(R.string.error_enter_password));
        } else if (!mConfirmPassword.getText().toString().equals(mPassword.getText().toString())) {
            mConfirmPasswordLayout.setError(this.getString(R.string.error_password_do_not_match));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Requires the launching intent to carry a "data" bundle. Every key is copied into the request
     * body under the same name. A key missing from the bundle yields null, and org.json's put with
     * a null value leaves that field out of the body.
     */
    private void doSignUp() {
        try {
            final Bundle mBundle = getIntent().getBundleExtra("data");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", mBundle.getString("title"));
            jsonObject.put("name", mBundle.getString("name"));
            jsonObject.put("email", mBundle.getString("email"));
            jsonObject.put("address", mBundle.getString("address"));
            jsonObject.put("contact_phone", mBundle.getString("contact_phone"));
            jsonObject.put("state", mBundle.getString("state"));
            jsonObject.put("district", mBundle.getString("district"));
            jsonObject.put("city", mBundle.getString("city"));
            jsonObject.put("landmark", mBundle.getString("landmark"));
            jsonObject.put("zip", mBundle.getString("zip"));
            jsonObject.put("alternative_number", mBundle.getString("alternative_number"));
            jsonObject.put("preferred_language", mBundle.getString("preferred_language"));
            jsonObject.put("country_code", mBundle.getString("country_code"));
            jsonObject.put("country_name", mBundle.getString("country_name"));
            jsonObject.put("time_zone_id", mBundle.getString("time_zone_id"));
            jsonObject.put("time_zone_name", mBundle.getString("time_zone_name"));
            jsonObject.put("password", mPassword.getText().toString());
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            // The HUD is non-cancellable so the user cannot dismiss it mid-request. It is created
            // only after every put has succeeded, so a JSONException above never leaves it
            // showing.
            progressHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(this)).setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f).show();
            // Unauthenticated JSON POST; no token exists yet at sign-up.
            mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://service.example/mobileapps/verano/index.php?submitprofilenew", headers, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.i("Registration", response.optString("statusMessage"));
                        // Dismissed before any parsing, so a malformed response still closes the
                        // HUD before the catch below runs.
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        // Throws if "userDetails" is absent, which skips the preference writes and
                        // the alert. Missing fields inside it are caught within saveUserPreference
                        // instead.
                        saveUserPreference(response.getJSONObject("userDetails"));
                        mEditor.putString("email", mBundle.getString("email")).apply();
                        mEditor.putString("password", mPassword.getText().toString()).apply();
                        // Navigation happens only from the alert button's callback, so the user
                        // sees the server message first.
                        mAlertHelper.showAlert(response.getString("statusMessage"), getString(R.string.ok), (dialog, i) -> {
                            Intent intent = new Intent(PasswordActivity.this, MainActivity.class);
                            // NEW_TASK plus CLEAR_TASK empties the back stack, so Back cannot
                            // return to the sign-up screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            supportFinishAfterTransition();
                        }, false);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Util.handleResponse(PasswordActivity.this, new VolleyError(ex));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    handleError(error);
                }
            });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes each value under a fixed id: 0 to 2 come from the server response, and the rest from
     * the bundle. Id 11 is not used here. Because the three response reads come first, a missing
     * token aborts before any bundle field is written.
     */
    private void saveUserPreference(JSONObject jsonObject) {
        try {
            final Bundle mBundle = getIntent().getBundleExtra("data");
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(0, "user_id", jsonObject.getString("user_id")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(1, "access_token", jsonObject.getString("access_token")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(2, "refresh_token", jsonObject.getString("refresh_token")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(3, "name", mBundle.getString("name")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(4, "email", mBundle.getString("email")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(5, "address", mBundle.getString("address")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(6, "contact_phone", mBundle.getString("contact_phone")));

            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(7, "state", mBundle.getString("state")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(8, "district", mBundle.getString("district")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(9, "landmark", mBundle.getString("landmark")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(10, "zip", mBundle.getString("zip")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(12, "city", mBundle.getString("city")));

            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(13, "title", mBundle.getString("title")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(14, "alternative_number", mBundle.getString("alternative_number")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(15, "preferred_language", mBundle.getString("preferred_language")));

            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(16, "country_code", mBundle.getString("country_code")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(17, "country_name", mBundle.getString("country_name")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(18, "time_zone_id", mBundle.getString("time_zone_id")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(19, "time_zone_name", mBundle.getString("time_zone_name")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh UserPreference entity for a single insertOrUpdateKey call.
     */
    private UserPreference setKeyValue(int id, String key, String value) {
        UserPreference userPreference = new UserPreference();
        userPreference.setId(id);
        userPreference.setKey(key);
        userPreference.setValue(value);
        return userPreference;
    }

    /**
     * A 409 is handled locally: the response body is parsed as JSON and its statusMessage is shown
     * with a button leading to LoginActivity. If the body is not JSON or lacks statusMessage, the
     * exception is only logged. Errors with no network response, or any other status, go to
     * Util.handleResponse.
     */
    private void handleError(final VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
            try {
                JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));
                mAlertHelper.showAlert(jsonObject.getString("statusMessage"), getString(R.string.ok), (dialog, i) -> {
                    // Cleared task again, so the login screen becomes the only activity.
                    Intent intent = new Intent(PasswordActivity.this, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Util.handleResponse(this, error);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the sign-up view is handled; the request is sent only when validateFields passes.
        if (id == R.id.signUp) {
            if (validateFields()) {
                doSignUp();
            }
        }
    }
}
