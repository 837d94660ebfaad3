package com.pelnenix.hub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's messaging service, served by {@link HubServer} under /messaging (the
 * app's messaging_base_url). It keeps channels by name in the {@link HubStore} collection
 * "messaging/channels" (seed: stubs/hub/seed/messaging/channels.json), each {"name": …,
 * "messages": [message JSON…]}, a message being {"text", "sender_oid", "receiver_oid",
 * "send_date", "event_oid"}.
 * <ul>
 * <li>GET channels?member=ID: {"channels": [channel…]}, the channels with a message from or to ID,
 * newest first;</li>
 * <li>GET channels/NAME: {"channel": channel}, with no messages for a channel nobody wrote to yet;</li>
 * <li>POST channels/NAME/messages with a message: stores it on the channel, 201 {"message": …}.</li>
 * </ul>
 * Messages are listed newest first.
 */
class MessagingService {

    private static final String CHANNELS = "messaging/channels";

    private final HubStore store;

    MessagingService(HubStore store) {
        this.store = store;
    }

    /**
     * @param path the path after "messaging/"
     * @return the answer, or null when the request is none of the above
     */
    JSONObject answer(String method, String path, Map<String, String> query, JSONObject body) throws JSONException {
        String[] segments = path.split("/");
        if ("GET".equals(method) && path.equals("channels") && query.containsKey("member")) {
            return new JSONObject().put("channels", channelsOf(query.get("member")));
        } else if ("GET".equals(method) && segments.length == 2 && segments[0].equals("channels")) {
            JSONObject channel = store.find(CHANNELS, "name", segments[1]);
            return new JSONObject().put("channel", channel != null ? sorted(channel)
                    : new JSONObject().put("name", segments[1]).put("messages", new JSONArray()));
        } else if ("POST".equals(method) && segments.length == 3 && segments[0].equals("channels")
                && segments[2].equals("messages") && body.has("text") && body.has("sender_oid") && body.has("receiver_oid")) {
            return new JSONObject().put("message", publish(segments[1], body));
        }
        return null;
    }

    private JSONArray channelsOf(String member) throws JSONException {
        List<JSONObject> channels = new ArrayList<JSONObject>();
        for (JSONObject channel : store.select(CHANNELS, new LinkedHashMap<String, String>())) {
            JSONArray messages = channel.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (member.equals(message.optString("sender_oid")) || member.equals(message.optString("receiver_oid"))) {
                    channels.add(sorted(channel));
                    break;
                }
            }
        }
        channels.sort(Comparator.comparingLong((JSONObject c) -> newest(c)).reversed());
        return new JSONArray(channels);
    }

    private JSONObject publish(String name, JSONObject message) throws JSONException {
        synchronized (store) {
            JSONObject channel = store.find(CHANNELS, "name", name);
            if (channel == null) {
                channel = store.insert(CHANNELS, new JSONObject().put("name", name).put("messages", new JSONArray()));
            }
            store.update(channel, new JSONObject().put("messages", channel.getJSONArray("messages").put(message)));
        }
        return message;
    }

    /** A copy of the channel with its messages newest first. */
    private static JSONObject sorted(JSONObject channel) throws JSONException {
        JSONObject copy = new JSONObject(channel.toString());
        JSONArray messages = copy.getJSONArray("messages");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < messages.length(); i++) {
            list.add(messages.getJSONObject(i));
        }
        list.sort(Comparator.comparingLong((JSONObject m) -> m.optLong("send_date")).reversed());
        return copy.put("messages", new JSONArray(list));
    }

    private static long newest(JSONObject sortedChannel) {
        JSONObject first = sortedChannel.optJSONArray("messages").optJSONObject(0);
        return first != null ? first.optLong("send_date") : 0;
    }
}
