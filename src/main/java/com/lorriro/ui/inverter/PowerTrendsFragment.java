/*
 * Shows two charts for an inverter: a grouped bar chart of power-cut counts and durations over the
 * last seven days, and a scrolling line chart of load percentage. Both charts are set up once when
 * the view is created, then filled by setPowerCutData and setLoadCurrentData, which the owning
 * home fragment calls with Bundles of readings. In WiFi mode the fragment asks the home fragment
 * to send an "info" MQTT command on creation and again after every load update. isMainAvailable
 * persists between load updates and decides whether the load chart or the no-load text is shown.
 */
package com.lorriro.ui.inverter;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PowerTrendsFragment extends BaseFragment {
    private LineChart mLoadChart;
    private BarChart mmPowerCutChart;
    private HourAxisValueFormatter xAxisFormatter;
    private LinearLayout mLoadChartContainer;
    private TextView mNoLoad;
    /**
     * Set only by newInstance and not stored in the arguments Bundle, so a fragment built any
     * other way has it null and skips every MQTT "info" request.
     */
    private InverterHomeFragment mInverterHomeFragment;
    /**
     * Last known state of bit 0x08 of BACK_UP_MODE_STATUS; kept between calls so a Bundle without
     * that key reuses the previous value.
     */
    private boolean isMainAvailable;

    public static PowerTrendsFragment newInstance(InverterHomeFragment inverterHomeFragment) {
        Bundle args = new Bundle();
        PowerTrendsFragment fragment = new PowerTrendsFragment();
        fragment.mInverterHomeFragment = inverterHomeFragment;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_power_trends, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents(view);
    }

    private void initComponents(View view) {
        mmPowerCutChart = view.findViewById(R.id.graph);
        mLoadChart = view.findViewById(R.id.loadChart);
        mLoadChartContainer = view.findViewById(R.id.loadChartContainer);
        mNoLoad = view.findViewById(R.id.no_load);
        // Asks for fresh readings as soon as the views exist, so the setters below can fill the
        // charts.
        if (InverterPref.getInstance(getContext()).isInverterInWiFiMode() && mInverterHomeFragment != null) {
            mInverterHomeFragment.sendCommandThroughMQTT("info");
        }
        initPowerCutGraph();
        initLoadGraph();
    }

    private void initPowerCutGraph() {
        // disable description text
        mmPowerCutChart.getDescription().setEnabled(false);
        mmPowerCutChart.setTouchEnabled(false);
        mmPowerCutChart.setDragEnabled(false);
        mmPowerCutChart.setPinchZoom(false);
        Legend legend = mmPowerCutChart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setTextSize(14);

        XAxis xAxis = mmPowerCutChart.getXAxis();
        xAxis.setGranularity(1f);
        xAxis.setCenterAxisLabels(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // The loop steps back seven days and then forward one day per label, so index 0 is six
        // days ago and index 6 is today.
        final List<String> xDateList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM");
        calendar.add(Calendar.DATE, -7);
        for (int i = 0; i < 7; i++) {
            calendar.add(Calendar.DATE, 1);
            xDateList.add(df.format(calendar.getTime()));
        }
        // Labels are centred between groups at x = 0.5, 1.5, and so on; the int cast maps them to
        // indices 0 to 6, and any other value is printed as a plain number.
        xAxis.setValueFormatter((value, axis) -> {
            int val = (int) value;
            return (val > -1 && val < 7) ? xDateList.get(val) : String.valueOf(val);
        });

        YAxis leftAxis = mmPowerCutChart.getAxisLeft();
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setSpaceTop(35f);
        leftAxis.setAxisMinimum(0f);
        // The axis runs to 25, but the formatter below blanks every label above 24, so the visible
        // scale ends at 24, the same value the bars are clamped to.
        leftAxis.setAxisMaximum(25f);
        leftAxis.setDrawGridLines(false);

        YAxis rightAxis = mmPowerCutChart.getAxisRight();
        rightAxis.setEnabled(false);

        // This formatter replaces the LargeValueFormatter set above, so labels are whole numbers.
        leftAxis.setValueFormatter((value, axis) -> {
            if (value > 24) {
                return "";
            } else {
                return String.valueOf((int) value);
            }
        });
    }

    private void initLoadGraph() {
        mLoadChart.setTouchEnabled(false);
        mLoadChart.setDragEnabled(false);
        mLoadChart.setPinchZoom(false);
        mLoadChart.setScaleEnabled(true);
        mLoadChart.setDrawGridBackground(false);
        mLoadChart.getDescription().setEnabled(false);

        // An empty LineData is installed so setLoadCurrentData always finds non-null data and only
        // needs to add the data set and its entries.
        LineData data = new LineData();
        data.setValueTextColor(Color.BLACK);

        // add empty data
        mLoadChart.setData(data);

        Legend legend = mLoadChart.getLegend();
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextColor(Color.BLACK);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);

        XAxis xAxis = mLoadChart.getXAxis();
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setEnabled(true);
        xAxis.setLabelCount(4);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxisFormatter = new HourAxisValueFormatter(System.currentTimeMillis());
        xAxis.setValueFormatter(xAxisFormatter);

        YAxis leftAxis = mLoadChart.getAxisLeft();
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setAxisMaximum(100f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawGridLines(true);

        leftAxis.setValueFormatter((value, axis) -> String.valueOf((int) value) + "%");

        YAxis rightAxis = mLoadChart.getAxisRight();
        rightAxis.setEnabled(false);
    }

    /**
     * Builds the single load line. It is created lazily on the first load update, once the
     * fragment is attached, because getString and getActivity need a host.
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

    protected void setPowerCutData(Bundle bundle) {
        // Without this guard, getString and getActivity would fail while the fragment is detached.
        if (!isAdded()) {
            return;
        }
        ArrayList<BarEntry> cyan = new ArrayList<>();
        ArrayList<BarEntry> yellow = new ArrayList<>();

        // Bar heights are clamped to 24, but each entry's data holds the unclamped count. The
        // value formatter prints that data, so a count of 30 draws a 24-high bar labelled "30".
        cyan.add(new BarEntry(0, bundle.getInt("DAY_1_COUNT")  > 24 ? 24 : bundle.getInt("DAY_1_COUNT"), String.valueOf(bundle.getInt("DAY_1_COUNT"))));
        cyan.add(new BarEntry(1, bundle.getInt("DAY_2_COUNT")  > 24 ? 24 : bundle.getInt("DAY_2_COUNT"), String.valueOf(bundle.getInt("DAY_2_COUNT"))));
        cyan.add(new BarEntry(2, bundle.getInt("DAY_3_COUNT")  > 24 ? 24 : bundle.getInt("DAY_3_COUNT"), String.valueOf(bundle.getInt("DAY_3_COUNT"))));
        cyan.add(new BarEntry(3, bundle.getInt("DAY_4_COUNT")  > 24 ? 24 : bundle.getInt("DAY_4_COUNT"), String.valueOf(bundle.getInt("DAY_4_COUNT"))));
        cyan.add(new BarEntry(4, bundle.getInt("DAY_5_COUNT")  > 24 ? 24 : bundle.getInt("DAY_5_COUNT"), String.valueOf(bundle.getInt("DAY_5_COUNT"))));
        cyan.add(new BarEntry(5, bundle.getInt("DAY_6_COUNT")  > 24 ? 24 : bundle.getInt("DAY_6_COUNT"), String.valueOf(bundle.getInt("DAY_6_COUNT"))));
        cyan.add(new BarEntry(6, bundle.getInt("DAY_7_COUNT")  > 24 ? 24 : bundle.getInt("DAY_7_COUNT"), String.valueOf(bundle.getInt("DAY_7_COUNT"))));

        // groupBars places entries by list position, not by their x values. After reversing, DAY_7
        // goes into the first group (six days ago) and DAY_1 into the last group (today).
        Collections.reverse(cyan);

        // encodeDuration already caps at 24, so the extra clamp never changes the height. The
        // label is the h:m text, for example raw 5400 gives 3.0 hours and the label "3:0".
        yellow.add(new BarEntry(0, encodeDuration(bundle.getInt("DAY_1_DURATION")) > 24 ? 24 :  encodeDuration(bundle.getInt("DAY_1_DURATION")), encodeDurationToTime(encodeDuration(bundle.getInt("DAY_1_DURATION")))));
        yellow.add(new BarEntry(1, encodeDuration(bundle.getInt("DAY_2_DURATION")) > 24 ? 24 :  encodeDuration(bundle.getInt("DAY_2_DURATION")), encodeDurationToTime(encodeDuration(bundle.getInt("DAY_2_DURATION")))));
        yellow.add(new BarEntry(2, encodeDuration(bundle.getInt("DAY_3_DURATION")) > 24 ? 24 :  encodeDuration(bundle.getInt("DAY_3_DURATION")), encodeDurationToTime(encodeDuration(bundle.getInt("DAY_3_DURATION")))));
        yellow.add(new BarEntry(3, encodeDuration(bundle.getInt("DAY_4_DURATION")) > 24 ? 24 :  encodeDuration(bundle.getInt("DAY_4_DURATION")), encodeDurationToTime(encodeDuration(bundle.getInt("DAY_4_DURATION")))));
        yellow.add(new BarEntry(4, encodeDuration(bundle.getInt("DAY_5_DURATION")) > 24 ? 24 :  encodeDuration(bundle.getInt("DAY_5_DURATION")), encodeDurationToTime(encodeDuration(bundle.getInt("DAY_5_DURATION")))));
        yellow.add(new BarEntry(5, encodeDuration(bundle.getInt("DAY_6_DURATION")) > 24 ? 24 :  encodeDuration(bundle.getInt("DAY_6_DURATION")), encodeDurationToTime(encodeDuration(bundle.getInt("DAY_6_DURATION")))));
        yellow.add(new BarEntry(6, encodeDuration(bundle.getInt("DAY_7_DURATION")) > 24 ? 24 :  encodeDuration(bundle.getInt("DAY_7_DURATION")), encodeDurationToTime(encodeDuration(bundle.getInt("DAY_7_DURATION")))));

        Collections.reverse(yellow);

        BarDataSet set1, set2;

        // When the chart already has data, the existing two sets are updated in place, which keeps
        // their colours and formatter; otherwise both sets are built once.
        if (mmPowerCutChart.getData() != null &&
                mmPowerCutChart.getData().getDataSetCount() > 0) {
            set1 = (BarDataSet) mmPowerCutChart.getData().getDataSetByIndex(0);
            set2 = (BarDataSet) mmPowerCutChart.getData().getDataSetByIndex(1);
            set1.setValues(cyan);
            set2.setValues(yellow);
            mmPowerCutChart.getData().notifyDataChanged();
            mmPowerCutChart.notifyDataSetChanged();
        } else {
            set1 = new BarDataSet(cyan, getString(R.string.power_cut_count));
            set1.setColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            set1.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            set2 = new BarDataSet(yellow, getString(R.string.power_cut_duration));
            set2.setColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            set2.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

            BarData data = new BarData(set1, set2);
            // Every bar is labelled with its entry data instead of its height: the raw count
            // string or the h:m duration string.
            data.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> entry.getData().toString());

            mmPowerCutChart.setData(data);
        }

        mmPowerCutChart.getBarData().setBarWidth(0.2f);

        mmPowerCutChart.getXAxis().setAxisMinimum(0);
        // The group width is 2 × (0.2 bar + 0.06 bar space) + 0.48 group space = 1.0, so the axis
        // spans exactly seven groups, 0 to 7, matching the seven date labels.
        mmPowerCutChart.getXAxis().setAxisMaximum(7 * mmPowerCutChart.getBarData().getGroupWidth(0.48f, 0.06f));
        mmPowerCutChart.groupBars(0f, 0.48f, 0.06f);
        mmPowerCutChart.invalidate();
    }

    protected void setLoadCurrentData(Bundle bundle) {
        if (!isAdded()) {
            return;
        }
        if (getActivity() != null && isAdded()) {
            LineData data = mLoadChart.getData();
            if (data != null) {

                ILineDataSet set = data.getDataSetByIndex(0);
                if (set == null) {
                    set = createSet();
                    data.addDataSet(set);
                }

                // The oldest point is removed before adding the new one, so the line holds at most
                // 31 points.
                if (data.getEntryCount() > 30) {
                    Entry entry = data.getDataSets().get(0).getEntryForIndex(0);
                    data.removeEntry(entry, 0);
                }
                long xTime = xAxisFormatter.getConverted();
                if (bundle.containsKey("BACK_UP_MODE_STATUS")) {
                    // Bit 0x08 set means isMainAvailable is true; for example, a status of 0x0C
                    // sets it and 0x04 clears it.
                    isMainAvailable = (bundle.getInt("BACK_UP_MODE_STATUS") & 0x08) == 0x08;
                }
                int loadPercentage = 0;
                // While the flag is set, the chart is hidden and a 0% point is still added, so the
                // time axis keeps advancing.
                if (!isMainAvailable) {
                    loadPercentage = bundle.getInt("LOAD_PERCENTAGE");
                    mLoadChartContainer.setVisibility(View.VISIBLE);
                    mNoLoad.setVisibility(View.GONE);
                } else {
                    mLoadChartContainer.setVisibility(View.GONE);
                    mNoLoad.setVisibility(View.VISIBLE);
                }
                data.addEntry(new Entry(xTime, loadPercentage), 0);
                data.notifyDataChanged();

                mLoadChart.notifyDataSetChanged();
                // Scrolls the view so the newest point is visible.
                mLoadChart.moveViewToX(xTime);
            }
            // Re-requesting after each update keeps readings coming for as long as updates keep
            // arriving here.
            if (InverterPref.getInstance(getContext()).isInverterInWiFiMode() && mInverterHomeFragment != null) {
                mInverterHomeFragment.sendCommandThroughMQTT("info");
            }
        }
    }


    /**
     * Converts a raw duration value to hours, rounded to two decimals and capped at 24.
     */
    private float encodeDuration(int value) {
        // The raw value is doubled and divided by 3600, for example 5400 × 2 / 3600 = 3.0. Going
        // through the Float string lets BigDecimal round the printed float half-up to two
        // decimals.
        String res = Float.toString(((float) value * 2) / (60 * 60));
        BigDecimal bigDecimal = new BigDecimal(res).setScale(2, BigDecimal.ROUND_HALF_UP);
        if (bigDecimal.floatValue() > 24) {
            return 24;
        }
        return bigDecimal.floatValue();
    }

    /**
     * Splits fractional hours into whole hours and truncated minutes with no zero padding, for
     * example 2.5 gives "2:30" and 3.0 gives "3:0".
     */
    private String encodeDurationToTime(float duration) {
        int min, hours;
        hours = (int) duration;
        min = ((int) ((duration - hours) * 60));
        return hours+ ":" + String.valueOf(min);
    }
}
