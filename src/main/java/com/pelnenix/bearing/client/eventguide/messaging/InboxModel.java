/*
 * Builds an inbox list with one entry per conversation. addHistory collects message histories.
 * loadWithMore takes the first message of each history, finds the other participant against the
 * current user's messaging id, caches that attendee, sets read state from a cached history, and
 * sorts newest first. Histories with no messages, or whose first message has no resolvable other
 * participant, are skipped. Each load rebuilds the list and the attendee map from the stored
 * histories.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The Model and associated data structures for the InboxFragment
 *
 *
 */
public class InboxModel extends Model<List<Message>> {
    private static final String TAG = InboxModel.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    /**
     * Rebuilt by loadWithMore; getCount and getItem read it, so positions follow the sorted order.
     */
    final List<Message> messageList;
    /**
     * Keyed by attendee messaging id, so getAttendeeForOid expects a messaging id.
     */
    final Map<String,Attendee> attendeeMap;
    final List<MessageHistory> histories;

    public InboxModel() {
        messageList = new ArrayList<Message>();
        attendeeMap = new HashMap<String,Attendee>();
        histories = new ArrayList<MessageHistory>();
    }

    /**
     * Calling clearHistory empties the Model.  Thus, it is necessary to restart it to continue using the Model.
     */
    public void clearHistory() {
        histories.clear();
        messageList.clear();
        attendeeMap.clear();
    }

    public void addHistory(MessageHistory history) {
        if (history == null) {
            CCLogger.error(TAG, "addHistory", "Unable to add undefined message history.");
        } else {
            histories.add(history);
        }
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public Object getItem(int position) {
        return messageList.get(position);
    }

    /**
     * Loads the data into the model.
     * @param more Not used.
     */
    @Override
    public void loadWithMore(boolean more) {
        // The state is loading while the list is cleared and refilled, and becomes loaded only
        // after the sort.
        setState(ModelState.loading);
        messageList.clear();

        for(MessageHistory history : histories) {
            List<Message> messages = history.getMessages();
            if (messages == null || messages.isEmpty()) {
                CCLogger.warn(TAG, "loadWithMore", "Skipping history - contains no messages.");
            } else {
                // Whichever message the history lists first stands for the whole conversation and
                // supplies its sort date.
                Message message = messages.get(0);
                if (DEBUG) CCLogger.log(TAG, "loadWithMore", "User oid = "+User.getInstance().getOid()+" - determining other oid for message = "+message);

                // Null when the user is neither sender nor receiver, or is both, so such histories
                // are dropped.
                String oid = message.getOtherOid(User.getInstance().getMessagingId());

                if (oid != null) {
                    updateAttendeeMap(oid);
                    setMessageReadState(oid, message);
                    messageList.add(message);
                } else {
                    CCLogger.warn(TAG, "loadWithMore", "Skipping message - other oid is undefined.");
                }
            }
        }

        Collections.sort(messageList, new Message.SendDateComparator());
        setState(Model.ModelState.loaded);
    }

    /**
     * Tries the oid as an attendee oid first and then as a messaging_id. An oid that matches
     * neither leaves the map unchanged.
     */
    protected void updateAttendeeMap(String oid) {
        // Use attendee oid check first.
        Attendee attendee = Attendee.findFirstByOid(Attendee.class, oid);
        if (attendee == null) {
            // original message synced may have used deprecated version of attendee oid (aka messaging id).  Used for legacy
            // support only.
            attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", oid);
        }

        if (attendee != null) {
            if (DEBUG) CCLogger.log(TAG, "updateAttendeeMap", "Adding attendee = " + attendee + " to attendeeMap.");
            // Stored under the messaging id whichever lookup matched, so both kinds of oid lead to
            // the same key.
            attendeeMap.put(attendee.getMessagingId(), attendee);
        }
    }

    private void setMessageReadState(String oid, Message message) {
        try {
            MessageHistory cachedHistory = new MessageHistory(message.getChannel());

            // The read flag is set, to whether the cached history contains the message, only when
            // that history can be read for oid; otherwise the message keeps its current flag. Any
            // exception is logged and ignored.
            if (cachedHistory.read(oid))
                message.setRead(cachedHistory.contains(message));
        } catch (JSONException e) {
            CCLogger.warn(TAG, "setMessageReadState", "Unable to set message read status - "+e.getMessage());
        } catch (Exception e) {
            CCLogger.warn(TAG, "setMessageReadState", "Unable to set message read status - "+e.getMessage());
        }
    }

    @Override
    public boolean isEmpty() {
        return messageList.isEmpty();
    }

    /**
     * Returns null for an id whose attendee was not found during the last load, or after
     * clearHistory.
     */
    public Attendee getAttendeeForOid(String oid) {
        return attendeeMap.get(oid);
    }
}
