package com.lorriro.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lorriro.R;

/**
 * Material tab layout whose tab titles can be put in the app font, with the weight from the Font
 * attribute (regular when not set).
 */
public class TabLayout extends com.google.android.material.tabs.TabLayout {

    private Typeface tabTypeface;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null && !isInEditMode()) {
            tabTypeface = FontCache.getTypeface(context, attrs);
        }
    }

    /**
     * Sets the font of the tabs present now. Tabs added later keep the default font until this is
     * called again.
     */
    public void changeTabsFont() {
        if (tabTypeface == null) {
            tabTypeface = FontCache.getTypeface(getContext().getString(R.string.fontName_regular), getContext());
        }
        ViewGroup tabStrip = (ViewGroup) getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            setFont(tabStrip.getChildAt(i));
        }
    }

    private void setFont(View view) {
        if (view instanceof android.widget.TextView) {
            ((android.widget.TextView) view).setTypeface(tabTypeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(group.getChildAt(i));
            }
        }
    }
}
