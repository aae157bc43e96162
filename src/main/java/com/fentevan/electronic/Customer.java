/*
 * Plain data holder for a customer record. It is Serializable so it can travel in intent extras,
 * and it has a no-arg constructor with getters and setters for Firebase database mapping. Both
 * value constructors turn null text fields into empty strings, start the counters at zero and
 * stamp createdAt and updatedAt with one shared current time; they differ only in the default
 * customerType. Setters take Object and store String.valueOf any non-null value, so a number
 * stored under a text key reads back as text. getInitials is excluded from the database and builds
 * a short badge from the name.
 */
package com.fentevan.electronic;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.Locale;

public class Customer implements Serializable {
    private String customerId;
    private String name;
    private String phone;
    private String alternatePhone;
    private String customerType;
    private String address;
    private String gstin;
    private String remarks;
    private String imageUrl;
    private double currentBalance; // Outstanding due balance (positive = customer owes money)
    private int totalBillsCount;
    private double totalPurchasesAmount;
    private boolean isArchived;
    private long createdAt;
    private long updatedAt;

    /**
     * Used for reflective construction. Fields stay null or zero until setters run, so phone and
     * address can be null here, unlike with the other constructors.
     */
    public Customer() {}

    // Lightweight constructor
    public Customer(String customerId, String name, String phone, double currentBalance) {
        // Type is fixed to Udhaar and every optional text field starts empty rather than null.
        this.customerId = customerId;
        this.name = name;
        this.phone = phone != null ? phone : "";
        this.alternatePhone = "";
        this.customerType = "Udhaar";
        this.address = "";
        this.gstin = "";
        this.remarks = "";
        this.imageUrl = "";
        this.currentBalance = currentBalance;
        this.totalBillsCount = 0;
        this.totalPurchasesAmount = 0.0;
        this.isArchived = false;
        long now = System.currentTimeMillis();
        this.createdAt = now;
        this.updatedAt = now;
    }

    // Complete Constructor
    public Customer(String customerId, String name, String phone, String alternatePhone, 
                    String customerType, String address, String gstin, String remarks, 
                    String imageUrl, double currentBalance) {
        this.customerId = customerId;
        this.name = name;
        this.phone = phone != null ? phone : "";
        this.alternatePhone = alternatePhone != null ? alternatePhone : "";
        // Unlike the lightweight constructor, a null type falls back to Regular rather than
        // Udhaar.
        this.customerType = customerType != null ? customerType : "Regular";
        this.address = address != null ? address : "";
        this.gstin = gstin != null ? gstin : "";
        this.remarks = remarks != null ? remarks : "";
        this.imageUrl = imageUrl != null ? imageUrl : "";
        this.currentBalance = currentBalance;
        this.totalBillsCount = 0;
        this.totalPurchasesAmount = 0.0;
        this.isArchived = false;
        long now = System.currentTimeMillis();
        this.createdAt = now;
        this.updatedAt = now;
    }

    // Getters and Setters
    public String getCustomerId() { return customerId; }
    /**
     * Accepts Object so a stored numeric id such as 42 becomes "42". A null value stays null
     * rather than becoming empty.
     */
    public void setCustomerId(Object customerId) { this.customerId = customerId != null ? String.valueOf(customerId) : null; }

    public String getName() { return name; }
    public void setName(Object name) { this.name = name != null ? String.valueOf(name) : null; }

    public String getPhone() { return phone; }
    /**
     * Unlike the constructors, a null phone is kept as null here.
     */
    public void setPhone(Object phone) { this.phone = phone != null ? String.valueOf(phone) : null; }

    public String getAlternatePhone() { return alternatePhone; }
    public void setAlternatePhone(Object alternatePhone) { this.alternatePhone = alternatePhone != null ? String.valueOf(alternatePhone) : null; }

    public String getCustomerType() { return customerType; }
    public void setCustomerType(Object customerType) { this.customerType = customerType != null ? String.valueOf(customerType) : null; }

    public String getAddress() { return address; }
    public void setAddress(Object address) { this.address = address != null ? String.valueOf(address) : null; }

    public String getGstin() { return gstin; }
    public void setGstin(Object gstin) { this.gstin = gstin != null ? String.valueOf(gstin) : null; }

    public String getRemarks() { return remarks; }
    public void setRemarks(Object remarks) { this.remarks = remarks != null ? String.valueOf(remarks) : null; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(Object imageUrl) { this.imageUrl = imageUrl != null ? String.valueOf(imageUrl) : null; }

    public double getCurrentBalance() { return currentBalance; }
    public void setCurrentBalance(double currentBalance) { this.currentBalance = currentBalance; }

    public int getTotalBillsCount() { return totalBillsCount; }
    public void setTotalBillsCount(int totalBillsCount) { this.totalBillsCount = totalBillsCount; }

    public double getTotalPurchasesAmount() { return totalPurchasesAmount; }
    public void setTotalPurchasesAmount(double totalPurchasesAmount) { this.totalPurchasesAmount = totalPurchasesAmount; }

    public boolean isArchived() { return isArchived; }
    public void setArchived(boolean archived) { isArchived = archived; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    @Exclude
    public String getInitials() {
        // A null or blank name gives C.
        if (name == null || name.trim().isEmpty()) return "C";
        // Splitting the trimmed name on runs of whitespace prevents empty parts when words are
        // separated by several spaces.
        String[] parts = name.trim().split("\\s+");
        if (parts.length >= 2) {
            // Two or more words give the first letters of the first two words, so "fresh mart
            // store" gives FM. The ROOT locale keeps upper-casing independent of the device
            // language.
            return ("" + parts[0].charAt(0) + parts[1].charAt(0)).toUpperCase(Locale.ROOT);
        }
        // A single word gives up to its first two letters, so "zed" gives ZE and a one-letter name
        // gives just that letter.
        return parts[0].substring(0, Math.min(2, parts[0].length())).toUpperCase(Locale.ROOT);
    }
}
