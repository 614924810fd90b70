package com.lorriro.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * On/off switch whose state can also be set without telling the checked-change listener.
 */
public class SwitchView extends SwitchCompat {

    private OnCheckedChangeListener mListener;

    public SwitchView(Context context) {
        super(context);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * Sets the state with no listener attached, then attaches the given listener.
     */
    public void setCheckedWithoutCallingListener(boolean checked, OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(null);
        setChecked(checked);
        setOnCheckedChangeListener(listener);
    }

    protected OnCheckedChangeListener getOnCheckedChangeListener() {
        return mListener;
    }
}
