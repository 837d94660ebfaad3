package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;

import mobile.appr0Xok3vFUX.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The notifications opened from nx://notifications list the event's notifications, newest first,
 * and leaving them marks the unread ones read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class NotificationsFragmentTest {

    /**
     * Stores the notification locally only. No hub is started in these tests.
     */
    private static void notify(String oid, String message, String state, String publishedAt) {
        Notification notification = new Notification();
        notification.setOid(oid);
        notification.put("message", message);
        notification.put("notification_state", state);
        notification.put("published_at", publishedAt);
        notification.save();
    }

    @Test
    public void listsNotificationsNewestFirstMarkingUnreadOnes() throws Exception {
        Event.setSelectedEvent("evt-1");
        // published_at decides the order: the 12:00 notification lists above the 08:00 one.
        notify("ntf-1", "The keynote moves to Hall B.", "read", "2026-06-10 08:00:00.000");
        notify("ntf-2", "Lunch is served.", "unread", "2026-06-10 12:00:00.000");

        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://notifications");
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        HubTestSupport.idleUntil(() -> {
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
            return list != null && list.getChildCount() == 2;
        });

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
        assertEquals("Lunch is served.", ((TextView) list.getChildAt(0).findViewById(R.id.notification_content)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.notification_unread_icon).getVisibility());
        assertEquals("The keynote moves to Hall B.", ((TextView) list.getChildAt(1).findViewById(R.id.notification_content)).getText().toString());
        // A read notification's icon is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.notification_unread_icon).getVisibility());
    }

    @Test
    public void leavingMarksTheUnreadNotificationsRead() throws Exception {
        Event.setSelectedEvent("evt-1");
        notify("ntf-1", "Registration opens at 8:00.", "unread", "2026-06-10 07:30:00.000");
        notify("ntf-2", "The keynote moves to Hall B.", "unread", "2026-06-10 08:45:00.000");

        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://notifications");
        ActivityController<GuideActivity> screen = Robolectric.buildActivity(GuideActivity.class, intent).setup();
        HubTestSupport.idleUntil(() -> {
            RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.container).findViewById(android.R.id.list);
            return list != null && list.getChildCount() == 2;
        });
        // Pausing counts as leaving the screen. Marking the notifications read happens after this,
        // asynchronously.
        screen.pause();

        // The test waits on the newer notification, then checks the older one was marked too.
        HubTestSupport.idleUntil(() -> "read".equals(SyncObject.findFirstByOid(Notification.class, "ntf-2").getAsString("notification_state")));
        assertEquals("read", SyncObject.findFirstByOid(Notification.class, "ntf-1").getAsString("notification_state"));
    }
}
