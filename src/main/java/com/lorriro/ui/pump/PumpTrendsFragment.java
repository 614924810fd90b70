/*
 * Builds a pump trends screen with a line chart of daily water consumption and a grouped bar chart
 * of daily pump usage beside its counts, both filled from the VG029 record held in
 * subscriberResponse. handleSubscriberResponse is the entry point: it passes the VG092 code to the
 * parent PumpHomeFragment, then parses the comma-separated vG270 and vG269 strings into entry
 * lists and draws each chart. The installation date in vG197 sets the window: under seven days
 * since installation only the latest days+1 readings are used, otherwise the whole series is drawn
 * against seven date labels. initData must bind both charts before any response is handled, and
 * because parsing only appends, clearPreviousData must empty the lists before a reload.
 */
package com.lorriro.ui.pump;

import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.lorriro.R;
import com.lorriro.ui.pump.models.VG029;
import com.lorriro.util.Util;
import com.lorriro.view.TopValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PumpTrendsFragment extends BaseFragment {
    /**
     * Date labels for both charts, rebuilt on every call to getXvalues and reset by
     * clearLineChart.
     */
    ArrayList<String> lineXvalues = new ArrayList<>();
    /**
     * Consumption points in day order, appended by getWaterConsumptionValues and wrapped into a
     * LineDataSet when the line chart is drawn.
     */
    ArrayList<Entry> lineYvalues = new ArrayList<>();
    /**
     * Scaled usage values, one per day, taken from the even positions of vG269; the second bar
     * data set.
     */
    ArrayList<BarEntry> barYvalues = new ArrayList<>();
    /**
     * Count values, one per day, taken from the odd positions of vG269; the first bar data set.
     */
    ArrayList<BarEntry> textValues = new ArrayList<>();
    BarChart mBarChart;
    /**
     * With two data sets the group width is 2 * (0.2 + 0.06) + 0.48 = 1.0, so each day takes
     * exactly one x unit and group i lines up with label i of the index formatter.
     */
    float groupSpace = 0.48f;
    float barSpace = 0.06f;
    float barWidth = 0.2f;
    private LineChart mLineChart;
    /**
     * Raw count strings by day, handed to TopValueFormatter for the count bars; sized to half the
     * number of vG269 entries.
     */
    private String[] count;
    /**
     * Installation date as yyyy-MM-dd, set by both parse methods and read by getXvalues, so the
     * labels can only be built after a parse method has run.
     */
    private String installationDate;
    private boolean changeStatus = false;
    private View view;
    public PumpHomeFragment pumpHomeFragment;
    public Boolean skipConnection;

    /**
     * The cast throws ClassCastException unless fragment is a PumpHomeFragment. Both values live
     * only in fields, not in the argument Bundle, which is why onCreateView falls back to the
     * parent fragment.
     */
    public static PumpTrendsFragment newInstance(Fragment fragment,Boolean skipConnection) {
        PumpTrendsFragment fragmentFirst = new PumpTrendsFragment();
        fragmentFirst.pumpHomeFragment=(PumpHomeFragment) fragment;
        fragmentFirst.skipConnection=skipConnection;
        return fragmentFirst;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Recovers the home fragment from the parent when the field was never set, since
        // handleSubscriberResponse dereferences it.
        if (pumpHomeFragment == null && getParentFragment() instanceof PumpHomeFragment) {
            pumpHomeFragment = (PumpHomeFragment) getParentFragment();
        }

        view = inflater.inflate(R.layout.fragment_pump_trends, container, false);

        // Setup runs only while the fragment is attached, because the init steps need its context.
        if (isAdded()) {
            initSharedPreference();
            initData(view);
            initHelpers();
            initActions();
        }
        return view;
    }

    /**
     * Does nothing while subscriberResponse is null. pumpHomeFragment must be set by this point or
     * the first call throws NullPointerException.
     */
    public void handleSubscriberResponse() {
        if (subscriberResponse != null) {
            pumpHomeFragment.handleErrorPopUpCode(subscriberResponse.getVG029().getVG092());
            getWaterConsumptionValues(
                    subscriberResponse.getVG029());
            getPumpUsageValues(subscriberResponse.getVG029());
            changeStatus = true;
        }
    }


    /**
     * vG269 holds alternating pairs: even positions carry a usage value and odd positions the
     * matching count, so "50,3,100,4" gives two days with usage 30 and 60 and counts 3 and 4.
     */
    private void getPumpUsageValues(VG029 pumpRecord) {
        if(pumpRecord.getvG197().isEmpty()||pumpRecord.getvG269().isEmpty()){
            Toast.makeText(getContext(), R.string.no_data_available, Toast.LENGTH_SHORT).show();
        }else {
            String installation = pumpRecord.getvG197();

            String[] usage = pumpRecord.getvG269().split(",");
            // Turns an eight-digit yyyyMMdd string into yyyy-MM-dd; a string shorter than six
            // characters throws StringIndexOutOfBoundsException.
            installationDate = installation.substring(0, 4) + "-" + installation.substring(4, 6) + "-" + installation.substring(6);
            if (usage != null && usage.length > 0) {

                long days = Util.dateDifference(installationDate);
                // An odd number of entries rounds down, so 5 entries give 2 count slots for
                // positions 1 and 3.
                count = new String[usage.length / 2];

                if (days >= 7) {
                    if (usage.length > 0) {
                        int m = 0, l = 0;
                        // m and l advance only on all-digit entries, so a non-numeric count is
                        // still stored in count[m] but gets overwritten by the next count.
                        for (int k = 0; k < usage.length; k++) {
                            if (k % 2 != 0) {
                                count[m] = usage[k];
                                if (usage[k].matches("[0-9]+"))
                                    textValues.add(new BarEntry(m++, Integer.parseInt(usage[k])));

                            } else if (usage[k] != "" && usage[k] != "@" && !usage[k].contains("U") && !usage[k].isEmpty()) {
                                if (usage[k].matches("[0-9]+")) {
                                    float usageValue = Float.parseFloat(usage[k]);
                                    // Usage is scaled by 60/100, so a stored 50 becomes 30.
                                    usageValue = ((usageValue / 100) * 60);
                                    barYvalues.add(new BarEntry(l++, usageValue));
                                }
                            }
                        }
                    }
                    initDrawUsageGraph();
                } else {

                    if (usage.length > 0) {
                        int m = 0, n = 0;
                        // Starts at the pair for days+1 days before the end: with days = 2 and 14
                        // entries, k starts at 8 and reads pairs (8,9), (10,11), (12,13), three
                        // days that match the three labels from getXvalues. toIntExact throws
                        // ArithmeticException if the long does not fit an int.
                        for (int k = Math.toIntExact(usage.length - ((days + 1) * 2)); k < usage.length; k++) {
                            if (k % 2 != 0) {
                                count[n] = usage[k];
                                if (usage[k].matches("[0-9]+"))
                                    textValues.add(new BarEntry(n++, Integer.parseInt(usage[k])));
                            } else {
                                if (usage[k].matches("[0-9]+")) {
                                    float usageValue = Float.parseFloat(usage[k]);
                                    usageValue = ((usageValue / 100) * 60);
                                    barYvalues.add(new BarEntry(m++, usageValue));
                                }
                            }
                        }
                    }
                    initDrawUsageGraph();
                }
            }
        }

    }

    /**
     * vG270 holds one reading per day, scaled as reading * vG268 / VG039, so 120 with factors 5
     * and 10 gives 60. Non-numeric factors make Integer.parseInt throw NumberFormatException.
     */
    private void getWaterConsumptionValues(VG029 pumpRecord) {
        if(pumpRecord.getvG197().isEmpty()||pumpRecord.getvG270().isEmpty()){
            // Pins the axis at zero even though no points are added in this case.
            mLineChart.getAxisLeft().setAxisMinimum(0f);
            Toast.makeText(getContext(), R.string.no_data_available, Toast.LENGTH_SHORT).show();
                    }else {
            String installation = pumpRecord.getvG197();
            String[] consumpt = pumpRecord.getvG270().split(",");
            installationDate = installation.substring(0, 4) + "-" + installation.substring(4, 6) + "-" + installation.substring(6);

            long days = Util.dateDifference(installationDate);

            if (days < 7) {
                if (consumpt.length > 0) {
                    int h = 0;
                    // Takes the last days+1 readings: with days = 2 and 10 readings, g starts at
                    // 7.
                    for (int g = Math.toIntExact(consumpt.length - (days + 1)); g < consumpt.length; g++) {
                        int flowFactor = Integer.parseInt(pumpRecord.getvG268());
                        int totalFactor = Integer.parseInt(subscriberResponse.getVG029().getVG039());
                        if (consumpt[g].matches("[0-9]+")) {
                            float consumption = (Float.parseFloat(consumpt[g]) * flowFactor) / totalFactor;
                            // h advances only on numeric readings, so x positions stay contiguous
                            // here. The branch below uses g instead, so skipped readings leave
                            // gaps.
                            lineYvalues.add(new BarEntry(h++, consumption));
                        }
                    }
                }
                initDrawWaterConsumptionGraph();
            } else {

                if (consumpt.length > 0) {
                    for (int g = 0; g < consumpt.length; g++) {
                        int flowFactor = Integer.parseInt(pumpRecord.getvG268());
                        int totalFactor = Integer.parseInt(pumpRecord.getVG039());
                        if (consumpt[g].matches("[0-9]+")) {
                            float consumption = (Float.parseFloat(consumpt[g]) * flowFactor) / totalFactor;
                            lineYvalues.add(new BarEntry(g, consumption));
                        }
                    }
                }
                initDrawWaterConsumptionGraph();
            }
        }
    }

    /**
     * Configures the bar chart and either refreshes its two existing data sets or builds new ones,
     * then lays the bars out as seven one-unit groups.
     */
    private void initDrawUsageGraph() {
        Typeface tfRegular = Typeface.createFromAsset(requireActivity().getAssets(), getActivity().getString(R.string.fontName_regular));

        //Hide default configuration
        mBarChart.getDescription().setEnabled(false);
        mBarChart.setTouchEnabled(false);
        mBarChart.setDragEnabled(false);
        mBarChart.setPinchZoom(false);

        mBarChart.resetViewPortOffsets();

        Legend l = mBarChart.getLegend();
        l.setDrawInside(false);
        l.setTextSize(14);
        l.setEnabled(false);

        //Defaults label to x axis
        XAxis xAxis = mBarChart.getXAxis();
        // Centered labels put each date under the middle of its group, not at the group's left
        // edge.
        xAxis.setCenterAxisLabels(true);
        xAxis.setGranularity(1f); // only intervals of 1 day
        xAxis.setTypeface(tfRegular);
        xAxis.setTextSize(8f);
        xAxis.enableAxisLineDashedLine(10f, 18f, 0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        try {
            IndexAxisValueFormatter formatter = new IndexAxisValueFormatter(getXvalues());
            xAxis.setGranularity(1f);
            xAxis.setValueFormatter(formatter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Defaults label to y axis
        YAxis leftAxis = mBarChart.getAxisLeft();
        leftAxis.setSpaceTop(35f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setTypeface(tfRegular);
        leftAxis.setDrawAxisLine(false);
        leftAxis.enableGridDashedLine(10f, 18f, 0f);
        mBarChart.getAxisRight().setEnabled(false);

        // After clearBarChart calls clear() the chart has no data, so the else branch builds fresh
        // sets. The reuse path reads data sets 0 and 1 and swaps in new values only when both
        // lists have the same length.
        if (mBarChart.getData() != null &&
                mBarChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) mBarChart.getData().getDataSetByIndex(0);
            BarDataSet set2 = (BarDataSet) mBarChart.getData().getDataSetByIndex(1);

            if (barYvalues.size() == textValues.size()) {
                set1.setValues(textValues);
                set2.setValues(barYvalues);
            }

            mBarChart.notifyDataSetChanged();
            mBarChart.invalidate();
        } else {
            // create the count and usage data sets
            BarDataSet dataSet = new BarDataSet(textValues, "");
            dataSet.setColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            dataSet.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            dataSet.setValueFormatter(new TopValueFormatter(count));
            BarDataSet dataSet1 = new BarDataSet(barYvalues, "");
            dataSet1.setColor(ContextCompat.getColor(getActivity(), R.color.chart_gradient_one));
            dataSet1.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.chart_gradient_one));
            BarData data = new BarData(dataSet, dataSet1);
            mBarChart.setData(data);
        }

        //initialize the bar graph
        mBarChart.getBarData().setBarWidth(barWidth);
        mBarChart.getXAxis().setAxisMinimum(0);
        // Seven groups of width 1.0 give an x range of 0 to 7, one unit per date label.
        mBarChart.getXAxis().setAxisMaximum(7 * mBarChart.getBarData().getGroupWidth(groupSpace, barSpace));
        // Starting the groups at 0 fills the range set just above; grouping needs both data sets
        // to be present.
        mBarChart.groupBars(0f, groupSpace, barSpace);
        mBarChart.invalidate();
    }

    /**
     * Any exception while building the line chart is printed and leaves the chart as it was.
     */
    private void initDrawWaterConsumptionGraph() {
        try {
            Typeface tfRegular = Typeface.createFromAsset(requireActivity().getAssets(), getActivity().getString(R.string.fontName_regular));

            LineDataSet dataSet1 = new LineDataSet(lineYvalues, "");
            // Both gradient stops use the same color, so the line is drawn in one color; the
            // center is in pixels.
            SweepGradient gradient = new SweepGradient(350, 120,
                    ContextCompat.getColor(requireActivity(), R.color.chart_gradient_one),
                    ContextCompat.getColor(getContext(), R.color.chart_gradient_one));
            // The shader goes on the renderer's paint, so it affects how the line itself is drawn.
            mLineChart.getRenderer().getPaintRender().setShader(gradient);
            dataSet1.setCircleColorHole(ContextCompat.getColor(requireActivity(), R.color.chart_gradient_one));
            dataSet1.setLineWidth(5f);
            dataSet1.setCircleSize(5f);
            dataSet1.setDrawValues(false);
            dataSet1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);

            //initialize the x-axis properties
            XAxis xAxis = mLineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            try {
                IndexAxisValueFormatter formatter = new IndexAxisValueFormatter(getXvalues());
                xAxis.setGranularity(1f);
                xAxis.setValueFormatter(formatter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            xAxis.setTypeface(tfRegular);
            xAxis.setTextSize(8f);
            xAxis.setTextColor(ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));
            xAxis.setDrawGridLines(false);
            xAxis.enableAxisLineDashedLine(10f, 18f, 0f);

            mLineChart.getAxisRight().setEnabled(false);

            //initialize the y-axis properties
            YAxis leftAxis = mLineChart.getAxisLeft();
            leftAxis.setLabelCount(8);
            leftAxis.setAxisMinimum(0f);
            leftAxis.enableGridDashedLine(10f, 18f, 0f);
            leftAxis.setDrawAxisLine(false);
            leftAxis.setTypeface(tfRegular);

            LineData data = new LineData(dataSet1);
            mLineChart.getLegend().setEnabled(false);
            mLineChart.getDescription().setEnabled(false);
            mLineChart.setExtraBottomOffset(10f);
            mLineChart.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.color_home_screen_bg));
            mLineChart.setScaleEnabled(false);
            mLineChart.setTouchEnabled(false);
            mLineChart.setData(data);
            mLineChart.invalidate();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties both charts and their lists before reparsing, because the parse methods append and
     * would otherwise double the entries.
     */
    public void clearPreviousData() {
        clearLineChart();
        clearBarChart();
        loadBleData();
    }

    /**
     * Replaces the lists with new ones rather than emptying them in place, then parsing refills
     * the new lists.
     */
    private void clearBarChart() {
        if (mBarChart.getData() != null) {
            mBarChart.getData().clearValues();
        }
        mBarChart.clear();
        barYvalues = new ArrayList<>();
        textValues = new ArrayList<>();
    }

    private void clearLineChart() {
        if (mLineChart.getData() != null) {
            mLineChart.getData().clearValues();
        }
        mLineChart.clear();
        lineXvalues = new ArrayList<>();
        lineYvalues = new ArrayList<>();
    }

    /**
     * Builds "d-MMM" labels in the default locale ending at today. With days = 2 the calendar
     * starts three days back, and each pass adds a day before formatting, giving today-2, today-1
     * and today. Otherwise it gives seven labels from today-6 to today.
     */
    private ArrayList<String> getXvalues() {
        SimpleDateFormat sdf = new SimpleDateFormat("d-MMM");
        long days = Util.dateDifference(installationDate);
        lineXvalues = new ArrayList<>();
        if (days < 7) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, Math.toIntExact(-(days + 1)));
            // Add the dates to the array
            for (int i = 0; i <= days; i++) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                String date = sdf.format(calendar.getTime());
                lineXvalues.add(date);
                System.out.println(date);
            }
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -7);
            // Add the dates to the array
            for (int i = 0; i < 7; i++) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                String date = sdf.format(calendar.getTime());
                lineXvalues.add(date);
                System.out.println(date);
            }
        }
        return lineXvalues;
    }

    /**
     * Must run before any chart method, since both parse methods draw straight into these views.
     */
    public void initData(View view) {
        mLineChart = view.findViewById(R.id.lineChart);
        mBarChart = view.findViewById(R.id.barChart);
   }

    /**
     * Rebuilds both charts from the response already held, with no new request in this method.
     */
    public void loadBleData() {
            handleSubscriberResponse();
    }
}
