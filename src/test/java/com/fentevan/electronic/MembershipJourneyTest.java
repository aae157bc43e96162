/*
 * Tests the shop's membership rules and alerts under Robolectric. They cover the trial written at
 * onboarding, the membership screen and its sheets, lockout after expiry, buying and renewing
 * plans through checkout, and the notification bell and settings. Tests change the membership
 * timestamps in the shop's database node and the per-device record under "devices" directly, then
 * reopen screens to see how they respond. Times come from the real clock through now(). Day counts
 * are whole days, truncated, and the clock moves during a test, so some checks accept either of
 * two values.
 */
package com.fentevan.electronic;

import static com.fentevan.electronic.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** J5 notifications, J23 membership screen, J24 renewal, and the trial and renewal rules. */
@RunWith(RobolectricTestRunner.class)
public class MembershipJourneyTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;

    @Before
    public void setUp() {
        AppFlow.reset();
        app = RuntimeEnvironment.getApplication();
    }

    // J23: the active trial, renewal history, membership notifications and support.
    @Test
    public void membershipScreenAgreesWithDashboardAndOpensItsSheets() {
        MainActivity main = AppFlow.onboardNewShop("Verma Electricals", "Anil Verma", "9812345678");
        long expiry = (Long) read(AppFlow.shopRef().child("membership/expiryTimestamp"));
        // Onboarding stores a trial whose expiry is exactly seven days after its start.
        assertEquals(7 * DAY, expiry - (Long) read(AppFlow.shopRef().child("membership/startTimestamp")));
        // The date is formatted in the default locale, matching how the screen shows it.
        String date = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(expiry);
        assertEquals("7-Day Free Trial", text(main, R.id.tv_membership_badge));
        String validTill = text(main, R.id.tv_membership_expiry);
        // Days left are whole days, truncated: a moment after the start of a 7-day trial it reads 6.
        assertTrue(validTill, validTill.matches("Valid till " + date + " \\([67] Days Left\\)"));

        // Opened as the Settings hub's membership card opens it.
        MembershipActivity screen = AppFlow.open(MembershipActivity.class, new Intent(app, MembershipActivity.class));
        // The active layout is shown and the expired layout is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_active_membership).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_expired_membership).getVisibility());
        assertEquals("7-Day Free Trial", text(screen, R.id.tv_active_plan_name));
        assertEquals(validTill.replace("Valid till ", "Expiry Date: "), text(screen, R.id.tv_active_expiry_date));
        // The expected progress depends on which of the two day counts the dashboard line showed.
        assertEquals(validTill.contains("(7") ? 23 : 20, ((ProgressBar) screen.findViewById(R.id.progress_days_remaining)).getProgress());

        screen.findViewById(R.id.btn_history).performClick();
        AppFlow.idle();
        // A new shop has paid for no plan, so the history dialog shows its empty state.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.tv_empty_history_dialog).getVisibility());

        screen.findViewById(R.id.btn_notifications).performClick();
        AppFlow.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_empty_membership_notifs).getVisibility());
        // The dismiss button closes the notifications sheet.
        sheet.findViewById(R.id.btn_dismiss_mem_notifs).performClick();
        assertFalse(sheet.isShowing());

        screen.findViewById(R.id.card_support).performClick();
        AppFlow.idle();
        // The support card opens a dialog whose message includes the support email address.
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("support@helpdesk.example"));

        // Five days on, two days are left: the screen's bell carries the expiring-soon alert.
        AppFlow.shopRef().child("membership/expiryTimestamp").setValue(now() + 2 * DAY + 3600_000L);
        // The screen is reopened so it reads the new expiry.
        screen = AppFlow.open(MembershipActivity.class, new Intent(app, MembershipActivity.class));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_unread_badge).getVisibility());
        screen.findViewById(R.id.btn_notifications).performClick();
        AppFlow.idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.rv_membership_notifs_list);
        assertEquals(List.of("Membership Expiring Soon 👑"), rows(list, R.id.tv_notif_title));
        // Tapping the expiring-soon alert leads to the plan chooser.
        list.getChildAt(0).performClick();
        AppFlow.next(ChoosePlanActivity.class);
    }

    // The screen's bell listens while the screen is shown, and the sheet's list while the sheet is open.
    @Test
    public void membershipScreenAndSheetStopListeningWhenLeft() {
        AppFlow.onboardNewShop("Verma Electricals", "Anil Verma", "9812345678");
        // Built with a controller so the test can pause and resume the screen itself.
        ActivityController<MembershipActivity> controller =
                Robolectric.buildActivity(MembershipActivity.class, new Intent(app, MembershipActivity.class)).setup();
        AppFlow.idle();
        MembershipActivity screen = controller.get();
        screen.findViewById(R.id.btn_notifications).performClick();
        AppFlow.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_dismiss_mem_notifs).performClick();
        DatabaseReference renewal = AppFlow.shopRef().child("notifications/notif_renew");
        // Written after the sheet was dismissed. The sheet keeps its empty state, so a dismissed
        // sheet no longer updates.
        renewal.setValue(new NotificationModel("notif_renew", "Renew now", "Your plan ends soon", "MEMBERSHIP", now(), false, "MEMBERSHIP"));
        AppFlow.idle();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_empty_membership_notifs).getVisibility());

        // Resuming makes the screen's bell show the new unread notification.
        controller.pause().resume();
        AppFlow.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_unread_badge).getVisibility());
        controller.pause();
        // The notification is marked read while the screen is paused; the badge stays until the
        // screen resumes.
        renewal.child("read").setValue(true);
        AppFlow.idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.img_unread_badge).getVisibility());
        controller.resume();
        AppFlow.idle();
        assertEquals(View.GONE, screen.findViewById(R.id.img_unread_badge).getVisibility());
    }

    // A shop whose own trial has run out on a device with no record gets the device's one 7-day trial.
    @Test
    public void newDeviceRecordStartsSevenDayTrial() {
        AppFlow.onboardNewShop("Verma Electricals", "Anil Verma", "9812345678");
        // The shop's own trial ended a day ago, and this device has no record yet.
        AppFlow.shopRef().child("membership/expiryTimestamp").setValue(now() - DAY);
        assertNull(read(device()));

        MainActivity main = AppFlow.open(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals("7-Day Free Trial", text(main, R.id.tv_membership_badge));
        assertTrue(text(main, R.id.tv_membership_expiry).matches(".*\\([67] Days Left\\)"));
        // Opening the dashboard writes a device record with install and trial-expiry times seven
        // days apart. It also copies that expiry onto the shop's membership.
        long trialExpiry = (Long) read(device().child("trialExpiryTime"));
        assertEquals(7 * DAY, trialExpiry - (Long) read(device().child("firstInstallTime")));
        assertEquals(trialExpiry, read(AppFlow.shopRef().child("membership/expiryTimestamp")));
        // With the trial active again, the expiry warning card is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.card_membership_warning).getVisibility());
    }

    @Test
    public void expiredTrialRefusesBillsAndCustomersAndRenewOpensPlans() {
        MainActivity main = expiredDashboard();
        assertEquals("Membership Expired", text(main, R.id.tv_membership_badge));
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_membership_warning).getVisibility());

        main.findViewById(R.id.btn_quick_create_bill).performClick();
        AppFlow.idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        // A quick bill is refused with a dialog that names the action, and no screen is started.
        assertTrue(message(refused).contains("continue Create Bill"));
        assertNull(shadowOf(app).peekNextStartedActivity());

        String[] error = new String[1];
        // The repository refuses the customer too, with a message about the device trial, and
        // writes no customers node.
        new CustomerRepository(main).addCustomer(new Customer(null, "Suresh Yadav", "9000000002", 0), 0,
                new CustomerRepository.ActionCallback() {
                    @Override
                    public void onSuccess(String message) {
                    }

                    @Override
                    public void onError(String message) {
                        error[0] = message;
                    }
                });
        AppFlow.idle();
        assertTrue(error[0], error[0].startsWith("Cannot add customer: Your 7-day free trial on this device has expired"));
        assertNull(read(AppFlow.shopRef().child("customers")));

        // The refusal dialog's positive button opens the membership screen in its expired state.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        MembershipActivity screen = AppFlow.next(MembershipActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_expired_membership).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_active_membership).getVisibility());
        // The expiry was set one day before now, so the screen reports one day ago.
        assertTrue(text(screen, R.id.tv_expired_date).endsWith("(1 Days Ago)"));
        screen.findViewById(R.id.btn_renew_expired).performClick();
        AppFlow.next(ChoosePlanActivity.class);
    }

    // J24: plans -> checkout -> Razorpay opens unpaid; the success callback activates.
    @Test
    public void sixMonthPlanIsActivatedOnlyByPaymentSuccess() {
        MainActivity main = expiredDashboard();
        main.findViewById(R.id.btn_renew_membership).performClick();
        MembershipActivity screen = AppFlow.next(MembershipActivity.class);
        screen.findViewById(R.id.btn_renew_expired).performClick();
        ChoosePlanActivity plans = AppFlow.next(ChoosePlanActivity.class);
        plans.findViewById(R.id.card_plan_6_months).performClick();
        plans.findViewById(R.id.btn_proceed_payment).performClick();
        PaymentCheckoutActivity checkout = AppFlow.next(PaymentCheckoutActivity.class);
        assertEquals("6 Months Plan", text(checkout, R.id.tv_checkout_plan_name));
        // The price is formatted with IndianCurrencyUtils.formatRupee, so the assertion does not
        // depend on its exact text.
        assertEquals(IndianCurrencyUtils.formatRupee(1199.0) + " / 6 months", text(checkout, R.id.tv_checkout_plan_price));

        // Pay now only launches the payment activity. The plan stays "plan_trial" and no history
        // is written.
        checkout.findViewById(R.id.btn_pay_now).performClick();
        AppFlow.idle();
        Intent razorpay = shadowOf(app).getNextStartedActivity();
        assertEquals("com.razorpay.CheckoutActivity", razorpay.getComponent().getClassName());
        assertEquals("plan_trial", read(AppFlow.shopRef().child("membership/planId")));
        assertNull(read(AppFlow.shopRef().child("membershipHistory")));

        // Taken before the success callback, so the stored start time can be bounded on both
        // sides.
        long paidAt = now();
        // Calls the payment success callback directly with a payment id, as the payment activity
        // would.
        checkout.onPaymentSuccess("pay_J24test");
        AppFlow.idle();
        assertEquals("plan_6_months", read(AppFlow.shopRef().child("membership/planId")));
        long start = (Long) read(AppFlow.shopRef().child("membership/startTimestamp"));
        assertTrue(start >= paidAt && start <= now());
        // The old membership had expired, so the 180 days count from the payment time, not from
        // the old expiry.
        assertEquals(start + 180 * DAY, read(AppFlow.shopRef().child("membership/expiryTimestamp")));
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals("6 Months Plan", ((TextView) success.findViewById(R.id.tv_success_plan_name)).getText().toString());
        success.findViewById(R.id.btn_success_dashboard).performClick();
        main = AppFlow.next(MainActivity.class);
        assertEquals("6 Months Plan", text(main, R.id.tv_membership_badge));
        // The count is 180, or 179 if the clock crossed a truncation boundary.
        assertTrue(text(main, R.id.tv_membership_expiry).matches(".*\\((179|180) Days Left\\)"));

        screen = AppFlow.open(MembershipActivity.class, new Intent(app, MembershipActivity.class));
        screen.findViewById(R.id.btn_history).performClick();
        AppFlow.idle();
        // The single history row's reference ends with the payment id that was passed in.
        List<String> rows = rows(ShadowDialog.getLatestDialog().findViewById(R.id.rv_history_dialog), R.id.tv_history_tx_ref);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("Razorpay (pay_J24test)"));
    }

    // Renewing an active membership adds the plan to the current expiry, not to today.
    @Test
    public void renewalWhileActiveExtendsFromCurrentExpiry() {
        AppFlow.onboardNewShop("Verma Electricals", "Anil Verma", "9812345678");
        // Read before buying, for comparison with the renewed expiry.
        long trialExpiry = (Long) read(AppFlow.shopRef().child("membership/expiryTimestamp"));
        MembershipActivity screen = AppFlow.open(MembershipActivity.class, new Intent(app, MembershipActivity.class));
        screen.findViewById(R.id.btn_renew_active).performClick();
        // Proceeding without tapping a plan card selects the 1 Month Plan.
        AppFlow.next(ChoosePlanActivity.class).findViewById(R.id.btn_proceed_payment).performClick();
        PaymentCheckoutActivity checkout = AppFlow.next(PaymentCheckoutActivity.class);
        assertEquals("1 Month Plan", text(checkout, R.id.tv_checkout_plan_name));

        checkout.onPaymentSuccess("pay_rule");
        AppFlow.idle();
        // An active membership is extended from its current expiry: trial expiry + 30 days, not
        // now + 30 days.
        assertEquals(trialExpiry + 30 * DAY, read(AppFlow.shopRef().child("membership/expiryTimestamp")));
    }

    // J5: stock-out and udhaar alerts in the bell, system notifications, mark all read, clear all.
    @Test
    public void bellShowsStockAndUdhaarAlertsThenMarksReadAndClears() {
        // Without this permission the app could not post system notifications, and the checks
        // below would see none.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity first = AppFlow.onboardNewShop("Verma Electricals", "Anil Verma", "9812345678");
        ProductRepository products = new ProductRepository(first);
        Product mcb = new Product(null, "Havells MCB 32A", "", "Havells", 0, "Pcs", 5, 180, 250);
        // The product is created with 3 in stock; removing all 3 leaves none, which raises the
        // out-of-stock alert.
        products.createProduct(mcb, 3, ignoreProduct());
        AppFlow.idle();
        products.adjustStock(mcb.getProductId(), "REMOVE", 3, "Sold", "", ignoreProduct());
        // An opening balance of 750 gives the customer pending udhaar and its alert.
        new CustomerRepository(first).addCustomer(new Customer(null, "Ramesh Kumar", "9000000001", 0), 750,
                new CustomerRepository.ActionCallback() {
                    @Override
                    public void onSuccess(String message) {
                    }

                    @Override
                    public void onError(String message) {
                        throw new AssertionError(message);
                    }
                });
        AppFlow.idle();

        MainActivity main = AppFlow.open(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_unread_badge).getVisibility());
        List<String> posted = new ArrayList<>();
        // Every posted notification uses the same business-alerts channel.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            assertEquals("fentevan_business_alerts", n.getChannelId());
            posted.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        assertTrue(posted.toString(), posted.contains("Out of Stock Alert 🚨") && posted.contains("Pending Udhaar Balance 💰"));
        // Exactly the two alerts were posted, and nothing else.
        assertEquals(2, posted.size());

        main.findViewById(R.id.btn_notifications).performClick();
        AppFlow.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        List<String> titles = rows(sheet.findViewById(R.id.rv_notifications_list), R.id.tv_notif_title);
        assertEquals(2, titles.size());
        assertTrue(titles.contains("Out of Stock Alert 🚨") && titles.contains("Pending Udhaar Balance 💰"));
        // Opening the sheet marks everything read: the badge hides and each stored notification
        // has read set to true.
        assertEquals(View.GONE, main.findViewById(R.id.img_unread_badge).getVisibility());
        Map<?, ?> stored = (Map<?, ?>) read(AppFlow.shopRef().child("notifications"));
        for (Object n : stored.values()) {
            assertEquals(Boolean.TRUE, ((Map<?, ?>) n).get("read"));
        }

        // Dismiss all closes the sheet and removes the whole notifications node.
        sheet.findViewById(R.id.btn_dismiss_all_notifs).performClick();
        AppFlow.idle();
        assertFalse(sheet.isShowing());
        assertEquals("Notifications cleared", ShadowToast.getTextOfLatestToast());
        assertNull(read(AppFlow.shopRef().child("notifications")));
    }

    @Test
    public void notificationSettingsSaveLoadAndSendTest() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppFlow.onboardNewShop("Verma Electricals", "Anil Verma", "9812345678");
        Intent intent = new Intent(app, NotificationSettingsActivity.class);
        NotificationSettingsActivity settings = AppFlow.open(NotificationSettingsActivity.class, intent);
        ((CompoundButton) settings.findViewById(R.id.switch_notif_low_stock)).setChecked(false);
        settings.findViewById(R.id.btn_save_notif_main).performClick();
        AppFlow.idle();
        assertTrue(settings.isFinishing());
        // The switches are saved under settings/notifications in the shop's node, where the
        // out-of-stock flag stays true.
        assertEquals(Boolean.FALSE, read(AppFlow.shopRef().child("settings/notifications/lowStockAlertsEnabled")));
        assertEquals(Boolean.TRUE, read(AppFlow.shopRef().child("settings/notifications/outOfStockAlertsEnabled")));

        // Reopening the screen loads the saved values into the switches.
        settings = AppFlow.open(NotificationSettingsActivity.class, intent);
        assertFalse(((CompoundButton) settings.findViewById(R.id.switch_notif_low_stock)).isChecked());
        assertTrue(((CompoundButton) settings.findViewById(R.id.switch_notif_out_stock)).isChecked());
        assertEquals("Allowed", text(settings, R.id.tv_notif_permission_badge));

        // The test button posts one system notification on the same channel as the business
        // alerts.
        settings.findViewById(R.id.btn_send_test_notif).performClick();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("fentevan_business_alerts", posted.get(0).getChannelId());
        assertEquals("🔔 Test notification sent!", ShadowToast.getTextOfLatestToast());
    }

    // --- helpers ---

    private static long now() {
        return System.currentTimeMillis();
    }

    /** Day 8 after onboarding: the shop's and the device's trial both ended a day ago. */
    private MainActivity expiredDashboard() {
        AppFlow.onboardNewShop("Verma Electricals", "Anil Verma", "9812345678");
        // Both the shop's membership and the device record show an expired trial. Neither one
        // offers a new trial, unlike a missing device record as in
        // newDeviceRecordStartsSevenDayTrial.
        AppFlow.shopRef().child("membership/startTimestamp").setValue(now() - 8 * DAY);
        AppFlow.shopRef().child("membership/expiryTimestamp").setValue(now() - DAY);
        Map<String, Object> record = new HashMap<>();
        record.put("firstInstallTime", now() - 8 * DAY);
        record.put("trialExpiryTime", now() - DAY);
        // The device record is tied to this shop through its shop id.
        record.put("shopId", AppLockSecurityUtils.getShopId(app));
        device().setValue(record);
        return AppFlow.open(MainActivity.class, new Intent(app, MainActivity.class));
    }

    private DatabaseReference device() {
        // The device record sits under the top-level "devices" node, keyed by hardware id, outside
        // the shop's node.
        return FirebaseDatabase.getInstance().getReference("devices").child(AppLockSecurityUtils.getHardwareDeviceId(app));
    }

    private static Object read(DatabaseReference ref) {
        // Reads through an AppFlow snapshot; tests expect null when a node is absent.
        return AppFlow.snapshot(ref).getValue();
    }

    private static String message(Dialog dialog) {
        // The message text of an AlertDialog, read from the platform's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Lays the list out and returns the text of {@code id} in each row. */
    private static List<String> rows(RecyclerView rv, int id) {
        // Only rows that have been laid out are child views, so the count is the number of
        // laid-out rows, not the adapter's count.
        AppFlow.laidOut(rv);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * Ignores success and fails the test on any product error.
     */
    private static ProductRepository.ActionCallback ignoreProduct() {
        return new ProductRepository.ActionCallback() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onError(String error) {
                throw new AssertionError(error);
            }
        };
    }
}
