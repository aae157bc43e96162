/*
 * Runs a three-step billing flow inside one screen. Step 1 picks products by search, category chip
 * or barcode scan. Step 2 reviews the cart and captures the customer. Step 3 sets discount, tax,
 * note and payment method, then opens the payment confirmation screen. The three step views are
 * inflated once and swapped in and out of one container by showStep, so their fields and listeners
 * keep their state across steps. Every edit goes into the BillingCart instance, and each change is
 * followed by refresh methods that re-read counts and totals from it.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Products and customers are each loaded once at creation into in-memory lists; filtering, barcode
 * matching and phone lookup all search those lists rather than the repositories.
 */
public class CreateBillActivity extends AppCompatActivity {

    /**
     * The instance returned by getInstance; onCreate never clears it, so whatever it already holds
     * shows up at once in the step 1 cart bar.
     */
    private final BillingCart cart = BillingCart.getInstance();

    /**
     * Holds 1, 2 or 3 and is written only by showStep; the back button reads it to step back or
     * close the screen.
     */
    private int currentStep = 1;

    // UI Views
    private ImageButton btnBack;
    private ImageButton btnCart;
    private TextView tvStepTitle;
    private FrameLayout containerStepContent;
    private View step1View;
    private View step2View;
    private View step3View;

    // Step 1 Refs
    private EditText etSearchProduct;
    private ChipGroup chipGroupCats;
    private RecyclerView rvStep1Products;
    private MaterialCardView cardStep1ViewCart;
    private TextView tvStep1CartCountTotal;

    private BillingProductAdapter productAdapter;
    private ProductRepository productRepository;
    private final List<Product> masterProducts = new ArrayList<>();
    /**
     * "ALL" turns the category filter off; any other value is matched case-insensitively as a
     * substring of a product's category name snapshot.
     */
    private String currentCategoryFilter = "ALL";
    /**
     * Filled by loadCustomersDatabase and extended by saveAndAttachCustomerForBill; it is the only
     * source for phone lookup on step 2.
     */
    private final List<Customer> masterCustomersList = new ArrayList<>();

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started. A cancelled scan, a missing intent or an empty code is
     * ignored without any message.
     */
    private final ActivityResultLauncher<Intent> barcodeLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    String code = result.getData().getStringExtra("extra_barcode_result");
                    if (!TextUtils.isEmpty(code)) {
                        searchAndAddScannedProduct(code);
                    }
                }
            });

    // Step 2 Refs
    private EditText etStep2CustPhone;
    private EditText etStep2CustName;
    private EditText etStep2CustAddress;
    private TextView tvStep2CustStatusBadge;
    private TextView tvCartItemsHeader;
    private TextView tvSummarySubtotal;
    private TextView tvSummaryDiscount;
    private TextView tvSummaryTax;
    private TextView tvSummaryGrandTotal;
    private RecyclerView rvStep2Cart;
    private BillingCartAdapter cartAdapter;

    // Step 3 Refs
    private TextView tvStep3ItemsTotal;
    private TextView tvStep3TaxVal;
    private TextView tvStep3GrandTotal;
    private MaterialButtonToggleGroup toggleGroupDiscount;
    private EditText etDiscountValue;
    private SwitchCompat switchTax;
    private EditText etBillNote;
    private RadioGroup rgPaymentMethods;

    private CustomerSelectAdapter customerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_bill);

        productRepository = new ProductRepository(this);

        initViews();
        inflateStepViews();
        showStep(1);
        loadProducts();
        loadCustomersDatabase();
    }

    private void initViews() {
        btnBack = findViewById(R.id.btn_back);
        btnCart = findViewById(R.id.btn_step_cart);
        tvStepTitle = findViewById(R.id.tv_bill_step_title);
        containerStepContent = findViewById(R.id.container_step_content);

        // On step 2 or 3 this goes back one step, keeping the cart; on step 1 it closes the
        // activity.
        btnBack.setOnClickListener(v -> {
            if (currentStep > 1) {
                showStep(currentStep - 1);
            } else {
                finish();
            }
        });

        // Unlike the step 1 cart card, this button can be tapped with an empty cart, so it checks
        // the count first.
        btnCart.setOnClickListener(v -> {
            if (cart.getItemCount() > 0) {
                showStep(2);
            } else {
                Toast.makeText(this, "Cart is empty. Add items first.", Toast.LENGTH_SHORT).show();
            }
        });

        BottomNavHelper.setupBottomNav(this, "BILLING");
    }

    /**
     * Only switches the visible step; the cart and all entered fields are left as they are.
     */
    public void resetToStepOne() {
        showStep(1);
    }

    /**
     * Each view is inflated with attachToRoot false so that only showStep decides which one is in
     * the container at a time.
     */
    private void inflateStepViews() {
        LayoutInflater inflater = LayoutInflater.from(this);

        // --- STEP 1: SELECTION ---
        step1View = inflater.inflate(R.layout.layout_step1_selection, containerStepContent, false);
        etSearchProduct = step1View.findViewById(R.id.et_search_billing_product);
        chipGroupCats = step1View.findViewById(R.id.chip_group_bill_cats);
        rvStep1Products = step1View.findViewById(R.id.rv_step1_products);
        cardStep1ViewCart = step1View.findViewById(R.id.card_step1_view_cart);
        tvStep1CartCountTotal = step1View.findViewById(R.id.tv_step1_cart_count_total);

        View btnScanBarcodeBill = step1View.findViewById(R.id.btn_scan_barcode_bill);
        btnScanBarcodeBill.setOnClickListener(v -> {
            barcodeLauncher.launch(new Intent(this, BarcodeScannerActivity.class));
        });

        // No empty check is needed here: updateStep1CartBar hides this card whenever the cart has
        // no items.
        cardStep1ViewCart.setOnClickListener(v -> showStep(2));

        rvStep1Products.setLayoutManager(new LinearLayoutManager(this));
        // Row buttons change the cart directly, with no stock check; only the barcode path checks
        // stock before adding.
        productAdapter = new BillingProductAdapter(new BillingProductAdapter.OnProductQuantityChangeListener() {
            @Override
            public void onIncreaseQty(Product product) {
                cart.addProduct(product);
                updateStep1CartBar();
            }

            @Override
            public void onDecreaseQty(Product product) {
                cart.removeProduct(product);
                updateStep1CartBar();
            }
        });
        rvStep1Products.setAdapter(productAdapter);

        // Setup search query listener
        etSearchProduct.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke re-runs the full filter over masterProducts, combining the typed
                // text with the current category.
                filterProductList();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Setup category chips
        chipGroupCats.setOnCheckedStateChangeListener((group, checkedIds) -> {
            // Only the first checked id is used. An unchecked group or an unknown chip falls back
            // to "ALL". For example, the Fans chip sets "Fans", which matches a category named
            // "Ceiling Fans" because the match is by substring.
            if (checkedIds.isEmpty()) {
                currentCategoryFilter = "ALL";
            } else {
                int checkedId = checkedIds.get(0);
                if (checkedId == R.id.chip_cat_led) currentCategoryFilter = "LED";
                else if (checkedId == R.id.chip_cat_wires) currentCategoryFilter = "Wires";
                else if (checkedId == R.id.chip_cat_switches) currentCategoryFilter = "Switches";
                else if (checkedId == R.id.chip_cat_fans) currentCategoryFilter = "Fans";
                else currentCategoryFilter = "ALL";
            }
            filterProductList();
        });


        // --- STEP 2: CART & CUSTOMER ---
        step2View = inflater.inflate(R.layout.layout_step2_cart, containerStepContent, false);
        etStep2CustPhone = step2View.findViewById(R.id.et_step2_cust_phone);
        etStep2CustName = step2View.findViewById(R.id.et_step2_cust_name);
        etStep2CustAddress = step2View.findViewById(R.id.et_step2_cust_address);
        tvStep2CustStatusBadge = step2View.findViewById(R.id.tv_step2_cust_status_badge);
        tvCartItemsHeader = step2View.findViewById(R.id.tv_cart_items_header);
        tvSummarySubtotal = step2View.findViewById(R.id.tv_summary_subtotal);
        tvSummaryDiscount = step2View.findViewById(R.id.tv_summary_discount);
        tvSummaryTax = step2View.findViewById(R.id.tv_summary_tax_amount);
        tvSummaryGrandTotal = step2View.findViewById(R.id.tv_summary_grand_total);
        rvStep2Cart = step2View.findViewById(R.id.rv_step2_cart);

        rvStep2Cart.setLayoutManager(new LinearLayoutManager(this));
        // Indexes are positions in the list last passed to setCartItems. After each change both
        // the step 2 list and the step 1 bar are refreshed, so they stay in step with the cart.
        cartAdapter = new BillingCartAdapter(new BillingCartAdapter.OnCartChangeListener() {
            @Override
            public void onQuantityChanged(int index, double newQty) {
                cart.updateQuantity(index, newQty);
                updateCartStepUI();
                updateStep1CartBar();
            }

            @Override
            public void onItemDeleted(int index) {
                cart.removeItem(index);
                updateCartStepUI();
                updateStep1CartBar();
            }
        });
        rvStep2Cart.setAdapter(cartAdapter);

        // Auto-lookup customer by mobile number
        if (etStep2CustPhone != null) {
            etStep2CustPhone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Runs on every change. A lookup only happens once the trimmed text is exactly
                    // 10 characters long.
                    lookupCustomerByPhone(s.toString().trim());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        step2View.findViewById(R.id.btn_cart_add_more).setOnClickListener(v -> showStep(1));
        // Clears only the cart. The customer fields on step 2 and the discount settings on step 3
        // are left untouched.
        step2View.findViewById(R.id.btn_clear_cart).setOnClickListener(v -> {
            cart.clearCart();
            updateCartStepUI();
            updateStep1CartBar();
            showStep(1);
        });
        // Step 2 requires a non-empty cart, a phone of at least 10 characters after trimming, and
        // a non-empty name; the address may be blank. Each failure marks the field, shows a toast
        // and stays on step 2.
        step2View.findViewById(R.id.btn_step2_next).setOnClickListener(v -> {
            if (cart.getItemCount() == 0) {
                Toast.makeText(this, "Cart is empty. Add items first.", Toast.LENGTH_SHORT).show();
                return;
            }

            String phone = etStep2CustPhone != null ? etStep2CustPhone.getText().toString().trim() : "";
            String custName = etStep2CustName != null ? etStep2CustName.getText().toString().trim() : "";
            String custAddr = etStep2CustAddress != null ? etStep2CustAddress.getText().toString().trim() : "";

            if (TextUtils.isEmpty(phone) || phone.length() < 10) {
                if (etStep2CustPhone != null) etStep2CustPhone.setError("Enter 10-digit mobile number");
                Toast.makeText(this, "Please enter 10-digit customer mobile number", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(custName)) {
                if (etStep2CustName != null) etStep2CustName.setError("Customer name is required");
                Toast.makeText(this, "Please enter customer full name", Toast.LENGTH_SHORT).show();
                return;
            }

            // Save or update the customer and assign it to the bill
            saveAndAttachCustomerForBill(phone, custName, custAddr);
            // Moves on without waiting for the customer save; if that save fails, its callback
            // brings the screen back to step 2.
            showStep(3);
        });

        // --- STEP 3: DISCOUNT ---
        step3View = inflater.inflate(R.layout.layout_step3_discount, containerStepContent, false);
        tvStep3ItemsTotal = step3View.findViewById(R.id.tv_step3_items_total);
        tvStep3TaxVal = step3View.findViewById(R.id.tv_step3_tax_val);
        tvStep3GrandTotal = step3View.findViewById(R.id.tv_step3_grand_total);
        toggleGroupDiscount = step3View.findViewById(R.id.toggle_group_discount);
        etDiscountValue = step3View.findViewById(R.id.et_discount_value);
        switchTax = step3View.findViewById(R.id.switch_tax);
        etBillNote = step3View.findViewById(R.id.et_bill_note);
        rgPaymentMethods = step3View.findViewById(R.id.rg_payment_methods);

        // This listener also fires when a button is unchecked, so only check events change the
        // type. Any checked button other than the percent one means FIXED.
        toggleGroupDiscount.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) {
                cart.setDiscountType(checkedId == R.id.btn_disc_percent ? "PERCENT" : "FIXED");
                updateDiscountStepUI();
            }
        });

        etDiscountValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Parses the text and rounds it to a whole number, so "12.6" becomes 13. Text that
                // fails to parse, or empty text, gives 0. A percent value above 100 is stored as
                // 100. Other values, including negatives, pass through unchanged.
                String valStr = s.toString().trim();
                double val = 0;
                if (!TextUtils.isEmpty(valStr)) {
                    try {
                        val = Math.round(Double.parseDouble(valStr));
                    } catch (Exception e) {
                    }
                }
                // Cap percent discount to max 100
                if ("PERCENT".equalsIgnoreCase(cart.getDiscountType()) && val > 100) {
                    val = 100;
                }
                cart.setDiscountValue(val);
                updateDiscountStepUI();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tax is computed inside the cart; this only flips the flag and redraws the step 3 totals.
        switchTax.setOnCheckedChangeListener((buttonView, isChecked) -> {
            cart.setTaxEnabled(isChecked);
            updateDiscountStepUI();
        });

        // The three listed buttons map to their own methods. Any other id, including -1 when the
        // selection is cleared, sets "Cash".
        rgPaymentMethods.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.rb_pay_upi) {
                cart.setPaymentMethod("UPI");
            } else if (checkedId == R.id.rb_pay_card) {
                cart.setPaymentMethod("Card");
            } else if (checkedId == R.id.rb_pay_udhaar) {
                cart.setPaymentMethod("Udhaar");
            } else {
                cart.setPaymentMethod("Cash");
            }
        });

        step3View.findViewById(R.id.btn_step3_next).setOnClickListener(v -> {
            // The note is read only here, so text typed into it is not stored until Next is
            // pressed. This activity is not finished, so back from the payment screen returns to
            // step 3.
            cart.setNotes(etBillNote.getText().toString().trim());
            Intent intent = new Intent(this, PaymentConfirmActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Removes whatever step is showing, attaches the requested view and refreshes only what that
     * step displays. Step 1 also fills blank step 2 customer fields from the selected customer. A
     * step number other than 1 to 3 leaves the container empty.
     */
    private void showStep(int step) {
        currentStep = step;
        containerStepContent.removeAllViews();

        if (step == 1) {
            tvStepTitle.setText("Create New Bill");
            containerStepContent.addView(step1View);
            updateCustomerHeaderUI();
            updateStep1CartBar();
        } else if (step == 2) {
            tvStepTitle.setText("Create New Bill");
            containerStepContent.addView(step2View);
            updateCartStepUI();
        } else if (step == 3) {
            tvStepTitle.setText("Discount & Note");
            containerStepContent.addView(step3View);
            updateDiscountStepUI();
        }
    }

    /**
     * The bar text is the item count and the formatted items total, e.g. "3 Items • " followed by
     * the rupee amount. The card is hidden when the count is 0.
     */
    private void updateStep1CartBar() {
        // Every cart change passes here, so the step 1 rows re-read their quantities too.
        productAdapter.notifyDataSetChanged();
        if (cart.getItemCount() > 0) {
            cardStep1ViewCart.setVisibility(View.VISIBLE);
            tvStep1CartCountTotal.setText(cart.getItemCount() + " Items • " + IndianCurrencyUtils.formatRupee(cart.getItemsTotal()));
        } else {
            cardStep1ViewCart.setVisibility(View.GONE);
        }
    }

    // --- CUSTOMER MANAGEMENT LOGIC ---

    private void loadCustomersDatabase() {
        // Replaces the list on success. On error the list keeps whatever it held (empty at start),
        // so step 2 treats every phone as a new customer.
        CustomerRepository custRepo = new CustomerRepository(this);
        custRepo.getCustomers(new CustomerRepository.CustomersCallback() {
            @Override
            public void onSuccess(List<Customer> customers) {
                masterCustomersList.clear();
                if (customers != null) {
                    masterCustomersList.addAll(customers);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(CreateBillActivity.this, "Failed to load customers: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A matching customer fills the name and address only where they are still blank, so typed
     * values are not overwritten. The match is also set as the cart's customer straight away. Any
     * length other than 10 resets the badge to "Enter Phone", so an 11-character phone never
     * triggers a lookup.
     */
    private void lookupCustomerByPhone(String phone) {
        if (phone.length() == 10) {
            Customer existing = findCustomerInDatabase(phone);
            if (existing != null) {
                if (tvStep2CustStatusBadge != null) {
                    tvStep2CustStatusBadge.setText("✓ Found (Udhaar: " + IndianCurrencyUtils.formatRupee(existing.getCurrentBalance()) + ")");
                    tvStep2CustStatusBadge.setTextColor(0xFF15803D);
                }
                if (etStep2CustName != null && TextUtils.isEmpty(etStep2CustName.getText().toString().trim())) {
                    etStep2CustName.setText(existing.getName());
                }
                if (etStep2CustAddress != null && TextUtils.isEmpty(etStep2CustAddress.getText().toString().trim())) {
                    etStep2CustAddress.setText(existing.getAddress());
                }
                cart.setSelectedCustomer(existing);
            } else {
                if (tvStep2CustStatusBadge != null) {
                    tvStep2CustStatusBadge.setText("✨ New Customer");
                    tvStep2CustStatusBadge.setTextColor(0xFF1E40AF);
                }
            }
        } else {
            if (tvStep2CustStatusBadge != null) {
                tvStep2CustStatusBadge.setText("Enter Phone");
                tvStep2CustStatusBadge.setTextColor(0xFF2563EB);
            }
        }
    }

    private Customer findCustomerInDatabase(String phone) {
        if (phone == null || phone.trim().isEmpty()) return null;
        // The match is on trimmed phone text, ignoring case, and the first match wins. The list
        // holds what the last successful load put in it and the customers saved here since, so
        // before that load it is empty and every phone reads as new.
        for (Customer c : masterCustomersList) {
            if (c.getPhone() != null && phone.trim().equalsIgnoreCase(c.getPhone().trim())) {
                return c;
            }
        }
        return null;
    }

    /**
     * For a phone already in the list, the name is overwritten and the address replaced only when
     * a new one was typed. These changes are made on the in-memory object only; no repository call
     * is made for it.
     */
    private void saveAndAttachCustomerForBill(String phone, String name, String addr) {
        Customer existing = findCustomerInDatabase(phone);
        if (existing != null) {
            existing.setName(name);
            if (!addr.isEmpty()) existing.setAddress(addr);
            cart.setSelectedCustomer(existing);
        } else {
            // The id is "c_" followed by the current time in milliseconds; the new customer starts
            // with a balance of 0.0.
            String custId = "c_" + System.currentTimeMillis();
            Customer newCust = new Customer(custId, name, phone, 0.0);
            newCust.setAddress(addr);
            // The customer is attached to the cart before the save finishes. Once saved, it is
            // found by phone like any loaded customer; a failed save takes the bill back to step 2.
            cart.setSelectedCustomer(newCust);

            CustomerRepository custRepo = new CustomerRepository(this);
            custRepo.addCustomer(newCust, 0.0, new CustomerRepository.ActionCallback() {
                @Override
                public void onSuccess(String message) {
                    masterCustomersList.add(newCust);
                }

                @Override
                public void onError(String errorMessage) {
                    Toast.makeText(CreateBillActivity.this, "Customer not saved: " + errorMessage, Toast.LENGTH_SHORT).show();
                    showStep(2);
                }
            });
        }
    }

    // --- PRODUCT LIST HANDLING ---

    private void loadProducts() {
        // On success the list is replaced and re-filtered with whatever query and category are
        // current, so text typed before loading finished is still applied.
        productRepository.getProducts(new ProductRepository.ProductsCallback() {
            @Override
            public void onSuccess(List<Product> products) {
                masterProducts.clear();
                if (products != null) {
                    masterProducts.addAll(products);
                }
                filterProductList();
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(CreateBillActivity.this, "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A product is kept only if it is not archived, matches the category filter, and, when the
     * query is non-empty, contains the lowercase query in its name, SKU or barcode. For example,
     * query "led" keeps a product named "LED Bulb" and one whose SKU contains "led". The root
     * locale keeps lowercasing the same on every device.
     */
    private void filterProductList() {
        String q = etSearchProduct.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Product> filtered = new ArrayList<>();

        for (Product p : masterProducts) {
            if (p.isArchived()) continue;

            // Category Filter
            if (!"ALL".equalsIgnoreCase(currentCategoryFilter)) {
                if (p.getCategoryNameSnapshot() == null ||
                        !p.getCategoryNameSnapshot().toLowerCase(Locale.ROOT).contains(currentCategoryFilter.toLowerCase(Locale.ROOT))) {
                    continue;
                }
            }

            // Query Filter
            if (!q.isEmpty()) {
                boolean matchesName = p.getName() != null && p.getName().toLowerCase(Locale.ROOT).contains(q);
                boolean matchesSku = p.getSku() != null && p.getSku().toLowerCase(Locale.ROOT).contains(q);
                boolean matchesBarcode = p.getBarcode() != null && p.getBarcode().toLowerCase(Locale.ROOT).contains(q);

                if (!matchesName && !matchesSku && !matchesBarcode) continue;
            }

            filtered.add(p);
        }
        productAdapter.setProducts(filtered);
    }

    /**
     * Searches masterProducts in order for an exact match on barcode or SKU, ignoring case, and
     * stops at the first match. Unlike filterProductList it does not skip archived products. A
     * single scan adds one unit.
     */
    private void searchAndAddScannedProduct(String code) {
        for (Product p : masterProducts) {
            if (code.equalsIgnoreCase(p.getBarcode()) || code.equalsIgnoreCase(p.getSku())) {
                if (p.isOutOfStock()) {
                    Toast.makeText(this, "⚠️ " + p.getName() + " is Out of Stock! Cannot add to bill.", Toast.LENGTH_SHORT).show();
                    return;
                }

                double currentInCart = cart.getItemQuantity(p.getProductId());
                // Refuses when one more unit would exceed stock. For example, with stock 5 and 5
                // already in the cart, 6 > 5 blocks the add. With 4 in the cart, 5 is allowed.
                if (1.0 + currentInCart > p.getStockQuantity()) {
                    Toast.makeText(this, "⚠️ Only " + p.getFormattedQuantity() + " available in stock!", Toast.LENGTH_SHORT).show();
                    return;
                }

                cart.addProduct(p);
                updateStep1CartBar();
                Toast.makeText(this, p.getName() + " added to cart", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Toast.makeText(this, "No product matching code: " + code, Toast.LENGTH_SHORT).show();
    }

    // --- UI UPDATES ---

    private void updateCustomerHeaderUI() {
        // Skipped for no customer and for the "c_walkin" id. Only blank fields are filled, so
        // nothing the user typed is replaced.
        Customer c = cart.getSelectedCustomer();
        if (c != null && !"c_walkin".equalsIgnoreCase(c.getCustomerId())) {
            if (etStep2CustPhone != null && TextUtils.isEmpty(etStep2CustPhone.getText().toString().trim())) {
                etStep2CustPhone.setText(c.getPhone() != null ? c.getPhone() : "");
            }
            if (etStep2CustName != null && TextUtils.isEmpty(etStep2CustName.getText().toString().trim())) {
                etStep2CustName.setText(c.getName() != null ? c.getName() : "");
            }
            if (etStep2CustAddress != null && TextUtils.isEmpty(etStep2CustAddress.getText().toString().trim())) {
                etStep2CustAddress.setText(c.getAddress() != null ? c.getAddress() : "");
            }
        }
    }

    /**
     * Rebinds the step 2 list from cart.getItems() and shows subtotal, discount, tax and grand
     * total exactly as the cart computes them; no arithmetic happens here.
     */
    private void updateCartStepUI() {
        updateCustomerHeaderUI();
        cartAdapter.setCartItems(cart.getItems());

        tvCartItemsHeader.setText("Bill Items (" + cart.getItemCount() + ")");
        tvSummarySubtotal.setText(IndianCurrencyUtils.formatRupee(cart.getItemsTotal()));

        double discAmt = cart.getCalculatedDiscount();
        tvSummaryDiscount.setText("- " + IndianCurrencyUtils.formatRupee(discAmt));

        tvSummaryTax.setText(IndianCurrencyUtils.formatRupee(cart.getCalculatedTax()));
        tvSummaryGrandTotal.setText(IndianCurrencyUtils.formatRupee(cart.getGrandTotal()));
    }

    /**
     * Step 3 shows the items total, tax and grand total; the discount amount itself is shown only
     * on step 2.
     */
    private void updateDiscountStepUI() {
        tvStep3ItemsTotal.setText(IndianCurrencyUtils.formatRupee(cart.getItemsTotal()));
        tvStep3TaxVal.setText(IndianCurrencyUtils.formatRupee(cart.getCalculatedTax()));
        tvStep3GrandTotal.setText(IndianCurrencyUtils.formatRupee(cart.getGrandTotal()));
    }

    /**
     * Fetches customers fresh from the repository instead of using masterCustomersList. The
     * walk-in entry comes first, and archived customers are dropped. On error the list holds only
     * the walk-in entry. The dialog is created before the adapter so that the row-click lambda can
     * dismiss it.
     */
    private void showCustomerSelectionDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_history, null, false);
        RecyclerView rvCust = dialogView.findViewById(R.id.rv_history_dialog);
        TextView emptyTx = dialogView.findViewById(R.id.tv_empty_history_dialog);
        rvCust.setLayoutManager(new LinearLayoutManager(this));

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle("Select Customer")
                .setView(dialogView)
                .setNeutralButton("➕ Add New Customer", (d, which) -> showAddNewCustomerDialog())
                .setNegativeButton("Cancel", null)
                .create();

        customerAdapter = new CustomerSelectAdapter(customer -> {
            cart.setSelectedCustomer(customer);
            updateCustomerHeaderUI();
            dialog.dismiss();
            Toast.makeText(this, "Customer set to " + customer.getName(), Toast.LENGTH_SHORT).show();
        });
        rvCust.setAdapter(customerAdapter);

        CustomerRepository custRepo = new CustomerRepository(this);
        custRepo.getCustomers(new CustomerRepository.CustomersCallback() {
            @Override
            public void onSuccess(List<Customer> customers) {
                List<Customer> list = new ArrayList<>();
                // Walk-in default always present
                list.add(new Customer("c_walkin", "Walk-in Customer", "", 0.0));
                if (customers != null) {
                    for (Customer c : customers) {
                        if (!c.isArchived()) {
                            list.add(c);
                        }
                    }
                }
                customerAdapter.setCustomers(list);
            }

            @Override
            public void onError(String errorMessage) {
                List<Customer> list = new ArrayList<>();
                list.add(new Customer("c_walkin", "Walk-in Customer", "", 0.0));
                customerAdapter.setCustomers(list);
            }
        });

        dialog.show();
    }

    /**
     * Name and phone (at least 10 characters) are required; address is optional. Balance text that
     * fails to parse becomes 0. The dialog stays open on a failed save. On success the new
     * customer is selected, and step 2 fields and totals are refreshed before the dialog closes.
     */
    private void showAddNewCustomerDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_customer, null, false);
        EditText etName = dialogView.findViewById(R.id.et_cust_name);
        EditText etPhone = dialogView.findViewById(R.id.et_cust_phone);
        EditText etAddress = dialogView.findViewById(R.id.et_cust_address);
        EditText etBalance = dialogView.findViewById(R.id.et_cust_balance);
        View btnSave = dialogView.findViewById(R.id.btn_save_customer);

        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .create();

        if (btnSave != null) {
            btnSave.setOnClickListener(v -> {
                String name = etName != null ? etName.getText().toString().trim() : "";
                String phone = etPhone != null ? etPhone.getText().toString().trim() : "";
                String address = etAddress != null ? etAddress.getText().toString().trim() : "";
                // A missing balance field counts as "0.0", while an empty one skips parsing and
                // leaves initialBalance at 0.
                String balStr = etBalance != null ? etBalance.getText().toString().trim() : "0.0";

                if (TextUtils.isEmpty(name)) {
                    if (etName != null) etName.setError("Customer name required");
                    return;
                }
                if (TextUtils.isEmpty(phone) || phone.length() < 10) {
                    if (etPhone != null) etPhone.setError("Enter 10-digit mobile number");
                    return;
                }

                double initialBalance = 0;
                if (!TextUtils.isEmpty(balStr)) {
                    try {
                        initialBalance = Double.parseDouble(balStr);
                    } catch (Exception e) {
                    }
                }

                String custId = "c_" + System.currentTimeMillis();
                Customer newCust = new Customer(custId, name, phone, initialBalance);
                newCust.setAddress(address);

                CustomerRepository custRepo = new CustomerRepository(this);
                custRepo.addCustomer(newCust, initialBalance, new CustomerRepository.ActionCallback() {
                    @Override
                    public void onSuccess(String message) {
                        cart.setSelectedCustomer(newCust);
                        updateCustomerHeaderUI();
                        updateCartStepUI();
                        dialog.dismiss();
                        Toast.makeText(CreateBillActivity.this, "🎉 " + name + " added & selected for bill!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Toast.makeText(CreateBillActivity.this, "Failed: " + errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            });
        }

        dialog.show();
    }
}
