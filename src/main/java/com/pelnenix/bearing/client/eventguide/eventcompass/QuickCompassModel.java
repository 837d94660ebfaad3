/*
 * Picks one kind of content for a quick compass view. buildResults runs up to three local database
 * queries in priority order and returns the first non-empty set. It records which kind it returned
 * with isHappeningNow or isUpcoming. The first query gets the newest unread notification published
 * at or after getDateNow(-5, GMT). The second is the inherited buildWhatsHappeningNowQuery(false).
 * The last is the earliest upcoming activity the user bookmarked, scheduled or set a reminder for.
 * The superclass's JSON data travels across parcels as one string after the superclass fields, so
 * readFromParcel and writeToParcel must keep matching order.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickCompassModel extends EventCompassModel {	
	private static final String TAG = QuickCompassModel.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_QUICK_COMPASS;
	
	/**
	 * buildNotificationsQuery fills the %s with a timestamp string. Rows in the READ state are
	 * excluded, and LIMIT 1 keeps only the newest by published_at.
	 */
	private static final String SELECT_NOTIFICATIONS_QUERY = "SELECT pk AS _id, oid, message, notification_state, published_at" + " FROM notifications" + 
			" WHERE notification_state != '" + Notification.NotificationState.READ + "'" + 
			" AND published_at >= '%s'" +
			" ORDER BY published_at DESC" + 
			" LIMIT 1";
	
	private boolean isHappeningNow;
	private boolean isUpcoming;

	public QuickCompassModel() {
		super();
	}
	
	public QuickCompassModel(Parcel in) {
		this();
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() { return 0;}

    @SuppressWarnings("deprecation")
	@Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);

        String dataString = in.readString();

        // A null string means data was null when written, so data is left as is. A parse failure
        // is logged and likewise leaves data untouched.
        if (dataString != null) {
	        try {
	            this.data = JSONArrayInstrumentation.init(dataString);
	        } catch (JSONException e) {
	        	CCLogger.error(TAG, "readFromParcel:", "failed to parse data from parcel", e);
	        }
        }
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        // A null data field is written as a null string, because readFromParcel always reads one.
        if (this.data != null)
            parcel.writeString(!(this.data instanceof JSONArray) ? this.data.toString() : JSONArrayInstrumentation.toString(this.data));
        else
            parcel.writeString(null);
    }
	
	public static final Parcelable.Creator<QuickCompassModel> CREATOR
    = new Parcelable.Creator<QuickCompassModel>() {
			public QuickCompassModel createFromParcel(Parcel in) {
			    return new QuickCompassModel(in);
			}
			
			public QuickCompassModel[] newArray(int size) {
			    return new QuickCompassModel[size];
			}
	};
	
	@Override
	protected List<ContentValues> buildResults() {
		if (DEBUG) CCLogger.log(TAG, "buildResults", "Building results for " + User.getInstance().displayName());
		
		// Both flags are cleared first, so a build that returns notifications leaves neither set.
		this.isHappeningNow = false;
		this.isUpcoming = false;
		
		List<ContentValues> values = new ArrayList<ContentValues>();
		String query = buildNotificationsQuery();
		List<ContentValues> result = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
		// Notifications take priority. Once any match is found, neither activity query runs.
		if (!result.isEmpty()) {
			if (DEBUG) CCLogger.log(TAG, "buildResults", "Returning notifications results");
			
			// Add my notification to the model
			values.addAll(result);
		} else {
			query = buildWhatsHappeningNowQuery(false);
			result = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
			if (!result.isEmpty()) {
				if (DEBUG) CCLogger.log(TAG, "buildResults", "Returning happening now results");
				
				values.addAll(result);
				this.isHappeningNow = true;
			} else {
				if (DEBUG) CCLogger.log(TAG, "buildResults", "Returning upcoming results");
				
				// This is the last fallback and has no emptiness check. isUpcoming becomes true
				// even when this query returns no rows, so values can be empty.
				query = buildWhatsUpcomingNextQuery();
				result = StorageManager.getInstance().getDatabaseQueryHelper().
					resultsForQuery(query);
				values.addAll(result);
				this.isUpcoming = true;
			}
		}
		
		return values;
	}
	
	@Override
	protected void formatDateForDisplay(JSONObject object) {
		// Adds a display-ready startTime key next to start_datetime. Objects without
		// start_datetime, such as the notification rows whose select list lacks it, are left
		// unchanged.
		if (object.has("start_datetime")) {
			String startTime = object.optString("start_datetime");
			
			try {
				object.put("startTime", DateUtility.formatDisplayableStartDate(startTime));
			} catch (JSONException e) {
				CCLogger.error(TAG, "formatDateForDisplay", "failed to parse start time", e);
			}
		}
	}
	
	/**
	 * Query to retrieve unread notifications published in the last few minutes
	 */
	private String buildNotificationsQuery() {
		// The GMT timestamp from getDateNow(-5, ...) becomes the lower bound on published_at.
		return String.format(SELECT_NOTIFICATIONS_QUERY, getDateNow(-5, TimeZone.getTimeZone("GMT")));
	}
	
	/**
	Description: Query to choose the next upcoming activity that the user has bookmarked / scheduled / reminded:
		a) The user's bookmarked activities
		b) The user's scheduled activities
		c) The user's reminded activities
	* Only activities with the earliest start time at or after the current time are returned
	* Order by end time so that the activity with the nearest end time is the top result
	*/
	private String buildWhatsUpcomingNextQuery() {
		// The inner subquery repeats the outer activity filter to find the smallest start_datetime
		// at or after getDateNow(). The outer query then returns every saved activity with exactly
		// that start time, ordered by end_datetime. For example, saved activities starting at
		// 10:00, 10:00 and 11:00, all after now, yield both 10:00 rows, with the one ending first
		// on top. If none start after now, MIN is NULL and no row matches.
		return String.format("SELECT pk AS _id, oid, location_name, activity_name AS name, activity_code, start_datetime, end_datetime, asset_path, asset_url " + "FROM v_all_activities " +
								"WHERE (oid IN (SELECT entity_record_oid FROM bookmarks WHERE entity_table_name='activities') " +
								"OR oid IN (SELECT entity_record_oid FROM schedule_items WHERE entity_table_name='activities') " +
								"OR oid IN (SELECT entity_record_oid FROM reminders WHERE entity_table_name='activities')) " +

								"AND start_datetime = (SELECT MIN(start_datetime) FROM (" +
									"SELECT pk AS _id, oid, location_name, activity_name AS name, activity_code, start_datetime, end_datetime, asset_path, asset_url " + "FROM v_all_activities " +
									"WHERE (oid IN (SELECT entity_record_oid FROM bookmarks WHERE entity_table_name='activities') " +
									"OR oid IN (SELECT entity_record_oid FROM schedule_items WHERE entity_table_name='activities') " +
									"OR oid IN (SELECT entity_record_oid FROM reminders WHERE entity_table_name='activities'))" +
								") WHERE start_datetime >= '%s') ORDER BY end_datetime", getDateNow());
	}
	
	public boolean isHappeningNow() {
		return this.isHappeningNow;
	}
	
	public boolean isUpcoming() {
		return this.isUpcoming;
	}
}
