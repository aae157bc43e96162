package com.fentevan.electronic;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * App version and the ways to reach support. The contact details are the ones the settings
 * screen's about dialog gives.
 */
public class AboutSupportActivity extends AppCompatActivity {

    private static final String SUPPORT_PHONE = "+919000000000";
    private static final String SUPPORT_EMAIL = "support@shop.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_support);

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        TextView tvVersion = findViewById(R.id.tv_app_version);
        tvVersion.setText("Version " + getVersionName());

        findViewById(R.id.btn_support_call).setOnClickListener(v ->
                launch(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SUPPORT_PHONE))));
        findViewById(R.id.btn_support_email).setOnClickListener(v ->
                launch(emailIntent("FENTEVAN ELECTRONIC Support", "")));
        findViewById(R.id.btn_support_whatsapp).setOnClickListener(v ->
                launch(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://api.whatsapp.com/send?phone=" + SUPPORT_PHONE.replace("+", "")))));
        findViewById(R.id.btn_report_problem).setOnClickListener(v ->
                launch(emailIntent("Problem report - FENTEVAN ELECTRONIC v" + getVersionName(),
                        "Describe the problem:\n\n")));
        findViewById(R.id.btn_share_app).setOnClickListener(v -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "FENTEVAN ELECTRONIC");
            share.putExtra(Intent.EXTRA_TEXT, "Manage billing, stock and udhaar for your electrical shop with FENTEVAN ELECTRONIC.");
            launch(Intent.createChooser(share, "Share app via"));
        });
    }

    private Intent emailIntent(String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_EMAIL));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }

    private void launch(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app found to handle this action", Toast.LENGTH_SHORT).show();
        }
    }
}
