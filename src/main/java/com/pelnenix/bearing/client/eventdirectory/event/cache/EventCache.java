package com.pelnenix.bearing.client.eventdirectory.event.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download state of each event the app is downloading or has tried to download, by event oid,
 * shared by the directory's lists (which flag their rows with it) and the event download.
 */
public class EventCache {

    /** Download states an event can be in. */
    public enum DownloadState {
        downloading, queued, failed, paused
    }

    /**
     * One instance for the whole process.
     */
    private static final EventCache INSTANCE = new EventCache();

    /**
     * Safe for reads and writes from different threads without locking. ConcurrentHashMap rejects
     * null keys and values, which is why setState removes on null; a null oid throws.
     */
    private final Map<String, DownloadState> states = new ConcurrentHashMap<String, DownloadState>();

    private EventCache() {
    }

    public static EventCache getInstance() {
        return INSTANCE;
    }

    public boolean isDownloading(String oid) {
        // An unknown oid maps to null, so every is* check returns false for it.
        return states.get(oid) == DownloadState.downloading;
    }

    public boolean isQueued(String oid) {
        return states.get(oid) == DownloadState.queued;
    }

    public boolean isFailed(String oid) {
        return states.get(oid) == DownloadState.failed;
    }

    public boolean isPaused(String oid) {
        return states.get(oid) == DownloadState.paused;
    }

    /**
     * Puts the event in the state; null clears it (downloaded, or never tried).
     */
    public void setState(String oid, DownloadState state) {
        if (state == null) {
            states.remove(oid);
        } else {
            states.put(oid, state);
        }
    }
}
