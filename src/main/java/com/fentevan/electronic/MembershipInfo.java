/*
 * Holds one membership record: plan id and name, status, price, and start, expiry and update times
 * in epoch milliseconds, plus derived checks the activity uses to pick its active or expired card.
 * A no-arg constructor and Object-taking setters let a data mapper fill it, turning any stored
 * value into text with String.valueOf. Firebase's @Exclude keeps the computed getters out of what
 * gets written. Activity and day counts are recomputed against the current clock at each call, so
 * the same object can move from active to expired over time.
 */
package com.fentevan.electronic;

import com.google.firebase.database.Exclude;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MembershipInfo implements Serializable {

    private String planId;
    private String planName;
    private String status;
    private double priceAmount;
    private long startTimestamp;
    private long expiryTimestamp;
    private long updatedAt;

    public MembershipInfo() {
    }

    public MembershipInfo(String planName, String status, long expiryTimestamp) {
        this.planId = "plan_1_month";
        this.planName = planName != null ? planName : "1 Month Plan";
        this.status = status != null ? status : "ACTIVE";
        this.priceAmount = 249.0;
        this.startTimestamp = System.currentTimeMillis();
        // A non-positive expiry is replaced by now plus 30 days (2,592,000,000 ms). The L suffixes
        // keep the multiplication in long, since that product overflows int.
        this.expiryTimestamp = expiryTimestamp > 0 ? expiryTimestamp : System.currentTimeMillis() + 30L * 24L * 60L * 60L * 1000L;
        this.updatedAt = System.currentTimeMillis();
    }

    /**
     * Only the strings get defaults; price and timestamps are taken exactly as given, including
     * zero.
     */
    public MembershipInfo(String planId, String planName, String status, double priceAmount, long startTimestamp, long expiryTimestamp) {
        this.planId = planId != null ? planId : "plan_monthly";
        this.planName = planName != null ? planName : "Monthly Plan";
        this.status = status != null ? status : "ACTIVE";
        this.priceAmount = priceAmount;
        this.startTimestamp = startTimestamp;
        this.expiryTimestamp = expiryTimestamp;
        this.updatedAt = System.currentTimeMillis();
    }

    public String getPlanId() {
        return planId;
    }

    /**
     * Any stored type is accepted and turned into text, so a number 3 becomes "3"; null stays
     * null.
     */
    public void setPlanId(Object planId) {
        this.planId = planId != null ? String.valueOf(planId) : null;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(Object planName) {
        this.planName = planName != null ? String.valueOf(planName) : null;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(Object status) {
        this.status = status != null ? String.valueOf(status) : null;
    }

    public double getPriceAmount() {
        return priceAmount;
    }

    public void setPriceAmount(double priceAmount) {
        this.priceAmount = priceAmount;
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

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Exclude
    public boolean isActive() {
        // Needs both an ACTIVE status, ignoring case, and a clock not past expiry; the expiry
        // instant itself still counts as active.
        return "ACTIVE".equalsIgnoreCase(status) && System.currentTimeMillis() <= expiryTimestamp;
    }

    @Exclude
    public int getDaysRemaining() {
        if (!isActive()) {
            return 0;
        }
        long diff = expiryTimestamp - System.currentTimeMillis();
        if (diff <= 0) {
            return 0;
        }
        // Counts whole days, truncated: 36 hours left gives 1, and under 24 hours gives 0 while
        // still active. 86,400,000 ms per day fits in int.
        return (int) (diff / (24 * 60 * 60 * 1000));
    }

    @Exclude
    public String getDaysText() {
        if (!isActive()) {
            // When not active, days since expiry are floored at 1, so an expiry a few hours ago
            // reads (1 Days Ago). A non-ACTIVE status with a future expiry gives a negative count
            // and also shows 1.
            int pastDays = (int) ((System.currentTimeMillis() - expiryTimestamp) / (24 * 60 * 60 * 1000));
            return "(" + Math.max(1, pastDays) + " Days Ago)";
        }
        int daysLeft = getDaysRemaining();
        return "(" + daysLeft + " Days Left)";
    }

    @Exclude
    public String getFormattedExpiryDate() {
        // A new formatter on each call, date only, using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return sdf.format(expiryTimestamp);
    }
}
