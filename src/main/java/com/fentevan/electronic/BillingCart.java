/*
 * Holds the one in-progress bill shared across screens: the chosen customer, the line items, and
 * the discount, tax, notes and payment settings. Screens add and adjust lines by product id or by
 * index, and totals are recomputed from the items on every call rather than cached. Money is
 * computed with BigDecimal from the double fields, and each returned amount is rounded to two
 * places half-up. Subtotal, discount and tax are therefore each rounded before the grand total
 * combines them.
 */
package com.fentevan.electronic;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class BillingCart {

    /**
     * Created lazily on the first getInstance call; only that creation is synchronized.
     */
    private static BillingCart instance;

    private Customer selectedCustomer;
    /**
     * getItems returns this list directly, so callers that modify the returned list change the
     * cart itself.
     */
    private final List<SaleItem> items;

    private double discountValue = 0.0;
    /**
     * getCalculatedDiscount treats any value other than "PERCENT" (in any case) as a fixed amount.
     */
    private String discountType = "FIXED"; // "FIXED" or "PERCENT"
    /**
     * Applied only when isTaxEnabled is true. clearCart does not reset it, so a rate set for one
     * bill carries into the next.
     */
    private double taxPercent = 18.0;      // Default 18%
    private boolean isTaxEnabled = false;
    private String notes = "";
    private String paymentMethod = "Cash";

    private BillingCart() {
        items = new ArrayList<>();
        resetCustomerToWalkIn();
    }

    public static synchronized BillingCart getInstance() {
        if (instance == null) {
            instance = new BillingCart();
        }
        return instance;
    }

    /**
     * Creates a new placeholder Customer with id "c_walkin" on each call.
     */
    public void resetCustomerToWalkIn() {
        selectedCustomer = new Customer("c_walkin", "Walk-in Customer", "", 0.0);
    }

    public Customer getSelectedCustomer() {
        return selectedCustomer;
    }

    /**
     * A null argument resets to the walk-in placeholder, so this setter never leaves the selected
     * customer null.
     */
    public void setSelectedCustomer(Customer customer) {
        if (customer != null) {
            this.selectedCustomer = customer;
        } else {
            resetCustomerToWalkIn();
        }
    }

    public List<SaleItem> getItems() {
        return items;
    }

    /**
     * Product ids are compared ignoring case, here and in addProduct and removeProduct. Returns
     * 0.0 for a null id or a product not in the cart.
     */
    public double getItemQuantity(String productId) {
        if (productId == null) return 0.0;
        for (SaleItem item : items) {
            if (productId.equalsIgnoreCase(item.getProductId())) {
                return item.getQuantity();
            }
        }
        return 0.0;
    }

    /**
     * Removes one unit from the first matching line. A line at 1.0 or less is dropped entirely, so
     * a quantity of 0.5 disappears instead of going negative.
     */
    public void removeProduct(Product product) {
        if (product == null) return;
        for (int i = 0; i < items.size(); i++) {
            if (product.getProductId().equalsIgnoreCase(items.get(i).getProductId())) {
                double currentQty = items.get(i).getQuantity();
                if (currentQty <= 1.0) {
                    items.remove(i);
                } else {
                    items.get(i).setQuantity(currentQty - 1.0);
                }
                return;
            }
        }
    }

    /**
     * A product already in the cart gains one unit on its existing line. Otherwise a new line
     * starts at quantity 1 with the product's current selling and purchase prices.
     */
    public void addProduct(Product product) {
        if (product == null) return;
        for (SaleItem item : items) {
            if (product.getProductId().equalsIgnoreCase(item.getProductId())) {
                item.setQuantity(item.getQuantity() + 1.0);
                return;
            }
        }
        // A null SKU is replaced with "LED001" and a null stock unit with "Pcs".
        SaleItem newItem = new SaleItem(
            product.getProductId(),
            product.getName(),
            product.getSku() != null ? product.getSku() : "LED001",
            product.getStockUnit() != null ? product.getStockUnit() : "Pcs",
            1.0,
            product.getSellingPrice(),
            product.getPurchasePrice()
        );
        items.add(newItem);
    }

    /**
     * Out-of-range indexes are ignored. A quantity of zero or less removes the line, which shifts
     * every later index down by one.
     */
    public void updateQuantity(int index, double newQty) {
        if (index >= 0 && index < items.size()) {
            if (newQty <= 0.0) {
                items.remove(index);
            } else {
                items.get(index).setQuantity(newQty);
            }
        }
    }

    public void removeItem(int index) {
        if (index >= 0 && index < items.size()) {
            items.remove(index);
        }
    }

    /**
     * Resets the items and the per-bill settings, but not the selected customer or taxPercent;
     * callers reset the customer separately.
     */
    public void clearCart() {
        items.clear();
        discountValue = 0.0;
        discountType = "FIXED";
        isTaxEnabled = false;
        notes = "";
        paymentMethod = "Cash";
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(double discountValue) {
        this.discountValue = discountValue;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public double getTaxPercent() {
        return taxPercent;
    }

    public void setTaxPercent(double taxPercent) {
        this.taxPercent = taxPercent;
    }

    public boolean isTaxEnabled() {
        return isTaxEnabled;
    }

    public void setTaxEnabled(boolean taxEnabled) {
        isTaxEnabled = taxEnabled;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes != null ? notes : "";
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Sums quantity times unit price exactly and rounds once at the end: 2.5 × 99.99 = 249.975
     * becomes 249.98.
     */
    public double getItemsTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (SaleItem item : items) {
            BigDecimal qty = BigDecimal.valueOf(item.getQuantity());
            BigDecimal price = BigDecimal.valueOf(item.getUnitPrice());
            total = total.add(qty.multiply(price));
        }
        return total.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A percent rate is first rounded to four places: 12.345% gives 0.1235, so 1000.00 yields
     * 123.50. The result is capped at the subtotal, so a fixed 1500 on 1000.00 returns 1000.00.
     */
    public double getCalculatedDiscount() {
        BigDecimal subtotal = BigDecimal.valueOf(getItemsTotal());
        if (subtotal.compareTo(BigDecimal.ZERO) <= 0) return 0.0;

        BigDecimal discount = BigDecimal.ZERO;
        if ("PERCENT".equalsIgnoreCase(discountType)) {
            BigDecimal rate = BigDecimal.valueOf(discountValue)
                    .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
            discount = subtotal.multiply(rate);
        } else {
            discount = BigDecimal.valueOf(discountValue);
        }

        if (discount.compareTo(subtotal) > 0) {
            discount = subtotal;
        }
        return discount.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Tax applies to the amount after discount: a subtotal of 1000.00 with a 10% discount leaves
     * 900.00, and 18% of that is 162.00. No tax is charged when tax is disabled or the discount
     * consumes the whole subtotal.
     */
    public double getCalculatedTax() {
        if (!isTaxEnabled) return 0.0;
        BigDecimal subtotal = BigDecimal.valueOf(getItemsTotal());
        BigDecimal discount = BigDecimal.valueOf(getCalculatedDiscount());
        BigDecimal taxable = subtotal.subtract(discount);

        if (taxable.compareTo(BigDecimal.ZERO) <= 0) return 0.0;

        BigDecimal taxRate = BigDecimal.valueOf(taxPercent)
                .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
        BigDecimal taxAmt = taxable.multiply(taxRate);
        return taxAmt.setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Continuing that example, 1000.00 − 100.00 + 162.00 = 1062.00; the result is clamped at zero.
     */
    public double getGrandTotal() {
        BigDecimal subtotal = BigDecimal.valueOf(getItemsTotal());
        BigDecimal discount = BigDecimal.valueOf(getCalculatedDiscount());
        BigDecimal tax = BigDecimal.valueOf(getCalculatedTax());
        BigDecimal total = subtotal.subtract(discount).add(tax);
        return Math.max(0.0, total.setScale(2, RoundingMode.HALF_UP).doubleValue());
    }

    /**
     * Counts lines, not units: three of one product counts as 1.
     */
    public int getItemCount() {
        return items.size();
    }
}
