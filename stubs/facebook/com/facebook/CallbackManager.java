// Stand-in of the Facebook SDK for this project (replaces com.facebook:facebook-android-sdk); it signs nobody in.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * This handles nothing and always returns false, unlike the SDK.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
