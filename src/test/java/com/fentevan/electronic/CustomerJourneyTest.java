/*
 * Drives the customer screens end to end under Robolectric. Each test starts from a freshly
 * onboarded shop's dashboard and the customer list opened from it. It then clicks through the real
 * activities and checks two things: the views they render, and what CustomerRepository reads back
 * from the database. Customers are added through the add form, credit bills go through
 * BillingRepository, and stored customers and ledgers are fetched by phone through the repository.
 * AppFlow.idle() follows each action so that pending asynchronous writes and callbacks finish
 * before anything is asserted. The single `list` activity stays open for the whole test, so its
 * rows and totals reflect every change.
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
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.database.DatabaseReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J17-J22: customers, their balance, ledger and purchase history. */
@RunWith(RobolectricTestRunner.class)
public class CustomerJourneyTest {

    /**
     * The onboarded dashboard; besides its navigation buttons it is the Context every repository
     * in the helpers is built with.
     */
    private MainActivity dashboard;
    /**
     * The customer list that add(), names() and rowText() work on; tests read it again after other
     * screens finish to see refreshed totals.
     */
    private CustomerListActivity list;

    @Before
    public void setUp() {
        // Resets through AppFlow before onboarding, so each test begins with the one onboarded
        // shop it assumes.
        AppFlow.reset();
        dashboard = AppFlow.onboardNewShop("Verma Electric House", "Sunil Verma", "9811122233");
        dashboard.findViewById(R.id.btn_quick_customers).performClick();
        // Takes the CustomerListActivity started by the quick-customers click on the dashboard.
        list = AppFlow.next(CustomerListActivity.class);
    }

    @Test
    public void customerListSearchesFiltersSortsAndTotals() {
        // J17, this time through the bottom navigation.
        dashboard.findViewById(R.id.nav_item_customers).performClick();
        list = AppFlow.next(CustomerListActivity.class);
        // With no customers yet, the empty-state layout is shown.
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_empty_customers).getVisibility());
        // Three customer types with balances 250, none and 1500; add() spaces them in time, so
        // their creation order is known.
        add("Anil Kumar", "9000000001", R.id.rb_type_udhaar, "250");
        add("Zoya Khan", "9000000002", R.id.rb_type_regular, "");
        add("Bharat Lal", "9000000003", R.id.rb_type_walkin, "1500");

        // The total is 250 + 0 + 1500 = 1750. The empty opening balance counts as zero, and the
        // walk-in customer's balance counts even though its type is not Udhaar.
        assertEquals("₹1,750.00", text(list, R.id.tv_total_market_udhaar));
        assertEquals("3 Active Customers", text(list, R.id.tv_active_customers_count));
        // Without a sort choice, rows appear in the order the customers were created.
        assertEquals(List.of("Anil Kumar", "Zoya Khan", "Bharat Lal"), names());

        // The search matches part of a phone number: "0002" appears only in the second customer's
        // number.
        AppFlow.type(list, R.id.et_search_customer, "0002");
        assertEquals(List.of("Zoya Khan"), names());
        // Clears the search so that the chip filters below act on all three customers.
        AppFlow.type(list, R.id.et_search_customer, "");
        list.findViewById(R.id.chip_cust_walkin).performClick();
        assertEquals(List.of("Bharat Lal"), names());
        list.findViewById(R.id.chip_cust_udhaar).performClick(); // Udhaar type or a positive balance
        // The Regular customer has no balance, so neither rule admits it.
        assertEquals(List.of("Anil Kumar", "Bharat Lal"), names());
        // Goes back to all customers so that each sort option ranks the full list.
        list.findViewById(R.id.chip_cust_all).performClick();

        sheetOption(R.id.opt_sort_name_az);
        assertEquals(List.of("Anil Kumar", "Bharat Lal", "Zoya Khan"), names());
        sheetOption(R.id.opt_sort_highest_udhaar);
        // Highest udhaar ranks the balances 1500, 250 and 0.
        assertEquals(List.of("Bharat Lal", "Anil Kumar", "Zoya Khan"), names());
        sheetOption(R.id.opt_sort_newest);
        // Newest first is the reverse of creation order; this depends on the delays that add()
        // inserts between saves.
        assertEquals(List.of("Bharat Lal", "Zoya Khan", "Anil Kumar"), names());
        sheetOption(R.id.opt_filter_pending_only);
        // Only positive balances remain. They come back in creation order, not in the newest-first
        // order chosen just before.
        assertEquals(List.of("Anil Kumar", "Bharat Lal"), names());
        // The row label shows the balance with a rupee sign and two decimals.
        assertEquals("Udhaar: ₹250.00", rowText(0, R.id.tv_cust_udhaar));
    }

    @Test
    public void addWithOpeningBalanceAndPhotoThenEditKeepsBalanceAndHistory() throws Exception {
        // J18
        list.findViewById(R.id.btn_add_customer_header).performClick();
        // Opened from the list header, the form is in add mode.
        AddEditCustomerActivity form = AppFlow.next(AddEditCustomerActivity.class);
        assertEquals("Add New Customer", text(form, R.id.tv_cust_form_title));
        // The picker is started here, but its result is delivered only after the file exists, so
        // the form copies real bytes.
        form.findViewById(R.id.btn_pick_cust_photo).performClick();
        File photo = new File(form.getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        // The picker intent is taken from the form's own queue of activities started for a result.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        // The same start is also queued on the application. It is drained here so that later
        // started() calls get the next screen and not the picker.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Returns RESULT_OK with a file URI for the written cache file, just as a content picker
        // would.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        fillAndSave(form, "Meena Traders", "9123456780", R.id.rb_type_udhaar, "800");
        assertTrue(form.isFinishing());
        assertEquals("Customer 'Meena Traders' saved successfully!", ShadowToast.getTextOfLatestToast());

        Customer saved = stored("9123456780");
        assertEquals("Udhaar", saved.getCustomerType());
        assertEquals(800.0, saved.getCurrentBalance(), 0.001);
        // The photo is copied under the app's files directory in product_images instead of keeping
        // the cache path.
        assertTrue(saved.getImageUrl().startsWith(new File(form.getFilesDir(), "product_images").getPath()));
        // An opening balance of 800 produces exactly one ledger entry of that amount.
        List<CustomerLedgerEntry> ledger = ledger(saved);
        assertEquals(1, ledger.size());
        assertEquals("OPENING_BALANCE", ledger.get(0).getTransactionType());
        assertEquals(800.0, ledger.get(0).getAmount(), 0.001);

        // Moves the clock on so the payment made below gets a later timestamp than the opening
        // entry.
        later();
        ActivityController<CustomerDetailsActivity> details = openDetails(0);
        details.get().findViewById(R.id.btn_edit_cust_header).performClick();
        AddEditCustomerActivity edit = AppFlow.next(AddEditCustomerActivity.class);
        assertEquals("Edit Customer", text(edit, R.id.tv_cust_form_title));
        EditText opening = edit.findViewById(R.id.et_cust_opening_bal);
        // In edit mode the opening-balance field shows the stored balance and cannot be edited.
        assertEquals("800.0", opening.getText().toString());
        assertFalse(opening.isEnabled());
        AppFlow.type(edit, R.id.et_cust_address, "4 Station Road");
        // A payment taken on another screen while the form is open stays in the balance.
        new CustomerRepository(dashboard).recordCustomerPayment(saved.getCustomerId(), 300, "Cash", "", new CustomerRepository.ActionCallback() {
            @Override
            public void onSuccess(String message) {
            }

            @Override
            public void onError(String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        });
        // Waits until the payment is stored, so the balance is 800 - 300 = 500 before the edited
        // form is saved.
        AppFlow.idle();
        // The "5" typed into the disabled opening-balance field changes nothing. The balance
        // asserted below is still the 500 left after the payment.
        fillAndSave(edit, "Meena Traders & Sons", "9123456780", R.id.rb_type_regular, "5");
        assertTrue(edit.isFinishing());

        Customer edited = stored("9123456780");
        // The same customer id, creation time and image show that the save updated the existing
        // record instead of making a new one.
        assertEquals(saved.getCustomerId(), edited.getCustomerId());
        assertEquals("Meena Traders & Sons", edited.getName());
        assertEquals("Regular", edited.getCustomerType());
        assertEquals(500.0, edited.getCurrentBalance(), 0.001);
        assertEquals(saved.getCreatedAt(), edited.getCreatedAt());
        assertEquals(saved.getImageUrl(), edited.getImageUrl());
        // Two entries remain, the opening balance and the payment; editing the details adds none.
        assertEquals(2, ledger(edited).size());
        // The list still holds a single customer.
        assertEquals(1, names().size());
        // Pausing and resuming the details screen makes it show the edited name and address.
        details.pause().resume();
        AppFlow.idle();
        assertEquals("Meena Traders & Sons", text(details.get(), R.id.tv_det_name));
        assertEquals("4 Station Road", text(details.get(), R.id.tv_det_address));
    }

    @Test
    public void duplicatePhoneIsRefused() {
        add("Ravi Electricals", "9876500001", R.id.rb_type_regular, "");
        list.findViewById(R.id.btn_add_customer_header).performClick();
        AddEditCustomerActivity form = AppFlow.next(AddEditCustomerActivity.class);
        // The phone number matches an existing customer; the name and opening balance differ.
        fillAndSave(form, "Someone Else", "9876500001", R.id.rb_type_regular, "100");

        // The form stays open with its save button enabled, so the user can correct the number.
        assertFalse(form.isFinishing());
        assertEquals("Duplicate Customer: Phone number 9876500001 is already registered for Ravi Electricals",
                ShadowToast.getTextOfLatestToast());
        assertTrue(form.findViewById(R.id.btn_save_customer_form).isEnabled());
        assertEquals(List.of("Ravi Electricals"), names());
        // The refused opening balance of 100 is not counted, so the total stays at the first
        // customer's zero.
        assertEquals("₹0.00", text(list, R.id.tv_total_market_udhaar));
    }

    @Test
    public void detailsShowFiguresCallWhatsAppAndArchive() {
        // J19
        add("Kiran Stores", "9988776655", R.id.rb_type_udhaar, "600");
        add("Lata Devi", "9988776611", R.id.rb_type_regular, "150");
        // A 400 credit bill through BillingRepository raises this customer's balance from 600 to
        // 1000.
        sellOnCredit(stored("9988776655"), 400);

        // Row 0 is the first customer added, because rows follow creation order.
        ActivityController<CustomerDetailsActivity> controller = openDetails(0);
        CustomerDetailsActivity details = controller.get();
        assertEquals("Kiran Stores", text(details, R.id.tv_det_name));
        // The initials are the first letters of the two words of the name.
        assertEquals("KS", text(details, R.id.tv_det_initials));
        assertEquals("Udhaar", text(details, R.id.tv_det_type_badge));
        assertEquals("9988776655", text(details, R.id.tv_det_phone));
        // An empty address shows this placeholder text.
        assertEquals("Address not provided", text(details, R.id.tv_det_address));
        assertEquals("₹1,000.00", text(details, R.id.tv_det_udhaar_amount));
        // The one credit bill counts as one bill.
        assertEquals("1", text(details, R.id.tv_det_bills_count));

        details.findViewById(R.id.btn_action_call).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9988776655", dial.getDataString());
        details.findViewById(R.id.btn_action_whatsapp).performClick();
        // The WhatsApp action puts the country code 91 in front of the stored ten-digit number.
        assertEquals("https://api.whatsapp.com/send?phone=919988776655", started().getDataString());

        details.findViewById(R.id.btn_action_delete_cust).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming archives the customer: stored() still finds the record below, now flagged as
        // archived.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        assertTrue(details.isFinishing());
        assertTrue(stored("9988776655").isArchived());
        // Archived customers leave the list and its totals; only the other customer's 150 remains,
        // and one active customer is counted.
        assertEquals(List.of("Lata Devi"), names());
        assertEquals("₹150.00", text(list, R.id.tv_total_market_udhaar));
        assertEquals("1 Active Customers", text(list, R.id.tv_active_customers_count));
    }

    @Test
    public void receivePaymentLowersBalanceAndWritesPaymentEntry() {
        // J20
        add("Gupta Hardware", "9811100001", R.id.rb_type_udhaar, "1000");
        ActivityController<CustomerDetailsActivity> details = openDetails(0);
        details.get().findViewById(R.id.btn_action_receive_payment).performClick();
        ReceivePaymentActivity pay = AppFlow.next(ReceivePaymentActivity.class);
        assertEquals("Udhaar Balance: ₹1,000.00", text(pay, R.id.tv_pay_cust_balance));
        // The amount field is prefilled with the full balance, written as a plain double.
        assertEquals("1000.0", text(pay, R.id.et_receive_amount));

        // A zero amount is refused with a field error, and the screen stays open.
        AppFlow.type(pay, R.id.et_receive_amount, "0");
        pay.findViewById(R.id.btn_save_payment).performClick();
        AppFlow.idle();
        assertEquals("Amount must be greater than zero", ((EditText) pay.findViewById(R.id.et_receive_amount)).getError().toString());
        assertFalse(pay.isFinishing());

        // Makes the payment newer than the opening entry, so it is entry 0 of the newest-first
        // ledger.
        later();
        AppFlow.type(pay, R.id.et_receive_amount, "400");
        AppFlow.type(pay, R.id.et_receive_note, "Part payment");
        ((RadioGroup) pay.findViewById(R.id.rg_receive_method)).check(R.id.rb_method_upi);
        pay.findViewById(R.id.btn_save_payment).performClick();
        AppFlow.idle();
        assertTrue(pay.isFinishing());
        assertEquals("Payment of ₹400.00 recorded successfully!", ShadowToast.getTextOfLatestToast());

        Customer after = stored("9811100001");
        // 1000 - 400 = 600, which is also recorded as the entry's balance after the payment.
        assertEquals(600.0, after.getCurrentBalance(), 0.001);
        CustomerLedgerEntry entry = ledger(after).get(0);
        assertEquals("PAYMENT", entry.getTransactionType());
        assertEquals("UPI", entry.getPaymentMethod());
        assertEquals(400.0, entry.getAmount(), 0.001);
        assertEquals(600.0, entry.getBalanceAfter(), 0.001);
        assertEquals("Part payment", entry.getNotes());
        // After a refresh, the details screen and the list row both show the new balance.
        details.pause().resume();
        AppFlow.idle();
        assertEquals("₹600.00", text(details.get(), R.id.tv_det_udhaar_amount));
        assertEquals("Udhaar: ₹600.00", rowText(0, R.id.tv_cust_udhaar));
    }

    @Test
    public void paymentLargerThanBalanceStopsAtZero() {
        add("Sharma Light House", "9811100002", R.id.rb_type_udhaar, "300");
        ActivityController<CustomerDetailsActivity> details = openDetails(0);
        details.get().findViewById(R.id.btn_action_receive_payment).performClick();
        ReceivePaymentActivity pay = AppFlow.next(ReceivePaymentActivity.class);
        later();
        // Paying 500 against a balance of 300 leaves the balance at 0, not at -200.
        AppFlow.type(pay, R.id.et_receive_amount, "500");
        pay.findViewById(R.id.btn_save_payment).performClick();
        AppFlow.idle();
        assertTrue(pay.isFinishing());
        assertEquals(0.0, stored("9811100002").getCurrentBalance(), 0.001);

        details.pause().resume();
        AppFlow.idle();
        assertEquals("₹0.00", text(details.get(), R.id.tv_det_udhaar_amount));
        details.get().findViewById(R.id.btn_action_tx_history).performClick();
        CustomerTransactionsActivity tx = AppFlow.next(CustomerTransactionsActivity.class);
        assertEquals("Udhaar Balance: ₹0.00", text(tx, R.id.tv_tx_cust_balance));
        RecyclerView rv = tx.findViewById(R.id.rv_customer_ledger);
        // With no method chosen, the payment is recorded as Cash.
        assertEquals("Payment Received (Cash)", text(row(rv, 0), R.id.tv_ledger_title));
        // The ledger row shows the full 500 received, not the 300 that cleared the balance;
        // payments carry a "+" sign.
        assertEquals("+ ₹500.00", text(row(rv, 0), R.id.tv_ledger_amount));
        assertEquals("Opening Balance", text(row(rv, 1), R.id.tv_ledger_title));
        assertEquals("₹0.00", text(list, R.id.tv_total_market_udhaar));
    }

    @Test
    public void adjustBalanceUpAndDownWithReason() {
        // J21
        add("Noor Electric Works", "9811100003", R.id.rb_type_udhaar, "500");
        ActivityController<CustomerDetailsActivity> details = openDetails(0);

        details.get().findViewById(R.id.btn_action_adjust_balance).performClick();
        AdjustBalanceActivity adjust = AppFlow.next(AdjustBalanceActivity.class);
        assertEquals("Udhaar Balance: ₹500.00", text(adjust, R.id.tv_adj_cust_balance));
        // An amount with an empty reason is refused: the reason field shows an error and the
        // balance stays at 500.
        AppFlow.type(adjust, R.id.et_adj_amount, "250");
        adjust.findViewById(R.id.btn_save_adjustment).performClick();
        AppFlow.idle();
        assertEquals("Reason for adjustment is required", ((EditText) adjust.findViewById(R.id.et_adj_reason)).getError().toString());
        assertFalse(adjust.isFinishing());
        assertEquals(500.0, stored("9811100003").getCurrentBalance(), 0.001);

        later();
        ((RadioGroup) adjust.findViewById(R.id.rg_adj_type)).check(R.id.rb_adj_increase);
        AppFlow.type(adjust, R.id.et_adj_reason, "Old dues from register");
        adjust.findViewById(R.id.btn_save_adjustment).performClick();
        AppFlow.idle();
        assertTrue(adjust.isFinishing());
        assertEquals("Balance adjusted successfully! New Udhaar: ₹750.00", ShadowToast.getTextOfLatestToast());

        details.pause().resume();
        AppFlow.idle();
        details.get().findViewById(R.id.btn_action_adjust_balance).performClick();
        adjust = AppFlow.next(AdjustBalanceActivity.class);
        assertEquals("Udhaar Balance: ₹750.00", text(adjust, R.id.tv_adj_cust_balance));
        later();
        ((RadioGroup) adjust.findViewById(R.id.rg_adj_type)).check(R.id.rb_adj_decrease);
        AppFlow.type(adjust, R.id.et_adj_amount, "100");
        AppFlow.type(adjust, R.id.et_adj_reason, "Returned switch board");
        adjust.findViewById(R.id.btn_save_adjustment).performClick();
        AppFlow.idle();
        assertTrue(adjust.isFinishing());

        Customer after = stored("9811100003");
        assertEquals(650.0, after.getCurrentBalance(), 0.001);
        List<CustomerLedgerEntry> ledger = ledger(after);
        // The ledger holds the opening entry and two adjustments, newest first. The decrease is
        // stored as a negative amount, -100, together with its reason.
        assertEquals(3, ledger.size());
        assertEquals("ADJUSTMENT", ledger.get(0).getTransactionType());
        assertEquals(-100.0, ledger.get(0).getAmount(), 0.001);
        assertEquals("Returned switch board", ledger.get(0).getReason());
        assertEquals("ADJUSTMENT", ledger.get(1).getTransactionType());
        assertEquals(250.0, ledger.get(1).getAmount(), 0.001);
        assertEquals(750.0, ledger.get(1).getBalanceAfter(), 0.001);
    }

    @Test
    public void ledgerAndPurchaseHistoryOfACustomerWithABill() {
        // J22
        add("Deepak Fans Centre", "9811100004", R.id.rb_type_udhaar, "1000");
        // Makes the bill newer than the opening entry, so it comes first in the ledger.
        later();
        // 1000 opening + 1200 on credit = 2200.
        Sale sale = sellOnCredit(stored("9811100004"), 1200);
        // Older rows stored without a bill reference or a reason show the plain titles.
        Map<String, Object> invoice = new HashMap<>();
        invoice.put("transactionType", "INVOICE");
        invoice.put("amount", 40);
        // createdAt values of 2 and 1 millisecond are far older than the real entries, so these
        // rows sort last: the invoice at index 2 and the adjustment at index 3.
        invoice.put("createdAt", 2);
        Map<String, Object> adjustment = new HashMap<>();
        adjustment.put("transactionType", "ADJUSTMENT");
        adjustment.put("amount", 10);
        adjustment.put("createdAt", 1);
        // These rows are written straight under customerLedger/<customerId> in the shop's node,
        // not through the repository.
        DatabaseReference rows = AppFlow.shopRef().child("customerLedger").child(sale.getCustomerId());
        rows.child("old_invoice").setValue(invoice);
        rows.child("old_adjustment").setValue(adjustment);
        ActivityController<CustomerDetailsActivity> details = openDetails(0);

        details.get().findViewById(R.id.btn_action_tx_history).performClick();
        CustomerTransactionsActivity tx = AppFlow.next(CustomerTransactionsActivity.class);
        assertEquals("Deepak Fans Centre", text(tx, R.id.tv_tx_cust_name));
        assertEquals("Udhaar Balance: ₹2,200.00", text(tx, R.id.tv_tx_cust_balance));
        RecyclerView ledger = tx.findViewById(R.id.rv_customer_ledger);
        assertEquals(4, ledger.getAdapter().getItemCount());
        // An invoice row without a bill reference falls back to "#Bill" in its title.
        assertEquals("Invoice #Bill", text(row(ledger, 2), R.id.tv_ledger_title));
        assertEquals("Adjustment", text(row(ledger, 3), R.id.tv_ledger_title));
        assertEquals("Invoice #" + sale.getSaleId(), text(row(ledger, 0), R.id.tv_ledger_title));
        // The bill shows as "- ₹1,200.00" and the opening balance as "+ ₹1,000.00".
        assertEquals("- ₹1,200.00", text(row(ledger, 0), R.id.tv_ledger_amount));
        assertEquals("Opening Balance", text(row(ledger, 1), R.id.tv_ledger_title));
        assertEquals("+ ₹1,000.00", text(row(ledger, 1), R.id.tv_ledger_amount));

        details.get().findViewById(R.id.btn_action_purchase_history).performClick();
        CustomerPurchaseHistoryActivity history = AppFlow.next(CustomerPurchaseHistoryActivity.class);
        RecyclerView bills = history.findViewById(R.id.rv_customer_invoices);
        // Purchase history lists only the real bill; the hand-written invoice ledger row does not
        // appear there.
        assertEquals(1, bills.getAdapter().getItemCount());
        View bill = row(bills, 0);
        assertEquals(sale.getInvoiceNumber(), text(bill, R.id.tv_bill_invoice_no));
        assertEquals("₹1,200.00", text(bill, R.id.tv_bill_amount));
        assertEquals("Unpaid", text(bill, R.id.tv_bill_status_badge));
        // Tapping a bill starts the invoice preview with the Sale passed as the serializable extra
        // "EXTRA_SALE".
        bill.performClick();
        Intent preview = started();
        assertEquals(InvoicePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(sale.getSaleId(), ((Sale) preview.getSerializableExtra("EXTRA_SALE")).getSaleId());
    }

    // ---- helpers ----

    /** Time moves on between a shop owner's actions: the ledger and "newest" order read the (real) clock. */
    private static void later() {
        try {
            // Five milliseconds is enough to give the next write a different millisecond
            // timestamp.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Adds a customer through the list header form, always after later(), and fails unless the
     * form finished. A refused save therefore has to be made by hand, as duplicatePhoneIsRefused
     * does.
     */
    private void add(String name, String phone, int typeId, String openingBalance) {
        later();
        list.findViewById(R.id.btn_add_customer_header).performClick();
        AddEditCustomerActivity form = AppFlow.next(AddEditCustomerActivity.class);
        fillAndSave(form, name, phone, typeId, openingBalance);
        assertTrue(form.isFinishing());
    }

    /**
     * Fills every field and clicks save, then waits so the save and its toast finish; whether the
     * form closed is left for the caller to assert.
     */
    private static void fillAndSave(AddEditCustomerActivity form, String name, String phone, int typeId, String openingBalance) {
        AppFlow.type(form, R.id.et_cust_name, name);
        AppFlow.type(form, R.id.et_cust_phone, phone);
        ((RadioGroup) form.findViewById(R.id.rg_cust_type)).check(typeId);
        AppFlow.type(form, R.id.et_cust_opening_bal, openingBalance);
        form.findViewById(R.id.btn_save_customer_form).performClick();
        AppFlow.idle();
    }

    /** A bill on credit for this customer, written through the app's own BillingRepository. */
    private Sale sellOnCredit(Customer customer, double amount) {
        // One line item with quantity 1, the bill amount, and 0.8 times it as the fifth argument;
        // for 400 that is 320.
        List<SaleItem> items = new ArrayList<>(List.of(new SaleItem(null, "Ceiling Fan 1200mm", 1, amount, amount * 0.8)));
        // The ids start as null. The tests later read getInvoiceNumber() and getSaleId() from this
        // same object, so they rely on submitCompletedBill setting them.
        Sale sale = new Sale(null, null, customer.getCustomerId(), customer.getName(), amount, 0, amount, "Unpaid", items);
        // A one-element array lets the callback pass back either message; the equality check below
        // fails on an error message.
        String[] result = new String[1];
        new BillingRepository(dashboard).submitCompletedBill(sale, new BillingRepository.ActionCallback() {
            @Override
            public void onSuccess(String message, Sale createdSale) {
                result[0] = message;
            }

            @Override
            public void onError(String errorMessage) {
                result[0] = errorMessage;
            }
        });
        AppFlow.idle();
        assertEquals("Bill " + sale.getInvoiceNumber() + " generated successfully!", result[0]);
        return sale;
    }

    /**
     * Under Robolectric, clicking a row only queues the intent. The details activity is therefore
     * built from that intent, and its controller is returned so tests can pause and resume it to
     * refresh.
     */
    private ActivityController<CustomerDetailsActivity> openDetails(int position) {
        row(list.findViewById(R.id.rv_customers), position).performClick();
        Intent intent = started();
        assertEquals(CustomerDetailsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CustomerDetailsActivity> controller = Robolectric.buildActivity(CustomerDetailsActivity.class, intent).setup();
        AppFlow.idle();
        return controller;
    }

    /**
     * Takes the next intent started anywhere in the app, failing if there is none.
     */
    private static Intent started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /**
     * Opens the filter sheet, picks one option and checks that the sheet closed; each call
     * therefore opens a new sheet.
     */
    private void sheetOption(int optionId) {
        list.findViewById(R.id.btn_filter_customer).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        sheet.findViewById(optionId).performClick();
        assertFalse(sheet.isShowing());
    }

    /**
     * Reads the name of every adapter position; row() lays the list out, so each position has a
     * view.
     */
    private List<String> names() {
        RecyclerView rv = list.findViewById(R.id.rv_customers);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            names.add(text(row(rv, i), R.id.tv_cust_name));
        }
        return names;
    }

    private String rowText(int position, int id) {
        return text(row(list.findViewById(R.id.rv_customers), position), id);
    }

    private static View row(RecyclerView rv, int position) {
        // Lays out the list first, because a position that has not been laid out has no view
        // holder.
        RecyclerView.ViewHolder holder = AppFlow.laidOut(rv).findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /**
     * Loads every customer through the repository, including archived ones, as the archive test
     * relies on. It fails if no stored customer has the phone, or if two do.
     */
    private Customer stored(String phone) {
        List<Customer> all = new ArrayList<>();
        new CustomerRepository(dashboard).getCustomers(new CustomerRepository.CustomersCallback() {
            @Override
            public void onSuccess(List<Customer> customers) {
                all.addAll(customers);
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
        AppFlow.idle();
        Customer found = null;
        for (Customer c : all) {
            if (phone.equals(c.getPhone())) {
                assertNull("two customers with " + phone, found);
                found = c;
            }
        }
        assertNotNull("no customer with " + phone, found);
        return found;
    }

    /** The customer's ledger, newest first, as the repository returns it. */
    private List<CustomerLedgerEntry> ledger(Customer customer) {
        // Any error is ignored, so a failed load returns an empty list, which the size and index
        // checks then catch.
        List<CustomerLedgerEntry> entries = new ArrayList<>();
        new CustomerRepository(dashboard).getCustomerTransactions(customer.getCustomerId(), new CustomerRepository.LedgerCallback() {
            @Override
            public void onSuccess(List<CustomerLedgerEntry> ledgerEntries) {
                entries.addAll(ledgerEntries);
            }

            @Override
            public void onError(String errorMessage) {
            }
        });
        AppFlow.idle();
        return Collections.unmodifiableList(entries);
    }
}
