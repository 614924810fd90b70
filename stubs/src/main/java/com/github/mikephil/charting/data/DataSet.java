// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Entries with a label, a colour and value-text settings. The entry list given by the caller is
 * kept (not copied), as callers refill their own lists and call setValues or notify.
 */
public abstract class DataSet<T extends Entry> implements IDataSet<T> {

    private static final IValueFormatter DEFAULT_VALUE_FORMATTER = new IValueFormatter() {
        private final DecimalFormat mFormat = new DecimalFormat("#,##0.#");

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex,
                                        com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler) {
            return mFormat.format(value);
        }
    };

    protected List<T> mValues;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    private int mValueTextColor = Color.BLACK;
    /**
     * Value text defaults to 9 dp in this stub, unlike MPAndroidChart, whose data sets default to
     * 17 dp.
     */
    private float mValueTextSize = 9f;
    private boolean mDrawValues = true;
    private IValueFormatter mValueFormatter;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private float mXMin, mXMax, mYMin, mYMax;

    public DataSet(List<T> values, String label) {
        mValues = values != null ? values : new ArrayList<>();
        mLabel = label;
        calcMinMax();
    }

    public void setValues(List<T> values) {
        mValues = values != null ? values : new ArrayList<>();
        calcMinMax();
    }

    public List<T> getValues() {
        return mValues;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public T getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public boolean addEntry(T entry) {
        if (entry == null) {
            return false;
        }
        boolean added = mValues.add(entry);
        calcMinMax();
        return added;
    }

    @Override
    public boolean removeEntry(T entry) {
        boolean removed = entry != null && mValues.remove(entry);
        if (removed) {
            calcMinMax();
        }
        return removed;
    }

    @Override
    public void calcMinMax() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (T e : mValues) {
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    @Override
    public IValueFormatter getValueFormatter() {
        return mValueFormatter != null ? mValueFormatter : DEFAULT_VALUE_FORMATTER;
    }

    @Override
    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    @Override
    public int getValueTextColor() {
        return mValueTextColor;
    }

    @Override
    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    @Override
    public float getValueTextSize() {
        return mValueTextSize;
    }

    @Override
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    @Override
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }
}
