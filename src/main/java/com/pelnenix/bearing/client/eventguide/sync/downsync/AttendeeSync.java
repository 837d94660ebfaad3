package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.model.EventSetting;

/**
 * Downloads the selected event's attendees. While they are coming, the event setting
 * attendeeRemainingUrls lists the attendee collection as still to sync (the attendee search tells
 * the user so); it is emptied once the attendees are in.
 */
public class AttendeeSync extends TableSync {

    static final String REMAINING_URLS = "attendeeRemainingUrls";

    public AttendeeSync() {
        super(null, null, "attendees");
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // Marked as remaining before the download, so the attendee search reports them as pending
        // while it runs.
        EventSetting.saveSettingValueForName("[\"attendees\"]", REMAINING_URLS, true);
        super.sync(replyTo);
        // After a failure the mark stays, and the attendees still read as remaining.
        if (!failed()) {
            EventSetting.saveSettingValueForName("[]", REMAINING_URLS, true);
        }
    }
}
