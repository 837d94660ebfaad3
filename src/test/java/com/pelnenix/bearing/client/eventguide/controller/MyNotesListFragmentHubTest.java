/*
 * Exercises the signed-in My Notes list against a local HubServer. Setup saves an event and a
 * session, signs in, and stores two notes on that session both locally and on the hub through
 * NotesSharingHubHandler. Each test opens the screen from its nx URL into GuideActivity and waits
 * for the expected number of visible rows. It then checks row order, navigation to the noted
 * session, deletion on both sides, or the mail export. The hub field is shared by setup and
 * teardown. The activity field is set by open, so list and text always read the screen that was
 * opened last.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.NotesSharingHubHandler;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import java.util.ArrayList;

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
 * My notes, signed in, opened from nx://notes: two notes the user took, kept on the hub stand-in
 * too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class MyNotesListFragmentHubTest {

    private HubServer hub;
    private Activity activity;

    @Before
    public void signInWithNotes() throws Exception {
        // The hub has to be running before signIn and takeNote, since both talk to it. Teardown
        // stops it after every test.
        hub = HubTestSupport.startHub();
        Event event = new Event();
        event.setOid("evt-1");
        event.put("name", "Pelnenix Summit 2026");
        event.put("short_name", "summit");
        event.save();
        Event.setSelectedEvent("evt-1");
        HubTestSupport.signIn(hub);
        Session session = new Session();
        session.setOid("act-1");
        session.put("name", "Opening Keynote");
        session.save();
        takeNote("note-1", "Slides at the back", "2026-06-10 09:30:00.000");
        // This note is stored second and has the later updated_at value, so the newest-first
        // checks expect it in row 0 and note-1 in row 1.
        takeNote("note-2", "Ask about the roadmap", "2026-06-10 09:45:00.000");
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    private void takeNote(String oid, String message, String updatedAt) throws Exception {
        CompassItem note = new CompassItem();
        note.setOid(oid);
        note.put("share_type", CompassItem.ShareType.NOTE.name());
        note.put("message", message);
        note.put("entity_table_name", "activities");
        note.put("entity_record_oid", "act-1");
        note.put("updated_at", updatedAt);
        note.save();
        // A one-element array lets the anonymous callback set a flag that the method can still
        // read, because captured locals must be effectively final.
        final boolean[] stored = {false};
        new NotesSharingHubHandler().add(note, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                stored[0] = true;
            }

            @Override
            public void didFinishWithError(HubError hubError) {
            }
        });
        // takeNote returns only after didFinishRequest has run. didFinishWithError does nothing,
        // so a failed upload never sets the flag and never ends the wait by that path.
        HubTestSupport.idleUntil(() -> stored[0]);
    }

    private ListView open(int rows) throws Exception {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://notes");
        activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        waitForRows(rows);
        return list();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
    }

    private void waitForRows(int rows) throws Exception {
        // The lambda calls list() on every check because the view may not exist yet when the wait
        // begins. isShown is also required, so rows are counted only once the list is actually on
        // screen.
        HubTestSupport.idleUntil(() -> list() != null && list().isShown() && list().getChildCount() == rows);
    }

    private String text(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void listsNotesNewestFirstWithWhatTheyAreAbout() throws Exception {
        open(2);

        assertEquals("Ask about the roadmap", text(0, R.id.cc_my_notes_text));
        assertEquals("Opening Keynote", text(0, R.id.cc_my_notes_context));
        assertEquals("Slides at the back", text(1, R.id.cc_my_notes_text));

        // Row 1 holds the older note. Tapping its context line is expected to launch the detail
        // screen for act-1, the session that both notes are attached to.
        list().getChildAt(1).findViewById(R.id.cc_my_notes_context).performClick();
        assertEquals("nx://detail?tableName=activities&oid=act-1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void selectedNoteIsDeletedHereAndOnTheHub() throws Exception {
        open(2);

        // The long press should mark the row's card container as selected. The main looper is
        // idled so that the selection state and the delete action exist before they are checked.
        list().getChildAt(1).findViewById(R.id.cc_my_notes_text).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list().getChildAt(1).findViewById(R.id.cc_my_notes_card_container).isSelected());
        ArrayList<View> delete = new ArrayList<View>();
        // The delete control is found by its content description, not by an id, and the first
        // match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(delete, "Delete", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        delete.get(0).performClick();

        // Deleting row 1 removes note-1. One row should remain, and it holds the newer note.
        waitForRows(1);
        assertEquals("Ask about the roadmap", text(0, R.id.cc_my_notes_text));
        // The stored row may disappear after the list has already updated, so the test waits for
        // it before checking the hub. On the hub, note-1 must be gone while note-2 is still
        // present.
        HubTestSupport.idleUntil(() -> CompassItem.findFirstByOid(CompassItem.class, "note-1") == null);
        assertTrue(hub.records("v3/notes").stream().noneMatch(note -> "note-1".equals(note.optString("oid"))));
        assertTrue(hub.records("v3/notes").stream().anyMatch(note -> "note-2".equals(note.optString("oid"))));
    }

    @Test
    public void exportMailsAllNotes() throws Exception {
        open(2);

        shadowOf(activity).clickMenuItem(R.id.action_export);

        // The export starts a chooser, and the mail intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
        assertEquals("My notes from Pelnenix Summit 2026", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Ask about the roadmap") && body.contains("Slides at the back"));
        // The body must also contain the event's short_name from setup, wrapped in slashes.
        assertTrue(body, body.contains("/summit/"));
    }
}
