package com.pelnenix.bearing.client.socialsharing;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.bearing.client.eventguide.controller.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.eventcompass.ActivityFeedModel;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.util.date.DateUtility;

import mobile.appr0Xok3vFUX.R;

/**
 * One post of the activity feed (layout social_post_item): who posted it and when, its text, and a
 * comment button with the number of comments that opens the post's comments. Photo, like, flag and
 * shared-from widgets are not shown.
 */
public class SocialPostViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set in the constructor and used by bindWidgets to load the avatar image.
     */
    private final AppCompatActivity activity;
    private CommentValuesModel values;

    public SocialPostViewHolder(AppCompatActivity activity, View view) {
        super(view);
        this.activity = activity;
    }

    public void setValuesModel(CommentValuesModel values) {
        this.values = values;
    }

    /**
     * Call setValuesModel first, because every line here reads values. The unused widgets are
     * hidden on every bind, so a reused row never shows them.
     */
    public void bindWidgets() {
        ((TextView) itemView.findViewById(R.id.cc_social_feed_attendee_name)).setText(values.getName());
        ((TextView) itemView.findViewById(R.id.cc_social_feed_time_elapsed)).setText(
                DateUtility.getElapsedTimeInSmartFormat(DateUtility.stringToDate(values.getPublishedAt())));
        ((TextView) itemView.findViewById(R.id.cc_social_feed_caption)).setText(values.getText());
        Glide.with(activity).load(values.getAvatarUrl())
                .into((ImageView) itemView.findViewById(R.id.cc_social_feed_attendee_thumbnail));
        for (int id : new int[]{R.id.cc_social_feed_photo, R.id.cc_social_feed_photo_type, R.id.cc_social_feed_shared_from_session,
                R.id.cc_social_feed_like_button, R.id.cc_social_feed_flag}) {
            itemView.findViewById(id).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the comment count on the comment button, which opens the comments of the item's
     * object; without an object the button is hidden.
     */
    public void setCommentsNavigatable(FeedItem item, ActivityFeedModel model) {
        Button comments = (Button) itemView.findViewById(R.id.cc_social_feed_comment_button);
        // Final so that the click listener can read it later.
        final FeedItem.FeedItemObject object = item.getObject();
        // The comment list is opened by the object's oid, so the button is hidden when there is no
        // object or the object has no oid.
        comments.setVisibility(object == null || object.getOid() == null ? View.GONE : View.VISIBLE);
        if (object != null) {
            // The label is followed by the count in parentheses, e.g. a total of 3 shows as "label
            // (3)".
            comments.setText(activity.getString(R.string.activity_feed_comment_button) + " (" + object.getCommentsTotalCount() + ")");
            comments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click starts a new CommentListActivity for this object's oid.
                    activity.startActivity(new Intent(activity, CommentListActivity.class)
                            .putExtra(CommentListActivity.EXTRA_SHARE_OID, object.getOid()));
                }
            });
        }
    }
}
