/*
 * Tests a note's detail screen against a local HubServer while signed in, opening it from the URL
 * that SocialSharingHandler.getNxUrlForNote gives for the note. Setup saves an event and a
 * session, signs in, and fills in a CompassItem attached to that session without saving it. open
 * either passes that item as the compass_item_tag extra or leaves the screen to the stored copy.
 * onHub finds the note among the hub's notes records by oid and returns null when it is absent.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A note's screen, opened from My Notes' URL for it, signed in as the seed user whose note it is
 * on the hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class NoteLayoutBuilderHubTest {

    private HubServer hub;
    /**
     * Only the delete test saves this note. The edit test hands it to the screen through the
     * intent extra instead.
     */
    private CompassItem note = new CompassItem();

    @Before
    public void signInWithASeedNote() throws Exception {
        hub = HubTestSupport.startHub();
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        Session session = new Session();
        session.setOid("act-1");
        session.put("name", "Opening Keynote");
        session.save();
        HubTestSupport.signIn(hub);
        note.setOid("note-seed-1");
        note.put("share_type", "NOTE");
        note.put("message", "Ask about offline sync in the Q&A.");
        note.put("entity_table_name", "activities");
        note.put("entity_record_oid", "act-1");
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    private Activity open(boolean withNote) {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(),
                SocialSharingHandler.getNxUrlForNote("note-seed-1"));
        if (withNote) {
            // Without this extra, the screen has only the oid in the URL to find the note. That is
            // why the delete test saves the note first.
            intent.putExtra("compass_item_tag", note);
        }
        return Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
    }

    private JSONObject onHub() {
        return hub.records("v3/notes").stream().filter(n -> "note-seed-1".equals(n.optString("oid"))).findFirst().orElse(null);
    }

    @Test
    public void noteShowsWhatItIsAboutAndSavesChangedText() throws Exception {
        Activity activity = open(true);
        // The title is built from the linked session's name saved in setup.
        assertEquals("About Opening Keynote", ((TextView) activity.findViewById(R.id.list_item_title)).getText().toString());
        EditText text = (EditText) activity.findViewById(R.id.detail_note_text);
        assertEquals("Ask about offline sync in the Q&A.", text.getText().toString());

        text.setText("Ask about sync");
        activity.findViewById(R.id.detail_note_save).performClick();

        // Saving finishes the activity and writes the new text to the stored note right away. The
        // hub copy is updated later, so only that check waits.
        assertTrue(activity.isFinishing());
        assertEquals("Ask about sync", CompassItem.findFirstByOid(CompassItem.class, "note-seed-1").getMessage());
        HubTestSupport.idleUntil(() -> "Ask about sync".equals(onHub().optString("message")));
    }

    @Test
    public void deleteRemovesTheStoredNoteHereAndOnTheHub() throws Exception {
        note.save();
        open(false).findViewById(R.id.detail_note_delete).performClick();

        HubTestSupport.idleUntil(() -> CompassItem.findFirstByOid(CompassItem.class, "note-seed-1") == null);
        // Once the local note is gone, the hub must have no record with that oid either.
        assertEquals(null, onHub());
    }
}
