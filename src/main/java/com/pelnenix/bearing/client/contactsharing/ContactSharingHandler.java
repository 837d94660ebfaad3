package com.pelnenix.bearing.client.contactsharing;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's contacts at the selected event on the hub (v3/events/EVENT/contacts):
 * refreshes the local contacts from it, answers pending contact requests and names the screen of
 * a contact.
 */
public class ContactSharingHandler {

    private static final String TAG = ContactSharingHandler.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    /**
     * @return the hub URL of the contact (with the access token)
     */
    public static String contactUrl(String contactOid) {
        // Needs a selected event. The contact oid becomes one path segment after "contacts".
        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_CONTACTS, Event.getSelectedEventOid())
                .appendPath(contactOid).appendAccessToken().toString();
    }

    /**
     * @return the body that sets a contact's status on the hub
     */
    public static JSONObject statusBody(Contact.Status status) {
        try {
            // The body uses the constant's name; for example, accepted gives
            // {"contact":{"status":"accepted"}}.
            return new JSONObject().put("contact", new JSONObject().put("status", status.name()));
        } catch (JSONException e) {
            // Putting a string under a non-null name does not fail, so this is never expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the user's contacts from the hub and stores those that are new or changed; the
     * callback hears the result on the main thread.
     */
    public void refreshContacts(final HttpClientResultCallback callback) {
        // Built on the calling thread, so the event selected at the time of the call is the one
        // used.
        final String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_CONTACTS, Event.getSelectedEventOid())
                .appendAccessToken().toString();
        new AsyncTask<Void, Void, CompassHttpResult>() {
            @Override
            protected void onPreExecute() {
                callback.didStartRequest();
            }

            @Override
            protected CompassHttpResult doInBackground(Void... params) {
                CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
                // Contacts are stored only from a successful answer that is a JSON object.
                if (result.getError() == null && result.getResult().getObject() instanceof JSONObject) {
                    JSONArray items = ((JSONObject) result.getResult().getObject()).optJSONArray("items");
                    // A missing "items" stores nothing. Entries that are not objects come through
                    // as null, and store() skips them.
                    for (int i = 0; items != null && i < items.length(); i++) {
                        store(items.optJSONObject(i));
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(CompassHttpResult result) {
                if (result.getError() != null) {
                    callback.didFinishWithError(result.getError());
                } else {
                    callback.didFinishRequest(result.getStatusCode(), result.getHeaders(), result.getResult().getObject());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saves the hub's contact when a column differs from the stored one, so an unchanged contact
     * does not notify the contacts list again.
     */
    private static void store(JSONObject json) {
        // A contact without an oid cannot be matched to a stored one, so it is skipped.
        if (json == null || json.optString("oid", "").isEmpty()) {
            return;
        }
        Contact stored = Contact.getContact(json.optString("oid"));
        Contact contact = stored != null ? stored : new Contact();
        // A new contact is always saved.
        boolean changed = stored == null;
        for (String column : contact.propertyNames()) {
            // The primary key is never overwritten. Columns that are absent from the JSON keep
            // their stored value.
            if (Contact.PK.equals(column) || !json.has(column)) {
                continue;
            }
            // JSON null becomes null. Anything else is compared as text, so the number 3 matches a
            // stored "3".
            String value = json.isNull(column) ? null : json.opt(column).toString();
            // The comparison handles null on either side.
            if (value == null ? contact.getAsString(column) != null : !value.equals(contact.getAsString(column))) {
                contact.put(column, value);
                changed = true;
            }
        }
        if (changed) {
            if (DEBUG) CCLogger.debug(TAG, "store", "contact " + contact.getOid());
            contact.save();
        }
    }

    /**
     * @return the nx URL of the contact's detail screen, or null without an oid
     */
    public String getNxUrlForContact(String contactOid) {
        if (contactOid == null || contactOid.isEmpty()) {
            return null;
        }
        return new CompassUriBuilder().encodedPath("nx://detail")
                .appendQueryParameter("tableName", "contacts")
                .appendQueryParameter("oid", contactOid).toString();
    }

    public void acceptPendingEntityConnection(String contactOid, HttpClientResultCallback callback) {
        CompassHttpClient.getInstance().put(contactUrl(contactOid), statusBody(Contact.Status.accepted), callback);
    }

    public void ignorePendingEntityConnection(String contactOid, HttpClientResultCallback callback) {
        CompassHttpClient.getInstance().put(contactUrl(contactOid), statusBody(Contact.Status.ignored), callback);
    }

    /**
     * @return whether the attendee (by contact id) or contact is a confirmed contact of the user
     */
    public boolean isAContact(String tableName, String oid) {
        // Only the attendees and contacts tables are checked. An attendee's oid is looked up as a
        // contact id.
        if (!"attendees".equals(tableName) && !"contacts".equals(tableName)) {
            return false;
        }
        Contact contact = Contact.getContact(oid);
        return contact != null && contact.getStatusEnum() == Contact.Status.accepted;
    }
}
