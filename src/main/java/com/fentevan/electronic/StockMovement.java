/*
 * Holds one record of a product's stock change: the quantity before, the change and the quantity
 * after, plus the unit, reason, notes, reference type and id, actor and creation time. The full
 * constructor fills defaults for null optional text and stamps createdAt from the device clock.
 * The no-argument constructor and the setters let an instance be filled field by field. The
 * Object-typed setters convert any non-null value to its String form, so values that arrive as
 * numbers or other types still land in the String fields.
 */
package com.fentevan.electronic;

import java.io.Serializable;

public class StockMovement implements Serializable {

    private String movementId;
    private String productId;
    private String productNameSnapshot;
    private String movementType;
    private double quantityBefore;
    private double quantityChange;
    private double quantityAfter;
    private String stockUnit;
    private String reason;
    private String notes;
    private String referenceType;
    private String referenceId;
    private String actorId;
    private long createdAt;

    /**
     * Leaves every String null and every number 0, createdAt included; none of the full
     * constructor's defaults apply.
     */
    public StockMovement() {
    }

    /**
     * The three quantities are stored as passed; nothing here checks that before plus change
     * equals after.
     */
    public StockMovement(String movementId, String productId, String productNameSnapshot,
                         String movementType, double quantityBefore, double quantityChange,
                         double quantityAfter, String stockUnit, String reason,
                         String notes, String referenceType, String referenceId, String actorId) {
        this.movementId = movementId;
        this.productId = productId;
        this.productNameSnapshot = productNameSnapshot;
        this.movementType = movementType;
        this.quantityBefore = quantityBefore;
        this.quantityChange = quantityChange;
        this.quantityAfter = quantityAfter;
        // Only these six optional fields get defaults; a null movementId, productId, name snapshot
        // or movement type is kept as null.
        this.stockUnit = stockUnit != null ? stockUnit : "Pcs";
        this.reason = reason != null ? reason : "Physical Stock Correction";
        this.notes = notes != null ? notes : "";
        this.referenceType = referenceType != null ? referenceType : "MANUAL_ADJUSTMENT";
        this.referenceId = referenceId != null ? referenceId : "";
        this.actorId = actorId != null ? actorId : "Store Manager";
        // Milliseconds since the epoch at construction time; setCreatedAt can replace it.
        this.createdAt = System.currentTimeMillis();
    }

    public String getMovementId() {
        return movementId;
    }

    /**
     * Accepts any type: a numeric id 42 is stored as "42", and null stays null.
     */
    public void setMovementId(Object movementId) {
        this.movementId = movementId != null ? String.valueOf(movementId) : null;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(Object productId) {
        this.productId = productId != null ? String.valueOf(productId) : null;
    }

    public String getProductNameSnapshot() {
        return productNameSnapshot;
    }

    public void setProductNameSnapshot(Object productNameSnapshot) {
        this.productNameSnapshot = productNameSnapshot != null ? String.valueOf(productNameSnapshot) : null;
    }

    public String getMovementType() {
        return movementType;
    }

    public void setMovementType(Object movementType) {
        this.movementType = movementType != null ? String.valueOf(movementType) : null;
    }

    public double getQuantityBefore() {
        return quantityBefore;
    }

    public void setQuantityBefore(double quantityBefore) {
        this.quantityBefore = quantityBefore;
    }

    public double getQuantityChange() {
        return quantityChange;
    }

    public void setQuantityChange(double quantityChange) {
        this.quantityChange = quantityChange;
    }

    public double getQuantityAfter() {
        return quantityAfter;
    }

    public void setQuantityAfter(double quantityAfter) {
        this.quantityAfter = quantityAfter;
    }

    public String getStockUnit() {
        return stockUnit;
    }

    /**
     * Unlike the constructor, the setters apply no defaults, so a null unit stays null instead of
     * becoming "Pcs".
     */
    public void setStockUnit(Object stockUnit) {
        this.stockUnit = stockUnit != null ? String.valueOf(stockUnit) : null;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(Object reason) {
        this.reason = reason != null ? String.valueOf(reason) : null;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(Object notes) {
        this.notes = notes != null ? String.valueOf(notes) : null;
    }

    public String getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(Object referenceType) {
        this.referenceType = referenceType != null ? String.valueOf(referenceType) : null;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(Object referenceId) {
        this.referenceId = referenceId != null ? String.valueOf(referenceId) : null;
    }

    public String getActorId() {
        return actorId;
    }

    public void setActorId(Object actorId) {
        this.actorId = actorId != null ? String.valueOf(actorId) : null;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Replaces the stamp set by the full constructor; after the no-argument constructor, this is
     * the only way createdAt moves off 0.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
