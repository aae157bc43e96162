/*
 * Holds one customer ledger record: its ids, a copy of the customer name, the transaction type,
 * payment method, amount, the balance after it and free-text fields, plus a creation time in epoch
 * milliseconds. It is Serializable, so it can travel in a Bundle or Intent extra. Objects are
 * built either through the full constructor, which fills in defaults, or through the no-arg
 * constructor and setters, which do not.
 */
package com.fentevan.electronic;

import java.io.Serializable;

public class CustomerLedgerEntry implements Serializable {
    private String entryId;
    private String customerId;
    private String customerNameSnapshot;
    private String transactionType; // INVOICE, PAYMENT, ADJUSTMENT
    private String paymentMethod;   // Defaults to Cash
    private double amount;          // Amount of this entry
    private double balanceAfter;    // Customer's active balance after this entry
    private String referenceId;     // Linked Invoice ID or Payment ID
    private String reason;          // Reason or custom adjustments
    private String notes;           // Free-text notes
    private long createdAt;

    /**
     * Leaves every field null or zero, including createdAt, until the setters fill them in.
     */
    public CustomerLedgerEntry() {}

    public CustomerLedgerEntry(String entryId, String customerId, String customerNameSnapshot,
                               String transactionType, String paymentMethod, double amount,
                               double balanceAfter, String referenceId, String reason, String notes) {
        this.entryId = entryId;
        this.customerId = customerId;
        // Null text fields become "", and a null payment method becomes "Cash". transactionType is
        // kept as given and may stay null.
        this.customerNameSnapshot = customerNameSnapshot != null ? customerNameSnapshot : "";
        this.transactionType = transactionType;
        this.paymentMethod = paymentMethod != null ? paymentMethod : "Cash";
        this.amount = amount;
        this.balanceAfter = balanceAfter;
        this.referenceId = referenceId != null ? referenceId : "";
        this.reason = reason != null ? reason : "";
        this.notes = notes != null ? notes : "";
        // Stamped at construction with the current wall-clock time; setCreatedAt can overwrite it.
        this.createdAt = System.currentTimeMillis();
    }

    public String getEntryId() { return entryId; }
    /**
     * Each String setter accepts any Object and stores String.valueOf of it, so a number such as
     * 42 is stored as "42". Null stays null, unlike in the full constructor, so values set this
     * way can be null.
     */
    public void setEntryId(Object entryId) { this.entryId = entryId != null ? String.valueOf(entryId) : null; }

    public String getCustomerId() { return customerId; }
    public void setCustomerId(Object customerId) { this.customerId = customerId != null ? String.valueOf(customerId) : null; }

    public String getCustomerNameSnapshot() { return customerNameSnapshot; }
    public void setCustomerNameSnapshot(Object customerNameSnapshot) { this.customerNameSnapshot = customerNameSnapshot != null ? String.valueOf(customerNameSnapshot) : null; }

    public String getTransactionType() { return transactionType; }
    public void setTransactionType(Object transactionType) { this.transactionType = transactionType != null ? String.valueOf(transactionType) : null; }

    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(Object paymentMethod) { this.paymentMethod = paymentMethod != null ? String.valueOf(paymentMethod) : null; }

    public double getAmount() { return amount; }
    /**
     * The amount is stored as given, sign included. The ledger adapter reads the sign only for
     * adjustment entries.
     */
    public void setAmount(double amount) { this.amount = amount; }

    public double getBalanceAfter() { return balanceAfter; }
    public void setBalanceAfter(double balanceAfter) { this.balanceAfter = balanceAfter; }

    public String getReferenceId() { return referenceId; }
    public void setReferenceId(Object referenceId) { this.referenceId = referenceId != null ? String.valueOf(referenceId) : null; }

    public String getReason() { return reason; }
    public void setReason(Object reason) { this.reason = reason != null ? String.valueOf(reason) : null; }

    public String getNotes() { return notes; }
    public void setNotes(Object notes) { this.notes = notes != null ? String.valueOf(notes) : null; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
}
