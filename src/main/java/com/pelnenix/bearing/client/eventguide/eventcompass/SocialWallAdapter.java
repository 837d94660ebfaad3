package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import mobile.appr0Xok3vFUX.R;

/**
 * The social wall's tiles, one per row of the socialwall_items cursor (its image, else the
 * author's picture, with the author's name and the text), followed by a load-more spinner row
 * while more pages are to come. The view type of a row is its layout.
 */
public class SocialWallAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Cursor cursor;
    private boolean hasMore;

    public SocialWallAdapter(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Does not notify the list; the spinner row appears or goes at the next notify.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Shows the rows of a new cursor.
     *
     * @return the previous cursor (not closed)
     */
    public Cursor swapCursor(Cursor newCursor) {
        // The caller owns the returned cursor and must close it.
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    private int getTileCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemCount() {
        int tiles = getTileCount();
        // The spinner row follows tiles only, e.g. 10 tiles with more pages give 11 items, the
        // spinner at position 10; 0 tiles give 0 items.
        return tiles > 0 && hasMore ? tiles + 1 : tiles;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id doubles as the view type, so onCreateViewHolder can inflate it directly.
        return position < getTileCount() ? R.layout.socialwall_item : R.layout.sw_load_more_spinner;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Spinner rows need no binding; a position the cursor cannot reach leaves the tile as it
        // was.
        if (getItemViewType(position) != R.layout.socialwall_item || !cursor.moveToPosition(position)) {
            return;
        }
        View tile = holder.itemView;
        ((TextView) tile.findViewById(R.id.social_wall_item_author)).setText(column("author_name"));
        ((TextView) tile.findViewById(R.id.social_wall_item_text)).setText(column("text"));
        // The author's picture is used when the post has no image URL, null or empty.
        String image = TextUtils.isEmpty(column("image_url")) ? column("author_image_url") : column("image_url");
        Glide.with(tile.getContext()).load(image).into((ImageView) tile.findViewById(R.id.social_wall_item_image));
    }

    private String column(String name) {
        int index = cursor.getColumnIndex(name);
        // A missing column gives null, so its TextView shows no text.
        return index < 0 ? null : cursor.getString(index);
    }
}
