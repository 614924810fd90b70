// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.renderer;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws an axis: its labels, grid lines and axis line. */
public abstract class AxisRenderer {

    protected final ViewPortHandler mViewPortHandler;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mTrans = trans;
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(1f);
        mAxisLinePaint.setStyle(Paint.Style.STROKE);
        mAxisLinePaint.setColor(Color.GRAY);
        mAxisLinePaint.setStrokeWidth(1f);
    }

    /** Sets the label paint from the axis' text settings and returns it. */
    public Paint getPaintAxisLabels(AxisBase axis) {
        mAxisLabelPaint.setColor(axis.getTextColor());
        mAxisLabelPaint.setTextSize(dp(axis.getTextSize()));
        mAxisLabelPaint.setTypeface(axis.getTypeface());
        return mAxisLabelPaint;
    }

    /** The text for a label at the value. */
    protected abstract String getFormattedLabel(float value);

    protected static float dp(float value) {
        return value * Resources.getSystem().getDisplayMetrics().density;
    }
}
