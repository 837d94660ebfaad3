/*
 * Signs in with evt-1 selected against a new HubServer for each test, then opens GuideActivity
 * from nx URLs for the accepted list or the pending list. It counts the rows the ListView lays out
 * and reads names from them. The tests accept and ignore a pending contact and check both the
 * hub's record and the local Contact. They also search, export through an account choice to the
 * contacts provider, and step back through screens. Other tests drive ContactsModel and its
 * section letters directly, without an activity, including a load whose answer arrives after the
 * selected event is cleared.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsExportDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactListExportFragment;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.hub.HubServer;

import mobile.appr0Xok3vFUX.R;

import java.util.List;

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
 * My contacts, signed in, opened from nx://contacts: the hub stand-in holds the user's contacts
 * (Babbage pending, Dijkstra accepted, Hamilton requested).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class ContactListFragmentHubTest {

    /**
     * contactsList picks the list the fragment shows: accepted contacts under a pending header, or
     * pending requests alone.
     */
    private static final String MY_CONTACTS = "nx://contacts?listName=My%20Contacts&contactsList=acceptedContacts";
    private static final String PENDING = "nx://contacts?contactsList=pendingContacts";

    private HubServer hub;
    private Activity activity;

    @Before
    public void signIn() throws Exception {
        // Each test starts signed in with evt-1 selected, against a new server that holds three
        // contacts.
        hub = HubTestSupport.startHub();
        Event event = new Event();
        event.setOid("evt-1");
        event.save();
        Event.setSelectedEvent("evt-1");
        HubTestSupport.signIn(hub);
    }

    @After
    public void stopHub() {
        HubTestSupport.stopHub(hub);
    }

    /**
     * Opens a new GuideActivity on each call, replacing activity, and returns once the list shows
     * the expected number of rows.
     */
    private ListView open(String nxUrl, int rows) throws Exception {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), nxUrl);
        activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        waitForRows(rows);
        return list();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.container).findViewById(android.R.id.list);
    }

    private void waitForRows(int rows) throws Exception {
        // Counts the ListView's laid-out child views; the list may not exist yet, so the condition
        // checks for null first.
        HubTestSupport.idleUntil(() -> list() != null && list().getChildCount() == rows);
    }

    private String name(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.cc_my_contact_contact_name)).getText().toString();
    }

    private void search(String query) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        // The search item's action view is expanded before the query is submitted.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    /**
     * Saves an accepted contact straight into the local database, without the hub.
     */
    private static void accepted(String oid, String first, String last) {
        Contact contact = new Contact();
        contact.setOid(oid);
        contact.put("first_name", first);
        contact.put("last_name", last);
        contact.put("status", "accepted");
        contact.save();
    }

    /**
     * Looks the contact up among the records the hub holds for evt-1 and returns its status, or
     * null if no record has that oid.
     */
    private String hubStatus(String oid) {
        for (JSONObject contact : hub.records("v3/events/evt-1/contacts")) {
            if (oid.equals(contact.optString("oid"))) {
                return contact.optString("status");
            }
        }
        return null;
    }

    @Test
    public void myContactsShowsPendingHeaderAndContacts() throws Exception {
        // Three rows: the pending header with its count of 1, then Dijkstra and Hamilton; Babbage
        // is pending, so he only counts toward the header.
        open(MY_CONTACTS, 3);

        assertEquals("1", ((TextView) list().getChildAt(0).findViewById(R.id.cc_pending_contact_count)).getText().toString());
        assertEquals("Edsger Dijkstra", name(1));
        assertEquals("Margaret Hamilton", name(2));

        // Tapping the header row opens the pending list.
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertEquals("pendingContacts", shadowOf(activity).getNextStartedActivity().getStringExtra("contactsList"));
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        open(MY_CONTACTS, 3);
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        item.expandActionView();

        ((SearchView) item.getActionView()).setQuery("austin", true);

        // The pending header stays at row 0, so a single match still gives two rows.
        waitForRows(2);
        assertEquals("Edsger Dijkstra", name(1));
    }

    @Test
    public void acceptingPendingContactTellsTheHubAndLeavesThePendingList() throws Exception {
        open(PENDING, 1);
        assertEquals("Charles Babbage", name(0));

        // The only pending row is Babbage, cnt-2.
        list().getChildAt(0).findViewById(R.id.cc_my_contact_pending_contact_accept_button).performClick();

        // The list drops to zero rows once he leaves it; the hub and the local Contact must both
        // then say accepted.
        waitForRows(0);
        assertEquals("accepted", hubStatus("cnt-2"));
        assertEquals(Contact.Status.accepted, Contact.getContact("cnt-2").getStatusEnum());
    }

    @Test
    public void ignoredContactStaysOutOfMyContacts() throws Exception {
        open(PENDING, 1);

        list().getChildAt(0).findViewById(R.id.cc_my_contact_pending_contact_ignore_button).performClick();

        waitForRows(0);
        assertEquals("ignored", hubStatus("cnt-2"));
        // With nothing pending the header goes too, so My Contacts drops to two rows and Dijkstra
        // moves to row 0.
        open(MY_CONTACTS, 2);
        assertEquals("Edsger Dijkstra", name(0));
        assertEquals("Margaret Hamilton", name(1));
    }

    @Test
    public void exportLeadsThroughAccountChoiceToTheExportList() throws Exception {
        // One device account is added, so the account dialog has an item to pick.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("ada@example.com", "com.example"));
        open(MY_CONTACTS, 3);

        shadowOf(activity).clickMenuItem(R.id.action_export);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the first account moves on to the export list.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

        // The wait checks both that the export fragment replaced the list and that it shows one
        // row, Dijkstra.
        HubTestSupport.idleUntil(() -> ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof ContactListExportFragment && list().getChildCount() == 1);
        assertEquals("Edsger Dijkstra", name(0));

        shadowOf(activity).clickMenuItem(R.id.action_export);
        // The export writes to the contacts provider asynchronously, so the test waits until
        // operations are recorded.
        HubTestSupport.idleUntil(() -> !shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
        List<ContentProviderOperation> added = shadowOf(activity.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        // The batch starts with the raw contact insert.
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, added.get(0).getUri());
        assertEquals(4, added.size()); // the raw contact, its name, organization and email
    }

    @Test
    public void backFromPendingOpensMyContactsAndBackFromThereLeaves() throws Exception {
        open(PENDING, 1);
        // Back from the pending list starts the contacts screen without a contactsList extra and
        // finishes this activity.
        activity.onBackPressed();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("nx://contacts", started.getData().getScheme() + "://" + started.getData().getHost());
        assertEquals(null, started.getStringExtra("contactsList"));
        assertTrue(activity.isFinishing());

        open(MY_CONTACTS, 3);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterASearchShowsAllContactsThenLeaves() throws Exception {
        open(MY_CONTACTS, 3);
        search("austin");
        waitForRows(2);

        // The first back only clears the search and brings back three rows, so the activity stays
        // open; the second back leaves.
        activity.onBackPressed();
        waitForRows(3);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchLeavesOnlyTheLettersFound() throws Exception {
        open(MY_CONTACTS, 3);
        SectionIndexer sections = (SectionIndexer) list().getAdapter();
        // Two letters before the search; the index is rebuilt after it, leaving only E for Edsger
        // Dijkstra.
        HubTestSupport.idleUntil(() -> sections.getSections().length == 2);

        search("austin");

        waitForRows(2);
        HubTestSupport.idleUntil(() -> sections.getSections().length == 1);
        assertEquals("E", sections.getSections()[0]);
    }

    @Test
    public void exportLettersFollowTheReloadedContacts() throws Exception {
        accepted("cnt-8", "Edsger", "Dijkstra");
        // Model and adapter are built directly, without an activity, and the adapter is attached
        // before the first load.
        ContactsModel model = new ContactsModel();
        model.setLoadConfirmedContacts(true);
        ContactsExportDataSourceAdapter adapter = new ContactsExportDataSourceAdapter(RuntimeEnvironment.getApplication(),
                new ContactImageBinder(R.id.list_item_async_image));
        adapter.setModel(model);
        model.loadWithMore(false);
        HubTestSupport.idleUntil(() -> adapter.getSections().length == 1);

        accepted("cnt-9", "Ada", "Lovelace");
        // A second load on the same model after Ada is added must rebuild the letters as A then E,
        // with E starting at position 1 because Ada fills position 0.
        model.loadWithMore(false);

        HubTestSupport.idleUntil(() -> adapter.getSections().length == 2);
        assertArrayEquals(new Object[]{"A", "E"}, adapter.getSections());
        assertEquals(1, adapter.getPositionForSection(1));
    }

    @Test
    public void sectionsFollowTheFirstNamesTheListIsSortedBy() throws Exception {
        accepted("cnt-8", "Edsger", "Dijkstra");
        accepted("cnt-9", "Ada", "Lovelace");
        ContactsModel model = new ContactsModel();
        model.setLoadConfirmedContacts(true);

        // getAlphabeticalSections(null) is read without calling loadWithMore, and its keys come
        // out in letter order.
        assertArrayEquals(new Object[]{"A", "E"}, model.getAlphabeticalSections(null).keySet().toArray());
    }

    @Test
    public void refreshAnsweredAfterTheEventIsClosedStillFinishesTheLoad() throws Exception {
        ContactsModel model = new ContactsModel();
        // Runs anything already queued, so the loop below only sees work posted by the load.
        shadowOf(Looper.getMainLooper()).idle();
        model.loadWithMore(false);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls in real time because the hub answers on another thread; the loop ends once
        // something is queued on the main looper, or after ten seconds.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10); // until the hub's answer waits on the main thread
        }

        // The selected event is cleared before the queued answer runs; processing that answer
        // afterwards must still end the load.
        Event.setSelectedEvent(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(model.isLoading());
    }
}
