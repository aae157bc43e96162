/*
 * Shows one product's full record and its stock movement history, for the product id passed in the
 * launching intent. onCreate checks that id and wires the views once. onResume then reloads both
 * the product and its movements through ProductRepository callbacks each time the screen comes
 * back to the foreground, so changes made in the edit or adjustment screens it opens appear on
 * return. The loaded product is kept in currentProduct, which the edit, adjust and archive actions
 * read; until the first load succeeds those actions do nothing.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;
import java.util.Locale;

public class ProductDetailsActivity extends AppCompatActivity {

    private ProductRepository repository;
    /**
     * Read from the intent in onCreate; every repository call on this screen is keyed by it.
     */
    private String productId;
    /**
     * Null until getProductById first succeeds, which is why each button handler checks it before
     * acting.
     */
    private Product currentProduct;

    // UI
    private TextView tvName, tvStatusBadge, tvCategory, tvBrandSku, tvBarcode, tvDesc;
    private TextView tvSellingPrice, tvPurchaseCost, tvMarginAmount, tvMarginPercent;
    private TextView tvStockQty, tvReorderLevel, tvStorageLocation, tvEmptyMovements;
    private RecyclerView rvMovements;
    private StockMovementAdapter movementAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        // A missing extra leaves productId null, which the check below rejects the same way as a
        // blank id.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_PRODUCT_ID")) {
            productId = getIntent().getStringExtra("EXTRA_PRODUCT_ID");
        }

        // Whitespace-only ids are rejected too. Calling finish() inside onCreate makes the system
        // skip onStart and onResume, so the loads that would use the never-created repository do
        // not run.
        if (productId == null || productId.trim().isEmpty()) {
            Toast.makeText(this, "Product ID missing", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        repository = new ProductRepository(this);
        initViews();
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the details and movements after returning
        // from the edit or stock adjustment screens.
        loadProductDetails();
        loadStockMovements();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        ImageButton btnEdit = findViewById(R.id.btn_edit_product);
        ImageButton btnArchive = findViewById(R.id.btn_archive_product);

        btnBack.setOnClickListener(v -> finish());
        // Passes the id under the same extra key this screen reads; taps before the product has
        // loaded are ignored.
        btnEdit.setOnClickListener(v -> {
            if (currentProduct != null) {
                Intent intent = new Intent(this, AddEditProductActivity.class);
                intent.putExtra("EXTRA_PRODUCT_ID", currentProduct.getProductId());
                startActivity(intent);
            }
        });
        btnArchive.setOnClickListener(v -> archiveProduct());

        tvName = findViewById(R.id.tv_detail_name);
        tvStatusBadge = findViewById(R.id.tv_detail_status_badge);
        tvCategory = findViewById(R.id.tv_detail_category);
        tvBrandSku = findViewById(R.id.tv_detail_brand_sku);
        tvBarcode = findViewById(R.id.tv_detail_barcode);
        tvDesc = findViewById(R.id.tv_detail_desc);

        tvSellingPrice = findViewById(R.id.tv_detail_selling_price);
        tvPurchaseCost = findViewById(R.id.tv_detail_purchase_cost);
        tvMarginAmount = findViewById(R.id.tv_detail_margin_amount);
        tvMarginPercent = findViewById(R.id.tv_detail_margin_percent);

        tvStockQty = findViewById(R.id.tv_detail_stock_qty);
        tvReorderLevel = findViewById(R.id.tv_detail_reorder_level);
        tvStorageLocation = findViewById(R.id.tv_detail_storage_location);

        tvEmptyMovements = findViewById(R.id.tv_empty_movements);
        rvMovements = findViewById(R.id.rv_stock_movements);

        View btnAdjust = findViewById(R.id.btn_action_adjust_stock);
        btnAdjust.setOnClickListener(v -> {
            if (currentProduct != null) {
                Intent intent = new Intent(this, StockAdjustmentActivity.class);
                intent.putExtra("EXTRA_PRODUCT_ID", currentProduct.getProductId());
                startActivity(intent);
            }
        });
    }

    private void setupRecyclerView() {
        rvMovements.setLayoutManager(new LinearLayoutManager(this));
        movementAdapter = new StockMovementAdapter();
        rvMovements.setAdapter(movementAdapter);
    }

    private void loadProductDetails() {
        repository.getProductById(productId, new ProductRepository.ProductCallback() {
            @Override
            public void onSuccess(Product product) {
                currentProduct = product;
                tvName.setText(product.getName());
                // A null category snapshot shows as General; unlike brand and SKU below, an empty
                // string is shown as it is.
                tvCategory.setText(product.getCategoryNameSnapshot() != null ? product.getCategoryNameSnapshot() : "General");

                String brand = (product.getBrand() != null && !product.getBrand().isEmpty()) ? product.getBrand() : "Generic";
                String sku = (product.getSku() != null && !product.getSku().isEmpty()) ? product.getSku() : "N/A";
                // Null or empty brand and SKU fall back separately, e.g. brand null and SKU AB1
                // gives "Generic • SKU: AB1".
                tvBrandSku.setText(brand + " • SKU: " + sku);

                // The row is hidden rather than left blank when there is no barcode; description
                // and storage location follow the same pattern.
                if (product.getBarcode() != null && !product.getBarcode().isEmpty()) {
                    tvBarcode.setText("Barcode: " + product.getBarcode());
                    tvBarcode.setVisibility(View.VISIBLE);
                } else {
                    tvBarcode.setVisibility(View.GONE);
                }

                if (product.getDescription() != null && !product.getDescription().isEmpty()) {
                    tvDesc.setText(product.getDescription());
                    tvDesc.setVisibility(View.VISIBLE);
                } else {
                    tvDesc.setVisibility(View.GONE);
                }

                // Status Mapping
                if (product.isArchived()) {
                    tvStatusBadge.setText("Archived");
                    tvStatusBadge.setTextColor(Color.parseColor("#64748B"));
                } else if (product.isOutOfStock()) {
                    tvStatusBadge.setText("Out of Stock");
                    tvStatusBadge.setTextColor(Color.parseColor("#EF4444"));
                } else if (product.isLowStock()) {
                    tvStatusBadge.setText("Low Stock");
                    tvStatusBadge.setTextColor(Color.parseColor("#D97706"));
                } else {
                    tvStatusBadge.setText("In Stock");
                    tvStatusBadge.setTextColor(Color.parseColor("#10B981"));
                }

                // Financials
                tvSellingPrice.setText(IndianCurrencyUtils.formatRupee(product.getSellingPrice()));
                tvPurchaseCost.setText(IndianCurrencyUtils.formatRupee(product.getPurchasePrice()));
                
                // Margin values come from Product; the amount is labelled per stock unit, which
                // defaults to Pc and is reused for the reorder line.
                double marginAmt = product.getGrossMargin();
                double marginPct = product.getMarginPercentage();
                String unit = product.getStockUnit() != null ? product.getStockUnit() : "Pc";
                tvMarginAmount.setText(IndianCurrencyUtils.formatRupee(marginAmt) + " / " + unit);
                // %.1f rounds to one decimal, e.g. 23.46 shows as "23.5% Margin"; the device
                // locale decides the decimal separator.
                tvMarginPercent.setText(String.format(Locale.getDefault(), "%.1f%% Margin", marginPct));

                // Inventory
                tvStockQty.setText(product.getFormattedQuantity());
                // The int cast drops any fraction of the reorder level, so 2.5 shows as 2.
                tvReorderLevel.setText("Low-Stock Alert Threshold: " + (int) product.getReorderLevel() + " " + unit);
                if (product.getStorageLocation() != null && !product.getStorageLocation().isEmpty()) {
                    tvStorageLocation.setText("Storage Shelf: " + product.getStorageLocation());
                    tvStorageLocation.setVisibility(View.VISIBLE);
                } else {
                    tvStorageLocation.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(ProductDetailsActivity.this, "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
                // A failed product load closes the screen rather than leaving half-filled details.
                finish();
            }
        });
    }

    private void loadStockMovements() {
        repository.getStockMovements(productId, new ProductRepository.MovementsCallback() {
            @Override
            public void onSuccess(List<StockMovement> movements) {
                // A null list is treated like an empty one and shows the empty-history message.
                if (movements == null || movements.isEmpty()) {
                    tvEmptyMovements.setVisibility(View.VISIBLE);
                    rvMovements.setVisibility(View.GONE);
                } else {
                    tvEmptyMovements.setVisibility(View.GONE);
                    rvMovements.setVisibility(View.VISIBLE);
                    movementAdapter.setMovements(movements);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // On error the list is hidden and the empty message shown, the same as having no
                // movements.
                tvEmptyMovements.setVisibility(View.VISIBLE);
                rvMovements.setVisibility(View.GONE);
            }
        });
    }

    private void archiveProduct() {
        // Nothing to archive until the product has loaded.
        if (currentProduct == null) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle("Archive Product")
                .setMessage("Are you sure you want to archive '" + currentProduct.getName() + "'? Historical billing records will be preserved.")
                .setPositiveButton("Archive", (dialog, which) -> {
                    // Archives by the id of the product held when the user confirms.
                    repository.archiveProduct(currentProduct.getProductId(), new ProductRepository.ActionCallback() {
                        @Override
                        public void onSuccess(String message) {
                            Toast.makeText(ProductDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                            // On success the screen closes, since it would otherwise show a
                            // product that is no longer active.
                            finish();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // On failure the screen stays open so the user can try again.
                            Toast.makeText(ProductDetailsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
