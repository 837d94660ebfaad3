package com.pelnenix.bearing.client.eventguide.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The event's schedule page, signed in through the hub stand-in, opened the way a launch item
 * opens it: from nx://schedule (optionally with a track) through IntentBuilder into GuideActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class ScheduleFragmentHubTest {

    private HubServer hub;

    @Before
    public void signIn() throws Exception {
        hub = HubTestSupport.startHub();
        // Forces the 24-hour clock so headers read like 09:00.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
        Event event = new Event();
        event.setOid("evt-1");
        event.put("time_zone", "Europe/Berlin");
        event.put("start_date", "2026-06-10");
        event.put("end_date", "2026-06-11");
        event.put("session_scheduling_enabled", true);
        event.put("my_schedule_enabled", true);
        event.save();
        Event.setSelectedEvent("evt-1");
        HubTestSupport.signIn(hub);
        SQLiteDatabase db = StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT);
        // Tracks are written with raw SQL on the EVENT database, and the sessions' track_oid
        // values refer to these two oids.
        db.execSQL("INSERT INTO tracks (oid, name) VALUES ('trk-1', 'Engineering'), ('trk-2', 'Product')");
        addSession("act-1", "Roadmap Q&A", "2026-06-10 09:00:00.000", "trk-2");
        addSession("act-2", "Building Reliable Sync", "2026-06-10 09:00:00.000", "trk-1");
        // act-4 falls on the second day, so the first day shows only two sessions.
        addSession("act-4", "Compilers Then and Now", "2026-06-11 09:00:00.000", "trk-1");
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    private static void addSession(String oid, String name, String start, String track) {
        Session session = new Session();
        session.setOid(oid);
        session.put("name", name);
        session.put("start_datetime", start);
        // Each session lasts 45 minutes, so a 09:00:00.000 start ends at 09:45:00.000; the replace
        // only matches starts on the hour.
        session.put("end_datetime", start.replace(":00:00.000", ":45:00.000"));
        session.put("track_oid", track);
        session.save();
    }

    private Activity open(String nxUrl, int rows) throws Exception {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), nxUrl);
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        // The wait is for exactly the expected number of children, so the list is not read while
        // only partly filled.
        HubTestSupport.idleUntil(() -> list(activity) != null && list(activity).getChildCount() == rows);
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
            rows.add(header != null ? header.getText().toString()
                    : ((TextView) child.findViewById(R.id.list_name)).getText().toString());
        }
        return rows;
    }

    @Test
    public void listsTheDaysSessionsByTimeThenNameAndItsToggleSchedulesOne() throws Exception {
        // Three rows are expected: one 09:00 header and the two first-day sessions.
        Activity activity = open("nx://schedule", 3);

        Spinner days = (Spinner) activity.findViewById(R.id.cc_event_guide_schedule_spinner);
        assertEquals(2, days.getCount());
        // Both sessions start at 09:00, so they are ordered by name, Building before Roadmap.
        assertEquals(Arrays.asList("09:00", "Building Reliable Sync", "Roadmap Q&A"), rows(activity));

        list(activity).getChildAt(1).performClick();
        // Child 1, the first session in that order, opens its detail through the nx link for
        // act-2.
        assertEquals("nx://detail?tableName=activities&oid=act-2", shadowOf(activity).getNextStartedActivity().getDataString());

        View toggle = list(activity).getChildAt(2).findViewById(R.id.list_add_schedule);
        // act-1 is not scheduled yet, so its toggle starts unselected.
        assertTrue(!toggle.isSelected());
        toggle.performClick();
        // The click must first show up in storage as a ScheduleItem pointing at activities/act-1,
        // and then on screen as the toggle's selected state.
        HubTestSupport.idleUntil(() -> !SyncObject.findByCriteria(ScheduleItem.class, "entity_table_name = ? AND entity_record_oid = ?",
                new String[]{"activities", "act-1"}, null).isEmpty());
        HubTestSupport.idleUntil(() -> list(activity).getChildAt(2).findViewById(R.id.list_add_schedule).isSelected());
    }

    @Test
    public void aTrackLinkListsOnlyThatTracksSessions() throws Exception {
        // Only the first-day trk-1 session remains, giving one header and one row; act-1, which is
        // in trk-2, is filtered out.
        Activity activity = open("nx://schedule?track_oid=trk-1", 2);

        assertEquals(Arrays.asList("09:00", "Building Reliable Sync"), rows(activity));
    }
}
