/*
 * Draws a seven-day bar chart of power cut counts and durations onto its canvas, and recomputes
 * the whole layout on every draw. onDraw measures sample date text to set margins and a grid of 12
 * rows by 7 columns, then draws the headings, the axes with their labels, and one pair of bars for
 * each data point. initMeasures sets the calendar back seven days and drawXYAxis steps it forward
 * one day at a time, so the two must run in that order. Each drawing step resets the text size of
 * the bar and legend paints before using them.
 */
package com.lorriro.product.inverter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PowerCutGraph extends View {

    /**
     * linePaint draws the title, the axis title and the axes; textPaint draws grid lines and tick
     * labels; countPaint and durationPaint fill the blue and red bars, the legend and the value
     * labels.
     */
    private Paint linePaint, countPaint, durationPaint, textPaint;
    /**
     * Layout sizes in pixels, rebuilt by initMeasures on each draw from the canvas size and the
     * measured text.
     */
    private float unitWidth, unitHeight, textW, textH, barWidth, textBoldW, textBoldH;
    /**
     * Canvas size and padding; nothing in this class changes pRight from zero, so the grid runs to
     * the right edge.
     */
    private int width, height, pTop = 0;
    private int pBottom = 0;
    private int pLeft = 0;
    private int pRight = 0;
    /**
     * Shared state: initMeasures sets it seven days back and drawXYAxis steps it forward. A new
     * instance on each draw keeps the labels from drifting across redraws.
     */
    private Calendar calendar;
    private SimpleDateFormat simpleDateFormat;

    /**
     * Each entry fills one day column in list order, and the first entry goes in the first column.
     */
    private ArrayList<DataPoint> dataPoints = new ArrayList<>();

    public PowerCutGraph(Context context) {
        super(context);
        initComponents(context);
    }

    public PowerCutGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents(context);
    }

    public PowerCutGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponents(context);
    }

    private void initComponents(Context context) {
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(Color.BLACK);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(4);
        linePaint.setTextSize(36);
        linePaint.setTextAlign(Paint.Align.CENTER);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);

        textPaint.setColor(Color.GRAY);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(24);

        textPaint.setTextAlign(Paint.Align.CENTER);

        countPaint = new Paint();
        countPaint.setStyle(Paint.Style.FILL);

        countPaint.setColor(Color.BLUE);
        countPaint.setAntiAlias(true);

        durationPaint = new Paint();
        durationPaint.setStyle(Paint.Style.FILL);
        durationPaint.setColor(Color.RED);
        durationPaint.setAntiAlias(true);
    }

    /**
     * Keeps the given list itself and calls invalidate, so onDraw runs again with it.
     */
    public void setDataPoints(ArrayList<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas dimensions are read on every draw, so every layout value below follows the
        // current canvas.
        width = canvas.getWidth();
        height = canvas.getHeight();
        initMeasures();
        drawHeadings(canvas);
        drawXYAxis(canvas);
        drawData(canvas);
    }

    /**
     * Measures the first two characters of a date label (the day digits) in both text paints, and
     * sizes the margins from the bold measure. Example: a canvas height of 800, textBoldH of 26
     * and textH of 17 give pTop and pBottom of 52, and unitHeight of (800 − 121) / 12 ≈ 56.6
     * pixels per grid row.
     */
    private void initMeasures() {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        simpleDateFormat = new SimpleDateFormat("dd-MMM");
        // Set seven days back, so the seven one-day steps in drawXYAxis end on today.
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        Rect textBound = new Rect();
        Rect boldTextBound = new Rect();
        textPaint.getTextBounds(simpleDateFormat.format(calendar.getTime()), 0, 2, textBound);
        linePaint.getTextBounds(simpleDateFormat.format(calendar.getTime()), 0, 2, boldTextBound);
        textW = textBound.width();
        textH = textBound.height();
        textBoldW = boldTextBound.width();
        textBoldH = boldTextBound.height();
        pTop = (int) textBoldH * 2;
        pBottom = (int) textBoldH * 2;
        pLeft = (int) textBoldW * 2;
        unitHeight = (height - (pTop + pBottom + textH)) / 12f;
        unitWidth = (width - (pLeft + pRight + textW)) / 7f;
        // Each column is split into sixths, and one sixth is the width of each bar.
        barWidth = unitWidth / 6f;
    }

    private void drawHeadings(Canvas canvas) {


        countPaint.setTextSize(36);
        durationPaint.setTextSize(36);
        canvas.drawText("Power cut Trends (Last 7 days)", width / 2, textBoldH, linePaint);
        Path path = new Path();
        // The path runs from bottom to top at x = textBoldW, so the axis title is drawn rotated
        // and reads upward.
        path.moveTo(textBoldW, height);
        path.lineTo(textBoldW, 0f);
        canvas.drawTextOnPath("Power cut Count/Duration(Hrs)", path, 0, 0, linePaint);
        // The count legend starts just past the y-axis line plus one bold text height; the
        // duration legend starts at the horizontal centre.
        int startX = (int) (pLeft + (textW + (textW / 2)) + textBoldH);
        Rect countRect = new Rect(startX, (int) (height - textBoldH), (int) (startX + textBoldH), height);
        canvas.drawRect(countRect, countPaint);
        canvas.drawText("Power cut count", startX + textBoldH, height, countPaint);
        Rect durationRect = new Rect(width / 2, (int) (height - textBoldH), (int) ((width / 2) + textBoldH), height);
        canvas.drawRect(durationRect, durationPaint);
        canvas.drawText("Power cut duration", (width / 2) + textBoldH, height, durationPaint);

    }

    private void drawXYAxis(Canvas canvas) {
        // Draws thirteen grid lines labelled 0 to 24 in steps of two, so one grid row stands for
        // two units of count or duration.
        for (int i = 0; i < 13; i++) {
            canvas.drawText(String.valueOf(i * 2), (textW / 2) + pLeft, (height - (unitHeight * i)) - (pBottom + textH) + textH / 2, textPaint);
            canvas.drawLine(textW + (textW / 2) + pLeft, height - (unitHeight * i) - (pBottom + textH), width - pRight, height - (unitHeight * i) - (pBottom + textH), textPaint);
        }

        // The labels run from six days ago to today, each placed one bar width left of its
        // column's right edge.
        for (int i = 1; i < 8; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            canvas.drawText(
                    simpleDateFormat.format(calendar.getTime()),
                    pLeft + (unitWidth * i) - (barWidth),
                    height - (pBottom) + textH / 2,
                    textPaint
            );
        }
        canvas.drawLine(textW + (textW / 2) + pLeft, pTop, textW + (textW / 2) + pLeft, height - (pBottom + textH), linePaint);
        canvas.drawLine(textW + (textW / 2) + pLeft, height - (pBottom + textH), width - pRight, height - (pBottom + textH), linePaint);
    }

    private void drawData(Canvas canvas) {
        countPaint.setTextSize(24);
        durationPaint.setTextSize(24);
        // Same value as barWidth: each bar is one sixth of a column wide.
        float startPoint = unitWidth / 6f;
        for (int i = 0; i < dataPoints.size(); i++) {
            DataPoint dataPoint = dataPoints.get(i);
            // Halved because one grid row is two units, so a count of 5 gives a bar 2.5 rows tall.
            float countHeight = ((dataPoint.count / 2) * unitHeight);
            float durationHeight = ((dataPoint.duration / 2) * unitHeight);
            // Shared edge between the duration bar (left) and the count bar (right)
            int barX = (int) ((pLeft + ((i + 1) * unitWidth)) - (startPoint));
            // Example: pLeft 40 and unitWidth 120 give startPoint 20 and, for the first point,
            // barX 140. The duration bar then spans 120 to 140 and the count bar 140 to 160.
            Rect durationRect =
                    new Rect((int) (barX - startPoint),
                            (int) (height - (pBottom + textH) - durationHeight),
                            barX,
                            (int) (height - (pBottom + textH)));
            Rect countRect =
                    new Rect(barX,
                            (int) (height - (pBottom + textH) - countHeight),
                            (int) (barX + startPoint),
                            (int) (height - (pBottom + textH)));
            canvas.drawRect(durationRect, durationPaint);
            canvas.drawRect(countRect, countPaint);

            // The duration label is pulled left by one label width to sit over its bar; both
            // labels have their baseline at the bar top.
            canvas.drawText(String.format("%.01f", dataPoint.duration), durationRect.left - textW, durationRect.top, durationPaint);
            canvas.drawText(String.format("%.01f", dataPoint.count), countRect.left, countRect.top, countPaint);
        }
    }

    /**
     * One day's values; each unit is drawn half a grid row tall.
     */
    public static class DataPoint {
        public float count, duration;
    }
}
