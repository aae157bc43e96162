// Stand-in for the Firebase SDK class com.google.firebase.auth.FirebaseAuth (stubs/ for use under Robolectric).
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Signs in from a Google id token without verifying it: the token's payload (the middle part of
 * "header.payload.signature", base64url JSON) gives the user's sub, email and name. The current
 * user lives for the process.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Completes on the main looper; a token without a readable payload or sub fails the task. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                FirebaseUser user = userFromIdToken(credential.idToken);
                currentUser = user;
                source.setResult(() -> user);
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** Not called by the app; signs the current user out (tests use it to start signed out). */
    public void signOut() {
        currentUser = null;
    }

    private static FirebaseUser userFromIdToken(String idToken) throws Exception {
        String[] parts = idToken != null ? idToken.split("\\.") : new String[0];
        if (parts.length != 3) {
            throw new Exception("The supplied auth credential is malformed: not a JWT");
        }
        JSONObject payload;
        try {
            payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new Exception("The supplied auth credential is malformed: " + e.getMessage(), e);
        }
        String uid = claim(payload, "sub");
        if (uid == null || uid.isEmpty()) {
            throw new Exception("The supplied auth credential has no sub claim");
        }
        return new FirebaseUser(uid, claim(payload, "email"), claim(payload, "name"));
    }

    private static String claim(JSONObject payload, String name) {
        Object value = payload.opt(name);
        return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
    }
}
