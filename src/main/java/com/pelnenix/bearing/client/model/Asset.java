package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * An image or file of an entity of the event (entity_table_name, entity_record_oid): asset_type
 * says its role (IMAGE_MAIN is the entity's picture), asset_url where it is on the hub and
 * asset_path where it is on the device.
 */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject {

    public Asset() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        // The inherited columns come first; the map keeps this order.
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        // The table name and the record oid together name the entity, one row of one table.
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("asset_type", String.class);
        toReturn.put("asset_url", String.class);
        toReturn.put("asset_path", String.class);
        return toReturn;
    }
}
