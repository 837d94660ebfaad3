/*
 * Tests DateUtility against fixed UTC instants built by utc(), with the default locale forced to
 * US so month names, weekday names and AM/PM text stay stable. Several tests change JVM-wide or
 * static state: the default locale, the default time zone, and the zone of the shared
 * HUB_DATE_FORMATTER_TZ. tearDown and a finally block put each one back, so later tests see the
 * original locale and zone and a UTC formatter.
 */
package com.pelnenix.util.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The hub date form and the event-time-zone rules the sync, schedule and compass code rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class DateUtilityTest {

    /**
     * New York is at UTC-4 in summer, which is the offset the worked times below rely on.
     */
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");

    private Locale locale;

    @Before
    public void setUp() {
        // The JVM default locale is saved so tearDown can restore it for other tests in the same
        // run.
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // The formatter is static and shared. Left on New York, it would shift every hub timestamp
        // written by later tests.
        DateUtility.HUB_DATE_FORMATTER_TZ.setTimeZone(DateFormatterConstants.UTC_TZ);
    }

    private static Date utc(int year, int month, int day, int hour, int minute, int millis) {
        Calendar calendar = Calendar.getInstance(DateFormatterConstants.UTC_TZ);
        // clear() wipes the fields taken from the current time, so no stray milliseconds remain.
        // Seconds and milliseconds are then set explicitly.
        calendar.clear();
        calendar.set(year, month, day, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, millis);
        return calendar.getTime();
    }

    /** Narrow and no-break spaces that newer ICU puts before AM/PM read as plain spaces. */
    private static String plain(String text) {
        return text.replace('\u202f', ' ').replace('\u00a0', ' ');
    }

    @Test
    public void restDateIsUtcHubFormAndReadsBack() {
        Date date = utc(2015, Calendar.JUNE, 1, 9, 30, 123);
        String text = DateUtility.formatDatetimeForRESTURL(date);
        // The REST form is UTC wall-clock time with milliseconds, so 09:30:00.123 UTC is written
        // unchanged. stringToDate must read it back as UTC for the round trip to give the same
        // instant.
        assertEquals("2015-06-01 09:30:00.123", text);
        assertEquals(date, DateUtility.stringToDate(text));
    }

    @Test
    public void unreadableDateIsNullAndShowsNoElapsedTime() {
        // Both unreadable text and null give null rather than throwing.
        assertNull(DateUtility.stringToDate("yesterday"));
        assertNull(DateUtility.stringToDate(null));
        assertEquals("", DateUtility.getElapsedTimeInSmartFormat(null));
    }

    @Test
    public void hubFormatterWritesWallClockOfEventTimeZone() {
        DateUtility.HUB_DATE_FORMATTER_TZ.setTimeZone(NEW_YORK);
        // 13:30 UTC is 09:30 in New York in June (UTC-4).
        assertEquals("2015-06-01 09:30:00.000",
                DateUtility.HUB_DATE_FORMATTER_TZ.format(utc(2015, Calendar.JUNE, 1, 13, 30, 0)));
    }

    @Test
    public void rangeIsShownOnTheEventClock() {
        // 02:00-03:00 UTC on June 2 is 22:00-23:00 on Monday June 1 in New York: one day.
        Date start = utc(2015, Calendar.JUNE, 2, 2, 0, 0);
        Date end = utc(2015, Calendar.JUNE, 2, 3, 0, 0);
        assertEquals("Mon, Jun 1, 10:00 PM - 11:00 PM",
                plain(DateUtility.formatDisplayableStartAndEndDate(start, end, NEW_YORK)));
        // Across midnight of the event clock both days are named.
        Date nextDay = utc(2015, Calendar.JUNE, 2, 14, 0, 0);
        assertEquals("Mon, Jun 1, 10:00 PM - Tue, Jun 2, 10:00 AM",
                plain(DateUtility.formatDisplayableStartAndEndDate(start, nextDay, NEW_YORK)));
    }

    @Test
    public void storedActivityTimesAreShownAsWritten() {
        // Stored start/end strings are event local time and must not shift with the device zone.
        TimeZone deviceZone = TimeZone.getDefault();
        // Tokyo is at UTC+9, far from both UTC and New York. If the stored strings were converted
        // through the device zone, the hours would move and the check would fail.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals("Mon, Jun 1, 9:30 AM - 10:45 AM", plain(DateUtility.formatDisplayableStartAndEndDate(
                    "2015-06-01 09:30:00.000", "2015-06-01 10:45:00.000")));
            assertEquals("Mon, Jun 1, 9:30 AM",
                    plain(DateUtility.formatDisplayableStartDate("2015-06-01 09:30:00.000")));
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void mediumDateReadsDayOrHubDateAndNullOtherwise() {
        assertEquals("Jun 1, 2015", DateUtility.formatMediumDate("2015-06-01", NEW_YORK));
        // A full hub timestamp is read by its date part, so 23:30 still gives the same day.
        assertEquals("Jun 1, 2015", DateUtility.formatMediumDate("2015-06-01 23:30:00.000", NEW_YORK));
        assertNull(DateUtility.formatMediumDate("soon", NEW_YORK));
        // Empty text gives null, just like unreadable text.
        assertNull(DateUtility.formatMediumDate("", NEW_YORK));
    }

    @Test
    public void sameDayFollowsEachCalendarsZoneAndIsFalseForNull() {
        Calendar lateInNewYork = Calendar.getInstance(NEW_YORK);
        lateInNewYork.setTime(utc(2015, Calendar.JUNE, 2, 3, 0, 0));
        Calendar earlyInNewYork = Calendar.getInstance(NEW_YORK);
        earlyInNewYork.setTime(utc(2015, Calendar.JUNE, 1, 13, 0, 0));
        // The same instant as lateInNewYork, but already June 2 in UTC.
        Calendar sameInstantInUtc = Calendar.getInstance(DateFormatterConstants.UTC_TZ);
        sameInstantInUtc.setTime(utc(2015, Calendar.JUNE, 2, 3, 0, 0));

        // 03:00 UTC on the 2nd is 23:00 on the 1st in New York, and 13:00 UTC on the 1st is 09:00
        // there. Both therefore fall on the 1st of the New York calendar.
        assertTrue(DateUtility.isSameDay(lateInNewYork, earlyInNewYork));
        // This is the same instant as lateInNewYork, but the UTC calendar reads it as the 2nd, so
        // each calendar's own zone decides the day.
        assertFalse(DateUtility.isSameDay(lateInNewYork, sameInstantInUtc));
        assertFalse(DateUtility.isSameDay(null, earlyInNewYork));
        // A null on either side gives false rather than throwing.
        assertFalse(DateUtility.isSameDay(earlyInNewYork, null));
    }

    @Test
    public void reminderOffsetIsPositiveWhenFiringBeforeStart() {
        // A start of 10:00 and a firing time of 09:45 give +15. The start comes first in the call.
        assertEquals(15, DateUtility.differenceInMinutes(utc(2015, Calendar.JUNE, 1, 10, 0, 0),
                utc(2015, Calendar.JUNE, 1, 9, 45, 0)));
    }

    @Test
    public void newAppointmentStartsOnTheNextFullHourOfTheEventClock() {
        TimeZone kolkata = TimeZone.getTimeZone("Asia/Kolkata");
        // 03:40 UTC is 09:10 in Kolkata (UTC+5:30); the next full hour there, 10:00, is 04:30 UTC.
        assertEquals(utc(2015, Calendar.JUNE, 1, 4, 30, 0),
                DateUtility.getCustomActivityStartDateTime(utc(2015, Calendar.JUNE, 1, 3, 40, 0), kolkata));
        // A time already on the hour stays.
        assertEquals(utc(2015, Calendar.JUNE, 1, 4, 30, 0),
                DateUtility.getCustomActivityStartDateTime(utc(2015, Calendar.JUNE, 1, 4, 30, 0), kolkata));
    }
}
