// Stand-in for Firebase Authentication's GoogleAuthProvider: wraps a Google sign-in's tokens, and
// reads the account's email and name from the ID token when it is a JWT.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }

    /** A new "google.com" user; email and name come from the JWT claims, else stay null. */
    static FirebaseUser newUser(String idToken) {
        String email = null;
        String name = null;
        String[] parts = idToken.split("\\.", -1);
        if (parts.length == 3) {
            try {
                byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                JSONObject claims = new JSONObject(new String(json, StandardCharsets.UTF_8));
                email = claims.isNull("email") ? null : claims.getString("email");
                name = claims.isNull("name") ? null : claims.getString("name");
            } catch (IllegalArgumentException | JSONException e) {
                // not a readable JWT: no email or name
            }
        }
        return new FirebaseUser(email, name, Collections.singletonList("google.com"));
    }
}
