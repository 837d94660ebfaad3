package com.pelnenix.bearing.client.eventguide.messaging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The number of unread messages of each messaging channel, kept while the app runs; the side
 * navigation's messages badge shows their sum.
 */
public class PendingNotificationsCount {

    private static final PendingNotificationsCount INSTANCE = new PendingNotificationsCount();

    private final Map<String, Long> counts = new ConcurrentHashMap<String, Long>();

    public static PendingNotificationsCount getInstance() {
        return INSTANCE;
    }

    /**
     * @return the unread messages of all channels
     */
    public long aggregate() {
        long total = 0;
        for (long count : counts.values()) {
            total += count;
        }
        return total;
    }
}
