// Stand-in of the Facebook SDK for this project (replaces com.facebook:facebook-android-sdk); it signs nobody in.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
