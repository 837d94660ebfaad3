package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The days of the schedule day spinner, from a cursor of (_id, day) rows where day is yyyy-MM-dd,
 * "before" (the days before the event) or "after" (the days after it). A day is shown with its
 * weekday and date; the before and after rows show their labels, which are also their formatted
 * items.
 */
public class DateSpinnerAdapter extends CursorAdapter {

    /**
     * Locale.US so the stored yyyy-MM-dd days parse the same whatever the device locale is.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * The label uses the device locale for the weekday and month names.
     */
    private final SimpleDateFormat labelFormat = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());

    public DateSpinnerAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        // The days carry no time zone; read and shown in one zone they keep their date.
        dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        labelFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * @return the day at the position as yyyy-MM-dd, or the before or after label
     */
    public String getFormattedItem(int position) {
        String day = dayAt(position);
        if ("before".equals(day)) {
            return mContext.getString(R.string.schedule_schedule_before_event);
        } else if ("after".equals(day)) {
            return mContext.getString(R.string.schedule_schedule_after_event);
        }
        return day;
    }

    /**
     * @return the position of the first day of the event on or after the calendar's day (read in
     * the event's time zone), or {@link AdapterView#INVALID_POSITION} when there is none
     */
    public int getClosestPositionToDate(Event event, Calendar date) {
        // Today is read in the event's time zone, so near midnight it can be a different day than
        // on the device.
        String today = event.getDateFormatter().format(date.getTime());
        for (int position = 0; position < getCount(); position++) {
            String day = dayAt(position);
            // Zero-padded yyyy-MM-dd strings sort as text in date order, so a string comparison
            // finds the first day not before today.
            if (!"before".equals(day) && !"after".equals(day) && day.compareTo(today) >= 0) {
                return position;
            }
        }
        return AdapterView.INVALID_POSITION;
    }

    private String dayAt(int position) {
        // getItem moves the adapter's cursor to the position and returns that cursor.
        Cursor cursor = (Cursor) getItem(position);
        return cursor.getString(cursor.getColumnIndexOrThrow("day"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // For a day this is yyyy-MM-dd, which is parsed and then shown as the label.
        String label = getFormattedItem(cursor.getPosition());
        try {
            label = labelFormat.format(dayFormat.parse(label));
        } catch (ParseException e) {
            // the before and after labels are shown as they are
        }
        ((TextView) view).setText(label);
    }
}
