/*
 * Saves the reminder option picked in the dialog for one remindable record. An existing reminder
 * is looked up first: interval zero deletes it, and any other interval updates it, or creates it
 * when absent. The start time and fire time are written as text in the selected event's time zone,
 * and then the row is saved. The constructor keeps nothing from its context.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.content.Context;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateFormatterConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Stores the reminder the user picks for a remindable record: entry i of the reminder_intervals
 * array fires {@link Reminder#reminderIntervalMinutesForIndex(int)} minutes before the start;
 * entry 0 (no reminder) removes the record's reminder.
 */
public class ReminderManager {
    private static final String TAG = ReminderManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_REMINDERS;

    public ReminderManager(Context context) {
    }

    /**
     * @return whether the stored reminder changed (set, moved or removed)
     */
    public boolean dialogSelectedOptionAtIndexWithRemindable(int index, IRemindable remindable, TrackedParameterContext actionContext) {
        Reminder reminder = Reminder.reminderForRemindable(remindable);
        int minutes = Reminder.reminderIntervalMinutesForIndex(index);
        if (DEBUG) {
            CCLogger.debug(TAG, "dialogSelectedOptionAtIndexWithRemindable", actionContext + ": " + minutes + " minutes before " + remindable.getOid());
        }
        // Interval zero means no reminder; this returns false when there was nothing to delete.
        if (minutes == 0) {
            return reminder != null && reminder.delete();
        }
        // A new row gets a random oid and is linked to the record through its table name and oid.
        if (reminder == null) {
            reminder = new Reminder();
            reminder.setOid(UUID.randomUUID().toString());
            reminder.put("entity_table_name", remindable.getTableName());
            reminder.put("entity_record_oid", remindable.getOid());
        }
        // Both stored times use the hub format in the event's zone, so a fire time and its start
        // always share a zone.
        SimpleDateFormat format = new SimpleDateFormat(DateFormatterConstants.HUB_DATE_FORMAT, Locale.US);
        format.setTimeZone(Event.getSelectedEventTimeZone());
        Date start = remindable.getStartDatetime();
        reminder.put("start_datetime", format.format(start));
        // Example: start 10:00 and 15 minutes gives a fire time of 09:45; the long factor keeps
        // the product out of int arithmetic.
        reminder.put("fire_date", format.format(new Date(start.getTime() - minutes * 60000L)));
        reminder.save();
        // Always true on this path, even when the stored times were already the same.
        return true;
    }
}
