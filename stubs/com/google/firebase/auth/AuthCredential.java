// Stand-in for the Firebase SDK class com.google.firebase.auth.AuthCredential (stubs/ for use under Robolectric).
package com.google.firebase.auth;

/** Holds the Google tokens until FirebaseAuth.signInWithCredential reads them. */
public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
