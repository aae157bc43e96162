/*
 * Lists the invoices of one customer passed in the launching Intent and opens an invoice preview
 * when a bill is tapped. onCreate reads the customer and closes the screen if none was sent. It
 * then builds the list and asks the repository for that customer's sales, which are handed to the
 * adapter on success.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CustomerPurchaseHistoryActivity extends AppCompatActivity implements RecentBillsAdapter.OnBillClickListener {

    private CustomerRepository repository;
    private Customer currentCustomer;

    private RecyclerView rvInvoices;
    private RecentBillsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_purchase_history);

        repository = new CustomerRepository(this);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_CUSTOMER")) {
            currentCustomer = (Customer) getIntent().getSerializableExtra("EXTRA_CUSTOMER");
        }

        // finish() does not end onCreate, so the return is needed. Without it, initViews and
        // loadInvoices would run with a null customer.
        if (currentCustomer == null) {
            finish();
            return;
        }

        initViews();
        loadInvoices();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        rvInvoices = findViewById(R.id.rv_customer_invoices);
        rvInvoices.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecentBillsAdapter(this);
        rvInvoices.setAdapter(adapter);
    }

    private void loadInvoices() {
        repository.getCustomerInvoices(currentCustomer.getCustomerId(), new CustomerRepository.InvoicesCallback() {
            @Override
            public void onSuccess(List<Sale> sales) {
                adapter.setBills(sales);
            }

            @Override
            public void onError(String errorMessage) {
                // On failure the list stays as it was and only the message is shown.
                Toast.makeText(CustomerPurchaseHistoryActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBillClick(Sale sale) {
        Intent intent = new Intent(this, InvoicePreviewActivity.class);
        // The tapped sale is passed to the preview under EXTRA_SALE.
        intent.putExtra("EXTRA_SALE", sale);
        startActivity(intent);
    }
}
