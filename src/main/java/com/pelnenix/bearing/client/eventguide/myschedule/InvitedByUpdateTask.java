/*
 * Shows who sent the invitation for a schedule item. doInBackground looks up the Attendee whose
 * ident equals the item's organizer, and onPostExecute fills the card and then shows or hides the
 * header and card together.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.ScheduleItem;

public class InvitedByUpdateTask extends AppointmentDetailUpdateTask<Void,Void,Attendee> {

    private View invitedByHeader;
    private View invitedByCard;
    private ScheduleItem item;

    public InvitedByUpdateTask(ScheduleItem item, View invitedByHeader, View invitedByCard, Activity activity) {
        super(activity);
        this.item = item;
        this.invitedByHeader = invitedByHeader;
        this.invitedByCard = invitedByCard;
    }

    @Override
    protected Attendee doInBackground(Void... params) {
        // An empty or null organizer skips the query and yields null, which load turns into a
        // hidden section.
        return (TextUtils.isEmpty(item.getOrganizer()))
                ? null
                : Attendee.findFirstByField(Attendee.class, "ident", item.getOrganizer());
    }

    @Override
    protected void onPostExecute(Attendee attendee) {
        super.onPostExecute(attendee);

        if (load(invitedByCard, attendee))
            setVisibility(true);
        else
            setVisibility(false);

    }

    /**
     * Both views use GONE, so the section takes no space when hidden.
     */
    private void setVisibility(boolean visible) {
        if (invitedByHeader != null) {
            invitedByHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (invitedByCard != null) {
            invitedByCard.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
