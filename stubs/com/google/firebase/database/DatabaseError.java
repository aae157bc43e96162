// Stand-in for the Firebase SDK class com.google.firebase.database.DatabaseError (stubs/ for use under Robolectric).
package com.google.firebase.database;

/** The in-memory database never fails a write; an error only comes from a transaction handler that throws. */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
