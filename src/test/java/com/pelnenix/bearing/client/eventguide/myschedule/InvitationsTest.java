package com.pelnenix.bearing.client.eventguide.myschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.InvitationsAdapter;
import com.pelnenix.bearing.client.eventguide.myschedule.model.InvitationsModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * An appointment Grace invited the signed-in user (Ada) to, answered from its detail screen (opened
 * from My Schedule) and from the invitations page of My Schedule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class InvitationsTest {

    @Before
    public void inviteAdaToGracesAppointment() {
        Event event = new Event();
        event.setOid("evt-1");
        event.put("time_zone", "Europe/Berlin");
        event.put("start_date", "2016-06-10");
        event.put("end_date", "2016-06-10");
        event.save();
        Event.setSelectedEvent("evt-1");
        // The user ident matches both att-1's ident and the invitee row's ident, which ties the
        // signed-in user to the invitation; the organizer ident matches att-2, whose full name
        // appears as the inviter.
        User user = new User();
        user.setOid("user-1");
        user.put("ident", "ada");
        user.save();
        person("att-1", "ada", "Ada", "Lovelace");
        person("att-2", "grace", "Grace", "Hopper");
        invitation("appt-1", "Roadmap chat", "14", "inv-1");
    }

    /** An appointment of Grace's from HOUR:00 for an hour, with Ada's pending invitation to it. */
    private static void invitation(String oid, String name, String hour, String inviteeOid) {
        ScheduleItem item = new ScheduleItem();
        item.setOid(oid);
        item.put("name", name);
        // With hour "14" the item runs from 14:00:00.000 to 15:00:00.000, because the end hour is
        // parsed and incremented by one.
        item.put("start_datetime", "2016-06-10 " + hour + ":00:00.000");
        item.put("end_datetime", "2016-06-10 " + (Integer.parseInt(hour) + 1) + ":00:00.000");
        item.put("organizer", "grace");
        item.put("is_editable", false);
        item.save();
        ScheduleItemInvitee invitee = new ScheduleItemInvitee();
        invitee.setOid(inviteeOid);
        invitee.put("schedule_item_oid", oid);
        invitee.put("ident", "ada");
        // The state starts as pending, so the status reads Not Responded until an answer is
        // picked.
        invitee.put("state", "pending");
        invitee.save();
    }

    private static void person(String oid, String ident, String first, String last) {
        Attendee attendee = new Attendee();
        attendee.setOid(oid);
        attendee.put("ident", ident);
        attendee.put("first_name", first);
        attendee.put("last_name", last);
        attendee.save();
    }

    /** The screens opened, closed after the test so that their receivers go away. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            // Pause, stop, then destroy follows the order in which Android takes an activity down.
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through creation and resume, so its views exist when it
        // returns; the controller is kept for teardown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private Activity openMySchedule() {
        return open(GuideActivity.class, new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://mySchedule"));
    }

    /** Picks the answer at the position in the status chooser dialog that is showing. */
    private static void choose(int position) throws Exception {
        // Waits until the newest dialog exists and is showing, because the click that asks for the
        // chooser may not show it at once.
        HubTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView states = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // performItemClick needs a row view; getView with a null convertView builds one from the
        // adapter, and the position also serves as the id.
        states.performItemClick(states.getAdapter().getView(position, null, states), position, position);
    }

    private static String state() {
        // Reads the state column from storage, independent of anything the screen shows.
        return ScheduleItemInvitee.findFirstByIdentAndScheduleItem("ada", "appt-1").getAsString("state");
    }

    @Test
    public void acceptingFromTheAppointmentDetailChangesAdasInviteeRow() throws Exception {
        Activity mySchedule = openMySchedule();
        RecyclerView rows = (RecyclerView) mySchedule.findViewById(android.R.id.list);
        // There are two children, a time header and the appointment row, so child 1 is the
        // appointment.
        HubTestSupport.idleUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(1).performClick();
        // The click only records the started intent; the detail screen is then opened by hand with
        // that same intent.
        Intent started = shadowOf(mySchedule).getNextStartedActivity();
        assertEquals(MyScheduleItemController.class.getName(), started.getComponent().getClassName());

        Activity detail = open(MyScheduleItemController.class, started);
        // Waits for the invitees list to hold its single row and for the invited-by card to become
        // visible before either is read.
        HubTestSupport.idleUntil(() -> detail.findViewById(R.id.detail_invitees) != null
                && ((ViewGroup) detail.findViewById(R.id.detail_invitees)).getChildCount() == 1
                && detail.findViewById(R.id.detail_invited_by_card).getVisibility() == View.VISIBLE);
        assertEquals("Grace Hopper", text(detail.findViewById(R.id.detail_invited_by_card), R.id.cc_my_contact_contact_name));
        View adaRow = ((ViewGroup) detail.findViewById(R.id.detail_invitees)).getChildAt(0);
        assertEquals("Ada Lovelace", text(adaRow, R.id.cc_my_contact_contact_name));
        // The invitee status is exposed as a content description, not as visible text.
        assertEquals("Invitation pending", adaRow.findViewById(R.id.cc_my_contact_status).getContentDescription());
        View status = detail.findViewById(R.id.detail_appointment_status);
        assertEquals("Not Responded", text(status, R.id.my_schedule_appointment_status_text));

        status.performClick();
        // Position 0 in the chooser is the accept answer, as the Accepted label that follows
        // confirms.
        choose(0);
        HubTestSupport.idleUntil(() -> "Accepted".equals(text(status, R.id.my_schedule_appointment_status_text)));
        ViewGroup invitees = (ViewGroup) detail.findViewById(R.id.detail_invitees);
        // The invitee row is rebuilt separately from the status label, so the test waits again for
        // its accepted description.
        HubTestSupport.idleUntil(() -> invitees.getChildCount() == 1 && "Invitation accepted".equals(
                invitees.getChildAt(0).findViewById(R.id.cc_my_contact_status).getContentDescription()));
        // The stored invitee row has to change too, not just the labels.
        assertEquals("accepted", state());
    }

    @Test
    public void acceptedInvitationLeavesThePendingList() throws Exception {
        Activity activity = openMySchedule();
        activity.findViewById(R.id.my_schedule_tab_invitations).performClick();
        HubTestSupport.idleUntil(() -> list(activity).getChildCount() == 1);
        View row = list(activity).getChildAt(0);
        assertEquals("Roadmap chat", text(row, R.id.list_item_title));
        assertEquals("From Grace Hopper", text(row, R.id.list_item_organizer));
        assertEquals("Not Responded", text(row, R.id.list_item_status_text));

        row.findViewById(R.id.list_item_status).performClick();
        choose(0);
        // Storage is checked first, and then the list row, which may update later.
        HubTestSupport.idleUntil(() -> "accepted".equals(state()));
        HubTestSupport.idleUntil(() -> "Accepted".equals(text(list(activity).getChildAt(0), R.id.list_item_status_text)));

        // Shown again, the page lists only what is still pending.
        activity.findViewById(R.id.my_schedule_tab_schedule).performClick();
        // Leaving the tab and coming back rebuilds the list, which now leaves out the answered
        // invitation and shows the empty view.
        activity.findViewById(R.id.my_schedule_tab_invitations).performClick();
        HubTestSupport.idleUntil(() -> activity.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list(activity).getAdapter().getCount());
    }

    @Test
    public void statusChooserRecreatedWithoutItsCallbackCloses() throws Exception {
        // The controller is built here rather than through open because recreate needs it, but it
        // is still added to opened for teardown.
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class, new IntentBuilder()
                .buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(), "nx://mySchedule")).setup();
        opened.add(controller);
        Activity activity = controller.get();
        activity.findViewById(R.id.my_schedule_tab_invitations).performClick();
        HubTestSupport.idleUntil(() -> list(activity).getChildCount() == 1);
        list(activity).getChildAt(0).findViewById(R.id.list_item_status).performClick();
        HubTestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Recreated (as on a rotation), the chooser could not report a pick, so it must not stay.
        controller.recreate();
        // The chooser is looked up by its fragment tag; after recreation the fragment must be gone
        // and the old dialog must not be showing.
        HubTestSupport.idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("StatusChooserDialog") == null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void invitationAddedByAReloadGetsItsRow() throws Exception {
        Activity activity = openMySchedule();
        // A new adapter outside any screen, used to check that reload adds rows the adapter can
        // build.
        InvitationsAdapter adapter = new InvitationsAdapter(activity);
        adapter.setModel(new InvitationsModel());
        adapter.reload();
        ListView parent = new ListView(activity);
        // Row 0 is built once before the second invitation exists.
        adapter.getView(0, null, parent);

        // Hour 16 gives 16:00 to 17:00, later than the first appointment, so the new invitation is
        // expected at position 1.
        invitation("appt-2", "Compiler review", "16", "inv-2");
        adapter.reload();
        // Position 1 can only be built after the second reload picks up the new invitee row.
        assertEquals("Not Responded", text(adapter.getView(1, null, parent), R.id.list_item_status_text));
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /**
     * The cast requires that the id names a TextView inside parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
