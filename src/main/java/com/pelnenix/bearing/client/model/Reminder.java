package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A reminder the user set for an entity (entity_table_name, entity_record_oid): when the entity
 * starts and when the reminder fires, both in the event's time zone.
 */
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject {

    /** Minutes before the start for each entry of the reminder_intervals array (0: no reminder). */
    private static final int[] INTERVAL_MINUTES = {0, 5, 15, 30, 60};

    /**
     * The start and fire times are kept as strings in the hub's form and parsed on read.
     */
    public Reminder() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("start_datetime", String.class);
        toReturn.put("fire_date", String.class);
        return toReturn;
    }

    /**
     * @return the minutes before the start that entry index of the reminder_intervals array
     * stands for
     */
    public static int reminderIntervalMinutesForIndex(int index) {
        // Valid indexes are 0 to 4 (e.g. index 2 gives 15 minutes). Any other index throws
        // ArrayIndexOutOfBoundsException.
        return INTERVAL_MINUTES[index];
    }

    /**
     * @return the reminder set for the remindable, or null
     */
    public static Reminder reminderForRemindable(IRemindable remindable) {
        // Without a table name and an oid a remindable cannot be matched, so no query is made.
        if (remindable == null || remindable.getTableName() == null || remindable.getOid() == null) {
            return null;
        }
        List<Reminder> found = findByCriteria(Reminder.class, "entity_table_name = ? AND entity_record_oid = ?",
                new String[]{remindable.getTableName(), remindable.getOid()}, null);
        // No order is given, so if several reminders match, whichever row the query returns first
        // is used.
        return found.isEmpty() ? null : found.get(0);
    }

    public Date getStartDatetime() {
        // Null when the column is missing or not in the hub's form.
        return SyncDateHelper.getDate(getAsString("start_datetime"), Event.getSelectedEventTimeZone());
    }

    public Date getFireDate() {
        return SyncDateHelper.getDate(getAsString("fire_date"), Event.getSelectedEventTimeZone());
    }
}
