/*
 * Wraps the androidx biometric API for the app. checkBiometricAvailability maps BiometricManager
 * result codes to a small enum. authenticate shows a BiometricPrompt and relays its callbacks to a
 * listener. Both methods pick the same authenticator class for each SDK level, so the availability
 * a caller sees matches what the prompt will accept. The fingerprint and face checks only read
 * declared system features and are independent of enrollment.
 */
package com.fentevan.electronic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.Executor;

/**
 * Biometric authentication helper.
 * Checks biometric availability through BiometricManager, reports
 * fingerprint and face hardware via PackageManager features, and
 * shows a BiometricPrompt that forwards results to a listener.
 */
public class BiometricAuthManager {

    /**
     * BIOMETRIC_ERROR_NO_HARDWARE and BIOMETRIC_ERROR_HW_UNAVAILABLE both map to
     * HARDWARE_UNAVAILABLE. Every other non-success code, such as a required security update,
     * becomes UNSUPPORTED.
     */
    public enum BiometricStatus {
        AVAILABLE,
        NOT_ENROLLED,
        HARDWARE_UNAVAILABLE,
        UNSUPPORTED
    }

    /**
     * onBiometricFailed reports a rejected attempt while the prompt stays open. onBiometricError
     * is terminal and also covers the user pressing the negative button.
     */
    public interface BiometricAuthListener {
        void onBiometricSuccess(BiometricPrompt.AuthenticationResult result);
        void onBiometricError(int errorCode, CharSequence errString);
        void onBiometricFailed();
    }

    private final Context context;

    public BiometricAuthManager(Context context) {
        // Only the application context is kept, so the manager holds no reference to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Checks current system biometric capabilities.
     */
    public BiometricStatus checkBiometricAvailability() {
        BiometricManager biometricManager = BiometricManager.from(context);
        int status;
        
        // API 30 and above checks BIOMETRIC_WEAK and older versions check BIOMETRIC_STRONG. The
        // same split appears in authenticate so the two stay consistent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        } else {
            status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        }

        switch (status) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return BiometricStatus.AVAILABLE;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return BiometricStatus.NOT_ENROLLED;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                return BiometricStatus.HARDWARE_UNAVAILABLE;
            default:
                return BiometricStatus.UNSUPPORTED;
        }
    }

    /**
     * Verifies if the phone hardware declares physical fingerprint scanning support.
     */
    public boolean hasFingerprintHardware() {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    /**
     * Verifies if the phone hardware declares facial recognition hardware.
     */
    public boolean hasFaceUnlockHardware() {
        PackageManager pm = context.getPackageManager();
        // FEATURE_FACE exists only from API 29. Below that this returns false whatever the device
        // has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return pm.hasSystemFeature(PackageManager.FEATURE_FACE);
        }
        return false;
    }

    /**
     * Shows a biometric prompt and forwards the outcome to the listener.
     */
    public void authenticate(FragmentActivity activity, String title, String subtitle, String negativeButtonText, BiometricAuthListener listener) {
        // The main executor delivers every listener callback on the UI thread, so listeners can
        // touch views directly.
        Executor executor = ContextCompat.getMainExecutor(activity);

        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        listener.onBiometricError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        listener.onBiometricSuccess(result);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        listener.onBiometricFailed();
                    }
                });

        // A negative button text is required here, since device credentials are not allowed as a
        // fallback; build() rejects an empty one.
        BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText(negativeButtonText);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            promptBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        } else {
            promptBuilder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        }

        BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();
        biometricPrompt.authenticate(promptInfo);
    }
}
