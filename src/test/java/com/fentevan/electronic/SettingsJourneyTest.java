/*
 * Drives the settings hub and each screen it opens through real clicks, then checks the toasts,
 * the intents queued on the shadow application, view state and values read back from the shop's
 * data node. Each test resets AppFlow and onboards a new shop, and every screen is reached from
 * that dashboard through the hub. The started-activity queue is shared across a test, so each
 * click that starts a screen must have its intent taken before the next check. Otherwise a later
 * getNextStartedActivity or a null check would see a stale start. Reload checks open a fresh
 * instance of the same screen, so they prove the values came back from storage, not from the open
 * views.
 */
package com.fentevan.electronic;

import static com.fentevan.electronic.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.TimeUnit;

/** J6 and J25-J29: the settings hub, its screens, the app lock, data sync and about/support. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJourneyTest {

    /**
     * The application owns the queue of started intents that shadowOf(app) reads, the content
     * resolver the image picker feeds, and the files directory where picked logos land.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The dashboard from onboarding; it stays alive through the test, so profile edits can be
     * checked on it without a restart, and every hub visit starts from it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Reset comes before onboarding, so the new shop is created on a fresh AppFlow state and
        // not on one left by an earlier test.
        AppFlow.reset();
        main = AppFlow.onboardNewShop("Sharma Electricals", "Ravi Sharma", "9876543210");
    }

    @Test
    public void hubOpensEveryScreenAndShowsMembership() { // J25
        SettingsActivity hub = openHub();
        assertEquals("Active", text(hub, R.id.tv_settings_membership_status_pill));
        // This array and the next one pair by index: the card at position i must start the screen
        // at position i, so a new card is added to both at the same place.
        int[] cards = {R.id.card_setting_shop_profile, R.id.card_setting_invoice, R.id.card_setting_product,
                R.id.card_setting_payment, R.id.card_setting_billing, R.id.card_setting_app_lock,
                R.id.card_setting_sync, R.id.card_setting_notifications, R.id.card_setting_membership,
                R.id.card_setting_preferences, R.id.card_setting_about};
        Class<?>[] screens = {ShopProfileActivity.class, InvoiceSettingsActivity.class, ProductSettingsActivity.class,
                PaymentSettingsActivity.class, BillingSettingsActivity.class, SetAppPasswordActivity.class,
                DataSyncActivity.class, NotificationSettingsActivity.class, MembershipActivity.class,
                AppPreferencesActivity.class, AboutSupportActivity.class};
        for (int i = 0; i < cards.length; i++) {
            // Each click queues one start, and getNextStartedActivity removes it, so the next pass
            // reads that card's own intent.
            hub.findViewById(cards[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // Launching screens does not close the hub, so the user comes back to it.
        assertFalse(hub.isFinishing());
    }

    @Test
    public void shopProfileEditsReachTheDashboardAndALogoIsPicked() { // J26
        ShopProfileActivity profile = fromHub(R.id.card_setting_shop_profile, ShopProfileActivity.class);
        assertEquals("Sharma Electricals", text(profile, R.id.et_profile_shop_name));

        // The picker result is copied into app storage; the toast, the preview and the single
        // stored file checked below all follow from that one pick.
        pickImage(profile, R.id.btn_change_logo);
        assertEquals("Shop logo saved to phone storage!", ShadowToast.getTextOfLatestToast());
        assertTrue(showsPickedImage(profile, R.id.img_shop_logo_preview));
        // One file is expected, and its length equals the PNG handed to the picker, so the bytes
        // are copied unchanged.
        File[] logos = new File(app.getFilesDir(), "shop_images").listFiles();
        assertEquals(1, logos.length);
        assertEquals(pngBytes().length, logos[0].length());

        AppFlow.type(profile, R.id.et_profile_shop_name, "Sharma Electric Works");
        AppFlow.type(profile, R.id.et_profile_phone, "9123456780");
        AppFlow.type(profile, R.id.et_profile_whatsapp, "9123456781");
        profile.findViewById(R.id.btn_save_profile_main).performClick();
        // Idling runs the work the save posted; only after it are the finish and the dashboard
        // update visible.
        AppFlow.idle();
        assertTrue(profile.isFinishing());
        // The dashboard that was already open now shows the new name and phone, so the save
        // reaches it while it is running.
        assertEquals("Sharma Electric Works", text(main, R.id.tv_shop_name));
        assertEquals("9123456780", text(main, R.id.tv_shop_phone));

        // A fresh profile screen reloads all saved fields, and the owner name, which this edit
        // never touched, keeps its onboarding value.
        ShopProfileActivity again = fromHub(R.id.card_setting_shop_profile, ShopProfileActivity.class);
        assertEquals("Sharma Electric Works", text(again, R.id.et_profile_shop_name));
        assertEquals("9123456780", text(again, R.id.et_profile_phone));
        assertEquals("9123456781", text(again, R.id.et_profile_whatsapp));
        assertEquals("Ravi Sharma", text(again, R.id.et_profile_owner_name));
    }

    @Test
    public void eachSettingsScreenSavesAndReloads() { // J27
        AppPreferencesActivity prefs = fromHub(R.id.card_setting_preferences, AppPreferencesActivity.class);
        ((Spinner) prefs.findViewById(R.id.spinner_pref_theme)).setSelection(2);
        check(prefs, R.id.switch_haptic_feedback, false);
        save(prefs, R.id.btn_save_pref_main, "🎉 App Preferences saved successfully!");
        // A second preferences screen opened from the hub must read the switch back as off from
        // storage.
        assertFalse(checked(fromHub(R.id.card_setting_preferences, AppPreferencesActivity.class), R.id.switch_haptic_feedback));
        assertEquals("Dark Theme", stored("settings/preferences/appTheme"));

        BillingSettingsActivity billing = fromHub(R.id.card_setting_billing, BillingSettingsActivity.class);
        check(billing, R.id.switch_enable_gst, true);
        AppFlow.type(billing, R.id.et_max_discount_percent, "15");
        save(billing, R.id.btn_save_billing_main, "🎉 Billing Settings saved successfully!");
        billing = fromHub(R.id.card_setting_billing, BillingSettingsActivity.class);
        assertTrue(checked(billing, R.id.switch_enable_gst));
        // Typed as 15, the limit reloads as 15.0, so it is kept as a decimal number and formatted
        // again on load.
        assertEquals("15.0", text(billing, R.id.et_max_discount_percent));

        InvoiceSettingsActivity invoice = fromHub(R.id.card_setting_invoice, InvoiceSettingsActivity.class);
        // The preview uppercases the prefix as it is typed: se shows SE000123, and SE is what
        // reloads after saving.
        AppFlow.type(invoice, R.id.et_inv_prefix, "se");
        assertEquals("SE000123", text(invoice, R.id.tv_inv_prefix_preview));
        AppFlow.type(invoice, R.id.et_inv_footer, "Visit again");
        invoice.findViewById(R.id.btn_preview_sample_invoice).performClick();
        // The sample preview is built from the current, not yet saved fields: the Sale passed in
        // EXTRA_SALE already carries the SE prefix.
        Intent sample = shadowOf(app).getNextStartedActivity();
        assertEquals(InvoicePreviewActivity.class.getName(), sample.getComponent().getClassName());
        assertEquals("SE000123", ((Sale) sample.getSerializableExtra("EXTRA_SALE")).getInvoiceNumber());
        save(invoice, R.id.btn_save_invoice_main, "🎉 Invoice Settings saved successfully!");
        invoice = fromHub(R.id.card_setting_invoice, InvoiceSettingsActivity.class);
        assertEquals("SE", text(invoice, R.id.et_inv_prefix));
        assertEquals("Visit again", text(invoice, R.id.et_inv_footer));

        PaymentSettingsActivity payment = fromHub(R.id.card_setting_payment, PaymentSettingsActivity.class);
        AppFlow.type(payment, R.id.et_upi_id, "sharma@okbank");
        AppFlow.type(payment, R.id.et_bank_name, "State Bank");
        AppFlow.type(payment, R.id.et_bank_account_no, "12345678901");
        AppFlow.type(payment, R.id.et_bank_confirm_account_no, "12345678901");
        // The IFSC is typed in lowercase and reloads in uppercase, so it is normalised before it
        // is stored.
        AppFlow.type(payment, R.id.et_bank_ifsc, "sbin0001234");
        pickImage(payment, R.id.btn_pick_upi_qr);
        assertEquals("UPI QR image updated!", ShadowToast.getTextOfLatestToast());
        save(payment, R.id.btn_save_payment_main, "🎉 Payment Settings saved successfully!");
        payment = fromHub(R.id.card_setting_payment, PaymentSettingsActivity.class);
        assertEquals("sharma@okbank", text(payment, R.id.et_upi_id));
        assertEquals("SBIN0001234", text(payment, R.id.et_bank_ifsc));
        assertTrue(showsPickedImage(payment, R.id.img_upi_qr_preview));
        // The invoice preview reads shops/<getShopId>/settings/payment: the same node.
        assertEquals(AppLockSecurityUtils.getShopId(app), AppLockSecurityUtils.getInstallationId(app));
        // Raw values in the payment node match what was typed: the account number stays the plain
        // digit string.
        assertEquals("sharma@okbank", stored("settings/payment/upiId"));
        assertEquals("12345678901", stored("settings/payment/bankAccountNo"));

        ProductSettingsActivity product = fromHub(R.id.card_setting_product, ProductSettingsActivity.class);
        // The stock limit reloads as 3, not 3.0, so unlike the discount it is kept as a whole
        // number.
        AppFlow.type(product, R.id.et_low_stock_limit, "3");
        check(product, R.id.switch_show_purchase_cost, false);
        save(product, R.id.btn_save_product_main, "🎉 Product Settings saved successfully!");
        product = fromHub(R.id.card_setting_product, ProductSettingsActivity.class);
        assertEquals("3", text(product, R.id.et_low_stock_limit));
        assertFalse(checked(product, R.id.switch_show_purchase_cost));
    }

    // Each screen shows its stored spinner choice, so saving it again, here after changing a
    // switch alone, keeps that choice instead of the spinner's first entry.
    @Test
    public void settingsSpinnersReloadTheirStoredChoice() {
        // Two spinners are changed and saved; the second save changes only a switch, and the
        // stored choices must still be Hindi and Products.
        AppPreferencesActivity prefs = fromHub(R.id.card_setting_preferences, AppPreferencesActivity.class);
        ((Spinner) prefs.findViewById(R.id.spinner_pref_language)).setSelection(1);
        ((Spinner) prefs.findViewById(R.id.spinner_pref_start_screen)).setSelection(2);
        save(prefs, R.id.btn_save_pref_main, "🎉 App Preferences saved successfully!");
        prefs = fromHub(R.id.card_setting_preferences, AppPreferencesActivity.class);
        check(prefs, R.id.switch_keep_screen_awake, false);
        save(prefs, R.id.btn_save_pref_main, "🎉 App Preferences saved successfully!");
        assertEquals("हिन्दी (Hindi)", stored("settings/preferences/appLanguage"));
        assertEquals("Products", stored("settings/preferences/startScreen"));
        assertEquals(Boolean.FALSE, stored("settings/preferences/keepScreenAwakeDuringBilling"));

        // These six arrays pair by index: card, screen, spinner, save button, path under settings,
        // and the text at spinner position 1 of that screen.
        int[] cards = {R.id.card_setting_billing, R.id.card_setting_invoice, R.id.card_setting_payment, R.id.card_setting_product};
        Class<?>[] screens = {BillingSettingsActivity.class, InvoiceSettingsActivity.class, PaymentSettingsActivity.class, ProductSettingsActivity.class};
        int[] spinners = {R.id.spinner_default_bill_type, R.id.spinner_paper_size, R.id.spinner_default_payment, R.id.spinner_default_unit};
        int[] buttons = {R.id.btn_save_billing_main, R.id.btn_save_invoice_main, R.id.btn_save_payment_main, R.id.btn_save_product_main};
        String[] paths = {"billing/defaultBillType", "invoice/paperSize", "payment/defaultMethod", "products/defaultUnit"};
        String[] chosen = {"Wholesale Bill", "A5 Compact Sheet", "UPI", "Box"};
        for (int i = 0; i < cards.length; i++) {
            // Each screen is opened, its spinner set to position 1 and saved; reopening must show
            // that entry selected, and saving again untouched must store it once more.
            Activity screen = fromHub(cards[i], screens[i].asSubclass(Activity.class));
            ((Spinner) screen.findViewById(spinners[i])).setSelection(1);
            screen.findViewById(buttons[i]).performClick();
            AppFlow.idle();
            screen = fromHub(cards[i], screens[i].asSubclass(Activity.class));
            // A screen that loaded its spinner at position 0 would fail here, and the second save
            // would then overwrite the stored choice.
            assertEquals(chosen[i], ((Spinner) screen.findViewById(spinners[i])).getSelectedItem());
            screen.findViewById(buttons[i]).performClick();
            AppFlow.idle();
            assertEquals(chosen[i], stored("settings/" + paths[i]));
        }
    }

    @Test
    public void dataSyncShowsNetworkStateAndLastSyncTime() { // J28
        DataSyncActivity sync = fromHub(R.id.card_setting_sync, DataSyncActivity.class);
        // Before any network callback fires, the badge shows Offline and nothing has been synced.
        assertEquals("Offline", text(sync, R.id.tv_connection_status_badge));
        assertEquals("Not synced yet", text(sync, R.id.tv_last_sync_timestamp));
        ConnectivityManager cm = sync.getSystemService(ConnectivityManager.class);
        // Every callback the screen registered hears network 100 come up, whichever one drives the
        // badge.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(ShadowNetwork.newInstance(100));
        }
        assertEquals("Online", text(sync, R.id.tv_connection_status_badge));
        // Wi-Fi and mobile data both up: losing one keeps the shop online, losing both does not.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Tracing the callback: after 100 and 101 are up, losing 100 leaves 101, so the badge
        // stays Online; losing 101 leaves none, so it turns Offline.
        callback.onAvailable(ShadowNetwork.newInstance(101));
        callback.onLost(ShadowNetwork.newInstance(100));
        assertEquals("Online", text(sync, R.id.tv_connection_status_badge));
        callback.onLost(ShadowNetwork.newInstance(101));
        assertEquals("Offline", text(sync, R.id.tv_connection_status_badge));

        sync.findViewById(R.id.btn_sync_now).performClick();
        AppFlow.idle();
        // With a new shop and no sales, the sync reports zero products and zero bills for today.
        assertEquals("Synced (0 Items)", text(sync, R.id.tv_status_products));
        assertEquals("Synced (0 Today)", text(sync, R.id.tv_status_bills));
        assertTrue(text(sync, R.id.tv_last_sync_timestamp).endsWith("(Saved)"));
        String stamp = text(sync, R.id.tv_last_sync_timestamp);
        // The screen is closed before reopening, so matching the stamp proves it was stored, not
        // just held by this instance.
        sync.finish();
        assertEquals(stamp, text(fromHub(R.id.card_setting_sync, DataSyncActivity.class), R.id.tv_last_sync_timestamp));
    }

    @Test
    public void aboutShowsVersionAndStartsEachSupportIntent() { // J29
        AboutSupportActivity about = fromHub(R.id.card_setting_about, AboutSupportActivity.class);
        // Each support button is checked through click, which also asserts the intent action.
        assertEquals("Version 1.0", text(about, R.id.tv_app_version));
        assertEquals("tel:+919000000000", click(about, R.id.btn_support_call, Intent.ACTION_DIAL).getDataString());
        assertEquals("mailto:support@shop.example", click(about, R.id.btn_support_email, Intent.ACTION_SENDTO).getDataString());
        assertEquals("https://api.whatsapp.com/send?phone=919000000000",
                click(about, R.id.btn_support_whatsapp, Intent.ACTION_VIEW).getDataString());
        Intent report = click(about, R.id.btn_report_problem, Intent.ACTION_SENDTO);
        // The report is a SENDTO intent whose subject carries the app name and version.
        assertEquals("Problem report - FENTEVAN ELECTRONIC v1.0", report.getStringExtra(Intent.EXTRA_SUBJECT));
        // Share wraps a plain-text SEND intent in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent share = click(about, R.id.btn_share_app, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
    }

    @Test
    public void appPasswordLocksTheNextStartAndOpensTheDashboard() { // J6
        setPassword("shop2024", "shop2024");
        // A matching password of eight characters is accepted and saved.
        assertEquals("App password saved securely", ShadowToast.getTextOfLatestToast());
        // Saving the password starts the lock screen at once; taking that start here empties the
        // queue before the app is started again.
        AppFlow.next(AppLockActivity.class);

        AppFlow.startApp();
        // With a password set, a new start lands on the lock screen.
        AppLockActivity lock = AppFlow.next(AppLockActivity.class);
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false); // a phone without fingerprint or face
        // With no biometric hardware the fingerprint button only shows a toast; the password path
        // below still unlocks.
        lock.findViewById(R.id.btn_fingerprint).performClick();
        assertEquals(app.getString(R.string.biometric_not_supported), ShadowToast.getTextOfLatestToast());
        unlock(lock, "shop2024");
        assertTrue(lock.isFinishing());
        // A correct password finishes the lock screen and starts the dashboard.
        AppFlow.next(MainActivity.class);
    }

    @Test
    public void shortOrMismatchedPasswordIsRefused() {
        SetAppPasswordActivity set = setPassword("abc", "abc");
        // Three characters give the too-short error on the new-password field.
        assertEquals(app.getString(R.string.err_password_too_short), error(set, R.id.til_new_password));
        AppFlow.type(set, R.id.et_new_password, "abcd");
        AppFlow.type(set, R.id.et_confirm_password, "abce");
        set.findViewById(R.id.btn_save_password).performClick();
        AppFlow.idle();
        // Four characters clear the length error, so the mismatch error appears on the confirm
        // field alone.
        assertNull(error(set, R.id.til_new_password));
        assertEquals(app.getString(R.string.err_password_mismatch), error(set, R.id.til_confirm_password));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(set.isFinishing());
        // A refused password starts nothing, leaves the screen open and leaves no password stored.
        assertFalse(new AppLockRepository(app).isPasswordSet());
    }

    @Test
    public void fiveWrongPasswordsLockInputForThirtySeconds() {
        setPassword("shop2024", "shop2024");
        // The lock-screen start queued by setPassword is cleared, so the null check below sees
        // only starts after the lockout.
        shadowOf(app).clearNextStartedActivities();
        AppFlow.startApp();
        AppLockActivity lock = AppFlow.next(AppLockActivity.class);
        // Attempts one to four each show the incorrect-password error and leave the unlock button
        // enabled.
        for (int i = 1; i <= 4; i++) {
            unlock(lock, "wrong" + i);
            assertEquals(app.getString(R.string.err_incorrect_password), error(lock, R.id.til_app_password));
            assertTrue(lock.findViewById(R.id.btn_unlock).isEnabled());
        }
        // The fifth wrong attempt disables both the button and the field.
        unlock(lock, "wrong5");
        assertFalse(lock.findViewById(R.id.btn_unlock).isEnabled());
        assertFalse(lock.findViewById(R.id.et_app_password).isEnabled());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ten seconds into the thirty-second lockout the message counts down, and 19 or 20 is
        // allowed because the tick may fall on either side of the mark.
        assertTrue(error(lock, R.id.til_app_password).matches("Too many attempts\\. Try again in (19|20) seconds\\."));
        unlock(lock, "shop2024"); // ignored while locked out
        assertNull(shadowOf(app).getNextStartedActivity());
        // 10 plus 19 gives 29 seconds, so the lockout still holds.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertFalse(lock.findViewById(R.id.btn_unlock).isEnabled());

        // At 30 seconds the button comes back and the lockout error is cleared.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(lock.findViewById(R.id.btn_unlock).isEnabled());
        assertNull(error(lock, R.id.til_app_password));
        // This phone has biometrics (Robolectric's default): the lock offers them once, then opens the dashboard.
        unlock(lock, "shop2024");
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the biometric offer turns biometrics on for the session before the dashboard
        // opens.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertTrue(new SessionManager(app).isBiometricEnabled());
        AppFlow.next(MainActivity.class);
    }

    // --- helpers ---

    private SettingsActivity openHub() {
        // The More item on the dashboard's navigation opens the settings hub.
        main.findViewById(R.id.nav_item_more).performClick();
        return AppFlow.next(SettingsActivity.class);
    }

    /**
     * Each call opens a new hub and a new screen instance, which is what makes the reload checks
     * read from storage.
     */
    private <T extends Activity> T fromHub(int card, Class<T> type) {
        openHub().findViewById(card).performClick();
        return AppFlow.next(type);
    }

    /**
     * The screen is returned so callers can read its field errors after a refused save.
     */
    private SetAppPasswordActivity setPassword(String password, String confirm) {
        SetAppPasswordActivity set = fromHub(R.id.card_setting_app_lock, SetAppPasswordActivity.class);
        AppFlow.type(set, R.id.et_new_password, password);
        AppFlow.type(set, R.id.et_confirm_password, confirm);
        set.findViewById(R.id.btn_save_password).performClick();
        AppFlow.idle();
        return set;
    }

    /**
     * Idling after the click lets the lock screen finish its check before the caller asserts.
     */
    private static void unlock(AppLockActivity lock, String password) {
        AppFlow.type(lock, R.id.et_app_password, password);
        lock.findViewById(R.id.btn_unlock).performClick();
        AppFlow.idle();
    }

    /**
     * A save counts as done only when the given toast shows and the screen is finishing.
     */
    private void save(Activity screen, int button, String toast) {
        screen.findViewById(button).performClick();
        AppFlow.idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /**
     * The started intent is taken off the queue and its action asserted before it is returned.
     */
    private Intent click(Activity screen, int button, String action) {
        screen.findViewById(button).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }

    /** A value under this shop's node, as the database stand-in holds it. */
    private Object stored(String path) {
        // The path is relative to the shop's node, for example settings/payment/upiId; switches
        // come back as Boolean values.
        return AppFlow.snapshot(AppFlow.shopRef().child(path)).getValue();
    }

    /** The device's image picker hands back a small PNG. */
    private void pickImage(Activity screen, int button) {
        // The click must start an ACTION_GET_CONTENT request for a result, and that request is
        // answered below.
        screen.findViewById(button).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // The URI is given the PNG's bytes, so when the screen opens it, it reads the small image.
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(pngBytes()));
        // The result is delivered to the same request with RESULT_OK and the URI as its data.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** The 4x4 picked image, not the 48 px placeholder. */
    private static boolean showsPickedImage(Activity a, int id) {
        // A width of 4 can only come from the picked PNG.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap().getWidth() == 4;
    }

    private static byte[] pngBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4x4 bitmap is enough to give real PNG bytes for both the picker and the
        // file-length check.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String error(Activity a, int id) {
        CharSequence e = ((TextInputLayout) a.findViewById(id)).getError();
        // A layout with no error gives null, which is passed on as null so assertNull can check a
        // cleared error.
        return e == null ? null : e.toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((SwitchCompat) a.findViewById(id)).isChecked();
    }

    private static void check(Activity a, int id, boolean on) {
        ((SwitchCompat) a.findViewById(id)).setChecked(on);
    }
}
