/*
 * Lets the user choose an app password. The two fields are validated together, the password is
 * handed to AppLockRepository, and on success the app moves to AppLockActivity and this screen
 * closes. Validation runs every check before returning, so both fields can show errors at once.
 * showLoading disables the save button while the repository works, so a second tap cannot start
 * another save. A repository error appears as a toast and re-enables the form.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class SetAppPasswordActivity extends AppCompatActivity {

    private TextInputLayout tilNewPassword;
    private TextInputLayout tilConfirmPassword;
    private TextInputEditText etNewPassword;
    private TextInputEditText etConfirmPassword;
    private MaterialButton btnSavePassword;
    private ProgressBar progressSetPassword;

    private AppLockRepository appLockRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_app_password);

        // Apply system bar insets as padding
        setupWindowInsets();

        initViews();
        // Created before the click listener is attached, so any tap finds the repository ready.
        appLockRepository = new AppLockRepository(this);

        // Set button listeners
        btnSavePassword.setOnClickListener(v -> saveNewPassword());
    }

    /**
     * On each inset dispatch, the listener replaces the root's padding with the system bar insets,
     * keeping content clear of the status and navigation bars. Returning the insets unconsumed
     * lets child views see them too. A layout without this id gets no listener.
     */
    private void setupWindowInsets() {
        View rootView = findViewById(R.id.set_password_root);
        if (rootView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return insets;
            });
        }
    }

    private void initViews() {
        tilNewPassword = findViewById(R.id.til_new_password);
        tilConfirmPassword = findViewById(R.id.til_confirm_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        btnSavePassword = findViewById(R.id.btn_save_password);
        progressSetPassword = findViewById(R.id.progress_set_password);
    }

    /**
     * Errors from an earlier attempt are cleared first, so only the current problems remain.
     */
    private void saveNewPassword() {
        clearErrors();

        // Null text is treated as empty and then fails the empty check below.
        String newPassword = etNewPassword.getText() != null ? etNewPassword.getText().toString().trim() : "";
        String confirmPassword = etConfirmPassword.getText() != null ? etConfirmPassword.getText().toString().trim() : "";

        boolean isValid = true;

        // Validate new password length and emptiness
        if (TextUtils.isEmpty(newPassword)) {
            tilNewPassword.setError(getString(R.string.err_empty_password));
            isValid = false;
        } else if (newPassword.length() < 4) {
            tilNewPassword.setError(getString(R.string.err_password_too_short));
            isValid = false;
        }

        // Validate confirmation match
        if (TextUtils.isEmpty(confirmPassword)) {
            tilConfirmPassword.setError(getString(R.string.err_empty_password));
            isValid = false;
        } else if (!newPassword.equals(confirmPassword)) {
            tilConfirmPassword.setError(getString(R.string.err_password_mismatch));
            isValid = false;
        }

        if (!isValid) return;

        // Save the password
        showLoading(true);
        appLockRepository.saveNewPassword(newPassword, new AppLockRepository.RepositoryCallback() {
            @Override
            public void onSuccess() {
                showLoading(false);
                Toast.makeText(SetAppPasswordActivity.this, "App password saved securely", Toast.LENGTH_SHORT).show();
                
                // Continue to the app lock screen
                Intent intent = new Intent(SetAppPasswordActivity.this, AppLockActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing removes password setup from the back stack, so pressing back on the
                // lock screen does not return here.
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                showLoading(false);
                // A null message falls back to a generic text, and this toast stays up longer than
                // the success toast.
                Toast.makeText(SetAppPasswordActivity.this, errorMessage != null ? errorMessage : "Failed to save password", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void clearErrors() {
        tilNewPassword.setError(null);
        tilConfirmPassword.setError(null);
    }

    /**
     * Called on both success and error to hide the spinner and give the button back.
     */
    private void showLoading(boolean isLoading) {
        progressSetPassword.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        btnSavePassword.setEnabled(!isLoading);
    }
}
