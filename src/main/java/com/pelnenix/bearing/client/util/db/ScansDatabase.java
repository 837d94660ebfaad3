package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The lead scans of the selected event (table scans of the event database) as the upload needs
 * them: the scans still waiting for upload, and the marking of an uploaded scan. It works on the
 * database of the event selected when it was opened until it is closed.
 */
public class ScansDatabase {
    private static final String TAG = ScansDatabase.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCANS_UPLOAD;

    private static final String TABLE = SyncObject.tableNameForClass(Scan.class);

    private final Context context;
    private final String eventOid;
    private SQLiteDatabase database;

    public ScansDatabase(Context context) {
        this.context = context;
        // The event is fixed when this object is made; change notifications go to this event's URI
        // even if another event is selected later.
        this.eventOid = Event.getSelectedEventOid();
        // If another event is selected, StorageManager closes this handle when it opens that
        // event's database.
        this.database = StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT);
    }

    /**
     * @return the scans whose uploaded_at is not set, oldest first
     */
    public List<Scan> getUnsyncedScans() {
        List<Scan> scans = new ArrayList<Scan>();
        // Rows come back in ascending primary-key order, which is the oldest-first order the
        // method promises.
        try (Cursor cursor = open().query(TABLE, null, "uploaded_at IS NULL", null, null, null, SyncObject.PK)) {
            while (cursor.moveToNext()) {
                scans.add(SyncObject.newItem(Scan.class, cursor));
            }
        } catch (SQLException e) {
            // SQL failures reach the caller as an unchecked DatabaseException that keeps the
            // cause.
            throw new DatabaseException("Unable to read unsynced scans", e);
        }
        if (DEBUG) CCLogger.log(TAG, "getUnsyncedScans", scans.size() + " scans");
        return scans;
    }

    /**
     * Writes the scan's upload time and the names the hub reconciled for it into its row.
     */
    public void updateScan(Scan scan) {
        ContentValues values = new ContentValues();
        values.put("uploaded_at", scan.getAsLong("uploaded_at"));
        values.put("first_name", scan.getFirstName());
        values.put("last_name", scan.getLastName());
        values.put("organization_name", scan.getOrganizationName());
        try {
            // Rows are matched by primary key; when no row matches, nothing changes and no error
            // is raised.
            open().update(TABLE, values, SyncObject.PK + " = ?", new String[]{String.valueOf(scan.getId())});
        } catch (SQLException e) {
            throw new DatabaseException("Unable to update scan " + scan.getId(), e);
        }
        // Observers are told only after a successful write, because a failed update throws before
        // this line.
        context.getContentResolver().notifyChange(EventContentProvider.buildEntityUri(eventOid, TABLE).build(), null);
    }

    /**
     * Lets go of the event database; the scans cannot be read or written through this object after.
     */
    public void close() {
        // Only the reference is dropped; StorageManager owns the shared database and keeps it
        // open.
        database = null;
    }

    private SQLiteDatabase open() {
        if (database == null) {
            throw new IllegalStateException("ScansDatabase is closed");
        }
        return database;
    }
}
