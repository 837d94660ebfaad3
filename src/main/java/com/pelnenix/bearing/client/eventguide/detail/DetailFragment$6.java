package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Remove-from-schedule click handler. It mirrors DetailFragment$5, using dialog type 3 and
 * removeFromSchedule.
 */
class DetailFragment$6 implements View.OnClickListener {
    final DetailFragment this$0;

    DetailFragment$6(DetailFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(final View v) {
        if (SubsessionHelper.isSubsession(this.this$0.builder.getModelObject())) {
            SubsessionHelper.showSubsessionDialog(3, this.this$0.getActivity(), new DetailFragment$6$1(this, this.this$0.builder.getModelObject()), new DetailFragment$6$2(this, v));
            return;
        }
        DetailFragment$6$3 task = new DetailFragment$6$3(this);
        Void[] params = new Void[0];
        // Executes through New Relic's AsyncTask instrumentation
        if (!(task instanceof AsyncTask)) {
            task.execute(params);
        } else {
            AsyncTaskInstrumentation.execute((AsyncTask) task, params);
        }
        // This runs right after the task is started, not after it finishes.
        this.this$0.removeFromSchedule(v);
        this.this$0.setupScheduleButtonVisibility();
    }
}
