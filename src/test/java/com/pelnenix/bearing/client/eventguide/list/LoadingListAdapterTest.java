/*
 * Checks LoadingListAdapter wrapped around a HighlightListAdapter over a flat sectioned model, in
 * which header strings and row objects share one run of positions. adapterFor builds both adapters
 * on the same model, binding each row's "title" into text1 and each header into list_header_title.
 * The tests cover which view a position gets, and that headers are disabled and take the last view
 * type. They also cover that rendering the last position asks the model for the next page or
 * announces the end, depending on hasMore. The last test uses an EventExtrasModel instead of the
 * paged test model.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasModel;
import com.pelnenix.bearing.client.global.controller.list.HighlightListAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import mobile.appr0Xok3vFUX.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Section headers and paging through LoadingListAdapter (a
 * SectionedListDataSourceAdapter) around its HighlightListAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingListAdapterTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Parent for the getView calls; it is never attached to a window.
     */
    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

    /**
     * The intersection bound lets a single model serve as both the row adapter's data and the
     * sectioned model that LoadingListAdapter consults.
     */
    private <M extends Model<JSONArray> & ISectionedModel> LoadingListAdapter adapterFor(M model) {
        HighlightListAdapter rows = new HighlightListAdapter(context, model, android.R.layout.simple_list_item_1,
                android.R.layout.simple_list_item_1, new String[]{"title"}, new int[]{android.R.id.text1}, null);
        return new LoadingListAdapter(context, rows, model, R.layout.list_item_event_extras_header, R.id.list_header_title);
    }

    private String textAt(LoadingListAdapter adapter, int position, int textId) {
        View view = adapter.getView(position, null, parent);
        return ((TextView) view.findViewById(textId)).getText().toString();
    }

    @Test
    public void headerPositionShowsTheSectionTitle() throws Exception {
        // Positions here are: 0 for header "A", 1 for the first row, 2 for header "B" and 3 for
        // the second row.
        LoadingListAdapter adapter = adapterFor(new SectionedPagedModel("A", "#Anna", "B", "#Bob"));

        assertEquals("B", textAt(adapter, 2, R.id.list_header_title));
    }

    @Test
    public void rowPositionShowsTheRowOfTheWrappedAdapter() throws Exception {
        LoadingListAdapter adapter = adapterFor(new SectionedPagedModel("A", "#Anna", "B", "#Bob"));

        // Position 3 is a row, so it is rendered by the wrapped adapter, which binds the row's
        // title into text1.
        assertEquals("Bob", textAt(adapter, 3, android.R.id.text1));
    }

    @Test
    public void headersAreNotClickableButRowsAre() throws Exception {
        LoadingListAdapter adapter = adapterFor(new SectionedPagedModel("A", "#Anna"));

        assertFalse(adapter.isEnabled(0));
        assertTrue(adapter.isEnabled(1));
    }

    @Test
    public void headersHaveTheirOwnViewType() throws Exception {
        LoadingListAdapter adapter = adapterFor(new SectionedPagedModel("A", "#Anna"));

        // Headers take the highest view type index, so the wrapped adapter's row types stay below
        // it.
        assertEquals(adapter.getViewTypeCount() - 1, adapter.getItemViewType(0));
        assertTrue(adapter.getItemViewType(1) < adapter.getViewTypeCount() - 1);
    }

    @Test
    public void showingTheLastRowAsksForTheNextPage() throws Exception {
        SectionedPagedModel model = new SectionedPagedModel("A", "#Anna", "#Ann");
        model.more = true;
        LoadingListAdapter adapter = adapterFor(model);

        // Position 2 is the last of three positions, and more is true, so a page load should be
        // broadcast.
        adapter.getView(2, null, parent);
        // Counts are checked only after idling, because the page request may be posted to the main
        // looper.
        ShadowLooper.idleMainLooper();

        assertEquals(1, model.pageLoads);
    }

    @Test
    public void showingTheLastRowOfTheLastPageAnnouncesTheEnd() throws Exception {
        SectionedPagedModel model = new SectionedPagedModel("A", "#Anna", "#Ann");
        LoadingListAdapter adapter = adapterFor(model);

        adapter.getView(2, null, parent);
        ShadowLooper.idleMainLooper();

        // With more left false, the end is announced and no page load is requested.
        assertEquals(1, model.pageEnds);
        assertEquals(0, model.pageLoads);
    }

    @Test
    public void showingOtherRowsAsksForNothing() throws Exception {
        SectionedPagedModel model = new SectionedPagedModel("A", "#Anna", "#Ann");
        model.more = true;
        LoadingListAdapter adapter = adapterFor(model);

        // Position 1 is not the last position, so neither counter may move.
        adapter.getView(1, null, parent);
        ShadowLooper.idleMainLooper();

        assertEquals(0, model.pageLoads + model.pageEnds);
    }

    @Test
    public void showingTheLastRowOfAListWithoutPagesAsksForNothing() throws Exception {
        // One header and one row. The test asks only that rendering the last row and idling
        // complete without an exception, since this model has no counters to check.
        JSONArray items = new JSONArray().put("A").put(new JSONObject().put("title", "Anna"));
        LoadingListAdapter adapter = adapterFor(new EventExtrasModel(context, false, items));

        assertEquals("Anna", textAt(adapter, 1, android.R.id.text1));
        ShadowLooper.idleMainLooper();
    }
}
