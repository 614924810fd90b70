/*
 * Runs the sign-in screen: it asks for runtime permissions, fills in saved credentials, checks the
 * input, posts a login request and, on success, stores tokens and profile data before opening the
 * main screen. A login response goes to handleLoginSuccess, which saves the tokens through
 * UserPreferenceActions and then calls getUserProfile. That request's handler writes the profile
 * in a background task and starts MainActivity. The progress HUD created in doLogin stays up
 * across both requests and is hidden only on the failure paths. All button taps go through
 * onClick, which also opens the user assistance, demo and calculator entry points.
 */
package com.lorriro.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.SolarCalculatorActivity;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.constant.Constants;
import com.lorriro.entity.UserPreference;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.demo.DemoMainActivity;
import com.lorriro.util.Util;
import com.lorriro.validators.InputValidator;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so each button registered in initComponents is told apart in
 * onClick by its view id.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView mForgotPassword,demo,tvSolarCalc;
    private AppCompatButton mSignIn, mSignUp;
    private EditText mEmail, mPassword;
    private TextInputLayout mEmailLayout, mPasswordLayout;
    private TextView mUserAssistance;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private CheckBox rememberMe;
    private AlertDialog alertDialog;
    private RequestHelper mRequestHelper;
    private DatabaseHelper mDatabaseHelper;
    private UserPreferenceActions mUserPreferenceActions;
    /**
     * Filled in onCreate with a different set for each API level, before the permission check
     * reads it.
     */
    private String[] PERMISSIONS;
    /**
     * Starts empty and is replaced in initComponents; its order must match the assistance dialog
     * items, because a tapped position is looked up here.
     */
    private List<String> productNames = new ArrayList<>();
    private Gson gson;
    private AlertDialog calculatorDialog;
    private Boolean alarmPermissionAlertShown = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // From API 33 on, media-image and notification permissions take the place of the old
        // external-storage pair; older devices ask for storage read and write instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS = new String[]{

                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.POST_NOTIFICATIONS


            };
        }else {
           PERMISSIONS = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
    }

        // The request is made only when at least one permission is missing, with request code 1.
        // It runs asynchronously, so the setup calls below go on without waiting for the user's
        // answer.
        if (!Util.hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1 );
        }
        // checkSessionExpired runs last; it only shows a dialog and reads nothing that the earlier
        // steps set up.
        initSharedPreference();
        initHelpers();
        initActions();
        initComponents();
        checkSessionExpired();

    }

    /**
     * The SESSION_EXPIRED extra defaults to false, so a normal launch shows nothing. The dialog is
     * kept in alertDialog so onDestroy can dismiss it.
     */
    private void checkSessionExpired() {

        boolean isSessionExpired = getIntent().getBooleanExtra("SESSION_EXPIRED", false);

        if (isSessionExpired){
            alertDialog = new AlertHelper(LoginActivity.this).showAlert(getString(R.string.error_session_expired), getString(R.string.ok), ((dialogInterface, i) -> {

                dialogInterface.dismiss();

            }), false);
        }
    }



    /**
     * Creates the request, database and preference helpers that the login and profile steps use
     * later. It then binds the views and restores the remember-me state and saved credentials.
     */
    private void initComponents() {
        this.mRequestHelper = new RequestHelper(this);
        this.mDatabaseHelper = new DatabaseHelper(this);
        mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
        // Mode 0 is MODE_PRIVATE. mEditor is the one editor that handleLoginSuccess later uses for
        // remember-me and credential writes.
        mSharedPreferences = getSharedPreferences("lorriro", 0);
        mEditor = mSharedPreferences.edit();

        // The "callProducts" key is removed each time this screen is created, so no value for it
        // survives into the next session.
        getSharedPreferencesEditor().remove("callProducts").apply();

        mForgotPassword = findViewById(R.id.forgotPassword);
        mSignUp = findViewById(R.id.signUp);

        // Arrays.asList returns a fixed-size list backed by the resource array, which is enough
        // here because it is only read by index.
        productNames = Arrays.asList(getResources().getStringArray(R.array.pdt_user_assistance));

        mEmail = findViewById(R.id.email);
        mPassword = findViewById(R.id.password);

        mEmailLayout = findViewById(R.id.emailLayout);
        mPasswordLayout = findViewById(R.id.passwordLayout);

        mUserAssistance = findViewById(R.id.userAssistance);
        demo = findViewById(R.id.demo
        );
        tvSolarCalc  = findViewById(R.id.tvSolarCalc);
        // OR-ing the flag adds underlining and keeps whatever paint flags the view already has.
        mUserAssistance.setPaintFlags(mUserAssistance.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        rememberMe = findViewById(R.id.checkBox);
        mSignIn = findViewById(R.id.signIn);

        // Defaults to true, so on the first launch the box starts checked. Credentials are saved
        // after every successful login, but they are filled back in only while this flag is true.
        boolean isChecked = mSharedPreferences.getBoolean("rememberMe", true);
        rememberMe.setChecked(isChecked);


        if (rememberMe.isChecked()) {

            String temp = mSharedPreferences.getString("email", "");
            mEmail.setText(temp);

            temp = mSharedPreferences.getString("password", "");
            mPassword.setText(temp);
        }

        mSignIn.setOnClickListener(this);
        mSignUp.setOnClickListener(this);
        mForgotPassword.setOnClickListener(this);
        mUserAssistance.setOnClickListener(this);
        demo.setOnClickListener(this);
        // Built once here and reused on every calculator tap, so it must exist before the
        // tvSolarCalc listener can fire.
        initCalculatorDialog();
        tvSolarCalc.setOnClickListener(this);
        // The keyboard's Done action submits just like the sign-in button. Returning false lets
        // the editor still run its default handling of the action.
        mPassword.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE && validateFields()) {
                doLogin(0);
            }
            return false;
        });

    }


    /**
     * Builds a list dialog of calculator types in which only the first entry opens a screen.
     */
    private void initCalculatorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] options = {
                getString(R.string.on_grid_solar_calculator),
                getString(R.string.fan_c),
                getString(R.string.label_model_pump),
                getString(R.string.water_heater),
                getString(R.string.stabilizer),
        };

        // Index 0 opens the solar calculator, and only when a network is present. Indexes 1 to 4
        // all show the same coming-soon toast.
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) {
                if (Util.isNetworkConnected(LoginActivity.this)) {
                    startActivity(new Intent(LoginActivity.this, SolarCalculatorActivity.class));
                } else {
                    mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), false);

                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
            }
        });

        calculatorDialog = builder.create();

    }



    /**
     * Stale errors are cleared first, then the checks run in order; only the first failing field
     * gets an error. The email is trimmed before checking, but the password is not, so a password
     * of a single space passes.
     */
    private boolean validateFields() {
        mEmailLayout.setError(null);
        mPasswordLayout.setError(null);

        if (mEmail.getText().toString().trim().isEmpty()) {
            mEmailLayout.setError(getString(R.string.error_enter_email));
        } else if (!InputValidator.validateEmail(mEmail.getText().toString().trim())) {
            mEmailLayout.setError(getString(R.string.error_enter_valid_email));
        } else if (mPassword.getText().toString().isEmpty()) {
            mPasswordLayout.setError(getString(R.string.error_enter_password));
        } else {
            return true;
        }

        return false;

    }

    /**
     * forceLogin is 0 for a normal attempt and 1 once the user has agreed to end the other
     * session. The email is trimmed and the password is sent exactly as typed.
     */
    private void doLogin(int forceLogin) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", mEmail.getText().toString().trim());
            jsonObject.put("password", mPassword.getText().toString());
            jsonObject.put("force_login", forceLogin);


            Map<String, String> headers = Util.getSimpleJsonRequestHeader();

            // The HUD cannot be cancelled. It is stored in the shared progressHUD field so later
            // steps, including the profile request, can hide it.
            progressHUD = KProgressHUD.create(LoginActivity.this)
                    .setCancellable(false)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();

            mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://app.example/mobileapps/verano/index.php?/Users/login", headers, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject response) {
                    // A response that arrives after the activity has started finishing is dropped,
                    // so no dialog or navigation starts from a closing screen.
                    if (LoginActivity.this.isFinishing()) {
                        return;
                    }

                    // The HUD is left showing here; it stays up through the profile request that
                    // handleLoginSuccess starts.
                    handleLoginSuccess(response);

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (LoginActivity.this.isFinishing()) {
                        return;
                    }
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }

                    // 501: the account is already logged in elsewhere; ask before forcing the login
                    if (error.networkResponse != null && error.networkResponse.statusCode == 501) {

                        // Choosing continue calls doLogin(1), which shows a new HUD and sends the
                        // same credentials with force_login set.
                        mAlertHelper.showAlert(null, getString(R.string.confirm_expire), getString(R.string.continue_), getString(R.string.cancel), ((dialogInterface, i) -> doLogin(1)), ((dialogInterface, i) -> dialogInterface.dismiss()), false);
                    } else {
                        // Every other error, including one with no HTTP response, goes to the
                        // shared Util handler.
                        Util.handleResponse(LoginActivity.this, error);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves credentials and tokens and then starts the profile request. Any exception, including a
     * missing user_id or the RuntimeException thrown by saveLoginResponse, lands in the catch
     * block, which hides the HUD and shows a toast.
     */
    private void handleLoginSuccess(JSONObject jsonObj) {
        try {
            JSONObject jsonObject = jsonObj;
            Log.i("Login", "Login response received");

            // ------------------------Conditon for user switch login -----------------------//

            if ((mUserPreferenceActions.getKeyValue("user_id") != null) && !((mUserPreferenceActions.getKeyValue("user_id")).equals(jsonObject.getString("user_id")))) {
                mDatabaseHelper.clearAllTables();
                managePreferenceValues();
            }

            // Only the checkbox state is recorded; the email and password below are written
            // whatever it is set to.
            if (rememberMe.isChecked()) {
                mEditor.putBoolean("rememberMe", true).apply();

            } else {
                mEditor.putBoolean("rememberMe", false).apply();
            }

            mEditor.putString("email", mEmail.getText().toString().trim()).apply();
            mEditor.putString("password", mPassword.getText().toString()).apply();

            mEditor.putBoolean("fcm_token_refresh_status", true).apply();

            // This must come before getUserProfile, which reads user_id and both tokens back from
            // the store to build its request.
            saveLoginResponse(jsonObject);

            // commit writes synchronously, unlike the apply calls above, so this flag is on disk
            // before the profile request starts.
            mEditor.putBoolean("compatibility_status", false).commit();
            getUserProfile();
        } catch (Exception e) {
            e.printStackTrace();
            hideProgressHead();
            Toast.makeText(this, "Login failed. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    // Clears the preferences but keeps the fan connection values
    private void managePreferenceValues() {
        Map<String, Object> myMap = new HashMap<>();
        myMap.put("Connected", getSharedPreferences().getBoolean("Connected", false));
        myMap.put("fan_password",  getSharedPreferences().getString("fan_password", null));
        myMap.put("PasswordSet", getSharedPreferences().getBoolean("PasswordSet", false));

        // On a SharedPreferences editor, clear is applied before any puts committed with it, so
        // values put on the same editor survive the clear.
        getSharedPreferencesEditor().clear();

        getSharedPreferencesEditor().putBoolean("Connected", (boolean) myMap.get("Connected")).commit();
        getSharedPreferencesEditor().putString("fan_password",  (String) myMap.get("fan_password")).commit();
        getSharedPreferencesEditor().putBoolean("PasswordSet", (boolean) myMap.get("PasswordSet")).commit();

    }

    /**
     * Each value gets a fixed id (0 for user_id, 1 and 2 for the tokens). A missing field raises
     * JSONException, which is rethrown unchecked so handleLoginSuccess's catch shows the failure
     * toast.
     */
    private void saveLoginResponse(JSONObject jsonObject) {

        try {
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(0, "user_id", jsonObject.getString("user_id")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(1, "access_token", jsonObject.getString("access_token")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(2, "refresh_token", jsonObject.getString("refresh_token")));

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends user_id in the body and the access token as a header, and passes the refresh token to
     * the authenticated request. On success, the profile is stored off the main thread and the app
     * moves to MainActivity.
     */
    private void getUserProfile() {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));

            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://app.example/mobileapps/verano/index.php?/Users/me", refreshToken, headers, jsonObject, new RequestHelper
                    .Listener() {
                @Override
                public void onResponse(JSONObject response) {

                    // The database writes run in doInBackground; onPostExecute runs on the UI
                    // thread, where navigation and toasts are allowed.
                    new AsyncTask<JSONObject, Void, Void>() {
                        // Set on the background thread and read in onPostExecute; AsyncTask makes
                        // that write visible to the UI thread.
                        private boolean failed;

                        @Override
                        protected Void doInBackground(JSONObject... jsonObjects) {
                            try {
                                // A response without a userDetails object throws here, which sets
                                // failed and leads to the failure toast instead of navigation.
                                JSONObject jsonObject = jsonObjects[0].getJSONObject("userDetails");

                                saveProfileResponse(jsonObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed = true;
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void unused) {
                            super.onPostExecute(unused);

                            if (failed) {
                                hideProgressHead();
                                Toast.makeText(LoginActivity.this, "Login failed. Please try again.", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // finish removes this screen, so pressing back from MainActivity does
                            // not return to the login form.
                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }.execute(response);
                }

                @Override
                public void onErrorResponse(VolleyError errorResponse) {
                    // The HUD is hidden before the shared handler shows the error, so the
                    // non-cancellable HUD does not block the error dialog.
                    if (LoginActivity.this.isFinishing()) {
                        return;
                    }
                    hideProgressHead();
                    Util.handleResponse(LoginActivity.this, errorResponse);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores each profile field under its own fixed id, from 3 to 21. getString throws on any
     * missing key; fields already written stay stored, and the RuntimeException makes the
     * background task report failure.
     */
    private void saveProfileResponse(JSONObject jsonObject) {

        try {

            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(3, "name", jsonObject.getString("name")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(4, "email", jsonObject.getString("email")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(5, "address", jsonObject.getString("address")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(6, "contact_phone", jsonObject.getString("contact_phone")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(7, "state", jsonObject.getString("state")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(8, "district", jsonObject.getString("district")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(9, "landmark", jsonObject.getString("landmark")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(10, "zip", jsonObject.getString("zip")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(11, "last_updated_date", jsonObject.getString("last_updated_date")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(12, "city", jsonObject.getString("city")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(13, "title", jsonObject.getString("title")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(14, "alternative_number", jsonObject.getString("alternative_number")));
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(15, "language", jsonObject.getString("language")));
            // optString gives the text "null" when the value is JSON null; that case stores
            // "English" as the preferred language.
            if (jsonObject.optString("preferred_language") != null && !jsonObject.optString("preferred_language").equals("null")) {
                mUserPreferenceActions.insertOrUpdateKey(setKeyValue(20, "preferred_language", jsonObject.getString("preferred_language")));
            } else {
                mUserPreferenceActions.insertOrUpdateKey(setKeyValue(20, "preferred_language", "English"));
            }
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(21, "mobile_verified", jsonObject.getString("mobile_verified")));

            // These four fields are optional: an absent key falls back to a fixed default, for
            // example "IND" for the country code.
            String countryCode = jsonObject.has("country_code") ? jsonObject.getString("country_code") : "IND";
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(16, "country_code", countryCode)); // IND

            String countryName = jsonObject.has("country_name") ? jsonObject.getString("country_name") : "India";
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(17, "country_name", countryName));

            String timeZoneId = jsonObject.has("time_zone_id") ? jsonObject.getString("time_zone_id") : "India Standard Time";
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(18, "time_zone_id", timeZoneId));

            String timeZoneName = jsonObject.has("time_zone_name") ? jsonObject.getString("time_zone_name") : "time_zone_name";
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(19, "time_zone_name", timeZoneName));


            // getInt throws if any of these is absent or not numeric. Only the value 1 maps to
            // true, so 0 and 2 both give false.
            int notificationStatus = jsonObject.getInt("notification_status");
            int vibrationStatus = jsonObject.getInt("vibration_status");
            int  voiceAlarmStatus = jsonObject.getInt("voice_alarm_status");



            getSharedPreferencesEditor().putBoolean("notification_status", notificationStatus == 1).commit();
            getSharedPreferencesEditor().putBoolean("vibration_status", vibrationStatus == 1).commit();
            getSharedPreferencesEditor().putBoolean("voice_alarm_status", voiceAlarmStatus == 1).commit();

            // The language just stored is copied into preferences, then reduced to a code: exactly
            // "English" gives "en", and anything else, including an empty string, gives "hi".
            getSharedPreferencesEditor().putString("language", mUserPreferenceActions.getKeyValue("language")).commit();

            if(getSharedPreferences().getString("language","").equals("English")){
                getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "en").commit();
            }else{
                getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "hi").commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }





    /**
     * Dismissing a dialog that is still showing before the window goes away avoids Android's
     * leaked-window error.
     */
    @Override
    protected void onDestroy() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Wraps one key-value pair with the fixed id its caller picks, so each key is always written
     * with the same id.
     */
    private UserPreference setKeyValue(int id, String key, String value) {
        UserPreference tempObj = new UserPreference();
        tempObj.setId(id);
        tempObj.setKey(key);
        tempObj.setValue(value);
        return tempObj;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.signIn:
                if (validateFields()) {
                    doLogin(0);
                }
                break;

            case R.id.signUp:

                // From API 26 on, sign-up shows an update prompt that hands off to
                // Util.showSmart2PlayStore. RegisterActivity is reachable only below API 26, and
                // only with a network connection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mAlertHelper.showAlert(getString(R.string.new_version_available), getString(R.string.new_version_available_msg), getString(R.string.download_now), ((dialogInterface, i) -> Util.showSmart2PlayStore(LoginActivity.this)), false);
                } else {


                    if (Util.isNetworkConnected(this)) {
                        startActivity(new Intent(this, RegisterActivity.class));
                    } else {
                        mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), false);
                    }

                }
                break;

            case R.id.forgotPassword:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;

            case R.id.userAssistance:

                // The array has the same order as productNames, so the tapped position maps back
                // to the same product name.
                String[] productsArray = productNames.toArray(new String[productNames.size()]);

                AlertDialog.Builder productDialogBuilder = new AlertDialog.Builder(this);

                productDialogBuilder.setItems(productsArray, ((dialogInterface, position) -> {

                    String product = productNames.get(position);
                    loadUserAssistance(product);
                }));

                AlertDialog productDialog = productDialogBuilder.create();
                productDialog.show();
                break;

            case R.id.demo:
                // The demo opens only after the user confirms. The is_demo_from_login flag is
                // committed before this screen finishes.
                mAlertHelper.showAlert(getString(R.string.demo_mode), getString(R.string.demo_mode_msg), getString(R.string.ok), ((dialogInterface, i) -> {
                    Intent intent = new Intent(this, DemoMainActivity.class);
                    startActivity(intent);
                    getSharedPreferencesEditor().putBoolean("is_demo_from_login", true ).commit();
                    finish();
                }
                ),false);
                break;

            case R.id.tvSolarCalc:
                calculatorDialog.show();
                break;
        }
    }

    /**
     * Matches the product name without regard to case against several string resources and two
     * literal names. The first match picks the document, which is opened through openAssistance.
     */
    private void loadUserAssistance(String product) {


        String urlToLoad = null;


        if (product.equalsIgnoreCase(getString(R.string.inverter))) {
            urlToLoad = "http://app.example/mobileapps/verano/assets/images/User_Assistance.pdf";
        } else if (product.equalsIgnoreCase(getString(R.string.user_assistance_pump))) {
            urlToLoad = "http://app.example/mobileapps/verano/assets/images/Aquasmart+Usermanual_JAN.pdf";
        }else if (product.equalsIgnoreCase(getString(R.string.iris))) {
            urlToLoad = "http://app.example/mobileapps/verano/assets/images/USER_ASSISTANCE_PAGE_IRIS_SMART_V04.pdf";
        }else if (product.equalsIgnoreCase(getString(R.string.stabilizer))) {
            urlToLoad = "http://app.example/mobileapps/verano/assets/images/USER_ASSISTANCE_PAGE_VI_4170_GENI_US_V01.pdf";
        }else if (product.equalsIgnoreCase("HUSHER")) {
            urlToLoad = "http://app.example/mobileapps/verano/assets/images/HUSHER_SMART_V02_27102023.pdf";
        }else if (product.equalsIgnoreCase("ROMANZA")) {
            urlToLoad = "http://app.example/mobileapps/verano/assets/images/ROMANZA_SMART_V02_27102023.pdf";
        }else if (product.equalsIgnoreCase(getString(R.string.pebble))) {
            urlToLoad = "http://app.example/mobileapps/verano/assets/images/USER_ASSISTANCE_PAGE_PEBBLE_SMART_V0230052023.pdf";
        }else if (product.equalsIgnoreCase(getString(R.string.plug))) {
            urlToLoad = "http://app.example/mobileapps/verano/assets/images/USER_ASSISTANCE_SMART_PLUG_V01_21022024.pdf";
        }

        openAssistance(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad)));
    }

    /**
     * resolveActivity checks that some app can handle the view intent before starting it, which
     * avoids ActivityNotFoundException; otherwise a toast explains that nothing can open the PDF.
     */
    private void openAssistance(Intent browserIntent) {
        if (browserIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(browserIntent);
        } else {
            Toast.makeText(this, "No application found to open this PDF.", Toast.LENGTH_LONG).show();
        }
    }

}
