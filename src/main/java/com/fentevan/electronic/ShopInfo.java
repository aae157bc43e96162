/*
 * Serializable holder for a shop's profile. It is written to and read from Firebase Realtime
 * Database and passed as an Intent extra. Every String setter accepts any Object and stores
 * String.valueOf of a non-null value, so a number stored as 42 reads back as "42", while null
 * stays null. The five-argument constructor swaps in defaults for some null arguments and stamps
 * the creation time; the empty constructor leaves every field unset.
 */
package com.fentevan.electronic;

import java.io.Serializable;

public class ShopInfo implements Serializable {
    private String shopId;
    private String shopName;
    private String ownerName;
    private String phone;
    private String address;
    private String whatsapp;
    private String logoPath;
    private String gstin;
    private String currencySymbol;
    private long createdAt;

    public ShopInfo() {
        // Firebase Realtime Database empty constructor
    }

    /**
     * shopId is stored as given, even when null. The ₹ currency default and the timestamp exist
     * only on this path; whatsapp, logoPath and gstin stay null.
     */
    public ShopInfo(String shopId, String shopName, String ownerName, String phone, String address) {
        this.shopId = shopId;
        this.shopName = shopName != null ? shopName : "My Electrical Shop";
        this.ownerName = ownerName != null ? ownerName : "Shop Owner";
        this.phone = phone != null ? phone : "";
        this.address = address != null ? address : "";
        this.currencySymbol = "₹";
        this.createdAt = System.currentTimeMillis();
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(Object shopId) {
        this.shopId = shopId != null ? String.valueOf(shopId) : null;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(Object shopName) {
        this.shopName = shopName != null ? String.valueOf(shopName) : null;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(Object ownerName) {
        this.ownerName = ownerName != null ? String.valueOf(ownerName) : null;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(Object phone) {
        this.phone = phone != null ? String.valueOf(phone) : null;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(Object address) {
        this.address = address != null ? String.valueOf(address) : null;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(Object whatsapp) {
        this.whatsapp = whatsapp != null ? String.valueOf(whatsapp) : null;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(Object logoPath) {
        this.logoPath = logoPath != null ? String.valueOf(logoPath) : null;
    }

    /**
     * Only gstin falls back to "" on read; every other String getter can return null.
     */
    public String getGstin() {
        return gstin != null ? gstin : "";
    }

    public void setGstin(Object gstin) {
        this.gstin = gstin != null ? String.valueOf(gstin) : null;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(Object currencySymbol) {
        this.currencySymbol = currencySymbol != null ? String.valueOf(currencySymbol) : null;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Holds milliseconds since the epoch, matching the System.currentTimeMillis value the
     * constructor sets.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
