package com.pelnenix.bearing.client.eventguide.detail;

/**
 * The actions on a record that need a signed-in attendee, so that they can be synced to the hub.
 */
public enum SyncableAction {
    /**
     * The declaration order fixes each constant's ordinal(), so inserting or reordering constants
     * changes those values.
     */
    BOOKMARK,
    SEND_MESSAGE,
    FLAG
}
