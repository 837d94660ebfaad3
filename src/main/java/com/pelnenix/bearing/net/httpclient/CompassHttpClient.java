/*
 * Every request, synchronous or asynchronous, goes through send. It opens a new HttpURLConnection,
 * adds fixed headers and then the instance's own headers, and writes an optional UTF-8 JSON body.
 * It reads the answer whether or not the request succeeded and parses it into a JSONObject,
 * JSONArray, String or null. The asynchronous methods only wrap send in an AsyncTask. The shared
 * instance from getInstance has no extra headers.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP to the hub. The asynchronous calls run on the AsyncTask pool and report to an
 * {@link HttpClientResultCallback} on the main thread (the body as a String); the synchronous
 * calls block and return a {@link CompassHttpResult}. Any answer outside 2xx, and a hub that
 * cannot be reached, become a {@link HubError}.
 */
public class CompassHttpClient {
    private static final String TAG = CompassHttpClient.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_HTTP_REQUESTS;
    /**
     * This limit applies separately to connecting and to each blocking read, so a slow answer can
     * take longer than 30 s in total.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * It is created lazily by getInstance, and instances built with the public constructor never
     * replace it.
     */
    private static CompassHttpClient instance;

    private final HttpHeaders requestHeaders;

    public CompassHttpClient(HttpHeaders requestHeaders) {
        // A null argument is swapped for a new HttpHeaders, so send never meets a null
        // requestHeaders.
        this.requestHeaders = requestHeaders != null ? requestHeaders : new HttpHeaders();
    }

    /**
     * It is synchronized so that two threads calling first at the same moment still share one
     * instance.
     */
    public static synchronized CompassHttpClient getInstance() {
        if (instance == null) {
            instance = new CompassHttpClient(null);
        }
        return instance;
    }

    public void get(String url, HttpClientResultCallback callback) {
        executeAsync("GET", url, null, callback);
    }

    public void post(String url, JSONObject body, HttpClientResultCallback callback) {
        // A null body is passed on as null, and send then writes no body and no Content-Type.
        executeAsync("POST", url, body != null ? body.toString() : null, callback);
    }

    public void put(String url, JSONObject body, HttpClientResultCallback callback) {
        executeAsync("PUT", url, body != null ? body.toString() : null, callback);
    }

    public void delete(String url, HttpClientResultCallback callback) {
        executeAsync("DELETE", url, null, callback);
    }

    public CompassHttpResult synchronousGet(String url) {
        return send("GET", url, null);
    }

    public CompassHttpResult synchronousPost(String url, JSONObject body) {
        return send("POST", url, body != null ? body.toString() : null);
    }

    public CompassHttpResult synchronousPut(String url, JSONObject body) {
        return send("PUT", url, body != null ? body.toString() : null);
    }

    /**
     * Each call builds a new AsyncTask, since a task can run only once. THREAD_POOL_EXECUTOR lets
     * requests run in parallel instead of queueing on the serial default executor.
     */
    void executeAsync(final String method, final String url, final String body, final HttpClientResultCallback callback) {
        new AsyncTask<Void, Void, CompassHttpResult>() {
            @Override
            protected void onPreExecute() {
                if (callback != null) {
                    callback.didStartRequest();
                }
            }

            @Override
            protected CompassHttpResult doInBackground(Void... params) {
                return send(method, url, body);
            }

            @Override
            protected void onPostExecute(CompassHttpResult result) {
                if (callback == null) {
                    return;
                }
                // Error is null only after a 2xx answer, where send always built a Result. An
                // empty body then reaches the callback as "", and JSON reaches it as its toString
                // text.
                if (result.getError() != null) {
                    callback.didFinishWithError(result.getError());
                } else {
                    Object content = result.getResult().getObject();
                    callback.didFinishRequest(result.getStatusCode(), result.getHeaders(),
                            content != null ? content.toString() : "");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends one request and reads the whole answer; blocks the calling thread.
     */
    public CompassHttpResult send(String method, String url, String body) {
        if (DEBUG) {
            CCLogger.debug(TAG, "send", method + " " + url);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", WebServiceClientHelper.getInstance().userAgent());
            connection.setRequestProperty("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
            // The extra headers are set after the fixed ones, so a field with the same name, such
            // as Accept, replaces the fixed value.
            for (String[] field : requestHeaders.getFields()) {
                connection.setRequestProperty(field[0], field[1]);
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // setDoOutput must come before getOutputStream. Closing the stream in
                // try-with-resources finishes the body before the response is asked for.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            HttpHeaders headers = new HttpHeaders(connection.getHeaderFields());
            // At 400 and above the body is read from the error stream, because getInputStream
            // throws for those statuses. A null stream becomes null text and, through parse, a
            // null result.
            String text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            Result result = new Result(parse(text));
            // Any status outside 200–299 is an error, yet the parsed body is still returned. For
            // example, 404 with {"error":"x"} gives a JSONObject result together with a HubError.
            HubError error = (status >= 200 && status < 300) ? null : HubError.forResponse(status, headers, text);
            if (DEBUG) {
                CCLogger.debug(TAG, "send", method + " " + url + " -> " + status);
            }
            return new CompassHttpResult(status, headers, result, error);
        } catch (IOException e) {
            CCLogger.warn(TAG, "send", method + " " + url + " failed", e);
            return new CompassHttpResult(0, null, null, new HubError(HubError.HubErrorCode.NETWORK_UNREACHABLE, e));
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "send", method + " " + url + " failed", e);
            return new CompassHttpResult(0, null, null, new HubError(HubError.HubErrorCode.UNABLE_TO_POPULATE_HTTP_REQUEST, e));
        } finally {
            // disconnect runs on every path, after the streams have been read or have failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        // The bytes are gathered in 8 KB chunks and decoded as UTF-8 only at the end, so
        // multi-byte characters split across chunks stay whole. The stream is closed in every
        // case.
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            return buffer.toString("UTF-8");
        }
    }

    /**
     * A JSON body becomes a JSONObject or JSONArray, any other text stays a String, no body is null.
     */
    static Object parse(String text) {
        // Empty text is null, but whitespace-only text fails both prefix tests and is returned
        // unchanged as a String.
        if (text == null || text.isEmpty()) {
            return null;
        }
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("{")) {
                return new JSONObject(trimmed);
            }
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed);
            }
        } catch (JSONException e) {
            // not JSON after all: the text is the result
        }
        // Parsing tests the trimmed text, but non-JSON keeps the original text: " [1] " gives a
        // JSONArray, while "{ broken" and "OK\n" come back as they are.
        return text;
    }
}
