/*
 * Maps a row of the roles table with a name, a display name and a description, each held as a
 * String in the inherited store under its column key. The column map built in
 * propertyNamesAndTypes also supplies propertyNames and propertyType.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "roles")
public class Role	extends SyncObject {

	public Role() {
		super();
	}

    @Override
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		// The inherited entries are kept, and the three role columns follow them in insertion order.
		LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("name", String.class);
		toReturn.put("display_name", String.class);
		toReturn.put("role_description", String.class);
		return toReturn;
	}

    @Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

    @Override
	public Class<? extends Object> propertyType(String columnName) {
		// Returns null for an unknown column name, as LinkedHashMap.get does.
		return propertyNamesAndTypes().get(columnName);
	}

	public String getName() {
		return getAsString("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	public String getDisplayName() {
		return getAsString("display_name");
	}

	public void setDisplayName(String displayName) {
		put("display_name", displayName);
	}

	public String getRoleDescription() {
		return getAsString("role_description");
	}

	public void setRoleDescription(String roleDescription) {
		put("role_description", roleDescription);
	}

	/**
	 * Reports oid, name and description only; the display name is left out, and a null value shows
	 * as the text null.
	 */
	public String toString() {
		StringBuffer returnString = new StringBuffer();
		returnString.append(" oid=" + getOid());
		returnString.append(" name=" + getName());
		returnString.append(" role description =" + getRoleDescription());
		return returnString.toString();
	}
}
