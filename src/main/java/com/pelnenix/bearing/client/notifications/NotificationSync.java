package com.pelnenix.bearing.client.notifications;

import com.pelnenix.bearing.client.eventguide.sync.downsync.TableSync;
import com.pelnenix.bearing.client.model.Event;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the event's notifications for the user. A notification's read state stays as the
 * user left it unless the hub sends one.
 */
public class NotificationSync extends TableSync {

    /**
     * @param event the event; null for the selected event
     * @param interrupt set to stop the sync; may be null
     */
    public NotificationSync(Event event, AtomicBoolean interrupt) {
        // The table to sync; PushNotificationManager sends the same name as its sync action after
        // a push.
        super(event, interrupt, "notifications");
    }
}
