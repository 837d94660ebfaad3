package com.pelnenix.bearing.client.navigation.access;

/**
 * Thrown by {@link IntentBuilder} when no Intent can be made for a URL.
 */
public class NullIntentException extends Exception {

    /**
     * Checked, so every caller of buildIntentFromUrl must handle a URL without an Intent.
     */
    public NullIntentException(String message) {
        super(message);
    }
}
