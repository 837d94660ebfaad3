package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

import mobile.appr0Xok3vFUX.R;

/**
 * A screen that hosts one list fragment (such as MyNotesListFragment), named by its class under
 * {@link GuideActivity#EXTRA_FRAGMENT_CLASS} and given the intent's extras as arguments, in
 * {@code R.id.container}; list fragments start their action modes (multi-select) on it. It holds
 * the AccessHandler under the tag "access_handler".
 */
public class CustomListActivity extends AViewController {
    private static final String TAG = CustomListActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        if (savedInstanceState == null) {
            String className = getIntent().getStringExtra(GuideActivity.EXTRA_FRAGMENT_CLASS);
            try {
                Fragment list = Class.forName(className).asSubclass(Fragment.class).getDeclaredConstructor().newInstance();
                list.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.container, list).commit();
            } catch (ReflectiveOperationException | RuntimeException e) {
                CCLogger.error(TAG, "onCreate", "cannot create fragment " + className, e);
            }
            getSupportFragmentManager().beginTransaction().add(new AccessHandler(), AccessHandler.FRAGMENT_TAG).commit();
        }
    }
}
