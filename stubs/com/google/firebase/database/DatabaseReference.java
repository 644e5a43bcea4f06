// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree
// that can be written to, and (as a Query) listened to.
package com.google.firebase.database;

import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(FirebaseDatabase.join(path, pathString));
    }

    /** A new child with a unique key; keys sort in creation order. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    /** A Map replaces the node, null removes it, ServerValue.TIMESTAMP becomes the write time. */
    public void setValue(Object value) {
        FirebaseDatabase.write(path, value);
    }
}
