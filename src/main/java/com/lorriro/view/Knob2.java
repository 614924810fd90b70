package com.lorriro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Temperature dial from 0 to 75. The state is the set temperature: a drag moves it no lower
 * than the minimum range, telling the listener of each new state and of the state on release.
 * A marker shows the device's own reading. setState leaves the dial alone while it is being
 * dragged; forceState always moves it.
 */
public class Knob2 extends KnobView {

    /**
     * Told of each state reached by dragging, and of the state when the finger is lifted.
     */
    public interface OnStateChanged {
        void onState(int state);

        void endOfScroll(int state);
    }

    private static final int MAX_STATE = 75;

    private int minRange = 0;
    private String deviceStateValue = "0";
    private String deviceStateLabel;
    private OnStateChanged onStateChanged;

    public Knob2(Context context) {
        this(context, null);
    }

    public Knob2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Knob2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnStateChanged(OnStateChanged onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        if (!isDragging()) {
            forceState(state);
        }
    }

    public void forceState(int state) {
        this.state = Math.max(0, Math.min(MAX_STATE, state));
        invalidate();
    }

    /**
     * The lowest state a drag can reach.
     */
    public void setMinRange(int minRange) {
        this.minRange = Math.max(0, Math.min(MAX_STATE, minRange));
    }

    public void increaseValue() {
        forceState(state + 1);
    }

    public void decreaseValue() {
        forceState(state - 1);
    }

    /**
     * The device's reading: value (a whole number) places the marker, and label is written
     * beside it.
     */
    public void setDeviceStateValue(String value, String label) {
        deviceStateValue = value;
        deviceStateLabel = label;
        invalidate();
    }

    public String getDeviceStateValue() {
        return deviceStateValue;
    }

    public void setKnobDrawable(Drawable drawable) {
        knobDrawable = drawable;
        invalidate();
    }

    @Override
    int lastState() {
        return MAX_STATE;
    }

    @Override
    int firstDragState() {
        return minRange;
    }

    @Override
    void onDragged(int state) {
        if (onStateChanged != null) {
            onStateChanged.onState(state);
        }
    }

    @Override
    void onReleased(int state) {
        if (onStateChanged != null) {
            onStateChanged.endOfScroll(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int reading = Math.max(0, Math.min(MAX_STATE, Integer.parseInt(deviceStateValue)));
        dial.drawMarker(canvas, this, reading / (float) MAX_STATE, deviceStateLabel);
    }
}
