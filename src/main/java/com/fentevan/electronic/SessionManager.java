/*
 * Keeps the signed-in user's session in a private SharedPreferences file: a logged-in flag, email,
 * display name, a biometric opt-in flag and a membership status string. saveSession writes all
 * five keys in one edit and clearSession resets them, while each getter supplies a fallback for
 * keys never written. Every write uses apply, so memory updates at once and disk is written
 * asynchronously.
 */
package com.fentevan.electronic;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {
    private static final String PREF_NAME = "fentevan_secure_session";
    private static final String KEY_IS_LOGGED_IN = "key_is_logged_in";
    private static final String KEY_USER_EMAIL = "key_user_email";
    private static final String KEY_USER_NAME = "key_user_name";
    private static final String KEY_BIOMETRIC_ENABLED = "key_biometric_enabled";
    private static final String KEY_MEMBERSHIP_STATUS = "key_membership_status";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // Only the application context's preferences are kept, so the Context passed in is not
        // held by this object.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null email is stored as "" and a null name as "Business Owner". Membership is set to
     * ACTIVE on every new session.
     */
    public void saveSession(String email, String displayName, boolean biometricEnabled) {
        prefs.edit()
                .putBoolean(KEY_IS_LOGGED_IN, true)
                .putString(KEY_USER_EMAIL, email != null ? email : "")
                .putString(KEY_USER_NAME, displayName != null ? displayName : "Business Owner")
                .putBoolean(KEY_BIOMETRIC_ENABLED, biometricEnabled)
                .putString(KEY_MEMBERSHIP_STATUS, "ACTIVE")
                .apply();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, "");
    }

    public String getUserName() {
        return prefs.getString(KEY_USER_NAME, "Business Owner");
    }

    public void setBiometricEnabled(boolean enabled, Context context) {
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).apply();
    }

    public boolean isBiometricEnabled() {
        return prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false);
    }

    /**
     * Returns true only when the user opted in and BiometricAuthManager reports AVAILABLE. The
     * opt-in is checked first, so no manager is built when it is off.
     */
    public boolean validateBiometricEnrollment(Context context) {
        if (!isBiometricEnabled()) return false;
        BiometricAuthManager authManager = new BiometricAuthManager(context);
        return authManager.checkBiometricAvailability() == BiometricAuthManager.BiometricStatus.AVAILABLE;
    }

    public String getMembershipStatus() {
        return prefs.getString(KEY_MEMBERSHIP_STATUS, "ACTIVE");
    }

    public void setMembershipStatus(String status) {
        prefs.edit().putString(KEY_MEMBERSHIP_STATUS, status).apply();
    }

    /**
     * The comparison ignores case, so "active" also counts. An unset key defaults to ACTIVE and
     * reads as active.
     */
    public boolean isMembershipActive() {
        return "ACTIVE".equalsIgnoreCase(getMembershipStatus());
    }

    /**
     * Unlike saveSession, the name is reset to "", so getUserName returns "" rather than its
     * default after logout. Membership goes back to ACTIVE.
     */
    public void clearSession() {
        prefs.edit()
                .putBoolean(KEY_IS_LOGGED_IN, false)
                .putString(KEY_USER_EMAIL, "")
                .putString(KEY_USER_NAME, "")
                .putBoolean(KEY_BIOMETRIC_ENABLED, false)
                .putString(KEY_MEMBERSHIP_STATUS, "ACTIVE")
                .apply();
    }
}
