package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.detail.OnBuildCallback;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.InvitationListContainer;
import com.pelnenix.bearing.client.eventguide.myschedule.InvitedByUpdateTask;
import com.pelnenix.bearing.client.eventguide.myschedule.InviteeListUpdateTask;
import com.pelnenix.bearing.client.eventguide.myschedule.StatusButtonInitTask;
import com.pelnenix.bearing.client.eventguide.myschedule.model.InvitationsModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONObject;

import java.util.Map;

import mobile.appr0Xok3vFUX.R;

/**
 * Builds the detail screen of one of the user's schedule items (an appointment, table
 * "schedule_items"): its name and time, the user's answer when the user is invited (status
 * button), who sent the invitation and the invitees with their answers. The invitees are those the
 * host activity holds ({@link InvitationListContainer}, e.g. MyScheduleItemController), otherwise
 * the item's stored ones; the list is rebuilt when an invitee's answer changes. Schedule items of a
 * session show the session instead (see DetailFragment).
 */
public class ScheduleItemLayoutBuilder extends DetailLayoutBuilder {
    /**
     * Tag for the log lines of this builder.
     */
    private static final String TAG = ScheduleItemLayoutBuilder.class.getSimpleName();

    private ScheduleItem item;

    public ScheduleItemLayoutBuilder() {
    }

    /**
     * Only the base builder's state comes from the parcel; item stays null until initModelObject
     * runs.
     */
    public ScheduleItemLayoutBuilder(Parcel in) {
        super(in);
    }

    /**
     * Parcelable needs this creator to rebuild the builder after the host saves it.
     */
    public static final Parcelable.Creator<ScheduleItemLayoutBuilder> CREATOR = new Parcelable.Creator<ScheduleItemLayoutBuilder>() {
        @Override
        public ScheduleItemLayoutBuilder createFromParcel(Parcel in) {
            return new ScheduleItemLayoutBuilder(in);
        }

        @Override
        public ScheduleItemLayoutBuilder[] newArray(int size) {
            return new ScheduleItemLayoutBuilder[size];
        }
    };

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_appointment;
    }

    @Override
    public SyncObject getModelObject() {
        return item;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        // getCardTitle and loadRelatedObjects allow a null item; getModelObject returns whatever
        // this lookup gave.
        item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        return item;
    }

    @Override
    public String getDetailTextForModelObject() {
        // A schedule item shows no description text.
        return "";
    }

    @Override
    public String getCardTitle() {
        return item == null ? null : item.getAsString("name");
    }

    /**
     * Adds the time under the title.
     */
    @Override
    protected void loadCard() {
        super.loadCard();
        try {
            TextView time = (TextView) getDetailViewSafely().findViewById(R.id.list_item_subtitle);
            String start = item.getAsString("start_datetime");
            // Without a start time the subtitle is cleared rather than formatted.
            time.setText(TextUtils.isEmpty(start) ? ""
                    : DateUtility.formatDisplayableStartAndEndDate(start, item.getAsString("end_datetime")));
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", e.getMessage());
        }
    }

    /**
     * Starts the tasks that fill the status button, the "invited by" card and the invitee list.
     */
    @Override
    protected void loadRelatedObjects() {
        try {
            View detail = getDetailViewSafely();
            Activity activity = getActivity(getDetailFragmentSafely());
            // The activity is null when the host is not a support Fragment or is detached; then no
            // task starts and no observer is registered.
            if (activity == null || item == null) {
                return;
            }
            StatusButtonInitTask statusTask = new StatusButtonInitTask(item,
                    (LinearLayout) detail.findViewById(R.id.detail_appointment_status), activity);
            if (Event.getSelectedEvent() != null) {
                // An answer changes the pending invitations (their page and badge).
                statusTask.setNotifyUri(new InvitationsModel().getContentUri());
            }
            statusTask.execute();
            new InvitedByUpdateTask(item, detail.findViewById(R.id.detail_invited_by_header),
                    detail.findViewById(R.id.detail_invited_by_card), activity).execute();
            // The list is filled first; the observer registered next rebuilds it on every later
            // change.
            loadInvitees(activity);
            observeInvitees(activity);
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadRelatedObjects", e.getMessage());
        }
    }

    /**
     * Null for any host that is not a support Fragment, and for a fragment not attached to an
     * activity.
     */
    private static Activity getActivity(OnBuildCallback host) {
        return host instanceof Fragment ? ((Fragment) host).getActivity() : null;
    }

    /**
     * Shows a row for each invitee, replacing the rows shown before.
     */
    private void loadInvitees(Activity activity) throws InstantiationException {
        View detail = getDetailViewSafely();
        // The host activity's invitations take the place of the item's stored invitees whenever
        // the activity is an InvitationListContainer.
        Map<String, JSONObject> invitations = (activity instanceof InvitationListContainer)
                ? ((InvitationListContainer) activity).getInvitations() : item.getInvitees();
        LinearLayout inviteesList = (LinearLayout) detail.findViewById(R.id.detail_invitees);
        // This method runs again on each change; without clearing, the rows of each run would pile
        // up.
        inviteesList.removeAllViews();
        // The header is hidden for an empty map, but the task still runs with it.
        detail.findViewById(R.id.detail_invitees_header).setVisibility(invitations.isEmpty() ? View.GONE : View.VISIBLE);
        new InviteeListUpdateTask(getLayoutInflater(), item, inviteesList, activity, invitations).execute();
    }

    /**
     * Rebuilds the invitee list when an invitation of the event changes (e.g. the user answers),
     * until the detail view leaves the screen.
     */
    private void observeInvitees(final Activity activity) throws InstantiationException {
        Event event = ActiveEventHelper.getActiveEvent(activity);
        // Without an active event there is no URI to observe, so the list is loaded only once.
        if (event == null) {
            return;
        }
        // onChange is posted to the main thread, where the rows may be rebuilt.
        final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                try {
                    loadInvitees(activity);
                } catch (InstantiationException e) {
                    CCLogger.warn(TAG, "observeInvitees", e.getMessage());
                }
            }
        };
        Uri invitees = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
        // notifyForDescendants is false, so only changes notified on this exact URI trigger a
        // rebuild.
        activity.getContentResolver().registerContentObserver(invitees, false, observer);
        // The observer holds the activity; unregistering on detach stops rebuilds once the view
        // has left the screen.
        getDetailViewSafely().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                activity.getContentResolver().unregisterContentObserver(observer);
                // The listener removes itself, so the observer is unregistered at most once.
                view.removeOnAttachStateChangeListener(this);
            }
        });
    }
}
