package android.support.v4.app;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's LoaderManager: keeps a fragment's loaders by id, starts and
 * stops them with the fragment, and hands their results to the callbacks on the main thread.
 */
public class LoaderManager {

    /** Callbacks that create a loader and receive its results. */
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final SparseArray<LoaderInfo> mLoaders = new SparseArray<>();
    /** Loaders replaced by restartLoader, kept until their successor delivers. */
    private final SparseArray<LoaderInfo> mInactiveLoaders = new SparseArray<>();
    private boolean mStarted;

    LoaderManager() {
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        // The support library throws IllegalStateException when initLoader, restartLoader or
        // getLoader is called from inside onCreateLoader; this stub has no such guard.
        LoaderInfo info = mLoaders.get(id);
        if (info == null) {
            info = createAndInstallLoader(id, args, (LoaderCallbacks<Object>) callback);
        } else {
            info.callbacks = (LoaderCallbacks<Object>) callback;
            if (info.haveData && mStarted) {
                info.callOnLoadFinished();
            }
        }
        return (Loader<D>) info.loader;
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        LoaderInfo info = mLoaders.get(id);
        if (info != null) {
            mLoaders.remove(id);
            LoaderInfo inactive = mInactiveLoaders.get(id);
            if (inactive == null || info.haveData) {
                if (inactive != null) {
                    mInactiveLoaders.remove(id);
                    inactive.deliveredData = false;
                    inactive.destroy();
                }
                // The old loader's data stays in use until the new loader delivers.
                info.loader.abandon();
                mInactiveLoaders.put(id, info);
            } else {
                // Here the old loader has no data and an inactive one is waiting. The support
                // library would cancel a started loader and hold the new one back until that
                // cancel completes. This stub destroys the current loader at once and installs the
                // new one.
                info.deliveredData = false;
                info.destroy();
            }
        }
        info = createAndInstallLoader(id, args, (LoaderCallbacks<Object>) callback);
        return (Loader<D>) info.loader;
    }

    public void destroyLoader(int id) {
        LoaderInfo info = mLoaders.get(id);
        if (info != null) {
            mLoaders.remove(id);
            info.destroy();
        }
        LoaderInfo inactive = mInactiveLoaders.get(id);
        if (inactive != null) {
            mInactiveLoaders.remove(id);
            inactive.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> getLoader(int id) {
        LoaderInfo info = mLoaders.get(id);
        return info != null ? (Loader<D>) info.loader : null;
    }

    private LoaderInfo createAndInstallLoader(int id, Bundle args, LoaderCallbacks<Object> callback) {
        LoaderInfo info = new LoaderInfo(id, callback);
        info.loader = callback.onCreateLoader(id, args);
        info.loader.registerListener(id, info);
        mLoaders.put(id, info);
        if (mStarted) {
            info.start();
        }
        return info;
    }

    private static List<LoaderInfo> values(SparseArray<LoaderInfo> array) {
        List<LoaderInfo> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }

    void doStart() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        for (LoaderInfo info : values(mLoaders)) {
            info.start();
        }
    }

    void doStop() {
        for (LoaderInfo info : values(mLoaders)) {
            info.stop();
        }
        mStarted = false;
    }

    /** After the fragment's view is rebuilt, the next start hands the data to the new view. */
    void doReportNextStart() {
        for (LoaderInfo info : values(mLoaders)) {
            info.reportNextStart = true;
        }
    }

    void doReportStart() {
        for (LoaderInfo info : values(mLoaders)) {
            if (info.started && info.reportNextStart) {
                info.reportNextStart = false;
                if (info.haveData) {
                    info.callOnLoadFinished();
                }
            }
        }
    }

    void doDestroy() {
        List<LoaderInfo> infos = values(mLoaders);
        infos.addAll(values(mInactiveLoaders));
        mLoaders.clear();
        mInactiveLoaders.clear();
        for (LoaderInfo info : infos) {
            info.destroy();
        }
    }

    final class LoaderInfo implements Loader.OnLoadCompleteListener<Object> {
        final int id;
        LoaderCallbacks<Object> callbacks;
        Loader<Object> loader;
        Object data;
        boolean haveData;
        boolean pendingDelivery;
        boolean deliveredData;
        boolean started;
        boolean reportNextStart;
        boolean destroyed;

        LoaderInfo(int id, LoaderCallbacks<Object> callbacks) {
            this.id = id;
            this.callbacks = callbacks;
        }

        void start() {
            if (started) {
                return;
            }
            started = true;
            loader.startLoading();
            if (pendingDelivery) {
                callOnLoadFinished();
            }
        }

        void stop() {
            started = false;
            loader.stopLoading();
        }

        void destroy() {
            destroyed = true;
            boolean needReset = deliveredData;
            deliveredData = false;
            started = false;
            if (needReset && callbacks != null) {
                callbacks.onLoaderReset(loader);
            }
            loader.unregisterListener(this);
            loader.reset();
            data = null;
            haveData = false;
        }

        void callOnLoadFinished() {
            pendingDelivery = false;
            // The support library blocks fragment transactions while onLoadFinished runs, so a
            // commit made from inside it throws IllegalStateException; this stub sets no such
            // block.
            callbacks.onLoadFinished(loader, data);
            deliveredData = true;
        }

        @Override
        public void onLoadComplete(Loader<Object> l, Object newData) {
            if (destroyed || mLoaders.get(id) != this) {
                return;
            }
            if (newData != data || !haveData) {
                data = newData;
                haveData = true;
                pendingDelivery = true;
                if (started) {
                    callOnLoadFinished();
                }
            }
            LoaderInfo inactive = mInactiveLoaders.get(id);
            if (inactive != null && inactive != this) {
                mInactiveLoaders.remove(id);
                inactive.deliveredData = false;
                inactive.destroy();
            }
        }
    }
}
