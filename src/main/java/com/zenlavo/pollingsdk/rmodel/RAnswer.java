package com.zenlavo.pollingsdk.rmodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A stored answer: its choices by choice id, and a version that changes with every local edit
 * (null for an answer not yet given).
 */
public class RAnswer implements RSurvey.Keyed {

    private final UUID id;
    /**
     * Null means the answer was never given, and JSONHelper then leaves "version" out.
     */
    private Long version;
    /**
     * Insertion-ordered, so choices serialize in the order they were added. A second put for the
     * same choice id replaces the first.
     */
    private final Map<UUID, RAnswerChoice> choices = new LinkedHashMap<>();

    public RAnswer(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    /**
     * This is the live map, not a copy, and JSONHelper fills it in place.
     */
    public Map<UUID, RAnswerChoice> getChoices() {
        return choices;
    }

    public RAnswerChoice getAnswerForChoice(UUID choiceId) {
        return choices.get(choiceId);
    }

    @Override
    public String toString() {
        return "RAnswer " + id + " v" + version;
    }
}
