package com.lorriro.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Fan speed dial. Its state is the progress from 0 to maxRange - minRange (speeds 11 to 99 give
 * 0 to 88). A drag tells the listener of each new state and of the state on release; a touch
 * while the dial is disabled is reported as a click on it.
 */
public class Knob3 extends KnobView {

    /**
     * Told of each state reached by dragging, of the state when the finger is lifted, and of a
     * tap on the disabled dial.
     */
    public interface OnStateChanged {
        void onState(int state);

        void endOfScroll(int state);

        void onDisableClick();
    }

    private int minRange = 11;
    private int maxRange = 99;
    private OnStateChanged onStateChanged;

    public Knob3(Context context) {
        this(context, null);
    }

    public Knob3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Knob3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnStateChanged(OnStateChanged onStateChanged) {
        this.onStateChanged = onStateChanged;
    }

    public void setMinRange(int minRange) {
        this.minRange = minRange;
        setState(state);
    }

    public void setMaxRange(int maxRange) {
        this.maxRange = maxRange;
        setState(state);
    }

    /**
     * Sets the progress, limited to 0..maxRange - minRange. The listener is not told.
     */
    public void setState(int state) {
        this.state = Math.max(0, Math.min(lastState(), state));
        invalidate();
    }

    /**
     * Whether the dial is being dragged now.
     */
    public boolean isSwipeing() {
        return isDragging();
    }

    public void setKnobDrawable(Drawable drawable) {
        knobDrawable = drawable;
        invalidate();
    }

    @Override
    int lastState() {
        return Math.max(0, maxRange - minRange);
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
    boolean onDisabledTouch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && onStateChanged != null) {
            onStateChanged.onDisableClick();
        }
        return true;
    }
}
