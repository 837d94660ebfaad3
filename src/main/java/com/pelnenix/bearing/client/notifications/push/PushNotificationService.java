/*
 * A started, unbindable service that owns the push setup for the app's lifetime. In onCreate it
 * builds one PushNotificationManager from an SNS provider and an event subscription, asks it to
 * register for push, and then registers two broadcast receivers that both require PUSH_PERMISSION
 * from the sender. The incoming-notification receiver is handed that same manager, so the manager
 * must exist before the receivers are registered. onDestroy unregisters both receivers.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.bearing.client.notifications.push.sns.SnsPushNotificationBroadcastReceiver;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

public class PushNotificationService extends Service {

    private static final String TAG = PushNotificationService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;
    /** Held only by apps signed like this one, so no other app's broadcast reaches the receivers. */
    private static final String PUSH_PERMISSION = "mobile.appr0Xok3vFUX.permission.PUSH";

    /**
     * Created once in onCreate and shared with incomingNotificationReceiver, which keeps its own
     * reference to it.
     */
    private PushNotificationManager manager;
    private SnsPushNotificationBroadcastReceiver incomingNotificationReceiver;
    private PushNotificationSelectedReceiver notificationSelectedReceiver;

    public PushNotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if(DEBUG) CCLogger.log(TAG, "Starting Push Notification Service");

        this.manager = new PushNotificationManager(new SnsPushProvider(this), new EventPushSubscription());
        manager.registerForPushNotifications();

        // Must come after the manager is built: registerIncomingNotificationReceiver passes the
        // manager field into the receiver's constructor, so swapping the order would hand it null.
        registerBroadcastReceivers();
    }

    private void registerBroadcastReceivers() {
        registerIncomingNotificationReceiver();
        registerPushReceivedReceiver();
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered in onCreate; Android's unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        super.onDestroy();

        //unregister all receivers
        unregisterReceiver(incomingNotificationReceiver);
        unregisterReceiver(notificationSelectedReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be run through startService.
        return null;
    }

    private void registerIncomingNotificationReceiver() {
        incomingNotificationReceiver = new SnsPushNotificationBroadcastReceiver(manager);
        // The permission argument limits delivery to senders that hold it, and the null handler
        // makes onReceive run on the main thread.
        registerReceiver(incomingNotificationReceiver, incomingNotificationReceiver.buildIntentFilter(), PUSH_PERMISSION, null);
    }

    private void registerPushReceivedReceiver() {
        notificationSelectedReceiver = new PushNotificationSelectedReceiver();
        registerReceiver(notificationSelectedReceiver, notificationSelectedReceiver.buildIntentFilter(), PUSH_PERMISSION, null);
    }
}
