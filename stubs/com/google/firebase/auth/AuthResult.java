// Stand-in for the Firebase SDK class com.google.firebase.auth.AuthResult (stubs/ for use under Robolectric).
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
