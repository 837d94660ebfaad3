/*
 * Checks MutableMergeCursor, a cursor that takes new pages after it is created. Each page is a
 * MatrixCursor with a single name column. The tests cover how positions map across pages, that a
 * repeated page or a null page is refused, and that close empties the cursor while a later add
 * makes it readable again.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The page cursor AttendeeListModel appends its pages to.
 */
@RunWith(RobolectricTestRunner.class)
public class MutableMergeCursorTest {

    private static MatrixCursor page(String... names) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name"});
        for (String name : names) {
            cursor.addRow(new Object[]{name});
        }
        return cursor;
    }

    @Test
    public void positionsRunThroughThePagesInOrder() {
        // Starts with no pages; null is accepted as the initial set.
        MutableMergeCursor cursor = new MutableMergeCursor(null);
        cursor.add(page("Anna", "Bob"));
        cursor.add(page("Carl"));

        // Position 2 skips the two rows of the first page and lands on row 0 of the second.
        cursor.moveToPosition(2);

        assertEquals(3, cursor.getCount());
        assertEquals("Carl", cursor.getString(0));
    }

    @Test
    public void aPageIsMergedOnlyOnce() {
        MatrixCursor first = page("Anna");
        MutableMergeCursor cursor = new MutableMergeCursor(null);
        cursor.add(first);

        // add returns false both for a page it already holds and for null.
        assertFalse(cursor.add(first));
        assertFalse(cursor.add(null));
    }

    @Test
    public void closingDropsThePagesUntilANewOneIsAdded() {
        MutableMergeCursor cursor = new MutableMergeCursor(null);
        cursor.add(page("Anna"));

        cursor.close();
        assertTrue(cursor.isClosed());
        assertEquals(0, cursor.getCount());

        // An add after close must work, and the read sees only the new page.
        cursor.add(page("Bob"));
        cursor.moveToFirst();
        assertEquals("Bob", cursor.getString(0));
    }
}
