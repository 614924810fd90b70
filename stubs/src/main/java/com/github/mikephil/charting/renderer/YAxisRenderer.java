// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws a y axis beside the data: labels, horizontal grid lines, the axis line. */
public class YAxisRenderer extends AxisRenderer {

    protected final YAxis mYAxis;

    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis, Transformer trans) {
        super(viewPortHandler, trans);
        mYAxis = yAxis;
    }

    @Override
    protected String getFormattedLabel(float value) {
        return mYAxis.getValueFormatter().getFormattedValue(value, mYAxis);
    }

    private boolean isLeft() {
        return mYAxis.getAxisDependency() == YAxis.AxisDependency.LEFT;
    }

    /** Width the labels need beside the data, in pixels (0 when the axis is off). */
    public float getRequiredWidth() {
        if (!mYAxis.isEnabled()) {
            return 0f;
        }
        Paint paint = getPaintAxisLabels(mYAxis);
        float width = 0f;
        for (float value : mYAxis.computeEntries()) {
            width = Math.max(width, paint.measureText(getFormattedLabel(value)));
        }
        return width + dp(8f);
    }

    public void renderAxisLabels(Canvas c) {
        if (!mYAxis.isEnabled()) {
            return;
        }
        Paint paint = getPaintAxisLabels(mYAxis);
        paint.setTextAlign(isLeft() ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // Labels always sit outside the content area beside the axis in this stub, while the
        // library can also draw them inside it, following the axis' label position setting.
        float x = isLeft() ? mViewPortHandler.contentLeft() - dp(4f) : mViewPortHandler.contentRight() + dp(4f);
        for (float value : mYAxis.computeEntries()) {
            float y = mTrans.getPixelY(value);
            if (y < mViewPortHandler.contentTop() - 1f || y > mViewPortHandler.contentBottom() + 1f) {
                continue;
            }
            c.drawText(getFormattedLabel(value), x, y + paint.getTextSize() / 3f, paint);
        }
    }

    public void renderGridLines(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawGridLinesEnabled()) {
            return;
        }
        mGridPaint.setPathEffect(mYAxis.getGridDashPathEffect());
        for (float value : mYAxis.computeEntries()) {
            float y = mTrans.getPixelY(value);
            if (y >= mViewPortHandler.contentTop() && y <= mViewPortHandler.contentBottom()) {
                c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mGridPaint);
            }
        }
    }

    public void renderAxisLine(Canvas c) {
        if (!mYAxis.isEnabled() || !mYAxis.isDrawAxisLineEnabled()) {
            return;
        }
        mAxisLinePaint.setPathEffect(mYAxis.getAxisLineDashPathEffect());
        float x = isLeft() ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        c.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisLinePaint);
    }
}
