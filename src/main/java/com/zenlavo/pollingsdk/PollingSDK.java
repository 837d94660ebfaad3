package com.zenlavo.pollingsdk;

import com.pelnenix.bearing.client.account.AuthenticationHelper;

/**
 * Entry point of the polling SDK, the app's survey-answer part. The SDK works on behalf of the
 * signed-in user, so it counts as initialized once the app holds a hub access token.
 */
public final class PollingSDK {

    private PollingSDK() {
    }

    /**
     * There is no separate setup state. This is true exactly while the app is authenticated.
     */
    public static boolean initialized() {
        return AuthenticationHelper.isAuthenticated();
    }
}
