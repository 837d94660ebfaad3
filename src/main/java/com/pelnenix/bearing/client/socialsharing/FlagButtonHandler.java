/*
 * Controls a toggle button for flagging feed items. updateFlagButton sets the icon and checked
 * state from getFlagIncludesYou. bindFlagButton installs a click handler that sends logged-out
 * users to an access handler fragment, asks for confirmation in a dialog before a first flag while
 * screen rotation is locked, and runs the caller's runnable directly when the item is already
 * flagged. getFlagResultCallback builds an HTTP callback that writes the hub's oid and flag count
 * back into the feed item, or re-queues the share item for upsync after most errors.
 */
package com.pelnenix.bearing.client.socialsharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.StyledCustomToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

public class FlagButtonHandler {

    static final String TAG = FlagButtonHandler.class.getSimpleName();

    StyledCustomToggleButton flagButton;
    /**
     * Held weakly so this handler does not keep the activity alive; get() can return null once the
     * activity has been collected.
     */
    WeakReference<Activity> activity;

    public FlagButtonHandler(StyledCustomToggleButton flagButton, Activity activity) {
        this.flagButton = flagButton;
        this.activity = new WeakReference<Activity>(activity);
    }

    public void updateFlagButton(final FlagIncludesYou flaggableItem) {
        // A null item leaves the button's current look unchanged.
        if (flaggableItem == null) {
            return;
        }

        if (flaggableItem.getFlagIncludesYou()) {
            flagButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_icon_active, 0, 0, 0);
            flagButton.setCheckedState(true);
        } else {
            flagButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_icon_inactive, 0, 0, 0);
            flagButton.setCheckedState(false);
        }
    }

    public void bindFlagButton(final FlagIncludesYou flaggableItem, final Runnable flagButtonRunnable) {
        // A null item leaves any earlier click listener in place.
        if (flaggableItem == null) {
            return;
        }

        flagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both conditions must hold, so a logged-out user whose view context is not a
                // FragmentActivity falls through to the flagging branches. The access handler is
                // found by the "access_handler" tag and cast, which requires that fragment to be
                // in the activity's support fragment manager.
                if (!AuthenticationHelper.isAuthenticated() && v.getContext() instanceof FragmentActivity) {
                    AccessHandler accessHandler = (AccessHandler) ((FragmentActivity) v.getContext()).getSupportFragmentManager()
                            .findFragmentByTag("access_handler");
                    accessHandler.handleAccess(SyncableAction.FLAG, null, null, null);
                }  else if (!flaggableItem.getFlagIncludesYou()) {
                    // A confirmation dialog appears only when the item is not yet flagged; the
                    // else branch runs the runnable with no dialog.
                    AlertDialog flagActionDialog = new AlertDialog.Builder(activity.get())
                            .setCancelable(true)
                            .setTitle(R.string.activity_feed_flag_dialog_title)
                            .setMessage(R.string.activity_feed_flag_dialog_message)
                            .setPositiveButton(R.string.activity_feed_flag_dialog_flag_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    flagButtonRunnable.run();
                                    ScreenLocker.enableScreenRotation(activity.get());
                                }
                            })
                            .setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ScreenLocker.enableScreenRotation(activity.get());
                                }
                            }).create();

                    flagActionDialog.show();
                    // Rotation is locked while the dialog is open, and each dialog button unlocks
                    // it again after it acts.
                    ScreenLocker.disableScreenRotation(activity.get());
                } else {
                    flagButtonRunnable.run();
                }
            }
        });
    }

    public HttpClientResultCallback getFlagResultCallback(final FeedItem itemToFlag, final QueuedShareItem queuedShareItem) {
        return new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, final Object result) {
                // Only String results are treated as the hub's JSON for the item; any other result
                // type is ignored.
                if (result instanceof String) {
                    // this was an upsync; update the local data with the data from the hub
                    new AsyncTask<Object, Void, Void>() {
                        @Override
                        protected Void doInBackground(Object... params) {
                            try {
                                // The JSON is parsed on the thread pool. A missing key gives 0
                                // through optInt, and that 0 is written into the item.
                                JSONObject feedItemJSON = new JSONObject((String)params[0]);
                                itemToFlag.setData(feedItemJSON.optInt(FeedItem.OID_KEY), feedItemJSON.optInt(FeedItem.FLAGS_KEY));
                            } catch (JSONException e) {
                                CCLogger.error(TAG, "didFinishRequest", e);
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                // A null error, or any code other than ITEM_NOT_FOUND, puts the queued share item
                // back on the upsync queue; an item-not-found error means it is not retried.
                if (null == error || HubError.HubErrorCode.ITEM_NOT_FOUND != error.getStatusCode()) {
                    SynchronizationClient.getInstance().enqueueUpsyncItem(queuedShareItem);
                }
            }
        };
    }
}
