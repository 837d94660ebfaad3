package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list adapter for a model of JSONObjects: each row is inflated from one layout, the value under
 * each key is shown in the text view with the matching id, and the row's image view (the image
 * binder's widget) shows the image the binder finds for the item. Items that are not JSONObjects
 * are shown as empty rows.
 */
public class JSONListAdapter extends ADataSourceAdapter {

    private final LayoutInflater inflater;
    private final int layoutResource;
    private final String[] fromKeys;
    private final int[] toResources;
    private final ImageBinder imageBinder;
    private ListBitmapHandler bitmapHandler;

    /**
     * @param context        a context for inflating the rows
     * @param items          the model of JSONObjects, may be set later
     * @param layoutResource the row layout
     * @param fromKeys       the keys whose values are shown
     * @param toResources    the ids of the text views for the keys, in the same order
     * @param imageBinder    the binder for the row image, may be {@code null}
     * @throws RuntimeException when keys and ids do not pair up
     */
    public JSONListAdapter(Context context, Model<JSONArray> items, int layoutResource, String[] fromKeys, int[] toResources,
                           ImageBinder imageBinder) throws RuntimeException {
        super();
        // Checked before anything is stored. Keys and view ids are paired by index.
        if (fromKeys == null || toResources == null || fromKeys.length != toResources.length) {
            throw new RuntimeException("Each key needs one view id to show it in.");
        }
        this.inflater = LayoutInflater.from(context);
        this.layoutResource = layoutResource;
        this.fromKeys = fromKeys;
        this.toResources = toResources;
        this.imageBinder = imageBinder;
        if (items != null) {
            // setModel also registers this adapter with the model and refreshes the list.
            setModel(items);
        }
    }

    protected LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * Sets the handler the row images load with.
     */
    public void setBitmapHandler(ListBitmapHandler bitmapHandler) {
        this.bitmapHandler = bitmapHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled. A new view stores its holder in its tag once, and a reused view takes
        // it from there. This requires every convertView to come from this same layout.
        if (convertView == null) {
            convertView = inflater.inflate(layoutResource, parent, false);
            holder = bindViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Object item = getItem(position);
        // Items that are not JSONObjects, and null items, are passed as null. That blanks the
        // row's texts and skips its image.
        loadView(holder, (item instanceof JSONObject) ? (JSONObject) item : null, position);
        return convertView;
    }

    /**
     * Finds the row's views for a new holder.
     */
    protected ViewHolder bindViewHolder(View convertView) {
        // Subclasses can override the two-argument form to fill a holder subclass with extra
        // views.
        return bindViewHolder(convertView, new ViewHolder());
    }

    /**
     * Finds the row's views and keeps them in the given holder.
     */
    protected ViewHolder bindViewHolder(View convertView, ViewHolder holder) {
        // One slot per id, in key order. An id not found in the row leaves a null slot, which
        // loadView skips.
        holder.views = new View[toResources.length];
        for (int i = 0; i < toResources.length; i++) {
            holder.views[i] = convertView.findViewById(toResources[i]);
        }
        if (imageBinder != null) {
            View image = convertView.findViewById(imageBinder.getBoundWidgetId());
            // Any other view type leaves imageView null, so no image is loaded into it.
            holder.imageView = (image instanceof LoadableImageView) ? (LoadableImageView) image : null;
        }
        return holder;
    }

    /**
     * Shows the item's values in the row; without an item the texts are cleared.
     */
    public void loadView(ViewHolder holder, JSONObject data, int position) {
        for (int i = 0; i < fromKeys.length; i++) {
            View view = holder.views[i];
            // optString returns an empty string for a missing key, so a reused row never keeps
            // another item's text.
            if (view instanceof TextView) {
                ((TextView) view).setText((data == null) ? "" : data.optString(fromKeys[i]));
            }
        }

        // imageView is only ever found through the binder, so imageBinder is non-null whenever
        // imageView is.
        if (data != null && holder.imageView != null && imageBinder.hasLoadableKeys()) {
            // Without a handler, the image view keeps whatever handler it already had.
            if (bitmapHandler != null) {
                holder.imageView.setBitmapHandler(bitmapHandler);
            }
            loadThumbnail(holder.imageView, data);
        }
    }

    /**
     * Shows the item's image in the row's image view.
     */
    protected void loadThumbnail(LoadableImageView image, JSONObject data) {
        // This may be null when the binder finds no image for the item.
        image.setLoadable(getLoadable(data));
    }

    /**
     * @return the image the binder finds for the item, or {@code null}
     */
    public ILoadable getLoadable(JSONObject data) {
        return (imageBinder == null) ? null : imageBinder.getLoadable(data);
    }

    /**
     * Keeps the views of one row.
     */
    public static class ViewHolder {
        /** The views for the keys, in the order of the keys. */
        public View[] views;
        /** The row's image view, or {@code null}. */
        public LoadableImageView imageView;
    }
}
