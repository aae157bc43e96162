/*
 * Shows one customer's ledger history. The customer arrives as a Serializable extra, the header is
 * filled from that object, and the entries come from a single CustomerRepository read, newest
 * first. Without a customer extra, the screen closes at once. The header shows the object as it
 * was passed in and is never reloaded, so its balance can differ from the latest ledger entries.
 */
package com.fentevan.electronic;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CustomerTransactionsActivity extends AppCompatActivity {

    private TextView tvName;
    private TextView tvInitials;
    private TextView tvBalance;
    private ProgressBar progressLoading;
    private RecyclerView rvLedger;
    private CustomerLedgerAdapter adapter;
    private CustomerRepository repository;
    private Customer currentCustomer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_transactions);

        repository = new CustomerRepository(this);

        // Check for customer passed in intent
        if (getIntent() != null && getIntent().hasExtra("EXTRA_CUSTOMER")) {
            // hasExtra guards the read; the stored value must be a Customer.
            currentCustomer = (Customer) getIntent().getSerializableExtra("EXTRA_CUSTOMER");
        }

        if (currentCustomer == null) {
            // finish() does not end onCreate, so the return is what stops view setup and loading
            // from running with a null customer.
            finish();
            return;
        }

        // The views must be bound before the header and the load use them.
        initViews();
        displayCustomerHeader();
        loadTransactions();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        tvInitials = findViewById(R.id.tv_tx_cust_initials);
        tvName = findViewById(R.id.tv_tx_cust_name);
        tvBalance = findViewById(R.id.tv_tx_cust_balance);
        progressLoading = findViewById(R.id.progress_loading);
        rvLedger = findViewById(R.id.rv_customer_ledger);
        rvLedger.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CustomerLedgerAdapter();
        rvLedger.setAdapter(adapter);
    }

    private void displayCustomerHeader() {
        tvName.setText(currentCustomer.getName());
        tvInitials.setText(currentCustomer.getInitials());
        tvBalance.setText("Udhaar Balance: " + IndianCurrencyUtils.formatRupee(currentCustomer.getCurrentBalance()));
    }

    private void loadTransactions() {
        // The null checks prevent a crash in a layout that has no progress_loading view.
        if (progressLoading != null) progressLoading.setVisibility(View.VISIBLE);

        // Firebase calls back on the main thread, so both branches can touch views directly. Both
        // hide the spinner, so it never stays on screen after a reply.
        repository.getCustomerTransactions(currentCustomer.getCustomerId(), new CustomerRepository.LedgerCallback() {
            @Override
            public void onSuccess(List<CustomerLedgerEntry> ledgerEntries) {
                if (progressLoading != null) progressLoading.setVisibility(View.GONE);
                adapter.setEntries(ledgerEntries);
            }

            @Override
            public void onError(String errorMessage) {
                if (progressLoading != null) progressLoading.setVisibility(View.GONE);
                Toast.makeText(CustomerTransactionsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
