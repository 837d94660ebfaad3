package com.zenlavo.pollingsdk.sync.model;

import java.util.UUID;

/**
 * Names one response to a survey: the survey's id and the context it is answered in (for example
 * a session oid). toString() gives "surveyId|context", which {@link #parse(String)} reads back.
 */
public class ResponseInstanceKey {

    private final UUID surveyId;
    private final String context;

    public ResponseInstanceKey(UUID surveyId, String context) {
        this.surveyId = surveyId;
        this.context = context;
    }

    public static ResponseInstanceKey parse(String text) {
        // Splits at the first '|', so the context itself may contain '|'. Text with no '|' gives
        // -1, and substring throws.
        int bar = text.indexOf('|');
        return new ResponseInstanceKey(UUID.fromString(text.substring(0, bar)), text.substring(bar + 1));
    }

    public UUID getSurveyId() {
        return surveyId;
    }

    public String getContext() {
        return context;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode go by toString(), so two keys are equal exactly when their
        // "surveyId|context" strings are.
        return o instanceof ResponseInstanceKey && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return surveyId + "|" + context;
    }
}
