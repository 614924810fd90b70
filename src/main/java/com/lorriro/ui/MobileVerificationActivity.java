/*
 * Runs phone-number verification by one-time code: the user enters a ten-digit number, requests a
 * code, types the four-digit code and submits it to the server. Each edit to the number resets the
 * code field, so a code is always tied to the number currently shown. Both network calls share one
 * progress dialog field and the same header and token setup, and a verified number is saved to
 * user preferences before the success view appears. When opened from a notification the screen
 * swaps to an in-page success layout; otherwise it shows an alert that closes the activity.
 */
package com.lorriro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.entity.UserPreference;
import com.lorriro.helper.RequestHelper;
import com.lorriro.util.Util;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerificationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Boolean intent extra read once in readArguments; when absent the screen behaves as if it was
     * not opened from a notification.
     */
    public static final String INTENT_EXTRA_IS_FROM_NOTIFICATION = "is_from_notification";

    /**
     * Response key read after a successful verification; a value of "y" in any letter case shows
     * the new-version layout.
     */
    public static final String KEY_NEW_VERSION_PRIVILEGE = "new_version_privilege";

    private TextView getOtpTextView, downloadNowTextView;
    private EditText phoneEditText, otpEditText;
    private AppCompatButton submitButton, homeButton;

    private LinearLayout mobileVerificationLayout, mobileVerificationSuccessLayout, newVersionAvailableLayout;

    /**
     * Chooses between the in-page success layout and the closing alert, and is passed inverted to
     * initToolBar.
     */
    private boolean isFromNotification = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in a fixed order: readArguments sets isFromNotification before
        // initValues uses it, and initComponents binds phoneEditText before initValues writes to
        // it and adds its filter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verification);

        readArguments();
        initSharedPreference();
        initHelpers();
        initActions();
        initComponents();
        initValues();

        // Runs on every onCreate, so the count is also sent again when the system recreates the
        // activity.
        updateMobileVerificationCount();
    }

    private void readArguments() {

        if (getIntent().hasExtra(INTENT_EXTRA_IS_FROM_NOTIFICATION)) {

            isFromNotification = getIntent().getBooleanExtra(INTENT_EXTRA_IS_FROM_NOTIFICATION, false);
        }
    }

    private void initValues() {

        // The second argument is the inverse of isFromNotification.
        initToolBar(getString(R.string.verify_contact_number), !isFromNotification);

        // A stored number is prefilled only if it passes the same check that enables the get-code
        // link.
        if (isValidMobileNumber(mUserPreferenceActions.getKeyValue("contact_phone"))) {

            phoneEditText.setText(mUserPreferenceActions.getKeyValue("contact_phone"));
        }

        // The existing filters are copied first so that appending the leading-zero filter keeps
        // them, rather than replacing them.
        List<InputFilter> existingInputFilters = new ArrayList<>(Arrays.asList(phoneEditText.getFilters()));
        existingInputFilters.add(filter);

        // Convert list back into array and set filters list.
        phoneEditText.setFilters(existingInputFilters.toArray(phoneEditText.getFilters()));
    }

    private boolean isValidMobileNumber(String phoneNumber) {

        // Accepts exactly ten digits not starting with 0: "9876543210" passes, "0987654321" fails
        // the prefix test and "98765" fails the length test.
        return phoneNumber.length() == 10 && !phoneNumber.startsWith("0") && phoneNumber.matches("^\\d{10}$");
    }

    private void initComponents() {

        getOtpTextView = findViewById(R.id.getOtp);
        downloadNowTextView = findViewById(R.id.downloadNow);
        phoneEditText = findViewById(R.id.phone);
        otpEditText = findViewById(R.id.otp);
        submitButton = findViewById(R.id.submit);
        homeButton = findViewById(R.id.homeButton);

        mobileVerificationLayout = findViewById(R.id.mobileVerificationLayout);
        mobileVerificationSuccessLayout = findViewById(R.id.mobileVerificationSuccessLayout);
        newVersionAvailableLayout = findViewById(R.id.newVersionAvailableLayout);

        mobileVerificationLayout.setVisibility(View.VISIBLE);
        // Only the verification form is visible at start; the success layout appears after a
        // verified code.
        mobileVerificationSuccessLayout.setVisibility(View.GONE);

        getOtpTextView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        downloadNowTextView.setOnClickListener(this);

        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The get-code link is enabled only while the number field holds a valid ten-digit
                // number.
                if (phoneEditText.getText().toString().length() == 10 && isValidMobileNumber(phoneEditText.getText().toString())) {
                    getOtpTextView.setEnabled(true);
                } else {
                    getOtpTextView.setEnabled(false);
                }

                // Any change to the number disables and clears the code field and the submit
                // button, so a code received for an earlier number cannot be submitted with a new
                // one.
                otpEditText.setEnabled(false);
                otpEditText.setText("");
                submitButton.setEnabled(false);

                getOtpTextView.setText(R.string.get_otp);
            }
        });

        otpEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Submit is enabled only once the code field holds exactly four characters.
                if (otpEditText.getText().toString().length() == 4) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getOtp:
                getOtp();
                break;
            case R.id.submit:
                verifyOtp();
                break;
            case R.id.homeButton:
                // Opens the main screen and finishes this one, so Back does not return to the
                // verification form.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.downloadNow:
                Util.showSmart2PlayStore(this);
                break;
        }
    }

    /**
     * Sends the number and user id to the code endpoint; on success it unlocks the code field,
     * relabels the link as resend, and focuses the field with the keyboard shown.
     */
    private void getOtp() {

        try {

            // Set input parameters
            JSONObject requestParam = new JSONObject();
            requestParam.put("mobile", phoneEditText.getText().toString());
            requestParam.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            // Set Header
            Map<String, String> headerParam = Util.getSimpleJsonRequestHeader();
            headerParam.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headerParam.put("platform", "2");

            // Server Url
            String url = "https://app.example/mobileapps/verano/index.php?auth/getOTP";

            // The refresh token is handed to the request helper alongside the access-token header.
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            // Show progressbar dialog
            progressHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(this))
                    .setDimAmount(0.5f).show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, refreshToken, headerParam, requestParam, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {

                    try {

                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }

                        otpEditText.setEnabled(true);
                        getOtpTextView.setText(R.string.resend_otp);

                        // Focus and the soft keyboard are requested 200 ms later, after the field
                        // has been enabled, rather than in the same callback step.
                        final Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            otpEditText.requestFocus();
                            otpEditText.requestFocusFromTouch();
                            InputMethodManager lManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            lManager.showSoftInput(otpEditText, 0);
                        }, 200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.i("getOtp", "onErrorResponse");

                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }

                    // Server and network errors are passed to the shared handler, and the code
                    // field stays disabled.
                    Util.handleResponse(MobileVerificationActivity.this, error);
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Submits number, code and user id; on success it saves the number and a verified flag, then
     * shows the success result chosen by isFromNotification.
     */
    private void verifyOtp() {

        try {

            // Set input parameters
            JSONObject requestParam = new JSONObject();
            requestParam.put("mobile", phoneEditText.getText().toString());
            requestParam.put("otp", otpEditText.getText().toString());
            requestParam.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            // Set Header
            Map<String, String> headerParam = Util.getSimpleJsonRequestHeader();
            headerParam.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headerParam.put("platform", "2");

            // Server Url
            String url = "https://app.example/mobileapps/verano/index.php?auth/verifyOTP";

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            // Show progressbar dialog
            progressHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false).setAnimationSpeed(2).setCustomView(new SpinView(this))
                    .setDimAmount(0.5f).show();

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, refreshToken, headerParam, requestParam, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {

                    try {

                        // save verified phone no.
                        mUserPreferenceActions.insertOrUpdateKey(setKeyValue(6, "contact_phone", requestParam.getString("mobile")));

                        // save verification status
                        mUserPreferenceActions.insertOrUpdateKey(setKeyValue(21, "mobile_verified", "Y"));

                        // dismiss progressbar
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }

                        showMobileVerificationSuccessMessage(response);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.i("getOtp", "onErrorResponse");

                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }

                    Util.handleResponse(MobileVerificationActivity.this, error);
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * From a notification, it swaps the form for the success layout and sets the new-version
     * banner from the response; otherwise it shows an alert whose OK button finishes the activity.
     */
    private void showMobileVerificationSuccessMessage(JSONObject response) {

        if (isFromNotification) {

            try {
                // If the key is missing, the banner keeps the visibility it already had.
                if (response != null && response.has(KEY_NEW_VERSION_PRIVILEGE)) {
                    String privilege = response.getString(KEY_NEW_VERSION_PRIVILEGE);

                    if (privilege.toLowerCase().equals("y")) {
                        newVersionAvailableLayout.setVisibility(View.VISIBLE);
                    } else {
                        newVersionAvailableLayout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                // A malformed privilege value is rethrown unchecked instead of being ignored.
                throw new RuntimeException(e);
            }

            mobileVerificationLayout.setVisibility(View.GONE);
            mobileVerificationSuccessLayout.setVisibility(View.VISIBLE);
        } else {
            // The final false is passed to showAlert along with the message, the OK label and a
            // click handler that calls finish().
            mAlertHelper.showAlert(getString(R.string.verification_success_message), getString(R.string.ok), (dialog, which) -> finish(), false);
        }
    }

    /**
     * Builds the preference record used by insertOrUpdateKey from an id, a key and a value.
     */
    private UserPreference setKeyValue(int id, String key, String value) {
        UserPreference userPreference = new UserPreference();
        userPreference.setId(id);
        userPreference.setKey(key);
        userPreference.setValue(value);

        return userPreference;
    }

    // Rejects a leading zero in the phone number
    private InputFilter filter = (source, start, end, dest, dstart, dend) -> {
        // A lone "0" typed at the very start of an empty-prefix position is replaced by "" and
        // dropped; returning null keeps any other input unchanged, and isValidMobileNumber still
        // rejects numbers that begin with 0.
        if (source != null && source.toString().equals("0") && dstart == 0 && dend == 0) {
            return "";
        }
        return null;
    };

    /**
     * Fire-and-forget request with only the user id: no progress dialog is shown, and both
     * outcomes are only logged.
     */
    public void updateMobileVerificationCount() {

        try {

            // Set input parameters
            JSONObject requestParam = new JSONObject();
            requestParam.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            // Set Header
            Map<String, String> headerParam = Util.getSimpleJsonRequestHeader();
            headerParam.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headerParam.put("platform", "2");

            // Server Url
            String url = "https://app.example/mobileapps/verano/index.php?updateMobileVerificationCount";

            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, url, refreshToken, headerParam, requestParam, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.i("MobileVerificationCount", "onResponse");
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.i("MobileVerificationCount", "onErrorResponse");
                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
