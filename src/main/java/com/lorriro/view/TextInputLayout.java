package com.lorriro.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Material text input layout whose hint and error use the app font, with the weight from the
 * Font attribute (regular when not set).
 */
public class TextInputLayout extends com.google.android.material.textfield.TextInputLayout {

    public TextInputLayout(Context context) {
        super(context);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null && !isInEditMode()) {
            setTypeface(FontCache.getTypeface(context, attrs));
        }
    }
}
