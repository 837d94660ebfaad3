package com.zenlavo.pollingsdk.exception;

/**
 * Thrown when the SDK's storage could not write a survey.
 */
public class FailedToSave extends Exception {

    /**
     * This exception is checked, so every caller of a store has to handle a failed write.
     */
    public FailedToSave(String message) {
        super(message);
    }
}
