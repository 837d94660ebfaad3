package com.pelnenix.bearing.client.util;

/**
 * Text of the count badges in the side navigation and the contacts list.
 */
public class BadgeCounter {

    private BadgeCounter() {
    }

    /**
     * @return the count as text, or an empty string when there is nothing to count (callers hide
     *         the badge then).
     */
    public static String getCountString(int count) {
        // Zero and negative counts give an empty string, so no "0" badge appears.
        return count > 0 ? String.valueOf(count) : "";
    }
}
