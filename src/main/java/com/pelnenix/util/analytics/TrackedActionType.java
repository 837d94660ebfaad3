package com.pelnenix.util.analytics;

/**
 * What a tracked event reports; the value is the "action" the hub stores with it.
 */
public enum TrackedActionType {
    /**
     * toString gives the value sent. Constant names may change; the strings cannot change without
     * changing what the hub stores.
     */
    EVENT_PAGE_VIEWED("event_page_viewed"),
    AUTHENTICATION("authentication"),
    EXTERNAL_WEB_PAGE_VIEWED("external_web_page_viewed"),
    NOTES_EXPORTED("notes_exported");

    private final String value;

    TrackedActionType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
