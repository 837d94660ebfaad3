package com.pelnenix.bearing.client.eventguide.survey;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The survey of a session (argument "oid"): a web view that posts the session's survey form
 * ({@link SurveyStub}) and shows the page the survey site answers with.
 */
public class SurveyFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = SurveyFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is built each time, so the form is posted again whenever the view is
        // recreated.
        WebView webView = new WebView(getActivity());
        // The survey's pages stay in this view.
        webView.setWebViewClient(new WebViewClient());
        // The arguments must hold "oid".
        new SurveyStub(getArguments().getString("oid")).postWithWebView(webView);
        return webView;
    }
}
