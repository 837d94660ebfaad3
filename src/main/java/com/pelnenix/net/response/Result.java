package com.pelnenix.net.response;

/**
 * The body of a hub answer: a JSONObject or JSONArray when it was JSON, otherwise the text, or
 * null when there was none.
 */
public class Result {

    private final Object object;

    /**
     * Callers tell the kind of body by instanceof; null means no body.
     */
    public Result(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
