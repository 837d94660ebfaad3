package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

/**
 * Maps a spinner label to an SQL filter on start_datetime and its bound value.
 */
public class ScheduleSpinnerStatement {

    /**
     * Labels other than the before and after entries are taken as dates in yyyy-MM-dd form and
     * matched exactly.
     */
    public String getSelection (String label) {
        if (ApplicationDelegate.getContext().getResources().getString(
                R.string.schedule_schedule_before_event).equals(label)) {

            // Schedule day occurs before current event, so get activities up to start day
            return "date(start_datetime) < date(?)";

        } else if (ApplicationDelegate.getContext().getResources().getString(
                R.string.schedule_schedule_after_event).equals(label)) {

            // Schedule day occurs after current event, so get activities after end day
            return "date(start_datetime) > date(?)";

        } else {

            // Default selection
            return "strftime('%Y-%m-%d', start_datetime) = ?";

        }
    }

    /**
     * Must stay in step with getSelection: before binds the event's start date, after binds its
     * end date, and any other label binds itself.
     */
    public String getSelectionValue(String label, Event event) {
        if (ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_before_event).equals(label)) {

            // Schedule day occurs before current event, so get activities up to start day
            return event.getDateFormatter().format(event.getStartDate());

        } else if (ApplicationDelegate.getContext().getResources().getString(R.string.schedule_schedule_after_event).equals(label)) {

            // Schedule day occurs after current event, so get activities after end day
            return event.getDateFormatter().format(event.getEndDate());

        } else {

            // Default selection
            return label;

        }
    }
}
