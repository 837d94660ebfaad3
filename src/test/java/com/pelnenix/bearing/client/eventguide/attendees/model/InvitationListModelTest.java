/*
 * Checks that InvitationListModel lists only attendees other than the signed-in user's own
 * attendee and the explicit exclusions. Three visible attendees are saved: att-1 shares its ident
 * with the saved user and att-3 is excluded by oid, so att-2 alone should remain.
 */
package com.pelnenix.bearing.client.eventguide.attendees.model;

import static org.junit.Assert.assertEquals;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The invitee picker's list leaves out the signed-in user's own attendee.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class InvitationListModelTest {

    private static void attendee(String oid, String ident, String first) {
        Attendee attendee = new Attendee();
        attendee.setOid(oid);
        // ident links an attendee to the user: att-1 gets the same value as the saved user.
        attendee.put("ident", ident);
        attendee.put("first_name", first);
        attendee.put("visible_on_attendee_list", true);
        attendee.save();
    }

    @Test
    public void leavesOutTheUsersOwnAttendee() {
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        User user = new User();
        user.setOid("usr-1");
        user.put("ident", "ident-ada");
        user.save();
        attendee("att-1", "ident-ada", "Ada");
        attendee("att-2", "ident-charles", "Charles");
        attendee("att-3", "ident-edsger", "Edsger");

        InvitationListModel model = new InvitationListModel();
        model.setExclusions(Collections.singletonList("att-3"));
        // The query is empty, so search drops no row.
        model.setQuery("");
        model.loadWithMore(false);

        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < model.getCount(); i++) {
            Attendee attendee = model.getAttendee(i);
            // getAttendee gives null for some positions; these are skipped so that only attendee
            // oids are compared.
            if (attendee != null) {
                listed.add(attendee.getOid());
            }
        }
        assertEquals(Collections.singletonList("att-2"), listed);
    }
}
