/*
 * Builds the invitee rows of an appointment inside a LinearLayout. doInBackground turns each oid
 * key of the invitations map into an Attendee and, when a schedule item is set, finds the
 * ScheduleItemInvitee record linking that attendee to it. onPostExecute inflates one row per
 * holder, fills it through load, sets a status icon and adds the row. Tapping the icon of an
 * invitee with no stored record removes the row and tells the hosting InvitationListContainer to
 * drop that invitation. Rows follow the key order of the map.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONObject;

public class InviteeListUpdateTask extends AppointmentDetailUpdateTask<Void,Void,List<InviteeListUpdateTask.ScheduleItemInviteeHolder>> {

    private Map<String, JSONObject> invitations;
    private LinearLayout inviteesList;
    private LayoutInflater inflater;
    private ScheduleItem item;

    public InviteeListUpdateTask(LayoutInflater inflater, ScheduleItem item, LinearLayout inviteesList, Activity activity, Map<String, JSONObject> invitations) {
        super(activity);
        this.inflater = inflater;
        this.item = item;
        this.inviteesList = inviteesList;
        this.invitations = invitations;
    }

    @Override
    protected List<ScheduleItemInviteeHolder> doInBackground(Void... params) {

        List<ScheduleItemInviteeHolder> ret = null;
        // A null map yields null, and onPostExecute then adds no rows.
        if (null != invitations) {

            ret = new ArrayList<ScheduleItemInviteeHolder>();

            Attendee attendee;
            for(String uuid:invitations.keySet()) {

                attendee = Attendee.findFirstByOid(Attendee.class, uuid);
                // Oids with no local Attendee are skipped, so the list can be shorter than the
                // map.
                if (null != attendee) {
                    ScheduleItemInviteeHolder holder = new ScheduleItemInviteeHolder();
                    if (null != item)
                        holder.invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(attendee.getIdent(), item.getOid());
                    holder.attendee = attendee;
                    ret.add(holder);
                }

            }

        }

        return ret;

    }

    @Override
    protected void onPostExecute(List<ScheduleItemInviteeHolder> holderList) {
        super.onPostExecute(holderList);

        if ((null != holderList) && (null != inflater)) {
            for (int i=0; i<holderList.size(); ++i) {
                final ScheduleItemInviteeHolder holder = holderList.get(i);
                final LinearLayout inviteeView = (LinearLayout)inflater.inflate(R.layout.list_item_invitee_with_status, inviteesList, false);
                if (load(inviteeView, holder.attendee)) {
                    updateStatusView(inviteeView, holder);
                    View divider = inviteeView.findViewById(R.id.divider);
                    // Every holder but the last gets a divider; with 3 holders, indices 0 and 1
                    // show one.
                    if (i < (holderList.size()-1))
                        divider.setVisibility(View.VISIBLE);
                    else
                        divider.setVisibility(View.GONE);
                    // Rows whose attendee has no name fail load and are never added.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    inviteesList.addView(inviteeView, lp);
                }
            }
            // The row added last hides its divider too, as the last holder may have had no row
            // (no name).
            if (inviteesList.getChildCount() > 0) {
                inviteesList.getChildAt(inviteesList.getChildCount() - 1).findViewById(R.id.divider).setVisibility(View.GONE);
            }
        }

    }

    /**
     * A null invitee means the invitation is not yet saved with the item, so the icon becomes a
     * remove button; otherwise the icon shows the stored state.
     */
    private void updateStatusView(final View inviteeView, final ScheduleItemInviteeHolder holder) {

        ImageView statusView = (ImageView) inviteeView.findViewById(R.id.cc_my_contact_status);
        if (statusView != null) {
            final Activity activity = getActivity();
            if (activity != null) {
                if (holder.invitee == null) {
                    statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_remove));
                    statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.remove_invitee));
                    statusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The index is looked up at click time because earlier removals shift
                            // the remaining children.
                            final int indexToRemove = inviteesList.indexOfChild(inviteeView);
                            if (null != invitations) {
                                final int invitationSize = inviteesList.getChildCount();
                                // When the last row is removed, the row before it becomes last and
                                // must lose its divider. Example: 3 rows, removing index 2 hides
                                // the divider on index 1. Rows are counted, since invitations
                                // without a shown attendee have none.
                                if ((invitationSize > 1) && (indexToRemove == (invitationSize - 1))) {
                                    View divider = inviteesList.getChildAt(indexToRemove - 1).findViewById(R.id.divider);
                                    divider.setVisibility(View.GONE);
                                }
                                inviteesList.removeViewAt(indexToRemove);
                                final Activity activity = getActivity();
                                // The invitation is dropped from the map only when the current
                                // activity implements InvitationListContainer, but the row itself
                                // has already been removed.
                                if (activity instanceof InvitationListContainer) {
                                    ((InvitationListContainer) activity).removeInvitation(holder.attendee.getOid());
                                }
                            }
                        }
                    });
                }
                else {
                    // A null state is shown as pending. Any state other than these three leaves
                    // the layout's own icon unchanged.
                    if ((holder.invitee.getState() == null) || (ScheduleItemInvitee.State.PENDING == holder.invitee.getState())) {
                        statusView.setContentDescription(activity.getResources().getString(com.pelnenix.bearing.R.string.description_invitee_status_pending));
                        statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.pending_invite));
                    } else if (ScheduleItemInvitee.State.ACCEPTED == holder.invitee.getState()) {
                        statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_status_accepted));
                        statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.accepted_invite));
                    } else if (ScheduleItemInvitee.State.DECLINED == holder.invitee.getState()) {
                        statusView.setContentDescription(activity.getString(com.pelnenix.bearing.R.string.description_invitee_status_declined));
                        statusView.setImageDrawable(activity.getResources().getDrawable(com.pelnenix.bearing.R.drawable.declined_invite));
                    }
                }
            }
        }

    }

    /**
     * Pairs an attendee with its invitee record for one row; invitee may be null.
     */
    static class ScheduleItemInviteeHolder {
        public ScheduleItemInvitee invitee;
        public Attendee attendee;
    }

}
