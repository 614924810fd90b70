package com.lorriro.ui.fan.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's NonSwipeViewPager, with swiping switched on or off by the caller.
 */
public class NonSwipeViewPager extends com.lorriro.view.NonSwipeViewPager {

    public NonSwipeViewPager(Context context) {
        super(context);
    }

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }
}
