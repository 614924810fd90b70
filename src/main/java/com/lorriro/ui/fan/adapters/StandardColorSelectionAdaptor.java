/*
 * Backs an endlessly scrolling carousel of seven fan colour swatches, one of which opens a custom
 * colour picker instead of applying a preset. Picking a swatch highlights it, stores its index in
 * the shared LuminationModeState, writes its RGB into the static LorriRoLiminationMembers fields
 * and passes them to the lumination fragment. When LorriRo.sendData is set, it also sends an LED
 * colour command to the device, then after short delays turns the LED on in the fragment and
 * resends any active mood mode.
 */
package com.lorriro.ui.fan.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.LorriRo;
import com.lorriro.product.fan.NewColorPickerDialog;
import com.lorriro.product.fan.entities.LorriRoData;
import com.lorriro.product.fan.utils.LuminationModeState;
import com.lorriro.product.fan.utils.LorriRoDataSender;
import com.lorriro.product.fan.utils.LorriRoLiminationMembers;
import com.lorriro.product.fan.utils.WindModeState;
import com.lorriro.ui.fan.fragments.LorriRoLuminationModeFragment;
import com.lorriro.ui.fan.views.CenteringRecyclerView;

public class StandardColorSelectionAdaptor extends RecyclerView.Adapter<StandardColorSelectionAdaptor.StandardColorViewHolder> {

    private CenteringRecyclerView recyclerView;
    private int deviceId;
    private boolean isColorSetPicker;
    private Activity context;
    private LorriRoLuminationModeFragment fragment;
    /**
     * Index into fans that opens the colour picker instead of applying a preset; it shows a text
     * label and never gets the highlight background.
     */
    private int customColorPosition = 2;
    private int[] fans = {
            R.drawable.ic_fan_red,
            R.drawable.ic_fan_green,
            R.drawable.ic_custom_color_picker,
            R.drawable.ic_fan_blue,
            R.drawable.ic_fan_yellow,
            R.drawable.ic_fan_orange,
            R.drawable.ic_fan_white
    };

    /**
     * RGB rows parallel to fans, read only when a selection does not come from the picker, so the
     * click path never reads row 2.
     */
    private int[][] colors = {
            {255, 0, 0},
            {0, 255, 0},
            {0, 255, 0},
            {0, 0, 255},
            {255, 255, 0},
            {255, 128, 0},
            {255, 255, 255}
    };

    /**
     * Highlighted wrapped index in 0..6; -1 and 7 match no item, so nothing is highlighted.
     */
    private int checkedPosition = -1;

    /**
     * Starts from the index saved in LuminationModeState, so the highlight survives recreating the
     * adapter.
     */
    public StandardColorSelectionAdaptor(Activity context, int deviceId, CenteringRecyclerView standardColorList, boolean isColorSetPicker, LorriRoLuminationModeFragment fragment) {
        this.context = context;
        this.checkedPosition = LuminationModeState.getInstance().getStandardPosition();
        this.deviceId = deviceId;
        this.isColorSetPicker = isColorSetPicker;
        recyclerView = standardColorList;
        this.fragment = fragment;
    }

    @Override
    public StandardColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.satandard_color_single_item_layout, parent, false);

        return new StandardColorViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(StandardColorViewHolder holder, int position) {

        // Adapter positions repeat the seven swatches: position 16 gives 16 % 7 = 2, the picker,
        // and position 10 gives 3, blue.
        final int positionInList = position % fans.length;

        holder.fanImage.setImageDrawable(ContextCompat.getDrawable(context, fans[positionInList]));

        if (positionInList == checkedPosition && positionInList != customColorPosition)
            holder.fanImage.setBackground(ContextCompat.getDrawable(context, R.drawable.standard_fan_bg));
        else
            holder.fanImage.setBackground(null);

        holder.fanText.setVisibility(positionInList == customColorPosition ? View.VISIBLE : View.GONE);

        // The listener keeps the raw adapter position, so the list can center and scroll to the
        // tapped copy, and the wrapped index, so it can pick the colour.
        holder.itemView.setOnClickListener(view -> {

            if (positionInList == customColorPosition)

                showLEDColorPicker(position, positionInList, holder);

            else
                updateSelection(position, positionInList, holder, false);

        });

    }

    private void updateSelection(int position, int positionInList, StandardColorViewHolder holder, boolean fromPicker) {

        // Centers and scrolls to the tapped item and rebinds every row, which redraws each
        // highlight from checkedPosition.
        recyclerView.center(position);
        notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(position);
        // Only a change of swatch updates the saved index and rebinds the previously checked item;
        // tapping the checked swatch again still resends the colour.
        if (checkedPosition != positionInList) {
            LuminationModeState.getInstance().setStandardPosition(positionInList);
            if (positionInList != customColorPosition)
                holder.fanImage.setBackground(ContextCompat.getDrawable(context, R.drawable.standard_fan_bg));
            notifyItemChanged(checkedPosition);
            checkedPosition = positionInList;
        }

        // From the picker, the current RGB fields are left as they are instead of being
        // overwritten from colors.
        if (!fromPicker) {

            LorriRoLiminationMembers.currentR = colors[positionInList][0];
            LorriRoLiminationMembers.currentG = colors[positionInList][1];
            LorriRoLiminationMembers.currentB = colors[positionInList][2];

        }

        fragment.setColor(LorriRoLiminationMembers.currentR, LorriRoLiminationMembers.currentG, LorriRoLiminationMembers.currentB, false);

        if (LorriRo.sendData) {

            // Intensity is raised to at least 10 for the command, so a stored intensity of 4 is
            // sent as 10 while 25 is sent unchanged.
            LorriRoDataSender.sendData(deviceId, LorriRoData.LED_RGB.getDataValue((LorriRoLiminationMembers.currentIntensity < 10 ? 10 : LorriRoLiminationMembers.currentIntensity), LorriRoLiminationMembers.currentR, LorriRoLiminationMembers.currentG, LorriRoLiminationMembers.currentB));

            setLEDStatus();

        }

    }

    private void setLEDStatus() {

        // Turns the LED on in the fragment 95 ms after the colour command; the mood check follows
        // 495 ms after that.
        new Handler().postDelayed(() -> {

            fragment.setLEDON();

            retainMoodState();

        }, 95);

    }

    private void retainMoodState() {

        new Handler().postDelayed(() -> {

            int moodMode = LuminationModeState.getInstance().getMoodsMode();

            // A mood mode of 1 resends fade, any other positive value resends flash, and 0 or less
            // sends nothing.
            if (moodMode > 0)
                LorriRoDataSender.sendData(deviceId, (moodMode == 1 ? LorriRoData.FADE_MODE.getDataValue() : LorriRoData.FLASH_MODE.getDataValue()));

        }, 495);

    }

    public void reset() {
        checkedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Uses 7, one past the last wrapped index, so no swatch matches and none is highlighted.
     */
    public void clearSelection() {
        checkedPosition = 7;
        notifyDataSetChanged();
    }

    private void showLEDColorPicker(int position, int positionInList, StandardColorViewHolder holder) {

        NewColorPickerDialog colorPicker = new NewColorPickerDialog(context, () -> {

            // Runs when the dialog reports a choice: applies it as the custom swatch without
            // touching the RGB fields, then clears rhythm progress and breeze level.
            updateSelection(position, positionInList, holder, true);
            LuminationModeState.getInstance().setStandardPosition(customColorPosition);
            LuminationModeState.getInstance().setRhythmProgress(0);
            WindModeState.getInstance().setBreezeLevel(0);

        });
        colorPicker.show();
        // Darkens the dialog's window background with a multiply filter once the dialog is shown.
        colorPicker.getWindow().getDecorView().getBackground().setColorFilter(Color.parseColor("#66000000"), PorterDuff.Mode.MULTIPLY);

    }

    @Override
    public int getItemCount() {
        // Reports the largest int so the carousel appears endless; onBindViewHolder wraps every
        // position into the seven swatches.
        return Integer.MAX_VALUE;
    }

    public class StandardColorViewHolder extends RecyclerView.ViewHolder {

        ImageView fanImage;
        TextView fanText;

        public StandardColorViewHolder(View itemView) {
            super(itemView);

            fanImage = itemView.findViewById(R.id.fan_image);
            fanText = itemView.findViewById(R.id.fan_text);

        }

    }

}
