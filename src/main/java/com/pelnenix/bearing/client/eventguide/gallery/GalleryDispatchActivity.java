/*
 * Hosts one gallery fragment. Query parameters from the launching URL are merged into the intent
 * extras, and the galleryMode value picks a grid fragment or, for any other mode or when
 * fromString yields null, a detail fragment. The merged extras become that fragment's arguments.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.pelnenix.bearing.client.navigation.NavigatorUrl;

import java.util.Hashtable;

import mobile.appr0Xok3vFUX.R;

/**
 * Activity that hosts the gallery fragment.
 *
 */
public class GalleryDispatchActivity extends AppCompatActivity {
    /**
     * Default fragment type of 'GALLERY DETAIL'
     */
    public static final GalleryMode DEFAULT_MODE = GalleryMode
            .DETAIL;
    private String default_fragment_tag = "centerFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_no_toolbar_base_activity);

        Bundle extras = getIntent().getExtras();

        String dataString = getIntent().getDataString();
        // Each query parameter is written over any extra with the same key, so a URL value
        // replaces a value passed in the intent.
        Hashtable<String, String> qMap = NavigatorUrl.parseQueryParameters(dataString);
        for (String key : qMap.keySet()) {
            extras.putString(key, qMap.get(key));
        }

        GalleryMode mode = GalleryMode.fromString(extras.getString("galleryMode"));

        Fragment gallery_fragment;
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();

        if (mode == null) {
            mode = DEFAULT_MODE;
        }

        if (GalleryMode.GRID == mode) {
            gallery_fragment = new GalleryGridFragment();
        } else {
            gallery_fragment = new GalleryDetailFragment();
        }

        // The extras as read from the intent are nested under this key, beside the merged
        // top-level values.
        extras.putBundle("com.pelnenix.extraData", getIntent().getExtras());

        gallery_fragment.setArguments(extras);
        // replace swaps out whatever fragment is in the container, and the fixed tag lets the
        // current gallery fragment be found again.
        ft.replace(R.id.container, gallery_fragment, default_fragment_tag).commit();
    }
}
