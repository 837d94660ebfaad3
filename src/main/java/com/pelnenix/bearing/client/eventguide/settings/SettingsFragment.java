package com.pelnenix.bearing.client.eventguide.settings;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.PlayerUpdateTask;
import com.pelnenix.bearing.game.model.Player;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import mobile.appr0Xok3vFUX.R;

/**
 * Shows per-event game settings and writes changes back to the player record.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    String eventOid;
    PreferenceCategory gameCategory;
    SwitchPreference gamePreference;
    SwitchPreference leaderboardPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        Event event;

        // Get the event, either selected or active
        if (activity instanceof ActiveEventHelper.IActiveEventContext) {
            // Contexts that carry an active event take priority over the globally selected event.
            event = ActiveEventHelper.getActiveEvent(activity);
        }else{
            event = Event.getSelectedEvent();
        }

        if (event != null) {
            eventOid = event.getOid();
            String sharedPrefName = getSharedPreferencesName(eventOid);
            if (!TextUtils.isEmpty(sharedPrefName)) {
                PreferenceManager prefManager = getPreferenceManager();
                // Private mode, so the file is readable only by this app.
                prefManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
                // Each event gets its own preferences file, so switches do not carry over between
                // events.
                prefManager.setSharedPreferencesName(sharedPrefName);
            }
        }
        // Older platforms load a separate preference layout.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            addPreferencesFromResource(R.xml.preferences_custom);
        }else{
            addPreferencesFromResource(R.xml.preferences);
        }

        gameCategory = (PreferenceCategory) findPreference("game_category");
        gamePreference = (SwitchPreference) findPreference("game_preference");
        leaderboardPreference = (SwitchPreference) findPreference("leaderboard_preference");

        // Must run after the preferences are found, since onPostExecute uses them.
        loadSettingsFromPlayerData();
    }

    /**
     * Returns null for a null or empty oid, which makes onCreate keep the default preferences
     * file.
     */
    public static String getSharedPreferencesName(String eventOid){
        return TextUtils.isEmpty(eventOid) ? null : eventOid + "_preferences";
    }

    private void loadSettingsFromPlayerData(){
        AsyncTask<Void, Void, Player> loadPlayerTask = new AsyncTask<Void, Void, Player>(){
            @Override
            protected Player doInBackground(Void... voids) {
                // Runs off the main thread; the result is applied to the switches in
                // onPostExecute.
                return Player.getPlayer(eventOid);
            }

            @Override
            protected void onPostExecute(Player player) {
                if(player != null) {
                    // This the opposite of what you'd normally expect -
                    // the game opt_out going to true should deactivate this switch
                    gamePreference.setChecked(!player.isGameOptOut());

                    // This the opposite of what you'd normally expect -
                    // the leaderboard_opt_out going to true should deactivate this switch
                    leaderboardPreference.setChecked(!player.isLeaderboardOptOut());

                    // Don't show any gamification settings for this event if the game is opted out
                    if(!gamePreference.isChecked()){
                        // Hides the leaderboard switch while the game is off, matching the rule in
                        // onPreferenceChange.
                        gameCategory.removePreference(leaderboardPreference);
                    }
                }
            }
        };
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        AsyncTaskInstrumentation.executeOnExecutor(loadPlayerTask, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set here, not in onCreate, so the switch states applied by the player load do not call
        // back into this listener.
        gamePreference.setOnPreferenceChangeListener(this);
        leaderboardPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference prefObject, Object prefValue) {
        // Set the neutral values first, they will be overwritten if the items were changed
        boolean gameOptOut = gamePreference.isChecked();
        // Both variables hold switch states, where on means not opted out, despite their names.
        boolean leaderboardOptOut = leaderboardPreference.isChecked();

        // If the game switch was changed
        if ("game_preference".equals(prefObject.getKey())) {
            // The leaderboard switch is only shown while the game switch is on
            if(prefValue.equals(true)){
                // Adding it back restores the leaderboard switch that was hidden while the game
                // was off.
                gameCategory.addPreference(leaderboardPreference);
            }else if(prefValue.equals(false)){
                gameCategory.removePreference(leaderboardPreference);
            }

            // This is the switch's new state; it is inverted when passed to the task below.
            gameOptOut = (Boolean) prefValue;
        }

        // If the leaderboard switch was changed
        else if ("leaderboard_preference".equals(prefObject.getKey())) {
            leaderboardOptOut = (Boolean) prefValue;
        }

        // Save the preferences to the player if the event oid is valid
        if(!TextUtils.isEmpty(eventOid)) {
            PlayerUpdateTask playerUpdateTask = new PlayerUpdateTask(eventOid, !leaderboardOptOut, !gameOptOut);
            AsyncTaskInstrumentation.executeOnExecutor(playerUpdateTask, AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Returning true lets the switch keep its new value.
        return true;
    }
}
