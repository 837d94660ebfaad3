/*
 * Renders the flat list of side-navigation rows and keeps four badge counts (contacts, unread
 * notifications, messages, invitations) that it draws next to matching rows. Contacts,
 * notification and invitation counts are fetched on background tasks and stored on the UI thread,
 * while the message count is read synchronously. Each refresh ends in notifyDataSetChanged, which
 * also refreshes the parent expandable adapter given through setParent, so group headers can show
 * totals. loadView picks a row's count by comparing its title with string resources, and
 * loadThumbnail tints the icons of rows that have no launch_item key.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Appointment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.LoadableImageView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventExtrasAdapter extends JSONListAdapter implements Observer {

    static final String TAG = EventExtrasAdapter.class.getSimpleName();
    static final boolean DEBUG = DebugConstants.DEBUG_EVENT_EXTRAS;

    /**
     * Each count is the last value stored by its update method and stays zero until the first
     * fetch completes.
     */
    private int notificationsBadgeCount;
    private int messagesBadgeCount;
    int contactsBadgeCount;
    int invitationsBadgeCount;

    /**
     * Set by the expandable adapter's constructor; while null, notifyDataSetChanged refreshes only
     * this list.
     */
    private EventExtrasExpandableAdapter parentAdapter;

    /**
     * The expandable adapter replaces this with its own shared setter; loadThumbnail falls back to
     * white only if it is set to null.
     */
    protected ColorSetter colorSetter = new ColorSetter();

    public EventExtrasAdapter(Context context, Model<JSONArray> jsonArray, int itemLayout, String[] binds, int[] ids, ImageBinder imageBinder) throws RuntimeException {
        super(context, jsonArray, itemLayout, binds, ids, imageBinder);

    }

    public void setParent(EventExtrasExpandableAdapter parentAdapter) {
        this.parentAdapter = parentAdapter;
    }

    /**
     * An empty formatted count hides the badge; any other text is shown exactly as given.
     */
    private void initBadgeView(EventExtrasViewHolder viewHolder, String badgeCount) {
        if (TextUtils.isEmpty(badgeCount)) {
            viewHolder.badgeView.setVisibility(View.GONE);
        } else {
            viewHolder.badgeView.setVisibility(View.VISIBLE);
            viewHolder.badgeView.setText(badgeCount);
        }
    }

    @Override
    public void loadView(ViewHolder viewHolder, JSONObject data, int position) {
        // A null holder or row gets no binding at all, not even the base text and image binding.
        if (viewHolder == null || data == null) {
            return;
        }

        super.loadView(viewHolder, data, position);

        // Layouts without a list_item_badge view leave badgeView null and skip all badge handling.
        if (((EventExtrasViewHolder) viewHolder).badgeView != null) {
            try {
                // getString throws when "title" or "nxurl" is missing; such a row shows no badge.
                String itemTitle = data.getString("title");
                String itemNxUrl = data.getString("nxurl");
                // The titles come from string resources, so a row matches only if its title equals
                // the current locale's text exactly.
                Context context = ApplicationDelegate.getContext();
                String contactsTitle = context.getString(R.string.side_nav_my_items_my_contacts);
                String eventCompassTitle = context.getString(R.string.side_nav_my_items_activity_feed);
                String messagesTitle = context.getString(R.string.side_nav_my_items_my_messages);
                String myScheduleTitle = context.getString(R.string.side_nav_my_items_my_schedule);

                if (DEBUG) CCLogger.log(TAG, "loadView", "Loading view for itemTitle = " + itemTitle
                        + ", notificationsBadgeCount = " + notificationsBadgeCount);
                // The checks run in order and the first match wins, so a row titled as contacts
                // never reaches the URL test below.
                if (!TextUtils.isEmpty(itemTitle) && itemTitle.equals(contactsTitle)) {
                    initBadgeView((EventExtrasViewHolder) viewHolder, BadgeCounter.getCountString(contactsBadgeCount));
                } else if (!TextUtils.isEmpty(itemTitle) && itemTitle.equals(eventCompassTitle) ||
                        !TextUtils.isEmpty(itemNxUrl) && itemNxUrl.contains("nx://eventCompass")) {
                    // the event compass item is matched by title or by its nx url
                    initBadgeView((EventExtrasViewHolder) viewHolder, BadgeCounter.getCountString(notificationsBadgeCount));
                } else if (!TextUtils.isEmpty(itemTitle) && itemTitle.equals(messagesTitle)) {
                    initBadgeView((EventExtrasViewHolder) viewHolder, BadgeCounter.getCountString(messagesBadgeCount));
                } else if (!TextUtils.isEmpty(itemTitle) && itemTitle.equals(myScheduleTitle) && Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
                    initBadgeView((EventExtrasViewHolder) viewHolder, BadgeCounter.getCountString(invitationsBadgeCount));
                } else {
                    ((EventExtrasViewHolder) viewHolder).badgeView.setVisibility(View.GONE);
                }
            } catch (JSONException ex) {
                CCLogger.error(TAG, "loadView: unable to add badge");
                ((EventExtrasViewHolder) viewHolder).badgeView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected ViewHolder bindViewHolder(View convertView) {
        // The badge view is looked up once here and cached in the holder, so loadView can reuse it
        // on recycled rows.
        ViewHolder viewHolder = super.bindViewHolder(convertView, new EventExtrasViewHolder());
        ((EventExtrasViewHolder) viewHolder).badgeView = (TextView) convertView.findViewById(mobile.appr0Xok3vFUX.R.id.list_item_badge);
        return viewHolder;
    }

    public void updateContactsBadgeView() {
        if (DEBUG) CCLogger.log(TAG, "updateContactsBadgeView", "Updating badge view for contacts...");
        // The count is computed off the UI thread; onPostExecute runs on the UI thread, so the
        // field write and the redraw happen there.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // show the count from friend requests
                return Appointment.unreadFriendRequests().size();
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (DEBUG) CCLogger.log(TAG, "updateContactsBadgeView", "Result: " + result);
                // Storing the count before notifying means both this list and the parent headers
                // redraw with the new value.
                contactsBadgeCount = result;
                notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Counts all notifications that are in the UNREAD state.
     */
    public void updateNotificationsBadgeView() {
        if (DEBUG) CCLogger.log(TAG, "updateNotificationsBadgeView", "Updating badge view for notifications...");
        new NamedAsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doNamedInBackground(Void... params) {
                // The count covers notifications in the UNREAD state only; as with contacts, it is
                // stored and the lists redraw on the UI thread.
                return Notification.NotificationState.UNREAD.getCount();
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (DEBUG) CCLogger.log(TAG, "updateNotificationsBadgeView", "Result: " + result);
                notificationsBadgeCount = result;
                notifyDataSetChanged();
            }

        }.execute();
    }

    public void updateMessagesBadgeView() {
        // This runs synchronously on the caller's thread, and the cast narrows the aggregate to
        // int.
        PendingNotificationsCount counter = PendingNotificationsCount.getInstance();
        messagesBadgeCount = (int) counter.aggregate();
        notifyDataSetChanged();
    }

    public void updateInvitationsBadgeView() {
        // With the feature off, no task starts and the previous count is left unchanged.
        if (!Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
            return;
        }

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // show the count from appointments (invitations in the left nav)
                return Appointment.upcomingAppointments().size();
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (DEBUG) CCLogger.log(TAG, "updateInvitationsBadgeView", "Result: " + result);
                invitationsBadgeCount = result;
                notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public void notifyDataSetChanged() {
        // Propagating to the parent keeps the collapsed group headers, whose badges sum these
        // counts, in step with the rows.
        super.notifyDataSetChanged();
        if (parentAdapter != null) {
            parentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        if (DEBUG) CCLogger.log(TAG, "update", "Notification state updated");
        // Any change reported by an observed object starts a new unread-notification count; both
        // arguments are ignored.
        updateNotificationsBadgeView();
    }

    /**
     * For example, contacts 2, messages 3, invitations 1 and notifications 4 give 6 without the
     * activity feed and 10 with it.
     */
    public int getTotalBadgeCount(boolean includeActivityFeed) {
        int count = contactsBadgeCount + messagesBadgeCount + invitationsBadgeCount;
        return includeActivityFeed ? count + notificationsBadgeCount : count;
    }

    public int getNotificationsBadgeCount() {
        return notificationsBadgeCount;
    }

    public void setColorSetter(ColorSetter colorSetter) {
        this.colorSetter = colorSetter;
    }

    // override loadthumbnail to set the icons color
    @Override
    protected void loadThumbnail(LoadableImageView image, JSONObject data) {
        // Only rows without a launch_item key are tinted, so launch-item icons keep their own
        // colours. When no loadable exists or the load fails, the image is made invisible, so the
        // row keeps its layout space.
        ILoadable loadable = getLoadable(data);

        // When tinting the "My Items" icons, use the color attribute.
        // Don't do this for other icons, like EventCompass
        if (loadable != null) {
            if (isMyItem(data)) {
                if (colorSetter != null) {
                    loadable.setThemedTintColor(colorSetter.getIconLabelColor());
                } else {
                    loadable.setThemedTintColor(Color.WHITE);
                }
            }
        }

        if (loadable != null && image.load(loadable)) {
            image.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isMyItem(JSONObject data) {
        // Any row carrying a launch_item key, whatever its value, is not treated as a My Items
        // entry.
        return !data.has("launch_item");
    }

    /**
     * Holder for storing references to the individual views in the layout
     */
    public static class EventExtrasViewHolder extends ViewHolder {
        /**
         * Null when the row layout has no badge view.
         */
        public TextView badgeView;
    }

}
