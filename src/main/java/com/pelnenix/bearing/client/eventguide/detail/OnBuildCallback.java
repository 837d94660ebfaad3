/*
 * Declares the callbacks a detail-screen builder relies on: accessors for the screen's resources,
 * root view, shared click listener and bitmap handler, plus setup methods for each section, such
 * as the title bar, location, map preview, photos, notes, ratings, bookmarks and the reminder,
 * schedule, sharing and one-tap buttons.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.content.res.Resources;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;

import java.util.List;

public interface OnBuildCallback {
    ILoadableHandler getBitmapHandler();

    Resources getResources();

    View.OnClickListener getSharedClickListener();

    View getView();

    void initOneTapButton(SocialConnection socialConnection, View view);

    void initTitleBar();

    void initTitleBar(String title);

    void setupAttendeeCount();

    void setupBookmarks();

    void setupLocation(String locationName);

    void setupLocationLabel(String locationName, String locationOid);

    /**
     * Latitude and longitude are boxed Doubles, so implementations can receive null for either
     * coordinate.
     */
    void setupMapPreview(Double latitude, Double longitude);

    void setupNotes();

    void setupPhotos(List<Asset> photos, int count);

    void setupRatings();

    void setupRemindableButton(IRemindable remindable);

    void setupSchedulableButton();

    void setupSharingButton();

    void showPhotos(boolean show);
}
