/*
 * Keeps its own list of strings and one selected index. Setting the selection, dragging and
 * tapping all go through select, which clamps the index, redraws and notifies the listener only on
 * a real change. The measured height is one preferred row per visible item, but drawing and touch
 * handling both split the actual height into 2*offset+1 rows, so they stay aligned with whatever
 * size the parent grants. A drag is measured from the position and index recorded at ACTION_DOWN,
 * not step by step.
 */
package com.lorriro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel. It shows the selected item between two lines, with offset items above
 * and below it. Dragging moves the selection one item per row height, and every change of
 * selection is reported to the listener.
 */
public class WheelView extends View {

    /**
     * Told the index and text of the item each time the selection changes.
     */
    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /**
     * setItems copies the caller's list into this one, so later changes to the caller's list don't
     * show.
     */
    private final List<String> items = new ArrayList<>();
    /**
     * With 1, three rows are visible: the selected item and one on each side.
     */
    private int offset = 1;
    /**
     * Zero when the list is empty; otherwise kept within the list by setItems and select.
     */
    private int selectedIndex;
    /**
     * Preferred row height, used only to measure the view.
     */
    private float itemHeight;
    /**
     * The finger's y and the selection at ACTION_DOWN; every move is measured against these two.
     */
    private float downY;
    private int downIndex;
    private OnWheelViewListener onWheelViewListener;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        // At 18 sp on a scale of 3 the text is 54 px and a row 118.8 px.
        itemHeight = textSize * 2.2f;
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.GRAY);
        selectedPaint.setTextSize(textSize);
        selectedPaint.setTextAlign(Paint.Align.CENTER);
        selectedPaint.setColor(Color.BLACK);
        selectedPaint.setFakeBoldText(true);
        linePaint.setColor(Color.parseColor("#83cde6"));
        linePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    }

    public void setItems(List<String> list) {
        items.clear();
        items.addAll(list);
        // Set directly rather than through select, so the listener is not told of this reset.
        selectedIndex = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Number of items shown above and below the selected one.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        // The offset changes the measured height, hence a new layout as well as a redraw.
        requestLayout();
        invalidate();
    }

    /**
     * Selects the item at this index, limited to the items there are.
     */
    public void setSelection(int position) {
        select(position);
    }

    public String getSelectedItem() {
        // Returns null for an empty list.
        return items.isEmpty() ? null : items.get(selectedIndex);
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        this.onWheelViewListener = onWheelViewListener;
    }

    private void select(int position) {
        if (items.isEmpty()) {
            return;
        }
        // Clamped to the list: with 5 items, 7 becomes 4 and -2 becomes 0.
        int index = Math.max(0, Math.min(items.size() - 1, position));
        // Repeated move events within the same row give the same index, so they cause no redraw
        // and no repeated listener calls.
        if (index != selectedIndex) {
            selectedIndex = index;
            invalidate();
            if (onWheelViewListener != null) {
                onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With offset 1 and a 118.8 px row, 356 px plus the vertical padding.
        int height = Math.round(itemHeight * (offset * 2 + 1)) + getPaddingTop() + getPaddingBottom();
        int width = getSuggestedMinimumWidth();
        setMeasuredDimension(getDefaultSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float rowHeight = getHeight() / (float) (offset * 2 + 1);
        float selectedTop = rowHeight * offset;
        canvas.drawLine(0, selectedTop, getWidth(), selectedTop, linePaint);
        canvas.drawLine(0, selectedTop + rowHeight, getWidth(), selectedTop + rowHeight, linePaint);
        for (int row = -offset; row <= offset; row++) {
            int index = selectedIndex + row;
            // Rows past either end of the list stay empty, so the first item shows with blank rows
            // above it.
            if (index < 0 || index >= items.size()) {
                continue;
            }
            Paint paint = row == 0 ? selectedPaint : textPaint;
            // Ascent is negative and descent positive, so subtracting their mean puts the middle
            // of the glyphs on the row's centre line.
            float baseline = selectedTop + row * rowHeight + rowHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(items.get(index), centerX, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means no further events of this gesture arrive.
        if (!isEnabled() || items.isEmpty()) {
            return false;
        }
        float rowHeight = getHeight() / (float) (offset * 2 + 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downIndex = selectedIndex;
                // Stops a scrolling parent from taking the gesture over while the wheel is
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            // With 100 px rows, a finger 160 px above the down point gives round(1.6) = 2, so
            // downIndex + 2 is selected; moving back is measured from the same point, so the
            // selection follows the finger both ways.
            case MotionEvent.ACTION_MOVE:
                // Dragging up brings the next items into the middle.
                select(downIndex + Math.round((downY - event.getY()) / rowHeight));
                return true;
            case MotionEvent.ACTION_UP:
                // Movement of less than a quarter row counts as a tap, e.g. under 25 px with 100
                // px rows; such a small move never changed the selection, since it rounds to 0
                // rows.
                if (Math.abs(event.getY() - downY) < rowHeight / 4) {
                    // A tap on a row above or below the middle selects that row's item.
                    int row = (int) Math.floor(event.getY() / rowHeight) - offset;
                    // With offset 1 and 100 px rows, a tap at y 250 gives floor(2.5) - 1 = +1, the
                    // item below the middle; a tap on the middle row gives 0 and changes nothing.
                    select(selectedIndex + row);
                    performClick();
                }
                // Released after every lift, tap or drag alike.
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
