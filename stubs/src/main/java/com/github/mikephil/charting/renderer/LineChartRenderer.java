// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws each data set as a line through its entries in list order (straight, or smooth for
 * HORIZONTAL_BEZIER) with a circle and hole on each entry.
 */
public class LineChartRenderer extends DataRenderer {

    protected final LineChart mChart;
    private final Path mPath = new Path();
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChartRenderer(LineChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void drawData(Canvas c) {
        LineData data = mChart.getData();
        if (data == null) {
            return;
        }
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            // Only HORIZONTAL_BEZIER is curved here, and STEPPED and CUBIC_BEZIER sets are drawn
            // as straight lines, unlike the library.
            boolean smooth = set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER;
            mPath.reset();
            float prevX = 0f;
            float prevY = 0f;
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float x = trans.getPixelX(e.getX());
                float y = trans.getPixelY(e.getY() * mAnimator.getPhaseY());
                if (j == 0) {
                    mPath.moveTo(x, y);
                } else if (smooth) {
                    float midX = (prevX + x) / 2f;
                    mPath.cubicTo(midX, prevY, midX, y, x, y);
                } else {
                    mPath.lineTo(x, y);
                }
                prevX = x;
                prevY = y;
            }
            mRenderPaint.setColor(set.getColor());
            mRenderPaint.setStrokeWidth(dp(set.getLineWidth()));
            c.drawPath(mPath, mRenderPaint);

            float radius = dp(set.getCircleRadius());
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float x = trans.getPixelX(e.getX());
                float y = trans.getPixelY(e.getY() * mAnimator.getPhaseY());
                // Circles and holes are always drawn here, with the hole at half the radius, while
                // the library checks the set's circle and hole switches and its own hole radius.
                mCirclePaint.setColor(set.getCircleColor());
                c.drawCircle(x, y, radius, mCirclePaint);
                mCirclePaint.setColor(set.getCircleHoleColor());
                c.drawCircle(x, y, radius / 2f, mCirclePaint);
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        LineData data = mChart.getData();
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            mValuePaint.setColor(set.getValueTextColor());
            mValuePaint.setTextSize(dp(set.getValueTextSize()));
            IValueFormatter formatter = set.getValueFormatter();
            float lift = dp(set.getCircleRadius()) + dp(3f);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                // The label's y skips the animation phase here, so labels sit at final heights
                // while lines grow, whereas the library scales them by phaseY.
                c.drawText(formatter.getFormattedValue(e.getY(), e, i, mViewPortHandler),
                        trans.getPixelX(e.getX()), trans.getPixelY(e.getY()) - lift, mValuePaint);
            }
        }
    }
}
