/*
 * Builds a demo trends screen with two charts: a grouped bar chart of power-cut count and duration
 * over the last seven days, filled from fixed values, and a line chart of load percentage filled
 * with generated values. initComponents configures both charts first and then fills them, calling
 * setLoadCurrentData seven times. initLoadGraph must run before setLoadCurrentData because it
 * creates the shared xAxisFormatter that supplies each point's x value. Each load point can also
 * make the host fragment send an "info" command over MQTT when the inverter preference reports
 * WiFi mode.
 */
package com.lorriro.ui.demo.inverter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.lorriro.R;
import com.lorriro.controller.HourAxisValueFormatter;
import com.lorriro.product.inverter.InverterPref;
import com.lorriro.ui.inverter.BaseFragment;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

public class DemoPowerTrendsFragment extends BaseFragment {

    private LineChart mLoadChart;
    private BarChart mmPowerCutChart;
    /**
     * Chooses the load chart's state: when false, the chart is shown and a generated value is
     * plotted; when true, the chart is hidden, the no-load text is shown and the plotted value
     * stays 0.
     */
    private boolean isMainAvailable = false;
    /**
     * Created in initLoadGraph; it labels the load x axis and its getConverted gives each new
     * point's x value.
     */
    private HourAxisValueFormatter xAxisFormatter;
    private LinearLayout mLoadChartContainer;
    private TextView mNoLoad;
    /**
     * Kept only in this field, not in the arguments Bundle; setLoadCurrentData checks it for null
     * before use.
     */
    private DemoInverterHomeFragment mInverterHomeFragment;

    public static DemoPowerTrendsFragment newInstance(DemoInverterHomeFragment inverterHomeFragment) {
        Bundle args = new Bundle();
        DemoPowerTrendsFragment fragment = new DemoPowerTrendsFragment();
        fragment.mInverterHomeFragment = inverterHomeFragment;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_power_trends, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents(view);
    }

    /**
     * Charts must be configured before data is set, and initLoadGraph must assign xAxisFormatter
     * before setLoadCurrentData reads it.
     */
    private void initComponents(View view) {
        mmPowerCutChart = view.findViewById(R.id.graph);
        mLoadChart = view.findViewById(R.id.loadChart);
        mLoadChartContainer = view.findViewById(R.id.loadChartContainer);
        mNoLoad = view.findViewById(R.id.no_load);
        initPowerCutGraph();
        initLoadGraph();
        setPowerCutData();
        for (int i = 0; i < 7; i++) {
            setLoadCurrentData();
        }
    }

    private void initPowerCutGraph() {
        mmPowerCutChart.getDescription().setEnabled(false);
        mmPowerCutChart.setTouchEnabled(false);
        mmPowerCutChart.setDragEnabled(false);
        mmPowerCutChart.setPinchZoom(false);
        Legend l = mmPowerCutChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setTextSize(14f);
        XAxis xAxis = mmPowerCutChart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        // The calendar goes back seven days and then steps forward one day before each label, so
        // index 0 is six days ago and index 6 is today; if today is the 10th, labels run from the
        // 4th to the 10th.
        final ArrayList<String> days = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM");
        calendar.add(Calendar.DATE, -7);
        for (int i = 0; i < 7; i++) {
            calendar.add(Calendar.DATE, 1);
            days.add(formatter.format(calendar.getTime()));
        }

        // Maps a group's integer x position to its day label; any position outside 0..6 is printed
        // as the bare number.
        xAxis.setValueFormatter((value, axis) -> {
            int val = (int) value;
            return (val > -1 && val < 7) ? days.get(val) : String.valueOf(val);
        });

        YAxis leftAxis = mmPowerCutChart.getAxisLeft();
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setSpaceTop(35f);
        leftAxis.setAxisMinimum(0f);
        // A 0..25 range fits both the counts and durations in hours, which encodeDuration caps at
        // 24; the formatter below leaves the 25 label blank.
        leftAxis.setAxisMaximum(25f);
        leftAxis.setDrawGridLines(false);
        mmPowerCutChart.getAxisRight().setEnabled(false);

        leftAxis.setValueFormatter((value, axis) -> value > 24 ? "" : String.valueOf((int) value));
    }


    private void initLoadGraph() {
        mLoadChart.setTouchEnabled(false);
        mLoadChart.setDragEnabled(false);
        mLoadChart.setPinchZoom(false);
        mLoadChart.setScaleEnabled(true);
        mLoadChart.setDrawGridBackground(false);
        mLoadChart.getDescription().setEnabled(false);
        LineData data = new LineData();
        data.setValueTextColor(Color.BLACK);
        mLoadChart.setData(data);
        Legend l = mLoadChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setTextColor(Color.BLACK);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        XAxis xl = mLoadChart.getXAxis();
        xl.setTextColor(Color.BLACK);
        xl.setDrawGridLines(false);
        xl.setEnabled(true);
        xl.setLabelCount(4);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        // The assignment inside the call keeps a reference so setLoadCurrentData can use the same
        // formatter.
        xl.setValueFormatter(xAxisFormatter = new HourAxisValueFormatter(System.currentTimeMillis()));

        YAxis leftAxis = mLoadChart.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        // Load is a percentage, so the axis is fixed at 0..100 and labels get a "%" suffix.
        leftAxis.setAxisMaximum(100f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(true);
        leftAxis.setValueFormatter((value, axis) -> String.valueOf((int) value) + "%");
        YAxis rightAxis = mLoadChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Builds the single load data set with point values hidden; setLoadCurrentData calls it
     * lazily, since initLoadGraph installs an empty LineData.
     */
    private LineDataSet createSet() {
        LineDataSet set = new LineDataSet(null, getString(R.string.load_per));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ContextCompat.getColor(getActivity(), R.color.colorYellow));
        set.setCircleColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        set.setCircleColorHole(ContextCompat.getColor(getActivity(), R.color.colorYellow));
        set.setLineWidth(2f);
        set.setCircleRadius(2f);
        set.setFillAlpha(65);
        set.setFillColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        set.setHighLightColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        set.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        set.setValueTextSize(9f);
        set.setDrawValues(false);
        return set;
    }

    /**
     * Returns early when detached because getString and getActivity below need an attached
     * fragment.
     */
    protected void setPowerCutData() {
        if (!isAdded())
            return;

        ArrayList<BarEntry> count = new ArrayList<>();
        ArrayList<BarEntry> time = new ArrayList<>();
        count.add(new BarEntry(0, 5, "5"));
        count.add(new BarEntry(1, 2, "2"));
        count.add(new BarEntry(2, 3, "3"));
        count.add(new BarEntry(3, 5, "5"));
        count.add(new BarEntry(4, 3, "3"));
        count.add(new BarEntry(5, 5, "5"));
        count.add(new BarEntry(6, 1, "1"));
        // groupBars places entries by list index, so after reversal the entry added last (count 1)
        // sits in group 0, the oldest day, and the first-added one sits on today.
        Collections.reverse(count);

        // Values are hours as decimals for bar height; the string passed as entry data is what the
        // value formatter draws above the bar.
        time.add(new BarEntry(0, 13.1f, "13:11"));
        time.add(new BarEntry(1, 22.66f, "22:45"));
        time.add(new BarEntry(2, 19.95f, "19:58"));
        time.add(new BarEntry(3, 22.16f, "22:11"));
        time.add(new BarEntry(4, 22.50f, "22:30"));
        time.add(new BarEntry(5, 17.33f, "17:21"));
        time.add(new BarEntry(6, 12.20f, "12:12"));
        Collections.reverse(time);

        BarDataSet set1, set2;
        // When data sets already exist, only their values are replaced, and both the data and the
        // chart are notified so the ranges are recomputed.
        if (mmPowerCutChart.getData() != null && mmPowerCutChart.getData().getDataSetCount() > 0) {
            set1 = (BarDataSet) mmPowerCutChart.getData().getDataSetByIndex(0);
            set2 = (BarDataSet) mmPowerCutChart.getData().getDataSetByIndex(1);
            set1.setValues(count);
            set2.setValues(time);
            mmPowerCutChart.getData().notifyDataChanged();
            mmPowerCutChart.notifyDataSetChanged();
        } else {
            set1 = new BarDataSet(count, getString(R.string.power_cut_count));
            set1.setColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            set1.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));

            set2 = new BarDataSet(time, getString(R.string.power_cut_duration));
            set2.setColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            set2.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

            BarData data = new BarData(set1, set2);
            // Draws each entry's data object, so every entry added above must carry a non-null
            // label.
            data.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> {
                return entry.getData().toString();
            });
            mmPowerCutChart.setData(data);
        }
        // Bar width must be set before grouping: group width is 2 × (0.2 + 0.06) + 0.48 = 1.0, so
        // the x axis spans 0..7 and group i starts at x = i, matching the day labels.
        mmPowerCutChart.getBarData().setBarWidth(0.2f);
        mmPowerCutChart.getXAxis().setAxisMinimum(0);
        mmPowerCutChart.getXAxis().setAxisMaximum(mmPowerCutChart.getBarData().getGroupWidth(0.48f, 0.06f) * 7);
        mmPowerCutChart.groupBars(0, 0.48f, 0.06f);
        mmPowerCutChart.invalidate();
    }

    protected void setLoadCurrentData() {
        if (!isAdded())
            return;
        if (getActivity() == null || !isAdded())
            return;
        LineData data = mLoadChart.getData();
        if (data != null) {
            // The first call finds no set at index 0 and adds one.
            ILineDataSet set = data.getDataSetByIndex(0);
            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }
            // Drops the oldest point once the count passes 30, so with 31 entries it removes one
            // and then adds one, keeping the chart at 31 points at most.
            if (data.getEntryCount() > 30) {
                data.removeEntry(data.getDataSets().get(0).getEntryForIndex(0), 0);
            }
            // The x value comes from the same formatter that labels the axis.
            float timeStamp = (float) xAxisFormatter.getConverted();
            int ar = 0;
            if (!isMainAvailable) {
                // nextInt(2) returns 0 or 1, so the plotted load is 17 or 18 percent.
                ar = 17+(new Random().nextInt(2));
                mLoadChartContainer.setVisibility(View.VISIBLE);
                mNoLoad.setVisibility(View.GONE);
            } else {
                mLoadChartContainer.setVisibility(View.GONE);
                mNoLoad.setVisibility(View.VISIBLE);
            }
            data.addEntry(new Entry(timeStamp, (float) ar), 0);
            data.notifyDataChanged();
            mLoadChart.notifyDataSetChanged();
            // Scrolls the view so the newest point is visible.
            mLoadChart.moveViewToX(timeStamp);
        }
        // Runs on every call, including the seven at startup, so WiFi mode can send "info" up to
        // seven times while the view is being created.
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode()) {
            if (mInverterHomeFragment != null)
                mInverterHomeFragment.sendCommandThroughMQTT("info");
        }
    }

    /**
     * Converts a count of 2-second ticks into hours, rounded half up to two decimals via the
     * float's decimal string, capped at 24; for example, 900 counts is 1800 s, which gives 0.50,
     * and 45000 counts gives 25.0, so the method returns 24.
     */
    private float encodeDuration(int time) {//2 sec per counts
        String value = Float.toString(time * 2f / 3600f);
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        if (bd.floatValue() > 24)
            return 24f;
        return bd.floatValue();
    }

    /**
     * Truncates to whole hours and minutes with no zero padding; for example, 13.5 gives 13 and
     * 30, so it returns "13:30".
     */
    private String encodeDurationToTime(float time) {
        int hours = (int) time;
        int min = (int) ((time - hours) * 60.0);
        return hours + ":" + String.valueOf(min);
    }
}
