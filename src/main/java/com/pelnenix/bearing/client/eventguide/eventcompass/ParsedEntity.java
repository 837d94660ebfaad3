/*
 * Holds a shared entity reference (type and oid) plus a display name and an existence flag
 * resolved from local storage. Both constructors end in init(), which capitalizes the type, maps
 * it to a table and a model class through EntityMetadata, looks up the record by oid, and sets
 * name and exists from that lookup. Name and exists are also parceled, but the Parcel constructor
 * reruns init() afterwards, so the receiving side recomputes them. When the type maps to no table,
 * init() changes nothing, and name and exists keep their prior values: null and false, or the
 * parceled ones.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;

import org.apache.commons.lang3.StringUtils;

public class ParsedEntity implements Parcelable {
    private String name;
    private String type;
    private String oid;
    private boolean exists;

    public ParsedEntity(String type, String oid) {
        setType(type);
        setOid(oid);
        init();
    }
    
    public ParsedEntity(Parcel in) {
        readFromParcel(in);
        
        init();
    }
    
    /**
     * Must run after type and oid are set. The capitalized type is stored back, so later reads and
     * parcels see the capitalized form.
     */
    private void init() {
        this.type = StringUtils.capitalize(type);
        
        String table = EntityMetadata.tableNameForClassName(this.type);
        if (table != null) {
            Class<? extends SyncObject> clazz = EntityMetadata.modelClassForTableName(table);
            if (clazz != null) {
                SyncObject object = SyncObject.findFirstByOid(clazz, this.oid);
                if (object == null) {
                    this.exists = false;
                    // A missing record gets the localized "unavailable" string, formatted with the
                    // model class's simple name.
                    this.name = clazz.getSimpleName();
                    this.name = "" + ApplicationDelegate.getContext().getString(R.string.unavailable, this.name);
                } else {
                    this.exists = true;
                    this.name = SocialSharingHandler.getSharedItemName(this.type, this.oid);
                }
            } else {
                this.exists = false;
                this.name = ApplicationDelegate.getContext().getString(R.string.unknown);
            }
        }
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name);
        out.writeString(this.type);
        out.writeString(this.oid);
        // Fields are written as name, type, oid, then exists as 1 or 0. readFromParcel reads them
        // in this same order, so the two methods must change together.
        out.writeInt(this.exists ? 1 : 0);
    }
    
    public static final Parcelable.Creator<ParsedEntity> CREATOR = new Parcelable.Creator<ParsedEntity>() {
        @Override
        public ParsedEntity createFromParcel(Parcel in) {
            return new ParsedEntity(in);
        }

        @Override
        public ParsedEntity[] newArray(int size) {
            return new ParsedEntity[size];
        }
    };
    
    public void readFromParcel(Parcel in) {
        this.name = in.readString();
        this.type = in.readString();
        this.oid = in.readString();
        this.exists =  (in.readInt() == 1);
    }
    
    public void setType(String type) {
        this.type = type;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return this.name;
    }
}
