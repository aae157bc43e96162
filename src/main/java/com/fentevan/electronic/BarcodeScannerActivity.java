package com.fentevan.electronic;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scans one barcode with the camera, or takes a typed code, and finishes with RESULT_OK and the
 * String extra "extra_barcode_result". Closing gives RESULT_CANCELED.
 */
public class BarcodeScannerActivity extends AppCompatActivity {

    public static final String EXTRA_BARCODE_RESULT = "extra_barcode_result";

    private DecoratedBarcodeView barcodeView;
    private TextView tvHeader;

    private final ActivityResultLauncher<String> cameraPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                if (granted) {
                    startScanning();
                } else {
                    tvHeader.setText("Camera permission denied. Enter the code manually.");
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);

        barcodeView = findViewById(R.id.barcode_scanner_view);
        tvHeader = findViewById(R.id.scanner_header);
        findViewById(R.id.btn_close_scanner).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.btn_manual_entry).setOnClickListener(v -> showManualEntryDialog());

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void startScanning() {
        barcodeView.decodeSingle(result -> {
            if (result != null && result.getText() != null) {
                returnResult(result.getText());
            }
        });
        barcodeView.resume();
    }

    private void showManualEntryDialog() {
        EditText input = new EditText(this);
        input.setHint("Barcode / SKU");
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        new MaterialAlertDialogBuilder(this)
                .setTitle("Enter Code Manually")
                .setView(input)
                .setPositiveButton("Use Code", (dialog, which) -> {
                    String code = input.getText().toString().trim();
                    if (!code.isEmpty()) {
                        returnResult(code);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void returnResult(String code) {
        Intent data = new Intent();
        data.putExtra(EXTRA_BARCODE_RESULT, code);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            barcodeView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
