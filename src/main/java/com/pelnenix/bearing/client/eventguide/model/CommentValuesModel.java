package com.pelnenix.bearing.client.eventguide.model;

import com.pelnenix.bearing.client.model.FeedItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values a social post row shows, taken from a feed item: the actor's name and picture
 * (actor "name", "image_url"), when it was published and the text of the object ("content").
 */
public class CommentValuesModel {

    private final FeedItem feedItem;

    public CommentValuesModel(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    /** @return the value of the key in the item's JSON column, or null */
    private String value(String column, String key) {
        try {
            String json = feedItem.getAsString(column);
            return json == null ? null : new JSONObject(json).optString(key, null);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getName() {
        return value("actor", "name");
    }

    public String getAvatarUrl() {
        return value("actor", "image_url");
    }

    public String getPublishedAt() {
        return feedItem.getAsString("published_at");
    }

    public String getText() {
        return value("object", "content");
    }
}
