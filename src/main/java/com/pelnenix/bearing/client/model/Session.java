package com.pelnenix.bearing.client.model;

import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An activity of the event (a session), stored in the activities table. A subsession names its
 * parent session in parent_activity_oid; a top-level session has none. A reminder can be set for
 * it (its start is in the event's time zone).
 */
@DatabaseTable(tableName = "activities")
public class Session extends SyncObject implements IRemindable {

    /**
     * Rebuilds a session from its parcelled values.
     */
    public static final Parcelable.Creator<Session> CREATOR = creator(Session.class);

    public Session() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("name", String.class);
        toReturn.put("activity_description", String.class);
        toReturn.put("activity_code", String.class);
        toReturn.put("location_name", String.class);
        toReturn.put("location_oid", String.class);
        toReturn.put("start_datetime", String.class);
        toReturn.put("end_datetime", String.class);
        toReturn.put("is_all_day", Boolean.class);
        toReturn.put("track_oid", String.class);
        toReturn.put("parent_activity_oid", String.class);
        toReturn.put("child_sort_order", String.class);
        toReturn.put("custom_one", String.class);
        toReturn.put("custom_two", String.class);
        toReturn.put("custom_three", String.class);
        toReturn.put("custom_four", String.class);
        toReturn.put("custom_five", String.class);
        toReturn.put("icon_name", String.class);
        toReturn.put("external_ref", String.class);
        return toReturn;
    }

    public String getName() {
        return getAsString("name");
    }

    @Override
    public Date getStartDatetime() {
        // Null when the column is missing or not in the hub's form.
        return SyncDateHelper.getDate(getAsString("start_datetime"), Event.getSelectedEventTimeZone());
    }

    @Override
    public String getTableName() {
        // Reminders match on entity_table_name, so this must stay the table named in the
        // annotation.
        return "activities";
    }

    /**
     * @return the oid of the parent session, null or empty for a top-level session
     */
    public String getParentSessionOid() {
        return getAsString("parent_activity_oid");
    }

    /**
     * @return the sessions whose parent is this one, in their (numeric) child sort order, then by start
     */
    public List<Session> getSubsessions() {
        // Casting makes "10" sort after "2". SQLite casts text without leading digits to 0, so
        // such subsessions come first. Ties are broken by start, then name.
        return findByCriteria(Session.class, "parent_activity_oid = ?", new String[]{getOid() == null ? "" : getOid()},
                "CAST(child_sort_order AS INTEGER), start_datetime, name");
    }
}
