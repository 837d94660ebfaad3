/*
 * Unchecked exception with an optional message.
 */
package net.sqlcipher;

/**
 * Stand-in for sqlcipher's StaleDataException.
 */
public class StaleDataException extends RuntimeException {

    public StaleDataException() {
        super();
    }

    public StaleDataException(String message) {
        super(message);
    }
}
