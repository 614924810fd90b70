package com.lorriro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lorriro.R;

/**
 * Bulb image filled from the bottom by progress (0 to maxProgress). The fill is green up to 50,
 * amber up to 70 and red above. The plug is drawn when the load is on the inverter.
 */
public class LoadView extends View {

    private Bitmap mBulbImage;
    private Bitmap mPlug;
    private Bitmap mBulbSource, mPlugSource;
    private Paint mProgressPaint;
    private float viewWidth;
    private float viewHeight;
    private int progress = 0;
    private int maxProgress = 120;
    private boolean isLoadOnInverter = false;
    private int lowBarColor, mediumBarColor, highBarColor;
    /**
     * The constants are in pixels of the bulb drawable, and onDraw multiplies them by
     * bulbScale into the fields below.
     */
    private static final int BULB_BORDER_SIZE = 28, BULB_TOP_PADDING = 53, BULB_BOTTOM_PADDING = 180;
    private int borderSize = BULB_BORDER_SIZE;
    private int topPadding = BULB_TOP_PADDING;
    private int bottomPadding = BULB_BOTTOM_PADDING;

    /**
     * determine x-axis center of bulb
     */
    private int centerX = 0;


    public LoadView(Context context) {
        super(context);
        init();
    }

    public LoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /*
       to initialise all variables in constructor
     */
    public void init() {
        mBulbImage = mBulbSource = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bulb);
        mPlug = mPlugSource = BitmapFactory.decodeResource(getResources(), R.drawable.ic_plug);
        lowBarColor = Color.parseColor("#E53935");
        mediumBarColor = Color.parseColor("#F9A825");
        highBarColor =Color.parseColor("#45ba53") ;


        mProgressPaint = new Paint();
        mProgressPaint.setColor(Color.parseColor("#F9A825"));
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setAntiAlias(true);
    }

    /**
     * function to be called from outside this view and set up the value of the LoadView
     *
     * @param loadValue to be set
     */
    public void setLoadValue(int loadValue) {
        isLoadOnInverter = false;
        // Capped at maxProgress. Negative values are not clamped.
        progress = loadValue > maxProgress ? maxProgress : loadValue;
        invalidate();
    }

    /**
     * function to be called from outside of this view from where we call this view
     *
     * @param loadOnInverter to check if user set up load to be on Inverter or not
     */
    public void setLoadOnInverter(boolean loadOnInverter) {
        isLoadOnInverter = loadOnInverter;
        // Inverter mode clears the fill.
        progress = 0;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();

        // scaling both the bitmaps according to height
        float bulbScale = viewHeight / mBulbSource.getHeight();
        float plugScale = ((viewHeight / 3) / mPlugSource.getHeight());
        mBulbImage = Bitmap.createScaledBitmap(mBulbSource, (int) (mBulbSource.getWidth() * bulbScale), (int) viewHeight, true);
        mPlug = Bitmap.createScaledBitmap(mPlugSource, (int) (mPlugSource.getWidth() * plugScale), (int) viewHeight / 3, true);

        // calculating padding from to, bottom, border to draw in fill portion of the bulb image
        topPadding = (int) (BULB_TOP_PADDING * bulbScale);
        borderSize = (int) (BULB_BORDER_SIZE * bulbScale);
        bottomPadding = (int) (BULB_BOTTOM_PADDING * bulbScale);

        //determine x-axis center of bulb
        centerX = (int) (viewWidth / 2);

        // draw porgress in bulb
        drawProgress(canvas);

        // draw bulb image in canvas
        drawBulb(canvas);

        // check to draw plug or not
        if (isLoadOnInverter) drawPlug(canvas);
    }

    private void drawProgress(Canvas canvas) {

        int fillBoxHeight;

        if (progress <= 50) {
            mProgressPaint.setColor(highBarColor);
        } else if ((progress > 50) && (progress <= 70)) {
            mProgressPaint.setColor(mediumBarColor);
        } else {
            mProgressPaint.setColor(lowBarColor);
        }

        // height of the filled part, proportional to progress
        fillBoxHeight = (mBulbImage.getHeight() -( topPadding + bottomPadding)) * progress / maxProgress;
        // The fill spans the bulb width. The bulb is drawn afterwards so its outline covers the
        // fill.
        canvas.drawRect(new Rect(
                centerX - mBulbImage.getWidth() / 2,     // startX
                (int) ((float) mBulbImage.getHeight() - (fillBoxHeight + bottomPadding)),   // startY
                centerX + mBulbImage.getWidth() / 2,    // endX
                (mBulbImage.getHeight() - bottomPadding)             // endY
        ), mProgressPaint);
    }

    /*
       to draw bulb image in canvas
     */
    private void drawBulb(Canvas canvas) {
        canvas.drawBitmap(mBulbImage, centerX - mBulbImage.getWidth() / 2, 0, null);
    }

    /*
       to draw plug image in canvas
     */
    private void drawPlug(Canvas canvas) {
        // The bottom of the plug sits at the bulb height minus bottomPadding.
        canvas.drawBitmap(mPlug, centerX - mPlug.getWidth() / 2, (mBulbImage.getHeight() - (bottomPadding + mPlug.getHeight())), null);
    }
}
