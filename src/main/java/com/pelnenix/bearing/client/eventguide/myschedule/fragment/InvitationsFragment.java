package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.InvitationsAdapter;
import com.pelnenix.bearing.client.eventguide.myschedule.model.Invitation;
import com.pelnenix.bearing.client.eventguide.myschedule.model.InvitationsModel;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import mobile.appr0Xok3vFUX.R;

/**
 * The invitations page of My Schedule: the appointments the user is invited to and has not answered
 * yet ({@link InvitationsModel}), each with its answer button ({@link InvitationsAdapter}). A tap on
 * a row opens the appointment. An answer shows on its row at once; the list is read again when the
 * page is shown again, so answered invitations are gone then.
 */
public class InvitationsFragment extends ListViewFragment {
    private static final String TAG = InvitationsFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private InvitationsModel model;
    /** Whether the page was left since its list was read. */
    private boolean left;

    @Override
    protected int specifyContentViewId() {
        return R.layout.fragment_invitations;
    }

    /**
     * Reads the pending invitations off the main thread into a new model and adapter (the adapter
     * keeps the answers given on the rows, which belong to the old rows).
     */
    @Override
    protected void setupDataSource(Bundle intentExtras) {
        closeModel();
        final InvitationsModel loading = new InvitationsModel();
        model = loading;
        InvitationsAdapter adapter = new InvitationsAdapter(getActivity());
        adapter.setModel(loading);
        setListAdapter(adapter);
        new CustomAsyncTask<Void, Void, Void>(getActivity()) {
            @Override
            protected Void doInBackground(Void... unused) {
                loading.loadWithMore(false);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                if (DEBUG) CCLogger.log(TAG, "setupDataSource", "pending invitations: " + loading.getCount());
                loading.didFinishLoad();
                setListShown(true);
            }
        }.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        left = true;
    }

    /**
     * Coming back to the page (e.g. from an appointment answered there) reads the list again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (left && getView() != null) {
            left = false;
            setupDataSourceWithParameters();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Object item = listView.getItemAtPosition(position);
        if (item instanceof Invitation && getActivity() != null) {
            startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(),
                    ((Invitation) item).getScheduleItemNxUrl()));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        closeModel();
    }

    private void closeModel() {
        if (model != null && model.hasCursor()) {
            model.closeCursor();
        }
        model = null;
    }
}
