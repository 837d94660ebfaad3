package com.pelnenix.bearing.client.notifications.push;

import com.pelnenix.bearing.client.model.Event;

/**
 * The push topic of the selected event, which the device subscribes to so that the event's
 * announcements reach it.
 */
public class EventPushSubscription {

    /**
     * @return the topic of the selected event ("event_&lt;oid&gt;"), or null when no event is
     * selected
     */
    public String getTopic() {
        // Read on each call, so once the selected event changes, the next subscribe uses the new
        // topic.
        String eventOid = Event.getSelectedEventOid();
        return eventOid == null ? null : "event_" + eventOid;
    }
}
