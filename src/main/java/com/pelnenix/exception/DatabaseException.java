package com.pelnenix.exception;

/**
 * Thrown when a statement against one of the app's SQLite databases fails. Unchecked, so model
 * and query code can let it pass to the callers that catch it.
 */
public class DatabaseException extends RuntimeException {

    /**
     * The SQLite failure is kept as the cause, so its message and stack reach the log.
     */
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
