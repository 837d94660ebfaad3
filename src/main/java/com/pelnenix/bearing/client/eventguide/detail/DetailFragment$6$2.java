package com.pelnenix.bearing.client.eventguide.detail;

import android.view.View;

import com.pelnenix.util.CCLogger;

/**
 * Dialog choice "subsession only" for removing from the schedule. It removes just this view's
 * item, then refreshes the button.
 */
class DetailFragment$6$2 implements Runnable {
    final DetailFragment$6 this$1;
    final View view;

    DetailFragment$6$2(DetailFragment$6 this$1, View view) {
        this.this$1 = this$1;
        this.view = view;
    }

    public void run() {
        if (DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "single schedule");
        }
        this.this$1.this$0.removeFromSchedule(this.view);
        this.this$1.this$0.setupScheduleButtonVisibility();
    }
}
