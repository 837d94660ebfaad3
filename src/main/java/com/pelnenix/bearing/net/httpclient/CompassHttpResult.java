package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

/**
 * The outcome of a synchronous hub request: status (0 when no answer came), headers, the parsed
 * body and, for anything but a 2xx answer, the error.
 */
public class CompassHttpResult {

    /**
     * 0 when no answer came. In that case headers and result are null too.
     */
    private final int statusCode;
    private final HttpHeaders headers;
    private final Result result;
    private final HubError error;

    public CompassHttpResult(int statusCode, HttpHeaders headers, Result result, HubError error) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Check this first: after a failure that got no answer, getResult() is null.
     */
    public HubError getError() {
        return error;
    }
}
