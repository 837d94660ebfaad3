package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The messages of one messaging channel, newest first. A history is either filled by whoever
 * receives the channel's messages ({@link #getMessages()} is the live list) or read back from the
 * cache of the conversation the user last saw with another person: the shared preferences file
 * "message_histories" holds, under the key "&lt;channel&gt;:&lt;other person's oid&gt;", a JSON
 * array of the messages' JSON. A message found in the cached history has been seen.
 */
public class MessageHistory {
    private static final String TAG = MessageHistory.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    static final String PREFERENCES = "message_histories";

    private final String channel;
    private final List<Message> messages = new ArrayList<Message>();

    public MessageHistory(String channel) {
        this.channel = channel;
    }

    /**
     * @return the channel's messages, newest first; the list itself, so receivers add to it
     */
    public List<Message> getMessages() {
        return messages;
    }

    /**
     * Replaces the messages with the cached history of the conversation with the given person.
     *
     * @param oid the other person's oid (messaging id)
     * @return whether a cached history was found
     * @throws JSONException when the cached history is not a list of messages
     */
    public boolean read(String oid) throws JSONException {
        SharedPreferences preferences = ApplicationDelegate.getContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The key pairs channel and person, e.g. channel "c1" and person "u9" give "c1:u9", so
        // each conversation has its own entry.
        String cached = preferences.getString(channel + ":" + oid, null);
        // Without an entry the current messages stay as they are.
        if (cached == null) {
            if (DEBUG) CCLogger.log(TAG, "read", "No cached history for channel " + channel + " and " + oid);
            return false;
        }

        // A cache that is not a JSON array throws before the messages are cleared; a bad element
        // throws part way, after the clear.
        JSONArray array = new JSONArray(cached);
        messages.clear();
        for (int i = 0; i < array.length(); i++) {
            // Cached messages are rebuilt with this history's channel, since the key's channel is
            // the one read.
            messages.add(new Message(channel, array.getJSONObject(i)));
        }
        return true;
    }

    /**
     * Caches the messages as the conversation with the given person that the user has seen, the
     * one {@link #read(String)} gives back.
     *
     * @param oid the other person's oid (messaging id)
     */
    public void save(String oid) {
        JSONArray array = new JSONArray();
        for (Message message : messages) {
            array.put(message);
        }
        // This replaces any earlier cache for the pair; apply writes in the background, but a read
        // right after already sees the new value.
        ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(channel + ":" + oid, array.toString()).apply();
    }

    public boolean contains(Message message) {
        return messages.contains(message);
    }
}
