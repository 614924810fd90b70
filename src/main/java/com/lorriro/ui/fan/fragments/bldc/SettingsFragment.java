/*
 * Builds the fan settings list from XML, restores the three switches from the "lorriro" shared
 * preferences, and shows or hides the reconfigure and internet items based on the selected fan's
 * local database record. onCreateView must run initComponents before any change listener can fire.
 * Each switch change posts one body holding all three flags plus the language. The changed flag
 * comes from the new value and the other two come from the cached preferences. The switch flips at
 * once and is flipped back if the request fails.
 */
package com.lorriro.ui.fan.fragments.bldc;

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
import com.lorriro.action.FanActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.entity.Fan;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.pump.ConfigInfoActivity;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for the selected fan. It holds the vibration, voice alarm and notification
 * switches, which are saved on the server first and only then kept in the "lorriro" shared
 * preferences. It also links to reconfiguring the fan and to its internet settings. The host must
 * be MainActivity, because the toolbar and menu are cast to it.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    /**
     * Request code for the ConfigInfoActivity launch, checked in onActivityResult to recognise
     * that result.
     */
    private final int REQUEST_RECONFIGURE = 100;
    /**
     * Argument key written by newInstance and read by initComponents to set the toolbar title.
     */
    private static final String TITLE = "title";

    /**
     * Assigned in initComponents and read by every request body and callback, so
     * onPreferenceChange relies on onCreateView having run first.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Single editor created in initComponents and shared by all success callbacks; each put is
     * followed by apply, so the write to disk is asynchronous.
     */
    private SharedPreferences.Editor mEditor;

    private SwitchPreferenceCompat mVibrate;
    private SwitchPreferenceCompat mVoiceAlarm;
    private SwitchPreferenceCompat mAllowNotification;
    private Preference mReconfigure;
    private Preference mInternetSettings;

    /**
     * initComponents calls getArguments().getString(TITLE), which throws on null arguments, so the
     * fragment should be created through this factory.
     */
    public static SettingsFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The keys used later by findPreference must exist in this XML, or the calls made on the
        // returned preferences would throw a NullPointerException.
        addPreferencesFromResource(R.xml.prefrerence_fan);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.colorWhite));

        // onCreatePreferences has already run during onCreate, so findPreference inside
        // initComponents can resolve the keys here.
        initComponents();

        return view;
    }

    private void initComponents() {
        ((MainActivity) requireActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        mSharedPreferences = requireActivity().getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        mVibrate = findPreference("vibrate");
        mVoiceAlarm = findPreference("voice");
        mAllowNotification = findPreference("allow_notification");
        // A value never saved reads as false, so on a fresh install all three switches start off
        // until a server update succeeds.
        mVibrate.setChecked(mSharedPreferences.getBoolean("vibration_status", false));
        mVoiceAlarm.setChecked(mSharedPreferences.getBoolean("voice_alarm_status", false));
        mAllowNotification.setChecked(mSharedPreferences.getBoolean("notification_status", false));

        mReconfigure = findPreference("reConfigure");
        mInternetSettings = findPreference("configureInternet");

        // "NONE" marks that no product is selected; in that case only reconfigure is hidden and
        // internet settings keeps the visibility given by the XML.
        String currentSN = mSharedPreferences.getString("selectedProductSN", "NONE");
        if (currentSN.equals("NONE")) {
            mReconfigure.setVisible(false);
        } else {
            FanActions actions = new FanActions(new DatabaseHelper(requireActivity()));
            // Looks the fan up in the local database by serial number; a null result is handled by
            // both visibility checks below.
            Fan fan = actions.getFan(currentSN);

            // A missing fan record also hides internet settings, since only a stored fan with WiFi
            // shows it.
            if (fan != null && fan.getHasWiFi()) {
                mInternetSettings.setVisible(true);
            } else {
                mInternetSettings.setVisible(false);
            }
            // Only the owner of a fan (not shared with them) may reconfigure it
            if (fan == null || (fan.isShared() != null && !fan.isShared().equals("N"))) {
                // An isShared value of null or "N" counts as the owner and shows the item; any
                // other value, or a missing fan, hides it.
                mReconfigure.setVisible(false);
            } else {
                mReconfigure.setVisible(true);
            }
        }

        Util.applyFontToPreference(requireActivity(), mVibrate);
        Util.applyFontToPreference(requireActivity(), mReconfigure);
        Util.applyFontToPreference(requireActivity(), mVoiceAlarm);
        Util.applyFontToPreference(requireActivity(), mInternetSettings);

        // Reads the serial again at click time rather than reusing currentSN, and starts
        // ConfigInfoActivity for a result handled in onActivityResult.
        mReconfigure.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(requireActivity(), ConfigInfoActivity.class);
            intent.putExtra("serial_number", mSharedPreferences.getString("selectedProductSN", "NONE"));
            intent.putExtra("product_config_code", "FAN");
            intent.putExtra("title", requireActivity().getString(R.string.configure));
            startActivityForResult(intent, REQUEST_RECONFIGURE);
            return true;
        });

        // All three switches share this fragment as their listener; onPreferenceChange tells them
        // apart by preference key.
        mAllowNotification.setOnPreferenceChangeListener(this);
        mVibrate.setOnPreferenceChangeListener(this);
        mVoiceAlarm.setOnPreferenceChangeListener(this);
        // Started with plain startActivity, so no result comes back to this fragment; returning
        // false marks the click as not handled.
        mInternetSettings.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(requireActivity(), InternetSettingsActivity.class);
            intent.putExtra("product_config_code", "FAN");
            requireActivity().startActivity(intent);

            return false;
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to REQUEST_RECONFIGURE moves the main menu to the fan home. Any
        // other combination, for example a cancelled reconfigure, leaves this screen through a
        // back press.
        if (requestCode == REQUEST_RECONFIGURE && resultCode == requireActivity().RESULT_OK) {
            ((MainActivity) requireActivity()).setSelectedMenu(R.id.nav_fan_enviro_home, false);
        } else {
            requireActivity().onBackPressed();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals(mAllowNotification.getKey())) {
            // The HUD is not cancellable, so it blocks the screen until one of the request
            // callbacks dismisses it.
            KProgressHUD kProgressHUD = KProgressHUD.create(requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(requireContext()))
                    .setDimAmount(0.5f);

            kProgressHUD.show();

            try {
                RequestHelper requestHelper = new RequestHelper(requireActivity());
                UserPreferenceActions actions = new UserPreferenceActions(new DatabaseHelper(requireContext()));
                // For a SwitchPreferenceCompat the new value is a Boolean. It is kept final so
                // both callbacks can write it on success or invert it on failure.
                final Boolean status = (Boolean) newValue;
                JSONObject body = new JSONObject();
                body.put("user_id", actions.getKeyValue("user_id"));
                // Example: turning notifications on while the cached vibration is true and voice
                // is false sends status 1, voice_alarm_status 0 and vibration_status 1.
                body.put("status", status ? 1 : 0);
                body.put("voice_alarm_status", mSharedPreferences.getBoolean("voice_alarm_status", false) ? 1 : 0);
                body.put("vibration_status", mSharedPreferences.getBoolean("vibration_status", false) ? 1 : 0);
                body.put("language", mSharedPreferences.getString("language", ""));

                // The access token goes in the header, while the refresh token is passed to the
                // helper as its own argument.
                Map<String, String> headers = Util.getSimpleJsonRequestHeader();
                headers.put("Access-Token", actions.getKeyValue("access_token"));

                requestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?submitNotificationStatus", actions.getKeyValue("refresh_token"), headers, body, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A reply can arrive after the fragment is detached; returning early
                        // avoids requireActivity throwing and avoids touching preferences of a
                        // view that is gone.
                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // The cache is written only after the server accepts the change, so the
                        // other branches always send the last confirmed value for this flag.
                        mEditor.putBoolean("notification_status", status).apply();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // Revert the switch without triggering this listener again
                        mAllowNotification.setOnPreferenceChangeListener(null);
                        // The switch already holds the new value because true was returned, so
                        // setting !status restores its previous state.
                        mAllowNotification.setChecked(!status);
                        mAllowNotification.setOnPreferenceChangeListener(SettingsFragment.this);
                        Util.handleResponse(requireActivity(), error);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returning true lets the switch change right away, before the server answers; the
            // error callback undoes it if needed.
            return true;
        }

        // Same flow as the notification branch, but here the new value fills vibration_status and
        // the cached notification flag fills status.
        if (preference.getKey().equals(mVibrate.getKey())) {
            KProgressHUD kProgressHUD = KProgressHUD.create(requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(requireContext()))
                    .setDimAmount(0.5f);

            kProgressHUD.show();

            try {
                RequestHelper requestHelper = new RequestHelper(requireActivity());
                UserPreferenceActions actions = new UserPreferenceActions(new DatabaseHelper(requireContext()));
                final Boolean status = (Boolean) newValue;
                JSONObject body = new JSONObject();
                body.put("user_id", actions.getKeyValue("user_id"));
                body.put("status", mSharedPreferences.getBoolean("notification_status", false) ? 1 : 0);
                // Example: switching vibration off with notifications cached on and voice cached
                // off sends status 1, vibration_status 0 and voice_alarm_status 0.
                body.put("vibration_status", status ? 1 : 0);
                body.put("voice_alarm_status", mSharedPreferences.getBoolean("voice_alarm_status", false) ? 1 : 0);
                body.put("language", mSharedPreferences.getString("language", ""));

                Map<String, String> headers = Util.getSimpleJsonRequestHeader();
                headers.put("Access-Token", actions.getKeyValue("access_token"));

                requestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?submitNotificationStatus", actions.getKeyValue("refresh_token"), headers, body, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // Cached only on success, so a failed request leaves vibration_status at
                        // its earlier value for later request bodies.
                        mEditor.putBoolean("vibration_status", status).apply();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // Revert the switch without triggering this listener again
                        mVibrate.setOnPreferenceChangeListener(null);
                        // Inverting the captured status puts the switch back to the state it had
                        // before this change.
                        mVibrate.setChecked(!status);
                        mVibrate.setOnPreferenceChangeListener(SettingsFragment.this);
                        Util.handleResponse(requireActivity(), error);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }

        // Same flow again; the new value fills voice_alarm_status and both other flags come from
        // the cache.
        if (preference.getKey().equals(mVoiceAlarm.getKey())) {
            KProgressHUD kProgressHUD = KProgressHUD.create(requireContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(requireContext()))
                    .setDimAmount(0.5f);

            kProgressHUD.show();

            try {
                RequestHelper requestHelper = new RequestHelper(requireActivity());
                UserPreferenceActions actions = new UserPreferenceActions(new DatabaseHelper(requireContext()));
                final Boolean status = (Boolean) newValue;
                JSONObject body = new JSONObject();
                body.put("user_id", actions.getKeyValue("user_id"));
                body.put("status", mSharedPreferences.getBoolean("notification_status", false) ? 1 : 0);
                body.put("vibration_status", mSharedPreferences.getBoolean("vibration_status", false) ? 1 : 0);
                // Example: turning voice on with notifications cached off and vibration cached on
                // sends status 0, vibration_status 1 and voice_alarm_status 1.
                body.put("voice_alarm_status", status ? 1 : 0);
                body.put("language", mSharedPreferences.getString("language", ""));

                Map<String, String> headers = Util.getSimpleJsonRequestHeader();
                headers.put("Access-Token", actions.getKeyValue("access_token"));

                requestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://api.example/mobileapps/verano/index.php?submitNotificationStatus", actions.getKeyValue("refresh_token"), headers, body, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // Only a successful response stores the voice flag, keeping the cache in
                        // step with the server.
                        mEditor.putBoolean("voice_alarm_status", status).apply();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        kProgressHUD.dismiss();
                        // Revert the switch without triggering this listener again
                        mVoiceAlarm.setOnPreferenceChangeListener(null);
                        // Setting the switch back to !status, while the listener is detached,
                        // reverts it without posting another request.
                        mVoiceAlarm.setChecked(!status);
                        mVoiceAlarm.setOnPreferenceChangeListener(SettingsFragment.this);
                        Util.handleResponse(requireActivity(), error);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return true;
        }

        // Returning false for any other key rejects the change, so that preference keeps its
        // current value.
        return false;
    }
}
