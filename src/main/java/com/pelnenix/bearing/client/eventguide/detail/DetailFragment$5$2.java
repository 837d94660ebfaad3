package com.pelnenix.bearing.client.eventguide.detail;

import android.view.View;

import com.pelnenix.util.CCLogger;

/**
 * Dialog choice "subsession only" for adding to the schedule. It schedules just this view's item,
 * then refreshes the button visibility.
 */
class DetailFragment$5$2 implements Runnable {
    final DetailFragment$5 this$1;
    final View view;

    DetailFragment$5$2(DetailFragment$5 this$1, View view) {
        this.this$1 = this$1;
        this.view = view;
    }

    public void run() {
        if (DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "single schedule");
        }
        this.this$1.this$0.addToSchedule(this.view);
        this.this$1.this$0.setupScheduleButtonVisibility();
    }
}
