/*
 * Shows the signed-in user's profile and lets the user edit and submit it. On creation, the fields
 * are filled from the local preference store and locked. After a short delay the profile is
 * fetched from the server, saved back into the store on a background task and shown again. That
 * fetch then loads the country list, picks the stored country and time zone, and loads the state
 * list, which finally reveals the toolbar edit button. Editing opens an action mode; saving
 * validates, posts the form, stores what was sent and closes the mode, which locks the fields and
 * reloads them from the store. The selected country and time zone, the state names, the action
 * mode and the progress HUD are shared state that these steps read and replace.
 */
package com.lorriro.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weldavik.tookit.AlertHelper;
import com.weldavik.tookit.VolleyHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseActivity;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.constant.Constants;
import com.lorriro.entity.UserPreference;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.Country;
import com.lorriro.models.CountryResponse;
import com.lorriro.models.TimeZone;
import com.lorriro.util.Util;
import com.lorriro.validators.InputValidator;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the profile screen; it is its own click listener for the picker-style fields
 * (country, time zone, state, district, language) and the verify button.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key under which newInstance stores the toolbar title that initComponents reads
     * back.
     */
    private static final String TITLE = "title";
    /**
     * Choices for the salutation spinner; a stored "title" value is matched against these entries
     * by adapter position.
     */
    private final String[] statusType = new String[]{"Mr", "Mrs", "Miss", "M/S"};
    private DatabaseHelper mDatabaseHelper;
    private UserPreferenceActions mUserPreferenceAction;
    private RequestHelper mRequestHelper;
    private AlertHelper mAlertHelper;

    private AppCompatSpinner mStatus;
    private ArrayAdapter<String> statusAdaptor;
    private EditText mName;
    private EditText mCountry;
    private EditText mState;
    private EditText mEmail;
    private EditText mAddress;
    private EditText mPhoneNumber;
    private EditText mDistrict;
    private EditText mCity;
    private EditText mLandMark;
    private EditText mZip;
    private EditText mAlterNativePhoneNumber;
    private EditText mPreferredLanguage;
    private EditText mTimezone;

    private TextInputLayout mNameLayout;
    private TextInputLayout countryLayout;
    private TextInputLayout timezoneLayout;
    private TextInputLayout mEmailLayout;
    private TextInputLayout mAddressLayout;
    private TextInputLayout mPhoneNumberLayout;
    private TextInputLayout mStateLayout;
    private TextInputLayout mDistrictLayout;
    private TextInputLayout mCityLayout;
    private TextInputLayout mLandMarkLayout;
    private TextInputLayout mZipLayout;
    private TextInputLayout mAlterNativePhoneNumberLayout;
    private TextInputLayout mPreferredLanguageLayout;

    private Button verifyButton;

    /**
     * Filled by initStates from the server response; while it is null, tapping the state field
     * returns without opening a picker.
     */
    private String[] mStateNames;
    /**
     * Non-null only while the save action mode is open, so it doubles as the "currently editing"
     * flag for onResume and the verify button visibility.
     */
    private ActionMode actionMode;

    /**
     * Parsed country list from initCountries; the country picker reads it.
     */
    private CountryResponse countryResponse;
    /**
     * Country currently chosen, set by initCountries from the stored code or by the country
     * picker; validation, saving and the phone length limit read its code.
     */
    private Country selectedCountry;
    /**
     * Time zone chosen within selectedCountry; its id and name are sent by updateProfile.
     */
    private TimeZone selectedTimeZone;

    /**
     * Creates the fragment with the given title placed in its arguments under TITLE.
     */
    public static ProfileFragment newInstance(String param) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        initComponents(view);
        initSharedPreference();
        initUserPreferenceActions();
        initHelpers();
        // With no network the screen is abandoned: a toast is shown and the activity switches back
        // to the home menu.
        if (Util.isNetworkConnected(requireActivity())) {
            getProgressHUD().show();
            // The fetch is posted 200 ms later on the main looper, so it runs after this method
            // has returned and after the local data below is shown.
            new Handler().postDelayed(this::getUserProfile, 200);
        } else {
            Toast.makeText(getContext(), getString(R.string.error_network), Toast.LENGTH_LONG).show();
            ((MainActivity) requireActivity()).selectHomeMenu();
        }
        // Cached values are shown immediately, so the form is not empty while the server request
        // is in flight.
        initProfileDataFromLocal();
        // Fields start read-only; they are enabled only from the toolbar edit button.
        updateEditable(false);
        return view;
    }

    /**
     * Finds all views, creates the database, request and alert helpers, restores the salutation
     * and registers click listeners; it must run before any method that reads
     * mUserPreferenceAction.
     */
    private void initComponents(View view) {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        // The edit button lives in the activity's toolbar; it enables the fields, opens the save
        // action mode and then recomputes the verify button, which is hidden because actionMode is
        // now non-null.
        getActivity().findViewById(R.id.edit).setOnClickListener(view1 -> {
            updateEditable(true);
            saveAction();
            setVerifyButtonVisibility();
        });

        mDatabaseHelper = new DatabaseHelper(getActivity());
        mUserPreferenceAction = new UserPreferenceActions(mDatabaseHelper);
        mRequestHelper = new RequestHelper(getActivity());
        mAlertHelper = new AlertHelper(getActivity());

        mCountry = view.findViewById(R.id.country);
        countryLayout = view.findViewById(R.id.countryLayout);
        mTimezone = view.findViewById(R.id.timezone);
        timezoneLayout = view.findViewById(R.id.timezoneLayout);
        mName = view.findViewById(R.id.name);
        mEmail = view.findViewById(R.id.email);
        mAddress = view.findViewById(R.id.address);
        mPhoneNumber = view.findViewById(R.id.phone);
        mAlterNativePhoneNumber = view.findViewById(R.id.alternatePhone);
        mState = view.findViewById(R.id.state);
        mDistrict = view.findViewById(R.id.district);
        mCity = view.findViewById(R.id.city);
        mLandMark = view.findViewById(R.id.landmark);
        mZip = view.findViewById(R.id.zip);
        mPreferredLanguage = view.findViewById(R.id.preferredLanguage);
        verifyButton = view.findViewById(R.id.verifyButton);

        mStatus = view.findViewById(R.id.statusValue);
        statusAdaptor = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, statusType);
        mStatus.setAdapter(statusAdaptor);
        // Restores the stored salutation by looking up its position in the adapter built from
        // statusType.
        String title = mUserPreferenceAction.getKeyValue("title");
        if (title != null) {
            int index = statusAdaptor.getPosition(title);
            mStatus.setSelection(index);
        }

        mNameLayout = view.findViewById(R.id.nameLayout);
        mEmailLayout = view.findViewById(R.id.emailLayout);
        mAddressLayout = view.findViewById(R.id.addressLayout);
        mPhoneNumberLayout = view.findViewById(R.id.phoneLayout);
        mAlterNativePhoneNumberLayout = view.findViewById(R.id.alternatePhoneLayout);
        mStateLayout = view.findViewById(R.id.stateLayout);
        mDistrictLayout = view.findViewById(R.id.districtLayout);
        mCityLayout = view.findViewById(R.id.cityLayout);
        mLandMarkLayout = view.findViewById(R.id.landmarkLayout);
        mZipLayout = view.findViewById(R.id.zipLayout);
        mPreferredLanguageLayout = view.findViewById(R.id.preferredLanguageLayout);

        // The district listener set here is later replaced by the picker listener that
        // initDistrict installs.
        mState.setOnClickListener(this);
        mDistrict.setOnClickListener(this);
        mPreferredLanguage.setOnClickListener(this);
        mCountry.setOnClickListener(this);
        mTimezone.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (actionMode == null) {
            initProfileDataFromLocal();
        }
    }

    /**
     * Enables or disables every editable input together; email is passed false in every case, so
     * it can never be edited here.
     */
    private void updateEditable(boolean flag) {
        mName.setEnabled(flag);
        mEmail.setEnabled(false);
        mAddress.setEnabled(flag);
        mPhoneNumber.setEnabled(flag);
        mState.setEnabled(flag);
        mDistrict.setEnabled(flag);
        mCity.setEnabled(flag);
        mLandMark.setEnabled(flag);
        mZip.setEnabled(flag);
        mPreferredLanguage.setEnabled(flag);
        mAlterNativePhoneNumber.setEnabled(flag);
        mStatus.setEnabled(flag);
        mCountry.setEnabled(flag);
        mTimezone.setEnabled(flag);
    }

    /**
     * Copies stored values into the fields and sets India-only visibility. The isAdded guard is
     * needed because this also runs from async callbacks and action mode teardown after the
     * fragment may have been detached.
     */
    private void initProfileDataFromLocal() {
        if (!isAdded()) return;
        mName.setText(mUserPreferenceAction.getKeyValue("name"));
        mEmail.setText(mUserPreferenceAction.getKeyValue("email"));
        mAddress.setText(mUserPreferenceAction.getKeyValue("address"));
        mPhoneNumber.setText(mUserPreferenceAction.getKeyValue("contact_phone"));
        mState.setText(mUserPreferenceAction.getKeyValue("state"));
        mDistrict.setText(mUserPreferenceAction.getKeyValue("district"));
        mCity.setText(mUserPreferenceAction.getKeyValue("city"));
        mLandMark.setText(mUserPreferenceAction.getKeyValue("landmark"));
        mZip.setText(mUserPreferenceAction.getKeyValue("zip"));
        String cName = mUserPreferenceAction.getKeyValue("country_name");
        String cCode = mUserPreferenceAction.getKeyValue("country_code");
        mCountry.setText(cName);
        mTimezone.setText(mUserPreferenceAction.getKeyValue("time_zone_id"));
        // The state, district, city, landmark, zip, language and verify fields are shown only when
        // the stored country code is "IND", compared case-insensitively.
        setSecondaryFieldsVisibility(cCode.equalsIgnoreCase("IND"));
        // The time zone row is hidden until a country is selected, and also when the selected
        // country has exactly one zone.
        timezoneLayout.setVisibility(selectedCountry == null || selectedCountry.timezones.length == 1 ? View.GONE : View.VISIBLE);
        if (mUserPreferenceAction.checkKey("alternative_number")) {
            mAlterNativePhoneNumber.setText(mUserPreferenceAction.getKeyValue("alternative_number"));
        }
        // When the key exists but holds null, the hint string is put in the field as text instead.
        if (mUserPreferenceAction.checkKey("preferred_language")) {
            if (mUserPreferenceAction.getKeyValue("preferred_language") != null) {
                mPreferredLanguage.setText(mUserPreferenceAction.getKeyValue("preferred_language"));
                mPreferredLanguage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_m));
            } else {
                mPreferredLanguage.setText(getString(R.string.preferred_language_hint));
            }
        }
    }

    /**
     * Clears the location details below state; state itself is cleared separately by changeCountry
     * and overwritten by the state picker.
     */
    private void clearLocation() {
        mDistrict.setText(null);
        mCity.setText(null);
        mLandMark.setText(null);
        mZip.setText(null);
    }

    /**
     * Clears every error, then checks the fields in a fixed order and sets an error only on the
     * first failing one, returning true only if all pass. The rules after the phone presence check
     * apply only when selectedCountry's code is "IND". For example, an Indian phone of 5 digits
     * whose length differs from PHONE_NUMBER_LENGTH stops at the length error; an empty
     * alternative number skips both alternative checks.
     */
    private boolean validateFields() {
        mNameLayout.setError(null);
        mEmailLayout.setError(null);
        mAddressLayout.setError(null);
        mPhoneNumberLayout.setError(null);
        mAlterNativePhoneNumberLayout.setError(null);
        mStateLayout.setError(null);
        mDistrictLayout.setError(null);
        mCityLayout.setError(null);
        mLandMarkLayout.setError(null);
        mZipLayout.setError(null);
        mPreferredLanguageLayout.setError(null);
        if (mName.getText().toString().isEmpty()) {
            mNameLayout.setError(getString(R.string.error_enter_name));
        } else if (mEmail.getText().toString().isEmpty()) {
            mEmailLayout.setError(getString(R.string.error_enter_email));
        } else if (!InputValidator.validateEmail(mEmail.getText().toString())) {
            mEmailLayout.setError(getString(R.string.error_enter_valid_email));
        } else if (mAddress.getText().toString().isEmpty()) {
            mAddressLayout.setError(getString(R.string.error_enter_address));
        } else if (mPhoneNumber.getText().toString().isEmpty()) {
            mPhoneNumberLayout.setError(getString(R.string.error_enter_phone));
        } else {
            // Depends on selectedCountry having been set by initCountries or the country picker
            // before save is pressed.
            boolean isIndia = selectedCountry.code.equalsIgnoreCase("IND");
            if (isIndia && mPhoneNumber.getText().toString().length() != Constants.PHONE_NUMBER_LENGTH) {
                mPhoneNumberLayout.setError(getString(R.string.error_phone_length));
            } else if (isIndia && !Util.isValidPhoneNumber(mPhoneNumber.getText().toString().trim())) {
                mPhoneNumberLayout.setError(getString(R.string.error_enter_valid_phone));
            } else if (isIndia && !mAlterNativePhoneNumber.getText().toString().isEmpty()
                    && mAlterNativePhoneNumber.getText().toString().length() != Constants.PHONE_NUMBER_LENGTH) {
                mAlterNativePhoneNumberLayout.setError(getString(R.string.error_phone_length));
            } else if (isIndia && !mAlterNativePhoneNumber.getText().toString().isEmpty()
                    && !Util.isValidPhoneNumber(mAlterNativePhoneNumber.getText().toString().trim())) {
                mAlterNativePhoneNumberLayout.setError(getString(R.string.error_enter_valid_phone));
            } else if (isIndia && mState.getText().toString().isEmpty()) {
                mStateLayout.setError(getString(R.string.error_select_state));
            } else if (isIndia && mDistrict.getText().toString().isEmpty()) {
                mDistrictLayout.setError(getString(R.string.error_select_district));
            } else if (isIndia && mCity.getText().toString().isEmpty()) {
                mCityLayout.setError(getString(R.string.error_enter_city));
            } else if (isIndia && mLandMark.getText().toString().isEmpty()) {
                mLandMarkLayout.setError(getString(R.string.error_enter_landmark));
            } else if (isIndia && mZip.getText().toString().isEmpty()) {
                mZipLayout.setError(getString(R.string.error_enter_pin));
            } else if (isIndia && mPreferredLanguage.getText().toString().isEmpty()) {
                mPreferredLanguageLayout.setError(getString(R.string.error_select_language));
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the save action mode from the activity and keeps its handle in actionMode. The mode
     * stays open until updateProfile succeeds or the user closes it.
     */
    private void saveAction() {
        actionMode = ((MainActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_save, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed on refresh.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_save:
                        // Nothing is sent unless validation passes; the mode remains open so the
                        // user can correct the marked field.
                        if (isAdded() && validateFields()) {
                            updateProfile();
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs on both a successful save and a manual close. It drops edit state, locks
                // the fields and reloads them from the store, so edits that were not saved are
                // discarded.
                actionMode = null;
                updateEditable(false);
                initProfileDataFromLocal();
                ((MainActivity) requireActivity()).setMenusForIndiaVisibility();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.country:
                showCountryPopup();
                break;
            case R.id.preferredLanguage:
                // Language choices come from a string array resource; choosing one also sets the
                // text colour and size, which replaces the hint styling.
                final String[] language = getResources().getStringArray(R.array.languages);
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setItems(language, (dialogInterface, which) -> {
                    mPreferredLanguage.setText(language[which]);
                    mPreferredLanguage.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorGreyDark));
                    mPreferredLanguage.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            getResources().getDimension(R.dimen.text_size_m));
                });
                builder1.create().show();
                break;
            case R.id.state:
                // The array is captured locally so the dialog callback indexes the same array it
                // listed, even if mStateNames is replaced later.
                final String[] stateNames = mStateNames;
                if (stateNames == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(stateNames, (dialogInterface, i) -> {
                    // Choosing a state clears the dependent location fields and then loads that
                    // state's districts from the server.
                    clearLocation();
                    mState.setText(stateNames[i]);
                    mDistrict.setText(null);
                    try {
                        initDistrict(stateNames[i]);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                });
                builder.create().show();
                break;
            case R.id.timezone:
                showTimezonePopup();
                break;
            case R.id.verifyButton:
                requireActivity().startActivity(new Intent(requireContext(), MobileVerificationActivity.class));
                break;
        }
    }

    /**
     * Reads district names for the given state from a bundled JSON asset whose top-level keys are
     * state names. It installs a district picker only when at least one name exists; on a parse
     * error it dismisses the progress HUD.
     */
    private void setDistrict(String state) {
        try {
            JSONObject obj = new JSONObject(Util.loadJSONFromAsset(getActivity(), "districts"));
            JSONArray array = obj.getJSONArray(state);
            final String str[] = new String[array.length()];
            for (int j = 0; j < array.length(); j++) {
                JSONObject json = array.getJSONObject(j);
                String districtName = json.getString("name");
                str[j] = districtName;
            }
            if (str.length > 0) {
                mDistrict.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(str, (dialogInterface1, i1) -> mDistrict.setText(str[i1]));
                    builder.create().show();
                });
            }
        } catch (JSONException e) {
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            e.printStackTrace();
        }
    }

    /**
     * Reads state names from the "sname" field of each entry in a bundled JSON asset. If parsing
     * fails before the array is allocated, the initial empty array is returned.
     */
    private String[] getStates() {
        String stateNames[] = {};
        try {
            JSONObject obj = new JSONObject(Util.loadJSONFromAsset(getActivity(), "states"));
            JSONArray array = obj.getJSONArray("states");
            stateNames = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                stateNames[i] = json.getString("sname");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stateNames;
    }

    /**
     * Builds the update request from the form and posts it with the stored access and refresh
     * tokens. The mobile_verified flag is "Y" only if the activity reports a verified number and
     * the phone field still equals the stored contact_phone; changing the number makes it "N".
     */
    private void updateProfile() {
        String storedPhone = mUserPreferenceAction.getKeyValue("contact_phone");
        String selectedPhone = mPhoneNumber.getText().toString();
        boolean isMobileVerifiedNumber = ((BaseActivity) requireActivity()).isMobileVerified()
                && storedPhone.equals(selectedPhone);
        try {
            JSONObject updateRequest = new JSONObject();
            updateRequest.put("user_id", mUserPreferenceAction.getKeyValue("user_id"));
            updateRequest.put("name", mName.getText().toString());
            updateRequest.put("email", mEmail.getText().toString());
            updateRequest.put("address", mAddress.getText().toString());
            updateRequest.put("contact_phone", mPhoneNumber.getText().toString());
            updateRequest.put("state", mState.getText().toString());
            updateRequest.put("district", mDistrict.getText());
            updateRequest.put("city", mCity.getText());
            updateRequest.put("landmark", mLandMark.getText().toString());
            updateRequest.put("zip", mZip.getText());
            updateRequest.put("title", mStatus.getSelectedItem().toString());
            updateRequest.put("alternative_number", mAlterNativePhoneNumber.getText().toString());
            updateRequest.put("mobile_verified", isMobileVerifiedNumber ? "Y" : "N");
            // Outside India the language field is hidden, so "English" is sent in its place.
            if (!selectedCountry.code.equalsIgnoreCase("IND")) {
                updateRequest.put("preferred_language", "English");
            } else {
                updateRequest.put("preferred_language", mPreferredLanguage.getText().toString());
            }
            // Country and time zone come from the selections, not from field text, so the picker
            // state and the visible text must agree.
            updateRequest.put("country_code", selectedCountry.code);
            updateRequest.put("country_name", selectedCountry.name);
            updateRequest.put("time_zone_id", selectedTimeZone.id);
            updateRequest.put("time_zone_name", selectedTimeZone.name);

            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceAction.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceAction.getKeyValue("refresh_token");
            // A non-cancellable HUD blocks the screen until one of the callbacks below dismisses
            // it.
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_wait))
                    .setDimAmount(0.5f)
                    .show();

            Log.i("updateProfile", updateRequest.toString());
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://backend.example/mobileapps/verano/index.php?updateProfilenew",
                    refreshToken,
                    header,
                    updateRequest,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.i("updateProfile", response.toString());
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                updateRequest.put("last_updated_date",
                                        String.valueOf(System.currentTimeMillis()));
                                saveUserPreference(updateRequest, true);
                                actionMode.finish();
                                updateEditable(false);
                                mAlertHelper.showAlert(response.getString("statusMessage"),
                                        getString(R.string.ok),
                                        false);
                            } catch (Exception e) {
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            Util.handleResponse(getActivity(), error);
                        }
                    });
        } catch (JSONException e) {
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            e.printStackTrace();
            // A JSON build failure abandons the screen and returns to home.
            navigateBackOnError();
        }
    }

    /**
     * Fetches the profile for the stored user_id. Its own HUD is shown only on a first load, when
     * no email is cached. On success it hands the details to a background save and then starts
     * initCountries.
     */
    private void getUserProfile() {
        try {
            if (!mUserPreferenceAction.checkKey("email")) {
                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setCustomView(new SpinView(getActivity()))
                        .setLabel(getString(R.string.info_fetching_profile))
                        .setDimAmount(0.5f)
                        .show();
            }
            JSONObject getProfileRequest = new JSONObject();
            getProfileRequest.put("user_id", mUserPreferenceAction.getKeyValue("user_id"));

            Map<String, String> header = Util.getSimpleJsonRequestHeader();
            header.put("Access-Token", mUserPreferenceAction.getKeyValue("access_token"));
            String refreshToken = mUserPreferenceAction.getKeyValue("refresh_token");
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                    "https://backend.example/mobileapps/verano/index.php?/Users/me",
                    refreshToken,
                    header,
                    getProfileRequest,
                    new RequestHelper.Listener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.i("getUserProfile", response.toString());
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                // Both timestamps are only logged; the server details are saved
                                // whatever their order.
                                JSONObject userDetails = response.getJSONObject("userDetails");
                                String localDate = mUserPreferenceAction.getKeyValue("last_updated_date");
                                String serverDate = userDetails.getString("last_updated_date");
                                Log.i("getUserProfile", localDate + "," + serverDate);
                                // Storage writes run off the main thread; initCountries starts
                                // right away without waiting for the task to finish.
                                new UpdateProfileTask(userDetails).execute();
                                initCountries();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (progressHUD != null && progressHUD.isShowing()) {
                                    progressHUD.dismiss();
                                }
                                navigateBackOnError();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (progressHUD != null && progressHUD.isShowing()) {
                                progressHUD.dismiss();
                            }
                            if (!mUserPreferenceAction.checkKey("email")) {
                                Util.handleResponse(getActivity(), error);
                            }
                            ((MainActivity) requireActivity()).selectHomeMenu();
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            navigateBackOnError();
        }
    }

    /**
     * Saves server profile details on a background thread and then refreshes the form on the main
     * thread.
     */
    class UpdateProfileTask extends AsyncTask {
        private final JSONObject userDetails;

        public UpdateProfileTask(JSONObject userDetails) {
            this.userDetails = userDetails;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            saveUserPreference(userDetails, false);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The fragment may have been detached while the save ran, and in that case the fields
            // are not touched.
            if (!isAdded() || getActivity() == null) return;
            initProfileDataFromLocal();
        }
    }

    /**
     * Writes each profile field to the preference store as a UserPreference with a fixed id per
     * key. afterSubmission true means the input is the request from updateProfile, which carries
     * preferred_language. False means it is the server's userDetails, which also carries
     * "language" and may hold a JSON null for preferred_language.
     */
    private void saveUserPreference(JSONObject response, boolean afterSubmission) {
        try {
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(3,
                    "name",
                    response.getString("name")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(4,
                    "email",
                    response.getString("email")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(5,
                    "address",
                    response.getString("address")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(6,
                    "contact_phone",
                    response.getString("contact_phone")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(7,
                    "state",
                    response.getString("state")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(8,
                    "district",
                    response.getString("district")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(9,
                    "landmark",
                    response.getString("landmark")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(10,
                    "zip",
                    response.getString("zip")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(11,
                    "last_updated_date",
                    response.getString("last_updated_date")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(12,
                    "city",
                    response.getString("city")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(13,
                    "title",
                    response.getString("title")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(14,
                    "alternative_number",
                    response.getString("alternative_number")));
            mUserPreferenceAction.insertOrUpdateKey(setKeyValue(21,
                    "mobile_verified",
                    response.getString("mobile_verified")));

            if (afterSubmission) {
                mUserPreferenceAction.insertOrUpdateKey(setKeyValue(20,
                        "preferred_language",
                        response.getString("preferred_language")));
            } else {
                mUserPreferenceAction.insertOrUpdateKey(setKeyValue(15,
                        "language",
                        response.getString("language")));
                // optString yields the text "null" for a JSON null value, and that case stores
                // "English" instead.
                if (response.optString("preferred_language") != null
                        && !response.optString("preferred_language").equals("null")) {
                    mUserPreferenceActions.insertOrUpdateKey(setKeyValue(20,
                            "preferred_language",
                            response.getString("preferred_language")));
                } else {
                    mUserPreferenceActions.insertOrUpdateKey(setKeyValue(20,
                            "preferred_language",
                            "English"));
                }
            }

            // When the server omits the country or time zone keys, India-based defaults are stored
            // so the screen still has a country to select.
            String countryCode = response.has("country_code") ?
                    response.getString("country_code") : "IND";
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(16,
                    "country_code",
                    countryCode));

            String countryName = response.has("country_name") ?
                    response.getString("country_name") : "India";
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(17,
                    "country_name",
                    countryName));

            String timeZoneId = response.has("time_zone_id") ?
                    response.getString("time_zone_id") : "India Standard Time";
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(18,
                    "time_zone_id",
                    timeZoneId));

            String timeZoneName = response.has("time_zone_name") ?
                    response.getString("time_zone_name") : "time_zone_name";
            mUserPreferenceActions.insertOrUpdateKey(setKeyValue(19,
                    "time_zone_name",
                    timeZoneName));


            // After a submit, an app language of Hindi combined with a new country other than
            // "IND" switches the app language to English and stores that choice.
            if (afterSubmission && mSharedPreferences.getString("language", "").equals("Hindi")
                    && !response.getString("country_code").equals("IND")) {
                getSharedPreferencesEditor().putString(Constants.IS_LANGUAGE_SET, "en").commit();
                ((BaseActivity) requireActivity()).changeAppLanguage("en");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Posted to the UI thread because this method also runs from the background task,
            // where toasts and navigation cannot run.
            requireActivity().runOnUiThread(this::navigateBackOnError);
        }
    }

    /**
     * Packs an id, key and value into a new UserPreference entity for insertOrUpdateKey.
     */
    private UserPreference setKeyValue(int id, String key, String value) {
        UserPreference userPreference = new UserPreference();
        userPreference.setId(id);
        userPreference.setKey(key);
        userPreference.setValue(value);
        return userPreference;
    }

    /**
     * Loads state names from the portal into mStateNames, reading the "State" field of each array
     * entry. The request is queued 300 ms later. Success shows the toolbar edit button, so editing
     * is only possible once states are available; failure returns to home.
     */
    private void initStates() {
        getProgressHUD().show();
        JsonArrayRequest getRequest = new JsonArrayRequest("https://www.portal.example/get-state-list",
                response -> {
                    try {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        Log.e("Response: ", response.toString());
                        mStateNames = new String[response.length()];
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject object = response.getJSONObject(i);
                            mStateNames[i] = object.getString("State");
                        }
                        // The fragment may be gone by the time the response arrives, so the
                        // toolbar is only touched while it is attached.
                        if (!isAdded()) return;
                        ((MainActivity) requireActivity()).getToolbar().findViewById(R.id.edit).setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        e.printStackTrace();
                    }
                },
                error -> {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    navigateBackOnError();
                });
        new Handler().postDelayed(() -> {
            // Add the request to the RequestQueue.
            VolleyHelper.getInstance(getActivity()).addToRequestQueue(getRequest);
        }, 300);
    }

    /**
     * Fetches districts for the chosen state with the name URL-encoded as UTF-8; for example
     * "Tamil Nadu" becomes "Tamil+Nadu". Success replaces the district field's click listener with
     * a picker over the returned names. Failure removes the listener, so no district can be
     * picked, and returns to home.
     */
    private void initDistrict(String state) throws UnsupportedEncodingException {
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_wait))
                .setDimAmount(0.5f)
                .show();
        String url = "https://www.portal.example/get-district-list?state="
                + URLEncoder.encode(state, "UTF-8");
        JsonArrayRequest getRequest = new JsonArrayRequest(url,
                response -> {
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    try {
                        final String[] districts = new String[response.length()];
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject object = response.getJSONObject(i);
                            districts[i] = object.getString("District");
                        }
                        mDistrict.setOnClickListener(view -> {
                            // Hides the keyboard before opening the district list, since the field
                            // is tapped like an input.
                            hideKeyBoard(mDistrict);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setItems(districts, (dialogInterface, i) -> {
                                mDistrict.setText(districts[i]);
                            });
                            builder.create().show();
                        });
                    } catch (JSONException e) {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        e.printStackTrace();
                        navigateBackOnError();
                    }
                },
                error -> {
                    mDistrict.setOnClickListener(null);
                    if (progressHUD != null && progressHUD.isShowing()) {
                        progressHUD.dismiss();
                    }
                    Util.handleResponse(getActivity(), error);
                    navigateBackOnError();
                });

        // Add the request to the RequestQueue.
        VolleyHelper.getInstance(getActivity()).addToRequestQueue(getRequest);
    }

    /**
     * Applies a newly picked country. It clears state and location, shows the time zone row only
     * for countries with more than one zone, toggles the India-only fields and resets the phone
     * length limit. selectedCountry must already be set.
     */
    private void changeCountry() {
        mState.setText(null);
        clearLocation();
        mCountry.setText(selectedCountry.name);
        timezoneLayout.setVisibility(selectedCountry.timezones.length > 1 ? View.VISIBLE : View.GONE);
        setSecondaryFieldsVisibility(selectedCountry.code.equalsIgnoreCase("IND"));
        setPhoneNumberLimit();
    }

    /**
     * Replaces the input filters on both phone fields with a length cap, PHONE_NUMBER_LENGTH for
     * India and PHONE_NUMBER_LENGTH_OUTSIDE_INDIA otherwise.
     */
    private void setPhoneNumberLimit() {
        boolean isIndia = selectedCountry.code.equalsIgnoreCase("IND");
        int length = isIndia ? Constants.PHONE_NUMBER_LENGTH : Constants.PHONE_NUMBER_LENGTH_OUTSIDE_INDIA;
        mPhoneNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        mAlterNativePhoneNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * Shows or hides all India-only rows together and recomputes the verify button from the same
     * flag.
     */
    private void setSecondaryFieldsVisibility(boolean isIndia) {
        int visibility = isIndia ? View.VISIBLE : View.GONE;
        mStateLayout.setVisibility(visibility);
        mDistrictLayout.setVisibility(visibility);
        mCityLayout.setVisibility(visibility);
        mLandMarkLayout.setVisibility(visibility);
        mZipLayout.setVisibility(visibility);
        mPreferredLanguageLayout.setVisibility(visibility);
        setVerifyButtonVisibility(isIndia);
    }

    /**
     * The verify button appears only for India, outside edit mode, and while the activity reports
     * the number as not yet verified.
     */
    private void setVerifyButtonVisibility(boolean isIndia) {
        int visibility = isIndia && actionMode == null
                && !((BaseActivity) requireActivity()).isMobileVerified() ? View.VISIBLE : View.GONE;
        verifyButton.setVisibility(visibility);
    }

    /**
     * Uses the stored country code, not selectedCountry, so during an edit it reflects the saved
     * country rather than a newly picked one.
     */
    private void setVerifyButtonVisibility() {
        boolean isIndia = mUserPreferenceAction.getKeyValue("country_code")
                .equalsIgnoreCase("IND");
        setVerifyButtonVisibility(isIndia);
    }

    /**
     * Lists country names from countryResponse, so initCountries must have completed. Picking one
     * selects that country, defaults to its first time zone and applies the change to the form.
     */
    private void showCountryPopup() {
        int length = countryResponse.countryList.length;
        String[] countryNames = new String[length];
        for (int i = 0; i < length; i++) {
            countryNames[i] = countryResponse.countryList[i].name;
        }
        new AlertDialog.Builder(requireActivity())
                .setItems(countryNames, (dialog, position) -> {
                    selectedCountry = countryResponse.countryList[position];
                    selectedTimeZone = selectedCountry.timezones[0];
                    mTimezone.setText(selectedTimeZone.id);
                    changeCountry();
                }).show();
    }

    /**
     * Lists the time zone ids of selectedCountry; picking one updates selectedTimeZone and the
     * field text.
     */
    private void showTimezonePopup() {
        int length = selectedCountry.timezones.length;
        String[] timezoneIds = new String[length];
        for (int i = 0; i < length; i++) {
            timezoneIds[i] = selectedCountry.timezones[i].id;
        }
        new AlertDialog.Builder(requireActivity())
                .setItems(timezoneIds, (dialog, position) -> {
                    selectedTimeZone = selectedCountry.timezones[position];
                    mTimezone.setText(selectedTimeZone.id);
                }).show();
    }

    /**
     * Fetches the country list with the access token and a platform header and no refresh token.
     * The response starts initStates, is parsed with Gson and is searched for the stored country
     * code, compared case-insensitively. The first zone is the default until a zone matching the
     * stored time_zone_id replaces it; for example, a stored code "ind" matches "IND".
     */
    private void initCountries() {
        getProgressHUD().show();
        JSONObject reqOjb = new JSONObject();
        Map<String, String> header = Util.getSimpleJsonRequestHeader();
        header.put("Access-Token", mUserPreferenceActions
                .getKeyValue("access_token"));
        header.put("platform", "2");
        mRequestHelper.simpleJsonAuthRequest(Request.Method.GET,
                "https://backend.example/mobileapps/verano/index.php?getCountries",
                null,
                header,
                reqOjb,
                new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        initStates();
                        countryResponse = new Gson().fromJson(response.toString(),
                                CountryResponse.class);
                        for (int i = 0; i < countryResponse.countryList.length; i++) {
                            if (countryResponse.countryList[i].code
                                    .equalsIgnoreCase(mUserPreferenceAction
                                            .getKeyValue("country_code"))) {
                                selectedCountry = countryResponse.countryList[i];
                                selectedTimeZone = selectedCountry.timezones[0];
                                for (TimeZone timeZone : selectedCountry.timezones) {
                                    if (timeZone.id.equalsIgnoreCase(mUserPreferenceAction
                                            .getKeyValue("time_zone_id"))) {
                                        selectedTimeZone = timeZone;
                                    }
                                }
                            }
                        }
                        // With no country matching the stored code, the screen cannot be shown
                        // correctly, so it reports an error and returns to home.
                        if (selectedCountry == null || selectedTimeZone == null) {
                            Toast.makeText(getContext(), getString(R.string.something_went_wrong),
                                    Toast.LENGTH_LONG).show();
                            ((MainActivity) requireActivity()).selectHomeMenu();
                            return;
                        }
                        // Once a country is known, the visibility and phone limits are applied the
                        // same way changeCountry applies them.
                        timezoneLayout.setVisibility(
                                selectedCountry.timezones.length > 1 ? View.VISIBLE : View.GONE);
                        boolean isIndia = selectedCountry.code.equalsIgnoreCase("IND");
                        setSecondaryFieldsVisibility(isIndia);
                        setPhoneNumberLimit();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressHUD != null && progressHUD.isShowing()) {
                            progressHUD.dismiss();
                        }
                        navigateBackOnError();
                    }
                });
    }

    /**
     * Shared failure exit: shows a generic error toast and switches the activity to its home menu.
     */
    private void navigateBackOnError() {
        Toast.makeText(getContext(), getString(R.string.something_went_wrong),
                Toast.LENGTH_LONG).show();
        ((MainActivity) requireActivity()).selectHomeMenu();
    }
}
