/*
 * Records a payment received from the customer passed in the launching Intent. If no customer is
 * passed, the screen closes at once. onCreate creates the repository, reads the customer, wires
 * the views and shows the name, initials, balance and a pre-filled amount. Tapping save checks the
 * amount and turns the chosen radio button into a method string. It then disables the button and
 * hands the data to CustomerRepository.recordCustomerPayment. The callback either shows a toast
 * and closes the screen, or restores the button so the user can retry.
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

/**
 * Records a payment received from a customer against their udhaar balance.
 */
public class ReceivePaymentActivity extends AppCompatActivity {

    private CustomerRepository repository;
    private Customer currentCustomer;

    private TextView tvInitials, tvName, tvBalance;
    private EditText etAmount, etNote;
    private RadioGroup rgMethod;
    private MaterialButton btnSave;

    /**
     * True from just before the repository call until either callback runs, so extra taps during
     * that window do nothing.
     */
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_payment);

        repository = new CustomerRepository(this);

        // The customer must arrive as the Serializable extra "EXTRA_CUSTOMER". Otherwise finish()
        // runs before initViews, so no view is bound against a null customer.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_CUSTOMER")) {
            currentCustomer = (Customer) getIntent().getSerializableExtra("EXTRA_CUSTOMER");
        }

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

        tvInitials = findViewById(R.id.tv_pay_cust_initials);
        tvName = findViewById(R.id.tv_pay_cust_name);
        tvBalance = findViewById(R.id.tv_pay_cust_balance);

        etAmount = findViewById(R.id.et_receive_amount);
        etNote = findViewById(R.id.et_receive_note);
        rgMethod = findViewById(R.id.rg_receive_method);
        btnSave = findViewById(R.id.btn_save_payment);

        btnSave.setOnClickListener(v -> submitPayment());
    }

    private void displayCustomerData() {
        tvName.setText(currentCustomer.getName());
        tvInitials.setText(currentCustomer.getInitials());
        tvBalance.setText("Udhaar Balance: " + IndianCurrencyUtils.formatRupee(currentCustomer.getCurrentBalance()));

        // Pre-fill payment amount with the current balance, or 500 when nothing is due
        etAmount.setText(String.valueOf(currentCustomer.getCurrentBalance() > 0 ? currentCustomer.getCurrentBalance() : 500.0));
    }

    private void submitPayment() {
        // Ignores taps while an earlier submission is still waiting for its callback.
        if (isSubmitting) return;

        String amtStr = etAmount.getText().toString().trim();
        String note = etNote.getText().toString().trim();

        if (TextUtils.isEmpty(amtStr)) {
            etAmount.setError("Enter payment amount");
            etAmount.requestFocus();
            return;
        }

        double amount;
        try {
            // Input that is not a number, such as "12a", throws here and gets the same error as an
            // empty field.
            amount = Double.parseDouble(amtStr);
        } catch (NumberFormatException e) {
            etAmount.setError("Enter payment amount");
            etAmount.requestFocus();
            return;
        }
        // Rejects zero and negative values such as "0" or "-50" after parsing.
        if (amount <= 0) {
            etAmount.setError("Amount must be greater than zero");
            etAmount.requestFocus();
            return;
        }

        // Starts as "Cash" because getCheckedRadioButtonId returns -1 when nothing is checked. Any
        // checked id other than UPI or card also keeps "Cash".
        String method = "Cash";
        int checkedId = rgMethod.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_method_upi) method = "UPI";
        else if (checkedId == R.id.rb_method_card) method = "Card";

        // The flag and the disabled button are set before the call, so a slow callback cannot let
        // a second payment through.
        isSubmitting = true;
        btnSave.setEnabled(false);
        btnSave.setText("Recording Payment...");

        repository.recordCustomerPayment(currentCustomer.getCustomerId(), amount, method, note, new CustomerRepository.ActionCallback() {
            @Override
            public void onSuccess(String message) {
                // The button is not re-enabled here because finish() closes the screen.
                isSubmitting = false;
                Toast.makeText(ReceivePaymentActivity.this, message, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                // Clears the flag and restores the button's label and state so the same form can
                // be submitted again.
                isSubmitting = false;
                btnSave.setEnabled(true);
                btnSave.setText("Save Payment");
                Toast.makeText(ReceivePaymentActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
