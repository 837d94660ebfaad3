/*
 * Turns one row of the pending-invitation query into display-ready strings: the constructor reads
 * the oid, start and end times, title and organizer names from ContentValues, formats the dates in
 * the selected event's time zone, and asks a MyScheduleHandler for the schedule item's link. The
 * getters only return these values, which do not change once the constructor finishes.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.model;

import android.content.ContentValues;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;
import java.util.TimeZone;

public class Invitation
{
  private String displayDate;
  private MyScheduleHandler handler;
  private String nxUrl;
  private String oid;
  private String organizerName;
  private String title;

  public Invitation(ContentValues values)
  {
    buildInvitation(values);
  }

  private void buildInvitation(ContentValues values)
  {
    // An empty or missing oid stops the build here, leaving every other field null, so callers
    // must expect null from the getters.
    this.oid = values.getAsString("oid");
    if (TextUtils.isEmpty(this.oid))
      return;
    TimeZone timeZone = Event.getSelectedEventTimeZone();
    Date startDate = SyncDateHelper.getDate(values.getAsString("start_datetime"), timeZone);
    Date endDate = SyncDateHelper.getDate(values.getAsString("end_datetime"), timeZone);
    this.displayDate = DateUtility.formatDisplayableStartAndEndDate(startDate, endDate, timeZone);
    this.title = values.getAsString("name");
    // The handler is only used to resolve the link, and a ScheduleItem carrying just the oid is
    // enough to ask for it.
    if (this.handler == null)
      this.handler = new MyScheduleHandler();
    ScheduleItem scheduleItem = new ScheduleItem();
    scheduleItem.setOid(this.oid);
    this.nxUrl = this.handler.getNxUrlForScheduleItem(scheduleItem);
    Attendee attendee = new Attendee();
    attendee.setFirstName(values.getAsString("first_name"));
    attendee.setLastName(values.getAsString("last_name"));
    this.organizerName = attendee.fullNameWithSuffix();
  }

  public String getDisplayDate()
  {
    return this.displayDate;
  }

  public String getOid()
  {
    return this.oid;
  }

  public String getOrganizerName()
  {
    return this.organizerName;
  }

  public String getScheduleItemNxUrl()
  {
    return this.nxUrl;
  }

  public String getTitle()
  {
    return this.title;
  }
}
