package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The filter values of a hub upload form ("payload.filter_values"), sorted by name, which travel
 * as the query of the upload request.
 */
public class KeyValuePairs {

    /**
     * TreeMap keeps names sorted, so the query and its sign come out the same whatever order the
     * form listed them in.
     */
    private final Map<String, String> pairs = new TreeMap<String, String>();

    public static KeyValuePairs create(JSONObject form) {
        KeyValuePairs keyValuePairs = new KeyValuePairs();
        JSONObject payload = form != null ? form.optJSONObject("payload") : null;
        JSONObject values = payload != null ? payload.optJSONObject("filter_values") : null;
        if (values != null) {
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Non-string values are stored as their text.
                keyValuePairs.pairs.put(key, values.optString(key));
            }
        }
        return keyValuePairs;
    }

    /**
     * The pairs as a URL query ("a=1&amp;b=2"), ending with "sign", the SHA-1 (hex) of the
     * unsigned query, by which the receiver checks that the values arrived unchanged.
     */
    public String signed() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            // Names and values are percent-encoded before hashing, so the sign covers the query
            // exactly as it is sent.
            query.append(Uri.encode(pair.getKey())).append('=').append(Uri.encode(pair.getValue()));
        }
        String unsigned = query.toString();
        // No pairs give just "sign=" plus the hash of the empty string. Pairs a=1 and b=2 give
        // "a=1&b=2&sign=" plus the hash of "a=1&b=2".
        return (unsigned.isEmpty() ? "" : unsigned + "&") + "sign=" + sha1Hex(unsigned);
    }

    static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, so SHA-1's 20 bytes give 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
