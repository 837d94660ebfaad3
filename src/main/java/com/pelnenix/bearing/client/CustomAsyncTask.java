package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * An AsyncTask tied to the activity that started it. The activity is held weakly; once it is
 * destroyed, {@link #getActivity()} returns {@code null}, and if that happens before the task ends,
 * {@link #onActivityDetached()} runs, so the task does not touch a dead screen.
 *
 * @param <Params>   the type of the parameters
 * @param <Progress> the type of the progress units
 * @param <Result>   the type of the result
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private WeakReference<Activity> activityReference;
    private Application application;

    /**
     * The Application holds these callbacks until they are unregistered. Until then it keeps this
     * task reachable as well.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            // Matched by identity, so other activities are ignored. A recreated activity, for
            // example after rotation, is a new instance, so the task detaches all the same.
            if (activityReference != null && activity == activityReference.get()) {
                // Cleared before onActivityDetached runs, so getActivity() already returns null
                // inside it.
                activityReference = null;
                stopWatching();
                onActivityDetached();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    /**
     * With a null activity nothing is watched, and getActivity() always returns null.
     */
    public CustomAsyncTask(Activity activity) {
        this.activityReference = new WeakReference<Activity>(activity);
        if (activity != null) {
            application = activity.getApplication();
            if (application != null) {
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    /**
     * @return the activity that started the task, or {@code null} once it is gone
     */
    public Activity getActivity() {
        Activity activity = (activityReference == null) ? null : activityReference.get();
        // isDestroyed() covers the time between the activity's destruction and this task hearing
        // of it.
        return (activity == null || activity.isDestroyed()) ? null : activity;
    }

    /**
     * Called on the main thread when the task's activity is destroyed before the task ended.
     */
    protected void onActivityDetached() {
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        // Watching stops once the result is in, so a later destroy does not call
        // onActivityDetached().
        stopWatching();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        stopWatching();
    }

    /**
     * The task has ended: the activity's end no longer concerns it.
     */
    private void stopWatching() {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            // Clearing the field makes a second call a no-op. This matters because cancellation
            // and a destroy can both get here.
            application = null;
        }
    }
}
