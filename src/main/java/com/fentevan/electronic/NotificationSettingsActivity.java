/*
 * Shows whether the app may post notifications, lets the user switch six alert categories on or
 * off, and stores them in Firebase Realtime Database under a per-shop settings node. onCreate
 * builds the database reference from the installation id, registers the alert channel, binds the
 * views, reads the saved flags once into the switches and paints the permission badge. onResume
 * paints the badge again, so a change made in system settings shows as soon as the user comes
 * back. Saving writes every switch plus a timestamp in one call, guards against double taps, and
 * closes the screen only when the write succeeds.
 */
package com.fentevan.electronic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class NotificationSettingsActivity extends AppCompatActivity {

    /**
     * The test notification builder must use the same id as the channel registered in
     * createNotificationChannel, because on Android 8 and later a notification posted to an
     * unregistered channel is not shown.
     */
    private static final String CHANNEL_ID = "fentevan_business_alerts";

    private TextView tvPermissionBadge;
    private TextView tvPermissionDesc;
    private SwitchMaterial switchMaster;
    private SwitchMaterial switchLowStock;
    private SwitchMaterial switchOutStock;
    private SwitchMaterial switchNewBill;
    private SwitchMaterial switchPayment;
    private SwitchMaterial switchMembershipExpiry;
    private MaterialButton btnEnablePermission;
    private MaterialButton btnSendTestNotif;
    private MaterialButton btnSaveHeader;
    private MaterialButton btnSaveMain;

    /**
     * Resolves to shops/<installation id>/settings/notifications; loadSettings reads this node
     * once and saveSettings overwrites it.
     */
    private DatabaseReference notifSettingsRef;
    /**
     * True from the moment saveSettings starts a write until its completion callback runs;
     * saveSettings ignores taps from either save button while it is set.
     */
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        // The returned id becomes the child key under "shops", so each id has its own settings
        // node.
        String shopId = AppLockSecurityUtils.getInstallationId(this);
        notifSettingsRef = FirebaseDatabase.getInstance()
                .getReference("shops")
                .child(shopId)
                .child("settings")
                .child("notifications");

        // Registering the channel again on a later launch keeps the channel the user already has;
        // the system then only updates its name and description, not its importance.
        createNotificationChannel();
        initViews();
        // initViews must run before these two calls because both write to the view fields it
        // assigns.
        checkPermissionStatus();
        loadSettings();
    }

    private void createNotificationChannel() {
        CharSequence name = "Business Alerts";
        String description = "FENTEVAN ELECTRONIC low stock, billing and payment notifications";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        // getSystemService can return null, so the channel is only created when a manager is
        // available.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        tvPermissionBadge = findViewById(R.id.tv_notif_permission_badge);
        tvPermissionDesc = findViewById(R.id.tv_notif_permission_desc);
        switchMaster = findViewById(R.id.switch_master_notif);
        switchLowStock = findViewById(R.id.switch_notif_low_stock);
        switchOutStock = findViewById(R.id.switch_notif_out_stock);
        switchNewBill = findViewById(R.id.switch_notif_new_bill);
        switchPayment = findViewById(R.id.switch_notif_payment_received);
        switchMembershipExpiry = findViewById(R.id.switch_notif_membership_expiry);

        btnEnablePermission = findViewById(R.id.btn_enable_permission);
        btnSendTestNotif = findViewById(R.id.btn_send_test_notif);
        btnSaveHeader = findViewById(R.id.btn_save_notif_header);
        btnSaveMain = findViewById(R.id.btn_save_notif_main);

        btnEnablePermission.setOnClickListener(v -> {
            // Open system notification settings
            openSystemNotificationSettings();
        });

        btnSendTestNotif.setOnClickListener(v -> sendTestNotification());

        btnSaveHeader.setOnClickListener(v -> saveSettings());
        btnSaveMain.setOnClickListener(v -> saveSettings());
    }

    /**
     * Checks the app-wide notification switch, not this channel's own setting, and swaps the badge
     * text, colour and background to match.
     */
    private void checkPermissionStatus() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        boolean areEnabled = notificationManager.areNotificationsEnabled();
        if (areEnabled) {
            tvPermissionBadge.setText("Allowed");
            tvPermissionBadge.setTextColor(Color.parseColor("#16A34A"));
            tvPermissionBadge.setBackgroundResource(R.drawable.bg_summary_sales);
            tvPermissionDesc.setText("System notifications are enabled on this device");
        } else {
            tvPermissionBadge.setText("Disabled");
            tvPermissionBadge.setTextColor(Color.parseColor("#DC2626"));
            tvPermissionBadge.setBackgroundResource(R.drawable.bg_summary_purchases);
            tvPermissionDesc.setText("System notifications are disabled. Tap to enable in Android settings.");
        }
    }

    /**
     * ACTION_APP_NOTIFICATION_SETTINGS together with EXTRA_APP_PACKAGE opens this app's own
     * notification page, not the general settings list.
     */
    private void openSystemNotificationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    private void sendTestNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // When notifications are off, nothing is posted and the user is sent to system settings;
        // onResume refreshes the badge when they return.
        if (!notificationManager.areNotificationsEnabled()) {
            Toast.makeText(this, "Notifications are disabled in Android System Settings.", Toast.LENGTH_SHORT).show();
            openSystemNotificationSettings();
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("FENTEVAN ELECTRONIC")
                .setContentText("🔔 Test Notification: Business alerts and store sync are working!")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        try {
            // The id is the current time in milliseconds modulo 10000, so it lies in 0..9999. For
            // example 1700000012345 % 10000 gives 2345. Taps at different times usually get
            // separate entries, but two taps whose times end in the same four digits replace each
            // other. A refusal by the system to post arrives as a SecurityException and is shown
            // as a toast.
            notificationManager.notify((int) (System.currentTimeMillis() % 10000), builder.build());
            Toast.makeText(this, "🔔 Test notification sent!", Toast.LENGTH_SHORT).show();
        } catch (SecurityException e) {
            Toast.makeText(this, "Notification permission required.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the node a single time, not as a live listener. If the node does not exist, the
     * switches keep their layout defaults. If a key is missing, getValue returns null and that one
     * switch is left as it was.
     */
    private void loadSettings() {
        notifSettingsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Boolean master = snapshot.child("notificationsEnabled").getValue(Boolean.class);
                    Boolean lowStock = snapshot.child("lowStockAlertsEnabled").getValue(Boolean.class);
                    Boolean outStock = snapshot.child("outOfStockAlertsEnabled").getValue(Boolean.class);
                    Boolean newBill = snapshot.child("newBillNotificationsEnabled").getValue(Boolean.class);
                    Boolean payment = snapshot.child("paymentReceivedNotificationsEnabled").getValue(Boolean.class);
                    Boolean expiry = snapshot.child("membershipExpiryRemindersEnabled").getValue(Boolean.class);

                    if (master != null) switchMaster.setChecked(master);
                    if (lowStock != null) switchLowStock.setChecked(lowStock);
                    if (outStock != null) switchOutStock.setChecked(outStock);
                    if (newBill != null) switchNewBill.setChecked(newBill);
                    if (payment != null) switchPayment.setChecked(payment);
                    if (expiry != null) switchMembershipExpiry.setChecked(expiry);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Toast.makeText(NotificationSettingsActivity.this, "Failed to load notification settings: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * setValue replaces the whole notifications node with these seven children, so any other child
     * stored there is removed.
     */
    private void saveSettings() {
        if (isSubmitting) return;

        Map<String, Object> map = new HashMap<>();
        map.put("notificationsEnabled", switchMaster.isChecked());
        map.put("lowStockAlertsEnabled", switchLowStock.isChecked());
        map.put("outOfStockAlertsEnabled", switchOutStock.isChecked());
        map.put("newBillNotificationsEnabled", switchNewBill.isChecked());
        map.put("paymentReceivedNotificationsEnabled", switchPayment.isChecked());
        map.put("membershipExpiryRemindersEnabled", switchMembershipExpiry.isChecked());
        // Epoch milliseconds at the moment of saving.
        map.put("updatedAt", System.currentTimeMillis());

        isSubmitting = true;
        btnSaveHeader.setEnabled(false);
        btnSaveMain.setEnabled(false);

        notifSettingsRef.setValue(map, (error, ref) -> {
            // The flag and both buttons are reset before the result is checked, so a failed write
            // leaves the screen open and ready for another attempt.
            isSubmitting = false;
            btnSaveHeader.setEnabled(true);
            btnSaveMain.setEnabled(true);

            if (error != null) {
                Toast.makeText(this, "Save failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "🎉 Notification Settings saved successfully!", Toast.LENGTH_SHORT).show();
                // The screen closes only after a successful write.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after every return to this screen, including the return from the system settings
        // page opened above.
        checkPermissionStatus();
    }
}
