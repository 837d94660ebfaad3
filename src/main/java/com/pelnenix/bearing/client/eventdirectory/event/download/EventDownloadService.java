package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventRegistration;
import com.pelnenix.bearing.client.eventguide.sync.downsync.TableSync;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads events, one at a time: an event's database is filled with every table of the event
 * schema from the hub ({@link TableSync}), the event is marked downloaded and registered with the
 * hub as downloaded on this device. Clients bind to it and send a Message whose what is
 * {@link #TASK_DOWNLOAD} and whose obj is an {@link EventDownloadRequest}; a start intent with the
 * extra {@link #EXTRA_EVENT_OID} asks the same. The event is the selected one while its tables
 * come; after a failure the earlier selection is back. The end is told by the local broadcasts
 * {@link #ACTION_DOWNLOAD_COMPLETE} or {@link #ACTION_DOWNLOAD_ERROR} with the event's oid, and
 * the directory hears "com.pelnenix.eventDataChanged" whenever the event's download state
 * ({@link EventCache}) changes.
 */
public class EventDownloadService extends Service {
    private static final String TAG = EventDownloadService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_EVENT_DIRECTORY;

    public static final int TASK_DOWNLOAD = 3;
    public static final String EXTRA_EVENT_OID = "EventDownloadService.Extra.EventOid";
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.pelnenix.event.DownloadComplete";
    public static final String ACTION_DOWNLOAD_ERROR = "com.pelnenix.event.DownloadError";

    /**
     * One worker thread, so downloads run one at a time in the order asked. Each one switches the
     * globally selected event while its tables sync.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * This runs on the main looper, so enqueue and its queued state happen on the main thread.
     * Only the download itself runs on the executor.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Any other message, or an obj of another type, falls to the default Handler, which
            // does nothing with it.
            if (msg.what == TASK_DOWNLOAD && msg.obj instanceof EventDownloadRequest) {
                enqueue(((EventDownloadRequest) msg.obj).getEventOid());
            } else {
                super.handleMessage(msg);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_EVENT_OID)) {
            enqueue(intent.getStringExtra(EXTRA_EVENT_OID));
        }
        // The intent is not redelivered if the process is killed, so downloads still waiting then
        // are dropped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    private void enqueue(final String eventOid) {
        // Marked queued before the worker takes it, so the directory can show a wait behind an
        // earlier download.
        setState(eventOid, EventCache.DownloadState.queued);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                setState(eventOid, EventCache.DownloadState.downloading);
                boolean downloaded = download(eventOid);
                // Success sets the state to null. A failure leaves failed so the directory can
                // show it.
                setState(eventOid, downloaded ? null : EventCache.DownloadState.failed);
                Intent result = new Intent(downloaded ? ACTION_DOWNLOAD_COMPLETE : ACTION_DOWNLOAD_ERROR);
                result.putExtra(EXTRA_EVENT_OID, eventOid);
                LocalBroadcastManager.getInstance(EventDownloadService.this).sendBroadcast(result);
            }
        });
    }

    /**
     * @return whether the event is stored and all its tables came
     */
    private boolean download(String eventOid) {
        Event event = eventOid == null ? null : SyncObject.findFirstByOid(Event.class, eventOid);
        if (event == null) {
            CCLogger.warn(TAG, "download", "no stored event " + eventOid);
            return false;
        }
        String previousOid = Event.getSelectedEventOid();
        // The event stays selected after success. Only a failure puts previousOid back.
        Event.setSelectedEvent(eventOid);
        TableSync sync = new TableSync(event, null, TableSync.eventTables());
        try {
            sync.sync();
        } catch (InterruptedException e) {
            CCLogger.warn(TAG, "download", "interrupted");
        }
        // A negative status code or a failed table counts as failure. The event is then neither
        // marked downloaded nor registered.
        if (sync.getStatusCode() < 0 || sync.failed()) {
            Event.setSelectedEvent(previousOid);
            return false;
        }
        // Marked and registered only after every table has come.
        event.put("is_downloaded", true);
        event.save();
        new EventRegistration(eventOid).register();
        if (DEBUG) CCLogger.log(TAG, "download", "downloaded " + eventOid);
        return true;
    }

    private void setState(String eventOid, EventCache.DownloadState state) {
        EventCache.getInstance().setState(eventOid, state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.eventDataChanged"));
    }
}
