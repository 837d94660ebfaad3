package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

class MyScheduleAddFragment$2 extends AlertDialogFragment.DialogOnClickListener
{
  final MyScheduleAddFragment fragment;

  MyScheduleAddFragment$2(MyScheduleAddFragment fragment)
  {
    this.fragment = fragment;
  }

  /**
   * Confirming deletion removes the item, then reports RESULT_OK (-1) to the caller before closing
   * the screen.
   */
  @Override
  public void doPositiveClick(AlertDialogFragment dialog)
  {
    this.fragment.removeScheduleItem();
    this.fragment.getActivity().setResult(-1);
    this.fragment.getActivity().finish();
  }
}
