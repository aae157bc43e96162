/*
 * Shows a read-only summary of the shared billing cart before a sale is saved, then turns the cart
 * into a Sale and submits it. onCreate reads the amount received and the payment account from the
 * launching intent, falling back to the cart's grand total and the cash-box account, then wires
 * the views and fills them from the cart. Tapping generate builds a Sale from the same cart
 * figures, derives a Paid, Partial or Unpaid status and hands it to BillingRepository. Success
 * opens BillSuccessActivity with the returned sale and closes this screen, while failure
 * re-enables the button. The cart singleton is only read here.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public class ConfirmBillActivity extends AppCompatActivity {

    private TextView tvCustName, tvCustPhone, tvItemsHeader;
    private TextView tvSubtotal, tvDiscount, tvTax, tvGrandTotal;
    private TextView tvPayMethod, tvReceived, tvReturn;
    private RecyclerView rvConfirmItems;
    private MaterialButton btnEditBill, btnGenerateBill;

    /**
     * Process-wide cart. generateFinalBill calls its getters again rather than reusing the values
     * shown on screen, so the saved sale reflects the cart as it is at submit time.
     */
    private final BillingCart cart = BillingCart.getInstance();
    private BillingRepository billingRepository;
    /**
     * Every branch of onCreate overwrites this, so the 0.0 start value never reaches the screen or
     * the sale.
     */
    private double amountReceived = 0.0;
    /**
     * Kept unless the launching intent carries EXTRA_PAYMENT_ACCOUNT.
     */
    private String paymentAccount = "Cash Counter (Cash Box)";
    /**
     * Blocks a second tap from creating a second sale. It is set just before the repository call
     * and cleared in both callbacks.
     */
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_bill);

        if (getIntent() != null) {
            if (getIntent().hasExtra("EXTRA_AMOUNT_RECEIVED")) {
                // The default here only applies when the extra exists but is not a double. For
                // example, a total of 500 with an extra of 300 records 300 received.
                amountReceived = getIntent().getDoubleExtra("EXTRA_AMOUNT_RECEIVED", cart.getGrandTotal());
            } else {
                amountReceived = cart.getGrandTotal();
            }
            if (getIntent().hasExtra("EXTRA_PAYMENT_ACCOUNT")) {
                paymentAccount = getIntent().getStringExtra("EXTRA_PAYMENT_ACCOUNT");
            }
        } else {
            amountReceived = cart.getGrandTotal();
        }

        billingRepository = new BillingRepository(this);
        initViews();
        // Must follow initViews, which assigns the TextViews this method writes to.
        displayConfirmationSummary();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        tvCustName = findViewById(R.id.tv_confirm_cust_name);
        tvCustPhone = findViewById(R.id.tv_confirm_cust_phone);

        tvItemsHeader = findViewById(R.id.tv_confirm_items_header);

        tvSubtotal = findViewById(R.id.tv_confirm_subtotal);
        tvDiscount = findViewById(R.id.tv_confirm_discount);
        tvTax = findViewById(R.id.tv_confirm_tax);
        tvGrandTotal = findViewById(R.id.tv_confirm_grand_total);

        tvPayMethod = findViewById(R.id.tv_confirm_pay_method);
        tvReceived = findViewById(R.id.tv_confirm_received);
        tvReturn = findViewById(R.id.tv_confirm_return);

        rvConfirmItems = findViewById(R.id.rv_confirm_items);
        rvConfirmItems.setLayoutManager(new LinearLayoutManager(this));

        btnEditBill = findViewById(R.id.btn_confirm_edit_bill);
        btnGenerateBill = findViewById(R.id.btn_generate_final_bill);

        btnEditBill.setOnClickListener(v -> finish());
        btnGenerateBill.setOnClickListener(v -> generateFinalBill());
    }

    private void displayConfirmationSummary() {
        Customer c = cart.getSelectedCustomer();
        if (c != null) {
            tvCustName.setText(c.getName());
            tvCustPhone.setText(!c.getPhone().isEmpty() ? c.getPhone() : "No Phone Number");
        }

        tvItemsHeader.setText("Items (" + cart.getItemCount() + ")");

        BillingCartAdapter adapter = new BillingCartAdapter(null); // No listeners in read-only confirm screen
        rvConfirmItems.setAdapter(adapter);
        adapter.setCartItems(cart.getItems());

        tvSubtotal.setText(IndianCurrencyUtils.formatRupee(cart.getItemsTotal()));
        tvDiscount.setText("- " + IndianCurrencyUtils.formatRupee(cart.getCalculatedDiscount()));
        tvTax.setText(IndianCurrencyUtils.formatRupee(cart.getCalculatedTax()));
        
        double grandTotal = cart.getGrandTotal();
        tvGrandTotal.setText(IndianCurrencyUtils.formatRupee(grandTotal));

        tvPayMethod.setText(cart.getPaymentMethod() + " (" + paymentAccount + ")");
        tvReceived.setText(IndianCurrencyUtils.formatRupee(amountReceived));

        // Equality counts as fully paid. Received 500 on a 500 total shows a return of 0 in green,
        // while received 450 shows dues of 50 in red.
        if (amountReceived >= grandTotal) {
            double balanceReturn = amountReceived - grandTotal;
            tvReturn.setText("Return: " + IndianCurrencyUtils.formatRupee(balanceReturn));
            tvReturn.setTextColor(0xFF16A34A); // Emerald Green
        } else {
            double dues = grandTotal - amountReceived;
            tvReturn.setText("Dues: " + IndianCurrencyUtils.formatRupee(dues));
            tvReturn.setTextColor(0xFFDC2626); // Red
        }
    }

    private void generateFinalBill() {
        if (isSubmitting) return;

        double grandTotal = cart.getGrandTotal();
        // Clamped at zero so overpayment never records a negative outstanding amount. With a total
        // of 500, received 650 gives 0 and received 200 gives 300.
        double outstanding = Math.max(0.0, grandTotal - amountReceived);
        String paymentStatus;

        // Status follows the outstanding amount first. Zero outstanding is Paid, something due
        // with some money received is Partial, and nothing received is Unpaid. For example, 300
        // due after 200 received is Partial.
        if (outstanding <= 0.0) {
            paymentStatus = "Paid";
        } else if (amountReceived > 0.0) {
            paymentStatus = "Partial";
        } else {
            paymentStatus = "Unpaid";
        }

        Customer cust = cart.getSelectedCustomer();
        // Without a selected customer, the sale is recorded under the fixed walk-in id and name
        // with an empty phone.
        String custId = (cust != null) ? cust.getCustomerId() : "c_walkin";
        String custName = (cust != null) ? cust.getName() : "Walk-in Customer";
        String custPhone = (cust != null) ? cust.getPhone() : "";

        // Build the Sale object
        Sale sale = new Sale(
                null,
                null,
                custId,
                custName,
                custPhone,
                cart.getItemsTotal(),
                cart.getCalculatedDiscount(),
                cart.getDiscountType(),
                cart.getCalculatedTax(),
                cart.getTaxPercent(),
                grandTotal,
                amountReceived,
                outstanding,
                cart.getPaymentMethod(),
                paymentStatus,
                "",
                cart.getNotes(),
                new ArrayList<>(cart.getItems())
        );

        // The flag and the disabled button are set only after the Sale is built. The Sale holds a
        // fresh ArrayList of the cart items, so its list object is separate from the cart's.
        isSubmitting = true;
        btnGenerateBill.setEnabled(false);
        btnGenerateBill.setText("Generating Bill...");

        // The repository may hand back a different Sale from the one sent, and only that returned
        // sale is forwarded to the success screen.
        billingRepository.submitCompletedBill(sale, new BillingRepository.ActionCallback() {
            @Override
            public void onSuccess(String message, Sale generatedSale) {
                isSubmitting = false;
                
                // Redirect to Bill Success
                Intent intent = new Intent(ConfirmBillActivity.this, BillSuccessActivity.class);
                // Passing it as an extra requires Sale to be Serializable or Parcelable.
                intent.putExtra("EXTRA_SALE", generatedSale);
                startActivity(intent);
                // Finishing removes this screen, so going Back from the success screen does not
                // land on a confirm screen that could submit the same cart again.
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                isSubmitting = false;
                // Restores the button's enabled state and label so the same sale can be retried
                // after the error toast.
                btnGenerateBill.setEnabled(true);
                btnGenerateBill.setText("Generate Bill");
                Toast.makeText(ConfirmBillActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
