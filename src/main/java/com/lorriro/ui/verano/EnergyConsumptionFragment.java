/*
 * Shows a device's daily, weekly and monthly energy use in three expandable sections, each with a
 * graph and a consumption text, plus a cost panel that multiplies each total by an editable
 * per-unit rate kept in shared preferences under "ratePerUnit". onCreateView picks the data
 * source: a server request when mVerano reports internet mode, otherwise a Wi-Fi receiver that
 * fetches through TransferData once the local link comes up. Both paths end in populateEnergyToUI,
 * which fills the shared `energy` array that updateRate later reads. Reset buttons ask for
 * confirmation, send a weekly or monthly reset by the same two routes and clear that section on
 * success. The expand callbacks keep at most one section open.
 */
package com.lorriro.ui.verano;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.andexert.expandablelayout.library.ExpandListener;
import com.andexert.expandablelayout.library.ExpandableLayout;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lorriro.R;
import com.lorriro.helper.RequestHelper;
import com.lorriro.product.verano.CommandProcessor;
import com.lorriro.product.verano.TransferData;
import com.lorriro.product.verano.VeranoUtil;
import com.lorriro.ui.MainActivity;
import com.lorriro.util.Util;
import com.lorriro.view.EditText;
import com.lorriro.view.EnergyGraph;
import com.lorriro.view.SpinView;
import com.lorriro.view.TextView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EnergyConsumptionFragment extends BaseFragment implements ExpandListener {
    /**
     * Argument key for the toolbar title; newInstance stores it and initComponents reads it back.
     */
    private static final String TITLE = "title";
    /**
     * Full-scale values passed to the three graphs in initComponents before any data arrives.
     */
    private final int maxDC = 20;       //daily consumption
    private final int maxWC = 140;      //weekly consumption
    private final int maxMC = 600;      //monthly consumption
    /**
     * Static, so every instance shares it; set true when the Wi-Fi callback connects, false on a
     * different network or error, and reset whenever initComponents runs.
     */
    private static boolean IS_WIFI_CONNECTED;

    private ExpandableLayout mTodayLayout, mWeeklyLayout, mMonthlyLayout;
    private ImageView mTodayHeaderArrow, mWeeklyHeaderArrow, mMonthlyHeaderArrow, mEditRate;
    private EnergyGraph mTodayEnergyGraph, mWeeklyEnergyGraph, mMonthlyEnergyGraph;
    private RelativeLayout mTodayHeader, mWeeklyHeader, mMonthlyHeader;
    private EditText mRatePerUnit;
    private TextView mTodayConsumption, mWeeklyConsumption, mMonthlyConsumption;
    private TextView mTodayConsumptionInLayout, mWeeklyConsumptionInLayout, mMonthlyConsumptionInLayout;
    private TextView mWeeklyReset, mMonthlyReset;
    private TextView mDailyRate, mWeeklyRate, mMonthlyRate;
    private String text;
    /**
     * Today, weekly and monthly totals as strings, in that order; null until the first response,
     * and updateRate does nothing while it is null.
     */
    private String[] energy;
    private ScrollView mScrollView;

    private Handler handler = new Handler();
    /**
     * Toggle used by canShowConnectToHeaterPrompt to keep the connect prompt from reappearing on
     * back-to-back network events.
     */
    private boolean mIsConnecting = false;
    /**
     * Time of the last accepted connect event; onConnected ignores any further event within 2000
     * ms of it.
     */
    private long mOnConnectedTriggeredAt;

    public EnergyConsumptionFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with its toolbar title in the arguments bundle, where initComponents
     * expects to find it.
     */
    public static EnergyConsumptionFragment newInstance(String title) {
        EnergyConsumptionFragment fragment = new EnergyConsumptionFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    //------------------------------------------------------------------------------------------------------------
    // Method: onCreateView

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The init calls come first because initComponents reads the saved rate through
        // getSharedPreferences and the check below uses mVerano.
        View mView = inflater.inflate(R.layout.fragment_energy_consumption, container, false);

        initSharedPreference();
        initHelpers();
        initActions();
        initVerano();
        initComponents(mView);

        // Internet mode reads from the server after a 300 ms delay on the main handler; otherwise
        // nothing is fetched until the Wi-Fi receiver reports a connection.
        if (mVerano.isConnectInternet()) {
            handler.postDelayed(() -> readScheduleDataFromServer(), 300);
        } else
            initWifiReceiver();

        return mView;
    }

    //--------------------------------------------------------------------------------------------------------------
    //Method: initComponents

    private void initComponents(final View mView) {
        ((MainActivity) getActivity()).getToolbarTitleView().setText(getArguments().getString(TITLE));
        // Cleared on each view creation, so a new view starts as disconnected until the receiver
        // says otherwise.
        IS_WIFI_CONNECTED = false;
        super.initComponents();

        mScrollView = mView.findViewById(R.id.scrollView);
        mTodayLayout = mView.findViewById(R.id.todayLayout);
        mWeeklyLayout = mView.findViewById(R.id.weeklyLayout);
        mMonthlyLayout = mView.findViewById(R.id.monthlyLayout);

        mTodayHeader = mTodayLayout.findViewById(R.id.header);
        mWeeklyHeader = mWeeklyLayout.findViewById(R.id.header);
        mMonthlyHeader = mMonthlyLayout.findViewById(R.id.header);

        mRatePerUnit = mView.findViewById(R.id.ratePerUnit);
        // Saved rate, default 2; String.valueOf gives "2.0", which setCurrentRate pads to "2.00".
        setCurrentRate(String.valueOf(getSharedPreferences().getFloat("ratePerUnit", 2)));
        mTodayHeaderArrow = mTodayHeader.findViewById(R.id.headerArrow);
        mWeeklyHeaderArrow = mWeeklyHeader.findViewById(R.id.headerArrow);
        mMonthlyHeaderArrow = mMonthlyHeader.findViewById(R.id.headerArrow);
        mEditRate = mView.findViewById(R.id.editRate);
        mEditRate.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorGreyDark));

        ((TextView) mTodayHeader.findViewById(R.id.headerText)).setText(getString(R.string.total_consumption));
        ((TextView) mWeeklyHeader.findViewById(R.id.headerText)).setText(getString(R.string.weekly_consumption));
        ((TextView) mMonthlyHeader.findViewById(R.id.headerText)).setText(getString(R.string.monthly_consumption));
        ((TextView) mView.findViewById(R.id.todayRate).findViewById(R.id.headerText)).setText(getString(R.string.daily));
        ((TextView) mView.findViewById(R.id.weekRate).findViewById(R.id.headerText)).setText(getString(R.string.weekly));
        ((TextView) mView.findViewById(R.id.monthRate).findViewById(R.id.headerText)).setText(getString(R.string.monthly));

        mTodayEnergyGraph = mTodayLayout.findViewById(R.id.energyGraph);
        mWeeklyEnergyGraph = mWeeklyLayout.findViewById(R.id.energyGraph);
        mMonthlyEnergyGraph = mMonthlyLayout.findViewById(R.id.energyGraph);

        mWeeklyReset = mView.findViewById(R.id.weeklyLayout).findViewById(R.id.reset);
        mMonthlyReset = mView.findViewById(R.id.monthlyLayout).findViewById(R.id.reset);

        mTodayConsumption = mView.findViewById(R.id.todayLayout).findViewById(R.id.consumption);
        mWeeklyConsumption = mView.findViewById(R.id.weeklyLayout).findViewById(R.id.consumption);
        mMonthlyConsumption = mView.findViewById(R.id.monthlyLayout).findViewById(R.id.consumption);

        mTodayConsumptionInLayout = mView.findViewById(R.id.todayLayout).findViewById(R.id.consumptionInLayout);
        mWeeklyConsumptionInLayout = mView.findViewById(R.id.weeklyLayout).findViewById(R.id.consumptionInLayout);
        mMonthlyConsumptionInLayout = mView.findViewById(R.id.monthlyLayout).findViewById(R.id.consumptionInLayout);

        mDailyRate = mView.findViewById(R.id.todayRate).findViewById(R.id.rate);
        mWeeklyRate = mView.findViewById(R.id.weekRate).findViewById(R.id.rate);
        mMonthlyRate = mView.findViewById(R.id.monthRate).findViewById(R.id.rate);

        // Each graph gets its maximum and a starting value of 0 so it draws empty until data comes
        // in.
        mTodayEnergyGraph.setGraph(maxDC, 0);
        mWeeklyEnergyGraph.setGraph(maxWC, 0);
        mMonthlyEnergyGraph.setGraph(maxMC, 0);

        mWeeklyReset.setVisibility(View.VISIBLE);
        mMonthlyReset.setVisibility(View.VISIBLE);

        // 1 = weekly reset, 2 = monthly reset
        mWeeklyReset.setOnClickListener(v -> confirmResetEnergy(1));
        mMonthlyReset.setOnClickListener(v -> confirmResetEnergy(2));

        // All three layouts report to this fragment; the callbacks tell them apart by view id.
        mTodayLayout.setExpandListener(EnergyConsumptionFragment.this);
        mWeeklyLayout.setExpandListener(EnergyConsumptionFragment.this);
        mMonthlyLayout.setExpandListener(EnergyConsumptionFragment.this);

        setOnTextChangeListener(mRatePerUnit);

        // One button toggles between editing and committing: if the field is focusable the user is
        // editing, so this click commits; otherwise it unlocks the field.
        mEditRate.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mRatePerUnit.isFocusable()) {
                // Normalises typed text, for example "007.5" becomes "7.5", before it is saved.
                if (!mRatePerUnit.getText().toString().isEmpty())
                    formatRate();
                mRatePerUnit.setFocusable(false);
                mRatePerUnit.setFocusableInTouchMode(false);
                mRatePerUnit.setInputType(InputType.TYPE_NULL);
                mEditRate.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_edit));

                imm.hideSoftInputFromWindow(mRatePerUnit.getWindowToken(), 0);
                // An emptied field gets the saved rate back, so the parseFloat below never sees an
                // empty string.
                if (mRatePerUnit.getText().toString().isEmpty()) {
                    setCurrentRate(String.valueOf(getSharedPreferences().getFloat("ratePerUnit", 2)));
                    formatRate();
                }

                // Persists the new rate, then updateRate recomputes the three costs from it.
                getSharedPreferencesEditor().putFloat("ratePerUnit", Float.parseFloat(mRatePerUnit.getText().toString())).apply();
                updateRate();
            } else {
                mRatePerUnit.setFocusable(true);
                mRatePerUnit.setFocusableInTouchMode(true);
                // TYPE_NULL while locked keeps the keyboard away; editing switches to numeric
                // input with decimals.
                mRatePerUnit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                mEditRate.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_tick));
                mRatePerUnit.requestFocus();
                imm.showSoftInput(mRatePerUnit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Pads to at least two decimals: "2" gives "2.00", "2." gives "2.00", "2.5" gives "2.50";
     * "2.25" and longer fractions stay as they are.
     */
    private void setCurrentRate(String r) {
        if (!r.contains("."))
            r = r + ".00";
        else if (r.substring(r.indexOf("."), r.length()).length() < 3)
            r = (r.substring(r.indexOf("."), r.length()).length() == 1) ? r + "00" : r + "0";

        mRatePerUnit.setText(r);
    }

    /**
     * Blank or lone-point input becomes "0.0"; anything else loses its leading zeros and is
     * reprinted by Float, so "0.5" becomes ".5" and then "0.5", "000" keeps its last zero and
     * becomes "0.0", and "2.50" becomes "2.5".
     */
    private void formatRate() {
        String r = mRatePerUnit.getText().toString();

        if (canSetToDefault(r))
            mRatePerUnit.setText("0.0");
        else if (!r.equals("0.0")) {
            // The lookahead stops the match before the final character, so a string of zeros keeps
            // one zero and is never emptied.
            String regex = "^0+(?!$)";
            String trimmed = r.replaceFirst(regex, "");

            mRatePerUnit.setText(trimmed.length() > 0 ? "" + Float.parseFloat(trimmed) : "" + Float.parseFloat(r));
        }
    }

    /**
     * True for null, blank, the text "null", ".", "0." and ".0", which formatRate treats as zero.
     */
    private boolean canSetToDefault(String p) {
        return isNullOrEmptyOrBlank(p) || p.equals(".") || p.equals("0.") || p.equals(".0");
    }

    /**
     * Limits the rate to three digits before the point and two after, on top of the
     * digits-and-point rule of DigitsKeyListener.
     */
    private void setOnTextChangeListener(final EditText editText) {
        editText.setFilters(new InputFilter[]{
                new DigitsKeyListener(false, true) {
                    int beforeDecimal = 3, afterDecimal = 2;

                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        try {
                            // Built by appending, so it matches the real result only when typing
                            // at the end; the after-point check below inserts at the cursor
                            // instead.
                            String result = editText.getText() + source.toString();
                            // A deletion (empty source) whose first removed character is the point
                            // is answered with "." so the point stays; for example, backspacing
                            // over the point in "12.5" leaves it unchanged.
                            if (!source.toString().isEmpty() || result.charAt(dstart) != '.') {
                                // Typing a point into an empty field gives "0." instead.
                                if (result.equals(".")) {
                                    return "0.";
                                } else if (!result.contains(".")) {
                                    // With no point yet, more than three digits is refused; "123"
                                    // plus "4" gives "1234", so the key is dropped.
                                    if (result.length() > beforeDecimal) {
                                        return "";
                                    }
                                } else {
                                    // Rebuilds the true result by inserting at the cursor; "1.25"
                                    // with "7" at the end gives "1.257", three digits after the
                                    // point, so it is refused.
                                    StringBuilder sb = new StringBuilder(dest);
                                    sb.insert(dstart, source);
                                    String temp = sb.toString();
                                    if (temp.contains(".")) {
                                        int index = temp.indexOf(".");
                                        int digitsAfterDecimal = temp.substring(index + 1).length();
                                        if (digitsAfterDecimal > afterDecimal) {
                                            return "";
                                        }
                                        temp = sb.toString();
                                        int digitsBeforeDecimal = temp.substring(0, temp.indexOf(".")).length();
                                        // The before-point limit applies only to single-character
                                        // input, so a longer pasted chunk skips this check.
                                        if (digitsBeforeDecimal > beforeDecimal && source.length() == 1) {
                                            return "";
                                        }
                                    }
                                }
                            } else {
                                return ".";
                            }
                        } catch (Exception e) {
                        }

                        // Anything not refused above still passes the default filter, which keeps
                        // digits and one decimal point; an exception above also ends up here.
                        return super.filter(source, start, end, dest, dstart, dend);
                    }
                }
        });
    }

    private boolean isNullOrEmptyOrBlank(String s) {
        // Treats the literal text "null" as empty, as well as null and whitespace.
        return s == null || s.trim().isEmpty() || s.trim().equalsIgnoreCase("null");
    }

    private void initWifiReceiver() {
        // Unregisters first so the receiver is never registered twice; the callback object is
        // built only while mWifiReceiverHandler is null.
        unRegisterWifiReceiver();
        if (mWifiReceiverHandler == null) {
            initWiFiStateReceiver(new NetworkStateChanged() {
                @Override
                public void onConnected(Context context, NetworkInfo networkInfo) {
                    // Drops repeat connect events that arrive within two seconds of the last
                    // accepted one.
                    if (mOnConnectedTriggeredAt + 2000L > System.currentTimeMillis()) return;
                    onConnectedActions();
                    IS_WIFI_CONNECTED = true;
                    // Opens the socket first; the energy request follows 300 ms later on the main
                    // handler.
                    new TransferData().initSocket(getActivity(), null);
                    handler.postDelayed(() -> getEnergyFromWiFi(), 300);
                }

                @Override
                public void onConnectedToDifferentNetwork() {
                    // Marks the link down and may show the connect prompt, throttled by
                    // mIsConnecting.
                    IS_WIFI_CONNECTED = false;
                    canShowConnectToHeaterPrompt();
                }

                @Override
                public void onConnectionError() {
                    IS_WIFI_CONNECTED = false;
                    canShowConnectToHeaterPrompt();
                }

            });
        }

        registerWifiReceiver();
    }

    /**
     * Records the time for the two-second debounce and closes any connection alert still showing.
     */
    private void onConnectedActions() {
        mOnConnectedTriggeredAt = System.currentTimeMillis();
        if (mConnectionAlert != null && mConnectionAlert.getAlertDialog() != null && mConnectionAlert.getAlertDialog().isShowing())
            mConnectionAlert.getAlertDialog().dismiss();
    }

    /**
     * The first event shows the prompt and sets mIsConnecting; a later event only clears the flag
     * after 2 s, so the prompt can show again on the event after that.
     */
    private void canShowConnectToHeaterPrompt() {
        if (mIsConnecting)
            new Handler().postDelayed(() -> {
                mIsConnecting = false;
            }, 2000);
        else {
            connectToWaterHeaterPrompt(false);
            mIsConnecting = true;
        }
    }

    /**
     * A non-cancellable spinner covers the Wi-Fi request; success fills the UI, while an error
     * only closes the spinner and leaves the old values in place.
     */
    private void getEnergyFromWiFi() {
        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setCustomView(new SpinView(getActivity()))
                .setLabel(getString(R.string.info_fetching_energy))
                .setDimAmount(0.5f)
                .show();

        new TransferData().getEnergy(getActivity(), new TransferData.OnResponseListener() {
            @Override
            public void onSuccessResponse(final String response) {
                // The reply is asynchronous, so the fragment may already be detached when it
                // arrives.
                if (isAdded() && getActivity() != null) {
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();
                    populateEnergyToUI(response);
                }
            }

            @Override
            public void onErrorResponse(final String error) {
                if (isAdded() && getActivity() != null) {
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();
                }
            }
        });
    }

    /**
     * Shared end point of the server and Wi-Fi paths; each value is reprinted through parseFloat,
     * so "005.20" becomes "5.2".
     */
    private void populateEnergyToUI(final String response) {
        if (isAdded() && getActivity() != null) {
            energy = VeranoUtil.formatEnergyResponse(response);
            energy[0] = String.valueOf(Float.parseFloat(energy[0]));
            energy[1] = String.valueOf(Float.parseFloat(energy[1]));
            energy[2] = String.valueOf(Float.parseFloat(energy[2]));

            mTodayConsumption.setText(String.format(getString(R.string.energy_consumption_value), energy[0]));
            mWeeklyConsumption.setText(String.format(getString(R.string.energy_consumption_value), energy[1]));
            // Monthly is rounded for display, for example 123.6 shows as 124, but updateRate still
            // prices the unrounded value.
            mMonthlyConsumption.setText(String.format(getString(R.string.energy_consumption_value), String.valueOf(Math.round(Float.parseFloat(energy[2])))));

            mTodayConsumptionInLayout.setText(String.format(getString(R.string.energy_consumption_value), energy[0]));
            mWeeklyConsumptionInLayout.setText(String.format(getString(R.string.energy_consumption_value), energy[1]));
            mMonthlyConsumptionInLayout.setText(String.format(getString(R.string.energy_consumption_value), String.valueOf(Math.round(Float.parseFloat(energy[2])))));

            // Single-argument setGraph gives the value against the maximum set in initComponents.
            mTodayEnergyGraph.setGraph(Float.parseFloat(energy[0]));
            mWeeklyEnergyGraph.setGraph(Float.parseFloat(energy[1]));
            mMonthlyEnergyGraph.setGraph(Math.round(Float.parseFloat(energy[2])));

            // Runs after `energy` is filled so the cost panel matches the new totals.
            updateRate();
        }
    }

    /**
     * Each cost is total times rate with two decimals, for example 5.2 × 2.00 gives "10.40"; an
     * empty field falls back to the saved rate.
     */
    private void updateRate() {
        if (energy != null) {
            String rate = mRatePerUnit.getText().toString();
            if (rate.isEmpty())
                rate = String.valueOf(getSharedPreferences().getFloat("ratePerUnit", 2));

            mDailyRate.setText(String.format("%.2f", (Float.parseFloat(energy[0]) * Float.parseFloat(rate))));
            mWeeklyRate.setText(String.format("%.2f", (Float.parseFloat(energy[1]) * Float.parseFloat(rate))));
            mMonthlyRate.setText(String.format("%.2f", (Float.parseFloat(energy[2]) * Float.parseFloat(rate))));
        }
    }

    //-------------------------------------------------------------------------------------------------------
    // Method: readScheduleDataFromServer

    private void readScheduleDataFromServer() {
        // Posts user_id with Access-Token and Device-Token headers and the refresh token; the
        // reply's verano_settings.energy_reset string feeds populateEnergyToUI.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
            Map<String, String> headers = Util.getSimpleJsonRequestHeader();
            headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
            headers.put("Device-Token", mVerano.getDeviceToken());
            String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_fetching_energy))
                    .setDimAmount(0.5f)
                    .show();
            mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://appserver.example/mobileapps/verano/index.php?getVeranoSettings", refreshToken, headers, jsonObject, new RequestHelper.Listener() {
                @Override
                public void onResponse(JSONObject responseObj) {
                    // Closed before parsing, so a JSON failure below does not leave the spinner
                    // up.
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();

                    try {
                        JSONObject propertiesObj = responseObj.getJSONObject("verano_settings");
                        // A missing energy_reset key shows a no-data alert, but only while the
                        // fragment is attached.
                        if (propertiesObj.has("energy_reset")) {
                            populateEnergyToUI(propertiesObj.getString("energy_reset"));
                        } else if (isAdded() && getActivity() != null)
                            mAlertHelper.showAlert(getString(R.string.error_no_data), getString(R.string.ok), false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (progressHUD != null && progressHUD.isShowing())
                        progressHUD.dismiss();

                    // Volley errors go to Util.handleResponse.
                    Util.handleResponse(getActivity(), error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmResetEnergy(final int type) {
        // Yes passes the type on to resetEnergy; No only closes the dialog.
        mAlertHelper.showAlert(null, getString(R.string.confirm_reset_energy), getString(R.string.yes), getString(R.string.no), (dialogInterface, i) -> {
            resetEnergy(type);
        }, (dialogInterface, i) -> {
            dialogInterface.dismiss();
        }, false);
    }

    private void resetEnergy(final int type) {
        // Same source choice as onCreateView: the server path sends the command from
        // CommandProcessor.generateEnergyCommand under "energy_reset", and the other path sends
        // the reset through TransferData.
        if (mVerano.isConnectInternet()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("energy_reset", CommandProcessor.generateEnergyCommand(type));
                jsonObject.put("user_id", mUserPreferenceActions.getKeyValue("user_id"));
                Map<String, String> headers = Util.getSimpleJsonRequestHeader();
                headers.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
                headers.put("Device-Token", mVerano.getDeviceToken());
                String refreshToken = mUserPreferenceActions.getKeyValue("refresh_token");

                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setCustomView(new SpinView(getActivity()))
                        .setLabel(getString(R.string.info_resetting))
                        .setDimAmount(0.5f)
                        .show();

                mRequestHelper.simpleJsonAuthRequest(Request.Method.POST, "https://appserver.example/mobileapps/verano/index.php?updateSettingsFromMobile", refreshToken, headers, jsonObject, new RequestHelper.Listener() {
                    @Override
                    public void onResponse(JSONObject responseObj) {
                        if (isAdded() && getActivity() != null) {
                            // The section is cleared only after a successful reply; this path
                            // shows a fixed confirmation text.
                            resetEnergyGraphUI(type);
                            if (progressHUD != null && progressHUD.isShowing())
                                progressHUD.dismiss();
                            mAlertHelper.showAlert(getString(R.string.info_reset), getString(R.string.ok), false);

                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAdded() && getActivity() != null) {
                            if (progressHUD != null && progressHUD.isShowing())
                                progressHUD.dismiss();
                            Util.handleResponse(getActivity(), error);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setCustomView(new SpinView(getActivity()))
                    .setLabel(getString(R.string.info_resetting))
                    .setDimAmount(0.5f)
                    .show();

            new TransferData().resetEnergy(getActivity(), type, new TransferData.OnResponseListener() {
                @Override
                public void onSuccessResponse(final String response) {
                    if (isAdded() && getActivity() != null) {
                        // On this path the alert shows the device's own response text, and errors
                        // show its error text.
                        resetEnergyGraphUI(type);
                        if (progressHUD != null && progressHUD.isShowing())
                            progressHUD.dismiss();
                        mAlertHelper.showAlert(response, getString(R.string.ok), false);
                    }
                }

                @Override
                public void onErrorResponse(final String error) {
                    if (isAdded() && getActivity() != null) {
                        if (progressHUD != null && progressHUD.isShowing())
                            progressHUD.dismiss();
                        mAlertHelper.showAlert(error, getString(R.string.ok), false);
                    }
                }
            });
        }
    }

    /**
     * 1 clears the weekly section and 2 the monthly one; any other value does nothing, and the
     * energy array and cost texts are not touched.
     */
    private void resetEnergyGraphUI(final int type) {
        switch (type) {
            case 1:
                mWeeklyEnergyGraph.reSetGraph();
                mWeeklyConsumption.setText(getString(R.string.energy_consumption_value_default));
                mWeeklyConsumptionInLayout.setText(getString(R.string.energy_consumption_value_default));
                break;

            case 2:
                mMonthlyEnergyGraph.reSetGraph();
                mMonthlyConsumption.setText(getString(R.string.energy_consumption_value_default));
                mMonthlyConsumptionInLayout.setText(getString(R.string.energy_consumption_value_default));
                break;
        }
    }

    //------------------------------------------------------------------------------------------------------------
    // Method: OnCreateOptionsMenu

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    //------------------------------------------------------------------------------------------------------------
    // Method: OnPause

    @Override
    public void onPause() {
        super.onPause();
        // Within this class, only the offline branch of onCreateView registers the receiver again.
        unRegisterWifiReceiver();
    }

    @Override
    public void onExpanded(ExpandableLayout expandableLayout) {
    }

    /**
     * Works as an accordion: the section that is expanding gets its arrow at 0 degrees and the
     * other two are hidden.
     */
    @Override
    public void onStartExpanding(ExpandableLayout expandableLayout) {
        switch (expandableLayout.getId()) {
            case R.id.todayLayout:
                mTodayHeaderArrow.setRotation(0);
                mWeeklyLayout.hide();
                mMonthlyLayout.hide();
                break;

            case R.id.weeklyLayout:
                mWeeklyHeaderArrow.setRotation(0);
                mTodayLayout.hide();
                mMonthlyLayout.hide();
                break;

            case R.id.monthlyLayout:
                mMonthlyHeaderArrow.setRotation(0);
                mWeeklyLayout.hide();
                mTodayLayout.hide();
                break;
        }
    }

    @Override
    public void onStartCollapsing(ExpandableLayout expandableLayout) {
        // A collapsing section turns its arrow to 270 degrees; the other sections are left as they
        // are.
        switch (expandableLayout.getId()) {
            case R.id.todayLayout:
                mTodayHeaderArrow.setRotation(270);
                break;

            case R.id.weeklyLayout:
                mWeeklyHeaderArrow.setRotation(270);
                break;

            case R.id.monthlyLayout:
                mMonthlyHeaderArrow.setRotation(270);
                break;
        }
    }

    @Override
    public void onCollapsed(ExpandableLayout expandableLayout) {
    }
}
