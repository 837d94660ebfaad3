package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.model.Invitation;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Changes the user's schedule: puts sessions on it and takes them off, saves and deletes the
 * user's appointments with their invitees, and stores answers to invitations. Each change is
 * written to the event database, sent to the hub when the user is signed in, and announced with
 * the local broadcast {@link #ACTION_SCHEDULE_UPDATED}, on which open schedule pages reload.
 */
public class MyScheduleHandler {
    private static final String TAG = MyScheduleHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /** Result code: the change was made. */
    public static final int RESULT_OK = 0;
    /** Result code: nothing was changed (no such item, or the database refused). */
    public static final int RESULT_FAILED = 1;

    public static final String ACTION_SCHEDULE_UPDATED = "com.pelnenix.schedule.updated";

    /**
     * Puts the session on the schedule.
     *
     * @return {@link #RESULT_OK} or {@link #RESULT_FAILED}
     */
    public static int addToSchedule(Session session) {
        ScheduleItem item = new ScheduleItem();
        item.put("name", session.getName());
        item.put("start_datetime", session.getAsString("start_datetime"));
        item.put("end_datetime", session.getAsString("end_datetime"));
        item.put("entity_table_name", "activities");
        item.put("entity_record_oid", session.getOid());
        item.put("is_editable", Boolean.TRUE);
        try {
            save(item, null);
            return RESULT_OK;
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "addToSchedule", e);
            return RESULT_FAILED;
        }
    }

    /**
     * Takes the record (for example a session of "activities") off the schedule.
     *
     * @return {@link #RESULT_OK}, or {@link #RESULT_FAILED} when it was not on the schedule
     */
    public static int removeFromSchedule(String tableName, String entityRecordOid) {
        List<ScheduleItem> items = SyncObject.findByCriteria(ScheduleItem.class,
                "entity_table_name = ? AND entity_record_oid = ?", new String[]{tableName, entityRecordOid}, null);
        for (ScheduleItem item : items) {
            remove(item);
        }
        return items.isEmpty() ? RESULT_FAILED : RESULT_OK;
    }

    /**
     * Saves the item (a new one gets an oid). With invitees (attendee JSON keyed by attendee oid,
     * each with its "ident"), the user becomes the organizer when there are any, attendees no
     * longer invited lose their invitation and newly invited ones get a pending one.
     */
    public static void save(ScheduleItem item, Map<String, JSONObject> invitees) {
        boolean isNew = item.getOid() == null;
        if (isNew) {
            item.setOid(UUID.randomUUID().toString());
            item.setCreatedAt(new Date());
        }
        item.setUpdatedAt(new Date());
        JSONArray idents = new JSONArray();
        if (invitees != null) {
            Set<String> invited = new HashSet<String>();
            for (JSONObject attendee : invitees.values()) {
                invited.add(attendee.optString("ident"));
                idents.put(attendee.optString("ident"));
            }
            item.put("organizer", invited.isEmpty() ? null : User.getInstance().getIdent());
            for (ScheduleItemInvitee invitee : SyncObject.findByCriteria(ScheduleItemInvitee.class,
                    "schedule_item_oid = ?", new String[]{item.getOid()}, null)) {
                if (!invited.remove(invitee.getAsString("ident"))) {
                    invitee.delete();
                }
            }
            for (String ident : invited) {
                ScheduleItemInvitee invitee = new ScheduleItemInvitee();
                invitee.setOid(UUID.randomUUID().toString());
                invitee.put("schedule_item_oid", item.getOid());
                invitee.put("ident", ident);
                invitee.put("state", ScheduleItemInvitee.State.PENDING.value());
                invitee.save();
            }
        }
        item.save();
        JSONObject record = item.toJSON();
        try {
            record.put("invitee_idents", idents);
        } catch (JSONException e) {
            CCLogger.error(TAG, "save", e);
        }
        send(isNew ? "POST" : "PUT", CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS, isNew ? null : item.getOid(), record);
        scheduleChanged();
    }

    /**
     * Deletes the item and its invitations.
     */
    public static void remove(ScheduleItem item) {
        for (ScheduleItemInvitee invitee : SyncObject.findByCriteria(ScheduleItemInvitee.class,
                "schedule_item_oid = ?", new String[]{item.getOid()}, null)) {
            invitee.delete();
        }
        item.delete();
        send("DELETE", CompassUriBuilder.UrlType.V3_SCHEDULE_ITEMS, item.getOid(), null);
        scheduleChanged();
    }

    /**
     * Stores the answer to an invitation.
     */
    public void updateInviteeState(ScheduleItemInvitee invitee, ScheduleItemInvitee.State state) {
        invitee.put("state", state.value());
        invitee.setUpdatedAt(new Date());
        invitee.save();
        send("PUT", CompassUriBuilder.UrlType.V3_SCHEDULE_ITEM_INVITEES, invitee.getOid(), invitee.toJSON());
        scheduleChanged();
    }

    /**
     * Stores the user's answer to the invitation to the schedule item the row stands for.
     */
    public void updateInvitationState(Invitation invitation, ScheduleItemInvitee.State state) {
        ScheduleItemInvitee invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(
                User.getInstance().getIdent(), invitation.getOid());
        if (invitee != null) {
            updateInviteeState(invitee, state);
        }
    }

    /**
     * @return the nx:// URL of the item's detail screen
     */
    public String getNxUrlForScheduleItem(ScheduleItem item) {
        return Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", "schedule_items")
                .appendQueryParameter("oid", item.getOid()).toString();
    }

    /**
     * Marks the schedule as changed and tells open schedule pages to reload.
     */
    public static void scheduleChanged() {
        MyScheduleUpdateStatus.getInstance().setUpdated(Boolean.TRUE);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent(ACTION_SCHEDULE_UPDATED));
    }

    /**
     * Sends a change to the hub collection of the selected event (to the record when oid is
     * given); only for a signed-in user. The answer is not needed.
     */
    public static void send(String method, CompassUriBuilder.UrlType type, String oid, JSONObject record) {
        String eventOid = Event.getSelectedEventOid();
        if (!AuthenticationHelper.isAuthenticated() || eventOid == null) {
            return;
        }
        CompassUriBuilder url = new CompassUriBuilder(type, eventOid);
        if (oid != null) {
            url.appendPath(oid);
        }
        String link = url.appendAccessToken().toString();
        if (DEBUG) {
            CCLogger.debug(TAG, "send", method + " " + link);
        }
        if ("DELETE".equals(method)) {
            CompassHttpClient.getInstance().delete(link, null);
        } else if ("PUT".equals(method)) {
            CompassHttpClient.getInstance().put(link, record, null);
        } else {
            CompassHttpClient.getInstance().post(link, record, null);
        }
    }
}
