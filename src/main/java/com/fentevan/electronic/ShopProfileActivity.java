/*
 * Lets the user view and edit the current shop's profile, stored at shops/{shopId}/profile in
 * Firebase Realtime Database. onCreate builds that reference from AppLockSecurityUtils.getShopId,
 * wires the views, and reads the existing record once to pre-fill the form. The logo lives in the
 * logoPath field, which is set either by the photo picker or by the loaded record, and is written
 * back together with the form fields. Saving checks the required fields, writes the whole profile
 * node, and closes the screen only on success. While that write is pending, isSubmitting and the
 * disabled buttons block a second one.
 */
package com.fentevan.electronic;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class ShopProfileActivity extends AppCompatActivity {

    private EditText etShopName, etOwnerName, etPhone, etWhatsapp, etAddress;
    private MaterialButton btnSaveHeader, btnSaveMain;
    private ImageView imgLogoPreview;
    
    private DatabaseReference profileRef;
    /**
     * Holds the logo reference written on save; it changes only when the picker returns a
     * non-empty path or the loaded profile has a non-empty logo path.
     */
    private String logoPath = "";
    /**
     * True while a setValue write is in flight; saveProfileData returns at once while it is set.
     */
    private boolean isSubmitting = false;

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches the STARTED state.
     */
    private final ActivityResultLauncher<String> photoPickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                // A null uri means the picker was dismissed without a choice, so the current logo
                // is kept.
                if (uri != null) {
                    String localPath = ImagePickerCompressorUtil.saveShopLogoToLocalStorage(ShopProfileActivity.this, uri);
                    // An empty result from the storage helper is treated as a failure, so the
                    // compressed encoding is tried instead; if both come back empty the previous
                    // logo stays.
                    if (localPath.isEmpty()) {
                        localPath = ImagePickerCompressorUtil.compressAndEncodeImage(ShopProfileActivity.this, uri);
                    }
                    if (!localPath.isEmpty()) {
                        // The new path replaces the old one only in memory; it reaches the
                        // database on the next successful save.
                        logoPath = localPath;
                        ImageLoaderUtil.loadImage(imgLogoPreview, logoPath, R.drawable.ic_shop);
                        Toast.makeText(this, "Shop logo saved to phone storage!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_profile);

        String shopId = AppLockSecurityUtils.getShopId(this);
        // Every read and write on this screen goes through this one reference, so it must be set
        // before loadShopProfile or saveProfileData run.
        profileRef = FirebaseDatabase.getInstance().getReference("shops").child(shopId).child("profile");

        initViews();
        // initViews must run first, since loadShopProfile fills the text fields that initViews
        // looks up.
        loadShopProfile();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        imgLogoPreview = findViewById(R.id.img_shop_logo_preview);
        findViewById(R.id.btn_change_logo).setOnClickListener(v -> {
            photoPickerLauncher.launch("image/*");
        });

        etShopName = findViewById(R.id.et_profile_shop_name);
        etOwnerName = findViewById(R.id.et_profile_owner_name);
        etPhone = findViewById(R.id.et_profile_phone);
        etWhatsapp = findViewById(R.id.et_profile_whatsapp);
        etAddress = findViewById(R.id.et_profile_address);

        btnSaveHeader = findViewById(R.id.btn_save_profile_header);
        btnSaveMain = findViewById(R.id.btn_save_profile_main);

        // Both save buttons share one handler and the same isSubmitting guard, and both are
        // disabled together while a write is pending.
        btnSaveHeader.setOnClickListener(v -> saveProfileData());
        btnSaveMain.setOnClickListener(v -> saveProfileData());
    }

    private void loadShopProfile() {
        // Pre-fill from FirebaseAuth User DisplayName if available
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // This is only a default: the database listener below arrives later and replaces it
        // whenever the stored owner name is non-empty.
        if (user != null && user.getDisplayName() != null) {
            etOwnerName.setText(user.getDisplayName());
        }

        // Pre-load existing details from database if any exist
        profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // getValue maps the profile node onto ShopInfo; when the path holds no data it
                // returns null and the form keeps what it already shows.
                ShopInfo info = snapshot.getValue(ShopInfo.class);
                if (info != null) {
                    // Each field is overwritten only when the stored value is non-empty, so text
                    // already in a field, such as the display name, survives a blank stored value.
                    if (info.getShopName() != null && !info.getShopName().isEmpty()) {
                        etShopName.setText(info.getShopName());
                    }
                    if (info.getOwnerName() != null && !info.getOwnerName().isEmpty()) {
                        etOwnerName.setText(info.getOwnerName());
                    }
                    if (info.getPhone() != null && !info.getPhone().isEmpty()) {
                        etPhone.setText(info.getPhone());
                    }
                    if (info.getAddress() != null && !info.getAddress().isEmpty()) {
                        etAddress.setText(info.getAddress());
                    }
                    if (info.getWhatsapp() != null && !info.getWhatsapp().isEmpty()) {
                        etWhatsapp.setText(info.getWhatsapp());
                    }
                    if (info.getLogoPath() != null && !info.getLogoPath().isEmpty()) {
                        // Keeping the stored path in logoPath means a later save preserves the
                        // existing logo unless the user picks another one.
                        logoPath = info.getLogoPath();
                        ImageLoaderUtil.loadImage(imgLogoPreview, logoPath, R.drawable.ic_shop);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // The form stays editable after a failed read, so a save made afterwards writes
                // only what the user has typed.
                Toast.makeText(ShopProfileActivity.this, "Failed to load profile: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveProfileData() {
        // Checked before reading any field, so a tap that arrives during a pending write does
        // nothing.
        if (isSubmitting) return;

        String name = etShopName.getText().toString().trim();
        String owner = etOwnerName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String address = etAddress.getText().toString().trim();

        // Only shop name and owner name are required; phone, address and WhatsApp may be saved
        // empty. The checks run in form order, so when both are blank only the shop name error is
        // shown.
        if (TextUtils.isEmpty(name)) {
            etShopName.setError("Shop name is required");
            etShopName.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(owner)) {
            etOwnerName.setError("Owner name is required");
            etOwnerName.requestFocus();
            return;
        }

        // The same id that built profileRef is also stored inside the record itself.
        String shopId = AppLockSecurityUtils.getShopId(this);
        ShopInfo newInfo = new ShopInfo(shopId, name, owner, phone, address);
        newInfo.setWhatsapp(etWhatsapp.getText().toString().trim());
        newInfo.setLogoPath(logoPath);

        // The flag and both buttons are set before setValue starts and are cleared in its
        // completion listener, whatever the outcome.
        isSubmitting = true;
        btnSaveHeader.setEnabled(false);
        btnSaveMain.setEnabled(false);

        // Save under shops/{shopId}/profile
        profileRef.setValue(newInfo, (error, ref) -> {
            // The submit state is reset on both success and failure, so a failed save can be
            // retried.
            isSubmitting = false;
            btnSaveHeader.setEnabled(true);
            btnSaveMain.setEnabled(true);

            if (error != null) {
                Toast.makeText(this, "Save failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "🎉 Shop profile updated successfully!", Toast.LENGTH_SHORT).show();
                // The screen closes only after the write is confirmed; on error it stays open with
                // the user's input intact.
                finish();
            }
        });
    }
}
