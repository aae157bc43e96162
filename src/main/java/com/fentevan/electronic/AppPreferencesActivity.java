/*
 * Edits a shop's app preferences stored in Firebase Realtime Database under shops/<installation
 * id>/settings/preferences. onCreate builds that reference, wires the views, fills the spinners
 * with fixed label arrays, and then does a single read that moves each control to its stored
 * value. Spinner choices are stored as their display labels and switches as booleans. Saving
 * writes the whole node at once with an updatedAt timestamp and closes the screen on success.
 * Reset restores defaults in the controls and goes straight through the same save path, so the
 * defaults are persisted rather than only shown.
 */
package com.fentevan.electronic;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class AppPreferencesActivity extends AppCompatActivity {

    private Spinner spinnerTheme, spinnerLanguage, spinnerDateFormat, spinnerTimeFormat, spinnerStartScreen;
    private SwitchMaterial switchKeepAwake, switchConfirmExit, switchHaptic;
    private MaterialButton btnReset, btnSaveHeader, btnSaveMain;

    private DatabaseReference prefRef;
    /**
     * Set while a write is in flight, so the two save buttons, or a reset followed by a tap,
     * cannot start a second overlapping setValue.
     */
    private boolean isSubmitting = false;

    /**
     * Order matters here. initViews must assign the spinner fields before setupSpinners gives them
     * adapters. loadPreferences must come last because selectStoredLabel casts each spinner's
     * adapter to ArrayAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_preferences);

        // The installation id doubles as the shop key, so these preferences belong to this
        // install's shop node.
        String shopId = AppLockSecurityUtils.getInstallationId(this);
        prefRef = FirebaseDatabase.getInstance()
                .getReference("shops")
                .child(shopId)
                .child("settings")
                .child("preferences");

        initViews();
        setupSpinners();
        loadPreferences();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        spinnerTheme = findViewById(R.id.spinner_pref_theme);
        spinnerLanguage = findViewById(R.id.spinner_pref_language);
        spinnerDateFormat = findViewById(R.id.spinner_pref_date_format);
        spinnerTimeFormat = findViewById(R.id.spinner_pref_time_format);
        spinnerStartScreen = findViewById(R.id.spinner_pref_start_screen);

        switchKeepAwake = findViewById(R.id.switch_keep_screen_awake);
        switchConfirmExit = findViewById(R.id.switch_confirm_exit_billing);
        switchHaptic = findViewById(R.id.switch_haptic_feedback);

        btnReset = findViewById(R.id.btn_reset_preferences);
        btnSaveHeader = findViewById(R.id.btn_save_pref_header);
        btnSaveMain = findViewById(R.id.btn_save_pref_main);

        // The header and main save buttons share one handler, and savePreferences disables both
        // while a save runs.
        btnReset.setOnClickListener(v -> confirmResetPreferences());
        btnSaveHeader.setOnClickListener(v -> savePreferences());
        btnSaveMain.setOnClickListener(v -> savePreferences());
    }

    /**
     * Reset selects the first label of each array as the default, and the labels themselves are
     * the stored values. Reordering an array changes its default, and renaming a label stops
     * values saved earlier from matching.
     */
    private void setupSpinners() {
        String[] themes = {"Light Theme (SaaS Navy)", "System Default", "Dark Theme"};
        ArrayAdapter<String> themeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, themes);
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTheme.setAdapter(themeAdapter);

        String[] languages = {"English", "हिन्दी (Hindi)"};
        ArrayAdapter<String> langAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languages);
        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLanguage.setAdapter(langAdapter);

        String[] dateFormats = {"DD/MM/YYYY", "DD MMM YYYY", "YYYY-MM-DD"};
        ArrayAdapter<String> dateAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dateFormats);
        dateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDateFormat.setAdapter(dateAdapter);

        String[] timeFormats = {"12-hour (hh:mm AM/PM)", "24-hour (HH:mm)"};
        ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, timeFormats);
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimeFormat.setAdapter(timeAdapter);

        String[] startScreens = {"Home Dashboard", "Create Bill", "Products", "Customers"};
        ArrayAdapter<String> startAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, startScreens);
        startAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStartScreen.setAdapter(startAdapter);
    }

    private void loadPreferences() {
        // This is a one-time read, not a live listener, so later remote changes are not reflected
        // while the screen is open.
        prefRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing node, or a missing or null key, leaves that control in its layout
                // state.
                if (snapshot.exists()) {
                    selectStoredLabel(spinnerTheme, snapshot.child("appTheme").getValue(String.class));
                    selectStoredLabel(spinnerLanguage, snapshot.child("appLanguage").getValue(String.class));
                    selectStoredLabel(spinnerDateFormat, snapshot.child("dateFormat").getValue(String.class));
                    selectStoredLabel(spinnerTimeFormat, snapshot.child("timeFormat").getValue(String.class));
                    selectStoredLabel(spinnerStartScreen, snapshot.child("startScreen").getValue(String.class));
                    // Switch values are read as Boolean objects so that an absent key comes back
                    // null and can be told apart from false.
                    Boolean keepAwake = snapshot.child("keepScreenAwakeDuringBilling").getValue(Boolean.class);
                    Boolean confirmExit = snapshot.child("confirmBeforeExitingBilling").getValue(Boolean.class);
                    Boolean haptic = snapshot.child("hapticFeedbackEnabled").getValue(Boolean.class);

                    if (keepAwake != null) switchKeepAwake.setChecked(keepAwake);
                    if (confirmExit != null) switchConfirmExit.setChecked(confirmExit);
                    if (haptic != null) switchHaptic.setChecked(haptic);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // After a failed read the controls keep their layout defaults, and saving still
                // works and overwrites whatever is stored.
                Toast.makeText(AppPreferencesActivity.this, "Failed to load preferences: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Selects the stored label; a label that is no longer in the array leaves the spinner as it is. */
    @SuppressWarnings("unchecked")
    private void selectStoredLabel(Spinner spinner, String label) {
        // getPosition compares with equals, so matching is exact and case-sensitive; for example,
        // "dd/mm/yyyy" would not select "DD/MM/YYYY".
        int pos = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(label);
        if (pos >= 0) spinner.setSelection(pos);
    }

    private void savePreferences() {
        // Drops taps that arrive while an earlier save has not yet called back.
        if (isSubmitting) return;

        // Every adapter is non-empty, so getSelectedItem has a value here even if loading never
        // completed.
        Map<String, Object> map = new HashMap<>();
        map.put("appTheme", spinnerTheme.getSelectedItem().toString());
        map.put("appLanguage", spinnerLanguage.getSelectedItem().toString());
        map.put("dateFormat", spinnerDateFormat.getSelectedItem().toString());
        map.put("timeFormat", spinnerTimeFormat.getSelectedItem().toString());
        map.put("startScreen", spinnerStartScreen.getSelectedItem().toString());
        map.put("keepScreenAwakeDuringBilling", switchKeepAwake.isChecked());
        map.put("confirmBeforeExitingBilling", switchConfirmExit.isChecked());
        map.put("hapticFeedbackEnabled", switchHaptic.isChecked());
        // Uses the local device clock in epoch milliseconds, not a server timestamp.
        map.put("updatedAt", System.currentTimeMillis());

        // The flag and button state are set only after the map is built, just before the write.
        // They are cleared first thing in the completion callback, whatever the outcome.
        isSubmitting = true;
        btnSaveHeader.setEnabled(false);
        btnSaveMain.setEnabled(false);

        // setValue replaces the whole preferences node, so any key not in this map is removed from
        // it.
        prefRef.setValue(map, (error, ref) -> {
            isSubmitting = false;
            btnSaveHeader.setEnabled(true);
            btnSaveMain.setEnabled(true);

            if (error != null) {
                Toast.makeText(this, "Save failed: " + error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "🎉 App Preferences saved successfully!", Toast.LENGTH_SHORT).show();
                // Closing only on success leaves the screen open with the user's choices intact
                // after a failed write.
                finish();
            }
        });
    }

    private void confirmResetPreferences() {
        // Only the controls on this screen are changed, and only the preferences node is written.
        new MaterialAlertDialogBuilder(this)
                .setTitle("Reset App Preferences")
                .setMessage("Restore display, date/time, and vibration preferences to defaults?\n\nThis will NOT touch your products, customers, or invoices.")
                .setPositiveButton("Reset", (dialog, which) -> {
                    spinnerTheme.setSelection(0);
                    spinnerLanguage.setSelection(0);
                    spinnerDateFormat.setSelection(0);
                    spinnerTimeFormat.setSelection(0);
                    spinnerStartScreen.setSelection(0);

                    // All three switches default to on, unlike the spinners, whose defaults are
                    // simply their first entries.
                    switchKeepAwake.setChecked(true);
                    switchConfirmExit.setChecked(true);
                    switchHaptic.setChecked(true);

                    // Saving immediately means a successful reset also closes the screen. If a
                    // save is already in flight, this call returns without writing the reset
                    // values.
                    savePreferences();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
