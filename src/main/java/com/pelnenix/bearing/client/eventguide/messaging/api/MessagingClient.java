package com.pelnenix.bearing.client.eventguide.messaging.api;

import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.messaging.DelayedMessages;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client for its messaging service, at the messaging_base_url setting: the channels a
 * messaging id is part of, one channel's history, and publishing a message on a channel. The
 * calls block, so they run off the main thread. A received message whose sender is not yet a known
 * attendee is held in {@link DelayedMessages} rather than shown, until a later fetch finds the
 * sender.
 */
public class MessagingClient {
    private static final String TAG = MessagingClient.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    private static MessagingClient instance;

    private final DelayedMessages delayedMessages = new DelayedMessages();

    public static synchronized MessagingClient getInstance() {
        if (instance == null) {
            instance = new MessagingClient();
        }
        return instance;
    }

    /**
     * @return one history per channel the messaging id is part of, newest first, or null when
     * the service did not answer
     */
    public List<MessageHistory> getHistories(String messagingId) {
        JSONObject answer = get("/channels?member=" + Uri.encode(messagingId));
        JSONArray channels = answer == null ? null : answer.optJSONArray("channels");
        if (channels == null) {
            return null;
        }
        List<MessageHistory> histories = new ArrayList<MessageHistory>();
        try {
            for (int i = 0; i < channels.length(); i++) {
                histories.add(toHistory(channels.getJSONObject(i)));
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getHistories", "Unreadable channel list", e);
            return null;
        }
        return histories;
    }

    /**
     * @return the channel's messages, newest first, or null when the service did not answer
     */
    public MessageHistory getHistory(String channel) {
        JSONObject answer = get("/channels/" + Uri.encode(channel));
        try {
            return answer == null ? null : toHistory(answer.getJSONObject("channel"));
        } catch (JSONException e) {
            CCLogger.error(TAG, "getHistory", "Unreadable channel " + channel, e);
            return null;
        }
    }

    /**
     * @return whether the service took the message
     */
    public boolean publish(Message message) {
        try {
            String url = ApplicationSettings.getSetting(ApplicationSettings.MESSAGING_BASE_URL)
                    + "/channels/" + Uri.encode(message.getChannel()) + "/messages";
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, message);
            if (DEBUG) CCLogger.log(TAG, "publish", message + " -> " + result.getStatusCode());
            return result.getError() == null;
        } catch (JSONException e) {
            return false;
        }
    }

    private JSONObject get(String path) {
        CompassHttpResult result = CompassHttpClient.getInstance()
                .synchronousGet(ApplicationSettings.getSetting(ApplicationSettings.MESSAGING_BASE_URL) + path);
        Object answer = result.getResult() == null ? null : result.getResult().getObject();
        if (result.getError() != null || !(answer instanceof JSONObject)) {
            CCLogger.warn(TAG, "get", path + " failed: " + result.getError());
            return null;
        }
        return (JSONObject) answer;
    }

    private MessageHistory toHistory(JSONObject channel) throws JSONException {
        String name = channel.getString("name");
        MessageHistory history = new MessageHistory(name);
        JSONArray messages = channel.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            Message message = new Message(name, messages.getJSONObject(i));
            if (!delayedMessages.delay(message)) {
                history.getMessages().add(message);
            }
        }
        return history;
    }
}
