package com.lorriro.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The dial Knob, Knob2 and Knob3 share: drawn from 0 to lastState(), it moves to a touched place
 * at once and follows the finger until it is lifted.
 */
abstract class KnobView extends View {

    final KnobDial dial;
    int state = 0;
    Drawable knobDrawable;
    private boolean dragging = false;

    KnobView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dial = new KnobDial(context);
    }

    /**
     * The state at the end of the dial.
     */
    abstract int lastState();

    /**
     * The lowest state a drag can reach.
     */
    int firstDragState() {
        return 0;
    }

    /**
     * A drag has moved the dial to a new state.
     */
    abstract void onDragged(int state);

    /**
     * The finger was lifted from the dial.
     */
    void onReleased(int state) {
    }

    /**
     * A touch on the disabled dial; whether it is used.
     */
    boolean onDisabledTouch(MotionEvent event) {
        return false;
    }

    boolean isDragging() {
        return dragging;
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
            return onDisabledTouch(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                // Falls through: the touched place is taken at once.
            case MotionEvent.ACTION_MOVE:
                int touched = Math.round(dial.fractionAt(this, event.getX(), event.getY()) * lastState());
                touched = Math.max(firstDragState(), touched);
                if (touched != state) {
                    state = touched;
                    invalidate();
                    onDragged(state);
                }
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                onReleased(state);
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
