package com.lorriro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rotary speed selector. State 0 is off and 1..getNumberOfStates() are the running speeds.
 * Turning it by touch, or setState with a new value, tells the listener; isUserInteracted tells
 * the two apart.
 */
public class Knob extends View {

    /**
     * Told each new state of the knob.
     */
    public interface OnStateChanged {
        void onState(int state);
    }

    private int numberOfStates = 8;
    private int state = 0;
    private boolean userInteracted = false;
    private OnStateChanged onStateChanged;
    private final KnobDial dial;

    public Knob(Context context) {
        this(context, null);
    }

    public Knob(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Knob(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dial = new KnobDial(context);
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
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        dial.draw(canvas, this, null, state / (float) numberOfStates);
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
                getParent().requestDisallowInterceptTouchEvent(true);
                // Falls through: the touched place is taken at once.
            case MotionEvent.ACTION_MOVE:
                int touched = Math.round(dial.fractionAt(this, event.getX(), event.getY()) * numberOfStates);
                if (touched != state) {
                    userInteracted = true;
                    changeState(touched);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
