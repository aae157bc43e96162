// Stand-in for the Firebase SDK class com.google.firebase.auth.FirebaseUser (stubs/ for use under Robolectric).
package com.google.firebase.auth;

/** The signed-in user, built from the sub, email and name claims of the Google id token. */
public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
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
}
