/*
 * Checks an event access code typed by the user with the server and, on success, stores the
 * returned database URL on the event. performSubmitEventCode builds the check-access URL from the
 * event's oid and posts the code with the local access token. The HTTP callback reports each stage
 * to the supplied ListenerCallback: onStart when the request begins, then onSuccess or
 * onConnectionError. On success it saves the database URL, closes the dialog if one was given and
 * hands the parsed JSON to onSuccess.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCodeClickListener implements DialogInterface.OnClickListener
{
	private static final String TAG = EventCodeClickListener.class.getSimpleName();
	private final Event event;
	private ListenerCallback callback;

	public EventCodeClickListener(Event event, ListenerCallback callback){
		this.event = event;
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which){}


	/**
	 * The dialog may be null, in which case the dismiss step is skipped. The event code is sent
	 * exactly as given.
	 */
	public void performSubmitEventCode(final DialogFragment checkEventAccessDialog, final String eventCode)
	{
		CompassUriBuilder uri = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_CHECK_EVENT_ACCESS, event.getOid());
		String url = uri.toString();
		JSONObject post = generateCheckEventAccessPost(eventCode);
		CompassHttpClient.getInstance().post(url, post, new HttpClientResultCallback(){
			@Override
			public void didStartRequest() {
				callback.onStart(EventCodeClickListener.this, event);
			}

			@Override
			public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
				// Only String results are handled; any other result type gets neither onSuccess
				// nor onConnectionError.
				if (result instanceof String) {
					try {
						JSONObject jsonObject = JSONObjectInstrumentation.init(result.toString());
						if (DebugConstants.DEBUG) {
							CCLogger.log(TAG, "onSuccess: event code validated.  response=" + result);
						}
						// store database url
						processResultOfRequest(statusCode, jsonObject);
						if(checkEventAccessDialog != null) {
							checkEventAccessDialog.dismiss();
						}
						callback.onSuccess(EventCodeClickListener.this, jsonObject, event);
					} catch (JSONException e) {
						// A response that is not valid JSON is only logged, and the listener is
						// not told.
						CCLogger.error(TAG, "Problem parsing JSON: " + e.getLocalizedMessage());
					}
				}
			}

			@Override
			public void didFinishWithError(HubError hubError) {
				CCLogger.error(TAG, "onFailure", "generic failure on result check event access. error: " , new Throwable(hubError.getMessage()));
				// The status passed on is the ordinal of the error's status-code enum, not an HTTP
				// status number.
				callback.onConnectionError(EventCodeClickListener.this, hubError.getStatusCode().ordinal(), new Throwable(hubError.getMessage()), event);
			}
		});
	}

	/**
	 * Builds the request body with two keys, short_code and access_token. If a put fails, the
	 * error is logged and the partly filled object is still returned.
	 */
	protected JSONObject generateCheckEventAccessPost(String eventCode){
		JSONObject post = new JSONObject();
		try {
			post.put("short_code", eventCode);
			post.put("access_token", AuthenticationHelper.getLocalAccessToken());
		} catch (JSONException e) {
			CCLogger.error(TAG, "generateInviteRequestPost:", "failed to generate invite request post", e);
		}
		return post;
	}

	@SuppressLint("DefaultLocale")
	private void processResultOfRequest(int statusCode, JSONObject result){
		// optString returns an empty string when the key is absent, and that value is saved as it
		// is.
		String databaseUrl = result.optString("database_url");

		try
		{
			event.setDatabaseUrl(databaseUrl);
			event.save();
		} catch (Exception e)
		{
			CCLogger.error(TAG, "processResultOfRequest",
					String.format("Error - could not save event database url. event = %s, statusCode = %s, result = %s. Error message = %s",
							event,
							statusCode,
							result,
							e.getLocalizedMessage()),
					e);
		}
	}

	public interface ListenerCallback {
		public void onStart(EventCodeClickListener clickListener, Event event);
		public void onConnectionError(EventCodeClickListener clickListener, int statusCode, Throwable error, Event event);
		public void onSuccess(EventCodeClickListener clickListener, JSONObject serverMessage, Event event);
	}
}
