package com.pelnenix.bearing.client.eventguide.detail;

import android.content.res.Resources;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;

import java.util.List;

/**
 * Callbacks a detail builder uses to fill in the hosting screen's sections.
 */
public interface OnBuildCallback {
    ILoadableHandler getBitmapHandler();

    Resources getResources();

    View.OnClickListener getSharedClickListener();

    View getView();

    void initOneTapButton(SocialConnection socialConnection, View view);

    void initTitleBar();

    void initTitleBar(String str);

    void setupAttendeeCount();

    void setupBookmarks();

    void setupLocation(String str);

    void setupLocationLabel(String str, String str2);

    void setupMapPreview(Double d, Double d2);

    void setupNotes();

    void setupPhotos(List<Asset> list, int i);

    void setupRatings();

    void setupRemindableButton(IRemindable iRemindable);

    void setupSchedulableButton();

    void setupSharingButton();

    void showPhotos(boolean z);
}
