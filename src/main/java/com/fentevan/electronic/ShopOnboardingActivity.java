/*
 * First-run form that creates a shop. It reads the signed-in Firebase user for a default owner
 * name and email, then validates shop name, owner name and phone. It then writes a profile and a
 * seven-day trial membership under shops/<shop id> in a single updateChildren call. The shop id
 * comes from AppLockSecurityUtils, not from the Firebase user. When the write's completion
 * callback runs, the success screen opens with the ShopInfo as an extra and this screen closes.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class ShopOnboardingActivity extends AppCompatActivity {

    private EditText etShopName;
    private EditText etOwnerName;
    private EditText etPhone;
    private EditText etAddress;
    private MaterialButton btnCreateShop;
    private TextView tvGoogleAccount;

    private String userUid;
    /**
     * These defaults stay when no user is signed in or the account lacks a display name or email.
     */
    private String ownerName = "Shop Owner";
    private String ownerEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_onboarding);

        // Used both as the child key under shops and as ShopInfo's id, so it is fixed before any
        // save.
        userUid = AppLockSecurityUtils.getShopId(this);

        // Retrieve signed-in account info
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null) {
            if (currentUser.getDisplayName() != null && !currentUser.getDisplayName().isEmpty()) {
                ownerName = currentUser.getDisplayName();
            }
            if (currentUser.getEmail() != null) {
                ownerEmail = currentUser.getEmail();
            }
        }

        initViews();
    }

    private void initViews() {
        tvGoogleAccount = findViewById(R.id.tv_connected_google_account);
        etShopName = findViewById(R.id.et_onboarding_shop_name);
        etOwnerName = findViewById(R.id.et_onboarding_owner_name);
        etPhone = findViewById(R.id.et_onboarding_phone);
        etAddress = findViewById(R.id.et_onboarding_address);
        btnCreateShop = findViewById(R.id.btn_create_shop);

        // With no email, the label shows the prefix followed by an empty value.
        tvGoogleAccount.setText("Google ID: " + ownerEmail);

        // Prepopulate owner name from the signed-in account
        if (!ownerName.isEmpty() && !"Shop Owner".equals(ownerName)) {
            etOwnerName.setText(ownerName);
        }

        btnCreateShop.setOnClickListener(v -> saveShopDetailsAndProceed());
    }

    private void saveShopDetailsAndProceed() {
        String shopName = etShopName.getText().toString().trim();
        String ownerFullName = etOwnerName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String address = etAddress.getText().toString().trim();

        if (TextUtils.isEmpty(shopName)) {
            etShopName.setError("Shop name is required");
            etShopName.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(ownerFullName)) {
            etOwnerName.setError("Shop owner full name is required");
            etOwnerName.requestFocus();
            return;
        }

        // Only length is checked after trimming: any ten or more characters pass, digits or not.
        if (TextUtils.isEmpty(phone) || phone.length() < 10) {
            etPhone.setError("Enter 10-digit mobile number");
            etPhone.requestFocus();
            return;
        }

        long nowMillis = System.currentTimeMillis();
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; the 7L keeps the multiplication in long
        // arithmetic.
        long sevenDaysMillis = 7L * 24 * 60 * 60 * 1000; // 7 days
        long expiryMillis = nowMillis + sevenDaysMillis;

        // 1. Prepare full ShopInfo DTO
        ShopInfo shopInfo = new ShopInfo(userUid, shopName, ownerFullName, phone, address);

        // 2. Prepare trial membership map
        Map<String, Object> membershipTrial = new HashMap<>();
        membershipTrial.put("planId", "plan_trial");
        membershipTrial.put("planName", "7-Day Free Trial");
        membershipTrial.put("status", "ACTIVE");
        membershipTrial.put("priceAmount", 0.0);
        membershipTrial.put("startTimestamp", nowMillis);
        membershipTrial.put("expiryTimestamp", expiryMillis);

        Map<String, Object> shopUpdates = new HashMap<>();
        // Both children go in one updateChildren call, so profile and membership are written
        // together, and other children under the shop node are left as they are.
        shopUpdates.put("profile", shopInfo);
        shopUpdates.put("membership", membershipTrial);

        // 3. Save in a single update under shops/uid
        btnCreateShop.setEnabled(false);
        btnCreateShop.setText("Creating Shop Account...");

        FirebaseDatabase.getInstance()
                .getReference("shops")
                .child(userUid)
                .updateChildren(shopUpdates, (error, ref) -> {
                    // shopName is the trimmed, validated value captured when the button was
                    // pressed.
                    Toast.makeText(ShopOnboardingActivity.this, "🎉 " + shopName + " Created!", Toast.LENGTH_SHORT).show();
                    
                    // Open the success screen
                    Intent successIntent = new Intent(ShopOnboardingActivity.this, ShopSuccessActivity.class);
                    // Passing ShopInfo as this extra relies on it being Serializable.
                    successIntent.putExtra("EXTRA_SHOP_INFO", shopInfo);
                    startActivity(successIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                });
    }
}
