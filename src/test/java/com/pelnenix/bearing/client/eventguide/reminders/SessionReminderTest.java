package com.pelnenix.bearing.client.eventguide.reminders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.eventcompass.QuickCompassModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.List;

import mobile.appr0Xok3vFUX.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A reminder set from a future session's detail screen (nx://detail through IntentBuilder into
 * GuideActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class SessionReminderTest {

    @Test
    public void setReminderOnAFutureSessionStoresItAndTheCompassShowsTheSession() throws Exception {
        Event event = new Event();
        event.setOid("evt-1");
        event.put("time_zone", "Europe/Berlin");
        event.save();
        Event.setSelectedEvent("evt-1");
        Session session = new Session();
        session.setOid("act-7");
        session.put("name", "Summit Ten-Year Reunion");
        // Start and end lie far in the future, so no reminder interval is already in the past.
        session.put("start_datetime", "2036-06-10 18:00:00.000");
        session.put("end_datetime", "2036-06-10 21:00:00.000");
        session.save();

        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(),
                "nx://detail?tableName=activities&oid=act-7");
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        HubTestSupport.idleUntil(() -> activity.findViewById(R.id.detail_content) != null);
        View button = activity.findViewById(R.id.detail_reminder);
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        HubTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title names the current choice, which is none yet.
        assertEquals("Set Reminder - No reminder", shadowOf(dialog).getTitle().toString());
        // The session is far ahead, so every interval is offered.
        assertEquals(5, shadowOf(dialog).getItems().length);
        // This is the last of the five items; the fire date checked below shows it means one hour
        // before the start, so an 18:00 start gives 17:00.
        shadowOf(dialog).clickOnItem(4);

        Reminder reminder = Reminder.reminderForRemindable(session);
        assertEquals("2036-06-10 17:00:00.000", reminder.getAsString("fire_date"));
        // The compass results are built after the reminder exists, and the reminded session is
        // expected in first place.
        List<ContentValues> upcoming = new CompassResults().build();
        assertEquals("act-7", upcoming.get(0).getAsString("oid"));
    }

    /** Opens QuickCompassModel's result building to the test. */
    private static class CompassResults extends QuickCompassModel {
        /**
         * buildResults is reachable from a subclass, so this wrapper lets the test call it
         * directly.
         */
        List<ContentValues> build() {
            return buildResults();
        }
    }
}
