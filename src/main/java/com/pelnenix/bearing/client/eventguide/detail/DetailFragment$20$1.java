package com.pelnenix.bearing.client.eventguide.detail;

import android.view.View;

import com.pelnenix.util.CCLogger;

/**
 * Dialog choice "full session" for a subsession. It toggles the bookmark on the whole group, based
 * on the button's current selected state.
 */
class DetailFragment$20$1 implements Runnable {
    final DetailFragment$20 this$1;
    final View view;

    DetailFragment$20$1(DetailFragment$20 this$1, View view) {
        this.this$1 = this$1;
        this.view = view;
    }

    public void run() {
        if (DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "all bookmarks");
        }
        // A selected view means the group is currently bookmarked, so this choice removes the
        // bookmarks.
        if (this.view.isSelected()) {
            SubsessionHelper.unBookmarkGroup(this.this$1.this$0.builder.getModelObject());
        } else {
            SubsessionHelper.bookmarkGroup(this.this$1.this$0.builder.getModelObject());
        }
        // The view is flipped only after the group call returns, so the state it read above stays
        // consistent.
        this.view.setSelected(!this.view.isSelected());
    }
}
