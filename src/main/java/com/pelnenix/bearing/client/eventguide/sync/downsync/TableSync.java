package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads collections of an event's records from the hub into the tables of the same names in
 * the event database (which is the selected event's): each table's records are listed at the
 * event's {database_url}/{table} (with the signed-in user's token, so the user's own records come
 * too) as {"items": [...]}. A record updates the row with its oid or becomes a new row; only its
 * values for the table's columns are written, so local columns it lacks keep their values.
 */
public class TableSync implements ISyncTask {
    private static final String TAG = TableSync.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    private final Event event;
    private final AtomicBoolean interrupt;
    private final String[] tables;
    /**
     * -1 until a table is requested, and 0 when the hub could not be asked or its answer could not
     * be stored.
     */
    private int statusCode = -1;

    /**
     * @param event the event whose records to fetch; null for the selected event
     * @param interrupt set to stop the sync before its next table; may be null
     */
    public TableSync(Event event, AtomicBoolean interrupt, String... tables) {
        this.event = event;
        this.interrupt = interrupt;
        this.tables = tables;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    /**
     * Fetches the tables in order; stops at the first one the hub does not answer.
     */
    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        // The selected event is looked up when the sync runs, not when the task is built.
        Event source = event != null ? event : Event.getSelectedEvent();
        String databaseUrl = source != null ? source.getAsString("database_url") : null;
        if (TextUtils.isEmpty(databaseUrl)) {
            CCLogger.warn(TAG, "sync", "no database url for event " + source);
            // 0 marks the sync as failed without any request.
            statusCode = 0;
            return;
        }
        for (String table : tables) {
            // Checked before each table, so a table in progress finishes and the tables already
            // stored stay.
            if (interrupt != null && interrupt.get()) {
                throw new InterruptedException(TAG + " interrupted");
            }
            // A failed table stops the rest, and no done message is sent.
            if (!syncTable(databaseUrl, table)) {
                return;
            }
        }
        // Reached only when every table has been stored.
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    @Override
    public void interrupt() {
        if (interrupt != null) {
            interrupt.set(true);
        }
    }

    /**
     * @return the HTTP status of the last answer: 0 when the hub could not be asked, -1 before any
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return whether the hub failed to give one of the tables
     */
    public boolean failed() {
        // For example, 200 has not failed, 404 and 0 have, and -1 (no table asked) has not.
        return statusCode == 0 || statusCode >= 300;
    }

    private boolean syncTable(String databaseUrl, String table) {
        Uri.Builder url = Uri.parse(databaseUrl).buildUpon().appendPath(table);
        // Without a token, the request carries no user.
        String token = AuthenticationHelper.getLocalAccessToken();
        if (!TextUtils.isEmpty(token)) {
            url.appendQueryParameter("access_token", token);
        }
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url.toString());
        statusCode = result.getStatusCode();
        Object answer = result.getResult() != null ? result.getResult().getObject() : null;
        if (result.getError() != null || !(answer instanceof JSONObject)) {
            CCLogger.warn(TAG, "syncTable", table + " not synced, status " + statusCode);
            // An answer that is not a JSON object must still read as failed. For example, a 200
            // with an array becomes 0.
            statusCode = failed() ? statusCode : 0;
            return false;
        }
        // Without "items" nothing is written, yet the table still counts as synced.
        JSONArray items = ((JSONObject) answer).optJSONArray("items");
        try {
            store(StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT), table, items != null ? items : new JSONArray());
        } catch (JSONException e) {
            CCLogger.error(TAG, "syncTable", table, e);
            // The transaction is rolled back, so the table is left as it was.
            statusCode = 0;
            return false;
        }
        if (DEBUG) {
            CCLogger.debug(TAG, "syncTable", table + ": " + (items != null ? items.length() : 0) + " records");
        }
        Context context = ApplicationDelegate.getContext();
        context.getContentResolver().notifyChange(
                EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), table.replace('_', '-')).build(), null);
        return true;
    }

    /**
     * @return the tables of the event schema, as the selected event's database holds them
     */
    public static String[] eventTables() {
        List<String> tables = new ArrayList<String>();
        // Only the tables of the app itself: SQLite's own tables and android_metadata are left
        // out.
        try (Cursor cursor = StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT).rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name != 'android_metadata'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        return tables.toArray(new String[tables.size()]);
    }

    /**
     * Writes the records into the table in one transaction: the row with a record's oid is
     * updated, else a row is added. Booleans become 1 or 0, nested JSON its text.
     */
    public static void store(SQLiteDatabase db, String table, JSONArray records) throws JSONException {
        Set<String> columns = new HashSet<String>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(1));
            }
        }
        // A record never writes the local key, which stays the database's.
        columns.remove(SyncObject.PK);
        db.beginTransaction();
        try {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                ContentValues row = new ContentValues();
                for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = record.get(key);
                    // Keys that are not columns are skipped, so new fields from the hub do not
                    // break the insert.
                    if (!columns.contains(key)) {
                        continue;
                    } else if (value == JSONObject.NULL) {
                        row.putNull(key);
                    } else if (value instanceof Boolean) {
                        // SQLite has no boolean type, so booleans are stored as 1 or 0.
                        row.put(key, (Boolean) value ? 1 : 0);
                    } else {
                        row.put(key, value.toString());
                    }
                }
                // A record without an oid is always inserted as a new row.
                String oid = record.optString("oid", null);
                // No row was updated means the oid is new: the first sync inserts it, and later
                // ones update it.
                if (oid == null || db.update(table, row, "oid = ?", new String[]{oid}) == 0) {
                    db.insert(table, null, row);
                }
            }
            // Any failure before this point rolls back every record of the table.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
