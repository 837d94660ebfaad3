package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.database.SQLException;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One entry of the activity feed as the hub sends it: item_type "social_wall" (a post taken from
 * a social network, opened by its link) or "event_post" (a post about an entity of the event, its
 * target), the actor who posted, the object posted (with its comment, like and flag counts), the
 * target (object_type and oid) and whether it was removed. actor, object and target are kept as
 * JSON text. Two feed items are equal when their oids are.
 */
@DatabaseTable(tableName = "feed_items")
public class FeedItem extends SyncObject implements Parcelable {
    private static final String TAG = FeedItem.class.getSimpleName();

    /** Keys of the hub's answer to a flag: the object's oid and its number of flags. */
    public static final String OID_KEY = "oid";
    /**
     * The item's object stores the count under this key.
     */
    public static final String FLAGS_KEY = "flags_total_count";

    /**
     * The entity a feed item is about.
     */
    public static class Target {
        private final JSONObject json;

        Target(JSONObject json) {
            this.json = json;
        }

        /**
         * @return the hub's type of the entity, e.g. "activity"
         */
        public String getObjectType() {
            // Null when the key is missing.
            return json.optString("object_type", null);
        }

        public String getOid() {
            return json.optString("oid", null);
        }
    }

    /**
     * The thing posted, with what people did with it.
     */
    public static class FeedItemObject {
        private final JSONObject json;

        FeedItemObject(JSONObject json) {
            this.json = json;
        }

        public String getLink() {
            return json.optString("link", null);
        }

        public String getOid() {
            return json.optString("oid", null);
        }

        public int getCommentsTotalCount() {
            // Gives 0 when the count is missing or not a number.
            return json.optInt("comments_total_count");
        }

        /**
         * @return the people who liked it
         */
        public JSONArray getLikesJson() {
            return json.optJSONArray("likes");
        }

        public int getLikesTotalCount() {
            return json.optInt("likes_total_count");
        }

        public boolean getLikesIncludesYou() {
            return json.optBoolean("likes_includes_you");
        }

        /**
         * @return the flags given to it
         */
        public JSONArray getFlagJson() {
            return json.optJSONArray("flags");
        }

        public boolean getFlagIncludesYou() {
            return json.optBoolean("flag_includes_you");
        }
    }

    public FeedItem() {
        super();
    }

    public FeedItem(JSONObject json) throws JSONException {
        this();
        readJSON(json);
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("item_type", String.class);
        toReturn.put("published_at", String.class);
        toReturn.put("actor", String.class);
        toReturn.put("object", String.class);
        toReturn.put("target", String.class);
        toReturn.put("removed", Boolean.class);
        return toReturn;
    }

    /**
     * @return the feed items stored in the table, in the order they were stored
     */
    public static List<FeedItem> findByTableName(String tableName) {
        List<FeedItem> found = new ArrayList<FeedItem>();
        try (Cursor cursor = StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT)
                .query(tableName, null, null, null, null, null, PK)) {
            while (cursor.moveToNext()) {
                found.add(newItem(FeedItem.class, cursor));
            }
        } catch (SQLException e) {
            // A missing table or a failed read surfaces as DatabaseException.
            throw new DatabaseException("Unable to read " + tableName, e);
        }
        return found;
    }

    /**
     * Deletes the stored feed items.
     *
     * @throws DatabaseException when they cannot be deleted, e.g. because their table is missing
     */
    public static void deleteAllUnfilteredFeeds() throws DatabaseException {
        // Deletes from the selected event's database only.
        StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, tableNameForClass(FeedItem.class));
    }

    /**
     * Gives null when the column is null or not a JSON object. Unreadable text is logged and then
     * treated as absent.
     */
    private JSONObject json(String column) {
        String text = getAsString(column);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "json", "Unreadable " + column + " of " + getOid());
            return null;
        }
    }

    /**
     * @return the target, or null when the item has none
     */
    public Target getTarget() {
        JSONObject target = json("target");
        return target == null ? null : new Target(target);
    }

    /**
     * @return the object, or null when the item has none
     */
    public FeedItemObject getObject() {
        JSONObject object = json("object");
        return object == null ? null : new FeedItemObject(object);
    }

    public boolean getRemoved() {
        Boolean removed = getAsBoolean("removed");
        return removed != null && removed;
    }

    public boolean isSocialWallItem() {
        return "social_wall".equals(getAsString("item_type"));
    }

    public boolean isEventPostItem() {
        return "event_post".equals(getAsString("item_type"));
    }

    /**
     * Sets a value of the object (an object is made when there is none).
     */
    private void putObjectValue(String key, Object value) {
        // Each call parses the stored text again. An unreadable object is replaced by a new one
        // holding only this key, and the rest is lost.
        JSONObject object = json("object");
        if (object == null) {
            object = new JSONObject();
        }
        try {
            // A null value removes the key, so setLikes(null) drops "likes".
            object.put(key, value);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "putObjectValue", e.getMessage());
        }
        // Changes stick only by writing the text back. Every getObject call parses a fresh copy.
        put("object", object.toString());
    }

    public void setCommentsCount(int count) {
        putObjectValue("comments_total_count", count);
    }

    public void setLikes(JSONArray likes) {
        putObjectValue("likes", likes);
    }

    public void setLikesCount(int count) {
        putObjectValue("likes_total_count", count);
    }

    public void setLikesIncludesYou(boolean likesIncludesYou) {
        putObjectValue("likes_includes_you", likesIncludesYou);
    }

    public void setFlag(JSONArray flags) {
        putObjectValue("flags", flags);
    }

    public void setFlagIncludesYou(boolean flagIncludesYou) {
        putObjectValue("flag_includes_you", flagIncludesYou);
    }

    /**
     * Takes the hub's answer to a flag: when it is about this item's object (same oid), its
     * number of flags.
     */
    public void setData(int oid, int flagsTotalCount) {
        FeedItemObject object = getObject();
        // The oid is compared as text: 42 matches an object oid of "42" or 42. An object without
        // an oid never matches.
        if (object != null && String.valueOf(oid).equals(object.getOid())) {
            putObjectValue(FLAGS_KEY, flagsTotalCount);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FeedItem)) {
            return false;
        }
        String oid = getOid();
        // An item without an oid equals only itself.
        return oid != null && oid.equals(((FeedItem) other).getOid());
    }

    @Override
    public int hashCode() {
        String oid = getOid();
        // Kept in step with equals: items with the same oid hash alike, and a missing oid hashes
        // to 0.
        return oid == null ? 0 : oid.hashCode();
    }

    @Override
    public String toString() {
        return "FeedItem oid=" + getOid() + " type=" + getAsString("item_type");
    }

    public static final Parcelable.Creator<FeedItem> CREATOR = creator(FeedItem.class);
}
