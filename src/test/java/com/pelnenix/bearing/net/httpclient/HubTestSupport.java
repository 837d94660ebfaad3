package com.pelnenix.bearing.net.httpclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.hub.HubServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import android.net.Uri;

/**
 * Test helpers around the hub stand-in: start it and point the app at it, sign in through its
 * pages, and wait for answers that arrive on the main looper.
 */
public final class HubTestSupport {

    private HubTestSupport() {
    }

    public static HubServer startHub() throws IOException {
        // Port 0 lets the system pick a free port, so no fixed port is needed; getBaseUrl reports
        // the port that was chosen.
        HubServer hub = HubServer.start(0);
        // The app finds the hub through the system property named by
        // ApplicationSettings.HUB_BASE_URL.
        System.setProperty(ApplicationSettings.HUB_BASE_URL, hub.getBaseUrl());
        return hub;
    }

    public static void stopHub(HubServer hub) {
        hub.stop();
        // Clearing the property keeps a later test from aiming at this stopped hub.
        System.clearProperty(ApplicationSettings.HUB_BASE_URL);
    }

    /**
     * Signs in as the seed user the way the login web view would: the authorize form sends the
     * browser to the app's callback with a code, which the app exchanges for a token.
     */
    public static void signIn(HubServer hub) throws IOException {
        Uri callback = authorize(hub);
        // A missing code or a failed exchange throws, so the test fails at sign-in instead of
        // running signed out.
        if (!AuthenticationHelper.exchangeCodeForAccessToken(callback.getQueryParameter("code"))) {
            throw new IOException("no token for " + callback);
        }
    }

    /**
     * Sends the seed user's email and password to the hub's authorize form.
     *
     * @return the app's callback URI with the code the hub sent the browser to
     */
    public static Uri authorize(HubServer hub) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(hub.getBaseUrl() + "/oauth/authorize").openConnection();
        // The 302's Location is the app callback holding the code, so the redirect must be read,
        // not followed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The redirect URI is itself a form value, so it is percent-encoded.
        String form = "email=ada%40example.com&password=bearing&redirect_uri="
                + Uri.encode(AuthenticationHelper.HUB_CALLBACK_URI);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any answer other than 302 means no code was issued.
        if (connection.getResponseCode() != 302) {
            throw new IOException("sign-in refused: " + connection.getResponseCode());
        }
        Uri callback = Uri.parse(connection.getHeaderField("Location"));
        // A redirect anywhere other than the app callback carries no usable code.
        if (!callback.toString().startsWith(AuthenticationHelper.HUB_CALLBACK_URI)) {
            throw new IOException("not sent to the app: " + callback);
        }
        return callback;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the hub's answer");
            }
            // Idling runs what background threads have posted to the main looper. The 10 ms sleep
            // gives them time to post, so there are roughly 1000 rounds before the deadline.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
