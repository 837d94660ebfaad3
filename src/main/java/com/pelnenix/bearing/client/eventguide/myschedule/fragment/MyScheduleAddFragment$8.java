package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;

class MyScheduleAddFragment$8
  implements View.OnClickListener
{
  final MyScheduleAddFragment fragment;

  MyScheduleAddFragment$8(MyScheduleAddFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    // Same as the start time picker, but seeded with the end time and without recording the view
    // id.
    this.fragment.showTimePickerDialog(this.fragment.model.endDateTime, view.getId());
  }
}
