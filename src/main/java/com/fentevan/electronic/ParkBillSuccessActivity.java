/*
 * Confirms that a bill has been parked. It shows a hold number and time made when the screen
 * opens, plus the item count and grand total read from the shared BillingCart instance. The user
 * can then open the held-bills list or clear the cart and start a new sale.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ParkBillSuccessActivity extends AppCompatActivity {

    private TextView tvHoldNo;
    private TextView tvDate;
    private TextView tvItemsCount;
    private TextView tvTotalAmount;
    private MaterialButton btnViewHoldBills;
    private MaterialButton btnCreateNewBill;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_park_bill_success);

        initViews();
        displayParkedData();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        tvHoldNo = findViewById(R.id.tv_parked_hold_no);
        tvDate = findViewById(R.id.tv_parked_date);
        tvItemsCount = findViewById(R.id.tv_parked_items_count);
        tvTotalAmount = findViewById(R.id.tv_parked_total);
        btnViewHoldBills = findViewById(R.id.btn_view_hold_bills);
        btnCreateNewBill = findViewById(R.id.btn_park_new_bill);

        btnViewHoldBills.setOnClickListener(v -> {
            startActivity(new Intent(this, HoldBillActivity.class));
            // Finishing here keeps the Back button from returning to this confirmation.
            finish();
        });

        btnCreateNewBill.setOnClickListener(v -> {
            // Clear the cart and customer selection to start with a fresh sale
            BillingCart.getInstance().clearCart();
            BillingCart.getInstance().resetCustomerToWalkIn();
            Intent intent = new Intent(this, CreateBillActivity.class);
            // With FLAG_ACTIVITY_CLEAR_TOP, an existing CreateBillActivity in the back stack is
            // reused and the screens above it are removed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    /**
     * The hold number is built from the current time, not received from the caller. It is "HLD",
     * then the date as yyMMdd, then the last three digits of the millisecond count padded to three
     * places; a time ending in 042 ms gives a number ending in "042". The count and total come
     * from whatever the cart holds while this screen is open.
     */
    private void displayParkedData() {
        long parkTime = System.currentTimeMillis();
        String billNo = "HLD" + new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(parkTime)
                + String.format(Locale.getDefault(), "%03d", parkTime % 1000);

        tvHoldNo.setText(billNo);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        tvDate.setText(sdf.format(parkTime));

        BillingCart cart = BillingCart.getInstance();
        tvItemsCount.setText(cart.getItemCount() + " Items");
        tvTotalAmount.setText(IndianCurrencyUtils.formatRupee(cart.getGrandTotal()));
    }
}
