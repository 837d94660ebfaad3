package com.pelnenix.bearing.client.socialsharing;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the screens need to know about shared items: whether the event shares at all (it has an
 * activity feed to share to), the name of the item a share or note is about, and the nx:// URL of
 * its detail screen.
 */
public class SocialSharingHandler {

    /**
     * Holds only static helpers and is never instantiated.
     */
    private SocialSharingHandler() {
    }

    /**
     * @return true when the selected event has no activity feed (no "common" feed URL) to share to
     */
    public static boolean isSharingDisabled() {
        Event event = Event.getSelectedEvent();
        // With no selected event, or an empty feeds string, there is nothing to share to.
        if (event == null || TextUtils.isEmpty(event.getFeeds())) {
            return true;
        }
        try {
            // Feeds is a JSON object. optString gives an empty string when "common" is absent, so
            // a missing key also disables sharing.
            return TextUtils.isEmpty(new JSONObject(event.getFeeds()).optString("common"));
        } catch (JSONException e) {
            // Feeds text that cannot be parsed counts as no feed.
            return true;
        }
    }

    /**
     * @param type a table name ("activities") or a hub entity class name ("Activity")
     * @return the display name of the record (a person's full name, else its name column), or null
     * when there is no such record
     */
    public static String getSharedItemName(String type, String oid) {
        // The type is first tried as a table name; failing that it is mapped from a class name.
        // For example, "activities" is used as given, while "Activity" becomes its table.
        String table = EntityMetadata.modelClassForTableName(type) != null ? type : EntityMetadata.tableNameForClassName(type);
        Class<? extends SyncObject> modelClass = table == null ? null : EntityMetadata.modelClassForTableName(table);
        // When no table or model class is found, this returns null without a lookup.
        SyncObject record = modelClass == null ? null : SyncObject.findFirstByOid(modelClass, oid);
        // A person is named by full name and suffix, not by its name column.
        if (record instanceof ContactablePerson) {
            return ((ContactablePerson) record).fullNameWithSuffix();
        }
        return record == null ? null : record.getAsString("name");
    }

    /**
     * @return the detail screen of the record, or null without a table or oid
     */
    public static String getNxUrlForContext(String pluralTable, String oid) {
        if (TextUtils.isEmpty(pluralTable) || TextUtils.isEmpty(oid)) {
            return null;
        }
        return Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", pluralTable)
                .appendQueryParameter("oid", oid).build().toString();
    }

    /**
     * @return the detail screen of the note (a compass item)
     */
    public static String getNxUrlForNote(String compassItemOid) {
        // Returns null when the oid is empty.
        return getNxUrlForContext(SyncObject.tableNameForClass(CompassItem.class), compassItemOid);
    }
}
