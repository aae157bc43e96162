/*
 * Shows the shop's customer list with a live summary header, a search box, type chips and a
 * sort/filter sheet. loadCustomers registers a repository observer whose results replace
 * masterCustomerList. Every trigger (new data, typed text, a chip change, a sheet option) runs
 * applySearchAndFilter, which recomputes the totals and rebuilds filteredCustomerList from the
 * master list and the shared currentSortMode. Tapping a row opens the customer's details, and
 * onDestroy removes the observer that loadCustomers stored.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class CustomerListActivity extends AppCompatActivity implements CustomerAdapter.OnCustomerClickListener {

    private CustomerRepository customerRepository;
    private CustomerAdapter adapter;
    /**
     * Every customer last delivered by the repository, archived ones included; only loadCustomers
     * writes it.
     */
    private final List<Customer> masterCustomerList = new ArrayList<>();
    /**
     * Rebuilt from scratch on each applySearchAndFilter call and handed to the adapter.
     */
    private final List<Customer> filteredCustomerList = new ArrayList<>();

    private TextView tvHeaderTitle;
    private TextView tvTotalMarketUdhaar;
    private TextView tvActiveCustomersCount;
    private MaterialButton btnAddHeader;
    private MaterialButton btnEmptyAdd;

    private EditText etSearch;
    private ImageButton btnClearSearch;
    private ImageButton btnFilter;
    private ChipGroup chipGroupCustType;
    private RecyclerView rvCustomers;
    private View layoutEmpty;
    private ProgressBar progressLoading;

    /**
     * Holds one mode at a time, so picking a sort clears PENDING_ONLY and picking PENDING_ONLY
     * drops any sort. DEFAULT keeps the repository's order.
     */
    private String currentSortMode = "DEFAULT";
    private ValueEventListener customersListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_list);

        customerRepository = new CustomerRepository(this);

        // Views must be found before the adapter and listeners are set up. loadCustomers runs last
        // because its callback calls applySearchAndFilter, which needs the views and the adapter.
        initViews();
        setupRecyclerView();
        setupSearchAndFilters();
        setupBottomNavigation();
        loadCustomers();
    }

    private void initViews() {
        tvHeaderTitle = findViewById(R.id.tv_header_title);
        tvTotalMarketUdhaar = findViewById(R.id.tv_total_market_udhaar);
        tvActiveCustomersCount = findViewById(R.id.tv_active_customers_count);
        btnAddHeader = findViewById(R.id.btn_add_customer_header);
        btnEmptyAdd = findViewById(R.id.btn_empty_add_customer);

        etSearch = findViewById(R.id.et_search_customer);
        btnClearSearch = findViewById(R.id.btn_clear_search);
        btnFilter = findViewById(R.id.btn_filter_customer);
        chipGroupCustType = findViewById(R.id.chip_group_cust_type);
        rvCustomers = findViewById(R.id.rv_customers);
        layoutEmpty = findViewById(R.id.layout_empty_customers);
        progressLoading = findViewById(R.id.progress_loading);

        btnAddHeader.setOnClickListener(v -> openAddCustomer());
        btnEmptyAdd.setOnClickListener(v -> openAddCustomer());

        btnClearSearch.setOnClickListener(v -> {
            // Clearing the text fires the TextWatcher, which hides this button and reapplies the
            // filter.
            etSearch.setText("");
        });

        btnFilter.setOnClickListener(v -> showFilterBottomSheet());
    }

    private void setupRecyclerView() {
        rvCustomers.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CustomerAdapter(this);
        rvCustomers.setAdapter(adapter);
    }

    private void setupSearchAndFilters() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    btnClearSearch.setVisibility(View.VISIBLE);
                } else {
                    btnClearSearch.setVisibility(View.GONE);
                }
                // Filtering runs on every keystroke against the in-memory master list, with no
                // repository call.
                applySearchAndFilter();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        chipGroupCustType.setOnCheckedChangeListener((group, checkedId) -> applySearchAndFilter());
    }

    private void loadCustomers() {
        progressLoading.setVisibility(View.VISIBLE);
        // The returned listener is kept so that onDestroy can unregister it.
        customersListener = customerRepository.observeCustomers(new CustomerRepository.CustomersCallback() {
            @Override
            public void onSuccess(List<Customer> customers) {
                progressLoading.setVisibility(View.GONE);
                // Each delivery replaces the whole master list; a null list is treated as empty.
                masterCustomerList.clear();
                if (customers != null) {
                    masterCustomerList.addAll(customers);
                }
                applySearchAndFilter();
            }

            @Override
            public void onError(String errorMessage) {
                // On error, the previous master list and screen stay as they were.
                progressLoading.setVisibility(View.GONE);
                Toast.makeText(CustomerListActivity.this, "Failed to load customers: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void applySearchAndFilter() {
        String query = etSearch.getText().toString().trim().toLowerCase();
        int checkedChipId = chipGroupCustType.getCheckedChipId();

        // The summary counts every non-archived customer and sums only positive balances, ignoring
        // search, chip and sort mode. Example: non-archived balances of 500 and -200 plus an
        // archived 300 give a total of 500 and 2 active customers.
        double totalMarketUdhaar = 0.0;
        int activeCount = 0;

        for (Customer c : masterCustomerList) {
            if (!c.isArchived()) {
                activeCount++;
                if (c.getCurrentBalance() > 0) {
                    totalMarketUdhaar += c.getCurrentBalance();
                }
            }
        }

        if (tvTotalMarketUdhaar != null) {
            tvTotalMarketUdhaar.setText(IndianCurrencyUtils.formatRupee(totalMarketUdhaar));
        }
        if (tvActiveCustomersCount != null) {
            tvActiveCustomersCount.setText(activeCount + " Active Customers");
        }

        filteredCustomerList.clear();
        for (Customer c : masterCustomerList) {
            if (c.isArchived()) continue;

            // A customer matches when the trimmed, lowercased query is empty or is a substring of
            // the lowercased name or phone. A null name or phone simply does not match.
            boolean matchesSearch = query.isEmpty() ||
                    (c.getName() != null && c.getName().toLowerCase().contains(query)) ||
                    (c.getPhone() != null && c.getPhone().toLowerCase().contains(query));

            if (!matchesSearch) continue;

            // With no chip checked, or a checked chip that is none of these three, every search
            // match passes.
            boolean matchesType = true;
            if (checkedChipId == R.id.chip_cust_regular) {
                matchesType = "Regular".equalsIgnoreCase(c.getCustomerType());
            } else if (checkedChipId == R.id.chip_cust_udhaar) {
                // The Udhaar chip also takes any customer with a positive balance, whatever their
                // stored type.
                matchesType = (c.getCurrentBalance() > 0) || "Udhaar".equalsIgnoreCase(c.getCustomerType());
            } else if (checkedChipId == R.id.chip_cust_walkin) {
                matchesType = "Walk-in".equalsIgnoreCase(c.getCustomerType());
            }

            // PENDING_ONLY is applied on top of the chip and drops balances of zero or below. It
            // leaves the order unchanged.
            if ("PENDING_ONLY".equalsIgnoreCase(currentSortMode)) {
                if (c.getCurrentBalance() <= 0) {
                    matchesType = false;
                }
            }

            if (matchesType) {
                filteredCustomerList.add(c);
            }
        }

        // ArrayList sorting is stable, so customers with equal keys keep their master-list order.
        // HIGHEST_UDHAAR and NEWEST sort in descending order. NAME_AZ treats a null name as "",
        // which sorts first.
        if ("HIGHEST_UDHAAR".equalsIgnoreCase(currentSortMode)) {
            filteredCustomerList.sort((a, b) -> Double.compare(b.getCurrentBalance(), a.getCurrentBalance()));
        } else if ("NAME_AZ".equalsIgnoreCase(currentSortMode)) {
            filteredCustomerList.sort((a, b) -> (a.getName() != null ? a.getName() : "")
                    .compareToIgnoreCase(b.getName() != null ? b.getName() : ""));
        } else if ("NEWEST".equalsIgnoreCase(currentSortMode)) {
            filteredCustomerList.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
        }

        // The header count is the master list's size, archived customers included, unlike the
        // active count above.
        tvHeaderTitle.setText("Customers (" + masterCustomerList.size() + ")");
        adapter.setCustomers(filteredCustomerList);

        // Shows the empty layout instead of the list whenever nothing passes, including when
        // search or filters exclude everything.
        if (filteredCustomerList.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            rvCustomers.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            rvCustomers.setVisibility(View.VISIBLE);
        }
    }

    private void showFilterBottomSheet() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_customer_filter, null);
        BottomSheetDialog filterBottomSheet = new BottomSheetDialog(this);
        filterBottomSheet.setContentView(dialogView);

        View optHighestUdhaar = dialogView.findViewById(R.id.opt_sort_highest_udhaar);
        View optNameAz = dialogView.findViewById(R.id.opt_sort_name_az);
        View optNewest = dialogView.findViewById(R.id.opt_sort_newest);
        View optPendingOnly = dialogView.findViewById(R.id.opt_filter_pending_only);
        View optReset = dialogView.findViewById(R.id.opt_sort_reset);

        // A new sheet is inflated on each tap. Each option is null-checked, so the sheet still
        // works if the layout lacks one of them. Each option sets the mode, reapplies it to the
        // current data, then dismisses the sheet.
        if (optHighestUdhaar != null) {
            optHighestUdhaar.setOnClickListener(v -> {
                currentSortMode = "HIGHEST_UDHAAR";
                applySearchAndFilter();
                filterBottomSheet.dismiss();
                Toast.makeText(this, "Sorted by Highest Udhaar First", Toast.LENGTH_SHORT).show();
            });
        }

        if (optNameAz != null) {
            optNameAz.setOnClickListener(v -> {
                currentSortMode = "NAME_AZ";
                applySearchAndFilter();
                filterBottomSheet.dismiss();
                Toast.makeText(this, "Sorted Alphabetically (A to Z)", Toast.LENGTH_SHORT).show();
            });
        }

        if (optNewest != null) {
            optNewest.setOnClickListener(v -> {
                currentSortMode = "NEWEST";
                applySearchAndFilter();
                filterBottomSheet.dismiss();
                Toast.makeText(this, "Sorted by Newest Customers First", Toast.LENGTH_SHORT).show();
            });
        }

        if (optPendingOnly != null) {
            optPendingOnly.setOnClickListener(v -> {
                currentSortMode = "PENDING_ONLY";
                applySearchAndFilter();
                filterBottomSheet.dismiss();
                Toast.makeText(this, "Showing Pending Balance Customers Only", Toast.LENGTH_SHORT).show();
            });
        }

        if (optReset != null) {
            optReset.setOnClickListener(v -> {
                currentSortMode = "DEFAULT";
                applySearchAndFilter();
                filterBottomSheet.dismiss();
                Toast.makeText(this, "Sort & Filter Reset", Toast.LENGTH_SHORT).show();
            });
        }

        filterBottomSheet.show();
    }

    private void openAddCustomer() {
        Intent intent = new Intent(this, AddEditCustomerActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCustomerClick(Customer customer) {
        Intent intent = new Intent(this, CustomerDetailsActivity.class);
        // The customer goes as a Serializable extra under EXTRA_CUSTOMER, the same key the
        // purchase history screen reads.
        intent.putExtra("EXTRA_CUSTOMER", customer);
        startActivity(intent);
    }

    private void setupBottomNavigation() {
        BottomNavHelper.setupBottomNav(this, "CUSTOMERS");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the observer stored by loadCustomers, passing back the exact listener object
        // it returned.
        if (customersListener != null) {
            customerRepository.removeCustomersListener(customersListener);
        }
    }
}
