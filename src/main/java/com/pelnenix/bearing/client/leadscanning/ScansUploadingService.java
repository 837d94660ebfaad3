package com.pelnenix.bearing.client.leadscanning;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for uploading cached scans in the background.
 * First finds any scans where uploaded_at is null, uploads
 * them one at a time to their submit url,
 * and marks them uploaded, updating uploaded_at to the current time.
 */
public class ScansUploadingService extends IntentService {

	/**
	 * The class name is passed to IntentService as the worker thread name and is also used as the
	 * log tag.
	 */
	private static final String TAG = ScansUploadingService.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_SCANS_UPLOAD;

	/**
	 * Create an Intent for the uploading service.
	 * @param reason used as a tag in log messages for debugging
	 */
	public static Intent getServiceIntent(Context context, String reason) {
		final Intent serviceIntent = new Intent(context, ScansUploadingService.class);
		serviceIntent.putExtra("reason", reason);
		return serviceIntent;
	}
	
	/**
	 * Start this service (if feature is enabled).
	 * @param reason used as a tag in log messages for debugging
	 */
	public static void startService(Context context, String reason) {
		// When the feature is off, no intent is sent, so cached scans stay unsynced until a later
		// call with the feature on.
		if (ApplicationSettings.isFeatureEnabled("lead_retrieval")) {
			context.startService(getServiceIntent(context, reason));
		}
	}

	/**
	 * Required empty constructor.
	 */
	public ScansUploadingService() {
		super(TAG);
	}

	/**
	 * Finds and uploads all cached scans where uploaded_at is null.
	 * After each scan is successfully uploaded, uploaded_at is updated.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (DEBUG) CCLogger.log(TAG, "onHandleIntent", "reason is " + intent.getStringExtra("reason"));
		// Every path below closes this database, including the early return for an empty list.
		final ScansDatabase db = new ScansDatabase(this);
		List<Scan> scans = db.getUnsyncedScans();
		if (scans.size() == 0) {
			db.close();
			return;
		}
		
		// Scans are read again after the upload so that only the ones that failed or were skipped
		// count toward the follow-up.
		uploadPendingScans(db);
		
		scans = db.getUnsyncedScans();
		final int remainingScanCount = scans.size();
		if (remainingScanCount != 0) {
			if (DEBUG) CCLogger.log(TAG, "onHandleIntent", "setting follow-up alarm for remaining " + remainingScanCount + " scans");
			// set the alarm to follow up once more in 11 minutes
			final PendingIntent pi = PendingIntent.getService(this, 0, getServiceIntent(this, "follow-up"), PendingIntent.FLAG_IMMUTABLE);
			final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// 660000 ms is 11 minutes. The wakeup type fires even while the device sleeps, and
			// elapsed time ignores wall clock changes.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 660000, pi);
		}
		
		db.close();
	}
	
	/**
	 * Uploads the scans one at a time, blocking this worker thread. A scan is marked uploaded only
	 * after a response arrives within the timeout.
	 */
	protected void uploadPendingScans(ScansDatabase db) {
		final List<Scan> scans = db.getUnsyncedScans();
		final int scansCount = scans.size();
		if (scansCount == 0) return;
		
		if (DEBUG) CCLogger.log(TAG, "uploadPendingScans", "uploading " + scansCount + " pending scans");
		for (final Scan scan : scans) {
			// A scan with no submit URL is skipped without being marked, so it stays unsynced and
			// keeps the follow-up alarm scheduled.
			if (scan.getSubmitUrl() == null) {
				CCLogger.error(TAG, "uploadPendingScans", "scan " + scan.getId() + " submit url is null");
				continue;
			}
			
			if (DEBUG) CCLogger.log(TAG, "uploadPendingScans", "uploading scan " + scan.getId() + " to " + scan.getSubmitUrl());
			final RequestFuture<JSONObject> future = RequestFuture.newFuture();
			final JsonObjectRequest request = new JsonObjectRequest(scan.getSubmitUrl(), scan.getLeadRequestJson(), future, future);
			NetworkQueue.getInstance().getRequestQueue().add(request);
			try {
				// Each upload waits up to 10 seconds, so a batch of n scans can block for about
				// 10n seconds.
				final JSONObject response = future.get(10, TimeUnit.SECONDS);
				
				if (ApplicationSettings.isFeatureEnabled("lead_retrieval_updates")) {
					// get and update reconciled data in our db
					final String firstName = parseReconciledData("first_name", response);
					if (firstName != null) {
						scan.setFirstName(firstName);
					}
					final String lastName = parseReconciledData("last_name", response);
					if (lastName != null) {
						scan.setLastName(lastName);
					}
					final String employer = parseReconciledData("organization_name", response);
					if (employer != null) {
						scan.setOrganizationName(employer);
					}
				
				}	
				
				if (DEBUG) CCLogger.verbose(TAG, "uploadPendingScans", "uploaded scan " + scan.getId() + ", response was " + response);
			}
			catch (InterruptedException e) {
				if (DEBUG) CCLogger.warn(TAG, "uploadPendingScans", "upload interrupted for scan " + scan.getId());
				// Every failure leaves uploaded_at null, so the scan is retried on the next run.
				continue;
			}
			catch (ExecutionException e) {
				if (DEBUG) CCLogger.warn(TAG, "uploadPendingScans", "upload failed for scan " + scan.getId() + ": " + e.getLocalizedMessage());
				continue;
			}
			catch (TimeoutException e) {
				if (DEBUG) CCLogger.warn(TAG, "uploadPendingScans", "upload timed out for scan " + scan.getId());
				continue;
			}
			// This is reached only after a successful response. The reconciled names set above are
			// saved together with the timestamp.
			scan.setUploadedAt(System.currentTimeMillis());
			db.updateScan(scan);
		}
		if (DEBUG) CCLogger.verbose(TAG, "uploadPendingScans", "done uploading");
	}
	
	/**
	 * Returns lead.reconciled_data[jsonKey], or null when the response or the key is missing, the
	 * value is JSON null, or parsing throws.
	 */
	String parseReconciledData(String jsonKey, JSONObject response) {
		String toReturn = null;
		try {
			if (response != null) {
				// getJSONObject throws instead of returning null when "lead" is absent, so that
				// case ends in the catch block below.
				final JSONObject lead = response.getJSONObject("lead");
				if (lead != null) {
					final JSONObject reconciledData = lead.getJSONObject("reconciled_data");
					if (reconciledData != null && !reconciledData.isNull(jsonKey)) {
						toReturn = reconciledData.getString(jsonKey);
					}
				}
			}
		}
		catch (JSONException e) {
			if (DEBUG) CCLogger.error(TAG, "parseReconciledData", "failed parsing json, response = " + response);
		}
		
		return toReturn;
	}
}
