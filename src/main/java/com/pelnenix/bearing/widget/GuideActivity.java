package com.pelnenix.bearing.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.eventguide.controller.CustomListActivity;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import mobile.appr0Xok3vFUX.R;

/**
 * The event guide's screen: shows the fragment for an nx:// URL in {@code R.id.container}, with
 * the event extras as its side navigation. The intent (made by IntentBuilder) names the fragment's
 * class under {@link #EXTRA_FRAGMENT_CLASS}; its extras become the fragment's arguments. Without a
 * fragment class (nx://home) the guide's home, the event extras, fills the screen.
 */
public class GuideActivity extends CustomListActivity {
    private static final String TAG = GuideActivity.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_NAVIGATOR;

    /** Extra: the fully qualified class name of the Fragment to show. */
    public static final String EXTRA_FRAGMENT_CLASS = "fragment_class";

    /** The guide's home and side navigation. */
    static final String HOME_FRAGMENT_CLASS = "com.pelnenix.bearing.client.eventguide.eventextras.EventExtrasFragment";

    @Override
    protected int specifyContentViewId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager brings the fragments back itself.
        if (savedInstanceState == null) {
            String contentClass = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
            // An unknown class name, or one that is not a Fragment, gives no content and only a
            // logged error.
            Fragment content = instantiate(contentClass != null ? contentClass : HOME_FRAGMENT_CLASS);
            if (content != null) {
                // Arguments have to be set before the fragment is added. The extras include
                // EXTRA_FRAGMENT_CLASS itself.
                content.setArguments(getIntent().getExtras());
                // No pager shows it, so it is what the user sees (NotificationsFragment marks its
                // rows read on leaving only then).
                content.setUserVisibleHint(true);
                getSupportFragmentManager().beginTransaction().add(R.id.container, content).commit();
            }
            // Without a fragment class the content already is the home fragment, so it is not
            // added a second time as side navigation.
            Fragment sideNav = contentClass != null ? instantiate(HOME_FRAGMENT_CLASS) : null;
            if (sideNav != null) {
                getSupportFragmentManager().beginTransaction().add(R.id.side_nav, sideNav).commit();
            }
            // AccessHandler has no view. It is added under its tag so it can be found again.
            getSupportFragmentManager().beginTransaction().add(new AccessHandler(), AccessHandler.FRAGMENT_TAG).commit();
        }
    }

    /**
     * @return a new instance of the named Fragment class (no-argument constructor), or null when
     * there is no such class
     */
    private Fragment instantiate(String className) {
        try {
            if (DEBUG) CCLogger.log(TAG, "instantiate", className);
            // A class without an accessible no-argument constructor, or one that is not a support
            // Fragment, ends in the catch below.
            return Class.forName(className).asSubclass(Fragment.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            CCLogger.error(TAG, "instantiate", "cannot create fragment " + className, e);
            return null;
        }
    }
}
