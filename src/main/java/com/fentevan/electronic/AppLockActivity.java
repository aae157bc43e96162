/*
 * Gates entry to MainActivity behind either a password check through AppLockRepository or a system
 * biometric prompt through BiometricAuthManager. Both paths lead to onUnlockSuccess. That method
 * may first offer to turn on biometric unlock via SessionManager, then opens the home screen and
 * finishes. Wrong passwords are counted in failedAttempts, and the fifth in a row starts a 30
 * second CountDownTimer. The timer sets isRateLimited and disables every input until it finishes.
 * All three unlock triggers return early while isRateLimited is set, and onDestroy cancels the
 * timer so it cannot touch views after the activity is gone.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class AppLockActivity extends AppCompatActivity {

    private TextInputLayout tilAppPassword;
    private TextInputEditText etAppPassword;
    private MaterialButton btnUnlock;
    private MaterialButton btnFingerprint;
    private MaterialButton btnFaceUnlock;
    private ProgressBar progressUnlock;

    private AppLockRepository appLockRepository;
    private BiometricAuthManager biometricAuthManager;
    private SessionManager sessionManager;

    // Rate limiting settings
    private static final int MAX_FAILED_ATTEMPTS = 5;
    /**
     * With the 1000 ms tick interval used below, the countdown shows about 30 down to 1 seconds.
     */
    private static final long LOCKOUT_DURATION_MS = 30000L; // 30 seconds

    /**
     * Counts consecutive wrong passwords. It is reset to zero on any successful unlock and when a
     * lockout ends, so misses on either side of a success never add up to a lockout.
     */
    private int failedAttempts = 0;
    /**
     * True only during the lockout window. Each unlock trigger checks it first, so taps are
     * ignored even if a view has been re-enabled.
     */
    private boolean isRateLimited = false;
    /**
     * Kept so onDestroy can cancel a countdown that is still running. It stays null until the
     * first lockout.
     */
    private CountDownTimer lockoutTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);

        setupWindowInsets();
        // Must run before setupClickListeners, which dereferences the buttons assigned here.
        initViews();
        initManagers();
        setupClickListeners();
    }

    private void setupWindowInsets() {
        View rootView = findViewById(R.id.app_lock_root);
        if (rootView != null) {
            // Pads the root by the system bar sizes so content is not drawn under the status or
            // navigation bars. It returns the insets unconsumed so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }
    }

    private void initViews() {
        tilAppPassword = findViewById(R.id.til_app_password);
        etAppPassword = findViewById(R.id.et_app_password);
        btnUnlock = findViewById(R.id.btn_unlock);
        btnFingerprint = findViewById(R.id.btn_fingerprint);
        btnFaceUnlock = findViewById(R.id.btn_face_unlock);
        progressUnlock = findViewById(R.id.progress_unlock);
    }

    private void initManagers() {
        appLockRepository = new AppLockRepository(this);
        biometricAuthManager = new BiometricAuthManager(this);
        sessionManager = new SessionManager(this);
    }

    private void setupClickListeners() {
        btnUnlock.setOnClickListener(v -> verifyPasswordAndUnlock());

        btnFingerprint.setOnClickListener(v -> triggerFingerprintUnlock());

        btnFaceUnlock.setOnClickListener(v -> triggerFaceUnlock());
    }

    private void verifyPasswordAndUnlock() {
        if (isRateLimited) {
            return;
        }

        clearErrors();
        // Null text is treated as empty. Trimming makes a whitespace-only entry count as empty.
        String pwd = etAppPassword.getText() != null ? etAppPassword.getText().toString().trim() : "";

        if (TextUtils.isEmpty(pwd)) {
            tilAppPassword.setError(getString(R.string.err_empty_password));
            return;
        }

        // Disables every input while the check runs. showLoading(false) in the callback turns them
        // back on.
        showLoading(true);

        // With the repository shown, this callback runs synchronously before verifyPassword
        // returns. The error message is ignored, so any false result, including no password being
        // configured, counts as a failed attempt.
        appLockRepository.verifyPassword(pwd, (isCorrect, error) -> {
            // Loading is hidden before onUnlockFailed so that, if that call starts a lockout, its
            // setInputsEnabled(false) comes last. In the reverse order the inputs would be
            // re-enabled during the lockout.
            showLoading(false);
            if (isCorrect) {
                onUnlockSuccess();
            } else {
                onUnlockFailed();
            }
        });
    }

    private void triggerFingerprintUnlock() {
        if (isRateLimited) {
            return;
        }

        // Availability is checked before each prompt. Any status other than AVAILABLE shows a
        // toast and no prompt opens.
        BiometricAuthManager.BiometricStatus status = biometricAuthManager.checkBiometricAvailability();
        if (status != BiometricAuthManager.BiometricStatus.AVAILABLE) {
            showBiometricStatusMessage(status);
            return;
        }

        biometricAuthManager.authenticate(this,
                "Fingerprint Unlock",
                "Touch the fingerprint sensor to unlock FENTEVAN ELECTRONIC",
                "Cancel",
                new BiometricAuthManager.BiometricAuthListener() {
                    @Override
                    public void onBiometricSuccess(BiometricPrompt.AuthenticationResult result) {
                        Toast.makeText(AppLockActivity.this, "☝️ Fingerprint Verified!", Toast.LENGTH_SHORT).show();
                        onUnlockSuccess();
                    }

                    @Override
                    public void onBiometricError(int errorCode, CharSequence errString) {
                        // Cancellation by the user or the system is silent. Every other error code
                        // shows the message the prompt supplied.
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                            errorCode == BiometricPrompt.ERROR_CANCELED) {
                            // Stay silent when the prompt was cancelled
                            return;
                        }
                        Toast.makeText(AppLockActivity.this, errString, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onBiometricFailed() {
                        // A single unrecognised reading only shows a toast. Biometric failures
                        // never increment failedAttempts, so they cannot trigger the password
                        // lockout.
                        Toast.makeText(AppLockActivity.this, "Fingerprint not recognized. Try again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * This call differs from the fingerprint path only in its prompt text and toasts, so this
     * class does not pick which sensor the system prompt uses.
     */
    private void triggerFaceUnlock() {
        if (isRateLimited) {
            return;
        }

        BiometricAuthManager.BiometricStatus status = biometricAuthManager.checkBiometricAvailability();
        if (status != BiometricAuthManager.BiometricStatus.AVAILABLE) {
            showBiometricStatusMessage(status);
            return;
        }

        // Verify the face through the system biometric prompt
        biometricAuthManager.authenticate(this,
                "Face Unlock",
                "Look at your device to unlock FENTEVAN ELECTRONIC",
                "Cancel",
                new BiometricAuthManager.BiometricAuthListener() {
                    @Override
                    public void onBiometricSuccess(BiometricPrompt.AuthenticationResult result) {
                        Toast.makeText(AppLockActivity.this, "👤 Face Verified Successfully!", Toast.LENGTH_SHORT).show();
                        onUnlockSuccess();
                    }

                    @Override
                    public void onBiometricError(int errorCode, CharSequence errString) {
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                            errorCode == BiometricPrompt.ERROR_CANCELED) {
                            // Stay silent when the prompt was cancelled
                            return;
                        }
                        Toast.makeText(AppLockActivity.this, errString, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onBiometricFailed() {
                        Toast.makeText(AppLockActivity.this, "Face not recognized. Try again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Password and biometric success both arrive here. The enable-biometrics dialog is offered
     * only when SessionManager has biometrics off and they are currently available; otherwise
     * navigation happens at once.
     */
    private void onUnlockSuccess() {
        failedAttempts = 0;
        // Check if we should prompt to enable biometric unlock
        if (!sessionManager.isBiometricEnabled() &&
            biometricAuthManager.checkBiometricAvailability() == BiometricAuthManager.BiometricStatus.AVAILABLE) {
            // Ask user if they want to quick unlock next time
            promptToEnableBiometrics();
        } else {
            proceedToHome();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must choose Enable or Skip. Both buttons end in
     * proceedToHome, so the activity always closes after a successful unlock.
     */
    private void promptToEnableBiometrics() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.biometric_enable_title)
                .setMessage(R.string.biometric_enable_msg)
                .setPositiveButton(R.string.btn_enable, (dialog, which) -> {
                    sessionManager.setBiometricEnabled(true, this);
                    Toast.makeText(this, "Biometric unlock enabled", Toast.LENGTH_SHORT).show();
                    proceedToHome();
                })
                .setNegativeButton(R.string.btn_skip, (dialog, which) -> proceedToHome())
                .setCancelable(false)
                .show();
    }

    private void onUnlockFailed() {
        failedAttempts++;
        tilAppPassword.setError(getString(R.string.err_incorrect_password));

        // Example: attempts one to four only show the incorrect-password error. The fifth reaches
        // MAX_FAILED_ATTEMPTS and starts the lockout.
        if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
            startRateLimitLockout();
        }
    }

    private void startRateLimitLockout() {
        isRateLimited = true;
        setInputsEnabled(false);

        // Each tick overwrites the password field's error with the remaining time. This replaces
        // the incorrect-password message set just before.
        lockoutTimer = new CountDownTimer(LOCKOUT_DURATION_MS, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so for example 29600 ms left displays as 29 seconds.
                int seconds = (int) (millisUntilFinished / 1000L);
                tilAppPassword.setError(getString(R.string.msg_rate_limited, seconds));
            }

            @Override
            public void onFinish() {
                // Restores the unlocked-for-input state and zeroes the counter, giving the user
                // another five tries.
                isRateLimited = false;
                failedAttempts = 0;
                clearErrors();
                setInputsEnabled(true);
            }
        }.start();
    }

    private void proceedToHome() {
        Intent intent = new Intent(AppLockActivity.this, MainActivity.class);
        startActivity(intent);
        // Fades between screens. finish removes the lock screen, so Back from MainActivity does
        // not return to it.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * NOT_ENROLLED gets its own message. Every other non-available status falls to the
     * not-supported text.
     */
    private void showBiometricStatusMessage(BiometricAuthManager.BiometricStatus status) {
        int msgId;
        switch (status) {
            case NOT_ENROLLED:
                msgId = R.string.biometric_not_enrolled;
                break;
            default:
                msgId = R.string.biometric_not_supported;
                break;
        }
        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
    }

    private void clearErrors() {
        tilAppPassword.setError(null);
    }

    private void setInputsEnabled(boolean enabled) {
        btnUnlock.setEnabled(enabled);
        btnFingerprint.setEnabled(enabled);
        btnFaceUnlock.setEnabled(enabled);
        if (etAppPassword != null) {
            etAppPassword.setEnabled(enabled);
        }
    }

    private void showLoading(boolean isLoading) {
        // Hiding the progress bar also re-enables the inputs, which is why the lockout path must
        // disable them after this.
        progressUnlock.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        setInputsEnabled(!isLoading);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks or onFinish, which would otherwise update views of a destroyed
        // activity.
        if (lockoutTimer != null) {
            lockoutTimer.cancel();
        }
    }
}
