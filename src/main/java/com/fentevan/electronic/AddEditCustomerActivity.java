package com.fentevan.electronic;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

/**
 * Adds a customer (no extras) or edits the Serializable "EXTRA_CUSTOMER". An edit keeps the
 * balance, counts, createdAt and archived flag of the customer it was given.
 */
public class AddEditCustomerActivity extends AppCompatActivity {

    private CustomerRepository repository;
    private Customer existingCustomer;

    private ImageView imgPreview;
    private EditText etName, etPhone, etAltPhone, etAddress, etGstin, etRemarks, etOpeningBalance;
    private RadioGroup rgType;
    private MaterialButton btnSave;
    private String imageUrl = "";

    private final ActivityResultLauncher<String> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri != null) {
                    String path = ImagePickerCompressorUtil.saveImageToLocalStorage(this, uri);
                    if (path.isEmpty()) {
                        path = ImagePickerCompressorUtil.compressAndEncodeImage(this, uri);
                    }
                    if (!path.isEmpty()) {
                        imageUrl = path;
                        ImageLoaderUtil.loadImage(imgPreview, imageUrl, R.drawable.ic_customers);
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_customer);

        repository = new CustomerRepository(this);
        if (getIntent() != null && getIntent().hasExtra("EXTRA_CUSTOMER")) {
            existingCustomer = (Customer) getIntent().getSerializableExtra("EXTRA_CUSTOMER");
        }
        initViews();

        TextView tvTitle = findViewById(R.id.tv_cust_form_title);
        if (existingCustomer != null) {
            tvTitle.setText("Edit Customer");
            fillForm(existingCustomer);
        } else {
            tvTitle.setText("Add New Customer");
        }
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        imgPreview = findViewById(R.id.img_cust_form_preview);
        findViewById(R.id.btn_pick_cust_photo).setOnClickListener(v -> photoPickerLauncher.launch("image/*"));

        etName = findViewById(R.id.et_cust_name);
        etPhone = findViewById(R.id.et_cust_phone);
        etAltPhone = findViewById(R.id.et_cust_alt_phone);
        etAddress = findViewById(R.id.et_cust_address);
        rgType = findViewById(R.id.rg_cust_type);
        etGstin = findViewById(R.id.et_cust_gstin);
        etRemarks = findViewById(R.id.et_cust_remarks);
        etOpeningBalance = findViewById(R.id.et_cust_opening_bal);
        btnSave = findViewById(R.id.btn_save_customer_form);

        btnSave.setOnClickListener(v -> saveCustomer());
    }

    /** The opening balance is only entered when adding; an edit keeps the stored balance. */
    private void fillForm(Customer c) {
        etName.setText(c.getName());
        etPhone.setText(c.getPhone());
        etAltPhone.setText(c.getAlternatePhone());
        etAddress.setText(c.getAddress());
        etGstin.setText(c.getGstin());
        etRemarks.setText(c.getRemarks());
        if ("Udhaar".equals(c.getCustomerType())) {
            rgType.check(R.id.rb_type_udhaar);
        } else if ("Walk-in".equals(c.getCustomerType())) {
            rgType.check(R.id.rb_type_walkin);
        } else {
            rgType.check(R.id.rb_type_regular);
        }
        imageUrl = c.getImageUrl() != null ? c.getImageUrl() : "";
        ImageLoaderUtil.loadImage(imgPreview, imageUrl, R.drawable.ic_customers);
        etOpeningBalance.setText(String.valueOf(c.getCurrentBalance()));
        etOpeningBalance.setEnabled(false);
    }

    private void saveCustomer() {
        String name = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            etName.setError("Customer name is required");
            etName.requestFocus();
            return;
        }
        if (phone.length() < 10) {
            etPhone.setError("Enter a valid 10-digit phone number");
            etPhone.requestFocus();
            return;
        }

        double openingBalance = 0;
        String balanceStr = etOpeningBalance.getText().toString().trim();
        if (existingCustomer == null && !balanceStr.isEmpty()) {
            try {
                openingBalance = Double.parseDouble(balanceStr);
            } catch (NumberFormatException e) {
                etOpeningBalance.setError("Invalid amount");
                return;
            }
        }

        String type = rgType.getCheckedRadioButtonId() == R.id.rb_type_udhaar ? "Udhaar"
                : rgType.getCheckedRadioButtonId() == R.id.rb_type_walkin ? "Walk-in" : "Regular";

        Customer customer = new Customer(null, name, phone, etAltPhone.getText().toString().trim(), type,
                etAddress.getText().toString().trim(), etGstin.getText().toString().trim(),
                etRemarks.getText().toString().trim(), imageUrl, openingBalance);

        btnSave.setEnabled(false);
        CustomerRepository.ActionCallback callback = new CustomerRepository.ActionCallback() {
            @Override
            public void onSuccess(String message) {
                Toast.makeText(AddEditCustomerActivity.this, message, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                btnSave.setEnabled(true);
                Toast.makeText(AddEditCustomerActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        };

        if (existingCustomer != null) {
            customer.setCustomerId(existingCustomer.getCustomerId());
            customer.setCurrentBalance(existingCustomer.getCurrentBalance());
            customer.setTotalBillsCount(existingCustomer.getTotalBillsCount());
            customer.setTotalPurchasesAmount(existingCustomer.getTotalPurchasesAmount());
            customer.setCreatedAt(existingCustomer.getCreatedAt());
            customer.setArchived(existingCustomer.isArchived());
            repository.updateCustomer(customer, callback);
        } else {
            repository.addCustomer(customer, openingBalance, callback);
        }
    }
}
