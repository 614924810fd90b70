/*
 * Shows a circular color wheel in a dialog and turns touches on it into an RGB color. Each touch
 * moves a pointer view, kept inside the wheel, and reads the matching pixel of the wheel bitmap.
 * It stores that pixel's red, green and blue in shared static members and passes them to the
 * owning fragment. When sending is enabled, it also sends an LED color command to the device.
 */
package com.lorriro.product.fan;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorriro.R;
import com.lorriro.LorriRo;
import com.lorriro.product.fan.entities.LorriRoData;
import com.lorriro.product.fan.utils.LuminationModeState;
import com.lorriro.product.fan.utils.LorriRoDataSender;
import com.lorriro.product.fan.utils.LorriRoLiminationMembers;
import com.lorriro.product.fan.utils.WindModeState;
import com.lorriro.ui.fan.fragments.LorriRoLuminationModeFragment;

public class ColorPickerDialog extends AlertDialog {
    ImageView colorImage;
    RelativeLayout layout;
    ImageButton closeButton;
    Bitmap colorPickerBitmap;
    ImageView colorPointer;
    int deviceId;
    float centerX;
    float centerY;
    float radius;

    LorriRoLuminationModeFragment fragment;

    public ColorPickerDialog(Context context, int deviceId,LorriRoLuminationModeFragment fragment) {
        super(context);
        this.deviceId = deviceId;
        this.setCanceledOnTouchOutside(false);
        this.fragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color_picker);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        colorImage = findViewById(R.id.color_picker_image);
        layout = findViewById(R.id.layout);
        closeButton = findViewById(R.id.close);
        colorPointer = findViewById(R.id.pointer);
        colorPickerBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.circle_color);

        closeButton.setOnClickListener(view -> dismiss());

        colorImage.setOnTouchListener((view, motionEvent) -> {
            // Zero means not yet measured: on the first touch, the pointer's starting position
            // becomes the wheel center and half the image width becomes the radius.
            if(centerX == 0) {
                centerX = colorPointer.getX();
            }
            if(centerY == 0) {
                centerY = colorPointer.getY();
            }
            if(radius == 0) {
                radius = colorImage.getWidth() / 2f;
            }
            float ex,ey;
            ex = motionEvent.getX();
            ey = motionEvent.getY();

            float distance = getDistance(ex,ey);

            // Clamp the pointer onto the circle's edge when touched outside it
            if(getDistance(ex,ey) > radius) {
                // Projects an outside touch onto the circle along the line from the center, since
                // the expression reduces to center + radius * (touch - center) / distance. With
                // center (100,100), radius 50 and a touch at (200,100), the distance is 100 and
                // the pointer goes to (150,100).
                ex = (centerX + radius - ((((centerX - ex) / distance) + 1f) / 2f) * 2 * radius);
                ey = (centerY + radius - ((((centerY - ey) / distance) + 1f) / 2f) * 2 * radius);
            }

            colorPointer.setX(ex);
            colorPointer.setY(ey);

            float xp = centerX;
            float yp = centerY;

            float xr = radius;
            float yr = radius;

            float x0 = xp - xr;
            float y0 = yp - yr;

            float x1 = xp + xr;
            float y1 = yp + yr;

            // Gives the point's position inside the wheel's bounding square as a fraction, from 0
            // at the left or top edge to 1 at the right or bottom.
            float percent_ex = (ex - x0) / (x1 - x0);
            float percent_ey = (ey - y0) / (y1 - y0);

            // Maps the fraction into 1% to 99% of the bitmap, scaling both axes by the bitmap
            // width. With width 400 and fraction 0.5, the pixel is 400 * (0.49 + 0.01) = 200.
            float x_coordinates = colorPickerBitmap.getWidth() * ((percent_ex * (0.98f)) + 0.01f);
            float y_coordinates = colorPickerBitmap.getWidth() * ((percent_ey * (0.98f)) + 0.01f);
            // Points at or past the bitmap width are not sampled and leave the color unchanged.
            if(x_coordinates < colorPickerBitmap.getWidth() && y_coordinates < colorPickerBitmap.getWidth())
            {
                int color = colorPickerBitmap.getPixel((int) x_coordinates, (int) y_coordinates);
                Log.d("colorname" , "" + color);
                LorriRoLiminationMembers.currentR = Color.red(color);
                LorriRoLiminationMembers.currentG = Color.green(color);
                LorriRoLiminationMembers.currentB = Color.blue(color);

                fragment.setColor(LorriRoLiminationMembers.currentR, LorriRoLiminationMembers.currentG, LorriRoLiminationMembers.currentB, true);

                // The command uses an intensity of at least 10, so a current intensity of 4 is
                // sent as 10.
                if(LorriRo.sendData)
                    LorriRoDataSender.sendData(deviceId, LorriRoData.LED_RGB.getDataValue(
                            LorriRoLiminationMembers.currentIntensity >= 10 ? LorriRoLiminationMembers.currentIntensity : 10,
                            LorriRoLiminationMembers.currentR,
                            LorriRoLiminationMembers.currentG,
                            LorriRoLiminationMembers.currentB
                    ));
                // Each accepted color clears the standard position, moods mode, rhythm progress
                // and breeze level in the shared state singletons.
                LuminationModeState.getInstance().setStandardPosition(-1);
                LuminationModeState.getInstance().setMoodsMode(0);
                LuminationModeState.getInstance().setRhythmProgress(0);
                WindModeState.getInstance().setBreezeLevel(0);
            }

            // Returning true consumes the touch, so later move events keep arriving and dragging
            // keeps updating the color.
            return true;
        });
    }

    private float getDistance(float ex, float ey) {
        return (float) Math.pow(((ex-centerX)*(ex-centerX)) + ((ey-centerY)*(ey-centerY)), 0.5);
    }
}
