/*
 * A test model that counts the page broadcasts an adapter makes. Its constructor turns a String
 * not starting with "#" into a header and a "#name" String into the row object {"title": name}.
 * The more flag drives hasMore. broadcastPageLoad and broadcastPageEnd only increment counters,
 * which the adapter tests read afterwards.
 */
package com.pelnenix.bearing.client.eventguide.list;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test model: a flat list where Strings are section headers and JSONObjects are rows, the way
 * EventExtrasModel builds it; it counts the page requests a list makes.
 */
class SectionedPagedModel extends Model<JSONArray> implements ISectionedModel, PagedListLoader.PagedModel {

    final JSONArray data = new JSONArray();
    boolean more;
    int pageLoads;
    int pageEnds;

    SectionedPagedModel(Object... items) throws JSONException {
        for (Object item : items) {
            // For example, ("A", "#Anna") gives ["A", {"title": "Anna"}]. An item that is not a
            // String reaches the cast and throws a ClassCastException.
            data.put(item instanceof String && !((String) item).startsWith("#")
                    ? item : new JSONObject().put("title", ((String) item).substring(1)));
        }
    }

    @Override
    public int getCount() {
        return data.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an out-of-range position instead of throwing.
        return data.opt(position);
    }

    @Override
    public void loadWithMore(boolean more) {
        // The start and finish hooks are called back to back, and the data is left as it is.
        didStartLoad();
        didFinishLoad();
    }

    @Override
    public boolean hasMore() {
        return more;
    }

    @Override
    public String getHeaderStringForPosition(int position) {
        Object item = getItem(position);
        // Rows are JSONObjects and get null, while a header returns its own text.
        return item instanceof String ? (String) item : null;
    }

    @Override
    public PagedListLoader.PagedModel getNextPage() {
        // There is never a next page.
        return null;
    }

    @Override
    public Object cleanDuplicate() {
        return this;
    }

    @Override
    public Uri getDetailListUri() {
        return Uri.parse("content://test/list");
    }

    @Override
    public void broadcastPageLoad() {
        pageLoads++;
    }

    @Override
    public void broadcastPageEnd() {
        pageEnds++;
    }
}
