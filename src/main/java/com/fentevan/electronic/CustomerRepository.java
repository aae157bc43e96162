/*
 * Reads and writes one shop's customers, their ledger and their sales in Firebase Realtime
 * Database, all under the shops/<shopId> node resolved once in the constructor. Reads attach a
 * one-shot or live listener and hand the mapped objects to a callback interface, skipping children
 * whose value is null. Adding and updating a customer first wait for a membership check, then
 * write. Payments and manual adjustments change the balance in a transaction on the customer node,
 * and a ledger entry is pushed under customerLedger/<customerId> only after that commits. Results
 * reach the caller only through the callbacks, which the Firebase Android client delivers on the
 * main thread.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerRepository {

    private static final String TAG = "CustomerRepository";

    /**
     * Shop root. addCustomer writes through it so that the customer and its opening ledger entry
     * go out in one multi-path update.
     */
    final DatabaseReference shopRef;
    final DatabaseReference customersRef;
    /**
     * Ledger entries are grouped per customer: customerLedger/<customerId>/<entryId>.
     */
    final DatabaseReference ledgerRef;
    /**
     * Sales are stored flat for the whole shop rather than per customer, so getCustomerInvoices
     * has to filter them.
     */
    private final DatabaseReference salesRef;
    private final MembershipRepository membershipRepository;

    public CustomerRepository(Context context) {
        // The shop id scopes every path below, so every read and write made by this instance stays
        // inside that one shop.
        String shopId = AppLockSecurityUtils.getShopId(context);
        shopRef = FirebaseDatabase.getInstance().getReference("shops").child(shopId);
        customersRef = shopRef.child("customers");
        ledgerRef = shopRef.child("customerLedger");
        salesRef = shopRef.child("sales");
        membershipRepository = new MembershipRepository(context);
    }

    /**
     * For each call, every method reports exactly one of onSuccess or onError. The exception is
     * observeCustomers, which reports again on every change.
     */
    public interface CustomersCallback {
        void onSuccess(List<Customer> customers);
        void onError(String errorMessage);
    }

    public interface CustomerCallback {
        void onSuccess(Customer customer);
        void onError(String errorMessage);
    }

    public interface LedgerCallback {
        void onSuccess(List<CustomerLedgerEntry> ledgerEntries);
        void onError(String errorMessage);
    }

    public interface InvoicesCallback {
        void onSuccess(List<Sale> sales);
        void onError(String errorMessage);
    }

    public interface ActionCallback {
        void onSuccess(String message);
        void onError(String errorMessage);
    }

    // 1. Observe & Get Customers Real-time List
    public ValueEventListener observeCustomers(@NonNull CustomersCallback callback) {
        // The listener stays attached after the first result. onSuccess runs again with the full
        // list, archived customers included, on every change under customers. The caller must keep
        // the returned listener and pass it to removeCustomersListener to stop updates.
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<Customer> customers = new ArrayList<>();
                for (DataSnapshot doc : snapshot.getChildren()) {
                    Customer customer = doc.getValue(Customer.class);
                    if (customer != null) {
                        customers.add(customer);
                    }
                }
                callback.onSuccess(customers);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onError(error.getMessage());
            }
        };
        customersRef.addValueEventListener(listener);
        return listener;
    }

    /**
     * A null listener is ignored. To detach it, pass the same object that observeCustomers
     * returned.
     */
    public void removeCustomersListener(ValueEventListener listener) {
        if (listener != null) {
            customersRef.removeEventListener(listener);
        }
    }

    /**
     * Maps the data the same way as observeCustomers, but reads it only once. An empty or missing
     * customers node gives an empty list, not an error.
     */
    public void getCustomers(@NonNull CustomersCallback callback) {
        customersRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<Customer> customers = new ArrayList<>();
                for (DataSnapshot doc : snapshot.getChildren()) {
                    Customer customer = doc.getValue(Customer.class);
                    if (customer != null) {
                        customers.add(customer);
                    }
                }
                callback.onSuccess(customers);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    // 2. Get Customer By ID
    public void getCustomerById(@NonNull String customerId, @NonNull CustomerCallback callback) {
        // The null test still matters at runtime, because @NonNull is only an annotation and is
        // not enforced.
        if (customerId == null || customerId.trim().isEmpty()) {
            callback.onError("Invalid customer ID.");
            return;
        }
        customersRef.child(customerId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // A missing node gives a null value, which is reported as not found rather than as
                // a success carrying null.
                Customer customer = snapshot.getValue(Customer.class);
                if (customer != null) {
                    callback.onSuccess(customer);
                } else {
                    callback.onError("Customer not found.");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    // 3. Create New Customer (With Phone check and Opening Balance)
    public void addCustomer(@NonNull Customer customer, double openingBalance, @NonNull ActionCallback callback) {
        if (customer == null || customer.getName() == null || customer.getName().trim().isEmpty()) {
            callback.onError("Customer name is required.");
            return;
        }

        // The whole add runs inside the membership result. An inactive membership or a failed
        // check stops it before anything is read or written.
        membershipRepository.checkMembershipStatus(new MembershipRepository.MembershipCallback() {
            @Override
            public void onVerified(boolean isActive, MembershipInfo membershipInfo, String message) {
                if (!isActive) {
                    callback.onError("Cannot add customer: " + message);
                    return;
                }

                // Duplicate check based on phone number
                customersRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // The check reads every customer, archived ones too. It compares the
                        // trimmed new phone with each stored phone, ignoring case, and does not
                        // trim the stored one. For example, a new ' 98765 ' matches a stored
                        // '98765', but a stored '98765 ' does not match. A null or blank phone
                        // skips the check, so several customers can have no phone.
                        if (customer.getPhone() != null && !customer.getPhone().trim().isEmpty()) {
                            String targetPhone = customer.getPhone().trim();
                            for (DataSnapshot doc : snapshot.getChildren()) {
                                Customer existing = doc.getValue(Customer.class);
                                if (existing != null && targetPhone.equalsIgnoreCase(existing.getPhone())) {
                                    callback.onError("Duplicate Customer: Phone number " + targetPhone + " is already registered for " + existing.getName());
                                    return;
                                }
                            }
                        }

                        // push() makes a unique, time-ordered key on the client with no server
                        // round trip. The key is set on the customer before saving, so the node
                        // name and its customerId field agree.
                        String custId = customersRef.push().getKey();
                        if (custId == null) {
                            callback.onError("Failed to generate customer ID.");
                            return;
                        }
                        // The passed Customer is changed in place, so from here on the caller's
                        // instance carries the new id, balance and timestamps.
                        customer.setCustomerId(custId);
                        // Any balance already on the object is overwritten with openingBalance.
                        customer.setCurrentBalance(openingBalance);
                        long now = System.currentTimeMillis();
                        customer.setCreatedAt(now);
                        customer.setUpdatedAt(now);

                        // The keys are paths relative to shopRef, which lets one updateChildren
                        // call write to both customers and customerLedger.
                        Map<String, Object> updates = new HashMap<>();
                        updates.put("customers/" + custId, customer);

                        // If opening balance != 0, record a ledger record
                        if (openingBalance != 0) {
                            // A negative opening balance also creates an entry; only exactly 0
                            // creates none. For example, 0 stores only the customer, while -150
                            // stores both. If the key comes back null, the customer is still
                            // saved, without the entry.
                            String ledId = ledgerRef.child(custId).push().getKey();
                            if (ledId != null) {
                                CustomerLedgerEntry ledgerEntry = new CustomerLedgerEntry(
                                        ledId,
                                        custId,
                                        customer.getName(),
                                        "OPENING_BALANCE",
                                        "Cash",
                                        openingBalance,
                                        openingBalance,
                                        custId,
                                        "Opening Balance",
                                        "Initial balance set on customer creation"
                                );
                                updates.put("customerLedger/" + custId + "/" + ledId, ledgerEntry);
                            }
                        }

                        // Firebase applies a multi-path update atomically, so the customer and its
                        // opening entry are either both written or neither is.
                        shopRef.updateChildren(updates, (databaseError, databaseReference) -> {
                            if (databaseError != null) {
                                callback.onError(databaseError.getMessage());
                            } else {
                                callback.onSuccess("Customer '" + customer.getName() + "' saved successfully!");
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                        callback.onError(error.getMessage());
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError("Membership check failed: " + errorMessage);
            }
        });
    }

    // 4. Update Customer details
    public void updateCustomer(@NonNull Customer customer, @NonNull ActionCallback callback) {
        // The id is required because the write below replaces the whole node at that id.
        if (customer == null || customer.getCustomerId() == null || customer.getCustomerId().trim().isEmpty()) {
            callback.onError("Customer ID missing for update.");
            return;
        }

        // Membership errors are passed on unchanged here, while addCustomer adds a prefix to them.
        membershipRepository.checkMembershipStatus(new MembershipRepository.MembershipCallback() {
            @Override
            public void onVerified(boolean isActive, MembershipInfo membershipInfo, String message) {
                if (!isActive) {
                    callback.onError("Cannot update customer: " + message);
                    return;
                }

                // The write replaces every field, so fields missing or null on this object are
                // removed from the stored customer. The balance is the one stored when the write
                // runs, so a payment or adjustment committed since this object was loaded stays.
                customer.setUpdatedAt(System.currentTimeMillis());
                // Firebase may run doTransaction more than once: first against its local cache,
                // then again on a conflict. The stored balance is copied on every run, so the
                // latest value wins.
                customersRef.child(customer.getCustomerId()).runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                        Customer stored = mutableData.getValue(Customer.class);
                        // If the node no longer exists, the write recreates it with whatever
                        // balance the passed object holds.
                        if (stored != null) {
                            customer.setCurrentBalance(stored.getCurrentBalance());
                        }
                        mutableData.setValue(customer);
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        // committed is not checked here, so only a database error reports failure.
                        if (databaseError != null) {
                            callback.onError(databaseError.getMessage());
                        } else {
                            callback.onSuccess("Customer updated successfully!");
                        }
                    }
                });
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }

    // 5. Receive Customer Payment safely using Transactions and record ledger
    public void recordCustomerPayment(@NonNull String customerId, double paymentAmount, @NonNull String paymentMethod, String note, @NonNull ActionCallback callback) {
        // Validation runs before any database access. Zero and negative amounts are rejected, so a
        // payment can only lower the balance.
        if (customerId == null || customerId.trim().isEmpty()) {
            callback.onError("Invalid customer ID.");
            return;
        }
        if (paymentAmount <= 0) {
            callback.onError("Payment amount must be greater than zero.");
            return;
        }

        DatabaseReference targetCustRef = customersRef.child(customerId);
        targetCustRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Customer customer = mutableData.getValue(Customer.class);
                // When the node is absent, or not yet in the local cache on the first run, the
                // data goes back unchanged and Firebase retries with the server value if there is
                // one. If the customer really does not exist, nothing is written, and onComplete
                // reports failure because the snapshot does not exist.
                if (customer == null) {
                    return Transaction.success(mutableData);
                }

                double current = customer.getCurrentBalance();
                // The balance is clamped at zero, so an overpayment leaves no credit. A balance of
                // 300 with a payment of 500 becomes 0, not -200.
                double updated = Math.max(0.0, current - paymentAmount);
                customer.setCurrentBalance(updated);
                customer.setUpdatedAt(System.currentTimeMillis());
                mutableData.setValue(customer);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    callback.onError("Payment error: " + databaseError.getMessage());
                    return;
                }
                // Success needs all three: a commit, a snapshot, and a customer node that exists.
                // Anything else falls to the failure branch.
                if (committed && dataSnapshot != null && dataSnapshot.exists()) {
                    Customer customer = dataSnapshot.getValue(Customer.class);
                    if (customer != null) {
                        // The ledger entry is pushed only after the balance commits, as a separate
                        // write with no completion listener. It is given the full paymentAmount
                        // and the committed balance from the snapshot, so in the 300/500 example
                        // it gets 500 and 0.
                        String ledId = ledgerRef.child(customerId).push().getKey();
                        if (ledId != null) {
                            CustomerLedgerEntry ledgerEntry = new CustomerLedgerEntry(
                                    ledId,
                                    customerId,
                                    customer.getName(),
                                    "PAYMENT",
                                    paymentMethod,
                                    paymentAmount,
                                    customer.getCurrentBalance(),
                                    ledId,
                                    "Payment Received (" + paymentMethod + ")",
                                    note
                            );
                            ledgerRef.child(customerId).child(ledId).setValue(ledgerEntry);
                        }
                        // Success is reported without waiting for the ledger write to finish.
                        callback.onSuccess("Payment of " + IndianCurrencyUtils.formatRupee(paymentAmount) + " recorded successfully!");
                    } else {
                        callback.onSuccess("Payment recorded successfully.");
                    }
                } else {
                    callback.onError("Payment recording failed.");
                }
            }
        });
    }

    // 6. Adjust Balance (Increase / Decrease manually)
    public void adjustCustomerBalance(@NonNull String customerId, @NonNull String adjustmentType, double amount, String reason, String note, @NonNull ActionCallback callback) {
        // Only the id is validated; amount and adjustmentType are used as given.
        if (customerId == null || customerId.trim().isEmpty()) {
            callback.onError("Invalid customer ID.");
            return;
        }

        DatabaseReference targetCustRef = customersRef.child(customerId);
        targetCustRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData mutableData) {
                Customer customer = mutableData.getValue(Customer.class);
                if (customer == null) {
                    return Transaction.success(mutableData);
                }

                double current = customer.getCurrentBalance();
                double updated;
                // Only 'INCREASE', in any letter case, adds. Every other type, including null or a
                // misspelling, subtracts and clamps at zero. So 100 with DECREASE 250 becomes 0,
                // while 100 with increase 250 becomes 350.
                if ("INCREASE".equalsIgnoreCase(adjustmentType)) {
                    updated = current + amount;
                } else {
                    updated = Math.max(0.0, current - amount);
                }
                customer.setCurrentBalance(updated);
                customer.setUpdatedAt(System.currentTimeMillis());
                mutableData.setValue(customer);

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    callback.onError("Adjustment error: " + databaseError.getMessage());
                    return;
                }
                if (committed && dataSnapshot != null && dataSnapshot.exists()) {
                    Customer customer = dataSnapshot.getValue(Customer.class);
                    if (customer != null) {
                        String ledId = ledgerRef.child(customerId).push().getKey();
                        if (ledId != null) {
                            // The sign of the ledger amount carries the direction, and the amount
                            // is the one requested. In the clamped example above it is -250, while
                            // the balance fell by 100.
                            double ledAmount = "INCREASE".equalsIgnoreCase(adjustmentType) ? amount : -amount;
                            // A null reason falls back to 'Manual Adjustment', and the method is
                            // always recorded as 'Cash'.
                            CustomerLedgerEntry ledgerEntry = new CustomerLedgerEntry(
                                    ledId,
                                    customerId,
                                    customer.getName(),
                                    "ADJUSTMENT",
                                    "Cash",
                                    ledAmount,
                                    customer.getCurrentBalance(),
                                    ledId,
                                    reason != null ? reason : "Manual Adjustment",
                                    note
                            );
                            ledgerRef.child(customerId).child(ledId).setValue(ledgerEntry);
                        }
                        // The balance shown is the committed one read back from the snapshot, not
                        // a local calculation.
                        callback.onSuccess("Balance adjusted successfully! New Udhaar: " + IndianCurrencyUtils.formatRupee(customer.getCurrentBalance()));
                    } else {
                        callback.onSuccess("Balance adjusted successfully.");
                    }
                } else {
                    callback.onError("Adjustment failed.");
                }
            }
        });
    }

    // 7. Get Customer-wise Ledger history
    public void getCustomerTransactions(@NonNull String customerId, @NonNull LedgerCallback callback) {
        // A customer with no ledger entries gets an empty list, not an error.
        ledgerRef.child(customerId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<CustomerLedgerEntry> entries = new ArrayList<>();
                for (DataSnapshot doc : snapshot.getChildren()) {
                    CustomerLedgerEntry entry = doc.getValue(CustomerLedgerEntry.class);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
                // Sort newest first
                entries.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
                callback.onSuccess(entries);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    // 8. Get Customer-wise Invoices history
    public void getCustomerInvoices(@NonNull String customerId, @NonNull InvoicesCallback callback) {
        // Reads every sale in the shop and filters on the client, so the download grows with the
        // shop's total sales. The match ignores letter case, and a null customerId matches every
        // sale, so passing null returns the whole sales list.
        salesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<Sale> sales = new ArrayList<>();
                for (DataSnapshot doc : snapshot.getChildren()) {
                    Sale sale = doc.getValue(Sale.class);
                    if (sale != null && (customerId == null || customerId.equalsIgnoreCase(sale.getCustomerId()))) {
                        sales.add(sale);
                    }
                }
                // Sort newest first
                sales.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
                callback.onSuccess(sales);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    // 9. Soft Delete (Archive) Customer
    public void archiveCustomer(@NonNull String customerId, @NonNull ActionCallback callback) {
        if (customerId == null || customerId.trim().isEmpty()) {
            callback.onError("Invalid customer ID.");
            return;
        }

        // updateChildren merges, so only archived and updatedAt change; the other fields, the
        // ledger and the sales stay as they are. If no customer exists at that id, the call
        // creates a node holding just these two fields.
        Map<String, Object> updates = new HashMap<>();
        updates.put("archived", true);
        updates.put("updatedAt", System.currentTimeMillis());

        customersRef.child(customerId).updateChildren(updates, (databaseError, databaseReference) -> {
            if (databaseError != null) {
                callback.onError(databaseError.getMessage());
            } else {
                callback.onSuccess("Customer archived successfully! Historical invoice records preserved.");
            }
        });
    }
}
