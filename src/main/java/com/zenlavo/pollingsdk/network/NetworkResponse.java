package com.zenlavo.pollingsdk.network;

/**
 * The outcome of an upload: the hub's HTTP status, 0 when no answer came.
 */
public class NetworkResponse {

    /**
     * Callers tell success from failure by this code alone, since no body is kept.
     */
    private final int responseCode;

    public NetworkResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
