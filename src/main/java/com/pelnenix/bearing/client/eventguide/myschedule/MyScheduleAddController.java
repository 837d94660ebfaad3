/*
 * Screen for adding a schedule item, which switches between an add form and an invitee picker in
 * one container. onCreate loads the starting invitations in the background and then shows the add
 * form. showAddInvitationFragment swaps in the picker, and onInvitationsAdded or the back key
 * swaps back, merging the picked invitations into the map inherited from MyScheduleBaseController.
 * currentFragment tracks which of the two is showing, so the back key knows where to go.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.AddInviteesFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleAddFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Map;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;

public class MyScheduleAddController extends MyScheduleBaseController {

    private static final String TAG = MyScheduleAddController.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;
    private MyScheduleAddFragment addFragment;
    private AddInviteesFragment inviteesFragment;
    private ScheduleItem currentScheduleItem;
    private Fragment currentFragment;

    public MyScheduleAddController() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // initInviteesList runs off the main thread, and the add form is shown only after it
        // finishes, so the form sees the filled invitations map.
        AsyncTask<Void, Void, Void> updateTask = new CustomAsyncTask<Void, Void, Void>(this) {

            @Override
            protected Void doInBackground(Void... voids) {
                initInviteesList();
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // No animation on first display; the -1 ids are ignored because animate is false.
                showMyScheduleAddFragment(false, -1, -1);
            }

        };

        Void[] noParams = new Void[0];
        // updateTask is declared as an AsyncTask, so this test is false and execution always goes
        // through AsyncTaskInstrumentation.execute.
        if (!(updateTask instanceof AsyncTask)) {
            updateTask.execute(noParams);
        } else {
            AsyncTaskInstrumentation.execute(updateTask, noParams);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the picker returns to the form instead of leaving the screen.
        if (currentFragment instanceof AddInviteesFragment)
            showMyScheduleAddFragment();
        else
            super.onBackPressed();
    }

    public void showMyScheduleAddFragment() {
        showMyScheduleAddFragment(true, R.anim.enter_from_left, R.anim.exit_to_right);
    }

    private void showMyScheduleAddFragment(boolean animate, int enterAnim, int exitAnim) {
        // One form instance is kept and reused, so returning from the picker shows the same
        // fragment object.
        if (null == addFragment) {
            addFragment = new MyScheduleAddFragment();
        }
        showFragment(addFragment, animate, enterAnim, exitAnim);
        //we must re-display the back button because we could be coming from "add invitations" to "schedule add"
        showUpButton();
    }

    public void showAddInvitationFragment() {
        // A new picker is created on every visit.
        inviteesFragment = new AddInviteesFragment();
        showFragment(inviteesFragment, true, R.anim.enter_from_right, R.anim.exit_to_left);
        hideUpButton();
    }

    private void showFragment(Fragment fragment, boolean animate, int enterAnim, int exitAnim) {

        // Skipped while the activity is finishing, so a late task result does not start a
        // transaction on a closing activity.
        if (!isFinishing()) {

            currentFragment = fragment;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Every fragment gets the intent extras as its arguments.
            fragment.setArguments(this.getIntent().getExtras());
            if (animate)
                transaction.setCustomAnimations(enterAnim, exitAnim);
            transaction.replace(R.id.container, fragment);
            // Allows a commit after onSaveInstanceState, for example when the background task ends
            // late, without an IllegalStateException. The change may then be lost if state is
            // restored.
            transaction.commitAllowingStateLoss();

        }

    }

    public void onInvitationsAdded(Map<String, JSONObject> newInvitations) {
        // An entry whose oid is already present replaces the old JSON.
        invitations.putAll(newInvitations);
        showMyScheduleAddFragment();
    }

    public void setCurrentScheduleitem(ScheduleItem item) {
        currentScheduleItem = item;
    }

    public ScheduleItem getCurrentScheduleItem() {
        return currentScheduleItem;
    }

}
