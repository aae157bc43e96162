/*
 * Formats an amount with the en-IN currency format and forces a leading rupee sign, replacing any
 * INR or Rs. prefix the platform produces.
 */
package com.fentevan.electronic;

import java.text.NumberFormat;
import java.util.Locale;

public class IndianCurrencyUtils {

    public static String formatRupee(double amount) {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en", "IN"));
            String result = format.format(amount);
            // Normalise the currency prefix to the Rupee symbol
            result = result.replace("INR", "₹").replace("Rs.", "₹").trim();
            // A negative amount already reads "-₹50.00".
            if (!result.startsWith("₹") && !result.startsWith("-₹")) {
                result = "₹" + result;
            }
            return result;
        } catch (Exception e) {
            // If formatting throws, a rupee sign with two decimals is used, without Indian digit
            // grouping.
            return String.format(Locale.getDefault(), "₹%.2f", amount);
        }
    }
}
