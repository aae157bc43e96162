/*
 * Lists products with summary counts, text search, a stock-state filter chip row, a sort menu and
 * barcode lookup. loadProducts registers a repository listener on each resume and it is removed on
 * pause; each delivery replaces masterProductList, recomputes the counts and rebuilds the visible
 * list. applyFilterAndSort is the one place the visible list is derived: search edits, chip
 * changes and sort choices only update the search text, currentFilter or currentSort and then call
 * it, and it always starts again from the full master list. The ProductAdapter row actions open
 * the details, edit or stock adjustment screens, or archive after a confirmation.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ProductListActivity extends AppCompatActivity implements ProductAdapter.OnProductClickListener {

    private ProductRepository repository;
    private ProductAdapter adapter;

    // UI Elements
    private TextView tvTotalCount, tvInStockCount, tvLowStockCount, tvOutOfStockCount;
    private EditText etSearch;
    private ChipGroup chipGroupFilters;
    private RecyclerView rvProducts;
    private ProgressBar progressLoading;
    private View layoutEmptyState;

    // Local storage for filtering
    private final List<Product> masterProductList = new ArrayList<>();
    /**
     * Cleared and refilled by applyFilterAndSort on each call, then handed to the adapter.
     */
    private final List<Product> filteredProductList = new ArrayList<>();

    // Current state filters
    private String currentFilter = "ALL"; // ALL, IN_STOCK, LOW_STOCK, OUT_OF_STOCK, ARCHIVED
    private String currentSort = "NAME"; // NAME, PRICE_LOW, PRICE_HIGH, STOCK_HIGH, STOCK_LOW, RECENT

    /**
     * Kept so the same listener instance can be removed in onPause and before a new one is
     * registered.
     */
    private ValueEventListener productsListener;

    // Barcode scanner launcher
    private final ActivityResultLauncher<Intent> barcodeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Registering as a field initializer happens before the activity starts, as the
                // Activity Result API requires. Cancelled scans and results without data or with
                // an empty code are ignored.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String scannedCode = result.getData().getStringExtra("extra_barcode_result");
                    if (scannedCode != null && !scannedCode.isEmpty()) {
                        // Auto search or open existing product via scanned barcode
                        searchOrOpenScannedProduct(scannedCode);
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);

        repository = new ProductRepository(this);

        initViews();
        setupRecyclerView();
        setupListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here rather than in onCreate pairs with the removal in onPause, so updates
        // arrive only while the screen is visible.
        loadProducts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener may be null if onPause runs before any load has started.
        if (productsListener != null) {
            repository.removeProductsListener(productsListener);
        }
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        ImageButton btnScan = findViewById(R.id.btn_scan_barcode);
        ImageButton btnSort = findViewById(R.id.btn_sort);

        btnBack.setOnClickListener(v -> finish());
        btnScan.setOnClickListener(v -> {
            Intent intent = new Intent(this, BarcodeScannerActivity.class);
            barcodeLauncher.launch(intent);
        });
        btnSort.setOnClickListener(v -> showSortMenu(btnSort));

        tvTotalCount = findViewById(R.id.tv_count_total);
        tvInStockCount = findViewById(R.id.tv_count_in_stock);
        tvLowStockCount = findViewById(R.id.tv_count_low_stock);
        tvOutOfStockCount = findViewById(R.id.tv_count_out_of_stock);

        etSearch = findViewById(R.id.et_search_product);
        chipGroupFilters = findViewById(R.id.chip_group_filters);
        rvProducts = findViewById(R.id.rv_products);
        progressLoading = findViewById(R.id.progress_loading);
        layoutEmptyState = findViewById(R.id.layout_empty_state);

        View btnEmptyAdd = findViewById(R.id.btn_empty_add_product);
        btnEmptyAdd.setOnClickListener(v -> openAddProductForm());

        setupBottomNavigation();

        View fabAddProduct = findViewById(R.id.fab_add_product);
        fabAddProduct.setOnClickListener(v -> openAddProductForm());
    }

    private void setupRecyclerView() {
        rvProducts.setLayoutManager(new LinearLayoutManager(this));
        // The activity serves both as the context and as the click listener for row actions.
        adapter = new ProductAdapter(this, this);
        rvProducts.setAdapter(adapter);
    }

    private void setupListeners() {
        // Realtime Search Text watcher
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-runs the full filter and sort over the master list.
                applyFilterAndSort();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Chip groups listener
        chipGroupFilters.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // No checked chip means ALL. If several ids are reported only the first is used, and
            // an id matching no known chip also falls back to ALL.
            if (checkedIds.isEmpty()) {
                currentFilter = "ALL";
            } else {
                int checkedId = checkedIds.get(0);
                if (checkedId == R.id.chip_in_stock) {
                    currentFilter = "IN_STOCK";
                } else if (checkedId == R.id.chip_low_stock) {
                    currentFilter = "LOW_STOCK";
                } else if (checkedId == R.id.chip_out_of_stock) {
                    currentFilter = "OUT_OF_STOCK";
                } else if (checkedId == R.id.chip_archived) {
                    currentFilter = "ARCHIVED";
                } else {
                    currentFilter = "ALL";
                }
            }
            applyFilterAndSort();
        });
    }

    private void loadProducts() {
        // The spinner stays up until the first callback, success or error.
        progressLoading.setVisibility(View.VISIBLE);
        // Removing any earlier listener first keeps repeated resumes from stacking listeners that
        // would each rebuild the list.
        if (productsListener != null) {
            repository.removeProductsListener(productsListener);
        }

        productsListener = repository.observeProducts(new ProductRepository.ProductsCallback() {
            @Override
            public void onSuccess(List<Product> products) {
                progressLoading.setVisibility(View.GONE);
                // Clearing before adding means products missing from the new delivery disappear; a
                // null list leaves the master list empty.
                masterProductList.clear();
                if (products != null) {
                    masterProductList.addAll(products);
                }
                // Counts come from the whole master list, so search text and filter chips never
                // change them.
                updateStatsCounts();
                applyFilterAndSort();
            }

            @Override
            public void onError(String errorMessage) {
                // On error the master list is left as it was, so previously loaded products stay
                // on screen.
                progressLoading.setVisibility(View.GONE);
                Toast.makeText(ProductListActivity.this, "Error loading products: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateStatsCounts() {
        int total = 0;
        int inStock = 0;
        int lowStock = 0;
        int outOfStock = 0;

        // Each active product lands in exactly one bucket, with out of stock tested before low
        // stock, so the three buckets add up to total. Example: five products with one archived,
        // one out of stock and one low stock give total 4, in stock 2, low 1, out 1.
        for (Product p : masterProductList) {
            if (p.isArchived()) continue; // Do not count archived products in main active stats

            total++;
            if (p.isOutOfStock()) {
                outOfStock++;
            } else if (p.isLowStock()) {
                lowStock++;
            } else {
                inStock++;
            }
        }

        tvTotalCount.setText(String.valueOf(total));
        tvInStockCount.setText(String.valueOf(inStock));
        tvLowStockCount.setText(String.valueOf(lowStock));
        tvOutOfStockCount.setText(String.valueOf(outOfStock));
    }

    private void applyFilterAndSort() {
        // Trimming and lowercasing with Locale.ROOT makes the match independent of the device
        // language, e.g. " TV " matches a product named "Smart Tv".
        String query = etSearch.getText().toString().trim().toLowerCase(Locale.ROOT);

        filteredProductList.clear();

        for (Product p : masterProductList) {
            // 1. Archived filter check
            boolean isArchivedContext = "ARCHIVED".equalsIgnoreCase(currentFilter);
            if (isArchivedContext != p.isArchived()) {
                continue;
            }

            // 2. Filter by stock / inventory state
            if ("IN_STOCK".equalsIgnoreCase(currentFilter)) {
                if (p.isOutOfStock() || p.isLowStock()) continue;
            } else if ("LOW_STOCK".equalsIgnoreCase(currentFilter)) {
                if (!p.isLowStock()) continue;
            } else if ("OUT_OF_STOCK".equalsIgnoreCase(currentFilter)) {
                if (!p.isOutOfStock()) continue;
            }

            // 3. Search text filter
            if (!query.isEmpty()) {
                boolean matchesName = p.getName() != null && p.getName().toLowerCase(Locale.ROOT).contains(query);
                boolean matchesSku = p.getSku() != null && p.getSku().toLowerCase(Locale.ROOT).contains(query);
                boolean matchesBrand = p.getBrand() != null && p.getBrand().toLowerCase(Locale.ROOT).contains(query);
                boolean matchesBarcode = p.getBarcode() != null && p.getBarcode().toLowerCase(Locale.ROOT).contains(query);
                boolean matchesCat = p.getCategoryNameSnapshot() != null && p.getCategoryNameSnapshot().toLowerCase(Locale.ROOT).contains(query);

                if (!matchesName && !matchesSku && !matchesBrand && !matchesBarcode && !matchesCat) {
                    continue;
                }
            }

            filteredProductList.add(p);
        }

        // Apply dynamic sort rules
        if ("NAME".equals(currentSort)) {
            // Comparison ignores case, and products with a null name go to the end.
            filteredProductList.sort((a, b) -> Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER).compare(a.getName(), b.getName()));
        } else if ("PRICE_LOW".equals(currentSort)) {
            filteredProductList.sort((a, b) -> Double.compare(a.getSellingPrice(), b.getSellingPrice()));
        } else if ("PRICE_HIGH".equals(currentSort)) {
            filteredProductList.sort((a, b) -> Double.compare(b.getSellingPrice(), a.getSellingPrice()));
        } else if ("STOCK_HIGH".equals(currentSort)) {
            filteredProductList.sort((a, b) -> Double.compare(b.getStockQuantity(), a.getStockQuantity()));
        } else if ("STOCK_LOW".equals(currentSort)) {
            filteredProductList.sort((a, b) -> Double.compare(a.getStockQuantity(), b.getStockQuantity()));
        } else if ("RECENT".equals(currentSort)) {
            // Larger createdAt values come first, so the newest products lead.
            filteredProductList.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
        }

        adapter.setProducts(filteredProductList);

        // The empty state shows both when there are no products and when the filter or search
        // excludes them all.
        if (filteredProductList.isEmpty()) {
            layoutEmptyState.setVisibility(View.VISIBLE);
            rvProducts.setVisibility(View.GONE);
        } else {
            layoutEmptyState.setVisibility(View.GONE);
            rvProducts.setVisibility(View.VISIBLE);
        }
    }

    private void showSortMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        // The listener below matches these titles as exact strings, so renaming an item needs the
        // same change there.
        popup.getMenu().add("Product Name (A-Z)");
        popup.getMenu().add("Lowest Price First");
        popup.getMenu().add("Highest Price First");
        popup.getMenu().add("Highest Stock First");
        popup.getMenu().add("Lowest Stock First");
        popup.getMenu().add("Recently Added");

        popup.setOnMenuItemClickListener(item -> {
            String title = item.getTitle().toString();
            if ("Product Name (A-Z)".equals(title)) {
                currentSort = "NAME";
            } else if ("Lowest Price First".equals(title)) {
                currentSort = "PRICE_LOW";
            } else if ("Highest Price First".equals(title)) {
                currentSort = "PRICE_HIGH";
            } else if ("Highest Stock First".equals(title)) {
                currentSort = "STOCK_HIGH";
            } else if ("Lowest Stock First".equals(title)) {
                currentSort = "STOCK_LOW";
            } else if ("Recently Added".equals(title)) {
                currentSort = "RECENT";
            }
            // Re-applies the list with the current filter and search text kept.
            applyFilterAndSort();
            // Returning true marks the menu click as handled.
            return true;
        });
        popup.show();
    }

    private void searchOrOpenScannedProduct(String scannedCode) {
        // Search in memory first for a barcode or SKU match
        for (Product p : masterProductList) {
            // Checks barcode, then SKU, ignoring case; equalsIgnoreCase returns false for a null
            // field, so products without codes are skipped. The first match in master order wins,
            // archived products included. If products have not loaded yet the list is empty, and
            // the create dialog below is offered instead.
            if (scannedCode.equalsIgnoreCase(p.getBarcode()) || scannedCode.equalsIgnoreCase(p.getSku())) {
                onItemClick(p);
                return;
            }
        }
        // If no local match, offer to create a product with this barcode
        new MaterialAlertDialogBuilder(this)
                .setTitle("Scanned Code: " + scannedCode)
                .setMessage("No matching product found for scanned barcode. Would you like to create a new product with this barcode?")
                .setPositiveButton("Create Product", (dialog, which) -> {
                    // The scanned code is passed under PREFILL_BARCODE for the new-product form.
                    Intent intent = new Intent(this, AddEditProductActivity.class);
                    intent.putExtra("PREFILL_BARCODE", scannedCode);
                    startActivity(intent);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void openAddProductForm() {
        Intent intent = new Intent(this, AddEditProductActivity.class);
        startActivity(intent);
    }

    // --- ProductAdapter Click Listeners ---

    @Override
    public void onItemClick(Product product) {
        // Uses the same extra key ProductDetailsActivity reads, which closes itself if the id is
        // missing or blank.
        Intent intent = new Intent(this, ProductDetailsActivity.class);
        intent.putExtra("EXTRA_PRODUCT_ID", product.getProductId());
        startActivity(intent);
    }

    @Override
    public void onEdit(Product product) {
        Intent intent = new Intent(this, AddEditProductActivity.class);
        intent.putExtra("EXTRA_PRODUCT_ID", product.getProductId());
        startActivity(intent);
    }

    @Override
    public void onAdjustStock(Product product) {
        Intent intent = new Intent(this, StockAdjustmentActivity.class);
        intent.putExtra("EXTRA_PRODUCT_ID", product.getProductId());
        startActivity(intent);
    }

    @Override
    public void onArchive(Product product) {
        // Unlike the details screen, archiving from a row leaves this screen open.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Archive Product")
                .setMessage("Are you sure you want to archive '" + product.getName() + "'? Historical billing records will be preserved.")
                .setPositiveButton("Archive", (dialog, which) -> {
                    repository.archiveProduct(product.getProductId(), new ProductRepository.ActionCallback() {
                        @Override
                        public void onSuccess(String message) {
                            // Nothing here changes the local lists; they change on the next
                            // listener delivery or filter action.
                            Toast.makeText(ProductListActivity.this, message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Toast.makeText(ProductListActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void setupBottomNavigation() {
        // Passes PRODUCTS as this screen's key to BottomNavHelper.
        BottomNavHelper.setupBottomNav(this, "PRODUCTS");
    }
}
