/*
 * Shows the inverter settings screen: three alert switches (notifications, vibration, voice alarm)
 * plus entries to reconfigure the selected inverter and open its internet settings. initComponents
 * loads each switch's state from the "lorriro" SharedPreferences, and it shows or hides the two
 * entries based on the stored selected serial number and that inverter's database record. Flipping
 * a switch posts all three alert flags to the notification-status endpoint. The flag is saved
 * locally only after the server succeeds, and the switch is flipped back on failure. The
 * reconfigure flow returns through onActivityResult, which switches the host to the inverter home
 * menu.
 */
package com.lorriro.ui.inverter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.action.InverterActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.entity.Inverter;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    /**
     * Bundle key set by newInstance and read back in initComponents to set the toolbar title.
     */
    private static final String TITLE = "title";
    private SwitchPreferenceCompat mAllowNotification;
    private SwitchPreferenceCompat mVibrate;
    private SwitchPreferenceCompat mVoiceAlarm;
    private Preference mReconfigure;
    private SharedPreferences mSharedPreferences;
    /**
     * Editor shared by the three network callbacks to save a flag once the server accepts it.
     */
    private SharedPreferences.Editor mEditor;
    private Preference mInternetSettings;
    /**
     * Request code matched in onActivityResult to recognise the reconfigure activity's result.
     */
    private int REQUEST_RECONFIGURE = 100;

    public static SettingsFragment newInstance(String title) {

        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.prefrerence_inverter);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));

        // The preferences were already inflated by onCreatePreferences earlier in the fragment
        // lifecycle, so findPreference inside initComponents can resolve the keys here.
        initComponents();

        return view;
    }

    /**
     * Requires the host activity to be a BaseActivity and the fragment to have been built by
     * newInstance, since both the cast and getArguments are used without checks.
     */
    private void initComponents() {

        ((com.lorriro.BaseActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));

        mSharedPreferences = getActivity().getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
        mVibrate = findPreference("vibrate");
        mVoiceAlarm = findPreference("voice");
        mAllowNotification = findPreference("allow_notification");
        // Missing keys default to false, so on first launch all three switches start off.
        mVibrate.setChecked(mSharedPreferences.getBoolean("vibration_status", false));
        mVoiceAlarm.setChecked(mSharedPreferences.getBoolean("voice_alarm_status", false));
        mAllowNotification.setChecked(mSharedPreferences.getBoolean("notification_status", false));
        mReconfigure = findPreference("reConfigure");
        mInternetSettings = findPreference("configureInternet");

        String productSN = mSharedPreferences.getString("selectedProductSN", "NONE");

        // With no selected inverter ("NONE"), reconfigure is hidden and the internet entry keeps
        // whatever visibility the XML gives it.
        if (productSN.equals("NONE")) {
            mReconfigure.setVisible(false);
        } else {
            // Looks up the selected inverter in the local database; a null result hides both
            // entries below.
            Inverter mInverter = new InverterActions(new DatabaseHelper(getActivity())).getInverter(productSN);

            if (mInverter != null && mInverter.getHasWiFi()) {
                mInternetSettings.setVisible(true);
            } else {
                mInternetSettings.setVisible(false);
            }

            // Reconfigure is shown only for an inverter that is not shared: isShared null or "N"
            // shows it, while "Y" or any other value hides it.
            if (mInverter != null && (mInverter.getIsShared() == null || mInverter.getIsShared().equals("N"))) {
                mReconfigure.setVisible(true);
            } else {
                mReconfigure.setVisible(false);
            }
        }

        Util.applyFontToPreference(getActivity(), mVibrate);
        Util.applyFontToPreference(getActivity(), mReconfigure);
        Util.applyFontToPreference(getActivity(), mVoiceAlarm);
        Util.applyFontToPreference(getActivity(), mInternetSettings);

        // Passes the serial number re-read from preferences at click time, and launches for a
        // result so onActivityResult can react to a finished reconfiguration.
        mReconfigure.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(getActivity(), ConfigureInfoActivity.class);
            intent.putExtra("serial_number", mSharedPreferences.getString("selectedProductSN", "NONE"));
            intent.putExtra("title", getActivity().getString(R.string.re_configure_ups));
            startActivityForResult(intent, REQUEST_RECONFIGURE);

            return true;
        });

        mAllowNotification.setOnPreferenceChangeListener(this);
        mVibrate.setOnPreferenceChangeListener(this);
        mVoiceAlarm.setOnPreferenceChangeListener(this);
        mInternetSettings.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getActivity(), InternetSettingsActivity.class));
            return false;
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECONFIGURE) {
            // Only a RESULT_OK from the reconfigure request acts, and the cast assumes the host is
            // MainActivity.
            if (resultCode == getActivity().RESULT_OK) {
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_inverter_home, false);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {

        if (preference.getKey() == mAllowNotification.getKey()) {

            // Non-cancellable dimmed spinner, which blocks further taps until a callback dismisses
            // it.
            final KProgressHUD kProgressHUD = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false).setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext()))
                    .setDimAmount(0.5f);
            kProgressHUD.show();

            try {
                final Boolean status = (Boolean) newValue;

                RequestHelper helper = new RequestHelper(getActivity());
                final UserPreferenceActions actions = new UserPreferenceActions(new DatabaseHelper(getContext()));

                JSONObject parameters = new JSONObject();
                parameters.put("user_id", actions.getKeyValue("user_id"));
                parameters.put("status", status ? 1 : 0);
                parameters.put("voice_alarm_status", mSharedPreferences.getBoolean("voice_alarm_status", false) ? 1 : 0);
                parameters.put("vibration_status", mSharedPreferences.getBoolean("vibration_status", false) ? 1 : 0);
                parameters.put("language", mSharedPreferences.getString("language", ""));
                Map<String, String> header = Util.getSimpleJsonRequestHeader();
                header.put("Access-Token", actions.getKeyValue("access_token"));
                // The user id, access token and refresh token are read from the local
                // user-preference table. The refresh token is handed to the helper together with
                // the header that carries the access token.
                helper.simpleJsonAuthRequest(Request.Method.POST, "https://inverter-api.example/mobileapps/verano/index.php?submitNotificationStatus", actions.getKeyValue("refresh_token"), header, parameters, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The callback can arrive after the fragment has left its activity; in
                        // that case it returns early so getActivity and the preferences are not
                        // touched.
                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // The new state is persisted only here, so a failed request leaves the
                        // stored value, and the snapshots sent by the other switches, unchanged.
                        mEditor.putBoolean("notification_status", status).apply();

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // Because true was already returned, the switch shows the rejected value.
                        // It is set back to !status with this fragment's listener detached during
                        // the change and restored right after.
                        mAllowNotification.setOnPreferenceChangeListener(null);
                        mAllowNotification.setChecked(!status);
                        mAllowNotification.setOnPreferenceChangeListener(SettingsFragment.this);
                        Util.handleResponse(getActivity(), error);
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else if (preference.getKey() == mVibrate.getKey()) {

            final KProgressHUD kProgressHUD = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false).setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext()))
                    .setDimAmount(0.5f);
            kProgressHUD.show();

            try {
                final Boolean status = (Boolean) newValue;

                RequestHelper helper = new RequestHelper(getActivity());
                final UserPreferenceActions actions = new UserPreferenceActions(new DatabaseHelper(getContext()));

                JSONObject parameters = new JSONObject();
                parameters.put("user_id", actions.getKeyValue("user_id"));
                // Here "status" carries the stored notification flag, not the value being changed.
                parameters.put("status", mSharedPreferences.getBoolean("notification_status", false) ? 1 : 0);
                parameters.put("vibration_status", status ? 1 : 0);
                parameters.put("voice_alarm_status", mSharedPreferences.getBoolean("voice_alarm_status", false) ? 1 : 0);
                parameters.put("language", mSharedPreferences.getString("language", ""));
                Map<String, String> header = Util.getSimpleJsonRequestHeader();
                header.put("Access-Token", actions.getKeyValue("access_token"));
                helper.simpleJsonAuthRequest(Request.Method.POST, "https://inverter-api.example/mobileapps/verano/index.php?submitNotificationStatus", actions.getKeyValue("refresh_token"), header, parameters, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // Saved only on success, as in the notification branch.
                        mEditor.putBoolean("vibration_status", status).apply();

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // Same revert pattern as for notifications: listener off, previous state
                        // restored, listener back on.
                        mVibrate.setOnPreferenceChangeListener(null);
                        mVibrate.setChecked(!status);
                        mVibrate.setOnPreferenceChangeListener(SettingsFragment.this);
                        Util.handleResponse(getActivity(), error);
                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else if (preference.getKey() == mVoiceAlarm.getKey()) {

            final KProgressHUD kProgressHUD = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false).setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext()))
                    .setDimAmount(0.5f);
            kProgressHUD.show();

            try {
                final Boolean status = (Boolean) newValue;

                RequestHelper helper = new RequestHelper(getActivity());
                final UserPreferenceActions actions = new UserPreferenceActions(new DatabaseHelper(getContext()));

                JSONObject parameters = new JSONObject();
                parameters.put("user_id", actions.getKeyValue("user_id"));
                // Both notification and vibration come from storage here; only voice_alarm_status
                // reflects the tap.
                parameters.put("status", mSharedPreferences.getBoolean("notification_status", false) ? 1 : 0);
                parameters.put("vibration_status", mSharedPreferences.getBoolean("vibration_status", false) ? 1 : 0);
                parameters.put("voice_alarm_status", status ? 1 : 0);
                parameters.put("language", mSharedPreferences.getString("language", ""));
                Map<String, String> header = Util.getSimpleJsonRequestHeader();
                header.put("Access-Token", actions.getKeyValue("access_token"));
                helper.simpleJsonAuthRequest(Request.Method.POST, "https://inverter-api.example/mobileapps/verano/index.php?submitNotificationStatus", actions.getKeyValue("refresh_token"), header, parameters, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        mEditor.putBoolean("voice_alarm_status", status).apply();

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // Voice alarm revert, mirroring the other two branches.
                        mVoiceAlarm.setOnPreferenceChangeListener(null);
                        mVoiceAlarm.setChecked(!status);
                        mVoiceAlarm.setOnPreferenceChangeListener(SettingsFragment.this);
                        Util.handleResponse(getActivity(), error);
                    }
                });


            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }
}
