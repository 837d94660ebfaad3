package com.pelnenix.bearing.client.eventguide.reminders;

import android.os.Parcelable;

import java.util.Date;

/**
 * A record that a reminder can be set for: it names its table and oid and when it starts.
 */
public interface IRemindable extends Parcelable {

    /**
     * Must not be null: ReminderManager formats it and subtracts the reminder interval from it.
     */
    Date getStartDatetime();

    String getTableName();

    String getOid();
}
