package com.zenlavo.pollingsdk.utils;

import android.util.Log;

/**
 * The SDK's log switches: V for verbose logs (on when the "CVT_Polling" tag is loggable at
 * VERBOSE), E for error logs (always on).
 */
public final class Logger {

    /**
     * Evaluated once when the class loads. Neither switch is final, so both can be reassigned.
     */
    public static boolean V = Log.isLoggable("CVT_Polling", Log.VERBOSE);
    public static boolean E = true;

    private Logger() {
    }
}
