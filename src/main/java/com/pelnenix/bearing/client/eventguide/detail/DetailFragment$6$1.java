package com.pelnenix.bearing.client.eventguide.detail;

import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

/**
 * Dialog choice "full session" for removing from the schedule. Non-Session items only refresh the
 * button.
 */
class DetailFragment$6$1 implements Runnable {
    final DetailFragment$6 this$1;
    final SyncObject item;

    DetailFragment$6$1(DetailFragment$6 this$1, SyncObject syncObject) {
        this.this$1 = this$1;
        this.item = syncObject;
    }

    public void run() {
        if (DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "all schedule");
        }
        if (this.item instanceof Session) {
            SubsessionHelper.unScheduleGroup(this.item);
        }
        this.this$1.this$0.setupScheduleButtonVisibility();
    }
}
