/*
 * Maps a row of attendee_roles that links an attendee to a role. It inherits role_oid from
 * RoleRelationshipBase and adds attendee_oid, and values are read and written by column key
 * through the inherited getAsString and put.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "attendee_roles")
public class AttendeeRole	extends RoleRelationshipBase {

	public AttendeeRole() {
		super();
	}

    @Override
	public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("attendee_oid", String.class);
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

	public String getAttendeeOid() {
		return getAsString("attendee_oid");
	}

	public void setAttendeeOid(String attendeeOid) {
		put("attendee_oid", attendeeOid);
	}

	/**
	 * Lists oid, role oid and attendee oid, each with a leading space; a null value is appended as
	 * the text null by string concatenation.
	 */
	public String toString() {
		StringBuffer returnString = new StringBuffer();
		returnString.append(" coid=" + getOid());
		returnString.append(" roleOid=" + getRoleOid());
		returnString.append(" attendeeOid=" + getAttendeeOid());
		return returnString.toString();
	}
}
