package com.pelnenix.bearing.client.eventguide.attendees;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel;
import com.pelnenix.bearing.client.eventguide.list.multilevel.PositionTracker;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The attendee directory opened from nx://attendees over the event's local attendees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class AttendeeListFragmentHubTest {

    private HubServer hub;
    /**
     * Set by open() and replaced on each call, so after a reopen every helper reads the newest
     * activity.
     */
    private Activity activity;

    @Before
    public void startHub() throws Exception {
        hub = HubTestSupport.startHub();
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    /**
     * Saves an event with the given features JSON and makes it the selected event before the
     * directory is opened.
     */
    private static void selectEvent(String oid, String features) {
        Event event = new Event();
        event.setOid(oid);
        event.put("features", features);
        event.save();
        Event.setSelectedEvent(oid);
    }

    private static void attendee(String oid, String first, String last, String company, boolean visible) {
        Attendee attendee = new Attendee();
        attendee.setOid(oid);
        // The contact id is the attendee oid with att replaced by cnt, so att-1 gives cnt-1, which
        // is the id the detail link for Lovelace carries.
        attendee.put("contact_id", oid.replace("att", "cnt"));
        attendee.put("first_name", first);
        attendee.put("last_name", last);
        attendee.put("organization_name", company);
        attendee.put("visible_on_attendee_list", visible);
        attendee.save();
    }

    /**
     * Three visible attendees with last initials B, D and L, plus a hidden one the list must leave
     * out; with one header per letter that makes six rows.
     */
    private static void seedAttendees() {
        selectEvent("evt-1", "[]");
        attendee("att-1", "Ada", "Lovelace", "Analytical Engines", true);
        attendee("att-2", "Charles", "Babbage", "Analytical Engines", true);
        attendee("att-3", "Edsger", "Dijkstra", "UT Austin", true);
        attendee("att-4", "Grace", "Hopper", "Navy", false);
    }

    private static void manyAttendees(int count) {
        selectEvent("evt-1", "[]");
        // A recursive CTE counts i from 1 to count and inserts one visible row per i (att-1 with
        // first name P1, and so on). All rows have the last name Zed, so they share one header.
        // The insert bypasses Attendee.save and sets no contact_id.
        StorageManager.getInstance().getDatabase(DBContext.DBContextType.EVENT).execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < "
                + count + ") INSERT INTO attendees (oid, first_name, last_name, visible_on_attendee_list) SELECT 'att-' || i, 'P' || i, 'Zed', 1 FROM n");
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the fragment has begun
        // loading when this returns.
        activity = Robolectric.buildActivity(GuideActivity.class, new IntentBuilder().buildBaseActivityIntentFromNxUrl(
                RuntimeEnvironment.getApplication(), "nx://attendees")).setup().get();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
    }

    private ListAdapter adapter() {
        return list().getAdapter();
    }

    private void waitForRows(int rows) throws Exception {
        // The adapter stays null until the fragment sets it, so the condition checks for null
        // before counting.
        HubTestSupport.idleUntil(() -> adapter() != null && adapter().getCount() == rows);
    }

    private String text(int position, int id) {
        // A null convertView makes the adapter build a new row, so the text comes from the
        // adapter's data and not from whatever the ListView has laid out.
        return ((TextView) adapter().getView(position, null, list()).findViewById(id)).getText().toString();
    }

    private void search(String query) {
        ((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
    }

    private String emptyMessage() {
        return ((TextView) activity.findViewById(R.id.empty_state_description)).getText().toString();
    }

    @Test
    public void listsVisibleAttendeesUnderSectionHeadersAndRowOpensDetail() throws Exception {
        seedAttendees();
        open();
        waitForRows(6);

        // Rows sort by last name under letter headers: B, Babbage, D, Dijkstra, L, Lovelace.
        assertEquals("B", text(0, R.id.list_header_title));
        assertEquals("Babbage, Charles", text(1, R.id.cc_my_contact_contact_name));
        assertEquals("D", text(2, R.id.list_header_title));
        assertEquals("Lovelace, Ada", text(5, R.id.cc_my_contact_contact_name));

        // Row 5 is Lovelace (att-1), so the started activity must point at contact cnt-1.
        list().performItemClick(null, 5, 5);
        assertEquals("nx://detail?tableName=attendees&oid=cnt-1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void searchNarrowsTheListAndNoMatchShowsTheEmptyState() throws Exception {
        seedAttendees();
        open();
        waitForRows(6);

        search("austin");
        // Only Dijkstra's company contains austin when case is ignored, which leaves his D header
        // and his row.
        waitForRows(2);
        assertEquals("Dijkstra, Edsger", text(1, R.id.cc_my_contact_contact_name));

        search("nobody");
        waitForRows(0);
        // With no match the list stays empty and the empty view shows the search message.
        assertEquals("No attendees match your search.", emptyMessage());
    }

    @Test
    public void showingTheLastRowLoadsTheNextPage() throws Exception {
        manyAttendees(1001);
        open();
        // 1001 rows is one Z header plus a first page of 1000 attendees; the 1001st attendee is
        // not loaded yet.
        waitForRows(1001);

        // Asking for the view of the last row is what triggers the next page.
        adapter().getView(1000, null, list());

        waitForRows(1002);
        // First names sort as text, so of P1 to P1001 the name P999 comes last and lands on row
        // 1001 once the next page is added.
        assertEquals("Zed, P999", text(1001, R.id.cc_my_contact_contact_name));
    }

    @Test
    public void searchOnlyDirectoryWaitsForASearch() throws Exception {
        seedAttendees();
        // The display mode is saved as an event setting before opening, so the list starts empty
        // until a query is submitted.
        EventSetting.saveSettingValueForName("search_only", "attendee_list_display_mode");
        open();
        waitForRows(0);
        assertEquals("Search for attendees by name, company, job title or place.", emptyMessage());

        search("engines");
        // engines matches Babbage and Lovelace, which gives two headers and two rows.
        waitForRows(4);
    }

    @Test
    public void searchWithMoreThan500MatchesSaysSoAboveTheFirst500() throws Exception {
        manyAttendees(600);
        open();
        waitForRows(601);

        search("zed");

        // 502 rows: the notice row, the Z header and 500 of the 600 matches.
        waitForRows(502);
        assertEquals(PositionTracker.PlaceHolder.TOO_MANY_RESULTS, adapter().getItem(0));
        assertEquals("Showing the first 500 matches. Refine your search to see the rest.", text(0, android.R.id.text1));
    }

    @Test
    public void restrictedDirectoryAsksToJoinAndListsOnlyForAttendees() throws Exception {
        HubTestSupport.signIn(hub);
        // The features list turns on the restricted directory, and the signed-in user has no
        // attendee profile for evt-9 yet.
        selectEvent("evt-9", "[\"restricted_attendee_directory\"]");
        attendee("att-9", "Alan", "Turing", "Bletchley Park", true);
        open();

        HubTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Attendees Only", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        // While the dialog shows, no adapter has been set, so no attendee is listed.
        assertNull(adapter());

        User user = User.getInstance();
        // Linking evt-9 to att-9 in the user's event profiles makes the user an attendee; a reopen
        // then lists Turing under his header.
        user.put("event_profiles", "{\"evt-9\": {\"attendee_oid\": \"att-9\"}}");
        user.save();
        open();
        waitForRows(2);
        assertEquals("Turing, Alan", text(1, R.id.cc_my_contact_contact_name));
    }

    @Test
    public void listReloadedForANewSortOrderShowsTheNewOrder() throws Exception {
        seedAttendees();
        AttendeeListModel model = new AttendeeListModel();
        // AttendeeListModel is used without any view, and getItem answers straight after
        // loadWithMore, with item 0 being the B header.
        model.loadWithMore(false);
        assertEquals("Babbage, Charles", ((JSONObject) model.getItem(1)).getString("ordered_display_name"));

        EventSetting.saveSettingValueForName("fname", "attendee_sort_order");
        // Reloading the same model after the setting changes must pick up the new order: sorted by
        // first name, Ada comes first and is shown first name first.
        model.loadWithMore(false);

        assertEquals("A", model.getItem(0));
        assertEquals("Ada Lovelace", ((JSONObject) model.getItem(1)).getString("ordered_display_name"));
    }
}
