package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.exception.EventNotSelectedException;
import com.pelnenix.syncclient.provider.ProviderDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import net.sqlcipher.database.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's two databases through sqlcipher: the app database (events, app settings, the
 * signed-in user) and the database of the selected event (its records and event settings). The
 * event database follows {@link Event#getSelectedEventOid()}: when another event is selected, the
 * next call opens that event's database. A new database gets its schema from the SQL file shipped
 * in the resources (db/app_schema.sql, db/event_schema.sql).
 */
public class StorageManager implements ProviderDelegate {

    private static final String TAG = StorageManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    private static final String APP_DATABASE_NAME = "bearing_app.db";
    private static final String APP_SCHEMA = "/db/app_schema.sql";
    private static final String EVENT_SCHEMA = "/db/event_schema.sql";
    /** sqlcipher wants a key; the stand-in ignores it. */
    private static final String DATABASE_KEY = "bearing";

    /**
     * Created lazily on first use; the synchronized getInstance keeps it to a single instance.
     */
    private static StorageManager instance;

    private final DatabaseQueryHelper databaseQueryHelper = new DatabaseQueryHelper(this);

    private SQLiteDatabase appDatabase;
    private SQLiteDatabase eventDatabase;

    private StorageManager() {
    }

    public static synchronized StorageManager getInstance() {
        if (instance == null) {
            instance = new StorageManager();
        }
        return instance;
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return databaseQueryHelper;
    }

    /**
     * @return the app database, or the selected event's database
     * @throws EventNotSelectedException for the event database when no event is selected
     */
    public SQLiteDatabase getDatabase(DBContext.DBContextType contextType) {
        // Every context type other than APP resolves to the selected event's database.
        return contextType == DBContext.DBContextType.APP ? getAppDatabase() : getEventDatabase();
    }

    /**
     * The database that providers serve: the selected event's.
     */
    @Override
    public SQLiteDatabase getWritableDb() {
        return getEventDatabase();
    }

    private synchronized SQLiteDatabase getAppDatabase() {
        // The app database's path never changes, so it is opened once and reused after that.
        appDatabase = openIfOther(appDatabase, APP_DATABASE_NAME, APP_SCHEMA);
        return appDatabase;
    }

    private synchronized SQLiteDatabase getEventDatabase() {
        // The selection is read on every call, so switching events takes effect on the next call.
        // The previous event's handle is closed then, including in code that still holds it.
        String selectedOid = Event.getSelectedEventOid();
        if (selectedOid == null) {
            throw new EventNotSelectedException();
        }
        // For a selected oid "abc", the file is event_abc.db in the app's database folder.
        eventDatabase = openIfOther(eventDatabase, "event_" + selectedOid + ".db", EVENT_SCHEMA);
        return eventDatabase;
    }

    /**
     * Deletes the event's database, closing it first when it is the open one.
     */
    public synchronized void deleteEventDatabase(String eventOid) {
        Context context = ApplicationDelegate.getContext();
        String name = "event_" + eventOid + ".db";
        // Paths are compared because the open handle may belong to a different event; only the
        // same file is closed.
        if (eventDatabase != null && eventDatabase.getPath().equals(context.getDatabasePath(name).getPath())) {
            eventDatabase.close();
            eventDatabase = null;
        }
        // Context.deleteDatabase removes the database file together with its journal files.
        context.deleteDatabase(name);
    }

    /**
     * @return the open database when it is the named one in the app's database folder, else the
     * named one, opened (and created with the schema when new) after closing the open one
     */
    private static SQLiteDatabase openIfOther(SQLiteDatabase open, String name, String schemaResource) {
        Context context = ApplicationDelegate.getContext();
        File file = context.getDatabasePath(name);
        // When this is the same file, the open handle is reused without reopening.
        if (open != null && open.getPath().equals(file.getPath())) {
            return open;
        }
        if (open != null) {
            // Only one database of each kind is open at a time; switching closes the previous one.
            open.close();
        }
        // Creates the database folder if it does not exist yet, so opening the file does not fail.
        file.getParentFile().mkdirs();
        if (DEBUG) CCLogger.debug(TAG, "openIfOther", file.getPath());

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), DATABASE_KEY, null);
        // Version 0 means the schema was never applied. The schema and version 1 are written in
        // one transaction, so a failure rolls both back and the next open retries.
        if (db.getVersion() == 0) {
            db.beginTransaction();
            try {
                for (String statement : readStatements(schemaResource)) {
                    db.execSQL(statement);
                }
                // Any non-zero version skips the schema; no upgrade steps run here.
                db.setVersion(1);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return db;
    }

    /**
     * Splits a schema file into its statements: each ends with a semicolon at the end of a line;
     * lines starting with "--" are comments.
     */
    private static List<String> readStatements(String resource) {
        List<String> statements = new ArrayList<String>();
        // The leading slash resolves the resource from the classpath root.
        try (InputStream in = StorageManager.class.getResourceAsStream(resource)) {
            if (in == null) {
                // A missing resource fails the same way as a read error, as a DatabaseException.
                throw new IOException("missing");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                // Only lines that are blank or start with "--" are skipped; a "--" after SQL on
                // the same line is kept.
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                // The untrimmed line is kept, with a newline so lines do not run together.
                statement.append(line).append('\n');
                // A statement closes only at a line ending in ";"; any text after the last such
                // line is never returned.
                if (trimmed.endsWith(";")) {
                    statements.add(statement.toString());
                    statement.setLength(0);
                }
            }
        } catch (IOException e) {
            throw new DatabaseException("Unable to read schema " + resource, e);
        }
        return statements;
    }
}
