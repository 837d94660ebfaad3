package com.pelnenix.bearing.client.account;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelnenix.util.CCLogger;

/**
 * Shows the hub's sign-in pages (argument "currentWebViewUrl") in a web view inside
 * {@link AuthenticationController}: a page load shows the controller's progress, a page that
 * fails to load ends the sign-in, and the hub's redirect to
 * {@link AuthenticationHelper#HUB_CALLBACK_URI} goes to
 * {@link AuthenticationController#handleHubCallback(Uri)} instead of being loaded.
 */
public class AuthWebViewFragment extends Fragment {
    private static final String TAG = AuthWebViewFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be an AuthenticationController; controller() casts it to one.
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Other URLs return false, so the web view loads them as usual. Returning true for
                // the callback keeps it from loading the app's own scheme.
                if (!url.startsWith(AuthenticationHelper.HUB_CALLBACK_URI)) {
                    return false;
                }
                controller().handleHubCallback(Uri.parse(url));
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for every page start, including the hub's redirects between its sign-in
                // pages.
                controller().didStartGetRequest();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                controller().hideProgressDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (AuthenticationController.DEBUG) {
                    CCLogger.warn(TAG, "onReceivedError", failingUrl + ": " + description);
                }
                // Any load error ends the sign-in as failed.
                controller().didFinishGetRequest(false);
            }
        });
        // The fragment needs arguments holding "currentWebViewUrl". Without arguments,
        // getArguments() is null and this line throws.
        webView.loadUrl(getArguments().getString("currentWebViewUrl"));
        return webView;
    }

    private AuthenticationController controller() {
        // Throws ClassCastException when the fragment is hosted by any other activity.
        return (AuthenticationController) getActivity();
    }
}
