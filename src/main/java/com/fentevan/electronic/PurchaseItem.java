/*
 * One line of a purchase bill: a product reference with its name, the quantity brought in, its
 * stock unit, the unit cost and the line total. The total is computed as quantity times unit cost
 * in the constructor and again whenever either factor is set, while setTotalPrice stores a value
 * as given.
 */
package com.fentevan.electronic;

import java.io.Serializable;

public class PurchaseItem implements Serializable {
    private String productId;
    private String productName;
    private double quantity;
    private String stockUnit;
    private double purchasePrice;
    private double totalPrice;

    public PurchaseItem() {}

    /**
     * A null unit becomes "Pcs". Example: quantity 2.5 at 40.0 gives a totalPrice of 100.0.
     */
    public PurchaseItem(String productId, String productName, double quantity, String stockUnit, double purchasePrice) {
        this.productId = productId;
        this.productName = productName;
        this.quantity = quantity;
        this.stockUnit = stockUnit != null ? stockUnit : "Pcs";
        this.purchasePrice = purchasePrice;
        this.totalPrice = quantity * purchasePrice;
    }

    public String getProductId() { return productId; }
    public void setProductId(Object productId) { this.productId = productId != null ? String.valueOf(productId) : null; }

    public String getProductName() { return productName; }
    public void setProductName(Object productName) { this.productName = productName != null ? String.valueOf(productName) : null; }

    public double getQuantity() { return quantity; }
    /**
     * Recomputes the total from the current unit cost; with a cost of 10, setting quantity 3 gives
     * 30.
     */
    public void setQuantity(double quantity) { 
        this.quantity = quantity; 
        this.totalPrice = this.purchasePrice * quantity; 
    }

    public String getStockUnit() { return stockUnit; }
    public void setStockUnit(Object stockUnit) { this.stockUnit = stockUnit != null ? String.valueOf(stockUnit) : null; }

    public double getPurchasePrice() { return purchasePrice; }
    /**
     * Recomputes the total from the current quantity; with quantity 3, setting the cost to 12
     * gives 36.
     */
    public void setPurchasePrice(double purchasePrice) { 
        this.purchasePrice = purchasePrice; 
        this.totalPrice = this.quantity * purchasePrice; 
    }

    public double getTotalPrice() { return totalPrice; }
    public void setTotalPrice(double totalPrice) { this.totalPrice = totalPrice; }
}
