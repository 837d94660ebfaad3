/*
 * Tests EndlessOnScrollListener on a RecyclerView that has a LinearLayoutManager and 20 rows of 50
 * px. The list is measured and laid out at 300×500 by hand, because it is not attached to a
 * window. The test then moves it with scrollBy and records each page number that onLoadMore
 * receives. One test swaps in an AutoFitGridLayoutManager and checks how many spans fit a given
 * width.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.layoutmanager.AutoFitGridLayoutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Paging a RecyclerView to its end the way SocialWallFragment does it.
 */
@RunWith(RobolectricTestRunner.class)
public class EndlessOnScrollListenerTest {

    /** Rows 50 px high. */
    static class RowsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Not final, so a test can grow the list and notify the adapter.
         */
        int count;

        RowsAdapter(int count) {
            this.count = count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new View(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return count;
        }
    }

    private final List<Integer> pages = new ArrayList<Integer>();
    private RecyclerView list;
    private RowsAdapter adapter;

    @Before
    public void setUp() {
        list = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager layoutManager = new LinearLayoutManager(RuntimeEnvironment.getApplication());
        list.setLayoutManager(layoutManager);
        adapter = new RowsAdapter(20);
        list.setAdapter(adapter);
        list.addOnScrollListener(new EndlessOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage) {
                pages.add(currentPage);
            }
        });
        // 20 rows × 50 px = 1000 px of content in a 500 px view leaves 500 px to scroll, with rows
        // 0 to 9 visible at the top.
        layOut(list, 300, 500);
    }

    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void scrollingNearTheEndAsksForTheSecondPage() {
        // 2000 px is more than the 500 px range, so the list stops at its end with rows 10 to 19
        // visible, and one request for page 2 follows.
        list.scrollBy(0, 2000);

        assertEquals(1, pages.size());
        assertEquals(2, (int) pages.get(0));
    }

    @Test
    public void scrollingAtTheTopAsksForNothing() {
        // After 10 px, row 19 is still far below the view, so no page is requested.
        list.scrollBy(0, 10);

        assertEquals(0, pages.size());
    }

    @Test
    public void aPageIsAskedForOnceUntilItArrives() {
        // Moving back and forth near the end while the count is still 20 must not ask for page 2
        // again.
        list.scrollBy(0, 2000);
        list.scrollBy(0, -100);
        list.scrollBy(0, 100);

        assertEquals(1, pages.size());
    }

    @Test
    public void theNextPageIsAskedForAfterTheListGrew() {
        list.scrollBy(0, 2000);
        // With 40 rows and a new layout, the next scroll to the end asks for page 3.
        adapter.count = 40;
        adapter.notifyDataSetChanged();
        layOut(list, 300, 500);

        list.scrollBy(0, 2000);

        assertEquals(3, (int) pages.get(pages.size() - 1));
    }

    @Test
    public void theAutoFitGridFitsAsManyTilesAsTheWidthHolds() {
        // The view is 350 px wide and the manager is given 100, so 350 / 100 = 3.5 rounds down to
        // 3 spans.
        AutoFitGridLayoutManager grid = new AutoFitGridLayoutManager(RuntimeEnvironment.getApplication(), 100);
        list.setLayoutManager(grid);

        // The span count is read only after a layout at the new width.
        layOut(list, 350, 500);

        assertEquals(3, grid.getSpanCount());
    }
}
