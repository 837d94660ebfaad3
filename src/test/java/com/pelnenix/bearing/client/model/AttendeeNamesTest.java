/*
 * Tests how attendees' names are written in each display order and how the attendee list finds
 * visible attendees and sorts them in the configured sort order. Each test saves attendees through
 * the helpers and reads them back through the attendee content provider. It then checks the
 * ordered names and the section letters. A sort setting saved with
 * EventSetting.saveSettingValueForName changes what Attendee.AttendeeSortOrder.get() returns, and
 * listed() reads that value each time it runs. Because of this, a test saves its setting before it
 * calls listed().
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Attendee names as the attendee list, the invitations and the profile write them, and the section
 * letters of the list in each sort order.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendeeNamesTest {

    /**
     * Matches any of three text forms of true, so a row passes however the boolean from
     * saveVisible was stored. A false flag matches none of them, which is how att-3 drops out in
     * the default-order test.
     */
    private static final String VISIBLE = "(visible_on_attendee_list = '1' or visible_on_attendee_list = 't' or visible_on_attendee_list = 'true')";

    /**
     * Runs before each test, so every record and setting a test saves is saved after event-1 is
     * selected.
     */
    @Before
    public void selectEvent() {
        Event.setSelectedEvent("event-1");
    }

    /**
     * Builds an unsaved attendee. Any part may be null, and namesFollowTheDisplayOrder relies on
     * that. The suffix goes in through put.
     */
    private static Attendee attendee(String first, String last, String suffix) {
        Attendee attendee = new Attendee();
        attendee.setFirstName(first);
        attendee.setLastName(last);
        attendee.put("suffix", suffix);
        return attendee;
    }

    /**
     * Saves an attendee with a null suffix. The oid lets tests pick rows out again, as
     * companyOrderSortsByOrganization does with att-2.
     */
    private static void saveVisible(String oid, String first, String last, String organization, boolean visible) {
        Attendee attendee = attendee(first, last, null);
        attendee.setOid(oid);
        attendee.put("organization_name", organization);
        attendee.put("visible_on_attendee_list", visible);
        attendee.save();
    }

    /** The list's header for a row: the first letter of the ordered name (AttendeeListModel). */
    private static String sectionLetter(Attendee attendee) {
        // Uses the current display order, so in last-name order "Babbage, Charles" gives "B". The
        // Locale.US upper-casing turns "ada Lovelace" into "A". An empty name gives "" instead of
        // failing in substring.
        String name = attendee.getOrderedDisplayName(Attendee.AttendeeDisplayOrder.get());
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.US);
    }

    /** The visible attendees as the attendee list pages them, in the sort order's columns. */
    private static List<Attendee> listed() {
        return listed(VISIBLE, new String[0]);
    }

    private static List<Attendee> listed(String where, String[] args) {
        // Read at call time, so a sort setting saved earlier in the test decides the three order
        // columns.
        Attendee.AttendeeSortOrder order = Attendee.AttendeeSortOrder.get();
        // AttendeeListModel's order: symbols, letters, then blanks of sort_index first
        String orderBy = String.format("CASE WHEN lower(substr(sort_index,1,1)) NOT IN ('','a','b','c','d','e','f','g','h','i','j','k','l',"
                + "'m','n','o','p','q','r','s','t','u','v','w','x','y','z','\u200E') THEN 1 WHEN sort_index<>'' THEN 2 ELSE 3 END, "
                + "IFNULL(NULLIF(a.%s, ''), 'zzzzz') COLLATE NOCASE ASC, a.%s COLLATE NOCASE ASC, a.%s COLLATE NOCASE ASC",
                order.getPrimarySort(), order.getSecondarySort(), order.getTertiarySort());
        // The first 1000 rows from offset 0, which is more than any test here saves.
        Uri uri = AttendeeContentProvider.getUri("attendees").buildUpon()
                .appendQueryParameter("limit", "1000").appendQueryParameter("offset", "0").build();
        List<Attendee> found = new ArrayList<Attendee>();
        // try-with-resources closes the cursor even if a row fails to convert.
        try (Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(uri,
                AttendeeContentProvider.getProjection(Attendee.COLUMNS), where, args, orderBy)) {
            while (cursor.moveToNext()) {
                found.add(SyncObject.newItem(Attendee.class, cursor));
            }
        }
        return found;
    }

    @Test
    public void namesFollowTheDisplayOrder() {
        Attendee ada = attendee("Ada", "Lovelace", "PhD");

        assertEquals("Ada Lovelace, PhD", ada.fullNameWithSuffix());
        assertEquals("Lovelace, Ada", ada.getOrderedDisplayName(Attendee.AttendeeDisplayOrder.LAST_FIRST));
        assertEquals("Ada Lovelace", ada.getOrderedDisplayName(Attendee.AttendeeDisplayOrder.FIRST_LAST));
        // With no last name, last-first order gives the first name alone, with no comma.
        assertEquals("Ada", attendee("Ada", null, null).getOrderedDisplayName(Attendee.AttendeeDisplayOrder.LAST_FIRST));
        // An empty first name leaves no leading space.
        assertEquals("Lovelace", attendee("", "Lovelace", null).fullNameWithSuffix());
        // All parts null give the empty string rather than null.
        assertEquals("", attendee(null, null, null).fullNameWithSuffix());
    }

    @Test
    public void lastNameOrderIsTheDefaultAndWritesLastNamesFirst() {
        saveVisible("att-1", "Ada", "Lovelace", "Engines", true);
        saveVisible("att-2", "Charles", "Babbage", "Engines", true);
        // Saved as not visible, so the count and the rows below are 2, not 3.
        saveVisible("att-3", "Grace", "Hopper", "Navy", false);

        List<Attendee> rows = listed();

        // No sort setting was saved in this test, so this is the default.
        assertEquals(Attendee.AttendeeSortOrder.LNAME, Attendee.AttendeeSortOrder.get());
        assertEquals(2, SyncObject.getCount(Attendee.class, VISIBLE));
        assertEquals(2, rows.size());
        // In last-name order, att-2 (Babbage) sorts ahead of att-1 (Lovelace).
        assertEquals("Babbage, Charles", rows.get(0).getOrderedDisplayName(Attendee.AttendeeDisplayOrder.get()));
        assertEquals("B", sectionLetter(rows.get(0)));
        assertEquals("L", sectionLetter(rows.get(1)));
    }

    @Test
    public void firstNameOrderWritesFirstNamesFirst() {
        // Switching the sort setting to "fname" also switches the display order, as the assertion
        // below checks.
        EventSetting.saveSettingValueForName("fname", "attendee_sort_order");
        // The lower-case "ada" still comes first because the order uses COLLATE NOCASE.
        saveVisible("att-1", "ada", "Lovelace", "Engines", true);
        saveVisible("att-2", "Charles", "Babbage", "Engines", true);

        List<Attendee> rows = listed();

        assertEquals(Attendee.AttendeeDisplayOrder.FIRST_LAST, Attendee.AttendeeDisplayOrder.get());
        assertEquals("ada Lovelace", rows.get(0).getOrderedDisplayName(Attendee.AttendeeDisplayOrder.get()));
        assertEquals("A", sectionLetter(rows.get(0)));
        assertEquals("C", sectionLetter(rows.get(1)));
    }

    @Test
    public void companyOrderSortsByOrganization() {
        EventSetting.saveSettingValueForName("company", "attendee_sort_order");
        saveVisible("att-1", "Ada", "Lovelace", "Navy", true);
        // The null organization becomes 'zzzzz' under IFNULL(NULLIF(...)), so att-2 sorts after
        // "Engines" and "Navy".
        saveVisible("att-2", "Charles", "Babbage", null, true);
        saveVisible("att-3", "Grace", "Hopper", "Engines", true);

        List<Attendee> rows = listed();

        assertEquals("Engines", rows.get(0).getOrganizationName());
        assertEquals("Navy", rows.get(1).getOrganizationName());
        assertEquals("att-2", rows.get(2).getOid());
    }

    @Test
    public void aSearchAlsoReadsTheAttendeesContactRecord() {
        saveVisible("att-1", "Ada", "Lovelace", "Engines", true);
        saveVisible("att-2", "Charles", "Babbage", "Engines", true);
        Attendee ada = SyncObject.findFirstByOid(Attendee.class, "att-1");
        // Links att-1 to contact c-1. The second save stores the link, and the last assertion
        // finds it through findFirstByField.
        ada.put("contact_id", "c-1");
        ada.save();
        Contact contact = new Contact();
        contact.setOid("c-1");
        contact.put("city", "London");
        contact.save();

        // The aliases a and c refer to the provider's attendee and contact tables. SQLite LIKE
        // ignores ASCII case, so "%lond%" matches c-1's "London". Only att-1 has that contact, so
        // one row comes back.
        List<Attendee> rows = listed("(a.city LIKE ? OR c.city LIKE ?) AND " + VISIBLE, new String[]{"%lond%", "%lond%"});

        assertEquals(1, rows.size());
        assertEquals("c-1", rows.get(0).getContactId());
        assertEquals("att-1", SyncObject.findFirstByField(Attendee.class, "contact_id", "c-1").getOid());
    }

    @Test
    public void aChangedSortOrderIsNoticedOnce() {
        // Reading the order first clears any change left from an earlier save, so the next
        // assertion starts from a known state.
        Attendee.AttendeeSortOrder.get();
        assertFalse(Attendee.AttendeeSortOrder.hasChangedSinceLastRequest());

        EventSetting.saveSettingValueForName("state", "attendee_sort_order");
        // Saving a new sort value marks a change, and the following get() clears that mark again.
        assertTrue(Attendee.AttendeeSortOrder.hasChangedSinceLastRequest());

        assertEquals(Attendee.AttendeeSortOrder.STATE, Attendee.AttendeeSortOrder.get());
        assertFalse(Attendee.AttendeeSortOrder.hasChangedSinceLastRequest());
    }
}
