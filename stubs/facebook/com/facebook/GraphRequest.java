// Stand-in of the Facebook SDK for this project (replaces com.facebook:facebook-android-sdk); it signs nobody in.
package com.facebook;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Answers at once, from the token's own id, name and email (only the "fields" asked, if any).
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * The graphPath and httpMethod arguments are ignored.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.parameters = parameters;
        this.callback = callback;
    }

    /**
     * This runs and calls back on the caller's thread, whereas the SDK sends the request over the
     * network in the background.
     */
    public void executeAsync() {
        String fields = parameters == null ? null : parameters.getString("fields");
        List<String> wanted = fields == null ? Arrays.asList("id", "name", "email") : Arrays.asList(fields.trim().split("\\s*,\\s*"));
        JSONObject json = new JSONObject();
        try {
            if (wanted.contains("id") && accessToken.getUserId() != null) json.put("id", accessToken.getUserId());
            if (wanted.contains("name") && accessToken.getName() != null) json.put("name", accessToken.getName());
            if (wanted.contains("email") && accessToken.getEmail() != null) json.put("email", accessToken.getEmail());
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        if (callback != null) callback.onCompleted(new GraphResponse(json));
    }
}
