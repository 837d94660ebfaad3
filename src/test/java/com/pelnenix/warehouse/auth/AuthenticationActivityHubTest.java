/*
 * Drives AuthenticationActivity against a local HubServer for event evt-2, which is saved locally
 * as hidden. Each challenge fragment is answered by filling its fields and clicking its submit
 * button. answer() waits on the hub's count of stored login attempts, which grows by one per
 * submission, so its attempts argument must be the running total across the test. After the
 * refused code the activity stays on the same fragment. The accepted code ends in a RESULT_OK
 * finish, an authenticated helper, and the user tied to the event.
 */
package com.pelnenix.warehouse.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.hub.HubServer;

import mobile.appr0Xok3vFUX.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The challenge sign-in of the invitation-only seed event: names, then the registration code; a
 * wrong code keeps its challenge, the right one signs the registered user in and onto the
 * attendee list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class AuthenticationActivityHubTest {

    private HubServer hub;
    private AuthenticationActivity activity;

    @Before
    public void startHub() throws Exception {
        hub = HubTestSupport.startHub();
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    private Fragment challenge() {
        // The current challenge screen is whichever fragment holds the default tag, so this lookup
        // follows the activity as it swaps fragments.
        return activity.getSupportFragmentManager().findFragmentByTag(activity.DEFAULT_FRAGMENT_TAG);
    }

    private void answer(int attempts, String... values) throws Exception {
        ViewGroup fields = (ViewGroup) challenge().getView().findViewById(R.id.challenge_fields);
        // Values fill the children of challenge_fields by position, so their order must match the
        // fields the fragment lays out.
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(values[i]);
        }
        challenge().getView().findViewById(R.id.challenge_submit).performClick();
        // Each submission stores one login attempt at the hub. Reaching the total means the hub
        // has received the request, though its reply may not have been handled yet.
        HubTestSupport.idleUntil(() -> hub.records("v3/events/evt-2/login_attempts").size() == attempts);
    }

    @Test
    public void namesThenRegistrationCodeSignTheUserIn() throws Exception {
        Event event = new Event();
        event.setOid("evt-2");
        event.put("is_hidden", true);
        event.save();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticationActivity.class)
                .putExtra(ActiveEventHelper.EXTRA_ACTIVE_EVENT, event);
        activity = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
        HubTestSupport.idleUntil(() -> challenge() instanceof AuthenticationChallengeNamesFragment);

        answer(1, "ada", "Lovelace");
        HubTestSupport.idleUntil(() -> challenge() instanceof AuthenticationChallengeRegCodeFragment);
        answer(2, "PD-0000");
        // After a refused code there is no new state to wait for, so the test sleeps briefly and
        // runs the looper once to let the reply arrive. It then checks that the screen did not
        // move on.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(challenge() instanceof AuthenticationChallengeRegCodeFragment);
        answer(3, "PD-1815");

        // The sign-in after the last answer runs asynchronously, so the test waits for the finish
        // before reading the result code.
        HubTestSupport.idleUntil(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(AuthenticationHelper.isAuthenticated());
        assertTrue(User.getInstance().isAssociatedWithEvent("evt-2"));
    }
}
