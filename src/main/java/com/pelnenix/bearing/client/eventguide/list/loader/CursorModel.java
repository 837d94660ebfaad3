package com.pelnenix.bearing.client.eventguide.list.loader;

import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.list.multilevel.PositionTracker;
import com.pelnenix.bearing.client.global.model.list.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * A model read from a database cursor. Models with sections fill the position tracker with
 * headers and rows from the cursor and keep the section titles; the list positions are then the
 * tracker's positions.
 *
 * @param <T> the type the model's rows are shown with
 */
public abstract class CursorModel<T> extends Model<Cursor> {

    /**
     * The tracker is created lazily by getPositionTracker; getCount reads the field directly and
     * gives 0 until then.
     */
    protected PositionTracker tracker;
    protected List<String> sectionHeaders = new ArrayList<String>();

    /**
     * @return the uri whose changes make this model reload
     */
    public abstract Uri getContentUri();

    /**
     * @return the cursor the rows are read from, may be {@code null}
     */
    public abstract Cursor getMergeCursor();

    /**
     * Adds the rows of a newly loaded cursor to the position tracker.
     */
    protected abstract void initPositionTracker(Cursor cursor);

    public abstract void closeCursor();

    public abstract boolean hasCursor();

    public abstract boolean isClosed();

    public PositionTracker getPositionTracker() {
        if (tracker == null) {
            tracker = new PositionTracker();
        }
        return tracker;
    }

    public List<String> getSectionHeaders() {
        // A subclass may set the list to null; it is recreated empty rather than returned as null.
        if (sectionHeaders == null) {
            sectionHeaders = new ArrayList<String>();
        }
        return sectionHeaders;
    }

    public int getSectionHeaderCount() {
        return getSectionHeaders().size();
    }

    /**
     * @return the number of rows in the cursor, 0 without an open cursor
     */
    public int getRecordCount() {
        Cursor cursor = getMergeCursor();
        // A closed cursor counts as 0 rows and is not asked for its count.
        return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
    }

    /**
     * @return the number of list positions: headers, rows and placeholders
     */
    @Override
    public int getCount() {
        // This counts list positions, not rows, so it differs from getRecordCount once headers or
        // placeholders are added: 2 sections of 3 rows give 8.
        return (tracker == null) ? 0 : tracker.size();
    }
}
