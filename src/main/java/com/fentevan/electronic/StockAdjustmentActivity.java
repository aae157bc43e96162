/*
 * Lets the user add to, remove from, or set the stock quantity of one product, identified by the
 * EXTRA_PRODUCT_ID intent extra. onCreate rejects a missing or blank id, then builds a
 * ProductRepository, wires the views, fills the reason spinner and loads the product
 * asynchronously into currentProduct. Submitting checks the quantity, reads the chosen action and
 * reason, and shows a confirmation dialog. Only the dialog's positive button calls
 * performAdjustment, which passes the request to ProductRepository.adjustStock. The isSubmitting
 * flag and the disabled button hold off repeat requests until the repository reports back.
 */
package com.fentevan.electronic;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.List;

public class StockAdjustmentActivity extends AppCompatActivity {

    private ProductRepository repository;
    private String productId;
    /**
     * Null until getProductById succeeds; confirmAndSubmitAdjustment does nothing while it is
     * null.
     */
    private Product currentProduct;
    private boolean isSubmitting = false;

    private TextView tvProductName, tvCurrentStock;
    private MaterialButtonToggleGroup toggleGroupType;
    private EditText etQuantity, etNotes;
    private Spinner spinnerReason;
    private MaterialButton btnSubmit;

    /**
     * Fixed spinner choices, shown in this order; the first entry is also the reason used when
     * nothing is selected.
     */
    private final List<String> reasonList = Arrays.asList(
            "Physical Stock Correction",
            "Damaged Goods",
            "Lost Goods",
            "Opening Stock",
            "Returned Goods",
            "Other"
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_adjustment);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_PRODUCT_ID")) {
            productId = getIntent().getStringExtra("EXTRA_PRODUCT_ID");
        }

        // The return stops initViews and loadProduct from running after finish(), because finish
        // does not end onCreate.
        if (productId == null || productId.trim().isEmpty()) {
            Toast.makeText(this, "Product ID missing", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        repository = new ProductRepository(this);
        initViews();
        setupReasonSpinner();
        loadProduct();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        tvProductName = findViewById(R.id.tv_adj_product_name);
        tvCurrentStock = findViewById(R.id.tv_adj_current_stock);
        toggleGroupType = findViewById(R.id.toggle_group_adj_type);
        etQuantity = findViewById(R.id.et_adj_quantity);
        etNotes = findViewById(R.id.et_adj_notes);
        spinnerReason = findViewById(R.id.spinner_reason);
        btnSubmit = findViewById(R.id.btn_submit_adjustment);

        btnSubmit.setOnClickListener(v -> confirmAndSubmitAdjustment());
    }

    private void setupReasonSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, reasonList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerReason.setAdapter(adapter);
    }

    private void loadProduct() {
        repository.getProductById(productId, new ProductRepository.ProductCallback() {
            @Override
            public void onSuccess(Product product) {
                currentProduct = product;
                tvProductName.setText(product.getName());
                tvCurrentStock.setText(product.getFormattedQuantity());
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(StockAdjustmentActivity.this, "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
                // A product that cannot be loaded closes the screen, so no adjustment is ever
                // built for it.
                finish();
            }
        });
    }

    private void confirmAndSubmitAdjustment() {
        if (isSubmitting || currentProduct == null) return;

        String qtyStr = etQuantity.getText().toString().trim();
        if (TextUtils.isEmpty(qtyStr)) {
            etQuantity.setError("Please enter quantity");
            etQuantity.requestFocus();
            return;
        }

        double qty;
        try {
            // parseDouble accepts decimals such as 2.5 and throws for text such as "2 kg", which
            // the catch turns into a field error.
            qty = Double.parseDouble(qtyStr);
        } catch (Exception e) {
            etQuantity.setError("Invalid number");
            etQuantity.requestFocus();
            return;
        }

        // The quantity is always a positive amount and the toggle decides the direction, so -3 is
        // rejected rather than read as a removal.
        if (qty <= 0) {
            etQuantity.setError("Quantity must be greater than zero");
            etQuantity.requestFocus();
            return;
        }

        // With no toggle checked, getCheckedButtonId returns View.NO_ID, which matches neither
        // branch, so the action stays ADD, as it does for any other id.
        int checkedId = toggleGroupType.getCheckedButtonId();
        String actionType = "ADD";
        String actionName = "Add Stock";
        if (checkedId == R.id.btn_type_remove) {
            actionType = "REMOVE";
            actionName = "Remove Stock";
        } else if (checkedId == R.id.btn_type_set) {
            actionType = "SET";
            actionName = "Set Total Quantity";
        }

        String reason = spinnerReason.getSelectedItem() != null ? spinnerReason.getSelectedItem().toString() : "Physical Stock Correction";
        String notes = etNotes.getText().toString().trim();

        // Build the confirmation dialog
        String finalActionType = actionType;
        // qty is printed as a double, so an entry of 5 shows as 5.0 followed by the product's
        // stock unit.
        String summary = "Product: " + currentProduct.getName() + "\n" +
                "Current Stock: " + currentProduct.getFormattedQuantity() + "\n" +
                "Action: " + actionName + "\n" +
                "Adjustment Qty: " + qty + " " + currentProduct.getStockUnit() + "\n" +
                "Reason: " + reason;

        // actionType is reassigned above and so is not effectively final; finalActionType copies
        // it for use in the button lambda.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Confirm Stock Adjustment")
                .setMessage(summary)
                .setPositiveButton("Confirm & Save", (dialog, which) -> {
                    // The values were captured when the dialog was built, so edits made while it
                    // is open are not applied.
                    performAdjustment(finalActionType, qty, reason, notes);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void performAdjustment(String actionType, double qty, String reason, String notes) {
        // A second confirmation dialog, opened by a quick second tap, must not apply it again.
        if (isSubmitting) return;
        isSubmitting = true;
        btnSubmit.setEnabled(false);

        // Only the id, action, quantity, reason and notes are passed; the stock shown from
        // currentProduct appears only in the summary.
        repository.adjustStock(productId, actionType, qty, reason, notes, new ProductRepository.ActionCallback() {
            @Override
            public void onSuccess(String message) {
                Toast.makeText(StockAdjustmentActivity.this, message, Toast.LENGTH_SHORT).show();
                // On success the flag is never cleared because the screen closes; only onError
                // re-enables the button for a retry.
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                isSubmitting = false;
                btnSubmit.setEnabled(true);
                Toast.makeText(StockAdjustmentActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
