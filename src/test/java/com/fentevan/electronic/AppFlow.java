package com.fentevan.electronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app from its own start through the real activities, as a shop owner would. */
final class AppFlow {

    private AppFlow() {
    }

    /** Robolectric keeps static state between tests: start each one with no data and no user. */
    static void reset() {
        FirebaseDatabase.clearAll();
        FirebaseAuth.getInstance().signOut();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that {@code from} started last, created and resumed, after checking its class. */
    static <T extends Activity> T next(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity was started; expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Splash shows for 2 s, then hands over to its gate. */
    static void startApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** What the Google account picker hands back for this user. */
    static Intent googleSignInResult(String sub, String email, String name) {
        String payload = "{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\",\"name\":\"" + name + "\"}";
        String idToken = "eyJhbGciOiJSUzI1NiJ9."
                + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
                + ".sig";
        GoogleSignInAccount account = GoogleSignInAccount.zaa(sub, idToken, email, name, name, "", null,
                System.currentTimeMillis() / 1000 + Duration.ofHours(1).getSeconds(), sub, new HashSet<>());
        Intent data = new Intent();
        data.putExtra("googleSignInAccount", account);
        data.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        return data;
    }

    /** Login's Google button, with the device handing back the given account. */
    static void signIn(LoginActivity login, Intent googleResult) {
        login.findViewById(R.id.btn_google_login).performClick();
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, googleResult);
        idle();
    }

    /** The signed-in shop's node, where the repositories keep its data. */
    static DatabaseReference shopRef() {
        return FirebaseDatabase.getInstance().getReference("shops")
                .child(AppLockSecurityUtils.getShopId(RuntimeEnvironment.getApplication()));
    }

    /** What the database holds at ref, read the way the app reads it. */
    static DataSnapshot snapshot(DatabaseReference ref) {
        DataSnapshot[] out = {null};
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out[0];
    }

    /** Lays a list out on a tall screen, so that its rows exist to be read. */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * A new shop owner's first start: Splash -> Login -> Google -> onboarding -> success ->
     * dashboard. Returns the dashboard.
     */
    static MainActivity onboardNewShop(String shopName, String owner, String phone) {
        startApp();
        LoginActivity login = next(LoginActivity.class);
        signIn(login, googleSignInResult("uid-" + phone, "owner" + phone + "@example.com", owner));
        ShopOnboardingActivity onboarding = next(ShopOnboardingActivity.class);
        type(onboarding, R.id.et_onboarding_shop_name, shopName);
        type(onboarding, R.id.et_onboarding_owner_name, owner);
        type(onboarding, R.id.et_onboarding_phone, phone);
        type(onboarding, R.id.et_onboarding_address, "12 Market Road");
        onboarding.findViewById(R.id.btn_create_shop).performClick();
        idle();
        ShopSuccessActivity success = next(ShopSuccessActivity.class);
        success.findViewById(R.id.btn_go_dashboard).performClick();
        return next(MainActivity.class);
    }
}
