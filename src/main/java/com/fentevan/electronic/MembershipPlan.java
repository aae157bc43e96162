/*
 * Describes one purchasable membership plan: id, display name, price, length in months, optional
 * badge and per-month text, a recommended flag and a list of feature lines. It is a plain data
 * holder with a no-arg constructor and setters. The text setters take any Object and store its
 * String.valueOf form, as MembershipInfo does. Being Serializable, it can be carried in a Bundle
 * or Intent extra.
 */
package com.fentevan.electronic;

import java.io.Serializable;
import java.util.List;

public class MembershipPlan implements Serializable {

    private String planId;
    private String name;
    private double price;
    private int durationMonths;
    private String discountBadge;
    /**
     * Display text kept apart from price; nothing here derives it from price and durationMonths.
     */
    private String perMonthText;
    private boolean isRecommended;
    private List<String> features;

    public MembershipPlan() {
    }

    /**
     * The features list is stored by reference, not copied, so later changes by the caller show up
     * here.
     */
    public MembershipPlan(String planId, String name, double price, int durationMonths, String discountBadge, String perMonthText, boolean isRecommended, List<String> features) {
        this.planId = planId;
        this.name = name;
        this.price = price;
        this.durationMonths = durationMonths;
        this.discountBadge = discountBadge;
        this.perMonthText = perMonthText;
        this.isRecommended = isRecommended;
        this.features = features;
    }

    public String getPlanId() {
        return planId;
    }

    /**
     * A non-string id such as the number 12 becomes "12"; null stays null.
     */
    public void setPlanId(Object planId) {
        this.planId = planId != null ? String.valueOf(planId) : null;
    }

    public String getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name != null ? String.valueOf(name) : null;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getDurationMonths() {
        return durationMonths;
    }

    public void setDurationMonths(int durationMonths) {
        this.durationMonths = durationMonths;
    }

    public String getDiscountBadge() {
        return discountBadge;
    }

    public void setDiscountBadge(Object discountBadge) {
        this.discountBadge = discountBadge != null ? String.valueOf(discountBadge) : null;
    }

    public String getPerMonthText() {
        return perMonthText;
    }

    public void setPerMonthText(Object perMonthText) {
        this.perMonthText = perMonthText != null ? String.valueOf(perMonthText) : null;
    }

    /**
     * With this accessor pair the JavaBean property name is recommended, not isRecommended, which
     * matters to any reflection-based mapper.
     */
    public boolean isRecommended() {
        return isRecommended;
    }

    public void setRecommended(boolean recommended) {
        isRecommended = recommended;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setFeatures(List<String> features) {
        this.features = features;
    }
}
