package com.pelnenix.bearing.client.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * A badge scanned for lead retrieval: the raw code read from the badge, the URL the lead goes to,
 * the names the hub reconciled for it, and when it was uploaded (uploaded_at, milliseconds since
 * 1970; null while it waits for upload).
 */
@DatabaseTable(tableName = "scans")
public class Scan extends SyncObject {

    /**
     * Nothing is stored until save() is called; the setters change only the in-memory values.
     */
    public Scan() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("raw_code", String.class);
        toReturn.put("submit_url", String.class);
        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("organization_name", String.class);
        toReturn.put("uploaded_at", Long.class);
        return toReturn;
    }

    public String getRawCode() {
        return getAsString("raw_code");
    }

    public String getSubmitUrl() {
        return getAsString("submit_url");
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    /**
     * Filled from the names the hub reconciled for the scan.
     */
    public void setFirstName(String firstName) {
        put("first_name", firstName);
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public void setLastName(String lastName) {
        put("last_name", lastName);
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public void setOrganizationName(String organizationName) {
        put("organization_name", organizationName);
    }

    public void setUploadedAt(long uploadedAt) {
        // Any stored value, zero included, marks the scan as uploaded.
        put("uploaded_at", uploadedAt);
    }

    public boolean isUploaded() {
        // Only a missing or null uploaded_at means the scan still waits for upload.
        return getAsLong("uploaded_at") != null;
    }

    /**
     * @return the body that submits the scan: {"lead": {"raw_code": …}}
     */
    public JSONObject getLeadRequestJson() {
        JSONObject body = new JSONObject();
        try {
            // With a null raw code, JSONObject.put leaves the key out, giving {"lead": {}}.
            body.put("lead", new JSONObject().put("raw_code", getRawCode()));
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number
            throw new IllegalStateException(e);
        }
        return body;
    }
}
