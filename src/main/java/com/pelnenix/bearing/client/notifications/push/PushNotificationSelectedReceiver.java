package com.pelnenix.bearing.client.notifications.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * Opens what a push notification points at when the user taps it: the notification's URL (extra
 * nx_url, an nx:// screen or a web page), else the event guide's home.
 */
public class PushNotificationSelectedReceiver extends BroadcastReceiver {

    private static final String TAG = PushNotificationSelectedReceiver.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    /** Broadcast when a push notification is tapped. */
    public static final String ACTION_SELECTED = "pushNotificationSelected";
    public static final String EXTRA_NX_URL = "nx_url";

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra(EXTRA_NX_URL);
        // A missing or empty URL opens the guide's home.
        if (TextUtils.isEmpty(url)) {
            url = "nx://home";
        }
        if (DEBUG) CCLogger.log(TAG, "onReceive", "opening " + url);
        try {
            Intent open = new IntentBuilder().buildIntentFromUrl(context, url);
            // Required because a receiver's context is not an Activity.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        } catch (NullIntentException e) {
            // Nothing opens for an unsupported URL; the tap is only logged.
            CCLogger.warn(TAG, "onReceive", "No screen for " + url);
        }
    }

    /**
     * For registering at runtime. An intent matches only if the filter lists every category it
     * carries, so this category has to be the one the sender adds.
     */
    public IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_SELECTED);
        filter.addCategory("mobile.appr0Xok3vFUX");
        return filter;
    }
}
