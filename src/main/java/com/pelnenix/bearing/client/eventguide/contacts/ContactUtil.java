package com.pelnenix.bearing.client.eventguide.contacts;

import com.pelnenix.bearing.client.model.Contact;

/**
 * Local changes to the user's contacts.
 */
public class ContactUtil {

    private ContactUtil() {
    }

    /**
     * Stores the contact's new status; saving notifies the contacts list. Unknown contacts are
     * left alone.
     */
    public static void updateBearingDatabaseWithContactStatus(String contactOid, Contact.Status status) {
        Contact contact = Contact.getContact(contactOid);
        if (contact != null) {
            // The status is stored by its enum name, so renaming a Status constant changes what is
            // saved.
            contact.put("status", status.name());
            contact.save();
        }
    }
}
