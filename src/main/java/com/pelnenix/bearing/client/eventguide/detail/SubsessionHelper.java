/*
 * Applies bookmark and schedule actions to a session together with its subsessions, as one group.
 * Each group method first resolves the item to its parent session through getParent, acts on the
 * parent, then walks the parent's subsessions and counts every record that changed. Schedule
 * results come back in a ScheduleActionResult whose action code comes from the parent step.
 * showSubsessionDialog lets the user choose between the whole group and the single subsession. The
 * async toggles run the same group or single operations on AsyncTask's thread pool and report
 * schedule results to a callback on the main thread.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActionResult;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class SubsessionHelper {
    private static final String TAG = SubsessionHelper.class.getSimpleName();

    /**
     * True only for a Session whose subsession list is non-empty; any other SyncObject, including
     * null, gives false.
     */
    public static boolean hasSubsessions(SyncObject item) {
        if ((item instanceof Session) && !((Session) item).getSubsessions().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * A Session counts as a subsession when its parent oid is neither null nor empty; non-Session
     * items give false.
     */
    public static boolean isSubsession(SyncObject item) {
        if ((item instanceof Session) && !TextUtils.isEmpty(((Session) item).getParentSessionOid())) {
            return true;
        }
        return false;
    }

    /**
     * Returns false without showing anything when context is null; otherwise shows the dialog and
     * returns true at once, before the user picks. Item 0 (full session) runs allListener and item
     * 1 (subsession only) runs singleListener, matching the order built by getItems, so both
     * listeners must be non-null. type picks the title through getTitle.
     */
    public static boolean showSubsessionDialog(int type, Context context, final Runnable allListener, final Runnable singleListener) {
        if (context == null) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CharSequence[] items = getItems();
        if (items == null) {
            return false;
        }
        builder.setTitle(getTitle(type));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        allListener.run();
                        return;
                    case 1:
                        singleListener.run();
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
        return true;
    }

    /**
     * Labels come from the application context, not the caller's, and their order fixes the which
     * indexes handled in showSubsessionDialog.
     */
    static CharSequence[] getItems() {
        return new CharSequence[]{ApplicationDelegate.getContext().getString(R.string.full_session), ApplicationDelegate.getContext().getString(R.string.subsession_only)};
    }

    /**
     * Type 0 maps to the add-bookmark title, 1 to add-schedule, 2 to remove-bookmark and 3 to
     * remove-schedule; any other value leaves the title null.
     */
    static String getTitle(int type) {
        String newTitle = null;
        switch (type) {
            case 0:
                newTitle = ApplicationDelegate.getContext().getString(R.string.add_bookmark_subsession_title);
                break;
            case 1:
                newTitle = ApplicationDelegate.getContext().getString(R.string.add_schedule_subsession_title);
                break;
            case 2:
                newTitle = ApplicationDelegate.getContext().getString(R.string.remove_bookmark_subsession_title);
                break;
            case 3:
                newTitle = ApplicationDelegate.getContext().getString(R.string.remove_schedule_subsession_title);
                break;
        }
        return newTitle;
    }

    /**
     * Works on the whole group even when given a subsession, because getParent climbs to the
     * parent first. Returns the number of bookmarks created: a parent newly bookmarked plus two of
     * three children gives 1 + 2 = 3. Non-Session items or an unresolved parent give 0.
     */
    public static int bookmarkGroup(SyncObject item) {
        Session parent = getParent(item);
        if (parent == null) {
            return 0;
        }
        int count = 0;
        if (bookmarkSingle(parent)) {
            count = 1;
        }
        return count + bookmarkChildren(parent);
    }

    public static ScheduleActionResult scheduleGroup(SyncObject item) {
        int result;
        boolean exists;
        int count = 0;
        ScheduleActionResult.Builder builder = new ScheduleActionResult.Builder();
        builder.intentToAdd(true);
        Session parent = getParent(item);
        // No group to act on, so the result is code 4 with no records affected.
        if (parent == null) {
            builder.actionResult(4);
            builder.numOfRecordsAffected(0);
            return builder.build();
        } else {
            result = 0;
        }
        // A parent already on the schedule is not added again and does not block its children;
        // result stays 0.
        if (ScheduleItem.isScheduleItem(parent.getOid())) {
            exists = true;
        } else {
            exists = false;
        }
        if (!exists) {
            result = scheduleSingle(parent);
        }
        // Children are added only when the parent step returned 0 or was skipped. For example, a
        // parent newly added plus 3 children, one already scheduled (scheduleSingle returns 4 for
        // it), gives count 2 + 1 = 3.
        if (result == 0) {
            count = scheduleChildren(parent);
            if (!exists) {
                count++;
            }
        }
        builder.actionResult(result);
        builder.intentToAdd(true);
        builder.numOfRecordsAffected(count);
        return builder.build();
    }

    /**
     * Counts the children for which bookmarkSingle reported true; a false does not stop the loop.
     */
    static int bookmarkChildren(Session parent) {
        Iterator<Session> it = parent.getSubsessions().iterator();
        int count = 0;
        while (it.hasNext()) {
            if (bookmarkSingle(it.next())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts only the children for which scheduleSingle returned 0, so children already on the
     * schedule (code 4) are not counted.
     */
    public static int scheduleChildren(Session parent) {
        int count = 0;
        for (Session session : parent.getSubsessions()) {
            if (scheduleSingle(session) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Mirrors scheduleGroup for removal. A parent not on the schedule is treated as already
     * removed, and its children are processed only when the parent removal returned 0 or was
     * skipped.
     */
    public static ScheduleActionResult unScheduleGroup(SyncObject item) {
        int result;
        int count = 0;
        ScheduleActionResult.Builder builder = new ScheduleActionResult.Builder();
        builder.intentToAdd(false);
        Session parent = getParent(item);
        if (parent == null) {
            builder.actionResult(4);
            builder.numOfRecordsAffected(0);
            return builder.build();
        } else {
            result = 0;
        }
        boolean alreadyRemoved = !ScheduleItem.isScheduleItem(parent.getOid());
        if (!alreadyRemoved) {
            result = MyScheduleHandler.removeFromSchedule("activities", parent.getOid());
        }
        if (result == 0) {
            count = unScheduleChildren(parent);
            if (!alreadyRemoved) {
                count++;
            }
        }
        builder.actionResult(result);
        builder.intentToAdd(false);
        builder.numOfRecordsAffected(count);
        return builder.build();
    }

    /**
     * Calls removeFromSchedule for every child whether or not it is scheduled, and counts only
     * those that return 0.
     */
    public static int unScheduleChildren(Session session) {
        List<Session> subSessions = session.getSubsessions();
        int count = 0;
        for (Session child : subSessions) {
            if (MyScheduleHandler.removeFromSchedule("activities", child.getOid()) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Same shape as bookmarkGroup: the parent counts as 1 when unBookmarkSingle reports true, plus
     * each child that reports true.
     */
    public static int unBookmarkGroup(SyncObject item) {
        Session parent = getParent(item);
        if (parent == null) {
            return 0;
        }
        int count = 0;
        if (unBookmarkSingle(parent)) {
            count = 1;
        }
        return count + unBookmarkChildren(parent);
    }

    public static int unBookmarkChildren(Session session) {
        List<Session> subSessions = session.getSubsessions();
        int count = 0;
        for (Session child : subSessions) {
            if (unBookmarkSingle(child)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the item itself when it has no parent oid, or else the parent looked up by oid.
     * Every group method treats a null result here as nothing to do.
     */
    private static Session getParent(SyncObject item) {
        if (!(item instanceof Session)) {
            return null;
        }
        Session session = (Session) item;
        if (session.getParentSessionOid() != null) {
            return SyncObject.findFirstByOid(Session.class, session.getParentSessionOid());
        }
        return session;
    }

    /**
     * Returns 4 without calling MyScheduleHandler when the session is already scheduled; otherwise
     * returns the handler's code.
     */
    public static int scheduleSingle(Session session) {
        if (ScheduleItem.isScheduleItem(session.getOid())) {
            return 4;
        }
        return MyScheduleHandler.addToSchedule(session);
    }

    /**
     * Bookmarks are keyed by the "activities" type and the session oid, through a fresh
     * BookmarkHelper on each call.
     */
    private static boolean bookmarkSingle(Session session) {
        return new BookmarkHelper().bookmarkSingle("activities", session.getOid());
    }

    private static boolean unBookmarkSingle(Session session) {
        return new BookmarkHelper().unBookmarkSingle("activities", session.getOid());
    }

    /**
     * Runs on AsyncTask.THREAD_POOL_EXECUTOR, so the task can run alongside other tasks instead of
     * queuing behind them on the serial default executor.
     */
    public static void toggleBookmarkGroupAsync(Session session, final boolean intentToBookmark) {
        ToggleBookmarkGroupTask task = new ToggleBookmarkGroupTask(intentToBookmark);
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Session[] sessions = {session};
        // Executes through New Relic's AsyncTask instrumentation
        if (!(task instanceof AsyncTask)) {
            task.executeOnExecutor(executor, sessions);
        } else {
            AsyncTaskInstrumentation.executeOnExecutor(task, executor, sessions);
        }
    }

    /**
     * Schedules or unschedules only this session, not its subsessions; the callback receives the
     * resulting code.
     */
    public static void toggleScheduleSingleAsync(Session session, final boolean intentToAdd, final ScheduleActionResult.ScheduleActionCallback scheduleActionCallback) {
        ToggleScheduleSingleTask task = new ToggleScheduleSingleTask(intentToAdd, scheduleActionCallback);
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Session[] sessions = {session};
        if (!(task instanceof AsyncTask)) {
            task.executeOnExecutor(executor, sessions);
        } else {
            AsyncTaskInstrumentation.executeOnExecutor(task, executor, sessions);
        }
    }

    /**
     * Group counterpart of toggleScheduleSingleAsync; the callback receives only the group's
     * action code.
     */
    public static void toggleScheduleGroupAsync(Session session, final boolean intentToAdd, final ScheduleActionResult.ScheduleActionCallback scheduleActionCallback) {
        ToggleScheduleGroupTask task = new ToggleScheduleGroupTask(intentToAdd, scheduleActionCallback);
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Session[] sessions = {session};
        if (!(task instanceof AsyncTask)) {
            task.executeOnExecutor(executor, sessions);
        } else {
            AsyncTaskInstrumentation.executeOnExecutor(task, executor, sessions);
        }
    }

    /**
     * Bookmarks, or removes the bookmarks of, a session together with its subsessions off the main
     * thread; the result is the number of records changed.
     */
    static class ToggleBookmarkGroupTask extends AsyncTask<Session, Void, Integer> {
        final boolean intentToBookmark;

        ToggleBookmarkGroupTask(boolean intentToBookmark) {
            this.intentToBookmark = intentToBookmark;
        }

        @Override
        protected Integer doInBackground(Session... sessions) {
            // Only the first session is used; the async entry points always pass exactly one.
            return intentToBookmark ? SubsessionHelper.bookmarkGroup(sessions[0]) : SubsessionHelper.unBookmarkGroup(sessions[0]);
        }
    }

    /**
     * Adds one session to, or removes it from, the schedule off the main thread, then reports the
     * result code (0 = done) to the callback on the main thread.
     */
    static class ToggleScheduleSingleTask extends AsyncTask<Session, Void, Integer> {
        final boolean intentToAdd;
        final ScheduleActionResult.ScheduleActionCallback callback;

        ToggleScheduleSingleTask(boolean intentToAdd, ScheduleActionResult.ScheduleActionCallback callback) {
            this.intentToAdd = intentToAdd;
            this.callback = callback;
        }

        @Override
        protected Integer doInBackground(Session... sessions) {
            Session session = sessions[0];
            // Removal goes straight to MyScheduleHandler, without the already-scheduled check that
            // scheduleSingle does before adding.
            return intentToAdd ? SubsessionHelper.scheduleSingle(session)
                    : MyScheduleHandler.removeFromSchedule("activities", session.getOid());
        }

        @Override
        protected void onPostExecute(Integer result) {
            // onPostExecute runs on the main thread, and the callback is optional.
            if (callback != null) {
                callback.onScheduleActionFinished(result, intentToAdd);
            }
        }
    }

    /**
     * Adds a session with its subsessions to, or removes them from, the schedule off the main
     * thread, then reports the group's result code to the callback on the main thread.
     */
    static class ToggleScheduleGroupTask extends AsyncTask<Session, Void, ScheduleActionResult> {
        final boolean intentToAdd;
        final ScheduleActionResult.ScheduleActionCallback callback;

        ToggleScheduleGroupTask(boolean intentToAdd, ScheduleActionResult.ScheduleActionCallback callback) {
            this.intentToAdd = intentToAdd;
            this.callback = callback;
        }

        @Override
        protected ScheduleActionResult doInBackground(Session... sessions) {
            return intentToAdd ? SubsessionHelper.scheduleGroup(sessions[0]) : SubsessionHelper.unScheduleGroup(sessions[0]);
        }

        @Override
        protected void onPostExecute(ScheduleActionResult result) {
            if (callback != null) {
                // scheduleGroup and unScheduleGroup always return a built result, so result is
                // non-null here; the record count it carries is not passed to the callback.
                callback.onScheduleActionFinished(result.getScheduleActionResult(), intentToAdd);
            }
        }
    }
}
