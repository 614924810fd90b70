package com.lorriro.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Rotary speed selector. State 0 is off and 1..getNumberOfStates() are the running speeds.
 * Turning it by touch, or setState with a new value, tells the listener; isUserInteracted tells
 * the two apart.
 */
public class Knob extends KnobView {

    /**
     * Told each new state of the knob.
     */
    public interface OnStateChanged {
        void onState(int state);
    }

    private int numberOfStates = 8;
    private boolean userInteracted = false;
    private OnStateChanged onStateChanged;

    public Knob(Context context) {
        this(context, null);
    }

    public Knob(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Knob(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnStateChanged(OnStateChanged onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    public int getNumberOfStates() {
        return numberOfStates;
    }

    public int getState() {
        return state;
    }

    /**
     * Whether the latest state came from a touch rather than from setState.
     */
    public boolean isUserInteracted() {
        return userInteracted;
    }

    /**
     * Moves the knob to the state, limited to 0..getNumberOfStates(). The listener hears of it
     * only when the state changes.
     */
    public void setState(int state) {
        userInteracted = false;
        changeState(state);
    }

    private void changeState(int newState) {
        newState = Math.max(0, Math.min(numberOfStates, newState));
        if (newState != state) {
            state = newState;
            invalidate();
            if (onStateChanged != null) {
                onStateChanged.onState(state);
            }
        }
    }

    @Override
    int lastState() {
        return numberOfStates;
    }

    @Override
    void onDragged(int state) {
        userInteracted = true;
        if (onStateChanged != null) {
            onStateChanged.onState(state);
        }
    }
}
