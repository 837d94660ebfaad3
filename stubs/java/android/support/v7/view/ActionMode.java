package android.support.v7.view;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Stand-in for AppCompat's ActionMode: a contextual action bar started by
 * AppCompatActivity.startSupportActionMode.
 */
public abstract class ActionMode {

    /** Builds the mode's menu and handles its items. */
    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);

        boolean onPrepareActionMode(ActionMode mode, Menu menu);

        boolean onActionItemClicked(ActionMode mode, MenuItem item);

        void onDestroyActionMode(ActionMode mode);
    }

    public abstract void setTitle(CharSequence title);

    public abstract void finish();
}
