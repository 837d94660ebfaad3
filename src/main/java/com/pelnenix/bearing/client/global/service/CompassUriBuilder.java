package com.pelnenix.bearing.client.global.service;

import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;

/**
 * Builds hub URLs: each {@link UrlType} is a path under the hub base URL
 * ({@link ApplicationSettings#getHubBaseUrl()}), to which callers add path segments and query
 * parameters. The no-argument builder starts empty and serves for app-internal nx:// URLs.
 */
public class CompassUriBuilder {

    /**
     * The hub resources the app talks to; a "%s" in a path takes the event oid.
     */
    public enum UrlType {
        V3_EVENT_FETCH_SCOPED_URL("v3/events"),
        V3_CHECK_EVENT_ACCESS("v3/events/%s/access"),
        V3_EVENT_CHALLENGES("v3/events/%s/challenges"),
        V3_GAME_PLAYER("v3/events/%s/player"),
        V3_USER_DOWNLOADS("v3/user/downloads"),
        V3_USER_EVENTS("v3/user/events"),
        V3_SHARES_URL("v3/shares"),
        V3_NOTES_URL("v3/notes"),
        V3_CHECKIN_URL("v3/checkins"),
        V3_PHOTO_UPLOAD_URL("v3/photos"),
        V3_SOCIAL_ONE_TAP("v3/one_tap"),
        V3_TRACKED_EVENTS("v3/tracked_events"),
        OAUTH_AUTHORIZE("oauth/authorize"),
        OAUTH_TOKEN("oauth/token"),
        USER_SIGN_UP("users/sign_up"),
        USER_CONFIRMATION("users/confirmation"),
        V3_EVENT_CONTACTS("v3/events/%s/contacts"),
        V3_SURVEYS("v3/surveys"),
        V3_SURVEY_ANSWER_SETS("v3/surveys/%s/answer_sets"),
        V3_SURVEY_ANSWERS("v3/surveys/%s/answers"),
        V3_USER("v3/user"),
        V3_SCHEDULE_ITEMS("v3/events/%s/schedule_items"),
        V3_SCHEDULE_ITEM_INVITEES("v3/events/%s/schedule_item_invitees"),
        V3_BOOKMARKS("v3/events/%s/bookmarks"),
        V3_SHARE_COMMENTS("v3/shares/%s/comments");

        private final String path;

        UrlType(String path) {
            this.path = path;
        }
    }

    private final Uri.Builder builder;

    public CompassUriBuilder() {
        builder = new Uri.Builder();
    }

    public CompassUriBuilder(UrlType type) {
        this(type, null);
    }

    public CompassUriBuilder(UrlType type, String eventOid) {
        // The oid is encoded before it fills "%s", so a "/" or "?" in it stays inside one segment.
        // Paths with "%s" need an oid; a path without "%s" drops a given oid, as format ignores
        // extra arguments.
        String path = eventOid != null ? String.format(type.path, Uri.encode(eventOid)) : type.path;
        // appendEncodedPath keeps the slashes of the type path as separators and adds it below any
        // path of the base URL.
        builder = Uri.parse(ApplicationSettings.getHubBaseUrl()).buildUpon().appendEncodedPath(path);
    }

    /**
     * The URL that lists the sign-in challenges of an event; answers go back with the
     * authorized redirect.
     */
    public static String getAuthenticationUrl(String eventOid, String redirectUrl) {
        // appendQueryParameter encodes the redirect URL, so its own "?" and "&" do not split the
        // query.
        return new CompassUriBuilder(UrlType.V3_EVENT_CHALLENGES, eventOid)
                .appendQueryParameter("authorized_redirect", redirectUrl)
                .toString();
    }

    /**
     * Host (and port) of the web event guide, which the hub serves.
     */
    public static String getOnlineEventGuideBaseUrl() {
        // Only the authority, without scheme or path; null when the base URL has none.
        return Uri.parse(ApplicationSettings.getHubBaseUrl()).getEncodedAuthority();
    }

    /**
     * Adds the signed-in user's token as "access_token"; adds nothing when nobody is signed in.
     */
    public CompassUriBuilder appendAccessToken() {
        String token = AuthenticationHelper.getLocalAccessToken();
        // An empty token counts as signed out, so no empty access_token parameter is sent.
        if (token != null && !token.isEmpty()) {
            builder.appendQueryParameter("access_token", token);
        }
        return this;
    }

    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    public CompassUriBuilder appendPath(String segment) {
        // Encodes the segment, "/" included, so it always adds exactly one segment.
        builder.appendPath(segment);
        return this;
    }

    public CompassUriBuilder appendEncodedPath(String segment) {
        // Takes the text as already encoded; its slashes start new segments.
        builder.appendEncodedPath(segment);
        return this;
    }

    public CompassUriBuilder encodedPath(String path) {
        // Replaces the whole path, the type path included.
        builder.encodedPath(path);
        return this;
    }

    @Override
    public String toString() {
        return builder.build().toString();
    }
}
