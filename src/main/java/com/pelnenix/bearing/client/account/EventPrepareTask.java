package com.pelnenix.bearing.client.account;

import android.os.AsyncTask;

import com.pelnenix.util.CCLogger;

import java.util.concurrent.TimeUnit;

/**
 * Hands the download of the event chosen at sign-in to the event download service once
 * {@link AuthenticationController} is bound to it (its countDownLatch opens). If the binding does
 * not come within {@link #BIND_TIMEOUT_SECONDS}, the download is reported as failed.
 */
public class EventPrepareTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = EventPrepareTask.class.getSimpleName();
    /**
     * How long the task waits for the download service to be bound.
     */
    private static final long BIND_TIMEOUT_SECONDS = 30;

    private final AuthenticationController controller;

    public EventPrepareTask(AuthenticationController controller) {
        this.controller = controller;
    }

    @Override
    protected Void doInBackground(String... eventOids) {
        try {
            // await() returns false when 30 seconds pass and the latch is still closed.
            if (controller.countDownLatch.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // eventOids[0] must be given. Only the first event is used.
                controller.sendMessageToEventDownloadService(eventOids[0]);
                return null;
            }
        } catch (InterruptedException e) {
            CCLogger.warn(TAG, "doInBackground", "interrupted");
        }
        // Reached on a timeout or an interrupt. Both report the download as failed.
        controller.sendEventPrepareFailedBroadcast(eventOids[0]);
        return null;
    }
}
