/*
 * Draws a spinner whose angle comes from the time elapsed since attach rather than from a stored
 * counter. The start time is reset on attach, and each draw derives the angle from the clock and
 * requests the next frame while the view is shown. Measuring asks for a square of fixed
 * density-scaled size, and the arc is sized from the shorter side, so a non-square view still
 * shows a centred circle.
 */
package com.lorriro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate progress indicator: a white arc that turns once a second while the view is shown.
 */
public class SpinView extends View {

    private static final long TURN_DURATION = 1000;
    private static final float DEFAULT_SIZE_DP = 40;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private long mStartTime;

    public SpinView(Context context) {
        this(context, null);
    }

    public SpinView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 40 dp scaled by density, e.g. 120 px at density 3; resolveSize lets an exact or at-most
        // spec from the parent override it.
        int size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resetting here makes the arc start from angle 0 each time the view is attached.
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        mPaint.setStrokeWidth(stroke);
        // The oval is inset by a full stroke width on each side, so the stroke, which is centred
        // on the oval's edge, stays inside the square; with size 120 the stroke is 12 and the oval
        // is 96 px wide.
        float left = (getWidth() - size) / 2f + stroke;
        float top = (getHeight() - size) / 2f + stroke;
        mOval.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
        // The remainder keeps the angle within one turn: 2500 ms elapsed gives 500, so the angle
        // is 180.
        long elapsed = (System.currentTimeMillis() - mStartTime) % TURN_DURATION;
        float angle = 360f * elapsed / TURN_DURATION;
        // A 270-degree sweep leaves a quarter gap, which is what makes the turning visible.
        canvas.drawArc(mOval, angle, 270, false, mPaint);
        // A hidden view stops asking for frames.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
