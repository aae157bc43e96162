/*
 * Shows a shop's business dashboard: shop details, today's sales figures, recent bills, membership
 * state and a notification badge, with shortcuts to other screens. onCreate finds the views, then
 * starts three repository callbacks that fill them as data arrives: a live dashboard listener, a
 * one-off membership check and a live notification listener. The dashboard callback swaps a
 * skeleton placeholder for the scrolling content. The membership result is kept in a shared flag
 * that gates creating a bill. The notifications bottom sheet marks everything read and registers
 * its own listener to fill its list.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Business dashboard screen.
 * Handles the real-time dashboard listener, widget bindings,
 * membership lock state and the skeleton loading view.
 */
public class MainActivity extends AppCompatActivity implements RecentBillsAdapter.OnBillClickListener {

    /**
     * Created in onCreate after the views exist, because their callbacks write straight into view
     * fields.
     */
    private DashboardRepository dashboardRepository;
    private MembershipRepository membershipRepository;
    private NotificationRepository notificationRepository;
    /**
     * Shown only while the notification listener reports a positive unread count.
     */
    private View imgUnreadBadge;
    private ImageButton btnNotifications;

    // Skeleton and Dashboard Scroll Views
    private View layoutSkeletonLoading;
    /**
     * Swapped in place of the skeleton once the first dashboard callback, data or error, arrives;
     * both views must be present for either to be toggled.
     */
    private View scrollDashboard;

    // Views
    private TextView tvShopName, tvShopOwner, tvShopPhone, tvShopAddress, tvMembershipBadge, tvMembershipExpiry;
    private ImageView imgStatusDot;
    private View badgeMembershipStatus;
    private View cardMembershipWarning;
    private MaterialButton btnRenewMembership;
    private TextView tvTodaySalesAmount, tvTodayBillsCount, tvTotalProductsCount, tvCustomerUdhaarAmount;
    
    
    
    /**
     * Kept as plain View so the layout can use any view type for these tappable tiles.
     */
    private View btnQuickCreateBill, btnQuickProducts, btnQuickCustomers, btnQuickBillHistory;
    private RecyclerView rvRecentBills;
    private TextView tvEmptyBills;

    // Recent bills adapter and list
    private RecentBillsAdapter recentBillsAdapter;
    /**
     * Final and reused: each dashboard update clears it and refills it from the new sales list
     * before it goes to the adapter.
     */
    private final List<Sale> recentBillsList = new ArrayList<>();
    /**
     * Starts true, so creating a bill is allowed before the membership check answers; it is set
     * only in the membership callbacks.
     */
    private boolean isMembershipActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps that follow depend on their order: initViews must run before setupRecyclerView
        // and setupClickListeners, and before any repository callback that touches view fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Sets the root padding to zero if the root view exists; no inset listener is registered.
        setupWindowInsets();
        initViews();
        setupRecyclerView();

        dashboardRepository = new DashboardRepository(this);
        membershipRepository = new MembershipRepository(this);
        notificationRepository = new NotificationRepository(this);

        setupClickListeners();

        // Initialize Membership status and real-time dashboard data retrieval
        loadDashboardData();
        verifyMembership();
        observeRealtimeNotifications();
    }

    private void setupWindowInsets() {
        View root = findViewById(R.id.dashboard_root);
        if (root != null) {
            root.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Acquire and bind references of all visual UI fields.
     */
    private void initViews() {
        // Every later method reads these fields, so this must run right after setContentView.
        btnNotifications = findViewById(R.id.btn_notifications);
        imgUnreadBadge = findViewById(R.id.img_unread_badge);

        // Skeletons & Scrolls
        layoutSkeletonLoading = findViewById(R.id.layout_skeleton_loading);
        scrollDashboard = findViewById(R.id.scroll_dashboard);

        tvShopName = findViewById(R.id.tv_shop_name);
        tvShopOwner = findViewById(R.id.tv_shop_owner);
        tvShopPhone = findViewById(R.id.tv_shop_phone);
        tvShopAddress = findViewById(R.id.tv_shop_address);
        
        tvMembershipBadge = findViewById(R.id.tv_membership_badge);
        tvMembershipExpiry = findViewById(R.id.tv_membership_expiry);
        imgStatusDot = findViewById(R.id.img_status_dot);
        badgeMembershipStatus = findViewById(R.id.badge_membership_status);
        cardMembershipWarning = findViewById(R.id.card_membership_warning);
        btnRenewMembership = findViewById(R.id.btn_renew_membership);

        tvTodaySalesAmount = findViewById(R.id.tv_today_sales_amount);
        tvTodayBillsCount = findViewById(R.id.tv_today_bills_count);
        tvTotalProductsCount = findViewById(R.id.tv_total_products_count);
        tvCustomerUdhaarAmount = findViewById(R.id.tv_customer_udhaar_amount);

        
        
        btnQuickCreateBill = findViewById(R.id.btn_quick_create_bill);
        btnQuickProducts = findViewById(R.id.btn_quick_products);
        btnQuickCustomers = findViewById(R.id.btn_quick_customers);
        btnQuickBillHistory = findViewById(R.id.btn_quick_bill_history);

        rvRecentBills = findViewById(R.id.rv_recent_bills);
        tvEmptyBills = findViewById(R.id.tv_empty_bills);
    }

    /**
     * Initialize the inner RecyclerView for Recent Bills.
     */
    private void setupRecyclerView() {
        // The adapter gets this activity as its click listener, so a tapped bill comes back
        // through onBillClick.
        rvRecentBills.setLayoutManager(new LinearLayoutManager(this));
        recentBillsAdapter = new RecentBillsAdapter(this);
        rvRecentBills.setAdapter(recentBillsAdapter);
    }

    /**
     * Bind navigation and active action callbacks.
     */
    private void setupClickListeners() {
        // Navigation and actions
        btnNotifications.setOnClickListener(v -> showNotificationsDialog());
        
        // Looked up here and null-checked, unlike the purchase and view-all buttons further down,
        // which are used without a check.
        View cardShopInfo = findViewById(R.id.card_shop_info);
        if (cardShopInfo != null) {
            cardShopInfo.setOnClickListener(v -> {
                startActivity(new Intent(MainActivity.this, ShopProfileActivity.class));
            });
        }

        // Renewal is never gated, so an expired member can always reach the membership screen.
        btnRenewMembership.setOnClickListener(v -> openMembership());

        btnQuickCreateBill.setOnClickListener(v -> {
            // Only this quick action goes through the membership check; when the check fails it
            // shows its own dialog and the screen is not opened.
            if (checkActiveMembershipAction("Create Bill")) {
                openCreateBill();
            }
        });
        
        btnQuickProducts.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, ProductListActivity.class));
        });

        findViewById(R.id.btn_quick_purchase).setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, PurchaseInvoiceActivity.class));
        });
        
        btnQuickCustomers.setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, CustomerListActivity.class));
        });
        
        btnQuickBillHistory.setOnClickListener(v -> openBillHistory());

        findViewById(R.id.btn_view_all_bills).setOnClickListener(v -> openBillHistory());

        // Hands bottom navigation wiring to BottomNavHelper, passing the "HOME" key for this
        // screen.
        BottomNavHelper.setupBottomNav(this, "HOME");
    }

    /**
     * Verify membership and color badge stages dynamically.
     */
    private void verifyMembership() {
        // The result updates the warning card, the badge background, the badge texts and the
        // status dot together, so active and expired states never mix.
        membershipRepository.checkMembershipStatus(new MembershipRepository.MembershipCallback() {
            @Override
            public void onVerified(boolean isActive, MembershipInfo membershipInfo, String message) {
                // Written before any view update so later taps on Create Bill use the new state at
                // once.
                isMembershipActive = isActive;
                if (isActive) {
                    cardMembershipWarning.setVisibility(View.GONE);
                    badgeMembershipStatus.setBackgroundResource(R.drawable.bg_membership_active_badge);
                    // A null plan name falls back to a generic label; the expiry line joins the
                    // formatted date and the days text with a space.
                    tvMembershipBadge.setText(membershipInfo.getPlanName() != null ? membershipInfo.getPlanName() : "Membership Active");
                    tvMembershipExpiry.setText("Valid till " + membershipInfo.getFormattedExpiryDate() + " " + membershipInfo.getDaysText());
                    imgStatusDot.setColorFilter(Color.WHITE);
                } else {
                    // The warning card with its renew button appears only in the expired state.
                    cardMembershipWarning.setVisibility(View.VISIBLE);
                    badgeMembershipStatus.setBackgroundResource(R.drawable.bg_membership_expired_badge);
                    tvMembershipBadge.setText("Membership Expired");
                    tvMembershipExpiry.setText("Expired on " + membershipInfo.getFormattedExpiryDate());
                    imgStatusDot.setColorFilter(Color.parseColor("#EF4444"));
                }
            }

            @Override
            public void onError(String errorMessage) {
                // The badge views are left as they were, and the create-bill gate stays open.
                isMembershipActive = true; // fallback active to prevent lockout on errors
            }
        });
    }

    /**
     * Pulls live values from the DashboardRepository real-time listener
     * and swaps the skeleton loader for the dashboard content.
     */
    private void loadDashboardData() {
        // Show Skeleton loading view, hide scrolling content
        if (layoutSkeletonLoading != null && scrollDashboard != null) {
            // Shown first so the screen shows a placeholder until the listener's first callback.
            layoutSkeletonLoading.setVisibility(View.VISIBLE);
            scrollDashboard.setVisibility(View.GONE);
        }

        // A real-time listener, so this callback can run many times; each run rewrites every bound
        // view from the new values. Purchase totals, gross profit, stock alerts, recent
        // transactions and the membership info it receives are not shown here.
        dashboardRepository.listenToDashboardData(new DashboardRepository.DashboardDataListener() {
            @Override
            public void onDataLoaded(ShopInfo shopInfo, double todaySalesAmount, int todaySalesCount,
                                     double todayPurchasesAmount, int todayPurchasesCount, double todayGrossProfit,
                                     double totalCustomerUdhaar, List<Product> stockAlerts,
                                     List<RecentTransaction> recentTransactions, MembershipInfo membershipInfo,
                                     List<Sale> recentSales, int totalProductsCount) {

                // Hide Skeleton loading view, show actual dashboard scroll views
                if (layoutSkeletonLoading != null && scrollDashboard != null) {
                    // Hidden on every callback; after the first one this does nothing visible.
                    layoutSkeletonLoading.setVisibility(View.GONE);
                    scrollDashboard.setVisibility(View.VISIBLE);
                }

                // 1. Shop Details
                if (shopInfo != null) {
                    String sName = shopInfo.getShopName();
                    // An empty or null shop name falls back to a fixed default so the header is
                    // never blank.
                    if (TextUtils.isEmpty(sName)) sName = "FENTEVAN ELECTRONIC";
                    tvShopName.setText(sName);

                    String oName = shopInfo.getOwnerName();
                    if (tvShopOwner != null) {
                        // The owner line is hidden rather than left blank when no name is set.
                        if (!TextUtils.isEmpty(oName)) {
                            tvShopOwner.setText("Prop: " + oName);
                            tvShopOwner.setVisibility(View.VISIBLE);
                        } else {
                            tvShopOwner.setVisibility(View.GONE);
                        }
                    }

                    if (tvShopPhone != null) {
                        // Trimming means a phone made only of spaces counts as missing and shows
                        // the placeholder.
                        if (shopInfo.getPhone() != null && !shopInfo.getPhone().trim().isEmpty()) {
                            tvShopPhone.setText(shopInfo.getPhone());
                        } else {
                            tvShopPhone.setText("No Phone Set");
                        }
                    }

                    // SHOP ADDRESS
                    if (shopInfo.getAddress() != null && !shopInfo.getAddress().isEmpty()) {
                        tvShopAddress.setText(shopInfo.getAddress());
                        tvShopAddress.setVisibility(View.VISIBLE);
                    } else {
                        // Falls back to placeholder text; the view's visibility is not changed in
                        // this branch.
                        tvShopAddress.setText("Main Store Location");
                    }
                }

                // 2. Key Statistics
                tvTodaySalesAmount.setText(IndianCurrencyUtils.formatRupee(todaySalesAmount));
                // Counts are shown as raw integers, and amounts go through the rupee formatter.
                tvTodayBillsCount.setText(String.valueOf(todaySalesCount));
                tvTotalProductsCount.setText(String.valueOf(totalProductsCount));
                tvCustomerUdhaarAmount.setText(IndianCurrencyUtils.formatRupee(totalCustomerUdhaar));


                // 3. Recent Bills feed
                recentBillsList.clear();
                if (recentSales != null && !recentSales.isEmpty()) {
                    recentBillsList.addAll(recentSales);
                    tvEmptyBills.setVisibility(View.GONE);
                    rvRecentBills.setVisibility(View.VISIBLE);
                    // Passes the shared list on each update; when the new list is empty the
                    // adapter is not called and keeps its old rows behind the hidden list.
                    recentBillsAdapter.setBills(recentBillsList);
                } else {
                    tvEmptyBills.setVisibility(View.VISIBLE);
                    rvRecentBills.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // On Error, hide skeleton loader, show scroll views
                if (layoutSkeletonLoading != null && scrollDashboard != null) {
                    // On failure the content is still revealed, with whatever values it last held,
                    // so the skeleton is never left on screen.
                    layoutSkeletonLoading.setVisibility(View.GONE);
                    scrollDashboard.setVisibility(View.VISIBLE);
                }
                Toast.makeText(MainActivity.this, "Failed to load dashboard: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Blocks the given action and offers renewal while the membership is expired.
     */
    private boolean checkActiveMembershipAction(String actionName) {
        // Shows a dialog with the action name built into its message, for example "continue Create
        // Bill and editing business data", and returns false so the caller skips the action.
        if (!isMembershipActive) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Membership Expired")
                    .setMessage("Your monthly membership has expired. Renew your membership to continue " + actionName + " and editing business data.")
                    .setPositiveButton("Renew Now", (dialog, which) -> openMembership())
                    .setNegativeButton("Cancel", null)
                    .show();
            // The answer is given at once; choosing Renew Now only opens the membership screen and
            // does not retry the action.
            return false;
        }
        return true;
    }

    /**
     * Drives only the unread badge; the notification list itself is loaded separately when the
     * sheet opens.
     */
    private void observeRealtimeNotifications() {
        if (notificationRepository != null) {
            notificationRepository.listenToNotifications(new NotificationRepository.NotificationsCallback() {
                @Override
                public void onLoaded(List<NotificationModel> notifications, int unreadCount) {
                    if (imgUnreadBadge != null) {
                        // For example, unreadCount 3 shows the badge and 0 hides it.
                        imgUnreadBadge.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // Suppress errors to avoid disrupting main screen
                }
            });
        }
    }

    /**
     * Reached only through the membership-gated quick action, and also from a BILLING
     * notification, which has no gate.
     */
    private void openCreateBill() {
        Intent intent = new Intent(this, CreateBillActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the customer list; the quick action and notification routing build their own intents
     * for the same screen.
     */
    private void openCustomerList() {
        Intent intent = new Intent(this, CustomerListActivity.class);
        startActivity(intent);
    }

    private void openBillHistory() {
        // Shared by the quick-history tile and the view-all link.
        Intent intent = new Intent(this, RecentBillsActivity.class);
        startActivity(intent);
    }

    private void openMembership() {
        Intent intent = new Intent(this, MembershipActivity.class);
        startActivity(intent);
    }



    private void showNotificationsDialog() {
        // Clear unread badge instantly
        if (imgUnreadBadge != null) {
            // The badge is hidden before the repository call, so the screen updates without
            // waiting for the store.
            imgUnreadBadge.setVisibility(View.GONE);
        }

        // Mark all notifications as read
        if (notificationRepository != null) {
            notificationRepository.markAllAsRead();
        }

        // A null parent means the layout's root layout params are not applied until the bottom
        // sheet hosts it.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_notifications, null);
        RecyclerView rvNotifs = dialogView.findViewById(R.id.rv_notifications_list);
        TextView tvEmptyNotifs = dialogView.findViewById(R.id.tv_empty_notifications);
        View btnClearAll = dialogView.findViewById(R.id.btn_dismiss_all_notifs);

        BottomSheetDialog notifBottomSheet = new BottomSheetDialog(this);
        notifBottomSheet.setContentView(dialogView);

        if (rvNotifs != null) {
            rvNotifs.setLayoutManager(new LinearLayoutManager(this));
            // The sheet is dismissed before routing. A null target is treated as an empty string,
            // and matching ignores case, so "stock" opens stock adjustment while an unknown or
            // empty target only closes the sheet.
            NotificationAdapter adapter = new NotificationAdapter(notif -> {
                // Navigate to selected target screen on tap
                notifBottomSheet.dismiss();
                String target = (notif.getTargetScreen() != null) ? notif.getTargetScreen() : "";
                
                if ("STOCK".equalsIgnoreCase(target)) {
                    startActivity(new Intent(this, StockAdjustmentActivity.class));
                } else if ("CUSTOMERS".equalsIgnoreCase(target)) {
                    startActivity(new Intent(this, CustomerListActivity.class));
                } else if ("MEMBERSHIP".equalsIgnoreCase(target)) {
                    startActivity(new Intent(this, MembershipActivity.class));
                } else if ("BILLING".equalsIgnoreCase(target)) {
                    startActivity(new Intent(this, CreateBillActivity.class));
                }
            });
            rvNotifs.setAdapter(adapter);

            // Load notifications from repository
            if (notificationRepository != null) {
                // A second listener that feeds the sheet's adapter and empty state; the earlier
                // badge listener keeps running alongside it.
                notificationRepository.listenToNotifications(new NotificationRepository.NotificationsCallback() {
                    @Override
                    public void onLoaded(List<NotificationModel> notifications, int unreadCount) {
                        // A null list and an empty list both show the empty label and hide the
                        // list.
                        if (notifications == null || notifications.isEmpty()) {
                            if (tvEmptyNotifs != null) {
                                tvEmptyNotifs.setVisibility(View.VISIBLE);
                            }
                            rvNotifs.setVisibility(View.GONE);
                        } else {
                            if (tvEmptyNotifs != null) {
                                tvEmptyNotifs.setVisibility(View.GONE);
                            }
                            rvNotifs.setVisibility(View.VISIBLE);
                            adapter.setNotifications(notifications);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // Show empty state if load fails
                        if (tvEmptyNotifs != null) {
                            tvEmptyNotifs.setVisibility(View.VISIBLE);
                        }
                        // A failed load shows the same empty label, so the user cannot tell
                        // failure from no notifications.
                        rvNotifs.setVisibility(View.GONE);
                    }
                });
            }
        }

        if (btnClearAll != null) {
            // Clears the store, closes the sheet and confirms with a toast; the toast is shown
            // whatever the repository call does.
            btnClearAll.setOnClickListener(v -> {
                if (notificationRepository != null) {
                    notificationRepository.clearAllNotifications();
                }
                notifBottomSheet.dismiss();
                Toast.makeText(this, "Notifications cleared", Toast.LENGTH_SHORT).show();
            });
        }

        // Shown after the adapter and listener are attached, so the first callback can fill the
        // list.
        notifBottomSheet.show();
    }

    private void openSettings() {
        // Starts the settings screen with a plain intent and no extras.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }



    private void showLogoutConfirmation() {
        // Confirming only calls finish(), which closes this activity; this method performs no
        // other sign-out step.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Logout Session")
                .setMessage("Are you sure you want to log out of FENTEVAN ELECTRONIC?")
                .setPositiveButton("Logout", (dialog, which) -> {
                    finish();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onBillClick(Sale sale) {
        // Open the detailed invoice screen with the sale details
        Intent intent = new Intent(MainActivity.this, InvoicePreviewActivity.class);
        // The whole Sale goes in as an extra under "EXTRA_SALE", so Sale must be Parcelable or
        // Serializable for this putExtra overload to compile.
        intent.putExtra("EXTRA_SALE", sale);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the dashboard listener registered in loadDashboardData; the repository is null
        // only if onCreate did not reach its creation.
        if (dashboardRepository != null) {
            // Remove the real-time dashboard listener
            dashboardRepository.removeListener();
        }
    }
}
