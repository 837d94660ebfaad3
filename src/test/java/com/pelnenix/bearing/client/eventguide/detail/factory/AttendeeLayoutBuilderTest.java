/*
 * Checks how a person's detail screen lays out its fields and links. Setup selects an event and
 * saves one public, confirmed attendee with an email, a website, a city, an HTML bio link and four
 * custom fields given as a JSON array. open builds the nx detail URL for the attendee's contact_id
 * and waits for detail_content. texts collects the text of every TextView under a view. tapLink
 * clicks the first clickable span of a text view holding a given string and returns the intent
 * that was started.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.List;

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
 * A person's detail, opened from its nx://detail URL: each section from the record and its
 * custom fields, and its links going through the app's IntentBuilder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class AttendeeLayoutBuilderTest {

    @Before
    public void savePerson() {
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        Attendee attendee = new Attendee();
        attendee.setOid("att-3");
        attendee.put("contact_id", "cnt-3");
        attendee.put("first_name", "Edsger");
        attendee.put("last_name", "Dijkstra");
        attendee.put("is_public", true);
        attendee.put("is_confirmed", true);
        attendee.put("display_email", "edsger@example.com");
        attendee.put("website", "https://example.com/ewd");
        attendee.put("city", "Austin");
        attendee.put("bio", "Speaking at <a href=\"nx://detail?tableName=activities&oid=act-2\">Building Reliable Sync</a>.");
        // Each custom field has a type, a title and a value. With the feature property unset, the
        // test expects every title and value among the shown texts.
        attendee.put("custom_fields", "[{\"type\":\"introductory\",\"title\":\"Pronouns\",\"value\":\"he/him\"},"
                + "{\"type\":\"phone\",\"title\":\"Mobile\",\"value\":\"+1 512 555 0100\"},"
                + "{\"type\":\"address\",\"title\":\"Mailbox\",\"value\":\"C0500\"},"
                + "{\"type\":\"additional\",\"title\":\"Dietary needs\",\"value\":\"None\"}]");
        attendee.save();
    }

    @After
    public void clearSwitch() {
        // The switch is a JVM system property, so it lasts across tests. Clearing it after each
        // test keeps one test's setting from leaking into the next.
        System.clearProperty("feature.custom_attendee_fields");
    }

    private Activity open() throws Exception {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(),
                "nx://detail?tableName=attendees&oid=cnt-3");
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        HubTestSupport.idleUntil(() -> activity.findViewById(R.id.detail_content) != null);
        return activity;
    }

    /**
     * Walks the tree depth-first, adding a TextView's text before its children's. The same list is
     * passed down and returned, so callers start with an empty ArrayList.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        // The instanceof check sits in the loop condition, so a leaf view runs zero iterations and
        // never reaches the cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** Taps the one link of the text view that shows the text, and returns the intent it started. */
    private static Intent tapLink(Activity activity, View root, String text) {
        // Children are searched first, and the first non-null result returns at once. Only the
        // first matching text view in tree order is ever tapped.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Intent started = tapLink(activity, ((ViewGroup) root).getChildAt(i), text);
            if (started != null) {
                return started;
            }
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            // The matching text must be Spanned with at least one ClickableSpan, otherwise the
            // cast or the index throws. Each string the test taps is therefore shown as a link.
            Spanned spanned = (Spanned) ((TextView) root).getText();
            spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(root);
            // getNextStartedActivity consumes the intent, so each later tap reads only the intent
            // its own click started.
            return shadowOf(activity).getNextStartedActivity();
        }
        return null;
    }

    @Test
    public void personDetailShowsEachSectionAndItsLinksOpenThroughTheApp() throws Exception {
        Activity activity = open();
        List<String> fields = texts(activity.findViewById(R.id.detail_fields), new ArrayList<String>());
        // contains on the list compares whole strings, so each value must be the entire text of
        // some TextView, not part of one.
        for (String shown : new String[]{"Pronouns", "he/him", "Mobile", "+1 512 555 0100", "edsger@example.com",
                "https://example.com/ewd", "Austin", "Mailbox", "C0500", "Dietary needs", "None"}) {
            assertTrue(shown + " in " + fields, fields.contains(shown));
        }

        View detail = activity.findViewById(R.id.detail_content);
        Intent mail = tapLink(activity, detail, "edsger@example.com");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:edsger@example.com", mail.getDataString());
        Intent dial = tapLink(activity, detail, "+1 512 555 0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getDataString().startsWith("tel:"));
        assertEquals(Intent.ACTION_VIEW, tapLink(activity, detail, "https://example.com/ewd").getAction());
        // The bio's HTML link must open inside the app: GuideActivity is launched with the link's
        // nx URL as its data.
        Intent screen = tapLink(activity, detail, "Building Reliable Sync");
        assertEquals(GuideActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("nx://detail?tableName=activities&oid=act-2", screen.getDataString());
    }

    @Test
    public void customFieldSectionsStayHiddenWhenTheirFeatureIsOff() throws Exception {
        // The property is set before open so the screen is built with the switch off. The email
        // still shows, while the custom field titles do not.
        System.setProperty("feature.custom_attendee_fields", "false");
        List<String> fields = texts(open().findViewById(R.id.detail_fields), new ArrayList<String>());
        assertTrue(fields.contains("edsger@example.com"));
        assertFalse(fields.contains("Pronouns"));
        assertFalse(fields.contains("Dietary needs"));
        assertFalse(fields.contains("Mailbox"));
    }
}
