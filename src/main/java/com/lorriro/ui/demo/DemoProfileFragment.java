/*
 * Shows a profile form that starts read-only, becomes editable through an edit button in the host
 * activity, and checks its input when the save action is tapped. initComponents binds the views,
 * fills the honorific spinner from a stored preference, and hides the address block when a country
 * code other than IND is stored. The state and district pickers are chained: tapping state fetches
 * the state list from a web service, and choosing a state clears the location fields and fetches
 * that state's districts. The district request's success handler rebinds the district field's
 * click listener to a picker of the results. While each request runs, a progress overlay held in
 * the progressHUD field is shown.
 */
package com.lorriro.ui.demo;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.JsonArrayRequest;
import com.weldavik.tookit.AlertHelper;
import com.weldavik.tookit.VolleyHelper;
import com.google.android.material.textfield.TextInputLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.helper.RequestHelper;
import com.lorriro.util.Util;
import com.lorriro.validators.InputValidator;
import com.lorriro.view.EditText;
import com.lorriro.view.SpinView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each click on the state or language field goes through onClick. The district field is also
 * registered here, but its picker comes from the listener that initDistrict or setDistrict
 * installs later.
 */
public class DemoProfileFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key for the toolbar title. It is not the same as the "title" preference key read in
     * initComponents, which holds the stored honorific.
     */
    private static final String TITLE = "title";

    private EditText mName, mEmail, mAddress, mPhoneNumber, mAlterNativePhoneNumber;
    private EditText mState, mDistrict, mCity, mLandMark, mZip,mPreferredLanguage;
    private TextInputLayout mNameLayout, mEmailLayout, mAddressLayout, mPhoneNumberLayout,mPreferredLanguageLayout;
    private TextInputLayout mAlterNativePhoneNumberLayout, mStateLayout, mDistrictLayout, mCityLayout, mLandMarkLayout, mZipLayout, timezoneLayout;
    private UserPreferenceActions mUserPreferenceAction;
    private DatabaseHelper mDatabaseHelper;
    private AlertHelper mAlertHelper;
    private AppCompatSpinner mStatus;
    /**
     * Holds the save action mode while it is open. onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;
    private RequestHelper mRequestHelper;

    /**
     * mStateNames stays null until initStates receives a response. onClick uses that null to
     * choose between loading the list and showing the picker.
     */
    private String[] statusType = {"Mr", "Mrs", "Miss", "M/S"}, mStateNames;

    private ArrayAdapter<String> statusAdaptor;

    /**
     * Stores the given text under TITLE. initComponents reads it back and puts it on the activity
     * toolbar.
     */
    public static DemoProfileFragment newInstance(String param) {
        DemoProfileFragment fragment = new DemoProfileFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initComponents must run before updateEditable, because it assigns the fields that
        // updateEditable enables and disables. The form then starts read-only.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        initComponents(view);
        getUserProfile();
        updateEditable(false);
        return view;
    }

    private void updateProfile() {

    }

    private void initComponents(View view) {
        ((DemoMainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        getActivity().findViewById(R.id.edit)
                .setOnClickListener(v -> {
                    // Tapping edit unlocks the fields and opens the save action mode. Closing that
                    // mode locks them again.
                    updateEditable(true);
                    saveAction();
                });
        mDatabaseHelper = new DatabaseHelper(getActivity());
        mUserPreferenceAction = new UserPreferenceActions(mDatabaseHelper);
        mRequestHelper = new RequestHelper(getActivity());
        mAlertHelper =new AlertHelper(getActivity());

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
        mPreferredLanguage=view.findViewById(R.id.preferredLanguage);
        mStatus = view.findViewById(R.id.statusValue);
        statusAdaptor = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, statusType);
        mStatus.setAdapter(statusAdaptor);
        // getPosition finds the stored honorific in statusType, so "Mrs" selects index 1.
        String value = mUserPreferenceAction.getKeyValue("title");
        if (value != null) {
            int index = statusAdaptor.getPosition(value);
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
        timezoneLayout = view.findViewById(R.id.timezoneLayout);
        mPreferredLanguageLayout=view.findViewById(R.id.preferredLanguageLayout);

        // The district field gets this listener for now. Because onClick has no district case,
        // taps on it do nothing until initDistrict or setDistrict replaces it.
        mState.setOnClickListener(this);
        mDistrict.setOnClickListener(this);
        mPreferredLanguage.setOnClickListener(this);

        timezoneLayout.setVisibility(View.GONE);
        String countryCode = mUserPreferenceAction.getKeyValue("country_code");
        // The address block is hidden only when a code is stored and it differs from "IND",
        // ignoring case. With no stored code, every field stays visible.
        if (countryCode!=null&&!countryCode.equalsIgnoreCase("IND")) {
            mStateLayout.setVisibility(View.GONE);
            mDistrictLayout.setVisibility(View.GONE);
            mCityLayout.setVisibility(View.GONE);
            mLandMarkLayout.setVisibility(View.GONE);
            mZipLayout.setVisibility(View.GONE);
            mPreferredLanguageLayout.setVisibility(View.GONE);

        }

    }

    private void getUserProfile() {

    }

    private void saveUserPreference(JSONObject response) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only the email field ignores the flag and stays disabled in both modes.
     */
    private void updateEditable(boolean enable) {
        mName.setEnabled(enable);
        mEmail.setEnabled(false);
        mAddress.setEnabled(enable);
        mPhoneNumber.setEnabled(enable);
        mState.setEnabled(enable);
        mDistrict.setEnabled(enable);
        mCity.setEnabled(enable);
        mLandMark.setEnabled(enable);
        mZip.setEnabled(enable);
        mPreferredLanguage.setEnabled(enable);
        mAlterNativePhoneNumber.setEnabled(enable);
        mStatus.setEnabled(enable);
    }

    /**
     * The state is left alone here, so the state picker can set the new state right after clearing
     * the fields below it.
     */
    private void clearLocation() {
        mDistrict.setText(null);
        mCity.setText(null);
        mLandMark.setText(null);
        mZip.setText(null);
    }

    /**
     * Works like a chain: only the first failing field gets an error, and the method returns
     * false. For example, a phone of "98765" (5 characters) sets the phone length error. An empty
     * alternate phone passes, but a short one fails.
     */
    private boolean validateFields() {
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
        } else if (mPhoneNumber.getText().toString().length() < 10) {
            mPhoneNumberLayout.setError(getString(R.string.error_phone_length));
        } else if (!mAlterNativePhoneNumber.getText().toString().isEmpty() && mAlterNativePhoneNumber.getText().toString().length() < 10) {
            mAlterNativePhoneNumberLayout.setError(getString(R.string.error_phone_length));
        } else if (mStateLayout.getVisibility() != View.VISIBLE) {
            return true;
        } else if (mState.getText().toString().isEmpty()) {
            mStateLayout.setError(getString(R.string.error_select_state));
        } else if (mDistrict.getText().toString().isEmpty()) {
            mDistrictLayout.setError(getString(R.string.error_select_district));
        } else if (mCity.getText().toString().isEmpty()) {
            mCityLayout.setError(getString(R.string.error_enter_city));
        } else if (mLandMark.getText().toString().isEmpty()) {
            mLandMarkLayout.setError(getString(R.string.error_enter_landmark));
        } else if (mZip.getText().toString().isEmpty()) {
            mZipLayout.setError(getString(R.string.error_enter_pin));
        }else if (mPreferredLanguage.getText().toString().equals(getString(R.string.preferred_language_hint))) {
            mPreferredLanguageLayout.setError(getString(R.string.error_select_language));
        }else {
            return true;
        }
        return false;
    }

    private void saveAction() {
        actionMode = ((DemoMainActivity) getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_save, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu from onCreateActionMode needs no
                // further change.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_save) {
                    // The save item is consumed even when validation fails. The mode stays open,
                    // so the user can correct the fields that show errors.
                    if (validateFields()) {
                        updateProfile();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Runs whenever the mode closes, including after a dismiss without saving, so the
                // form always returns to read-only.
                actionMode = null;
                updateEditable(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.state:
                // The state picker opens only once initStates has filled mStateNames. Until then a
                // tap starts the request, so a failed load is retried on the next tap.
                if (mStateNames == null) {
                    initStates();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Picking a state clears the district, city, landmark and zip fields, because they
                // belong to the old state. It then requests the new state's districts.
                builder.setItems(mStateNames, (dialog, which) -> {
                    clearLocation();
                    mState.setText(mStateNames[which]);
                    mDistrict.setText(null);
                    try {
                        initDistrict(mStateNames[which]);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                });
                builder.create().show();
                break;
            case R.id.preferredLanguage:
                String[] language = getResources().getStringArray(R.array.languages);
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                mBuilder.setItems(language, (dialog, which) -> {
                    mPreferredLanguage.setText(language[which]);
                    // Applies the grey color and the m text size to the field once a language is
                    // picked.
                    mPreferredLanguage.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorGreyDark));
                    mPreferredLanguage.setTextSize(0, getResources().getDimension(R.dimen.text_size_m));
                });
                mBuilder.create().show();
                break;

        }
    }

    /**
     * Reads a bundled districts file keyed by state name and takes each entry's "name". If the
     * state key is absent, getJSONArray throws, the exception is caught, and the listener is left
     * unchanged.
     */
    private void setDistrict(String stateName) {
        try {
            JSONObject jsonObject = new JSONObject(Util.loadJSONFromAsset(getActivity(), "districts"));
            JSONArray jsonArray = jsonObject.getJSONArray(stateName);
            // This local array shadows the mDistrict field, so the field is reached through
            // this.mDistrict and DemoProfileFragment.this.mDistrict.
            final String[] mDistrict = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                mDistrict[i] = object.getString("name");
            }

            // A picker is installed only for a non-empty list. With zero districts, the field
            // keeps its previous listener.
            if (mDistrict.length > 0) {
                this.mDistrict.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(mDistrict, (dialog, which) -> DemoProfileFragment.this.mDistrict.setText(mDistrict[which]));
                    builder.create().show();
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the state names from the "sname" entries of the bundled states file.
     */
    private String[] getStates() {
        // Starts as an empty array, so a parse failure before the array is replaced returns zero
        // names rather than null.
        String[] states = {};
        try {
            JSONObject jsonObject = new JSONObject(Util.loadJSONFromAsset(getActivity(), "states"));
            JSONArray jsonArray = jsonObject.getJSONArray("states");
            states = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                states[i] = object.getString("sname");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return states;
    }

    private void initStates() {
        // The overlay cannot be cancelled. Both response paths below dismiss it, so it does not
        // stay on screen after the request ends.
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_wait))
                .setDimAmount(0.5f)
                .show();

        JsonArrayRequest request = new JsonArrayRequest("https://www.appservice.example/get-state-list", (JSONArray response) -> {
            try {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                Log.e("Response: ", response.toString());
                // Each response object contributes its "State" value in order. The picker opens on
                // the next tap, not when the list arrives.
                mStateNames = new String[response.length()];
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.getJSONObject(i);
                    mStateNames[i] = jsonObject.getString("State");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
        });
        VolleyHelper.getInstance(getActivity()).addToRequestQueue(request);
    }

    private void initDistrict(String state) throws UnsupportedEncodingException {
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_wait))
                .setDimAmount(0.5f)
                .show();

        // The state name is form-encoded, so "Tamil Nadu" is sent as "Tamil+Nadu".
        String url = "https://www.appservice.example/get-district-list?state=" + URLEncoder.encode(state, "UTF-8");
        JsonArrayRequest request = new JsonArrayRequest(url, (JSONArray response) -> {
            try {
                if (progressHUD != null && progressHUD.isShowing()) {
                    progressHUD.dismiss();
                }
                String[] districtLists = new String[response.length()];

                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.getJSONObject(i);
                    districtLists[i] = jsonObject.getString("District");
                }
                // The new listener captures this response's list, so each successful load replaces
                // the picker offered by the previous state.
                mDistrict.setOnClickListener(v -> {
                    // Closes the soft keyboard before the district picker dialog is shown.
                    hideKeyBoard(mDistrict);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(districtLists, (dialog, which) -> DemoProfileFragment.this.mDistrict.setText(districtLists[which]));
                    builder.create().show();
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            // Removing the listener on failure stops the district field from offering a list that
            // belonged to an earlier state.
            mDistrict.setOnClickListener(null);
            if (progressHUD != null && progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            // The Volley error is handed to Util.handleResponse with the activity.
            Util.handleResponse(getActivity(), error);
        });
        VolleyHelper.getInstance(getActivity()).addToRequestQueue(request);
    }
}
