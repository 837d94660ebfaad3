/*
 * Runs EventCodeClickListener against a HubServer started for each test, with event evt-2 saved
 * locally before each one. A submitted code goes to the hub, and the callback appends each start,
 * error and success call, in order, to a list shared with the tests. Each test waits until two
 * calls are recorded, then checks their order, the status passed on error, and whether the event's
 * database_url was stored. A right code stores the URL and leaves one access record on the hub. A
 * wrong code reports FORBIDDEN and stores no URL.
 */
package com.pelnenix.bearing.client.navigation.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An event access code posted to the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class EventCodeClickListenerHubTest {

    private HubServer hub;
    private final List<String> calls = new ArrayList<String>();
    /**
     * Stays -1 unless onConnectionError runs, so any other value shows the error path was taken.
     */
    private int errorStatus = -1;

    private final EventCodeClickListener.ListenerCallback callback = new EventCodeClickListener.ListenerCallback() {
        @Override
        public void onStart(EventCodeClickListener clickListener, Event event) {
            calls.add("start");
        }

        @Override
        public void onConnectionError(EventCodeClickListener clickListener, int statusCode, Throwable error, Event event) {
            errorStatus = statusCode;
            calls.add("error");
        }

        @Override
        public void onSuccess(EventCodeClickListener clickListener, JSONObject serverMessage, Event event) {
            calls.add("success");
        }
    };

    @Before
    public void setUp() throws Exception {
        hub = HubTestSupport.startHub();
        Event event = new Event();
        event.setOid("evt-2");
        event.put("name", "Partner Day 2026 (invitation only)");
        // Saved before each test so both tests can look the event up by oid; the listener is then
        // given the row read back from storage.
        event.save();
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    @Test
    public void rightCodeStoresDatabaseUrl() throws Exception {
        Event event = SyncObject.findFirstByOid(Event.class, "evt-2");
        new EventCodeClickListener(event, callback).performSubmitEventCode(null, "partner26");
        // Two entries mean start plus one outcome; waiting on the count keeps the assertions from
        // running before the asynchronous request ends.
        HubTestSupport.idleUntil(() -> calls.size() == 2);

        assertEquals("[start, success]", calls.toString());
        // The stored URL is the hub's base URL followed by /v3/events/evt-2, read through a fresh
        // lookup so it checks what was saved, not an in-memory object.
        assertEquals(hub.getBaseUrl() + "/v3/events/evt-2",
                SyncObject.findFirstByOid(Event.class, "evt-2").getAsString("database_url"));
        assertEquals(1, hub.records("v3/events/evt-2/access").size());
    }

    @Test
    public void wrongCodeArrivesAsForbidden() throws Exception {
        Event event = SyncObject.findFirstByOid(Event.class, "evt-2");
        new EventCodeClickListener(event, callback).performSubmitEventCode(null, "guess");
        HubTestSupport.idleUntil(() -> calls.size() == 2);

        assertEquals("[start, error]", calls.toString());
        // The status handed to onConnectionError is compared with the ordinal of FORBIDDEN, so the
        // callback gets the enum position, not an HTTP status.
        assertEquals(HubError.HubErrorCode.FORBIDDEN.ordinal(), errorStatus);
        // A refused code must leave the stored event without any database_url.
        assertNull(SyncObject.findFirstByOid(Event.class, "evt-2").getAsString("database_url"));
    }
}
