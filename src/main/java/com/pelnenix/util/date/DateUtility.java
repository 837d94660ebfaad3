package com.pelnenix.util.date;

import android.text.format.DateUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses and formats the hub's dates (see {@link DateFormatterConstants#HUB_DATE_FORMAT}) and
 * turns dates into the texts the screens show.
 */
public class DateUtility {

    private static final String TAG = DateUtility.class.getSimpleName();

    /**
     * Formatter for the hub's date form; its users set the time zone they need before formatting
     * (UTC until then). Shared and not thread safe.
     */
    public static final SimpleDateFormat HUB_DATE_FORMATTER_TZ = hubDateFormat(DateFormatterConstants.UTC_TZ);

    private static SimpleDateFormat hubDateFormat(TimeZone timeZone) {
        // Locale.US keeps ASCII digits and the Gregorian calendar whatever the device locale. A
        // new instance is made per call because SimpleDateFormat is not thread safe.
        SimpleDateFormat format = new SimpleDateFormat(DateFormatterConstants.HUB_DATE_FORMAT, Locale.US);
        format.setTimeZone(timeZone);
        return format;
    }

    /**
     * @return the date as a UTC timestamp in the hub's form, for query parameters such as since
     */
    public static String formatDatetimeForRESTURL(Date date) {
        // A fresh formatter, not the shared one, whose zone other callers may have changed.
        return hubDateFormat(DateFormatterConstants.UTC_TZ).format(date);
    }

    /**
     * Reads a UTC timestamp in the hub's form.
     *
     * @return the date, or null when the string is empty or not in that form
     */
    public static Date stringToDate(String string) {
        return parse(string, DateFormatterConstants.UTC_TZ);
    }

    private static Date parse(String string, TimeZone timeZone) {
        if (StringUtility.isNullOrEmpty(string)) {
            return null;
        }
        try {
            // The milliseconds are required: "2015-06-01 09:30:00" gives null. Text after a full
            // match is ignored.
            return hubDateFormat(timeZone).parse(string);
        } catch (ParseException e) {
            CCLogger.warn(TAG, "parse", "not a hub date: " + string);
            return null;
        }
    }

    /**
     * Formats the calendar day of a date string ("2015-06-01", or a hub date whose time part is
     * ignored) in the locale's medium form, e.g. "Jun 1, 2015".
     *
     * @return the text, or null when the string does not start with a yyyy-MM-dd day
     */
    public static String formatMediumDate(String date, TimeZone timeZone) {
        if (StringUtility.isNullOrEmpty(date)) {
            return null;
        }
        // parse(String) reads only the leading day, so any time part after it is ignored. Parsing
        // and formatting in one zone keeps the day from shifting.
        SimpleDateFormat dayParser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dayParser.setTimeZone(timeZone);
        try {
            Date day = dayParser.parse(date);
            DateFormat medium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            medium.setTimeZone(timeZone);
            return medium.format(day);
        } catch (ParseException e) {
            CCLogger.warn(TAG, "formatMediumDate", "not a date: " + date);
            return null;
        }
    }

    /**
     * Formats an activity start time kept in the hub's form (event local time), e.g.
     * "Mon, Jun 1, 9:30 AM".
     *
     * @return the text, or null when the string is not a hub date
     */
    public static String formatDisplayableStartDate(String start) {
        // The string and the text are both event local time, so both sides use one zone.
        Date startDate = parse(start, DateFormatterConstants.UTC_TZ);
        if (startDate == null) {
            return null;
        }
        // UTC has no daylight-saving gaps, so a wall-clock time like 02:30 on a change day comes
        // back unchanged.
        return dayFormat(DateFormatterConstants.UTC_TZ).format(startDate) + ", "
                + timeFormat(DateFormatterConstants.UTC_TZ).format(startDate);
    }

    /**
     * Formats an activity's time range kept in the hub's form (event local time); see
     * {@link #formatDisplayableStartAndEndDate(Date, Date, TimeZone)}.
     */
    public static String formatDisplayableStartAndEndDate(String start, String end) {
        // An end that is missing or not a hub date becomes null, and only the start is shown.
        return formatDisplayableStartAndEndDate(parse(start, DateFormatterConstants.UTC_TZ),
                parse(end, DateFormatterConstants.UTC_TZ), DateFormatterConstants.UTC_TZ);
    }

    /**
     * Formats a time range as seen in the time zone: "Mon, Jun 1, 9:30 AM - 10:30 AM" within one
     * day, "Mon, Jun 1, 9:30 AM - Tue, Jun 2, 5:00 PM" across days, just the start without an end.
     *
     * @return the text, or null without a start
     */
    public static String formatDisplayableStartAndEndDate(Date start, Date end, TimeZone timeZone) {
        // An end without a start is ignored and gives null.
        if (start == null) {
            return null;
        }
        DateFormat day = dayFormat(timeZone);
        DateFormat time = timeFormat(timeZone);
        StringBuilder text = new StringBuilder(day.format(start)).append(", ").append(time.format(start));
        if (end != null) {
            text.append(" - ");
            // Days are compared in the display zone: 23:00 to 01:00 crosses midnight and also
            // shows the end's day.
            if (!isSameDay(calendar(start, timeZone), calendar(end, timeZone))) {
                text.append(day.format(end)).append(", ");
            }
            text.append(time.format(end));
        }
        return text.toString();
    }

    private static DateFormat dayFormat(TimeZone timeZone) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat format = new SimpleDateFormat(
                android.text.format.DateFormat.getBestDateTimePattern(locale, "EEEMMMd"), locale);
        format.setTimeZone(timeZone);
        return format;
    }

    /** Hours and minutes, 12 or 24 hour as the device is set. */
    private static DateFormat timeFormat(TimeZone timeZone) {
        // Follows the device's 12 or 24 hour setting, read through the application context.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(ApplicationDelegate.getContext());
        format.setTimeZone(timeZone);
        return format;
    }

    private static Calendar calendar(Date date, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        return calendar;
    }

    /**
     * @return the whole seconds from the date until now
     */
    public static long getElapsedTimeInSecondsSinceCreation(Date date) {
        // Integer division drops the fraction: 90.5 s gives 90. A future date gives a negative
        // count.
        return (System.currentTimeMillis() - date.getTime()) / DateUtils.SECOND_IN_MILLIS;
    }

    /**
     * @return how long ago the date was, e.g. "20 seconds ago", "5 minutes ago", "2 days ago";
     *         empty without a date
     */
    public static String getElapsedTimeInSmartFormat(Date date) {
        if (date == null) {
            return "";
        }
        // Seconds are the smallest unit named, so a date 20 s old reads "20 seconds ago".
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.SECOND_IN_MILLIS).toString();
    }

    /**
     * @return the whole minutes from the second date to the first, positive when the second is
     *         earlier (start 10:00 and fire 9:45 give 15)
     */
    public static int differenceInMinutes(Date start, Date fire) {
        // Truncated toward zero: 14 min 59 s gives 14.
        return (int) ((start.getTime() - fire.getTime()) / DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * The default start of a new appointment: the first full hour at or after the date on the
     * clock of the time zone.
     *
     * @return that time, or null without a date or time zone
     */
    public static Date getCustomActivityStartDateTime(Date date, TimeZone timeZone) {
        if (date == null || timeZone == null) {
            return null;
        }
        Calendar calendar = calendar(date, timeZone);
        // Checked before the fields are cleared: 10:00:00.000 stays, 10:00:00.001 becomes 11:00,
        // and 9:15 becomes 10:00.
        boolean onTheHour = calendar.get(Calendar.MINUTE) == 0 && calendar.get(Calendar.SECOND) == 0
                && calendar.get(Calendar.MILLISECOND) == 0;
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (!onTheHour) {
            // Adding an hour carries over midnight: 23:30 gives 00:00 the next day.
            calendar.add(Calendar.HOUR_OF_DAY, 1);
        }
        return calendar.getTime();
    }

    /**
     * @return true when both calendars fall on the same day, each read in its own time zone;
     *         false when either is null
     */
    public static boolean isSameDay(Calendar first, Calendar second) {
        if (first == null || second == null) {
            return false;
        }
        // The era is compared too, so the same year number before and after year 1 is not the same
        // year.
        return first.get(Calendar.ERA) == second.get(Calendar.ERA)
                && first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
