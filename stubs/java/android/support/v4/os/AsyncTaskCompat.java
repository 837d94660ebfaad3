package android.support.v4.os;

import android.os.AsyncTask;

/**
 * Stand-in for the support library's AsyncTaskCompat: runs a task on the parallel thread pool.
 */
public final class AsyncTaskCompat {

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        // A null task is not checked here; the support library throws IllegalArgumentException.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
