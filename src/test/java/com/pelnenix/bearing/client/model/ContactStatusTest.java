/*
 * Tests how a contact's stored status text becomes a Contact.Status value, and how the contacts
 * list filters and orders contacts by that status. It also tests how alphabetical sections are
 * counted and that a ContactItem keeps its status through a Parcel. Each test selects event-1,
 * saves contacts with the save helper, then reads them back through Contact's lookups.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;

import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Contact status as the contacts list reads, filters and lays out contacts by it.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactStatusTest {

    /** ContactsModel's filter of the general list: neither pending nor ignored. */
    private static final String ACCEPTED_OR_REQUESTED = String.format(" (%s != '%s' AND %s != '%s')  OR  %s IS NULL ",
            "status", Contact.Status.pending, "status", Contact.Status.ignored, "status");
    /**
     * COALESCE keeps a null part from turning the whole key into null. For example, c-4 sorts as
     * "AlanTuring", ahead of "CharlesBabbage" and "EdsgerDijkstra".
     */
    private static final String BY_NAME = "(COALESCE(first_name,'') || COALESCE(last_name,'') || COALESCE(suffix,'')) ASC";

    @Before
    public void selectEvent() {
        Event.setSelectedEvent("event-1");
    }

    /**
     * The status is stored as plain text. A null status is allowed and reads as accepted.
     */
    private static void save(String oid, String first, String last, String status) {
        Contact contact = new Contact();
        contact.setOid(oid);
        contact.setFirstName(first);
        contact.setLastName(last);
        contact.put("status", status);
        contact.save();
    }

    @Test
    public void statusIsReadFromItsStoredName() {
        save("c-1", "Ada", "Lovelace", "pending");
        save("c-2", "Charles", "Babbage", "requested");
        save("c-3", "Grace", "Hopper", null);

        assertEquals(Contact.Status.pending, Contact.getContact("c-1").getStatusEnum());
        assertEquals(Contact.Status.requested, Contact.getContact("c-2").getStatusEnum());
        // A stored null maps to accepted, not to null.
        assertEquals("a contact without status is confirmed", Contact.Status.accepted, Contact.getContact("c-3").getStatusEnum());
        // An oid that was never saved gives null.
        assertNull(Contact.getContact("c-4"));
    }

    @Test
    public void theGeneralListLeavesOutPendingAndIgnoredContacts() {
        save("c-1", "Ada", "Lovelace", "pending");
        save("c-2", "Charles", "Babbage", "accepted");
        save("c-3", "Grace", "Hopper", "ignored");
        // A != comparison against NULL is never true in SQL, so only the filter's IS NULL branch
        // keeps this contact.
        save("c-4", "Alan", "Turing", null);
        save("c-5", "Edsger", "Dijkstra", "requested");

        List<Contact> contacts = Contact.findByCriteria(Contact.class, ACCEPTED_OR_REQUESTED, null, BY_NAME);

        // c-1 (pending) and c-3 (ignored) drop out. BY_NAME then orders c-4, c-2, c-5, and c-5 is
        // the requested contact.
        assertEquals(3, contacts.size());
        assertEquals("Alan Turing", contacts.get(0).fullNameWithSuffix());
        assertEquals("Charles Babbage", contacts.get(1).fullNameWithSuffix());
        assertEquals(Contact.Status.requested, contacts.get(2).getStatusEnum());
    }

    @Test
    public void sectionsCountTheListedContactsByFirstLetter() {
        save("c-1", "Ada", "Lovelace", "accepted");
        save("c-2", "Alan", "Turing", null);
        save("c-3", "Charles", "Babbage", "requested");
        save("c-4", "Anna", "Pending", "pending");
        save("c-5", "Bert", "Ignored", "ignored");

        // With false, the pending and ignored contacts are left out. c-1 and c-2 give A=2 and c-3
        // gives C=1, so the letters here follow first names.
        Map<String, Integer> sections = Contact.getContactsAlphabeticalSections(false);

        assertEquals("{A=2, C=1}", sections.toString());
        // With true, only the pending contact c-4 is counted.
        assertEquals("{A=1}", Contact.getContactsAlphabeticalSections(true).toString());
    }

    @Test
    public void noContactsGiveNoSections() {
        // With no contacts, the result is null rather than an empty map.
        assertNull(Contact.getContactsAlphabeticalSections(false));
    }

    @Test
    public void aContactRowKeepsItsStatusThroughAParcel() {
        save("c-1", "Ada", "Lovelace", "pending");
        ContactItem item = new ContactItem(Contact.getContact("c-1"));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so the read starts at the written item and not at its end.
        parcel.setDataPosition(0);
        ContactItem copy = parcel.readParcelable(ContactItem.class.getClassLoader());
        parcel.recycle();

        assertEquals("c-1", copy.getContact().getOid());
        assertEquals(Contact.Status.pending, copy.getContact().getStatusEnum());
    }
}
