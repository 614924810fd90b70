/*
 * Shows the settings screen for the Verano heater whose serial is stored under selectedProductSN
 * in the lorriro shared preferences, loading its record through VeranoActions when the view is
 * created. Clicks on the FAQ, internet setup and reconfigure entries go to onPreferenceClick,
 * which opens a web page, InternetSettingsActivity or ReConfigureActivity. Toggling the connect
 * switch runs updateConnectMode. In direct mode it first checks that the phone is on the heater's
 * WiFi, then either switches the heater to internet mode through TransferData or posts a
 * direct-mode command to the server. A successful switch saves the new mode on the Verano record
 * and refreshes the main menu.
 */
package com.lorriro.ui.verano;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.action.VeranoActions;
import com.lorriro.controller.WiFiController;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.CommandProcessor;
import com.lorriro.product.verano.TransferData;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.WebViewActivity;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;

import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Preference screen for the selected Verano heater. It handles the FAQ link, the internet setup,
 * reconfiguring, and switching between internet and direct mode. The selected product is read from
 * the "lorriro" shared preferences.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    /**
     * Argument key for the toolbar title; newInstance stores it and initComponents reads it back.
     */
    private static final String TITLE = "title";
    @Nullable
    private Verano verano;
    /**
     * Code, name and serial of the selected product, each defaulting to "NONE" when the preference
     * is missing; they are passed unchanged to MainActivity.updateMenu after a mode change.
     */
    private String mSelectedProductCode;
    private String mSelectedProductName;
    private String mSelectedProductSN;
    private DatabaseHelper mDatabaseHelper;
    private VeranoActions mVeranoActions;
    private AlertHelper mAlertHelper;
    private Preference mConfigurationHeader;
    private Preference mGeneralHeader;
    /**
     * Internet/direct mode switch; its checked state changes only through setChecked calls in this
     * class, because its change listener returns false.
     */
    private SwitchPreferenceCompat mConnect;
    private Preference mConfigureInternet;
    private Preference mFAQ;
    private Preference mReconfigure;
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSharedPreferences;
    /**
     * Progress overlay shared by both mode-switch paths; each path replaces it with a new one, and
     * the callbacks dismiss whichever is current.
     */
    private KProgressHUD progressHUD;
    private UserPreferenceActions mUserPreferenceActions;

    /**
     * Stores the title in the fragment arguments; initComponents requires those arguments and
     * throws if the fragment was built without them.
     */
    public static SettingsFragment newInstance(String title) {

        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {

        // Inflates the preference tree whose keys initComponents looks up with findPreference.
        addPreferencesFromResource(R.xml.prefrerence_verano);
    }

    @SuppressLint({"RestrictedApi", "CommitPrefEdits"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Lets the base class build the list view, then paints it white and wires the preferences,
        // which already exist from onCreatePreferences.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        assert rootView != null;
        rootView.setBackgroundColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()),
                R.color.colorWhite));
        initComponents();
        // Static flag raised while this screen exists and cleared again in onDestroy.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = true;
        return rootView;
    }

    private void initComponents() {

        ((MainActivity) Objects.requireNonNull(getActivity())).getToolbarTitleView().setText(
                Objects.requireNonNull(getArguments()).getString(TITLE));
        mDatabaseHelper = new DatabaseHelper(getActivity());
        mAlertHelper = new AlertHelper(getActivity());
        mVeranoActions = new VeranoActions(mDatabaseHelper);
        mUserPreferenceActions = new UserPreferenceActions(mDatabaseHelper);
        mSharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        // The heater is looked up by serial, with an empty string when none is stored; the same
        // key is read again below with "NONE" as its default.
        verano = mVeranoActions.getVerano(mSharedPreferences.getString("selectedProductSN",
                ""));
        mSelectedProductCode = mSharedPreferences.getString("selectedProductCode", "NONE");
        mSelectedProductName = mSharedPreferences.getString("selectedProductName", "NONE");
        mSelectedProductSN = mSharedPreferences.getString("selectedProductSN", "NONE");
        // These keys must match the preference XML; findPreference returns null for any key that
        // is absent.
        mConfigurationHeader = findPreference("configurationHeader");
        mGeneralHeader = findPreference("generalHeader");
        mConnect = findPreference("connect");
        mConfigureInternet = findPreference("configureInternet");
        mFAQ = findPreference("faq");
        mReconfigure = findPreference("reConfigure");
        Util.applyFontToPreference(getActivity(), mConfigurationHeader);
        Util.applyFontToPreference(getActivity(), mGeneralHeader);
        Util.applyFontToPreference(getActivity(), mConnect);
        Util.applyFontToPreference(getActivity(), mReconfigure);
        Util.applyFontToPreference(getActivity(), mConfigureInternet);
        Util.applyFontToPreference(getActivity(), mFAQ);
        assert verano != null;
        // The switch starts from the stored mode: checked for internet mode, unchecked for direct
        // mode.
        mConnect.setChecked(verano.isConnectInternet());
        mFAQ.setOnPreferenceClickListener(this);
        mConfigureInternet.setOnPreferenceClickListener(this);
        mReconfigure.setOnPreferenceClickListener(this);
        // Reconfigure is offered only for heaters whose shared flag is null or "N"; any other
        // value hides it.
        if (verano != null && (verano.isShared() == null || verano.isShared().equals("N"))) {
            mReconfigure.setVisible(true);
        } else {
            mReconfigure.setVisible(false);
        }
        // Returning false rejects the toggle, so the switch keeps its old state until a mode
        // change succeeds and the success callback calls setChecked.
        mConnect.setOnPreferenceChangeListener((preference, newValue) -> {
            updateConnectMode((Boolean) newValue);
            return false;
        });
        // The switch is wired but hidden on this screen.
        mConnect.setVisible(false);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        Intent intent;
        // Dispatches on the preference key; unknown keys do nothing, and every case returns false.
        switch (preference.getKey()) {
            case "faq":
                // FAQ opens the app's web view with a fixed page address and the FAQ title as
                // extras.
                intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", getString(R.string.faq));
                intent.putExtra("url", "https://www.heaters.example/products/electric-solar-water-heaters");
                startActivity(intent);
                break;
            case "configureInternet":
                //If the water heater is already configured to internet, ignore this step
                if (verano.isConnectInternet()) {
                    mAlertHelper.showAlert(null,
                            getString(R.string.info_direct),
                            getString(R.string.ok),
                            false);
                } else {
                    // Request code 1 is matched in onActivityResult, which moves to the connect
                    // page when InternetSettingsActivity answers RESULT_FIRST_USER.
                    startActivityForResult(new Intent(getActivity(), InternetSettingsActivity.class),
                            1);
                }
                break;

            case "reConfigure":
                // Reconfiguring needs confirmation: only OK starts ReConfigureActivity with the
                // heater serial, and Cancel does nothing.
                mAlertHelper.showAlert(
                        null,
                        getString(R.string.label_reconfigure_warning),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        (dialog, which) -> {
                            Intent intent2 = new Intent(getActivity(), ReConfigureActivity.class);
                            intent2.putExtra("title", (getString(R.string.re_configure_info)));
                            intent2.putExtra("serial_number", (verano.getSerialNumber()));
                            startActivity(intent2);
                        },
                        (dialog, which) -> {

                        }, false
                );
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * isChecked is the switch value the user asked for. The WiFi check applies only while the
     * heater is in direct mode; in internet mode the method goes straight to the chosen branch.
     */
    private void updateConnectMode(final boolean isChecked) {
        //If wifi isnt enabled or current network SSID doesn't contain the scanned SSID
        //Then ask user to connect to provide wifi
        if (!verano.isConnectInternet()) {
            String currentSSID = WiFiController.getCurrentSSID(getActivity());
            if (!WiFiController.isWiFiEnabled(getActivity()) || currentSSID == null
                    || !currentSSID.contains(verano.getSSID())) {
                // Forces the switch off and stops here; the user has to join the heater network
                // and toggle again.
                mConnect.setChecked(false);
                mAlertHelper.showAlert(
                        null,
                        getString(R.string.info_connect_heater_wifi,
                                verano.getSSID().toUpperCase(),
                                Util.getVeranoFullLengthKey(verano.getKey())),
                        getString(R.string.direct_mode),
                        getString(R.string.cancel),
                        (dialog, which) -> {
                            // Opens the system WiFi settings with request code 0, which
                            // onActivityResult does not act on.
                            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                        },
                        (dialog, which) -> {

                        }, true
                );
                return;
            }
        }
        // Turning the switch on first asks the user to confirm the router credentials: OK switches
        // to internet mode, and Cancel opens InternetSettingsActivity instead. Turning it off
        // posts the direct-mode command at once.
        if (isChecked) {
            mAlertHelper.showAlert(
                    null,
                    getString(R.string.confirm_router_credentials),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    (dialog, which) -> {
                        activateInternetMode(isChecked);
                    },
                    (dialog, which) -> {
                        dialog.dismiss();
                        startActivity(new Intent(getActivity(), InternetSettingsActivity.class));
                    }, false
            );
        } else {
            activateDirectMode(isChecked);
        }
    }

    /**
     * Shows a non-cancellable spinner and asks TransferData to switch the heater's mode; isChecked
     * is the value the switch takes on success.
     */
    private void activateInternetMode(final boolean isChecked) {

        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_activating_internet))
                .setDimAmount(0.5f)
                .show();
        final TransferData transferData = new TransferData();
        transferData.switchMode(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(String response) {
                // On success the new mode is stored locally and the menu is rebuilt before the
                // spinner text changes.
                mConnect.setChecked(isChecked);
                verano.setConnectInternet(true);
                mVeranoActions.updateVerano(verano);
                ((MainActivity) Objects.requireNonNull(getActivity()))
                        .updateMenu(mSelectedProductCode, mSelectedProductName,
                                mSelectedProductSN, false);
                assert progressHUD != null;
                progressHUD.setLabel("Please wait a moment while your " + verano.getSSID() +
                        "\nswitching to internet mode.");
                // The spinner stays up for 10000 ms after success and is then dismissed only if it
                // is still showing.
                new Handler().postDelayed(() -> {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                }, 10000);
            }

            @Override
            public void onErrorResponse(String error) {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                // On failure nothing is stored, and the switch keeps its previous state.
                Toast.makeText(getActivity(), getString(R.string.error_internet_mode_activation),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the direct-mode command to the server, with the user's access token and the heater's
     * device token as headers and the refresh token passed separately to RequestHelper. The body
     * pairs connection_mode with the command from CommandProcessor, and user_id with the value
     * from user preferences.
     */
    private void activateDirectMode(final boolean isChecked) {

        try {
            JSONObject requestParams = new JSONObject();
            requestParams.put("connection_mode",
                    CommandProcessor.generateActivateDirectModeCommand());
            requestParams.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", verano.getDeviceToken());
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            // Unlike the internet path, this spinner can be cancelled; the request still
            // completes, and its callbacks check isShowing before dismissing.
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(true)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_activating_direct))
                    .setDimAmount(0.5f)
                    .show();
            new RequestHelper(getActivity()).simpleJsonAuthRequest(Request.Method.POST,
                    "https://api.heaters.example/mobileapps/verano/index.php?updateSettingsFromMobile",
                    refreshToken,
                    headers,
                    requestParams,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // Success sets the switch, stores the heater as direct mode and
                            // rebuilds the menu from the saved product code, name and serial.
                            mConnect.setChecked(isChecked);
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            verano.setConnectInternet(false);
                            mVeranoActions.updateVerano(verano);
                            ((MainActivity) Objects.requireNonNull(getActivity()))
                                    .updateMenu(mSelectedProductCode, mSelectedProductName,
                                            mSelectedProductSN, false);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            // A network or server error leaves both the stored mode and the switch
                            // unchanged.
                            Toast.makeText(getActivity(),
                                    getString(R.string.error_direct_mode_activation),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
            );

        } catch (Exception e) {
            // Failures while building the JSON body or headers are printed, and no request is
            // sent.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only InternetSettingsActivity's "go and connect" answer (request 1, result 1) moves to
        // the connect menu item.
        if (requestCode == 1 && resultCode == Activity.RESULT_FIRST_USER) {
            ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_verano_connect, true);
        }
    }

    @Override
    public void onDestroy() {

        // Clears the static flag set in onCreateView.
        MainActivity.IS_IRIS_OR_PEBBLE_CONNECTED = false;
        super.onDestroy();
    }
}
