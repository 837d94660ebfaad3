package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One download job of the sync: it runs blocking on a worker thread, can be told to stop, and
 * may report to a Messenger when done.
 */
public interface ISyncTask {

    void sync() throws InterruptedException;

    /**
     * replyTo may be null, in which case nothing is reported.
     */
    void sync(Messenger replyTo) throws InterruptedException;

    /**
     * Asks the task to stop.
     */
    void interrupt();
}
