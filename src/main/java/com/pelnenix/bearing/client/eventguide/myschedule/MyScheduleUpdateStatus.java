package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * Remembers whether the user's schedule changed since a schedule page last took note of it.
 */
public class MyScheduleUpdateStatus {

    private static final MyScheduleUpdateStatus INSTANCE = new MyScheduleUpdateStatus();

    private volatile boolean updated;

    public static MyScheduleUpdateStatus getInstance() {
        return INSTANCE;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(Boolean updated) {
        this.updated = Boolean.TRUE.equals(updated);
    }
}
