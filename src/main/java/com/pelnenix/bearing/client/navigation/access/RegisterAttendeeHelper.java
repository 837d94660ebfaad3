/*
 * Runs the attendee-registration request and reports its progress through three hooks that
 * subclasses supply. registerAttendee calls didStart synchronously, then asks the user singleton
 * to associate the currently selected event. It calls didFinish when the request completes, or
 * didFail with the error when it fails.
 */
package com.pelnenix.bearing.client.navigation.access;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * This class handles registering a user as an attendee of an event
 */
public abstract class RegisterAttendeeHelper
{
	private static final String TAG = RegisterAttendeeHelper.class.getSimpleName();

	protected void registerAttendee(boolean shouldShowProgressDialog)
	{
		// didStart runs before the request is issued, so subclasses can show progress ahead of any
		// network callback.
		didStart();

		HttpClientResultCallback associateCallback = new HttpClientResultCallback()
		{
			@Override
			public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
			{
				if(DebugConstants.DEBUG) CCLogger.log(RegisterAttendeeHelper.TAG,"didFinishRequest: result" + result);
				// Any completed request counts as success, whatever its status code or result.
				didFinish();
			}

			@Override
			public void didStartRequest()
			{

			}

			@Override
			public void didFinishWithError(HubError hubError)
			{
				CCLogger.error(RegisterAttendeeHelper.TAG,"didFinishWithError: " + hubError.getMessage());
				didFail(hubError);
			}
		};

		// The event used is whichever one is selected at call time, not one passed in by the
		// caller.
		User.getInstance().associateEvent(Event.getSelectedEventOid(), associateCallback);
	}

	public abstract void didStart();

	protected abstract void didFinish();

	protected abstract void didFail(HubError error);
}
