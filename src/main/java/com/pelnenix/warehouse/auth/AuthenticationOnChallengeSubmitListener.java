/*
 * Callback that hands AuthenticationActivity a challenge answer plus the HTTP method and URL to
 * send it with.
 */
package com.pelnenix.warehouse.auth;

public interface AuthenticationOnChallengeSubmitListener {

    /**
     * Form submission method
     */
    void onSubmitChallengeAnswer(int httpMethod, String url, AuthChallengeAnswer answer);
}
