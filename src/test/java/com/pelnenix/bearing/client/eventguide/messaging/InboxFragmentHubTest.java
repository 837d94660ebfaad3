/*
 * Runs the My Messages screens against a hub server that serves messaging. Before each test the
 * hub starts, the messaging base URL system property is pointed at it, the event, user and
 * attendees are saved, and the hub sign-in runs. After each test the hub is stopped and the
 * property is cleared. open builds a GuideActivity from an nx URL, idles until the list shows the
 * expected row count, and keeps the activity for list and cell. The tests cover the inbox and its
 * read state, opening a conversation, sending from the compose box and the signed-out empty state.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * My Messages, signed in as the seed user (Ada, messaging id msgatt1), against the messaging
 * service stand-in, whose seed holds one conversation with Charles (msgatt2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class InboxFragmentHubTest {

    /**
     * The channel name joins the two messaging ids with an underscore, and receiver is the other
     * participant.
     */
    public static final String CONVERSATION = "nx://inbox?channel=msgatt1_msgatt2&receiver=msgatt2";

    private HubServer hub;
    private Activity activity;

    /** The seed user and the two attendees of the seed conversation, as signing in and the event download leave them. */
    public static void seedUserAndAttendees() {
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        User user = new User();
        user.setOid("usr-1");
        user.put("ident", "ident-ada");
        // event_profiles, saved as a JSON string, maps each event oid to the user's attendee in
        // that event; here att-1.
        user.put("event_profiles", "{\"evt-1\": {\"attendee_oid\": \"att-1\"}}");
        user.save();
        // Each entry holds oid, ident, first name, last name and messaging id. The first entry
        // shares the user's ident.
        String[][] people = {{"att-1", "ident-ada", "Ada", "Lovelace", "msgatt1"}, {"att-2", "ident-charles", "Charles", "Babbage", "msgatt2"}};
        for (String[] person : people) {
            Attendee attendee = new Attendee();
            attendee.setOid(person[0]);
            // The contact id is derived from the oid, so att-1 gives cnt-1.
            attendee.put("contact_id", person[0].replace("att", "cnt"));
            attendee.put("ident", person[1]);
            attendee.put("first_name", person[2]);
            attendee.put("last_name", person[3]);
            attendee.put("messaging_id", person[4]);
            attendee.save();
        }
    }

    @Before
    public void signIn() throws Exception {
        hub = HubTestSupport.startHub();
        // The property is set before any screen opens so messaging requests go to the hub. stopHub
        // clears it so later tests do not inherit it.
        System.setProperty(ApplicationSettings.MESSAGING_BASE_URL, hub.getBaseUrl() + "/messaging");
        seedUserAndAttendees();
        HubTestSupport.signIn(hub);
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
        System.clearProperty(ApplicationSettings.MESSAGING_BASE_URL);
    }

    private ListView open(String nxUrl, int rows) throws Exception {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), nxUrl);
        activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        // Rows arrive asynchronously and the count must match exactly, which is why the signed-out
        // test passes 0.
        HubTestSupport.idleUntil(() -> list() != null && list().getChildCount() == rows);
        return list();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
    }

    private TextView cell(int row, int id) {
        return (TextView) list().getChildAt(row).findViewById(id);
    }

    /**
     * Reads the hub's stored messages for the seed channel, or returns null when the channel is
     * absent, so a test can check what a send reached.
     */
    private JSONArray hubMessages() throws Exception {
        for (JSONObject channel : hub.records("messaging/channels")) {
            if (channel.getString("name").equals("msgatt1_msgatt2")) {
                return channel.getJSONArray("messages");
            }
        }
        return null;
    }

    @Test
    public void inboxListsTheConversationUnreadUntilItIsOpened() throws Exception {
        open("nx://inbox", 1);
        assertEquals("Charles Babbage", cell(0, R.id.message_name).getText().toString());
        assertEquals("Thanks, Charles. See you at the keynote?", cell(0, R.id.message_text).getText().toString());
        // A bold name marks the conversation as unread; the final check expects a normal weight
        // once the conversation has been opened.
        assertEquals(Typeface.BOLD, cell(0, R.id.message_name).getTypeface().getStyle());

        list().performItemClick(list().getChildAt(0), 0, 0);
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals("msgatt1_msgatt2", conversation.getStringExtra("channel"));
        assertEquals("msgatt2", conversation.getStringExtra("receiver"));

        // The conversation shows two seed messages, with the other attendee's message first.
        open(conversation.getDataString(), 2);
        assertEquals("Charles Babbage", cell(0, R.id.message_name).getText().toString());
        assertEquals("Looking forward to your talk on the Analytical Engine!", cell(0, R.id.message_text).getText().toString());
        assertEquals("Ada Lovelace", cell(1, R.id.message_name).getText().toString());

        // Reopening the inbox shows the same single conversation, now read.
        open("nx://inbox", 1);
        assertEquals(Typeface.NORMAL, cell(0, R.id.message_name).getTypeface().getStyle());
    }

    @Test
    public void sendPublishesTheTextAndShowsItButAnEmptyTextSendsNothing() throws Exception {
        open(CONVERSATION, 2);
        View send = activity.findViewById(R.id.inbox_send);

        // This click with an empty box must add nothing. The later count of 3, in both the list
        // and the hub, shows that only "Hello" was sent.
        send.performClick();
        ((EditText) activity.findViewById(R.id.inbox_text)).setText("Hello");
        send.performClick();
        HubTestSupport.idleUntil(() -> list().getChildCount() == 3);

        assertEquals("Hello", cell(2, R.id.message_text).getText().toString());
        // Each call to hubMessages reads the hub's records again.
        assertEquals(3, hubMessages().length());
        JSONObject sent = hubMessages().getJSONObject(2);
        assertEquals("Hello", sent.getString("text"));
        // The sender and receiver fields hold messaging ids, not attendee oids.
        assertEquals("msgatt1", sent.getString("sender_oid"));
        assertEquals("msgatt2", sent.getString("receiver_oid"));
        assertEquals("evt-1", sent.getString("event_oid"));
        // The text box is emptied after a send.
        assertEquals("", ((EditText) activity.findViewById(R.id.inbox_text)).getText().toString());
    }

    @Test
    public void signedOutTheScreenAsksToSignIn() throws Exception {
        // Clearing the token before opening puts the screen in its signed-out state; open then
        // waits for zero rows.
        AuthenticationHelper.setLocalAccessToken(null);
        open("nx://inbox", 0);

        assertEquals("Sign in to see your messages.", ((TextView) activity.findViewById(R.id.empty_state_description)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.inbox_compose).getVisibility());
        activity.findViewById(R.id.empty_state_action_button).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnenix.bearing.client.account.AuthenticationController", login.getComponent().getClassName());
        assertTrue(login.getStringExtra("nx_url_to_open_next").startsWith("nx://inbox"));
    }
}
