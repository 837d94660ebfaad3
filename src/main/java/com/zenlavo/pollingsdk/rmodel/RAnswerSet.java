package com.zenlavo.pollingsdk.rmodel;

import org.json.JSONObject;

/**
 * A stored answer set: the context (its id) the survey is answered in, and its metadata.
 */
public class RAnswerSet {

    private final String id;
    /**
     * Starts as an empty object, but setMetadata or a parsed survey with no "metadata" can leave
     * it null.
     */
    private JSONObject metadata = new JSONObject();

    public RAnswerSet(String context) {
        this.id = context;
    }

    public String getId() {
        return id;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }
}
