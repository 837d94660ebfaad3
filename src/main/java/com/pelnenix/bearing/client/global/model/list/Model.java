package com.pelnenix.bearing.client.global.model.list;

import android.os.Parcel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the list models. It keeps the load state and tells its {@link IModelDelegate}s when a
 * load starts, finishes or is cancelled and when the data changes. Subclasses hold the data and
 * load it in {@link #loadWithMore(boolean)}; parcelable subclasses write this state first through
 * {@link #writeToParcel(Parcel, int)} and read it back with {@link #readFromParcel(Parcel)}.
 *
 * @param <T> the type of data the subclass holds
 */
public abstract class Model<T> implements IModel {

    /**
     * Load states. A new model needs a load; a load moves it to loading and then to loaded.
     */
    public enum ModelState {
        loading,
        needsReload,
        error,
        loaded
    }

    /**
     * Delegates may be told from a worker thread while another thread adds or removes one.
     */
    private final List<IModelDelegate> delegates = new CopyOnWriteArrayList<IModelDelegate>();

    /**
     * A new model needs a load. Volatile, so a state set on a loading thread is seen on the UI
     * thread.
     */
    private volatile ModelState state = ModelState.needsReload;

    public Model() {
    }

    public abstract int getCount();

    public abstract Object getItem(int position);

    public ModelState getState() {
        return state;
    }

    public void setState(ModelState state) {
        this.state = state;
    }

    public boolean isLoading() {
        return state == ModelState.loading;
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    /**
     * @return whether more data can be loaded; a model without pages has none
     */
    public boolean hasMore() {
        return false;
    }

    /**
     * Adds a delegate; one that is already registered is not added twice.
     */
    public void addDelegate(IModelDelegate delegate) {
        // Null is ignored, so the loops below never call a null delegate.
        if (delegate != null && !delegates.contains(delegate)) {
            delegates.add(delegate);
        }
    }

    public void removeDelegate(IModelDelegate delegate) {
        delegates.remove(delegate);
    }

    /**
     * Marks the model as loading and tells the delegates.
     */
    public void didStartLoad() {
        // The state is set before the delegates are told, so a delegate that asks isLoading()
        // already gets true.
        setState(ModelState.loading);
        // The loop walks a snapshot, so a delegate may remove itself from inside its callback.
        for (IModelDelegate delegate : delegates) {
            delegate.modelDidStartLoad(this);
        }
    }

    /**
     * Marks the model as loaded and tells the delegates.
     */
    public void didFinishLoad() {
        setState(ModelState.loaded);
        for (IModelDelegate delegate : delegates) {
            delegate.modelDidFinishLoad(this);
        }
    }

    /**
     * Finishes a load that produced the given data. The subclass keeps its data itself, so this
     * only finishes the load.
     */
    protected void didFinishLoad(T data) {
        didFinishLoad();
    }

    /**
     * Cancels a running load: the model needs a load again and the delegates are told. Does nothing
     * when no load is running.
     */
    public void cancel() {
        // Only a running load is cancelled; a loaded, failed or reload-needing model keeps its
        // state and no delegate hears of it.
        if (isLoading()) {
            setState(ModelState.needsReload);
            for (IModelDelegate delegate : delegates) {
                delegate.modelDidCancelLoad(this);
            }
        }
    }

    /**
     * Tells the delegates that the data is outdated, for example after the query changed; the
     * model then needs a load.
     */
    public void didChange() {
        setState(ModelState.needsReload);
        for (IModelDelegate delegate : delegates) {
            delegate.modelDidChange(this);
        }
    }

    /**
     * Writes the load state. Subclasses write their data after calling this.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        // Stored by constant name: renaming a constant makes valueOf throw when the old name is
        // read back.
        parcel.writeString(state.name());
    }

    /**
     * Reads the load state written by {@link #writeToParcel(Parcel, int)}. A load cannot survive
     * the parcel, so a model saved while loading comes back as needing a load.
     */
    protected void readFromParcel(Parcel parcel) {
        String name = parcel.readString();
        // A null name reads as needing a load.
        ModelState saved = (name == null) ? ModelState.needsReload : ModelState.valueOf(name);
        setState(saved == ModelState.loading ? ModelState.needsReload : saved);
    }
}
