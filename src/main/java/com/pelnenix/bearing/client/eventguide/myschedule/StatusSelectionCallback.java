/*
 * Receives the status a user picks in StatusChooser.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

public interface StatusSelectionCallback
{
    void onSelection(ScheduleItemInvitee.State selection);
}
