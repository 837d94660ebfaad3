/*
 * Checks that MessagingClient holds back a published message whose sender does not yet match a
 * stored attendee, and shows it once an Attendee with the matching messaging_id is saved. Setup
 * starts a hub server and points the messaging base URL system property at its /messaging path. It
 * then seeds the user and attendees through InboxFragmentHubTest. Teardown stops the hub and
 * clears the property, so later tests do not see the old URL.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.messaging.InboxFragmentHubTest;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The messaging client against the service stand-in: a message from someone who is not yet a
 * known attendee waits until the attendee is known.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class MessagingClientHubTest {

    private HubServer hub;

    @Before
    public void startService() throws Exception {
        hub = HubTestSupport.startHub();
        // The property is set before any test constructs a MessagingClient, and the hub's base URL
        // gets the /messaging path appended.
        System.setProperty(ApplicationSettings.MESSAGING_BASE_URL, hub.getBaseUrl() + "/messaging");
        InboxFragmentHubTest.seedUserAndAttendees();
    }

    @After
    public void stopService() {
        HubTestSupport.stopHub(hub);
        System.clearProperty(ApplicationSettings.MESSAGING_BASE_URL);
    }

    @Test
    public void messageFromUnknownSenderWaitsUntilTheSenderIsAnAttendee() throws Exception {
        MessagingClient client = new MessagingClient();
        // No attendee carries messaging id msgatt9 yet, but publish still has to report success.
        assertTrue(client.publish(new Message("msgatt1_msgatt9", "Hi Ada", "msgatt9", "msgatt1", 1781090000000L, "evt-1")));

        // The recipient's first history already exists, but it holds no messages while its sender
        // is unknown.
        MessageHistory held = client.getHistories("msgatt1").get(0);
        assertTrue(held.getMessages().isEmpty());

        // Saving an attendee whose messaging_id equals the sender is the step that makes the held
        // message appear in the conversation.
        Attendee grace = new Attendee();
        grace.setOid("att-9");
        grace.put("messaging_id", "msgatt9");
        grace.save();
        MessageHistory ready = client.getHistory("msgatt1_msgatt9");
        assertEquals("Hi Ada", ready.getMessages().get(0).getText());
    }

    @Test
    public void messageFromAnAttendeeOidNotYetSyncedWaitsToo() throws Exception {
        MessagingClient client = new MessagingClient();
        // This time the sender is given as the attendee oid att-9 instead of a messaging id,
        // before any attendee with that oid is saved.
        assertTrue(client.publish(new Message("msgatt1_att-9", "Hi Ada", "att-9", "msgatt1", 1781090000000L, "evt-1")));
        assertTrue(client.getHistory("msgatt1_att-9").getMessages().isEmpty());

        Attendee grace = new Attendee();
        grace.setOid("att-9");
        grace.put("messaging_id", "msgatt9");
        grace.save();
        // Once att-9 is saved, the held message appears, so a sender given by oid is matched as
        // well as one given by messaging id.
        assertEquals("Hi Ada", client.getHistory("msgatt1_att-9").getMessages().get(0).getText());
    }
}
