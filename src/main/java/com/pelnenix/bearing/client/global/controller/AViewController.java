package com.pelnenix.bearing.client.global.controller;

import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.pelnenix.bearing.client.eventguide.helper.OnBackPressedListener;

/**
 * Base activity of screens whose fragment handles the back button first, and that tell whether
 * the search view of their options menu is open.
 */
public abstract class AViewController extends BaseGameActivity {

    private OnBackPressedListener onBackPressedListener;
    private Menu optionsMenu;

    /**
     * Sets who is asked first when back is pressed; {@code null} restores the plain back action.
     */
    public void setOnBackPressedListener(OnBackPressedListener listener) {
        this.onBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // The listener returns true when it handled back; otherwise the plain back action runs.
        if (onBackPressedListener == null || !onBackPressedListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept for isSearchViewExpanded. It is the menu last prepared, and null before the first.
        optionsMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @return whether a search view in the options menu is expanded
     */
    public boolean isSearchViewExpanded() {
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                MenuItem item = optionsMenu.getItem(i);
                // Only an expanded item whose action view is the support SearchView counts.
                if (item.isActionViewExpanded() && item.getActionView() instanceof SearchView) {
                    return true;
                }
            }
        }
        return false;
    }
}
