package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;

/**
 * The last known state of a contact's connection on one social network, cached from the hub's
 * one-tap answer: the contact (contact_oid) and network (service, the network's name) it belongs
 * to, the connection status (a {@link CompassItem.ConnectedStatus} value), the default message and
 * subject of a connection request, and the URLs to connect and to open the profile.
 */
@DatabaseTable(tableName = "social_connections")
public class SocialConnection extends SyncObject {

    public SocialConnection() {
        super();
    }

    @Override
    public LinkedHashMap<String, Class<? extends Object>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<? extends Object>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("contact_oid", String.class);
        toReturn.put("service", String.class);
        toReturn.put("status", String.class);
        toReturn.put("default_message", String.class);
        toReturn.put("default_subject", String.class);
        toReturn.put("connect_url", String.class);
        toReturn.put("link_url", String.class);
        return toReturn;
    }

    public void setContactOid(String contactOid) {
        // Setters change only the in-memory values; the row is written by save().
        put("contact_oid", contactOid);
    }

    public void setService(String service) {
        put("service", service);
    }

    public void setService(SocialNetwork network) {
        // Stores the network's service name, e.g. "linkedin" for LINKEDIN. A null network throws
        // NullPointerException.
        setService(network.getName());
    }

    public void setStatus(String status) {
        put("status", status);
    }

    public void setStatus(CompassItem.ConnectedStatus status) {
        // Stored as the status's toString(), the form setStatus(String) takes.
        setStatus(status.toString());
    }

    public void setDefaultMessage(String defaultMessage) {
        put("default_message", defaultMessage);
    }

    public void setDefaultSubject(String defaultSubject) {
        put("default_subject", defaultSubject);
    }

    public void setConnectUrl(String connectUrl) {
        put("connect_url", connectUrl);
    }

    public void setLinkUrl(String linkUrl) {
        put("link_url", linkUrl);
    }
}
