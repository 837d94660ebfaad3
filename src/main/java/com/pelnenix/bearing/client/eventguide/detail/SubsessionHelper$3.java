package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActionResult;
import com.pelnenix.bearing.client.model.Session;

/**
 * Adds one session to, or removes it from, the schedule off the main thread, then reports the
 * result code (0 = done) to the callback on the main thread.
 */
class SubsessionHelper$3 extends AsyncTask<Session, Void, Integer> {
    final boolean intentToAdd;
    final ScheduleActionResult.ScheduleActionCallback callback;

    SubsessionHelper$3(boolean intentToAdd, ScheduleActionResult.ScheduleActionCallback callback) {
        this.intentToAdd = intentToAdd;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Session... sessions) {
        Session session = sessions[0];
        return intentToAdd ? SubsessionHelper.scheduleSingle(session)
                : MyScheduleHandler.removeFromSchedule("activities", session.getOid());
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (callback != null) {
            callback.onScheduleActionFinished(result, intentToAdd);
        }
    }
}
