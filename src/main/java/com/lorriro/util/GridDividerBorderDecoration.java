package com.lorriro.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;

/**
 * Thin lines between the cells of a grid of cards: one to the right of every cell that is not in
 * the last column and one below every cell that is not in the last row. The outer edge of the grid
 * gets none.
 */
public class GridDividerBorderDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mDividerWidth;

    public GridDividerBorderDecoration(Context context) {
        mDividerWidth = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        mPaint.setColor(ContextCompat.getColor(context, R.color.colorLightGrey));
        mPaint.setStyle(Paint.Style.FILL);
    }

    private static int spanCount(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spanCount = spanCount(parent);
        int itemCount = state.getItemCount();
        boolean lastColumn = position % spanCount == spanCount - 1;
        boolean lastRow = position / spanCount == (itemCount - 1) / spanCount;
        outRect.set(0, 0, lastColumn ? 0 : mDividerWidth, lastRow ? 0 : mDividerWidth);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int spanCount = spanCount(parent);
        int itemCount = state.getItemCount();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            int left = child.getLeft();
            int top = child.getTop();
            int right = child.getRight();
            int bottom = child.getBottom();
            if (position % spanCount != spanCount - 1) {
                canvas.drawRect(right, top, right + mDividerWidth, bottom + mDividerWidth, mPaint);
            }
            if (position / spanCount != (itemCount - 1) / spanCount) {
                canvas.drawRect(left, bottom, right + mDividerWidth, bottom + mDividerWidth, mPaint);
            }
        }
    }
}
