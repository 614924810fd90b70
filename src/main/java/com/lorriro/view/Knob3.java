package com.lorriro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Fan speed dial. Its state is the progress from 0 to maxRange - minRange (speeds 11 to 99 give
 * 0 to 88). A drag tells the listener of each new state and of the state on release; a touch
 * while the dial is disabled is reported as a click on it.
 */
public class Knob3 extends View {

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
    private int state = 0;
    private boolean isSwipeing = false;
    private Drawable knobDrawable;
    private OnStateChanged onStateChanged;
    private final KnobDial dial;

    public Knob3(Context context) {
        this(context, null);
    }

    public Knob3(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Knob3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dial = new KnobDial(context);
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
        return isSwipeing;
    }

    public void setKnobDrawable(Drawable drawable) {
        knobDrawable = drawable;
        invalidate();
    }

    private int lastState() {
        return Math.max(0, maxRange - minRange);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        dial.draw(canvas, this, knobDrawable, lastState() == 0 ? 0 : state / (float) lastState());
    }

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("fallthrough")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && onStateChanged != null) {
                onStateChanged.onDisableClick();
            }
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isSwipeing = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // Falls through: the touched place is taken at once.
            case MotionEvent.ACTION_MOVE:
                int touched = Math.round(dial.fractionAt(this, event.getX(), event.getY()) * lastState());
                if (touched != state) {
                    state = touched;
                    invalidate();
                    if (onStateChanged != null) {
                        onStateChanged.onState(state);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                isSwipeing = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                if (onStateChanged != null) {
                    onStateChanged.endOfScroll(state);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                isSwipeing = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
