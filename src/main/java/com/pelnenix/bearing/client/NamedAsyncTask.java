package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * An AsyncTask whose worker thread carries the task's class name while it runs, so the work can be
 * told apart in thread dumps and traces. Subclasses do their work in
 * {@link #doNamedInBackground(Object[])}.
 *
 * @param <Params>   the type of the parameters
 * @param <Progress> the type of the progress units
 * @param <Result>   the type of the result
 */
public abstract class NamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract Result doNamedInBackground(Params... params);

    @Override
    protected final Result doInBackground(Params... params) {
        Thread thread = Thread.currentThread();
        String previousName = thread.getName();
        // The full class name. An anonymous subclass shows as its outer class name with a "$" and
        // a number.
        thread.setName(getClass().getName());
        try {
            return doNamedInBackground(params);
        } finally {
            // Restored in finally because pool threads are reused for other tasks, and a thrown
            // error must not leave the name behind.
            thread.setName(previousName);
        }
    }
}
