// Stand-in for Firebase Realtime Database's ValueEventListener: told the whole node's value.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
