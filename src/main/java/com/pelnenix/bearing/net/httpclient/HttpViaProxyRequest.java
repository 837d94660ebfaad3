package com.pelnenix.bearing.net.httpclient;

/**
 * A request to the hub's upload proxy, the "action" of an upload form: the signed form values go
 * in the query and the form itself in the body.
 */
public final class HttpViaProxyRequest {

    private HttpViaProxyRequest() {
    }

    /**
     * Posts in the background and reports to the callback on the main thread.
     */
    public static void POST(String url, String signedQuery, String body, HttpClientResultCallback callback) {
        // Joins with "&" when the URL already has a query, e.g. "u?x=1" becomes "u?x=1&…&sign=…".
        // The body goes out under the client's JSON content type.
        String target = url + (url.contains("?") ? "&" : "?") + signedQuery;
        CompassHttpClient.getInstance().executeAsync("POST", target, body, callback);
    }
}
