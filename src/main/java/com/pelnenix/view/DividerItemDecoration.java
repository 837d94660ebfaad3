/*
 * Gives each RecyclerView item one pixel of extra space after it, and paints a line in the list
 * divider colour into that space, spanning the parent's width or height minus its padding.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile.appr0Xok3vFUX.R;

/**
 * Draws a one-pixel divider line after every item of a RecyclerView: below each item for a
 * vertical list, to the right of each item for a horizontal one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int THICKNESS = 1;

    private final Paint paint = new Paint();
    private final int orientation;

    /**
     * @param orientation {@link LinearLayoutManager#VERTICAL} or {@link LinearLayoutManager#HORIZONTAL}.
     */
    public DividerItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
        paint.setColor(context.getResources().getColor(R.color.list_divider));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than VERTICAL is treated as horizontal, here and in onDraw.
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Reserving the pixel below each item keeps the divider from overlapping the next
            // item.
            outRect.set(0, 0, 0, THICKNESS);
        } else {
            outRect.set(0, 0, THICKNESS, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only the children laid out now get a line, and each of them does, the last included.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The line starts at the child's bottom edge, inside the gap reserved in
                // getItemOffsets, and spans the parent minus its left and right padding.
                int top = child.getBottom();
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + THICKNESS, paint);
            } else {
                int left = child.getRight();
                c.drawRect(left, parent.getPaddingTop(), left + THICKNESS, parent.getHeight() - parent.getPaddingBottom(), paint);
            }
        }
    }
}
