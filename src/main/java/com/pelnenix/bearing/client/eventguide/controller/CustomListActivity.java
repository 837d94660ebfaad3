package com.pelnenix.bearing.client.eventguide.controller;

import com.pelnenix.bearing.widget.BaseDrawerActivity;

/**
 * Base of the screens that host list fragments (such as MyNotesListFragment): the fragments start
 * their multi-select action modes on it with {@code startSupportActionMode}.
 */
public abstract class CustomListActivity extends BaseDrawerActivity {
}
