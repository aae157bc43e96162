/*
 * Collects a customer's name, phone and address and passes a new Customer to DashboardRepository;
 * only a blank trimmed name stops the save. The repository answers through an ActionCallback. On
 * success, the same Customer object becomes the selected customer in the shared BillingCart
 * singleton and the screen closes. On error, a toast shows the message and the form stays open for
 * another try.
 */
package com.fentevan.electronic;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public class SaveCustomerActivity extends AppCompatActivity {

    private DashboardRepository repository;
    private EditText etName;
    private EditText etPhone;
    private EditText etAddress;
    private MaterialButton btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_customer);

        repository = new DashboardRepository(this);
        initViews();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        etName = findViewById(R.id.et_save_cust_name);
        etPhone = findViewById(R.id.et_save_cust_phone);
        etAddress = findViewById(R.id.et_save_cust_address);
        btnSave = findViewById(R.id.btn_submit_save_customer);

        btnSave.setOnClickListener(v -> saveCustomerAndReturn());
    }

    /**
     * Phone and address are trimmed but never checked, so empty strings go through. A blank name
     * puts an error on its field, focuses it and returns before anything is saved.
     */
    private void saveCustomerAndReturn() {
        String name = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String address = etAddress.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            etName.setError("Customer name is required");
            etName.requestFocus();
            return;
        }

        // The id is null and the opening balance is 0.0. The address is set separately because
        // this constructor takes no address.
        Customer newCustomer = new Customer(null, name, phone, 0.0);
        newCustomer.setAddress(address);

        repository.addNewCustomer(newCustomer, new DashboardRepository.ActionCallback() {
            @Override
            public void onSuccess(String message) {
                // Select the new customer for the current bill
                BillingCart.getInstance().setSelectedCustomer(newCustomer);
                Toast.makeText(SaveCustomerActivity.this, "Customer '" + name + "' saved and set for bill!", Toast.LENGTH_SHORT).show();
                // Closing returns to the opening screen, whose cart now holds this customer.
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(SaveCustomerActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
