package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The signed-in user, kept as the one row of the app database's users table (no row: nobody is
 * signed in, and {@link #getInstance()} gives an empty user). ident is the user's identity, the
 * one attendee records carry in their ident column. event_profiles holds the JSON object of the
 * user's profiles per event oid: {"EVENT_OID": {"attendee_oid": …, "is_blocked": bool,
 * "is_lead_gatherer": bool}}.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "users")
public class User extends SyncObject {

    public User() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("ident", String.class);
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("email", String.class);
        toReturn.put("can_preview_events", Boolean.class);
        toReturn.put("event_profiles", String.class);
        return toReturn;
    }

    /**
     * @return the stored user, or an empty one when nobody is signed in
     */
    public static User getInstance() {
        // Null criteria match any row. An empty table means nobody is signed in, so callers get a
        // blank user and never need a null check.
        User user = findFirstByCriteria(User.class, null);
        return user == null ? new User() : user;
    }

    public String getIdent() {
        return getAsString("ident");
    }

    /**
     * @return first and last name
     */
    public String displayName() {
        String first = getAsString("first_name");
        String last = getAsString("last_name");
        // Missing parts become empty and the trim drops the spare space. For example, first "Ana"
        // with no last name gives "Ana", and neither part gives "".
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }

    public boolean canPreviewEvents() {
        return Boolean.TRUE.equals(getAsBoolean("can_preview_events"));
    }

    /**
     * @return the user's profile in the event, or null when there is none
     */
    private JSONObject profileForEvent(String eventOid) {
        String profiles = getAsString("event_profiles");
        if (profiles == null || eventOid == null) {
            return null;
        }
        // A missing or unparsable event_profiles value reads as no profile, as does an entry for
        // the event that is not a JSON object.
        try {
            return new JSONObject(profiles).optJSONObject(eventOid);
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean hasProfileForEvent(String eventOid) {
        return profileForEvent(eventOid) != null;
    }

    /**
     * @return whether the user has joined the event, that is has a profile in it
     */
    public boolean isAssociatedWithEvent(String eventOid) {
        return hasProfileForEvent(eventOid);
    }

    public boolean isBlockedFromEvent(String eventOid) {
        JSONObject profile = profileForEvent(eventOid);
        // An absent is_blocked key reads as false.
        return profile != null && profile.optBoolean("is_blocked");
    }

    /**
     * @return the picture of the user's attendee profile in the selected event, or null
     */
    public ILoadable getUserIcon() {
        // This takes the first attendee row carrying the user's ident. Without an ident there is
        // nothing to match, so no query runs.
        Attendee profile = getIdent() == null ? null : findFirstByField(Attendee.class, "ident", getIdent());
        return profile == null ? null : profile.getIcon();
    }

    /**
     * @return the messaging id of the user's attendee profile in the selected event, or null
     */
    public String getMessagingId() {
        Attendee profile = getIdent() == null ? null : findFirstByField(Attendee.class, "ident", getIdent());
        return profile == null ? null : profile.getMessagingId();
    }

    public boolean isLeadGathererForSelectedEvent() {
        // When no event is selected the oid is null, which gives no profile and so false.
        JSONObject profile = profileForEvent(Event.getSelectedEventOid());
        return profile != null && profile.optBoolean("is_lead_gatherer");
    }

    //////////////////////////////////////////////////
    // hub calls

    /**
     * Registers the signed-in user as an attendee of the event on the hub (POST of the event oid
     * and the access token); the callback hears the answer.
     */
    public void associateEvent(String eventOid, HttpClientResultCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("event_oid", eventOid);
            body.put("access_token", AuthenticationHelper.getLocalAccessToken());
        } catch (JSONException e) {
            CCLogger.error(User.class.getSimpleName(), "associateEvent", e);
        }
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_EVENTS).toString();
        CompassHttpClient.getInstance().post(url, body, callback);
    }
}
