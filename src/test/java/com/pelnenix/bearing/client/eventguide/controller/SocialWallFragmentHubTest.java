/*
 * Drives the social wall screen against a local HubServer by pointing the selected event's social
 * feed at a path on that server. Opening the screen starts FetchSocialWallDataIntentService.
 * runStartedService picks up the started intent, builds the service, runs one start command and
 * waits until the service stops itself. The same step is repeated when scrolling asks for the next
 * page. Teardown stops the hub that open started.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.FetchSocialWallDataIntentService;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The social wall opened from nx://socialWall lists the event's social feed from the hub stand-in,
 * a page at a time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class SocialWallFragmentHubTest {

    private HubServer hub;

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    private Activity open(String socialFeedPath) throws Exception {
        hub = HubTestSupport.startHub();
        Event event = new Event();
        event.setOid("evt-1");
        // feeds is saved as a JSON string whose social key holds the full feed URL. This lets each
        // test choose its own feed path, including a page size.
        event.put("feeds", new JSONObject().put("social", hub.getBaseUrl() + socialFeedPath).toString());
        event.save();
        Event.setSelectedEvent("evt-1");
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://socialWall");
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        runStartedService();
        return activity;
    }

    /** Runs the fetch the screen starts, as the system would, until it stops itself. */
    private static void runStartedService() throws Exception {
        Intent[] started = new Intent[1];
        // The started intent is caught inside the lambda through an array, so it can be used after
        // the wait. Robolectric does not run started services by itself, which is why the service
        // is created and sent startCommand by hand.
        HubTestSupport.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        Service service = Robolectric.buildService(FetchSocialWallDataIntentService.class, started[0]).create().startCommand(0, 1).get();
        HubTestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void listsTheFeedAndScrollingLoadsTheNextPage() throws Exception {
        Activity activity = open("/v3/events/evt-1/socialwall_items?per_page=6");
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        // six tiles and the load-more row
        HubTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 7);

        // Scrolling to position 6 reaches the load-more row and starts another fetch, which also
        // has to be run by hand. The test then expects 8 items, with an ordinary socialwall_item
        // view type at position 7.
        list.scrollToPosition(6);
        runStartedService();
        HubTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 8);
        assertEquals(R.layout.socialwall_item, list.getAdapter().getItemViewType(7));
    }

    @Test
    public void anEmptyWallShowsTheEmptyView() throws Exception {
        // The feed path names evt-2 instead of the saved event, and the test expects it to produce
        // no items. The empty view must therefore become visible.
        Activity activity = open("/v3/events/evt-2/socialwall_items");
        View empty = activity.findViewById(android.R.id.empty);
        HubTestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
    }
}
