// Stand-in for the Firebase SDK class com.google.firebase.auth.GoogleAuthProvider (stubs/ for use under Robolectric).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken, accessToken);
    }
}
