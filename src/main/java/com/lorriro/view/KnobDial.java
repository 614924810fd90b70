package com.lorriro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

/**
 * Drawing and touch geometry shared by Knob, Knob2 and Knob3. The dial runs clockwise over 270
 * degrees, from the lower left (first state) to the lower right (last state), with the gap at
 * the bottom.
 */
final class KnobDial {

    static final float START_ANGLE = 135f;
    static final float SWEEP_ANGLE = 270f;

    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float stroke;

    KnobDial(Context context) {
        stroke = 6 * context.getResources().getDisplayMetrics().density;
        facePaint.setColor(Color.parseColor("#ECEFF1"));
        trackPaint.setColor(Color.parseColor("#B0BEC5"));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.set(trackPaint);
        progressPaint.setColor(Color.parseColor("#1E88E5"));
        indicatorPaint.setColor(Color.parseColor("#0D47A1"));
        markerPaint.setColor(Color.parseColor("#E53935"));
        markerPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
        markerPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float radius(View view) {
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        return Math.max(0, Math.min(width, height) / 2f - stroke);
    }

    private float centerX(View view) {
        return view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 2f;
    }

    private float centerY(View view) {
        return view.getPaddingTop() + (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 2f;
    }

    /**
     * Where a touch point lies along the dial, from 0 (first state) to 1 (last state). A point in
     * the gap at the bottom goes to the nearer end.
     */
    float fractionAt(View view, float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - centerY(view), x - centerX(view)));
        double along = (angle - START_ANGLE + 720) % 360;
        if (along > SWEEP_ANGLE) {
            along = along < SWEEP_ANGLE + (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        return (float) (along / SWEEP_ANGLE);
    }

    /**
     * The face (the drawable, or a plain disc), the track, the part of the track up to the state
     * and a dot at the state.
     */
    void draw(Canvas canvas, View view, Drawable face, float fraction) {
        float cx = centerX(view);
        float cy = centerY(view);
        float r = radius(view);
        if (face != null) {
            face.setBounds(Math.round(cx - r), Math.round(cy - r), Math.round(cx + r), Math.round(cy + r));
            face.draw(canvas);
        } else {
            canvas.drawCircle(cx, cy, r - stroke, facePaint);
        }
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * fraction, false, progressPaint);
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
        canvas.drawCircle((float) (cx + r * Math.cos(angle)), (float) (cy + r * Math.sin(angle)), stroke * 1.5f, indicatorPaint);
    }

    /**
     * A small dot just inside the track at the given place, with the label next to it.
     */
    void drawMarker(Canvas canvas, View view, float fraction, String label) {
        float cx = centerX(view);
        float cy = centerY(view);
        float r = radius(view) - stroke * 3;
        double angle = Math.toRadians(START_ANGLE + SWEEP_ANGLE * fraction);
        canvas.drawCircle((float) (cx + r * Math.cos(angle)), (float) (cy + r * Math.sin(angle)), stroke / 2, markerPaint);
        if (label != null) {
            float lr = r - stroke * 3;
            canvas.drawText(label, (float) (cx + lr * Math.cos(angle)), (float) (cy + lr * Math.sin(angle)) - (markerPaint.ascent() + markerPaint.descent()) / 2, markerPaint);
        }
    }
}
