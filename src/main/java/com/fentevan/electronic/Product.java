/*
 * Holds one inventory item's catalogue, pricing and stock fields as a Serializable bean that
 * Firebase Realtime Database can fill through the empty constructor and setters. The two
 * constructors apply defaults for missing text. Text setters accept Object and store its string
 * form, and setName keeps normalizedName in step with name. Methods marked @Exclude derive stock
 * status, margin and a formatted quantity from the stored fields, and Firebase leaves them out of
 * the saved record.
 */
package com.fentevan.electronic;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.util.Locale;

public class Product implements Serializable {

    private String productId;
    private String name;
    /**
     * Lowercased (Locale.ROOT) and trimmed copy of name, e.g. "  Copper Wire " becomes "copper
     * wire"; both constructors and setName derive it, and getNormalizedName fills it in when it is
     * null.
     */
    private String normalizedName;
    private String brand;
    private String categoryId;
    /**
     * Category name stored on the product itself; both constructors default it to "Electrical
     * Accessories" when none is given.
     */
    private String categoryNameSnapshot;
    private String sku;
    private String barcode;
    private String description;
    private String imageUrl;
    private double purchasePrice;
    private double sellingPrice;
    private double mrp;
    private double defaultDiscountPercent;
    /**
     * Kept as double so stock can be fractional, such as 2.5 of a length unit;
     * getFormattedQuantity prints whole and fractional values differently.
     */
    private double stockQuantity;
    private String stockUnit;
    private double reorderLevel;
    private String storageLocation;
    private boolean isArchived;
    /**
     * Milliseconds from System.currentTimeMillis, set to the same instant by both constructors; no
     * setter touches updatedAt on its own, so code that edits a product must set it explicitly.
     */
    private long createdAt;
    private long updatedAt;

    // Mandatory empty constructor for Firebase
    public Product() {
    }

    // Short constructor: MRP defaults to the selling price, category to "Electrical Accessories"
    public Product(String productId, String name, String sku, String brand, double stockQuantity, String stockUnit, double reorderLevel, double purchasePrice, double sellingPrice) {
        // Leaves categoryId, barcode, description, imageUrl and storageLocation null, whereas the
        // full constructor turns missing values into defaults; a null brand becomes "" and a null
        // unit "Pcs".
        this.productId = productId;
        this.name = name;
        this.normalizedName = name != null ? name.toLowerCase(Locale.ROOT).trim() : "";
        this.sku = sku;
        this.brand = brand != null ? brand : "";
        this.stockQuantity = stockQuantity;
        this.stockUnit = stockUnit != null ? stockUnit : "Pcs";
        this.reorderLevel = reorderLevel;
        this.purchasePrice = purchasePrice;
        this.sellingPrice = sellingPrice;
        this.mrp = sellingPrice;
        this.defaultDiscountPercent = 0.0;
        this.categoryNameSnapshot = "Electrical Accessories";
        this.isArchived = false;
        long now = System.currentTimeMillis();
        this.createdAt = now;
        this.updatedAt = now;
    }

    public Product(String productId, String name, String brand, String categoryId, String categoryNameSnapshot, 
                   String sku, String barcode, String description, String imageUrl, 
                   double purchasePrice, double sellingPrice, double mrp, double defaultDiscountPercent, 
                   double stockQuantity, String stockUnit, double reorderLevel, String storageLocation, 
                   boolean isArchived) {
        this.productId = productId;
        this.name = name;
        this.normalizedName = name != null ? name.toLowerCase(Locale.ROOT).trim() : "";
        this.brand = brand != null ? brand : "";
        this.categoryId = categoryId != null ? categoryId : "cat_general";
        this.categoryNameSnapshot = categoryNameSnapshot != null ? categoryNameSnapshot : "Electrical Accessories";
        this.sku = sku;
        this.barcode = barcode != null ? barcode : "";
        this.description = description != null ? description : "";
        this.imageUrl = imageUrl != null ? imageUrl : "";
        this.purchasePrice = purchasePrice;
        this.sellingPrice = sellingPrice;
        // A zero or negative MRP falls back to the selling price: mrp 0 with sellingPrice 250
        // stores 250.
        this.mrp = mrp > 0 ? mrp : sellingPrice;
        this.defaultDiscountPercent = defaultDiscountPercent;
        this.stockQuantity = stockQuantity;
        this.stockUnit = stockUnit != null ? stockUnit : "Pcs";
        this.reorderLevel = reorderLevel;
        this.storageLocation = storageLocation != null ? storageLocation : "";
        this.isArchived = isArchived;
        long now = System.currentTimeMillis();
        this.createdAt = now;
        this.updatedAt = now;
    }

    // Getters & Setters; text setters accept any value and store its string form

    public String getProductId() {
        return productId;
    }

    public void setProductId(Object productId) {
        // String.valueOf turns any non-null value into text, so a number read back as a Long 1001
        // is stored as "1001"; null stays null rather than becoming "null".
        this.productId = productId != null ? String.valueOf(productId) : null;
    }

    public String getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name != null ? String.valueOf(name) : null;
        // Recomputed here so normalizedName follows every name change; a later setNormalizedName
        // call can still replace it, and a null name leaves it as "".
        this.normalizedName = this.name != null ? this.name.toLowerCase(Locale.ROOT).trim() : "";
    }

    public String getNormalizedName() {
        // If normalizedName is missing, calculate it from name
        if (normalizedName == null && name != null) {
            normalizedName = name.toLowerCase(Locale.ROOT).trim();
        }
        return normalizedName;
    }

    public void setNormalizedName(Object normalizedName) {
        this.normalizedName = normalizedName != null ? String.valueOf(normalizedName) : null;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(Object brand) {
        this.brand = brand != null ? String.valueOf(brand) : null;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Object categoryId) {
        this.categoryId = categoryId != null ? String.valueOf(categoryId) : null;
    }

    public String getCategoryNameSnapshot() {
        return categoryNameSnapshot;
    }

    public void setCategoryNameSnapshot(Object categoryNameSnapshot) {
        this.categoryNameSnapshot = categoryNameSnapshot != null ? String.valueOf(categoryNameSnapshot) : null;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(Object sku) {
        this.sku = sku != null ? String.valueOf(sku) : null;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(Object barcode) {
        this.barcode = barcode != null ? String.valueOf(barcode) : null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(Object description) {
        this.description = description != null ? String.valueOf(description) : null;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(Object imageUrl) {
        this.imageUrl = imageUrl != null ? String.valueOf(imageUrl) : null;
    }

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public double getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(double sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public double getMrp() {
        return mrp;
    }

    public void setMrp(double mrp) {
        this.mrp = mrp;
    }

    public double getDefaultDiscountPercent() {
        return defaultDiscountPercent;
    }

    public void setDefaultDiscountPercent(double defaultDiscountPercent) {
        this.defaultDiscountPercent = defaultDiscountPercent;
    }

    public double getStockQuantity() {
        return stockQuantity;
    }

    public void setStockQuantity(double stockQuantity) {
        this.stockQuantity = stockQuantity;
    }

    public String getStockUnit() {
        return stockUnit;
    }

    public void setStockUnit(Object stockUnit) {
        this.stockUnit = stockUnit != null ? String.valueOf(stockUnit) : null;
    }

    public double getReorderLevel() {
        return reorderLevel;
    }

    public void setReorderLevel(double reorderLevel) {
        this.reorderLevel = reorderLevel;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(Object storageLocation) {
        this.storageLocation = storageLocation != null ? String.valueOf(storageLocation) : null;
    }

    public boolean isArchived() {
        return isArchived;
    }

    public void setArchived(boolean archived) {
        isArchived = archived;
    }

    @Override
    public String toString() {
        // Returns the name alone, which is null when no name was set.
        return name;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    // ==========================================
    // Calculated Utility Functions (Excluded from DB)
    // ==========================================

    @Exclude
    public boolean isOutOfStock() {
        // Zero and negative stock both count as out of stock.
        return stockQuantity <= 0.0;
    }

    @Exclude
    public boolean isLowStock() {
        // Zero is excluded so a product is never both low and out of stock; with reorderLevel 5,
        // stock 3 and stock 5 are low, stock 6 is not, and reorderLevel 0 never yields low stock.
        return stockQuantity > 0.0 && stockQuantity <= reorderLevel;
    }

    @Exclude
    public String getStockStatusText() {
        // Checks run in priority order: an archived product reads "Archived" even with zero stock,
        // and out of stock is tested before low stock.
        if (isArchived) return "Archived";
        if (isOutOfStock()) return "Out of Stock";
        if (isLowStock()) return "Low Stock";
        return "In Stock";
    }

    @Exclude
    public double getGrossMargin() {
        return sellingPrice - purchasePrice;
    }

    @Exclude
    public double getMarginPercentage() {
        // A zero or negative selling price returns 0 instead of dividing by it; otherwise
        // sellingPrice 200 and purchasePrice 150 give (50 / 200) * 100 = 25.0.
        if (sellingPrice <= 0) return 0.0;
        return ((sellingPrice - purchasePrice) / sellingPrice) * 100.0;
    }

    @Exclude
    public String getFormattedQuantity() {
        // A value equal to its long cast counts as whole: 12.0 prints "12 Pcs", while 2.5 with a
        // null unit prints "2.50 Mtr", since the fallback unit differs between the branches;
        // Locale.getDefault decides digits and decimal separator.
        if (stockQuantity == (long) stockQuantity) {
            return String.format(Locale.getDefault(), "%d %s", (long) stockQuantity, stockUnit != null ? stockUnit : "Pcs");
        } else {
            return String.format(Locale.getDefault(), "%.2f %s", stockQuantity, stockUnit != null ? stockUnit : "Mtr");
        }
    }
}
