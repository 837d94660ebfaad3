package com.pelnenix.bearing.client.eventguide.contacts;

import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;

/**
 * Sends the user's answer to a contact request to the hub and waits for it.
 */
public class PostContactShareOperation {

    private PostContactShareOperation() {
    }

    /**
     * Sets the contact's status on the hub; blocks the calling thread.
     *
     * @return the HTTP status of the answer (0 when the hub could not be reached)
     */
    public static int sync(String contactOid, Contact.Status status) {
        // Call this off the main thread, because the PUT is synchronous. The caller must check the
        // returned code for success.
        return CompassHttpClient.getInstance()
                .synchronousPut(ContactSharingHandler.contactUrl(contactOid), ContactSharingHandler.statusBody(status))
                .getStatusCode();
    }
}
