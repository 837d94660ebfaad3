/*
 * RecyclerView adapter that shows an ActivityFeedModel's FeedItems as social post rows and listens
 * to that model as its IModelDelegate. setModel moves the delegate registration, starts a load and
 * refreshes. The delegate callbacks refresh the list when a load finishes, is cancelled or fails,
 * and start a reload when the model reports a change. Each bound row stores its position as its
 * view tag, and one shared click listener reads it back to find the item and open either its link
 * or the compass entity it targets. updateItem copies counts, likes and flags from an updated item
 * onto matching feed entries, and drops the entry when the update is marked removed.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.socialsharing.SocialPostViewHolder;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.lang.ref.WeakReference;

import mobile.appr0Xok3vFUX.R;

public class SocialPostDataBinder extends RecyclerView.Adapter<SocialPostViewHolder> implements IModelDelegate {
    private static final String TAG = SocialPostDataBinder.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    /**
     * Held weakly so the adapter does not keep the context alive. getContext returns null once it
     * is collected, and onCreateViewHolder casts it to AppCompatActivity, so the context passed in
     * must be one.
     */
    private WeakReference<Context> contextRef;
    private ActivityFeedModel model;

    private View.OnClickListener clickListener;

    public SocialPostDataBinder(ActivityFeedModel model, Context context) {
        setModel(model);
        setContext(context);
    }

    public void setModel(ActivityFeedModel model) {
        // Unregister from the old model first so it stops sending callbacks to this adapter.
        if (this.model != null) this.model.removeDelegate(this);

        this.model = model;

        if (this.model != null) {
            this.model.addDelegate(this);
            // Starts loading right away. The delegate callbacks then refresh the list as the load
            // ends.
            this.model.loadWithMore(false);
        }

        notifyDataSetChanged();
    }

    public ActivityFeedModel getModel() {
        return this.model;
    }

    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    public Context getContext() {
        return this.contextRef != null ? this.contextRef.get() : null;
    }

    @Override
    public SocialPostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_post_item, parent, false);
        return new SocialPostViewHolder((AppCompatActivity)getContext(), view);
    }

    @Override
    public void onBindViewHolder(SocialPostViewHolder holder, int position) {
        FeedItem item =  (FeedItem)model.getItem(position);
        // Removed items are not bound and their row is hidden, so a recycled holder shows no
        // content and takes no click from whatever row it showed last.
        holder.itemView.setVisibility(item.getRemoved() ? View.GONE : View.VISIBLE);
        if (!item.getRemoved()) {
            // The position tag is how the click listener finds the item again. It is reset on
            // every bind because holders are reused across positions.
            holder.itemView.setTag(position);
            holder.setValuesModel(new CommentValuesModel(item));
            holder.bindWidgets();
            holder.setCommentsNavigatable(item, getModel());
            holder.itemView.setOnClickListener(getOnClickListener());
        }
    }

    @Override
    public int getItemCount() {
        // Requires a non-null model; setModel(null) leaves this method nothing to count.
        return this.model.getCount();
    }

    private View.OnClickListener getOnClickListener() {
        // Created lazily once and shared by all rows. Rows differ only through their view tag.
        if (this.clickListener == null) {
            this.clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedItem item = (FeedItem) model.getItem((Integer)v.getTag());
                    if (item == null) return;

                    if (item.isSocialWallItem()) {
                        FeedItem.FeedItemObject object = item.getObject();
                        if (object == null) return;

                        String url = object.getLink();
                        if (TextUtils.isEmpty(url)) return;

                        IntentBuilder intentBuilder = new IntentBuilder();

                        // Web links go through buildIntentFromUrl, and a NullIntentException
                        // starts nothing. Any other non-empty link is handed to
                        // buildBaseActivityIntentFromNxUrl.
                        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                            try {
                                Intent baseIntent = intentBuilder.buildIntentFromUrl(v.getContext(), url);
                                v.getContext().startActivity(baseIntent);
                            } catch (NullIntentException e) {

                            }
                        } else {
                            Intent baseIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), url);
                            v.getContext().startActivity(baseIntent);
                        }
                    } else if (item.isEventPostItem()) {
                        FeedItem.Target target = item.getTarget();
                        if (target == null) return;

                        String entityTableName = target.getObjectType();
                        String entityOid = target.getOid();

                        // Maps the target's object type to a table-name provider. An unknown type,
                        // or an item the model no longer has, makes the click do nothing.
                        CompassItem.TableNameProvider provider = CompassItem.TableNameProvider.providerFor(entityTableName);
                        if (provider == null || !model.feedItemExists(item)) return;

                        // The provider's plural form plus the target oid build the link. A null
                        // result starts nothing.
                        String nxUrl = SocialSharingHandler.getNxUrlForContext(provider.getPluralForm(), entityOid);
                        if (nxUrl != null) {
                            IntentBuilder intentBuilder = new IntentBuilder();
                            Intent baseIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(v.getContext(), nxUrl);
                            v.getContext().startActivity(baseIntent);
                        }
                    }
                }
            };
        }

        return this.clickListener;
    }

    /**
     * Entries match by object oid, and entries with no object are skipped, as is an update whose
     * item has no object. Each match gets the new comment, like and flag values and a refresh. For
     * a removed update, only the first match is removed before returning.
     */
    public synchronized void updateItem(FeedItem item) {
        FeedItem.FeedItemObject object = null;
        for(int i = 0; i < model.getCount(); i++) {
            Object feed = model.getItem(i);
            object = ((FeedItem) feed).getObject();
            if (((FeedItem)feed).getObject() == null) continue;

            FeedItem.FeedItemObject updatedObject = item.getObject();
            if ((updatedObject != null) && (object != null) && updatedObject.getOid().equals(object.getOid())) {
                ((FeedItem) feed).setCommentsCount(updatedObject.getCommentsTotalCount());
                ((FeedItem) feed).setLikes(updatedObject.getLikesJson());
                ((FeedItem) feed).setLikesCount(updatedObject.getLikesTotalCount());
                ((FeedItem) feed).setLikesIncludesYou(updatedObject.getLikesIncludesYou());
                ((FeedItem) feed).setFlag(updatedObject.getFlagJson());
                ((FeedItem) feed).setFlagIncludesYou(updatedObject.getFlagIncludesYou());

                if (item.getRemoved()) {
                    // Returning right after removal stops the loop from reading indexes shifted by
                    // the removal.
                    model.removeItem(i);
                    notifyDataSetChanged();
                    return;
                }

                notifyDataSetChanged();
            }
        }
    }


    ///////////////////////////////////////////////////////////
    //
    // IModelDelegate
    //
    ///////////////////////////////////////////////////////////
    @Override
    public void modelDidCancelLoad(IModel model) {
        // Cancel, finish and fail all refresh the list so it shows whatever the model now holds.
        // Start only logs.
        if (DEBUG) CCLogger.log(TAG, "modelDidCancelLoad ", (String.format("model = %s, state = %s", model.getClass().getSimpleName(), (model instanceof Model) ? ((Model)model).getState() : "unknown" )));
        notifyDataSetChanged();
    }

    @Override
    public void modelDidStartLoad(IModel model) {
        if (DEBUG) CCLogger.log(TAG, "modelDidStartLoad ", String.format("model = %s, state = %s", model.getClass().getSimpleName(), (model instanceof Model) ? ((Model)model).getState() : "unknown"));
    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        if (DEBUG) CCLogger.log(TAG, "modelDidFinishLoad ", String.format("model = %s, state = %s", model.getClass().getSimpleName(), (model instanceof Model) ? ((Model)model).getState() : "unknown"));
        notifyDataSetChanged();
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String errorMessage) {
        CCLogger.warn(TAG, "modelDidFailLoadWithError ", String.format("model = %s, state = %s, error = %s", model.getClass().getSimpleName(), (model instanceof Model) ? ((Model) model).getState() : "unknown", errorMessage));
        notifyDataSetChanged();
    }

    @Override
    public void modelDidChange(IModel model) {
        if (DEBUG) CCLogger.log(TAG, "modelDidChange ", String.format("model = %s, state = %s", model.getClass().getSimpleName(), (model instanceof Model) ? ((Model)model).getState() : "unknown"));
        // Reloads the model passed in, not necessarily the field. The list refresh then comes from
        // modelDidFinishLoad.
        model.loadWithMore(false);
    }
}
