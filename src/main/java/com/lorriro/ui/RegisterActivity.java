/*
 * Collects a new user's title, contact and address details, checks them with rules that depend on
 * the chosen country, and hands them in a Bundle to PasswordActivity. onCreate loads the country
 * list through RequestHelper. On success it also starts the state-list fetch and preselects the
 * country whose code is "IND" if the list has one. Choosing a country from a dialog resets the
 * location fields, shows or hides the India-only fields and the time-zone row, and sets the phone
 * length limit. Choosing a state clears the fields below it and fetches that state's districts,
 * whose dialog is then wired onto the district field. The fields countryResponse, selectedCountry,
 * selectedTimeZone and stateNames carry state between the network callbacks, the dialogs and
 * validation, and the Next button runs validateFields before goToNextScreen.
 */
package com.lorriro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.weldavik.tookit.VolleyHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.lorriro.BaseActivity;
import com.lorriro.R;
import com.lorriro.constant.Constants;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.Country;
import com.lorriro.models.CountryResponse;
import com.lorriro.models.TimeZone;
import com.lorriro.util.Util;
import com.lorriro.validators.InputValidator;
import com.lorriro.view.EditText;
import com.lorriro.view.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick dispatches by view id for Next, language, state, country and time zone; taps on
 * the district field are handled by a listener that initDistrict installs instead.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {


    //Declaration of views--------------------------------------------------------------------
    private ScrollView mScrollView;
    /**
     * These are the project's own EditText and TextView view classes, not the platform widgets.
     */
    private EditText mName, mEmail, mAddress, mPhoneNumber, mAlterNativePhoneNumber, mCity, mLandMark, mZip, mPreferredLanguage, mState, mDistrict, mTimezone, mCountry;
    /**
     * The layouts carry the error messages, are the views scrolled to on failure, and several are
     * hidden or shown by country.
     */
    private TextInputLayout mNameLayout, mEmailLayout, mAddressLayout, mPhoneNumberLayout, mAlterNativePhoneNumberLayout, mCityLayout,
            mLandMarkLayout, countryLayout, timezoneLayout, mZipLayout, mPreferredLanguageLayout, mStateLayout, mDistrictLayout;
    private TextView mNext;
    //------------------------------------------End of view declaration--------------------------------------

    private AppCompatSpinner mStatus;

    /**
     * Spinner entries; the selected string is sent on as "title".
     */
    private String[] statusType = {"Mr", "Mrs", "Miss", "M/S",};

    private ArrayAdapter<String> statusAdaptor;
    /**
     * Stays null until initStates succeeds; the state click handler uses null to decide whether to
     * fetch or to show the dialog.
     */
    private String[] stateNames;
    /**
     * Filled from the getCountries reply; showCountryPopup indexes its countryList, so that dialog
     * needs this to be loaded.
     */
    private CountryResponse countryResponse;
    /**
     * Null until India is preselected or the user picks a country; validateFields treats null as
     * an unfinished form and opens the country dialog.
     */
    private Country selectedCountry = null;
    /**
     * Set together with selectedCountry to that country's first time zone, then changeable through
     * the time-zone dialog.
     */
    private TimeZone selectedTimeZone = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initUserPreferenceActions and initHelpers must run before initCountries, which reads
        // mUserPreferenceActions and mRequestHelper; initComponents must also come first because
        // the country callback writes into mCountry and mTimezone.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initToolBar(getString(R.string.sign_up), true);
        initUserPreferenceActions();
        initHelpers();
        initComponents();
        initCountries();
    }

    /**
     * Initialization of all the components
     */
    private void initComponents() {
        mScrollView = findViewById(R.id.scrollView);
        mName = findViewById(R.id.name);
        mEmail = findViewById(R.id.email);
        mAddress = findViewById(R.id.address);
        mPhoneNumber = findViewById(R.id.phone);
        mAlterNativePhoneNumber = findViewById(R.id.alternatePhone);
        mState = findViewById(R.id.state);
        mDistrict = findViewById(R.id.district);
        mCountry = findViewById(R.id.country);
        mTimezone = findViewById(R.id.timezone);
        mCity = findViewById(R.id.city);
        mLandMark = findViewById(R.id.landmark);
        mZip = findViewById(R.id.zip);
        mPreferredLanguage = findViewById(R.id.preferredLanguage);
        mStatus = findViewById(R.id.statusValue);

        // The spinner shows the four titles in statusType order.
        statusAdaptor = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statusType);
        mStatus.setAdapter(statusAdaptor);
        timezoneLayout = findViewById(R.id.timezoneLayout);
        countryLayout = findViewById(R.id.countryLayout);
        mNameLayout = findViewById(R.id.nameLayout);
        mEmailLayout = findViewById(R.id.emailLayout);
        mAddressLayout = findViewById(R.id.addressLayout);
        mPhoneNumberLayout = findViewById(R.id.phoneLayout);
        mAlterNativePhoneNumberLayout = findViewById(R.id.alternatePhoneLayout);
        mStateLayout = findViewById(R.id.stateLayout);
        mDistrictLayout = findViewById(R.id.districtLayout);
        mCityLayout = findViewById(R.id.cityLayout);
        mLandMarkLayout = findViewById(R.id.landmarkLayout);
        mZipLayout = findViewById(R.id.zipLayout);
        mPreferredLanguageLayout = findViewById(R.id.preferredLanguageLayout);
        mNext = findViewById(R.id.next);
        // The district field also gets this listener, but onClick has no branch for it, so tapping
        // it does nothing until initDistrict succeeds and replaces the listener.
        mState.setOnClickListener(this);
        mDistrict.setOnClickListener(this);
        mPreferredLanguage.setOnClickListener(this);
        mNext.setOnClickListener(this);
        // The time-zone row stays hidden until a country with more than one time zone is chosen.
        timezoneLayout.setVisibility(View.GONE);
        // This text is shown before the countries load, while selectedCountry is still null, so
        // validation will still ask for a country if none gets preselected.
        mCountry.setText("India");
        mCountry.setOnClickListener(this);
        mTimezone.setOnClickListener(this);
    }

    /*Validate fields*/
    private boolean validateFields() {
        hideKeyBoard(mScrollView);
        // Every error is cleared first so that only the one field found below ends up showing an
        // error.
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
        // Checks run in order and stop at the first failure: an empty name and a bad email
        // together show only the name error.
        if (mName.getText().toString().trim().isEmpty()) {
            mNameLayout.setError(getString(R.string.error_enter_name));
            focusCenterOnView(mScrollView, mNameLayout);
        } else if (mEmail.getText().toString().trim().isEmpty()) {
            mEmailLayout.setError(getString(R.string.error_enter_email));
            focusCenterOnView(mScrollView, mEmailLayout);
        } else if (!InputValidator.validateEmail(mEmail.getText().toString().trim())) {
            mEmailLayout.setError(getString(R.string.error_enter_valid_email));
            focusCenterOnView(mScrollView, mEmailLayout);
        } else if (mAddress.getText().toString().isEmpty()) {
            mAddressLayout.setError(getString(R.string.error_enter_address));
            focusCenterOnView(mScrollView, mAddressLayout);
        } else if (mPhoneNumber.getText().toString().startsWith("+")) {
            mPhoneNumberLayout.setError(getString(R.string.error_enter_valid_phone));
            focusCenterOnView(mScrollView, mPhoneNumberLayout);
        } else if (mPhoneNumber.getText().toString().isEmpty()) {
            mPhoneNumberLayout.setError(getString(R.string.error_enter_phone));
            focusCenterOnView(mScrollView, mPhoneNumberLayout);
        } else if (selectedCountry == null) {
            // No error text is set here; the form scrolls to the country row and opens the country
            // dialog, and the method returns false.
            focusCenterOnView(mScrollView, countryLayout);
            showCountryPopup();
        } else {
            // Every rule in this block applies only to India; for other countries the form passes
            // once the phone number is non-empty.
            boolean isIndia = selectedCountry.code.equalsIgnoreCase("IND");
            if (isIndia && mPhoneNumber.getText().toString().length() != Constants.PHONE_NUMBER_LENGTH) {
                mPhoneNumberLayout.setError(getString(R.string.error_phone_length));
                focusCenterOnView(mScrollView, mPhoneNumberLayout);
            } else if (isIndia && !Util.isValidPhoneNumber(mPhoneNumber.getText().toString())) {
                mPhoneNumberLayout.setError(getString(R.string.error_enter_valid_phone));
                focusCenterOnView(mScrollView, mPhoneNumberLayout);
            } else if (isIndia && !mAlterNativePhoneNumber.getText().toString().isEmpty() && mAlterNativePhoneNumber.getText().toString().length() != Constants.PHONE_NUMBER_LENGTH) {
                mAlterNativePhoneNumberLayout.setError(getString(R.string.error_phone_length));
                focusCenterOnView(mScrollView, mAlterNativePhoneNumberLayout);
            } else if (isIndia && !mAlterNativePhoneNumber.getText().toString().isEmpty() && !Util.isValidPhoneNumber(mAlterNativePhoneNumber.getText().toString().trim())) {
                mAlterNativePhoneNumberLayout.setError(getString(R.string.error_enter_valid_phone));
                focusCenterOnView(mScrollView, mAlterNativePhoneNumberLayout);
            } else if (isIndia && mState.getText().toString().isEmpty()) {
                mStateLayout.setError(getString(R.string.error_select_state));
                focusCenterOnView(mScrollView, mStateLayout);
            } else if (isIndia && mDistrict.getText().toString().isEmpty()) {
                mDistrictLayout.setError(getString(R.string.error_select_district));
                focusCenterOnView(mScrollView, mDistrictLayout);
            } else if (isIndia && mCity.getText().toString().isEmpty()) {
                mCityLayout.setError(getString(R.string.error_enter_city));
                focusCenterOnView(mScrollView, mCityLayout);
            } else if (isIndia && mLandMark.getText().toString().isEmpty()) {
                mLandMarkLayout.setError(getString(R.string.error_enter_landmark));
                focusCenterOnView(mScrollView, mLandMarkLayout);
            } else if (isIndia && mZip.getText().toString().isEmpty()) {
                mZipLayout.setError(getString(R.string.error_enter_pin));
                focusCenterOnView(mScrollView, mZipLayout);
            } else if (isIndia && mZip.getText().toString().length() < 6) {
                mZipLayout.setError(getString(R.string.error_pin_length));
                focusCenterOnView(mScrollView, mZipLayout);
            } else if (isIndia && mPreferredLanguage.getText().toString().equals(getString(R.string.preferred_language_hint))) {
                mPreferredLanguageLayout.setError(getString(R.string.error_select_language));
                focusCenterOnView(mScrollView, mPreferredLanguageLayout);
            } else {
                return true;
            }
        }
        // This is reached only when one branch above rejected the input.
        return false;
    }

    /**
     * Scrolls to the top of the given view
     */
    private void focusCenterOnView(final ScrollView scroll, final View view) {
        if (scroll != null) {
            // post defers the scroll until pending layout has run, so the position includes an
            // error message that was just set.
            scroll.post(() -> scroll.smoothScrollTo(0, view.getTop()));
        }
    }

    /**
     * Only called after validateFields returned true, which guarantees selectedCountry and so
     * selectedTimeZone are non-null here.
     */
    private void goToNextScreen() {
        Bundle data = new Bundle();
        data.putString("title", mStatus.getSelectedItem().toString());
        data.putString("name", mName.getText().toString());
        data.putString("email", mEmail.getText().toString().trim());
        data.putString("address", mAddress.getText().toString());
        data.putString("contact_phone", mPhoneNumber.getText().toString());
        data.putString("state", mState.getText().toString());
        data.putString("district", mDistrict.getText().toString());
        data.putString("city", mCity.getText().toString());
        data.putString("landmark", mLandMark.getText().toString());
        data.putString("zip", mZip.getText().toString());
        data.putString("alternative_number", mAlterNativePhoneNumber.getText().toString());

        if (!selectedCountry.code.equalsIgnoreCase("IND")) {
            // Outside India the language field is hidden, so "English" is sent in place of
            // whatever it holds.
            data.putString("preferred_language", "English");
        } else {
            data.putString("preferred_language", mPreferredLanguage.getText().toString());
        }

        data.putString("country_code", selectedCountry.code);
        data.putString("country_name", selectedCountry.name);
        data.putString("time_zone_id", selectedTimeZone.id);
        data.putString("time_zone_name", selectedTimeZone.name);

        Intent intent = new Intent(this, PasswordActivity.class);
        intent.putExtra("data", data);
        startActivity(intent);
        // Finishing removes this screen, so going back from PasswordActivity does not return to
        // the form.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next: {
                if (validateFields()) {
                    goToNextScreen();
                }
                break;
            }
            case R.id.preferredLanguage: {
                hideKeyBoard(mPreferredLanguage);
                final String[] languages = getResources().getStringArray(R.array.languages);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setItems(languages, (dialog, pos) -> {
                    mPreferredLanguage.setText(languages[pos]);
                    // After a pick, colour and size are changed so the chosen value looks
                    // different from the hint.
                    mPreferredLanguage.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.colorGreyDark));
                    mPreferredLanguage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_m));
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            }
            case R.id.state: {
                hideKeyBoard(mState);
                // The first tap before the list is loaded only starts the fetch; the user taps
                // again to see the dialog once stateNames is filled.
                if (stateNames == null) {
                    initStates();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setItems(stateNames, (dialog, position) -> {
                        // District, city, landmark and zip depend on the state, so they are
                        // cleared before the new state is written.
                        clearLocation();
                        mState.setText(stateNames[position]);
                        mDistrict.setText(null);
                        try {
                            // Fetches the chosen state's districts and rewires the district
                            // field's click listener with them.
                            initDistrict(stateNames[position]);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
            // This break sits outside the case block's braces but still ends the state case.
            break;

            case R.id.country:
                showCountryPopup();
                break;

            case R.id.timezone:
                showTimezonePopup();
                break;
        }
    }

    private void showCountryPopup() {
        // Builds the dialog labels from the country names in list order, so the clicked index maps
        // straight back into countryList.
        String[] countries = new String[countryResponse.countryList.length];
        for (int i = 0; i < countries.length; i++) {
            countries[i] = countryResponse.countryList[i].name;
        }

        new AlertDialog.Builder(this)
                .setItems(countries, (dialog, which) -> {
                    selectedCountry = countryResponse.countryList[which];
                    // A new country always starts on its first time zone.
                    selectedTimeZone = selectedCountry.timezones[0];
                    changeCountry();
                })
                .show();
    }

    private void changeCountry() {
        // Unlike a state change, a country change also clears the state itself.
        mState.setText(null);
        clearLocation();

        mCountry.setText(selectedCountry.name);
        mTimezone.setText(selectedTimeZone.id);
        // With one zone there is nothing to choose, so the row stays hidden; with, say, three it
        // is shown.
        timezoneLayout.setVisibility(selectedCountry.timezones.length > 1 ? View.VISIBLE : View.GONE);

        boolean isIndia = selectedCountry.code.equalsIgnoreCase("IND");
        setSecondaryFieldsVisibility(isIndia);
        // India gets Constants.PHONE_NUMBER_LENGTH, other countries
        // PHONE_NUMBER_LENGTH_OUTSIDE_INDIA; each new filter array replaces whatever filters the
        // fields had.
        int length = isIndia ? Constants.PHONE_NUMBER_LENGTH : Constants.PHONE_NUMBER_LENGTH_OUTSIDE_INDIA;
        mPhoneNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        mAlterNativePhoneNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * Hidden fields are skipped by validation through isIndia, yet goToNextScreen still puts their
     * text into the Bundle.
     */
    private void setSecondaryFieldsVisibility(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        mStateLayout.setVisibility(visibility);
        mDistrictLayout.setVisibility(visibility);
        mCityLayout.setVisibility(visibility);
        mLandMarkLayout.setVisibility(visibility);
        mZipLayout.setVisibility(visibility);
        mPreferredLanguageLayout.setVisibility(visibility);
    }

    private void showTimezonePopup() {
        // Labels are the zone ids, matching what mTimezone displays, with indices lining up with
        // selectedCountry.timezones.
        String[] timezones = new String[selectedCountry.timezones.length];
        for (int i = 0; i < timezones.length; i++) {
            timezones[i] = selectedCountry.timezones[i].id;
        }

        new AlertDialog.Builder(this)
                .setItems(timezones, (dialog, which) -> {
                    selectedTimeZone = selectedCountry.timezones[which];
                    mTimezone.setText(selectedTimeZone.id);
                })
                .show();
    }

    /**
     * Clears the fields that depend on the chosen state, leaving the state itself alone.
     */
    private void clearLocation() {
        mDistrict.setText(null);
        mCity.setText(null);
        mLandMark.setText(null);
        mZip.setText(null);
    }

    private void initDistrict(String state) throws UnsupportedEncodingException {
        // The progress dialog opened here is dismissed in both the success and the error callback.
        showLoadingProgress(getString(R.string.info_wait), false);
        // The state name is form-encoded, so a space in it becomes "+"; UTF-8 is always supported
        // in Java, so the declared exception does not arise in practice.
        String url = "https://www.portal.example/get-district-list?state=" + URLEncoder.encode(state, "UTF-8");
        JsonArrayRequest request = new JsonArrayRequest(url, response -> {
            try {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                final String[] districts = new String[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    // Each array element must be an object with a "District" string; a
                    // JSONException stops the loop and leaves the district listener as it was.
                    districts[i] = response.getJSONObject(i).getString("District");
                }
                // The new listener captures this state's districts array, replacing the listener
                // set for any earlier state.
                mDistrict.setOnClickListener(v -> {
                    hideKeyBoard(mDistrict);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setItems(districts, (dialog, position) ->
                            mDistrict.setText(districts[position]));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // On failure the listener is removed so district taps do nothing, and
            // Util.handleResponse reports the error.
            mDistrict.setOnClickListener(null);
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            Util.handleResponse(RegisterActivity.this, error);
        });
        VolleyHelper.getInstance(this).addToRequestQueue(request);
    }

    private void initStates() {
        showLoadingProgress(getString(R.string.info_wait), false);
        // The state list is fetched with no extra headers and no parameters.
        JsonArrayRequest request = new JsonArrayRequest("https://www.portal.example/get-state-list", response -> {
            try {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                Log.e("Response: ", response.toString());
                // The array is sized to the reply, so an empty reply gives an empty but non-null
                // stateNames and the dialog then shows no items.
                stateNames = new String[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.getJSONObject(i);
                    stateNames[i] = jsonObject.getString("State");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // Failure only closes the progress dialog; stateNames stays null, so the next state
            // tap tries again.
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
        });
        VolleyHelper.getInstance(this).addToRequestQueue(request);
    }

    private void initCountries() {
        showLoadingProgress(getString(R.string.info_wait), false);
        // An empty JSON object is passed along as the request body.
        JSONObject authData = new JSONObject();

        Map<String, String> simpleRequestHeader = Util.getSimpleJsonRequestHeader();
        // The stored access token and the platform value are sent as headers on the country
        // request.
        simpleRequestHeader.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
        simpleRequestHeader.put("platform", "2");
        mRequestHelper.simpleJsonAuthRequest(Request.Method.GET, "https://api.portal.example/mobileapps/app/index.php?getCountries", null, simpleRequestHeader, authData, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject result) {
                // The state fetch starts here, before the reply is parsed, so it runs even when
                // the country list turns out empty.
                initStates();
                countryResponse = new Gson().fromJson(result.toString(), CountryResponse.class);
                // A missing or empty country list makes the form unusable, so the screen shows a
                // toast and closes.
                if (countryResponse == null || countryResponse.countryList == null || countryResponse.countryList.length == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // Preselect India when it is in the list
                for (int i = 0; i < countryResponse.countryList.length; i++) {
                    if ("IND".equals(countryResponse.countryList[i].code)) {
                        selectedCountry = countryResponse.countryList[i];
                        // As in showCountryPopup, the preselected country starts on its first time
                        // zone.
                        selectedTimeZone = selectedCountry.timezones[0];
                        mCountry.setText(selectedCountry.name);
                        mTimezone.setText(selectedTimeZone.id);
                        break;
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                // A failed country load also closes the screen, since the form cannot be completed
                // without the list.
                finish();
            }
        });
    }
}
