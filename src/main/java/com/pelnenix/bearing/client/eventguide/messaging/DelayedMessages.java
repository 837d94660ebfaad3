/*
 * Holds messages per channel whose sender cannot yet be matched to a local attendee. delay parks
 * such a message, getReadyMessages reports parked messages whose sender now resolves, and remove
 * drops one. getMessages creates each channel's list on demand.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class DelayedMessages extends HashMap<String,ArrayList<Message>> {
    /**
     * Returns true when the message is parked, meaning its sender has no attendee with that
     * messaging_id and is not the current user. Otherwise any parked copy is removed and false is
     * returned. A null oid or a JSONException also returns false and changes nothing.
     */
    public boolean delay(Message message) {
        try {
            String oid = message.getSenderOid();
            if (oid != null) {
                String channel = message.getChannel();
                // An empty oid is an attendee oid with no local attendee yet, so its sender is unknown.
                Attendee attendee = TextUtils.isEmpty(oid) ? null : Attendee.findFirstByField(Attendee.class, "messaging_id", oid);
                if (attendee == null && !User.getInstance().getOid().equals(oid)) {
                    ArrayList<Message> messages = getMessages(channel);
                    // contains relies on Message.equals, so a repeated delivery is stored once but
                    // still reports true.
                    if (!messages.contains(message)) {
                        messages.add(message);
                    }
                    return true;
                } else {
                    remove(channel, message);
                }
            }
        } catch(JSONException e) {
            // ignore message
        }

        return false;
    }

    /**
     * Only reads: ready messages stay in the channel's list until removed. Asking about an unknown
     * channel creates an empty list for it.
     */
    public List<Message> getReadyMessages(String channel) {
        List<Message> ready = new ArrayList<Message>();
        List<Message> delayed = getMessages(channel);

        for(Message message : delayed) {
            try {
                String oid = message.getSenderOid();
                if (!TextUtils.isEmpty(oid)) {
                    Attendee attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", oid);
                    if (attendee != null) {
                        ready.add(message);
                    }
                }
            } catch(JSONException e) {
                // ignore message
            }
        }

        return ready;
    }

    public ArrayList<Message> getMessages(String channel) {
        ArrayList<Message> messages = get(channel);
        if (messages == null) {
            messages = new ArrayList<Message>();
            put(channel, messages);
        }

        return messages;
    }

    public boolean remove(String channel, Message message) {
        // Uses super.get rather than getMessages, so removing from an unknown channel creates no
        // entry and returns false.
        ArrayList<Message> messages = super.get(channel);
        return (messages == null) ? false : messages.remove(message);
    }
}
