/*
 * One line of a sale: product id, name, SKU, unit, quantity, unit price and cost price. totalPrice
 * is kept at quantity × unitPrice by the value constructors and by the quantity and price setters.
 * getProfit computes the margin on demand and is excluded from Firebase serialization.
 * Sale.calculateGrossProfit adds up getProfit across its items.
 */
package com.fentevan.electronic;

import com.google.firebase.database.Exclude;

import java.io.Serializable;

/**
 * Firebase Embedded Sale Item Model representing individual line item details.
 */
public class SaleItem implements Serializable {
    private String productId, productNameSnapshot, sku, stockUnit;
    private double quantity, unitPrice, costPriceSnapshot, totalPrice;

    /**
     * Leaves strings null and numbers zero, so totalPrice stays 0 until the quantity or price
     * setters run.
     */
    public SaleItem() {}

    /**
     * Short constructor with default SKU and unit.
     */
    public SaleItem(String productId, String productNameSnapshot, double quantity, double unitPrice, double costPriceSnapshot) {
        this.productId = productId;
        this.productNameSnapshot = productNameSnapshot;
        // The short form sets a fixed placeholder SKU and the unit "Pcs".
        this.sku = "LED001";
        this.stockUnit = "Pcs";
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.costPriceSnapshot = costPriceSnapshot;
        // Derived from the arguments, for example 3 × 250.0 = 750.0.
        this.totalPrice = quantity * unitPrice;
    }

    /**
     * Full constructor.
     */
    public SaleItem(String productId, String productNameSnapshot, String sku, String stockUnit,
                    double quantity, double unitPrice, double costPriceSnapshot) {
        this.productId = productId;
        this.productNameSnapshot = productNameSnapshot;
        // Null SKU becomes an empty string and a null unit becomes "Pcs".
        this.sku = sku != null ? sku : "";
        this.stockUnit = stockUnit != null ? stockUnit : "Pcs";
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.costPriceSnapshot = costPriceSnapshot;
        this.totalPrice = quantity * unitPrice;
    }

    public String getProductId() { return productId; }
    public void setProductId(Object productId) {
        this.productId = productId != null ? String.valueOf(productId) : null;
    }

    public String getProductNameSnapshot() { return productNameSnapshot; }
    public void setProductNameSnapshot(Object productNameSnapshot) {
        this.productNameSnapshot = productNameSnapshot != null ? String.valueOf(productNameSnapshot) : null;
    }

    public String getSku() { return sku; }
    public void setSku(Object sku) {
        this.sku = sku != null ? String.valueOf(sku) : null;
    }

    public String getStockUnit() { return stockUnit; }
    public void setStockUnit(Object stockUnit) {
        this.stockUnit = stockUnit != null ? String.valueOf(stockUnit) : null;
    }

    public double getQuantity() { return quantity; }
    public void setQuantity(double quantity) { 
        this.quantity = quantity;
        // Recomputes totalPrice with the current unitPrice. Any value set earlier through
        // setTotalPrice is overwritten by this or by setUnitPrice.
        this.totalPrice = this.unitPrice * quantity;
    }

    public double getUnitPrice() { return unitPrice; }
    public void setUnitPrice(double unitPrice) { 
        this.unitPrice = unitPrice;
        this.totalPrice = this.quantity * unitPrice;
    }

    public double getCostPriceSnapshot() { return costPriceSnapshot; }
    public void setCostPriceSnapshot(double costPriceSnapshot) { this.costPriceSnapshot = costPriceSnapshot; }

    public double getTotalPrice() { return totalPrice; }
    /**
     * Stores the value as given, without checking it against quantity × unitPrice.
     */
    public void setTotalPrice(double totalPrice) { this.totalPrice = totalPrice; }

    /**
     * Derived profit of this line item; kept out of Firebase serialization via @Exclude.
     */
    @Exclude
    public double getProfit() {
        // Uses unitPrice and quantity, not totalPrice. For example, (250 − 180) × 3 = 210, and the
        // result is negative when an item sells below cost.
        return (unitPrice - costPriceSnapshot) * quantity;
    }
}
