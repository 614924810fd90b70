/*
 * Shows a colour wheel in a dialog that touching outside does not cancel. Each touch event on the
 * wheel image moves the pointer view to the finger, held inside the wheel's circle. It then reads
 * the bitmap pixel under that spot into the shared static RGB fields of LorriRoLiminationMembers.
 * When the finger lifts after a pixel has been read, the listener is called with no arguments, so
 * it must read the colour from those shared fields. The centre and radius are measured on the
 * first touch and reused after that.
 */
package com.lorriro.product.fan;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lorriro.R;
import com.lorriro.product.fan.utils.LorriRoLiminationMembers;

/**
 * Colour wheel. Dragging moves the pointer and samples the wheel into the current RGB values
 * (LorriRoLiminationMembers); lifting the finger hands the colour to the listener, which applies
 * and sends it.
 */
public class NewColorPickerDialog extends AlertDialog {

    public interface OnColorSelectedListener {
        void onColorSelected();
    }

    private final OnColorSelectedListener mListener;
    private ImageView colorImage;
    private ImageView colorPointer;
    private Bitmap colorPickerBitmap;
    private float centerX;
    private float centerY;
    /**
     * Zero means the wheel has not been measured yet; the first touch fills this field, centreX
     * and centreY.
     */
    private float radius;
    /**
     * Set when a pixel is read and cleared on the lift that reports it, so a lift with no valid
     * sample calls nothing.
     */
    private boolean colorPicked;

    public NewColorPickerDialog(Context context, OnColorSelectedListener listener) {
        super(context);
        mListener = listener;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color_picker);

        // A transparent window background means only the layout itself is drawn, with no default
        // dialog frame around it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        colorImage = findViewById(R.id.color_picker_image);
        colorPointer = findViewById(R.id.pointer);
        ImageButton closeButton = findViewById(R.id.close);
        // The bitmap is decoded once per onCreate. Its width scales both axes below, so the wheel
        // image is taken to be square.
        colorPickerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.circle_color);

        closeButton.setOnClickListener(view -> dismiss());

        colorImage.setOnTouchListener((view, motionEvent) -> {
            // The pointer starts at the wheel's centre; centre and radius are taken on the first
            // touch, after layout.
            if (radius == 0) {
                // The pointer has not moved before the first touch, so its position at that moment
                // is taken as the wheel's centre.
                centerX = colorPointer.getX();
                centerY = colorPointer.getY();
                radius = colorImage.getWidth() / 2f;
            }
            float ex = motionEvent.getX();
            float ey = motionEvent.getY();
            float distance = (float) Math.hypot(ex - centerX, ey - centerY);

            // A touch outside the wheel is pulled onto its rim.
            if (distance > radius) {
                // Example: centre (100,100), radius 100, touch at (300,100). The distance is 200,
                // so ex = 100 + 200*100/200 = 200 and ey stays 100, which is on the rim.
                ex = centerX + (ex - centerX) * radius / distance;
                ey = centerY + (ey - centerY) * radius / distance;
            }
            colorPointer.setX(ex);
            colorPointer.setY(ey);

            // Position inside the wheel's square, mapped to 1%..99% of the (square) bitmap.
            float fractionX = (ex - (centerX - radius)) / (2 * radius);
            float fractionY = (ey - (centerY - radius)) / (2 * radius);
            // Example: bitmap width 500 and fractionX 0.5 give 500*(0.49+0.01) = 250. Fraction 0
            // maps to 5 and fraction 1 maps to 495, so the edge pixels are never sampled.
            int x = (int) (colorPickerBitmap.getWidth() * (fractionX * 0.98f + 0.01f));
            int y = (int) (colorPickerBitmap.getWidth() * (fractionY * 0.98f + 0.01f));
            // Bitmap.getPixel throws for coordinates outside the bitmap, so an out-of-range sample
            // is skipped and the previous RGB values stay.
            if (x >= 0 && y >= 0 && x < colorPickerBitmap.getWidth() && y < colorPickerBitmap.getHeight()) {
                int color = colorPickerBitmap.getPixel(x, y);
                LorriRoLiminationMembers.currentR = Color.red(color);
                LorriRoLiminationMembers.currentG = Color.green(color);
                LorriRoLiminationMembers.currentB = Color.blue(color);
                colorPicked = true;
            }

            // Move events only update the shared RGB values; the listener runs just once, when the
            // finger lifts.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && colorPicked) {
                colorPicked = false;
                if (mListener != null) {
                    mListener.onColorSelected();
                }
            }
            // Returning true consumes the down event, so the view keeps receiving the move and up
            // events of the same gesture.
            return true;
        });
    }
}
