/*
 * Keeps one Volley RequestQueue for the whole app, reached through a singleton that is created on
 * first use, and offers a JsonObjectRequest subclass that carries fixed headers. getInstance and
 * getRequestQueue are synchronized, so concurrent first calls still create one instance and one
 * queue. The request class fills its header map in the constructor. addHeader can add to or
 * replace those entries before the request is queued, and getHeaders hands Volley that same map.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The app's one Volley request queue, and the JSON request with its own headers and content type
 * that goes through it.
 */
public class NetworkQueue {

    private static NetworkQueue instance;

    private RequestQueue requestQueue;

    public static synchronized NetworkQueue getInstance() {
        if (instance == null) {
            instance = new NetworkQueue();
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The queue is built from ApplicationDelegate.getContext(), so that context has to
            // exist before the first request is queued.
            requestQueue = Volley.newRequestQueue(ApplicationDelegate.getContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Goes through getRequestQueue, so the first request added also creates the queue.
        getRequestQueue().add(request);
    }

    /**
     * A JsonObjectRequest that sends the app's User-Agent and release headers plus any added
     * ones, with a settable body content type.
     */
    public static class CCJsonObjectRequest extends JsonObjectRequest {

        private final Map<String, String> headers = new HashMap<String, String>();
        private String contentType;

        public CCJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
            // The map is keyed by exact name, so addHeader with the same name replaces a default:
            // addHeader("User-Agent", x) sends only x.
            headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
            headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }

        @Override
        public String getBodyContentType() {
            // Without a call to setContentType, the content type that JsonObjectRequest itself
            // reports is kept.
            return contentType != null ? contentType : super.getBodyContentType();
        }
    }
}
