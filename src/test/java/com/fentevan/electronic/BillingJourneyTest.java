/*
 * Drives the billing screens end to end under Robolectric: the dashboard, the cart, customer,
 * discount and payment steps, the success screen, invoice preview, PDF output, sharing and the
 * recent bills list. It then reads the shop's database back to check sales, stock, stock
 * movements, customer balances and ledger entries. setUp gives each test a freshly onboarded shop
 * with two products and one customer in credit. Private helpers click through the screens in the
 * step order the app needs. AppFlow.next takes the activity a click started, and AppFlow.idle lets
 * pending database work finish before anything is read.
 */
package com.fentevan.electronic;

import static com.fentevan.electronic.AppFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J14-J16: create bill, invoice preview (edit, print, share) and recent bills. */
@RunWith(RobolectricTestRunner.class)
public class BillingJourneyTest {

    /**
     * Product names double as the text the helpers match in list rows, so they must equal what the
     * rows display.
     */
    private static final String LED = "LED Bulb 9W";
    private static final String WIRE = "Copper Wire 1.5mm";

    /**
     * Dashboard reached by onboarding; the seeding repositories use it as their context, and most
     * tests start their screens from it.
     */
    private MainActivity main;
    /**
     * Database keys of the seeded products, used to read their stock back under products.
     */
    private String ledId;
    private String wireId;

    @Before
    public void setUp() {
        AppFlow.reset();
        // The cart is a process-wide singleton that outlives a test.
        BillingCart.getInstance().clearCart();
        // Also returns the cart's selected customer to walk-in, so a customer chosen in an earlier
        // test does not carry into step 2.
        BillingCart.getInstance().resetCustomerToWalkIn();
        // On a device the public Download folder lies inside external storage (file_paths'
        // external-path "."); Robolectric keeps the two in unrelated temp folders. Lay it out as a
        // device does.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Onboarding must come first: the seeds below use main as the repositories' context and
        // are read back under the new shop.
        main = AppFlow.onboardNewShop("Sharma Electricals", "Ravi Sharma", "9876543210");
        // The bulb is priced 120 with 50 in stock and the wire 850 with 10; every total and stock
        // figure asserted below is worked from these numbers.
        ledId = seedProduct(LED, "LED9", "LED Bulbs", 120, 50);
        wireId = seedProduct(WIRE, "WIRE15", "Wires & Cables", 850, 10);
        // A customer in credit: the shop owes her 50.
        seedCustomer("Meena Gupta", "9811111111", -50);
    }

    @Test
    public void billTwoItemsToNewCustomerPayingPartInCash() {
        // Meena is not used here; the bill goes to a phone not yet saved, so step 2 creates Arjun
        // as a new customer.
        main.findViewById(R.id.btn_quick_create_bill).performClick();
        CreateBillActivity bill = AppFlow.next(CreateBillActivity.class);
        // The wires chip narrows step 1 to the one wire product; the all chip restores both before
        // the search is tried.
        bill.findViewById(R.id.chip_cat_wires).performClick();
        assertEquals(1, productRows(bill));
        bill.findViewById(R.id.chip_cat_all).performClick();
        // The search "9w" matches "LED Bulb 9W" despite the case, leaving one row; clearing the
        // search brings both back.
        AppFlow.type(bill, R.id.et_search_billing_product, "9w");
        assertEquals(1, productRows(bill));
        AppFlow.type(bill, R.id.et_search_billing_product, "");
        assertEquals(2, productRows(bill));
        // Two bulbs and then one wire: the count reads 2 items because it counts distinct
        // products, and the total is 2 × 120 + 850 = 1,090.
        plus(bill, LED, 2);
        // The wire comes in by scanning its code; its row shows it at once.
        bill.findViewById(R.id.btn_scan_barcode_bill).performClick();
        // The scanner is started for a result; the result intent carries the wire's SKU under
        // extra_barcode_result, which the screen looks up and adds once.
        Intent scanner = shadowOf(bill).getNextStartedActivityForResult().intent;
        assertEquals(BarcodeScannerActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(bill).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("extra_barcode_result", "WIRE15"));
        assertEquals(WIRE + " added to cart", ShadowToast.getTextOfLatestToast());
        assertEquals("1", qtyInStep1(bill, WIRE));
        assertEquals("2 Items • ₹1,090.00", text(bill, R.id.tv_step1_cart_count_total));

        // One more bulb in the cart (step 2); step 1 shows it on the way back.
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        row(bill, R.id.rv_step2_cart, R.id.tv_cart_prod_name, LED).findViewById(R.id.btn_cart_plus).performClick();
        bill.findViewById(R.id.btn_cart_add_more).performClick();
        assertEquals("3", qtyInStep1(bill, LED));

        // Bulbs are now 3, so the subtotal is 3 × 120 + 850 = 1,210; the discount of 10 is taken
        // as a fixed amount, giving 1,200.
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        PaymentConfirmActivity pay = toPayment(bill, "9822222222", "Arjun Rao", "10", R.id.rb_pay_cash);
        assertEquals("₹1,200.00", text(pay, R.id.tv_pay_grand_total));
        // 1,200 less 1,000 received leaves 200 outstanding, so the bill ends Partial.
        AppFlow.type(pay, R.id.et_amount_received, "1000");
        assertEquals("₹200.00", text(pay, R.id.tv_pay_outstanding));
        BillSuccessActivity success = confirmAndGenerate(pay);
        assertEquals("Partial", text(success, R.id.tv_success_status));
        assertEquals("Arjun Rao", text(success, R.id.tv_success_cust_name));

        Sale sale = onlySale();
        // Printing from the success screen saves the PDF under the stored sale's invoice number
        // and reports it in a toast.
        success.findViewById(R.id.btn_print_pdf).performClick();
        assertEquals("📁 Saved to Downloads: Invoice_" + sale.getInvoiceNumber() + ".pdf", ShadowToast.getTextOfLatestToast());
        assertEquals(1210.0, sale.getSubtotal(), 0.001);
        assertEquals(1200.0, sale.getTotalAmount(), 0.001);
        assertEquals(1000.0, sale.getAmountReceived(), 0.001);
        assertEquals(200.0, sale.getOutstandingBalance(), 0.001);
        // Stock falls by the quantities sold: 50 − 3 = 47 bulbs and 10 − 1 = 9 wires.
        assertEquals(47.0, db("products/" + ledId + "/stockQuantity").getValue(Double.class), 0.001);
        assertEquals(9.0, db("products/" + wireId + "/stockQuantity").getValue(Double.class), 0.001);
        // Movements are filtered to type SALE; each product line must give exactly one, tied to
        // this sale, not one per unit.
        List<StockMovement> saleMoves = new ArrayList<>();
        for (DataSnapshot m : db("stockMovements").getChildren()) {
            StockMovement move = m.getValue(StockMovement.class);
            if ("SALE".equals(move.getReferenceType())) saleMoves.add(move);
        }
        assertEquals(2, saleMoves.size());
        for (StockMovement move : saleMoves) {
            assertEquals(sale.getSaleId(), move.getReferenceId());
            // The change is −3 for the bulb line and −1 for the wire line.
            assertEquals(move.getProductId().equals(ledId) ? -3.0 : -1.0, move.getQuantityChange(), 0.001);
        }
        // Only the 200 left unpaid goes on Arjun's balance, with a single INVOICE ledger entry for
        // that amount.
        Customer arjun = db("customers/" + sale.getCustomerId()).getValue(Customer.class);
        assertEquals("9822222222", arjun.getPhone());
        assertEquals(200.0, arjun.getCurrentBalance(), 0.001);
        CustomerLedgerEntry entry = onlyChild(db("customerLedger/" + sale.getCustomerId())).getValue(CustomerLedgerEntry.class);
        assertEquals("INVOICE", entry.getTransactionType());
        assertEquals(200.0, entry.getAmount(), 0.001);
        assertEquals(sale.getSaleId(), entry.getReferenceId());

        success.findViewById(R.id.btn_go_dashboard).performClick();
        MainActivity dashboard = AppFlow.next(MainActivity.class);
        // Today's sales are 1,200 over one bill; the dues figure is 200, and Meena's −50 credit
        // does not lower it.
        assertEquals("₹1,200.00", text(dashboard, R.id.tv_today_sales_amount));
        assertEquals("1", text(dashboard, R.id.tv_today_bills_count));
        assertEquals("₹200.00", text(dashboard, R.id.tv_customer_udhaar_amount));
    }

    @Test
    public void fullyPaidBillLeavesNoDuesAndUdhaarBillAddsTheWholeTotalToTheBalance() {
        main.findViewById(R.id.btn_quick_create_bill).performClick();
        CreateBillActivity bill = AppFlow.next(CreateBillActivity.class);
        plus(bill, LED, 1);
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        // No discount is typed; the exact preset fills in the whole total, so the label reads as
        // change to return and nothing is left due.
        PaymentConfirmActivity pay = toPayment(bill, "9833333333", "Counter Buyer", null, R.id.rb_pay_cash);
        pay.findViewById(R.id.btn_preset_exact).performClick();
        assertEquals("Cash Change to Return", text(pay, R.id.tv_pay_outstanding_label));
        BillSuccessActivity success = confirmAndGenerate(pay);
        assertEquals("Paid", text(success, R.id.tv_success_status));
        // A fully paid bill leaves 0 on the new customer's balance and writes no ledger entry at
        // all.
        Sale paid = onlySale();
        assertEquals(0.0, paid.getOutstandingBalance(), 0.001);
        assertEquals(0.0, db("customers/" + paid.getCustomerId()).getValue(Customer.class).getCurrentBalance(), 0.001);
        assertFalse(db("customerLedger/" + paid.getCustomerId()).exists());

        // Udhaar with GST to the customer in credit: the whole total goes on her balance.
        success.findViewById(R.id.btn_create_another_bill).performClick();
        // A fresh bill screen from the success screen's create another button.
        bill = AppFlow.next(CreateBillActivity.class);
        plus(bill, WIRE, 1);
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        // Typing Meena's saved phone finds her, fills her name and shows her −50 credit on the
        // badge.
        AppFlow.type(bill, R.id.et_step2_cust_phone, "9811111111");
        assertEquals("✓ Found (Udhaar: -₹50.00)", text(bill, R.id.tv_step2_cust_status_badge));
        assertEquals("Meena Gupta", text(bill, R.id.et_step2_cust_name));
        bill.findViewById(R.id.btn_step2_next).performClick();
        // Tax is switched on at step 3; back then returns to step 2, so toPayment can press its
        // next button with the customer already filled.
        bill.findViewById(R.id.switch_tax).performClick();
        bill.findViewById(R.id.btn_back).performClick();
        assertEquals("Tax (GST)", text(bill, R.id.tv_summary_tax_label));
        // 850 plus 153 tax makes 1,003; on Udhaar the whole of it stays outstanding.
        assertEquals("₹153.00", text(bill, R.id.tv_summary_tax_amount));
        assertEquals("₹1,003.00", text(bill, R.id.tv_summary_grand_total));
        pay = toPayment(bill, null, null, null, R.id.rb_pay_udhaar);
        assertEquals("₹1,003.00", text(pay, R.id.tv_pay_outstanding));
        success = confirmAndGenerate(pay);
        assertEquals("Unpaid", text(success, R.id.tv_success_status));

        // Two sales exist now, so Meena's id is found through the sale's customer name snapshot.
        String meenaId = null;
        for (DataSnapshot s : db("sales").getChildren()) {
            Sale sale = s.getValue(Sale.class);
            if ("Meena Gupta".equals(sale.getCustomerNameSnapshot())) meenaId = sale.getCustomerId();
        }
        // −50 + 1,003 = 953; the ledger keeps the opening balance and the invoice, each with the
        // balance after it.
        assertEquals(953.0, db("customers/" + meenaId).getValue(Customer.class).getCurrentBalance(), 0.001);
        List<String> types = new ArrayList<>();
        for (DataSnapshot e : db("customerLedger/" + meenaId).getChildren()) {
            CustomerLedgerEntry entry = e.getValue(CustomerLedgerEntry.class);
            types.add(entry.getTransactionType() + " " + entry.getAmount() + " -> " + entry.getBalanceAfter());
        }
        assertEquals(List.of("OPENING_BALANCE -50.0 -> -50.0", "INVOICE 1003.0 -> 953.0"), types);
    }

    // Back from step 3 and on again: the new customer is saved once and the bill is hers. A phone
    // saved elsewhere since the screen loaded its customers is refused, and the bill waits on step 2.
    @Test
    public void newCustomerIsSavedOnceAndARefusedSaveHoldsTheBill() {
        // Going back from step 3 and on again passes step 2 twice; a count of 2 customers, Meena
        // and Arjun, shows no second copy was saved.
        CreateBillActivity bill = bulbToArjunAtStep3();
        bill.findViewById(R.id.btn_back).performClick();
        BillSuccessActivity success = confirmAndGenerate(toPayment(bill, null, null, null, R.id.rb_pay_udhaar));
        Sale sale = onlySale();
        assertEquals(2, db("customers").getChildrenCount());
        Customer arjun = db("customers/" + sale.getCustomerId()).getValue(Customer.class);
        assertEquals("9822222222", arjun.getPhone());
        // Udhaar with nothing received puts the whole 120 on his balance.
        assertEquals(120.0, arjun.getCurrentBalance(), 0.001);

        success.findViewById(R.id.btn_create_another_bill).performClick();
        bill = AppFlow.next(CreateBillActivity.class);
        // Kiran is seeded only after the new bill screen opened; the save on step 2 is then
        // refused with the repository's duplicate message, shown in the toast.
        seedCustomer("Kiran Das", "9844444444", 0);
        plus(bill, LED, 1);
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        AppFlow.type(bill, R.id.et_step2_cust_phone, "9844444444");
        AppFlow.type(bill, R.id.et_step2_cust_name, "Kiran");
        bill.findViewById(R.id.btn_step2_next).performClick();
        AppFlow.idle();
        assertEquals("Customer not saved: Duplicate Customer: Phone number 9844444444 is already registered for Kiran Das",
                ShadowToast.getTextOfLatestToast());
        // The step 2 next button is still found, so the screen did not move on to step 3.
        assertNotNull("back on step 2", bill.findViewById(R.id.btn_step2_next));
    }

    // Two counters sell the same bulb on credit to the same customer at the same moment: each sale
    // lowers the stock and adds only its own dues, whichever repository stores it.
    @Test
    public void salesStoredAtOnceEachLowerStockAndAddTheirDues() {
        // Meena's key is found by matching her phone field.
        String meenaId = null;
        for (DataSnapshot c : db("customers").getChildren()) {
            if ("9811111111".equals(c.child("phone").getValue())) meenaId = c.getKey();
        }
        // Both callbacks fail the test on any error, and both submissions start before
        // AppFlow.idle(), so their database work runs together.
        BillingRepository billing = new BillingRepository(main);
        BillingRepository.ActionCallback stored = new BillingRepository.ActionCallback() {
            @Override
            public void onSuccess(String message, Sale createdSale) {
            }

            @Override
            public void onError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        };
        // 2 and then 3 bulbs unpaid: stock 50 − 5 = 45, balance −50 + 240 + 360 = 550, and the
        // ledger holds the opening entry and two invoices.
        billing.submitCompletedBill(creditSale(meenaId, 2, 0), stored);
        billing.submitCompletedBill(creditSale(meenaId, 3, 0), stored);
        AppFlow.idle();
        assertEquals(45.0, db("products/" + ledId + "/stockQuantity").getValue(Double.class), 0.001);
        assertEquals(550.0, db("customers/" + meenaId + "/currentBalance").getValue(Double.class), 0.001);
        assertEquals(3, db("customerLedger/" + meenaId).getChildrenCount());

        // The dashboard repository's sale path is checked the same way on top of those figures.
        DashboardRepository dashboard = new DashboardRepository(main);
        DashboardRepository.ActionCallback created = new DashboardRepository.ActionCallback() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        };
        // One bulb each with 100 and 20 received leaves dues of 20 and 100: stock 45 − 2 = 43 and
        // balance 550 + 120 = 670.
        dashboard.createNewSale(creditSale(meenaId, 1, 100), created);
        dashboard.createNewSale(creditSale(meenaId, 1, 20), created);
        AppFlow.idle();
        assertEquals(43.0, db("products/" + ledId + "/stockQuantity").getValue(Double.class), 0.001);
        assertEquals(550.0 + 20 + 100, db("customers/" + meenaId + "/currentBalance").getValue(Double.class), 0.001);
    }

    @Test
    public void emptyCartShortPhoneAndMissingNameAreRefused() {
        main.findViewById(R.id.btn_quick_create_bill).performClick();
        CreateBillActivity bill = AppFlow.next(CreateBillActivity.class);
        // Opening the cart step with nothing in it is refused with a toast.
        bill.findViewById(R.id.btn_step_cart).performClick();
        assertEquals("Cart is empty. Add items first.", ShadowToast.getTextOfLatestToast());

        // Cleared in step 2: back on step 1 the row shows 0 again and the cart stays closed.
        plus(bill, LED, 2);
        assertEquals("2", qtyInStep1(bill, LED));
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        bill.findViewById(R.id.btn_clear_cart).performClick();
        assertEquals("0", qtyInStep1(bill, LED));
        assertEquals(View.GONE, bill.findViewById(R.id.card_step1_view_cart).getVisibility());
        // Clearing toasts makes sure the next assertion sees a new toast and not the first one
        // again.
        ShadowToast.reset();
        bill.findViewById(R.id.btn_step_cart).performClick();
        assertEquals("Cart is empty. Add items first.", ShadowToast.getTextOfLatestToast());

        plus(bill, LED, 1);
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        // Nine digits fail the phone check; the field gets its own error text besides the toast.
        AppFlow.type(bill, R.id.et_step2_cust_phone, "981234567");
        AppFlow.type(bill, R.id.et_step2_cust_name, "Asha");
        bill.findViewById(R.id.btn_step2_next).performClick();
        assertEquals("Please enter 10-digit customer mobile number", ShadowToast.getTextOfLatestToast());
        assertEquals("Enter 10-digit mobile number", ((EditText) bill.findViewById(R.id.et_step2_cust_phone)).getError().toString());

        AppFlow.type(bill, R.id.et_step2_cust_phone, "9812345678");
        // A valid phone with an empty name is refused as well, after the pending work has run.
        AppFlow.type(bill, R.id.et_step2_cust_name, "");
        bill.findViewById(R.id.btn_step2_next).performClick();
        AppFlow.idle();
        assertEquals("Please enter customer full name", ShadowToast.getTextOfLatestToast());
        assertEquals("Customer name is required", ((EditText) bill.findViewById(R.id.et_step2_cust_name)).getError().toString());
        assertNotNull("still on step 2", bill.findViewById(R.id.btn_step2_next));
        // Only the seeded Meena exists, and no sale was written.
        assertEquals(1, db("customers").getChildrenCount());
        assertFalse(db("sales").exists());
    }

    @Test
    public void expiredTrialRefusesTheBill() {
        // Time has passed: the device's own trial (started when the shop trial ran out) is over too.
        long day = 24L * 3600 * 1000;
        // The device record and the shop's trial membership both started eight days ago and ended
        // a day ago; the membership status still reads ACTIVE, and only its end time is past.
        long now = System.currentTimeMillis();
        Map<String, Object> device = new HashMap<>();
        device.put("firstInstallTime", now - 8 * day);
        device.put("trialExpiryTime", now - day);
        // The device entry is keyed by the hardware id and names this shop.
        device.put("shopId", AppLockSecurityUtils.getShopId(main));
        FirebaseDatabase.getInstance().getReference("devices")
                .child(AppLockSecurityUtils.getHardwareDeviceId(main)).setValue(device);
        shopRef().child("membership").setValue(
                new MembershipInfo("plan_trial", "7-Day Free Trial", "ACTIVE", 0.0, now - 8 * day, now - day));
        AppFlow.idle();

        // Billing is opened here from the bottom navigation rather than the quick button.
        main.findViewById(R.id.nav_item_billing).performClick();
        CreateBillActivity bill = AppFlow.next(CreateBillActivity.class);
        plus(bill, LED, 1);
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        PaymentConfirmActivity pay = toPayment(bill, "9811111111", null, null, R.id.rb_pay_cash);
        pay.findViewById(R.id.btn_confirm_bill).performClick();
        ConfirmBillActivity confirm = AppFlow.next(ConfirmBillActivity.class);
        confirm.findViewById(R.id.btn_generate_final_bill).performClick();
        AppFlow.idle();

        // Generating is refused with a toast; the button is enabled again, the confirm screen
        // stays open, and neither a sale nor a stock change is written.
        assertEquals("Cannot generate bill: Your 7-day free trial on this device has expired. Purchase a plan to continue.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.findViewById(R.id.btn_generate_final_bill).isEnabled());
        assertFalse(confirm.isFinishing());
        assertFalse(db("sales").exists());
        assertEquals(50.0, db("products/" + ledId + "/stockQuantity").getValue(Double.class), 0.001);
    }

    @Test
    public void invoicePreviewShowsShopAndPaymentDetailsAndIsEditedPrintedAndShared() throws Exception {
        // Payment details stored in the shop's settings must appear on the invoice preview.
        Map<String, Object> payment = new HashMap<>();
        payment.put("upiId", "sharma@upi");
        payment.put("bankName", "SBI");
        payment.put("bankAccountNo", "30112233445");
        payment.put("bankIfsc", "SBIN0001234");
        shopRef().child("settings").child("payment").setValue(payment);
        // One bulb with 100 received in cash leaves 20 due, so the preview shows PARTIAL.
        BillSuccessActivity success = quickBill(LED, "9822222222", "Arjun Rao", R.id.rb_pay_cash, "100");
        success.findViewById(R.id.btn_go_dashboard).performClick();
        MainActivity dashboard = AppFlow.next(MainActivity.class);
        RecyclerView recent = dashboard.findViewById(R.id.rv_recent_bills);
        // The dashboard's recent bills list must be laid out before its first row exists to click;
        // position 0 is the only sale.
        AppFlow.laidOut(recent);
        recent.findViewHolderForAdapterPosition(0).itemView.performClick();
        InvoicePreviewActivity preview = AppFlow.next(InvoicePreviewActivity.class);

        String inv = onlySale().getInvoiceNumber();
        assertEquals("Sharma Electricals", text(preview, R.id.tv_preview_shop_name));
        assertEquals("Prop: Ravi Sharma", text(preview, R.id.tv_preview_shop_owner));
        assertEquals("Invoice #: " + inv, text(preview, R.id.tv_preview_inv_no));
        assertEquals("Arjun Rao", text(preview, R.id.tv_preview_cust_name));
        assertEquals("Status: PARTIAL", text(preview, R.id.tv_preview_status_badge));
        assertEquals(LED, text(row(preview, R.id.rv_preview_items, R.id.tv_item_name, LED), R.id.tv_item_name));
        assertTrue(text(preview, R.id.tv_preview_paid_return).endsWith("Remaining Dues: ₹20.00"));
        assertEquals("UPI ID: sharma@upi (GPay / PhonePe / Paytm)", text(preview, R.id.tv_preview_bank_upi));
        assertEquals("Bank: SBI • A/C: 30112233445", text(preview, R.id.tv_preview_bank_ac));

        // Edit: the rest is paid by UPI.
        preview.findViewById(R.id.btn_edit_invoice).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_edit_amount_received)).setText("120");
        // Received is set to 120, the full total, and the method to UPI; the sale becomes Paid
        // with nothing outstanding.
        edit.findViewById(R.id.rb_edit_upi).performClick();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertEquals("Status: PAID", text(preview, R.id.tv_preview_status_badge));
        Sale edited = onlySale();
        assertEquals("Paid", edited.getPaymentStatus());
        assertEquals("UPI", edited.getPaymentMethod());
        assertEquals(0.0, edited.getOutstandingBalance(), 0.001);

        // Print: the PDF file is written, then the print job is handed to the system.
        preview.findViewById(R.id.btn_preview_print).performClick();
        assertEquals("📁 Saved to Downloads: Invoice_" + inv + ".pdf", ShadowToast.getTextOfLatestToast());
        // The file lies in a Fentevan_Invoices folder inside the public Download directory, which
        // setUp placed inside external storage.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Fentevan_Invoices/Invoice_" + inv + ".pdf");
        String pdfText = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        // Read as ASCII, the file must start with the PDF header and end with the end-of-file
        // marker; parentheses inside text are escaped with backslashes, as PDF string literals
        // need.
        assertTrue(pdfText.startsWith("%PDF-1.4") && pdfText.endsWith("%%EOF\n"));
        assertTrue(pdfText.contains("(Invoice No: " + inv + ")"));
        assertTrue(pdfText.contains("(Sharma Electricals \\(Prop: Ravi Sharma\\)"));
        assertTrue(pdfText.contains("(Status: PAID  \\(UPI\\))"));

        // Share: the PDF goes to WhatsApp through the FileProvider.
        preview.findViewById(R.id.btn_preview_whatsapp).performClick();
        // The share intent names WhatsApp's package and carries the PDF as a content URI from the
        // app's FileProvider, with the total and status in its message text.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("application/pdf", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.fentevan.electronic.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/Fentevan_Invoices/Invoice_" + inv + ".pdf"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("#" + inv + " total amount is ₹120.00 (Paid)"));

        // Without WhatsApp on the device, the system share sheet opens instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, Robolectric starts only intents that something resolves, so
        // the WhatsApp intent fails; only the chooser is given a resolver.
        Intent chooserTarget = new Intent(Intent.ACTION_CHOOSER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(chooserTarget, new android.content.pm.ResolveInfo());
        preview.findViewById(R.id.btn_preview_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped intent names no package and carries the same URI as the WhatsApp share.
        assertNull(inner.getPackage());
        assertEquals(uri, inner.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // A 3% discount on a bulb is 3.60: editing the invoice without touching it keeps it. A long
    // bill's rows run on to a second page, and the totals stay clear of the footer.
    @Test
    public void invoiceEditKeepsAFractionalDiscountAndALongBillTakesTwoPages() throws Exception {
        CreateBillActivity bill = bulbToArjunAtStep3();
        // Percent mode: 3% of 120 is 3.60, leaving 116.40, which the exact preset pays in full.
        bill.findViewById(R.id.btn_disc_percent).performClick();
        AppFlow.type(bill, R.id.et_discount_value, "3");
        bill.findViewById(R.id.btn_step3_next).performClick();
        PaymentConfirmActivity pay = AppFlow.next(PaymentConfirmActivity.class);
        pay.findViewById(R.id.btn_preset_exact).performClick();
        confirmAndGenerate(pay);
        assertEquals(3.6, onlySale().getDiscount(), 0.001);
        // The preview is opened directly with the stored sale as EXTRA_SALE rather than from the
        // recent bills list.
        InvoicePreviewActivity preview = AppFlow.open(InvoicePreviewActivity.class,
                new Intent(main, InvoicePreviewActivity.class).putExtra("EXTRA_SALE", onlySale()));
        preview.findViewById(R.id.btn_edit_invoice).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the method is changed; the discount must stay 3.6 and the total 116.4.
        edit.findViewById(R.id.rb_edit_upi).performClick();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        Sale edited = onlySale();
        assertEquals("UPI", edited.getPaymentMethod());
        assertEquals(3.6, edited.getDiscount(), 0.001);
        assertEquals(116.4, edited.getTotalAmount(), 0.001);
        assertEquals("Paid", edited.getPaymentStatus());

        List<SaleItem> items = new ArrayList<>();
        // Fifteen single-bulb lines make 15 × 120 = 1,800.
        for (int i = 1; i <= 15; i++) items.add(new SaleItem(ledId, LED, 1, 120, 96));
        Sale longBill = new Sale(null, "ZE-LONG", null, "Arjun Rao", "", 1800, 0, "FIXED", 0, 0, 1800,
                1800, 0, "Cash", "Paid", "", "", items);
        String pdf = new String(Files.readAllBytes(InvoicePdfGenerator.generateInvoicePdf(main, longBill, null).toPath()),
                StandardCharsets.US_ASCII);
        // "/Count 2" in the page tree shows the rows ran on to a second page.
        assertTrue(pdf.contains("/Count 2"));
        // The number captured before "Td (Grand Total:)" is the y of that text; PDF y grows
        // upward, and the assertion keeps 842 minus that y below 620.
        java.util.regex.Matcher grandTotal = java.util.regex.Pattern.compile("([0-9.]+) Td \\(Grand Total:\\)").matcher(pdf);
        assertTrue(grandTotal.find());
        assertTrue("Grand Total drawn over the footer", 842 - Double.parseDouble(grandTotal.group(1)) < 620);
    }

    @Test
    public void recentBillsListsTheSalesAndOpensTheInvoice() {
        // First bill: one bulb to Arjun in cash with no amount typed; the list shows it Paid at
        // 120.
        BillSuccessActivity success = quickBill(LED, "9822222222", "Arjun Rao", R.id.rb_pay_cash, null);
        success.findViewById(R.id.btn_create_another_bill).performClick();
        CreateBillActivity bill = AppFlow.next(CreateBillActivity.class);
        plus(bill, WIRE, 1);
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        // Second bill: one wire on Udhaar to Meena, shown Unpaid at 850.
        success = confirmAndGenerate(toPayment(bill, "9811111111", null, null, R.id.rb_pay_udhaar));
        success.findViewById(R.id.btn_go_dashboard).performClick();
        MainActivity dashboard = AppFlow.next(MainActivity.class);

        dashboard.findViewById(R.id.btn_quick_bill_history).performClick();
        RecentBillsActivity recent = AppFlow.next(RecentBillsActivity.class);
        // Both sales appear; rows are found by customer name, since their order is not asserted.
        assertEquals(2, ((RecyclerView) recent.findViewById(R.id.rv_all_recent_bills)).getAdapter().getItemCount());
        View arjun = row(recent, R.id.rv_all_recent_bills, R.id.tv_bill_customer_name, "Arjun Rao");
        assertEquals("₹120.00", text(arjun, R.id.tv_bill_amount));
        assertEquals("Paid", text(arjun, R.id.tv_bill_status_badge));
        View meena = row(recent, R.id.rv_all_recent_bills, R.id.tv_bill_customer_name, "Meena Gupta");
        assertEquals("₹850.00", text(meena, R.id.tv_bill_amount));
        assertEquals("Unpaid", text(meena, R.id.tv_bill_status_badge));

        // Tapping Meena's row opens her invoice with her phone and the unpaid total.
        meena.performClick();
        InvoicePreviewActivity preview = AppFlow.next(InvoicePreviewActivity.class);
        assertEquals("Meena Gupta", text(preview, R.id.tv_preview_cust_name));
        assertEquals("Mob: 9811111111", text(preview, R.id.tv_preview_cust_phone));
        assertEquals("Status: UNPAID", text(preview, R.id.tv_preview_status_badge));
        assertEquals("Grand Total: ₹850.00", text(preview, R.id.tv_preview_grand_total));
    }

    // Nothing in the app starts these screens yet; opened over a real cart, each does its part.
    @Test
    public void heldBillShowsTheCartAndSaveCustomerSetsTheBillsCustomer() {
        main.findViewById(R.id.btn_quick_create_bill).performClick();
        CreateBillActivity bill = AppFlow.next(CreateBillActivity.class);
        plus(bill, LED, 2);
        plus(bill, WIRE, 1);
        // The parked screen reads the live cart: two distinct products at 2 × 120 + 850 = 1,090,
        // and a hold number of HLD and nine digits.
        ParkBillSuccessActivity parked = AppFlow.open(ParkBillSuccessActivity.class, new Intent(bill, ParkBillSuccessActivity.class));
        assertTrue(text(parked, R.id.tv_parked_hold_no).matches("HLD\\d{9}"));
        assertFalse(text(parked, R.id.tv_parked_date).isEmpty());
        assertEquals("2 Items", text(parked, R.id.tv_parked_items_count));
        assertEquals("₹1,090.00", text(parked, R.id.tv_parked_total));
        parked.findViewById(R.id.btn_view_hold_bills).performClick();
        HoldBillActivity hold = AppFlow.next(HoldBillActivity.class);
        hold.findViewById(R.id.btn_back).performClick();
        assertTrue(hold.isFinishing());

        // Submitting with no name sets an error on the name field, and the screen stays open.
        SaveCustomerActivity save = AppFlow.open(SaveCustomerActivity.class, new Intent(bill, SaveCustomerActivity.class));
        save.findViewById(R.id.btn_submit_save_customer).performClick();
        assertEquals("Customer name is required", ((EditText) save.findViewById(R.id.et_save_cust_name)).getError().toString());
        // The name is stored trimmed; the saved customer becomes the cart's selected customer, and
        // its phone and address are stored under its id.
        AppFlow.type(save, R.id.et_save_cust_name, "  Suresh Yadav ");
        AppFlow.type(save, R.id.et_save_cust_phone, "9833333333");
        AppFlow.type(save, R.id.et_save_cust_address, "7 Mill Lane");
        save.findViewById(R.id.btn_submit_save_customer).performClick();
        AppFlow.idle();
        assertTrue(save.isFinishing());
        Customer chosen = BillingCart.getInstance().getSelectedCustomer();
        assertEquals("Suresh Yadav", chosen.getName());
        assertEquals("9833333333", AppFlow.snapshot(AppFlow.shopRef().child("customers").child(chosen.getCustomerId()).child("phone")).getValue());
        assertEquals("7 Mill Lane", AppFlow.snapshot(AppFlow.shopRef().child("customers").child(chosen.getCustomerId()).child("address")).getValue());
    }

    // --- the app's own screens, step by step ---

    /** Dashboard -> create bill -> one product -> customer -> payment -> confirm -> success. */
    private BillSuccessActivity quickBill(String product, String phone, String name, int methodId, String received) {
        // A null received leaves the amount field as the payment screen sets it.
        main.findViewById(R.id.btn_quick_create_bill).performClick();
        CreateBillActivity bill = AppFlow.next(CreateBillActivity.class);
        plus(bill, product, 1);
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        PaymentConfirmActivity pay = toPayment(bill, phone, name, null, methodId);
        if (received != null) AppFlow.type(pay, R.id.et_amount_received, received);
        return confirmAndGenerate(pay);
    }

    /** Dashboard -> create bill -> one bulb -> new customer Arjun Rao -> step 3. */
    private CreateBillActivity bulbToArjunAtStep3() {
        main.findViewById(R.id.btn_quick_create_bill).performClick();
        CreateBillActivity bill = AppFlow.next(CreateBillActivity.class);
        plus(bill, LED, 1);
        bill.findViewById(R.id.card_step1_view_cart).performClick();
        AppFlow.type(bill, R.id.et_step2_cust_phone, "9822222222");
        AppFlow.type(bill, R.id.et_step2_cust_name, "Arjun Rao");
        bill.findViewById(R.id.btn_step2_next).performClick();
        // Idles so the work started by step 2's next button has run before the caller uses step 3.
        AppFlow.idle();
        return bill;
    }

    /** From step 2: customer (null keeps what is there), step 3 discount and method, on to payment. */
    private static PaymentConfirmActivity toPayment(CreateBillActivity bill, String phone, String name,
                                                    String discount, int methodId) {
        // A null phone or name leaves the field as typed or filled earlier; the idle after next
        // lets the customer lookup or save finish before step 3 is used.
        if (phone != null) AppFlow.type(bill, R.id.et_step2_cust_phone, phone);
        if (name != null) AppFlow.type(bill, R.id.et_step2_cust_name, name);
        bill.findViewById(R.id.btn_step2_next).performClick();
        AppFlow.idle();
        // A null discount leaves the field untouched; methodId is the payment method radio button
        // to click.
        if (discount != null) AppFlow.type(bill, R.id.et_discount_value, discount);
        bill.findViewById(methodId).performClick();
        bill.findViewById(R.id.btn_step3_next).performClick();
        return AppFlow.next(PaymentConfirmActivity.class);
    }

    private static BillSuccessActivity confirmAndGenerate(PaymentConfirmActivity pay) {
        // Idling after generate lets the sale's database writes finish before the success screen
        // is taken, so callers can read the sale at once.
        pay.findViewById(R.id.btn_confirm_bill).performClick();
        ConfirmBillActivity confirm = AppFlow.next(ConfirmBillActivity.class);
        confirm.findViewById(R.id.btn_generate_final_bill).performClick();
        AppFlow.idle();
        return AppFlow.next(BillSuccessActivity.class);
    }

    private static void plus(CreateBillActivity bill, String product, int times) {
        // Each click adds one unit through the product's step 1 row.
        for (int i = 0; i < times; i++) {
            row(bill, R.id.rv_step1_products, R.id.tv_bill_prod_name, product).findViewById(R.id.btn_add_to_cart).performClick();
        }
    }

    private static int productRows(CreateBillActivity bill) {
        // Counts adapter items, not laid-out children, so rows off screen are included.
        return ((RecyclerView) bill.findViewById(R.id.rv_step1_products)).getAdapter().getItemCount();
    }

    private static String qtyInStep1(CreateBillActivity bill, String product) {
        return text(row(bill, R.id.rv_step1_products, R.id.tv_bill_prod_name, product), R.id.tv_qty_count);
    }

    private static View row(Activity activity, int listId, int textId, String text) {
        // Only laid-out children are searched, so the row must be among those shown after layout;
        // no match fails the test with the text sought.
        RecyclerView list = activity.findViewById(listId);
        AppFlow.laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (text.equals(text(child, textId))) return child;
        }
        throw new AssertionError("no row " + text);
    }

    // --- seeding through the app's repositories, and reading the database back ---

    private String seedProduct(String name, String sku, String category, double price, double stock) {
        // Brand, unit, the 5 and the 0.8 price factor are the same for every seed; only name, SKU,
        // category, price and stock vary.
        Product product = new Product(null, name, sku, "Havells", stock, "Pcs", 5, price * 0.8, price);
        product.setCategoryNameSnapshot(category);
        List<String> errors = new ArrayList<>();
        // Errors are collected and asserted empty after idle, since the callback can run after the
        // call returns.
        new ProductRepository(main).createProduct(product, stock, new ProductRepository.ActionCallback() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onError(String error) {
                errors.add(error);
            }
        });
        AppFlow.idle();
        assertEquals(List.of(), errors);
        // The id is read from the product object passed in, which the repository has filled by the
        // time the callback ran.
        return product.getProductId();
    }

    private void seedCustomer(String name, String phone, double openingBalance) {
        List<String> errors = new ArrayList<>();
        // The opening balance is passed apart from the Customer's own balance of 0; a negative
        // value puts the customer in credit, as Meena's −50 opening entry shows.
        new CustomerRepository(main).addCustomer(new Customer(null, name, phone, 0), openingBalance,
                new CustomerRepository.ActionCallback() {
                    @Override
                    public void onSuccess(String message) {
                    }

                    @Override
                    public void onError(String errorMessage) {
                        errors.add(errorMessage);
                    }
                });
        AppFlow.idle();
        assertEquals(List.of(), errors);
    }

    /** Bulbs sold to the customer, part paid: the rest is her due. */
    private Sale creditSale(String customerId, int bulbs, double received) {
        // Each bulb is 120; the due is total minus received, and the status is Partial when
        // anything was received, else Unpaid.
        List<SaleItem> items = new ArrayList<>();
        items.add(new SaleItem(ledId, LED, bulbs, 120, 96));
        double total = bulbs * 120;
        return new Sale(null, null, customerId, "Meena Gupta", "9811111111", total, 0, "FIXED", 0, 0, total,
                received, total - received, "Udhaar", received > 0 ? "Partial" : "Unpaid", "", "", items);
    }

    private com.google.firebase.database.DatabaseReference shopRef() {
        return AppFlow.shopRef();
    }

    private DataSnapshot db(String path) {
        // Paths are relative to the shop's node, such as "sales" or "customers/" followed by an
        // id.
        return AppFlow.snapshot(shopRef().child(path));
    }

    private static DataSnapshot onlyChild(DataSnapshot parent) {
        // Fails unless exactly one child exists, then returns it.
        assertEquals(1, parent.getChildrenCount());
        return parent.getChildren().iterator().next();
    }

    private Sale onlySale() {
        // Fails unless the shop holds exactly one sale.
        return onlyChild(db("sales")).getValue(Sale.class);
    }
}
