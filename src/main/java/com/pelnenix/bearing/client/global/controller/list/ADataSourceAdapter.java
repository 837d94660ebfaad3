package com.pelnenix.bearing.client.global.controller.list;

import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * A list adapter whose rows come from a {@link Model}. It listens to the model and refreshes the
 * list when a load ends or the data changes; when a load ends with no rows it lets its fragment
 * show the no-data state.
 */
public abstract class ADataSourceAdapter extends BaseAdapter implements IModelDelegate {

    private Model<?> model;
    private ListViewFragment delegate;

    public ADataSourceAdapter() {
        super();
    }

    /**
     * Shows the given model's rows; the adapter stops listening to its previous model.
     */
    public void setModel(Model<?> model) {
        if (this.model != null) {
            // Detach from the old model first, so its later events no longer refresh this list.
            this.model.removeDelegate(this);
        }
        this.model = model;
        if (model != null) {
            model.addDelegate(this);
        }
        // Also called for a null model, so the list empties (getCount then returns 0).
        notifyDataSetChanged();
    }

    public Model<?> getModel() {
        return model;
    }

    /**
     * Sets the fragment that is told when a load leaves the model empty.
     */
    public void setDelegate(ListViewFragment delegate) {
        this.delegate = delegate;
    }

    /**
     * Loads the model from the start.
     */
    public void reload() {
        if (model != null) {
            model.loadWithMore(false);
        }
    }

    @Override
    public int getCount() {
        return (model == null) ? 0 : model.getCount();
    }

    @Override
    public Object getItem(int position) {
        return (model == null) ? null : model.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows are inserted or removed.
        return position;
    }

    @Override
    public void modelDidStartLoad(IModel model) {
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        notifyDataSetChanged();
        // Refresh first, so the list reflects the final rows before the fragment sets up its
        // no-data state.
        showNoDataIfEmpty(model);
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String errorMessage) {
        notifyDataSetChanged();
        // A failed load that left no rows also shows the no-data state.
        showNoDataIfEmpty(model);
    }

    @Override
    public void modelDidCancelLoad(IModel model) {
        // A cancelled load never shows the no-data state.
        notifyDataSetChanged();
    }

    @Override
    public void modelDidChange(IModel model) {
        notifyDataSetChanged();
    }

    private void showNoDataIfEmpty(IModel model) {
        // Only a Model can be checked for emptiness. Other IModel implementations, or a missing
        // delegate, never show the no-data state.
        if (delegate != null && model instanceof Model && ((Model<?>) model).isEmpty()) {
            delegate.setNoDataResourceForModel(model);
        }
    }
}
