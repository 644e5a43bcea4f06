// Stand-in for Firebase Authentication's FirebaseAuth: a sign-in service with its accounts kept in
// memory for the process. Each call returns a Task that is already complete; its listeners still
// run later, on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, String> passwordsByEmail = new HashMap<>();
    private final Map<String, FirebaseUser> usersByGoogleToken = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    /**
     * Needs no FirebaseApp set up first, unlike the real getInstance, which throws when the
     * default app is not initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** For tests: signs out and forgets every account. */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.currentUser = null;
            INSTANCE.usersByEmail.clear();
            INSTANCE.passwordsByEmail.clear();
            INSTANCE.usersByGoogleToken.clear();
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Any non-empty password is accepted here, while the real service fails a weak one of
        // under six characters.
        if (isEmpty(email) || isEmpty(password)) return fail("Email and password must not be empty");
        String key = email.toLowerCase(Locale.ROOT);
        if (usersByEmail.containsKey(key)) return fail("The email address is already in use: " + email);
        FirebaseUser user = new FirebaseUser(email, null, Collections.singletonList("password"));
        usersByEmail.put(key, user);
        passwordsByEmail.put(key, password);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email == null ? null : email.toLowerCase(Locale.ROOT);
        // Failures are plain FirebaseAuthException here; the real service fails with more specific
        // subclasses for a missing user or a wrong password.
        if (!usersByEmail.containsKey(key)) return fail("There is no user with this email: " + email);
        if (!passwordsByEmail.get(key).equals(password)) return fail("The password is wrong");
        return signedIn(usersByEmail.get(key));
    }

    /** Keeps an anonymous user already signed in, as the real service does. */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser != null && currentUser.isAnonymous()) return signedIn(currentUser);
        return signedIn(new FirebaseUser(null, null, null));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (email == null || !usersByEmail.containsKey(email.toLowerCase(Locale.ROOT))) {
            return Tasks.forException(new FirebaseAuthException("There is no user with this email: " + email));
        }
        return Tasks.forResult(null); // nothing is mailed
    }

    /** Only Google credentials exist here; the same ID token always gives the same user. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken;
        if (isEmpty(token)) return fail("A Google credential needs an ID token");
        FirebaseUser user = usersByGoogleToken.get(token);
        if (user == null) {
            user = GoogleAuthProvider.newUser(token);
            usersByGoogleToken.put(token, user);
        }
        return signedIn(user);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    private static Task<AuthResult> fail(String message) {
        return Tasks.forException(new FirebaseAuthException(message));
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
