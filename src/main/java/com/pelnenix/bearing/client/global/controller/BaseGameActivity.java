package com.pelnenix.bearing.client.global.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.Achievement;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.widget.AchievementCustomToast;
import com.pelnenix.bearing.game.widget.AchievementSnackbarBuilder;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Base of the screens that take part in the event's game: registers the user's player actions,
 * and while in front shows the achievements the game awards (GameState's broadcasts, queued).
 */
public abstract class BaseGameActivity extends AppCompatActivity {
    static final String TAG = BaseGameActivity.class.getSimpleName();

    private final Queue<Intent> unprocessedGameActions = new LinkedList<Intent>();

    private final BroadcastReceiver gameActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unprocessedGameActions.add(intent);
            processGameAction(unprocessedGameActions);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(gameActionReceiver,
                new IntentFilter(GameState.ACTION_ACHIEVEMENT_AWARDED));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gameActionReceiver);
        super.onPause();
    }

    /**
     * Processes the game action at the head of the given queue.
     * An awarded achievement is removed from the queue and shown either as a toast or as a snackbar,
     * depending on its display type.
     *
     * @param unprocessedGameActions The queue that holds the undelivered (to screen) game actions. We will peek.
     */
    public void processGameAction(Queue<Intent> unprocessedGameActions) {
        final Intent currentAchievementAction = unprocessedGameActions.peek();
        if (currentAchievementAction == null) {
            return;
        }

        final String actionName = currentAchievementAction.getAction();
        if ("com.pelnenix.game.achievementAwarded".equals(actionName)) {
            Bundle data = currentAchievementAction.getExtras();
            // Assumes the intent carries extras holding an Achievement under "achievements"; a
            // missing one throws before the action is removed.
            final Achievement achievement = data.getParcelable("achievements");

            // Now that we have evaluated the current action, we no longer need for it to exist in the processing queue.
            unprocessedGameActions.remove(currentAchievementAction);

            // Display type 0 is shown as a toast
            if (achievement.getDisplayType() == 0) {
                new AchievementCustomToast(achievement).showForDuration();
            } else {
                new AchievementSnackbarBuilder(achievement).show(findViewById(android.R.id.content));
            }
        }
    }

    public void registerPlayerAction(final PlayerAction.TriggerName triggerName) {
        // Returns without starting any background work when the game is disabled.
        if (!new GameState().isGameEnabled()) {
            return;
        }

        final AsyncTask<Void, Void, Player> loadPlayerTask = new AsyncTask<Void, Void, Player>() {
            @Override
            protected Player doInBackground(Void... params) {
                PlayerAction playerAction = new PlayerAction(triggerName);
                return Player.registerPlayerAction(playerAction);
            }

            @Override
            protected void onPostExecute(final Player player) {
                // A null player means nothing was returned for the action, and the stored game
                // state is left unchanged.
                if (player == null) {
                    return;
                }
                new GameState().updatePlayer(player);
            }
        };

        // Runs on the thread pool so it is not serialized behind other AsyncTasks.
        AsyncTaskInstrumentation.executeOnExecutor(loadPlayerTask, AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
