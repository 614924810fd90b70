package com.lorriro.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Edit text in the app font, whose weight comes from the Font attribute (regular when not
 * set). One created in code keeps the default font, as AppCompatButton does.
 */
public class EditText extends androidx.appcompat.widget.AppCompatEditText {

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null && !isInEditMode()) {
            setTypeface(FontCache.getTypeface(context, attrs));
        }
    }
}
