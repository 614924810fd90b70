/*
 * Draws a load-percentage chart frame: a title across the top, the same title running up the left
 * edge, a legend at the bottom, a Y scale from 0% to 120%, and X labels for the last seven days.
 * Each onDraw recomputes padding and step sizes from the current canvas size and text bounds, then
 * draws the headings and the axes. setDataPoints replaces the list and asks for a redraw.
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

import com.lorriro.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LoadGraph extends View
{

    private Paint linePaint;
    private Paint textPaint;
    private Paint loadPaint;

    private int width;
    private int height;

    private float textBoldH;
    private float textBoldW;
    private SimpleDateFormat simpleDateFormat;
    private Calendar calendar;
    public LoadGraph(Context context) {
        super(context);
        initComponents(context);
    }

    public LoadGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents(context);
    }

    public LoadGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initComponents(context);
    }

    /**
     * linePaint serves both the axis lines (4 px stroke) and the 36 px heading text. textPaint
     * draws the smaller gray labels, and loadPaint fills the blue legend box and its caption.
     */
    private void initComponents(Context context)
    {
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

        loadPaint = new Paint();
        loadPaint.setStyle(Paint.Style.FILL);
        loadPaint.setColor(Color.BLUE);
        loadPaint.setAntiAlias(true);
    }

    private int pTop = 0;
    private int pBottom = 0;
    private int pLeft = 0;
    private int pRight = 0;
    private float textW;
    private float textH;
    private float unitHeight;
    private float unitWidth;
    private float barWidth;
    private ArrayList<DataPoint> dataPoints = new ArrayList<>();



    public class DataPoint
    {
        private float count;
    }

    /**
     * Stores the list reference as given, and invalidate() schedules a new onDraw.
     */
    public void setDataPoints(ArrayList<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = canvas.getWidth();
        height = canvas.getHeight();

        // initMeasures must run before drawXYAxis. It resets the calendar to seven days back,
        // which drawXYAxis then advances, so the dates do not drift across redraws.
        initMeasures();
        drawHeadings(canvas);
        drawXYAxis(canvas);
        drawData(canvas);
    }

    private void initMeasures()
    {
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        simpleDateFormat = new SimpleDateFormat("dd-MMM");

        // Stepping back seven days here, then forward one day per label in drawXYAxis, yields
        // labels from six days ago through today.
        calendar.add(Calendar.DATE, -7);

        Rect textRect = new Rect();
        Rect textBoldRect = new Rect();
        // Only the first two characters of the "dd-MMM" date (the day digits) are measured, giving
        // a reference text size for each paint.
        textPaint.getTextBounds(simpleDateFormat.format(calendar.getTime()), 0, 2, textRect);
        linePaint.getTextBounds(simpleDateFormat.format(calendar.getTime()), 0, 2, textBoldRect);

        textW = textRect.width();
        textH = textRect.height();
        textBoldW = textBoldRect.width();
        textBoldH = textBoldRect.height();

        // Padding scales with the bold text: top and bottom are two bold heights, and left is two
        // bold widths. pRight stays 0.
        pTop    = 2*(int)textBoldH;
        pBottom = 2*(int)textBoldH;
        pLeft   = 2*(int)textBoldW;

        // Twelve steps separate the 13 Y labels. For example, height 600, textBoldH 26 and textH
        // 17 give pTop = pBottom = 52 and unitHeight = (600 − 121) / 12 ≈ 39.9. The width is split
        // into seven columns, and barWidth is a sixth of a column.
        unitHeight = (height - (pTop + pBottom + textH))/12.0f;
        unitWidth  = (width - (pLeft + pRight + textW))/7.0f;
        barWidth   = unitWidth/6.0f;
    }

    private void drawHeadings(Canvas canvas)
    {
        loadPaint.setTextSize(36);
        canvas.drawText(getContext().getString(R.string.load_percentage), width/2, textBoldH, linePaint);
        Path textPath = new Path();
        // The path runs from bottom to top at x = textBoldW, so the title reads upward along the
        // left edge.
        textPath.moveTo(textBoldW, height);
        textPath.lineTo(textBoldW, 0);

        canvas.drawTextOnPath(getContext().getString(R.string.load_percentage), textPath, 0, 0, linePaint);

        // The legend box is 2 × textBoldH wide and textBoldH / 2 tall, placed against the bottom
        // edge, with its caption drawn just to its right.
        int left = (int)((textW + (textW/2.0f)) + pLeft + textBoldH);

        Rect rect = new Rect(left, (int)(height - (textBoldH/2.0f)),
                (int)(left + (2.0f * textBoldH)), height);

        canvas.drawRect(rect, loadPaint);
        canvas.drawText(getContext().getString(R.string.load_on_dups), left +(2.0f * textBoldH), height, loadPaint);
    }

    private void drawXYAxis(Canvas canvas)
    {
        // i from 0 to 12 gives the labels 0% to 120%. Each baseline sits i steps above the X axis
        // at height − (pBottom + textH), shifted down by half a text height.
        for(int i = 0; i < 13; i++)
        {
            String label = (int)(i*10) + "%";
            canvas.drawText(label, (textW/2.0f) + pLeft, (height - (i*unitHeight) - (pBottom+textH)+(textH/2.0f)), textPaint);
        }

        for(int i = 1; i < 8; i++)
        {
            // The date is advanced before each label is drawn, so the first label is six days ago
            // and the last is today. Each label sits barWidth to the left of its column's right
            // edge.
            calendar.add(Calendar.DATE, 1);
            canvas.drawText(simpleDateFormat.format(calendar.getTime()), pLeft + ((i*unitWidth) - barWidth), (height - pBottom+(textH/2.0f)), textPaint);
        }

        //-----------------------Y Axis-----------------------
        canvas.drawLine(pLeft + (2*textW), pTop, pLeft + (2 * textW), (height - (pBottom+textH)), linePaint);
        //-----------------------X Axis-----------------------
        canvas.drawLine(pLeft + (2 * textW), (height - (pBottom+textH)), width - pRight, (height - (pBottom+textH)), linePaint);

    }

    private void drawData(Canvas canvas)
    {

    }

}
