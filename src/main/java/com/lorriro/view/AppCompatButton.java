/*
 * Adds a typeface and an optional background to AppCompat's button, both read from custom XML
 * attributes. The two-argument and three-argument constructors call init after super. init reads
 * the font weight first and the background type second. The context-only constructor skips init,
 * so such a button keeps the default typeface and background.
 */
package com.lorriro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.lorriro.R;

public class AppCompatButton extends androidx.appcompat.widget.AppCompatButton {

    /**
     * These are final ints with constant initializers, so they are compile-time constants and can
     * serve as switch case labels.
     */
    private final int BG_TYPE_DEFAULT = 0;
    private final int BG_TYPE_FILL = 1;
    private final int BG_TYPE_OUTLINE = 2;

    public AppCompatButton(Context context) {
        super(context);
    }

    public AppCompatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AppCompatButton(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Font);
            // The weight comes from index 0 of the Font styleable and defaults to 1. A value of 0
            // picks light and 2 picks bold; 1 or any other value picks regular.
            int typeface = typedArray.getInt(0, 1);
            switch (typeface) {
                case 0:
                    setTypeface(FontCache.getTypeface(context.getString(R.string.fontName_light), context));
                    break;
                case 1:
                    setTypeface(FontCache.getTypeface(context.getString(R.string.fontName_regular), context));
                    break;
                case 2:
                    setTypeface(FontCache.getTypeface(context.getString(R.string.fontName_bold), context));
                    break;
                default:
                    setTypeface(FontCache.getTypeface(context.getString(R.string.fontName_regular), context));
                    break;
            }
            TypedArray btnTypedArray = context.obtainStyledAttributes(attrs, R.styleable.AppCompatButton);
            // A missing attribute gives BG_TYPE_DEFAULT, which leaves the theme background
            // untouched, as an unknown value does.
            int btnBgType = btnTypedArray.getInt(0, BG_TYPE_DEFAULT);
            btnTypedArray.recycle();
            switch (btnBgType) {
                case BG_TYPE_DEFAULT:
                    break;
                case BG_TYPE_FILL:
                    setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    break;
                case BG_TYPE_OUTLINE:
                    setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.sharp_rectangular_border));
                    break;
                default:
                    break;
            }
            typedArray.recycle();
        }
    }
   }
