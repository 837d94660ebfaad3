package com.pelnenix.bearing.client.model;

import com.pelnenix.util.date.DateFormatterConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The counts of what waits for the user's answer: contact requests and invitations to
 * appointments.
 */
public final class Appointment {

    private Appointment() {
    }

    /**
     * @return the contact requests the user has not answered yet
     */
    public static List<Contact> unreadFriendRequests() {
        return SyncObject.findByCriteria(Contact.class, "status = ?", new String[]{Contact.Status.pending.toString()}, null);
    }

    /**
     * @return the schedule items the user is invited to (they have an organizer) and has not
     * answered yet, which have not ended, soonest first
     */
    public static List<ScheduleItem> upcomingAppointments() {
        // A new formatter on each call, as one SimpleDateFormat must not be used by two threads at
        // once. The current time is written in the hub date format and the selected event's time
        // zone, then compared as text with end_datetime.
        SimpleDateFormat format = new SimpleDateFormat(DateFormatterConstants.HUB_DATE_FORMAT, Locale.US);
        format.setTimeZone(Event.getSelectedEventTimeZone());
        String ident = User.getInstance().getIdent();
        return SyncObject.findByCriteria(ScheduleItem.class,
                "oid IN (SELECT schedule_item_oid FROM schedule_item_invitees WHERE ident = ? AND state = ?)"
                        + " AND organizer IS NOT NULL AND end_datetime >= ?",
                new String[]{ident == null ? "" : ident, ScheduleItemInvitee.State.PENDING.value(), format.format(new Date())},
                "start_datetime");
    }
}
