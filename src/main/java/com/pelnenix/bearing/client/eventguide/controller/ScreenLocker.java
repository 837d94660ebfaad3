package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Screen orientation rules: phones show the app in portrait only, tablets in any orientation.
 * While a dialog is up, rotation can be stopped so that the dialog is not lost with the activity.
 */
public class ScreenLocker {

    /**
     * Only static helpers; no instances.
     */
    private ScreenLocker() {
    }

    /**
     * Sets the activity's orientation from the device kind.
     */
    public static void updateLockState(Activity activity) {
        // A null activity is ignored, so callers may pass getActivity() from a detached fragment.
        if (activity == null) {
            return;
        }
        // UNSPECIFIED hands the orientation back to the system on tablets. Phones are held in
        // portrait.
        activity.setRequestedOrientation(ApplicationDelegate.isTablet()
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Keeps the activity in its current orientation.
     */
    public static void disableScreenRotation(Activity activity) {
        if (activity == null) {
            return;
        }
        // LOCKED keeps the orientation the activity has now, so rotating the device does not
        // recreate it while a dialog is shown.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Undoes {@link #disableScreenRotation(Activity)}.
     */
    public static void enableScreenRotation(Activity activity) {
        // Applies the device-kind rule again. This is not necessarily the orientation the activity
        // requested before it was locked.
        updateLockState(activity);
    }
}
