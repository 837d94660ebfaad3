package com.pelnenix.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * This utility adds functionality to existing TextViews, such as removing link underlines and
 * routing link clicks through the app's navigation.
 */
public class TextViewUtility {

    /**
     * This method will replace any URLSpans in the program provided textView with a version that does
     * not underline the text.
     * @param textView the view whose links are restyled
     */
    public static void stripUnderlines(TextView textView) {
        // Empty text has no links to restyle, so the view is left untouched.
        if(TextUtils.isEmpty(textView.getText().toString())) {
            return;
        } else {
            Spannable s;
            if (textView.getText() instanceof Spannable) {
                s = (Spannable) textView.getText();
            } else {
                // Plain text is copied into a SpannableString so spans can be edited; the copy
                // only takes effect through the setText call below.
                s = new SpannableString(textView.getText());
            }
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

            for (URLSpan span: spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                // The old span is removed before the new one is set, so each range ends up with
                // exactly one link span.
                s.removeSpan(span);
                span = new URLSpanNoUnderline(span.getURL());
                // A flags value of 0 is passed to setSpan for the replacement span.
                s.setSpan(span, start, end, 0);
            }

            textView.setText(s);
        }
    }

    /**
     * Replaces the links inside a text view with spans that open supported URLs through the app's
     * navigation, keeping the underline style of each link.
     * @param textView the view whose links are replaced
     * @param context the context used to start activities
     * @param trackContext the analytics context for external web page metrics
     */
    public static void setNavigatorForLinks(final TextView textView, final Context context, final TrackedParameterContext trackContext) {
        if(TextUtils.isEmpty(textView.getText().toString())) {
            return;
        } else if(context == null) {
            return;
        } else {
            Spannable s;
            if (textView.getText() instanceof Spannable) {
                s = (Spannable) textView.getText();
            } else {
                s = new SpannableString(textView.getText());
            }
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

            for (URLSpan span: spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);

                s.removeSpan(span);
                // The replacement keeps the original span type, so links already stripped of
                // underlines stay without them.
                if(span instanceof URLSpanNoUnderline){
                    span = new URLSpanNoUnderline(span.getURL()){
                        @Override
                        public void onClick(View widget) {
                            // Try to react to the link in an intelligent way.
                            if(this.getURL() != null && context != null){

                                if(IntentBuilder.isSupportedURL(this.getURL())){
                                    String urlString = this.getURL();
                                    IntentBuilder intentBuilder = new IntentBuilder();

                                    // Email links count as external but skip web page analytics
                                    // below.
                                    boolean isEmailUrl = NavigationType.typeForUrl(urlString) == NavigationType.EMAIL;
                                    boolean isExternalUrl = URLUtil.isHttpUrl(urlString) || URLUtil.isHttpsUrl(urlString) || isEmailUrl
                                            || NavigationType.typeForUrl(urlString) == NavigationType.PHONE;

                                    // Supported URLs that are not http, https or email open a
                                    // screen inside the app.
                                    if(!isExternalUrl){
                                        context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, this.getURL()));
                                    } else {
                                        if(!isEmailUrl){
                                            AnalyticsEngine.logExternalWebPageMetrics(trackContext, urlString);
                                        }

                                        // A NullIntentException is swallowed here, so the click
                                        // simply does nothing.
                                        try{
                                            context.startActivity(intentBuilder.buildIntentFromUrl(context, this.getURL()));
                                        } catch(NullIntentException intentException){
                                            // TODO: Is this really where we should catch it? Or should we really even be
                                            // TODO: catching this exception?
                                        }
                                    }
                                } else {
                                    // Unsupported URLs fall back to the default URLSpan handling.
                                    super.onClick(widget);
                                }
                            }
                        }
                    };
                } else {
                    // This branch mirrors the one above, differing only in the span type it
                    // extends.
                    span = new URLSpan(span.getURL()){
                        @Override
                        public void onClick(View widget) {
                            // Try to react to the link in an intelligent way.
                            if(this.getURL() != null && context != null){

                                if(IntentBuilder.isSupportedURL(this.getURL())){
                                    String urlString = this.getURL();
                                    IntentBuilder intentBuilder = new IntentBuilder();

                                    boolean isEmailUrl = NavigationType.typeForUrl(urlString) == NavigationType.EMAIL;
                                    boolean isExternalUrl = URLUtil.isHttpUrl(urlString) || URLUtil.isHttpsUrl(urlString) || isEmailUrl
                                            || NavigationType.typeForUrl(urlString) == NavigationType.PHONE;

                                    if(!isExternalUrl){
                                        context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, this.getURL()));
                                    } else {
                                        if(!isEmailUrl){
                                            AnalyticsEngine.logExternalWebPageMetrics(trackContext, urlString);
                                        }

                                        try{
                                            context.startActivity(intentBuilder.buildIntentFromUrl(context, this.getURL()));
                                        } catch(NullIntentException intentException){
                                            // TODO: Is this really where we should catch it? Or should we really even be
                                            // TODO: catching this exception?
                                        }
                                    }
                                } else {
                                    super.onClick(widget);
                                }
                            }
                        }
                    };
                }
                // The new span takes over the exact start and end of the span it replaces.
                s.setSpan(span, start, end, 0);
            }

            // Setting the text again applies the edited spans even when s is a fresh copy.
            textView.setText(s);
        }
    }
}
