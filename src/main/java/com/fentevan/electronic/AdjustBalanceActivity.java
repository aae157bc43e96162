/*
 * Lets the user raise or lower a customer's balance by a positive amount, with a required reason
 * and an optional note. The customer comes in as a Serializable intent extra; without it the
 * activity finishes before any view is set up. submitAdjustment validates the input, maps the
 * checked radio button to "INCREASE" or "DECREASE", and passes everything to
 * adjustCustomerBalance. The isSubmitting flag and the disabled button block a second submission
 * until the callback returns.
 */
package com.fentevan.electronic;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public class AdjustBalanceActivity extends AppCompatActivity {

    private CustomerRepository repository;
    /**
     * A copy taken from the intent extra; its displayed balance is not refreshed here, since the
     * screen closes after a successful adjustment.
     */
    private Customer currentCustomer;
    private boolean isSubmitting = false;

    private TextView tvInitials, tvName, tvBalance;
    private EditText etAmount, etReason, etNote;
    private RadioGroup rgType;
    private MaterialButton btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_balance);

        repository = new CustomerRepository(AdjustBalanceActivity.this);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_CUSTOMER")) {
            currentCustomer = (Customer) getIntent().getSerializableExtra("EXTRA_CUSTOMER");
        }

        // The return is needed so that initViews and displayCustomerData never run against a null
        // customer.
        if (currentCustomer == null) {
            finish();
            return;
        }

        initViews();
        displayCustomerData();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        tvInitials = findViewById(R.id.tv_adj_cust_initials);
        tvName = findViewById(R.id.tv_adj_cust_name);
        tvBalance = findViewById(R.id.tv_adj_cust_balance);

        etAmount = findViewById(R.id.et_adj_amount);
        etReason = findViewById(R.id.et_adj_reason);
        etNote = findViewById(R.id.et_adj_note);
        rgType = findViewById(R.id.rg_adj_type);
        btnSave = findViewById(R.id.btn_save_adjustment);

        btnSave.setOnClickListener(v -> submitAdjustment());
    }

    private void displayCustomerData() {
        tvName.setText(currentCustomer.getName());
        tvInitials.setText(currentCustomer.getInitials());
        tvBalance.setText("Udhaar Balance: " + IndianCurrencyUtils.formatRupee(currentCustomer.getCurrentBalance()));
    }

    private void submitAdjustment() {
        if (isSubmitting) return;

        String amtStr = etAmount.getText().toString().trim();
        String reason = etReason.getText().toString().trim();
        String note = etNote.getText().toString().trim();

        if (TextUtils.isEmpty(amtStr)) {
            etAmount.setError("Enter adjustment amount");
            etAmount.requestFocus();
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(amtStr);
        } catch (NumberFormatException e) {
            // Unparseable input is rejected by the check below
            amount = 0.0;
        }
        // Rejects zero, negative amounts and unparseable text, which was turned into 0.0 above.
        if (amount <= 0) {
            etAmount.setError("Amount must be greater than zero");
            etAmount.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(reason)) {
            etReason.setError("Reason for adjustment is required");
            etReason.requestFocus();
            return;
        }

        int radioId = rgType.getCheckedRadioButtonId();
        // Any checked id other than the increase button, including no selection at all, produces
        // "DECREASE".
        String adjType = radioId == R.id.rb_adj_increase ? "INCREASE" : "DECREASE";

        // The form is locked before the asynchronous call; the button label shows progress until a
        // callback runs.
        isSubmitting = true;
        btnSave.setEnabled(false);
        btnSave.setText("Saving Adjustment...");

        repository.adjustCustomerBalance(currentCustomer.getCustomerId(), adjType, amount, reason, note, new CustomerRepository.ActionCallback() {
            @Override
            public void onSuccess(String message) {
                // On success the screen closes, so the button stays disabled.
                isSubmitting = false;
                Toast.makeText(AdjustBalanceActivity.this, message, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                isSubmitting = false;
                // An error restores the button and its label so the user can retry with the same
                // input.
                btnSave.setEnabled(true);
                btnSave.setText("Save Adjustment");
                Toast.makeText(AdjustBalanceActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
