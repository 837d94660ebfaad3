package com.pelnenix.bearing.client.eventguide.detail;

import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

/**
 * Dialog choice "full session" for adding to the schedule. The item is captured when the dialog is
 * shown.
 */
class DetailFragment$5$1 implements Runnable {
    final DetailFragment$5 this$1;
    final SyncObject item;

    DetailFragment$5$1(DetailFragment$5 this$1, SyncObject syncObject) {
        this.this$1 = this$1;
        this.item = syncObject;
    }

    public void run() {
        if (DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "all schedule");
        }
        // Only a Session can be grouped. Any other type skips scheduling but still refreshes the
        // button.
        if (this.item instanceof Session) {
            SubsessionHelper.scheduleGroup(this.item);
        }
        this.this$1.this$0.setupScheduleButtonVisibility();
    }
}
