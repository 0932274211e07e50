// Stand-in of the Facebook SDK for this project (replaces com.facebook:facebook-android-sdk); it signs nobody in.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    /**
     * This does nothing here, unlike the SDK.
     */
    public static void activateApp(Application application) {
    }
}
