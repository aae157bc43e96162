/*
 * Serializable record of one sale: customer details, pricing, tax, payment figures, status,
 * timestamps and its SaleItem lines. It is passed between screens as an Intent extra. Both value
 * constructors replace null strings with defaults, set status to "COMPLETED" and stamp both
 * timestamps with the current time. The no-arg constructor sets only an empty item list. Text
 * setters take Object and store String.valueOf, so a stored number still loads into a String
 * field. calculateGrossProfit sums the item profits and subtracts the discount.
 */
package com.fentevan.electronic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Firebase Model representing a retail Sale/Invoice.
 */
public class Sale implements Serializable {
    private String saleId, invoiceNumber, customerId, customerNameSnapshot, customerPhoneSnapshot;
    private String discountType, paymentMethod, paymentStatus, transactionRef, notes, status;
    private double subtotal, discount, taxAmount, taxPercent, totalAmount;
    private double amountReceived, outstandingBalance;
    /**
     * Epoch milliseconds taken from System.currentTimeMillis in both value constructors.
     * RecentBillsAdapter formats createdAt for display.
     */
    private long createdAt, updatedAt;
    private List<SaleItem> items;

    /**
     * Leaves every string null and every number zero, including status. calculateGrossProfit
     * therefore returns 0 until status is set to "COMPLETED".
     */
    public Sale() {
        this.items = new ArrayList<>();
    }

    /**
     * Short constructor; the remaining fields get default values.
     */
    public Sale(String saleId, String invoiceNumber, String customerId, String customerNameSnapshot,
                double subtotal, double discount, double totalAmount, String paymentStatus,
                List<SaleItem> items) {
        // The short form fixes tax at zero, discountType at "FIXED" and the method at "Cash". It
        // derives the amount received and outstanding from the status instead of taking them as
        // arguments.
        this.saleId = saleId;
        this.invoiceNumber = invoiceNumber;
        this.customerId = customerId;
        // A null name becomes "Walk-in Customer", the same text RecentBillsAdapter shows for a
        // missing name.
        this.customerNameSnapshot = customerNameSnapshot != null ? customerNameSnapshot : "Walk-in Customer";
        this.customerPhoneSnapshot = "";
        this.subtotal = subtotal;
        this.discount = discount;
        this.discountType = "FIXED";
        this.taxAmount = 0.0;
        this.taxPercent = 0.0;
        this.totalAmount = totalAmount;
        
        // Map payment status to appropriate financials
        this.amountReceived = paymentStatus == null || "Paid".equalsIgnoreCase(paymentStatus) ? totalAmount : 0.0;
        // Derived from status. For a 1500.0 bill marked "Paid" (any case) or with no status, which
        // is stored as "Paid" below, received is 1500.0 and outstanding 0.0. Any other status gives
        // received 0.0 and outstanding 1500.0.
        this.outstandingBalance = totalAmount - this.amountReceived;
        
        this.paymentMethod = "Cash";
        // Storing null as "Paid" matches the amountReceived rule above, which also counts a null
        // status as fully paid.
        this.paymentStatus = paymentStatus != null ? paymentStatus : "Paid";
        this.transactionRef = "";
        this.notes = "";
        this.status = "COMPLETED";
        // Two separate clock reads, so createdAt and updatedAt may differ by a millisecond.
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = System.currentTimeMillis();
        // A non-null list is kept by reference. Null becomes a new empty list, so getItems is
        // non-null after either value constructor.
        this.items = items != null ? items : new ArrayList<>();
    }

    /**
     * Full constructor.
     */
    public Sale(String saleId, String invoiceNumber, String customerId, String customerNameSnapshot, String customerPhoneSnapshot,
                double subtotal, double discount, String discountType, double taxAmount, double taxPercent, double totalAmount,
                double amountReceived, double outstandingBalance, String paymentMethod, String paymentStatus, String transactionRef,
                String notes, List<SaleItem> items) {
        // The full form stores amountReceived and outstandingBalance exactly as passed. For
        // example, total 1000 with 400 received needs 600 outstanding passed by the caller,
        // because nothing here checks it.
        this.saleId = saleId;
        this.invoiceNumber = invoiceNumber;
        this.customerId = customerId;
        this.customerNameSnapshot = customerNameSnapshot != null ? customerNameSnapshot : "Walk-in Customer";
        this.customerPhoneSnapshot = customerPhoneSnapshot != null ? customerPhoneSnapshot : "";
        this.subtotal = subtotal;
        this.discount = discount;
        this.discountType = discountType != null ? discountType : "FIXED";
        this.taxAmount = taxAmount;
        this.taxPercent = taxPercent;
        this.totalAmount = totalAmount;
        this.amountReceived = amountReceived;
        this.outstandingBalance = outstandingBalance;
        this.paymentMethod = paymentMethod != null ? paymentMethod : "Cash";
        this.paymentStatus = paymentStatus != null ? paymentStatus : "Paid";
        this.transactionRef = transactionRef != null ? transactionRef : "";
        this.notes = notes != null ? notes : "";
        // Both value constructors always set this status, whatever arguments they get.
        this.status = "COMPLETED";
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = System.currentTimeMillis();
        this.items = items != null ? items : new ArrayList<>();
    }

    public String getSaleId() { return saleId; }
    /**
     * Text setters accept any Object. For example, a numeric invoice value 1024 read as a Long is
     * stored as "1024". Null stays null, and unlike the constructors no default is applied.
     */
    public void setSaleId(Object saleId) {
        this.saleId = saleId != null ? String.valueOf(saleId) : null;
    }

    public String getInvoiceNumber() { return invoiceNumber; }
    public void setInvoiceNumber(Object num) {
        this.invoiceNumber = num != null ? String.valueOf(num) : null;
    }

    public String getCustomerId() { return customerId; }
    public void setCustomerId(Object customerId) {
        this.customerId = customerId != null ? String.valueOf(customerId) : null;
    }

    public String getCustomerNameSnapshot() { return customerNameSnapshot; }
    public void setCustomerNameSnapshot(Object customerNameSnapshot) {
        this.customerNameSnapshot = customerNameSnapshot != null ? String.valueOf(customerNameSnapshot) : null;
    }

    public String getCustomerPhoneSnapshot() { return customerPhoneSnapshot; }
    public void setCustomerPhoneSnapshot(Object customerPhoneSnapshot) {
        this.customerPhoneSnapshot = customerPhoneSnapshot != null ? String.valueOf(customerPhoneSnapshot) : null;
    }

    public double getSubtotal() { return subtotal; }
    public void setSubtotal(double subtotal) { this.subtotal = subtotal; }

    public double getDiscount() { return discount; }
    public void setDiscount(double discount) { this.discount = discount; }

    public String getDiscountType() { return discountType; }
    public void setDiscountType(Object discountType) {
        this.discountType = discountType != null ? String.valueOf(discountType) : null;
    }

    public double getTaxAmount() { return taxAmount; }
    public void setTaxAmount(double taxAmount) { this.taxAmount = taxAmount; }

    public double getTaxPercent() { return taxPercent; }
    public void setTaxPercent(double taxPercent) { this.taxPercent = taxPercent; }

    public double getTotalAmount() { return totalAmount; }
    public void setTotalAmount(double totalAmount) { this.totalAmount = totalAmount; }

    public double getAmountReceived() { return amountReceived; }
    public void setAmountReceived(double amountReceived) { this.amountReceived = amountReceived; }

    public double getOutstandingBalance() { return outstandingBalance; }
    public void setOutstandingBalance(double outstandingBalance) { this.outstandingBalance = outstandingBalance; }

    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(Object paymentMethod) {
        this.paymentMethod = paymentMethod != null ? String.valueOf(paymentMethod) : null;
    }

    public String getPaymentStatus() { return paymentStatus; }
    public void setPaymentStatus(Object paymentStatus) {
        // A null status stays null here. RecentBillsAdapter then shows it as "Paid".
        this.paymentStatus = paymentStatus != null ? String.valueOf(paymentStatus) : null;
    }

    public String getTransactionRef() { return transactionRef; }
    public void setTransactionRef(Object transactionRef) {
        this.transactionRef = transactionRef != null ? String.valueOf(transactionRef) : null;
    }

    public String getNotes() { return notes; }
    public void setNotes(Object notes) {
        this.notes = notes != null ? String.valueOf(notes) : null;
    }

    public String getStatus() { return status; }
    public void setStatus(Object status) {
        this.status = status != null ? String.valueOf(status) : null;
    }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    public List<SaleItem> getItems() { return items; }
    /**
     * Accepts null, which calculateGrossProfit treats as no items.
     */
    public void setItems(List<SaleItem> items) { this.items = items; }

    /**
     * Helper to calculate total gross profit for a completed bill.
     */
    public double calculateGrossProfit() {
        // Status is compared case-insensitively, so "completed" also counts. A null or any other
        // status gives 0.
        if (!"COMPLETED".equalsIgnoreCase(status)) return 0;
        double itemsProfit = 0;
        if (items != null) {
            for (SaleItem item : items) {
                itemsProfit += item.getProfit();
            }
        }
        // The discount is subtracted as a flat amount whatever discountType says, and tax is not
        // involved. For example, item profits of 300 and 200 with a discount of 100 give 400.
        return itemsProfit - discount;
    }
}
