package com.pelnenix.bearing.client.navigation;

import android.app.Activity;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Opens the screens listed in the side navigation drawer.
 */
public class DrawerNavigationHelper {

    private static final String TAG = DrawerNavigationHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NAVIGATOR;

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void closeDrawer();
    }

    private DrawerNavigationHelper() {
    }

    /**
     * Starts the screen of a drawer row's URL: an nx:// screen of the app, or a web page, email or
     * phone link. A URL the app cannot open is logged and ignored.
     *
     * @param actionContext the analytics context of the tap (callers pass null so far)
     */
    public static void open(String url, Activity activity, String actionContext) {
        // Without an activity there is nothing to start from, so the tap is silently dropped.
        if (activity == null) {
            return;
        }
        // actionContext is used only in this debug log.
        if (DEBUG) {
            CCLogger.log(TAG, "open", url + " (context " + actionContext + ")");
        }
        try {
            // When no intent can be built for the URL, a NullIntentException is thrown. It is
            // logged below as a warning and the tap does nothing.
            activity.startActivity(new IntentBuilder().buildIntentFromUrl(activity, url));
        } catch (NullIntentException e) {
            CCLogger.warn(TAG, "open", e.getMessage());
        }
    }
}
