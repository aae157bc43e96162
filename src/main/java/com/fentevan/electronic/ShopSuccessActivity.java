/*
 * Shows a confirmation screen for a shop. It reads a serialized ShopInfo from the EXTRA_SHOP_INFO
 * intent extra and fills three text views from it. Its single button sends the user on to
 * MainActivity.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public class ShopSuccessActivity extends AppCompatActivity {

    private ShopInfo shopInfo;
    
    private TextView tvShopName;
    private TextView tvOwnerName;
    private TextView tvPhone;
    private MaterialButton btnGoDashboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_success);

        // Without this extra, shopInfo stays null and displayShopDetails leaves every view with
        // its layout text.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_SHOP_INFO")) {
            shopInfo = (ShopInfo) getIntent().getSerializableExtra("EXTRA_SHOP_INFO");
        }

        initViews();
        displayShopDetails();
    }

    private void initViews() {
        tvShopName = findViewById(R.id.tv_success_shop_name);
        tvOwnerName = findViewById(R.id.tv_success_owner_name);
        tvPhone = findViewById(R.id.tv_success_phone);
        btnGoDashboard = findViewById(R.id.btn_go_dashboard);

        btnGoDashboard.setOnClickListener(v -> {
            // Redirect directly to MainActivity
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with NEW_TASK brings an existing MainActivity to the front and clears the
            // activities above it; finish also removes this screen, so Back does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
    }

    private void displayShopDetails() {
        if (shopInfo != null) {
            if (shopInfo.getShopName() != null) {
                tvShopName.setText(shopInfo.getShopName());
            }
            if (shopInfo.getOwnerName() != null) {
                tvOwnerName.setText("Owner: " + shopInfo.getOwnerName());
            }
            // Only the phone gets a fallback: an absent or empty number shows "Mobile: Not
            // specified", while a null name or owner leaves that view untouched.
            if (shopInfo.getPhone() != null && !shopInfo.getPhone().isEmpty()) {
                tvPhone.setText("Mobile: " + shopInfo.getPhone());
            } else {
                tvPhone.setText("Mobile: Not specified");
            }
        }
    }
}
