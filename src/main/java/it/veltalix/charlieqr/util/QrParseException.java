/*
 * Checked exception thrown by QrData, with a message and, for parse errors, the cause.
 */
package it.veltalix.charlieqr.util;

/**
 * Thrown when a scanned text is not a valid place QR.
 */
public class QrParseException extends Exception {
    public QrParseException(String message) {
        super(message);
    }

    public QrParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
