/*
 * Holds one recorded stock-inward purchase: supplier id and name as entered, invoice number, bill
 * total, bill image path or URL, status, creation time in epoch milliseconds, and its line items.
 * Both filled constructors stamp status "COMPLETED" and the current time, and put defaults in
 * place of some null arguments; the no-argument one creates only the empty item list. The text
 * setters take any Object and store its String.valueOf form, so a number such as 42 is kept as
 * "42" and null stays null.
 */
package com.fentevan.electronic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Purchase implements Serializable {
    private String purchaseId;
    private String supplierId;
    private String supplierNameSnapshot;
    private String invoiceNumber;
    private double totalAmount;
    private String billImageUrl;
    private String status;
    private long createdAt;
    private List<PurchaseItem> items;

    /**
     * Leaves every text field null and the total and createdAt at 0; only items is non-null, so
     * callers can append lines straight away.
     */
    public Purchase() {
        items = new ArrayList<>();
    }

    /**
     * Unlike the seven-argument constructor, this one keeps a null supplierId as null, and always
     * sets an empty bill image and an empty item list.
     */
    public Purchase(String purchaseId, String supplierId, String supplierNameSnapshot, String invoiceNumber, double totalAmount) {
        this.purchaseId = purchaseId;
        this.supplierId = supplierId;
        this.supplierNameSnapshot = supplierNameSnapshot != null ? supplierNameSnapshot : "Wholesale Supplier";
        this.invoiceNumber = invoiceNumber;
        this.totalAmount = totalAmount;
        this.billImageUrl = "";
        this.status = "COMPLETED";
        this.createdAt = System.currentTimeMillis();
        this.items = new ArrayList<>();
    }

    /**
     * A null supplier id, name, image or item list is replaced by "sup_general", "Wholesale
     * Supplier", "" or a new list. A non-null list is stored as the same object, not copied, so
     * later changes to it show in this purchase.
     */
    public Purchase(String purchaseId, String supplierId, String supplierNameSnapshot, String invoiceNumber, double totalAmount, String billImageUrl, List<PurchaseItem> items) {
        this.purchaseId = purchaseId;
        this.supplierId = supplierId != null ? supplierId : "sup_general";
        this.supplierNameSnapshot = supplierNameSnapshot != null ? supplierNameSnapshot : "Wholesale Supplier";
        this.invoiceNumber = invoiceNumber;
        this.totalAmount = totalAmount;
        this.billImageUrl = billImageUrl != null ? billImageUrl : "";
        this.status = "COMPLETED";
        this.createdAt = System.currentTimeMillis();
        this.items = items != null ? items : new ArrayList<>();
    }

    public String getPurchaseId() { return purchaseId; }
    public void setPurchaseId(Object purchaseId) { this.purchaseId = purchaseId != null ? String.valueOf(purchaseId) : null; }

    public String getSupplierId() { return supplierId; }
    public void setSupplierId(Object supplierId) { this.supplierId = supplierId != null ? String.valueOf(supplierId) : null; }

    public String getSupplierNameSnapshot() { return supplierNameSnapshot; }
    public void setSupplierNameSnapshot(Object supplierNameSnapshot) { this.supplierNameSnapshot = supplierNameSnapshot != null ? String.valueOf(supplierNameSnapshot) : null; }

    public String getInvoiceNumber() { return invoiceNumber; }
    public void setInvoiceNumber(Object invoiceNumber) { this.invoiceNumber = invoiceNumber != null ? String.valueOf(invoiceNumber) : null; }

    public double getTotalAmount() { return totalAmount; }
    public void setTotalAmount(double totalAmount) { this.totalAmount = totalAmount; }

    public String getBillImageUrl() { return billImageUrl; }
    public void setBillImageUrl(Object billImageUrl) { this.billImageUrl = billImageUrl != null ? String.valueOf(billImageUrl) : null; }

    public String getStatus() { return status; }
    public void setStatus(Object status) { this.status = status != null ? String.valueOf(status) : null; }

    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public List<PurchaseItem> getItems() { return items; }
    public void setItems(List<PurchaseItem> items) { this.items = items; }
}
