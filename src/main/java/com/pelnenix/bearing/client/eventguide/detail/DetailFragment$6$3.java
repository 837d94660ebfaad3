package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;

import mobile.appr0Xok3vFUX.R;

/**
 * Confirms a removal from the schedule: once the queued work before it is done, it shows the
 * "removed from schedule" toast on the main thread.
 */
class DetailFragment$6$3 extends AsyncTask<Void, Void, Void> {
    final DetailFragment$6 this$1;

    DetailFragment$6$3(DetailFragment$6 this$1) {
        this.this$1 = this$1;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.detail_removed_from_schedule, Toast.LENGTH_SHORT).show();
    }
}
