package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActionResult;
import com.pelnenix.bearing.client.model.Session;

/**
 * Adds a session with its subsessions to, or removes them from, the schedule off the main
 * thread, then reports the group's result code to the callback on the main thread.
 */
class SubsessionHelper$4 extends AsyncTask<Session, Void, ScheduleActionResult> {
    final boolean intentToAdd;
    final ScheduleActionResult.ScheduleActionCallback callback;

    SubsessionHelper$4(boolean intentToAdd, ScheduleActionResult.ScheduleActionCallback callback) {
        this.intentToAdd = intentToAdd;
        this.callback = callback;
    }

    @Override
    protected ScheduleActionResult doInBackground(Session... sessions) {
        return intentToAdd ? SubsessionHelper.scheduleGroup(sessions[0]) : SubsessionHelper.unScheduleGroup(sessions[0]);
    }

    @Override
    protected void onPostExecute(ScheduleActionResult result) {
        if (callback != null) {
            callback.onScheduleActionFinished(result.getScheduleActionResult(), intentToAdd);
        }
    }
}
