package com.pelnenix.bearing.client.navigation.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;
import com.pelnenix.warehouse.auth.AuthenticationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The guide's access handler: the offer to join the attendee list when the home opens, and the
 * invited user's way to the event's challenge sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class AccessHandlerHubTest {

    private HubServer hub;

    @Before
    public void selectEvent() throws Exception {
        hub = HubTestSupport.startHub();
        Event event = new Event();
        event.setOid("evt-1");
        event.put("name", "Pelnenix Summit 2026");
        event.put("login_enabled", true);
        event.save();
        Event.setSelectedEvent("evt-1");
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    private GuideActivity openHome() {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://home");
        // setup() takes the activity through its start-up lifecycle, so the access handler
        // fragment and any dialog it shows are in place on return.
        return Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
    }

    @Test
    public void homeOffersToJoinOnce() throws Exception {
        openHome();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Join the Attendee List", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the main looper run the work queued by the click before home is opened again.
        shadowOf(Looper.getMainLooper()).idle();

        openHome();
        // The second opening shows no new dialog, so only the first offer was ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void joinTellsTheCallerOnceRegistered() throws Exception {
        // Signed in so that the registration request reaches the hub.
        HubTestSupport.signIn(hub);
        final boolean[] told = {false};
        AlertDialogFragment.DialogOnClickListener caller = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                // Reports whether the hub has recorded a request on "v3/user/events" by the time
                // the caller is told.
                told[0] = !hub.records("v3/user/events").isEmpty();
            }
        };
        AccessDialogBuilder.FinishAction finish = new AccessDialogBuilder.FinishAction() {
            @Override
            public void finishedWithSuccess() {
            }

            @Override
            public void finishedWithFailure(HubError error) {
            }
        };
        new OptionallyRegisterAsAttendeeBuilder("nx://home", null, false, caller, finish).getOnClickDelegate().doPositiveClick(null);
        // Still false right after the click, because the caller is not told within the click
        // itself.
        assertFalse(told[0]);

        // Keeps running queued work until the caller has been told.
        HubTestSupport.idleUntil(() -> told[0]);
    }

    @Test
    public void iWasInvitedOpensTheChallengeSignIn() throws Exception {
        GuideActivity guide = openHome();
        // The access handler fragment is found in the guide by its tag.
        AccessHandler handler = (AccessHandler) guide.getSupportFragmentManager().findFragmentByTag(AccessHandler.FRAGMENT_TAG);
        handler.showIWasInvitedOrRequestAccessDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clicking the positive button started the sign-in activity, and the selected event's oid
        // travels in the active-event extra.
        Intent signIn = shadowOf(guide).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("evt-1", signIn.<Event>getParcelableExtra(ActiveEventHelper.EXTRA_ACTIVE_EVENT).getOid());
    }
}
