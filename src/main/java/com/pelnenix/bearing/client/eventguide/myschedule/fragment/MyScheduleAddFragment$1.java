package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleAddController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

class MyScheduleAddFragment$1
  implements View.OnClickListener
{
  final MyScheduleAddFragment fragment;

  MyScheduleAddFragment$1(MyScheduleAddFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    // Adding invitees needs a signed-in user, so anonymous users get a toast and nothing else
    // happens.
    if (!AuthenticationHelper.isAuthenticated())
    {
      this.fragment.showToast(R.string.schedule_new_schedule_item_invitee_alert_message);
      return;
    }
    String eventOid = Event.getSelectedEventOid();
    // The block and join checks only run when an event is selected; with no event oid they are
    // skipped entirely.
    if (!TextUtils.isEmpty(eventOid))
    {
      // Being blocked is checked before association, so a blocked user sees the removal dialog
      // rather than the join prompt.
      if (User.getInstance().isBlockedFromEvent(eventOid))
      {
        this.fragment.showRemovedFromEventDialog();
        return;
      }
      if (!User.getInstance().isAssociatedWithEvent(eventOid))
      {
        this.fragment.showJoinAttendeeListDialog();
        return;
      }
    }
    // At most nine invitees per schedule item
    if (((MyScheduleAddController)this.fragment.getActivity()).getInvitations().size() >= 9)
    {
      this.fragment.showToast(R.string.schedule_new_schedule_item_exceed_max_invitee_alert_message);
      return;
    }
    ((MyScheduleAddController)this.fragment.getActivity()).showAddInvitationFragment();
  }
}
