package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import java.util.LinkedHashMap;

/**
 * Something the user made about an entity of the event (entity_table_name, entity_record_oid): a
 * note, a share, a check-in or a photo ({@link ShareType}), with its message, its status (deleted
 * notes are kept until the hub has them) and, for a photo, the local file, its upload state and
 * the URL of its thumbnail on the hub.
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject implements Parcelable {

    /**
     * What the item is; the name is the stored value.
     */
    public enum ShareType {
        /**
         * The name is stored in share_type; renaming a constant changes what is written and rows
         * stored under the old name no longer match it.
         */
        NOTE,
        SHARE,
        CHECKIN,
        PHOTO
    }

    /**
     * The stored status of an item; the name is the stored value. Items without one are live.
     */
    public enum Status {
        deleted
    }

    /**
     * Where the upload of a photo stands.
     */
    public enum AttachmentStatus {
        UPLOADING_FAILED,
        UPLOADING_COMPLETED
    }

    /**
     * Where the connection between the user and a contact on a social network stands, as the hub
     * names it (toString() gives that name); UNDEFINED for a name the app does not know.
     */
    public enum ConnectedStatus {
        CONNECTED("connected"),
        NOT_CONNECTED("not_connected"),
        PENDING("pending"),
        UNDEFINED("undefined");

        private final String value;

        ConnectedStatus(String value) {
            this.value = value;
        }

        /**
         * @return the status the hub's name (any case) stands for, UNDEFINED for others and null
         */
        public static ConnectedStatus statusFor(String value) {
            for (ConnectedStatus status : values()) {
                // UNDEFINED is skipped, so "undefined" falls through to the same result; null
                // matches nothing and also gives UNDEFINED.
                if (status != UNDEFINED && status.value.equalsIgnoreCase(value)) {
                    return status;
                }
            }
            return UNDEFINED;
        }

        @Override
        public String toString() {
            // The hub's name, not the constant's: CONNECTED prints "connected".
            return value;
        }
    }

    /**
     * The values a connection request to the hub may carry, by the key they are sent under.
     */
    public enum RequestDataType {
        MESSAGE("message"),
        SUBJECT("subject");

        private final String key;

        RequestDataType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * The kinds of entity an item can be about, by table (plural form) and by the hub's name of
     * one such entity (singular form, also used in the online guide's paths).
     */
    public enum TableNameProvider {
        /**
         * Both forms are listed because neither derives from the other: "people" and "person",
         * "activities" and "activity".
         */
        ACTIVITIES("activities", "activity"),
        ATTENDEES("attendees", "attendee"),
        CONTACTS("contacts", "contact"),
        PEOPLE("people", "person"),
        LOCATIONS("locations", "location"),
        TRACKS("tracks", "track");

        private final String pluralForm;
        private final String singularForm;

        TableNameProvider(String pluralForm, String singularForm) {
            this.pluralForm = pluralForm;
            this.singularForm = singularForm;
        }

        /**
         * @return the provider whose plural or singular form is the name (any case), or null
         */
        public static TableNameProvider providerFor(String name) {
            for (TableNameProvider provider : values()) {
                // For example "Attendee" and "ATTENDEES" both give ATTENDEES; null gives null, as
                // equalsIgnoreCase(null) is false.
                if (provider.pluralForm.equalsIgnoreCase(name) || provider.singularForm.equalsIgnoreCase(name)) {
                    return provider;
                }
            }
            return null;
        }

        public String getPluralForm() {
            return pluralForm;
        }

        public String getSingularForm() {
            return singularForm;
        }
    }

    public CompassItem() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("share_type", String.class);
        toReturn.put("status", String.class);
        toReturn.put("message", String.class);
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("attachment_path", String.class);
        toReturn.put("attachment_status", String.class);
        toReturn.put("attachment_remote_thumb_url", String.class);
        return toReturn;
    }

    public String getMessage() {
        return getAsString("message");
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    /**
     * @return the path of the photo's file on the device
     */
    public String getAttachmentPath() {
        return getAsString("attachment_path");
    }

    public void setAttachmentStatus(AttachmentStatus attachmentStatus) {
        // Stores the constant name, e.g. "UPLOADING_FAILED"; null clears the status.
        put("attachment_status", attachmentStatus == null ? null : attachmentStatus.name());
    }

    public void setAttachmentRemoteThumbUrl(String url) {
        put("attachment_remote_thumb_url", url);
    }

    @Override
    public String toString() {
        return "CompassItem oid=" + getOid() + " type=" + getAsString("share_type") + " entity="
                + getEntityTableName() + "/" + getEntityRecordOid();
    }

    /**
     * Android finds this field by the name CREATOR; without it a CompassItem cannot be read from a
     * Parcel.
     */
    public static final Parcelable.Creator<CompassItem> CREATOR = creator(CompassItem.class);
}
