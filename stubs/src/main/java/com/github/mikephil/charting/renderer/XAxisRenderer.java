// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws the x axis under the data: centred labels, vertical grid lines, the axis line. */
public class XAxisRenderer extends AxisRenderer {

    protected final XAxis mXAxis;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        super(viewPortHandler, trans);
        mXAxis = xAxis;
        mAxisLabelPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected String getFormattedLabel(float value) {
        return mXAxis.getValueFormatter().getFormattedValue(value, mXAxis);
    }

    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        Paint paint = getPaintAxisLabels(mXAxis);
        // Labels always go under the content area here, whatever the axis position, while the
        // library places them by the XAxis position, TOP by default.
        float y = mViewPortHandler.contentBottom() + dp(4f) + paint.getTextSize();
        for (float value : mXAxis.computeEntries()) {
            float x = mTrans.getPixelX(value);
            if (x < mViewPortHandler.contentLeft() - 1f || x > mViewPortHandler.contentRight() + 1f) {
                continue;
            }
            String label = getFormattedLabel(value);
            if (label != null && !label.isEmpty()) {
                c.drawText(label, x, y, paint);
            }
        }
    }

    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) {
            return;
        }
        mGridPaint.setPathEffect(mXAxis.getGridDashPathEffect());
        for (float value : mXAxis.computeEntries()) {
            float x = mTrans.getPixelX(value);
            if (x >= mViewPortHandler.contentLeft() && x <= mViewPortHandler.contentRight()) {
                c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mGridPaint);
            }
        }
    }

    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawAxisLineEnabled()) {
            return;
        }
        mAxisLinePaint.setPathEffect(mXAxis.getAxisLineDashPathEffect());
        float y = mViewPortHandler.contentBottom();
        c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisLinePaint);
    }
}
