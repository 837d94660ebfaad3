package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;

class MyScheduleAddFragment$5
  implements View.OnClickListener
{
  final MyScheduleAddFragment fragment;

  MyScheduleAddFragment$5(MyScheduleAddFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    // Opens the date picker seeded with the start time; the view id tells the fragment which field
    // to update.
    this.fragment.showDatePickerDialog(this.fragment.model.startDateTime, view.getId());
  }
}
