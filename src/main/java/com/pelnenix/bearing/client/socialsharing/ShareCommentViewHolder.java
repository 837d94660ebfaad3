/*
 * Fills one comment row of a comment list from a ShareComment. The constructor stores the context
 * (held weakly), the row view and the comment. bindWidgets then looks up each child widget, shows
 * the name, avatar, elapsed time and body, and hides the photo, photo type, shared-from, comment
 * and like widgets. For a flaggable comment shown in an Activity, a FlagButtonHandler draws the
 * flag button and sends its clicks to handleFlagClick, which removes or adds the user's flag
 * through CompassHubHandler. Taps on the avatar or name open the attendee, or an access dialog
 * when the event is invite-only and the user is not on the attendee list. bindWidgets must run
 * before any setter that writes to a widget field, since those fields are null until then.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.FlatRectangularLoadableImageView;
import com.pelnenix.view.StyledCustomToggleButton;

import java.lang.ref.WeakReference;
import java.util.Date;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareCommentViewHolder {

    /**
     * Held weakly so the holder does not keep the context alive; getContext returns null once the
     * reference is cleared.
     */
    private final WeakReference<Context> context;
    private final View view;

    public LinearLayout container;
    public TextView attendeeName;
    public ImageView attendeeAvatar;
    public TextView elapsedTime;
    public FlatRectangularLoadableImageView photo;
    public TextView postText;
    public TextView sharedFrom;
    public ImageView photoType;
    public Button feedCommentButton;
    public StyledCustomToggleButton likeButton;
    public StyledCustomToggleButton flagButton;
    /**
     * Read again at click time by both the flag handler and the attendee click listener, so
     * replacing it through setShareComment changes what a later tap acts on.
     */
    public ShareComment shareComment;

    /**
     * Set only by bindWidgets when the comment is flaggable and the context is an Activity; the
     * flag request callback uses it to redraw the button.
     */
    public FlagButtonHandler flagButtonHandler;

    public ShareCommentViewHolder(Context context, View view, ShareComment shareComment) {
        this.context = new WeakReference<>(context);
        this.view = view;
        this.shareComment = shareComment;
    }

    /**
     * Convert device independent pixels to screen pixels.
     *
     * @param dp
     * @param res
     * @return int
     */
    public static int dpToPx(final int dp, final Resources res) {
        // applyDimension scales by the display density and returns a float, which the cast
        // truncates; at density 1.5, 10 dp gives 15 and 3 dp gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    public void bindWidgets() {
        View view = getView();
        container = (LinearLayout) view.findViewById(R.id.cc_social_feed_bottom_card);
        attendeeName = (TextView) view.findViewById(R.id.cc_social_feed_attendee_name);
        attendeeAvatar = (ImageView) view.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        elapsedTime = (TextView) view.findViewById(R.id.cc_social_feed_time_elapsed);
        postText = (TextView) view.findViewById(R.id.cc_social_feed_caption);

        // Each widget's visibility is set here explicitly rather than left to the layout, so the
        // row shows the same set of widgets whatever state the view was in before.
        container.setVisibility(View.VISIBLE);
        attendeeName.setVisibility(View.VISIBLE);
        attendeeAvatar.setVisibility(View.VISIBLE);
        elapsedTime.setVisibility(View.VISIBLE);
        postText.setVisibility(View.VISIBLE);

        sharedFrom = (TextView) view.findViewById(R.id.cc_social_feed_shared_from_session);
        sharedFrom.setVisibility(View.GONE);

        photo = (FlatRectangularLoadableImageView) view
                .findViewById(R.id.cc_social_feed_photo);
        photo.setVisibility(View.GONE);

        photoType = (ImageView) view
                .findViewById(R.id.cc_social_feed_photo_type);
        photoType.setVisibility(View.GONE);

        feedCommentButton = (Button) view
                .findViewById(R.id.cc_social_feed_comment_button);
        feedCommentButton.setVisibility(View.GONE);

        likeButton = (StyledCustomToggleButton) view
                .findViewById(R.id.cc_social_feed_like_button);
        likeButton.setVisibility(View.GONE);

        flagButton = (StyledCustomToggleButton) view
                .findViewById(R.id.cc_social_feed_flag);
        // When the comment is flaggable but the context is not an Activity, neither branch sets
        // visibility, so the flag button keeps its layout visibility and gets no handler.
        if (shareComment.isFlaggable()) { // If flaggable
            if (getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                flagButtonHandler = new FlagButtonHandler(flagButton, activity);
                // The button is drawn from the comment's current flag state before clicks are
                // wired to it.
                flagButtonHandler.updateFlagButton(shareComment);
                flagButtonHandler.bindFlagButton(shareComment, new Runnable() {
                    @Override
                    public void run() {
                        handleFlagClick();
                    }
                });
                flagButton.setVisibility(View.VISIBLE);
            }
        } else { // if not flaggable then don't show the flag button
            flagButton.setVisibility(View.GONE);
        }


        // The padding sizes are integer resources in dp, converted to pixels here.
        int thickThickness = dpToPx(getContext().getResources().getInteger(R.integer.activity_feed_comment_padding_thick), getContext().getResources());
        int thinThickness = dpToPx(getContext().getResources().getInteger(
                R.integer.activity_feed_comment_padding_thin), getContext().getResources());

        int sidePaddingForText = dpToPx(getContext().getResources().getInteger(
                R.integer.activity_feed_comment_text_indent), getContext().getResources());

        // The arguments are left, top, right and bottom, so the top edge gets the thin padding and
        // the other three get the thick padding.
        container.setPadding(thickThickness, thinThickness,
                thickThickness, thickThickness);

        // Text elements
        setAttendeeName(shareComment.getContactName());

        // Set avatar
        setAttendeeAvatar(shareComment.getContactAvatar());

        bindAttendeeClick(attendeeAvatar);
        bindAttendeeClick(attendeeName);

        // The createdAt string is parsed into a Date, and setElapsedTime then turns that Date into
        // elapsed-time text.
        setElapsedTime(DateUtility.stringToDate(shareComment.getCreatedAt()));

        setPostText(shareComment.getBody());
        // Start padding indents the body text, which means the left side in left-to-right layouts
        // and the right side in right-to-left layouts; the other sides are set to zero.
        postText.setPaddingRelative(sidePaddingForText, 0, 0, 0);
    }

    public void bindAttendeeClick(View view) {
        // The view is enabled so that it receives clicks. The listener passes the field
        // shareComment at click time, not the comment that was present at bind time.
        view.setEnabled(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToAttendee(shareComment, getContext());
            }
        });
    }

    public Context getContext() {
        return context.get();
    }

    public View getView() {
        return view;
    }

    public void setAttendeeName(String attendeeName) {
        this.attendeeName.setText(attendeeName);
    }

    public void setAttendeeAvatar(String remoteImage) {
        // Glide loads the avatar from its remote address. skipMemoryCache keeps it out of the
        // memory cache, and DiskCacheStrategy.SOURCE stores only the downloaded source data on
        // disk.
        Glide.with(getContext())
                .load(remoteImage)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(attendeeAvatar);
    }

    public void setElapsedTime(Date createdAt) {
        elapsedTime.setText(DateUtility.getElapsedTimeInSmartFormat(createdAt));
    }

    public void setPostText(String postText) {
        this.postText.setText(postText);
    }

    public void setShareComment(ShareComment shareComment) {
        // Only the field changes; the widgets keep showing the old comment until bindWidgets runs
        // again.
        this.shareComment = shareComment;
    }

    public void handleFlagClick() {
        if (shareComment != null) {
            String url = shareComment.getFlagUrl();
            // The callback captures this local copy, so it updates the comment that was clicked
            // even if the field is replaced before the response arrives.
            final ShareComment comment = shareComment;
            HttpClientResultCallback handler = new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object extra) {
                    // The local flag state flips only when the request finishes, and
                    // didStartRequest and didFinishWithError do nothing, so a failed request
                    // leaves the button as it was.
                    comment.setFlagIncludesYou(!comment.getFlagIncludesYou());
                    flagButtonHandler.updateFlagButton(comment);
                }

                @Override
                public void didFinishWithError(HubError error) {
                }
            };
            // A flag that already includes the user is removed by a delete request, with the
            // access token appended to the flag URL as an access_token query parameter. Otherwise
            // a create request carries the token in a JSON body.
            if (comment.getFlagIncludesYou()) {
                CompassHubHandler hub = new CompassHubHandler();
                hub.doDelete(url +
                                String.format("?%s=%s", "access_token", AuthenticationHelper.getLocalAccessToken()),
                        handler);
            } else {
                JSONObject body = new JSONObject();
                try {
                    body.put("access_token", AuthenticationHelper.getLocalAccessToken());
                    new CompassHubHandler().doCreate(url, body, handler);
                } catch (JSONException e) {
                }
            }
        }
    }

    private void navigateToAttendee(ShareComment item, Context context) {
        // Navigation needs a CommentListActivity because the denied path uses that activity's
        // AccessHandler; a null comment or any other context does nothing.
        if (item == null || !(context instanceof CommentListActivity)) {
            return;
        }

        // The attendee screen opens when the user is on the attendee list or the event is not
        // invite-only; only an invite-only event with the user off the list shows the dialog.
        if (NavigationAccessController.isUserOnAttendeeList() || !NavigationAccessController.isEventInviteOnly()) {
            NavigationHelper.navigateToAttendee(item.getContactIdent(), context);
        } else {
            AccessHandler accessHandler = ((CommentListActivity) getContext()).getAccessHandler();
            accessHandler.showIWasInvitedOrRequestAccessDialog();
        }
    }


}
