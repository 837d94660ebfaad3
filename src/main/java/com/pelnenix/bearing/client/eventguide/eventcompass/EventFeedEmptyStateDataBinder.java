/*
 * Supplies a single row that shows an empty state for the activity feed. onBindViewHolder sets the
 * same icon in both cases and then picks text and button behaviour from
 * SocialSharingHandler.isSharingDisabled. When sharing is disabled, the button builds an intent
 * from an nx URL with a "fragment" extra and starts it. Otherwise, the button forwards to a
 * listener that is held only through a weak reference. The caller must therefore keep its own
 * reference to the listener, or clicks stop doing anything once it is collected.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.view.EmptyListViewHolder;

import java.lang.ref.WeakReference;

import mobile.appr0Xok3vFUX.R;

public class EventFeedEmptyStateDataBinder extends RecyclerView.Adapter<EmptyListViewHolder> {

    /**
     * Weak, so the adapter does not keep the listener alive. It is null until
     * setEmptyStateActionListener is called.
     */
    private WeakReference<EmptyStateActionListener> emptyStateActionListener;

    @Override
    public EmptyListViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        // Inflated with attachToRoot false, since the RecyclerView adds the view itself.
        final View emptyStateView = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.empty_state_activity_feed, parent, false);
        return new EmptyListViewHolder(emptyStateView);
    }

    @Override
    public void onBindViewHolder(final EmptyListViewHolder emptyListViewHolder, final int position)
    {
        // The icon is the same in both branches and is set before choosing the text.
        emptyListViewHolder.setIconDrawable(emptyListViewHolder.itemView.getContext().getResources().
                getDrawable(com.pelnenix.bearing.R.drawable.icon_activity_feed));
        // If sharing is disabled then load a special empty state for that case.
        // Otherwise we load an empty state based on the fact that the user simply has no 
        // activities in their filter.
        if (SocialSharingHandler.isSharingDisabled())
        {
            emptyListViewHolder.setTitleText(emptyListViewHolder.itemView.getContext().
                    getString(com.pelnenix.bearing.R.string.activity_feed_disabled_empty_title));

            emptyListViewHolder.setDescriptionText(emptyListViewHolder.itemView.getContext().
                    getString(com.pelnenix.bearing.R.string.activity_feed_disabled_empty_description));

            emptyListViewHolder.setActionButtonText(emptyListViewHolder.itemView.getContext().
                    getString(com.pelnenix.bearing.R.string.activity_feed_disabled_empty_action_button));

            emptyListViewHolder.setActionButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Opens the notifications screen.
                    final IntentBuilder intentBuilder = new IntentBuilder();
                    // The "fragment" extra set below goes with the nx URL to select the
                    // notifications screen in the launched activity.
                    final Intent launchIntent = intentBuilder.buildBaseActivityIntentFromNxUrl(
                            view.getContext(), "nx://notifications");
                    Bundle alertBundle = new Bundle();
                    alertBundle.putString("fragment", "notifications");
                    launchIntent.putExtras(alertBundle);
                    // Starts the activity from the clicked view's context.
                    view.getContext().startActivity(launchIntent);
                }
            });
        }
        else
        {
            emptyListViewHolder.setTitleText(emptyListViewHolder.itemView.getContext().
                    getString(com.pelnenix.bearing.R.string.activity_feed_enabled_all_activity_empty_set_title));

            emptyListViewHolder.setDescriptionText(emptyListViewHolder.itemView.getContext().
                    getString(com.pelnenix.bearing.R.string.activity_feed_enabled_all_activity_empty_set_body));

            emptyListViewHolder.setActionButtonText(emptyListViewHolder.itemView.getContext().
                    getString(com.pelnenix.bearing.R.string.activity_feed_enabled_all_activity_empty_set_action_button));

            emptyListViewHolder.setActionButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Does nothing if no listener was set or it was already collected.
                    if(emptyStateActionListener != null && emptyStateActionListener.get() != null) {
                        emptyStateActionListener.get().onEmptyStateButtonClick();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        // Always one row, whatever data the feed holds.
        return 1;
    }

    public void setEmptyStateActionListener(final EmptyStateActionListener emptyStateActionListener)
    {
        // Each call replaces the earlier reference. Passing null gives a reference to null, which
        // the click handler treats as no listener.
        this.emptyStateActionListener = new WeakReference<EmptyStateActionListener>(emptyStateActionListener);
    }

    public interface EmptyStateActionListener
    {
        public void onEmptyStateButtonClick();
    }
}
