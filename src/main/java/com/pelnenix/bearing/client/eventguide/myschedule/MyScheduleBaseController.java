/*
 * Shared base for schedule screens that hold a map of invitations keyed by attendee oid. The map
 * is filled from saved instance state when present; otherwise initInviteesList fills it from the
 * intent's schedule item and an optional pre-populated invitee. On save the map is written out as
 * a JSON string. The active event is restored and saved through ActiveEventHelper, which calls
 * back into getActiveEvent and setActiveEvent. getInvitations hands out the live map, so changes
 * made by callers are kept and saved.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MyScheduleBaseController extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext, InvitationListContainer {

    private static final String TAG = MyScheduleBaseController.class.getSimpleName();
    private static final String INVITATIONS = "invitations";
    protected Event event;
    protected Map<String, JSONObject> invitations = new HashMap<>();
    /** Whether the invitations came back from saved state, so the intent's are not read again. */
    private boolean invitationsRestored;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        // The flag is set only when the whole saved string parses. After a JSONException the
        // intent's invitations are read as well, and putAll overwrites any keys already restored.
        if (savedInstanceState != null && savedInstanceState.getString(INVITATIONS) != null) {
            try {
                JSONObject saved = JSONObjectInstrumentation.init(savedInstanceState.getString(INVITATIONS));
                for (Iterator<String> oids = saved.keys(); oids.hasNext(); ) {
                    String oid = oids.next();
                    invitations.put(oid, saved.getJSONObject(oid));
                }
                invitationsRestored = true;
            } catch (JSONException e) {
                CCLogger.error(TAG, "onCreate", "Saved invitations have bad data -- not using.", e);
            }
        }
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_simple_toolbar;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        ActiveEventHelper.saveActiveEvent(bundle, this);
        // Stored as one JSON object whose keys are oids, the same shape onCreate parses back.
        bundle.putString(INVITATIONS, JSONObjectInstrumentation.toString(new JSONObject(invitations)));
    }

    @Override
    public Map<String, JSONObject> getInvitations() {
        return invitations;
    }

    @Override
    public void removeInvitation(String oid) {
        // An oid not in the map is ignored.
        invitations.remove(oid);
    }

    /**
     * MyScheduleAddController calls this from a background task. The intent must carry extras,
     * since getExtras() is used without a null check.
     */
    protected void initInviteesList() {
        if (invitationsRestored) {
            return;
        }

        ScheduleItem item = getIntent().getExtras().getParcelable("schedule_item");
        if (null != item) {
            // Invitations already on the item go in first, so the pre-populated invitee below
            // replaces an item entry with the same oid.
            invitations.putAll(item.getInvitees());
        }

        // Check and add prepopulated attendee
        String prepopulatedAttendeeJSON = getIntent().getExtras().getString("prepopulate_invitee");
        JSONObject prepopulatedAttendee = null;
        String prepopulatedAttendeeOid = null;
        if (!TextUtils.isEmpty(prepopulatedAttendeeJSON)) {
            try {
                prepopulatedAttendee = JSONObjectInstrumentation.init(prepopulatedAttendeeJSON);
                prepopulatedAttendeeOid = prepopulatedAttendee.getString("oid");
            } catch (JSONException e) {
                CCLogger.error(TAG, "updateInviteesList", "Pre-populated Attendee has bad data -- not using.", e);
            }
        }
        // The invitee is added only when its JSON parsed and has a non-empty "oid". getString
        // throws if the key is missing, which leaves the oid null.
        if ((prepopulatedAttendee != null) && (!TextUtils.isEmpty(prepopulatedAttendeeOid))) {
            invitations.put(prepopulatedAttendeeOid, prepopulatedAttendee);
        }

    }

    @Override
    public Event getActiveEvent() {
        return this.event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

}
