// Stand-in for the Firebase SDK class com.google.firebase.database.ValueEventListener (stubs/ for use under Robolectric).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
