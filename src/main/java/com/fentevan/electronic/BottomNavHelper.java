/*
 * Wires the five bottom navigation items on whichever activity includes that bar. currentTab names
 * the tab already shown, and tapping it does nothing, except on the billing tab in
 * CreateBillActivity, where it resets the bill flow. Leaving for another tab finishes the current
 * screen, except MainActivity. Home relaunches MainActivity with CLEAR_TOP, and More opens
 * settings without finishing the caller.
 */
package com.fentevan.electronic;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class BottomNavHelper {

    /**
     * Call after setContentView. Items missing from the layout are skipped. currentTab is compared
     * ignoring case, so "billing" matches BILLING, and a null currentTab makes every tab navigate.
     */
    public static void setupBottomNav(Activity activity, String currentTab) {
        if (activity == null) return;

        View navHome = activity.findViewById(R.id.nav_item_home);
        View navBilling = activity.findViewById(R.id.nav_item_billing);
        View navProducts = activity.findViewById(R.id.nav_item_products);
        View navCustomers = activity.findViewById(R.id.nav_item_customers);
        View navMore = activity.findViewById(R.id.nav_item_more);

        // Home
        if (navHome != null) {
            navHome.setOnClickListener(v -> {
                if (!"HOME".equalsIgnoreCase(currentTab)) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    // If MainActivity is already in the task, the screens above it are cleared
                    // instead of a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    // Passing 0 for both animations makes the tab switch instant.
                    activity.overridePendingTransition(0, 0);
                    // MainActivity is never finished, so it stays as the base screen that Home
                    // returns to.
                    if (!(activity instanceof MainActivity)) {
                        activity.finish();
                    }
                }
            });
        }

        // Create Bill
        if (navBilling != null) {
            navBilling.setOnClickListener(v -> {
                if (!"BILLING".equalsIgnoreCase(currentTab)) {
                    Intent intent = new Intent(activity, CreateBillActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                    if (!(activity instanceof MainActivity)) {
                        activity.finish();
                    }
                } else {
                    // Tapping the billing tab while already billing restarts the flow in place
                    // instead of relaunching the activity.
                    if (activity instanceof CreateBillActivity) {
                        ((CreateBillActivity) activity).resetToStepOne();
                    }
                }
            });
        }

        // Products
        if (navProducts != null) {
            navProducts.setOnClickListener(v -> {
                if (!"PRODUCTS".equalsIgnoreCase(currentTab)) {
                    Intent intent = new Intent(activity, ProductListActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                    if (!(activity instanceof MainActivity)) {
                        activity.finish();
                    }
                }
            });
        }

        // Customers
        if (navCustomers != null) {
            navCustomers.setOnClickListener(v -> {
                if (!"CUSTOMERS".equalsIgnoreCase(currentTab)) {
                    Intent intent = new Intent(activity, CustomerListActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                    if (!(activity instanceof MainActivity)) {
                        activity.finish();
                    }
                }
            });
        }

        // More
        if (navMore != null) {
            // Unlike the other tabs, More does not finish the caller, so Back returns from
            // settings to the screen it was opened from.
            navMore.setOnClickListener(v -> {
                if (!"MORE".equalsIgnoreCase(currentTab)) {
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                }
            });
        }
    }
}
