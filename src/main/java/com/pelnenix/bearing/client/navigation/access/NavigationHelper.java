package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

/**
 * Opens the detail screens of people.
 */
public class NavigationHelper {

    private static final String TAG = NavigationHelper.class.getSimpleName();

    private NavigationHelper() {
    }

    /**
     * Opens the profile of the attendee with the given ident (nx://detail of the attendees table,
     * which names attendees by their contact id).
     * Nothing opens when the event has no such attendee.
     */
    public static void navigateToAttendee(String contactIdent, Context context) {
        // Found by ident, but the URL below names the attendee by contact id, as the attendees
        // detail expects.
        Attendee attendee = SyncObject.findFirstByField(Attendee.class, "ident", contactIdent);
        if (attendee == null) {
            CCLogger.warn(TAG, "navigateToAttendee", "no attendee with ident " + contactIdent);
            return;
        }
        // appendQueryParameter percent-encodes the id; IntentBuilder turns each parameter back
        // into an extra.
        String nxUrl = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", "attendees")
                .appendQueryParameter("oid", attendee.getContactId())
                .build().toString();
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context should be an Activity.
        context.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, nxUrl));
    }
}
