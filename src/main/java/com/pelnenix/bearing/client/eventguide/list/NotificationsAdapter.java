/*
 * Binds rows of a notifications cursor to list items. Each row shows its message, a relative or
 * dated timestamp, an unread marker with bold text, and an action icon when the row has a
 * navigation URL. onBindViewHolder moves the one shared cursor to the row, styles it, and then
 * reads the rows above and below to choose vertical padding, so the cursor position changes during
 * each bind. Tapping a row with a URL starts an intent built either from a web URL or from the
 * app's own URL form, through one lazily created listener shared by all rows.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobile.appr0Xok3vFUX.R;

/**
 * Provides notification list adapter
 *
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {
    /**
     * Shared by every bind, which repositions it. It may be null, which getItemCount reports as an
     * empty list.
     */
    private Cursor cursor;
    /**
     * Full and half padding in pixels, read once per adapter. adjustRowPadding uses the full value
     * at the list ends and where read and unread rows meet, and the half value elsewhere.
     */
    private int padding = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.notifications_list_item_padding);
    private int paddingHalf = ApplicationDelegate.getContext().getResources().getDimensionPixelSize(R.dimen.notifications_list_item_padding_half);
    private View.OnClickListener onClickListener;

    /**
     * Initialize the dataset of the Adapter.
     *
     * @param cursor The dataset to populate the Adapter
     */
    public NotificationsAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * Provide a reference to the views for each data item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View unreadIcon;
        TextView notificationContent;
        View actionIcon;
        TextView timestamps;
        View contentContainer;

        public ViewHolder(View v) {
            super(v);
            unreadIcon = v.findViewById(R.id.notification_unread_icon);
            notificationContent = (TextView)v.findViewById(R.id.notification_content);
            actionIcon = v.findViewById(R.id.notification_action_icon);
            timestamps = (TextView)v.findViewById(R.id.notification_timestamps);
            contentContainer = v.findViewById(R.id.content);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.notifications_list_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Synchronized so that two binds on this adapter cannot interleave their cursor moves; each
     * read relies on the position set just before it.
     */
    @Override
    public synchronized void onBindViewHolder(ViewHolder holder, int position) {
        cursor.moveToPosition(position);

        // A row is unread only when its state parses to UNREAD; any other value is styled as read.
        boolean isUnread = Notification.NotificationState.fromString(cursor.getString(cursor.getColumnIndex("notification_state"))) == Notification.NotificationState.UNREAD;
        String navigationUrl = cursor.getString(cursor.getColumnIndex("nx_url"));
        // A null or empty nx_url makes the row not navigable: it gets no action icon, disabled and
        // unclickable content, and no listener.
        boolean isNavigatable = !TextUtils.isEmpty(navigationUrl);

        if (isUnread) {
            holder.itemView.setBackgroundResource(android.R.color.white);
            holder.unreadIcon.setVisibility(View.VISIBLE);
            holder.notificationContent.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            // Read rows clear the background, so a recycled view that was unread does not keep its
            // white background.
            holder.itemView.setBackground(null);
            // INVISIBLE rather than GONE keeps the icon's space, so the text starts at the same
            // place in read and unread rows.
            holder.unreadIcon.setVisibility(View.INVISIBLE);
            holder.notificationContent.setTypeface(Typeface.DEFAULT);
        }

        holder.actionIcon.setVisibility(isNavigatable ? View.VISIBLE :
                View.INVISIBLE);
        holder.contentContainer.setEnabled(isNavigatable);
        holder.contentContainer.setClickable(isNavigatable);
        holder.contentContainer.setOnClickListener(isNavigatable ?
                getOnClickListener() : null);
        // The URL is carried on the view's tag for the shared listener to read. It is set even
        // when null, so a recycled view drops the previous row's URL.
        holder.contentContainer.setTag(navigationUrl);
        holder.notificationContent.setText(cursor.getString(cursor.getColumnIndex("message")));
        holder.timestamps.setText(getTimestampText(cursor.getString(cursor.getColumnIndex("published_at"))));

        // Called last because it moves the cursor away from this row to its neighbours.
        adjustRowPadding(holder.contentContainer, position, isUnread);
    }

    public View.OnClickListener getOnClickListener() {
        // Created on first use and then reused; every navigable row shares it, and it takes its
        // target from the clicked view's tag.
        if (onClickListener == null) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null tag fails instanceof, so a tap on a view without a URL does nothing.
                    if (v.getTag() instanceof String) {
                        String url = (String)v.getTag();
                        Context context = v.getContext();

                        IntentBuilder intentBuilder = new IntentBuilder();
                        // http and https URLs go through buildIntentFromUrl, and a
                        // NullIntentException means the tap does nothing. Any other string is
                        // handed to buildBaseActivityIntentFromNxUrl as an in-app URL.
                        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                            try {
                                context.startActivity(intentBuilder.buildIntentFromUrl(context, url));
                            } catch (NullIntentException e) {
                            }
                        } else {
                            context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), url));
                        }
                    }
                }
            };
        }
        return onClickListener;
    }

    /**
     * Uses half padding above and below by default and full padding at the list ends or where read
     * and unread rows meet. Example with states [unread, unread, read]: row 0 gets full top and
     * half bottom; row 1 gets half top and full bottom, since the row below is READ; row 2 gets
     * full top, since the row above is UNREAD, and full bottom as the last row.
     */
    private void adjustRowPadding(View view, int position, boolean isCurrentPositionUnread) {
        int topPadding = paddingHalf;
        int bottomPadding = paddingHalf;
        // UNKNOWN stands in for a missing neighbour so the boundary checks do not match at the
        // ends; the position checks cover the ends.
        Notification.NotificationState notificationStateAbove = Notification.NotificationState.UNKNOWN;
        Notification.NotificationState notificationStateBelow = Notification.NotificationState.UNKNOWN;

        if (position - 1 >= 0) {
            cursor.moveToPosition(position - 1);
            notificationStateAbove = Notification.NotificationState.fromString(cursor.getString(cursor.getColumnIndex("notification_state")));
        }

        if (position + 1 < cursor.getCount()) {
            cursor.moveToPosition(position + 1);
            notificationStateBelow = Notification.NotificationState.fromString(cursor.getString(cursor.getColumnIndex("notification_state")));
        }

        if (position == 0 || (!isCurrentPositionUnread && notificationStateAbove == Notification.NotificationState.UNREAD)) {
            topPadding = padding;
        }

        if (position == cursor.getCount() - 1 || (isCurrentPositionUnread && notificationStateBelow == Notification.NotificationState.READ)) {
            bottomPadding = padding;
        }

        view.setPadding(0, topPadding, 0, bottomPadding);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * A method for swap cursor based on the adapter's standard
     *
     * @param cursor The dataset to populate the Adapter
     */
    public void swapCursor(Cursor cursor) {
        // Redraws all rows through notifyDataSetChanged; a null cursor shows an empty list.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /**
     * Format timestamp for display as follows:
     *  If posted less than 1 hour ago: "Few seconds ago","? min ago"
     *  If posted less than 24 hours ago: "? hour(s) ago"
     *  If posted before last 24 hours: Day of week, day of month and month (e.g. Mon, 03 Nov)
     *
     * @param dateStr specifies the date time string that needs to be converted
     * @return a format of date, time or ago string
     */
    protected String getTimestampText(String dateStr) {
        Resources res = ApplicationDelegate.getContext().getResources();
        // Returns null when no resources are available.
        if (res == null) {
            return null;
        }
        // published_at is parsed as a UTC date string, and the seconds elapsed since then choose
        // the format.
        Date date = SyncDateHelper.getDate(dateStr, DateFormatterConstants.UTC_TZ);
        long elapsedSeconds = DateUtility.getElapsedTimeInSecondsSinceCreation(date);
        String text;
        if (elapsedSeconds < 60L) {
            text = res.getString(com.pelnenix.bearing.R.string.notification_timestamps_few_seconds);
        } else if (elapsedSeconds < 3600L) {
            // Integer division truncates: 3599 seconds gives 59 minutes and 7199 seconds gives 1
            // hour. The count both selects the plural form and fills its placeholder.
            int minute = (int) (elapsedSeconds / 60L);
            text = res.getQuantityString(R.plurals.notification_timestamps_minute, minute, minute);
        } else if (elapsedSeconds < 86400L) {
            int hour = (int) (elapsedSeconds / 3600L);
            text = res.getQuantityString(R.plurals.notification_timestamps_hour, hour, hour);
        } else {
            // At 86400 seconds or more, the date is shown with the pattern "EEE, dd MMM" in the
            // device's default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM", Locale.getDefault());
            text = sdf.format(date);
        }

        return text;
    }
}
