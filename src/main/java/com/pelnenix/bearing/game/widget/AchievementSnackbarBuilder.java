package com.pelnenix.bearing.game.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnenix.bearing.game.model.Achievement;

import mobile.appr0Xok3vFUX.R;

/**
 * Announces an awarded achievement (display types other than 0) in a bar along the bottom of a
 * screen's content, which goes away by itself after a few seconds.
 */
public class AchievementSnackbarBuilder {

    /**
     * How long the bar stays, in milliseconds: 3.5 seconds.
     */
    private static final long DURATION_MILLIS = 3500;

    private final Achievement achievement;

    public AchievementSnackbarBuilder(Achievement achievement) {
        this.achievement = achievement;
    }

    /**
     * @param parent the content view (a FrameLayout such as android.R.id.content) the bar goes into
     */
    public void show(View parent) {
        // Any other parent is ignored without a message. The bottom gravity in the layout params
        // only works inside a FrameLayout.
        if (!(parent instanceof FrameLayout)) {
            return;
        }
        final FrameLayout content = (FrameLayout) parent;
        final TextView bar = new TextView(content.getContext());
        bar.setText(content.getContext().getString(R.string.achievement_awarded, achievement.getAsString("name")));
        bar.setTextColor(Color.WHITE);
        // ARGB value whose 0xFF alpha byte makes the bar opaque.
        bar.setBackgroundColor(0xFF323232);
        int padding = content.getResources().getDimensionPixelSize(R.dimen.padding_large);
        bar.setPadding(padding, padding, padding, padding);
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Removal runs on the main thread after DURATION_MILLIS. Nothing else removes the bar.
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(bar);
            }
        }, DURATION_MILLIS);
    }
}
