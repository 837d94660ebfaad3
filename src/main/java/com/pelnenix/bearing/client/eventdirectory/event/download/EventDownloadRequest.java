/*
 * Holds one download request as values copied from a Builder when build() runs, so later changes
 * to the builder do not reach a built request. Fields never set on the builder keep Java defaults:
 * task type 0, not user-initiated, and a null oid. EventDownloadService checks the task type
 * through the Message's what and reads only the oid from the request.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

/**
 * A request to {@link EventDownloadService}, sent as the obj of a Message whose what is the task
 * type ({@link EventDownloadService#TASK_DOWNLOAD}).
 */
public class EventDownloadRequest {

    private final int taskType;
    private final boolean userInitiated;
    private final String eventOid;

    private EventDownloadRequest(Builder builder) {
        this.taskType = builder.taskType;
        this.userInitiated = builder.userInitiated;
        this.eventOid = builder.eventOid;
    }

    public int getTaskType() {
        return taskType;
    }

    public boolean isUserInitiated() {
        return userInitiated;
    }

    public String getEventOid() {
        return eventOid;
    }

    public static class Builder {
        private int taskType;
        private boolean userInitiated;
        private String eventOid;

        public Builder taskType(int taskType) {
            this.taskType = taskType;
            return this;
        }

        public Builder isUserInitiated(boolean userInitiated) {
            this.userInitiated = userInitiated;
            return this;
        }

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            return this;
        }

        public EventDownloadRequest build() {
            return new EventDownloadRequest(this);
        }
    }
}
