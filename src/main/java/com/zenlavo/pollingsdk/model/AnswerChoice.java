package com.zenlavo.pollingsdk.model;

import java.util.UUID;

/**
 * One selected choice of an answer as the hub takes it: the choice's id and its value as text
 * (null for a choice without a value).
 */
public class AnswerChoice {

    /**
     * Must be set before upload: Network calls toString() on it.
     */
    private UUID choiceId;
    /**
     * Sent as "value" only when non-null, because putOpt leaves the key out for null.
     */
    private String value;

    public AnswerChoice() {
    }

    public UUID getChoiceId() {
        return choiceId;
    }

    public void setChoiceId(UUID choiceId) {
        this.choiceId = choiceId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
