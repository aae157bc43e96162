/*
 * Shows one customer's profile, passed in as the serialized EXTRA_CUSTOMER extra. From here the
 * user can call, open WhatsApp, edit, take a payment, adjust the balance, view history screens or
 * archive the customer. onCreate closes the screen if no customer arrives; otherwise it wires the
 * views and fills them. Each display fetches the invoice count asynchronously from
 * CustomerRepository, and onResume reloads the customer by id so edits made on child screens
 * appear on return. Each action screen receives whatever currentCustomer is held at tap time.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class CustomerDetailsActivity extends AppCompatActivity {

    private TextView tvInitials, tvName, tvTypeBadge, tvPhone, tvAddress, tvUdhaarAmount, tvBillsCount;
    private ImageButton btnCall, btnWhatsapp;
    
    /**
     * Replaced in onResume by the reloaded record, so once that reload returns, the action buttons
     * pass the latest copy.
     */
    private Customer currentCustomer;
    private CustomerRepository repository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_details);

        repository = new CustomerRepository(this);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_CUSTOMER")) {
            currentCustomer = (Customer) getIntent().getSerializableExtra("EXTRA_CUSTOMER");
        }

        // Covers both a missing extra and a null one. The return stops onCreate before any views
        // are touched.
        if (currentCustomer == null) {
            Toast.makeText(this, "Customer details not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // initViews must run first because displayCustomerDetails writes to the TextViews it
        // assigns.
        initViews();
        displayCustomerDetails();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        ImageButton btnEdit = findViewById(R.id.btn_edit_cust_header);

        btnBack.setOnClickListener(v -> finish());
        btnEdit.setOnClickListener(v -> openEditCustomer());

        tvInitials = findViewById(R.id.tv_det_initials);
        tvName = findViewById(R.id.tv_det_name);
        tvTypeBadge = findViewById(R.id.tv_det_type_badge);
        tvPhone = findViewById(R.id.tv_det_phone);
        tvAddress = findViewById(R.id.tv_det_address);
        tvUdhaarAmount = findViewById(R.id.tv_det_udhaar_amount);
        tvBillsCount = findViewById(R.id.tv_det_bills_count);

        btnCall = findViewById(R.id.btn_action_call);
        btnWhatsapp = findViewById(R.id.btn_action_whatsapp);

        btnCall.setOnClickListener(v -> makePhoneCall());
        btnWhatsapp.setOnClickListener(v -> openWhatsAppChat());

        // Action cards
        findViewById(R.id.btn_action_receive_payment).setOnClickListener(v -> {
            Intent i = new Intent(this, ReceivePaymentActivity.class);
            i.putExtra("EXTRA_CUSTOMER", currentCustomer);
            startActivity(i);
        });

        findViewById(R.id.btn_action_adjust_balance).setOnClickListener(v -> {
            Intent i = new Intent(this, AdjustBalanceActivity.class);
            i.putExtra("EXTRA_CUSTOMER", currentCustomer);
            startActivity(i);
        });

        findViewById(R.id.btn_action_tx_history).setOnClickListener(v -> {
            Intent i = new Intent(this, CustomerTransactionsActivity.class);
            i.putExtra("EXTRA_CUSTOMER", currentCustomer);
            startActivity(i);
        });

        findViewById(R.id.btn_action_purchase_history).setOnClickListener(v -> {
            Intent i = new Intent(this, CustomerPurchaseHistoryActivity.class);
            i.putExtra("EXTRA_CUSTOMER", currentCustomer);
            startActivity(i);
        });

        findViewById(R.id.btn_action_delete_cust).setOnClickListener(v -> confirmDeleteCustomer());
    }

    private void displayCustomerDetails() {
        // Also reached from the onResume callback, where the repository's reloaded customer
        // replaces the field before this runs.
        if (currentCustomer == null) return;

        tvName.setText(currentCustomer.getName());
        tvInitials.setText(currentCustomer.getInitials());
        tvPhone.setText(!currentCustomer.getPhone().isEmpty() ? currentCustomer.getPhone() : "No Phone Number");
        tvAddress.setText(!currentCustomer.getAddress().isEmpty() ? currentCustomer.getAddress() : "Address not provided");

        // Badge
        String type = currentCustomer.getCustomerType() != null ? currentCustomer.getCustomerType() : "Udhaar";
        // A null type shows Udhaar, matching the lightweight constructor's default.
        tvTypeBadge.setText(type);

        // Balances
        tvUdhaarAmount.setText(IndianCurrencyUtils.formatRupee(currentCustomer.getCurrentBalance()));

        // Fetch total invoices count
        repository.getCustomerInvoices(currentCustomer.getCustomerId(), new CustomerRepository.InvoicesCallback() {
            @Override
            public void onSuccess(List<Sale> invoices) {
                // The count is fetched again on every display, so returning to this screen
                // reflects new bills. A null list counts as 0.
                int count = (invoices != null) ? invoices.size() : 0;
                tvBillsCount.setText(String.valueOf(count));
            }

            @Override
            public void onError(String errorMessage) {
                // A failed lookup shows 0 rather than leaving the previous count in place.
                tvBillsCount.setText("0");
            }
        });
    }

    private void makePhoneCall() {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        if (currentCustomer != null && !currentCustomer.getPhone().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentCustomer.getPhone()));
            startActivity(intent);
        } else {
            Toast.makeText(this, "Phone number not available", Toast.LENGTH_SHORT).show();
        }
    }

    private void openWhatsAppChat() {
        if (currentCustomer != null && !currentCustomer.getPhone().isEmpty()) {
            // Strips spaces, dashes and every other non-digit so the number fits the phone query
            // parameter; for example, 98765-43210 becomes 9876543210.
            String phoneNumber = currentCustomer.getPhone().replaceAll("[^0-9]", "");
            // Prefixes the India country code
            String url = "https://api.whatsapp.com/send?phone=91" + phoneNumber;
            // Opened as a web link, so the device decides whether WhatsApp or a browser handles
            // it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
            Toast.makeText(this, "Phone number not available for WhatsApp", Toast.LENGTH_SHORT).show();
        }
    }

    private void openEditCustomer() {
        Intent intent = new Intent(this, AddEditCustomerActivity.class);
        intent.putExtra("EXTRA_CUSTOMER", currentCustomer);
        // The editor receives the copy held now, and any changes it saves come back through the
        // onResume reload.
        startActivity(intent);
    }

    private void confirmDeleteCustomer() {
        // The repository call archives the customer. On success this screen closes; on failure it
        // stays open and shows the error.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Archive Customer")
                .setMessage("Are you sure you want to archive '" + currentCustomer.getName() + "'?\nHistorical invoice records will be preserved.")
                .setPositiveButton("Archive", (dialog, which) -> {
                    repository.archiveCustomer(currentCustomer.getCustomerId(), new CustomerRepository.ActionCallback() {
                        @Override
                        public void onSuccess(String message) {
                            Toast.makeText(CustomerDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Toast.makeText(CustomerDetailsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload the customer to show updated data when returning to this screen
        if (currentCustomer != null) {
            // Runs on every resume, including right after onCreate, so on first launch the initial
            // display is followed by a second one once the reload returns.
            repository.getCustomerById(currentCustomer.getCustomerId(), new CustomerRepository.CustomerCallback() {
                @Override
                public void onSuccess(Customer updated) {
                    currentCustomer = updated;
                    displayCustomerDetails();
                }

                @Override
                public void onError(String errorMessage) {
                    // Errors are ignored; the current details stay shown
                }
            });
        }
    }
}
