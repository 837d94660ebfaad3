package com.zenlavo.pollingsdk.rmodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A survey's answers by answer id, with its answer set. Used for the stored answers
 * (RSurvey&lt;RAnswerSet, RAnswer&gt;) and for their network state (RSurvey&lt;NAnswerSet, NAnswer&gt;).
 */
public class RSurvey<S, A extends RSurvey.Keyed> {

    /** An entry of a survey, found by its answer id. */
    public interface Keyed {
        UUID getId();
    }

    private final UUID id;
    /**
     * Null until set. JSONHelper writes "answer_set" only for an RAnswerSet, so an NAnswerSet
     * survey stores none.
     */
    private S answerSet;
    /**
     * Insertion-ordered by answer id. putAnswer replaces an entry with the same id and keeps its
     * place.
     */
    private final Map<UUID, A> answers = new LinkedHashMap<>();

    public RSurvey(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public S getAnswerSet() {
        return answerSet;
    }

    public void setAnswerSet(S answerSet) {
        this.answerSet = answerSet;
    }

    public Map<UUID, A> getAnswers() {
        return answers;
    }

    public A getAnswer(UUID answerId) {
        return answers.get(answerId);
    }

    public void putAnswer(A answer) {
        answers.put(answer.getId(), answer);
    }
}
