package com.pelnenix.bearing.client.eventguide.detail;

import android.view.View;

import com.pelnenix.util.CCLogger;

/**
 * Dialog choice "subsession only". It delegates to the fragment's single-item bookmark toggle.
 */
class DetailFragment$20$2 implements Runnable {
    final DetailFragment$20 this$1;
    final View view;

    DetailFragment$20$2(DetailFragment$20 this$1, View view) {
        this.this$1 = this$1;
        this.view = view;
    }

    public void run() {
        if (DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "run: ", "single bookmark");
        }
        this.this$1.this$0.toggleBookmark(this.view);
    }
}
