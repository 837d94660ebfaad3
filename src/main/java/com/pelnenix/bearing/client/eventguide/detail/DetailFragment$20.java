package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Bookmark click handler. Subsessions ask whether to act on the full session or just this one.
 * Other items flip the button and then run the background task.
 */
class DetailFragment$20 implements View.OnClickListener {
    final DetailFragment this$0;

    DetailFragment$20(DetailFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(View v) {
        if (!this.this$0.actionRedirected(SyncableAction.BOOKMARK, v)) {
            if (SubsessionHelper.isSubsession(this.this$0.builder.getModelObject())) {
                // The dialog type is 2 (remove bookmark) when the view is selected and 0 (add
                // bookmark) otherwise, matching SubsessionHelper.getTitle.
                SubsessionHelper.showSubsessionDialog(v.isSelected() ? 2 : 0, this.this$0.getActivity(), new DetailFragment$20$1(this, v), new DetailFragment$20$2(this, v));
                return;
            }
            // The selected state is flipped before the task runs, so the UI reflects the new state
            // right away.
            v.setSelected(!v.isSelected());
            DetailFragment$20$3 task = new DetailFragment$20$3(this);
            Void[] params = new Void[0];
            // Executes through New Relic's AsyncTask instrumentation
            if (!(task instanceof AsyncTask)) {
                task.execute(params);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) task, params);
            }
        }
    }
}
