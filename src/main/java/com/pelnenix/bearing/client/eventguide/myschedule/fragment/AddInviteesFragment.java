package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.attendees.model.InvitationListModel;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.model.Attendee;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.appr0Xok3vFUX.R;

/**
 * The invitee picker of {@link MyScheduleAddController}: lists the event's visible attendees that
 * are not the user and not invited yet ({@link InvitationListModel}); the ones ticked go back to the controller, keyed by attendee oid,
 * through {@link MyScheduleAddController#onInvitationsAdded(Map)}. An appointment has at most nine
 * invitees.
 */
public class AddInviteesFragment extends Fragment {

    private static final String TAG = AddInviteesFragment.class.getSimpleName();
    static final int MAX_INVITEES = 9;

    private final List<Attendee> attendees = new ArrayList<Attendee>();
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_invitees, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        view.findViewById(R.id.add_invitees_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        loadAttendees();
        return view;
    }

    private MyScheduleAddController getController() {
        return (MyScheduleAddController) getActivity();
    }

    private void loadAttendees() {
        final Map<String, JSONObject> invited = new LinkedHashMap<String, JSONObject>(getController().getInvitations());
        new CustomAsyncTask<Void, Void, List<Attendee>>(getActivity()) {
            @Override
            protected List<Attendee> doInBackground(Void... voids) {
                InvitationListModel model = new InvitationListModel();
                model.setExclusions(new ArrayList<String>(invited.keySet()));
                model.setQuery("");
                model.loadWithMore(false);
                List<Attendee> candidates = new ArrayList<Attendee>();
                for (int i = 0; i < model.getCount(); i++) {
                    Attendee attendee = model.getAttendee(i);
                    if (attendee != null) {
                        candidates.add(attendee);
                    }
                }
                model.closeCursor();
                return candidates;
            }

            @Override
            protected void onPostExecute(List<Attendee> candidates) {
                super.onPostExecute(candidates);
                if (getActivity() == null || listView == null) {
                    return;
                }
                attendees.clear();
                attendees.addAll(candidates);
                List<String> names = new ArrayList<String>();
                for (Attendee attendee : attendees) {
                    names.add(attendee.fullNameWithSuffix());
                }
                listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_multiple_choice, names));
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Hands the ticked attendees to the controller, unless they would make more than nine.
     */
    private void done() {
        Map<String, JSONObject> picked = new LinkedHashMap<String, JSONObject>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            if (checked.valueAt(i) && checked.keyAt(i) < attendees.size()) {
                Attendee attendee = attendees.get(checked.keyAt(i));
                picked.put(attendee.getOid(), attendee.toJSON());
            }
        }
        if (getController().getInvitations().size() + picked.size() > MAX_INVITEES) {
            Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.schedule_new_schedule_item_exceed_max_invitee_alert_message,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        getController().onInvitationsAdded(picked);
    }
}
