package com.pelnenix.bearing.net.httpclient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP header fields in order, names compared without regard to case: the extra headers of a
 * request and the headers of a response.
 */
public class HttpHeaders {

    /**
     * Value of the "PelneNix-Release" header the hub uses to tell app releases apart.
     */
    public static final String PELNENIX_RELEASE_VALUE = "android-1";

    /**
     * Name/value pairs in insertion order. A name may repeat, e.g. several Set-Cookie values.
     */
    private final List<String[]> fields = new ArrayList<String[]>();

    public HttpHeaders() {
    }

    /**
     * The headers of a response as HttpURLConnection reports them (its status line has a null name).
     */
    public HttpHeaders(Map<String, List<String>> headerFields) {
        for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
            // The null key carries the status line, not a header.
            if (entry.getKey() != null) {
                for (String value : entry.getValue()) {
                    add(entry.getKey(), value);
                }
            }
        }
    }

    /**
     * Adds a field; a null value adds nothing.
     */
    public void add(String name, String value) {
        if (name != null && value != null) {
            fields.add(new String[]{name, value});
        }
    }

    /**
     * Case-insensitive. Returns the earliest added value when a name repeats, or null when it is
     * absent.
     */
    public String getFirst(String name) {
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) {
                return field[1];
            }
        }
        return null;
    }

    /**
     * The live list, not a copy. Package-private so only the client reads it.
     */
    List<String[]> getFields() {
        return fields;
    }
}
