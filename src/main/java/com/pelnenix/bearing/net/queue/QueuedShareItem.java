package com.pelnenix.bearing.net.queue;

import org.json.JSONObject;

/**
 * A hub request that could not be sent and waits in the upsync queue for another try: its method,
 * URL and JSON body.
 */
public class QueuedShareItem {

    private final String method;
    private final String url;
    private final JSONObject body;

    /**
     * Nothing is checked or copied here: a null part stays null, and later changes to the body
     * reach the retried request.
     */
    public QueuedShareItem(String method, String url, JSONObject body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getBody() {
        return body;
    }
}
