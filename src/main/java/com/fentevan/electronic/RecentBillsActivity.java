/*
 * Lists the shop's recent sales and opens an invoice preview when one is tapped. onCreate creates
 * a DashboardRepository, finds the views and attaches a RecentBillsAdapter with this activity as
 * click listener, then subscribes through listenToDashboardData. Of each callback's many
 * arguments, only recentSales is used. It replaces the held list, which is then pushed to the
 * adapter.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity listing the recent sales bills of the shop.
 */
public class RecentBillsActivity extends AppCompatActivity implements RecentBillsAdapter.OnBillClickListener {

    private RecyclerView rvBills;
    private RecentBillsAdapter adapter;
    private DashboardRepository repository;
    /**
     * Cleared and refilled on every onDataLoaded, so each delivery replaces earlier rows rather
     * than adding to them.
     */
    private final List<Sale> allSalesList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_bills);
        repository = new DashboardRepository(this);
        // This order is required. initViews assigns rvBills, setupRecyclerView needs it, and the
        // data callback uses the adapter that setupRecyclerView creates.
        initViews();
        setupRecyclerView();
        loadSales();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        rvBills = findViewById(R.id.rv_all_recent_bills);
    }

    private void setupRecyclerView() {
        rvBills.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecentBillsAdapter(this);
        rvBills.setAdapter(adapter);
    }

    private void loadSales() {
        repository.listenToDashboardData(new DashboardRepository.DashboardDataListener() {
            @Override
            public void onDataLoaded(ShopInfo shopInfo, double todaySalesAmount, int todaySalesCount, double todayPurchasesAmount, int todayPurchasesCount, double todayGrossProfit, double totalCustomerUdhaar, List<Product> stockAlerts, List<RecentTransaction> recentTransactions, MembershipInfo membershipInfo, List<Sale> recentSales, int totalProductsCount) {
                allSalesList.clear();
                // A null recentSales leaves the list empty, so the screen shows no rows.
                if (recentSales != null) {
                    allSalesList.addAll(recentSales);
                }
                adapter.setBills(allSalesList);
            }

            @Override
            public void onError(String errorMessage) {
                // Only a toast is shown, and the rows from the last successful load stay on
                // screen.
                Toast.makeText(RecentBillsActivity.this, "Failed to load bills: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBillClick(Sale sale) {
        Intent intent = new Intent(this, InvoicePreviewActivity.class);
        // Sale implements Serializable, which lets the whole object travel as the "EXTRA_SALE"
        // extra.
        intent.putExtra("EXTRA_SALE", sale);
        startActivity(intent);
    }
}
