package com.pelnenix.bearing.client.eventguide.eventextras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.HubTestSupport;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The guide's home on a phone with the side nav: the event extras as expandable groups (Home, My
 * Items, Event Guide) whose rows open their screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class, qualifiers = "w411dp-h731dp")
public class EventExtrasFragmentTest {

    @Before
    public void selectEvent() {
        Event event = new Event();
        event.setOid("evt-1");
        event.put("my_stuff_enabled", true);
        event.save();
        Event.setSelectedEvent("evt-1");
        // This launch item is the one row under Event Guide, at flat position 7, which is the row
        // the click tests tap.
        LaunchItem item = new LaunchItem();
        item.setOid("li-1");
        item.put("display_name", "Sessions I Attend");
        item.put("icon_name", "myschedule");
        item.put("url", "nx://mySchedule");
        item.save();
    }

    /**
     * Set by openHome so a test can inspect the activities it starts afterwards.
     */
    private Activity activity;

    private ExpandableListView openHome() {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://home");
        activity = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        // Idling runs the posted work that fills the groups before the view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (ExpandableListView) activity.findViewById(R.id.event_extras_groups);
    }

    /** The texts of the shown rows: group titles and child titles. */
    private static List<String> titles(ExpandableListView groups) {
        List<String> titles = new ArrayList<String>();
        // Only attached child views are walked, so the result reflects what is laid out: a
        // collapsed group adds only its header.
        for (int i = 0; i < groups.getChildCount(); i++) {
            View row = groups.getChildAt(i);
            View header = row.findViewById(R.id.list_header_title);
            // Group rows carry list_header_title and child rows carry list_item_title. The header
            // id is tried first, and a row with neither id would cause a NullPointerException.
            titles.add(((TextView) (header != null ? header : row.findViewById(R.id.list_item_title))).getText().toString());
        }
        return titles;
    }

    @Test
    public void groupsShowNamedRowsWithIconsAndOpenTheirScreens() throws Exception {
        ExpandableListView groups = openHome();

        // Flat positions are: 0 for Home, 1 for the My Items header, 2 to 5 for its children, 6
        // for the Event Guide header and 7 for the launch item.
        assertEquals(Arrays.asList("Home", "My Items", "Activity Feed", "My Schedule", "My Contacts", "My Notes",
                "Event Guide", "Sessions I Attend"), titles(groups));
        View launchRow = groups.getChildAt(7);
        assertEquals(View.VISIBLE, launchRow.findViewById(R.id.list_item_async_image).getVisibility());

        // The tap may start its activity only after background work, so the wait polls with
        // peekNextStartedActivity. Peeking leaves the intent queued for the getNextStartedActivity
        // call below.
        groups.performItemClick(launchRow, 7, groups.getItemIdAtPosition(7));
        HubTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("nx://mySchedule", shadowOf(activity).getNextStartedActivity().getDataString());

        // getNextStartedActivity above took the launch item's intent off the queue, so this read
        // sees only the one started by tapping Home.
        groups.performItemClick(groups.getChildAt(0), 0, groups.getItemIdAtPosition(0));
        assertEquals("nx://home", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** A tapped row whose lookup ends after the guide is left, its item gone meanwhile, shows nothing. */
    @Test
    public void rowLookupEndingAfterTheGuideIsLeftShowsNothing() {
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://home");
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView groups = (ExpandableListView) controller.get().findViewById(R.id.event_extras_groups);
        List<Runnable> lookups = new ArrayList<Runnable>();
        // From here on, async tasks are collected into lookups instead of being run, so the test
        // decides when the lookup finishes.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);

        groups.performItemClick(groups.getChildAt(7), 7, groups.getItemIdAtPosition(7));
        // Destroying the activity and deleting the item before the lookups run produces a lookup
        // that ends after the screen is gone and finds no item.
        controller.pause().stop().destroy();
        SyncObject.findFirstByOid(LaunchItem.class, "li-1").delete();
        for (Runnable lookup : lookups) {
            lookup.run();
        }
        shadowOf(Looper.getMainLooper()).idle();

        // In that case no toast may appear.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void groupCollapsedBeforeStartsCollapsed() {
        // Stores the Event Guide group as collapsed for evt-1 before the screen opens.
        PreferencesHelper.setBooleanPreferenceForEvent("evt-1", "isEventGuideExpanded", false);

        ExpandableListView groups = openHome();

        // Group 1, My Items, has no stored state here and is expected to be open. Group 2, Event
        // Guide, follows the stored false.
        assertTrue(groups.isGroupExpanded(1));
        assertFalse(groups.isGroupExpanded(2));
    }
}
