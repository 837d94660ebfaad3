/*
 * Presents several cursors as one, in the order they were added, so later pages can be appended
 * without rebuilding the list. A move goes through onMove, which walks the open cursors summing
 * their counts, positions the one that covers the requested row and stores it in current. Every
 * column getter then reads from current, so a successful move must come before any getter. Closed
 * inner cursors are skipped both when counting and when moving. close() closes and forgets every
 * inner cursor, and a later add reopens the merged cursor.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A cursor over several cursors one after the other, to which more cursors (further pages) can be
 * added. Closing it closes and drops the cursors it holds; adding a cursor makes it usable again.
 */
public class MutableMergeCursor extends AbstractCursor {

    /**
     * Kept in add order, which fixes the range of positions each cursor covers.
     */
    private final List<Cursor> cursors = new ArrayList<Cursor>();
    private Cursor current;
    /**
     * Tracked separately because after close() the list is empty; add() clears this flag so the
     * merged cursor reports open again.
     */
    private boolean closed;

    /**
     * @param cursors the cursors to start with, may be {@code null}
     */
    public MutableMergeCursor(Cursor[] cursors) {
        if (cursors != null) {
            for (Cursor cursor : cursors) {
                add(cursor);
            }
        }
    }

    /**
     * Appends a cursor.
     *
     * @return {@code false} when the cursor is {@code null} or already merged
     */
    public boolean add(Cursor cursor) {
        // Rejecting a cursor already in the list keeps its rows from being counted and visited
        // twice.
        if (cursor == null || cursors.contains(cursor)) {
            return false;
        }
        cursors.add(cursor);
        closed = false;
        return true;
    }

    @Override
    public int getCount() {
        // Closed inner cursors count as empty, matching onMove, which skips them too.
        int count = 0;
        for (Cursor cursor : cursors) {
            if (!cursor.isClosed()) {
                count += cursor.getCount();
            }
        }
        return count;
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // Example: with open cursors of 20 and 15 rows, position 27 is not below 0 + 20, so start
        // becomes 20 and the second cursor moves to 27 - 20 = 7. Clearing current first leaves it
        // null when no cursor holds the position.
        current = null;
        int start = 0;
        for (Cursor cursor : cursors) {
            if (cursor.isClosed()) {
                continue;
            }
            int count = cursor.getCount();
            if (newPosition < start + count) {
                current = cursor;
                return cursor.moveToPosition(newPosition - start);
            }
            start += count;
        }
        // The position is at or past the total count of open rows.
        return false;
    }

    @Override
    public String[] getColumnNames() {
        // The first open cursor supplies the names, so all merged cursors are read with that
        // column layout; with none open there are no columns.
        for (Cursor cursor : cursors) {
            if (!cursor.isClosed()) {
                return cursor.getColumnNames();
            }
        }
        return new String[0];
    }

    /**
     * Each getter reads from the cursor the last onMove selected, already positioned at the
     * matching row.
     */
    @Override
    public String getString(int column) {
        return current.getString(column);
    }

    @Override
    public short getShort(int column) {
        return current.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return current.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return current.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return current.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return current.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return current.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return current.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return current.isNull(column);
    }

    @Override
    public void close() {
        for (Cursor cursor : cursors) {
            cursor.close();
        }
        cursors.clear();
        current = null;
        closed = true;
        // Resets AbstractCursor's position field to before the first row, so moves after new
        // cursors are added start fresh.
        mPos = -1;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }
}
