// Stand-in for Firebase Realtime Database's DatabaseError: only passed to onCancelled, which the
// in-memory database never calls (reads are never refused).
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
