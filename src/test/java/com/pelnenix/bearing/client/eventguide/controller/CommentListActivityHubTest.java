/*
 * Opens CommentListActivity for share-2 with evt-1 selected, waits for the one comment the hub
 * returns and taps its flag button. When signed in, the test confirms the dialog and waits for the
 * hub to record one flag for cmt-1. When signed out, the tap is expected to start
 * AuthenticationController instead.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A feed post's comments (the activity its "Comment (n)" button opens) from the hub stand-in, and
 * their flag button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class CommentListActivityHubTest {

    /**
     * Started for each test; its records show which flag requests reached it.
     */
    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        hub = HubTestSupport.startHub();
        // An event is saved and selected before any activity opens.
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    /** Opens the comments of the seed's post with one comment and taps its flag button. */
    private CommentListActivity openAndFlag() throws Exception {
        // EXTRA_SHARE_OID names the post whose comments the activity loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class)
                .putExtra(CommentListActivity.EXTRA_SHARE_OID, "share-2");
        CommentListActivity activity = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // getChildCount counts the rows the ListView has laid out, so this waits until the loaded
        // comment is actually shown.
        HubTestSupport.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Edsger Dijkstra", ((TextView) list.getChildAt(0).findViewById(R.id.cc_social_feed_attendee_name)).getText().toString());
        assertEquals("Thanks, the part on schedules was great.", ((TextView) list.getChildAt(0).findViewById(R.id.cc_social_feed_caption)).getText().toString());
        list.getChildAt(0).findViewById(R.id.cc_social_feed_flag).performClick();
        return activity;
    }

    @Test
    public void listsTheCommentAndFlagsItSignedIn() throws Exception {
        HubTestSupport.signIn(hub);
        openAndFlag();
        // When signed in, the tap opens a confirmation dialog, and the flag is sent only from its
        // positive button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The request is sent asynchronously, so the test waits until the hub has recorded exactly
        // one flag under the comment's path.
        HubTestSupport.idleUntil(() -> hub.records("v3/shares/share-2/comments/cmt-1/flags").size() == 1);
    }

    @Test
    public void flagAsksToSignInWhenSignedOut() throws Exception {
        // No signIn here: the same tap leads to the sign-in screen and no dialog is confirmed.
        CommentListActivity activity = openAndFlag();

        assertEquals("com.pelnenix.bearing.client.account.AuthenticationController",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
