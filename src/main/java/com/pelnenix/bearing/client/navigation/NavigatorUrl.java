package com.pelnenix.bearing.client.navigation;

import android.net.Uri;

import java.util.Hashtable;

/**
 * An app-internal navigator URL, {@code nx://host?key=value&...}: the host names the screen
 * (home, mySchedule, detail, contacts, ...) and the query parameters are the screen's arguments.
 */
public class NavigatorUrl {

    /** The scheme of navigator URLs. */
    public static final String SCHEME = "nx";

    private static final String PREFIX = SCHEME + "://";

    private final String host;
    private final Hashtable<String, String> queryParameters;

    public NavigatorUrl(String url) {
        this.host = parseHost(url);
        // A URL that is not an nx URL still has its query parsed, but its host is null.
        this.queryParameters = parseQueryParameters(url);
    }

    /**
     * @return the screen name, e.g. "contacts" for {@code nx://contacts?contactsList=pendingContacts},
     * or null when the URL is not a navigator URL
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the decoded query parameters (empty when there are none)
     */
    public Hashtable<String, String> getQueryParameters() {
        return queryParameters;
    }

    private static String parseHost(String url) {
        if (url == null || !url.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            return null;
        }
        int end = PREFIX.length();
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return url.substring(PREFIX.length(), end);
    }

    /**
     * Reads the query of a URL into a table of decoded names and values. A parameter without "="
     * gets an empty value; when a name repeats, the last value wins. A null URL or one without a
     * query gives an empty table.
     */
    public static Hashtable<String, String> parseQueryParameters(String url) {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        if (url == null) {
            return parameters;
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return parameters;
        }
        int end = url.indexOf('#', start);
        String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
        for (String pair : query.split("&")) {
            // Empty pairs from "&&" or a trailing "&" are skipped.
            if (pair.isEmpty()) {
                continue;
            }
            // The pair is split at the first "=" only, so "q=a=b" gives q = "a=b".
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            // Decoding happens after splitting, so an encoded "&" or "=" stays inside its name or
            // value.
            parameters.put(Uri.decode(name), Uri.decode(value));
        }
        return parameters;
    }
}
