package com.pelnenix.util.analytics;

/**
 * Values of tracked parameters: what the user did on the sign-in screen.
 */
public enum TrackedParameterValue {
    AUTH_ACTION_SIGN_UP("sign_up"),
    AUTH_ACTION_IGNORE("ignore");

    /**
     * This string, not the constant name, is what toString sends.
     */
    private final String value;

    TrackedParameterValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
