/*
 * Loads per-state tariff data and a list of solar models from a server, then turns a user's state,
 * supply phase and monthly bill or monthly units into a recommended system size, model, price,
 * savings and environmental figures. onCreateView wires the helpers, dialogs and listeners, then
 * loadStates sends the request; its response fills confDetails and builds the state picker. Submit
 * runs validateInputs and then calculate, which reads confDetails through selStateIndex and
 * isSinglePhase, picks a model and fills the result cards. The phase choice sets input lengths and
 * the limits shared by validation and the text watchers. The enquiry and rating dialogs reuse
 * values that calculate stores.
 */
package com.lorriro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lorriro.R;
import com.lorriro.databinding.FragmentSolarCalculatorBinding;
import com.lorriro.helper.RequestHelper;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.RatingDialog;
import com.lorriro.ui.SolarQueryDialog;
import com.lorriro.ui.pump.BaseFragment;
import com.lorriro.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SolarCalculatorFragment extends BaseFragment {
    /**
     * Argument key. When true, requests carry the stored access token and user id, and goBack
     * returns to the home menu instead of finishing the activity.
     */
    private static final String FROM_MAIN_ACTIVITY = "fromMainActivity";
    private FragmentSolarCalculatorBinding binding;
    /**
     * Defaults to true to match phases[0], which initPhaseDialog shows at start. Read by
     * validation, the text watchers and calculate.
     */
    private boolean isSinglePhase = true;
    private AlertDialog stateDialog;
    private AlertDialog phaseDialog;
    /**
     * Updated on every pick in the state dialog. It indexes confDetails.stateList because the
     * picker items are built in list order.
     */
    private int selStateIndex;
    /**
     * Copied from selStateIndex in calculate, so the enquiry uses the state from the last submit
     * even if the user picks another state afterwards.
     */
    private int submittedStateIndex;
    /**
     * Null until the configuration request succeeds. stateDialog is created at the same time.
     */
    private ConfigurationDetails confDetails;
    private String brochureUrl;
    /**
     * Text such as "Rs 1500" or "250 Units", built by calculate and passed to the enquiry dialog.
     */
    private String powerUsage;
    private Model recommendedModel;
    private SolarQueryDialog mQueryDialog;
    /**
     * Set on the first valid submit, so the rating dialog is attempted at most once per fragment
     * instance, even when showRatingDialog returns early.
     */
    private boolean showedRatingDialog = false;
    private RatingDialog ratingDialog;

    /**
     * Stores the flag in the arguments. getArguments() is read without a null check in several
     * places, so instances need to come from this method.
     */
    public static SolarCalculatorFragment newInstance(boolean isFromMainActivity) {
        Bundle args = new Bundle();
        args.putBoolean(FROM_MAIN_ACTIVITY, isFromMainActivity);

        SolarCalculatorFragment fragment = new SolarCalculatorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_solar_calculator,
                container, false);
        View root = binding.getRoot();
        // initContactDialog and loadStates read mUserPreferenceActions and mRequestHelper, so keep
        // them after these two init calls.
        initHelpers();
        initUserPreferenceActions();
        initPhaseDialog();
        initViews();
        setInputListeners();
        loadStates();

        return root;
    }

    private void initViews() {
        // The results card stays hidden until the first valid submit has filled it.
        binding.cvCards.setVisibility(View.INVISIBLE);
        // Only the field that matches the checked radio is shown. The hidden one keeps its text,
        // but validation and calculate read only the field that matches the checked radio.
        binding.rgAmountType.setOnCheckedChangeListener((group, checkedId) -> {
            boolean isMonthlyBill = checkedId == R.id.rbMonthlyBill;
            binding.tilBill.setVisibility(isMonthlyBill ? View.VISIBLE : View.INVISIBLE);
            binding.tilUnit.setVisibility(isMonthlyBill ? View.INVISIBLE : View.VISIBLE);
        });

        initContactDialog();

        binding.etState.setOnClickListener(view -> stateDialog.show());

        binding.etPhase.setOnClickListener(view -> phaseDialog.show());

        // The fields are checked with every error shown. Only if all pass are the results
        // calculated and revealed, and the rating dialog is tried once.
        binding.btnSubmit.setOnClickListener(view -> {
            if (validateInputs(true, true, true)) {
                calculate();
                binding.cvCards.setVisibility(View.VISIBLE);
                if (!showedRatingDialog) showRatingDialog();
            }
        });

        // Reads submittedStateIndex and recommendedModel, which calculate sets. The button sits in
        // the results card, which is shown only after a calculation.
        binding.tvEnquire.setOnClickListener(view -> {
            mQueryDialog.showContactDialog(
                    mAlertHelper, confDetails.stateList.get(submittedStateIndex).state,
                    powerUsage, recommendedModel.capacityId);
        });

        // brochureUrl comes from getBrochureUrl and is an empty string when no model range
        // matches.
        binding.tvBrochure.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(brochureUrl))));
    }

    /**
     * Builds the phase picker. Index 0 means single phase and any other index means three phase.
     */
    private void initPhaseDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        String[] phases = getResources().getStringArray(R.array.phase);
        alertDialog.setItems(phases, (dialog, which) -> {
            isSinglePhase = which == 0;
            binding.etPhase.setText(phases[which]);
            binding.tilPhase.setError(null);

            if (binding.rbMonthlyBill.isChecked()) {
                // Need to update the filters according to the selected power phases.
                binding.etBill.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        isSinglePhase ? 5 : 6)});
            } else {
                // Units get one digit less than the bill: 4 digits for single phase and 5 for
                // three phase. The range checks still apply on top of the length cap, for example
                // 6000 to 9999 units single phase.
                binding.etUnit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        isSinglePhase ? 4 : 5)});
            }

            // Recheck the entered amount against the limits of the selected phase.
            if (validateInputs(false, false, false)) {
                // With every flag false, validateInputs only range-checks a non-empty amount and
                // may set a new limit error. For example, switching to single phase with a bill of
                // 100000 shows the 80000 limit. When it passes, any error left from the previous
                // phase is cleared here.
                if (binding.rbMonthlyBill.isChecked()) {
                    binding.tilBill.setError(null);
                } else {
                    binding.tilUnit.setError(null);
                }
            }
        });

        // Created once and reused. The initial text phases[0] keeps the field consistent with
        // isSinglePhase starting as true.
        phaseDialog = alertDialog.create();
        phaseDialog.setCancelable(true);
        binding.etPhase.setText(phases[0]);
    }

    /**
     * The watchers only clear an existing error once the input is emptied or back inside the open
     * range. New errors are set only by validateInputs.
     */
    private void setInputListeners() {
        binding.etBill.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (binding.tilBill.getError() != null) {
                    String input = charSequence.toString();
                    if (TextUtils.isEmpty(input)) {
                        binding.tilBill.setError(null);
                    } else {
                        float enteredValue = Integer.parseInt(input);
                        // Example: with an error showing, typing 1500 in single phase clears it
                        // because 0 < 1500 < 80000. Typing 80000 keeps the error.
                        if (enteredValue > UnitLimits.MIN && enteredValue < BillLimits.getMax(isSinglePhase)) {
                            binding.tilBill.setError(null);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        binding.etUnit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (binding.tilUnit.getError() != null) {
                    String input = charSequence.toString();
                    if (TextUtils.isEmpty(input)) {
                        binding.tilUnit.setError(null);
                    } else {
                        float enteredValue = Integer.parseInt(input);
                        // Same rule for units. Under three phase, 15000 clears the error because
                        // it is below 20000.
                        if (enteredValue > UnitLimits.MIN && enteredValue < UnitLimits.getMax(isSinglePhase)) {
                            binding.tilUnit.setError(null);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Prepares headers and body for the enquiry dialog. When not opened from the main activity,
     * the refresh token stays empty and neither an access token nor a user id is added.
     */
    private void initContactDialog() {
        Map<String, String> headers = Util.getSimpleJsonRequestHeader();
        JSONObject requestParams = new JSONObject();
        String refreshToken = "";
        if (getArguments().getBoolean(FROM_MAIN_ACTIVITY)) {
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            try {
                requestParams.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        mQueryDialog = new SolarQueryDialog(getActivity(), getProgressHUD(), mRequestHelper,
                refreshToken, headers, requestParams);
    }

    private void showRatingDialog() {
        // Set before the checks, so an early return still counts as the one attempt.
        showedRatingDialog = true;
        // The dialog is shown only while the fragment is attached, rating_privilege equals "Y"
        // ignoring case, and the screen was opened from the main activity.
        if (!isAdded() || confDetails.ratingPrivilege == null ||
                !confDetails.ratingPrivilege.equalsIgnoreCase("Y") ||
                !getArguments().getBoolean(FROM_MAIN_ACTIVITY)) {
            return;
        }

        String userId = mUserPreferenceActions.getKeyValue("user_id");
        String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
        RatingDialog.RatingArgs args = new RatingDialog.RatingArgs();
        args.solarModel = recommendedModel.modelName;
        args.context = getActivity();
        args.alertHelper = mAlertHelper;
        args.progressHUD = getProgressHUD();
        args.requestHelper = mRequestHelper;
        args.userId = userId;
        args.refreshToken = refreshToken;
        args.accessToken = mUserPreferenceActions.getKeyValue("access_token");

        // Built lazily with the arguments from the call that creates it. Later calls reuse that
        // instance.
        if (ratingDialog == null) {
            ratingDialog = new RatingDialog(args);
        }

        ratingDialog.show();
    }

    /**
     * Fetches the configuration behind a progress indicator. Success parses it into confDetails
     * and builds the state picker. Failure shows an alert whose button leaves the screen through
     * goBack.
     */
    void loadStates() {
        showLoadingProgress(getString(R.string.info_wait), false);

        JSONObject requestParams = new JSONObject();
        String refreshToken = "";
        Map<String, String> headers = Util.getSimpleJsonRequestHeader();
        if (getArguments().getBoolean(FROM_MAIN_ACTIVITY)) {
            refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));

            try {
                requestParams.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }

        // Added for both entry paths, after the optional token and user id.
        headers.put("platform", "2");
        mRequestHelper.simpleJsonAuthRequest(Request.Method.POST,
                "https://solar.example/mobileapps/verano/index.php?grid/getConfigurationDetails",
                refreshToken, headers,
                requestParams, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // new Handler() binds to the current thread's looper, so the progress is
                        // hidden 200 ms after the response is handled.
                        Handler handler = new Handler();
                        handler.postDelayed(() -> hideDataLoadingProgress(), 200L);

                        Gson gson = new Gson();
                        // Gson maps the JSON keys to fields through the SerializedName annotations
                        // on the nested classes.
                        confDetails = gson.fromJson(response.toString(), ConfigurationDetails.class);
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        // Names are kept in stateList order so that the picker's index can serve
                        // directly as selStateIndex.
                        String[] stateNames = new String[confDetails.stateList.size()];
                        for (int i = 0; i < confDetails.stateList.size(); i++) {
                            stateNames[i] = confDetails.stateList.get(i).state;
                        }

                        alertDialog.setItems(stateNames, (dialog, which) -> {
                            selStateIndex = which;
                            binding.etState.setText(stateNames[which]);
                            binding.tilState.setError(null);
                        });

                        stateDialog = alertDialog.create();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideDataLoadingProgress();
                        mAlertHelper.showAlert(getString(R.string.error_common),
                                getString(R.string.ok),
                                (dialog, which) -> {
                                    goBack();
                                }, false);
                    }
                });
    }

    /**
     * The flags decide whether an empty field counts as an error, but a non-empty amount is always
     * range-checked. Every check runs, so each failing field gets its own error, and the result is
     * true only if none failed.
     */
    private boolean validateInputs(boolean validateState, boolean validatePhase,
                                   boolean validateAmount) {
        boolean isValid = true;

        if (validateState && TextUtils.isEmpty(binding.etState.getText().toString())) {
            isValid = false;
            binding.tilState.setError(getString(R.string.error_enter_state));
        }

        if (validatePhase && TextUtils.isEmpty(binding.etPhase.getText().toString())) {
            isValid = false;
            binding.tilPhase.setError(getString(R.string.error_enter_phase));
        }

        if (binding.rbMonthlyBill.isChecked()) {
            String billEntered = binding.etBill.getText().toString();
            if (TextUtils.isEmpty(billEntered)) {
                if (validateAmount) {
                    isValid = false;
                    binding.tilBill.setError(getString(R.string.error_monthly_bill));
                }
            } else {
                // Bounds are exclusive: in single phase, 79999 passes while 0 and 80000 fail.
                float enteredValue = Integer.parseInt(billEntered);
                if (enteredValue <= BillLimits.MIN) {
                    isValid = false;
                    binding.tilBill.setError(getString(R.string.error_monthly_bill));
                } else if (enteredValue >= BillLimits.getMax(isSinglePhase)) {
                    isValid = false;
                    binding.tilBill.setError(String.format(getString(R.string.error_bill_limit),
                            BillLimits.getMax(isSinglePhase)));
                }
            }
        } else {
            String unitsEntered = binding.etUnit.getText().toString();
            if (TextUtils.isEmpty(unitsEntered)) {
                if (validateAmount) {
                    isValid = false;
                    binding.tilUnit.setError(getString(R.string.error_monthly_units));
                }
            } else {
                // Units are parsed as float here, so a decimal value passes this check. They must
                // lie strictly between 0 and 6000 for single phase, or 20000 for three phase.
                float enteredValue = Float.parseFloat(unitsEntered);
                if (enteredValue <= UnitLimits.MIN) {
                    isValid = false;
                    binding.tilUnit.setError(getString(R.string.error_monthly_units));
                } else if (enteredValue >= UnitLimits.getMax(isSinglePhase)) {
                    isValid = false;
                    binding.tilUnit.setError(String.format(getString(R.string.error_units_limit),
                            UnitLimits.getMax(isSinglePhase)));
                }
            }
        }

        return isValid;
    }

    /**
     * From the main activity this switches to the home menu item; otherwise it closes the hosting
     * activity.
     */
    private void goBack() {
        if (getArguments().getBoolean(FROM_MAIN_ACTIVITY)) {
            ((MainActivity) getActivity()).setSelectedMenu(R.id.nave_my_home, false);
        } else {
            requireActivity().finish();
        }
    }

    private void calculate() {
        // Snapshot for the enquiry button, which must match the results now shown.
        submittedStateIndex = selStateIndex;
        State selState = confDetails.stateList.get(selStateIndex);
        // The tariff pair and the unit band all follow the selected phase.
        double minTariff = isSinglePhase ? selState.tariffMinSinglePhase :
                selState.tariffMinThreePhase;
        double maxTariff = isSinglePhase ? selState.tariffMaxSinglePhase :
                selState.tariffMaxThreePhase;
        double unitBand = isSinglePhase ? selState.unitBandSinglePhase :
                selState.unitBandThreePhase;
        double irradiation = confDetails.stateList.get(selStateIndex).irradiation;
        double appliedTariff, totalUnit;
        if (binding.rbMonthlyBill.isChecked()) {
            powerUsage = "Rs " + binding.etBill.getText();

            double billAmount = Float.parseFloat(binding.etBill.getText().toString());
            // The bill is converted to units at the minimum tariff and compared with the band.
            // Example: bill 1500, min 5, band 200 gives 300 units, which is not below 200, so a
            // max tariff of 7.5 applies and totalUnit becomes 200.
            appliedTariff = billAmount / minTariff < unitBand ? minTariff : maxTariff;
            totalUnit = billAmount / appliedTariff;

        } else {
            powerUsage = binding.etUnit.getText() + " Units";

            totalUnit = Float.parseFloat(binding.etUnit.getText().toString());
            // Entered units are compared with the band directly, and appliedTariff is kept for the
            // savings figure.
            appliedTariff = totalUnit < unitBand ? minTariff : maxTariff;
        }

        // Yearly units divided by irradiation, rounded to one decimal through the ×10, round, ÷10
        // steps. Example: 200 units and irradiation 1400 give 17.14, which rounds to 17 and
        // becomes 1.7.
        double idealCapacity = Math.round(totalUnit * 12 * 10 / irradiation) / 10d;
        // Picks the first model of the selected phase whose capacity range holds idealCapacity.
        recommendedModel = confDetails.getRecommendedModel(idealCapacity, isSinglePhase);
        // The model capacity is divided by 1000, so 2000 becomes 2.0, which the later figures use.
        double modelCapacity = recommendedModel.modelCapacity / 1000d;
        // Area is capacity × 100, rounded. For example, 2.0 gives 200.
        int requiredArea = (int) Math.round(modelCapacity * 100);
        // Example: 2.0 × 1400 gives 2800 units.
        double recommendedUnit = modelCapacity * irradiation;
        int billSaved = 0;
        // Guards the division. The percentage is model over ideal capacity, so 2.0 / 1.7 gives
        // 118.
        if (idealCapacity > 0) {
            billSaved = (int) Math.round(modelCapacity / idealCapacity * 100);
        }

        // Example: 2800 units at a tariff of 7.5 gives 21000.
        double savings = recommendedUnit * appliedTariff;
        // Uses 0.82 per unit, so 2800 units gives about 2296.
        double CO2Saved = recommendedUnit * 0.82f;
        Math.round(recommendedUnit * 0.3999f);
        // One tree per 31 of CO2: 2296 / 31 rounds to 74.
        int treeSaved = (int) Math.round(CO2Saved / 31);
        // 60000 per capacity unit, so 2.0 gives 120000.
        double price = modelCapacity * 60000;
        int paybackPeriodInYrs = (int) Math.round(savings * 25);

        binding.tvRecomCapacityValue.setText(String.format(getString(R.string.power_format), idealCapacity));
        binding.tvRecomSolutionValue.setText(recommendedModel.modelName);
        binding.tvBillSaved.setText(Html.fromHtml(getString(R.string.bill_saved, billSaved)));
        binding.tvPriceValue.setText(Util.getFormattedRupees(price));
        // Years is price over savings: 120000 / 21000 shows about 5.71.
        binding.tvROIValue.setText(String.format(getString(R.string.time_year_format), price / savings));
        binding.tvAreaValue.setText(String.format(getString(R.string.area_format), requiredArea));
        binding.tvSavingsValue.setText(Util.getFormattedRupees(paybackPeriodInYrs));
        binding.tvCO2Value.setText(String.format(getString(R.string.weight_kg_format), Math.round(CO2Saved)));
        binding.tvTreeValue.setText(String.format("%d", treeSaved));

        // The brochure and the image are looked up with the same capacity and phase as the
        // recommended model.
        brochureUrl = confDetails.getBrochureUrl(idealCapacity, isSinglePhase);
        // The bundled drawable shows while the image loads and stays if loading fails.
        Glide.with(this)
                .load(confDetails.getModelImageUrl(idealCapacity, isSinglePhase))
                .placeholder(R.drawable.solar_smart_image)
                .error(R.drawable.solar_smart_image)
                .fitCenter()
                .into(binding.ivRecomSolution);
    }

    /**
     * Exclusive bounds for monthly units per phase. Used by validateInputs, the unit watcher and
     * its error text.
     */
    private static final class UnitLimits {
        public static final int MIN = 0;
        public static final int MAX_SINGLE_PHASE = 6000;
        public static final int MAX_THREE_PHASE = 20000;

        public static int getMax(boolean isSinglePhase) {
            return isSinglePhase ? MAX_SINGLE_PHASE : MAX_THREE_PHASE;
        }
    }

    /**
     * Exclusive bounds for the monthly bill per phase. Used by validateInputs and the bill
     * watcher.
     */
    private static final class BillLimits {
        public static final int MIN = 0;
        public static final int MAX_SINGLE_PHASE = 80000;
        public static final int MAX_THREE_PHASE = 240000;

        public static int getMax(boolean isSinglePhase) {
            return isSinglePhase ? MAX_SINGLE_PHASE : MAX_THREE_PHASE;
        }
    }

    /**
     * One solar model from model_list. phase is compared with 1 or 3, and a capacity matches when
     * it is above capacityFrom and at most capacityTo.
     */
    private class Model {
        @SerializedName("capacity_id")
        private int capacityId;
        @SerializedName("model")
        private String modelName;
        @SerializedName("image")
        private String image;
        @SerializedName("model_capacity")
        private int modelCapacity;
        @SerializedName("phase")
        private int phase;
        @SerializedName("manual")
        private String manual;
        @SerializedName("capacity_from")
        private float capacityFrom;
        @SerializedName("capacity_to")
        private float capacityTo;
    }

    /**
     * Per-state tariff data. Each phase has a min and max tariff and a unit band that chooses
     * between them.
     */
    private class State {
        @SerializedName("id")
        private int id;
        @SerializedName("irradiation")
        private float irradiation;
        @SerializedName("state")
        private String state;
        @SerializedName("tarriff_min_1P")
        private float tariffMinSinglePhase;
        @SerializedName("tarriff_max_1P")
        private float tariffMaxSinglePhase;
        @SerializedName("unit_band_1P")
        private float unitBandSinglePhase;
        @SerializedName("tarriff_min_3P")
        private float tariffMinThreePhase;
        @SerializedName("tarriff_max_3P")
        private float tariffMaxThreePhase;
        @SerializedName("unit_band_3P")
        private float unitBandThreePhase;
    }

    /**
     * Parsed configuration response. It holds the state and model lists used by the pickers and
     * calculate, plus the flag that gates the rating dialog.
     */
    private class ConfigurationDetails {
        @SerializedName("statusCode")
        private int statusCode;
        @SerializedName("statusMessage")
        private String statusMessage;
        @SerializedName("state_list")
        private List<State> stateList = new ArrayList<>();
        @SerializedName("model_list")
        private List<Model> modelList = new ArrayList<>();
        @SerializedName("rating_privilege")
        private String ratingPrivilege;

        /**
         * Returns the manual of the first model with capacityFrom < idealCapacity <= capacityTo
         * and the matching phase. It returns an empty string if none match. Example: 1.7 matches a
         * range from 1.0 to 2.0 but not one from 1.7 to 3.0.
         */
        public String getBrochureUrl(double idealCapacity, boolean isSinglePhase) {
            String url = "";

            for (int i = 0; i < modelList.size(); i++) {
                if ((idealCapacity > modelList.get(i).capacityFrom && idealCapacity <= modelList.get(i).capacityTo) &&
                        (isSinglePhase && modelList.get(i).phase == 1 ||
                                !isSinglePhase && modelList.get(i).phase == 3)) {
                    url = modelList.get(i).manual;
                    break;
                }
            }

            return url;
        }

        /**
         * Same match as getBrochureUrl, except a capacity of 0 skips the lower bound and takes the
         * first model of the phase whose capacityTo is at least 0. Returns -1 when nothing
         * matches.
         */
        private int getModelIndexByCapacity(double idealCapacity, boolean isSinglePhase) {
            int index = -1;
            for (int i = 0; i < modelList.size(); i++) {
                if ((idealCapacity == 0 ||
                        idealCapacity > modelList.get(i).capacityFrom) &&
                        idealCapacity <= modelList.get(i).capacityTo &&
                        (isSinglePhase && modelList.get(i).phase == 1 ||
                                !isSinglePhase && modelList.get(i).phase == 3)) {
                    index = i;
                    break;
                }
            }

            return index;
        }

        public String getModelImageUrl(double idealCapacity, boolean isSinglePhase) {
            // Requires a match, because List.get(-1) throws IndexOutOfBoundsException.
            return modelList.get(getModelIndexByCapacity(idealCapacity, isSinglePhase)).image;
        }

        public Model getRecommendedModel(double idealCapacity, boolean isSinglePhase) {
            // Returns the shared Model object from modelList; the same precondition of a matching
            // model applies.
            return modelList.get(getModelIndexByCapacity(idealCapacity, isSinglePhase));
        }

        /**
         * Exact, case-sensitive name comparison. Returns the first match, or -1 if there is none.
         */
        public int getModelIndexByModelName(String modelName) {
            int index = -1;
            for (int i = 0; i < modelList.size(); i++) {
                if (modelName.equals(modelList.get(i).modelName)) {
                    index = i;
                    break;
                }
            }

            return index;
        }

        public double getCapacity(String modelName) {
            int index = getModelIndexByModelName(modelName);
            // Returns the raw model_capacity, not divided by 1000 as calculate does. It needs a
            // model with this name to exist.
            return modelList.get(index).modelCapacity;
        }

        public int getCapacityId(String modelName) {
            int index = getModelIndexByModelName(modelName);
            // Same lookup by name, returning capacity_id. It needs the name to exist in modelList.
            return modelList.get(index).capacityId;
        }
    }
}
