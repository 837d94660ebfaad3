/*
 * Tests the detail screen as the app reaches it. Each case builds an intent from an nx detail URL
 * with IntentBuilder, launches GuideActivity and waits for detail_content. Setup saves and selects
 * an event before every test. The cases cover: adding a session to the schedule; a session's four
 * action buttons on a fixed phone size; the fade animator keeping a view's width; a public
 * attendee's profile; opening a conversation; and a one-tap social connection recorded on a local
 * HubServer.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.anim.CustomViewAnimator;
import com.pelnenix.bearing.client.eventguide.messaging.InboxFragmentHubTest;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.OneTapHubHandler;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import java.time.Duration;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The detail screen opened the way the app opens it, from an nx://detail URL through
 * IntentBuilder into GuideActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class DetailFragmentTest {

    @Before
    public void selectEvent() {
        // Saving and selecting the event before each test means every opened screen has a selected
        // event to work with.
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
    }

    private Activity open(String nxUrl) throws Exception {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), nxUrl);
        Activity activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        // The detail content may be added after setup() returns, so open waits for detail_content.
        // Callers can then look up its views directly.
        HubTestSupport.idleUntil(() -> activity.findViewById(R.id.detail_content) != null);
        return activity;
    }

    private static void saveKeynote() {
        Session session = new Session();
        session.setOid("act-1");
        session.put("name", "Opening Keynote");
        session.put("start_datetime", "2026-06-10 09:00:00.000");
        session.put("end_datetime", "2026-06-10 10:00:00.000");
        session.save();
    }

    @Test
    public void addingSessionFromItsDetailPutsItOnTheSchedule() throws Exception {
        saveKeynote();

        Activity activity = open("nx://detail?tableName=activities&oid=act-1");
        assertEquals("Opening Keynote", ((TextView) activity.findViewById(R.id.list_item_title)).getText().toString());
        View add = activity.findViewById(R.id.detail_schedule_add);
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();

        // After the click, exactly one ScheduleItem must point at the activities table and oid
        // act-1 and carry the session's name. The add button must then be gone and the remove
        // button visible.
        List<ScheduleItem> items = SyncObject.findByCriteria(ScheduleItem.class,
                "entity_table_name = ? AND entity_record_oid = ?", new String[]{"activities", "act-1"}, null);
        assertEquals(1, items.size());
        assertEquals("Opening Keynote", items.get(0).getAsString("name"));
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detail_schedule_remove).getVisibility());
    }

    /** On the phone screen that the start uses, each of a session's four buttons shows whole, on one line. */
    @Test
    @Config(qualifiers = "w411dp-h731dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sessionDetailShowsEachOfItsFourButtonsWhole() throws Exception {
        saveKeynote();
        Event event = Event.getSelectedEvent();
        // The common feed and the two survey settings are saved before opening so that, as the
        // loop asserts, the share and survey buttons are shown alongside add and reminder.
        event.put("feeds", "{\"common\": \"http://127.0.0.1/v3/events/evt-1/posts\"}");
        event.save();
        EventSetting.saveSettingValueForName("summit26", "sessionSurveyScodeStub");
        EventSetting.saveSettingValueForName("session_name", "sessionSurveySessionNameQuestionStub");

        Activity activity = open("nx://detail?tableName=activities&oid=act-1");
        // Idling the main looper lets pending layout passes finish, so the line counts and
        // positions read below are measured values.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Each button must be visible and fit on one line. Its left edge in the window plus its
        // width must not exceed the decor view's width. For example, a button at x 300 that is 120
        // wide ends at 420, which fails on a decor view 400 wide.
        for (int id : new int[]{R.id.detail_schedule_add, R.id.detail_share, R.id.detail_reminder, R.id.detail_survey}) {
            Button button = (Button) activity.findViewById(id);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(1, button.getLineCount());
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(button.getText() + " ends past the screen", at[0] + button.getWidth() <= screen.getWidth());
        }
    }

    @Test
    public void viewFadedOutWithShrinkFadesBackInAtItsWidth() {
        // A plain Activity with a single label tests the animator apart from the detail screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        TextView label = new TextView(activity);
        label.setText("Opening Keynote");
        row.addView(label);
        activity.setContentView(row);
        shadowOf(Looper.getMainLooper()).idle();
        // The width is read after layout and before any animation. The test requires it to be
        // positive, otherwise comparing it again after the fade-in would prove nothing.
        int width = label.getWidth();
        CustomViewAnimator animator = new CustomViewAnimator();

        animator.fadeOut(label);
        // Two seconds of looper time lets the fade-out finish with the view GONE. fadeIn(label,
        // true) must then bring it back VISIBLE at its original width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, label.getVisibility());
        animator.fadeIn(label, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(View.VISIBLE, label.getVisibility());
        assertTrue(width > 0);
        assertEquals(width, label.getWidth());
    }

    @Test
    public void publicAttendeeShowsProfileAndContactInfo() throws Exception {
        Attendee attendee = new Attendee();
        attendee.setOid("att-1");
        attendee.put("contact_id", "cnt-1");
        attendee.put("first_name", "Ada");
        attendee.put("last_name", "Lovelace");
        attendee.put("job_title", "Analyst");
        attendee.put("organization_name", "Analytical Engines");
        attendee.put("display_email", "ada@example.com");
        attendee.put("is_public", true);
        attendee.put("is_confirmed", true);
        attendee.save();

        // The URL's oid carries the attendee's contact_id, cnt-1, not the record oid att-1.
        Activity activity = open("nx://detail?tableName=attendees&oid=cnt-1");

        assertEquals("Ada Lovelace", ((TextView) activity.findViewById(R.id.list_item_title)).getText().toString());
        // The subtitle is expected to join the job title and the organization with a newline.
        assertEquals("Analyst\nAnalytical Engines", ((TextView) activity.findViewById(R.id.list_item_subtitle)).getText().toString());
        // For a public, confirmed attendee, the private prompt stays hidden and the fields are
        // shown. The first field's subtitle holds the display email.
        assertEquals(View.GONE, activity.findViewById(R.id.private_prompt).getVisibility());
        ViewGroup fields = (ViewGroup) activity.findViewById(R.id.detail_fields);
        assertEquals(View.VISIBLE, fields.getVisibility());
        TextView value = (TextView) fields.getChildAt(0).findViewById(R.id.list_item_subtitle);
        assertEquals("ada@example.com", value.getText().toString());
        assertTrue(activity.findViewById(R.id.detail_message).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sendMessageOpensTheConversationNamedByBothMessagingIds() throws Exception {
        // The user and attendees come from InboxFragmentHubTest's seed, and the expected
        // conversation URL is that class's CONVERSATION constant. The local access token marks the
        // app as signed in.
        InboxFragmentHubTest.seedUserAndAttendees();
        AuthenticationHelper.setLocalAccessToken("signed-in");
        Activity activity = open("nx://detail?tableName=attendees&oid=cnt-2");

        activity.findViewById(R.id.detail_message).performClick();

        // The conversation starts asynchronously. peekNextStartedActivity waits without consuming
        // the intent, which getNextStartedActivity then takes.
        HubTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent conversation = shadowOf(activity).getNextStartedActivity();
        assertEquals(InboxFragmentHubTest.CONVERSATION, conversation.getDataString());
    }

    @Test
    public void oneTapButtonConnectsTheContactOnTheHub() throws Exception {
        // This test starts its own hub and stops it in finally, because this class has no hub
        // field or teardown.
        HubServer hub = HubTestSupport.startHub();
        try {
            HubTestSupport.signIn(hub);
            Attendee attendee = new Attendee();
            attendee.setOid("att-3");
            attendee.put("contact_id", "cnt-3");
            attendee.put("first_name", "Edsger");
            attendee.put("is_public", true);
            attendee.put("is_confirmed", true);
            attendee.save();

            Activity activity = open("nx://detail?tableName=attendees&oid=cnt-3");
            ViewGroup buttons = (ViewGroup) activity.findViewById(R.id.detail_one_tap_buttons);
            // The one-tap buttons are filled in from the hub, so the test waits for two. The first
            // shows an existing connection and the second offers to connect.
            HubTestSupport.idleUntil(() -> buttons.getChildCount() == 2);
            assertEquals("linkedin: connected", ((Button) buttons.getChildAt(0)).getText().toString());
            Button twitter = (Button) buttons.getChildAt(1);
            assertEquals("Connect on twitter", twitter.getText().toString());

            twitter.performClick();
            HubTestSupport.idleUntil(() -> "twitter: connected".contentEquals(twitter.getText()));
            // The second record at the contact's one_tap path is taken as the connection this
            // click created. The handler's kept connection for that network must read connected as
            // well.
            JSONObject connection = hub.records("v3/one_tap/cnt-3").get(1);
            assertEquals("twitter", connection.getString("service"));
            assertEquals("connected", connection.getString("status"));
            assertEquals("connected", new OneTapHubHandler().getConnectionForNetwork("cnt-3", SocialNetwork.TWITTER).getAsString("status"));
        } finally {
            HubTestSupport.stopHub(hub);
        }
    }
}
