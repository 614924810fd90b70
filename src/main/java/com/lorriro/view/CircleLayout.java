/*
 * Draws a circle split into three equal pie wedges labelled 50%, 75% and 100%, with an accent disc
 * and a logo in the middle, and reports a tap on a wedge as its percentage. setPercentageData
 * picks the wedge that shows a tick and redraws. onDraw recomputes all geometry from the current
 * size and stores each wedge's label anchor in arcCenterX and arcCenterY. onTouchEvent measures
 * against those stored anchors and radii, so hit testing follows the most recent draw.
 */
package com.lorriro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lorriro.R;

import java.util.Arrays;

public class CircleLayout extends View {

    private static final int TOTAL_DEGREE = 360;
    private static final int START_DEGREE = 150; //degree at which the first arc starts
    int centreX;
    int centreY;
    private int[] arcCenterX;
    private int[] arcCenterY;
    private int[] mColors;
    private String[] mTitles;
    private Integer[] mValues;
    private int mSweepAngle;
    private int mInnerRadius;
    private int mOuterRadius;
    private Paint mPaint;
    private RectF mOvalRect = null;
    private Bitmap mCenterIcon;
    /**
     * Field initializers run after the View super constructor, so getContext() already returns the
     * constructor's context here.
     */
    private int yellowColor = ContextCompat.getColor(getContext(), R.color.colorYellow);
    private int accentColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
    private Bitmap mTickIcon;
    /**
     * These keep the decoded bitmaps unchanged. Each draw rescales from them rather than from the
     * last scaled copy, so quality does not degrade over repeated draws.
     */
    private Bitmap mCenterSource, mTickSource;
    private int selectedIndex;
    private OnClickListener onClickListener;

    public CircleLayout(Context context) {
        this(context, null);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // All three wedges share one colour and are told apart only by the white outline stroked
        // after each fill.
        mColors = new int[]{yellowColor, yellowColor, yellowColor};
        mTitles = new String[]{"50%", "75%", "100%"};
        mValues = new Integer[]{50, 75, 100};
        arcCenterX = new int[mColors.length];
        arcCenterY = new int[mColors.length];

        selectedIndex = 0;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStrokeWidth(4);
        // 360 / 3 gives 120 degrees per wedge. Angles start at 150 and run clockwise from the
        // positive x axis, so wedge 0 spans 150 to 270 (upper left), wedge 1 spans 270 to 390
        // (upper right) and wedge 2 spans 30 to 150 (bottom).
        mSweepAngle = TOTAL_DEGREE / mColors.length;

        mCenterIcon = mCenterSource = BitmapFactory.decodeResource(getResources(), R.drawable.ic_toolbar_logo);
        mTickIcon = mTickSource = BitmapFactory.decodeResource(getResources(), R.drawable.ic_round_tick);
    }

    public void setPercentageData(int value) {
        // indexOf compares boxed Integers with equals, so 75 gives index 1. Any value not in
        // mValues falls back to index 2, the 100% wedge.
        selectedIndex = Arrays.asList(mValues).indexOf(value);
        if (selectedIndex == -1) {
            selectedIndex = 2;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();
        //Center point of view
        centreX = width / 2;
        centreY = height / 2;
        int currentAngle = START_DEGREE;

        // Both radii come from the shorter side, so the pie fits it: a 500 x 300 view has centre
        // (250,150), inner radius 60 and outer radius 150.
        mInnerRadius = width > height ? height / 5 : width / 5;
        mOuterRadius = width > height ? centreY : centreX;

        mTickIcon = Bitmap.createScaledBitmap(mTickSource, mInnerRadius / 2, mInnerRadius / 2, true);

        // The oval is allocated on the first draw and updated to the current size on every draw.
        if (mOvalRect == null) {
            mOvalRect = new RectF();
        }
        mOvalRect.set(centreX - mOuterRadius, centreY - mOuterRadius, centreX + mOuterRadius, centreY + mOuterRadius);

        for (int i = 0; i < mColors.length; i++) {
            currentAngle = START_DEGREE + i * mSweepAngle;
            mPaint.setColor(mColors[i]);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawArc(mOvalRect, currentAngle, mSweepAngle, true, mPaint);

            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(mOvalRect, currentAngle, mSweepAngle, true, mPaint);

            // The anchor sits at the wedge's middle angle, halfway between the two radii, computed
            // in integer arithmetic. In the example, wedge 0 is at 210 degrees and distance 105.
            // Truncation toward zero gives offsets -90 and -52, so the anchor is (160, 98).
            int ovalPositionX = (int) (((mOuterRadius + mInnerRadius) / 2) * Math.cos(Math.toRadians((double) currentAngle + mSweepAngle / 2)));
            int ovalPositionY = (int) (((mOuterRadius + mInnerRadius) / 2) * Math.sin(Math.toRadians((double) (currentAngle) + mSweepAngle / 2)));

            arcCenterX[i] = centreX + ovalPositionX;
            arcCenterY[i] = centreY + ovalPositionY;

            if (selectedIndex == i) {
                canvas.drawBitmap(mTickIcon, arcCenterX[i] - mTickIcon.getWidth() / 2, arcCenterY[i] - mTickIcon.getHeight() / 2, null);
            }

            mPaint.setColor(accentColor);
            mPaint.setStyle(Paint.Style.FILL);

            int textHeight = (int) getResources().getDimension(R.dimen.text_size_s);
            mPaint.setTextSize(textHeight);

            Rect bounds = new Rect();
            mPaint.getTextBounds(mTitles[i], 0, mTitles[i].length(), bounds);

            int textPositionX = centreX + ovalPositionX - bounds.width() / 2;

            int textPositionY;

            // Pushing the selected label down by the tick height places it below the tick, which
            // is centred on the same anchor.
            if (selectedIndex == i) {
                textPositionY = centreY + ovalPositionY + bounds.height() / 2 + mTickIcon.getHeight();
            } else {
                textPositionY = centreY + ovalPositionY + bounds.height() / 2;
            }

            canvas.drawText(mTitles[i], textPositionX, textPositionY, mPaint);
        }

        //Draw the center circle
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centreX, centreY, mInnerRadius, mPaint);

        mPaint.setColor(accentColor);
        mPaint.setStyle(Paint.Style.FILL);
        // Drawing this disc 4 px smaller than the white one leaves a white ring that matches the 4
        // px stroke.
        canvas.drawCircle(centreX, centreY, mInnerRadius - 4, mPaint);

        // The logo is scaled to the inner radius in width, with its height keeping the source
        // aspect ratio, then centred on both axes.
        int scaledImageHeight = mCenterSource.getHeight() * mInnerRadius / mCenterSource.getWidth();
        mCenterIcon = Bitmap.createScaledBitmap(mCenterSource, mInnerRadius, scaledImageHeight, false);

        canvas.drawBitmap(mCenterIcon, centreX - mInnerRadius / 2, centreY - scaledImageHeight / 2, null);

        super.onDraw(canvas);
    }


    /**
     * A touch inside the inner disc or beyond the outer radius is consumed with no action. An
     * ACTION_UP within the ring picks the stored anchor nearest the touch, and on a tie the lower
     * index wins. selectedIndex does not change here, so the tick moves only if the listener calls
     * setPercentageData.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // handle touch events here
        if (Math.sqrt(Math.pow(centreX - event.getX(), 2) + Math.pow(centreY - event.getY(), 2)) < mInnerRadius) {
            // user touched inner circle, do nothing
            return true;
        }
        if (Math.sqrt(Math.pow(centreX - event.getX(), 2) + Math.pow(centreY - event.getY(), 2)) > mOuterRadius) {
            // user touched outside of arc
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // handle 'touch' here
            int closestIndex = -1;
            double closestDistance = -1;

            for (int i = 0; i < mColors.length; i++) {
                //distance between touch point and arc center
                double distance = Math.sqrt(Math.pow(arcCenterX[i] - event.getX(), 2) + Math.pow(arcCenterY[i] - event.getY(), 2));
                if (closestDistance == -1 || distance < closestDistance) {
                    closestDistance = distance;
                    closestIndex = i;
                }
            }
            // The listener receives the percentage (50, 75 or 100), not the wedge index.
            onClickListener.onClick(mValues[closestIndex]);
            invalidate();
        }
        return true;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClick(int percent);
    }
}
