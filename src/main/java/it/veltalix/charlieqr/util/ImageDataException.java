/*
 * Checked exception that carries a message and, when one is known, the cause of an image data
 * failure.
 */
package it.veltalix.charlieqr.util;

/**
 * Thrown when image data cannot be read, decoded or written.
 */
public class ImageDataException extends Exception {
    public ImageDataException(String message) {
        super(message);
    }

    public ImageDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
