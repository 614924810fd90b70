// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each entry as a bar of the data's bar width centred on the entry's x, from 0 to its
 * value, and writes the value above the bar (or just inside its top).
 */
public class BarChartRenderer extends DataRenderer {

    protected final BarChart mChart;
    private final RectF mBarRect = new RectF();

    public BarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            if (set.getEntryCount() > 0) {
                drawDataSet(c, set, i);
            }
        }
    }

    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        // The whole set is drawn in its one getColor() colour in this stub, while the library
        // colours each bar from the set's colour list when the list holds more than one colour.
        mRenderPaint.setColor(dataSet.getColor());
        for (int j = 0; j < dataSet.getEntryCount(); j++) {
            if (barRect(dataSet, dataSet.getEntryForIndex(j), mBarRect)) {
                drawBar(c, mBarRect, mRenderPaint);
            }
        }
    }

    /** Draws one bar; subclasses may change its shape. */
    protected void drawBar(Canvas c, RectF bar, Paint paint) {
        c.drawRect(bar, paint);
    }

    /** Pixel rectangle of an entry's bar; false when it lies outside the content area. */
    protected boolean barRect(IBarDataSet dataSet, BarEntry entry, RectF out) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float half = mChart.getBarData().getBarWidth() / 2f;
        // Only phaseY is applied here, whereas the library also uses phaseX to limit how many bars
        // an animation draws.
        float y = entry.getY() * mAnimator.getPhaseY();
        float left = trans.getPixelX(entry.getX() - half);
        float right = trans.getPixelX(entry.getX() + half);
        if (right < mViewPortHandler.contentLeft() || left > mViewPortHandler.contentRight()) {
            return false;
        }
        out.set(left, trans.getPixelY(Math.max(y, 0f)), right, trans.getPixelY(Math.min(y, 0f)));
        return true;
    }

    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) {
            return;
        }
        boolean above = mChart.isDrawValueAboveBarEnabled();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            mValuePaint.setColor(set.getValueTextColor());
            mValuePaint.setTextSize(dp(set.getValueTextSize()));
            IValueFormatter formatter = set.getValueFormatter();
            float gap = dp(4.5f);
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                if (!barRect(set, entry, mBarRect)) {
                    continue;
                }
                String text = formatter.getFormattedValue(entry.getY(), entry, i, mViewPortHandler);
                // A negative bar's label also goes from mBarRect.top, the zero line, in this stub,
                // while the library places it past the bar's lower end.
                float y = above ? mBarRect.top - gap : mBarRect.top + gap + mValuePaint.getTextSize();
                c.drawText(text, mBarRect.centerX(), y, mValuePaint);
            }
        }
    }
}
