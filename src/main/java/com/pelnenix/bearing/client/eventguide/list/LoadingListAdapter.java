package com.pelnenix.bearing.client.eventguide.list;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.SectionedListDataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.util.DebugConstants;

/**
 * An adapter for lists that may have additional rows appended at startup or later if they are paged.
 *
 */
public class LoadingListAdapter extends SectionedListDataSourceAdapter {
    private static final boolean DEBUG = DebugConstants.DEBUG_LIST;
    private static final String TAG = LoadingListAdapter.class.getSimpleName();

    private Handler handler;
    private int delay;

    public LoadingListAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel model, int headerResID, int headerTitleID) {
        super(context, adapter, model, headerResID, headerTitleID);
        handler = new Handler();
        delay = 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Positions past the wrapped adapter's count are the appended loading rows, which are
        // never clickable.
        return (position < super.getCount() && super.isEnabled(position));
    }

    /**
     * Returns a view for loading list item.
     * @param position The position of the item within the adapter's data set of the item whose view
     *        we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *        is non-null and of an appropriate type before using. If it is not possible to convert
     *        this view to display the correct data, this method can create a new view.
     * @param parent The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reaching the last row schedules a page request; removing pending callbacks first means
        // repeated binds of that row trigger at most one request.
        if (position == super.getCount() - 1) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hasMore()) {
                        ((PagedListLoader.PagedModel) getModel()).broadcastPageLoad();
                    } else if (getModel() instanceof PagedListLoader.PagedModel) {
                        // Once the end is reached, later end notices wait 100 ms instead of firing
                        // on the same pass.
                        delay = 100;
                        ((PagedListLoader.PagedModel) getModel()).broadcastPageEnd();
                    }
                }
            }, delay);
        }

        return super.getView(position, convertView, parent);
    }

    private boolean hasMore() {
        Model<?> model = getModel();
        // Only a paged model can report more pages; any other model counts as having none.
        return (model instanceof PagedListLoader.PagedModel) && model.hasMore();
    }
}
