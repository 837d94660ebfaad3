/*
 * Fills the session detail layout for the detail screen. initModelObject loads the session by oid
 * and keeps it in a field that every other method reads. loadCard and loadRelatedObjects use that
 * field without a null check, so initModelObject must have found a session before they run.
 * loadCard adds the time, location and reminder button; loadRelatedObjects adds one clickable row
 * per subsession, and taps go to the host's shared click listener. When the detail view or
 * fragment is missing (InstantiationException), the error is only logged and the rest of that step
 * is skipped.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.detail.OnBuildCallback;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.List;

import mobile.appr0Xok3vFUX.R;

/**
 * Builds the detail screen of a session (table "activities"): name, time, location, reminder,
 * description and its subsessions, each of which opens its own detail screen.
 */
public class SessionLayoutBuilder extends DetailLayoutBuilder {
    private static final String TAG = SessionLayoutBuilder.class.getSimpleName();

    private Session session;

    public SessionLayoutBuilder() {
    }

    public SessionLayoutBuilder(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<SessionLayoutBuilder> CREATOR = new Parcelable.Creator<SessionLayoutBuilder>() {
        @Override
        public SessionLayoutBuilder createFromParcel(Parcel in) {
            return new SessionLayoutBuilder(in);
        }

        @Override
        public SessionLayoutBuilder[] newArray(int size) {
            return new SessionLayoutBuilder[size];
        }
    };

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_session;
    }

    @Override
    public SyncObject getModelObject() {
        return session;
    }

    /**
     * The session stays null when no row has that oid; getCardTitle and
     * getDetailTextForModelObject allow for that, the loading steps do not.
     */
    @Override
    public SyncObject initModelObject(String oid) {
        session = SyncObject.findFirstByOid(Session.class, oid);
        return session;
    }

    @Override
    public String getDetailTextForModelObject() {
        // A missing session or a missing description both give an empty string, never null.
        String text = session == null ? null : session.getAsString("activity_description");
        return text == null ? "" : text;
    }

    @Override
    public String getCardTitle() {
        return session == null ? null : session.getName();
    }

    /**
     * Adds the time and the location under the title, and the session's reminder button.
     */
    @Override
    protected void loadCard() {
        super.loadCard();
        try {
            View detail = getDetailViewSafely();
            TextView time = (TextView) detail.findViewById(R.id.list_item_subtitle);
            // An empty or missing start leaves the subtitle blank, and the end is formatted only
            // together with a start, so a session with only an end shows no time.
            String start = session.getAsString("start_datetime");
            time.setText(TextUtils.isEmpty(start) ? ""
                    : DateUtility.formatDisplayableStartAndEndDate(start, session.getAsString("end_datetime")));
            // The hosting detail fragment sets up the location and the reminder button; both calls
            // are skipped if getDetailViewSafely threw.
            getDetailFragmentSafely().setupLocation(session.getAsString("location_name"));
            getDetailFragmentSafely().setupRemindableButton(session);
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", e.getMessage());
        }
    }

    /**
     * Lists the subsessions; a tap opens the subsession's detail screen.
     */
    @Override
    protected void loadRelatedObjects() {
        try {
            View detail = getDetailViewSafely();
            ViewGroup list = (ViewGroup) detail.findViewById(R.id.detail_subsessions);
            List<Session> subsessions = session.getSubsessions();
            // The header is hidden when there are no subsessions, so an empty list shows neither a
            // header nor rows.
            detail.findViewById(R.id.detail_subsessions_header).setVisibility(subsessions.isEmpty() ? View.GONE : View.VISIBLE);
            OnBuildCallback host = getDetailFragmentSafely();
            // The sharing button is set up whether or not the session has subsessions.
            host.setupSharingButton();
            for (Session subsession : subsessions) {
                // Each row is inflated with attachToRoot false to take the list's layout params,
                // then added by addView below.
                ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_contact_element, list, false);
                ((TextView) row.findViewById(R.id.list_item_title)).setText(subsession.getName());
                String start = subsession.getAsString("start_datetime");
                ((TextView) row.findViewById(R.id.list_item_subtitle)).setText(TextUtils.isEmpty(start) ? ""
                        : DateUtility.formatDisplayableStartAndEndDate(start, subsession.getAsString("end_datetime")));
                row.setTag(Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", "activities")
                        .appendQueryParameter("oid", subsession.getOid()).build().toString());
                row.setOnClickListener(host.getSharedClickListener());
                list.addView(row);
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadRelatedObjects", e.getMessage());
        }
    }
}
