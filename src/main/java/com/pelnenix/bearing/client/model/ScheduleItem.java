package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entry of the user's schedule: an activity put on the schedule (entity_table_name
 * "activities", entity_record_oid the activity's oid) or an appointment (no entity), which may
 * have an organizer (the ident of the attendee who sent the invitations) and invitees
 * ({@link ScheduleItemInvitee}). is_editable marks the entries the user made.
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject implements Parcelable {

    public ScheduleItem() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("start_datetime", String.class);
        toReturn.put("end_datetime", String.class);
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("organizer", String.class);
        toReturn.put("is_editable", Boolean.class);
        return toReturn;
    }

    /**
     * @return whether the record (an activity's oid) is on the user's schedule
     */
    public static boolean isScheduleItem(String entityRecordOid) {
        // Any stored row with that record oid counts, whatever its entity_table_name. A null oid
        // finds nothing and gives false.
        return findFirstByField(ScheduleItem.class, "entity_record_oid", entityRecordOid) != null;
    }

    /**
     * @return the ident of the attendee who sent the invitations, or null
     */
    public String getOrganizer() {
        return getAsString("organizer");
    }

    /**
     * @return the invited attendees that are stored, as JSON keyed by their oid; empty for an
     * item that is not saved
     */
    public Map<String, JSONObject> getInvitees() {
        Map<String, JSONObject> invitees = new LinkedHashMap<String, JSONObject>();
        // Invitees are linked by the item's oid, so an item without one has none.
        if (getOid() != null) {
            for (Attendee attendee : findByCriteria(Attendee.class,
                    "ident IN (SELECT ident FROM schedule_item_invitees WHERE schedule_item_oid = ?)",
                    new String[]{getOid()}, null)) {
                // LinkedHashMap keeps the query's order. Two attendees with the same oid keep only
                // the later one.
                invitees.put(attendee.getOid(), attendee.toJSON());
            }
        }
        return invitees;
    }

    /**
     * Parcelable requires this field; it rebuilds the item from its parcelled values.
     */
    public static final Parcelable.Creator<ScheduleItem> CREATOR = creator(ScheduleItem.class);
}
