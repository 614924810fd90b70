// Stand-in for the BatteryView widget library (not served here): only the members this app calls.
package com.vsk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery drawn on its side, filled to the charge level: red below 20 %, orange below 50 %,
 * green above. While charging a "+" is drawn on it ("++" for fast charging).
 */
public class BatteryView extends View {

    private int mPercentage;
    private boolean mCharging;
    private boolean mFastCharging;
    private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public BatteryView(Context context) {
        this(context, null);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mOutlinePaint.setStyle(Paint.Style.STROKE);
        mOutlinePaint.setColor(Color.DKGRAY);
        mFillPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setFakeBoldText(true);
    }

    /** Charge level, kept within 0..100. */
    public void setBatteryPercentage(int percentage) {
        mPercentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    /**
     * @param charging     whether the battery is being charged
     * @param fastCharging whether it is being fast ("turbo") charged
     */
    public void setBatteryCharging(boolean charging, boolean fastCharging) {
        mCharging = charging;
        mFastCharging = fastCharging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float stroke = 2f * density;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float tip = w * 0.06f;
        float left = getPaddingLeft() + stroke;
        float top = getPaddingTop() + stroke;
        float right = getPaddingLeft() + w - tip - stroke;
        float bottom = getPaddingTop() + h - stroke;

        mOutlinePaint.setStrokeWidth(stroke);
        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, 3 * density, 3 * density, mOutlinePaint);
        mFillPaint.setColor(Color.DKGRAY);
        canvas.drawRect(right, top + (bottom - top) * 0.3f, right + tip, bottom - (bottom - top) * 0.3f, mFillPaint);

        float inset = stroke * 1.5f;
        mFillPaint.setColor(mPercentage < 20 ? Color.parseColor("#e53935")
                : mPercentage < 50 ? Color.parseColor("#fb8c00") : Color.parseColor("#43a047"));
        mRect.set(left + inset, top + inset,
                left + inset + (right - left - 2 * inset) * mPercentage / 100f, bottom - inset);
        canvas.drawRect(mRect, mFillPaint);

        if (mCharging) {
            mTextPaint.setTextSize((bottom - top) * 0.7f);
            canvas.drawText(mFastCharging ? "++" : "+", (left + right) / 2f,
                    (top + bottom) / 2f + mTextPaint.getTextSize() / 3f, mTextPaint);
        }
    }
}
