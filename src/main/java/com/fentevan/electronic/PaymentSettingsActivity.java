/*
 * Edits a shop's payment settings, held in Firebase Realtime Database at shops/<installation
 * id>/settings/payment. onCreate builds that reference, wires the views, gives the default-method
 * spinner its adapter, and then reads the node once, filling only the fields present in the stored
 * data. A UPI QR image chosen through the system picker is kept locally or encoded, and the
 * resulting value is held in qrImagePath until saving. Saving checks that the two account-number
 * fields agree and writes every setting as one map that replaces the node. It disables both save
 * buttons until the write completes and closes the screen on success.
 */
package com.fentevan.electronic;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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

public class PaymentSettingsActivity extends AppCompatActivity {

    private SwitchMaterial switchCash, switchUpi, switchCard, switchUdhaar, switchRequireDigitalRef;
    private Spinner spinnerDefaultMethod;
    private EditText etUpiId, etUpiPayee;
    private ImageView imgQrPreview;
    private EditText etBankHolder, etBankName, etAccountNo, etConfirmAccountNo, etIfsc, etInstructions;
    private MaterialButton btnSaveHeader, btnSaveMain;

    /**
     * Points at this shop's payment node; onCreate sets it before any load or save uses it.
     */
    private DatabaseReference paymentSettingsRef;
    /**
     * Empty until an image is picked or a stored path is loaded. It is saved as-is, so an empty
     * string is written when no QR exists.
     */
    private String qrImagePath = "";
    /**
     * Blocks a second save while a write is in flight, since two buttons trigger the same save.
     */
    private boolean isSubmitting = false;

    /**
     * Registered as a field initializer, which meets the rule that result launchers be registered
     * before the activity starts. The callback receives null when the user backs out of the
     * picker.
     */
    private final ActivityResultLauncher<String> photoPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                if (uri != null) {
                    String filePath = ImagePickerCompressorUtil.saveShopLogoToLocalStorage(this, uri);
                    // An empty result marks local saving as failed, and the encoded image is then
                    // stored in place of a file path.
                    if (filePath.isEmpty()) {
                        // Fall back to the compressed, encoded image if saving locally fails
                        filePath = ImagePickerCompressorUtil.compressAndEncodeImage(this, uri);
                    }

                    // If both attempts return empty, the previous image and path stay and no toast
                    // is shown.
                    if (!filePath.isEmpty()) {
                        qrImagePath = filePath;
                        ImageLoaderUtil.loadImage(imgQrPreview, filePath, R.drawable.ic_upi);
                        Toast.makeText(this, "UPI QR image updated!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_settings);

        // The installation id keys the node, so these settings belong to this install's shop id.
        String shopId = AppLockSecurityUtils.getInstallationId(this);
        paymentSettingsRef = FirebaseDatabase.getInstance().getReference("shops")
                .child(shopId).child("settings").child("payment");

        // initViews and setupDefaultMethodSpinner must run before loadSettings, whose callback
        // sets the views and casts the spinner's adapter.
        initViews();
        setupDefaultMethodSpinner();
        loadSettings();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        switchCash = findViewById(R.id.switch_method_cash);
        switchUpi = findViewById(R.id.switch_method_upi);
        switchCard = findViewById(R.id.switch_method_card);
        switchUdhaar = findViewById(R.id.switch_method_udhaar);
        switchRequireDigitalRef = findViewById(R.id.switch_require_digital_ref);

        spinnerDefaultMethod = findViewById(R.id.spinner_default_payment);

        etUpiId = findViewById(R.id.et_upi_id);
        etUpiPayee = findViewById(R.id.et_upi_payee_name);
        imgQrPreview = findViewById(R.id.img_upi_qr_preview);

        etBankHolder = findViewById(R.id.et_bank_holder_name);
        etBankName = findViewById(R.id.et_bank_name);
        etAccountNo = findViewById(R.id.et_bank_account_no);
        etConfirmAccountNo = findViewById(R.id.et_bank_confirm_account_no);
        etIfsc = findViewById(R.id.et_bank_ifsc);
        etInstructions = findViewById(R.id.et_payment_instructions);

        btnSaveHeader = findViewById(R.id.btn_save_payment_header);
        btnSaveMain = findViewById(R.id.btn_save_payment_main);

        findViewById(R.id.btn_pick_upi_qr).setOnClickListener(v -> photoPickerLauncher.launch("image/*"));

        btnSaveHeader.setOnClickListener(v -> saveSettings());
        btnSaveMain.setOnClickListener(v -> saveSettings());
    }

    private void setupDefaultMethodSpinner() {
        // These strings double as stored values. Save writes the selected string, and load finds
        // its position by exact match, so renaming an entry stops older stored defaults from being
        // selected.
        String[] methods = {"Cash", "UPI", "Card", "Udhaar (Credit)"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, methods);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDefaultMethod.setAdapter(adapter);
    }

    private void loadSettings() {
        // Reads once instead of listening, so later remote changes do not overwrite edits in
        // progress.
        paymentSettingsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node leaves every control at its layout default.
                if (snapshot.exists()) {
                    Boolean pUpi = snapshot.child("upiEnabled").getValue(Boolean.class);
                    Boolean pCard = snapshot.child("cardEnabled").getValue(Boolean.class);
                    Boolean pUdhaar = snapshot.child("udhaarEnabled").getValue(Boolean.class);
                    Boolean pRequireRef = snapshot.child("requireDigitalReference").getValue(Boolean.class);

                    Object pUpiIdObj = snapshot.child("upiId").getValue();
                    Object pUpiPayeeObj = snapshot.child("upiPayeeName").getValue();
                    Object pUpiQrObj = snapshot.child("upiQrPath").getValue();
                    Object pBankHolderObj = snapshot.child("bankHolderName").getValue();
                    Object pBankNameObj = snapshot.child("bankName").getValue();
                    Object pBankAccObj = snapshot.child("bankAccountNo").getValue();
                    Object pBankIfscObj = snapshot.child("bankIfsc").getValue();
                    Object pInstructObj = snapshot.child("paymentInstructions").getValue();

                    // String.valueOf keeps non-string stored values usable; for example, an
                    // account number stored as the number 12345 becomes "12345".
                    String pUpiId = pUpiIdObj != null ? String.valueOf(pUpiIdObj) : null;
                    String pUpiPayee = pUpiPayeeObj != null ? String.valueOf(pUpiPayeeObj) : null;
                    String pUpiQr = pUpiQrObj != null ? String.valueOf(pUpiQrObj) : null;
                    String pBankHolder = pBankHolderObj != null ? String.valueOf(pBankHolderObj) : null;
                    String pBankName = pBankNameObj != null ? String.valueOf(pBankNameObj) : null;
                    String pBankAcc = pBankAccObj != null ? String.valueOf(pBankAccObj) : null;
                    String pBankIfsc = pBankIfscObj != null ? String.valueOf(pBankIfscObj) : null;
                    String pInstruct = pInstructObj != null ? String.valueOf(pInstructObj) : null;

                    // Only keys present in the snapshot change a control. cashEnabled is not read
                    // back here.
                    if (pUpi != null)
                        switchUpi.setChecked(pUpi);
                    if (pCard != null)
                        switchCard.setChecked(pCard);
                    if (pUdhaar != null)
                        switchUdhaar.setChecked(pUdhaar);

                    if (pRequireRef != null)
                        switchRequireDigitalRef.setChecked(pRequireRef);
                    // getPosition returns -1 when defaultMethod is absent or matches no entry, and
                    // the check then keeps the spinner's current selection.
                    int pDefaultPos = ((ArrayAdapter<String>) spinnerDefaultMethod.getAdapter())
                            .getPosition(snapshot.child("defaultMethod").getValue(String.class));
                    if (pDefaultPos >= 0)
                        spinnerDefaultMethod.setSelection(pDefaultPos);

                    if (pUpiId != null)
                        etUpiId.setText(pUpiId);
                    if (pUpiPayee != null)
                        etUpiPayee.setText(pUpiPayee);
                    // An empty stored path is skipped, so the preview keeps its placeholder.
                    if (pUpiQr != null && !pUpiQr.isEmpty()) {
                        qrImagePath = pUpiQr;
                        ImageLoaderUtil.loadImage(imgQrPreview, pUpiQr, R.drawable.ic_upi);
                    }

                    if (pBankHolder != null)
                        etBankHolder.setText(pBankHolder);
                    if (pBankName != null)
                        etBankName.setText(pBankName);
                    // The account number fills both fields, so an unchanged form passes the match
                    // check on the next save.
                    if (pBankAcc != null) {
                        etAccountNo.setText(pBankAcc);
                        etConfirmAccountNo.setText(pBankAcc);
                    }
                    if (pBankIfsc != null)
                        etIfsc.setText(pBankIfsc);
                    if (pInstruct != null)
                        etInstructions.setText(pInstruct);
                }
            }

            // Read failures are ignored, and the form keeps its defaults.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private void saveSettings() {
        if (isSubmitting)
            return;

        String accountNo = etAccountNo.getText().toString().trim();
        String confirmAccountNo = etConfirmAccountNo.getText().toString().trim();

        // Both fields empty passes. Otherwise they must match exactly after trimming, so "12345"
        // against "" or "12354" sets an error on the confirm field and stops the save.
        if (!accountNo.isEmpty() || !confirmAccountNo.isEmpty()) {
            if (!accountNo.equals(confirmAccountNo)) {
                etConfirmAccountNo.setError("Account numbers do not match!");
                etConfirmAccountNo.requestFocus();
                return;
            }
        }

        // setValue below replaces the whole node, so any key left out of this map is deleted; each
        // stored key must appear here to survive a save.
        Map<String, Object> updates = new HashMap<>();
        updates.put("cashEnabled", true); // Cash always enabled
        updates.put("upiEnabled", switchUpi.isChecked());
        updates.put("cardEnabled", switchCard.isChecked());
        updates.put("udhaarEnabled", switchUdhaar.isChecked());
        // getSelectedItem is non-null here because the adapter holds a fixed array of four
        // entries.
        updates.put("defaultMethod", spinnerDefaultMethod.getSelectedItem().toString());

        updates.put("upiId", etUpiId.getText().toString().trim());
        updates.put("upiPayeeName", etUpiPayee.getText().toString().trim());
        updates.put("upiQrPath", qrImagePath);

        updates.put("bankHolderName", etBankHolder.getText().toString().trim());
        updates.put("bankName", etBankName.getText().toString().trim());
        updates.put("bankAccountNo", accountNo);
        // Uppercased before saving, so "abcd0123456" becomes "ABCD0123456"; load then shows the
        // stored uppercase form.
        updates.put("bankIfsc", etIfsc.getText().toString().trim().toUpperCase());
        updates.put("paymentInstructions", etInstructions.getText().toString().trim());

        updates.put("requireDigitalReference", switchRequireDigitalRef.isChecked());
        // Epoch milliseconds from this device's clock, not a server timestamp.
        updates.put("updatedAt", System.currentTimeMillis());

        // Set before the write starts and cleared in its callback, which re-enables both buttons
        // whatever the outcome.
        isSubmitting = true;
        btnSaveHeader.setEnabled(false);
        btnSaveMain.setEnabled(false);

        paymentSettingsRef.setValue(updates, (error, ref) -> {
            isSubmitting = false;
            btnSaveHeader.setEnabled(true);
            btnSaveMain.setEnabled(true);

            if (error != null) {
                Toast.makeText(PaymentSettingsActivity.this, "Save failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PaymentSettingsActivity.this, "🎉 Payment Settings saved successfully!", Toast.LENGTH_SHORT).show();
                // Closes only on success. On failure the form stays open with its entries for
                // another try.
                finish();
            }
        });
    }
}
