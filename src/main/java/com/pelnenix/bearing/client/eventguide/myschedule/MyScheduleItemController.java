/*
 * Opens the detail screen for one schedule item. It shows the up button, then runs
 * initInviteesList on a background CustomAsyncTask. When that finishes, it puts a DetailFragment
 * into the container, keyed by the oid of the ScheduleItem passed in the launching intent.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;

import mobile.appr0Xok3vFUX.R;

public class MyScheduleItemController extends MyScheduleBaseController implements InvitationListContainer
{
    private final static String TAG = MyScheduleItemController.class.getSimpleName();
    public final static boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        showUpButton();

        // The detail fragment is added only in onPostExecute, so it appears after initInviteesList
        // has finished off the UI thread.
        new CustomAsyncTask<Void, Void, Void>(this)
        {
            @Override
            protected Void doInBackground(Void... unused)
            {
                initInviteesList();
                return null;
            }

            @Override
            protected void onPostExecute(Void arg)
            {
                super.onPostExecute(arg);
                showDetailFragment();
            }
        }.execute();
    }

    private void showDetailFragment()
    {
        // The task can finish after the user has left, so no fragment is added to a finishing
        // activity.
        if (!isFinishing())
        {
            Bundle extras = getIntent().getExtras();
            // The launching intent must carry a parcelable ScheduleItem under "schedule_item";
            // only its oid reaches the fragment, together with the fixed table name
            // "schedule_items".
            ScheduleItem item = extras.getParcelable("schedule_item");

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putString("tableName", "schedule_items");
            bundle.putString("oid", item.getOid());

            DetailFragment fragment = new DetailFragment();
            fragment.setArguments(bundle);

            transaction.replace(R.id.container, fragment);
            // The commit can run after onSaveInstanceState, where a plain commit() throws
            // IllegalStateException.
            transaction.commitAllowingStateLoss();
        }
    }
}
