package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.gallery.GalleryDispatchActivity;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleItemController;
import com.pelnenix.bearing.client.eventguide.settings.SettingsActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns URLs into Intents. An nx:// URL opens {@link GuideActivity}, which shows the screen's
 * fragment (named by {@link GuideActivity#EXTRA_FRAGMENT_CLASS}) with the URL's query parameters
 * as its arguments (an appointment's detail opens {@link MyScheduleItemController}, nx://gallery
 * {@link GalleryDispatchActivity}); web pages,
 * email addresses and phone numbers go to the apps that handle them.
 */
public class IntentBuilder {

    private static final String TAG = IntentBuilder.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NAVIGATOR;

    /** The fragment class that shows each nx:// host. Hosts not listed open GuideActivity's home. */
    private static final Map<String, String> FRAGMENT_CLASSES = new HashMap<String, String>();

    static {
        FRAGMENT_CLASSES.put("contacts", "com.pelnenix.bearing.client.eventguide.controller.ContactListFragment");
        FRAGMENT_CLASSES.put("notes", "com.pelnenix.bearing.client.eventguide.controller.MyNotesListFragment");
        FRAGMENT_CLASSES.put("notifications", "com.pelnenix.bearing.client.eventguide.controller.NotificationsFragment");
        FRAGMENT_CLASSES.put("detail", "com.pelnenix.bearing.client.eventguide.detail.DetailFragment");
        FRAGMENT_CLASSES.put("share", "com.pelnenix.bearing.client.socialsharing.ShareFragment");
        FRAGMENT_CLASSES.put("mySchedule", "com.pelnenix.bearing.client.eventguide.schedule.MyScheduleHostFragment");
        FRAGMENT_CLASSES.put("inbox", "com.pelnenix.bearing.client.eventguide.messaging.InboxFragment");
        FRAGMENT_CLASSES.put("eventCompass", "com.pelnenix.bearing.client.eventguide.eventcompass.EventCompassFragment");
        FRAGMENT_CLASSES.put("leadsList", "com.pelnenix.bearing.client.eventguide.controller.LeadsListFragment");
        FRAGMENT_CLASSES.put("attendees", "com.pelnenix.bearing.client.eventguide.attendees.AttendeeListFragment");
        FRAGMENT_CLASSES.put("schedule", "com.pelnenix.bearing.client.eventguide.schedule.ScheduleFragment");
        FRAGMENT_CLASSES.put("socialWall", "com.pelnenix.bearing.client.eventguide.controller.SocialWallFragment");
    }

    /**
     * @return whether the app opens the URL through {@link #buildIntentFromUrl}: an nx:// screen,
     * a web page, an email address or a phone number. Other links are left to the system.
     */
    public static boolean isSupportedURL(String url) {
        // The same test as buildIntentFromUrl, so true here means that method will not throw
        // NullIntentException.
        return NavigationType.typeForUrl(url) != null;
    }

    /**
     * @return the Intent that opens the URL
     * @throws NullIntentException when the URL is none of the kinds in {@link NavigationType}
     */
    public Intent buildIntentFromUrl(Context context, String url) throws NullIntentException {
        NavigationType type = NavigationType.typeForUrl(url);
        if (type == null) {
            throw new NullIntentException("No intent for url " + url);
        }
        switch (type) {
            // The URL goes to the system unchanged; if no app handles it, startActivity throws
            // ActivityNotFoundException, not NullIntentException.
            case WEB:
                return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            case EMAIL:
                return new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            case PHONE:
                return new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            default:
                return buildBaseActivityIntentFromNxUrl(context, url);
        }
    }

    /**
     * @return the Intent that shows the nx:// URL's screen in {@link GuideActivity}: the URL as
     * data, each query parameter as a string extra, and the screen's fragment class when the host
     * has one
     */
    public Intent buildBaseActivityIntentFromNxUrl(Context context, String nxUrl) {
        Intent intent = new Intent(context, GuideActivity.class);
        // The full URL is kept as data; AccessHandler reads it back as the current screen's URL.
        intent.setData(Uri.parse(nxUrl));
        NavigatorUrl url = new NavigatorUrl(nxUrl);
        for (Map.Entry<String, String> parameter : url.getQueryParameters().entrySet()) {
            intent.putExtra(parameter.getKey(), parameter.getValue());
        }
        // A missing or unknown host adds no fragment class, so GuideActivity shows its home, where
        // AccessHandler offers to join the attendee list.
        String fragmentClass = url.getHost() == null ? null : FRAGMENT_CLASSES.get(url.getHost());
        if (fragmentClass != null) {
            // Put after the query parameters, so it wins over a parameter with the same key.
            intent.putExtra(GuideActivity.EXTRA_FRAGMENT_CLASS, fragmentClass);
        }
        // Each setClass below replaces the target class; the hosts they check exclude one another.
        ScheduleItem appointment = findAppointment(url);
        if (appointment != null) {
            // An appointment's detail has its own screen, which also lists its invitees.
            intent.setClass(context, MyScheduleItemController.class);
            // Passed as an extra, so ScheduleItem has to be Parcelable or Serializable.
            intent.putExtra("schedule_item", appointment);
        }
        if ("gallery".equals(url.getHost())) {
            intent.setClass(context, GalleryDispatchActivity.class);
        }
        if ("settings".equals(url.getHost())) {
            // The game settings are a framework PreferenceFragment, in their own host, for the open event.
            intent.setClass(context, SettingsActivity.class);
            // The event selected when the Intent is built, not when the activity starts.
            intent.putExtra(ActiveEventHelper.EXTRA_ACTIVE_EVENT, Event.getSelectedEvent());
        }
        if (DEBUG) {
            CCLogger.log(TAG, "buildBaseActivityIntentFromNxUrl", nxUrl + " -> " + fragmentClass);
        }
        return intent;
    }

    /**
     * @return the appointment (a schedule item that is not a session's) that an
     * nx://detail?tableName=schedule_items URL shows, or null
     */
    private static ScheduleItem findAppointment(NavigatorUrl url) {
        // Host and tableName are checked before the lookup, so other URLs cost no query.
        String oid = url.getQueryParameters().get("oid");
        if (!"detail".equals(url.getHost()) || oid == null
                || !"schedule_items".equals(url.getQueryParameters().get("tableName"))) {
            return null;
        }
        ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        // Items linked to the activities table are sessions and keep the generic detail screen.
        return item == null || "activities".equals(item.getAsString("entity_table_name")) ? null : item;
    }
}
