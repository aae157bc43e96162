package com.fentevan.electronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1-J4: the app's start, sign-in, onboarding and the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class StartupJourneyTest {

    @Before
    public void setUp() {
        AppFlow.reset();
    }

    @Test
    public void newOwnerIsOnboardedAndReturningOwnerGoesStraightToDashboard() {
        MainActivity main = AppFlow.onboardNewShop("Sharma Electricals", "Ravi Sharma", "9876543210");

        assertEquals("Sharma Electricals", ((TextView) main.findViewById(R.id.tv_shop_name)).getText().toString());
        assertEquals("Prop: Ravi Sharma", ((TextView) main.findViewById(R.id.tv_shop_owner)).getText().toString());
        assertEquals("0", ((TextView) main.findViewById(R.id.tv_today_bills_count)).getText().toString());
        assertEquals("7-Day Free Trial", ((TextView) main.findViewById(R.id.tv_membership_badge)).getText().toString());

        // Second start with the same user: Splash -> Login -> dashboard, no onboarding.
        AppFlow.startApp();
        AppFlow.next(LoginActivity.class);
        AppFlow.next(MainActivity.class);
    }

    @Test
    public void emptyShopNameIsRefusedAndNothingIsWritten() {
        AppFlow.startApp();
        LoginActivity login = AppFlow.next(LoginActivity.class);
        AppFlow.signIn(login, AppFlow.googleSignInResult("uid-42", "a@example.com", "Asha"));
        ShopOnboardingActivity onboarding = AppFlow.next(ShopOnboardingActivity.class);
        AppFlow.type(onboarding, R.id.et_onboarding_owner_name, "Asha");
        AppFlow.type(onboarding, R.id.et_onboarding_phone, "9876543210");
        onboarding.findViewById(R.id.btn_create_shop).performClick();
        AppFlow.idle();

        assertNotNull(((EditText) onboarding.findViewById(R.id.et_onboarding_shop_name)).getError());
        assertFalse(onboarding.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(AppFlow.snapshot(AppFlow.shopRef()).exists());
    }
}
