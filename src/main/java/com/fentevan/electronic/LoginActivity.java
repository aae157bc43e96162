/*
 * Signs a shop owner in with Google, then routes them to MainActivity or to ShopOnboardingActivity
 * depending on whether shops/<uid>/profile already exists in Realtime Database. A user already
 * known to FirebaseAuth skips straight to home. Otherwise the button launches Google's sign-in
 * intent; a result with an ID token is exchanged for a Firebase credential, and one without, or a
 * failed Firebase exchange, falls back to the Google account id. Each successful route ends in
 * registerMultiTenantShop, which picks the shop key, using the hardware device id when no id is
 * available, and performs a single profile lookup.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    
    /**
     * Passed to requestIdToken so that a successful sign-in can return an ID token for the
     * Firebase exchange.
     */
    private static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

    private MaterialButton btnGoogleLogin;
    private ProgressBar progressLogin;

    private FirebaseAuth mAuth;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Registered in a field initializer so registration happens before the activity starts, which
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> googleSignInLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Hides the spinner first; the Firebase branch turns it back on itself.
                showLoading(false);
                
                if (result.getData() != null) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                    try {
                        GoogleSignInAccount account = task.getResult(ApiException.class);
                        // With an ID token the account goes through Firebase; without one, its
                        // Google id is used directly as the shop key.
                        if (account != null && account.getIdToken() != null) {
                            firebaseAuthWithGoogle(account.getIdToken(), account);
                            return;
                        } else if (account != null) {
                            onGoogleAccountSuccess(account.getDisplayName(), account.getEmail(), account.getId());
                            return;
                        }
                    } catch (ApiException e) {
                        // Only the status code is logged; control falls through to the fallback
                        // below.
                        Log.w(TAG, "Google sign in exception: " + e.getStatusCode());
                    }
                }

                // Fallback: a completed sign-in whose result carried no usable account uses the
                // cached account; a cancelled or failed one does not.
                GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(this);
                // RESULT_OK guards the cached account so a user who backed out is not signed in
                // with a previous account.
                if (lastAccount != null && result.getResultCode() == RESULT_OK) {
                    onGoogleAccountSuccess(lastAccount.getDisplayName(), lastAccount.getEmail(), lastAccount.getId());
                } else {
                    // Sign-in did not complete; stay on the login screen
                    Toast.makeText(this, "Google sign-in failed. Please try again.", Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // If user is already signed in, go straight to home
        if (mAuth.getCurrentUser() != null) {
            // Already authenticated: configuring Google and binding views are skipped, since this
            // activity finishes immediately.
            proceedToHome();
            return;
        }

        configureGoogleSignIn();
        initViews();
        setupClickListeners();
    }

    private void configureGoogleSignIn() {
        // A failure here leaves mGoogleSignInClient null, which performGoogleSignIn turns into the
        // unavailable message.
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(WEB_CLIENT_ID)
                    .requestEmail()
                    .requestProfile()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        } catch (Exception e) {
            Log.e(TAG, "Configure Google Sign In Exception: " + e.getLocalizedMessage());
        }
    }

    private void initViews() {
        btnGoogleLogin = findViewById(R.id.btn_google_login);
        progressLogin = findViewById(R.id.progress_login);
    }

    private void setupClickListeners() {
        // The null check keeps the screen from crashing if the layout lacks the button.
        if (btnGoogleLogin != null) {
            btnGoogleLogin.setOnClickListener(v -> performGoogleSignIn());
        }
    }

    private void performGoogleSignIn() {
        // Loading is shown before the launch; the launcher callback or the delayed handler below
        // hides it again.
        showLoading(true);
        if (mGoogleSignInClient != null) {
            try {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                googleSignInLauncher.launch(signInIntent);
                return;
            } catch (Exception e) {
            }
        }
        
        // Sign-in can't be launched; stay on the login screen
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs one second later on the main thread, so the spinner stays visible briefly
            // before the message.
            showLoading(false);
            Toast.makeText(this, "Google sign-in is unavailable. Please try again.", Toast.LENGTH_SHORT).show();
        }, 1000);
    }

    private void firebaseAuthWithGoogle(String idToken, GoogleSignInAccount account) {
        showLoading(true);
        // Only the ID token is given; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, task -> {
                    showLoading(false);
                    if (task.isSuccessful()) {
                        FirebaseUser user = mAuth.getCurrentUser();
                        // Name and email come from the Google account, with defaults when missing.
                        String name = account.getDisplayName() != null ? account.getDisplayName() : "Shop Owner";
                        String email = account.getEmail() != null ? account.getEmail() : "";
                        // Prefers the Firebase uid; the Google id is used only if no current user
                        // is returned.
                        String uid = user != null ? user.getUid() : account.getId();
                        registerMultiTenantShop(uid, name, email);
                    } else {
                        // If the Firebase exchange fails the flow still continues, keyed by the
                        // Google account id instead of the Firebase uid, so the same person can
                        // map to a different shop node.
                        onGoogleAccountSuccess(account.getDisplayName(), account.getEmail(), account.getId());
                    }
                });
    }

    private void onGoogleAccountSuccess(String name, String email, String uid) {
        // Fills nulls: a missing id becomes the hardware device id, a missing name becomes "Shop
        // Owner" and a missing email becomes empty.
        registerMultiTenantShop(uid != null ? uid : AppLockSecurityUtils.getHardwareDeviceId(this),
                                name != null ? name : "Shop Owner",
                                email != null ? email : "");
    }

    private void registerMultiTenantShop(String shopUid, String ownerName, String ownerEmail) {
        // A null or blank id such as "  " falls back to the hardware device id, so the database
        // path never gets an empty child.
        String safeUid = shopUid != null && !shopUid.trim().isEmpty() ? shopUid : AppLockSecurityUtils.getHardwareDeviceId(this);
        
        FirebaseDatabase.getInstance().getReference("shops").child(safeUid).child("profile")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // An existing profile means onboarding was completed earlier; its contents
                        // are not read.
                        if (snapshot.exists()) {
                            // Profile is completed, redirect directly to main page
                            Toast.makeText(LoginActivity.this, "🎉 Welcome back " + ownerName + "!", Toast.LENGTH_SHORT).show();
                            proceedToHome();
                        } else {
                            // Setup onboarding required
                            Intent intent = new Intent(LoginActivity.this, ShopOnboardingActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Run onboarding on fallback failures
                        Intent intent = new Intent(LoginActivity.this, ShopOnboardingActivity.class);
                        // A read error is treated like a missing profile.
                        startActivity(intent);
                        finish();
                    }
                });
    }

    private void proceedToHome() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        // Applies a fade to the transition just started; finish keeps the login screen off the
        // back stack.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void showLoading(boolean isLoading) {
        // Views may be unbound when onCreate returned early, hence the null checks.
        if (progressLogin != null) {
            progressLogin.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (btnGoogleLogin != null) {
            btnGoogleLogin.setEnabled(!isLoading);
        }
    }
}
