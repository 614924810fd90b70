package com.lorriro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.lorriro.util.Util;

/**
 * Grid with max and min labels on the left and a filled band rising from the bottom to graphValue.
 * The band animates 2 value units per frame.
 */
public class EnergyGraph extends View {

    // defining object of all items
    private Paint linePaint, textPaint, valuePaint, valueBorderPaint;

    // defining handler for animation
    private Handler animationHandler;
    /**
     * Posting invalidate makes onDraw run again, and onDraw advances animationProgress. Together
     * they form the animation loop.
     */
    private final Runnable animationRunnable = this::invalidate; // animation calling function

    private int leftTextPadding;        // padding to show values in left
    /**
     * Counted in value units, not pixels. valueHeight = pixelPerValue * animationProgress.
     */
    private int animationProgress = 1;  // progress level of animation

    private float progressHeight = 0; // total value height of graph
    private float viewWidth = 0; // total view width
    private float viewHeight = 0; // total view height
    private float textSize = 14; // Text size for text written on left side and graph value on graph
    private float minValue = 0; // min value of the graph, which is 0 here
    private float maxValue = 1000; // max value of the graph
    private float graphValue = 0; // our graph value
    private int numColumns = 6;  // number of columns to be divided as per x-axis
    private int numRows = 10; // number of row to be divided as per y-axis
    private boolean isResetting = false; // check if the graph value is resetting

    public EnergyGraph(Context context) {
        super(context);
        init(context);
    }

    public EnergyGraph(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EnergyGraph(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * setGraph is the function to be called from the outside to set up
     * values for graph. This function takes in max value and graph value
     */
    public void setGraph(float maxValue, float graphValue) {
        // Both fields are assigned before the check, so a call that throws still leaves them set.
        this.maxValue = maxValue;
        this.graphValue = graphValue;
        isResetting = false;

        if (graphValue > maxValue)
            throw new RuntimeException("Graph value should not greater than max value");

        invalidate();
    }

    /**
     * setGraph is the function to be called from the outside and only graph value is required
     */
    public void setGraph(float graphValue) {
        this.graphValue = graphValue;
        isResetting = false;

        // A value above maxValue is stored, but no redraw is requested.
        if (graphValue > maxValue)
            return;

        invalidate();
    }

    /**
     * reSetGraph is the function to be called from the outside to reset the graph values
     */
    public void reSetGraph() {
        // Resetting animates down from the current animationProgress. graphValue becomes 0 once
        // the band reaches the bottom.
        isResetting = true;
        invalidate();
    }

    /**
     * Initiate all properties here
     *
     * @param context as passed from constructor
     */
    private void init(Context context) {
        animationHandler = new Handler();
        // The default of 14 is in dp and is converted to pixels once here.
        textSize = Util.dpToPixels(context, textSize);

        linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#DDDDDD"));
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        valuePaint = new Paint();
        valuePaint.setColor(Color.parseColor("#50ffc400"));
        valuePaint.setStyle(Paint.Style.FILL);

        valueBorderPaint = new Paint();
        valueBorderPaint.setColor(Color.parseColor("#ffc400"));
        valueBorderPaint.setStrokeWidth(5);
        valueBorderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();

        // getting left text padding from text bounds of max value
        textPaint.getTextBounds(String.valueOf(maxValue), 0, String.valueOf(maxValue).length(), bounds);
        // The grid starts 10 px to the right of the width of the maxValue label, e.g. "1000.0".
        leftTextPadding = 10 + bounds.width();

        // draw max and min value labels
        canvas.drawText(String.valueOf(maxValue), 0, bounds.height(), textPaint);
        // The baseline of the min label is the bottom edge of the view.
        canvas.drawText(String.valueOf(minValue), 0, viewHeight, textPaint);


        // draw horizontal lines
        drawHorizontalLine(canvas);

        // draw vertical lines
        drawVerticalLine(canvas);

        // draw graph value on canvas
        drawValue(canvas);
    }

    /**
     * get graph value, max value, height and animate the value
     *
     * @param canvas as passed from onDraw
     */
    private void drawValue(final Canvas canvas) {
        // A zero or negative value draws no band and stops the animation.
        if (graphValue > 0) {

            // Example: height 500 and max 1000 give 0.5 px per unit, so a value of 400 targets 200
            // px.
            float pixelPerValue = viewHeight / maxValue;

            progressHeight = pixelPerValue * graphValue;

            float valueHeight = pixelPerValue * animationProgress;

            if (isResetting) {
                if (valueHeight < 0) valueHeight = 0;
            } else
                valueHeight = valueHeight > progressHeight ? progressHeight : valueHeight;

            @SuppressLint("DrawAllocation")
            Rect rectangle = new Rect(leftTextPadding, (int) (viewHeight - valueHeight), (int) viewWidth, (int) viewHeight);

            // for drawing line above
            canvas.drawLine(leftTextPadding, viewHeight - valueHeight, viewWidth, viewHeight - valueHeight, valueBorderPaint);

            // for graph value over the graph
            canvas.drawText(String.valueOf(graphValue), 0, viewHeight - valueHeight, textPaint);

            // for graph value fill in graph
            canvas.drawRect(rectangle, valuePaint);

            // resetting graph
            if (isResetting) {
                // Shrinks by 2 units per frame until the band is at or below zero height.
                if (valueHeight > 0) {
                    animationProgress = animationProgress - 2;
                    animationHandler.post(animationRunnable);
                } else {
                    graphValue = 0;
                    invalidate();
                }
                // running graph
            } else if (valueHeight < progressHeight) {
                // Grows by 2 units per frame. A value of 400 takes about 200 frames.
                animationProgress = animationProgress + 2;
                animationHandler.post(animationRunnable);
            }
        }
    }

    /**
     * to draw horizontal lines with selected color
     *
     * @param canvas as passed from onDraw
     */
    private void drawHorizontalLine(Canvas canvas) {
        float row = viewHeight / numRows;
        for (int i = 0; i < numRows; i++) {
            // Rows are drawn from the top. The last row line is drawn 2 px above the bottom so it
            // stays inside the view.
            canvas.drawLine(leftTextPadding, i * row, viewWidth, i * row, linePaint);
        }

        // for last line of graph
        canvas.drawLine(leftTextPadding, viewHeight - 2, viewWidth, viewHeight - 2, linePaint);
    }

    /**
     * to draw vertical lines with selected color
     *
     * @param canvas as passed in onDraw method
     */
    private void drawVerticalLine(Canvas canvas) {
        float column = (viewWidth - leftTextPadding) / numColumns;
        for (int i = 0; i < numColumns; i++) {
            canvas.drawLine(leftTextPadding + i * column, 0, leftTextPadding + i * column, viewHeight, linePaint);
        }
        // for last line of graph
        canvas.drawLine(viewWidth - 2, 0, viewWidth - 2, viewHeight, linePaint);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes come only from here. Before the first layout they are 0, so the grid and band
        // collapse.
        viewHeight = h;
        viewWidth = w;
    }
}
