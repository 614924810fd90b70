/*
 * Shared base for the app's activities. It lazily creates the database helper and the per-product
 * action objects, keeps one private shared-preferences file with a single editor, and offers
 * toolbar, progress, keyboard, hint and vibration helpers. Subclasses call the init methods they
 * need after onCreate has loaded preferences and the Wi-Fi manager and applied the stored
 * language. initWiFiStateReceiver builds a Wi-Fi broadcast receiver, which is registered and
 * unregistered behind a flag and forwards connect or error events to one NetworkStateChanged
 * handler. Bluetooth enabling runs through enableBluetooth, the permission result callback and an
 * activity-result launcher, and all of them report to one stored BluetoothEnableListener.
 */
package com.lorriro;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.weldavik.tookit.VolleyHelper;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.action.FanActions;
import com.lorriro.action.InverterActions;
import com.lorriro.action.PlugActions;
import com.lorriro.action.ProductActions;
import com.lorriro.action.PumpActions;
import com.lorriro.action.StabilizerActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.action.VeranoActions;
import com.lorriro.constant.Constants;
import com.lorriro.entity.Plug;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.LanguageListener;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.SubscriberResponse;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextInputLayout;
import com.lorriro.view.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all activities. This class is responsible for
 * common initializations such as database helper, global database actions
 * and global state handlers
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request codes that let onRequestPermissionsResult tell the Bluetooth permission request (API
     * 31 and up) apart from the location request used on API 23 to 30.
     */
    private final int PERMISSION_BLUETOOTH = 8000;
    private final int PERMISSION_LOCATION = 8001;

    /**
     * Created once by initDataBaseHelper and passed to every action object built in this class.
     */
    public DatabaseHelper mDatabaseHelper;

    private SharedPreferences mSharedPreferences;
    /**
     * One editor reused for every write; it is created together with the preferences in
     * initSharedPreference.
     */
    private SharedPreferences.Editor mEditor;

    public ProductActions mProductActions;
    public UserPreferenceActions mUserPreferenceActions;
    public AlertHelper mAlertHelper;
    public RequestHelper mRequestHelper;


    public VeranoActions mVeranoActions;
    public InverterActions mInverterActions;
    public FanActions mFanActions;
    public PumpActions mPumpActions;
    public PlugActions mPlugActions;
    public StabilizerActions mStabilizerActions;
    /**
     * Shared by getProgressHUD and showLoadingProgress; whichever runs first builds it and sets
     * its first configuration. onDestroy dismisses it.
     */
    public KProgressHUD progressHUD;
    /**
     * Receives the callbacks from mWiFiReceiver; set by initWiFiStateReceiver and cleared by
     * unRegisterWifiReceiver.
     */
    protected NetworkStateChanged mWifiReceiverHandler;
    public WifiManager wifiManager;

    /**
     * Guards register and unregister so the receiver is registered at most once and unregistered
     * only while registered; Android throws when unregistering a receiver that is not registered.
     */
    private boolean mWifiReceiverRegistered = false;
    /**
     * Last listener passed to enableBluetooth; each permission, rationale and enable outcome is
     * reported to it.
     */
    private BluetoothEnableListener bluetoothEnableListener;

    /**
     * Loaded by initVerano; connectToWaterHeaterPrompt reads its SSID and key.
     */
    protected Verano mVerano;
    protected Plug mPlug;
    private Toolbar mToolbar;
    private TextView mTitle;
    /**
     * Network state changed listener for connected or terminated state for any network
     */
    public interface NetworkStateChanged {
        /**
         * Called on the network state broadcast once the Wi-Fi network reports CONNECTED, with the
         * current connection info.
         */
        void onConnected(Context context, WifiInfo wiFiInfo);

        /**
         * Called when Wi-Fi is off, when no active network is connected or connecting, or when the
         * Wi-Fi network reports DISCONNECTED.
         */
        void onConnectionError();
    }


    /**
     * Pads to at least two digits, so 7 becomes 07; used by getFormattedLoopTime.
     */
    public NumberFormat hourFormat = new DecimalFormat("00");

    private BroadcastReceiver mWiFiReceiver;
    /**
     * Separate alert helper for the water heater connection prompt, created on first use.
     */
    protected AlertHelper mConnectionAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must exist before the language lookup below reads them.
        initSharedPreference();
        initializeWifiManager();
        // Every branch applies the stored IS_LANGUAGE_SET code. The saved language name only picks
        // the fallback used when no code is stored: hi for Hindi, en for English or anything else.
        if (mSharedPreferences.getString("language", "").equals("English")) {
            Util.setLanguage(BaseActivity.this, getSharedPreferences().getString(Constants.IS_LANGUAGE_SET, "en"));
        } else if (mSharedPreferences.getString("language", "").equals("Hindi")) {
            Util.setLanguage(BaseActivity.this, getSharedPreferences().getString(Constants.IS_LANGUAGE_SET, "hi"));
        } else {
            Util.setLanguage(BaseActivity.this, getSharedPreferences().getString(Constants.IS_LANGUAGE_SET, "en"));
        }
    }

    public void initializeWifiManager() {
        // Taken from the application context, so the manager is not bound to this activity
        // instance; getSSIDName depends on this field.
        wifiManager = (WifiManager) this.getApplicationContext()
                .getSystemService(WIFI_SERVICE);
    }

    /**
     * Initializes toolbar for any activity.
     *
     * @param title   : Title to set;
     * @param isChild : isChild decides, whether to show up button;
     */
    public void initToolBar(String title, boolean isChild) {
        // Needs a content view that holds the toolbar and toolbarTitle views, so call this after
        // setContentView.
        mToolbar = findViewById(R.id.toolbar);
        mTitle = findViewById(R.id.toolbarTitle);
        setSupportActionBar(mToolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected. The built-in title is
        // hidden and the custom title view shows the text instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isChild);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitle.setText(title);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Initialize progressHUD;
     *
     * @return KProgressHUD;
     */
    public KProgressHUD getProgressHUD() {
        // Built lazily as a spinner over a half-dimmed background that the user cannot cancel. It
        // is not shown here, so the caller must call show.
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setDimAmount(0.5f);
        }
        return progressHUD;
    }

    /**
     * Hide progress head;
     */
    public void hideProgressHead() {
        // Does nothing when no HUD exists or it is already hidden; it behaves the same as
        // hideLoadingProgress.
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    public String getFormattedLoopTime(int hour, int min) {
        // Fills the loop time format string with two-digit values; hour 9 and min 5 pass 09 and
        // 05.
        return String.format(getString(R.string.loop_method_time_format), hourFormat.format(hour), hourFormat.format(min));
    }

    public TextView getToolbarTitleView() {
        return mTitle;
    }

    public void showHideLogo(int visibility) {
        // Relies on initToolBar having set mToolbar and on a logo view inside the toolbar.
        getToolbar().findViewById(R.id.logo).setVisibility(visibility);
    }

    public void initSharedPreference() {
        // Each member is filled only once, so repeated calls keep the same private file named
        // lorriro and the same editor.
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences("lorriro", MODE_PRIVATE);
        }
        if (mEditor == null) {
            mEditor = mSharedPreferences.edit();
        }

    }

    /**
     * Creates the database, alert and request helpers when absent; each is kept for the life of
     * the activity.
     */
    public void initHelpers() {
        initDataBaseHelper();
        initAlertHelper();
        if (mRequestHelper == null) {
            mRequestHelper = new RequestHelper(this);
        }
    }

    protected void initAlertHelper() {
        if (mAlertHelper == null) {
            mAlertHelper = new AlertHelper(this);
        }
    }

    public void initDataBaseHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = new DatabaseHelper(this);
        }
    }

    /**
     * This initializer and the other product ones below, apart from initUserPreferenceActions,
     * pass the current mDatabaseHelper as is, so initDataBaseHelper must run first.
     */
    public void initProductActions() {
        if (mProductActions == null) {
            mProductActions = new ProductActions(mDatabaseHelper);
        }
    }

    public void initUserPreferenceActions() {
        if (mUserPreferenceActions == null) {
            // Unlike the neighbouring initializers, this one creates the database helper itself
            // when it is missing.
            initDataBaseHelper();
            mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
        }
    }

    public void initVeranoActions() {
        if (mVeranoActions == null) {
            mVeranoActions = new VeranoActions(mDatabaseHelper);
        }
    }

    public void initInverterActions() {
        if (mInverterActions == null) {
            mInverterActions = new InverterActions(mDatabaseHelper);
        }
    }

    public void initFanActions() {
        if (mFanActions == null) {
            mFanActions = new FanActions(mDatabaseHelper);
        }
    }

    public void initPumpActions() {
        if (mPumpActions == null) {
            mPumpActions = new PumpActions(mDatabaseHelper);
        }
    }

    public void initPlugActions() {
        if (mPlugActions == null) {
            mPlugActions = new PlugActions(mDatabaseHelper);
        }
    }

    public void initStabilizerActions() {
        if (mStabilizerActions == null) {
            mStabilizerActions = new StabilizerActions(mDatabaseHelper);
        }
    }

    /**
     * Creates the database helper first so each action object below receives it; each step skips
     * objects that already exist.
     */
    public void initActions() {
        initDataBaseHelper();
        initProductActions();
        initUserPreferenceActions();

        initVeranoActions();
        initInverterActions();
        initFanActions();
        initPumpActions();
        initPlugActions();
        initStabilizerActions();
    }

    public void changeAppLanguage(String lang) {
        // Changes the process default locale and this activity's resource configuration, so
        // strings loaded afterwards use the new language.
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        android.content.res.Configuration config = new android.content.res.Configuration();
        config.setLocale(myLocale);
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());

        // Closes the current activity and starts a fresh MainActivity, whose screens load their
        // text under the new locale.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public SharedPreferences.Editor getSharedPreferencesEditor() {
        return mEditor;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up button closes the activity and runs any exit transition.
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void closeKeyBoardOnClick(View rootView) {
        // Tapping the root view hides the soft keyboard for that view's window.
        rootView.setOnClickListener(view -> {
            hideKeyBoard(view);
        });

    }

    public void hideKeyBoard(View viewToHide) {
        if (viewToHide != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The window token ties the hide request to the window that holds the given view; a
            // null view is ignored.
            imm.hideSoftInputFromWindow(viewToHide.getWindowToken(), 0);
        }
    }

    public void disableView(final View view, int timeInMillis) {
        // Blocks repeated taps: the view stays disabled for timeInMillis and is re-enabled by a
        // callback posted to the view's own message queue.
        view.setEnabled(false);
        view.postDelayed(() -> {
            if (view != null) {
                view.setEnabled(true);
            }
        }, timeInMillis);
    }

    /**
     * Colors every character except the last dark grey and the last one red; Name* shows Name in
     * grey and * in red. The text needs at least one character, because an empty string gives a
     * span ending before it starts, which setSpan rejects.
     */
    public void setCompulsoryText(TextInputLayout view, String text) {
        Spannable spanText = new SpannableString(text);
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorGreyDark)), 0, spanText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(Color.RED), spanText.length() - 1, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setHint(spanText);
    }

    /**
     * Same coloring as the TextInputLayout overload, applied to this field's own hint.
     */
    public void setCompulsoryText(EditText view, String text) {
        Spannable spanText = new SpannableString(text);
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorGreyDark)), 0, spanText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(Color.RED), spanText.length() - 1, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setHint(spanText);
    }

    /**
     * Same coloring again, for a TextInputEditText hint.
     */
    public void setCompulsoryText(TextInputEditText view, String text) {
        Spannable spanText = new SpannableString(text);
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorGreyDark)), 0, spanText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(Color.RED), spanText.length() - 1, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setHint(spanText);
    }

    @Override
    protected void onDestroy() {
        // A HUD dialog still showing while the activity is destroyed would outlive its window, so
        // it is dismissed first; then the Wi-Fi receiver is released if it was registered.
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }

        unRegisterWifiReceiver();
        super.onDestroy();
    }

    public void initVerano(String serialNumber) {
        // Needs initVeranoActions first; the device loaded here is read later by
        // connectToWaterHeaterPrompt.
        mVerano = mVeranoActions.getVerano(serialNumber);
    }

    public void initPlug(String serialNumber) {
        // Needs initPlugActions first.
        mPlug = mPlugActions.getPlug(serialNumber);
    }

    public void openSettings() {
        // One-button alert; OK opens the system Wi-Fi settings with request code 0.
        mAlertHelper.showAlert(getString(R.string.disconnect_from_mobile), getString(R.string.ok), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
            }
        }, false);
    }

    /**
     * Prompt to user to connect to the access point
     *
     * @param ssidToConnect    The name of the access point to be connected
     * @param keyToConnect     The key to connect the access point
     * @param isFirstTimeSetup true if this is set for the first time
     */
    protected void configureWaterHeaterPrompt(final String ssidToConnect, String keyToConnect, boolean isFirstTimeSetup) {
        // The message combines the SSID, the configure or re-configure wording chosen by
        // isFirstTimeSetup, and the full-length key from Util. Connect opens Wi-Fi settings and
        // Cancel does nothing.
        mAlertHelper.showAlert(
                null,
                getString(R.string.info_connect_heater_reconfigure,
                        ssidToConnect,
                        getString(isFirstTimeSetup ? R.string.configure : R.string.re_configure_info), Util.getVeranoFullLengthKey(keyToConnect)),
                getString(R.string.connect),
                getString(R.string.cancel),
                (dialog, which) -> {
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                },
                (dialog, which) -> {
                },
                true
        );
    }

    /**
     * Prompt to show the credentials to connect to water heater access point
     *
     * @param isDismissable: Dismiss dialog on click "Direct Mode" option
     */
    protected void connectToWaterHeaterPrompt(final boolean isDismissable) {
        // Uses its own alert helper, created once, instead of mAlertHelper.
        if (mConnectionAlert == null) {
            mConnectionAlert = new AlertHelper(BaseActivity.this);
        }
        // mVerano must already be loaded, because its upper-cased SSID and its key fill the
        // message. Cancel closes the activity; the Direct Mode handler passed here is replaced
        // below.
        final AlertDialog alertDialog = mConnectionAlert.showAlert(
                null,
                getString(R.string.info_connect_heater_wifi, mVerano.getSSID().toUpperCase(), Util.getVeranoFullLengthKey(mVerano.getKey())),
                getString(R.string.direct_mode),
                getString(R.string.cancel),
                (dialog, which) -> {
                },
                (dialog, which) -> {
                    supportFinishAfterTransition();
                },
                false
        );

        // Back and outside taps cannot close the dialog, so only the buttons end it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // A listener set on the button itself replaces the dialog's built-in handler, which would
        // dismiss on every click. With it, the dialog closes only when isDismissable is true,
        // while Wi-Fi settings open on every click.
        alertDialog.getButton(Dialog.BUTTON_POSITIVE)
                .setOnClickListener((view) -> {
                    if (isDismissable)
                        alertDialog.dismiss();
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                });
    }

    /**
     * Initialize the WiFi receiver to detect the access point availability
     *
     * @param networkStateChanged : Network state listener
     */
    protected void initWiFiStateReceiver(final NetworkStateChanged networkStateChanged) {
        // Stores the handler and builds the receiver without registering it; registerWifiReceiver
        // must follow, and unRegisterWifiReceiver clears the handler again.
        mWifiReceiverHandler = networkStateChanged;
        mWiFiReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Events that arrive while the activity is finishing are dropped.
                if (isFinishing()) return;
                String action = intent.getAction();
                // A Wi-Fi on/off change only reports errors, either because Wi-Fi is disabled or
                // because the active network is neither connected nor connecting; success is left
                // to the network state branch below.
                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    WifiManager wifi = (WifiManager) BaseActivity.this.getApplicationContext().getSystemService(WIFI_SERVICE);
                    final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    final NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
                    boolean connected = activeInfo != null && activeInfo.isConnectedOrConnecting();
                    if (!wifi.isWifiEnabled() || !connected) {
                        mWifiReceiverHandler.onConnectionError();
                    }
                } else if (action.equals("android.net.wifi.STATE_CHANGE")) {
                    // This is the platform network state broadcast. Only a fully CONNECTED state
                    // reports success with the current WifiInfo, DISCONNECTED reports an error,
                    // and intermediate states such as CONNECTING are ignored.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null && networkInfo.isConnected() && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        WifiManager wifi = (WifiManager) BaseActivity.this.getApplicationContext().getSystemService(WIFI_SERVICE);
                        WifiInfo wifiInfo = wifi.getConnectionInfo();
                        mWifiReceiverHandler.onConnected(context, wifiInfo);

                    } else if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        mWifiReceiverHandler.onConnectionError();
                    }
                }
            }
        };
    }

    /**
     * Register WiFi receiver
     */
    protected void registerWifiReceiver() {
        // Listens for both the Wi-Fi enabled-state broadcast and the network state broadcast that
        // onReceive tells apart; initWiFiStateReceiver must have run first.
        if (!mWifiReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction("android.net.wifi.STATE_CHANGE");
            registerReceiver(mWiFiReceiver, filter);
            mWifiReceiverRegistered = true;
        }
    }

    /**
     * Unregister WiFi receiver
     */
    protected void unRegisterWifiReceiver() {
        // The flag is cleared before unregistering. The handler is dropped, so callbacks have no
        // target until initWiFiStateReceiver runs again; onDestroy calls this method as well.
        if (mWiFiReceiver != null && mWifiReceiverRegistered) {
            mWifiReceiverRegistered = false;
            unregisterReceiver(mWiFiReceiver);
            mWifiReceiverHandler = null;
        }
    }

    /**
     * Posts the chosen language to the server together with the user id and the stored
     * notification, vibration and voice alarm flags, then saves a language and passes it to the
     * listener.
     */
    public void editLanguage(String selectedLanguage, LanguageListener languageListener) {
        try {
            // Builds its own request helper and preference actions, so it works whether or not
            // initHelpers or initActions have run.
            RequestHelper requestHelper = new RequestHelper(BaseActivity.this);
            UserPreferenceActions userPreferenceActions = new UserPreferenceActions(new DatabaseHelper(BaseActivity.this));

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", userPreferenceActions.getKeyValue("user_id"));
            // Boolean preferences are sent as 1 or 0; a missing one counts as 0.
            jsonObject.put("status", (mSharedPreferences.getBoolean("notification_status", false) ? 1 : 0));
            jsonObject.put("vibration_status", mSharedPreferences.getBoolean("vibration_status", false) ? 1 : 0);
            jsonObject.put("voice_alarm_status", mSharedPreferences.getBoolean("voice_alarm_status", false) ? 1 : 0);
            jsonObject.put("language", selectedLanguage);


            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            // The stored access token goes in the Access-Token header, added to the default JSON
            // headers from Util.
            headers.put("Access-Token", userPreferenceActions.getKeyValue("access_token"));
            requestHelper.simpleJsonAuthRequest(
                    Request.Method.POST,
                    "https://portal.example/mobileapps/verano/index.php?submitNotificationStatus",
                    userPreferenceActions.getKeyValue("refresh_token"),
                    headers,
                    jsonObject,
                    new RequestHelper.Listener() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // On success the server's language value wins: the listener hears
                                // it first, then commit writes it synchronously to the language
                                // preference that onCreate reads.
                                languageListener.onSelectLanguage(response.getString("language"));
                                mEditor.putString("language", response.getString("language")).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                // On failure the locally selected language is still applied and
                                // saved, so the choice is kept even when the request fails.
                                languageListener.onSelectLanguage(selectedLanguage);
                                mEditor.putString("language", selectedLanguage).commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (JSONException jsonExec) {
            // Only errors while building the JSON arrive here; no request is sent and the listener
            // is not called.
            jsonExec.printStackTrace();
        }
    }

    /**
     * Fills static fields of the pump BaseFragment from the JSON stored under subscriber_data, so
     * every reader of those fields sees this value. With nothing stored the string is empty and
     * Gson returns null.
     */
    public void getModel() {
        com.lorriro.ui.pump.BaseFragment.gson = new Gson();
        com.lorriro.ui.pump.BaseFragment.subscriberData = getSharedPreferences().getString("subscriber_data", "");
        com.lorriro.ui.pump.BaseFragment.subscriberResponse = com.lorriro.ui.pump.BaseFragment.gson.fromJson(
                com.lorriro.ui.pump.BaseFragment.subscriberData, SubscriberResponse.class);
    }

    public void showLoadingProgress(String message, boolean isCancelable) {
        // Creates and shows the HUD on first use. Later calls reuse it, update the label and
        // cancellable setting, and show it only if it is hidden; unlike getProgressHUD, this
        // method always leaves the HUD showing.
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(this))
                    .setDimAmount(0.5f);
            progressHUD.setLabel(message);
            // isCancelable overrides the cancellable value given to the builder just above.
            progressHUD.setCancellable(isCancelable);
            progressHUD.show();
        } else {
            progressHUD.setCancellable(isCancelable);
            progressHUD.setLabel(message);
            if (!progressHUD.isShowing())
                progressHUD.show();
        }
    }

    public void hideLoadingProgress() {
        if (progressHUD != null && progressHUD.isShowing()) {
            progressHUD.dismiss();
        }
    }

    /**
     * Vibrate the device.
     */
    public void vibrateDevice() {
        // Preferences are loaded here if this runs before onCreate has set them.
        if (getSharedPreferences() == null) {
            initSharedPreference();
        }

        // Reads the VIBRATE flag, which counts as on when absent, and vibrates for 100 ms.
        if (getSharedPreferences().getBoolean("VIBRATE", true)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100L);
        }
    }

    /**
     * Vibrate the device.
     */
    public void vibrateTheDevice() {
        // Same pattern as vibrateDevice, but keyed on vibration_status, the flag editLanguage
        // sends; it counts as off when absent.
        if (getSharedPreferences() == null) {
            initSharedPreference();
        }

        if (getSharedPreferences().getBoolean("vibration_status", false)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(100L);
        }
    }

    public String getSSIDName() {
        // wifiManager is set in onCreate. The platform reports a UTF-8 SSID wrapped in double
        // quotes, so a quoted Home comes back as Home; every quote character is removed, not only
        // the outer pair.
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.replace("\"", "").trim().toString();
        }
        return ssid;
    }

    public void handleVolleyError(final VolleyError error) {
        // In Volley, NoConnectionError is a subclass of NetworkError, so it has to be tested
        // before the NetworkError branch below to get its own handling.
        if (error instanceof NoConnectionError) {
            // OK switches to the my products menu. In any activity that is not MainActivity the
            // cast throws, and the catch only prints the stack trace.
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), (dialog, which) -> {
                try {
                    ((MainActivity) BaseActivity.this).setSelectedMenu(R.id.nave_my_products, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }, false);

        } else if (error instanceof TimeoutError) {
            // Timeouts get the server connection message and the same my-products redirect as lost
            // connections.
            mAlertHelper.showAlert(getString(R.string.error_server_connection), getString(R.string.ok), (dialog, which) -> {
                try {
                    ((MainActivity) BaseActivity.this).setSelectedMenu(R.id.nave_my_products, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }, false);
        } else if (error instanceof ServerError) {
            // Server, generic network and other errors only show a message, with no menu redirect.
            mAlertHelper.showAlert(getString(R.string.error_server_connection), getString(R.string.ok), true);
        } else if (error instanceof NetworkError) {
            mAlertHelper.showAlert(getString(R.string.error_network), getString(R.string.ok), true);
        } else {
            mAlertHelper.showAlert(getString(R.string.something_went_wrong), getString(R.string.ok), true);
        }
    }

    public void handleVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    public void cancelAPIRequests() {
        // Cancels pending requests through the shared VolleyHelper instance.
        VolleyHelper.getInstance(BaseActivity.this).cancelAll();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both permissions must be granted; a result with fewer than two entries also counts as a
        // refusal.
        if (requestCode == PERMISSION_BLUETOOTH) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                requestEnableBluetooth();
            } else {
                // A Bluetooth refusal goes straight to onDeny, while a location refusal below
                // shows the rationale dialog instead.
                if (bluetoothEnableListener != null)
                    bluetoothEnableListener.onDeny();
            }
        } else if (requestCode == PERMISSION_LOCATION) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                requestEnableBluetooth();
            } else {
                showPermissionRationale(getString(R.string.location_rationale));
            }
        }
    }

    public void showPermissionRationale(String message) {
        initAlertHelper();
        // Grant opens this app's details page in system settings and then reports onRationale;
        // Exit reports onDeny. Neither handler checks the resulting permission state.
        mAlertHelper.showAlert(null, message, getString(R.string.grant_permission),
                getString(R.string.exit),
                (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    if (bluetoothEnableListener != null)
                        bluetoothEnableListener.onRationale();
                },
                (dialog, which) -> {
                    dialog.dismiss();
                    if (bluetoothEnableListener != null)
                        bluetoothEnableListener.onDeny();
                }, false);
    }

    /**
     * Starts the enable flow. API 31 and up needs the scan and connect permissions, API 23 to 30
     * needs coarse and fine location, and older versions need none. Once the permissions are held,
     * requestEnableBluetooth runs; otherwise the answer comes back through
     * onRequestPermissionsResult.
     */
    public void enableBluetooth(BluetoothEnableListener bluetoothEnableListener) {
        this.bluetoothEnableListener = bluetoothEnableListener;
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                requestEnableBluetooth();
            } else {
                // If the user refused before, the rationale dialog is shown instead of asking
                // again.
                if (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN) || shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) {
                    showPermissionRationale(getString(R.string.bluetooth_rationale));
                } else {
                    String[] perms = new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    };
                    requestPermissions(perms, PERMISSION_BLUETOOTH);
                }
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                requestEnableBluetooth();
            } else {
                // On API 23 to 30 there is no rationale check; the permissions are requested
                // directly under PERMISSION_LOCATION.
                String[] perms = new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };
                requestPermissions(perms, PERMISSION_LOCATION);
            }
        } else {
            requestEnableBluetooth();
        }
    }

    private void requestEnableBluetooth() {
        // A missing adapter means the device has no Bluetooth, reported as onUnavailable. An
        // enabled adapter reports onEnable at once; otherwise the system enable prompt is launched
        // and its answer arrives in bluetoothEnableLauncher.
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            if (bluetoothEnableListener != null)
                bluetoothEnableListener.onUnavailable();
        } else {
            if (bluetoothAdapter.isEnabled()) {
                if (bluetoothEnableListener != null)
                    bluetoothEnableListener.onEnable();
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                bluetoothEnableLauncher.launch(enableBtIntent);
            }
        }
    }

    /**
     * Registered in a field initializer, so registration happens while the activity is being
     * constructed and before it starts, as the Activity Result API requires. RESULT_OK maps to
     * onEnable and any other result, including backing out, to onDeny.
     */
    ActivityResultLauncher<Intent> bluetoothEnableLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (bluetoothEnableListener != null) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        bluetoothEnableListener.onEnable();
                    } else {
                        bluetoothEnableListener.onDeny();
                    }
                }
            }
    );


    public boolean isCountryIndia() {
        // Creates the database helper if needed, then compares a stored country_code with IND
        // ignoring case, so ind gives true; with no stored code the method returns true.
        initDataBaseHelper();
        UserPreferenceActions mActions = new UserPreferenceActions(mDatabaseHelper);
        if (mActions.checkKey("country_code")) {
            return mActions.getKeyValue("country_code").equalsIgnoreCase("IND");
        } else {
            return true;
        }
    }

    public boolean isMobileVerified() {
        // Needs mUserPreferenceActions from initActions or initUserPreferenceActions; y or Y
        // counts as verified, while null or any other value does not.
        String mobileVerified = mUserPreferenceActions.getKeyValue("mobile_verified");
        return mobileVerified != null && mobileVerified.toLowerCase().equals("y");
    }

    /**
     * Outcomes of enableBluetooth: no adapter, Bluetooth on, a refusal at any step, or the user
     * sent to app settings from the rationale dialog.
     */
    public interface BluetoothEnableListener {

        void onUnavailable();

        void onEnable();

        void onDeny();

        void onRationale();

    }
}
