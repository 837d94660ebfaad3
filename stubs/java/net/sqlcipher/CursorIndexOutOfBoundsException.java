/*
 * Unchecked exception with an optional message.
 */
package net.sqlcipher;

/**
 * Stand-in for sqlcipher's CursorIndexOutOfBoundsException.
 */
public class CursorIndexOutOfBoundsException extends RuntimeException {

    public CursorIndexOutOfBoundsException() {
        super();
    }

    public CursorIndexOutOfBoundsException(String message) {
        super(message);
    }
}
