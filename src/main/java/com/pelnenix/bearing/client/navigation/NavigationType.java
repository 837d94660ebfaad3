package com.pelnenix.bearing.client.navigation;

import java.util.Locale;

/**
 * The kinds of URL the app knows how to open, told apart by their scheme.
 */
public enum NavigationType {
    /** http and https pages, opened outside the app. */
    WEB,
    /** mailto: addresses. */
    EMAIL,
    /** tel: numbers. */
    PHONE,
    /** nx:// screens of the app itself (see {@link NavigatorUrl}). */
    NAVIGATOR;

    /**
     * @return the kind of the URL, or null when its scheme is none of the known ones
     */
    public static NavigationType typeForUrl(String url) {
        if (url == null) {
            return null;
        }
        int colon = url.indexOf(':');
        // A colon at index 0 means an empty scheme, and -1 means there is none. Both give null.
        if (colon <= 0) {
            return null;
        }
        String scheme = url.substring(0, colon).toLowerCase(Locale.US);
        switch (scheme) {
            case "http":
            case "https":
                return WEB;
            case "mailto":
                return EMAIL;
            case "tel":
                return PHONE;
            case NavigatorUrl.SCHEME:
                return NAVIGATOR;
            default:
                return null;
        }
    }
}
