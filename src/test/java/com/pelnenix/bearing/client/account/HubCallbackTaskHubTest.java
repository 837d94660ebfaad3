package com.pelnenix.bearing.client.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Signing in with an event open brings the user's own records of the event from the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class HubCallbackTaskHubTest {

    @Test
    public void signingInBringsTheUsersNotes() throws Exception {
        HubServer hub = HubTestSupport.startHub();
        try {
            Event event = new Event();
            event.setOid("evt-1");
            event.put("database_url", hub.getBaseUrl() + "/v3/events/evt-1");
            event.save();
            Event.setSelectedEvent("evt-1");
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            AuthenticationHelper.redirectToLoginPage(caller, "nx://notes");
            AuthenticationController controller = Robolectric.buildActivity(AuthenticationController.class,
                    shadowOf(caller).getNextStartedActivity()).setup().get();

            controller.handleHubCallback(HubTestSupport.authorize(hub));
            HubTestSupport.idleUntil(controller::isFinishing);

            List<CompassItem> notes = CompassItem.findByCriteria(CompassItem.class, "share_type = ?", new String[]{"NOTE"}, "oid");
            assertEquals(2, notes.size());
            assertEquals("Ask about offline sync in the Q&A.", notes.get(0).getMessage());
        } finally {
            HubTestSupport.stopHub(hub);
        }
    }
}
