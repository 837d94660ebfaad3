/*
 * Every public entry point first reads the push_messaging_enabled setting afresh through
 * isEnabled, so a change to the setting takes effect on the next call without any cached state.
 * Registering, refreshing the token and enabling all end in subscribe, which joins the selected
 * event's topic only when one exists; disabling writes "false" and drops every topic. An incoming
 * push becomes a broadcast PendingIntent aimed at PushNotificationSelectedReceiver, is posted
 * under a fresh id, and then the selected event's notifications are synced through
 * SynchronizationService. The only state shared between instances is the static id counter.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.push.sns.SnsPushProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.atomic.AtomicInteger;

import mobile.appr0Xok3vFUX.R;

/**
 * Push notifications of the event guide: registers the device with the push provider and
 * subscribes it to the selected event's topic while the user allows push messages (app setting
 * push_messaging_enabled, on unless set to "false"), and shows each push that comes in as a system
 * notification whose tap opens the push's nx_url; the event's notification list is then synced.
 */
public class PushNotificationManager {

    private static final String TAG = PushNotificationManager.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PUSH;

    /**
     * Only the exact value "false" turns push off; a missing setting or any other value counts as
     * on.
     */
    static final String SETTING_ENABLED = "push_messaging_enabled";
    private static final String CHANNEL_ID = "event_announcements";
    /**
     * Shared by every instance, so ids run 1, 2, 3… for the life of the process; each id is both
     * the notification id and the PendingIntent request code.
     */
    private static final AtomicInteger notificationIds = new AtomicInteger();

    private final SnsPushProvider provider;
    private final EventPushSubscription subscription;

    public PushNotificationManager(SnsPushProvider provider, EventPushSubscription subscription) {
        this.provider = provider;
        this.subscription = subscription;
    }

    public void registerForPushNotifications() {
        if (!isEnabled()) {
            if (DEBUG) CCLogger.log(TAG, "registerForPushNotifications", "push messages are off");
            return;
        }
        // The token is only logged here; what the provider does with it stays inside the provider.
        String token = provider.register();
        if (DEBUG) CCLogger.log(TAG, "registerForPushNotifications", "device token " + token);
        // Run after registering so that the device also joins the current event's topic.
        subscribe();
    }

    public void onTokenRefreshed() {
        if (isEnabled()) {
            provider.refreshToken();
            // Rejoins the topic after the provider refreshes its token, again only while push is
            // on.
            subscribe();
        }
    }

    public void enablePushNotifications() {
        // Saved before registering, because registerForPushNotifications checks the setting and
        // would return early while it still read "false".
        AppSetting.saveSettingValueForName("true", SETTING_ENABLED);
        registerForPushNotifications();
    }

    public void disablePushNotifications() {
        AppSetting.saveSettingValueForName("false", SETTING_ENABLED);
        // Runs whatever the previous setting was, dropping every topic and not only the selected
        // event's.
        provider.unsubscribeAll();
    }

    /**
     * Shows the push (its "message", else SNS's "default" text) as a notification, unless push
     * messages are off, and syncs the selected event's notifications.
     */
    public void onPushReceived(Context context, Bundle data) {
        // Bundle.getString(key, default) falls back to "default" when "message" is absent; e.g.
        // {"default": "Doors open"} gives "Doors open". A null bundle leaves message null.
        String message = data == null ? null : data.getString("message", data.getString("default"));
        // Nothing is shown and no sync starts when push is off or the text is empty.
        if (!isEnabled() || TextUtils.isEmpty(message)) {
            if (DEBUG) CCLogger.log(TAG, "onPushReceived", "not shown: " + data);
            return;
        }

        // Category and package are both set to this app's package, so the broadcast stays within
        // the app.
        Intent selected = new Intent(PushNotificationSelectedReceiver.ACTION_SELECTED)
                .addCategory(context.getPackageName())
                .setPackage(context.getPackageName())
                .putExtra(PushNotificationSelectedReceiver.EXTRA_NX_URL, data.getString("nx_url"));
        int id = notificationIds.incrementAndGet();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // A distinct request code per push keeps each notification's PendingIntent apart; with a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the nx_url extra of the earlier
        // notifications.
        PendingIntent onTap = PendingIntent.getBroadcast(context, id, selected, flags);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every push is allowed, because Android keeps the importance
            // of an existing channel.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon_notifications)
                .setContentTitle(context.getString(R.string.app_display_name))
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(onTap);
        notificationManager.notify(id, builder.build());

        // The sync needs an event; with none selected the notification is still shown.
        if (Event.getSelectedEventOid() != null) {
            context.startService(new Intent(context, SynchronizationService.class)
                    .putExtra("action", "notifications")
                    .putExtra("reason", "push"));
        }
    }

    private void subscribe() {
        String topic = subscription.getTopic();
        // getTopic returns null when no event is selected, and then nothing is subscribed.
        if (topic != null) {
            provider.subscribe(topic);
        }
    }

    private static boolean isEnabled() {
        return !"false".equals(AppSetting.settingValueForName(SETTING_ENABLED));
    }
}
