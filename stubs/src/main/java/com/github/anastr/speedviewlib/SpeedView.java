// Stand-in for the SpeedView gauge library (not served here): only the members this app calls.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.components.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dial gauge: coloured sections along a 270 degree arc, tick marks, and a needle pointing at
 * the current speed within min..max. speedTo moves the needle at once (no animation).
 */
public class SpeedView extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final List<Section> mSections = new ArrayList<>();
    private float mMinSpeed = 0f;
    private float mMaxSpeed = 100f;
    private float mSpeed = 0f;
    private int mMarksNumber = 0;
    private final Paint mSectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mNeedlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public SpeedView(Context context) {
        this(context, null);
    }

    public SpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float width = dpTOpx(20f);
        mSections.add(new Section(0f, .6f, Color.parseColor("#00e676"), width));
        mSections.add(new Section(.6f, .87f, Color.parseColor("#ffeb3b"), width));
        mSections.add(new Section(.87f, 1f, Color.parseColor("#f44336"), width));
        mSectionPaint.setStyle(Paint.Style.STROKE);
        mNeedlePaint.setColor(Color.parseColor("#607d8b"));
        mNeedlePaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.BLACK);
    }

    /** The dial's sections; the list may be changed (e.g. cleared) directly. */
    public List<Section> getSections() {
        return mSections;
    }

    public void addSections(Section... sections) {
        mSections.addAll(Arrays.asList(sections));
        invalidate();
    }

    /**
     * Nothing here checks that min stays below max. The library's gauge throws
     * IllegalArgumentException when min is not smaller than max. Here onDraw just puts the needle
     * at the start of the dial when the range is 0 or less.
     */
    public void setMinSpeed(float minSpeed) {
        mMinSpeed = minSpeed;
        mSpeed = clamp(mSpeed);
        invalidate();
    }

    public void setMaxSpeed(float maxSpeed) {
        mMaxSpeed = maxSpeed;
        mSpeed = clamp(mSpeed);
        invalidate();
    }

    /** Number of tick marks between the two ends of the dial. */
    public void setMarksNumber(int marksNumber) {
        mMarksNumber = Math.max(0, marksNumber);
        invalidate();
    }

    /** Points the needle at the speed, kept within min..max. */
    public void speedTo(float speed) {
        // The needle stays still at the clamped speed. The library's gauge, by default, also makes
        // it tremble around that speed.
        mSpeed = clamp(speed);
        invalidate();
    }

    public float dpTOpx(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    private float clamp(float speed) {
        return Math.max(mMinSpeed, Math.min(mMaxSpeed, speed));
    }

    private float angleOf(float fraction) {
        return START_ANGLE + SWEEP_ANGLE * fraction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float maxWidth = 0f;
        for (Section section : mSections) {
            maxWidth = Math.max(maxWidth, section.getWidth());
        }
        float radius = size / 2f - maxWidth / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        for (Section section : mSections) {
            mSectionPaint.setColor(section.getColor());
            mSectionPaint.setStrokeWidth(section.getWidth());
            canvas.drawArc(mOval, angleOf(section.getStartOffset()),
                    SWEEP_ANGLE * (section.getEndOffset() - section.getStartOffset()), false, mSectionPaint);
        }

        mNeedlePaint.setStrokeWidth(dpTOpx(2f));
        float inner = radius - maxWidth / 2f - dpTOpx(2f);
        for (int i = 1; i <= mMarksNumber; i++) {
            double a = Math.toRadians(angleOf(i / (float) (mMarksNumber + 1)));
            canvas.drawLine(cx + (float) Math.cos(a) * inner, cy + (float) Math.sin(a) * inner,
                    cx + (float) Math.cos(a) * (inner - dpTOpx(8f)), cy + (float) Math.sin(a) * (inner - dpTOpx(8f)),
                    mNeedlePaint);
        }

        float range = mMaxSpeed - mMinSpeed;
        float fraction = range > 0 ? (mSpeed - mMinSpeed) / range : 0f;
        double needle = Math.toRadians(angleOf(fraction));
        mNeedlePaint.setStrokeWidth(dpTOpx(4f));
        canvas.drawLine(cx, cy, cx + (float) Math.cos(needle) * inner * 0.9f,
                cy + (float) Math.sin(needle) * inner * 0.9f, mNeedlePaint);
        canvas.drawCircle(cx, cy, dpTOpx(6f), mNeedlePaint);

        mTextPaint.setTextSize(Math.max(dpTOpx(10f), size / 10f));
        // Only the rounded number is written, with no unit. The library's gauge also shows a unit
        // text next to the speed (Km/h by default).
        canvas.drawText(String.valueOf(Math.round(mSpeed)), cx, cy + radius * 0.6f, mTextPaint);
    }
}
