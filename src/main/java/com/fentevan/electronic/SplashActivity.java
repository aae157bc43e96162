package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * SplashActivity - The opening screen of the app.
 *
 * Responsibilities:
 * 1. Display the brand and tagline with a fade/slide-in animation.
 * 2. Show a loading indicator during the splash delay.
 * 3. After 2 seconds, navigate to LoginActivity (our access gate).
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * The last entrance animation ends at 650 + 600 = 1250 ms, so every animation finishes before
     * navigation at 2000 ms.
     */
    private static final long SPLASH_DELAY_MS = 2000;

    private AppLockRepository appLockRepository;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable navigateRunnable;
    /**
     * This is set once navigation starts, so a repeated run cannot launch LoginActivity twice.
     */
    private boolean isNavigating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the splash layout (it carries the brand visuals)
        setContentView(R.layout.activity_splash);

        appLockRepository = new AppLockRepository(this);

        // Handle edge-to-edge window insets: keeps splash content clear of system bars
        setupWindowInsets();

        // Start the brand entrance animations right away
        startEntranceAnimations();

        // Schedule navigation after the splash duration
        scheduleNavigation();
    }

    /**
     * Handles the modern Android edge-to-edge style by adding padding
     * around the splash root so the designed content stays fully visible
     * above system navigation bars and below the status bar.
     */
    private void setupWindowInsets() {
        View splashRoot = findViewById(R.id.splash_root);
        if (splashRoot == null) return;

        // The returned insets are not consumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(splashRoot, (view, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // This replaces any padding the layout set on the root.
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return windowInsets;
        });
    }

    /**
     * Builds the entrance animation:
     * - Logo fades in and slides up.
     * - Brand name, subtitle, tagline, and loading indicator fade in with staggered delays.
     */
    private void startEntranceAnimations() {
        View imgLogo = findViewById(R.id.img_logo);
        View tvBrandName = findViewById(R.id.tv_brand_name);
        View tvBrandSubtitle = findViewById(R.id.tv_brand_subtitle);
        View tvTagline = findViewById(R.id.tv_tagline);
        View loadingContainer = findViewById(R.id.loading_container);

        // Logo: gentle slide-up + fade-in
        if (imgLogo != null) {
            // The start values are set before animate() so the logo never appears fully opaque
            // before the animation runs.
            imgLogo.setAlpha(0f);
            imgLogo.setTranslationY(60f);
            imgLogo.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(700)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }

        // Brand name: fade in with slight delay
        if (tvBrandName != null) {
            tvBrandName.setAlpha(0f);
            // The start delays step 200, 350, 500 and 650 ms, each with a 600 ms fade, so the
            // elements appear in order.
            tvBrandName.animate()
                    .alpha(1f)
                    .setStartDelay(200)
                    .setDuration(600)
                    .start();
        }

        // Subtitle: fade in
        if (tvBrandSubtitle != null) {
            tvBrandSubtitle.setAlpha(0f);
            tvBrandSubtitle.animate()
                    .alpha(1f)
                    .setStartDelay(350)
                    .setDuration(600)
                    .start();
        }

        // Tagline: fade in
        if (tvTagline != null) {
            tvTagline.setAlpha(0f);
            tvTagline.animate()
                    .alpha(1f)
                    .setStartDelay(500)
                    .setDuration(600)
                    .start();
        }

        // Loading container: fade in last
        if (loadingContainer != null) {
            loadingContainer.setAlpha(0f);
            loadingContainer.animate()
                    .alpha(1f)
                    .setStartDelay(650)
                    .setDuration(600)
                    .start();
        }
    }

    /**
     * Schedules the navigation to the next screen after the splash delay.
     */
    private void scheduleNavigation() {
        navigateRunnable = this::navigateToAppGate;
        // The handler is bound to the main looper, so navigation runs on the UI thread.
        mainHandler.postDelayed(navigateRunnable, SPLASH_DELAY_MS);
    }

    /**
     * Navigates to AppLockActivity when an app password is set, else to LoginActivity, unless the
     * activity is already finishing, destroyed, or navigating.
     */
    private void navigateToAppGate() {
        // The delayed runnable may fire after the user has left or the activity is closing.
        if (isFinishing() || isDestroyed() || isNavigating) {
            return;
        }
        isNavigating = true;

        Intent destination = new Intent(SplashActivity.this,
                appLockRepository.isPasswordSet() ? AppLockActivity.class : LoginActivity.class);
        
        startActivity(destination);

        // Fade transition between splash and the gate
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // Close splash so the user can't go back to it
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Remove the pending navigation if the activity is destroyed before the delay finishes
        if (navigateRunnable != null) {
            // Without this, the posted runnable would still run on the main looper after the
            // activity is gone.
            mainHandler.removeCallbacks(navigateRunnable);
        }
    }
}
