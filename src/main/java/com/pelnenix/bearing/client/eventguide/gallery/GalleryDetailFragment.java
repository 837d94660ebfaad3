/*
 * Shows one event photo large, with its caption. findPhoto goes through the list
 * GalleryGridFragment.findPhotos builds from the arguments and returns the entry whose oid equals
 * ARG_PHOTO_OID, or the first entry when no photo oid is given. GalleryGridFragment.showPhoto then
 * loads that photo into the image view. When no photo is found, the caption shows the
 * empty-gallery text and no image is loaded.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.List;

import mobile.appr0Xok3vFUX.R;

/**
 * One photo of the event large, with its caption: the photo named by the argument photoOid, else
 * the newest one (of the entity named by tableName and oid, when given).
 */
public class GalleryDetailFragment extends Fragment {
    private static final String TAG = GalleryDetailFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_GALLERY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_detail, container, false);
        // Missing arguments become an empty bundle, so findPhoto sees no photo oid and takes the
        // first photo.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        TextView caption = (TextView) view.findViewById(R.id.gallery_detail_caption);

        CompassItem photo = findPhoto(args);
        if (photo == null) {
            if (DEBUG) CCLogger.log(TAG, "onCreateView", "no photo for " + args);
            caption.setText(R.string.gallery_empty);
            return view;
        }
        GalleryGridFragment.showPhoto(getActivity(), photo, (ImageView) view.findViewById(R.id.gallery_detail_photo));
        caption.setText(photo.getMessage());
        return view;
    }

    private static CompassItem findPhoto(Bundle args) {
        List<CompassItem> photos = GalleryGridFragment.findPhotos(args);
        String photoOid = args.getString(GalleryGridFragment.ARG_PHOTO_OID);
        for (CompassItem photo : photos) {
            // An empty photoOid takes the first photo in the list; a given oid that matches no
            // photo returns null, as does an empty list.
            if (TextUtils.isEmpty(photoOid) || photoOid.equals(photo.getOid())) {
                return photo;
            }
        }
        return null;
    }
}
