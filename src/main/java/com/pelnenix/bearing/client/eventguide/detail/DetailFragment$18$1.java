package com.pelnenix.bearing.client.eventguide.detail;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;

import mobile.appr0Xok3vFUX.R;

/**
 * Finds the messaging channel between the user and the shown person (an attendee, or the
 * attendee of a contact) off the main thread, then opens that conversation in the inbox.
 */
class DetailFragment$18$1 extends AsyncTask<Void, Void, MessagingChannel> {
    final DetailFragment$18 this$1;

    DetailFragment$18$1(DetailFragment$18 this$1) {
        this.this$1 = this$1;
    }

    @Override
    protected MessagingChannel doInBackground(Void... params) {
        SyncObject shown = this.this$1.this$0.builder.getModelObject();
        Attendee attendee = null;
        if (shown instanceof Attendee) {
            attendee = (Attendee) shown;
        } else if (shown instanceof Contact) {
            attendee = SyncObject.findFirstByField(Attendee.class, "contact_id", shown.getOid());
        }
        String userId = User.getInstance().getMessagingId();
        if (attendee == null || TextUtils.isEmpty(attendee.getMessagingId()) || TextUtils.isEmpty(userId)) {
            return null;
        }
        return new MessagingChannel(userId, attendee.getMessagingId());
    }

    @Override
    protected void onPostExecute(MessagingChannel channel) {
        DetailFragment fragment = this.this$1.this$0;
        fragment.sendMessageTapped = false;
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        if (channel == null) {
            Toast.makeText(activity, R.string.detail_messaging_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (DetailFragment.DEBUG) {
            CCLogger.verbose(DetailFragment.TAG, "onPostExecute: ", "channel " + channel.getName());
        }
        String nxUrl = Uri.parse("nx://inbox").buildUpon().appendQueryParameter("channel", channel.getName())
                .appendQueryParameter("receiver", channel.getReceiverId()).build().toString();
        activity.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, nxUrl));
    }
}
