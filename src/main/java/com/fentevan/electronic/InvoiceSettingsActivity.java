/*
 * Lets a shop edit how its invoices are laid out and stores the choices under shops/<installation
 * id>/settings/invoice in Firebase Realtime Database. onCreate builds the database reference,
 * binds the views, fills the paper-size spinner and then reads the stored settings once into the
 * form; fields absent from the database keep their layout defaults. Either save button validates
 * the prefix, writes the whole form as one map and closes the screen on success, while a busy flag
 * and disabled buttons keep a second write from starting. The preview button builds an in-memory
 * sample sale from the current, unsaved prefix and footer and hands it to InvoicePreviewActivity.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvoiceSettingsActivity extends AppCompatActivity {

    /**
     * Points at the settings node for this installation; it is set in onCreate before loadSettings
     * or saveSettings can use it.
     */
    private DatabaseReference invoiceSettingsRef;

    private EditText etPrefix, etFooter;
    private TextView tvPrefixPreview;
    private SwitchMaterial switchLogo, switchAddress, switchCustomer, switchPayMethod, switchFooter;
    private Spinner spinnerPaperSize;
    private MaterialButton btnSaveHeader, btnSaveMain, btnPreview;

    /**
     * True from the start of a write until its completion callback runs; saveSettings returns at
     * once while it is set, so a double tap produces one write.
     */
    private boolean isSubmitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_settings);

        String shopId = AppLockSecurityUtils.getInstallationId(this);
        invoiceSettingsRef = FirebaseDatabase.getInstance()
                .getReference("shops").child(shopId).child("settings").child("invoice");

        // Order matters: initViews assigns spinnerPaperSize, and the spinner needs its
        // ArrayAdapter before loadSettings casts it and looks up the stored paper size.
        initViews();
        setupPaperSizeSpinner();
        loadSettings();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        etPrefix = findViewById(R.id.et_inv_prefix);
        etFooter = findViewById(R.id.et_inv_footer);
        tvPrefixPreview = findViewById(R.id.tv_inv_prefix_preview);

        switchLogo = findViewById(R.id.switch_show_logo);
        switchAddress = findViewById(R.id.switch_show_address);
        switchCustomer = findViewById(R.id.switch_show_customer);
        switchPayMethod = findViewById(R.id.switch_show_pay_method);
        switchFooter = findViewById(R.id.switch_show_footer);

        spinnerPaperSize = findViewById(R.id.spinner_paper_size);

        btnSaveHeader = findViewById(R.id.btn_save_invoice_header);
        btnSaveMain = findViewById(R.id.btn_save_invoice_main);
        btnPreview = findViewById(R.id.btn_preview_sample_invoice);

        // Both save buttons run the same save, so they share the busy flag and are disabled
        // together.
        btnSaveHeader.setOnClickListener(v -> saveSettings());
        btnSaveMain.setOnClickListener(v -> saveSettings());
        btnPreview.setOnClickListener(v -> openSamplePreview());

        // Dynamic text listener for invoice prefix preview
        etPrefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, including the setText done by loadSettings, so the preview
                // tracks the field without a separate refresh.
                updatePrefixPreview(s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void setupPaperSizeSpinner() {
        // These display strings are what gets stored as paperSize and are matched back exactly on
        // load, so renaming one makes older stored values find no position.
        String[] paperSizes = new String[]{"A4 Standard Sheet", "A5 Compact Sheet", "Thermal Receipt (80mm)"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, paperSizes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPaperSize.setAdapter(adapter);
    }

    private void updatePrefixPreview(String prefix) {
        // Trims and uppercases the same way saveSettings does, and a blank prefix falls back to
        // the same default openSamplePreview uses; for example " inv " shows "INV000123".
        String p = prefix.trim().toUpperCase();
        if (p.isEmpty()) p = "ZEV";
        tvPrefixPreview.setText(p + "000123");
    }

    private void loadSettings() {
        invoiceSettingsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node leaves every control at its layout default.
                if (snapshot.exists()) {
                    // Read as a plain Object and turned into a string, so a non-text stored value
                    // such as the number 42 still fills the field as "42".
                    Object prefixObj = snapshot.child("invoicePrefix").getValue();
                    Boolean showLogo = snapshot.child("showShopLogo").getValue(Boolean.class);
                    Boolean showAddress = snapshot.child("showShopAddress").getValue(Boolean.class);
                    Boolean showCust = snapshot.child("showCustomerDetails").getValue(Boolean.class);
                    Boolean showPay = snapshot.child("showPaymentMethod").getValue(Boolean.class);
                    Boolean showFooter = snapshot.child("showFooterMessage").getValue(Boolean.class);
                    Object footerObj = snapshot.child("footerMessage").getValue();

                    String prefix = prefixObj != null ? String.valueOf(prefixObj) : null;
                    String footerMsg = footerObj != null ? String.valueOf(footerObj) : null;

                    if (prefix != null) {
                        etPrefix.setText(prefix);
                        updatePrefixPreview(prefix);
                    }
                    // Each switch changes only when its key holds a Boolean; null keeps the
                    // current state.
                    if (showLogo != null) switchLogo.setChecked(showLogo);
                    if (showAddress != null) switchAddress.setChecked(showAddress);
                    if (showCust != null) switchCustomer.setChecked(showCust);
                    if (showPay != null) switchPayMethod.setChecked(showPay);
                    if (showFooter != null) switchFooter.setChecked(showFooter);
                    if (footerMsg != null) etFooter.setText(footerMsg);
                    // getPosition returns -1 when the stored string is absent or matches no entry,
                    // and the check below then leaves the spinner on its first item.
                    int paperPos = ((ArrayAdapter<String>) spinnerPaperSize.getAdapter())
                            .getPosition(snapshot.child("paperSize").getValue(String.class));
                    if (paperPos >= 0) spinnerPaperSize.setSelection(paperPos);
                }
            }
            @Override public void onCancelled(DatabaseError error) {}
        });
    }

    private void saveSettings() {
        // Taps are ignored while a write is in flight.
        if (isSubmitting) return;

        String prefix = etPrefix.getText().toString().trim().toUpperCase();
        String footer = etFooter.getText().toString().trim();

        // An empty prefix blocks the save and shows the error on the field; the footer may be
        // empty.
        if (TextUtils.isEmpty(prefix)) {
            etPrefix.setError("Invoice prefix required");
            etPrefix.requestFocus();
            return;
        }

        // setValue replaces the whole invoice node with this map, so any other child under it is
        // removed on save.
        Map<String, Object> map = new HashMap<>();
        map.put("invoicePrefix", prefix);
        map.put("showShopLogo", switchLogo.isChecked());
        map.put("showShopAddress", switchAddress.isChecked());
        map.put("showCustomerDetails", switchCustomer.isChecked());
        map.put("showPaymentMethod", switchPayMethod.isChecked());
        map.put("showFooterMessage", switchFooter.isChecked());
        map.put("footerMessage", footer);
        // Stores the visible label, not an index; loadSettings matches it back with getPosition.
        map.put("paperSize", spinnerPaperSize.getSelectedItem().toString());
        // Wall-clock milliseconds of this save.
        map.put("updatedAt", System.currentTimeMillis());

        // The flag and buttons change only after validation passes, so a failed check leaves the
        // buttons usable.
        isSubmitting = true;
        btnSaveHeader.setEnabled(false);
        btnSaveMain.setEnabled(false);

        invoiceSettingsRef.setValue(map, (error, ref) -> {
            // The callback runs for both outcomes, so it clears the flag and re-enables the
            // buttons first; on failure the screen stays open with the form intact.
            isSubmitting = false;
            btnSaveHeader.setEnabled(true);
            btnSaveMain.setEnabled(true);
            if (error != null) {
                Toast.makeText(this, "Save failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "🎉 Invoice Settings saved successfully!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void openSamplePreview() {
        // Open a mock Sale model layout showing live configurations
        List<SaleItem> items = new ArrayList<>();
        // Three fixed sample items; only their values feed the preview.
        items.add(new SaleItem("p1", "Philips 9W LED Bulb", 2.0, 80.0, 60.0));
        items.add(new SaleItem("p2", "Anchor 6A Switch", 3.0, 45.0, 25.0));
        items.add(new SaleItem("p3", "1.5 sqmm Wire (Red)", 5.5, 18.0, 12.0));

        // Uses the field's current text, not the stored prefix, so the preview shows unsaved
        // edits.
        String prefix = etPrefix.getText().toString().trim().toUpperCase();
        if (prefix.isEmpty()) prefix = "ZEV";

        // 394.0 matches the sum of each item's third value times its fourth: 2.0×80.0 + 3.0×45.0 +
        // 5.5×18.0 = 160 + 135 + 99. The footer argument is the current, unsaved footer text.
        Sale sampleSale = new Sale(
                "preview_s1",
                prefix + "000123",
                "c1",
                "Demo Hardware Store",
                "9876543210",
                394.0,
                0.0,
                "NONE",
                0.0,
                0.0,
                394.0,
                500.0,
                0.0,
                "Cash",
                "Paid",
                "",
                etFooter.getText().toString().trim(),
                items
        );

        Intent intent = new Intent(this, InvoicePreviewActivity.class);
        // Passing a Sale object as an extra compiles only because Sale is Serializable or
        // Parcelable.
        intent.putExtra("EXTRA_SALE", sampleSale);
        startActivity(intent);
    }
}
