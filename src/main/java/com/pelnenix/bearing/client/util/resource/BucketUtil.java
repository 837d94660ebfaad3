package com.pelnenix.bearing.client.util.resource;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;

/**
 * Turns the asset addresses the hub hands out into URLs the app can download.
 */
public class BucketUtil {

    private BucketUtil() {
    }

    /**
     * @param thumbUrl a photo's {@code asset_thumb_url}: a full URL, or a path in the hub's asset
     *                 storage (with or without a leading slash).
     * @return the full URL of the thumbnail; {@code null} for an empty value.
     */
    public static String parseThumbBucketFlag(String thumbUrl) {
        if (TextUtils.isEmpty(thumbUrl)) {
            return null;
        }
        // A value that already has a scheme is treated as a full URL and returned unchanged.
        if (Uri.parse(thumbUrl).getScheme() != null) {
            return thumbUrl;
        }
        String base = ApplicationSettings.getHubBaseUrl();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // Base "B/" with "a/t.jpg" or "/a/t.jpg" both give "B/a/t.jpg", with exactly one slash.
        return base + (thumbUrl.startsWith("/") ? "" : "/") + thumbUrl;
    }
}
