package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.util.StringUtility;

class MyScheduleAddFragment$4
  implements View.OnClickListener
{
  final MyScheduleAddFragment fragment;

  MyScheduleAddFragment$4(MyScheduleAddFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view)
  {
    // Saving is blocked only when the title field exists and holds empty text; a missing field or
    // null text still lets save run.
    if ((this.fragment.model.eventName != null) && (this.fragment.model.eventName.getText() != null) && (StringUtility.isNullOrEmpty(this.fragment.model.eventName.getText().toString())))
    {
      Toast toast = Toast.makeText(view.getContext(), R.string.schedule_new_schedule_item_activity_title_missing_alert_message, 0);
      // Gravity 17 is centre, so the toast shows mid-screen with no offset.
      toast.setGravity(17, 0, 0);
      toast.show();
      return;
    }
    this.fragment.save();
  }
}
