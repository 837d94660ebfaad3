package com.pelnenix.bearing.client.global.controller.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when a scrolled list comes near its end. A page is asked for once; the
 * next one only after the list has grown. Pages are counted from 1 (the first page is the one
 * shown at the start).
 */
public abstract class EndlessOnScrollListener extends RecyclerView.OnScrollListener {

    /** How many rows before the end the next page is asked for. */
    private static final int VISIBLE_THRESHOLD = 5;

    private final LinearLayoutManager layoutManager;
    /**
     * Row count when the last page arrived. A higher count means the next page has come.
     */
    private int previousTotal = 0;
    /**
     * Starts true so that no page is asked for until the first page has made the list grow.
     */
    private boolean loading = true;
    private int currentPage = 1;

    public EndlessOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // The page asked for has arrived once the list has grown.
        if (loading && totalItemCount > previousTotal) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Example: 30 rows, 8 visible, first visible row 17: 30 - 8 = 22 <= 17 + 5 = 22, so page 2
        // is asked for.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD)) {
            currentPage++;
            onLoadMore(currentPage);
            // Stays set until the row count rises, so a page that adds no rows ends further
            // requests.
            loading = true;
        }
    }

    /**
     * Called when the list nears its end.
     *
     * @param currentPage the number of the page to load
     */
    public abstract void onLoadMore(int currentPage);
}
