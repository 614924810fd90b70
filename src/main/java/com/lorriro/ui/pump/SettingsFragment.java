/*
 * Shows the pump settings screen from an XML preference resource and keeps three switches
 * (notifications, vibration, voice alarm) in step with a server. When the view is built,
 * initComponents copies the stored flags from the "lorriro" shared preferences into the switches
 * and wires the click and change listeners, so it must run after the preference screen exists.
 * Toggling a switch shows a blocking spinner, posts all three flags to one endpoint, stores the
 * toggled flag on success and flips the switch back on failure. The reconfigure item opens
 * ConfigInfoActivity and, when it returns OK, asks MainActivity to reload the pump home screen.
 */
package com.lorriro.ui.pump;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.action.UserPreferenceActions;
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
     * Argument key for the toolbar title; the same key also carries the title to
     * ConfigInfoActivity.
     */
    private static final String TITLE = "title";
    private SharedPreferences mSharedPreferences;
    /**
     * Editor taken once in initComponents and reused by every network callback to write the
     * confirmed flag.
     */
    private SharedPreferences.Editor mEditor;
    private SwitchPreferenceCompat mVibrate, mVoiceAlarm, mAllowNotification;
    private Preference mReconfigure, mInternetSettings;
    /**
     * Request code matched in onActivityResult to recognise the reconfigure screen's result.
     */
    private int REQUEST_RECONFIGURE = 100;

    /**
     * Puts the title in the arguments so it survives fragment recreation; initComponents reads it
     * back for the toolbar.
     */
    public static SettingsFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Must load before onCreateView runs initComponents, since findPreference only finds keys
        // defined in this resource.
        addPreferencesFromResource(R.xml.preference_pump);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The super call builds the preference list; the switches are looked up only after it
        // returns.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        initComponents();
        return v;
    }

    private void initComponents() {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));

        mSharedPreferences = getActivity().getSharedPreferences("lorriro"
                , Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        mVibrate = findPreference("vibrate");
        mVoiceAlarm = findPreference("voice");
        mAllowNotification = findPreference("allow_notification");
        // Defaults give a fresh install vibration off, voice alarm off and notifications on; the
        // same defaults are used when building request bodies.
        mVibrate.setChecked(mSharedPreferences.getBoolean("vibration_status", false));
        mVoiceAlarm.setChecked(mSharedPreferences.getBoolean("voice_alarm_status", false));
        mAllowNotification.setChecked(mSharedPreferences.getBoolean("notification_status", true));

        mReconfigure = findPreference("reConfigure");
        mInternetSettings = findPreference("configureInternet");
        // "NONE" marks that no pump serial is stored, so there is nothing to reconfigure and the
        // item is hidden.
        if (mSharedPreferences.getString("selectedProductSN", "NONE").equals("NONE")) {
            mReconfigure.setVisible(false);
        }
        Util.applyFontToPreference(getActivity(), mVibrate);
        Util.applyFontToPreference(getActivity(), mReconfigure);
        Util.applyFontToPreference(getActivity(), mVoiceAlarm);
        Util.applyFontToPreference(getActivity(), mInternetSettings);

        //set listeners
        mReconfigure.setOnPreferenceClickListener(preference -> {
            // The stored serial is passed along; the result comes back through onActivityResult
            // under REQUEST_RECONFIGURE.
            Intent i = new Intent(getActivity(), ConfigInfoActivity.class);
            i.putExtra("serial_number",
                    mSharedPreferences.getString("selectedProductSN", "NONE"));
            i.putExtra(TITLE, getActivity().getString(R.string.re_configure_pump));
            startActivityForResult(i, REQUEST_RECONFIGURE);
            return true;
        });

        // All three switches share one change handler, which tells them apart by key.
        mAllowNotification.setOnPreferenceChangeListener(this);
        mVibrate.setOnPreferenceChangeListener(this);
        mVoiceAlarm.setOnPreferenceChangeListener(this);


        // Returning false leaves the click unconsumed, so the preference's own click handling
        // still runs after the activity is started.
        mInternetSettings.setOnPreferenceClickListener(preference -> {
            startActivity(new Intent(getActivity(), InternetSettingsActivity.class));
            return false;
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RECONFIGURE) {
            // Any other result code, such as a cancelled reconfiguration, leaves the current
            // screen as it is.
            if (resultCode == Activity.RESULT_OK)
                //reload pump data after pump reconfiguration
                ((MainActivity) getActivity()).setSelectedMenu(R.id.nav_pump_home, false);
        }
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Each branch builds the full flag set: the toggled flag comes from newValue and the other
        // two from shared preferences. For example, turning vibration on with nothing stored sends
        // status 1, vibration_status 1 and voice_alarm_status 0.
        if (preference.getKey() == mAllowNotification.getKey()) {

            // Not cancellable, so the user cannot start another toggle until the request finishes.
            final KProgressHUD hud = KProgressHUD.create(getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext()))
                    .setDimAmount(0.5f);
            hud.show();
            try {
                RequestHelper requestHelper = new RequestHelper(getActivity());
                UserPreferenceActions userPreferenceActions = new UserPreferenceActions(
                        new DatabaseHelper(getContext()));
                // For a switch preference, newValue is the new checked state as a Boolean.
                final Boolean status = (Boolean) newValue;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", userPreferenceActions.getKeyValue("user_id"));
                // The server expects the flags as 1 or 0, not as JSON booleans.
                jsonObject.put("status", status ? 1 : 0);
                jsonObject.put("voice_alarm_status",
                        mSharedPreferences.getBoolean("voice_alarm_status", false) ? 1 : 0);
                jsonObject.put("vibration_status",
                        mSharedPreferences.getBoolean("vibration_status", false) ? 1 : 0);
                jsonObject.put("language", mSharedPreferences.getString("language", ""));

                Map<String, String> header = Util.getSimpleJsonRequestHeader();
                header.put("Access-Token", userPreferenceActions.getKeyValue("access_token"));
                // The refresh token is passed alongside the access-token header; the same endpoint
                // serves all three switches.
                requestHelper.simpleJsonAuthRequest(Request.Method.POST,
                        "https://pumpcloud.example/mobileapps/app/index.php?submitNotificationStatus",
                        userPreferenceActions.getKeyValue("refresh_token"),
                        header, jsonObject, new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Only the toggled flag is persisted, and only after the server
                                // accepts the request. apply writes to disk asynchronously. The
                                // editor was taken when the view was built, so the flag is stored
                                // even when the response arrives after the fragment is detached;
                                // the HUD then went with the destroyed screen.
                                mEditor.putBoolean("notification_status", status).apply();
                                if (!isAdded()) {
                                    return;
                                }
                                hud.dismiss();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // After detachment, the views and activity are no longer usable,
                                // so a failure then neither reverts the switch nor reports the
                                // error.
                                if (!isAdded()) {
                                    return;
                                }
                                hud.dismiss();
                                // The listener is removed while the switch is set back to its old
                                // value and then restored, so the revert does not go back through
                                // this handler and send another request.
                                mAllowNotification.setOnPreferenceChangeListener(null);
                                mAllowNotification.setChecked(!status);
                                mAllowNotification.setOnPreferenceChangeListener(SettingsFragment.this);
                                // Nothing was written to shared preferences on failure, so the
                                // stored flag still matches the reverted switch.
                                Util.handleResponse(getActivity(), error);
                            }
                        });
            } catch (JSONException ex) {
                // A failure while building the JSON body is only logged; no request is sent.
                ex.printStackTrace();
            }
            // Returning true lets the switch show the new state at once; the server response
            // decides whether it is kept.
            return true;
        } else if (preference.getKey() == mVibrate.getKey()) {

            // Same flow as the notification branch, except the vibration flag is the one taken
            // from newValue and stored.
            final KProgressHUD hud = KProgressHUD.create(getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext()))
                    .setDimAmount(0.5f);
            hud.show();
            try {
                RequestHelper requestHelper = new RequestHelper(getActivity());
                UserPreferenceActions userPreferenceActions = new UserPreferenceActions(
                        new DatabaseHelper(getContext()));
                final Boolean status = (Boolean) newValue;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", userPreferenceActions.getKeyValue("user_id"));
                jsonObject.put("status",
                        mSharedPreferences.getBoolean("notification_status", true) ? 1 : 0);
                jsonObject.put("vibration_status", status ? 1 : 0);
                jsonObject.put("voice_alarm_status",
                        mSharedPreferences.getBoolean("voice_alarm_status", false) ? 1 : 0);
                jsonObject.put("language", mSharedPreferences.getString("language", ""));

                Map<String, String> header = Util.getSimpleJsonRequestHeader();
                header.put("Access-Token", userPreferenceActions.getKeyValue("access_token"));
                requestHelper.simpleJsonAuthRequest(Request.Method.POST,
                        "https://pumpcloud.example/mobileapps/app/index.php?submitNotificationStatus",
                        userPreferenceActions.getKeyValue("refresh_token"),
                        header, jsonObject, new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Stored even if the fragment has since been detached, because the
                                // editor was obtained earlier.
                                mEditor.putBoolean("vibration_status", status).apply();
                                if (!isAdded()) {
                                    return;
                                }
                                hud.dismiss();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isAdded()) {
                                    return;
                                }
                                hud.dismiss();
                                mVibrate.setOnPreferenceChangeListener(null);
                                mVibrate.setChecked(!status);
                                mVibrate.setOnPreferenceChangeListener(SettingsFragment.this);
                                Util.handleResponse(getActivity(), error);
                            }
                        });
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return true;
        } else if (preference.getKey() == mVoiceAlarm.getKey()) {

            // Same flow again, with the voice alarm flag taken from newValue.
            final KProgressHUD hud = KProgressHUD.create(getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext()))
                    .setDimAmount(0.5f);
            hud.show();
            try {
                RequestHelper requestHelper = new RequestHelper(getActivity());
                UserPreferenceActions userPreferenceActions = new UserPreferenceActions(
                        new DatabaseHelper(getContext()));
                final Boolean status = (Boolean) newValue;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", userPreferenceActions.getKeyValue("user_id"));
                jsonObject.put("status",
                        mSharedPreferences.getBoolean("notification_status", true) ? 1 : 0);
                jsonObject.put("vibration_status",
                        mSharedPreferences.getBoolean("vibration_status", false) ? 1 : 0);
                // Only this key differs from the other branches' bodies; the endpoint receives all
                // three flags every time.
                jsonObject.put("voice_alarm_status", status ? 1 : 0);
                jsonObject.put("language", mSharedPreferences.getString("language", ""));

                Map<String, String> header = Util.getSimpleJsonRequestHeader();
                header.put("Access-Token", userPreferenceActions.getKeyValue("access_token"));
                requestHelper.simpleJsonAuthRequest(Request.Method.POST,
                        "https://pumpcloud.example/mobileapps/app/index.php?submitNotificationStatus",
                        userPreferenceActions.getKeyValue("refresh_token"),
                        header, jsonObject, new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                mEditor.putBoolean("voice_alarm_status", status).apply();
                                if (!isAdded()) {
                                    return;
                                }
                                hud.dismiss();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isAdded()) {
                                    return;
                                }
                                hud.dismiss();
                                mVoiceAlarm.setOnPreferenceChangeListener(null);
                                mVoiceAlarm.setChecked(!status);
                                mVoiceAlarm.setOnPreferenceChangeListener(SettingsFragment.this);
                                Util.handleResponse(getActivity(), error);
                            }
                        });
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return true;
        }
        // Any other preference routed here is refused, so its value is not changed.
        return false;
    }

}
