// Stand-in for the MultiSlider library (the served 1.2 lacks what this app calls): only the members this app calls.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal slider over 0..100 with one or more thumbs, each kept within its own min..max.
 * A thumb exists once it is asked for with getThumb(index) (thumbs 0..index are made), so a screen
 * that uses thumbs 0 and 1 shows two. Dragging moves the nearest thumb; the tracking listener
 * hears when a drag starts and stops, the value listener of every value change.
 */
public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public interface OnTrackingChangeListener {
        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int value);
    }

    /** One thumb: its value and the range it may move in. */
    public class Thumb {

        private int mMin = mScaleMin;
        private int mMax = mScaleMax;
        private int mValue = mScaleMin;

        public int getValue() {
            return mValue;
        }

        /** Moves the thumb to the value, kept within the thumb's range. */
        public Thumb setValue(int value) {
            int clamped = Math.max(mMin, Math.min(mMax, value));
            if (clamped != mValue) {
                mValue = clamped;
                invalidate();
                if (mValueListener != null) {
                    mValueListener.onValueChanged(MultiSlider.this, this, mThumbs.indexOf(this), mValue);
                }
            }
            return this;
        }

        public int getMin() {
            return mMin;
        }

        /** The lowest value of this thumb; a lower value moves up to it. */
        public Thumb setMin(int min) {
            mMin = Math.max(mScaleMin, min);
            if (mValue < mMin) {
                setValue(mMin);
            }
            return this;
        }

        public int getMax() {
            return mMax;
        }

        /** The highest value of this thumb; a higher value moves down to it. */
        public Thumb setMax(int max) {
            mMax = Math.min(mScaleMax, max);
            if (mValue > mMax) {
                setValue(mMax);
            }
            return this;
        }
    }

    private final int mScaleMin = 0;
    private final int mScaleMax = 100;
    private final List<Thumb> mThumbs = new ArrayList<>();
    private OnThumbValueChangeListener mValueListener;
    private OnTrackingChangeListener mTrackingListener;
    private Thumb mDragged;
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mTrackPaint.setColor(Color.LTGRAY);
        mTrackPaint.setStrokeWidth(4 * density);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mRangePaint.setColor(Color.parseColor("#1e88e5"));
        mRangePaint.setStrokeWidth(4 * density);
        mRangePaint.setStrokeCap(Paint.Cap.ROUND);
        mThumbPaint.setColor(Color.parseColor("#1565c0"));
    }

    /** The thumb at the index; missing thumbs up to it are made, the first at 0 and later ones at 100. */
    public Thumb getThumb(int index) {
        while (mThumbs.size() <= index) {
            Thumb thumb = new Thumb();
            thumb.mValue = mThumbs.isEmpty() ? mScaleMin : mScaleMax;
            mThumbs.add(thumb);
            invalidate();
        }
        return mThumbs.get(index);
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        mValueListener = listener;
    }

    public void setOnTrackingChangeListener(OnTrackingChangeListener listener) {
        mTrackingListener = listener;
    }

    private float radius() {
        return 10 * getResources().getDisplayMetrics().density;
    }

    private float trackLeft() {
        return getPaddingLeft() + radius();
    }

    private float trackWidth() {
        return Math.max(1f, getWidth() - getPaddingRight() - radius() - trackLeft());
    }

    private float xOf(int value) {
        return trackLeft() + (value - mScaleMin) * trackWidth() / (mScaleMax - mScaleMin);
    }

    private int valueAt(float x) {
        return Math.round(mScaleMin + (x - trackLeft()) * (mScaleMax - mScaleMin) / trackWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mThumbs.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragged = nearestThumb(event.getX());
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mTrackingListener != null) {
                    mTrackingListener.onStartTrackingTouch(this, mDragged, mDragged.getValue());
                }
                mDragged.setValue(valueAt(event.getX()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragged != null) {
                    mDragged.setValue(valueAt(event.getX()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragged != null) {
                    Thumb thumb = mDragged;
                    mDragged = null;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        thumb.setValue(valueAt(event.getX()));
                        performClick();
                    }
                    if (mTrackingListener != null) {
                        mTrackingListener.onStopTrackingTouch(this, thumb, thumb.getValue());
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The thumb closest to x that can move towards it (ties go to the later thumb when x is right of it). */
    private Thumb nearestThumb(float x) {
        int target = valueAt(x);
        Thumb best = mThumbs.get(0);
        int bestDistance = Integer.MAX_VALUE;
        for (Thumb thumb : mThumbs) {
            int distance = Math.abs(thumb.getValue() - target);
            if (distance < bestDistance || (distance == bestDistance && target > thumb.getValue())) {
                best = thumb;
                bestDistance = distance;
            }
        }
        return best;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * radius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(xOf(mScaleMin), cy, xOf(mScaleMax), cy, mTrackPaint);
        if (mThumbs.size() > 1) {
            int low = mThumbs.get(0).getValue();
            int high = mThumbs.get(mThumbs.size() - 1).getValue();
            canvas.drawLine(xOf(Math.min(low, high)), cy, xOf(Math.max(low, high)), cy, mRangePaint);
        } else if (mThumbs.size() == 1) {
            canvas.drawLine(xOf(mScaleMin), cy, xOf(mThumbs.get(0).getValue()), cy, mRangePaint);
        }
        for (Thumb thumb : mThumbs) {
            canvas.drawCircle(xOf(thumb.getValue()), cy, radius(), mThumbPaint);
        }
    }
}
