/*
 * Exercises MyScheduleAddController as a schedule page launches it, with a start time in
 * milliseconds and the active event as intent extras. One test fills in the title, presses save
 * and reads the stored ScheduleItem back by name. Another seeds attendees and checks which of them
 * the invitee picker offers, and a third checks that picked invitations survive an activity
 * recreation. Each test saves and selects its own event first.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnenix.bearing.client.model.Attendee;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Adding an appointment the way a schedule page opens the screen: the form's save button writes
 * the schedule item on the event's clock and closes the screen with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
public class MyScheduleAddControllerTest {

    @Test
    public void savingNewAppointmentStoresScheduleItem() throws Exception {
        Event event = new Event();
        event.setOid("evt-1");
        event.put("time_zone", "Europe/Berlin");
        event.save();
        Event.setSelectedEvent("evt-1");

        // The start is built in the event's own zone with milliseconds zeroed, so 14:00 in that
        // zone should be stored as the string 14:00:00.000.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        start.set(2026, Calendar.JUNE, 10, 14, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        Intent intent = new Intent().putExtra("startDateTime", start.getTimeInMillis())
                .putExtra("com.pelnenix.activeEvent", event);
        Activity activity = Robolectric.buildActivity(MyScheduleAddController.class, intent).setup().get();
        // Waits until the form's save button exists before typing into the form.
        HubTestSupport.idleUntil(() -> activity.findViewById(R.id.my_schedule_add_save) != null);

        ((EditText) activity.findViewById(R.id.my_schedule_add_title)).setText("Coffee with Ada");
        activity.findViewById(R.id.my_schedule_add_save).performClick();
        // Saving finishes the activity, so waiting on isFinishing makes sure the result and the
        // write are done before the checks.
        HubTestSupport.idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        List<ScheduleItem> items = SyncObject.findByCriteria(ScheduleItem.class, "name = ?", new String[]{"Coffee with Ada"}, null);
        assertEquals(1, items.size());
        assertEquals("2026-06-10 14:00:00.000", items.get(0).getAsString("start_datetime"));
        // No end was entered, yet the stored end is one hour after the start: 14:00 becomes 15:00.
        assertEquals("2026-06-10 15:00:00.000", items.get(0).getAsString("end_datetime"));
        // The newly saved item must have been given an oid.
        assertTrue(items.get(0).getOid() != null);
    }

    @Test
    public void inviteePickerListsVisibleAttendeesNotInvitedYet() throws Exception {
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        // Each entry is oid, first name and the visible_on_attendee_list flag; att-3 is the only
        // hidden one.
        String[][] attendees = {{"att-1", "Ada", "1"}, {"att-2", "Grace", "1"}, {"att-3", "Hidden", "0"}};
        for (String[] values : attendees) {
            Attendee attendee = new Attendee();
            attendee.setOid(values[0]);
            attendee.put("first_name", values[1]);
            attendee.put("visible_on_attendee_list", values[2]);
            attendee.save();
        }
        Intent intent = new Intent().putExtra("startDateTime", 0L).putExtra("com.pelnenix.activeEvent", event);
        MyScheduleAddController activity = Robolectric.buildActivity(MyScheduleAddController.class, intent).setup().get();
        // Marks att-1 as already invited before the picker opens.
        activity.onInvitationsAdded(Collections.singletonMap("att-1", new JSONObject()));
        activity.showAddInvitationFragment();

        HubTestSupport.idleUntil(() -> activity.findViewById(android.R.id.list) != null
                && ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Of the three attendees, att-1 is already invited and att-3 is hidden, which leaves only
        // att-2, listed by its first name.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Grace", list.getAdapter().getItem(0));
    }

    @Test
    public void pickedInviteesStayWhenTheScreenIsRecreated() throws Exception {
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        Intent intent = new Intent().putExtra("startDateTime", 0L).putExtra("com.pelnenix.activeEvent", event);
        ActivityController<MyScheduleAddController> controller = Robolectric.buildActivity(MyScheduleAddController.class, intent).setup();
        HubTestSupport.idleUntil(() -> controller.get().findViewById(R.id.my_schedule_add_save) != null);
        // This map entry, keyed by att-1, is what has to outlive the recreation.
        controller.get().onInvitationsAdded(Collections.singletonMap("att-1", new JSONObject().put("oid", "att-1")));

        // recreate destroys the activity and builds a new instance, as a rotation would.
        controller.recreate();
        HubTestSupport.idleUntil(() -> controller.get().findViewById(R.id.my_schedule_add_save) != null);
        // The new instance reports the same invitation keys, so the picks were carried over to it.
        assertEquals(Collections.singleton("att-1"), controller.get().getInvitations().keySet());
    }
}
