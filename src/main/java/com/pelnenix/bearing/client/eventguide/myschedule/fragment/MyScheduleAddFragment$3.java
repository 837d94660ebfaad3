package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;

class MyScheduleAddFragment$3
  implements View.OnClickListener
{
  final MyScheduleAddFragment fragment;
  final AlertDialogFragment.DialogOnClickListener delegate;

  MyScheduleAddFragment$3(MyScheduleAddFragment fragment, AlertDialogFragment.DialogOnClickListener delegate)
  {
    this.fragment = fragment;
    this.delegate = delegate;
  }

  @Override
  public void onClick(View view)
  {
    ScheduleItem scheduleItem = this.fragment.model.getScheduleItem();
    // An item without an oid has never been saved, so there is nothing to delete and the delete
    // dialog is not shown.
    if ((scheduleItem == null) || (scheduleItem.getOid() == null))
    {
      this.fragment.showToast(R.string.schedule_new_schedule_item_activity_title_missing_alert_message);
      return;
    }
    this.fragment.showDeleteDialog(this.delegate);
  }
}
