// Stand-in of the Facebook SDK for this project (replaces com.facebook:facebook-android-sdk); it signs nobody in.
package com.facebook;

import java.util.Date;

public class AccessToken {
    private static AccessToken current;
    /**
     * The SDK's token holds no name or email; here it carries them so that GraphRequest can answer
     * from them.
     */
    private final String token, userId, name, email;
    private final Date expires;

    public AccessToken(String token, String userId, String name, String email, Date expires) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (old != accessToken) AccessTokenTracker.notifyChange(old, accessToken);
    }

    public boolean isExpired() {
        return expires != null && !expires.after(new Date());
    }

    public String getUserId() {
        return userId;
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }
}
