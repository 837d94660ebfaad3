package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * Wraps a list adapter whose model holds section headers among its rows: header positions are
 * shown with the header layout (title in the given text view) and cannot be clicked, all other
 * positions are shown by the wrapped adapter. When the wrapped adapter has no model yet it gets the
 * sectioned model.
 */
public class SectionedListDataSourceAdapter extends ADataSourceAdapter {

    private final Context context;
    private final ADataSourceAdapter adapter;
    private final ISectionedModel sectionedModel;
    private final int headerLayout;
    private final int headerTitleId;
    private boolean notifyDataSetChanged;

    public SectionedListDataSourceAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel model, int headerLayout,
                                          int headerTitleId) {
        super();
        this.context = context;
        this.adapter = adapter;
        this.sectionedModel = model;
        this.headerLayout = headerLayout;
        this.headerTitleId = headerTitleId;

        // Only a Model can be attached. Any other ISectionedModel still supplies the headers but
        // is not listened to.
        if (model instanceof Model) {
            // A model the wrapped adapter already has is kept. Headers then come from this model
            // and rows from that one, so both must use the same positions.
            if (adapter.getModel() == null) {
                adapter.setModel((Model<?>) model);
            }
            // Both adapters listen to the same model, so one load notifies each of them.
            setModel((Model<?>) model);
        }

        // Changes are passed on only after setNotifyDataSetChanged(true). The flag starts false.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (notifyDataSetChanged) {
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Sets whether changes announced by the wrapped adapter are passed on to this adapter's list.
     */
    public void setNotifyDataSetChanged(boolean notifyDataSetChanged) {
        this.notifyDataSetChanged = notifyDataSetChanged;
    }

    private boolean isHeader(int position) {
        return sectionedModel.getHeaderStringForPosition(position) != null;
    }

    @Override
    public int getCount() {
        // Headers count among the wrapped adapter's rows. Positions are shared, not shifted.
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position) && adapter.isEnabled(position);
    }

    @Override
    public int getViewTypeCount() {
        // One extra type for headers, so a header view is only ever reused as a header.
        return adapter.getViewTypeCount() + 1;
    }

    /**
     * Headers take the view type after the wrapped adapter's types.
     */
    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? adapter.getViewTypeCount() : adapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String header = sectionedModel.getHeaderStringForPosition(position);
        if (header == null) {
            return adapter.getView(position, convertView, parent);
        }

        // A reused view here is always a header view, because headers have their own view type.
        View headerView = convertView;
        if (headerView == null) {
            headerView = LayoutInflater.from(context).inflate(headerLayout, parent, false);
        }
        // A header layout without the title id shows the header with no text.
        TextView title = (TextView) headerView.findViewById(headerTitleId);
        if (title != null) {
            title.setText(header);
        }
        return headerView;
    }
}
