package com.pelnenix.bearing.game.widget;

import android.content.Context;
import android.widget.Toast;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.model.Achievement;

import mobile.appr0Xok3vFUX.R;

/**
 * Announces an awarded achievement (display type 0) as a toast naming it.
 */
public class AchievementCustomToast {

    private final Achievement achievement;

    public AchievementCustomToast(Achievement achievement) {
        this.achievement = achievement;
    }

    /** Shows the toast for the long toast duration. */
    public void showForDuration() {
        // The application context is used, so the toast needs no activity.
        Context context = ApplicationDelegate.getContext();
        Toast.makeText(context, context.getString(R.string.achievement_awarded, achievement.getAsString("name")),
                Toast.LENGTH_LONG).show();
    }
}
