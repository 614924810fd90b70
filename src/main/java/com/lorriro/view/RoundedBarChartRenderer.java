package com.lorriro.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Bar renderer that draws each bar with rounded corners. The radius is in pixels and is kept to
 * half the bar's width and height, so narrow or short bars stay rounded pills.
 */
public class RoundedBarChartRenderer extends BarChartRenderer {

    private float mRadius;

    public RoundedBarChartRenderer(BarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    public void setmRadius(float radius) {
        this.mRadius = radius;
    }

    @Override
    protected void drawBar(Canvas c, RectF bar, Paint paint) {
        float radius = Math.min(mRadius, Math.min(bar.width(), bar.height()) / 2f);
        c.drawRoundRect(bar, radius, radius, paint);
    }
}
