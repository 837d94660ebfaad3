package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Confirms an add to the schedule: once the queued work before it is done, it shows the
 * "added to schedule" toast on the main thread.
 */
class DetailFragment$5$3 extends AsyncTask<Void, Void, Void> {
    final DetailFragment$5 this$1;

    DetailFragment$5$3(DetailFragment$5 this$1) {
        this.this$1 = this$1;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.schedule_added_to_schedule_message, Toast.LENGTH_SHORT).show();
    }
}
