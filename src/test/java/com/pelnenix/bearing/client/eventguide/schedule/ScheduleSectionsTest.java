/*
 * Checks that DateSectionedRecyclerViewAdapter, wrapped around a ScheduleRecyclerAdapter, puts
 * section headers between the rows of a cursor of start times. The event's time zone and its start
 * and end dates decide the grouping. The test builds the Event, a time format in the same zone and
 * the two adapters, then feeds a MatrixCursor through initWithCursor. It reads the header titles
 * back from the saved instance state and checks positions and ids in the combined list.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.pelnenix.bearing.client.eventguide.schedule.adapter.ScheduleRecyclerAdapter;
import com.pelnenix.bearing.client.model.Event;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The schedule list's sections: rows on the event's days are grouped under the hour they start
 * in, rows before or after the event under their weekday and date.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleSectionsTest {

    @Test
    public void rowsAreGroupedByHourInsideEventAndByDayOutside() {
        Event event = new Event();
        event.put("time_zone", "Europe/Berlin");
        event.put("start_date", "2026-06-10");
        event.put("end_date", "2026-06-11");
        // The zone comes from the event's "time_zone" value, and setting it on the formatter as
        // well makes the header hours read the same as the hours written in the cursor strings.
        TimeZone tz = event.timeZone();
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        timeFormat.setTimeZone(tz);
        ScheduleRecyclerAdapter adapter = new ScheduleRecyclerAdapter(null, tz, timeFormat,
                new ScheduleRecyclerAdapter.MyScheduleAdapterModel());
        BaseScheduleFragment.DateSectionedRecyclerViewAdapter sectioned =
                new BaseScheduleFragment.DateSectionedRecyclerViewAdapter(adapter, event);

        MatrixCursor cursor = new MatrixCursor(new String[]{"oid", "start_datetime"});
        // Trace: a is a day before start_date and gets a day header. b and c both start in the 9
        // o'clock hour and share one header. d gets 10:00, and e, on end_date, is still inside the
        // event and gets 20:00.
        cursor.addRow(new Object[]{"a", "2026-06-09 15:00:00.000"});
        cursor.addRow(new Object[]{"b", "2026-06-10 09:00:00.000"});
        cursor.addRow(new Object[]{"c", "2026-06-10 09:45:00.000"});
        cursor.addRow(new Object[]{"d", "2026-06-10 10:15:00.000"});
        cursor.addRow(new Object[]{"e", "2026-06-11 20:00:00.000"});
        sectioned.initWithCursor(cursor, "start_datetime");

        assertEquals(Arrays.asList("Tuesday, June 09", "09:00", "10:00", "20:00"), titles(sectioned));
        // 4 headers and 5 rows: the 9 o'clock header at 2 is followed by cursor rows 1 and 2
        assertEquals(9, sectioned.getItemCount());
        // Combined positions are 0 day header, 1 a, 2 "09:00", 3 b, 4 c, 5 "10:00", 6 d, 7
        // "20:00", 8 e.
        assertTrue(sectioned.isSectionHeaderPosition(2));
        assertFalse(sectioned.isSectionHeaderPosition(4));
        // Position 4 is row c, which maps back to cursor row 2.
        assertEquals(2, sectioned.getItemId(4));
    }

    /**
     * The titles are read from the sections field of the saved state, so the test sees the same
     * list the adapter would restore from.
     */
    private static List<String> titles(BaseScheduleFragment.DateSectionedRecyclerViewAdapter sectioned) {
        return sectioned.onSaveInstanceState().sections;
    }
}
