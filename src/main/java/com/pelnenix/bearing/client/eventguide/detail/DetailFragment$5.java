package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Add-to-schedule click handler. Subsessions show a type 1 dialog and return early. Other items
 * start the task and then update the schedule locally.
 */
class DetailFragment$5 implements View.OnClickListener {
    final DetailFragment this$0;

    DetailFragment$5(DetailFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(final View v) {
        if (SubsessionHelper.isSubsession(this.this$0.builder.getModelObject())) {
            SubsessionHelper.showSubsessionDialog(1, this.this$0.getActivity(), new DetailFragment$5$1(this, this.this$0.builder.getModelObject()), new DetailFragment$5$2(this, v));
            return;
        }
        DetailFragment$5$3 task = new DetailFragment$5$3(this);
        Void[] params = new Void[0];
        // Executes through New Relic's AsyncTask instrumentation
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) task, params);
        }
        // This runs right after the task is started, not after it finishes, so it must not depend
        // on the task's result.
        this.this$0.addToSchedule(v);
        this.this$0.setupScheduleButtonVisibility();
    }
}
