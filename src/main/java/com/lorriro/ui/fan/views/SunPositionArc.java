/*
 * Draws the upper half of a circle whose centre sits on the bottom padding line, and places the
 * sun on it at the angle given by progress. setProgress and setSunImage only store their value and
 * ask for a redraw.
 */
package com.lorriro.ui.fan.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Half circle over the day: the sun sits at the hour given as progress, from 0 at the left end
 * to 24 at the right end. It is drawn with the sun image once one is set, else as a yellow disc.
 */
public class SunPositionArc extends View {

    private static final int MAX = 24;

    private int progress = 0;
    private Drawable sunImage;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float sunRadius;

    public SunPositionArc(Context context) {
        this(context, null);
    }

    public SunPositionArc(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SunPositionArc(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // 14 dp in pixels, used for both the disc and the image bounds.
        sunRadius = 14 * density;
        arcPaint.setColor(Color.parseColor("#FFB300"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(2 * density);
        sunPaint.setColor(Color.parseColor("#FDD835"));
    }

    /**
     * The hour of day, limited to 0..24.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setSunImage(Drawable sunImage) {
        this.sunImage = sunImage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft() + sunRadius;
        float right = getWidth() - getPaddingRight() - sunRadius;
        float bottom = getHeight() - getPaddingBottom();
        // The sun is inset by its radius at the sides and needs a full diameter above the top. The
        // radius is therefore the smaller of half the inset width and the height left after that
        // diameter, and never negative.
        float radius = Math.max(0, Math.min((right - left) / 2, bottom - getPaddingTop() - sunRadius * 2));
        float cx = (left + right) / 2;
        arcRect.set(cx - radius, bottom - radius, cx + radius, bottom + radius);
        // Runs from 180 clockwise through 270 (the top) to 360, the right end.
        canvas.drawArc(arcRect, 180, 180, false, arcPaint);
        // Progress 0 gives 180 degrees (left), 12 gives 270 (top) and 24 gives 360 (right).
        double angle = Math.toRadians(180 + 180.0 * progress / MAX);
        float sunX = (float) (cx + radius * Math.cos(angle));
        float sunY = (float) (bottom + radius * Math.sin(angle));
        if (sunImage != null) {
            // The image is stretched into a square of twice sunRadius, centred on the sun
            // position.
            sunImage.setBounds(Math.round(sunX - sunRadius), Math.round(sunY - sunRadius),
                    Math.round(sunX + sunRadius), Math.round(sunY + sunRadius));
            sunImage.draw(canvas);
        } else {
            canvas.drawCircle(sunX, sunY, sunRadius, sunPaint);
        }
    }
}
