package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;

class MyScheduleAddFragment$6
  implements View.OnClickListener
{
  final MyScheduleAddFragment fragment;

  MyScheduleAddFragment$6(MyScheduleAddFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    // The view id is stored after the picker is shown, so the fragment can tell later which time
    // field the picker belongs to.
    this.fragment.showTimePickerDialog(this.fragment.model.startDateTime, view.getId());
    this.fragment.startTimeViewId = view.getId();
  }
}
