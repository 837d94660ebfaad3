package com.pelnenix.bearing.widget;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnenix.bearing.client.global.controller.AViewController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the screens with a title bar: shows the subclass's content view, offers an up or cancel
 * button that goes back, and tells registered {@link ExpandSearchDelegate}s when a collapsible
 * action view of the options menu (a search field) expands or collapses.
 */
public abstract class BaseToolbarActivity extends AViewController {

    /**
     * Told when a search action view in the title bar opens or closes.
     */
    public interface ExpandSearchDelegate {
        void onExpandSearchView(MenuItem searchMenuItem);

        void onCollapseSearchView(MenuItem searchMenuItem);
    }

    /**
     * Copy on write, so a delegate may add or remove delegates while it is being told, without
     * breaking the loop.
     */
    private final List<ExpandSearchDelegate> expandSearchDelegates = new CopyOnWriteArrayList<ExpandSearchDelegate>();

    /**
     * @return the layout resource shown as this screen's content
     */
    protected abstract int specifyContentViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after super.onCreate, so a subclass can look up its views once
        // its own super.onCreate returns.
        setContentView(specifyContentViewId());
    }

    public void addExpandSearchDelegate(ExpandSearchDelegate delegate) {
        // Duplicates are skipped, so each delegate is told once per expand or collapse.
        if (!expandSearchDelegates.contains(delegate)) {
            expandSearchDelegates.add(delegate);
        }
    }

    public void removeExpandSearchDelegate(ExpandSearchDelegate delegate) {
        expandSearchDelegates.remove(delegate);
    }

    /**
     * The menu here holds the fragments' items too: each item with an action view reports its
     * expanding and collapsing to the delegates.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs at every preparation, so items added later by fragments still get a listener. Only
        // top-level items are visited, and any expand listener set earlier on an item is replaced.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getActionView() != null) {
                item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem menuItem) {
                        for (ExpandSearchDelegate delegate : expandSearchDelegates) {
                            delegate.onExpandSearchView(menuItem);
                        }
                        // Returning true lets the action view expand; false would keep it closed.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                        for (ExpandSearchDelegate delegate : expandSearchDelegates) {
                            delegate.onCollapseSearchView(menuItem);
                        }
                        return true;
                    }
                });
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Shows the back arrow in the title bar. */
    public void showUpButton() {
        if (getSupportActionBar() != null) {
            // Null brings back the theme's back arrow after the drawer or close icon was set.
            getSupportActionBar().setHomeAsUpIndicator(null);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void hideUpButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /** Shows a close (X) button in place of the back arrow; it goes back the same way. */
    public void showCancelButton() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_close_clear_cancel);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up and cancel go through onBackPressed, so a subclass's handling of back, such as
            // closing the drawer, applies to them too.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
