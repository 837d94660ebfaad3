package com.pelnenix.bearing.client.eventguide.model;

import com.pelnenix.bearing.client.socialsharing.FlagIncludesYou;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a shared item, as the hub sends it: type ("share_comments" for a comment), body,
 * created_at, the commenting contact (contact_name, contact_avatar, contact_ident), whether it can
 * be flagged (flaggable, flag_url) and whether the user has flagged it (flag_includes_you).
 */
public class ShareComment implements FlagIncludesYou {

    private final JSONObject json;

    public ShareComment(JSONObject json) {
        this.json = json;
    }

    public String getType() {
        return json.optString("type", null);
    }

    public String getBody() {
        return json.optString("body", null);
    }

    public String getCreatedAt() {
        return json.optString("created_at", null);
    }

    public String getContactName() {
        return json.optString("contact_name", null);
    }

    /**
     * @return the URL of the contact's picture
     */
    public String getContactAvatar() {
        return json.optString("contact_avatar", null);
    }

    public String getContactIdent() {
        return json.optString("contact_ident", null);
    }

    public boolean isFlaggable() {
        return json.optBoolean("flaggable");
    }

    public String getFlagUrl() {
        return json.optString("flag_url", null);
    }

    @Override
    public boolean getFlagIncludesYou() {
        return json.optBoolean("flag_includes_you");
    }

    public void setFlagIncludesYou(boolean flagIncludesYou) {
        try {
            json.put("flag_includes_you", flagIncludesYou);
        } catch (JSONException e) {
            // a boolean under a fixed key cannot be refused
        }
    }
}
