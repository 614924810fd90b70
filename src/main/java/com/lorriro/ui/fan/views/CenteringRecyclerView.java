package com.lorriro.ui.fan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that can put an item in the middle of its width (or height, when vertical).
 */
public class CenteringRecyclerView extends RecyclerView {

    public CenteringRecyclerView(Context context) {
        super(context);
    }

    public CenteringRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteringRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Scrolls so that the item at this adapter position is centred. Its size is taken from the
     * item if it is shown, else from the first item shown.
     */
    public void center(int position) {
        LayoutManager layoutManager = getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            scrollToPosition(position);
            return;
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        boolean horizontal = linearLayoutManager.getOrientation() == LinearLayoutManager.HORIZONTAL;
        View item = linearLayoutManager.findViewByPosition(position);
        if (item == null && getChildCount() > 0) {
            item = getChildAt(0);
        }
        int itemSize = item == null ? 0 : (horizontal ? item.getWidth() : item.getHeight());
        int size = horizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        linearLayoutManager.scrollToPositionWithOffset(position, (size - itemSize) / 2);
    }
}
