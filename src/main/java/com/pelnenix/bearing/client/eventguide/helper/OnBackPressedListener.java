package com.pelnenix.bearing.client.eventguide.helper;

/**
 * Lets a fragment handle the back button of its activity.
 */
public interface OnBackPressedListener {

    /**
     * @return {@code true} when the press was handled, {@code false} to let the activity go back
     */
    boolean onBackPressed();
}
