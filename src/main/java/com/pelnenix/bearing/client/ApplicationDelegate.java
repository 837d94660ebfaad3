package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;

import com.zenlavo.pollingsdk.sync.NetworkChangeReciever;

/**
 * The app's Application class: it keeps the application context for the code that has none of its
 * own at hand, and lets the polling SDK hear of connectivity changes.
 */
public class ApplicationDelegate extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so keeping it in a static holds no
        // screen alive.
        context = getApplicationContext();
        // A receiver in the manifest gets no connectivity broadcasts at this target SDK.
        registerReceiver(new NetworkChangeReciever(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * A large or extra-large screen counts as a tablet.
     */
    public static boolean isTablet() {
        // Before onCreate there is no configuration to read, so it is not a tablet.
        if (context == null) {
            return false;
        }
        // The mask keeps only the size bits. LARGE and XLARGE both compare at or above LARGE.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Debug logging follows the "log_level" application setting.
     */
    public static boolean isLogLevelDebug() {
        // The literal goes first, so a missing setting gives false rather than an exception.
        return "debug".equalsIgnoreCase(ApplicationSettings.getSetting("log_level"));
    }
}
