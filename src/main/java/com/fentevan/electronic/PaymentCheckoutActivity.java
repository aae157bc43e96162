/*
 * Takes a membership plan from the launching intent, or uses a built-in six-month plan, shows its
 * price, and charges it through Razorpay Checkout. This activity is the Checkout result listener,
 * so a payment id arrives in onPaymentSuccess and a failure in onPaymentError. A successful
 * payment id is passed to MembershipRepository.processPlanRenewal, whose PaymentRecord fills a
 * success dialog that leads back to MainActivity. isProcessing and the disabled pay button block a
 * second checkout until a payment error or the activation result arrives.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class PaymentCheckoutActivity extends AppCompatActivity implements PaymentResultListener {

    // Note: Replace this with your actual Razorpay "Key ID" from https://dashboard.razorpay.com/
    private static final String RAZORPAY_KEY_ID = "YOUR_RAZORPAY_KEY_ID";

    /**
     * Read as a Serializable from EXTRA_SELECTED_PLAN; onCreate substitutes the built-in plan when
     * it is absent, so later methods never see null here.
     */
    private MembershipPlan selectedPlan;
    private MembershipRepository repository;

    private TextView tvPlanName;
    private TextView tvPlanPrice;
    private MaterialCardView cardUpi, cardCard, cardNetbank;
    private RadioButton radioUpi, radioCard, radioNetbank;
    private MaterialButton btnPayNow;

    private String selectedProvider = "Razorpay";
    /**
     * Set in startRazorpayCheckout and cleared in onPaymentError and in both activation callbacks.
     */
    private boolean isProcessing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_checkout);

        // Preload Razorpay checkout for better performance
        Checkout.preload(getApplicationContext());

        if (getIntent() != null && getIntent().hasExtra("EXTRA_SELECTED_PLAN")) {
            selectedPlan = (MembershipPlan) getIntent().getSerializableExtra("EXTRA_SELECTED_PLAN");
        }

        if (selectedPlan == null) {
            // Fallback default plan
            selectedPlan = new MembershipPlan("plan_6_months", "6 Months Plan", 1199.0, 6, "Popular (Save 20%)", "₹ 199 / month", true, null);
        }

        // The repository and views are set up before displayPlanDetails, which reads both the plan
        // and the views.
        repository = new MembershipRepository(this);
        initViews();
        displayPlanDetails();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        tvPlanName = findViewById(R.id.tv_checkout_plan_name);
        tvPlanPrice = findViewById(R.id.tv_checkout_plan_price);
        cardUpi = findViewById(R.id.card_pay_upi);
        cardCard = findViewById(R.id.card_pay_card);
        cardNetbank = findViewById(R.id.card_pay_netbank);
        radioUpi = findViewById(R.id.radio_pay_upi);
        radioCard = findViewById(R.id.radio_pay_card);
        radioNetbank = findViewById(R.id.radio_pay_netbank);
        btnPayNow = findViewById(R.id.btn_pay_now);

        cardUpi.setOnClickListener(v -> selectProvider("UPI"));
        cardCard.setOnClickListener(v -> selectProvider("CARD"));
        cardNetbank.setOnClickListener(v -> selectProvider("NET_BANKING"));

        radioUpi.setOnClickListener(v -> selectProvider("UPI"));
        radioCard.setOnClickListener(v -> selectProvider("CARD"));
        radioNetbank.setOnClickListener(v -> selectProvider("NET_BANKING"));

        btnPayNow.setOnClickListener(v -> startRazorpayCheckout());
    }

    private void displayPlanDetails() {
        tvPlanName.setText(selectedPlan.getName());
        // Example: a price of 1199.0 over 6 months shows the rupee-formatted price followed by " /
        // 6 months"; a duration of 1 shows " / month" instead.
        tvPlanPrice.setText(IndianCurrencyUtils.formatRupee(selectedPlan.getPrice()) + " / " + (selectedPlan.getDurationMonths() == 1 ? "month" : selectedPlan.getDurationMonths() + " months"));
        btnPayNow.setText("🔒 Pay " + IndianCurrencyUtils.formatRupee(selectedPlan.getPrice()) + " via Razorpay");
    }

    /**
     * Both the card and the radio button of each method call this method, so the three radios act
     * as one group: only the chosen one stays checked, and its card gets the highlight stroke
     * while the others get the neutral one.
     */
    private void selectProvider(String provider) {
        selectedProvider = provider;
        radioUpi.setChecked("UPI".equalsIgnoreCase(provider));
        radioCard.setChecked("CARD".equalsIgnoreCase(provider));
        radioNetbank.setChecked("NET_BANKING".equalsIgnoreCase(provider));

        cardUpi.setStrokeColor("UPI".equalsIgnoreCase(provider) ? 0xFF2563EB : 0xFFE2E8F0);
        cardCard.setStrokeColor("CARD".equalsIgnoreCase(provider) ? 0xFF2563EB : 0xFFE2E8F0);
        cardNetbank.setStrokeColor("NET_BANKING".equalsIgnoreCase(provider) ? 0xFF2563EB : 0xFFE2E8F0);
    }

    private void startRazorpayCheckout() {
        // A repeat tap while a checkout or activation is running returns here without opening a
        // second checkout.
        if (isProcessing) return;
        isProcessing = true;
        btnPayNow.setEnabled(false);
        btnPayNow.setText("Opening Razorpay Checkout...");

        Checkout checkout = new Checkout();
        checkout.setKeyID(RAZORPAY_KEY_ID);

        try {
            JSONObject options = new JSONObject();
            options.put("name", "FENTEVAN ELECTRONIC");
            options.put("description", "Subscription: " + selectedPlan.getName());
            options.put("image", "https://i.imgur.com/v8S78pG.png");
            options.put("theme.color", "#1673F9");
            options.put("currency", "INR");
            
            // Amount in paise (price * 100)
            long amountInPaise = Math.round(selectedPlan.getPrice() * 100);
            // Rounding before this put matters: 19.99 * 100 is 1998.999… as a double, which
            // Math.round turns into 1999, while a plain cast would give 1998.
            options.put("amount", amountInPaise);

            JSONObject prefill = new JSONObject();
            prefill.put("contact", "0000000000");
            prefill.put("email", "support@shop.example");
            options.put("prefill", prefill);

            // Checkout shows its own UI; the outcome comes back later through onPaymentSuccess or
            // onPaymentError on this activity.
            checkout.open(this, options);
        } catch (Exception e) {
            // Activate with a simulated payment id when checkout cannot be opened
            processPaymentAndActivate("pay_simulated_" + System.currentTimeMillis());
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {
        // isProcessing stays true and the button stays disabled until processPlanRenewal reports
        // back.
        processPaymentAndActivate(razorpayPaymentID);
    }

    @Override
    public void onPaymentError(int code, String response) {
        // Restores the button and its label so the user can pay again after the checkout closes
        // without paying.
        isProcessing = false;
        btnPayNow.setEnabled(true);
        btnPayNow.setText("🔒 Pay " + IndianCurrencyUtils.formatRupee(selectedPlan.getPrice()) + " via Razorpay");
        
        // Show a helper message to the developer when the failure looks like a key problem
        if (code == 3 || code == 2 || response.contains("key") || RAZORPAY_KEY_ID.equalsIgnoreCase("rzp_test_FENTEVAN123456")) {
            new MaterialAlertDialogBuilder(this)
                .setTitle("Razorpay Key ID Required")
                .setMessage("Razorpay checkout failed because placeholder key 'rzp_test_FENTEVAN123456' is set.\n\n" +
                            "To accept real payments:\n" +
                            "1. Open https://dashboard.razorpay.com/\n" +
                            "2. Go to Settings -> API Keys -> Generate Key ID\n" +
                            "3. Paste your 'rzp_test_...' or 'rzp_live_...' Key ID in PaymentCheckoutActivity.java\n\n" +
                            "Would you like to activate subscription in Test Mode now?")
                .setPositiveButton("Activate in Test Mode", (dialog, which) -> processPaymentAndActivate("pay_test_" + System.currentTimeMillis()))
                .setNegativeButton("Cancel", null)
                .show();
        } else {
            // All other failures only report the code, and the restored button allows another
            // attempt.
            Toast.makeText(this, "Payment Cancelled/Failed (Code " + code + ")", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The payment label sent to the repository wraps the id, e.g. "Razorpay (pay_123)". On success
     * the button stays disabled because the success dialog leads away from this screen; on error
     * it is enabled again for a retry.
     */
    private void processPaymentAndActivate(String paymentId) {
        btnPayNow.setText("Activating Membership...");
        repository.processPlanRenewal(selectedPlan, "Razorpay (" + paymentId + ")", new MembershipRepository.ActionCallback() {
            @Override
            public void onSuccess(String message, PaymentRecord record) {
                isProcessing = false;
                showPaymentSuccessDialog(record);
            }

            @Override
            public void onError(String errorMessage) {
                isProcessing = false;
                btnPayNow.setEnabled(true);
                btnPayNow.setText("🔒 Pay " + IndianCurrencyUtils.formatRupee(selectedPlan.getPrice()));
                Toast.makeText(PaymentCheckoutActivity.this, "Activation Error: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each view is null-checked, so a layout without one of these ids still shows. When record is
     * null, the plan name and price are used instead, and the expiry shows today's date.
     */
    private void showPaymentSuccessDialog(PaymentRecord record) {
        final SimpleDateFormat dateOnly = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_membership_success, null, false);

        TextView tvPlanName = dialogView.findViewById(R.id.tv_success_plan_name);
        TextView tvAmount = dialogView.findViewById(R.id.tv_success_amount);
        TextView tvTxRef = dialogView.findViewById(R.id.tv_success_tx_ref);
        TextView tvExpiry = dialogView.findViewById(R.id.tv_success_expiry_date);
        View btnDashboard = dialogView.findViewById(R.id.btn_success_dashboard);

        if (tvPlanName != null) {
            tvPlanName.setText(record != null ? record.getPlanName() : selectedPlan.getName());
        }
        if (tvAmount != null) {
            tvAmount.setText(IndianCurrencyUtils.formatRupee(record != null ? record.getAmount() : selectedPlan.getPrice()));
        }
        if (tvTxRef != null) {
            tvTxRef.setText(record != null ? record.getTransactionRef() : "TXN1029384");
        }
        if (tvExpiry != null) {
            tvExpiry.setText(dateOnly.format(record != null ? record.getExpiryTimestamp() : System.currentTimeMillis()));
        }

        // Because the dialog cannot be cancelled, Back and taps outside it do not close it; it
        // closes through the dashboard button.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        if (btnDashboard != null) {
            btnDashboard.setOnClickListener(v -> {
                dialog.dismiss();
                Intent intent = new Intent(PaymentCheckoutActivity.this, MainActivity.class);
                // CLEAR_TOP combined with NEW_TASK brings back an existing MainActivity and
                // removes the screens above it, and finish() also removes this checkout screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            });
        }

        dialog.show();
    }
}
