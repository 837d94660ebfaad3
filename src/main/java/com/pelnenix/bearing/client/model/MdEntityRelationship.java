/*
 * Maps a row of md_entity_relationships describing a link from a parent entity's column to a child
 * entity's column. Values are stored by column name in the inherited store, and the column map
 * built here drives both propertyNames and propertyType.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * MdEntityRelationship
 * 
 * MdEntityRelationship is now deprecated.
 */
@Deprecated
@DatabaseTable(tableName = "md_entity_relationships")
public class MdEntityRelationship extends SyncObject {
	
	public MdEntityRelationship()
	{
		super();
	}

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		// The parent's entries are kept, and the columns below are added after them.
		LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
		
		toReturn.put("md_entity_relationships", String.class);
        toReturn.put("parent_entity_name", String.class);
        toReturn.put("parent_column_name", String.class);
        toReturn.put("child_entity_name", String.class);
        toReturn.put("child_column_name", String.class);

		return toReturn;
	}
	
    @Override
	public Set<String> propertyNames() {
		// Derived from propertyNamesAndTypes, so a column added there is reported here with no
		// further change.
		return propertyNamesAndTypes().keySet();
	}

    @Override
	public Class<? extends Object> propertyType(String columnName) {
		// Returns null for a column name not in the map, as LinkedHashMap.get does.
		return propertyNamesAndTypes().get(columnName);
	}

    /**
     * Parent and child names are paired entity then column, each stored as a plain String under
     * its own key.
     */
    public String getParentEntityName() { return getAsString("parent_entity_name"); }
    public void setParentEntityName(String name) { put("parent_entity_name", name); }

    public String getParentColumnName() { return getAsString("parent_column_name"); }
    public void setParentColumnName(String name) { put("parent_column_name", name); }

    public String getChildEntityName() { return getAsString("child_entity_name"); }
    public void setChildEntityName(String name) { put("child_entity_name", name); }

    public String getChildColumnName() { return getAsString("child_column_name"); }
    public void setChildColumnName(String name) { put("child_column_name", name); }
}
