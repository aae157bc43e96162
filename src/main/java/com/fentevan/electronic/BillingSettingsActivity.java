/*
 * Lets the user view and edit billing preferences kept in Firebase Realtime Database under
 * shops/<installation id>/settings/billing. onCreate builds that reference, binds the views, fills
 * the bill type spinner and then reads the node once to fill the widgets. Both save buttons call
 * saveSettings. It checks the discount cap, writes the whole node in one setValue call and locks
 * both buttons until the write completes. isSubmitting and the button state are shared between
 * saveSettings and the write callback, and a successful save closes the screen.
 */
package com.fentevan.electronic;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class BillingSettingsActivity extends AppCompatActivity {

    private Spinner spinnerBillType;
    private SwitchMaterial switchAskCustomer, switchAutoSaveCust, switchConfirmSummary;
    private SwitchMaterial switchReduceStock, switchLowStockWarn;
    private SwitchMaterial switchAllowDiscount;
    private EditText etMaxDiscount;
    private SwitchMaterial switchEnableGst, switchClearCart;
    private MaterialButton btnSaveHeader, btnSaveMain;

    /**
     * One reference serves both the one-time read in loadSettings and the write in saveSettings,
     * so both always target the same node.
     */
    private DatabaseReference billingSettingsRef;
    /**
     * Set to true just before the write and cleared in its completion callback; it drops repeat
     * taps on either save button while a write is pending.
     */
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_settings);

        // The shop key comes from the installation id, so each installation reads and writes its
        // own settings subtree.
        String shopId = AppLockSecurityUtils.getInstallationId(this);
        billingSettingsRef = FirebaseDatabase.getInstance()
                .getReference("shops")
                .child(shopId)
                .child("settings")
                .child("billing");

        initViews();
        // Must run before loadSettings, because onDataChange casts the spinner's adapter to
        // ArrayAdapter and looks up positions in it.
        setupBillTypeSpinner();
        loadSettings();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        spinnerBillType = findViewById(R.id.spinner_default_bill_type);
        switchAskCustomer = findViewById(R.id.switch_ask_customer_details);
        switchAutoSaveCust = findViewById(R.id.switch_auto_save_customers);
        switchConfirmSummary = findViewById(R.id.switch_confirm_before_save);

        switchReduceStock = findViewById(R.id.switch_reduce_stock_auto);
        switchLowStockWarn = findViewById(R.id.switch_show_low_stock_warn);

        switchAllowDiscount = findViewById(R.id.switch_allow_bill_discount);
        etMaxDiscount = findViewById(R.id.et_max_discount_percent);

        switchEnableGst = findViewById(R.id.switch_enable_gst);

        switchClearCart = findViewById(R.id.switch_clear_cart_after_bill);

        btnSaveHeader = findViewById(R.id.btn_save_billing_header);
        btnSaveMain = findViewById(R.id.btn_save_billing_main);

        btnSaveHeader.setOnClickListener(v -> saveSettings());
        btnSaveMain.setOnClickListener(v -> saveSettings());
    }

    private void setupBillTypeSpinner() {
        // These labels are also the stored values: saveSettings writes the selected label, and
        // loadSettings matches the stored string back with getPosition.
        String[] types = {"Retail Bill", "Wholesale Bill"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBillType.setAdapter(adapter);
    }

    /**
     * Reads the node once. If the node or a child is missing, that widget keeps its layout
     * default.
     */
    private void loadSettings() {
        billingSettingsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // If the node does not exist nothing is touched, and onCancelled is empty, so a
                // failed read also leaves every widget at its layout default.
                if (snapshot.exists()) {
                    Boolean askCust = snapshot.child("askForCustomerDetails").getValue(Boolean.class);
                    Boolean autoCust = snapshot.child("autoSaveNewCustomers").getValue(Boolean.class);
                    Boolean confirmSum = snapshot.child("confirmBeforeSaving").getValue(Boolean.class);
                    
                    Boolean reduceStock = snapshot.child("autoReduceStock").getValue(Boolean.class);
                    Boolean lowWarn = snapshot.child("showLowStockWarnings").getValue(Boolean.class);
                    
                    Boolean allowDisc = snapshot.child("allowBillDiscount").getValue(Boolean.class);
                    // Read as Double, the same type saveSettings writes, so a stored 15 shows in
                    // the field as "15.0".
                    Double maxDisc = snapshot.child("maximumBillDiscountPercent").getValue(Double.class);
                    
                    Boolean gst = snapshot.child("gstEnabled").getValue(Boolean.class);
                    
                    Boolean clearCart = snapshot.child("clearCartAfterSuccessfulBill").getValue(Boolean.class);

                    if (askCust != null) switchAskCustomer.setChecked(askCust);
                    if (autoCust != null) switchAutoSaveCust.setChecked(autoCust);
                    if (confirmSum != null) switchConfirmSummary.setChecked(confirmSum);
                    if (reduceStock != null) switchReduceStock.setChecked(reduceStock);
                    if (lowWarn != null) switchLowStockWarn.setChecked(lowWarn);
                    if (allowDisc != null) switchAllowDiscount.setChecked(allowDisc);
                    if (maxDisc != null) etMaxDiscount.setText(String.valueOf(maxDisc));
                    if (gst != null) switchEnableGst.setChecked(gst);
                    if (clearCart != null) switchClearCart.setChecked(clearCart);
                    // getPosition returns -1 for a null or unknown string, for example "Retail"
                    // instead of "Retail Bill". The check below then keeps the current selection.
                    int typePos = ((ArrayAdapter<String>) spinnerBillType.getAdapter())
                            .getPosition(snapshot.child("defaultBillType").getValue(String.class));
                    if (typePos >= 0) spinnerBillType.setSelection(typePos);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {}
        });
    }

    private void saveSettings() {
        if (isSubmitting) return;

        // An empty field saves 100.0, meaning no cap. Text that fails to parse, for example "abc",
        // also keeps 100.0, because the exception is swallowed.
        double maxDisc = 100.0;
        String discStr = etMaxDiscount.getText().toString().trim();
        if (!TextUtils.isEmpty(discStr)) {
            try {
                maxDisc = Double.parseDouble(discStr);
            } catch (Exception ignored) {}
        }

        // The bounds are inclusive: 0 and 100 pass, while -1 or 100.5 show the error and nothing
        // is written.
        if (maxDisc < 0 || maxDisc > 100) {
            etMaxDiscount.setError("Maximum discount must be between 0% and 100%");
            etMaxDiscount.requestFocus();
            return;
        }

        // setValue replaces the whole billing node with this map, so any child not listed here is
        // removed on save.
        Map<String, Object> map = new HashMap<>();
        map.put("defaultBillType", spinnerBillType.getSelectedItem().toString());
        map.put("askForCustomerDetails", switchAskCustomer.isChecked());
        map.put("autoSaveNewCustomers", switchAutoSaveCust.isChecked());
        map.put("confirmBeforeSaving", switchConfirmSummary.isChecked());
        map.put("autoReduceStock", switchReduceStock.isChecked());
        map.put("showLowStockWarnings", switchLowStockWarn.isChecked());
        map.put("allowBillDiscount", switchAllowDiscount.isChecked());
        map.put("maximumBillDiscountPercent", maxDisc);
        map.put("gstEnabled", switchEnableGst.isChecked());
        map.put("clearCartAfterSuccessfulBill", switchClearCart.isChecked());
        // Client clock in epoch milliseconds, not a server timestamp.
        map.put("updatedAt", System.currentTimeMillis());

        // The flag and the disabled buttons are set only after validation passes, so a rejected
        // value leaves both buttons usable.
        isSubmitting = true;
        btnSaveHeader.setEnabled(false);
        btnSaveMain.setEnabled(false);

        // The completion callback re-enables the buttons on both outcomes. On an error the screen
        // stays open so the user can retry.
        billingSettingsRef.setValue(map, (error, ref) -> {
            isSubmitting = false;
            btnSaveHeader.setEnabled(true);
            btnSaveMain.setEnabled(true);

            if (error != null) {
                Toast.makeText(BillingSettingsActivity.this, "Save failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(BillingSettingsActivity.this, "🎉 Billing Settings saved successfully!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
