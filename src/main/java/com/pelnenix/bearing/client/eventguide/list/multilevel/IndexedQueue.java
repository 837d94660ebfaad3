package com.pelnenix.bearing.client.eventguide.list.multilevel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small cache of values by integer key that holds at most its capacity; adding past it drops the
 * entry added longest ago.
 */
public class IndexedQueue {

    private final Map<Integer, Object> entries;

    public IndexedQueue(final int capacity) {
        // Insertion order (accessOrder false): reading an entry does not keep it longer, and the
        // entry added first is dropped first.
        this.entries = new LinkedHashMap<Integer, Object>(capacity + 1, 1f, false) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest) {
                // This is checked after each put: with capacity 3 the fourth new key drops the
                // first one.
                return size() > capacity;
            }
        };
    }

    /**
     * @return the value added under the key, or {@code null} when it is not (or no longer) held
     */
    public synchronized Object get(int key) {
        return entries.get(key);
    }

    public synchronized void add(int key, Object value) {
        entries.put(key, value);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
