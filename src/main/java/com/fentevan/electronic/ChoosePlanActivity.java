/*
 * Lets the user pick a membership plan and hands it to PaymentCheckoutActivity. The plans load
 * asynchronously from MembershipRepository, and the first one becomes the default selection.
 * Tapping card or radio i selects list element i and restyles all four cards. loadPlans only sets
 * the fields; the radio and stroke styling change only inside selectPlan.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;

import java.util.List;

public class ChoosePlanActivity extends AppCompatActivity {

    private MaterialCardView card1Month, card3Months, card6Months, card1Year;
    private RadioButton radio1Month, radio3Months, radio6Months, radio1Year;

    private MembershipRepository repository;
    /**
     * Stays null until the repository callback runs, so selectPlan ignores taps that arrive before
     * then.
     */
    private List<MembershipPlan> availablePlans;
    /**
     * Set either to the first loaded plan or by a tap, and it is what proceedToCheckout sends.
     */
    private MembershipPlan selectedPlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_plan);

        repository = new MembershipRepository(this);

        initViews();
        loadPlans();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        card1Month = findViewById(R.id.card_plan_1_month);
        card3Months = findViewById(R.id.card_plan_3_months);
        card6Months = findViewById(R.id.card_plan_6_months);
        card1Year = findViewById(R.id.card_plan_1_year);

        radio1Month = findViewById(R.id.radio_1_month);
        radio3Months = findViewById(R.id.radio_3_months);
        radio6Months = findViewById(R.id.radio_6_months);
        radio1Year = findViewById(R.id.radio_1_year);

        // The indices 0 to 3 are list positions, so the order returned by the repository decides
        // which plan each card means.
        card1Month.setOnClickListener(v -> selectPlan(0));
        card3Months.setOnClickListener(v -> selectPlan(1));
        card6Months.setOnClickListener(v -> selectPlan(2));
        card1Year.setOnClickListener(v -> selectPlan(3));

        radio1Month.setOnClickListener(v -> selectPlan(0));
        radio3Months.setOnClickListener(v -> selectPlan(1));
        radio6Months.setOnClickListener(v -> selectPlan(2));
        radio1Year.setOnClickListener(v -> selectPlan(3));

        findViewById(R.id.btn_proceed_payment).setOnClickListener(v -> proceedToCheckout());
    }

    private void loadPlans() {
        repository.getAvailablePlans(new MembershipRepository.PlansCallback() {
            @Override
            public void onSuccess(List<MembershipPlan> plans) {
                // Stored even when the list is empty. In that case selectPlan's size check ignores
                // every tap and selectedPlan stays null.
                availablePlans = plans;
                if (plans != null && !plans.isEmpty()) {
                    selectedPlan = plans.get(0);
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(ChoosePlanActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void selectPlan(int index) {
        // With only three plans loaded, tapping the 1-year card (index 3) fails this check and
        // nothing changes.
        if (availablePlans == null || index >= availablePlans.size()) return;

        selectedPlan = availablePlans.get(index);

        // Each radio is set explicitly on every call, so only the tapped index ends up checked.
        radio1Month.setChecked(index == 0);
        radio3Months.setChecked(index == 1);
        radio6Months.setChecked(index == 2);
        radio1Year.setChecked(index == 3);

        // The selected card gets the first color with width 4, and all others get the second color
        // with width 2.
        card1Month.setStrokeColor(index == 0 ? 0xFF2563EB : 0xFFE2E8F0);
        card1Month.setStrokeWidth(index == 0 ? 4 : 2);

        card3Months.setStrokeColor(index == 1 ? 0xFF2563EB : 0xFFE2E8F0);
        card3Months.setStrokeWidth(index == 1 ? 4 : 2);

        card6Months.setStrokeColor(index == 2 ? 0xFF2563EB : 0xFFE2E8F0);
        card6Months.setStrokeWidth(index == 2 ? 4 : 2);

        card1Year.setStrokeColor(index == 3 ? 0xFF2563EB : 0xFFE2E8F0);
        card1Year.setStrokeWidth(index == 3 ? 4 : 2);
    }

    private void proceedToCheckout() {
        // Still null if loading has not finished, failed, or returned an empty list.
        if (selectedPlan == null) {
            Toast.makeText(this, "Please select a plan", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, PaymentCheckoutActivity.class);
        // The plan travels whole as an intent extra under this key, so MembershipPlan must be a
        // type that Intent.putExtra accepts.
        intent.putExtra("EXTRA_SELECTED_PLAN", selectedPlan);
        startActivity(intent);
    }
}
