/*
 * Shared base for role link records. It adds a role_oid String column to the inherited map, with
 * accessors for it, and subclasses extend the map further, as AttendeeRole does with attendee_oid.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

public abstract class RoleRelationshipBase	extends SyncObject {

	public RoleRelationshipBase() {
		super();
	}

    @Override
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("role_oid", String.class);
		return toReturn;
	}

    @Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

    @Override
	public Class<? extends Object> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}

	public String getRoleOid() {
		return getAsString("role_oid");
	}

	public void setRoleOid(String roleOid) {
		put("role_oid", roleOid);
	}
}
