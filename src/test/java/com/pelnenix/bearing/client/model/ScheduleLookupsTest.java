/*
 * Tests the lookups that schedule screens use: invitees by ident and schedule item, a schedule
 * item's activity link, organizer and invitees, and the my-schedule database view. It also tests
 * the upcoming-appointment query and a session's parent and subsessions. Setup saves a user whose
 * ident is "me". Invitations for "me" are the ones the my-schedule view and upcoming appointments
 * treat as the user's own.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;

import com.pelnenix.bearing.client.util.db.StorageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Schedule items, their invitees and sessions as the schedule, my-schedule and appointment screens
 * look them up.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleLookupsTest {

    @Before
    public void selectEventAndUser() {
        Event.setSelectedEvent("event-1");
        User user = new User();
        user.setOid("user-1");
        // The ident that invitee rows saved as "me" are matched against.
        user.put("ident", "me");
        user.save();
    }

    /**
     * A non-null activityOid links the item to that activity. Without one, the item is an
     * appointment with no activity. The item is editable only when it has no organizer.
     */
    private static ScheduleItem scheduleItem(String oid, String activityOid, String organizer, String start, String end) {
        ScheduleItem item = new ScheduleItem();
        item.setOid(oid);
        item.put("name", "Item " + oid);
        item.put("start_datetime", start);
        item.put("end_datetime", end);
        if (activityOid != null) {
            item.put("entity_table_name", "activities");
            item.put("entity_record_oid", activityOid);
        }
        item.put("organizer", organizer);
        // A true value is read back from the view as 1 in
        // mySchedulePutsAppointmentsAndInvitationStatesInTheView.
        item.put("is_editable", organizer == null);
        item.save();
        return item;
    }

    private static void invitee(String scheduleItemOid, String ident, String state) {
        ScheduleItemInvitee invitee = new ScheduleItemInvitee();
        invitee.put("schedule_item_oid", scheduleItemOid);
        invitee.put("ident", ident);
        invitee.put("state", state);
        invitee.save();
    }

    private static void attendee(String oid, String ident, String first) {
        Attendee attendee = new Attendee();
        attendee.setOid(oid);
        attendee.put("ident", ident);
        attendee.setFirstName(first);
        attendee.save();
    }

    private static void session(String oid, String name, String parent, String order) {
        Session session = new Session();
        session.setOid(oid);
        session.put("name", name);
        session.put("parent_activity_oid", parent);
        session.put("child_sort_order", order);
        session.save();
    }

    @Test
    public void inviteeIsFoundByIdentAndScheduleItemWithItsState() {
        invitee("si-1", "me", "accepted");
        invitee("si-1", "ada", null);
        invitee("si-2", "me", "maybe");

        assertEquals(ScheduleItemInvitee.State.ACCEPTED, ScheduleItemInvitee.findFirstByIdentAndScheduleItem("me", "si-1").getState());
        // A stored null state reads as null, not as UNKNOWN.
        assertNull("no answer yet", ScheduleItemInvitee.findFirstByIdentAndScheduleItem("ada", "si-1").getState());
        // "maybe" is not a known state, so it maps to UNKNOWN.
        assertEquals(ScheduleItemInvitee.State.UNKNOWN, ScheduleItemInvitee.findFirstByIdentAndScheduleItem("me", "si-2").getState());
        // No invitee row exists for "ada" on si-2, so the lookup gives null. A null ident also
        // gives null.
        assertNull(ScheduleItemInvitee.findFirstByIdentAndScheduleItem("ada", "si-2"));
        assertNull(ScheduleItemInvitee.findFirstByIdentAndScheduleItem(null, "si-1"));

        assertEquals("pending", ScheduleItemInvitee.State.PENDING.value());
        // from ignores case, and null maps to UNKNOWN. value() gives the lower-case text.
        assertEquals(ScheduleItemInvitee.State.DECLINED, ScheduleItemInvitee.State.from("DECLINED"));
        assertEquals(ScheduleItemInvitee.State.UNKNOWN, ScheduleItemInvitee.State.from(null));
    }

    @Test
    public void scheduleItemKnowsItsActivityOrganizerAndInvitees() {
        scheduleItem("si-1", "act-1", null, null, null);
        scheduleItem("si-2", null, "org", "2026-06-10 11:00:00.000", "2026-06-10 11:30:00.000");
        attendee("att-1", "me", "Me");
        attendee("att-2", "ada", "Ada");
        invitee("si-2", "me", "pending");
        invitee("si-2", "ada", "accepted");
        invitee("si-2", "unknown-person", "pending");

        // act-1 is linked through si-1. No item links act-2.
        assertTrue(ScheduleItem.isScheduleItem("act-1"));
        assertFalse(ScheduleItem.isScheduleItem("act-2"));

        ScheduleItem item = ScheduleItem.findFirstByOid(ScheduleItem.class, "si-2");
        assertEquals("org", item.getOrganizer());
        Map<String, JSONObject> invitees = item.getInvitees();
        // Three invitees were saved, but "unknown-person" has no attendee, so it is left out. The
        // map is keyed by attendee oid.
        assertEquals(2, invitees.size());
        assertEquals("Ada", invitees.get("att-2").optString("first_name"));
        // A new, unsaved item gives an empty map rather than null.
        assertTrue(new ScheduleItem().getInvitees().isEmpty());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds before reading the copy back.
        parcel.setDataPosition(0);
        ScheduleItem copy = parcel.readParcelable(ScheduleItem.class.getClassLoader());
        parcel.recycle();
        assertEquals("si-2", copy.getOid());
        assertEquals("org", copy.getOrganizer());
    }

    @Test
    public void mySchedulePutsAppointmentsAndInvitationStatesInTheView() {
        scheduleItem("si-1", "act-1", null, null, null);
        scheduleItem("si-2", null, "org", "2026-06-10 11:00:00.000", "2026-06-10 11:30:00.000");
        scheduleItem("si-3", null, null, "2026-06-10 12:00:00.000", "2026-06-10 12:30:00.000");
        invitee("si-2", "me", "pending");
        invitee("si-3", "ada", "pending");
        invitee("si-3", "bob", "declined");

        // Ordered by oid, so the rows are si-1, si-2 and si-3 in that order.
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(
                "SELECT * FROM a_v_my_schedule_activity_tracks ORDER BY oid", null);

        assertEquals(3, rows.size());
        assertEquals("act-1", rows.get(0).getAsString("activity_oid"));
        assertNull("an appointment has no activity", rows.get(1).getAsString("activity_oid"));
        assertEquals("Item si-2", rows.get(1).getAsString("name"));
        // Taken from the invitation row whose ident is the user's "me".
        assertEquals("pending", rows.get(1).getAsString("my_invitation_state"));
        // Both of si-3's invitees are counted, the pending one and the declined one.
        assertEquals(2, (int) rows.get(2).getAsInteger("sent_invitees_count"));
        assertEquals(1, (int) rows.get(2).getAsInteger("is_editable"));
    }

    @Test
    public void upcomingAppointmentsAreUnansweredInvitationsNotYetOver() {
        // Already over, so it is left out even though its invitation is pending.
        scheduleItem("si-past", null, "org", "2000-01-01 09:00:00.000", "2000-01-01 10:00:00.000");
        scheduleItem("si-next", null, "org", "2999-01-01 09:00:00.000", "2999-01-01 10:00:00.000");
        // si-answered is out because it was accepted, and si-other is out because its invitation
        // belongs to "ada". That leaves only si-next.
        scheduleItem("si-answered", null, "org", "2999-01-02 09:00:00.000", "2999-01-02 10:00:00.000");
        scheduleItem("si-other", null, "org", "2999-01-03 09:00:00.000", "2999-01-03 10:00:00.000");
        invitee("si-past", "me", "pending");
        invitee("si-next", "me", "pending");
        invitee("si-answered", "me", "accepted");
        invitee("si-other", "ada", "pending");

        List<ScheduleItem> upcoming = Appointment.upcomingAppointments();
        assertEquals(1, upcoming.size());
        assertEquals("si-next", upcoming.get(0).getOid());
    }

    @Test
    public void sessionFindsItsParentAndSubsessionsInOrder() {
        session("act-1", "Workshop", null, null);
        session("act-1b", "Part two", "act-1", "10");
        session("act-1a", "Part one", "act-1", "2");

        Session parent = Session.findFirstByOid(Session.class, "act-1");
        assertNull(parent.getParentSessionOid());
        List<Session> subsessions = parent.getSubsessions();
        assertEquals(2, subsessions.size());
        // Sorted by child_sort_order as a number. "2" comes before "10", although as text "10"
        // would sort first.
        assertEquals("Part one", subsessions.get(0).getName());
        assertEquals("act-1", subsessions.get(1).getParentSessionOid());
        // A subsession with no children gives an empty list rather than null.
        assertTrue(subsessions.get(0).getSubsessions().isEmpty());
    }
}
