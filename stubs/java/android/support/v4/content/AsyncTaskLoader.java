package android.support.v4.content;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Stand-in for the support library's AsyncTaskLoader: forceLoad runs loadInBackground on an
 * AsyncTask and delivers the result on the main thread; a newer load supersedes an older one.
 */
public abstract class AsyncTaskLoader<D> extends Loader<D> {

    private LoadTask mTask;
    private LoadTask mCancellingTask;

    final class LoadTask extends AsyncTask<Void, Void, D> {
        @Override
        protected D doInBackground(Void... params) {
            return isCancelled() ? null : loadInBackground();
        }

        @Override
        protected void onPostExecute(D data) {
            dispatchOnLoadComplete(this, data);
        }

        @Override
        protected void onCancelled(D data) {
            dispatchOnCancelled(this, data);
        }
    }

    public AsyncTaskLoader(Context context) {
        super(context);
    }

    public abstract D loadInBackground();

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        cancelLoad();
        mTask = new LoadTask();
        executePendingTask();
    }

    /** Cancels the running load, if any; its result then goes to onCanceled. */
    public boolean cancelLoad() {
        if (mTask == null) {
            return false;
        }
        if (mCancellingTask != null) {
            // A cancelled task is still running; the waiting one never started, so just drop it.
            mTask = null;
            return false;
        }
        boolean cancelled = mTask.cancel(false);
        if (cancelled) {
            mCancellingTask = mTask;
        }
        mTask = null;
        return cancelled;
    }

    /** Called with the result of a load that was cancelled or superseded. */
    public void onCanceled(D data) {
    }

    @Override
    protected void onReset() {
        super.onReset();
        cancelLoad();
    }

    void executePendingTask() {
        if (mCancellingTask == null && mTask != null) {
            mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    void dispatchOnCancelled(LoadTask task, D data) {
        onCanceled(data);
        if (mCancellingTask == task) {
            mCancellingTask = null;
            executePendingTask();
        }
    }

    void dispatchOnLoadComplete(LoadTask task, D data) {
        if (mTask != task) {
            dispatchOnCancelled(task, data);
        } else if (isAbandoned()) {
            mTask = null;
            onCanceled(data);
        } else {
            mTask = null;
            deliverResult(data);
        }
    }
}
