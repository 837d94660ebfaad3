package com.pelnenix.bearing.client.global.layoutmanager;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid whose number of columns follows the list's width: as many tiles of the given size as fit
 * side by side, at least one.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

    private final int tileSize;

    /**
     * @param context  the list's context
     * @param tileSize the width of one tile, in pixels
     */
    public AutoFitGridLayoutManager(Context context, int tileSize) {
        // One column until the first layout knows the width.
        super(context, 1);
        this.tileSize = tileSize;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0 && tileSize > 0) {
            // Example: a width of 1080 less 20 padding on each side leaves 1040, so tiles of 300
            // give 3 columns. With no width or no tile size, the previous count stays.
            setSpanCount(Math.max(1, width / tileSize));
        }
        // The span count is set before the layout runs, so this pass already uses it.
        super.onLayoutChildren(recycler, state);
    }
}
