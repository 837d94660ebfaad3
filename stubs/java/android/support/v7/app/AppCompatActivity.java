package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Stand-in for AppCompat's AppCompatActivity: a FragmentActivity whose support action bar and
 * support action modes are the framework ones.
 */
public class AppCompatActivity extends FragmentActivity {

    public ActionBar getSupportActionBar() {
        // Gives the framework android.app.ActionBar from getActionBar. The library's method
        // returns AppCompat's own android.support.v7.app.ActionBar type instead.
        return getActionBar();
    }

    /** Starts a framework action mode that reports to the support callback; null if refused. */
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final FrameworkActionMode mode = new FrameworkActionMode();
        android.view.ActionMode framework = startActionMode(new android.view.ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) {
                mode.mMode = m;
                return callback.onCreateActionMode(mode, menu);
            }

            @Override
            public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) {
                return callback.onPrepareActionMode(mode, menu);
            }

            @Override
            public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) {
                return callback.onActionItemClicked(mode, item);
            }

            @Override
            public void onDestroyActionMode(android.view.ActionMode m) {
                callback.onDestroyActionMode(mode);
            }
        });
        return framework != null ? mode : null;
    }

    private static final class FrameworkActionMode extends ActionMode {
        android.view.ActionMode mMode;

        @Override
        public void setTitle(CharSequence title) {
            mMode.setTitle(title);
        }

        @Override
        public void finish() {
            mMode.finish();
        }
    }
}
