/*
 * Runs the screen where a shop records goods bought from a supplier and adds them to stock.
 * Products that are not archived load into a spinner. Each add turns the chosen product, quantity
 * and cost into a PurchaseItem in purchaseItems, the one list that the adapter, the shown total
 * and the saved purchase all read. Confirming shows a summary dialog, then writes the Purchase
 * under the shop's purchases node. Once that write succeeds, each product's stockQuantity is
 * raised in a transaction and a stock movement is logged, while isSubmitting blocks a second
 * confirm during the write.
 */
package com.fentevan.electronic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseInvoiceActivity extends AppCompatActivity {

    /**
     * Root for every read and write on this screen: shops/<id>, where onCreate takes the id from
     * getInstallationId.
     */
    private DatabaseReference shopRef;
    private ProductRepository productRepository;

    private EditText etSupplierName, etPurchaseInvNo, etQuantity, etCostPrice;
    private Spinner spinnerProduct;
    private ImageView imgBillPreview;
    private RecyclerView rvPurchaseItems;
    private PurchaseItemAdapter itemAdapter;
    private TextView tvItemsHeader, tvTotalAmount;
    private MaterialButton btnAddProduct, btnConfirmStockInward;

    /**
     * The spinner adapter wraps this list directly, so refilling it and calling
     * notifyDataSetChanged updates the spinner.
     */
    private final List<Product> availableProducts = new ArrayList<>();
    /**
     * Lines of the bill being built. The adapter only receives copies through
     * updatePurchaseSummaryUI, while the Purchase is handed this list itself at submit time.
     */
    private final List<PurchaseItem> purchaseItems = new ArrayList<>();
    private ArrayAdapter<Product> productSpinnerAdapter;

    /**
     * Stays empty until a photo is picked; the string returned by the image helper is then saved
     * as the bill image.
     */
    private String billPhotoPath = "";
    private boolean isSubmitting = false;

    /**
     * Registered as a field initializer because AndroidX requires launchers to be registered
     * before the activity starts. A null uri from a cancelled pick changes nothing. Saving to
     * local storage is tried first, and compressAndEncodeImage only if that returns the empty
     * string; if both return empty, any earlier photo stays attached.
     */
    private final ActivityResultLauncher<String> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri != null) {
                    String path = ImagePickerCompressorUtil.saveImageToLocalStorage(this, uri);
                    if (path.isEmpty()) {
                        path = ImagePickerCompressorUtil.compressAndEncodeImage(this, uri);
                    }
                    if (!path.isEmpty()) {
                        billPhotoPath = path;
                        ImageLoaderUtil.loadImage(imgBillPreview, path, R.drawable.ic_scan);
                        Toast.makeText(this, "Purchase bill photo attached!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
    );

    /**
     * Setup order matters: views must be bound before the adapters use them, and the spinner
     * adapter must exist before products load, since the load callback notifies it. The invoice
     * number takes the last six digits of the clock, so a time ending in 123456 gives PUR-123456
     * and one ending in 004567 gives PUR-4567; the field remains editable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_invoice);

        String shopId = AppLockSecurityUtils.getInstallationId(this);
        shopRef = FirebaseDatabase.getInstance().getReference("shops").child(shopId);
        productRepository = new ProductRepository(this);

        initViews();
        setupSpinnerAndRecyclerView();
        loadProductsForSpinner();

        // Auto-generated invoice number
        etPurchaseInvNo.setText("PUR-" + (System.currentTimeMillis() % 1000000L));
    }

    /**
     * Binds the views and wires the back, photo, add and confirm buttons; the photo button asks
     * the picker for any image type.
     */
    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        etSupplierName = findViewById(R.id.et_supplier_name);
        etPurchaseInvNo = findViewById(R.id.et_purchase_inv_no);
        etQuantity = findViewById(R.id.et_pur_quantity);
        etCostPrice = findViewById(R.id.et_pur_cost_price);
        spinnerProduct = findViewById(R.id.spinner_pur_product);
        imgBillPreview = findViewById(R.id.img_bill_photo_preview);
        tvItemsHeader = findViewById(R.id.tv_pur_items_header);
        tvTotalAmount = findViewById(R.id.tv_pur_total_amount);
        rvPurchaseItems = findViewById(R.id.rv_purchase_items);
        btnAddProduct = findViewById(R.id.btn_add_pur_item);
        btnConfirmStockInward = findViewById(R.id.btn_confirm_stock_inward);

        View btnUploadPhoto = findViewById(R.id.btn_upload_bill_photo);
        btnUploadPhoto.setOnClickListener(v -> photoPickerLauncher.launch("image/*"));

        btnAddProduct.setOnClickListener(v -> addItemToPurchaseList());
        btnConfirmStockInward.setOnClickListener(v -> confirmAndProcessStockInward());
    }

    /**
     * Choosing a product overwrites the cost field with that product's purchase price, replacing
     * any cost typed before. A row delete removes the line at that position from purchaseItems and
     * refreshes the summary, which hands the adapter the new list; an out-of-range position is
     * ignored.
     */
    private void setupSpinnerAndRecyclerView() {
        productSpinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, availableProducts);
        productSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProduct.setAdapter(productSpinnerAdapter);

        spinnerProduct.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < availableProducts.size()) {
                    Product p = availableProducts.get(position);
                    etCostPrice.setText(String.valueOf(p.getPurchasePrice()));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        rvPurchaseItems.setLayoutManager(new LinearLayoutManager(this));
        itemAdapter = new PurchaseItemAdapter(position -> {
            if (position >= 0 && position < purchaseItems.size()) {
                purchaseItems.remove(position);
                updatePurchaseSummaryUI();
            }
        });
        rvPurchaseItems.setAdapter(itemAdapter);
    }

    /**
     * Rebuilds availableProducts from the repository result, keeping only products that are not
     * archived; a null result leaves the spinner empty. On error the old list stays and only a
     * toast is shown.
     */
    private void loadProductsForSpinner() {
        productRepository.getProducts(new ProductRepository.ProductsCallback() {
            @Override
            public void onSuccess(List<Product> products) {
                availableProducts.clear();
                if (products != null) {
                    for (Product p : products) {
                        if (!p.isArchived()) {
                            availableProducts.add(p);
                        }
                    }
                }
                productSpinnerAdapter.notifyDataSetChanged();
                
                // Prefill the cost price of the first product
                if (!availableProducts.isEmpty()) {
                    etCostPrice.setText(String.valueOf(availableProducts.get(0).getPurchasePrice()));
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(PurchaseInvoiceActivity.this, "Error loading products: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Validation stops at the first problem, in this order: no product, empty quantity, unparsable
     * numbers, then a quantity of zero or below. An empty cost falls back to the product's
     * purchase price. Example: quantity "2.5" with an empty cost on a product priced 40 adds a
     * line of 2.5 at 40 totalling 100. Adding the same product twice makes two separate lines, and
     * the stock step later adds each one.
     */
    private void addItemToPurchaseList() {
        if (spinnerProduct.getSelectedItem() == null) {
            Toast.makeText(this, "Please select a product", Toast.LENGTH_SHORT).show();
            return;
        }
        Product selectedProduct = (Product) spinnerProduct.getSelectedItem();
        String qtyStr = etQuantity.getText().toString().trim();
        String costStr = etCostPrice.getText().toString().trim();

        if (TextUtils.isEmpty(qtyStr)) {
            etQuantity.setError("Enter quantity inward");
            etQuantity.requestFocus();
            return;
        }
        double qty;
        double cost;
        try {
            qty = Double.parseDouble(qtyStr);
            cost = TextUtils.isEmpty(costStr) ? selectedProduct.getPurchasePrice() : Double.parseDouble(costStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Enter a valid quantity and cost", Toast.LENGTH_SHORT).show();
            return;
        }

        if (qty <= 0) {
            etQuantity.setError("Quantity must be greater than zero");
            etQuantity.requestFocus();
            return;
        }

        PurchaseItem newItem = new PurchaseItem(
                selectedProduct.getProductId(),
                selectedProduct.getName(),
                qty,
                selectedProduct.getStockUnit(),
                cost
        );
        purchaseItems.add(newItem);
        updatePurchaseSummaryUI();

        // Only the quantity is cleared; the chosen product and the cost stay for the next line.
        etQuantity.setText("");
        Toast.makeText(this, selectedProduct.getName() + " added to purchase bill", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sums the line totals on every call, so removed lines drop out. Example: lines of 100 and 30
     * show "(2)" and the rupee form of 130.
     */
    private void updatePurchaseSummaryUI() {
        itemAdapter.setItems(purchaseItems);
        double total = 0;
        for (PurchaseItem item : purchaseItems) {
            total += item.getTotalPrice();
        }

        tvItemsHeader.setText("Inward Items (" + purchaseItems.size() + ")");
        tvTotalAmount.setText(IndianCurrencyUtils.formatRupee(total));
    }

    /**
     * Checks for a supplier, an invoice number and at least one line before showing anything; the
     * dialog total is summed from the lines the same way as the on-screen summary.
     */
    private void confirmAndProcessStockInward() {
        // Ignores taps while a submission is in flight.
        if (isSubmitting) return;

        String supplier = etSupplierName.getText().toString().trim();
        String invNo = etPurchaseInvNo.getText().toString().trim();

        if (TextUtils.isEmpty(supplier)) {
            etSupplierName.setError("Supplier name required");
            etSupplierName.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(invNo)) {
            etPurchaseInvNo.setError("Invoice number required");
            etPurchaseInvNo.requestFocus();
            return;
        }

        if (purchaseItems.isEmpty()) {
            Toast.makeText(this, "Please add at least one product to stock inward.", Toast.LENGTH_SHORT).show();
            return;
        }

        double grandTotal = 0;
        for (PurchaseItem item : purchaseItems) {
            grandTotal += item.getTotalPrice();
        }

        String summary = "Supplier: " + supplier +
                "\nInvoice #: " + invNo +
                "\nItems Inward: " + purchaseItems.size() + " products" +
                "\nTotal Bill Amount: " + IndianCurrencyUtils.formatRupee(grandTotal);

        // A copy is needed because grandTotal is reassigned in the loop, and the dialog lambda can
        // only capture effectively final locals.
        double finalGrandTotal = grandTotal;
        new MaterialAlertDialogBuilder(this)
                .setTitle("Confirm Purchase Stock Inward")
                .setMessage(summary + "\n\nAll item quantities will be automatically added to product inventory stock.")
                .setPositiveButton("Confirm & Inward Stock", (dialog, which) -> {
                    processPurchaseSubmission(supplier, invNo, finalGrandTotal);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Disables and relabels the confirm button while the write is pending. The failure path
     * restores it so the user can confirm again, and success closes the screen.
     */
    private void processPurchaseSubmission(String supplierName, String invNo, double grandTotal) {
        isSubmitting = true;
        btnConfirmStockInward.setEnabled(false);
        btnConfirmStockInward.setText("Processing Stock Inward...");

        // push().getKey() makes a fresh child key on the device without writing anything; the
        // clock-based id is used only if it returns null.
        String purId = shopRef.child("purchases").push().getKey();
        if (purId == null) {
            purId = "pur_" + System.currentTimeMillis();
        }
        // purId may be reassigned above, so the lambdas capture this copy.
        String finalPurId = purId;

        Purchase purchase = new Purchase(
                finalPurId,
                "sup_general", // Standard supplier ID
                supplierName,
                invNo,
                grandTotal,
                billPhotoPath,
                purchaseItems
        );

        // The key is a path relative to shopRef, so updateChildren stores the purchase at
        // shops/<id>/purchases/<purId>.
        Map<String, Object> updates = new HashMap<>();
        updates.put("purchases/" + purId, purchase);

        // The stock and movement writes run only once the purchase itself is stored, so a failed
        // write that is confirmed again raises the stock once.
        Runnable stockUpdates = () -> {
            // Add each item's quantity to its product stock and log a stock movement
            for (PurchaseItem item : purchaseItems) {
                // Lines without a product id are saved in the purchase but change no stock and log
                // no movement.
                if (item.getProductId() != null && !item.getProductId().isEmpty()) {
                    DatabaseReference productRef = shopRef.child("products")
                            .child(item.getProductId())
                            .child("stockQuantity");

                    // Each product's stock is raised as old + quantity in a transaction, so that two
                    // lines of the same product each add theirs. doTransaction may run more than
                    // once; the committed run leaves the stock it started from in stockBefore.
                    final double[] stockBefore = new double[1];
                    productRef.runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData currentData) {
                            // A missing stock value counts as 0, so a product with no
                            // stockQuantity starts at the inward quantity. Example: stock 10 plus
                            // quantity 5 writes 15.
                            Double currentStock = currentData.getValue(Double.class);
                            stockBefore[0] = currentStock != null ? currentStock : 0.0;
                            currentData.setValue(stockBefore[0] + item.getQuantity());
                            return Transaction.success(currentData);
                        }

                        @Override
                        public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                            // An aborted or failed transaction logs no movement.
                            if (!committed) return;
                            double oldQty = stockBefore[0];
                            // Reads the committed value, so with stock 10 and quantity 5 the
                            // movement records 10, 5 and 15.
                            double newQty = snapshot.getValue(Double.class);

                            // Entry in Stock Movement
                            String moveId = shopRef.child("stockMovements").push().getKey();
                            if (moveId != null) {
                                StockMovement movement = new StockMovement(
                                        moveId,
                                        item.getProductId(),
                                        item.getProductName(),
                                        "ADD",
                                        oldQty,
                                        item.getQuantity(),
                                        newQty,
                                        item.getStockUnit(),
                                        "Purchase Invoice " + invNo,
                                        "Inward stock from " + supplierName,
                                        "PURCHASE",
                                        finalPurId,
                                        "Store Manager"
                                );
                                // Written without a completion listener, so a failed movement
                                // write is not reported.
                                shopRef.child("stockMovements").child(moveId).setValue(movement);
                            }
                        }
                    });
                }
            }
        };

        // Either outcome ends the submission, so isSubmitting is cleared before the branch.
        shopRef.updateChildren(updates, (error, ref) -> {
            isSubmitting = false;
            if (error != null) {
                btnConfirmStockInward.setEnabled(true);
                btnConfirmStockInward.setText("Confirm & Stock Inward →");
                Toast.makeText(this, "Failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                // The transactions are only started here and the activity finishes at once; their
                // callbacks use database references and item data, not views.
                stockUpdates.run();
                Toast.makeText(this, "🎉 Purchase Invoice " + invNo + " recorded! Stock updated automatically.", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }
}
