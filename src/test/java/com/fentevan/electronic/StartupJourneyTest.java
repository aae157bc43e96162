/*
 * Covers the first start, sign-in and onboarding, a returning owner's start, and two refusals.
 * Each test resets AppFlow, then drives Login and onboarding through AppFlow's helpers and checks
 * the dashboard, toasts, the shadow application's queue of started intents, and whether the shop's
 * data node exists. A returning owner passes through Login to the dashboard without further input.
 * A cancelled sign-in or a missing shop name must start nothing and leave the owner on the same
 * screen.
 */
package com.fentevan.electronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.firebase.auth.FirebaseAuth;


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
        // A new shop starts with zero bills today and the free-trial badge.
        assertEquals("0", ((TextView) main.findViewById(R.id.tv_today_bills_count)).getText().toString());
        assertEquals("7-Day Free Trial", ((TextView) main.findViewById(R.id.tv_membership_badge)).getText().toString());

        // Second start with the same user: Splash -> Login -> dashboard, no onboarding.
        AppFlow.startApp();
        AppFlow.next(LoginActivity.class);
        AppFlow.next(MainActivity.class);
    }

    // A cancelled Google sign-in keeps the owner on Login, even when the phone still holds the
    // account of an earlier sign-in.
    @Test
    public void cancelledSignInStaysOnLoginWithACachedAccount() {
        AppFlow.onboardNewShop("Sharma Electricals", "Ravi Sharma", "9876543210");
        // Signing out means the next start stops on Login and waits for a sign-in.
        FirebaseAuth.getInstance().signOut();
        Application app = RuntimeEnvironment.getApplication();
        // What Google's sign-in screen stores on the phone after a sign-in.
        zbn.zbc(app).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, GoogleSignInAccount.createDefault());
        // The finally block makes the paired call below run even when an assertion throws, so this
        // setup is not left behind for later tests.
        try {
            AppFlow.startApp();
            LoginActivity login = AppFlow.next(LoginActivity.class);
            login.findViewById(R.id.btn_google_login).performClick();
            // The click starts the picker for a result; the same start also sits in the
            // application's queue and is taken on the next line, so the null check later sees only
            // starts after the cancel.
            Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
            shadowOf(app).getNextStartedActivity();
            // The picker returns RESULT_CANCELED with no data, as when the owner backs out.
            shadowOf(login).receiveResult(picker, Activity.RESULT_CANCELED, null);
            AppFlow.idle();

            assertEquals("Google sign-in failed. Please try again.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(login.isFinishing());
        } finally {
            zbn.zbc(app).zbd();
        }
    }

    @Test
    public void emptyShopNameIsRefusedAndNothingIsWritten() {
        AppFlow.startApp();
        LoginActivity login = AppFlow.next(LoginActivity.class);
        // A user id with no shop yet is sent from Login to onboarding.
        AppFlow.signIn(login, AppFlow.googleSignInResult("uid-42", "a@example.com", "Asha"));
        ShopOnboardingActivity onboarding = AppFlow.next(ShopOnboardingActivity.class);
        AppFlow.type(onboarding, R.id.et_onboarding_owner_name, "Asha");
        AppFlow.type(onboarding, R.id.et_onboarding_phone, "9876543210");
        // The shop name is left empty while the other fields are filled.
        onboarding.findViewById(R.id.btn_create_shop).performClick();
        AppFlow.idle();

        assertNotNull(((EditText) onboarding.findViewById(R.id.et_onboarding_shop_name)).getError());
        assertFalse(onboarding.isFinishing());
        Application app = RuntimeEnvironment.getApplication();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Refusing the name writes nothing: the shop's node does not exist afterwards.
        assertFalse(AppFlow.snapshot(AppFlow.shopRef()).exists());
    }
}
