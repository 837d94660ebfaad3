/*
 * Shows either the user's inbox or a single conversation, chosen by the channel argument that
 * setupDataSource reads. Once the user is signed in, onStart calls load, which fetches on a
 * background task and hands the rows to onPostExecute; that replaces the adapter's contents or
 * shows a toast on failure. In the inbox, the shared InboxModel is cleared, refilled with
 * histories and read into rows. In a conversation, the fetched history is cached and its rows are
 * reversed. send publishes on a background task and, on success, runs load again so the new
 * message arrives with the others. RowAdapter draws each Row, bold while unread.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingClient;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.view.EmptyListListener;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.EmptyListViewHolder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import mobile.appr0Xok3vFUX.R;

/**
 * My Messages (nx://inbox). Without arguments it is the inbox: the {@link InboxModel} of the
 * user's channels, one row each with the other person, the last message's text and date, bold
 * while unread; a row opens that conversation. With "channel" and "receiver" (the other person's
 * messaging id), as Send Message opens it, it is the conversation: its messages, oldest first,
 * cached as seen, and a text field with a Send button that publishes a new {@link Message}.
 * Signed out, it asks the user to sign in.
 */
public class InboxFragment extends ListViewFragment implements EmptyListListener {
    /**
     * Tag for this fragment's log lines.
     */
    private static final String TAG = InboxFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    /**
     * Reused across loads, which is why load clears its histories before refilling it.
     */
    private final InboxModel model = new InboxModel();
    private ArrayAdapter<Row> adapter;
    private String channel;
    private String receiver;
    private EditText text;

    /** A row: the message and the person shown with it. */
    static class Row {
        final Message message;
        final String name;
        /**
         * The other person's messaging id; in a conversation it is the receiver for every row, and
         * in the inbox onListItemClick passes it on as the next conversation's receiver.
         */
        final String otherOid;

        Row(Message message, String name, String otherOid) {
            this.message = message;
            this.name = name;
            this.otherOid = otherOid;
        }
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_inbox;
    }

    @Override
    protected void setupDataSource(Bundle args) {
        // A non-null channel switches the fragment to conversation mode; load, send,
        // onListItemClick and the empty-list setup all branch on it.
        channel = args == null ? null : args.getString("channel");
        receiver = args == null ? null : args.getString("receiver");
        adapter = new RowAdapter(getActivity());
        setListAdapter(adapter);
        setTitle(getString(R.string.side_nav_my_items_my_messages));
        // This fragment is passed as the EmptyListListener whose signed-in or signed-out setup
        // below prepares the empty view.
        checkIfAuthenticated(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading on every start refreshes the list when the fragment becomes visible again;
        // signed out, nothing is fetched.
        if (AuthenticationHelper.isAuthenticated()) {
            load();
        }
    }

    @Override
    public void setupAuthenticatedEmptyList() {
        EmptyListViewHolder empty = new EmptyListViewHolder(getView());
        empty.setIconDrawable(getResources().getDrawable(R.drawable.mymessages));
        empty.setTitleText(getString(R.string.inbox_empty_title));
        empty.setDescriptionText(getString(R.string.inbox_empty_body));
        empty.actionButton.setVisibility(View.GONE);
        // The compose field and Send button are shown and wired only in a conversation, since the
        // inbox has no receiver to send to.
        if (channel != null) {
            getView().findViewById(R.id.inbox_compose).setVisibility(View.VISIBLE);
            text = (EditText) getView().findViewById(R.id.inbox_text);
            getView().findViewById(R.id.inbox_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            });
        }
    }

    @Override
    public void setupNotAuthenticatedEmptyList() {
        EmptyListViewHolder empty = new EmptyListViewHolder(getView());
        empty.setIconDrawable(getResources().getDrawable(R.drawable.mymessages));
        empty.title.setVisibility(View.GONE);
        empty.setDescriptionText(getString(R.string.inbox_log_in_prompt));
        empty.setActionButtonText(getString(R.string.inbox_log_in_button));
        empty.setActionButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current activity intent's data string is passed along with the redirect to
                // the login page.
                AuthenticationHelper.redirectToLoginPage(getContext(), getActivity().getIntent().getDataString());
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Rows in a conversation are single messages and open nothing.
        if (channel != null) {
            return;
        }
        Row row = adapter.getItem(position);
        try {
            String nxUrl = Uri.parse("nx://inbox").buildUpon().appendQueryParameter("channel", row.message.getChannel())
                    .appendQueryParameter("receiver", row.otherOid).build().toString();
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), nxUrl));
        } catch (JSONException e) {
            CCLogger.error(TAG, "onListItemClick", e);
        }
    }

    /**
     * Fetches the inbox's histories, or the conversation (then cached as seen), and shows them.
     */
    private void load() {
        // The fetch runs off the main thread; only onPostExecute touches the views.
        AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, List<Row>>() {
            @Override
            protected List<Row> doInBackground(Void... params) {
                String me = User.getInstance().getMessagingId();
                List<Row> rows = new ArrayList<Row>();
                if (channel != null) {
                    MessageHistory history = MessagingClient.getInstance().getHistory(channel);
                    if (history == null) {
                        // A failed fetch returns null, which onPostExecute turns into the
                        // load-failed toast while the old rows stay in place.
                        return null;
                    }
                    // Caching the fetched history under channel and receiver is what records these
                    // messages as seen, the rule MessageHistory keeps.
                    history.save(receiver);
                    for (Message message : history.getMessages()) {
                        // Marks each message read for display, so conversation rows are never
                        // bold.
                        message.setRead(true);
                        rows.add(new Row(message, senderName(message), receiver));
                    }
                    // Histories are newest first; reversing shows the conversation oldest first,
                    // with the newest message at the bottom.
                    Collections.reverse(rows);
                    return rows;
                }
                List<MessageHistory> histories = MessagingClient.getInstance().getHistories(me);
                if (histories == null) {
                    return null;
                }
                // Clearing first keeps repeated loads from adding the same histories twice.
                model.clearHistory();
                for (MessageHistory history : histories) {
                    model.addHistory(history);
                }
                model.loadWithMore(false);
                // Each model item is a Message; the other person is resolved relative to the
                // user's own messaging id and looked up as an attendee for the displayed name.
                for (int i = 0; i < model.getCount(); i++) {
                    Message message = (Message) model.getItem(i);
                    String other = message.getOtherOid(me);
                    rows.add(new Row(message, nameOf(model.getAttendeeForOid(other)), other));
                }
                return rows;
            }

            @Override
            protected void onPostExecute(List<Row> rows) {
                if (DEBUG) CCLogger.log(TAG, "load", (channel != null ? channel : "inbox") + ": " + (rows == null ? "failed" : rows.size() + " rows"));
                if (rows == null) {
                    toast(R.string.inbox_load_failed);
                    return;
                }
                // Replacing rather than appending, so each load shows exactly the fetched rows.
                adapter.clear();
                adapter.addAll(rows);
                // Scrolls a conversation to its newest message; the empty check avoids selecting
                // position -1.
                if (channel != null && getListView() != null && !rows.isEmpty()) {
                    getListView().setSelection(rows.size() - 1);
                }
            }
        }, new Void[0]);
    }

    /**
     * Publishes the text as a message to the conversation's receiver, then shows it; an empty
     * text sends nothing.
     */
    private void send() {
        // Trimmed, so a text of only spaces counts as empty and is not sent.
        final String body = text.getText().toString().trim();
        if (TextUtils.isEmpty(body)) {
            return;
        }
        AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // publish's result becomes the success flag, and a JSONException while
                    // building the message counts as a failed send.
                    return MessagingClient.getInstance().publish(new Message(channel, body, User.getInstance().getMessagingId(),
                            receiver, System.currentTimeMillis(), Event.getSelectedEventOid()));
                } catch (JSONException e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                // On success the field is cleared and the whole conversation is fetched again,
                // instead of the new message being added locally.
                if (sent) {
                    text.setText("");
                    load();
                } else {
                    toast(R.string.inbox_send_failed);
                }
            }
        }, new Void[0]);
    }

    private void toast(int message) {
        // The activity may be gone by the time a background task finishes; the toast is then
        // skipped.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    private static String senderName(Message message) {
        try {
            // Finds the attendee whose messaging_id is the sender's; a JSONException gives an
            // empty name.
            return nameOf(Attendee.findFirstByField(Attendee.class, "messaging_id", message.getSenderOid()));
        } catch (JSONException e) {
            return "";
        }
    }

    private static String nameOf(Attendee attendee) {
        // No matching attendee gives an empty name; otherwise first name, then last.
        return attendee == null ? "" : attendee.getOrderedDisplayName(Attendee.AttendeeDisplayOrder.FIRST_LAST);
    }

    /** Binds a row: name, text and date, bold while unread. */
    private static class RowAdapter extends ArrayAdapter<Row> {

        RowAdapter(Context context) {
            super(context, R.layout.list_item_message);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.list_item_message, parent, false);
            Row row = getItem(position);
            // Bold marks unread messages; since load marks every conversation message read, only
            // inbox rows can be bold.
            int style = row.message.isRead() ? Typeface.NORMAL : Typeface.BOLD;
            TextView name = (TextView) view.findViewById(R.id.message_name);
            TextView body = (TextView) view.findViewById(R.id.message_text);
            TextView date = (TextView) view.findViewById(R.id.message_date);
            name.setText(row.name);
            name.setTypeface(Typeface.DEFAULT, style);
            body.setTypeface(Typeface.DEFAULT, style);
            // getText and getSendDate may throw JSONException; the warning is logged and the row
            // keeps the name already set.
            try {
                body.setText(row.message.getText());
                // The send date is taken as milliseconds since the epoch, as send stores it, and
                // formatted in the device locale as a medium date with short time.
                date.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(new Date(row.message.getSendDate())));
            } catch (JSONException e) {
                CCLogger.warn(TAG, "getView", "Incomplete message " + row.message);
            }
            return view;
        }
    }
}
