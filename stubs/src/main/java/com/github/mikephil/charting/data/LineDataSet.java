// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A line through the entries, with a circle on each. */
public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public enum Mode {
        HORIZONTAL_BEZIER
    }

    private Mode mMode;
    private float mLineWidth = 1f;
    private float mCircleRadius = 4f;
    private int mCircleColor = Color.rgb(140, 234, 255);
    private int mCircleHoleColor = Color.WHITE;
    private int mFillColor = Color.rgb(140, 234, 255);
    private int mFillAlpha = 85;
    private int mHighLightColor = Color.rgb(255, 187, 115);

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    @Override
    public Mode getMode() {
        return mMode;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    /** In dp. */
    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    /** Same as {@link #setCircleRadius(float)}. */
    public void setCircleSize(float size) {
        setCircleRadius(size);
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    @Override
    public int getCircleColor() {
        return mCircleColor;
    }

    public void setCircleColorHole(int color) {
        mCircleHoleColor = color;
    }

    @Override
    public int getCircleHoleColor() {
        return mCircleHoleColor;
    }

    /** Kept; the stand-in draws no fill under the line. */
    public void setFillColor(int color) {
        mFillColor = color;
    }

    /** Kept; the stand-in draws no fill under the line. */
    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    /** Kept; the stand-in has no value highlighting. */
    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }
}
