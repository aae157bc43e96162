/*
 * Reads and writes one shop's data in Firebase Realtime Database under shops/<shopId>. A single
 * value listener turns each snapshot of the whole shop node into dashboard figures and hands them
 * to a DashboardDataListener in one call. Those figures are today's completed sales and purchases,
 * gross profit, the sum of positive customer balances, stock alerts, the five newest transactions
 * and sales, and the non-archived product count. Write methods give each new record a push key,
 * store it and report through ActionCallback; a stored sale then starts per-product stock
 * transactions and a customer-balance transaction. A missing shop node is seeded with a profile
 * and a 7-day trial membership.
 */
package com.fentevan.electronic;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DashboardRepository {
    private static final String TAG = "DashboardRepository";
    /**
     * Application context rather than the caller's, kept for posting notifications.
     */
    private final Context context;
    private final DatabaseReference shopRef;
    private final String shopId;
    /**
     * The value listener currently attached to shopRef, or null when none is attached;
     * listenToDashboardData replaces it and removeListener clears it.
     */
    private ValueEventListener shopEventListener;

    public DashboardRepository(Context context) {
        this.context = context.getApplicationContext();
        this.shopId = AppLockSecurityUtils.getShopId(context);
        // Every read and write below is relative to this shops/<shopId> node.
        this.shopRef = FirebaseDatabase.getInstance().getReference("shops").child(shopId);
    }

    /**
     * Receives every figure from one snapshot in a single call, once for each change to the shop
     * node.
     */
    public interface DashboardDataListener {
        void onDataLoaded(
                ShopInfo shopInfo,
                double todaySalesAmount,
                int todaySalesCount,
                double todayPurchasesAmount,
                int todayPurchasesCount,
                double todayGrossProfit,
                double totalCustomerUdhaar,
                List<Product> stockAlertProducts,
                List<RecentTransaction> recentTransactions,
                MembershipInfo membershipInfo,
                List<Sale> recentSalesList,
                int totalProductsCount
        );
        void onError(String errorMessage);
    }

    public interface ActionCallback {
        void onSuccess(String successMessage);
        void onError(String errorMessage);
    }

    public void listenToDashboardData(DashboardDataListener listener) {
        // The previous listener is detached first, so repeated calls keep at most one listener
        // attached through this repository.
        if (shopEventListener != null) {
            shopRef.removeEventListener(shopEventListener);
        }

        shopEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing shop node is seeded and this pass ends without calling the listener;
                // the seeding write changes the node, so onDataChange runs again with the new
                // profile and membership.
                if (!snapshot.exists()) {
                    initializeEmptyShopData();
                    return;
                }

                ShopInfo shopInfo = snapshot.child("profile").getValue(ShopInfo.class);
                // An absent profile falls back to placeholder values so the dashboard still has a
                // shop to show.
                if (shopInfo == null) {
                    shopInfo = new ShopInfo("default", "BRIGHTLINE STORES", "Business Owner", "", "");
                }

                MembershipInfo membershipInfo = snapshot.child("membership").getValue(MembershipInfo.class);
                if (membershipInfo == null) {
                    // Absent membership is shown as a trial starting now; it is rebuilt on every
                    // snapshot and never written back, so its start and end move with each change.
                    long now = System.currentTimeMillis();
                    long trialDurationMillis = 7L * 24 * 60 * 60 * 1000;
                    membershipInfo = new MembershipInfo("plan_trial", "7-Day Free Trial", "ACTIVE", 0.0, now, now + trialDurationMillis);
                }

                List<Product> allProducts = new ArrayList<>();
                List<Product> stockAlerts = new ArrayList<>();
                int activeProductCount = 0;
                DataSnapshot productsSnap = snapshot.child("products");
                // Products that map to null are skipped. Alerts come from every product, archived
                // or not, while the count includes only non-archived ones.
                for (DataSnapshot productSnap : productsSnap.getChildren()) {
                    Product p = productSnap.getValue(Product.class);
                    if (p != null) {
                        allProducts.add(p);
                        if (!p.isArchived()) {
                            activeProductCount++;
                        }
                        if (p.isLowStock() || p.isOutOfStock()) {
                            stockAlerts.add(p);
                        }
                    }
                }

                List<Sale> allSales = new ArrayList<>();
                DataSnapshot salesSnap = snapshot.child("sales");
                for (DataSnapshot saleSnap : salesSnap.getChildren()) {
                    Sale s = saleSnap.getValue(Sale.class);
                    if (s != null) {
                        allSales.add(s);
                    }
                }
                // Newest first by createdAt, which the five-sale slice below relies on.
                allSales.sort((s1, s2) -> Long.compare(s2.getCreatedAt(), s1.getCreatedAt()));

                List<Purchase> allPurchases = new ArrayList<>();
                DataSnapshot purchasesSnap = snapshot.child("purchases");
                for (DataSnapshot purchaseSnap : purchasesSnap.getChildren()) {
                    Purchase pur = purchaseSnap.getValue(Purchase.class);
                    if (pur != null) {
                        allPurchases.add(pur);
                    }
                }

                double totalUdhaar = 0.0;
                DataSnapshot customersSnap = snapshot.child("customers");
                // Only positive balances add up: balances of 500, -200 and 300 give 800.
                for (DataSnapshot custSnap : customersSnap.getChildren()) {
                    Customer c = custSnap.getValue(Customer.class);
                    if (c != null && c.getCurrentBalance() > 0.0) {
                        totalUdhaar += c.getCurrentBalance();
                    }
                }

                // Today means from local midnight onward; both loops also require a
                // case-insensitive COMPLETED status, so any other status is left out of amount,
                // count and profit alike.
                long startOfToday = getStartOfTodayMillis();
                double todaySalesAmount = 0.0;
                int todaySalesCount = 0;
                double todayProfit = 0.0;
                for (Sale sale : allSales) {
                    if (sale.getCreatedAt() >= startOfToday && "COMPLETED".equalsIgnoreCase(sale.getStatus())) {
                        todaySalesAmount += sale.getTotalAmount();
                        todaySalesCount++;
                        todayProfit += sale.calculateGrossProfit();
                    }
                }

                double todayPurchasesAmount = 0.0;
                int todayPurchasesCount = 0;
                for (Purchase pur : allPurchases) {
                    if (pur.getCreatedAt() >= startOfToday && "COMPLETED".equalsIgnoreCase(pur.getStatus())) {
                        todayPurchasesAmount += pur.getTotalAmount();
                        todayPurchasesCount++;
                    }
                }

                List<RecentTransaction> recentTransactions = buildRecentTransactions(allSales, allPurchases, snapshot.child("customerLedger"));

                // subList gives a view of the five newest sales rather than a copy; with five or
                // fewer sales the whole list is passed.
                List<Sale> recentSales = allSales.size() > 5 ? allSales.subList(0, 5) : allSales;

                listener.onDataLoaded(
                        shopInfo,
                        todaySalesAmount,
                        todaySalesCount,
                        todayPurchasesAmount,
                        todayPurchasesCount,
                        todayProfit,
                        totalUdhaar,
                        stockAlerts,
                        recentTransactions,
                        membershipInfo,
                        recentSales,
                        activeProductCount
                );
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // A cancelled read, for example a denied permission, reaches the caller only as an
                // error message.
                listener.onError(error.getMessage());
            }
        };

        shopRef.addValueEventListener(shopEventListener);
    }

    public void removeListener() {
        if (shopEventListener != null) {
            shopRef.removeEventListener(shopEventListener);
            // Cleared so a later listenToDashboardData call does not try to detach it again.
            shopEventListener = null;
        }
    }

    /**
     * Local midnight in the device's default time zone, as epoch milliseconds.
     */
    private long getStartOfTodayMillis() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Merges sales and purchases into one list, sorts it newest first by timestamp and keeps the
     * top five. For example, four sales and three purchases give seven entries, of which the five
     * newest are returned.
     */
    private List<RecentTransaction> buildRecentTransactions(List<Sale> sales, List<Purchase> purchases, DataSnapshot ledgerSnap) {
        List<RecentTransaction> list = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());

        for (Sale s : sales) {
            // Paid, Partial, and any other status including null each map to their own hex colour.
            String statusHex = "Paid".equalsIgnoreCase(s.getPaymentStatus()) ? "#10B981" : 
                               "Partial".equalsIgnoreCase(s.getPaymentStatus()) ? "#F59E0B" : "#EF4444";
            list.add(new RecentTransaction(
                    s.getSaleId(),
                    s.getInvoiceNumber(),
                    s.getCustomerNameSnapshot(),
                    s.getTotalAmount(),
                    sdf.format(new Date(s.getCreatedAt())),
                    s.getPaymentStatus(),
                    statusHex,
                    "SALE",
                    s.getCreatedAt()
            ));
        }

        for (Purchase p : purchases) {
            // Purchases always carry a Completed label and one fixed colour, whatever status they
            // have stored.
            list.add(new RecentTransaction(
                    p.getPurchaseId(),
                    p.getInvoiceNumber(),
                    p.getSupplierNameSnapshot(),
                    p.getTotalAmount(),
                    sdf.format(new Date(p.getCreatedAt())),
                    "Completed",
                    "#102A43",
                    "PURCHASE",
                    p.getCreatedAt()
            ));
        }

        list.sort((t1, t2) -> Long.compare(t2.getTimestamp(), t1.getTimestamp()));
        return list.size() > 5 ? list.subList(0, 5) : list;
    }

    /**
     * Assigns a push key and writes the sale. It also lowers each item's stock and adds the sale's
     * outstanding balance to the customer's balance. The callback reports only the outcome of the
     * sale write.
     */
    public void createNewSale(Sale sale, ActionCallback callback) {
        // push() builds the key on the device, so no network round trip is needed before writing.
        String saleId = shopRef.child("sales").push().getKey();
        if (saleId == null) {
            callback.onError("Failed to generate sale key.");
            return;
        }
        // The id is set before the write, so the stored sale contains its own key.
        sale.setSaleId(saleId);

        Map<String, Object> updates = new HashMap<>();
        // The key is a path relative to shopRef, so updateChildren writes only this sale and
        // leaves its siblings alone.
        updates.put("sales/" + saleId, sale);

        // The stock and balance writes run only once the sale itself is stored.
        Runnable stockAndBalanceUpdates = () -> {
            if (sale.getItems() != null) {
                for (SaleItem item : sale.getItems()) {
                    final SaleItem itemRef = item;
                    // Each item's stock is lowered in its own transaction, apart from the updates
                    // map, so that sales of the same product at once each lower it.
                    shopRef.child("products").child(item.getProductId()).runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                            Product p = currentData.getValue(Product.class);
                            if (p != null) {
                                // Stock never drops below zero: stock 3 with quantity 5 becomes 0.
                                // A product missing at this path stays missing, because the null
                                // data is committed unchanged.
                                p.setStockQuantity(Math.max(0, p.getStockQuantity() - itemRef.getQuantity()));
                                currentData.setValue(p);
                            }
                            return Transaction.success(currentData);
                        }

                        @Override
                        public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                            // Alerts use the committed value, so they reflect this sale's
                            // decrement together with any that landed before it.
                            Product p = committed ? snapshot.getValue(Product.class) : null;
                            if (p != null) {
                                double newStock = p.getStockQuantity();

                                // Push alerts for out-of-stock and low-stock products
                                if (newStock <= 0) {
                                    String title = "Out of Stock Alert 🚨";
                                    String msg = p.getName() + " is Out of Stock (0 Pcs remaining)!";
                                    // The notification id comes from the product id plus a suffix,
                                    // so out-of-stock and low-stock alerts for one product use
                                    // separate id inputs.
                                    NotificationHelper.sendPushNotification(
                                        context, title, msg, StockAdjustmentActivity.class, (itemRef.getProductId() + "_out").hashCode()
                                    );
                                } else if (newStock <= p.getReorderLevel()) {
                                    String title = "Low Stock Warning ⚠️";
                                    String msg = p.getName() + " stock is low (" + newStock + " " +
                                            (p.getStockUnit() != null ? p.getStockUnit() : "Pcs") + " remaining)!";
                                    NotificationHelper.sendPushNotification(
                                        context, title, msg, StockAdjustmentActivity.class, (itemRef.getProductId() + "_low").hashCode()
                                    );
                                }
                            }
                        }
                    });
                }
            }

            // Any payment status other than "Paid" (including null) adds the sale's outstanding
            // balance to the customer's, but only when a customer id is set.
            if (!"Paid".equalsIgnoreCase(sale.getPaymentStatus()) && sale.getCustomerId() != null && !sale.getCustomerId().isEmpty()) {
                double unpaidAmount = sale.getOutstandingBalance();
                // A transaction, so that a payment or another sale for the customer at once is not
                // overwritten.
                shopRef.child("customers").child(sale.getCustomerId()).child("currentBalance")
                        .runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                Double currentBal = currentData.getValue(Double.class);
                                // A missing balance counts as 0, for example 500 unpaid on no
                                // balance gives 500.
                                currentData.setValue((currentBal != null ? currentBal : 0.0) + unpaidAmount);
                                return Transaction.success(currentData);
                            }
                            // The balance outcome is not reported to the caller.
                            @Override
                            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {}
                        });
            }
        };

        // The callback and bill notification fire only after this write completes; the stock and
        // balance writes above are started then and not awaited.
        shopRef.updateChildren(updates, (error, ref) -> {
            if (error != null) {
                callback.onError(error.getMessage());
            } else {
                stockAndBalanceUpdates.run();
                // Push alert for the new bill
                String notifTitle = "New Bill Created 🧾";
                String notifMsg = "Bill #" + sale.getInvoiceNumber() + " created for " + IndianCurrencyUtils.formatRupee(sale.getTotalAmount()) + " (" + sale.getPaymentStatus() + ").";
                // The id falls back to the sale key when the invoice number is null.
                NotificationHelper.sendPushNotification(
                    context, notifTitle, notifMsg, RecentBillsActivity.class, (sale.getInvoiceNumber() != null ? sale.getInvoiceNumber() : saleId).hashCode()
                );

                callback.onSuccess("Bill " + sale.getInvoiceNumber() + " created successfully!");
            }
        });
    }

    public void addNewProduct(Product product, ActionCallback callback) {
        // The push key becomes the product's id before the whole object is written at that key,
        // the same pattern the customer and purchase methods use.
        String prodId = shopRef.child("products").push().getKey();
        if (prodId == null) {
            callback.onError("Failed to generate product key.");
            return;
        }
        product.setProductId(prodId);

        shopRef.child("products").child(prodId).setValue(product, (error, ref) -> {
            if (error != null) {
                callback.onError(error.getMessage());
            } else {
                callback.onSuccess("Product added successfully!");
            }
        });
    }

    public void addNewCustomer(Customer customer, ActionCallback callback) {
        // The customer is stored with its own push key as its id, so later balance paths can
        // address it by that id.
        String custId = shopRef.child("customers").push().getKey();
        if (custId == null) {
            callback.onError("Failed to generate customer key.");
            return;
        }
        customer.setCustomerId(custId);

        shopRef.child("customers").child(custId).setValue(customer, (error, ref) -> {
            if (error != null) {
                callback.onError(error.getMessage());
            } else {
                callback.onSuccess("Customer added successfully!");
            }
        });
    }

    public void adjustProductStock(String productId, double newQuantity, String reason, ActionCallback callback) {
        // Writes the given quantity as an absolute value on stockQuantity, replacing what is
        // stored rather than adjusting by a delta; other product fields are left untouched.
        shopRef.child("products").child(productId).child("stockQuantity").setValue(newQuantity, (error, ref) -> {
            if (error != null) {
                callback.onError(error.getMessage());
            } else {
                callback.onSuccess("Stock updated successfully!");
            }
        });
    }

    public void recordCustomerPayment(String customerId, double amount, ActionCallback callback) {
        // A null or empty id is rejected before any database reference is built.
        if (customerId == null || customerId.isEmpty()) {
            callback.onError("Customer ID required");
            return;
        }
        DatabaseReference ref = shopRef.child("customers").child(customerId).child("currentBalance");
        // A transaction, so that a sale for the customer at the same moment is not overwritten.
        ref.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                Double currentBal = currentData.getValue(Double.class);
                // The balance never goes below zero: 300 owed and 500 paid stores 0. A missing
                // balance counts as 0.
                currentData.setValue(Math.max(0.0, (currentBal != null ? currentBal : 0.0) - amount));
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                if (error != null) {
                    callback.onError(error.getMessage());
                } else {
                    // Push alert for the recorded payment
                    String notifTitle = "Payment Received 💳";
                    String notifMsg = "Udhaar payment of " + IndianCurrencyUtils.formatRupee(amount) + " recorded successfully.";
                    // The notification id is built from the customer id, so each customer's
                    // payment alerts share one id input.
                    NotificationHelper.sendPushNotification(
                        context, notifTitle, notifMsg, CustomerListActivity.class, (customerId + "_pay").hashCode()
                    );

                    callback.onSuccess("Payment of " + IndianCurrencyUtils.formatRupee(amount) + " recorded successfully!");
                }
            }
        });
    }

    public void addNewPurchase(Purchase purchase, ActionCallback callback) {
        // Only the purchase record is written here; this method does not change product stock or
        // any other node.
        String purId = shopRef.child("purchases").push().getKey();
        if (purId == null) {
            callback.onError("Failed to generate purchase key.");
            return;
        }
        purchase.setPurchaseId(purId);

        shopRef.child("purchases").child(purId).setValue(purchase, (error, ref) -> {
            if (error != null) {
                callback.onError(error.getMessage());
            } else {
                callback.onSuccess("Purchase invoice " + purchase.getInvoiceNumber() + " recorded successfully!");
            }
        });
    }

    private void initializeEmptyShopData() {
        // Called when the shop node is absent; setValue on shopRef below replaces the whole node
        // with just a profile and a membership.
        long now = System.currentTimeMillis();
        // Seven days is 604,800,000 ms, and the 7L keeps the arithmetic in long.
        long trialExpiry = now + (7L * 24 * 60 * 60 * 1000);
        com.google.firebase.auth.FirebaseUser currentUser = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
        // The owner name is the signed-in user's display name, or a placeholder when there is no
        // user or the name is null or empty.
        String ownerName = (currentUser != null && currentUser.getDisplayName() != null && !currentUser.getDisplayName().isEmpty()) ? currentUser.getDisplayName() : "Shop Owner";
        String email = currentUser != null ? currentUser.getEmail() : "";

        ShopInfo shopInfo = new ShopInfo(shopId, "BRIGHTLINE STORES", ownerName, "", "");
        MembershipInfo membershipInfo = new MembershipInfo("plan_trial", "7-Day Free Trial", "ACTIVE", 0.0, now, trialExpiry);

        Map<String, Object> initialData = new HashMap<>();
        initialData.put("profile", shopInfo);
        initialData.put("membership", membershipInfo);

        // The outcome is only logged; no callback is told, and the value listener sees the new
        // data through its own onDataChange.
        shopRef.setValue(initialData, (error, ref) -> {
            if (error != null) {
                Log.e(TAG, "Empty shop initialization failed: " + error.getMessage());
            } else {
                Log.i(TAG, "Empty shop initialized with 7-day trial.");
            }
        });
    }
}
