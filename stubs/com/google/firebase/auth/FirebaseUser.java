// Stand-in for Firebase Authentication's FirebaseUser: one account, with a random unique uid.
package com.google.firebase.auth;

import java.util.List;
import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String email;
    private final String displayName;
    private final List<String> providers;

    FirebaseUser(String email, String displayName, List<String> providers) {
        this.email = email;
        this.displayName = displayName;
        this.providers = providers;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** No phone sign-in exists here, so there is never a number. */
    public String getPhoneNumber() {
        return null;
    }

    /**
     * ["password"] or ["google.com"]; null for an anonymous user, which has no provider
     * (MainActivity.updateUI reads element 0 of any non-null list).
     */
    public List<String> getProviders() {
        return providers;
    }

    boolean isAnonymous() {
        return providers == null;
    }
}
