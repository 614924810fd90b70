// Stand-in for the SimpleRatingBar library (not served here): only the members this app calls.
package com.willy.ratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of five stars, filled up to the rating. Touching or dragging sets the rating to the star
 * under the finger (whole stars); the listener hears of every change.
 */
public class ScaleRatingBar extends View {

    public interface OnRatingChangeListener {
        void onRatingChange(ScaleRatingBar ratingBar, float rating, boolean fromUser);
    }

    /**
     * Fixed at five stars here, while the library takes its star count from the srb_numStars
     * attribute or setNumStars.
     */
    private static final int NUM_STARS = 5;

    private float mRating;
    private OnRatingChangeListener mListener;
    private final Paint mFilledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();

    public ScaleRatingBar(Context context) {
        this(context, null);
    }

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * No XML attributes are read in this stub, whereas the library applies ones such as
     * srb_rating, srb_stepSize and srb_isIndicator when the view is inflated.
     */
    public ScaleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFilledPaint.setColor(Color.parseColor("#ffb300"));
        mEmptyPaint.setColor(Color.parseColor("#bdbdbd"));
        setClickable(true);
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        mListener = listener;
    }

    public float getRating() {
        return mRating;
    }

    /** Sets the rating (0 to 5) as if not done by the user. */
    public void setRating(float rating) {
        setRating(rating, false);
    }

    private void setRating(float rating, boolean fromUser) {
        float value = Math.max(0f, Math.min(NUM_STARS, rating));
        if (value == mRating) {
            return;
        }
        mRating = value;
        invalidate();
        if (mListener != null) {
            mListener.onRatingChange(this, mRating, fromUser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float starWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) NUM_STARS;
            if (starWidth > 0) {
                setRating((float) Math.ceil((event.getX() - getPaddingLeft()) / starWidth), true);
            }
            if (action == MotionEvent.ACTION_UP) {
                performClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int star = (int) (36 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(
                resolveSize(star * NUM_STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(star + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float starWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) NUM_STARS;
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(starWidth, height) * 0.45f;
        float cy = getPaddingTop() + height / 2f;
        for (int i = 0; i < NUM_STARS; i++) {
            float cx = getPaddingLeft() + starWidth * (i + 0.5f);
            mStar.reset();
            for (int p = 0; p < 10; p++) {
                double angle = Math.toRadians(-90 + p * 36);
                float r = p % 2 == 0 ? radius : radius * 0.45f;
                float x = cx + (float) Math.cos(angle) * r;
                float y = cy + (float) Math.sin(angle) * r;
                if (p == 0) {
                    mStar.moveTo(x, y);
                } else {
                    mStar.lineTo(x, y);
                }
            }
            mStar.close();
            // Each star is a drawn path in one of two fixed colours, whereas the library draws its
            // srb_drawableEmpty and srb_drawableFilled images.
            canvas.drawPath(mStar, i < mRating ? mFilledPaint : mEmptyPaint);
        }
    }
}
