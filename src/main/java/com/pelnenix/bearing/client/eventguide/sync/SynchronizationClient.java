package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.TableSync;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's sync with the hub. Writes the hub did not take (upsync items) wait in a queue and are
 * sent again, in order, at the start of the next sync; the downsync manager then brings the
 * selected event's tables and the signed-in user up to date.
 */
public class SynchronizationClient {
    private static final String TAG = SynchronizationClient.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    /**
     * Created lazily by getInstance.
     */
    private static SynchronizationClient instance;

    /**
     * A concurrent queue, because items may be enqueued from any thread while a sync sends them.
     */
    private final ConcurrentLinkedQueue<QueuedShareItem> upsyncQueue = new ConcurrentLinkedQueue<QueuedShareItem>();
    private final DownsyncManager downsyncManager = new DownsyncManager();

    /**
     * Synchronized so that two threads can never get two instances.
     */
    public static synchronized SynchronizationClient getInstance() {
        if (instance == null) {
            instance = new SynchronizationClient();
        }
        return instance;
    }

    public DownsyncManager getDownsyncManager() {
        return downsyncManager;
    }

    public void enqueueUpsyncItem(QueuedShareItem item) {
        upsyncQueue.add(item);
    }

    /**
     * Sends the queued items in order; stops at the first one the hub does not take, which stays
     * first in the queue. An item the hub answers with a client error (4xx) is dropped: sending it
     * again would not change the answer.
     */
    void sendUpsyncQueue() {
        QueuedShareItem item;
        // Peek first and poll only once the item is settled, so a failed item stays at the head.
        while ((item = upsyncQueue.peek()) != null) {
            CompassHttpResult result = CompassHttpClient.getInstance().send(item.getMethod(), item.getUrl(),
                    item.getBody() != null ? item.getBody().toString() : null);
            int status = result.getStatusCode();
            // An error outside 400..499 keeps the item and ends the run. For example, 503 stays
            // queued and 404 is dropped. An answer without an error is taken.
            if (result.getError() != null && (status < 400 || status >= 500)) {
                CCLogger.warn(TAG, "sendUpsyncQueue", item.getMethod() + " " + item.getUrl() + " not taken, status " + status);
                return;
            }
            upsyncQueue.poll();
        }
    }

    /**
     * Runs the whole sync of the selected event: the upsync queue, every table of the event, and
     * the signed-in user.
     */
    public class DownsyncManager {

        public void sync() {
            // The queued writes are sent before any table is fetched, even when no event is
            // selected.
            sendUpsyncQueue();
            if (Event.getSelectedEventOid() == null) {
                return;
            }
            try {
                // Every table of the event database. A null event means the selected event, and a
                // null flag means it cannot be stopped.
                new TableSync(null, null, TableSync.eventTables()).sync();
                // The user is synced only when someone is signed in.
                if (AuthenticationHelper.isAuthenticated()) {
                    new UserSync().sync();
                }
            } catch (InterruptedException e) {
                CCLogger.warn(TAG, "sync", "interrupted");
            }
            if (DEBUG) CCLogger.log(TAG, "sync", "done");
        }
    }
}
