/*
 * Shows connection state and lets the user trigger a dashboard load, recording when that load last
 * succeeded. onCreate reads the stored sync time, builds a DashboardRepository and registers a
 * network callback that switches an Online/Offline badge. Tapping Sync Now attaches the
 * repository's value listener, and its data callback restores the button, stores the current time
 * in SharedPreferences and shows per-section status. The listener and the network callback are
 * both released in onDestroy.
 */
package com.fentevan.electronic;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DataSyncActivity extends AppCompatActivity {

    /**
     * A private preferences file holding only the last successful sync time, in epoch
     * milliseconds.
     */
    private static final String PREF_SYNC = "fentevan_data_sync_prefs";
    private static final String KEY_LAST_SYNC_TIME = "key_last_sync_time";

    private TextView tvStatusBadge, tvStatusDesc, tvLastSyncTime;
    private TextView tvStatusProducts, tvStatusCustomers, tvStatusBills;
    private ProgressBar progressSync;
    private MaterialButton btnSyncNow;

    private SharedPreferences syncPrefs;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Internet-capable networks that are currently up. A set is used because several can be
     * connected at once, and losing one must not show offline while another remains; it is changed
     * only on the UI thread.
     */
    private final Set<Network> availableNetworks = new HashSet<>();
    private DashboardRepository dashboardRepository;
    /**
     * Blocks a second tap while a load is in flight; either listener callback resets it.
     */
    private boolean isSyncing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_sync);

        syncPrefs = getSharedPreferences(PREF_SYNC, MODE_PRIVATE);
        dashboardRepository = new DashboardRepository(this);

        initViews();
        displayLastSyncTime();
        // The badge keeps its layout text until the first network callback arrives.
        registerNetworkMonitoring();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        tvStatusBadge = findViewById(R.id.tv_connection_status_badge);
        tvStatusDesc = findViewById(R.id.tv_connection_status_desc);
        tvLastSyncTime = findViewById(R.id.tv_last_sync_timestamp);
        tvStatusProducts = findViewById(R.id.tv_status_products);
        tvStatusCustomers = findViewById(R.id.tv_status_customers);
        tvStatusBills = findViewById(R.id.tv_status_bills);
        progressSync = findViewById(R.id.progress_sync);
        btnSyncNow = findViewById(R.id.btn_sync_now);

        btnSyncNow.setOnClickListener(v -> performManualSync());
    }

    private void displayLastSyncTime() {
        long lastTime = syncPrefs.getLong(KEY_LAST_SYNC_TIME, 0L);
        // The default of 0 means no sync has been recorded yet.
        if (lastTime > 0L) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
            tvLastSyncTime.setText(sdf.format(new Date(lastTime)) + " (Saved)");
        } else {
            tvLastSyncTime.setText("Not synced yet");
        }
    }

    private void registerNetworkMonitoring() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Only networks that report the internet capability are tracked.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Network callbacks arrive off the main thread, so the set change and view
                    // updates are posted to the UI thread.
                    runOnUiThread(() -> {
                        availableNetworks.add(network);
                        updateOnlineUI(true);
                    });
                }

                @Override
                public void onLost(Network network) {
                    // Offline only once the last internet-capable network is gone.
                    runOnUiThread(() -> {
                        availableNetworks.remove(network);
                        updateOnlineUI(!availableNetworks.isEmpty());
                    });
                }
            };
            connectivityManager.registerNetworkCallback(request, networkCallback);
        }
    }

    private void updateOnlineUI(boolean isOnline) {
        if (isOnline) {
            tvStatusBadge.setText("Online");
            tvStatusBadge.setTextColor(Color.parseColor("#16A34A"));
            tvStatusBadge.setBackgroundResource(R.drawable.bg_summary_sales);
            tvStatusDesc.setText("Internet connection available & Firebase Realtime Sync active");
        } else {
            tvStatusBadge.setText("Offline");
            tvStatusBadge.setTextColor(Color.parseColor("#DC2626"));
            tvStatusBadge.setBackgroundResource(R.drawable.bg_summary_purchases);
            tvStatusDesc.setText("You are offline. Local cached changes will sync when connected.");
        }
    }

    private void performManualSync() {
        if (isSyncing) return;

        isSyncing = true;
        progressSync.setVisibility(View.VISIBLE);
        btnSyncNow.setEnabled(false);
        btnSyncNow.setText("Syncing Data...");

        tvStatusProducts.setText("Syncing...");
        tvStatusCustomers.setText("Syncing...");
        tvStatusBills.setText("Syncing...");

        // The listener stays attached after the first load, so every later change to the shop data
        // runs onDataLoaded again, stamping a new time and repeating the toast until onDestroy
        // removes it. If the shop node is missing, the first callback waits for the seeding write.
        dashboardRepository.listenToDashboardData(new DashboardRepository.DashboardDataListener() {
            @Override
            public void onDataLoaded(
                    ShopInfo shopInfo,
                    double todaySales,
                    int todayBillsCount,
                    double todayPurchases,
                    int todayPurchasesCount,
                    double todayProfit,
                    double outstandingUdhaar,
                    List<Product> stockAlerts,
                    List<RecentTransaction> recentTxs,
                    MembershipInfo membership,
                    List<Sale> recentSales,
                    int totalProductsCount
            ) {
                isSyncing = false;
                progressSync.setVisibility(View.GONE);
                btnSyncNow.setEnabled(true);
                btnSyncNow.setText("🔄 Sync Now");

                long now = System.currentTimeMillis();
                // apply() saves in the background, but the in-memory preferences already hold the
                // new value, so displayLastSyncTime shows it at once.
                syncPrefs.edit().putLong(KEY_LAST_SYNC_TIME, now).apply();
                displayLastSyncTime();

                // The product figure is the non-archived count and the bills figure is today's
                // completed sales count; no customer count is passed, so that row shows only
                // Synced.
                tvStatusProducts.setText("Synced (" + totalProductsCount + " Items)");
                tvStatusCustomers.setText("Synced");
                tvStatusBills.setText("Synced (" + todayBillsCount + " Today)");

                Toast.makeText(DataSyncActivity.this, "🎉 Realtime Database sync completed successfully!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String errorMessage) {
                isSyncing = false;
                progressSync.setVisibility(View.GONE);
                btnSyncNow.setEnabled(true);
                btnSyncNow.setText("🔄 Sync Now");

                tvStatusProducts.setText("Sync Error");
                tvStatusCustomers.setText("Sync Error");
                tvStatusBills.setText("Sync Error");
                Toast.makeText(DataSyncActivity.this, "Sync error: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dashboardRepository != null) {
            dashboardRepository.removeListener();
        }
        // Unregistering can throw if the callback is no longer registered; the exception is
        // ignored so teardown goes on.
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {}
        }
    }
}
