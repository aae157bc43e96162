/*
 * Keeps a shop's notifications in the database and streams them to one caller. Each
 * listenToNotifications call first scans the shop's products, customers and membership once. For
 * each alert condition with no entry yet under its fixed key, it writes a notification and posts a
 * system notification. It then attaches a live listener that delivers the whole list newest first
 * with an unread count. At most one live listener is held, and markAllAsRead and
 * clearAllNotifications change the same node that the listener reports.
 */
package com.fentevan.electronic;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationRepository {

    private final String shopId;
    private final DatabaseReference shopRef;
    private final DatabaseReference notifRef;
    /**
     * Only the latest registration is kept so removeListener can detach it; null when not
     * listening.
     */
    private ValueEventListener notifListener;
    private final Context context;

    public interface NotificationsCallback {
        void onLoaded(List<NotificationModel> notifications, int unreadCount);
        void onError(String errorMsg);
    }

    public NotificationRepository(Context context) {
        // The application context is kept so this object does not hold an Activity; it is used
        // only to post system notifications.
        this.context = context.getApplicationContext();
        this.shopId = AppLockSecurityUtils.getShopId(context);

        this.shopRef = FirebaseDatabase.getInstance().getReference("shops").child(shopId);
        this.notifRef = shopRef.child("notifications");
    }

    public void listenToNotifications(NotificationsCallback callback) {
        // Detaching any earlier listener first keeps repeated calls from stacking duplicate
        // callbacks.
        if (notifListener != null) {
            notifRef.removeEventListener(notifListener);
        }

        // Generate alerts for the current store conditions before listening
        syncRealStoreConditionsToFirebase();

        // The scan's writes happen inside its own read callback, after this listener is attached,
        // so new alerts arrive as a further onDataChange.
        notifListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<NotificationModel> list = new ArrayList<>();
                int unreadCount = 0;
                // Children that fail to map are skipped and are not counted as unread.
                for (DataSnapshot child : snapshot.getChildren()) {
                    NotificationModel model = child.getValue(NotificationModel.class);
                    if (model != null) {
                        list.add(model);
                        if (!model.isRead()) {
                            unreadCount++;
                        }
                    }
                }
                // Sort descending (newest first)
                list.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
                callback.onLoaded(list, unreadCount);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onError(error.getMessage());
            }
        };
        notifRef.addValueEventListener(notifListener);
    }

    /**
     * Does nothing when not listening; clearing the field lets a later listenToNotifications start
     * fresh.
     */
    public void removeListener() {
        if (notifListener != null) {
            notifRef.removeEventListener(notifListener);
            notifListener = null;
        }
    }

    private void syncRealStoreConditionsToFirebase() {
        // Reads the whole shop node once, so products, customers, membership and existing
        // notifications all come from one snapshot.
        shopRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    long now = System.currentTimeMillis();
                    Map<String, Object> newNotifs = new HashMap<>();

                    // 1. Check Product Low/Out of Stock
                    DataSnapshot productsSnap = snapshot.child("products");
                    for (DataSnapshot pSnap : productsSnap.getChildren()) {
                        Product p = pSnap.getValue(Product.class);
                        // Archived or unmappable products never raise alerts.
                        if (p == null || p.isArchived()) continue;

                        // Out of stock is tested first, so a product that is both out and low
                        // raises only the STOCK_OUT alert.
                        if (p.isOutOfStock()) {
                            String key = "notif_stock_out_" + p.getProductId();
                            // Fixed per-item keys dedupe alerts: while the key exists, even if
                            // read, no new entry or system notification is made. Clearing
                            // notifications lets the alert fire again on the next scan.
                            if (!snapshot.child("notifications").hasChild(key)) {
                                String title = "Out of Stock Alert 🚨";
                                String msg = p.getName() + " is Out of Stock (0 Pcs remaining). Adjust stock to continue sales.";
                                NotificationModel notif = new NotificationModel(
                                        key, title, msg, "STOCK_OUT", now, false, "STOCK"
                                );
                                // key.hashCode() is later passed as the system notification id, so
                                // the same alert key always maps to the same id.
                                newNotifs.put(key, notif);
                                
                                // Show a system notification
                                NotificationHelper.sendPushNotification(context, title, msg, StockAdjustmentActivity.class, key.hashCode());
                            }
                        } else if (p.isLowStock()) {
                            String key = "notif_stock_low_" + p.getProductId();
                            if (!snapshot.child("notifications").hasChild(key)) {
                                String title = "Low Stock Warning ⚠️";
                                String msg = p.getName() + " stock is low (" + p.getFormattedQuantity() + " remaining).";
                                NotificationModel notif = new NotificationModel(
                                        key, title, msg, "LOW_STOCK", now, false, "STOCK"
                                );
                                newNotifs.put(key, notif);
                                
                                // Show a system notification
                                NotificationHelper.sendPushNotification(context, title, msg, StockAdjustmentActivity.class, key.hashCode());
                            }
                        }
                    }

                    // 2. Check Udhaar Balances (> ₹500)
                    DataSnapshot customersSnap = snapshot.child("customers");
                    for (DataSnapshot cSnap : customersSnap.getChildren()) {
                        Customer c = cSnap.getValue(Customer.class);
                        if (c == null || c.isArchived()) continue;

                        // Strictly greater than 500, so a balance of exactly 500 gives no alert.
                        if (c.getCurrentBalance() > 500.0) {
                            String key = "notif_udhaar_" + c.getCustomerId();
                            if (!snapshot.child("notifications").hasChild(key)) {
                                String title = "Pending Udhaar Balance 💰";
                                String msg = c.getName() + " has an unpaid balance of " + IndianCurrencyUtils.formatRupee(c.getCurrentBalance()) + ".";
                                NotificationModel notif = new NotificationModel(
                                        key, title, msg, "UDHAAR", now, false, "CUSTOMERS"
                                );
                                newNotifs.put(key, notif);
                                
                                // Show a system notification
                                NotificationHelper.sendPushNotification(context, title, msg, CustomerListActivity.class, key.hashCode());
                            }
                        }
                    }

                    // 3. Check Membership Status
                    MembershipInfo mem = snapshot.child("membership").getValue(MembershipInfo.class);
                    // A missing or unmappable membership node raises no membership alert.
                    if (mem != null) {
                        // Inactive is tested before days remaining, so an expired plan yields only
                        // notif_mem_expired.
                        if (!mem.isActive()) {
                            String key = "notif_mem_expired";
                            if (!snapshot.child("notifications").hasChild(key)) {
                                String title = "Membership Expired 👑";
                                String msg = "Your store subscription has expired. Renew plan to continue billing.";
                                NotificationModel notif = new NotificationModel(
                                        key, title, msg, "MEMBERSHIP", now, false, "MEMBERSHIP"
                                );
                                newNotifs.put(key, notif);
                                
                                // Show a system notification
                                NotificationHelper.sendPushNotification(context, title, msg, MembershipActivity.class, key.hashCode());
                            }
                        } else if (mem.getDaysRemaining() <= 3) {
                            // This key and notif_mem_expired are shop-wide, so each fires once and
                            // stays silent for later expiries until the entry is removed.
                            String key = "notif_mem_expiring_soon";
                            if (!snapshot.child("notifications").hasChild(key)) {
                                String title = "Membership Expiring Soon 👑";
                                String msg = "Your plan expires in " + mem.getDaysRemaining() + " Days. Tap to renew plan and keep billing active.";
                                NotificationModel notif = new NotificationModel(
                                        key, title, msg, "MEMBERSHIP", now, false, "MEMBERSHIP"
                                );
                                newNotifs.put(key, notif);
                                
                                // Show a system notification
                                NotificationHelper.sendPushNotification(context, title, msg, MembershipActivity.class, key.hashCode());
                            }
                        }
                    }

                    // Save all new notifications to Firebase
                    if (!newNotifs.isEmpty()) {
                        // All new alerts go out in one updateChildren, so the live listener sees
                        // them together; the write is fire-and-forget.
                        notifRef.updateChildren(newNotifs);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    // Fail silently
                }
            });
    }

    public void markAllAsRead() {
        // Reads every key once and sets each child's read flag through a relative path such as
        // notif_udhaar_c1/read, leaving the other fields untouched.
        notifRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                Map<String, Object> updates = new HashMap<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    updates.put(child.getKey() + "/read", true);
                }
                // Skipping an empty update avoids a write when there are no notifications.
                if (!updates.isEmpty()) {
                    notifRef.updateChildren(updates);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    public void clearAllNotifications() {
        // Deletes the whole node; the next listenToNotifications scan recreates alerts for
        // conditions that still hold.
        notifRef.removeValue();
    }
}
