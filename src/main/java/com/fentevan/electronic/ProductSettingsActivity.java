/*
 * Screen that loads and saves the shop's product defaults (default unit, decimal quantities,
 * low-stock threshold and several feature switches) at shops/<installation id>/settings/products.
 * onCreate resolves that reference, binds the views, fills the unit spinner and only then loads
 * the settings, because loading looks up positions in the spinner's adapter. Both save buttons
 * call the same saveSettings, which writes every field at once and closes the screen on success.
 */
package com.fentevan.electronic;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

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

public class ProductSettingsActivity extends AppCompatActivity {

    private Spinner spinnerDefaultUnit;
    private SwitchMaterial switchDecimal, switchLowStockAlerts, switchOutOfStockWarning, switchBarcode, switchShowCost;
    private EditText etLowStockThreshold;
    private MaterialButton btnSaveHeader, btnSaveMain;
    /**
     * Blocks a second write while one is in flight; it is set before the write and cleared in the
     * write's completion listener.
     */
    private boolean isSubmitting = false;

    private DatabaseReference productSettingsRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_settings);

        String uid = AppLockSecurityUtils.getInstallationId(this);
        productSettingsRef = FirebaseDatabase.getInstance().getReference("shops")
                .child(uid)
                .child("settings")
                .child("products");

        initViews();
        // Must run before loadSettings, so the adapter exists when a saved defaultUnit is matched
        // against it.
        setupUnitSpinner();
        loadSettings();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        spinnerDefaultUnit = findViewById(R.id.spinner_default_unit);
        switchDecimal = findViewById(R.id.switch_allow_decimal);
        switchLowStockAlerts = findViewById(R.id.switch_low_stock_alerts);
        switchOutOfStockWarning = findViewById(R.id.switch_out_of_stock_warning);
        switchBarcode = findViewById(R.id.switch_barcode_scanning);
        switchShowCost = findViewById(R.id.switch_show_purchase_cost);
        etLowStockThreshold = findViewById(R.id.et_low_stock_limit);

        btnSaveHeader = findViewById(R.id.btn_save_product_header);
        btnSaveMain = findViewById(R.id.btn_save_product_main);

        btnSaveHeader.setOnClickListener(v -> saveSettings());
        btnSaveMain.setOnClickListener(v -> saveSettings());
    }

    private void setupUnitSpinner() {
        // defaultUnit is saved as one of these display strings, so renaming an entry stops a
        // previously saved value from being reselected.
        String[] units = {
                "Piece (pcs)",
                "Box",
                "Packet",
                "Roll",
                "Meter"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, units);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDefaultUnit.setAdapter(adapter);
    }

    private void loadSettings() {
        productSettingsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Only fields present in the snapshot update their views; absent fields leave the
                // layout defaults in place.
                if (snapshot.exists()) {
                    Boolean allowDecimal = snapshot.child("allowDecimalQuantity").getValue(Boolean.class);
                    Boolean enableAlerts = snapshot.child("lowStockAlertsEnabled").getValue(Boolean.class);
                    Long threshold = snapshot.child("lowStockThreshold").getValue(Long.class);
                    Boolean outOfStock = snapshot.child("outOfStockWarningEnabled").getValue(Boolean.class);
                    Boolean barcode = snapshot.child("barcodeScanningEnabled").getValue(Boolean.class);
                    Boolean showCost = snapshot.child("showPurchaseCost").getValue(Boolean.class);

                    if (allowDecimal != null) switchDecimal.setChecked(allowDecimal);
                    if (enableAlerts != null) switchLowStockAlerts.setChecked(enableAlerts);
                    if (threshold != null) etLowStockThreshold.setText(String.valueOf(threshold));
                    if (outOfStock != null) switchOutOfStockWarning.setChecked(outOfStock);
                    if (barcode != null) switchBarcode.setChecked(barcode);
                    if (showCost != null) switchShowCost.setChecked(showCost);
                    // getPosition returns -1 for a missing or unknown unit, which leaves the
                    // spinner on its current selection.
                    int unitPos = ((ArrayAdapter<String>) spinnerDefaultUnit.getAdapter())
                            .getPosition(snapshot.child("defaultUnit").getValue(String.class));
                    if (unitPos >= 0) spinnerDefaultUnit.setSelection(unitPos);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private void saveSettings() {
        if (isSubmitting) return;

        String threshStr = etLowStockThreshold.getText().toString().trim();
        // Blank or unparsable input falls back to 10: '12a' saves 10, while '-3' parses and is
        // saved as -3.
        long threshold = 10;
        if (!TextUtils.isEmpty(threshStr)) {
            try {
                threshold = Long.parseLong(threshStr);
            } catch (Exception ignored) {}
        }

        Map<String, Object> map = new HashMap<>();
        map.put("defaultUnit", spinnerDefaultUnit.getSelectedItem().toString());
        map.put("allowDecimalQuantity", switchDecimal.isChecked());
        map.put("lowStockAlertsEnabled", switchLowStockAlerts.isChecked());
        map.put("lowStockThreshold", threshold);
        map.put("outOfStockWarningEnabled", switchOutOfStockWarning.isChecked());
        map.put("barcodeScanningEnabled", switchBarcode.isChecked());
        map.put("showPurchaseCost", switchShowCost.isChecked());
        map.put("updatedAt", System.currentTimeMillis());

        isSubmitting = true;
        btnSaveHeader.setEnabled(false);
        btnSaveMain.setEnabled(false);

        // setValue replaces the whole settings node with this map, so any key not listed here is
        // removed. On failure the buttons are re-enabled and the screen stays open for another
        // try.
        productSettingsRef.setValue(map, (error, ref) -> {
            isSubmitting = false;
            btnSaveHeader.setEnabled(true);
            btnSaveMain.setEnabled(true);
            if (error != null) {
                Toast.makeText(this, "Save failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "🎉 Product Settings saved successfully!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
