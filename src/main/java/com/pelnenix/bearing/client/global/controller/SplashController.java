package com.pelnenix.bearing.client.global.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventdirectory.event.EventDirectoryActivity;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.push.PushNotificationService;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

/**
 * The launcher. With an event, the one given under {@link #EXTRA_ACTIVE_EVENT} or else the
 * selected one, it opens that event's guide at the event's default home (nx://home when it has
 * none) and starts a full sync of it; without one it opens the event directory. Then it finishes.
 */
public class SplashController extends Activity {
    private static final String TAG = SplashController.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NAVIGATOR;

    /** Extra: the Event to open. */
    public static final String EXTRA_ACTIVE_EVENT = "com.pelnenix.activeEvent";

    static final String DEFAULT_HOME = "nx://home";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An event passed in the intent takes precedence and becomes the selected event.
        Event event = getIntent().getParcelableExtra(EXTRA_ACTIVE_EVENT);
        if (event != null) {
            Event.setSelectedEvent(event.getOid());
        } else {
            event = Event.getSelectedEvent();
        }

        Intent next;
        if (event != null) {
            String home = event.getAsString("default_home");
            if (home == null || !home.startsWith("nx://")) {
                home = DEFAULT_HOME;
            }
            if (DEBUG) CCLogger.log(TAG, "onCreate", "opening " + home + " of event " + event.getOid());
            // no action: the full sync
            startService(new Intent(this, SynchronizationService.class).putExtra("reason", "eventOpened"));
            // push messages for the event's topics
            startService(new Intent(this, PushNotificationService.class));
            // Both services are started on every launch that has an event, not only the first.
            next = new IntentBuilder().buildBaseActivityIntentFromNxUrl(this, home);
        } else {
            if (DEBUG) CCLogger.log(TAG, "onCreate", "no event selected, opening the event directory");
            next = new Intent(this, EventDirectoryActivity.class);
        }
        startActivity(next);
        // Finished so that Back from the next screen does not return to this launcher.
        finish();
    }
}
