// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * An axis: its range (from the data unless fixed), where its labels go, how they are formatted,
 * and whether its grid lines and axis line are drawn.
 */
public abstract class AxisBase extends ComponentBase {

    private static final int MAX_ENTRIES = 100;

    protected IAxisValueFormatter mAxisValueFormatter;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled;
    protected int mLabelCount = 6;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawAxisLine = true;
    protected boolean mCenterAxisLabels;
    protected DashPathEffect mGridDashPathEffect;
    protected DashPathEffect mAxisLineDashPathEffect;
    protected boolean mCustomAxisMin;
    protected boolean mCustomAxisMax;
    protected float mAxisMinimum = 0f;
    protected float mAxisMaximum = 0f;
    /** Distance between two labels, worked out by {@link #computeEntries()}. */
    protected float mInterval = 1f;

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    /** The set formatter, or a plain number format fitting the label spacing. */
    public IAxisValueFormatter getValueFormatter() {
        if (mAxisValueFormatter != null) {
            return mAxisValueFormatter;
        }
        final DecimalFormat format = new DecimalFormat(mInterval >= 1f ? "#,##0" : "#,##0.##");
        return (value, axis) -> format.format(value);
    }

    /** The smallest distance between two labels. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    /** About how many labels the axis shows (2 to 25). */
    public void setLabelCount(int count) {
        mLabelCount = Math.max(2, Math.min(25, count));
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /** Labels sit halfway between two label steps (under the middle of a group of bars). */
    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return mCenterAxisLabels;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDashPathEffect;
    }

    public void enableAxisLineDashedLine(float lineLength, float spaceLength, float phase) {
        mAxisLineDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getAxisLineDashPathEffect() {
        return mAxisLineDashPathEffect;
    }

    /** Fixes the lower end of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    /** Fixes the upper end of the axis instead of taking it from the data. */
    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /** Sets the range from the data's lowest and highest values, keeping fixed ends. */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (max - min <= 0f) {
            if (!mCustomAxisMin) {
                min -= 0.5f;
            }
            if (!mCustomAxisMax || max - min <= 0f) {
                max = min + 1f;
            }
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }

    /**
     * Label positions: the range split into about the label count, rounded to one significant
     * digit and never finer than the granularity; centred labels are moved half a step.
     */
    public float[] computeEntries() {
        float range = mAxisMaximum - mAxisMinimum;
        if (range <= 0f) {
            return new float[]{mAxisMinimum};
        }
        double raw = range / mLabelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double interval = Math.max(1, Math.round(raw / magnitude)) * magnitude;
        if (mGranularityEnabled && interval < mGranularity) {
            interval = mGranularity;
        }
        mInterval = (float) interval;
        double first;
        if (mCenterAxisLabels) {
            first = Math.floor(mAxisMinimum / interval) * interval + interval / 2;
            if (first < mAxisMinimum - 1e-4) {
                first += interval;
            }
        } else {
            first = Math.ceil(mAxisMinimum / interval - 1e-6) * interval;
        }
        int count = 0;
        for (double v = first; v <= mAxisMaximum + 1e-4 && count < MAX_ENTRIES; v += interval) {
            count++;
        }
        float[] entries = new float[count];
        for (int i = 0; i < count; i++) {
            entries[i] = (float) (first + i * interval);
        }
        return entries;
    }
}
