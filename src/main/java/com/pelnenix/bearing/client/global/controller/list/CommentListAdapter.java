/*
 * Feeds a ListView of social comments from a list of ShareComment items, where one special item of
 * type "view_previous" stands for a "view previous" row. That item is a single static instance
 * built from JSON on first use and put at the head by showViewPrevious. getView decides the row
 * layout from each item's type, reusing a view holder kept in the view's tag for comment rows. The
 * list-changing methods notify the ListView after each change so it redraws.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.socialsharing.ShareCommentViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends BaseAdapter {
    /**
     * Shared by every adapter instance; it stays null if parsing its JSON fails, and later calls
     * then try again.
     */
    private static ShareComment viewPreviousItem;
    private ArrayList<ShareComment> comments = new ArrayList<ShareComment>();
    private LayoutInflater inflater;
    /**
     * Held weakly so the adapter does not keep the Context alive; get() can return null once the
     * Context is gone.
     */
    private WeakReference<Context> context;

    public CommentListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = new WeakReference<Context>(context);
    }

    public static ShareComment getViewPreviousItem() {
        if (viewPreviousItem == null) {

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject("{\"type\":\"view_previous\"}");
                viewPreviousItem = new ShareComment(jsonObject);
            } catch (JSONException ignored) {
            }
        }
        return viewPreviousItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // COMMENT and UNKNOWN both take the default branch and render as comments; only
        // VIEW_PREVIOUS gets its own layout, inflated anew on every call with no tag.
        switch (getItemType(position)) {
            default:
                ShareCommentViewHolder viewHolder;
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.social_post_item, parent, false);
                    ShareComment comment = (ShareComment) getItem(position);
                    viewHolder = new ShareCommentViewHolder(context.get(), convertView, comment);
                } else {
                    viewHolder = (ShareCommentViewHolder) convertView.getTag();
                    // A recycled view without a holder tag, such as a view_previous row, cannot be
                    // rebound, so a fresh comment row is inflated.
                    if (viewHolder == null) {
                        convertView = inflater.inflate(R.layout.social_post_item, parent, false);
                        ShareComment comment = (ShareComment) getItem(position);
                        viewHolder = new ShareCommentViewHolder(context.get(), convertView, comment);
                    }
                    viewHolder.setShareComment((ShareComment) getItem(position));
                }

                convertView.setTag(viewHolder);
                viewHolder.bindWidgets();

                break;
            case VIEW_PREVIOUS:
                convertView = inflater.inflate(R.layout.social_post_view_previous, parent, false);
                break;
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so it follows ShareComment's hashCode rather than the
        // position.
        return getItem(position).hashCode();
    }

    @Override
    public Object getItem(int index) {
        return comments.get(index);
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    public void showViewPrevious() {
        // Removing any existing placeholder first keeps repeated calls from stacking copies at the
        // head.
        clearViewPrevious();
        ShareComment viewPrevious = CommentListAdapter.getViewPreviousItem();
        comments.add(0, viewPrevious);
        notifyDataSetChanged();
    }

    synchronized public void clearViewPrevious() {
        for (int i = 0; i < comments.size(); i++) {
            // Items are matched by type string, not by identity, so any item typed "view_previous"
            // is removed.
            if ("view_previous".equals(comments.get(i).getType())) {
                comments.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    public ItemType getItemType(int position) {
        ShareComment comment = (ShareComment) getItem(position);
        // Exact string match: a type such as "share_comment" would become UNKNOWN.
        if ("share_comments".equals(comment.getType())) {
            return ItemType.COMMENT;
        }
        if ("view_previous".equals(comment.getType())) {
            return ItemType.VIEW_PREVIOUS;
        }
        return ItemType.UNKNOWN;
    }

    synchronized public void prependComments(ArrayList<ShareComment> items) {
        // The caller's list is mutated and kept as the backing list: items [a, b] with comments
        // [c] become [a, b, c].
        items.addAll(comments);
        comments = items;
        notifyDataSetChanged();
    }

    synchronized public void addComments(List<ShareComment> items) {
        // New items go at the tail, after any view_previous placeholder at the head.
        comments.addAll(items);
        notifyDataSetChanged();
    }

    public enum ItemType {
        COMMENT, VIEW_PREVIOUS, UNKNOWN
    }
}
