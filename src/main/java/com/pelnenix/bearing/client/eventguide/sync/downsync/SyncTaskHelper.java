package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.util.CCLogger;

/**
 * Shared steps of the sync tasks.
 */
public final class SyncTaskHelper {
    private static final String TAG = SyncTaskHelper.class.getSimpleName();

    /**
     * Message.what of the message a finished task sends; its data names the task under "task".
     */
    public static final int MSG_SYNC_DONE = 100;

    private SyncTaskHelper() {
    }

    /**
     * Tells replyTo that the task has finished; does nothing without a Messenger.
     */
    public static void sendDoneMessage(ISyncTask task, Messenger replyTo) {
        if (replyTo == null) {
            return;
        }
        // No target Handler is needed; the message goes through the Messenger.
        Message message = Message.obtain(null, MSG_SYNC_DONE);
        Bundle data = new Bundle();
        // The runtime class name, so an AttendeeSync reports "AttendeeSync" and not "TableSync".
        data.putString("task", task.getClass().getSimpleName());
        message.setData(data);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            CCLogger.warn(TAG, "sendDoneMessage", e);
        }
    }
}
