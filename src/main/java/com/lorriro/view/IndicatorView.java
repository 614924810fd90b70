/*
 * Draws a horizontal row of dots and highlights the one whose 1-based position equals the current
 * value. Each setter stores the count, radius or current position and requests a redraw through
 * postInvalidate. onDraw splits the width into equal slots and centres a dot in each slot, with
 * its top touching the view's top edge.
 */
package com.lorriro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {

    private int CIRCLE_COUNT = 1;
    private int CIRCLE_SELECTED = 1;
    private int SELECTED_COLOR = Color.parseColor("#FFFFFF");
    private int UNSELECTED_COLOR = Color.parseColor("#88FFFFFF");

    private float unit;
    private float radius;
    private Paint selectedPaint;
    private Paint unSelectedPaint;
    private int totalViewHeight;
    private int totalViewWidth;

    public IndicatorView(Context context) {
        super(context);
        initPaints();
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        selectedPaint = new Paint();
        selectedPaint.setColor(SELECTED_COLOR);
        selectedPaint.setAntiAlias(true);

        unSelectedPaint = new Paint();
        unSelectedPaint.setColor(UNSELECTED_COLOR);
        unSelectedPaint.setAntiAlias(true);
    }

    public void setRectCount(int count) {
        this.CIRCLE_COUNT = count;
        this.postInvalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        this.postInvalidate();
    }

    public void setCurrent(int current) {
        this.CIRCLE_SELECTED = current;
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        totalViewHeight = getHeight();
        totalViewWidth = getWidth();

        // The slot width is computed by integer division before it becomes a float. For example,
        // width 300 and count 4 give a slot of 75, dot centres at 37.5, 112.5, 187.5 and 262.5,
        // and a radius capped at 18.75.
        unit = totalViewWidth / CIRCLE_COUNT;

        // The radius is capped at half the height and a quarter of a slot. The cap applies to
        // this draw only, so the configured radius is kept for later draws.
        float radius = this.radius;
        // The height cap also uses integer division, so a height of 25 caps the radius at 12.
        if (radius > (totalViewHeight / 2))
            radius = totalViewHeight / 2;

        if (radius > (unit / 4))
            radius = unit / 4;

        // Positions run from 1 to the count, so a current value of 0 or above the count highlights
        // no dot.
        for (int i = 1; i <= CIRCLE_COUNT; i++) {

            if (i == CIRCLE_SELECTED) {
                canvas.drawCircle(i * unit - unit / 2, radius, radius, selectedPaint);
            } else
                canvas.drawCircle(i * unit - unit / 2, radius, radius, unSelectedPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
