package com.pelnenix.bearing.client.eventguide.detail;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Click handler for the send-message action. It does nothing when the fragment redirects the
 * action, and it shows a toast when the user is not on the attendee list.
 */
class DetailFragment$18 implements View.OnClickListener {
    final DetailFragment this$0;

    DetailFragment$18(DetailFragment this$0) {
        this.this$0 = this$0;
    }

    public void onClick(View v) {
        if (!this.this$0.actionRedirected(SyncableAction.SEND_MESSAGE, v)) {
            if (NavigationAccessController.isUserOnAttendeeList()) {
                // The flag is set before the task starts, so it is already true when the task
                // runs.
                this.this$0.sendMessageTapped = true;
                AsyncTask<Void, Void, MessagingChannel> showMessagesTask = new DetailFragment$18$1(this);
                Void[] params = new Void[0];
                // Executes through New Relic's AsyncTask instrumentation
                if (!(showMessagesTask instanceof AsyncTask)) {
                    showMessagesTask.execute(params);
                } else {
                    AsyncTaskInstrumentation.execute((AsyncTask) showMessagesTask, params);
                }
            } else {
                Toast.makeText(this.this$0.getActivity(), R.string.messaging_not_on_attendee_list, 0).show();
            }
        }
    }
}
