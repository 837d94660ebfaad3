/*
 * Checks that InboxModel gives one row per added history, even after loading twice, ordered by
 * each history's newest message time. A row counts as read when the history cached in the
 * message_histories preferences holds that newest message. The current user is matched to an
 * attendee through a shared ident, and getAttendeeForOid maps a messaging id to its attendee.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The inbox: one row per conversation (also on a reload), newest first, read when the cached
 * conversation holds the newest message; the user is known by their attendee's messaging id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class InboxModelTest {

    @Test
    public void oneRowPerHistoryNewestFirstWithReadState() throws Exception {
        Event.setSelectedEvent("event-1");
        User me = new User();
        me.setOid("usr-me");
        me.put("ident", "ident-me");
        me.save();
        Attendee myProfile = new Attendee();
        myProfile.setOid("a-me");
        myProfile.put("ident", "ident-me");
        // This attendee shares the user's ident, which makes "me" the user's messaging id.
        myProfile.put("messaging_id", "me");
        myProfile.save();
        Attendee ada = new Attendee();
        ada.setOid("a-1");
        ada.put("messaging_id", "m1");
        ada.save();

        MessageHistory withAda = new MessageHistory("c1");
        Message hi = new Message("c1", "hi", "m1", "me", 100L, "event-1");
        // c1's only message is at 100 and c2's newest is at 200, so c2 sorts first.
        withAda.getMessages().add(hi);
        MessageHistory withBob = new MessageHistory("c2");
        withBob.getMessages().add(new Message("c2", "yo", "me", "m2", 200L, "event-1"));
        // This message is added last but is older, so a row showing "yo" shows that the newest
        // message, not the last one added, represents the history.
        withBob.getMessages().add(new Message("c2", "older", "m2", "me", 50L, "event-1"));
        // Caches c1 under "c1:m1", the channel plus the other side's messaging id, holding c1's
        // newest message, so c1 counts as read. c2 has no cache entry and stays unread.
        RuntimeEnvironment.getApplication().getSharedPreferences("message_histories", Context.MODE_PRIVATE)
                .edit().putString("c1:m1", new JSONArray().put(hi).toString()).commit();

        InboxModel model = new InboxModel();
        model.addHistory(withAda);
        model.addHistory(withBob);
        model.loadWithMore(false);
        // The second load must not add rows, so the count stays at 2.
        model.loadWithMore(false);

        assertEquals(2, model.getCount());
        Message first = (Message) model.getItem(0);
        Message second = (Message) model.getItem(1);
        assertEquals("yo", first.getText());
        assertFalse(first.isRead());
        assertEquals("hi", second.getText());
        assertTrue(second.isRead());
        assertEquals("a-1", model.getAttendeeForOid("m1").getOid());
    }
}
