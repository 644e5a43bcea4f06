// Stand-in for Firebase Authentication's FirebaseAuthException: why a sign-in task failed.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
