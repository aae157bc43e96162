/*
 * Hub screen for settings. Each card opens its own settings Activity through an explicit Intent
 * with no extras, the back button closes the screen, and the shared bottom navigation is set up
 * with "MORE" as this screen's tab. On creation the screen also asks MembershipRepository for the
 * membership state and styles a status pill from the callback: "Active", "Expired", or "Unable to
 * Verify" when the check fails. Until that callback arrives, the pill shows whatever the layout
 * gives it.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SettingsActivity extends AppCompatActivity {

    private MembershipRepository membershipRepository;
    private TextView tvMembershipPill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Must exist before checkMembershipStatus runs at the end of onCreate.
        membershipRepository = new MembershipRepository(this);

        initViews();
        // Runs after initViews because its callback writes into tvMembershipPill, which must
        // already be looked up.
        checkMembershipStatus();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        // Kept as a field because the membership callback updates it later, outside this method.
        tvMembershipPill = findViewById(R.id.tv_settings_membership_status_pill);

        // Shop Profile Card
        View cardShopProfile = findViewById(R.id.card_setting_shop_profile);
        // Each card follows this pattern: the target screen gets no extras and must load its own
        // data, and this Activity stays on the back stack, so back returns here.
        cardShopProfile.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, ShopProfileActivity.class);
            startActivity(intent);
        });

        // Invoice Settings Card
        View cardInvoiceSettings = findViewById(R.id.card_setting_invoice);
        cardInvoiceSettings.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, InvoiceSettingsActivity.class);
            startActivity(intent);
        });

        // Product Settings Card
        View cardProductSettings = findViewById(R.id.card_setting_product);
        cardProductSettings.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, ProductSettingsActivity.class);
            startActivity(intent);
        });

        // Payment Settings Card
        View cardPaymentSettings = findViewById(R.id.card_setting_payment);
        cardPaymentSettings.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, PaymentSettingsActivity.class);
            startActivity(intent);
        });

        // Billing Settings Card
        View cardBillingSettings = findViewById(R.id.card_setting_billing);
        cardBillingSettings.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, BillingSettingsActivity.class);
            startActivity(intent);
        });

        // App Lock / Security Card
        View cardAppLock = findViewById(R.id.card_setting_app_lock);
        // The security card goes straight to password setup, so choosing it always means setting a
        // new password and then reaching the lock screen.
        cardAppLock.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, SetAppPasswordActivity.class);
            startActivity(intent);
        });

        // Data Sync Card
        View cardDataSync = findViewById(R.id.card_setting_sync);
        cardDataSync.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, DataSyncActivity.class);
            startActivity(intent);
        });

        // Notifications Card
        View cardNotifications = findViewById(R.id.card_setting_notifications);
        cardNotifications.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
            startActivity(intent);
        });

        // Membership Card
        View cardMembership = findViewById(R.id.card_setting_membership);
        cardMembership.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, MembershipActivity.class);
            startActivity(intent);
        });

        // App Preferences Card
        View cardPreferences = findViewById(R.id.card_setting_preferences);
        cardPreferences.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, AppPreferencesActivity.class);
            startActivity(intent);
        });

        // About & Support Card
        View cardAbout = findViewById(R.id.card_setting_about);
        cardAbout.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsActivity.this, AboutSupportActivity.class);
            startActivity(intent);
        });

        // Runs after every card is wired, passing this Activity and the "MORE" tab name to the
        // shared helper.
        BottomNavHelper.setupBottomNav(this, "MORE");
    }

    private void checkMembershipStatus() {
        membershipRepository.checkMembershipStatus(new MembershipRepository.MembershipCallback() {
            @Override
            public void onVerified(boolean isActive, MembershipInfo membershipInfo, String message) {
                // Only isActive decides the pill here; membershipInfo and message are not read.
                if (isActive) {
                    tvMembershipPill.setText("Active");
                    tvMembershipPill.setTextColor(Color.parseColor("#16A34A"));
                    tvMembershipPill.setBackgroundResource(R.drawable.bg_summary_sales);
                } else {
                    tvMembershipPill.setText("Expired");
                    tvMembershipPill.setTextColor(Color.parseColor("#DC2626"));
                    tvMembershipPill.setBackgroundResource(R.drawable.bg_summary_purchases);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // This branch changes the text and colour but keeps the background already in
                // place, while both success branches set one.
                tvMembershipPill.setText("Unable to Verify");
                tvMembershipPill.setTextColor(Color.parseColor("#64748B"));
            }
        });
    }

    private void showShopProfileDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Shop Profile")
                .setMessage("FENTEVAN ELECTRONIC\n" +
                        "Market Street, Sample Town - 000000\n" +
                        "Contact: +91 90000 00000\n" +
                        "GSTIN: Not Provided")
                .setPositiveButton("OK", null)
                .show();
    }

    private void showInvoiceSettingsDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Invoice Settings")
                .setMessage("Invoice Prefix: ZE24\n" +
                        "Numbering: Auto-Increment\n" +
                        "Print Paper: Thermal 80mm / A4\n" +
                        "Footer: Thank you for shopping with us!")
                .setPositiveButton("OK", null)
                .show();
    }

    private void showProductSettingsDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Product Settings")
                .setMessage("Supported Units: Piece, Box, Packet, Roll, Meter\n" +
                        "Decimal Quantity: Allowed for Meters\n" +
                        "Low Stock Alert Threshold: 5 Units\n" +
                        "Barcode Scanning: Enabled")
                .setPositiveButton("OK", null)
                .show();
    }

    private void showPaymentSettingsDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Payment Settings")
                .setMessage("Enabled Methods:\n" +
                        "• Cash\n" +
                        "• UPI\n" +
                        "• Card\n" +
                        "• Udhaar (Credit)\n" +
                        "Default: Cash")
                .setPositiveButton("OK", null)
                .show();
    }

    private void showBillingSettingsDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Billing Settings")
                .setMessage("Default Discount: Fixed / Percentage\n" +
                        "GST Tax: Off by default\n" +
                        "Hold/Park Bills: Enabled\n" +
                        "Bill Notes: Enabled")
                .setPositiveButton("OK", null)
                .show();
    }

    private void showDataSyncDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Data & Sync Status")
                .setMessage("Firebase Connection: Connected Live\n" +
                        "Last Sync: Just now\n" +
                        "Cloud Storage: Realtime Database Sync")
                .setPositiveButton("OK", null)
                .show();
    }

    private void showNotificationsSettingsDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Notification Settings")
                .setMessage("• Low Stock Alerts: ON\n" +
                        "• Out of Stock Warnings: ON\n" +
                        "• Membership Expiry Reminder: ON")
                .setPositiveButton("OK", null)
                .show();
    }

    private void showAppPreferencesDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("App Preferences")
                .setMessage("Theme: Light Theme (SaaS Navy)\n" +
                        "Currency: ₹ - Indian Rupee (INR)\n" +
                        "Language: English")
                .setPositiveButton("OK", null)
                .show();
    }

    private void showAboutSupportDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("About & Support")
                .setMessage("FENTEVAN ELECTRONIC Pro Enterprise v1.0\n" +
                        "Package: com.fentevan.electronic\n" +
                        "Support Email: support@shop.example\n" +
                        "Helpline: +91 90000 00000")
                .setPositiveButton("OK", null)
                .show();
    }
}
