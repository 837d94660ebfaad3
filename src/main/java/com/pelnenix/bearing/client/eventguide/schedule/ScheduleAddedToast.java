/*
 * A Runnable that shows a short toast with the added-to-schedule message, using the application
 * context; it is posted to the main looper after an add.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

class ScheduleAddedToast implements Runnable {

    @Override
    public void run() {
        Toast.makeText(ApplicationDelegate.getContext(), ApplicationDelegate.getContext().getResources().getString(R.string.schedule_added_to_schedule_message), Toast.LENGTH_SHORT).show();
    }
}
