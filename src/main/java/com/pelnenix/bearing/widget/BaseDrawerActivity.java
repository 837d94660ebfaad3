package com.pelnenix.bearing.widget;

import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;

import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;

import mobile.appr0Xok3vFUX.R;

/**
 * A title-bar screen with a side navigation panel ({@code R.id.side_nav} in its content view) that
 * slides over the content. The drawer button in the title bar opens and closes it; back closes an
 * open panel first. Its resources are a {@link ResourceProxy}, which the side navigation's themed
 * rows need.
 */
public abstract class BaseDrawerActivity extends BaseToolbarActivity implements DrawerNavigationHelper.NavigationDrawerCallbacks {

    private boolean drawerButtonShown;
    private ResourceProxy resources;

    @Override
    public Resources getResources() {
        // A new proxy is made whenever the base configuration differs (rotation, locale change),
        // so the proxy never answers with values of an old configuration; otherwise the same one
        // is reused.
        Resources base = super.getResources();
        if (resources == null || !resources.getConfiguration().equals(base.getConfiguration())) {
            resources = new ResourceProxy(base);
        }
        return resources;
    }

    /** Shows the drawer button in the title bar. */
    public void showDrawerButton() {
        drawerButtonShown = true;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_drawer);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public boolean isDrawerOpen() {
        // Open means the panel is visible. A layout without R.id.side_nav is never open, so back
        // and the toggle fall through to the base behaviour.
        View sideNav = findViewById(R.id.side_nav);
        return sideNav != null && sideNav.getVisibility() == View.VISIBLE;
    }

    public void openDrawer() {
        setDrawerOpen(true);
    }

    @Override
    public void closeDrawer() {
        setDrawerOpen(false);
    }

    private void setDrawerOpen(boolean open) {
        View sideNav = findViewById(R.id.side_nav);
        if (sideNav != null) {
            sideNav.setVisibility(open ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Until showDrawerButton is called, home keeps the base meaning of going back.
        if (drawerButtonShown && item.getItemId() == android.R.id.home) {
            setDrawerOpen(!isDrawerOpen());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }
}
