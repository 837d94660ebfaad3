/*
 * Starts PushNotificationService under Robolectric with evt-1 selected, then delivers a push as a
 * broadcast. The broadcast has the action pushMessageReceived, the app's package name as its
 * category, and the push Bundle under bundlePushMessage. After the main looper runs, the first
 * posted notification must show the message text. Sending its content intent must start an
 * activity whose data is the push's nx_url.
 */
package com.pelnenix.bearing.client.notifications.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A push that comes in while the service runs shows a notification; tapping it opens its nx URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class PushNotificationServiceTest {

    @Test
    public void pushShowsNotificationThatOpensItsUrl() throws Exception {
        // Selected before the service starts, so the push is handled while evt-1 is the current
        // event.
        Event.setSelectedEvent("evt-1");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupService(PushNotificationService.class);

        Bundle push = new Bundle();
        push.putString("message", "Keynote moves to Hall B");
        push.putString("nx_url", "nx://notifications");
        // The action, the category and the extra key together give the push the shape the service
        // is expected to pick up.
        app.sendBroadcast(new Intent("pushMessageReceived").addCategory(app.getPackageName())
                .putExtra("bundlePushMessage", push));
        // Broadcasts are delivered on the main looper, so it has to be idled before any
        // notification exists.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Keynote moves to Hall B", shown.extras.getString(Notification.EXTRA_TEXT));

        shown.contentIntent.send();
        // Sending the PendingIntent also posts work to the main looper; idling it lets the started
        // activity be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("nx://notifications", opened.getDataString());
    }
}
