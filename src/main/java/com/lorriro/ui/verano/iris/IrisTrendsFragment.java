/*
 * Draws two bar charts of heater readings and lets the user switch between a week, month and year
 * view through a list dialog. The week view splits comma-separated readings from
 * subscriberResponse.getVG029(), keeps at most the newest seven and labels them with dates
 * counting back to today. The month and year views parse Trends JSON stored under TRENDS_MONTH and
 * TRENDS_YEAR. Both paths fill shared entry and label fields that initConsumption and initUsage
 * hand to the charts, so clearConsumptionChart has to run before each rebuild or new entries pile
 * onto the old ones.
 */
package com.lorriro.ui.verano.iris;

import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.gson.Gson;
import com.lorriro.R;
import com.lorriro.models.iris.Trends;
import com.lorriro.ui.pump.helpers.DateConversion;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.ui.verano.BaseFragment;
import com.lorriro.util.Util;
import com.lorriro.view.RoundedBarChartRenderer;
import com.lorriro.view.TextView;
import com.lorriro.view.TopValueFormatter;
import com.lorriro.view.XaxisRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows two bar charts: mConsumptionChart plots vg251 and mBarChart plots vg269. The
 * week view comes from subscriberResponse, and month and year come from JSON stored in shared
 * preferences.
 */
public class IrisTrendsFragment extends BaseFragment implements View.OnClickListener{
    /**
     * mConsumptionChart is found by R.id.lineChart but is a BarChart; the two charts are styled
     * the same way and differ only in the entry and label lists they read.
     */
    private BarChart mConsumptionChart, mBarChart;
    private TextView tvThisWeek;
    /**
     * Entries for mConsumptionChart, x being the bar index; getConsumption and yearlyUsage only
     * append, so the list must be replaced before each rebuild.
     */
    ArrayList<BarEntry> mYValues = new ArrayList<>();
    /**
     * Entries for mBarChart, filled the same append-only way by getUsageTrends and yearlyUsage.
     */
    ArrayList<BarEntry> mBarYValues = new ArrayList<>();
    private AppCompatImageView ivDownArrow;
    /**
     * mXValues labels mBarChart and is rebuilt by getXValues in the week view; mXConsumption
     * labels mConsumptionChart only in the month and year views.
     */
    ArrayList<String> mXValues = new ArrayList<>(),mXConsumption = new ArrayList<>();
    /**
     * Holds the dialog label text, not an index; handleWeekType compares it against the string
     * resources.
     */
    private String selectedType = "";
    private IrisHomeFragment mIrisHomeFragment;
    /**
     * The seven-slot week window for vg269 in chronological order, with null in slots that had no
     * reading.
     */
    private String[] requiredUsageValues;
    /**
     * mInstallationDate is the hyphenated form of vG197, set by getConsumption or getUsageTrends
     * and read by getXValues, so one of them must run before week labels are built. The JSON
     * strings are empty when the preference key is absent.
     */
    private String mInstallationDate,yearlyData="",monthlyData="";
    /**
     * Week window for vg251; clearConsumptionChart does not reset it, so it keeps the last week's
     * values across view switches.
     */
    private String[] requiredValues;
    /**
     * Parsed trends stay in place from the last non-empty preference value, since handleWeekType
     * only parses when the stored string is not empty.
     */
    private Trends trendsYearly,trendsMonthly;
    /**
     * The given fragment must be an IrisHomeFragment, or the cast throws ClassCastException. The
     * reference is kept only in a field, not in the arguments bundle. A page the system recreates
     * through the empty constructor takes its parent fragment instead.
     */
    public static IrisTrendsFragment newInstance(Fragment fragment) {
        IrisTrendsFragment fragment1 = new IrisTrendsFragment();
        fragment1.mIrisHomeFragment = (IrisHomeFragment)fragment;
        return fragment1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Month, year and week selections write stopBgReadingForTrends on this field, so those
        // paths need it set by either newInstance or this fallback.
        if (mIrisHomeFragment == null && getParentFragment() instanceof IrisHomeFragment) {
            mIrisHomeFragment = (IrisHomeFragment) getParentFragment();
        }
        View view = inflater.inflate(R.layout.fragment_iris_trends, container, false);
        // Finding views, wiring listeners and the other setup steps run only while the fragment is
        // attached; otherwise the inflated view is returned without listeners.
        if (isAdded()) {
            initSharedPreference();
            initData(view);
            initHelpers();
            initActions();
        }
        return view;
    }

    private void initData(View view) {
        mConsumptionChart = view.findViewById(R.id.lineChart);
        mBarChart = view.findViewById(R.id.barChart);
        ivDownArrow = view.findViewById(R.id.ivArrow);
        tvThisWeek = view.findViewById(R.id.tvWeek);
        // The label and the arrow share one listener, and onClick opens the same period dialog for
        // both.
        tvThisWeek.setOnClickListener(this);
        ivDownArrow.setOnClickListener(this);
    }

    /**
     * Draws the week view only when subscriberResponse is set; value 0 makes both charts use date
     * labels from getXValues.
     */
    public void handleGraphs() {
        if (subscriberResponse != null) {
            getConsumption(subscriberResponse.getVG029(),0);
            getUsageTrends(subscriberResponse.getVG029(),0);
        }
    }

    /**
     * Clearing first matters because getConsumption and getUsageTrends append: two plain
     * handleGraphs calls would turn seven bars into fourteen, with x indexes 0 to 6 repeated.
     */
    public void clearPreviousData() {
        clearConsumptionChart();
        handleGraphs();
    }


    /**
     * Needs both vG197 and vG269 non-empty; otherwise it shows a toast and leaves mBarChart
     * untouched.
     */
    private void getUsageTrends(VG029 heaterRecord,int value) {
        if (!heaterRecord.getvG197().isEmpty() && !heaterRecord.getvG269().isEmpty()) {
            String mState = heaterRecord.getvG197();

            String[] readings = getFormattedValueArray(heaterRecord.getvG269());
             // Takes the first four characters, the next two and the rest, joined by hyphens; a
             // vG197 shorter than six characters makes substring throw
             // StringIndexOutOfBoundsException.
             mInstallationDate = mState.substring(0, 4) +
                    "-" + mState.substring(4, 6) +
                    "-" + mState.substring(6);
            long days_diff = Util.dateDifference(mInstallationDate);
            List<String> valuesList = Arrays.asList(readings);
            // Arrays.asList wraps readings, so the reverse also reorders readings, and the copy
            // taken next starts with the newest reading.
            Collections.reverse(valuesList);
            String[] usageData = valuesList.toArray(new String[0]);
            // When Util.dateDifference returns 0, only one bar is drawn: the newest reading at x
            // 0, matching the single label getXValues builds for that case.
            if (days_diff != 0) {
                // Takes up to seven readings. The list was reversed, so indexes 0 to 6 are
                // the last seven readings, newest first; with fewer, the oldest days stay empty.
                String[] seven_days_array = new String[7];
                for (int i = 0; i < Math.min(7, usageData.length); i++) {
                    seven_days_array[i] = usageData[i];
                }
                List<String> valuesList1 = Arrays.asList(seven_days_array);
                // Puts the values back in chronological order. For readings 1..10 the
                // reversed list is 10..4, and this gives 4..10, so bar 0 is the oldest day.
                Collections.reverse(valuesList1);
                requiredUsageValues = valuesList1.toArray(new String[0]);
                for (int i = 0; i < requiredUsageValues.length; i++) {
                    // Skipping null slots keeps bars right-aligned: with three readings they land
                    // at x 4, 5 and 6, under the last three of the seven date labels, and x 6 is
                    // today.
                    if (requiredUsageValues[i] != null)
                        mBarYValues.add(new BarEntry(i, Float.parseFloat(requiredUsageValues[i])));
                }
            } else {
                mBarYValues.add(new BarEntry(0, Float.parseFloat(usageData[0])));
            }
            initUsage(value);

        } else {
            Toast.makeText(getContext(), R.string.no_data_available, Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * type 1 builds the month view and type 2 the year view; any other value leaves all four lists
     * empty, so neither chart is redrawn. Either view sets stopBgReadingForTrends on the parent to
     * true, and only the week branch of handleWeekType sets it back to false.
     */
    private void yearlyUsage(int type){
        mIrisHomeFragment.stopBgReadingForTrends = true;
        mBarYValues = new ArrayList<>();
        mXValues = new ArrayList<>();
        mYValues = new ArrayList<>();
        mXConsumption = new ArrayList<>();
        if(type == 2){
            if(trendsYearly != null && trendsYearly.data != null) {
                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    // vg269 is scaled by 100 before plotting, so 0.42 is drawn as 42; going
                    // through String.valueOf lets any field type whose text parses as a float be
                    // used.
                    mBarYValues.add(new BarEntry(i, Float.parseFloat(String.valueOf(trendsYearly.data.get(i).vg269))*100));
                }
                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    // Labels and entries share index i, so the label at position i always names
                    // the bar at x i; the year view formats dates with getConvertedDateForTrends.
                    mXValues.add(DateConversion.getConvertedDateForTrends(trendsYearly.data.get(i).date));
                }
                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    mYValues.add(new BarEntry(i, Float.parseFloat(String.valueOf(trendsYearly.data.get(i).vg251))));
                }

                for (int i = 0; i < trendsYearly.data.size(); i++) {
                    mXConsumption.add(DateConversion.getConvertedDateForTrends(trendsYearly.data.get(i).date));
                }
            }
        }else if(type == 1){
            // Same shape as the year branch, but labels use getConvertedDateForMonthTrends.
            if(trendsMonthly != null && trendsMonthly.data != null) {
                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mBarYValues.add(new BarEntry(i, Float.parseFloat(String.valueOf(trendsMonthly.data.get(i).vg269))*100));
                }
                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mXValues.add(DateConversion.getConvertedDateForMonthTrends(trendsMonthly.data.get(i).date));
                }

                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mYValues.add(new BarEntry(i, Float.parseFloat(String.valueOf(trendsMonthly.data.get(i).vg251))));
                }
                for (int i = 0; i < trendsMonthly.data.size(); i++) {
                    mXConsumption.add(DateConversion.getConvertedDateForMonthTrends(trendsMonthly.data.get(i).date));
                }
            }
        }
        // Redraws only when entries exist. A missing or empty trends payload leaves both charts as
        // clearConsumptionChart left them.
        if(mYValues.size() > 0) {
            initConsumption(1);
        }
         if(mBarYValues.size() > 0) {
             initUsage(1);
         }
    }

    /**
     * type 0 takes date labels from getXValues and any other value uses mXValues from yearlyUsage.
     * requireActivity throws IllegalStateException if the fragment is detached, and the font and
     * renderer are created anew on each call.
     */
    private void initUsage(int type) {
        Typeface mTfLight = Typeface.createFromAsset(requireActivity().getAssets(), getActivity().getString(R.string.fontName_regular));
        RoundedBarChartRenderer roundedBarChartRenderer = new RoundedBarChartRenderer(mBarChart, mBarChart.getAnimator(),
                mBarChart.getViewPortHandler());

        roundedBarChartRenderer.setmRadius(20f);
        mBarChart.setRenderer(roundedBarChartRenderer);
        mBarChart.setDrawValueAboveBar(true);
        mBarChart.resetViewPortOffsets();
        if(type == 0) {
            // getXValues also replaces mXValues as a side effect, so after a week draw the field
            // holds the date labels.
            mBarChart.setXAxisRenderer(new XaxisRenderer(mBarChart.getViewPortHandler(), mBarChart.getXAxis(),
                    mBarChart.getTransformer(YAxis.AxisDependency.LEFT), new IndexAxisValueFormatter(getXValues())));
        }else{
            mBarChart.setXAxisRenderer(new XaxisRenderer(mBarChart.getViewPortHandler(), mBarChart.getXAxis(),
                    mBarChart.getTransformer(YAxis.AxisDependency.LEFT), new IndexAxisValueFormatter(mXValues)));
        }

        YAxis leftAxis = mBarChart.getAxisLeft();
        List<IBarDataSet> dataSets = new ArrayList<>();


        BarDataSet set1 = new BarDataSet(mBarYValues, "");
        dataSets.add(set1);

        // Both gradient stops use the same colour, so bars are painted one solid colour; the
        // shader is set after setRenderer so it lands on the new renderer's paint.
        Shader shader = new SweepGradient(350, 120, ContextCompat.getColor(requireActivity(), R.color.chart_gradient_one),
                ContextCompat.getColor(getContext(), R.color.chart_gradient_one));
        mBarChart.getRenderer().getPaintRender().setShader(shader);

        BarData data = new BarData(dataSets);
        // Bars sit at integer x positions one unit apart, so a width of 0.3 leaves wide gaps
        // between them.
        data.setBarWidth(0.3f);
        data.setValueTextSize(12);
        data.setValueTextColor(ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));
        data.setHighlightEnabled(false);
        data.setDrawValues(true);

        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);

        xAxis.setDrawGridLines(false);
        xAxis.setTypeface(mTfLight);
        xAxis.setTextSize(8);
        xAxis.enableAxisLineDashedLine(10f, 18f, 0);
        mBarChart.getAxisLeft().setTextColor(
                ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));
        mBarChart.getLegend().setEnabled(false);
        mBarChart.getDescription().setEnabled(false);

        leftAxis.enableGridDashedLine(10f, 18f, 0);
        leftAxis.setDrawAxisLine(false);
        // Pinning the minimum to 0 keeps bars measured from zero instead of from an auto-scaled
        // lower bound.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(8);
        leftAxis.setTypeface(mTfLight);
        mBarChart.getAxisRight().setEnabled(false);
        mBarChart.setScaleEnabled(false);
        // setData comes before fitScreen and setVisibleXRangeMaximum because the visible range is
        // computed from the axis range the data sets; with more than seven bars, as in the year
        // view, the rest is reached by scrolling.
        mBarChart.setData(data);
        mBarChart.setFitBars(true);
        mBarChart.setHorizontalScrollBarEnabled(true);
        mBarChart.setTouchEnabled(true);
        mBarChart.invalidate();
        mBarChart.fitScreen();
        mBarChart.setVisibleXRangeMaximum(7);
    }

    /**
     * Mirrors getUsageTrends for vg251 into mYValues and requiredValues. An empty vG251 gives a
     * toast; an empty vG197 draws nothing and shows no message.
     */
    private void getConsumption(VG029 heaterRecord,int value) {
        if (heaterRecord.getVG251().isEmpty()) {
            mConsumptionChart.getAxisLeft().setAxisMinimum(0f);
            Toast.makeText(getContext(), R.string.no_data_available, Toast.LENGTH_SHORT).show();
        } else {
            String mState = heaterRecord.getvG197();
            if (!mState.isEmpty()) {
                 mInstallationDate = mState.substring(0, 4) + "-" + mState.substring(4, 6) + "-" + mState.substring(6);
                long days_diff = Util.dateDifference(mInstallationDate);
                Log.d("DAY_DIFF", days_diff + "***");
                String[] fullArray = getFormattedValueArray(heaterRecord.getVG251());
                List<String> valuesList = Arrays.asList(fullArray);
                Collections.reverse(valuesList);
                String[] usageData = valuesList.toArray(new String[0]);

                if (days_diff != 0) {
                    String[] seven_days_array = new String[7];
                    for (int i = 0; i < Math.min(7, usageData.length); i++) {
                        seven_days_array[i] = usageData[i];
                    }
                    List<String> valuesList1 = Arrays.asList(seven_days_array);
                    Collections.reverse(valuesList1);
                    requiredValues = valuesList1.toArray(new String[0]);
                    for (int i = 0; i < requiredValues.length; i++) {
                        if (requiredValues[i] != null) {
                            mYValues.add(new BarEntry(i, Float.parseFloat(requiredValues[i])));
                        }
                    }
                } else {
                    // Single-bar case: the newest reading at x 0, matching the one-label case of
                    // getXValues.
                    mYValues.add(new BarEntry(0, Float.parseFloat(usageData[0])));
                }
                initConsumption(value);
            }
        }
    }

    /**
     * Empties both charts, not only the consumption one. clearValues drops the entries of the
     * current data before clear removes the data itself, and the four entry and label lists are
     * replaced with new ones. requiredValues, requiredUsageValues and mInstallationDate are not
     * reset.
     */
    private void clearConsumptionChart() {
        if (mConsumptionChart.getData() != null) {
            ((BarData) mConsumptionChart.getData()).clearValues();
        }
        mConsumptionChart.clear();
        mXConsumption = new ArrayList<>();
        mYValues = new ArrayList<>();
        mBarYValues = new ArrayList<>();
        mXValues = new ArrayList<>();
        if (mBarChart.getData() != null) {
            ((BarData) mBarChart.getData()).clearValues();
        }
        mBarChart.clear();
    }


    /**
     * Same setup as initUsage, applied to mConsumptionChart with mYValues and mXConsumption; only
     * this chart gets TopValueFormatter in the week view.
     */
    private void initConsumption(int type) {
        Typeface mTfLight = Typeface.createFromAsset(requireActivity().getAssets(), getActivity().getString(R.string.fontName_regular));
        RoundedBarChartRenderer roundedBarChartRenderer = new RoundedBarChartRenderer(mConsumptionChart, mConsumptionChart.getAnimator(),
                mConsumptionChart.getViewPortHandler());
        roundedBarChartRenderer.setmRadius(20f);
        mConsumptionChart.setRenderer(roundedBarChartRenderer);
        mConsumptionChart.setDrawValueAboveBar(true);
        mConsumptionChart.resetViewPortOffsets();
        if(type == 0) {
            mConsumptionChart.setXAxisRenderer(new XaxisRenderer(mConsumptionChart.getViewPortHandler(), mConsumptionChart.getXAxis(),
                    mConsumptionChart.getTransformer(YAxis.AxisDependency.LEFT), new IndexAxisValueFormatter(getXValues())));
        }else{
            mConsumptionChart.setXAxisRenderer(new XaxisRenderer(mConsumptionChart.getViewPortHandler(), mConsumptionChart.getXAxis(),
                    mConsumptionChart.getTransformer(YAxis.AxisDependency.LEFT), new IndexAxisValueFormatter(mXConsumption)));
        }

        YAxis leftAxis = mConsumptionChart.getAxisLeft();
        List<IBarDataSet> dataSets = new ArrayList<>();

        BarDataSet set1 = new BarDataSet(mYValues, "");

        dataSets.add(set1);
        Shader shader = new SweepGradient(350, 120, ContextCompat.getColor(requireActivity(), R.color.chart_gradient_one),
                ContextCompat.getColor(getContext(), R.color.chart_gradient_one));
        mConsumptionChart.getRenderer().getPaintRender().setShader(shader);
        BarData data = new BarData(dataSets);
        data.setBarWidth(0.3f);
        data.setValueTextSize(12);
        data.setValueTextColor(ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));
        data.setDrawValues(true);

        // requiredValues is assigned only in the weekly path of getConsumption and clearConsumptionChart
        // does not reset it, so these labels are applied only to the week view.
        if (type == 0 && requiredValues != null && requiredValues.length > 0) {
            set1.setValueFormatter(new TopValueFormatter(requiredValues));
        }
        data.setHighlightEnabled(false);

        XAxis xAxis = mConsumptionChart.getXAxis();
        xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setTypeface(mTfLight);
        xAxis.setTextSize(8);
        xAxis.enableAxisLineDashedLine(10f, 18f, 0);
        mConsumptionChart.getAxisLeft().setTextColor(
                ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));
        mConsumptionChart.getLegend().setEnabled(false);
        mConsumptionChart.getDescription().setEnabled(false);
        leftAxis.enableGridDashedLine(10f, 18f, 0);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(8);
        leftAxis.setTypeface(mTfLight);
        mConsumptionChart.getAxisRight().setEnabled(false);
        mConsumptionChart.setScaleEnabled(false);
        mConsumptionChart.setData(data);
        mConsumptionChart.setFitBars(true);
        mConsumptionChart.setHorizontalScrollBarEnabled(true);
        mConsumptionChart.setTouchEnabled(true);
        mConsumptionChart.invalidate();
        mConsumptionChart.fitScreen();
        mConsumptionChart.setVisibleXRangeMaximum(7);
    }


    /**
     * Builds labels ending today in the default locale's short month names. With a days difference
     * of 0 it returns one label for today; otherwise it returns seven labels from six days ago to
     * today, so x 6 lines up with the newest reading.
     */
    private ArrayList<String> getXValues() {
        String mFormattedDate;
        Calendar mCalender;
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("d-MMM"); // day of month and abbreviated month

        long days_diff = Util.dateDifference(mInstallationDate);

        mXValues = new ArrayList<>();
        if (days_diff == 0) {
            //execute for 1 day

            mCalender = Calendar.getInstance();
            // With days_diff 0 this steps back one day, and the single loop pass steps forward
            // again to today.
            mCalender.add(Calendar.DAY_OF_YEAR, -Math.toIntExact((1 + days_diff)));

            for (int i = 0; i <= days_diff; i++) {
                mCalender.add(Calendar.DAY_OF_YEAR, 1);
                mFormattedDate = mSimpleDateFormat.format(mCalender.getTime());
                mXValues.add(mFormattedDate);
                System.out.println(mFormattedDate);
            }
        } else {

            mCalender = Calendar.getInstance();
            // Starts seven days back because each loop pass adds a day before formatting, so the
            // first label is six days ago and the last is today.
            mCalender.add(Calendar.DAY_OF_YEAR, -7);

            for (int i = 0; i < 7; i++) {
                mCalender.add(Calendar.DAY_OF_YEAR, 1);
                mFormattedDate = mSimpleDateFormat.format(mCalender.getTime());
                mXValues.add(mFormattedDate);
                System.out.println(mFormattedDate);
            }
        }

        return mXValues;
    }


    @Override
    public void onClick(View view) {
        // isAdded is checked because building the dialog calls getString and needs the activity.
        if ((view.getId() == R.id.tvWeek) || view.getId() == R.id.ivArrow) {
            if (isAdded()) showWeekMonthYear();
        }
    }


    private void showWeekMonthYear() {
        // Items are ordered week, month, year; the chosen text rather than its index is passed on,
        // so the labels shown and the checks in handleWeekType must come from the same resources.
        String[] animals = { getString(R.string.this_week), getString(R.string.this_month),getString(R.string.this_year)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(animals, (dialog, which) -> {
            // Checked again because the dialog can still be tapped after the fragment has been
            // detached.
            if (isAdded()) {
                selectedType = animals[which];
                tvThisWeek.setText(selectedType);
                handleWeekType(selectedType);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void handleWeekType(String selectedType) {
        // Preferences are read again on every selection, so newly stored trends show up the next
        // time a period is chosen.
        clearConsumptionChart();
        yearlyData = mSharedPreferences.getString("TRENDS_YEAR","");
        monthlyData = mSharedPreferences.getString("TRENDS_MONTH","");
        Log.d("YEARLY_MONTHLY_DATA",yearlyData+"***"+monthlyData);
        gson = new Gson();
        if(!yearlyData.equals("")){
            trendsYearly  =  gson.fromJson(yearlyData,Trends.class);
        }
        if(!monthlyData.equals("")) {
            trendsMonthly = gson.fromJson(monthlyData, Trends.class);
        }
        // The week branch rebuilds from subscriberResponse with type 0, the same way handleGraphs
        // does, and sets stopBgReadingForTrends back to false.
        if (selectedType.equals(getString(R.string.this_week))) {
                mIrisHomeFragment.stopBgReadingForTrends = false;
            mBarYValues = new ArrayList<>();
            mXValues = new ArrayList<>();
            mYValues = new ArrayList<>();
            mXConsumption = new ArrayList<>();
            getConsumption(subscriberResponse.getVG029(),0);
            getUsageTrends(subscriberResponse.getVG029(),0);
        }
        else if (selectedType.equals(getString(R.string.this_month))) {
              yearlyUsage(1);
        }
        else if (selectedType.equals(getString(R.string.this_year))) {
            yearlyUsage(2);
        }
    }

    /**
     * Splits the comma-separated readings and rounds each to one decimal with a dot separator, so
     * "3.14159" becomes "3.1". An empty string splits to one empty item and parseFloat throws,
     * which is why callers check isEmpty first.
     */
    String[] getFormattedValueArray(String readings) {
        String[] inputArray = readings.split(",");
        String[] formattedValuesArray = new String[inputArray.length];
        for (int i = 0; i < inputArray.length; i++) {
            float value = Float.parseFloat(inputArray[i]);
            // Locale.US forces a dot decimal separator, which Float.parseFloat in the week paths
            // needs; a locale that writes commas would make that parse throw
            // NumberFormatException.
            String formattedValue = String.format(Locale.US, "%.1f", value);
            formattedValuesArray[i] = formattedValue;
        }
        return formattedValuesArray;
    }
}
