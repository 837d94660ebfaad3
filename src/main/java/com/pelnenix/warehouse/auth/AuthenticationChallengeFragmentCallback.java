package com.pelnenix.warehouse.auth;

/**
 * Implemented by challenge fragments so the activity can tell whether the fragment it is showing
 * already matches the current challenge.
 */
public interface AuthenticationChallengeFragmentCallback {
    /**
     * Implement this to return a String value that is the same as the challengeId. Comparison
     * checks are made to make sure we do not replace the same fragment twice.
     */
    String getChallengeId();
}
