package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat: hands on to the framework Activity.
 */
public class ActivityCompat {

    /** Rebuilds the activity's options menu; always possible on this platform. */
    public static boolean invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
        return true;
    }
}
