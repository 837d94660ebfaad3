/*
 * Submits queries in the event directory's search box and waits for the hub's answers to appear in
 * the results view: a hidden event for "partner", an empty-result message for an unknown query.
 * The texts helper collects visible text and is also used by other tests in this package.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import java.util.ArrayList;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A search in the event directory shows the hub's matching events, hidden ones included, in
 * place of the timeline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class EventDirectorySearchTest {

    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        hub = HubTestSupport.startHub();
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    @Test
    public void searchShowsMatchingEvents() throws Exception {
        EventDirectoryActivity directory = Robolectric.buildActivity(EventDirectoryActivity.class).setup().get();
        SearchView search = (SearchView) directory.findViewById(R.id.event_directory_search);
        final View results = directory.findViewById(R.id.event_directory_search_results);

        // The second argument submits the query, which starts the hub request; without it only the
        // box's text would change.
        search.setQuery("partner", true);
        HubTestSupport.idleUntil(() -> texts(results).contains("Partner Day 2026 (invitation only)"));
        // The timeline event is missing from the results, and the timeline list is gone, which
        // shows the results replaced it instead of being added to it.
        assertFalse(texts(results).contains("Pelnenix Summit 2026"));
        assertEquals(View.GONE, directory.findViewById(R.id.event_directory_list).getVisibility());

        search.setQuery("no such event", true);
        HubTestSupport.idleUntil(() -> texts(results).contains("No events match your search."));
    }

    /**
     * Collects texts depth-first in child order: the view's own text if it is a shown TextView,
     * then its children's. isShown also checks ancestors, so a hidden group contributes nothing.
     * For example, a visible list of two text rows yields their two texts in order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
