package com.pelnenix.bearing.client.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in state: the hub access token (kept in the app's preferences), the hub's sign-in
 * pages the login web view opens, the exchange of the code the hub hands to
 * {@link #HUB_CALLBACK_URI} for a token, and the way to the login screen.
 */
public final class AuthenticationHelper {
    /**
     * The simple class name, used as the log tag.
     */
    private static final String TAG = AuthenticationHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    /**
     * Where the hub's sign-in pages send the browser when they are done; the login web view
     * catches it and reads "code" and "auth_method".
     */
    public static final String HUB_CALLBACK_URI = "nx://cccallback";

    private static final String PREFERENCES = "authentication";
    private static final String ACCESS_TOKEN = "access_token";

    private AuthenticationHelper() {
    }

    private static SharedPreferences preferences() {
        // Needs ApplicationDelegate.onCreate to have run. Only getLocalAccessToken() checks for a
        // missing context.
        return ApplicationDelegate.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getLocalAccessToken() {
        Context context = ApplicationDelegate.getContext();
        // Before the application exists, there is no token.
        return context != null ? preferences().getString(ACCESS_TOKEN, null) : null;
    }

    /**
     * Stores the token of the user who signed in; null signs out.
     */
    public static void setLocalAccessToken(String accessToken) {
        // Putting null removes the key, which signs the user out. apply() updates memory at once
        // and writes to disk in the background.
        preferences().edit().putString(ACCESS_TOKEN, accessToken).apply();
    }

    public static boolean isAuthenticated() {
        String token = getLocalAccessToken();
        // An empty stored token counts as signed out.
        return token != null && !token.isEmpty();
    }

    /**
     * Turns the code from the hub callback into an access token and stores it. Blocks; returns
     * whether the user is now signed in.
     */
    public static boolean exchangeCodeForAccessToken(String code) {
        JSONObject body = new JSONObject();
        try {
            body.put("grant_type", "authorization_code");
            body.put("code", code);
            // The callback is repeated here as the redirect_uri of the authorization request.
            body.put("redirect_uri", HUB_CALLBACK_URI);
        } catch (JSONException e) {
            CCLogger.error(TAG, "exchangeCodeForAccessToken", e);
            return false;
        }
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.OAUTH_TOKEN).toString();
        // Blocks until the hub answers, so it must not run on the main thread.
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, body);
        Object answer = result.getResult() != null ? result.getResult().getObject() : null;
        // On an error or a non-object answer, the stored token is left as it was.
        if (result.getError() != null || !(answer instanceof JSONObject)) {
            CCLogger.warn(TAG, "exchangeCodeForAccessToken", "no token: " + result.getError());
            return false;
        }
        // A missing "access_token" gives null.
        String token = ((JSONObject) answer).optString(ACCESS_TOKEN, null);
        if (DEBUG) {
            // Only whether a token came is logged, never the token itself.
            CCLogger.log(TAG, "exchangeCodeForAccessToken", "token received: " + (token != null));
        }
        if (token == null) {
            return false;
        }
        setLocalAccessToken(token);
        return true;
    }

    /**
     * choice and eventOid are added only when non-null, and inactivity_timeout only when true.
     */
    public static String buildAuthorizationUrl(String choice, String eventOid, boolean inactivityTimeout) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.OAUTH_AUTHORIZE)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", HUB_CALLBACK_URI);
        if (choice != null) {
            builder.appendQueryParameter("choice", choice);
        }
        if (eventOid != null) {
            builder.appendQueryParameter("event_oid", eventOid);
        }
        if (inactivityTimeout) {
            builder.appendQueryParameter("inactivity_timeout", "true");
        }
        return builder.toString();
    }

    public static String buildSignUpUrl() {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.USER_SIGN_UP)
                .appendQueryParameter("redirect_uri", HUB_CALLBACK_URI)
                .toString();
    }

    /**
     * Both parameters are always added. Each ends up in the URL as given.
     */
    public static String buildAuthConfirmationUrl(String eventOid, String confirmationToken) {
        return new CompassUriBuilder(CompassUriBuilder.UrlType.USER_CONFIRMATION)
                .appendQueryParameter("confirmation_token", confirmationToken)
                .appendQueryParameter("event_oid", eventOid)
                .appendQueryParameter("redirect_uri", HUB_CALLBACK_URI)
                .toString();
    }

    /**
     * Opens the login screen for the selected event; after signing in the app opens
     * nxUrlToOpenNext.
     */
    public static void redirectToLoginPage(Context context, String nxUrlToOpenNext) {
        Intent intent = new Intent();
        // The controller is named by class name rather than by class.
        intent.setClassName(context, "com.pelnenix.bearing.client.account.AuthenticationController");
        intent.putExtra("auth_action", "login");
        String eventOid = Event.getSelectedEventOid();
        // event_oid is passed only when an event is selected.
        if (eventOid != null) {
            intent.putExtra("event_oid", eventOid);
        }
        intent.putExtra("nx_url_to_open_next", nxUrlToOpenNext);
        context.startActivity(intent);
    }
}
