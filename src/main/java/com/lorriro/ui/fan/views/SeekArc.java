/*
 * Draws a grey track arc, a progress arc over it and a round thumb at the end of the progress, all
 * sized from the padded view and an 8 dp stroke. progressAt turns touches into progress using the
 * same angle convention as drawing. Every change goes through updateProgress, which clamps the
 * value, redraws and tells the listener. A drag runs from ACTION_DOWN to ACTION_UP or
 * ACTION_CANCEL, and isTracking ties the start and stop callbacks together.
 */
package com.lorriro.ui.fan.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar bent into an arc of 270 degrees, open at the bottom, with progress from 0 to 100.
 * Dragging along the arc sets the progress; delayTouch makes it ignore touches for a while.
 */
public class SeekArc extends View {

    /**
     * Told of progress changes, from a drag or from setProgress, and of the start and end of a
     * drag.
     */
    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc, int progress, boolean fromUser);
    }

    /**
     * Canvas angles run clockwise from the positive x axis, so 135 is lower left and a 270 sweep
     * ends at 45, lower right, leaving a 90 degree gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;
    private static final int MAX = 100;

    private int progress = 0;
    /**
     * Uptime in milliseconds before which ACTION_DOWN is refused; 0 allows touches at once.
     */
    private long touchAllowedAt = 0;
    private boolean isTracking = false;
    private OnSeekArcChangeListener onSeekArcChangeListener;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    /**
     * 8 dp in pixels, used as the stroke width, the thumb radius and the inset that keeps the
     * thumb inside the view.
     */
    private final float stroke;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        stroke = 8 * getResources().getDisplayMetrics().density;
        arcPaint.setColor(Color.parseColor("#CFD8DC"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        // Copies the finished track paint so the progress arc gets the same style, width and round
        // caps; only the colour then differs.
        progressPaint.set(arcPaint);
        progressPaint.setColor(Color.parseColor("#F9A825"));
        thumbPaint.setColor(Color.parseColor("#E65100"));
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener onSeekArcChangeListener) {
        this.onSeekArcChangeListener = onSeekArcChangeListener;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Sets the progress, limited to 0..100, and reports it as not from the user.
     */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    /**
     * Touches are ignored for the next millis milliseconds.
     */
    public void delayTouch(int millis) {
        touchAllowedAt = SystemClock.uptimeMillis() + millis;
    }

    private void updateProgress(int newProgress, boolean fromUser) {
        // Clamps the value, for example 150 to 100 and -5 to 0; the listener is called even when
        // the value did not change.
        progress = Math.max(0, Math.min(MAX, newProgress));
        invalidate();
        if (onSeekArcChangeListener != null) {
            onSeekArcChangeListener.onProgressChanged(this, progress, fromUser);
        }
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float radius() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the smaller content side, less one stroke: for 200 by 160 px of content that is 80
        // px less 8 dp. It is never negative.
        return Math.max(0, Math.min(width, height) / 2f - stroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = centerX();
        float cy = centerY();
        float r = radius();
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        float sweep = SWEEP_ANGLE * progress / MAX;
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        // Puts the thumb at the end of the progress arc: progress 50 gives 135 + 135 = 270
        // degrees, straight above the centre, since y grows downward.
        double angle = Math.toRadians(START_ANGLE + sweep);
        canvas.drawCircle((float) (cx + r * Math.cos(angle)), (float) (cy + r * Math.sin(angle)), stroke, thumbPaint);
    }

    private int progressAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - centerY(), x - centerX()));
        // atan2 gives -180..180 degrees, measured clockwise on screen; adding 720 keeps the value
        // positive before the modulo. A touch straight above the centre gives -90, so (-90 - 135 +
        // 720) % 360 = 135, which is progress 50.
        double along = (angle - START_ANGLE + 720) % 360;
        if (along > SWEEP_ANGLE) {
            // In the gap at the bottom: the nearer end.
            along = along < SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        return (int) Math.round(along / SWEEP_ANGLE * MAX);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false refuses the gesture, so the rest of it is not delivered here.
                if (SystemClock.uptimeMillis() < touchAllowedAt) {
                    return false;
                }
                isTracking = true;
                // Stops scrolling parents from taking the drag away while the finger moves along
                // the arc.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (onSeekArcChangeListener != null) {
                    onSeekArcChangeListener.onStartTrackingTouch(this);
                }
                updateProgress(progressAt(event.getX(), event.getY()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isTracking) {
                    int touched = progressAt(event.getX(), event.getY());
                    // Moves that land on the same whole value do not call the listener.
                    if (touched != progress) {
                        updateProgress(touched, true);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isTracking) {
                    isTracking = false;
                    // Gives interception back to the parents once the drag ends.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (onSeekArcChangeListener != null) {
                        onSeekArcChangeListener.onStopTrackingTouch(this, progress, true);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
