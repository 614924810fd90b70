package com.lorriro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Temperature dial from 0 to 75. The state is the set temperature: a drag moves it no lower
 * than the minimum range, telling the listener of each new state and of the state on release.
 * A marker shows the device's own reading. setState leaves the dial alone while it is being
 * dragged; forceState always moves it.
 */
public class Knob2 extends View {

    /**
     * Told of each state reached by dragging, and of the state when the finger is lifted.
     */
    public interface OnStateChanged {
        void onState(int state);

        void endOfScroll(int state);
    }

    private static final int MAX_STATE = 75;

    private int state = 0;
    private int minRange = 0;
    private boolean isDragging = false;
    private String deviceStateValue = "0";
    private String deviceStateLabel;
    private Drawable knobDrawable;
    private OnStateChanged onStateChanged;
    private final KnobDial dial;

    public Knob2(Context context) {
        this(context, null);
    }

    public Knob2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Knob2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dial = new KnobDial(context);
    }

    public void setOnStateChanged(OnStateChanged onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        if (!isDragging) {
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
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        dial.draw(canvas, this, knobDrawable, state / (float) MAX_STATE);
        int reading = Math.max(0, Math.min(MAX_STATE, Integer.parseInt(deviceStateValue)));
        dial.drawMarker(canvas, this, reading / (float) MAX_STATE, deviceStateLabel);
    }

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("fallthrough")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // Falls through: the touched place is taken at once.
            case MotionEvent.ACTION_MOVE:
                int touched = Math.round(dial.fractionAt(this, event.getX(), event.getY()) * MAX_STATE);
                touched = Math.max(minRange, touched);
                if (touched != state) {
                    state = touched;
                    invalidate();
                    if (onStateChanged != null) {
                        onStateChanged.onState(state);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                if (onStateChanged != null) {
                    onStateChanged.endOfScroll(state);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
