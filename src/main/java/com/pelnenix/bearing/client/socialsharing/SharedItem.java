package com.pelnenix.bearing.client.socialsharing;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pelnenix.bearing.client.model.CompassItem;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Object responsible for sharing item data.
 */

public class SharedItem {

    private String message;
    private Uri imagePath;
    private Bitmap imageThumbnail;
    private SocialNetworkSelection socialNetworkSelection = new SocialNetworkSelection();
    /**
     * Set when the item is constructed and has no setter, so it records creation time, not when a
     * photo was taken.
     */
    private Date dateTaken = new Date();
    private CompassItem.ShareType shareType;
    private String entityTableName;
    private String entityOid;
    private String oid;

    /**
     * Create a shared item to prep it for sending to the Shares API
     *
     * @param tableName    the table name of the object being shared
     * @param entityOid the oid of particular object being shared
     * @param shareType    an enum representing the type being shared
     * @return a SharedItem
     */
    public static SharedItem build(String tableName, String entityOid, CompassItem.ShareType shareType) {
        SharedItem item = new SharedItem();
        item.setEntityTableName(tableName);
        item.setEntityOid(entityOid);
        item.setShareType(shareType);

        return item;
    }

    /**
     * @return the item as the CompassItem the hub handlers send: its oid (a new one when it has
     * none), share type, message, the entity it is about and, for a photo, the path of the file
     */
    public CompassItem toCompassItem() {
        CompassItem item = new CompassItem();
        item.setOid(oid != null ? oid : UUID.randomUUID().toString());
        item.put("share_type", shareType == null ? null : shareType.name());
        item.put("message", message);
        item.put("entity_table_name", entityTableName);
        item.put("entity_record_oid", entityOid);
        item.put("attachment_path", imagePath == null ? null : imagePath.getPath());
        item.setCreatedAt(dateTaken);
        item.setUpdatedAt(dateTaken);
        return item;
    }

    public SocialNetworkSelection getSocialNetworkSelection() {
        return socialNetworkSelection;
    }

    public void setSocialNetworkSelection(SocialNetworkSelection socialNetworkSelection) {
        this.socialNetworkSelection = socialNetworkSelection;
    }

    public Uri getImagePath() {
        return imagePath;
    }

    public void setImagePath(Uri imagePath) {
        this.imagePath = imagePath;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getEntityOid() {
        return entityOid;
    }

    public void setEntityOid(String itemOid) {
        this.entityOid = itemOid;
    }

    public String getEntityTableName() {
        return entityTableName;
    }

    public void setEntityTableName(String itemTableName) {
        this.entityTableName = itemTableName;
    }

    public CompassItem.ShareType getShareType() {
        return shareType;
    }

    public void setShareType(CompassItem.ShareType shareType) {
        this.shareType = shareType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDateTaken() {
        return dateTaken;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Shows "[]" when the message is null.
        builder.append("message : ").append(StringUtils.defaultString(message, "[]"));
        builder.append(", socialNetworkSelection : ").append(socialNetworkSelection);
        builder.append(", date taken : ").append(dateTaken);
        builder.append(", share type : ").append(shareType);
        builder.append(", entity table name : ").append(entityTableName);
        builder.append(", entity oid : ").append(entityOid);

        return builder.toString();
    }

    public Bitmap getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(Bitmap imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

}
