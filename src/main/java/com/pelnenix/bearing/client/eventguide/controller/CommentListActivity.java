/*
 * Shows the comments of one shared item. onCreate attaches a CommentListAdapter to the list and
 * adds an AccessHandler fragment on a fresh start. It then sends a hub GET, carrying the access
 * token, for the item named by EXTRA_SHARE_OID. The response's "items" array is turned into
 * ShareComment objects and passed to the adapter in one call. Unreadable JSON and hub errors are
 * only logged, which leaves the list empty. getAccessHandler finds the fragment by its tag.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.widget.ListView;

import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.list.CommentListAdapter;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The comments of a shared item (extra {@link #EXTRA_SHARE_OID}), read from the hub's
 * V3_SHARE_COMMENTS list and shown through a CommentListAdapter; holds the AccessHandler the
 * comment rows ask when the user may not open a commenter's profile.
 */
public class CommentListActivity extends AViewController {
    private static final String TAG = CommentListActivity.class.getSimpleName();

    /** Extra: the oid of the shared item whose comments are shown. */
    public static final String EXTRA_SHARE_OID = "share_oid";

    private CommentListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        adapter = new CommentListAdapter(this);
        ((ListView) findViewById(android.R.id.list)).setAdapter(adapter);
        // On re-creation the fragment manager restores the AccessHandler under the same tag, so
        // adding it again would leave two fragments with one tag.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(new AccessHandler(), AccessHandler.FRAGMENT_TAG).commit();
        }
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SHARE_COMMENTS, getIntent().getStringExtra(EXTRA_SHARE_OID))
                .appendAccessToken().toString();
        CompassHttpClient.getInstance().get(url, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                try {
                    // A missing "items" key throws JSONException, and so does any element that is
                    // not an object. Either case drops the whole page rather than one comment.
                    JSONArray items = new JSONObject(result.toString()).getJSONArray("items");
                    List<ShareComment> comments = new ArrayList<ShareComment>();
                    for (int i = 0; i < items.length(); i++) {
                        comments.add(new ShareComment(items.getJSONObject(i)));
                    }
                    // The adapter gets the comments only after every item has parsed.
                    adapter.addComments(comments);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "didFinishRequest", "Unreadable comments: " + e.getMessage());
                }
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                CCLogger.warn(TAG, "didFinishWithError", "No comments: " + hubError.getHubErrorMessage());
            }
        });
    }

    /**
     * Returns null while no fragment carries the tag. On a fresh start the add in onCreate is
     * committed asynchronously, so it may not be found yet.
     */
    public AccessHandler getAccessHandler() {
        return (AccessHandler) getSupportFragmentManager().findFragmentByTag(AccessHandler.FRAGMENT_TAG);
    }
}
