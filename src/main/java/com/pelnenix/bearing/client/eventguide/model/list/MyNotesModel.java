/*
 * Loads the user's notes from the local CompassItem store as a list model and carries them across
 * Parcel boundaries. loadWithMore queries the items shared as notes that are not marked deleted,
 * newest update first. It pairs each item with a display name from SocialSharingHandler and stores
 * the resulting MyNote entries in data, which getCount, getItem, isEmpty and hasMore all read.
 * Parceling writes the base Model state and then the list, and the Parcel constructor reads them
 * back in that same order.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.List;

public class MyNotesModel extends Model<List<MyNotesModel.MyNote>> implements Parcelable {
    private final static boolean DEBUG = DebugConstants.DEBUG_NOTES;
    private final static String TAG = MyNotesModel.class.getSimpleName();
    /**
     * Null until loadWithMore or readFromParcel runs; getCount and getItem treat null as an empty
     * list.
     */
    private List<MyNote> data;

    public static final Parcelable.Creator<MyNotesModel> CREATOR = new Parcelable.Creator<MyNotesModel>() {
        @Override
        public MyNotesModel createFromParcel(Parcel parcel) {
            return new MyNotesModel(parcel);
        }

        @Override
        public MyNotesModel[] newArray(int size) {
            return new MyNotesModel[size];
        }
    };

    public MyNotesModel(Parcel parcel) {
        readFromParcel(parcel);
    }

    public MyNotesModel() {
        super();
        // A fresh model starts in needsReload, so hasMore reports true until notes are loaded.
        setState(ModelState.needsReload);
    }


    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public MyNote getItem(int position) {
        // Once data is loaded, position must lie in 0..getCount()-1, because List.get throws
        // outside that range.
        return data != null ? data.get(position) : null;
    }

    @Override
    public void loadWithMore(boolean more) {
        StringBuilder builder = new StringBuilder();
        builder.append("share_type").append(" = ? ");
        builder.append(" and ").append(" ( ").append("status").append(" != ? ");
        // The IS NULL branch is needed because in SQL "status != ?" is unknown, not true, for a
        // null status, so notes that never got a status would otherwise be dropped.
        builder.append(" OR ").append("status").append(" IS NULL ").append(")");
        List<CompassItem> notes = CompassItem.findByCriteria(CompassItem.class, builder.toString(), new String[]{CompassItem.ShareType.NOTE.name(), CompassItem.Status.deleted.name()}, String.format("%s DESC", "updated_at"));
        data = new ArrayList<MyNote>();
        for (CompassItem item : notes) {
            String tableName = item.getEntityTableName();
            String recordIdentifier = item.getEntityRecordOid();
            String name = SocialSharingHandler.getSharedItemName(tableName, recordIdentifier);
            data.add(new MyNote(item, name));
        }
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean hasMore() {
        boolean hasMore = false;
        if (data != null && data.size() > 0) {
            hasMore = false;
        } else if (getState() != ModelState.error && (getState() == ModelState.loading || getState() == ModelState.needsReload)) {
            hasMore = true;
        }
        if (DEBUG)
            CCLogger.log(TAG, "hasMore", Boolean.toString(hasMore));
        return hasMore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Base state is written first, and readFromParcel must read in exactly this order.
        super.writeToParcel(parcel, flags);
        parcel.writeList(data);
    }

    @Override
    protected void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        // A new list is always built, so an unparceled model with no notes holds an empty list
        // rather than null.
        data = new ArrayList<MyNote>();
        parcel.readList(data, MyNote.class.getClassLoader());
    }

    /**
     * One row of the list, holding the stored item and its resolved name; it parcels the item
     * first, then the name.
     */
    public static class MyNote implements Parcelable {

        private CompassItem item;
        private String name;

        public static final Creator<MyNote> CREATOR = new Creator<MyNote>() {
            @Override
            public MyNote createFromParcel(Parcel parcel) {
                return new MyNote(parcel);
            }

            @Override
            public MyNote[] newArray(int size) {
                return new MyNote[size];
            }
        };

        public MyNote(CompassItem item, String name) {
            this.item = item;
            this.name = name;
        }

        public MyNote(Parcel parcel) {
            this.item = parcel.readParcelable(CompassItem.class.getClassLoader());
            this.name = parcel.readString();
        }

        public CompassItem getCompassItem() {
            return item;
        }

        public String getName() {
            // A missing name shows as empty text instead of null.
            return name != null ? name : "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(item, 0);
            dest.writeString(name);
        }

    }
}
