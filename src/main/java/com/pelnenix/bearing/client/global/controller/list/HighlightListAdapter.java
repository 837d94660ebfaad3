package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  A JSONListAdapter that supports having items included in the list that should not behave like all other items.
 *
 *  In particular, this adapter should be used to wrap any list that must have different behaviour for one or more special item.
 */
public class HighlightListAdapter extends JSONListAdapter {

    private int highlightedLayoutResource;
    private int sponsorItemType = -1;

    /**
     * Creates a {@code JSONListAdapter} with the specified context, model, and data bindings.
     *
     * @param context
     *        A context for the adapter.
     * @param items
     *        An input source of JSONObjects.
     * @param layoutResource
     *        An Android resource identifier for a layout in which the
     *        adapter's views will be defined.
     * @param highlightedLayoutResource
     *        An Android resource identifier for the layout of highlighted items.
     * @param fromKeys
     *        An array of keys present in the JSONObjects in the model.
     * @param toResources
     *        An array of Android resource identifiers corresponding to a
     *        view in which data from the JSONObjects will be presented.
     * @param imageBinder
     *        The binder used for images.
     */
    public HighlightListAdapter(Context context, Model<JSONArray> items, int layoutResource, int highlightedLayoutResource, String[] fromKeys, int[] toResources,
                                ImageBinder imageBinder) throws RuntimeException {

        super(context, items, layoutResource, fromKeys, toResources, imageBinder);
        this.highlightedLayoutResource = highlightedLayoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh view is inflated with the highlighted layout; a recycled view is passed on
        // as it is.
        if (getItemViewType(position) == getSponsorItemType() && convertView == null) {
            convertView = getInflater().inflate(this.highlightedLayoutResource, parent, false);
            ViewHolder holder = bindViewHolder(convertView);
            convertView.setTag(holder);
        }

        return super.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject dict = (JSONObject) getItem(position);
        // Highlighted items get one extra view type so the list never recycles them into normal
        // rows.
        return isHighlighted(dict) ? getSponsorItemType() : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // The extra slot is the index returned by getSponsorItemType.
        return super.getViewTypeCount() + 1;
    }

    /** Determines if the specified document is highlighted. */
    private boolean isHighlighted(JSONObject document) {
        // Any positive "isHighlighted" counts; a missing key reads as 0, which means not
        // highlighted.
        return (document != null) && (document.optInt("isHighlighted") > 0);
    }

    /** Determines the index of the special view type associated with rendering cells that should be highlighted.
     *
     *  @return The calculated item type index.
     */
    public int getSponsorItemType() {
        // Cached on first use; e.g. with 2 parent view types the highlight type is index 2, the
        // first one past the parent's range.
        if (sponsorItemType == -1) {
            sponsorItemType = super.getViewTypeCount();
        }

        return sponsorItemType;
    }
}
