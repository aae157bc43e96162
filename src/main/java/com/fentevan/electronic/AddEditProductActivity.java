/*
 * Presents a product form that either creates a new product or edits one fetched by id, and picks
 * the mode in onCreate from whether the launching intent carries EXTRA_PRODUCT_ID. onCreate wires
 * the views and spinner adapters before it starts the asynchronous category and product loads, so
 * both callbacks find their targets ready, and the category spinner is selected by whichever of
 * the two loads finishes second, using existingProduct as the shared link. saveProduct validates
 * and parses the inputs, then sends either the loaded product (changed in place) to updateProduct
 * or a new Product with its opening stock to createProduct. The isSubmitting flag and the disabled
 * save buttons block a second save while one is in flight. Barcode scanning and gallery picking
 * come back through activity-result launchers that write into the barcode and image path fields.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddEditProductActivity extends AppCompatActivity {

    private ProductRepository repository;
    /**
     * Set only in onCreate when the intent has the product id extra; in edit mode the add-another
     * button is hidden and saving updates instead of creating.
     */
    private boolean isEditMode = false;
    private String productId;
    /**
     * Stays null until getProductById succeeds; saveProduct refuses to run in edit mode while it
     * is null, and this same object is changed in place and passed to updateProduct.
     */
    private Product existingProduct;
    /**
     * Set just before a repository save call and cleared in the error callbacks and after an
     * add-another success, so taps during an in-flight save return early.
     */
    private boolean isSubmitting = false;

    // UI Elements
    private TextView tvScreenTitle;
    private ImageView imgProductPreview;
    private EditText etName, etBrand, etSku, etBarcode, etImageUrl, etDesc;
    private EditText etPurchasePrice, etSellingPrice, etMrp, etDiscount;
    private EditText etOpeningStock, etReorderLevel, etStorageLocation;
    private Spinner spinnerCategory, spinnerUnit;
    private MaterialButton btnSave, btnSaveAddAnother, btnCancel;

    // Spinner Data Holders
    private ArrayAdapter<Category> categoryAdapter;
    /**
     * Backs categoryAdapter directly, so loadCategories refreshes the spinner by clearing and
     * refilling this list and notifying the adapter rather than building a new adapter.
     */
    private final List<Category> categoryList = new ArrayList<>();
    /**
     * Fixed unit choices; loadExistingProduct matches the stored unit with indexOf, an exact
     * case-sensitive match, so a stored unit not in this list leaves the spinner on its current
     * item.
     */
    private final List<String> unitList = Arrays.asList("Piece", "Box", "Packet", "Roll", "Meter", "Set", "Pair", "Other");

    // Barcode Scanner Launcher
    private final ActivityResultLauncher<Intent> barcodeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The scan is used only when the scanner returns RESULT_OK with data; a missing or
                // empty "extra_barcode_result" leaves the barcode text as it was.
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String scannedCode = result.getData().getStringExtra("extra_barcode_result");
                    if (scannedCode != null && !scannedCode.isEmpty()) {
                        etBarcode.setText(scannedCode);
                    }
                }
            });

    // Gallery Photo Picker Launcher
    private final ActivityResultLauncher<String> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // A null uri means the picker closed without a choice, so nothing changes.
                if (uri != null) {
                    // A local copy is tried first; if that returns an empty string the
                    // compress-and-encode result is used instead, and whichever non-empty string
                    // results fills the image field and the preview.
                    String localPhoneFilePath = ImagePickerCompressorUtil.saveImageToLocalStorage(AddEditProductActivity.this, uri);
                    
                    if (localPhoneFilePath.isEmpty()) {
                        localPhoneFilePath = ImagePickerCompressorUtil.compressAndEncodeImage(AddEditProductActivity.this, uri);
                    }

                    // If both attempts come back empty the field, preview and toast are all
                    // skipped.
                    if (!localPhoneFilePath.isEmpty()) {
                        etImageUrl.setText(localPhoneFilePath);
                        ImageLoaderUtil.loadImage(imgProductPreview, localPhoneFilePath, R.drawable.ic_inventory);
                        Toast.makeText(AddEditProductActivity.this, "Photo saved to phone storage!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_product);

        repository = new ProductRepository(AddEditProductActivity.this);

        // The presence of the extra, not its value, switches the screen into edit mode.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_PRODUCT_ID")) {
            productId = getIntent().getStringExtra("EXTRA_PRODUCT_ID");
            isEditMode = true;
        }

        // Order matters: views must exist before setupSpinners attaches adapters, and
        // categoryAdapter must exist before the loadCategories callback calls notifyDataSetChanged
        // on it.
        initViews();
        setupSpinners();
        loadCategories();

        if (isEditMode) {
            tvScreenTitle.setText("Edit Product");
            btnSaveAddAnother.setVisibility(View.GONE);
            loadExistingProduct();
        } else {
            tvScreenTitle.setText("Add New Product");
            btnSaveAddAnother.setVisibility(View.VISIBLE);
            // The prefilled barcode is honoured only in add mode; in edit mode the loaded
            // product's barcode wins.
            if (getIntent() != null && getIntent().hasExtra("PREFILL_BARCODE")) {
                String prefillCode = getIntent().getStringExtra("PREFILL_BARCODE");
                etBarcode.setText(prefillCode);
            }
        }

        // Routes the system back action through the same discard check as the back and cancel
        // buttons.
        setupBackPressedHandler();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        ImageButton btnScanBarcode = findViewById(R.id.btn_scan_barcode_form);

        btnBack.setOnClickListener(v -> confirmCancel());
        btnScanBarcode.setOnClickListener(v -> {
            barcodeLauncher.launch(new Intent(AddEditProductActivity.this, BarcodeScannerActivity.class));
        });

        tvScreenTitle = findViewById(R.id.tv_screen_title);
        imgProductPreview = findViewById(R.id.img_product_form_preview);
        findViewById(R.id.btn_pick_photo).setOnClickListener(v -> photoPickerLauncher.launch("image/*"));

        etName = findViewById(R.id.et_product_name);
        etBrand = findViewById(R.id.et_product_brand);
        etSku = findViewById(R.id.et_product_sku);
        etBarcode = findViewById(R.id.et_product_barcode);
        etImageUrl = findViewById(R.id.et_product_image_url);
        etDesc = findViewById(R.id.et_product_desc);

        spinnerCategory = findViewById(R.id.spinner_category);
        spinnerUnit = findViewById(R.id.spinner_unit);

        etPurchasePrice = findViewById(R.id.et_purchase_price);
        etSellingPrice = findViewById(R.id.et_selling_price);
        etMrp = findViewById(R.id.et_mrp);
        etDiscount = findViewById(R.id.et_discount);

        etOpeningStock = findViewById(R.id.et_opening_stock);
        etReorderLevel = findViewById(R.id.et_reorder_level);
        etStorageLocation = findViewById(R.id.et_storage_location);

        btnSave = findViewById(R.id.btn_save_product);
        btnSaveAddAnother = findViewById(R.id.btn_save_add_another);
        btnCancel = findViewById(R.id.btn_cancel);

        findViewById(R.id.btn_add_category).setOnClickListener(v -> showAddCategoryDialog());
        btnSave.setOnClickListener(v -> saveProduct(false));
        btnSaveAddAnother.setOnClickListener(v -> saveProduct(true));
        btnCancel.setOnClickListener(v -> confirmCancel());
    }

    private void setupSpinners() {
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unitList);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnit.setAdapter(unitAdapter);

        // Wraps the same categoryList instance, so later edits to that list show up after
        // notifyDataSetChanged.
        categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categoryList);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(categoryAdapter);
    }

    private void loadCategories() {
        repository.getCategories(new ProductRepository.CategoriesCallback() {
            @Override
            public void onSuccess(List<Category> categories) {
                // Clearing first keeps repeated loads, such as the reload after adding a category,
                // from duplicating entries; a null result leaves the spinner empty.
                categoryList.clear();
                if (categories != null) {
                    categoryList.addAll(categories);
                }
                categoryAdapter.notifyDataSetChanged();

                // If the product loaded first, its category is selected here; otherwise
                // loadExistingProduct selects it once the product arrives.
                if (existingProduct != null) {
                    selectCategoryInSpinner(existingProduct.getCategoryId());
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(AddEditProductActivity.this, "Error loading categories: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void selectCategoryInSpinner(String catId) {
        // A null id keeps the current selection; the match ignores case, the first match wins, and
        // no match leaves the selection unchanged.
        if (catId == null) return;
        for (int i = 0; i < categoryList.size(); i++) {
            if (catId.equalsIgnoreCase(categoryList.get(i).getCategoryId())) {
                spinnerCategory.setSelection(i);
                break;
            }
        }
    }

    private void loadExistingProduct() {
        repository.getProductById(productId, new ProductRepository.ProductCallback() {
            @Override
            public void onSuccess(Product product) {
                // Stored before the fields are filled so that saveProduct and a later category
                // load can see the loaded product.
                existingProduct = product;

                etName.setText(product.getName());
                etBrand.setText(product.getBrand());
                etSku.setText(product.getSku());
                etBarcode.setText(product.getBarcode());
                etImageUrl.setText(product.getImageUrl());
                etDesc.setText(product.getDescription());
                
                // The preview is loaded only for a non-empty image reference; otherwise it keeps
                // its current image.
                if (product.getImageUrl() != null && !product.getImageUrl().isEmpty()) {
                    ImageLoaderUtil.loadImage(imgProductPreview, product.getImageUrl(), R.drawable.ic_inventory);
                }

                etPurchasePrice.setText(String.valueOf(product.getPurchasePrice()));
                etSellingPrice.setText(String.valueOf(product.getSellingPrice()));
                etMrp.setText(String.valueOf(product.getMrp()));
                etDiscount.setText(String.valueOf(product.getDefaultDiscountPercent()));

                // Stock is shown read-only in edit mode; the update branch of saveProduct never
                // copies stock onto the product, so this form cannot change the quantity of an
                // existing product.
                etOpeningStock.setText(String.valueOf(product.getStockQuantity()));
                etOpeningStock.setEnabled(false);
                
                etReorderLevel.setText(String.valueOf(product.getReorderLevel()));
                etStorageLocation.setText(product.getStorageLocation());

                // Works only if categories have already loaded; if not, the loadCategories
                // callback performs the selection.
                selectCategoryInSpinner(product.getCategoryId());

                if (product.getStockUnit() != null) {
                    int pos = unitList.indexOf(product.getStockUnit());
                    if (pos >= 0) {
                        spinnerUnit.setSelection(pos);
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(AddEditProductActivity.this, "Error loading product: " + errorMessage, Toast.LENGTH_SHORT).show();
                // Edit mode cannot go on without the product, so the screen closes.
                finish();
            }
        });
    }

    private void saveProduct(boolean addAnotherAfter) {
        if (isSubmitting) return;
        // Saving before the product has loaded would create a second product.
        if (isEditMode && existingProduct == null) {
            Toast.makeText(this, "Product is still loading. Please wait.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Every input is read and trimmed up front, before any validation.
        String name = etName.getText().toString().trim();
        String brand = etBrand.getText().toString().trim();
        String sku = etSku.getText().toString().trim();
        String barcode = etBarcode.getText().toString().trim();
        String imageUrl = etImageUrl.getText().toString().trim();
        String desc = etDesc.getText().toString().trim();

        String costStr = etPurchasePrice.getText().toString().trim();
        String priceStr = etSellingPrice.getText().toString().trim();
        String mrpStr = etMrp.getText().toString().trim();
        String discountStr = etDiscount.getText().toString().trim();

        String stockStr = etOpeningStock.getText().toString().trim();
        String reorderStr = etReorderLevel.getText().toString().trim();
        String locationStr = etStorageLocation.getText().toString().trim();

        // Checks run in order: name, category, cost and price presence, then the parsed values;
        // each failure marks its field and returns before isSubmitting is set, so the form stays
        // usable.
        if (TextUtils.isEmpty(name)) {
            etName.setError("Product name is required");
            etName.requestFocus();
            return;
        }

        Category selectedCat = null;
        // getSelectedItem is null when the category list is empty, for example when none exist or
        // loading failed.
        if (spinnerCategory.getSelectedItem() != null) {
            selectedCat = (Category) spinnerCategory.getSelectedItem();
        } else {
            Toast.makeText(this, "Please select a product category", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(costStr)) {
            etPurchasePrice.setError("Purchase cost is required");
            etPurchasePrice.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(priceStr)) {
            etSellingPrice.setError("Selling price is required");
            etSellingPrice.requestFocus();
            return;
        }

        // Unparseable cost or price becomes -1.0 so the checks below reject it; a blank MRP falls
        // back to the selling price (price "120" with a blank MRP gives mrp 120.0), and a blank
        // discount becomes 0.0.
        double cost = parseDoubleOrDefault(costStr, -1.0);
        double price = parseDoubleOrDefault(priceStr, -1.0);
        double mrp = parseDoubleOrDefault(mrpStr, price);
        double discount = parseDoubleOrDefault(discountStr, 0.0);

        // A cost of zero is accepted, while the selling price must be strictly positive.
        if (cost < 0) {
            etPurchasePrice.setError("Invalid cost amount");
            etPurchasePrice.requestFocus();
            return;
        }
        if (price <= 0) {
            etSellingPrice.setError("Selling price must be greater than zero");
            etSellingPrice.requestFocus();
            return;
        }

        // A blank stock becomes 0.0, and a blank or unparseable reorder level becomes 5.0.
        double stock = parseDoubleOrDefault(stockStr, 0.0);
        double reorder = parseDoubleOrDefault(reorderStr, 5.0);

        if (stock < 0) {
            etOpeningStock.setError("Stock quantity cannot be negative");
            etOpeningStock.requestFocus();
            return;
        }

        // Falls back to "Piece" when the unit spinner has no selection.
        String unit = spinnerUnit.getSelectedItem() != null ? spinnerUnit.getSelectedItem().toString() : "Piece";

        // The flag and buttons are locked before the asynchronous call and unlocked only on error
        // or after an add-another success.
        isSubmitting = true;
        btnSave.setEnabled(false);
        btnSaveAddAnother.setEnabled(false);

        // Copies every form value onto the loaded object except stock quantity, keeping its id and
        // any other fields it already holds.
        if (isEditMode && existingProduct != null) {
            existingProduct.setName(name);
            existingProduct.setBrand(brand);
            existingProduct.setCategoryId(selectedCat.getCategoryId());
            existingProduct.setCategoryNameSnapshot(selectedCat.getName());
            existingProduct.setSku(sku);
            existingProduct.setBarcode(barcode);
            existingProduct.setImageUrl(imageUrl);
            existingProduct.setDescription(desc);
            existingProduct.setPurchasePrice(cost);
            existingProduct.setSellingPrice(price);
            existingProduct.setMrp(mrp);
            existingProduct.setDefaultDiscountPercent(discount);
            existingProduct.setStockUnit(unit);
            existingProduct.setReorderLevel(reorder);
            existingProduct.setStorageLocation(locationStr);

            repository.updateProduct(existingProduct, new ProductRepository.ActionCallback() {
                @Override
                public void onSuccess(String message) {
                    Toast.makeText(AddEditProductActivity.this, message, Toast.LENGTH_SHORT).show();
                    // On success the screen closes, so the flag and buttons are left locked.
                    finish();
                }

                @Override
                public void onError(String errorMessage) {
                    // An update error unlocks the form so the user can correct the input and
                    // retry.
                    isSubmitting = false;
                    btnSave.setEnabled(true);
                    btnSaveAddAnother.setEnabled(true);
                    Toast.makeText(AddEditProductActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            Product newProduct = new Product(
                    null,
                    name,
                    brand,
                    selectedCat.getCategoryId(),
                    selectedCat.getName(),
                    sku,
                    barcode,
                    desc,
                    imageUrl,
                    cost,
                    price,
                    mrp,
                    discount,
                    stock,
                    unit,
                    reorder,
                    locationStr,
                    false
            );

            // The opening stock is passed to createProduct both inside the product and as a
            // separate argument.
            repository.createProduct(newProduct, stock, new ProductRepository.ActionCallback() {
                @Override
                public void onSuccess(String message) {
                    Toast.makeText(AddEditProductActivity.this, message, Toast.LENGTH_SHORT).show();

                    // For add-another, the text fields are cleared and the form unlocked for the
                    // next entry; otherwise the screen closes.
                    if (addAnotherAfter) {
                        clearForm();
                        isSubmitting = false;
                        btnSave.setEnabled(true);
                        btnSaveAddAnother.setEnabled(true);
                    } else {
                        finish();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    isSubmitting = false;
                    btnSave.setEnabled(true);
                    btnSaveAddAnother.setEnabled(true);
                    Toast.makeText(AddEditProductActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showAddCategoryDialog() {
        final EditText input = new EditText(this);
        input.setHint("Category Name (e.g., Smart Switches)");
        // Converts 16 dp to pixels with the display density; at density 2.0 this gives 32 px of
        // padding.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);

        new MaterialAlertDialogBuilder(this)
                .setTitle("Add Custom Category")
                .setView(input)
                .setPositiveButton("Save", (dialog, which) -> {
                    String catName = input.getText().toString().trim();
                    // A blank name is ignored and the dialog just closes with no message.
                    if (!TextUtils.isEmpty(catName)) {
                        Category newCat = new Category(null, catName, false);
                        repository.createCategory(newCat, new ProductRepository.ActionCallback() {
                            @Override
                            public void onSuccess(String message) {
                                Toast.makeText(AddEditProductActivity.this, message, Toast.LENGTH_SHORT).show();
                                // Reloads the list so the new category appears; loadCategories
                                // clears and refills it and reapplies an edited product's
                                // category.
                                loadCategories();
                            }

                            @Override
                            public void onError(String errorMessage) {
                                Toast.makeText(AddEditProductActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void clearForm() {
        // Only the text fields are reset; spinner selections and the image preview keep their
        // current state.
        etName.setText("");
        etBrand.setText("");
        etSku.setText("");
        etBarcode.setText("");
        etImageUrl.setText("");
        etDesc.setText("");

        etPurchasePrice.setText("");
        etSellingPrice.setText("");
        etMrp.setText("");
        etDiscount.setText("");

        etOpeningStock.setText("");
        etReorderLevel.setText("");
        etStorageLocation.setText("");

        etName.requestFocus();
    }

    private double parseDoubleOrDefault(String text, double defaultValue) {
        // Null or empty text returns the default, and any parse failure does too; for example
        // "12.5" gives 12.5 while "abc" gives the default.
        if (TextUtils.isEmpty(text)) return defaultValue;
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private void setupBackPressedHandler() {
        // The callback is enabled from the start and bound to this activity's lifecycle, so every
        // back press goes through confirmCancel.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                confirmCancel();
            }
        });
    }

    private void confirmCancel() {
        // The discard prompt appears only when isFormModified reports input; otherwise the screen
        // closes at once.
        if (isFormModified()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Discard Changes?")
                    .setMessage("You have unsaved changes in the form. Are you sure you want to discard them and exit?")
                    .setPositiveButton("Discard", (dialog, which) -> finish())
                    .setNegativeButton("Keep Editing", null)
                    .show();
        } else {
            finish();
        }
    }

    private boolean isFormModified() {
        // Only the name and selling price count: typing just a brand closes without asking, and in
        // edit mode a loaded product with a name always triggers the prompt.
        return !TextUtils.isEmpty(etName.getText()) || !TextUtils.isEmpty(etSellingPrice.getText());
    }
}
