package com.pelnenix.util.analytics;

/**
 * The part of the app from which a tracked action was taken; the value is the "context" the hub
 * stores with the event.
 */
public enum TrackedParameterContext {
    /**
     * toString gives the stored value, so these strings must stay as the hub expects.
     */
    ACTION_CONTEXT_DETAIL("detail"),
    ACTION_CONTEXT_EVENT_EXTRAS("event_extras");

    private final String value;

    TrackedParameterContext(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
