package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;

class MyScheduleAddFragment$7
  implements View.OnClickListener
{
  final MyScheduleAddFragment fragment;

  MyScheduleAddFragment$7(MyScheduleAddFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    // Same as the start date picker, but seeded with the end time.
    this.fragment.showDatePickerDialog(this.fragment.model.endDateTime, view.getId());
  }
}
