// Stand-in for the app's Amazon SNS push provider: on a device, the push service (GCM/FCM) issues a
// device token and Amazon SNS turns it into an endpoint subscribed to topics. Neither service is
// available here, so the token is made on the device and the endpoint's topics are kept in the
// shared preferences file "sns_push". Pushes come in as "pushMessageReceived" broadcasts.
package com.pelnenix.bearing.client.notifications.push.sns;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The device's push endpoint: its token and the topics it is subscribed to.
 */
public class SnsPushProvider {

    private static final String TOKEN = "device_token";
    private static final String TOPICS = "topics";

    private final SharedPreferences preferences;

    public SnsPushProvider(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("sns_push", Context.MODE_PRIVATE);
    }

    /**
     * @return the device token, issued on the first registration
     */
    public String register() {
        String token = preferences.getString(TOKEN, null);
        return token != null ? token : refreshToken();
    }

    /**
     * Issues a new device token; the topics stay subscribed.
     */
    public String refreshToken() {
        String token = UUID.randomUUID().toString();
        preferences.edit().putString(TOKEN, token).apply();
        return token;
    }

    public void subscribe(String topic) {
        Set<String> topics = new HashSet<String>(preferences.getStringSet(TOPICS, new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet(TOPICS, topics).apply();
    }

    public void unsubscribeAll() {
        preferences.edit().remove(TOPICS).apply();
    }
}
