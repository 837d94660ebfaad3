package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * The event open in the guide, that is the selected event, with the guide's switches that the
 * event's record carries: login, "my stuff", "my schedule", and the default home screen.
 */
public class OpenedEvent {

    private final Event event;

    public OpenedEvent() {
        // The event is read once, at construction, so the switches and JSON keep that event even
        // if the selection changes. getOid() instead reads the current selection on each call.
        this.event = Event.getSelectedEvent();
    }

    public String getOid() {
        return Event.getSelectedEventOid();
    }

    /**
     * @return the event's JSON, or null when no event is open
     */
    public JSONObject getJSON() {
        return event == null ? null : event.toJSON();
    }

    public boolean isLoginEnabled() {
        return isEnabled("login_enabled");
    }

    public boolean isMyStuffEnabled() {
        return isEnabled("my_stuff_enabled");
    }

    public boolean isMyScheduleEnabled() {
        return isEnabled("my_schedule_enabled");
    }

    /**
     * @return the name of the guide's home screen (e.g. "activity_feed"), or null
     */
    public String getDefaultHome() {
        return event == null ? null : event.getAsString("default_home");
    }

    private boolean isEnabled(String column) {
        // A missing or null column counts as switched off.
        return event != null && Boolean.TRUE.equals(event.getAsBoolean(column));
    }
}
