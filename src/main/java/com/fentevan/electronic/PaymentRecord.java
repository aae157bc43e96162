/*
 * Holds one payment by a shop for a plan as a Serializable bean: identifiers, plan name, amount,
 * currency, provider, transaction reference, status and three long timestamps. The full
 * constructor fixes currency to "INR" and stamps createdAt with the current epoch milliseconds.
 * The empty constructor leaves every field null or zero for frameworks that fill beans through
 * setters. Each String setter accepts any Object and stores its String.valueOf, so a numeric value
 * such as 42L is kept as "42", and null stays null.
 */
package com.fentevan.electronic;

import java.io.Serializable;

public class PaymentRecord implements Serializable {
    private String recordId;
    private String shopId;
    private String planId;
    private String planName;
    private double amount;
    private String currency;
    private String provider;
    private String transactionRef;
    private String status;
    private long createdAt;
    private long startTimestamp;
    /**
     * No check ties this value to startTimestamp; the caller supplies both.
     */
    private long expiryTimestamp;

    /**
     * Used by reflection-based mappers, which then call the setters; fields stay null or zero
     * until set.
     */
    public PaymentRecord() {
    }

    public PaymentRecord(String recordId, String shopId, String planId, String planName, double amount,
                         String provider, String transactionRef, String status,
                         long startTimestamp, long expiryTimestamp) {
        this.recordId = recordId;
        this.shopId = shopId;
        this.planId = planId;
        this.planName = planName;
        this.amount = amount;
        // Not a parameter here; callers can change it only through setCurrency.
        this.currency = "INR";
        this.provider = provider;
        this.transactionRef = transactionRef;
        this.status = status;
        // Taken at construction rather than from the caller, so rebuilding an existing record with
        // this constructor gives it a new creation time; setCreatedAt restores a stored value.
        this.createdAt = System.currentTimeMillis();
        this.startTimestamp = startTimestamp;
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(Object recordId) {
        this.recordId = recordId != null ? String.valueOf(recordId) : null;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(Object shopId) {
        this.shopId = shopId != null ? String.valueOf(shopId) : null;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(Object planId) {
        this.planId = planId != null ? String.valueOf(planId) : null;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(Object planName) {
        this.planName = planName != null ? String.valueOf(planName) : null;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(Object currency) {
        this.currency = currency != null ? String.valueOf(currency) : null;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(Object provider) {
        this.provider = provider != null ? String.valueOf(provider) : null;
    }

    public String getTransactionRef() {
        return transactionRef;
    }

    public void setTransactionRef(Object transactionRef) {
        this.transactionRef = transactionRef != null ? String.valueOf(transactionRef) : null;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(Object status) {
        this.status = status != null ? String.valueOf(status) : null;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public long getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(long expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }
}
