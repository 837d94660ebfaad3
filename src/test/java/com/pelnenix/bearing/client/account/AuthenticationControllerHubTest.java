/*
 * Drives AuthenticationController, the screen that redirectToLoginPage starts, against a hub
 * server that HubTestSupport starts before each test and stops after it. The first two tests pass
 * an authorization from that hub to handleHubCallback, wait until the screen finishes, and then
 * check the stored user or the event records it brought. The third builds the login intent itself
 * and checks that a storage permission request made during event preparation is made again after
 * the activity is recreated.
 */
package com.pelnenix.bearing.client.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Signing in: the login screen that redirectToLoginPage opens takes the hub's callback, turns its
 * code into an access token, stores the hub's user and returns to the app as signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class AuthenticationControllerHubTest {

    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        // A new hub for each test, so records written by one test are not seen by the next.
        hub = HubTestSupport.startHub();
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    @Test
    public void hubCallbackSignsIn() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AuthenticationHelper.redirectToLoginPage(caller, "nx://home");
        // Using the intent that redirectToLoginPage actually started gives the controller the same
        // extras it gets in the app.
        Intent login = shadowOf(caller).getNextStartedActivity();
        final AuthenticationController controller = Robolectric.buildActivity(AuthenticationController.class, login).setup().get();

        controller.handleHubCallback(HubTestSupport.authorize(hub));
        // The code exchange and the user fetch finish asynchronously, so the looper is idled until
        // the screen calls finish.
        HubTestSupport.idleUntil(controller::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(controller).getResultCode());
        assertTrue(AuthenticationHelper.isAuthenticated());
        assertEquals("ada@example.com", User.getInstance().getAsString("email"));
    }

    /** With an event open, signing in brings the user's own records of it: the seed user's notes. */
    @Test
    public void signingInBringsTheUsersNotes() throws Exception {
        // Saves the event locally with a database_url on this hub and selects it, so signing in
        // also fetches the user's records for that event.
        Event event = new Event();
        event.setOid("evt-1");
        event.put("database_url", hub.getBaseUrl() + "/v3/events/evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AuthenticationHelper.redirectToLoginPage(caller, "nx://notes");
        AuthenticationController controller = Robolectric.buildActivity(AuthenticationController.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();

        controller.handleHubCallback(HubTestSupport.authorize(hub));
        HubTestSupport.idleUntil(controller::isFinishing);

        // Ordering by oid makes get(0) the note with the lowest oid, so the message check does not
        // depend on insertion order.
        List<CompassItem> notes = CompassItem.findByCriteria(CompassItem.class, "share_type = ?", new String[]{"NOTE"}, "oid");
        assertEquals(2, notes.size());
        assertEquals("Ask about offline sync in the Q&A.", notes.get(0).getMessage());
    }

    /** Recreated (turned) while the event chosen at sign-in is being prepared, the screen goes on preparing it. */
    @Test
    public void eventPreparationGoesOnAfterRecreation() {
        // This intent carries a login action and an event oid, as redirectToLoginPage would,
        // without starting a hub sign-in.
        Intent login = new Intent().putExtra("auth_action", "login").putExtra("event_oid", "evt-1");
        ActivityController<AuthenticationController> screen = Robolectric.buildActivity(AuthenticationController.class, login).setup();
        // Returning with true starts preparing the chosen event, and the first step is a request
        // for WRITE_EXTERNAL_STORAGE.
        screen.get().returnToApp(true);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);

        screen.recreate();

        // After recreate, screen.get() is the new activity, so a non-null request shows that the
        // new instance asked again instead of dropping the preparation.
        assertNotNull("the download is asked for again", shadowOf(screen.get()).getLastRequestedPermission());
    }
}
