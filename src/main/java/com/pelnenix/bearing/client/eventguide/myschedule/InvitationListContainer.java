/*
 * Lets views read the invitations map keyed by oid and drop one entry by oid.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import java.util.Map;

import org.json.JSONObject;

public interface InvitationListContainer {

    public Map<String, JSONObject> getInvitations();

    public void removeInvitation(String oid);

}
