package com.pelnenix.bearing.client.eventguide.myschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import mobile.appr0Xok3vFUX.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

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

        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
        start.set(2026, Calendar.JUNE, 10, 14, 0, 0);
        start.set(Calendar.MILLISECOND, 0);
        Intent intent = new Intent().putExtra("startDateTime", start.getTimeInMillis())
                .putExtra("com.pelnenix.activeEvent", event);
        Activity activity = Robolectric.buildActivity(MyScheduleAddController.class, intent).setup().get();
        HubTestSupport.idleUntil(() -> activity.findViewById(R.id.my_schedule_add_save) != null);

        ((EditText) activity.findViewById(R.id.my_schedule_add_title)).setText("Coffee with Ada");
        activity.findViewById(R.id.my_schedule_add_save).performClick();
        HubTestSupport.idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        List<ScheduleItem> items = SyncObject.findByCriteria(ScheduleItem.class, "name = ?", new String[]{"Coffee with Ada"}, null);
        assertEquals(1, items.size());
        assertEquals("2026-06-10 14:00:00.000", items.get(0).getAsString("start_datetime"));
        assertEquals("2026-06-10 15:00:00.000", items.get(0).getAsString("end_datetime"));
        assertTrue(items.get(0).getOid() != null);
    }
}
