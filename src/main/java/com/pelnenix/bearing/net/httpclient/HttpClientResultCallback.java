package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * What an asynchronous hub request reports, on the main thread: its start, then either the answer
 * (status, headers and the body as a String) or the error.
 */
public interface HttpClientResultCallback {

    void didStartRequest();

    /**
     * result is the body's text, or an empty string for no body; JSON is not parsed.
     */
    void didFinishRequest(int statusCode, HttpHeaders headers, Object result);

    void didFinishWithError(HubError hubError);
}
