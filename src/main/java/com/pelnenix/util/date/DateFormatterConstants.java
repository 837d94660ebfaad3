package com.pelnenix.util.date;

import java.util.TimeZone;

/**
 * The time zone and pattern of the dates the hub sends and the databases keep.
 */
public final class DateFormatterConstants {

    /**
     * Record timestamps (created_at, updated_at, published_at, last_update) are in UTC.
     */
    public static final TimeZone UTC_TZ = TimeZone.getTimeZone("UTC");

    /**
     * The hub's date form, e.g. "2015-06-01 09:30:00.000". It carries no zone: timestamps are in
     * UTC and activity times (start_datetime, end_datetime) in the event's time zone. Strings of
     * one zone sort like the dates they name, which the SQL comparisons rely on.
     */
    public static final String HUB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Constants only. Both are read wherever hub date strings are parsed, formatted or compared in
     * SQL.
     */
    private DateFormatterConstants() {
    }
}
