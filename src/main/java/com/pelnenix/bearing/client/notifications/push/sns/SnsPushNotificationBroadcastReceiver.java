/*
 * Forwards three custom broadcast actions to the shared PushNotificationManager. A received
 * message passes its "bundlePushMessage" bundle to onPushReceived, a token refresh calls
 * onTokenRefreshed, and the enable action switches push on or off from a boolean extra.
 * buildIntentFilter supplies the filter the service registers this receiver with, so the filter's
 * actions and the switch cases have to stay in step.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelnenix.bearing.client.notifications.push.PushNotificationManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class SnsPushNotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = SnsPushNotificationBroadcastReceiver.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    private PushNotificationManager manager;

    public SnsPushNotificationBroadcastReceiver(PushNotificationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An action outside the three cases matches no branch and is ignored.
        switch (intent.getAction()) {
            case "pushMessageReceived":
                Bundle data = intent.getBundleExtra("bundlePushMessage");
                manager.onPushReceived(context, data);
                break;
            case "pushTokenRefreshed":
                manager.onTokenRefreshed();
                break;
            case "actionEnablePushMessages":
                // A broadcast without the extra reads as false and therefore disables push.
                boolean enable = intent.getBooleanExtra("pushMessagingEnabled", false);

                if(DEBUG) CCLogger.log(TAG, "Push Notifications Enabled: " + enable);

                if(enable) {
                    manager.enablePushNotifications();
                } else {
                    manager.disablePushNotifications();
                }

                break;
        }
    }

    /**
     * Lists exactly the actions handled in onReceive; a new case there also needs its action added
     * here, or the broadcast never reaches this receiver.
     */
    public IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("pushMessageReceived");
        filter.addAction("pushTokenRefreshed");
        filter.addAction("actionEnablePushMessages");
        filter.addCategory("mobile.appr0Xok3vFUX");

        return filter;
    }
}
