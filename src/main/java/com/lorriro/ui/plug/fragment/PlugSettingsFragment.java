/*
 * Builds the plug settings screen from an XML preference resource, sets three switches from the
 * private "lorriro" preferences, and sends each switch change to the same submitNotificationStatus
 * endpoint. Every request carries all three flags plus user id and language: the changed flag
 * comes from the new value and the other two from storage, so the server always receives a full
 * set. initComponents runs from onCreateView and sets up the fields, the shared editor and the
 * listeners that onPreferenceChange and its callbacks later use. A reconfigure entry starts the
 * Bluetooth configuration screen for a result. A successful result asks the host MainActivity to
 * select its nave_plug_home menu entry.
 */
package com.lorriro.ui.plug.fragment;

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
import com.lorriro.action.PlugActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.entity.Plug;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.plug.activity.PlugBluetoothConfigInfoActivity;
import com.lorriro.ui.pump.InternetSettingsActivity;
import com.lorriro.util.Util;
import com.lorriro.view.SpinView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plug settings screen. Each of the three switches is saved locally only after the server accepts
 * the new value. On failure the switch is turned back, so the "lorriro" preferences keep the last
 * accepted state.
 */
public class PlugSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
    /**
     * Argument key under which newInstance stores the toolbar title that initComponents reads
     * back.
     */
    private static final String TITLE = "title";
    /**
     * Request code that onActivityResult matches to recognise the return from the Bluetooth
     * reconfiguration screen.
     */
    private final int REQUEST_RECONFIGURE = 100;
    private Preference mReconfigure, mInternetSettings;
    private SwitchPreferenceCompat mVibrate, mVoiceAlarm, mAllowNotification;
    /**
     * Private "lorriro" preferences, assigned in initComponents and read again by
     * onPreferenceChange for the flags that are not being changed.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * One editor is taken in initComponents and reused by every success callback, each write being
     * committed with apply.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * The title travels in the arguments bundle, so it is still available when the system
     * recreates the fragment.
     */
    public static PlugSettingsFragment newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        PlugSettingsFragment fragment = new PlugSettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the switches and entries whose keys initComponents later looks up with
        // findPreference.
        addPreferencesFromResource(R.xml.prefrerence_plug);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        // Runs after the superclass has built the list view, so getActivity() and the inflated
        // preferences are both available to initComponents.
        initComponents();
        return view;
    }

    /**
     * Casts the host to MainActivity to reach its toolbar, so this fragment depends on being shown
     * inside that activity.
     */
    private void initComponents() {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        // Switch states are read from the private "lorriro" file, not the default preference
        // storage. Keys never written read as false.
        mSharedPreferences = getActivity().getSharedPreferences("lorriro", Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();

        mVibrate = findPreference("vibrate");
        mVoiceAlarm = findPreference("voice");
        mAllowNotification = findPreference("allow_notification");
        // Switch keys and stored keys differ: "vibrate" shows "vibration_status", "voice" shows
        // "voice_alarm_status", and "allow_notification" shows "notification_status".
        mVibrate.setChecked(mSharedPreferences.getBoolean("vibration_status", false));
        mVoiceAlarm.setChecked(mSharedPreferences.getBoolean("voice_alarm_status", false));
        mAllowNotification.setChecked(mSharedPreferences.getBoolean("notification_status", false));

        mReconfigure = findPreference("reConfigure");
        mInternetSettings = findPreference("configureInternet");
        // "NONE" is the default that marks that no product serial number has been stored yet.
        String selectedProductSn = mSharedPreferences.getString("selectedProductSN", "NONE");
        // Reconfiguring is only offered for a selected plug that is not shared with this user
        if (selectedProductSn.equals("NONE")) {
            mReconfigure.setVisible(false);
        } else {
            // The plug is looked up in the local database by serial number; if no row is found,
            // the entry is hidden as well.
            PlugActions plugActions = new PlugActions(new DatabaseHelper(getActivity()));
            Plug plug = plugActions.getPlug(selectedProductSn);
            if (plug != null) {
                // A null shared flag counts as not shared, so the entry shows for null or "N" and
                // is hidden for any other value, for example "Y".
                if ((plug.isShared() == null || plug.isShared().equals("N"))) {
                    mReconfigure.setVisible(true);
                } else {
                    mReconfigure.setVisible(false);
                }
            } else {
                mReconfigure.setVisible(false);
            }
        }
        Util.applyFontToPreference(getActivity(), mVibrate);
        Util.applyFontToPreference(getActivity(), mReconfigure);
        Util.applyFontToPreference(getActivity(), mVoiceAlarm);
        Util.applyFontToPreference(getActivity(), mInternetSettings);
        // Starts the configuration screen for a result, so onActivityResult sees
        // REQUEST_RECONFIGURE when it returns; true marks the click as handled.
        mReconfigure.setOnPreferenceClickListener(preference -> {
            startActivityForResult(new Intent(getActivity(), PlugBluetoothConfigInfoActivity.class), REQUEST_RECONFIGURE);
            return true;
        });
        // All three switches share this fragment as their listener, and onPreferenceChange tells
        // them apart by key.
        mAllowNotification.setOnPreferenceChangeListener(this);
        mVibrate.setOnPreferenceChangeListener(this);
        mVoiceAlarm.setOnPreferenceChangeListener(this);
        mInternetSettings.setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(requireActivity(), InternetSettingsActivity.class);
            intent.putExtra("product_config_code", "PLG");
            requireActivity().startActivity(intent);
            // Returns false, reporting the click as not handled, after the activity has already
            // been started.
            return false;
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_RECONFIGURE:
                // Any other result code, such as a cancel, leaves the current screen in place.
                if (resultCode == getActivity().RESULT_OK) {
                    ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_plug_home, false);
                }
                break;
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey() == mAllowNotification.getKey()) {
            // Because the spinner cannot be cancelled, it stays up until one of the request
            // callbacks dismisses it.
            final KProgressHUD kProgressHUD = KProgressHUD.create(getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext())).setDimAmount(0.5f);
            kProgressHUD.show();
            try {
                RequestHelper requestHelper = new RequestHelper(getActivity());
                UserPreferenceActions userPreferenceActions = new UserPreferenceActions(new DatabaseHelper(getContext()));
                // A switch preference reports its new state as a Boolean; it is kept final so both
                // callbacks can use it.
                final Boolean status = (Boolean) newValue;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", userPreferenceActions.getKeyValue("user_id"));
                // The notification flag is sent under the plain "status" field, and each flag goes
                // out as 1 or 0 rather than true or false.
                jsonObject.put("status", status ? 1 : 0);
                jsonObject.put("voice_alarm_status", mSharedPreferences.getBoolean("voice_alarm_status", false) ? 1 : 0);
                jsonObject.put("vibration_status", mSharedPreferences.getBoolean("vibration_status", false) ? 1 : 0);
                jsonObject.put("language", mSharedPreferences.getString("language", ""));
                Map<String, String> headerParams = Util.getSimpleJsonRequestHeader();
                // The access token travels as a header, while the refresh token is passed
                // separately to simpleJsonAuthRequest.
                headerParams.put("Access-Token", userPreferenceActions.getKeyValue("access_token"));
                requestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://app-server.example/mobileapps/api/index.php?submitNotificationStatus",
                        userPreferenceActions.getKeyValue("refresh_token"), headerParams,
                        jsonObject, new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Storing only on success keeps the local value in step with what
                                // the server accepted. The editor was taken when the screen was
                                // built, so the value is stored even when the response arrives
                                // after the fragment is detached; the progress dialog then went
                                // with the destroyed screen.
                                mEditor.putBoolean("notification_status", status).apply();
                                if (!isAdded()) return;
                                kProgressHUD.dismiss();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // If the fragment is no longer attached, the callback returns
                                // before touching the dialog or the views, so the switch is not
                                // reset.
                                if (!isAdded()) return;
                                kProgressHUD.dismiss();
                                // The listener is removed while the switch goes back to !status,
                                // its state before the tap, and is then attached again, so the
                                // rollback is not handled as a fresh change.
                                mAllowNotification.setOnPreferenceChangeListener(null);
                                mAllowNotification.setChecked(!status);
                                mAllowNotification.setOnPreferenceChangeListener(PlugSettingsFragment.this);
                                // Hands the error to Util.handleResponse with the activity only
                                // after the switch is back in its earlier state.
                                Util.handleResponse(getActivity(), error);
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returning true lets the switch show the new value while the request is still
            // pending.
            return true;
        } else if (preference.getKey() == mVibrate.getKey()) {
            // Follows the same flow as the notification branch; here the new value fills
            // vibration_status and the stored notification flag fills status.
            final KProgressHUD kProgressHUD = KProgressHUD.create(getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext())).setDimAmount(0.5f);
            kProgressHUD.show();
            try {
                RequestHelper requestHelper = new RequestHelper(getActivity());
                UserPreferenceActions userPreferenceActions = new UserPreferenceActions(new DatabaseHelper(getContext()));
                final Boolean status = (Boolean) newValue;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", userPreferenceActions.getKeyValue("user_id"));
                // Reads the notification flag from storage, so it reflects the last value the
                // server accepted and not an unsaved change.
                jsonObject.put("status", mSharedPreferences.getBoolean("notification_status", false) ? 1 : 0);
                jsonObject.put("vibration_status", status ? 1 : 0);
                jsonObject.put("voice_alarm_status", mSharedPreferences.getBoolean("voice_alarm_status", false) ? 1 : 0);
                jsonObject.put("language", mSharedPreferences.getString("language", ""));
                Map<String, String> headerParams = Util.getSimpleJsonRequestHeader();
                headerParams.put("Access-Token", userPreferenceActions.getKeyValue("access_token"));
                requestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://app-server.example/mobileapps/api/index.php?submitNotificationStatus",
                        userPreferenceActions.getKeyValue("refresh_token"), headerParams,
                        jsonObject, new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Written only after success, so a failed request leaves the
                                // stored vibration value as it was. Stored even after a detach,
                                // as in the notification branch.
                                mEditor.putBoolean("vibration_status", status).apply();
                                if (!isAdded()) return;
                                kProgressHUD.dismiss();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Rollback works as in the notification branch: guard on isAdded,
                                // dismiss, then reset the switch with its listener detached.
                                if (!isAdded()) return;
                                kProgressHUD.dismiss();
                                mVibrate.setOnPreferenceChangeListener(null);
                                mVibrate.setChecked(!status);
                                mVibrate.setOnPreferenceChangeListener(PlugSettingsFragment.this);
                                Util.handleResponse(getActivity(), error);
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        } else if (preference.getKey() == mVoiceAlarm.getKey()) {
            final KProgressHUD kProgressHUD = KProgressHUD.create(getContext())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getContext())).setDimAmount(0.5f);
            kProgressHUD.show();
            try {
                RequestHelper requestHelper = new RequestHelper(getActivity());
                UserPreferenceActions userPreferenceActions = new UserPreferenceActions(new DatabaseHelper(getContext()));
                final Boolean status = (Boolean) newValue;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", userPreferenceActions.getKeyValue("user_id"));
                jsonObject.put("status", mSharedPreferences.getBoolean("notification_status", false) ? 1 : 0);
                jsonObject.put("vibration_status", mSharedPreferences.getBoolean("vibration_status", false) ? 1 : 0);
                jsonObject.put("voice_alarm_status", status ? 1 : 0);
                jsonObject.put("language", mSharedPreferences.getString("language", ""));
                Map<String, String> headerParams = Util.getSimpleJsonRequestHeader();
                headerParams.put("Access-Token", userPreferenceActions.getKeyValue("access_token"));
                requestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://app-server.example/mobileapps/api/index.php?submitNotificationStatus",
                        userPreferenceActions.getKeyValue("refresh_token"), headerParams,
                        jsonObject, new RequestHelper.Listener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Like the other branches, this stores the voice flag only after
                                // success, and it does so even when the fragment has since been
                                // detached.
                                mEditor.putBoolean("voice_alarm_status", status).apply();
                                if (!isAdded()) return;
                                kProgressHUD.dismiss();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!isAdded()) return;
                                kProgressHUD.dismiss();

                                // With the listener detached, resetting the voice switch to
                                // !status does not reach onPreferenceChange again.
                                mVoiceAlarm.setOnPreferenceChangeListener(null);
                                mVoiceAlarm.setChecked(!status);
                                mVoiceAlarm.setOnPreferenceChangeListener(PlugSettingsFragment.this);
                                Util.handleResponse(getActivity(), error);
                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        // A preference matching none of the three keys is not handled, and returning false rejects
        // its change.
        return false;
    }
}
