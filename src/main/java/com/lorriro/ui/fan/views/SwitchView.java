package com.lorriro.ui.fan.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's SwitchView, whose state can be set with or without telling the listener.
 */
public class SwitchView extends com.lorriro.view.SwitchView {

    public SwitchView(Context context) {
        super(context);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With notify false the listener is not called for this change and stays attached.
     */
    public void setChecked(boolean checked, boolean notify) {
        if (notify) {
            setChecked(checked);
        } else {
            setCheckedWithoutCallingListener(checked, getOnCheckedChangeListener());
        }
    }
}
