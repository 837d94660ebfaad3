package com.pelnenix.bearing.client.global.service;

import com.pelnenix.bearing.net.httpclient.HttpHeaders;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A failed hub request: what went wrong as a {@link HubErrorCode}, a technical message, the hub's
 * own message (the "message" of a JSON error body) and the response headers, if any.
 */
public class HubError {

    /**
     * The kinds of failure the callers tell apart. HTTP answers map by status; the rest are local.
     */
    public enum HubErrorCode {
        NOT_MODIFIED,
        BAD_REQUEST,
        UNAUTHORIZED,
        FORBIDDEN,
        ITEM_NOT_FOUND,
        SERVER_ERROR,
        NETWORK_UNREACHABLE,
        UNABLE_TO_POPULATE_HTTP_REQUEST,
        GENERIC_EXCEPTION;

        /**
         * 422 counts as a bad request and 410 as not found; 5xx gives SERVER_ERROR, and any other
         * status gives GENERIC_EXCEPTION, e.g. 429 or 302.
         */
        public static HubErrorCode forHttpStatus(int status) {
            switch (status) {
                case 304:
                    return NOT_MODIFIED;
                case 400:
                case 422:
                    return BAD_REQUEST;
                case 401:
                    return UNAUTHORIZED;
                case 403:
                    return FORBIDDEN;
                case 404:
                case 410:
                    return ITEM_NOT_FOUND;
                default:
                    return status >= 500 ? SERVER_ERROR : GENERIC_EXCEPTION;
            }
        }
    }

    /**
     * Stays GENERIC_EXCEPTION when no code is given.
     */
    private HubErrorCode statusCode = HubErrorCode.GENERIC_EXCEPTION;
    private String message;
    private String hubErrorMessage;
    private HttpHeaders headers;

    public HubError() {
    }

    public HubError(HubErrorCode statusCode, Throwable cause) {
        this.statusCode = statusCode;
        // Without a cause the message stays null, and getMessage falls back to the code name.
        this.message = cause != null ? cause.toString() : null;
    }

    /**
     * The error for an HTTP answer outside 2xx; the hub's message is read from a JSON body.
     */
    public static HubError forResponse(int httpStatus, HttpHeaders headers, String body) {
        HubError error = new HubError();
        error.statusCode = HubErrorCode.forHttpStatus(httpStatus);
        error.message = "HTTP " + httpStatus;
        error.headers = headers;
        // Only a body that starts with "{" is parsed; an HTML page or a JSON array gives no hub
        // message.
        if (body != null && body.trim().startsWith("{")) {
            try {
                error.hubErrorMessage = new JSONObject(body).optString("message", null);
            } catch (JSONException e) {
                // not a JSON body: there is no hub message
            }
        }
        return error;
    }

    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HubErrorCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        // For example "NETWORK_UNREACHABLE" when there is no technical message.
        return message != null ? message : statusCode.name();
    }

    /**
     * The hub's own explanation when it sent one, otherwise the technical message.
     */
    public String getHubErrorMessage() {
        return hubErrorMessage != null ? hubErrorMessage : getMessage();
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        // For example "ITEM_NOT_FOUND: HTTP 404" when the hub sent no message.
        return statusCode + ": " + getHubErrorMessage();
    }
}
