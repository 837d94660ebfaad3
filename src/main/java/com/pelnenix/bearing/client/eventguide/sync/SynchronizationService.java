/*
 * Runs the app's server syncs on the worker thread of an IntentService, one queued intent at a
 * time. Callers start it with an "action" extra that onHandleIntent routes to one targeted sync,
 * and a "reason" extra that is only logged. Each targeted method builds its own sync object, calls
 * sync() and absorbs an InterruptedException, so a caller never learns that a run was cut short.
 * syncContacts is static and runs on whatever thread calls it, outside the service queue.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContactSync;
import com.pelnenix.bearing.client.eventguide.sync.themesync.ThemeSync;
import com.pelnenix.bearing.client.notifications.NotificationSync;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * IntentService that controls syncing of data with the server.
 *
 */
public class SynchronizationService extends IntentService {
    private final static String TAG = SynchronizationService.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

    public SynchronizationService() {
        // IntentService uses this name for its worker thread, so the thread carries the class
        // name.
        super(TAG);
    }

    /**
     * Only the "attendees" action has a starter here; the service may already be running, in which
     * case the intent waits behind earlier ones.
     */
    public static void syncAttendees(Context context, String reason) {
        final Intent intent = new Intent(context, SynchronizationService.class);
        intent.putExtra("action", "attendees");
        intent.putExtra("reason", reason);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String reason = intent.getStringExtra("reason");
        final String action = intent.getStringExtra("action");
        if (DEBUG) {
            CCLogger.log(TAG, "onHandleIntent", "action " + action + ", reason " + reason);
        }
        // A missing or unrecognised action falls through to syncAll, so an intent with no "action"
        // extra runs the full downsync.
        if ("attendees".equals(action)) {
            syncAttendees();
        } else if ("theme".equals(action)) {
            syncTheme();
        } else if ("user".equals(action)) {
            syncUser();
        } else if ("notifications".equals(action)) {
            syncNotifications();
        } else {
            syncAll();
        }
    }

    /**
     * Make everything in the downsync manager happen.
     */
    protected void syncAll() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncAll", "starting");
        }

        // The full downsync goes through the shared SynchronizationClient's manager rather than
        // through the per-type sync classes used below.
        SynchronizationClient.getInstance().getDownsyncManager().sync();
        // The local broadcast is sent once sync() returns, so receivers can reload aggregate user
        // data after the full downsync.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.pelnenix.userAggregateSynced"));
        if (DEBUG) {
            CCLogger.log(TAG, "syncAll", "finished");
        }
    }

    protected void syncNotifications() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncNotifications", "starting");
        }

        // Each run gets a fresh AtomicBoolean, so no state carries over between notification
        // syncs.
        NotificationSync sync = new NotificationSync(null, new AtomicBoolean());
        try {
            sync.sync();
            if (DEBUG) {
                CCLogger.log(TAG, "syncNotifications", "finished");
            }
        } catch (InterruptedException e) {
            if (DEBUG) {
                CCLogger.warn(TAG, "syncNotifications", "interrupted");
            }
        }
    }

    protected void syncUser() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncUser", "starting");
        }

        UserSync sync = new UserSync();
        try {
            sync.sync();
            if (DEBUG) {
                CCLogger.log(TAG, "syncUser", "finished");
            }
        } catch (InterruptedException e) {
            if (DEBUG) {
                CCLogger.warn(TAG, "syncUser", "interrupted");
            }
        }
    }

    /**
     * Sync contacts with the server.
     */
    public static void syncContacts() {
        // Being static, this does not need a service instance and blocks the calling thread until
        // the contact sync ends or is interrupted.
        if (DEBUG) {
            CCLogger.log(TAG, "syncContacts", "starting");
        }

        ContactSync sync = new ContactSync(null, null);
        try {
            sync.sync();
            if (DEBUG) {
                CCLogger.log(TAG, "syncContacts", "finished");
            }
        } catch (InterruptedException e) {
            if (DEBUG) {
                CCLogger.warn(TAG, "syncContacts", "interrupted");
            }
        }
    }

    /**
     * Make attendee sync.
     */
    protected void syncAttendees() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncAttendees", "starting");
        }

        AttendeeSync sync = new AttendeeSync();
        try {
            sync.sync();
            if (DEBUG) {
                CCLogger.log(TAG, "syncAttendees", "finished");
            }
        } catch (InterruptedException e) {
            if (DEBUG) {
                CCLogger.warn(TAG, "syncAttendees", "interrupted");
            }
        }
    }

    /**
     * Make theme sync.
     */
    protected void syncTheme() {
        if (DEBUG) {
            CCLogger.log(TAG, "syncTheme", "starting");
        }

        // A new AtomicBoolean is passed on each call, so every theme sync starts from the same
        // initial flag state.
        ThemeSync sync = new ThemeSync(new AtomicBoolean());
        try {
            sync.sync();
            if (DEBUG) {
                CCLogger.log(TAG, "syncTheme", "finished");
            }
        } catch (InterruptedException e) {
            if (DEBUG) {
                CCLogger.warn(TAG, "syncTheme", "interrupted");
            }
        }
    }
}
