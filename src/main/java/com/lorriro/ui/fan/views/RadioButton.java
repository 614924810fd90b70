package com.lorriro.ui.fan.views;

import android.content.Context;
import android.util.AttributeSet;

import com.lorriro.view.FontCache;

/**
 * Radio button in the app font, whose weight comes from the Font attribute (regular when not
 * set). One created in code keeps the default font, as AppCompatButton does.
 */
public class RadioButton extends androidx.appcompat.widget.AppCompatRadioButton {

    public RadioButton(Context context) {
        super(context);
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null && !isInEditMode()) {
            setTypeface(FontCache.getTypeface(context, attrs));
        }
    }
}
