package com.zenlavo.pollingsdk.rmodel;

import java.util.UUID;

/**
 * The network state of one answer: whether the hub has it, and the answer version it acknowledged.
 */
public class NAnswer implements RSurvey.Keyed {

    /** Where an answer's upload stands. */
    public enum NETWORK_STATE { ANSWERED, ACKNOWLEDGED, FATAL_FAILED }

    private final UUID id;
    /**
     * A new entry starts as ANSWERED: given locally and not yet acknowledged.
     */
    private NETWORK_STATE state = NETWORK_STATE.ANSWERED;
    /**
     * Null until set. JSONHelper writes "version" only when it is non-null.
     */
    private Long version;

    public NAnswer(UUID id) {
        this.id = id;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public NETWORK_STATE getState() {
        return state;
    }

    public void setState(NETWORK_STATE state) {
        this.state = state;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
