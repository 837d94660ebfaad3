package com.zenlavo.pollingsdk.model;

import org.json.JSONObject;

/**
 * The answer set as the hub takes it: the context the survey is answered in and its metadata.
 */
public class AnswerSet {

    private String context;
    /**
     * Sent as "metadata" only when non-null, because putOpt skips null.
     */
    private JSONObject metaData;

    public AnswerSet() {
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public JSONObject getMetaData() {
        return metaData;
    }

    public void setMetaData(JSONObject metaData) {
        this.metaData = metaData;
    }
}
