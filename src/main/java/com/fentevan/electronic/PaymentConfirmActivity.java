/*
 * Runs the payment step of billing against the shared BillingCart singleton. It shows the cart's
 * grand total and payment method, prefills the amount received, and lets the user type an amount
 * or tap a preset. A TextWatcher recomputes on each edit whether the entry leaves change to hand
 * back or dues to add to Udhaar, and restyles the outstanding card to match. Confirming parses the
 * amount, copies any note into the cart, maps the checked radio button to an account label and
 * opens ConfirmBillActivity with both values as extras. initViews must run before
 * displayPaymentDetails, because prefilling the field fires the watcher, which reads the views.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public class PaymentConfirmActivity extends AppCompatActivity {

    /**
     * Shared cart instance; this screen reads its grand total and payment method and writes only
     * its notes.
     */
    private final BillingCart cart = BillingCart.getInstance();

    private TextView tvGrandTotal, tvPayMethodLabel;
    private TextView tvOutstanding, tvOutstandingLabel, tvOutstandingSub;
    private EditText etAmountReceived, etPaymentNote;
    private MaterialButton btnPresetExact, btnPreset500, btnPreset1000, btnConfirmBill;
    private RadioGroup rgPaymentAccounts;
    private MaterialCardView cardOutstandingContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_confirm);

        initViews();
        displayPaymentDetails();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        tvGrandTotal = findViewById(R.id.tv_pay_grand_total);
        tvPayMethodLabel = findViewById(R.id.tv_pay_method_label);

        tvOutstanding = findViewById(R.id.tv_pay_outstanding);
        tvOutstandingLabel = findViewById(R.id.tv_pay_outstanding_label);
        tvOutstandingSub = findViewById(R.id.tv_pay_outstanding_sub);
        cardOutstandingContainer = findViewById(R.id.card_outstanding_container);

        rgPaymentAccounts = findViewById(R.id.rg_payment_accounts);

        etAmountReceived = findViewById(R.id.et_amount_received);
        etPaymentNote = findViewById(R.id.et_payment_note);

        btnPresetExact = findViewById(R.id.btn_preset_exact);
        btnPreset500 = findViewById(R.id.btn_preset_500);
        btnPreset1000 = findViewById(R.id.btn_preset_1000);

        btnConfirmBill = findViewById(R.id.btn_confirm_bill);

        // Read once here, so the preset's label and the value it fills reflect the total at the
        // time the screen opened.
        double grandTotal = cart.getGrandTotal();

        // Setup quick preset action listeners
        btnPresetExact.setText(IndianCurrencyUtils.formatRupee(grandTotal));
        // Fills the raw double rather than the formatted label, so a total of 1250.5 puts "1250.5"
        // in the field, where Double.parseDouble can read it back.
        btnPresetExact.setOnClickListener(v -> etAmountReceived.setText(String.valueOf(grandTotal)));

        btnPreset500.setOnClickListener(v -> etAmountReceived.setText("500.00"));
        btnPreset1000.setOnClickListener(v -> etAmountReceived.setText("1000.00"));

        // Real-time Text Watcher to update outstanding dues / remaining / change dynamically
        etAmountReceived.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke and on each programmatic setText, including the presets
                // and the prefill.
                recalculateBalance();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        btnConfirmBill.setOnClickListener(v -> goToFinalConfirmation());
    }

    private void displayPaymentDetails() {
        double grandTotal = cart.getGrandTotal();
        tvGrandTotal.setText(IndianCurrencyUtils.formatRupee(grandTotal));
        tvPayMethodLabel.setText(cart.getPaymentMethod());

        // Default to full grand total amount received if not Udhaar
        if ("Udhaar".equalsIgnoreCase(cart.getPaymentMethod())) {
            // Udhaar sales start with nothing received, so the full total shows as dues; any other
            // method starts at the full total, leaving zero change. The method comparison ignores
            // case.
            etAmountReceived.setText("0.00");
        } else {
            etAmountReceived.setText(String.valueOf(grandTotal));
        }

        recalculateBalance();
    }

    /**
     * Recomputes from the cart total and the current field text. Empty or unparseable text counts
     * as 0.0, so a half-typed entry such as "." shows the whole total as dues.
     */
    private void recalculateBalance() {
        double grandTotal = cart.getGrandTotal();
        String recStr = etAmountReceived.getText().toString().trim();

        double received = 0.0;
        if (!TextUtils.isEmpty(recStr)) {
            try {
                received = Double.parseDouble(recStr);
            } catch (Exception ignored) {
            }
        }

        // Equality goes to the change branch. With a total of 820, receiving 820 shows zero change
        // and 1000 shows 180 change in green, while 500 falls to the else branch with 320 dues in
        // red.
        if (received >= grandTotal) {
            // Change to return calculation
            double changeReturn = received - grandTotal;

            // Each view is null-checked because findViewById returns null when the layout lacks
            // that id; missing views are simply skipped.
            if (tvOutstandingLabel != null)
                tvOutstandingLabel.setText("Cash Change to Return");
            if (tvOutstandingSub != null)
                tvOutstandingSub.setText("(Hand " + IndianCurrencyUtils.formatRupee(changeReturn) + " change to customer)");
            if (tvOutstanding != null) {
                tvOutstanding.setText(IndianCurrencyUtils.formatRupee(changeReturn));
                tvOutstanding.setTextColor(0xFF16A34A); // Green
            }
            if (cardOutstandingContainer != null) {
                cardOutstandingContainer.setCardBackgroundColor(ColorStateList.valueOf(0xFFECFDF5));
                cardOutstandingContainer.setStrokeColor(ColorStateList.valueOf(0xFFA7F3D0)); // Soft mint border
            }
        } else {
            // Outstanding Udhaar / Dues
            double dues = grandTotal - received;

            if (tvOutstandingLabel != null)
                tvOutstandingLabel.setText("Remaining Dues / Udhaar Added");
            if (tvOutstandingSub != null)
                tvOutstandingSub.setText("(Will be added to customer Udhaar balance)");
            if (tvOutstanding != null) {
                tvOutstanding.setText(IndianCurrencyUtils.formatRupee(dues));
                tvOutstanding.setTextColor(0xFFDC2626); // Red
            }
            if (cardOutstandingContainer != null) {
                cardOutstandingContainer.setCardBackgroundColor(ColorStateList.valueOf(0xFFFEF2F2));
                cardOutstandingContainer.setStrokeColor(ColorStateList.valueOf(0xFFFECACA)); // Soft red border
            }
        }
    }

    /**
     * Reads the same field with the same parsing as recalculateBalance, so empty or unparseable
     * input is passed on as 0.0. Only an explicitly negative number such as "-50" is rejected.
     */
    private void goToFinalConfirmation() {
        String recStr = etAmountReceived.getText().toString().trim();
        double received = 0.0;
        if (!TextUtils.isEmpty(recStr)) {
            try {
                received = Double.parseDouble(recStr);
            } catch (Exception ignored) {
            }
        }

        if (received < 0) {
            Toast.makeText(this, "Please enter valid amount received", Toast.LENGTH_SHORT).show();
            return;
        }

        String note = etPaymentNote.getText().toString().trim();
        // Only a non-empty note overwrites the cart's notes, so clearing the field keeps whatever
        // note the cart already had.
        if (!note.isEmpty()) {
            cart.setNotes(note);
        }

        // Find out selected account/method
        String selectedAccount = "Cash Counter (Cash Box)";
        // Keeps the cash label when the group is missing, when nothing is checked (id -1), or when
        // any id other than the three below is checked.
        if (rgPaymentAccounts != null) {
            int checkedId = rgPaymentAccounts.getCheckedRadioButtonId();
            if (checkedId == R.id.rb_account_upi) {
                selectedAccount = "Google Pay / PhonePe UPI A/C";
            } else if (checkedId == R.id.rb_account_bank) {
                selectedAccount = "Main Bank Current Account";
            } else if (checkedId == R.id.rb_account_card) {
                selectedAccount = "Card POS Terminal Machine";
            }
        }

        // Proceed to final receipt / summary confirmation
        Intent intent = new Intent(this, ConfirmBillActivity.class);
        // Sent as a double extra under this key, so the receiving screen must read it as a double.
        intent.putExtra("EXTRA_AMOUNT_RECEIVED", received);
        intent.putExtra("EXTRA_PAYMENT_ACCOUNT", selectedAccount);
        // No finish() follows, so this screen stays on the back stack beneath the confirmation
        // screen.
        startActivity(intent);
    }
}
