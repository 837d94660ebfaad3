package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONHelper;
import com.pelnenix.util.date.DateUtility;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The row base class of the model: a record keeps its column values by name, is stored in the
 * table its {@link DatabaseTable} names, in the database its {@link DBContext} names (the event
 * database when none), and is found again with the static finders. Subclasses add their columns
 * by overriding {@link #propertyNamesAndTypes()}; the base columns are pk (the row id), oid,
 * created_at and updated_at. Saving or deleting a record notifies its content URI.
 */
public abstract class SyncObject {

    private static final String TAG = SyncObject.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC_OBJECT;

    /** The row id column. */
    public static final String PK = "pk";

    /**
     * Holds any key put, columns or not; save() writes only the columns, and a cursor row adds
     * every column it has.
     */
    protected final ContentValues values = new ContentValues();

    public SyncObject() {
    }

    /**
     * @return the columns of the record's table in order, with the type each value has
     */
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // Subclasses call super first, so the base columns always come first in this order.
        LinkedHashMap<String, Class<? extends Object>> columns = new LinkedHashMap<String, Class<? extends Object>>();
        columns.put(PK, Long.class);
        columns.put("oid", String.class);
        columns.put("created_at", String.class);
        columns.put("updated_at", String.class);
        return columns;
    }

    public Set<String> propertyNames() {
        // The map is built anew on each call.
        return propertyNamesAndTypes().keySet();
    }

    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    //////////////////////////////////////////////////
    // values

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, Integer value) {
        values.put(key, value);
    }

    public void put(String key, Long value) {
        values.put(key, value);
    }

    public void put(String key, Boolean value) {
        values.put(key, value);
    }

    public void put(String key, Double value) {
        values.put(key, value);
    }

    public String getAsString(String key) {
        return values.getAsString(key);
    }

    public Integer getAsInteger(String key) {
        return values.getAsInteger(key);
    }

    public Long getAsLong(String key) {
        return values.getAsLong(key);
    }

    public Double getAsDouble(String key) {
        return values.getAsDouble(key);
    }

    /**
     * @return the value read as a boolean (true, a non-zero number, or "1", "t", "true"), or null
     * when there is none
     */
    public Boolean getAsBoolean(String key) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Any non-zero number is true, e.g. 2 is true. Doubles go through longValue, so 0.5
            // reads as false.
            return ((Number) value).longValue() != 0;
        }
        // Other values, strings included, go to convertStringToBoolean.
        return DatabaseQueryHelper.convertStringToBoolean(value.toString());
    }

    public Long getId() {
        return getAsLong(PK);
    }

    public void setId(Long id) {
        put(PK, id);
    }

    public String getOid() {
        return getAsString("oid");
    }

    public void setOid(String oid) {
        put("oid", oid);
    }

    public Date getCreatedAt() {
        return DateUtility.stringToDate(getAsString("created_at"));
    }

    public void setCreatedAt(Date createdAt) {
        // A null date stores a null value, clearing the column.
        put("created_at", createdAt == null ? null : DateUtility.formatDatetimeForRESTURL(createdAt));
    }

    public Date getUpdatedAt() {
        return DateUtility.stringToDate(getAsString("updated_at"));
    }

    public void setUpdatedAt(Date updatedAt) {
        put("updated_at", updatedAt == null ? null : DateUtility.formatDatetimeForRESTURL(updatedAt));
    }

    //////////////////////////////////////////////////
    // JSON

    /**
     * @return the record's values as a JSON object; columns without a value are left out
     */
    public JSONObject toJSON() {
        return JSONHelper.contentValueToJSONObject(values);
    }

    /**
     * Takes the value of each of the record's columns (but pk) that the JSON object has. Nested
     * objects and arrays are kept as their JSON text.
     */
    protected void readJSON(JSONObject json) throws JSONException {
        for (String column : propertyNames()) {
            // pk is the local row id; taking one from JSON could make save() update another row.
            // Columns the JSON lacks keep their current value.
            if (PK.equals(column) || !json.has(column)) {
                continue;
            }
            Object value = json.get(column);
            Class<?> type = propertyType(column);
            // A JSON null clears the column rather than leaving the old value.
            if (value == JSONObject.NULL) {
                values.putNull(column);
            } else if (value instanceof JSONObject || value instanceof JSONArray) {
                // E.g. {"a":1} is stored as that text, whatever the column's type.
                put(column, value.toString());
            } else if (type == Boolean.class) {
                // Also takes strings such as "t" or "1" for boolean columns.
                put(column, value instanceof Boolean ? (Boolean) value : DatabaseQueryHelper.convertStringToBoolean(value.toString()));
            } else if (type == Integer.class) {
                // getInt takes numbers and numeric strings; 2.7 becomes 2. Other values throw
                // JSONException and stop the read, leaving earlier columns already taken.
                put(column, json.getInt(column));
            } else if (type == Long.class) {
                put(column, json.getLong(column));
            } else if (type == Double.class) {
                put(column, json.getDouble(column));
            } else {
                put(column, value.toString());
            }
        }
    }

    //////////////////////////////////////////////////
    // storage

    public static String tableNameForClass(Class<?> modelClass) {
        DatabaseTable table = modelClass.getAnnotation(DatabaseTable.class);
        // Null for a class without the annotation.
        return table == null ? null : table.tableName();
    }

    public static DBContext.DBContextType contextForClass(Class<?> modelClass) {
        DBContext context = modelClass.getAnnotation(DBContext.class);
        // Classes without a DBContext live in the event database.
        return context == null ? DBContext.DBContextType.EVENT : context.value();
    }

    private static SQLiteDatabase databaseFor(Class<?> modelClass) {
        return StorageManager.getInstance().getDatabase(contextForClass(modelClass));
    }

    /**
     * Inserts the record, or updates its row when it has a row id or its oid is stored already.
     * Only the values of the record's columns are written.
     *
     * @return the row id
     * @throws DatabaseException when the statement fails
     */
    public long save() {
        String table = tableNameForClass(getClass());
        // A copy, so dropping keys for the write leaves the record's values as they were.
        ContentValues row = new ContentValues(values);
        Set<String> columns = propertyNames();
        for (String key : new HashSet<String>(values.keySet())) {
            // pk is never written, so an update cannot change the row id and an insert gets one
            // from the database.
            if (PK.equals(key) || !columns.contains(key)) {
                row.remove(key);
            }
        }

        try {
            SQLiteDatabase db = databaseFor(getClass());
            Long id = getId();
            // A record from the hub has an oid but no row id; looking it up updates the stored row
            // instead of adding a duplicate.
            if (id == null && getOid() != null) {
                id = findId(db, table, getOid());
            }
            // With no id no update is tried. An update matching no row (e.g. after delete() left
            // the old id) falls back to insert.
            if (id == null || db.update(table, row, PK + " = ?", new String[]{String.valueOf(id)}) == 0) {
                // insertOrThrow throws SQLException on failure instead of returning -1; it becomes
                // a DatabaseException below.
                id = db.insertOrThrow(table, null, row);
            }
            // The new id is kept, so the next save() of this record updates its row.
            setId(id);
            if (DEBUG) CCLogger.debug(TAG, "save", table + " " + id);
            // Observers hear only of a write that succeeded.
            notifyChange();
            return id;
        } catch (SQLException e) {
            throw new DatabaseException("Unable to save into " + table, e);
        }
    }

    private static Long findId(SQLiteDatabase db, String table, String oid) {
        // Limited to one row; if an oid is stored twice, whichever row comes first is used.
        try (Cursor cursor = db.query(table, new String[]{PK}, "oid = ?", new String[]{oid}, null, null, null, "1")) {
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        }
    }

    /**
     * Deletes the record's row, found by row id or else by oid.
     *
     * @return whether a row was deleted
     */
    public boolean delete() {
        String table = tableNameForClass(getClass());
        int count;
        try {
            if (getId() != null) {
                // The row id wins over the oid when both are set.
                count = databaseFor(getClass()).delete(table, PK + " = ?", new String[]{String.valueOf(getId())});
            } else {
                count = databaseFor(getClass()).delete(table, "oid = ?", new String[]{getOid()});
            }
        } catch (SQLException e) {
            throw new DatabaseException("Unable to delete from " + table, e);
        }
        // No notification when no row was deleted.
        if (count > 0) {
            notifyChange();
        }
        return count > 0;
    }

    /**
     * Tells observers of the record's content URI that it changed: in the app database
     * content://…app/TABLE/OID, in the event database the entity URI of the selected event, named
     * by the table with dashes for underscores (launch_items → launch-items).
     */
    protected void notifyChange() {
        Context context = ApplicationDelegate.getContext();
        // Without an application context nothing can be notified; the write has still happened.
        if (context == null) {
            return;
        }
        String table = tableNameForClass(getClass());
        Uri uri;
        if (contextForClass(getClass()) == DBContext.DBContextType.APP) {
            uri = AppContentProvider.buildUri(table, getOid());
        } else {
            // E.g. schedule_item_invitees becomes schedule-item-invitees.
            uri = EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), table.replace('_', '-')).build();
        }
        context.getContentResolver().notifyChange(uri, null);
    }

    //////////////////////////////////////////////////
    // finders

    public static <T extends SyncObject> T newInstance(Class<T> modelClass) {
        try {
            // Needs a no-argument constructor, which every model here declares.
            return modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + modelClass.getName(), e);
        }
    }

    //////////////////////////////////////////////////
    // Parcelable, for the subclasses that are: the values travel as they are

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the values travel; the class is chosen by the CREATOR that reads them back.
        dest.writeParcelable(values, flags);
    }

    /**
     * @return the CREATOR of a Parcelable subclass: it makes a new record holding the parcelled
     * values
     */
    protected static <T extends SyncObject> Parcelable.Creator<T> creator(final Class<T> modelClass) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                T item = newInstance(modelClass);
                // A fresh record gets exactly the parcelled values, row id included.
                item.values.putAll(in.readParcelable(ContentValues.class.getClassLoader()));
                return item;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Typed as the model class, so the cast to T[] holds.
                return (T[]) Array.newInstance(modelClass, size);
            }
        };
    }

    /**
     * @return a record holding every column of the cursor's current row
     */
    public static <T extends SyncObject> T newItem(Class<T> modelClass, Cursor cursor) {
        T item = newInstance(modelClass);
        // Takes every column of the row, including any not declared in propertyNamesAndTypes().
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    item.values.putNull(column);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    // Integers are kept as Long, whatever the declared type. Booleans come back as
                    // 0 or 1, which getAsBoolean reads.
                    item.values.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    item.values.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    item.values.put(column, cursor.getBlob(i));
                    break;
                default:
                    // Text, and any other type, is read as a string.
                    item.values.put(column, cursor.getString(i));
            }
        }
        return item;
    }

    /**
     * @return the records matching the where clause (all when null), in the given order
     * @throws DatabaseException when the query fails
     */
    public static <T extends SyncObject> List<T> findByCriteria(Class<T> modelClass, String whereClause, String[] whereArgs, String orderBy) {
        // whereArgs bind the "?" placeholders of the where clause in order.
        return find(modelClass, whereClause, whereArgs, orderBy, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> modelClass, String whereClause, String orderBy) {
        return find(modelClass, whereClause, null, orderBy, null);
    }

    /**
     * @return the first record matching the where clause, or null
     */
    public static <T extends SyncObject> T findFirstByCriteria(Class<T> modelClass, String whereClause) {
        // The where clause goes in as is, without arguments.
        List<T> found = find(modelClass, whereClause, null, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * @return the first record whose column holds the value, or null (also for a null value)
     */
    public static <T extends SyncObject> T findFirstByField(Class<T> modelClass, String column, String value) {
        // "column = NULL" never matches in SQL, so a null value returns without a query.
        if (value == null) {
            return null;
        }
        // The column name is pasted into the SQL, so it must be a real column name.
        List<T> found = find(modelClass, column + " = ?", new String[]{value}, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends SyncObject> T findFirstByOid(Class<T> modelClass, String oid) {
        return findFirstByField(modelClass, "oid", oid);
    }

    /**
     * @return the number of records matching the where clause (all when null)
     */
    public static long getCount(Class<? extends SyncObject> modelClass, String whereClause) {
        String table = tableNameForClass(modelClass);
        // The where clause is pasted in as is; it takes no arguments.
        String sql = "SELECT count(*) FROM " + table + (whereClause == null ? "" : " WHERE " + whereClause);
        try (Cursor cursor = databaseFor(modelClass).rawQuery(sql, null)) {
            // count(*) yields one row; 0 only if the cursor is empty.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } catch (SQLException e) {
            throw new DatabaseException(sql, e);
        }
    }

    private static <T extends SyncObject> List<T> find(Class<T> modelClass, String whereClause, String[] whereArgs, String orderBy, String limit) {
        String table = tableNameForClass(modelClass);
        if (DEBUG) CCLogger.debug(TAG, "find", table + " WHERE " + whereClause);
        List<T> found = new ArrayList<T>();
        // Null columns reads every column. The cursor is closed even when reading a row throws.
        try (Cursor cursor = databaseFor(modelClass).query(table, null, whereClause, whereArgs, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                // Rows are kept in the order the query returns them.
                found.add(newItem(modelClass, cursor));
            }
        } catch (SQLException e) {
            throw new DatabaseException("Unable to read " + table + " where " + whereClause, e);
        }
        return found;
    }
}
