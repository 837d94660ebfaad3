package com.pelnenix.util.analytics;

/**
 * The parameters of a tracked event: the kinds of view a page view reports, and the names under
 * which values travel in a {@link TrackedParameterMap}.
 */
public enum TrackedParameterType {
    /**
     * toString gives the parameter name sent, so renaming a constant leaves the name unchanged.
     */
    VIEW_TYPE_LIST("list"),
    VIEW_TITLE("title"),
    AUTH_ACTION("auth_action"),
    URL("url"),
    NOTE_COUNT("note_count");

    private final String value;

    TrackedParameterType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
