package com.pelnenix.bearing.client.eventguide.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.DateSpinnerAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The My Schedule screen opened the way the side navigation opens it, from nx://mySchedule
 * through IntentBuilder into GuideActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class MyScheduleFragmentTest {

    @Before
    public void selectEvent() {
        // With TIME_12_24 set to 24, headers read like 09:00 instead of in 12-hour form, and the
        // expected strings depend on that.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        Event event = new Event();
        event.setOid("evt-1");
        event.put("time_zone", "Europe/Berlin");
        event.put("start_date", "2016-06-10");
        event.put("end_date", "2016-06-11");
        event.put("session_scheduling_enabled", true);
        event.put("my_schedule_enabled", true);
        event.save();
        Event.setSelectedEvent("evt-1");
    }

    private static void scheduleSession(String oid, String name, String start, String end) {
        Session session = new Session();
        session.setOid(oid);
        session.put("name", name);
        session.put("start_datetime", start);
        session.put("end_datetime", end);
        session.save();
        ScheduleItem item = new ScheduleItem();
        // The schedule item's oid is "si-" plus the session oid, and entity_table_name with
        // entity_record_oid point it at the session; the item has no times of its own.
        item.setOid("si-" + oid);
        item.put("name", name);
        item.put("entity_table_name", "activities");
        item.put("entity_record_oid", oid);
        item.save();
    }

    private static void addAppointment(String oid, String name, String start, String end) {
        ScheduleItem item = new ScheduleItem();
        item.setOid(oid);
        item.put("name", name);
        item.put("start_datetime", start);
        item.put("end_datetime", end);
        // An editable appointment is the kind whose row opens the edit screen in the tests below.
        item.put("is_editable", true);
        item.save();
    }

    private Activity open() throws Exception {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://mySchedule");
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        // Waits until the list exists and has at least one child.
        HubTestSupport.idleUntil(() -> list(activity) != null && list(activity).getChildCount() > 0);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(android.R.id.list);
    }

    /** The texts of the list's headers and row names, top to bottom. */
    private static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView header = (TextView) child.findViewById(R.id.list_header_title);
            // A child counts as a header if it has a list_header_title view; every other child
            // must have a list_name view.
            rows.add(header != null ? header.getText().toString()
                    : ((TextView) child.findViewById(R.id.list_name)).getText().toString());
        }
        return rows;
    }

    @Test
    public void showsScheduledSessionAndAppointmentUnderTheirTimes() throws Exception {
        scheduleSession("act-1", "Opening Keynote", "2016-06-10 09:00:00.000", "2016-06-10 10:00:00.000");
        addAppointment("appt-1", "Meet Ada", "2016-06-10 14:30:00.000", "2016-06-10 15:00:00.000");

        Activity activity = open();

        Spinner days = (Spinner) activity.findViewById(R.id.cc_event_guide_schedule_spinner);
        // There is only one entry even though the event spans two days, because both items fall on
        // the same day.
        assertEquals(1, days.getCount());
        assertEquals("2016-06-10", ((DateSpinnerAdapter) days.getAdapter()).getFormattedItem(0));
        // The 14:30 appointment sits under a 14:00 header, so headers group items by whole hour.
        assertEquals(Arrays.asList("09:00", "Opening Keynote", "14:00", "Meet Ada"), rows(activity));

        // A session opens its detail; an own appointment opens the edit screen, started by the
        // page's parent, and so does the add button, without an item.
        list(activity).getChildAt(1).performClick();
        // Child 1 is the session row under the 09:00 header, and its click starts the nx detail
        // link for act-1.
        assertEquals("nx://detail?tableName=activities&oid=act-1", shadowOf(activity).getNextStartedActivity().getDataString());
        list(activity).getChildAt(3).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyScheduleAddController.class.getName(), started.getComponent().getClassName());
        // Child 3 is the appointment, and the intent carries its ScheduleItem as the schedule_item
        // parcelable extra.
        assertEquals("appt-1", ((ScheduleItem) started.getParcelableExtra("schedule_item")).getOid());
        shadowOf(activity).clickMenuItem(R.id.action_add_appointment);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyScheduleAddController.class.getName(), started.getComponent().getClassName());
        // The add menu item starts the same screen with no schedule_item extra.
        assertEquals(null, started.getParcelableExtra("schedule_item"));

        // The session's ticked toggle takes it off the schedule.
        list(activity).getChildAt(1).findViewById(R.id.list_add_schedule).performClick();
        // The schedule item, looked up by its si- oid, must be deleted from storage, not just
        // hidden.
        HubTestSupport.idleUntil(() -> ScheduleItem.findFirstByOid(ScheduleItem.class, "si-act-1") == null);
    }

    @Test
    public void daySpinnerShowsOneDayAtATimeWithEarlierDaysTogether() throws Exception {
        // This session lies before the event's start date.
        scheduleSession("act-0", "Pre-event Workshop", "2016-06-08 10:00:00.000", "2016-06-08 12:00:00.000");
        scheduleSession("act-1", "Opening Keynote", "2016-06-10 09:00:00.000", "2016-06-10 10:00:00.000");
        addAppointment("appt-1", "Dinner", "2016-06-11 19:00:00.000", "2016-06-11 21:00:00.000");

        Activity activity = open();
        Spinner days = (Spinner) activity.findViewById(R.id.cc_event_guide_schedule_spinner);
        // Three entries: the earlier day holding the workshop, plus the two event days.
        assertEquals(3, days.getCount());
        // The event is over, so the first entry (before the event) is shown.
        assertEquals(Arrays.asList("Wednesday, June 08", "Pre-event Workshop"), rows(activity));

        // Index 2 is the event's second day, which holds the dinner; the list fills in later, so
        // the test waits for it.
        days.setSelection(2);
        HubTestSupport.idleUntil(() -> rows(activity).contains("Dinner"));
        // Only the selected day's items show, under a 19:00 header.
        assertEquals(Arrays.asList("19:00", "Dinner"), rows(activity));
    }

    @Test
    public void appointmentWithoutEndTimeIsListed() throws Exception {
        // A null end_datetime must not keep the appointment off the list.
        addAppointment("appt-1", "Meet Ada", "2016-06-10 14:30:00.000", null);

        Activity activity = open();
        assertEquals(Arrays.asList("14:00", "Meet Ada"), rows(activity));
        // The end time view is still present, but it is empty.
        assertEquals("", ((TextView) list(activity).getChildAt(1).findViewById(R.id.list_end_time)).getText().toString());
    }
}
