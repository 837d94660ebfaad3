package com.pelnenix.bearing.client.eventguide.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import mobile.appr0Xok3vFUX.R;

/**
 * The gallery opened from nx://gallery: the grid shows the photos of the entity the URL names;
 * tapping one opens it large.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApplicationDelegate.class)
public class GalleryDispatchActivityTest {

    /**
     * Each photo is a PHOTO share of an activities record. Its attachment_path is built from its
     * oid, so every photo gets its own path.
     */
    private static void savePhoto(String oid, String entityOid, String caption) {
        CompassItem photo = new CompassItem();
        photo.setOid(oid);
        photo.put("share_type", "PHOTO");
        photo.put("entity_table_name", "activities");
        photo.put("entity_record_oid", entityOid);
        photo.put("message", caption);
        photo.put("attachment_path", "/sdcard/" + oid + ".jpg");
        photo.save();
    }

    @Test
    public void gridShowsEntityPhotosAndTapOpensDetail() {
        Event.setSelectedEvent("evt-1");
        savePhoto("p-1", "act-1", "Keynote stage");
        // This photo belongs to act-2, so a grid count of 1 shows the grid keeps only the photos
        // of the URL's oid.
        savePhoto("p-2", "act-2", "Other session");

        Intent grid = new IntentBuilder().buildBaseActivityIntentFromNxUrl(RuntimeEnvironment.getApplication(),
                "nx://gallery?galleryMode=grid&tableName=activities&oid=act-1");
        GalleryDispatchActivity activity = Robolectric.buildActivity(GalleryDispatchActivity.class, grid).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView photos = (GridView) activity.findViewById(R.id.gallery_grid);
        assertEquals(1, photos.getCount());

        // Position 0 is the act-1 photo, the only entry in the grid.
        photos.performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        // The detail screen is the same activity class, built from the intent the tap started.
        GalleryDispatchActivity detailActivity = Robolectric.buildActivity(GalleryDispatchActivity.class, detail).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Keynote stage", ((TextView) detailActivity.findViewById(R.id.gallery_detail_caption)).getText().toString());
    }

    @Test
    public void modeInTheUrlWinsOverTheExtras() {
        Event.setSelectedEvent("evt-1");
        savePhoto("p-1", "act-1", "Keynote stage");

        // The URL asks for grid and the extra asks for detail. The grid count of 1 below shows
        // that the URL's value was used.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryDispatchActivity.class)
                .setData(Uri.parse("nx://gallery?galleryMode=grid&tableName=activities&oid=act-1"))
                .putExtra("galleryMode", "detail");
        GalleryDispatchActivity activity = Robolectric.buildActivity(GalleryDispatchActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((GridView) activity.findViewById(R.id.gallery_grid)).getCount());
    }
}
