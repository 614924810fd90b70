// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.renderer.DataRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * A view that holds chart data and draws it through its renderer. Without data it shows the
 * no-data text. The stand-in has no touch gestures or animations; their settings are kept.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    protected T mData;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected DataRenderer mRenderer;
    protected String mNoDataText = "No chart data available.";
    protected boolean mTouchEnabled = true;
    protected float mExtraBottomOffset;
    private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        mData = data;
        notifyDataSetChanged();
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Drops the data; the chart shows its no-data text until data is set again. */
    public void clear() {
        mData = null;
        invalidate();
    }

    /** Works ranges and axes out again after the data was changed. */
    public abstract void notifyDataSetChanged();

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public DataRenderer getRenderer() {
        return mRenderer;
    }

    public void setRenderer(DataRenderer renderer) {
        if (renderer != null) {
            mRenderer = renderer;
        }
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Extra room under the chart, in dp. */
    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mViewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        if (mData == null) {
            if (mNoDataText != null && !mNoDataText.isEmpty()) {
                mInfoPaint.setColor(Color.rgb(247, 189, 51));
                mInfoPaint.setTextAlign(Paint.Align.CENTER);
                mInfoPaint.setTextSize(dp(12f));
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            }
            return;
        }
        // The description text is never drawn. The library draws it in the lower right corner when
        // it is enabled, which is the default.
        drawChart(canvas);
    }

    protected abstract void drawChart(Canvas canvas);

    /** Height the legend takes beside the data, in pixels (0 when it is off, inside or empty). */
    protected float getLegendHeight() {
        if (!mLegend.isEnabled() || mLegend.isDrawInsideEnabled() || !hasLegendEntries()) {
            return 0f;
        }
        return dp(mLegend.getTextSize()) + dp(8f);
    }

    protected boolean isLegendOnTop() {
        return mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
    }

    private boolean hasLegendEntries() {
        for (IDataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** One mark (square, or line for LINE) in the set's colour and its label, per labelled set. */
    protected void drawLegend(Canvas canvas) {
        if (!mLegend.isEnabled() || mData == null || !hasLegendEntries()) {
            return;
        }
        float textSize = dp(mLegend.getTextSize());
        float formSize = dp(8f);
        float gap = dp(6f);
        mLegendPaint.setTextSize(textSize);
        mLegendPaint.setTypeface(mLegend.getTypeface());
        List<? extends IDataSet<? extends Entry>> sets = mData.getDataSets();
        float total = 0f;
        for (IDataSet<? extends Entry> set : sets) {
            if (set.getLabel() != null && !set.getLabel().isEmpty()) {
                total += formSize + gap / 2 + mLegendPaint.measureText(set.getLabel()) + gap;
            }
        }
        // Every alignment other than RIGHT starts at the left edge, so CENTER also lines up left.
        // The library centres the legend for CENTER.
        boolean right = mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT;
        float x = right ? getWidth() - total : dp(4f);
        float baseline = isLegendOnTop() ? dp(4f) + textSize : getHeight() - dp(4f);
        for (IDataSet<? extends Entry> set : sets) {
            String label = set.getLabel();
            if (label == null || label.isEmpty()) {
                continue;
            }
            // Each set gets one mark, in set.getColor(). The library gives a set with several
            // colours one mark per colour and puts the label on the last mark.
            mLegendPaint.setColor(set.getColor());
            float formTop = baseline - textSize / 2f - formSize / 2f;
            // Every form other than LINE, including CIRCLE, NONE and EMPTY, is drawn as a square.
            // The library draws a circle for CIRCLE and no mark for NONE or EMPTY.
            if (mLegend.getForm() == Legend.LegendForm.LINE) {
                mLegendPaint.setStrokeWidth(dp(2f));
                canvas.drawLine(x, formTop + formSize / 2f, x + formSize, formTop + formSize / 2f, mLegendPaint);
            } else {
                canvas.drawRect(x, formTop, x + formSize, formTop + formSize, mLegendPaint);
            }
            x += formSize + gap / 2;
            mLegendPaint.setColor(mLegend.getTextColor());
            canvas.drawText(label, x, baseline, mLegendPaint);
            x += mLegendPaint.measureText(label) + gap;
        }
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
