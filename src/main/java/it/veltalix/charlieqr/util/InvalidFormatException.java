/*
 * Checked exception for a badly formatted menu text, which can wrap the error that caused it.
 */
package it.veltalix.charlieqr.util;

/**
 * Thrown when a menu text does not have the expected format.
 */
public class InvalidFormatException extends Exception {
    public InvalidFormatException() {
        super();
    }

    public InvalidFormatException(Throwable cause) {
        super(cause);
    }
}
