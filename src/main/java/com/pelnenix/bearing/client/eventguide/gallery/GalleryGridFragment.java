package com.pelnenix.bearing.client.eventguide.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

import mobile.appr0Xok3vFUX.R;

/**
 * The event's photos (photo items the user took, deleted ones left out) as a grid of thumbnails,
 * newest first; with the arguments tableName and oid only the photos of that entity. Tapping a
 * photo opens it in the gallery's detail mode.
 */
public class GalleryGridFragment extends Fragment {
    private static final String TAG = GalleryGridFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_GALLERY;

    /** Argument naming the photo (its oid) the detail mode shows. */
    static final String ARG_PHOTO_OID = "photoOid";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_grid, container, false);
        // An empty bundle stands in for missing arguments, so findPhotos and the click listener
        // read them without null checks; every photo of the event is then listed.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final List<CompassItem> photos = findPhotos(args);
        if (DEBUG) CCLogger.log(TAG, "onCreateView", photos.size() + " photos");

        GridView grid = (GridView) view.findViewById(R.id.gallery_grid);
        grid.setEmptyView(view.findViewById(R.id.gallery_empty));
        grid.setAdapter(new PhotoAdapter(getActivity(), photos));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                Intent intent = new Intent(getActivity(), GalleryDispatchActivity.class);
                intent.putExtra("galleryMode", GalleryMode.DETAIL.name());
                // The position indexes the same list the adapter shows, so it maps straight to the
                // tapped photo.
                intent.putExtra(ARG_PHOTO_OID, photos.get(position).getOid());
                // The entity filter is passed on as it came in, null when the grid is not limited
                // to an entity.
                intent.putExtra("tableName", args.getString("tableName"));
                intent.putExtra("oid", args.getString("oid"));
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * @return the photo items of the event, newest first; only the entity's when the arguments
     * name one (tableName and oid)
     */
    static List<CompassItem> findPhotos(Bundle args) {
        // SQL "status != ?" is not true when status is NULL, so without the IS NULL branch photos
        // that have no status would drop out of the grid.
        String where = "share_type = ? AND (status != ? OR status IS NULL)";
        List<String> values = new ArrayList<String>();
        values.add(CompassItem.ShareType.PHOTO.name());
        values.add(CompassItem.Status.deleted.name());
        String tableName = args.getString("tableName");
        String entityOid = args.getString("oid");
        // Both tableName and oid must be non-empty to filter by entity; with only one of them the
        // grid shows every photo of the event.
        if (!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(entityOid)) {
            where += " AND entity_table_name = ? AND entity_record_oid = ?";
            values.add(tableName);
            values.add(entityOid);
        }
        // pk DESC breaks ties between photos with the same created_at, so the order stays the same
        // from one load to the next.
        return CompassItem.findByCriteria(CompassItem.class, where, values.toArray(new String[0]), "created_at DESC, pk DESC");
    }

    /**
     * Shows the photo's image: the thumbnail on the hub once uploaded, else the file on the device.
     */
    static void showPhoto(Context context, CompassItem photo, ImageView view) {
        // The remote thumbnail is preferred; an empty or missing url falls back to the file path
        // on the device.
        String source = photo.getAsString("attachment_remote_thumb_url");
        if (TextUtils.isEmpty(source)) {
            source = photo.getAttachmentPath();
        }
        // With the application context the image load is tied to the application rather than to
        // this fragment's activity.
        Glide.with(context.getApplicationContext()).load(source).into(view);
    }

    private static class PhotoAdapter extends ArrayAdapter<CompassItem> {
        PhotoAdapter(Context context, List<CompassItem> photos) {
            super(context, R.layout.list_item_gallery_photo, photos);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; a view is inflated only when the grid has none to give.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_gallery_photo, parent, false);
            }
            showPhoto(getContext(), getItem(position), (ImageView) convertView.findViewById(R.id.gallery_photo));
            convertView.setContentDescription(getItem(position).getMessage());
            return convertView;
        }
    }
}
