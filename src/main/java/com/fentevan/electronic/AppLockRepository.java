/*
 * Stores the app-lock password as a salted hash in private SharedPreferences and mirrors that
 * record to Firebase Realtime Database under appLocks/<installation id>. Salts and hashes come
 * from AppLockSecurityUtils. saveNewPassword and changePassword write locally first and then push
 * the same values remotely, while syncFromFirebase pulls a remote record back over the local one.
 * verifyPassword reads only the local copy and answers synchronously through its callback. The
 * remote push and pull always report onSuccess, logging failures instead, so callers carry on with
 * local state.
 */
package com.fentevan.electronic;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class AppLockRepository {
    private static final String TAG = "AppLockRepository";
    private static final String PREF_NAME = "fentevan_app_lock_repo";

    private static final String KEY_PASSWORD_HASH = "key_password_hash";
    private static final String KEY_PASSWORD_SALT = "key_password_salt";
    private static final String KEY_CREATED_AT = "key_created_at";
    private static final String KEY_UPDATED_AT = "key_updated_at";
    /**
     * Counts password changes: 1 on a first save, and one more on each successful change.
     */
    private static final String KEY_VERSION = "key_password_version";

    private static final String FIREBASE_DATABASE_URL = "";

    private final SharedPreferences prefs;
    /**
     * Names this installation's node under appLocks, both when writing and when reading. It is
     * fixed for the life of the object.
     */
    private final String installationId;

    /**
     * In the code shown, onError is reached only when changePassword gets a wrong current
     * password. Remote failures still call onSuccess.
     */
    public interface RepositoryCallback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * errorMessage is null when isCorrect is true and a short reason otherwise.
     */
    public interface VerificationCallback {
        void onResult(boolean isCorrect, String errorMessage);
    }

    public AppLockRepository(Context context) {
        // Uses the application context so the repository does not keep an activity alive.
        Context appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.installationId = AppLockSecurityUtils.getInstallationId(appContext);
    }

    public boolean isPasswordSet() {
        // Both keys must exist, so a record holding only one of them counts as no password.
        return prefs.contains(KEY_PASSWORD_HASH) && prefs.contains(KEY_PASSWORD_SALT);
    }

    public String getInstallationId() {
        return installationId;
    }

    public void saveNewPassword(String plainPassword, RepositoryCallback callback) {
        // A fresh salt is drawn on every save, so the same password gives a different stored hash
        // each time.
        String salt = AppLockSecurityUtils.generateSaltHex();
        String hash = AppLockSecurityUtils.hashPassword(plainPassword, salt);
        // A first save uses one timestamp for both created and updated, and starts the version at
        // 1.
        long now = System.currentTimeMillis();

        // Store locally first
        prefs.edit()
                .putString(KEY_PASSWORD_HASH, hash)
                .putString(KEY_PASSWORD_SALT, salt)
                .putLong(KEY_CREATED_AT, now)
                .putLong(KEY_UPDATED_AT, now)
                .putInt(KEY_VERSION, 1)
                .apply();

        Log.d(TAG, "Password verifier saved locally for installation: " + installationId);

        // Sync to Firebase Realtime Database
        pushToFirebase(hash, salt, now, now, 1, callback);
    }

    /**
     * The callback must be non-null because it is invoked without a check. It is always called
     * exactly once, before this method returns.
     */
    public void verifyPassword(String enteredPassword, VerificationCallback callback) {
        if (!isPasswordSet()) {
            callback.onResult(false, "No password configured.");
            return;
        }

        String salt = prefs.getString(KEY_PASSWORD_SALT, null);
        String savedHash = prefs.getString(KEY_PASSWORD_HASH, null);

        if (salt == null || savedHash == null) {
            callback.onResult(false, "Invalid password state.");
            return;
        }

        String enteredHash = AppLockSecurityUtils.hashPassword(enteredPassword, salt);
        // The comparison ignores letter case, so stored and freshly computed hash strings that
        // differ only in case still match.
        boolean matches = savedHash.equalsIgnoreCase(enteredHash);
        
        if (matches) {
            callback.onResult(true, null);
        } else {
            callback.onResult(false, "Incorrect password");
        }
    }

    public void changePassword(String currentPass, String newPass, RepositoryCallback callback) {
        // verifyPassword calls back synchronously, so the new hash is computed and stored within
        // this call.
        verifyPassword(currentPass, (isCorrect, errorMsg) -> {
            if (isCorrect) {
                String newSalt = AppLockSecurityUtils.generateSaltHex();
                String newHash = AppLockSecurityUtils.hashPassword(newPass, newSalt);
                long now = System.currentTimeMillis();
                // The original creation time is kept, falling back to now if it is missing. The
                // version increments, for example from 2 to 3.
                long createdAt = prefs.getLong(KEY_CREATED_AT, now);
                int version = prefs.getInt(KEY_VERSION, 1) + 1;

                prefs.edit()
                        .putString(KEY_PASSWORD_HASH, newHash)
                        .putString(KEY_PASSWORD_SALT, newSalt)
                        .putLong(KEY_UPDATED_AT, now)
                        .putInt(KEY_VERSION, version)
                        .apply();

                // Push updates to Firebase Realtime Database
                pushToFirebase(newHash, newSalt, createdAt, now, version, callback);
            } else {
                // A wrong current password leaves the stored hash, salt and version untouched.
                if (callback != null) callback.onError("Current password is incorrect.");
            }
        });
    }

    // =========================================================================
    // FIREBASE REALTIME DATABASE SYNC
    // =========================================================================

    private void pushToFirebase(String hash, String salt, long createdAt, long updatedAt, int version, RepositoryCallback callback) {
        // The try covers exceptions thrown while getting the database or starting the write.
        // Errors from the write itself arrive later in the completion listener.
        try {
            DatabaseReference ref = getDatabaseReference("appLocks").child(installationId);

            Map<String, Object> data = new HashMap<>();
            data.put("passwordHash", hash);
            data.put("passwordSalt", salt);
            // This is a fixed label stored with the record; nothing here checks it against what
            // AppLockSecurityUtils actually uses.
            data.put("hashAlgorithm", "PBKDF2WithHmacSHA256");
            data.put("createdAt", createdAt);
            data.put("updatedAt", updatedAt);
            data.put("passwordVersion", version);

            // setValue replaces the whole node, so fields not in this map are removed remotely.
            ref.setValue(data, (error, innerRef) -> {
                if (error != null) {
                    Log.w(TAG, "Firebase Realtime Database write error: " + error.getMessage());
                } else {
                    Log.i(TAG, "Successfully synced password verifier to Firebase Realtime Database at appLocks/" + installationId);
                }
                // Called whether or not the write succeeded, so callers cannot tell a remote
                // failure from success.
                if (callback != null) callback.onSuccess();
            });
        } catch (Exception e) {
            Log.e(TAG, "Firebase push exception: " + e.getLocalizedMessage());
            if (callback != null) callback.onSuccess();
        }
    }

    /**
     * A one-time read of this installation's node. A complete remote record overwrites the local
     * hash, salt, timestamps and version.
     */
    public void syncFromFirebase(RepositoryCallback callback) {
        try {
            DatabaseReference ref = getDatabaseReference("appLocks").child(installationId);

            // Fetch latest state from Firebase Realtime Database using single value event
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // A missing node leaves local preferences unchanged.
                    if (snapshot.exists()) {
                        // String.valueOf turns non-string stored values into text instead of
                        // failing.
                        String hash = snapshot.child("passwordHash").getValue() != null
                                ? String.valueOf(snapshot.child("passwordHash").getValue())
                                : null;
                        String salt = snapshot.child("passwordSalt").getValue() != null
                                ? String.valueOf(snapshot.child("passwordSalt").getValue())
                                : null;

                        Long createdAt = snapshot.child("createdAt").getValue(Long.class);
                        Long updatedAt = snapshot.child("updatedAt").getValue(Long.class);
                        Integer version = snapshot.child("passwordVersion").getValue(Integer.class);

                        // The record is written only when both hash and salt are present. Missing
                        // timestamps become the current time and a missing version becomes 1.
                        if (hash != null && salt != null) {
                            prefs.edit()
                                    .putString(KEY_PASSWORD_HASH, hash)
                                    .putString(KEY_PASSWORD_SALT, salt)
                                    .putLong(KEY_CREATED_AT, createdAt != null ? createdAt : System.currentTimeMillis())
                                    .putLong(KEY_UPDATED_AT, updatedAt != null ? updatedAt : System.currentTimeMillis())
                                    .putInt(KEY_VERSION, version != null ? version : 1)
                                    .apply();
                            Log.i(TAG, "Synced password verifier from Firebase Realtime Database.");
                        }
                    }
                    // Reached both after a write and when there was nothing to copy.
                    if (callback != null) callback.onSuccess();
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.w(TAG, "Firebase sync cancelled/failed: " + error.getMessage());
                    // A cancelled or denied read is treated like an empty one: local state stays
                    // as it was and the caller continues.
                    if (callback != null) callback.onSuccess();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Firebase sync exception: " + e.getLocalizedMessage());
            if (callback != null) callback.onSuccess();
        }
    }

    /**
     * Uses the instance for the configured URL when that constant is non-blank. Otherwise it uses
     * the default instance from the app's Firebase configuration.
     */
    private DatabaseReference getDatabaseReference(String child) {
        // Support custom regional URL if configured, otherwise default
        if (!FIREBASE_DATABASE_URL.trim().isEmpty()) {
            return FirebaseDatabase.getInstance(FIREBASE_DATABASE_URL).getReference(child);
        }
        return FirebaseDatabase.getInstance().getReference(child);
    }
}
