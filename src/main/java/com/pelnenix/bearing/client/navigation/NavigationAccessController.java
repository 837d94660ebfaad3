package com.pelnenix.bearing.client.navigation;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

/**
 * Answers whether the user may reach the attendee-only parts of the selected event: the user is
 * on its attendee list when signed in with a profile in the event; an event is invite-only when it
 * is hidden from the event directory (reached with an access code).
 */
public class NavigationAccessController {

    private NavigationAccessController() {
    }

    /**
     * @return whether the signed-in user has joined the selected event
     */
    public static boolean isUserOnAttendeeList() {
        String eventOid = Event.getSelectedEventOid();
        // Without a selected event nobody is on the list. When nobody is signed in, the empty user
        // has no profiles, so the answer is also false.
        return eventOid != null && User.getInstance().isAssociatedWithEvent(eventOid);
    }

    /**
     * @return whether the selected event is open to invited people only
     */
    public static boolean isEventInviteOnly() {
        Event event = Event.getSelectedEvent();
        // A missing or null is_hidden counts as open.
        return event != null && Boolean.TRUE.equals(event.getAsBoolean("is_hidden"));
    }
}
