/*
 * Stores finished bills in the Firebase Realtime Database under shops/<shopId>, where the shop ID
 * comes from AppLockSecurityUtils. submitCompletedBill rejects an empty cart and asks
 * MembershipRepository whether the membership is active. Only then does executeBillSubmission
 * assign a push key, timestamps and, if none is set, an invoice number, and write the sale. Once
 * that write succeeds, each product's stockQuantity is lowered in a transaction and a stock
 * movement is logged. When a due balance is present, the customer's currentBalance is raised and a
 * ledger row is written. The caller's callback reports on the sale write alone.
 */
package com.fentevan.electronic;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BillingRepository {
    /**
     * Every reference sits under one shop node fixed at construction, so a different shop ID needs
     * a new instance.
     */
    private final DatabaseReference shopRef;
    private final DatabaseReference salesRef;
    private final DatabaseReference productsRef;
    private final DatabaseReference customersRef;
    private final DatabaseReference movementsRef;
    private final MembershipRepository membershipRepository;

    public BillingRepository(Context context) {
        String shopId = AppLockSecurityUtils.getShopId(context);
        shopRef = FirebaseDatabase.getInstance().getReference("shops").child(shopId);
        salesRef = shopRef.child("sales");
        productsRef = shopRef.child("products");
        customersRef = shopRef.child("customers");
        movementsRef = shopRef.child("stockMovements");
        membershipRepository = new MembershipRepository(context);
    }

    public interface ActionCallback {
        void onSuccess(String message, Sale createdSale);
        void onError(String errorMessage);
    }

    /**
     * Despite its name this computes nothing: it hands one read of the whole sales node to the
     * caller's listener, which must work out any number itself.
     */
    public void generateInvoiceNumber(ValueEventListener listener) {
        salesRef.addListenerForSingleValueEvent(listener);
    }

    public void submitCompletedBill(Sale sale, ActionCallback callback) {
        // An empty or missing cart fails at once, before the membership check is made.
        if (sale == null || sale.getItems() == null || sale.getItems().isEmpty()) {
            callback.onError("Cannot generate bill: Cart is empty.");
            return;
        }

        // The result reaches the caller from inside the membership check's callback, so it arrives
        // asynchronously; an inactive membership passes its reason on with a prefix.
        membershipRepository.checkMembershipStatus(new MembershipRepository.MembershipCallback() {
            @Override
            public void onVerified(boolean isActive, MembershipInfo membership, String reason) {
                if (!isActive) {
                    callback.onError("Cannot generate bill: " + reason);
                    return;
                }
                executeBillSubmission(sale, callback);
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError("Membership check failed: " + errorMessage);
            }
        });
    }

    private void executeBillSubmission(Sale sale, ActionCallback callback) {
        // The push key comes from the client; a null key ends the submission before anything is
        // written.
        String saleId = salesRef.push().getKey();
        if (saleId == null) {
            callback.onError("Failed to generate bill reference key.");
            return;
        }

        sale.setSaleId(saleId);
        // One timestamp serves createdAt, updatedAt and the invoice code, so all three agree.
        long timestamp = System.currentTimeMillis();
        sale.setCreatedAt(timestamp);
        sale.setUpdatedAt(timestamp);

        // Generate invoice code if absent: "ZE" + yyMMdd + the timestamp's millisecond of the day
        if (sale.getInvoiceNumber() == null || sale.getInvoiceNumber().isEmpty()) {
            String datePart = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(new Date(timestamp));
            // For example, a remainder of 3_600_123 becomes "03600123". Eight digits always
            // suffice, because the largest remainder, 86_399_999, has eight. The date part is
            // formatted in the device's default time zone.
            String seqCode = String.format(Locale.getDefault(), "%08d", timestamp % 86_400_000L);
            sale.setInvoiceNumber("ZE" + datePart + seqCode);
        }

        Map<String, Object> updates = new HashMap<>();
        // updateChildren with a "sales/<saleId>" key replaces only that child and leaves the
        // shop's other data in place.
        updates.put("sales/" + saleId, sale);

        // The stock, movement and ledger writes run only once the sale itself is stored.
        Runnable stockAndLedgerUpdates = () -> {
            // Update product stock quantities & stock movement logs
            for (SaleItem item : sale.getItems()) {
                // An item without a product ID changes no stock and gets no movement record.
                if (item.getProductId() == null || item.getProductId().isEmpty()) continue;

                DatabaseReference prodRef = productsRef.child(item.getProductId()).child("stockQuantity");
                // A transaction, so that bills selling the same product at once each lower its
                // stock. doTransaction may run more than once; the committed run leaves the stock
                // it started from in stockBefore.
                final double[] stockBefore = new double[1];
                prodRef.runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        Double currentStock = currentData.getValue(Double.class);
                        stockBefore[0] = currentStock != null ? currentStock : 0.0;
                        // Stock is clamped at zero: 10 less 3 gives 7, but 2 less 5 gives 0, while
                        // the movement still records -5.
                        currentData.setValue(Math.max(0.0, stockBefore[0] - item.getQuantity()));
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        // An uncommitted transaction writes no movement, and its error never
                        // reaches the caller.
                        if (!committed) return;
                        double oldQty = stockBefore[0];
                        // The new stock is read from the committed snapshot, which matches the
                        // value that doTransaction set.
                        double newQty = dataSnapshot.getValue(Double.class);

                        // Create stock movement record
                        String moveId = movementsRef.push().getKey();
                        if (moveId != null) {
                            // The unit defaults to "Pcs", and the source labels "SALE" and "Store
                            // Cashier" are fixed for every sale.
                            StockMovement move = new StockMovement(
                                    moveId,
                                    item.getProductId(),
                                    item.getProductNameSnapshot(),
                                    "REMOVE",
                                    oldQty,
                                    -item.getQuantity(),
                                    newQty,
                                    item.getStockUnit() != null ? item.getStockUnit() : "Pcs",
                                    "Sale Invoice " + sale.getInvoiceNumber(),
                                    "Bill created for " + sale.getCustomerNameSnapshot(),
                                    "SALE",
                                    saleId,
                                    "Store Cashier"
                            );
                            movementsRef.child(moveId).setValue(move);
                        }
                    }
                });
            }

            // Update customer ledger and customer running balance if the bill has a due balance (Udhaar)
            if (sale.getOutstandingBalance() > 0 && sale.getCustomerId() != null && !sale.getCustomerId().isEmpty() && !"c_walkin".equalsIgnoreCase(sale.getCustomerId())) {
                DatabaseReference custRef = customersRef.child(sale.getCustomerId());
                // A transaction on the balance, so that due bills for one customer at once each add
                // to it.
                custRef.child("currentBalance").runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        Double oldBal = currentData.getValue(Double.class);
                        // A missing balance counts as 0: with no balance, a due of 250 stores 250;
                        // with 100, it stores 350.
                        currentData.setValue((oldBal != null ? oldBal : 0.0) + sale.getOutstandingBalance());
                        return Transaction.success(currentData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        if (!committed) return;
                        double newBal = dataSnapshot.getValue(Double.class);

                        // The balance is already written by the transaction; stamp the update time
                        custRef.child("updatedAt").setValue(System.currentTimeMillis());

                        // Create Customer ledger statement row
                        String ledgerId = shopRef.child("customerLedger").child(sale.getCustomerId()).push().getKey();
                        if (ledgerId != null) {
                            CustomerLedgerEntry ledgerEntry = new CustomerLedgerEntry(
                                    ledgerId,
                                    sale.getCustomerId(),
                                    sale.getCustomerNameSnapshot(),
                                    "INVOICE",
                                    sale.getPaymentMethod(),
                                    sale.getOutstandingBalance(),
                                    newBal,
                                    sale.getSaleId(),
                                    "Bill #" + sale.getInvoiceNumber(),
                                    "Udhaar sale registered for invoice " + sale.getInvoiceNumber()
                            );
                            shopRef.child("customerLedger").child(sale.getCustomerId()).child(ledgerId).setValue(ledgerEntry);
                        }
                    }
                });
            }
        };

        // Success or error is reported only for this sale write; the stock and ledger updates
        // above start before success is reported and are not awaited.
        shopRef.updateChildren(updates, (error, ref) -> {
            if (error != null) {
                callback.onError("Bill generation failed: " + error.getMessage());
            } else {
                // This runs only in the success branch, so a failed sale write leaves stock,
                // movements and balances untouched.
                stockAndLedgerUpdates.run();
                callback.onSuccess("Bill " + sale.getInvoiceNumber() + " generated successfully!", sale);
            }
        });
    }
}
