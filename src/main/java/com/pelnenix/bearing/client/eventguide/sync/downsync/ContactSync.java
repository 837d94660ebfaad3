package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.model.Event;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the signed-in user's contacts in the event (the hub gives each user their own).
 */
public class ContactSync extends TableSync {

    /**
     * @param event the event; null for the selected event
     * @param interrupt set to stop the sync; may be null
     */
    public ContactSync(Event event, AtomicBoolean interrupt) {
        // The access token that TableSync appends makes the hub return this user's contacts.
        super(event, interrupt, "contacts");
    }
}
