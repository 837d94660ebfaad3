/*
 * Supplies the current user's pending invitations from the local database as a cursor-backed list
 * model. loadWithMore runs the raw query and marks the model loaded; getCount and getItem then
 * read the held cursor, turning the row at a position into a new Invitation on each call.
 * closeCursor releases the cursor and flags the model for reload, so loadWithMore must run again
 * before rows are available. getBadgeCount reuses the same query only to count rows.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;

public class InvitationsModel extends CursorModel<Invitation>
{
  private Cursor cursor;

  public static int getBadgeCount()
  {
    DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
    // This cursor exists only for its row count and is closed in finally even if counting throws.
    Cursor badgeCursor = helper.cursorForRawQuery(getQuery());
    int count = 0;
    if (badgeCursor != null)
    {
      try
      {
        count = badgeCursor.getCount();
      }
      finally
      {
        badgeCursor.close();
      }
    }
    return count;
  }

  private void buildData()
  {
    DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
    this.cursor = helper.cursorForRawQuery(getQuery());
  }

  private static String getQuery()
  {
    Object[] args = new Object[2];
    args[0] = User.getInstance().getIdent();
    args[1] = ScheduleItemInvitee.State.PENDING.value();
    // The column aliases match the keys Invitation reads. Rows are limited to the current user's
    // pending invitations whose schedule item has an organizer, with the newest invitation first.
    return String.format("select b.oid as oid, b.start_datetime as start_datetime, b.end_datetime as end_datetime, b.name as name, c.first_name as first_name, c.last_name as last_name, a.created_at as sort_date from schedule_item_invitees as a join schedule_items as b on a.schedule_item_oid = b.oid join attendees as c on b.organizer = c.ident where a.ident = '%1$s' and a.state = '%2$s' and b.organizer is not NULL order by sort_date desc", args);
  }

  @Override
  public Uri getContentUri()
  {
    return EventContentProvider.buildListUri(Event.getSelectedEvent(), "invitations").build();
  }

  @Override
  public int getCount()
  {
    // Returning 0 for a null or closed cursor lets list code ask for a count before loading or
    // after closing.
    return isClosed() ? 0 : this.cursor.getCount();
  }

  @Override
  public Object getItem(int position)
  {
    Object item = null;
    if ((this.cursor != null) && (this.cursor.moveToPosition(position)))
    {
      ContentValues values = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(this.cursor, values);
      item = new Invitation(values);
    }
    return item;
  }

  @Override
  public Cursor getMergeCursor()
  {
    return this.cursor;
  }

  @Override
  protected void initPositionTracker(Cursor cursor)
  {
  }

  @Override
  public void loadWithMore(boolean more)
  {
    // The more flag is ignored, because the whole result is loaded in one query.
    buildData();
    setState(Model.ModelState.loaded);
  }

  @Override
  public void closeCursor()
  {
    this.cursor.close();
    this.cursor = null;
    setState(Model.ModelState.needsReload);
  }

  @Override
  public boolean hasCursor()
  {
    return (this.cursor != null) && (!isClosed());
  }

  @Override
  public boolean isClosed()
  {
    return (this.cursor == null) || (this.cursor.isClosed());
  }
}
