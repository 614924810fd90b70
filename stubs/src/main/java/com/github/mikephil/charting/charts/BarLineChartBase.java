// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.renderer.YAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;

/**
 * A chart with an x axis and left and right y axes. When the x range is longer than the visible
 * range maximum, a window of that length is shown, starting at the left end or where
 * moveViewToX put it.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    protected XAxis mXAxis;
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected XAxisRenderer mXAxisRenderer;
    protected YAxisRenderer mAxisRendererLeft;
    protected YAxisRenderer mAxisRendererRight;
    protected boolean mDragEnabled = true;
    protected boolean mPinchZoomEnabled;
    protected boolean mScaleEnabled = true;
    protected boolean mDrawGridBackground;
    private final Paint mGridBackgroundPaint = new Paint();
    private float mVisibleXRangeMaximum = Float.MAX_VALUE;
    private float mViewXStart = Float.NaN;

    public BarLineChartBase(Context context) {
        super(context);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mXAxis = new XAxis();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
        mAxisRendererLeft = new YAxisRenderer(mViewPortHandler, mAxisLeft, mLeftAxisTransformer);
        mAxisRendererRight = new YAxisRenderer(mViewPortHandler, mAxisRight, mRightAxisTransformer);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        if (renderer != null) {
            mXAxisRenderer = renderer;
        }
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    /** The longest x range shown at once. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange > 0 ? maxXRange : Float.MAX_VALUE;
        invalidate();
    }

    /** Moves the shown window so that it starts at x (as far as the data reaches). */
    public void moveViewToX(float xValue) {
        mViewXStart = xValue;
        invalidate();
    }

    /** Back to the unmoved window at the left end. */
    public void fitScreen() {
        mViewXStart = Float.NaN;
        invalidate();
    }

    /** Offsets are always worked out from the axes and legend; nothing to reset. */
    public void resetViewPortOffsets() {
        invalidate();
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) {
            return;
        }
        mData.notifyDataChanged();
        calcMinMax();
    }

    protected void calcMinMax() {
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        // Both y axes get the range of all data sets together. In the library, each axis gets only
        // the y range of the data sets that depend on it.
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }

    @Override
    protected void drawChart(Canvas canvas) {
        calcMinMax();

        float legend = getLegendHeight();
        float top = dp(6f) + (isLegendOnTop() ? legend : 0f);
        float bottom = dp(2f) + dp(mExtraBottomOffset) + (isLegendOnTop() ? 0f : legend);
        if (mXAxis.isEnabled()) {
            bottom += dp(mXAxis.getTextSize()) + dp(8f);
        }
        float left = Math.max(dp(8f), mAxisRendererLeft.getRequiredWidth());
        float right = Math.max(dp(8f), mAxisRendererRight.getRequiredWidth());
        mViewPortHandler.restrainViewPort(left, top, right, bottom);

        float xMin = mXAxis.getAxisMinimum();
        float xRange = mXAxis.getAxisMaximum() - xMin;
        if (xRange > mVisibleXRangeMaximum) {
            float start = Float.isNaN(mViewXStart) ? xMin : mViewXStart;
            xMin = Math.max(xMin, Math.min(start, mXAxis.getAxisMaximum() - mVisibleXRangeMaximum));
            xRange = mVisibleXRangeMaximum;
        }
        mLeftAxisTransformer.prepareMatrix(xMin, xRange, mAxisLeft.getAxisMinimum(),
                mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum());
        mRightAxisTransformer.prepareMatrix(xMin, xRange, mAxisRight.getAxisMinimum(),
                mAxisRight.getAxisMaximum() - mAxisRight.getAxisMinimum());

        if (mDrawGridBackground) {
            canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        }
        mXAxisRenderer.renderGridLines(canvas);
        mAxisRendererLeft.renderGridLines(canvas);
        mAxisRendererRight.renderGridLines(canvas);
        mXAxisRenderer.renderAxisLine(canvas);
        mAxisRendererLeft.renderAxisLine(canvas);
        mAxisRendererRight.renderAxisLine(canvas);

        int save = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        mRenderer.drawData(canvas);
        canvas.restoreToCount(save);
        mRenderer.drawValues(canvas);

        mXAxisRenderer.renderAxisLabels(canvas);
        mAxisRendererLeft.renderAxisLabels(canvas);
        mAxisRendererRight.renderAxisLabels(canvas);
        drawLegend(canvas);
    }
}
