/*
 * Runs SQL against the databases that StorageManager hands out, picked per call by context type,
 * and rethrows each SQLException as a DatabaseException carrying the statement or a short
 * description. Reads come back as a live cursor or as a list of ContentValues copied row by row.
 * Writes go through insert and delete, and createFeedItemTable builds a table's DDL from a model
 * class's property map. Static helpers build escaped LIKE clauses and read stored booleans. The
 * only state is the StorageManager, which is asked for the database again on every call.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs SQL on the app database or the selected event's database (the event database when no
 * context is named). Failing statements are reported as {@link DatabaseException}.
 */
public class DatabaseQueryHelper {

    private static final String TAG = DatabaseQueryHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    private final StorageManager storageManager;

    DatabaseQueryHelper(StorageManager storageManager) {
        this.storageManager = storageManager;
    }

    /**
     * The lookup is repeated on every call, so the event database follows whichever event is
     * selected when the statement runs.
     */
    private SQLiteDatabase db(DBContext.DBContextType contextType) {
        return storageManager.getDatabase(contextType);
    }

    public Cursor cursorForRawQuery(String sql) {
        return cursorForRawQuery(sql, DBContext.DBContextType.EVENT);
    }

    /**
     * The caller owns the returned cursor and must close it. No bind arguments are passed, so the
     * SQL must carry its values inline.
     */
    public Cursor cursorForRawQuery(String sql, DBContext.DBContextType contextType) {
        if (DEBUG) CCLogger.debug(TAG, "cursorForRawQuery", sql);
        try {
            return db(contextType).rawQuery(sql, null);
        } catch (SQLException e) {
            throw new DatabaseException(sql, e);
        }
    }

    public List<ContentValues> resultsForQuery(String sql) {
        return resultsForQuery(sql, null);
    }

    /**
     * @return one ContentValues per row of the event database's result, keyed by column name
     */
    public List<ContentValues> resultsForQuery(String sql, String[] args) {
        if (DEBUG) CCLogger.debug(TAG, "resultsForQuery", sql);
        List<ContentValues> results = new ArrayList<ContentValues>();
        // The rows are fully copied before try-with-resources closes the cursor, and the cursor is
        // also closed when the copy fails.
        try (Cursor cursor = db(DBContext.DBContextType.EVENT).rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String column = cursor.getColumnName(i);
                    // The type is read per value, not per column, so one column can give a Long in
                    // one row (3) and a Double in another (3.5).
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(column, cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(column, cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(column, cursor.getBlob(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.putNull(column);
                            break;
                        // Text values land here and are stored as String.
                        default:
                            // ContentValues is keyed by name, so when two result columns share a
                            // name, the later one overwrites the earlier.
                            row.put(column, cursor.getString(i));
                    }
                }
                results.add(row);
            }
        } catch (SQLException e) {
            throw new DatabaseException(sql, e);
        }
        return results;
    }

    public long insertOrThrow(DBContext.DBContextType contextType, String table, String nullColumnHack, ContentValues values) {
        try {
            // This returns the new row id. The exception message names only the table, not the
            // values.
            return db(contextType).insertOrThrow(table, nullColumnHack, values);
        } catch (SQLException e) {
            throw new DatabaseException("insert into " + table, e);
        }
    }

    public int delete(DBContext.DBContextType contextType, String table, String whereClause, String[] whereArgs) {
        try {
            return db(contextType).delete(table, whereClause, whereArgs);
        } catch (SQLException e) {
            throw new DatabaseException("delete from " + table, e);
        }
    }

    public int deleteAll(DBContext.DBContextType contextType, String table) {
        // A null where clause deletes every row, and the count of deleted rows is returned.
        return delete(contextType, table, null, null);
    }

    /**
     * Creates the table of the model class that {@link EntityMetadata} names for the table, with
     * the columns of its propertyNamesAndTypes(), in the event database.
     */
    public void createFeedItemTable(String tableName) {
        Class<? extends SyncObject> modelClass = EntityMetadata.modelClassForTableName(tableName);
        if (modelClass == null) {
            // The exception has no cause here, because no SQL was run.
            throw new DatabaseException("No model class for table " + tableName, null);
        }
        // IF NOT EXISTS leaves an existing table untouched, so properties added to the model later
        // get no columns from this call.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
        String separator = "";
        // A fresh instance exists only to read its property map. Column order follows that map's
        // iteration order.
        for (Map.Entry<String, Class<? extends Object>> column : SyncObject.newInstance(modelClass).propertyNamesAndTypes().entrySet()) {
            sql.append(separator).append(column.getKey()).append(' ').append(sqlType(column.getKey(), column.getValue()));
            separator = ", ";
        }
        sql.append(')');
        try {
            db(DBContext.DBContextType.EVENT).execSQL(sql.toString());
        } catch (SQLException e) {
            throw new DatabaseException(sql.toString(), e);
        }
    }

    private static String sqlType(String column, Class<?> type) {
        // The primary-key check comes before the type checks, so the key column is always an
        // autoincrement integer. Boolean also maps to INTEGER, and String or any other class falls
        // back to TEXT.
        if (SyncObject.PK.equals(column)) {
            return "INTEGER PRIMARY KEY AUTOINCREMENT";
        } else if (type == Integer.class || type == Long.class || type == Boolean.class) {
            return "INTEGER";
        } else if (type == Double.class || type == Float.class) {
            return "REAL";
        }
        return "TEXT";
    }

    /**
     * The LIKE that goes with {@link #getBoundedLikeValue(String)}: one bound argument, with
     * backslash as the escape character.
     */
    public static String getBoundedLikeStatement() {
        // In Java source, "\\" is a single backslash, so SQLite sees ESCAPE '\'.
        return " LIKE ? ESCAPE '\\'";
    }

    /**
     * @return the search text as a LIKE argument matching it anywhere in the value, its own % and _
     * taken literally
     */
    public static String getBoundedLikeValue(String search) {
        // Backslashes are escaped first, so the backslashes added for % and _ are not doubled. For
        // example, 50%_a becomes %50\%\_a%.
        String escaped = search.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return "%" + escaped + "%";
    }

    /**
     * Reads the forms a boolean takes in the databases: "1", "t" and "true" (any case) are true.
     */
    public static boolean convertStringToBoolean(String value) {
        // Null gives false, and so do "0", "yes" and "false". "T" and "TRUE" give true.
        return value != null && ("1".equals(value) || "t".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value));
    }
}
