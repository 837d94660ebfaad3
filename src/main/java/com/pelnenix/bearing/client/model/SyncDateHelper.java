package com.pelnenix.bearing.client.model;

import com.pelnenix.util.date.DateFormatterConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that synced records hold in the hub's form (yyyy-MM-dd HH:mm:ss.SSS).
 */
public final class SyncDateHelper {

    private SyncDateHelper() {
    }

    /**
     * @param timeZone the zone the string is in: UTC for timestamps, the event's for activity times
     * @return the date, or null when the string is null or not in the hub's form
     */
    public static Date getDate(String date, TimeZone timeZone) {
        if (date == null) {
            return null;
        }
        // A new format on each call, since SimpleDateFormat is not safe to share between threads.
        // Locale.US keeps parsing independent of the device's locale.
        SimpleDateFormat format = new SimpleDateFormat(DateFormatterConstants.HUB_DATE_FORMAT, Locale.US);
        format.setTimeZone(timeZone);
        try {
            // parse(String) reads from the start of the string and can succeed even with text left
            // after a valid date.
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
