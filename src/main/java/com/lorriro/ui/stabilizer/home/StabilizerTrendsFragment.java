/*
 * Draws trend charts for a stabilizer: an upper bar chart (mLineChart) of daily energy units or
 * fluctuation counts, and a lower grouped bar chart (mBarChart) of two paired series per period,
 * for the last week, month or year. Weekly figures come from comma-separated fields of the shared
 * VG029 subscriber record. Monthly and yearly figures come from Trends JSON cached in shared
 * preferences. Two pieces of UI state steer every redraw: selectedType for the period, and the
 * title text for energy versus fluctuation; each redraw first empties the charts and the shared
 * entry lists, then builders append to them. The screen also edits the tariff rate that prices
 * unit totals, and requests an energy reset that is then pushed to the device through the home
 * fragment.
 */
package com.lorriro.ui.stabilizer.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldavik.tookit.AlertHelper;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.gson.Gson;
import com.lorriro.BaseFragment;
import com.lorriro.R;
import com.lorriro.entity.Product;
import com.lorriro.helper.RequestHelper;
import com.lorriro.models.iris.Trends;
import com.lorriro.product.pump.PumpPref;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.ui.stabilizer.constants.StabilizerConstants;
import com.lorriro.util.Util;
import com.lorriro.view.RoundedBarChartRenderer;
import com.lorriro.view.TextView;
import com.lorriro.view.XaxisRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so one onClick handles the period selector, the
 * energy-reset icon and the tariff controls by view id.
 */
public class StabilizerTrendsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Entries for the upper chart, mLineChart. x is a day or period index, and y is weekly energy
     * divided by ten or a fluctuation count. Builders append to it, so it must be emptied first.
     */
    ArrayList<BarEntry> mYValues = new ArrayList<>();
    /**
     * Labels for the lower chart in the monthly and yearly views; getXValues also overwrites this
     * field with the weekly date labels.
     */
    ArrayList<String> mXValues = new ArrayList<>();
    /**
     * X-axis labels for the upper chart in the monthly and yearly views; the weekly view labels it
     * from getXValues instead.
     */
    ArrayList<String> mXConsumption = new ArrayList<>();
    /**
     * Both are BarChart views. mLineChart is the single-series upper chart built by
     * initConsumption, and mBarChart is the grouped two-series chart built by initUsage.
     */
    private BarChart mLineChart, mBarChart;
    private TextView tvThisWeek, tvUnitEnergy, tvUnitTop, tvUnitTwoTop;
    private TextView tvUnit1;
    private TextView tvUnit2;
    /**
     * Set only through newInstance. It supplies the stabilizer record, its persistence actions,
     * the publish and device-command methods, and the currentTime used by getTrends.
     */
    private StabilizerHomeFragment stabilizerHomeFragment;
    private TextView tvXAxisLabel;
    private Trends trendsYearly;
    private Trends trendsMonthly;
    /**
     * Compared against the this_week, this_month and this_year strings. handleTrends treats any
     * value other than month or year as the weekly view.
     */
    private String selectedType = "Last 7 days";
    /**
     * The first seven ON values from VG069 after division by six, kept as strings;
     * requiredRunValues holds the matching RUN values.
     */
    private String[] requiredUsageValues;
    private String[] requiredRunValues;
    /**
     * The two grouped series of the lower chart. initUsage only swaps values into existing sets
     * when both lists have the same size, so they are filled in step.
     */
    ArrayList<BarEntry> mBarYValues = new ArrayList<>();
    ArrayList<BarEntry> mBarACYValues = new ArrayList<>();
    private TextView tvWaterConsumptionTitle;
    /**
     * Total of the weekly energy units actually plotted. It is kept so a tariff change can
     * re-price tvUnit2 without parsing VG251 again.
     */
    private float sum = 0;
    /**
     * VG197 string from the last handleTrends run. The reset prompt uses it as the fallback date
     * when no last energy sync time is stored.
     */
    private String installationDate = null;

    /**
     * Price per unit that multiplies unit totals. It is set from the stored unit rate (default 5),
     * from the product unit in handleTrends, or from the tariff popup.
     */
    private float mSelectedTariffRate = 0;

    /**
     * Casts the given fragment to StabilizerHomeFragment, so passing any other Fragment type
     * throws ClassCastException here.
     */
    public static StabilizerTrendsFragment newInstance(Fragment mStabilizerHomeFragment) {
        StabilizerTrendsFragment fragment = new StabilizerTrendsFragment();
        fragment.stabilizerHomeFragment = (StabilizerHomeFragment) mStabilizerHomeFragment;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stabilizer_trends, container, false);

        // Helpers and actions are set up before views and shared preferences. setTariffText writes
        // tvUnitEnergy, so it can only run after initComponents.
        if (isAdded()) {
            initHelpers();
            initActions();
            initComponents(view);
            initSharedPreference();

            if (isVisible()) {
                mSelectedTariffRate = !TextUtils.isEmpty(stabilizerHomeFragment.mStabilizer.getUnitRate()) ? Float.parseFloat(stabilizerHomeFragment.mStabilizer.getUnitRate()) : 5;
                setTariffText();
            }
        }
        return view;
    }

    private void initComponents(View view) {
        RadioButton rbEnergy = view.findViewById(R.id.rbEnergy);
        RadioButton rbFluctuation = view.findViewById(R.id.rbFluctuation);
        mLineChart = view.findViewById(R.id.lineChart);
        mBarChart = view.findViewById(R.id.barChart);
        ImageView ivArrowEnergy = view.findViewById(R.id.ivArrowEnergy);
        tvUnitEnergy = view.findViewById(R.id.tvUnitEnergy);
        ImageView ivEnergy = view.findViewById(R.id.ivEnergy);
        tvUnitTop = view.findViewById(R.id.tvUnitTop);
        tvUnitTwoTop = view.findViewById(R.id.tvUnitTwoTop);
        AppCompatImageView ivArrow = view.findViewById(R.id.ivArrow);
        tvThisWeek = view.findViewById(R.id.tvWeek);
        tvXAxisLabel = view.findViewById(R.id.tvLtrs);
        tvWaterConsumptionTitle = view.findViewById(R.id.tvWaterConsumptionTitle);
        tvUnit1 = view.findViewById(R.id.tvUnit1);
        tvUnit2 = view.findViewById(R.id.tvUnit2);

        tvThisWeek.setOnClickListener(this);
        ivArrow.setOnClickListener(this);
        ivEnergy.setOnClickListener(this);
        ivArrowEnergy.setOnClickListener(this);
        tvUnitEnergy.setOnClickListener(this);
        // Energy is the default mode. Its listener is attached after this call, so this initial
        // check does not trigger a redraw.
        rbEnergy.setChecked(true);
        // The listener sets the title text first, because handleWeekType and handleTrends later
        // read that text to choose between energy and fluctuation.
        rbEnergy.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tvWaterConsumptionTitle.setText(getString(R.string.energy));
                clearLineChart();
                tvXAxisLabel.setText(getString(R.string.units_consumed));
                // The weekly path reads the shared VG029 record, so it runs only once a
                // subscriber response is loaded.
                if (selectedType.equals(getString(R.string.this_week)) && com.lorriro.ui.pump.BaseFragment.subscriberResponse != null) {
                    // Fresh lists are needed because getConsumption and getUsageTrends append to
                    // these fields.
                    mBarYValues = new ArrayList<>();
                    mBarACYValues = new ArrayList<>();
                    mXValues = new ArrayList<>();
                    mYValues = new ArrayList<>();
                    mXConsumption = new ArrayList<>();
                    // Passing 0 selects programType 0, so both charts take their seven weekly date
                    // labels from getXValues.
                    getConsumption(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029(), 0, 7);
                    getUsageTrends(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029(), 0);
                } else if (selectedType.equals(getString(R.string.this_month))) {
                    // The month and year branches use trendsMonthly and trendsYearly as last
                    // loaded by handleWeekType; they are not reloaded from preferences here.
                    yearlyUsage(1);
                } else if (selectedType.equals(getString(R.string.this_year))) {
                    yearlyUsage(2);
                }
            }
        });
        // Follows the energy listener's flow, but the upper chart plots VG070 counts for the week
        // and vg259 for month or year instead of energy units.
        rbFluctuation.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                tvWaterConsumptionTitle.setText(getString(R.string.fluctuation));
                tvXAxisLabel.setText(getString(R.string.per_day_fluctuation_count));
                clearLineChart();

                if (selectedType.equals(getString(R.string.this_week)) && com.lorriro.ui.pump.BaseFragment.subscriberResponse != null) {
                    mBarYValues = new ArrayList<>();
                    mBarACYValues = new ArrayList<>();
                    mXValues = new ArrayList<>();
                    mYValues = new ArrayList<>();
                    mXConsumption = new ArrayList<>();
                    getConsumptionFluctuation(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029(), 0, 7);
                    getUsageTrends(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029(), 0);
                } else if (selectedType.equals(getString(R.string.this_month))) {
                    yearlyFluctuationUsage(1);
                } else if (selectedType.equals(getString(R.string.this_year))) {
                    yearlyFluctuationUsage(2);
                }
            }
        });
    }

    /**
     * Days to show in the weekly view, set by handleTrends and never below 1. Below 7, the first 7
     * - dayDiff days are skipped; for example, dayDiff 3 starts plotting at day index 4.
     */
    long dayDiff;

    @Override
    public void onClick(View view) {
        // ivArrow and tvWeek open the period picker, ivEnergy opens the reset prompt, and
        // ivArrowEnergy and tvUnitEnergy open the tariff popup.
        switch (view.getId()) {
            case R.id.ivArrow:
            case R.id.tvWeek:
                if (isAdded()) {
                    showWeekMonthYear();
                }
                break;
            case R.id.ivEnergy:
                String lastSyncEnergyTime = stabilizerHomeFragment.mStabilizer.getLastSyncEnergyTime();

                // The literal text "null" counts as a missing value. The prompt then falls back to
                // the installation date, and then to an empty string.
                if (lastSyncEnergyTime != null && !lastSyncEnergyTime.equals("null")) {
                    lastSyncEnergyTime = DateConversion.getConvertedDate(lastSyncEnergyTime, DateConversion.FORMAT_TRENDS_STABILIZER, DateConversion.FORMAT_HOLIDAY_NEW);
                } else {
                    if (!TextUtils.isEmpty(installationDate)) {
                        lastSyncEnergyTime = DateConversion.getConvertedDate(installationDate.trim(), DateConversion.FORMAT_INSTALLATION_DATE, DateConversion.FORMAT_HOLIDAY_NEW);
                    } else {
                        lastSyncEnergyTime = "";
                    }
                }

                showResetPopup(lastSyncEnergyTime);
                break;
            case R.id.ivArrowEnergy:
            case R.id.tvUnitEnergy:
                showTariffPopup();
                break;
        }

    }

    /**
     * Picking an item stores it as selectedType, shows it on tvThisWeek and redraws through
     * handleWeekType. The isAdded check skips this if the fragment was detached while the dialog
     * was open.
     */
    private void showWeekMonthYear() {
        String[] listItems = {getString(R.string.this_week), getString(R.string.this_month), getString(R.string.this_year)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(listItems, (dialog, which) -> {
            if (isAdded()) {
                selectedType = listItems[which];
                tvThisWeek.setText(selectedType);
                handleWeekType(selectedType);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reloads the cached trends, then chooses the data source by period and the chart mode by
     * title text. A title that matches neither energy nor fluctuation leaves the upper chart
     * empty.
     */
    private void handleWeekType(String selectedType) {

        clearLineChart();

        // The Trends JSON is cached under these two keys. An empty string means nothing is cached,
        // and the previously parsed object is kept.
        String yearlyTrendsData = mSharedPreferences.getString("TRENDS_YEAR", "");
        String monthlyTrendsData = mSharedPreferences.getString("TRENDS_MONTH", "");
        // Replaces the static Gson field on the pump BaseFragment before parsing.
        com.lorriro.ui.pump.BaseFragment.gson = new Gson();
        if (!yearlyTrendsData.equals("")) {
            trendsYearly = com.lorriro.ui.pump.BaseFragment.gson.fromJson(yearlyTrendsData, Trends.class);
        }
        if (!monthlyTrendsData.equals("")) {
            trendsMonthly = com.lorriro.ui.pump.BaseFragment.gson.fromJson(monthlyTrendsData, Trends.class);
        }

        if (selectedType.equals(getString(R.string.this_week)) && com.lorriro.ui.pump.BaseFragment.subscriberResponse != null) {
            mBarYValues = new ArrayList<>();
            mBarACYValues = new ArrayList<>();
            mXValues = new ArrayList<>();
            mYValues = new ArrayList<>();
            mXConsumption = new ArrayList<>();
            // The title text is the only record of the chosen mode, so this comparison must match
            // the exact energy and fluctuation strings set by the radio listeners.
            if (tvWaterConsumptionTitle.getText().toString().trim().equals(getString(R.string.energy))) {
                getConsumption(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029(), 0, 7);
            } else if (tvWaterConsumptionTitle.getText().toString().trim().equals(getString(R.string.fluctuation))) {
                getConsumptionFluctuation(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029(), 0, 7);
            }
            getUsageTrends(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029(), 0);
        } else if (selectedType.equals(getString(R.string.this_month))) {
            if (tvWaterConsumptionTitle.getText().toString().trim().equals(getString(R.string.energy))) {
                yearlyUsage(1);
            } else if (tvWaterConsumptionTitle.getText().toString().trim().equals(getString(R.string.fluctuation))) {
                yearlyFluctuationUsage(1);
            }
        } else if (selectedType.equals(getString(R.string.this_year))) {
            if (tvWaterConsumptionTitle.getText().toString().trim().equals(getString(R.string.energy))) {
                yearlyUsage(2);

            } else if (tvWaterConsumptionTitle.getText().toString().trim().equals(getString(R.string.fluctuation))) {
                yearlyFluctuationUsage(2);
            }
        }
    }

    /**
     * type 1 reads trendsMonthly and type 2 reads trendsYearly; any other value leaves every list
     * empty and draws nothing. Both charts are drawn with programType 1, so they label bars from
     * the date lists built here.
     */
    private void yearlyUsage(int type) {
        mBarYValues = new ArrayList<>();
        mBarACYValues = new ArrayList<>();
        mXValues = new ArrayList<>();
        mYValues = new ArrayList<>();
        mXConsumption = new ArrayList<>();
        if (type == 2) {
            if (trendsYearly != null && trendsYearly.data != null) {
                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    // Formatting with Locale.US keeps '.' as the separator that Float.parseFloat
                    // requires. The rounded value is then divided by 60; for example, an on value
                    // of 90 gives "90.00" and then 1.5.
                    mBarYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsYearly.data.get(i).vg257.on)) / 60f));
                    mBarACYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsYearly.data.get(i).vg257.run)) / 60f));
                }

                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    // Yearly labels use getConvertedDateForTrends and monthly labels use
                    // getConvertedDateForMonthTrends. The lower and upper label lists are built
                    // from the same dates.
                    mXValues.add(DateConversion.getConvertedDateForTrends(trendsYearly.data.get(i).date));
                }

                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    // In energy mode the upper chart plots vg262, rounded to two decimals but not
                    // scaled.
                    mYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsYearly.data.get(i).vg262))));
                }
                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    mXConsumption.add(DateConversion.getConvertedDateForTrends(trendsYearly.data.get(i).date));
                }
            }
        } else if (type == 1) {
            if (trendsMonthly != null && trendsMonthly.data != null) {
                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mBarYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsMonthly.data.get(i).vg257.on)) / 60f));
                    mBarACYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsMonthly.data.get(i).vg257.run)) / 60f));
                }

                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mXValues.add(DateConversion.getConvertedDateForMonthTrends(trendsMonthly.data.get(i).date));
                }

                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsMonthly.data.get(i).vg262))));
                }
                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mXConsumption.add(DateConversion.getConvertedDateForMonthTrends(trendsMonthly.data.get(i).date));
                }
            }
        }
        // Each chart is drawn only if its list has entries, so a missing or empty Trends object
        // leaves the cleared charts blank.
        if (mYValues.size() > 0)
            initConsumption(1);
        if (mBarYValues.size() > 0)
            initUsage(1);
    }

    /**
     * Same as yearlyUsage except that the upper chart plots vg259 instead of vg262; the lower
     * chart's data is identical.
     */
    private void yearlyFluctuationUsage(int type) {
        mBarYValues = new ArrayList<>();
        mBarACYValues = new ArrayList<>();
        mXValues = new ArrayList<>();
        mYValues = new ArrayList<>();
        mXConsumption = new ArrayList<>();
        if (type == 2) {
            if (trendsYearly != null && trendsYearly.data != null) {
                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    mBarYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsYearly.data.get(i).vg257.on)) / 60f));
                    mBarACYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsYearly.data.get(i).vg257.run)) / 60f));
                }

                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    mXValues.add(DateConversion.getConvertedDateForTrends(trendsYearly.data.get(i).date));
                }

                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    // vg259 supplies the fluctuation counts for the month and year views.
                    mYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsYearly.data.get(i).vg259))));
                }
                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    mXConsumption.add(DateConversion.getConvertedDateForTrends(trendsYearly.data.get(i).date));
                }
            }
        } else if (type == 1) {
            if (trendsMonthly != null && trendsMonthly.data != null) {
                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mBarYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsMonthly.data.get(i).vg257.on)) / 60f));
                    mBarACYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsMonthly.data.get(i).vg257.run)) / 60f));
                }

                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mXValues.add(DateConversion.getConvertedDateForMonthTrends(trendsMonthly.data.get(i).date));
                }

                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mYValues.add(new BarEntry(i, Float.parseFloat(String.format(Locale.US, "%.2f", trendsMonthly.data.get(i).vg259))));
                }
                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mXConsumption.add(DateConversion.getConvertedDateForMonthTrends(trendsMonthly.data.get(i).date));
                }
            }
        }
        if (mYValues.size() > 0)
            initConsumption(1);
        if (mBarYValues.size() > 0)
            initUsage(1);
    }

    /**
     * clear all line / bar charts
     */
    public void clearLineChart() {
        // clearValues empties the current datasets before clear() drops the data object; the same
        // is done for both charts.
        if (mLineChart.getData() != null) {
            mLineChart.getData().clearValues();
        }
        mLineChart.clear();

        // Each list is replaced with a new empty one, so the builders that append start from
        // nothing.
        mXConsumption = new ArrayList<>();
        mYValues = new ArrayList<>();
        mBarYValues = new ArrayList<>();
        mBarACYValues = new ArrayList<>();
        mXValues = new ArrayList<>();
        if (mBarChart.getData() != null) {
            mBarChart.getData().clearValues();
        }
        mBarChart.clear();
    }

    /**
     * Posts the user id to the energy reset request. On success it stores the returned sync time
     * and forwards the reset to the device through passToKpi.
     */
    private void submitToServer() {
        getProgressHUD();

        String user_id = mUserPreferenceActions.getKeyValue("user_id");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure returns before any request is made.
            return;
        }
        Map<String, String> map = Util.getSimpleJsonRequestHeader();

        Product product = mProductActions.getProductBySerialNumber(stabilizerHomeFragment.mStabilizer.getSerialNumber());

        map.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
        // The device token comes from the locally stored product that matches the stabilizer's
        // serial number; both headers go with the POST.
        map.put("Device-Token", product.getDeviceToken());

        // Both callbacks call hideProgressHead, pairing with the getProgressHUD call at the start.
        mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://service.example/mobileapps/app/index.php?energyReset", map, jsonObject, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    hideProgressHead();
                    // If last_energy_sync_time is missing, getString throws and the catch below
                    // swallows it, so neither the stabilizer record nor the device is updated.
                    String lastEnergySyncTime = response.getString("last_energy_sync_time");
                    //set the last energy sync time in the stabilizer obj
                    stabilizerHomeFragment.mStabilizer.setLastSyncEnergyTime(lastEnergySyncTime);
                    stabilizerHomeFragment.mStabilizerActions.updateStabilizer(stabilizerHomeFragment.mStabilizer);
                    // The device is told only after the server accepted the reset and the new time
                    // was saved locally.
                    passToKpi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressHead();
                handleVolleyError(error);
            }
        });
    }

    /**
     * Sends the same VG045:1 payload over whichever channel the device uses. In WiFi mode,
     * currentTime marks when it was sent; getTrends compares the record's VG008 time against it so
     * it redraws only from data published afterwards.
     */
    private void passToKpi() {
        if (PumpPref.getInstance(getContext()).isPumpInWiFiMode()) {
            stabilizerHomeFragment.currentTime = Calendar.getInstance().getTime();
            stabilizerHomeFragment.callPublish("VG045:1", 0, 0);
        } else {
            // Clearing currentTime lets getTrends redraw on the next record without a time check.
            // WRITE_FLAG is set on the home fragment class before the write.
            stabilizerHomeFragment.currentTime = null;
            StabilizerHomeFragment.WRITE_FLAG = true;
            stabilizerHomeFragment.sendSetCommandToDevice(StabilizerConstants.VG145, "VG045:1".getBytes());
        }
    }

    /**
     * The message joins the you_have_last text, the date and the do_you_want_reset text. Only the
     * positive button leads to submitToServer.
     */
    private void showResetPopup(String lastSyncEnergyTime) {
        mAlertHelper.showAlert("", getString(R.string.you_have_last) + " " + lastSyncEnergyTime + getString(R.string.do_you_want_reset), getString(R.string.yes), getString(R.string.cancel), new AlertHelper.PositiveCallBack() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                submitToServer();
            }
        }, (dialog, which) -> dialog.dismiss(), false);
    }

    /**
     * Input filter for the custom tariff field. Returning "" rejects the typed text, and returning
     * null accepts it unchanged.
     */
    private class DecimalDigitsInputFilter implements InputFilter {

        private final int decimalDigits;
        private final AppCompatEditText editText;

        /**
         * The edit text is kept so the integer-part check can read the field's full current text.
         */
        DecimalDigitsInputFilter(int decimalDigits, AppCompatEditText editText) {
            super();
            this.decimalDigits = decimalDigits;
            this.editText = editText;

        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {

            // Looks for the first '.' or ',' in the text as it was before this edit.
            int len = dest.length();
            int dotPosition = -1;
            // Find out if there is a . or , in the string already
            for (int i = 0; i < len; i++) {
                char c = dest.charAt(i);
                if (c == '.' || c == ',') {
                    dotPosition = i;
                    break;
                }
            }
            if (dotPosition >= 0) {
                // protects against many dots
                if (source.equals(".") || source.equals(",")) {
                    return "";
                }
                // Edits before the separator are accepted
                if (dend <= dotPosition) {
                    // Edits that end at or before the separator return here and skip the two-digit
                    // integer check below.
                    return null;
                }

                // The count includes the separator itself. With decimalDigits 2, "5.1" gives 2 and
                // accepts one more digit, while "5.12" gives 3 and rejects further digits, so at
                // most two decimals are allowed.
                int DigitsAfterZero = len - dotPosition;
                // if the characters after the . are more than decimal digits we don't accept
                if (DigitsAfterZero > decimalDigits)
                    return "";
            }
            // at most two digits before the decimal point
            String newVal = this.editText.getText() + source.toString();
            // The typed text is appended at the end regardless of cursor position, and only '.'
            // splits off the integer part. "12" plus "3" gives "123" and is rejected, while "12"
            // plus "." is accepted.
            if (newVal.contains(".")) {
                String breakPoint = newVal.substring(0, newVal.indexOf("."));
                if (breakPoint.length() > 2) {
                    return "";
                }
            } else {
                if (newVal.length() > 2) {
                    return "";
                }
            }
            return null;
        }
    }

    /**
     * Limits the tariff field to two integer digits and two decimals; the upper bound of 20 is
     * checked later by the dialog button.
     */
    private void setOnTextChangeListener(final AppCompatEditText et) {
        et.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2, et)});
    }

    /**
     * Redraws only when the fragment is added and a subscriber record exists. In WiFi mode with
     * currentTime set, handleTrends runs only when the VG029 VG008 time is later than currentTime.
     * Any exception in that path, such as a parse failure, is printed and nothing is redrawn.
     */
    public void getTrends() {
        if (isAdded()) {
            if (com.lorriro.ui.pump.BaseFragment.subscriberResponse != null) {
                if (PumpPref.getInstance(getActivity()).isPumpInWiFiMode()) {
                    try {
                        if (stabilizerHomeFragment.currentTime != null) {
                            Date lastPublishVG048Date = DateConversion.getConvertedDate(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029().getVG008());
                            boolean isVG029Stale = lastPublishVG048Date.after(stabilizerHomeFragment.currentTime);
                            if (isVG029Stale) {
                                handleTrends();
                            }
                        } else {
                            handleTrends();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Outside WiFi mode the time gate is dropped, and every call redraws.
                    stabilizerHomeFragment.currentTime = null;
                    handleTrends();
                }
            }
        }
    }

    /**
     * Refreshes the tariff label and the headline totals, then sets dayDiff and redraws the
     * selected period and mode. Last, it records the installation date for the reset prompt.
     */
    private void handleTrends() {
        Product product = mProductActions.getProductBySerialNumber(stabilizerHomeFragment.mStabilizer.getSerialNumber());
        // The product's unit string replaces the tariff held in mSelectedTariffRate.
        mSelectedTariffRate = Float.parseFloat(product.getUnit());
        tvUnitEnergy.setText(getString(R.string.price_tariff, Float.parseFloat(product.getUnit())));
        // VG045 is shown with one decimal and priced with two. For example, VG045 "12.34" and unit
        // "5" give "12.3" and "61.70".
        tvUnitTop.setText(String.format("%.1f", Float.parseFloat(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029().getVg045())));
        tvUnitTwoTop.setText(String.format("%.2f", Float.parseFloat(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029().getVg045()) * Float.parseFloat(product.getUnit())));

        // When VG197 is known to be loaded but is null, dayDiff 8 makes the weekly view show all
        // seven days.
        if (stabilizerHomeFragment.vg197Loaded && com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029().getvG197() == null) {
            dayDiff = 8;
        } else {
            String pumpInstallationDate = com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029().getvG197();
            // VG197 is read as yyyyMMdd and rewritten as yyyy-MM-dd for Util.dateDifference; that
            // result plus one becomes dayDiff.
            String finalPumpInstallationDate = pumpInstallationDate.substring(0, 4) + "-" + pumpInstallationDate.substring(4, 6) + "-" + pumpInstallationDate.substring(6);
            dayDiff = Util.dateDifference(finalPumpInstallationDate) + 1;
        }
        // Clamps dayDiff to at least 1, so at most six leading days are ever skipped.
        dayDiff = dayDiff >= 1 ? dayDiff : 1;

        // Month and year views go through handleWeekType, which also reloads the cached Trends
        // JSON. The weekly view is rebuilt here from the current VG029 record.
        if (selectedType.equals(getString(R.string.this_month)) || selectedType.equals(getString(R.string.this_year))) {
            handleWeekType(selectedType);
        } else {
            clearLineChart();
            if (tvWaterConsumptionTitle.getText().toString().trim().equals(getString(R.string.fluctuation))) {
                getConsumptionFluctuation(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029(), 0, 7);
            } else {
                getConsumption(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029(), 0, 7);
            }
            getUsageTrends(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029(), 0);
        }

        // Stored after the redraw, so the reset prompt uses the VG197 of the latest handled
        // record.
        installationDate = com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029().getvG197();
    }

    // VG069: per day, the first three digits hold the ON value and the rest the RUN value
    private void getUsageTrends(VG029 pumpRecord, int programType) {
        // An empty VG069 shows a toast and leaves the lower chart as cleared. Fewer than seven
        // values are logged and likewise not drawn.
        if (pumpRecord.getVg069().isEmpty()) {
            Toast.makeText(getContext(), R.string.no_data_available, Toast.LENGTH_SHORT).show();
            return;
        }
        // Two arrays come from separate splits: one is overwritten with ON values and the other
        // with RUN values.
        String vg069Values[] = pumpRecord.getVg069().split(",");
        String run[] = pumpRecord.getVg069().split(",");
        if (vg069Values.length < 7) {
            Log.e("Error VG069", "Unexpected value for VG069 : " + pumpRecord.getVg069());
            return;
        } else {
            for (int i = 0; i < vg069Values.length; i++) {
                String value = vg069Values[i];
                try {
                    // For example, "120090" gives ON 120 / 6 = 20.0 and RUN 90 / 6 = 15.0. A value
                    // of three characters or fewer stays as raw text in both arrays. A value that
                    // fails to parse is logged and left unconverted from that point.
                    if (value.length() > 3)
                        vg069Values[i] = "" + Float.parseFloat(value.substring(0, 3)) / 6;
                    // The run value is whatever follows the first three characters, so it may
                    // have fewer than three digits.
                    if (value.length() > 3)
                        run[i] = "" + Float.parseFloat(value.substring(3)) / 6;
                } catch (NumberFormatException e) {
                    Log.e("Error VG069", " Failed to convert to float,Unexpected value for VG069 : " + pumpRecord.getVg069());
                    e.printStackTrace();
                }
            }
        }

        // Only the first seven entries are used, whereas the last seven are taken from VG251.
        List<String> listItems = Arrays.asList(vg069Values);
        List<String> listItems2 = Arrays.asList(run);
        String[] StringArray = (String[]) listItems.toArray();
        String[] StringArray2 = (String[]) listItems2.toArray();

        String currentWeekValues[] = new String[7];
        String currentWeekRun[] = new String[7];
        for (int i = 0; i < 7; i++) {
            currentWeekValues[i] = StringArray[i];
            currentWeekRun[i] = StringArray2[i];
        }

        List<String> wkNumber = Arrays.asList(currentWeekValues);
        List<String> wkNumber2 = Arrays.asList(currentWeekRun);

        requiredUsageValues = (String[]) wkNumber.toArray();
        requiredRunValues = (String[]) wkNumber2.toArray();

        // Same trimming as getConsumption: when dayDiff is below 7, the first 7 - dayDiff days are
        // left out of both series.
        int daysExceptionCurrentDate = 0;
        if (dayDiff < 7) {
            daysExceptionCurrentDate = (int) (7 - dayDiff);
        } else
            daysExceptionCurrentDate = 0;


        // The x position stays the day index rather than restarting at 0, so bars line up with the
        // seven date labels. The usage (ON) value goes into the first set and the run value into
        // the second, as in the monthly and yearly views.
        for (int i = daysExceptionCurrentDate; i < requiredUsageValues.length; i++) {
            mBarYValues.add(new BarEntry(i, Float.parseFloat(requiredUsageValues[i])));
            mBarACYValues.add(new BarEntry(i, Float.parseFloat(requiredRunValues[i])));
        }
        initUsage(programType);
    }

    /**
     * Configures the lower chart and fills or refreshes its two grouped datasets. programType 0
     * labels the x axis with seven weekly dates from getXValues; any other value uses mXValues.
     */
    private void initUsage(int programType) {
        Typeface tf = Typeface.createFromAsset(requireActivity().getAssets(), getActivity().getString(R.string.fontName_regular));
        {
            mBarChart.setDrawValueAboveBar(true);
            mBarChart.resetViewPortOffsets();

            Legend l = mBarChart.getLegend();
            l.setDrawInside(false);
            l.setTextSize(14f);
            l.setEnabled(false);
            XAxis xAxis = mBarChart.getXAxis();
            xAxis.setGranularity(1.f);
            xAxis.setTypeface(tf);
            xAxis.setTextSize(8f);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            // Labels are centred under each group of two bars rather than placed on bar edges.
            xAxis.setCenterAxisLabels(true);

            if (programType == 0) {
                XaxisRenderer customXAxisRender = new XaxisRenderer(mBarChart.getViewPortHandler(), mBarChart.getXAxis(), mBarChart.getTransformer(YAxis.AxisDependency.LEFT), new IndexAxisValueFormatter(getXValues(true)));
                mBarChart.setXAxisRenderer(customXAxisRender);
            } else {
                XaxisRenderer customXAxisRender = new XaxisRenderer(mBarChart.getViewPortHandler(), mBarChart.getXAxis(), mBarChart.getTransformer(YAxis.AxisDependency.LEFT), new IndexAxisValueFormatter(mXValues));
                mBarChart.setXAxisRenderer(customXAxisRender);
            }


            YAxis leftAxis = mBarChart.getAxisLeft();

            leftAxis.setSpaceTop(35f);
            leftAxis.setAxisMinimum(0f);
            leftAxis.setTypeface(tf);
            leftAxis.setDrawAxisLine(false);
            leftAxis.enableGridDashedLine(10f, 18f, 0f);

        }
        mBarChart.getAxisRight().setEnabled(false);
        // An existing chart keeps its two datasets and only gets new values. Otherwise two new
        // sets are created with their colours and one-decimal value labels.
        if (mBarChart.getData() != null && mBarChart.getData().getDataSetCount() > 0) {
            BarDataSet set1, set2;
            set1 = (BarDataSet) mBarChart.getData().getDataSetByIndex(0);
            set2 = (BarDataSet) mBarChart.getData().getDataSetByIndex(1);
            // When the two lists differ in size, the old values stay and only the axis settings
            // change.
            if (mBarYValues.size() == mBarACYValues.size()) {
                set1.setValues(mBarYValues);
                set2.setValues(mBarACYValues);
            }

            mBarChart.notifyDataSetChanged();
            mBarChart.invalidate();
        } else {
            BarDataSet set1, set2;
            set1 = new BarDataSet(mBarYValues, "");
            set1.setColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            set1.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return String.format("%.1f", value);
                }
            });

            set2 = new BarDataSet(mBarACYValues, "");
            set2.setColor(ContextCompat.getColor(getActivity(), R.color.chart_gradient_one));
            set2.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.chart_gradient_one));
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return String.format("%.1f", value);
                }
            });
            BarData data = new BarData(set1, set2);

            mBarChart.setData(data);
        }

        // With bar width 0.3, bar space 0 and group space 0.4, one group is 0.4 + 2 × 0.3 = 1.0
        // wide. The axis therefore runs from 0 to the number of entries, for example 0 to 7 for a
        // full week.
        float barWidth = 0.3f; // x2 dataset
        mBarChart.getBarData().setBarWidth(barWidth);

        mBarChart.getXAxis().setAxisMinimum(0);
        mBarChart.getXAxis().setAxisMaximum(mBarChart.getBarData().getGroupWidth(0.4f, 0.f) * mBarYValues.size());
        // groupBars lays the groups out from x = 0 with the same spacing. It must follow
        // setBarWidth, because the group width depends on the bar width.
        mBarChart.groupBars(0, 0.4f, 0f);

        mBarChart.setScaleEnabled(false);
        mBarChart.setFitBars(true); // make the x-axis fit exactly all bars
        mBarChart.setTouchEnabled(true);
        mBarChart.getDescription().setEnabled(false);
        mBarChart.invalidate();
    }

    /**
     * Fills the upper chart with the last seven VG251 values divided by ten and prices their sum;
     * weekType is not read. An empty VG251 only resets the axis minimum and shows a toast, leaving
     * sum and the unit labels unchanged.
     */
    private void getConsumption(VG029 pumpRecord, int programType, int weekType) {
        if (pumpRecord.getVG251().isEmpty()) {
            mLineChart.getAxisLeft().setAxisMinimum(0);
            Toast.makeText(getContext(), R.string.no_data_available, Toast.LENGTH_SHORT).show();
        } else {

            // Reversing, taking the first seven and reversing back yields the last seven values in
            // their original order; for values a through i, the chart gets c through i.
            String vg251Values[] = pumpRecord.getVG251().split(",");
            List<String> listItems = Arrays.asList(vg251Values);
            //list reverse and converted into string array
            Collections.reverse(listItems);
            String[] StringArray = (String[]) listItems.toArray();


            // The loop copies exactly seven values, so VG251 must have at least seven entries.
            String currentWeekValues[] = new String[7];
            for (int i = 0; i < 7; i++) {
                currentWeekValues[i] = StringArray[i];
            }

            //push current week data into weekNumber
            List<String> wkNumber = Arrays.asList(currentWeekValues);

            Collections.reverse(wkNumber);
            //array converted into string array
            String[] valuesToDisplay = (String[]) wkNumber.toArray();
            sum = 0;
            //VG251:305,615,432,47,377,367,431
            int daysExceptionCurrentDate = 0;
            if (dayDiff < 7) {
                daysExceptionCurrentDate = (int) (7 - dayDiff);
            } else
                daysExceptionCurrentDate = 0;
            // Using the sample above with dayDiff 3, the loop starts at index 4 and sums 37.7 +
            // 36.7 + 43.1 = 117.5, which a tariff of 5 prices at 587.50. Empty values are skipped
            // but keep their index.
            for (int i = daysExceptionCurrentDate; i < valuesToDisplay.length; i++) {
                if (!valuesToDisplay[i].isEmpty()) {
                    mYValues.add(new BarEntry(i, Float.parseFloat(valuesToDisplay[i]) / 10f));//VG251 Unit consumed data by week number divide /10
                    float unit = Float.parseFloat(valuesToDisplay[i]) / 10f;
                    sum = sum + unit;
                }
            }
            // When days were skipped, tvUnit1 and tvUnit2 total only the plotted days, not the
            // whole week.
            tvUnit1.setText(String.format("%.1f", sum));
            tvUnit2.setText(String.format("%.2f", sum * mSelectedTariffRate));
            initConsumption(programType);
        }
    }

    /**
     * Works like getConsumption but for VG070 counts: no division, no dayDiff trim and no sum.
     * weekType is not read.
     */
    private void getConsumptionFluctuation(VG029 pumpRecord, int programType, int weekType) {
        if (pumpRecord.getVg070().isEmpty()) {
            mLineChart.getAxisLeft().setAxisMinimum(0);
            Toast.makeText(getContext(), R.string.no_data_available, Toast.LENGTH_SHORT).show();
        } else {
            String vg070Values[] = pumpRecord.getVg070().split(",");
            List<String> listItems = Arrays.asList(vg070Values);
            //list reverse and converted into string array
            Collections.reverse(listItems);
            String[] StringArray = (String[]) listItems.toArray();


            String currentWeekValues[] = new String[7];
            // Padding with "" lets fewer than seven values work. "1,2,4,15" reverses to 15,4,2,1
            // and gets three blanks; reversing back places the counts at day indices 3 to 6, and
            // the blanks are skipped.
            Arrays.fill(currentWeekValues, "");
            for (int i = 0; i < 7 && i < StringArray.length; i++) {
                currentWeekValues[i] = StringArray[i];
            }

            //push current week data into weekNumber
            List<String> wkNumber = Arrays.asList(currentWeekValues);
            Collections.reverse(wkNumber);
            //array converted into string array
            String[] valuesToDisplay = (String[]) wkNumber.toArray();

            //VG070:1,2,4,15
            for (int i = 0; i < valuesToDisplay.length; i++) {
                if (!valuesToDisplay[i].isEmpty())
                {
                    mYValues.add(new BarEntry(i, Float.parseFloat(valuesToDisplay[i])));//VG070 fluctuation count data by week number
                }
            }
            initConsumption(programType);
        }
    }

    /**
     * Builds seven "d-MMM" labels in the device's default locale; isUsage does not change the
     * result.
     */
    private ArrayList<String> getXValues(boolean isUsage) {

        SimpleDateFormat sdf = new SimpleDateFormat("d-MMM");
        mXValues = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        // Usage and consumption alike, the seven labels run from six days ago up to today,
        // matching the day indices of the bars. This overwrites the mXValues field as well as
        // returning it.
        cal.add(Calendar.DAY_OF_YEAR, -7);

        for (int i = 0; i < 7; i++) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
            String formattedDate = sdf.format(cal.getTime());

            mXValues.add(formattedDate);
        }
        return mXValues;
    }

    /**
     * Rebuilds the upper chart from mYValues on every call, with a new rounded-bar renderer
     * (radius 20) and a single dataset. programType 0 uses the weekly dates from getXValues;
     * otherwise the labels come from mXConsumption.
     */
    private void initConsumption(int programType) {
        Typeface tf = Typeface.createFromAsset(requireActivity().getAssets(), getActivity().getString(R.string.fontName_regular));
        RoundedBarChartRenderer mChartRender = new RoundedBarChartRenderer(mLineChart, mLineChart.getAnimator(), mLineChart.getViewPortHandler());
        mChartRender.setmRadius((float) 20);
        mLineChart.setRenderer(mChartRender);
        mLineChart.setDrawValueAboveBar(true);
        mLineChart.resetViewPortOffsets();
        if (programType == 0) {
            XaxisRenderer mCustomXAxisRender = new XaxisRenderer(mLineChart.getViewPortHandler(), mLineChart.getXAxis(), mLineChart.getTransformer(YAxis.AxisDependency.LEFT), new IndexAxisValueFormatter(getXValues(false)));
            mLineChart.setXAxisRenderer(mCustomXAxisRender);
        } else {
            XaxisRenderer mCustomXAxisRender = new XaxisRenderer(mLineChart.getViewPortHandler(), mLineChart.getXAxis(), mLineChart.getTransformer(YAxis.AxisDependency.LEFT), new IndexAxisValueFormatter(mXConsumption));
            mLineChart.setXAxisRenderer(mCustomXAxisRender);
        }

        YAxis leftAxis = mLineChart.getAxisLeft();

        List<IBarDataSet> dataSets = new ArrayList<>();
        BarDataSet set1 = new BarDataSet(mYValues, "");

        // gradient color for the bars
        Shader shader = new SweepGradient(350f, 120f, ContextCompat.getColor(requireContext(), R.color.chart_gradient_one), ContextCompat.getColor(getContext(), R.color.chart_gradient_one));
        // The shader is set on the renderer installed just above, so this line must come after
        // setRenderer.
        mLineChart.getRenderer().getPaintRender().setShader(shader);

        dataSets.add(set1);
        BarData barData = new BarData(dataSets);

        barData.setBarWidth(0.3f);
        barData.setValueTextSize(12f);
        barData.setValueTextColor(ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));
        barData.setDrawValues(true);
        barData.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return String.format("%.1f", value);
            }
        });


        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setTypeface(tf);
        xAxis.setTextSize(8f);
        xAxis.enableAxisLineDashedLine(10f, 18f, 0f);
        mLineChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));

        mLineChart.getLegend().setEnabled(false);
        mLineChart.getDescription().setEnabled(false);

        leftAxis.enableGridDashedLine(10f, 18f, 0f);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(8);
        leftAxis.setTypeface(tf);

        mLineChart.getAxisRight().setEnabled(false);
        mLineChart.setScaleEnabled(false);
        // Data is set after all axis and renderer settings. fitScreen then resets any zoom so the
        // fitted bars fill the view.
        mLineChart.setData(barData);
        mLineChart.setFitBars(true);
        mLineChart.invalidate();
        mLineChart.fitScreen();
    }

    /**
     * Shows the current tariff, saves it on the stabilizer locally, then posts it with the user
     * id. On success it re-prices the headline total and the weekly total. Server errors are
     * ignored, so the local value stays in place.
     */
    private void setTariffText() {
        // Without a stabilizer, nothing is shown, saved or sent.
        if (stabilizerHomeFragment.mStabilizer == null) {
            Toast.makeText(getActivity(), "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
            return;
        }

        tvUnitEnergy.setText(getString(R.string.price_tariff, mSelectedTariffRate));

        stabilizerHomeFragment.mStabilizer.setUnitRate(String.valueOf(mSelectedTariffRate));
        stabilizerHomeFragment.mStabilizerActions.updateStabilizer(stabilizerHomeFragment.mStabilizer);


        String user_id = mUserPreferenceActions.getKeyValue("user_id");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", user_id);
            jsonObject.put("unit", mSelectedTariffRate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> map = Util.getSimpleJsonRequestHeader();

        Product product = mProductActions.getProductBySerialNumber(stabilizerHomeFragment.mStabilizer.getSerialNumber());

        map.put("Access-Token", mUserPreferenceActions.getKeyValue("access_token"));
        map.put("Device-Token", product.getDeviceToken());

        mRequestHelper.simpleJsonRequest(Request.Method.POST, "https://service.example/mobileapps/app/index.php?submitProductUnits", map, jsonObject, new RequestHelper.Listener() {
            @Override
            public void onResponse(JSONObject response) {

                // Reads the static subscriberResponse, which must be set by the time the response
                // arrives. tvUnit2 reuses sum from the last weekly energy draw.
                if (com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029() != null && com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029().getVg045() != null) {
                    tvUnitTwoTop.setText(String.format("%.2f", Float.parseFloat(com.lorriro.ui.pump.BaseFragment.subscriberResponse.getVG029().getVg045()) * mSelectedTariffRate));
                    tvUnit2.setText(String.format("%.2f", sum * mSelectedTariffRate));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Offers fixed tariffs from 1 to 20 or a custom value. Either way, the value is stored as the
     * product unit and then passed to setTariffText.
     */
    private void showTariffPopup() {

        final String[] list = new String[20];

        for (int i = 0; i < 20; i++) {
            list[i] = String.valueOf(i + 1);
        }

        final Dialog d = new Dialog(getActivity());
        d.setContentView(R.layout.dialog_list_edittext);

        ListView lv = d.findViewById(R.id.optionsList);
        TextView tvTitle = d.findViewById(R.id.title);
        AppCompatEditText input = d.findViewById(R.id.input);

        input.setHint(getString(R.string.sm_enter_custom_value_max_20));
        setOnTextChangeListener(input);

        AppCompatButton dialogButton = d.findViewById(R.id.dialog_button);
        AppCompatButton cancelButton = d.findViewById(R.id.dialog_cancel);

        tvTitle.setText(R.string.sm_tariff_unit);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, list);
        lv.setAdapter(adapter);

        // A list pick is always within range, so it is saved and the dialog closes at once.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            mSelectedTariffRate = Float.parseFloat(parent.getItemAtPosition(position).toString());
            Product product = mProductActions.getProductBySerialNumber(stabilizerHomeFragment.mStabilizer.getSerialNumber());
            product.setUnit(parent.getItemAtPosition(position).toString());

            mProductActions.updateProduct(product);
            setTariffText();
            d.dismiss();
        });

        dialogButton.setOnClickListener(v -> {

            if (input.getText() != null) {
                if (input.getText() != null) {
                    try {
                        // An empty or unparsable entry throws NumberFormatException, which is
                        // ignored, and the dialog then closes without saving.
                        mSelectedTariffRate = Float.parseFloat(input.getText().toString());
                        // A value above 20 clears the field, shows a hint and keeps the dialog
                        // open by returning before dismiss.
                        if (mSelectedTariffRate > 20) {
                            input.setText(null);
                            Toast.makeText(getActivity(), R.string.sm_enter_custom_value_max_20, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Product product = mProductActions.getProductBySerialNumber(stabilizerHomeFragment.mStabilizer.getSerialNumber());
                        // The raw typed text is stored as the product unit, which handleTrends
                        // later parses back into the tariff.
                        product.setUnit(input.getText().toString());
                        mProductActions.updateProduct(product);
                        setTariffText();
                    } catch (NumberFormatException e) {
                    }
                }
                d.dismiss();
            }
        });
        cancelButton.setOnClickListener(v -> {
            d.dismiss();
        });

        d.show();
    }
}
