package com.pelnenix.bearing.client.eventguide.model;

import com.pelnenix.bearing.client.model.FeedItem;

/**
 * The values a social post row shows, taken from a feed item.
 */
public class CommentValuesModel {

    private final FeedItem feedItem;

    public CommentValuesModel(FeedItem feedItem) {
        this.feedItem = feedItem;
    }
}
