/*
 * These tests drive product, stock, barcode and purchase journeys through real activities,
 * starting each time from the dashboard of a freshly onboarded shop. Each test clicks buttons and
 * types into fields through the AppFlow helpers and the private helpers below. It then checks two
 * things: the text shown on screen, and the values stored under the shop's path, read through
 * read, productNamed and onlyMovement. After each action that saves, confirms or selects,
 * AppFlow.idle() runs before any assertion reads the outcome. The helpers chain: products() opens
 * the list from the dashboard, addProduct fills and saves the form, and detailsOfNewProduct plus
 * adjustFrom reach the stock adjustment screen.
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
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J7-J13: products, stock, barcode scanning and purchases, from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ProductJourneyTest {

    /**
     * Used to read the next activity started after a scan, and to build the intent that opens
     * product details directly.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Dashboard activity returned by onboarding; every journey starts from its quick buttons, and
     * the archive test also reads its product count.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Reset runs before onboarding, so the shop created next starts from AppFlow's reset state
        // rather than anything a previous test left behind.
        AppFlow.reset();
        main = AppFlow.onboardNewShop("Sharma Electricals", "Ravi Sharma", "9876543210");
    }

    // J7
    @Test
    public void productListCountsSearchesFiltersAndOpensRowActions() {
        // Stock 10 and stock 0 give the two products that later produce counts of total 2, in
        // stock 1 and out of stock 1.
        ProductListActivity list = products();
        addProduct(list, "Anchor Switch", "", "45", "10");
        addProduct(list, "Copper Wire 1.5mm", "", "1200", "0");

        // A product stored without a name sorts after the named ones.
        Map<String, Object> nameless = new java.util.HashMap<>();
        // The map has only an id and a stock quantity and no name key, and it is written straight
        // to storage, not through the form.
        nameless.put("productId", "p_nameless");
        nameless.put("stockQuantity", 4);
        AppFlow.shopRef().child("products/p_nameless").setValue(nameless);
        AppFlow.idle();
        // Anchor Switch stays in the first row even with the nameless entry present.
        assertEquals("Anchor Switch", rowText(list, 0, R.id.tv_product_name));
        // Three rows while the nameless entry exists, so it is listed and not dropped.
        assertEquals(3, rows(list).getAdapter().getItemCount());
        // Removed again so the counts below see only the two named products.
        AppFlow.shopRef().child("products/p_nameless").removeValue();
        AppFlow.idle();

        assertEquals("2", text(list, R.id.tv_count_total));
        assertEquals("1", text(list, R.id.tv_count_in_stock));
        assertEquals("1", text(list, R.id.tv_count_out_of_stock));
        // Lower-case "wire" finds "Copper Wire 1.5mm", so the search ignores case.
        AppFlow.type(list, R.id.et_search_product, "wire");
        assertEquals(1, rows(list).getAdapter().getItemCount());
        assertEquals("Copper Wire 1.5mm", rowText(list, 0, R.id.tv_product_name));
        // Clearing the search restores the full list before the chip filter is tried on its own.
        AppFlow.type(list, R.id.et_search_product, "");
        // The in-stock chip keeps only the product with stock 10 and hides the one at 0.
        list.findViewById(R.id.chip_in_stock).performClick();
        assertEquals(1, rows(list).getAdapter().getItemCount());
        assertEquals("Anchor Switch", rowText(list, 0, R.id.tv_product_name));
        assertEquals("In Stock", rowText(list, 0, R.id.tv_stock_status_badge));

        // The row's overflow action opens adjustment for that row's product, as the name and stock
        // checked below show.
        rowMenu(list, 0, "Adjust Stock");
        StockAdjustmentActivity adjust = AppFlow.next(StockAdjustmentActivity.class);
        assertEquals("Anchor Switch", text(adjust, R.id.tv_adj_product_name));
        // fill sets no unit, so the "Piece" shown is whatever unit the form saves when none is
        // entered.
        assertEquals("10 Piece", text(adjust, R.id.tv_adj_current_stock));
    }

    // J8 (with a selling price of 0 refused first)
    @Test
    public void addProductWithNewCategoryGetsAutoSkuAndOpeningStockMovement() {
        ProductListActivity list = products();
        list.findViewById(R.id.fab_add_product).performClick();
        AddEditProductActivity form = AppFlow.next(AddEditProductActivity.class);
        // The add-category dialog's only text field is found by walking its view tree, since the
        // test does not look it up by id.
        form.findViewById(R.id.btn_add_category).performClick();
        AlertDialog dialog = latestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Fan Regulators");
        positive();
        assertEquals("Category 'Fan Regulators' created successfully!", ShadowToast.getTextOfLatestToast());
        Spinner categories = form.findViewById(R.id.spinner_category);
        // The spinner count already includes the category just created.
        assertEquals(12, categories.getCount());
        select(categories, "Fan Regulators");

        fill(form, "Havells Fan Regulator", "", "0", "8");
        AppFlow.type(form, R.id.et_product_brand, "Havells");
        form.findViewById(R.id.btn_save_product).performClick();
        AppFlow.idle();
        // The refusal is shown as an error on the price field, and nothing is written: the
        // products path reads back as null.
        assertEquals("Selling price must be greater than zero", ((EditText) form.findViewById(R.id.et_selling_price)).getError().toString());
        assertNull(read("products"));

        AppFlow.type(form, R.id.et_selling_price, "350");
        form.findViewById(R.id.btn_save_product).performClick();
        AppFlow.idle();
        assertTrue(form.isFinishing());
        Map<String, Object> p = productNamed("Havells Fan Regulator");
        assertEquals("Fan Regulators", p.get("categoryNameSnapshot"));
        // With the SKU left empty, the stored SKU is "SKU-" followed by six characters from A to
        // Z, 0 to 9, underscore or hyphen.
        assertTrue(String.valueOf(p.get("sku")).matches("SKU-[A-Z0-9_-]{6}"));
        // Whole numbers come back from storage as Long, hence 8L rather than 8.
        assertEquals(8L, p.get("stockQuantity"));
        // onlyMovement also asserts that the new product has exactly one stock movement.
        Map<String, Object> move = onlyMovement(p.get("productId"));
        assertEquals("OPENING_STOCK", move.get("movementType"));
        assertEquals(8L, move.get("quantityChange"));
        // The list's total updates after the form finishes, without reopening the list.
        assertEquals("1", text(list, R.id.tv_count_total));
    }

    @Test
    public void duplicateSkuIsRefused() {
        ProductListActivity list = products();
        addProduct(list, "Anchor Switch 6A", "SW-101", "45", "10");
        list.findViewById(R.id.fab_add_product).performClick();
        AddEditProductActivity form = AppFlow.next(AddEditProductActivity.class);
        // "sw-101" differs from the saved "SW-101" only in case and is still refused, so the SKU
        // check ignores case.
        fill(form, "Roma Switch 6A", "sw-101", "55", "4");
        form.findViewById(R.id.btn_save_product).performClick();
        AppFlow.idle();

        assertEquals("Duplicate SKU: A product with SKU 'sw-101' already exists.", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // After the refusal the form stays open with its save button enabled, so the user can
        // correct the SKU and save again.
        assertTrue(form.findViewById(R.id.btn_save_product).isEnabled());
        assertEquals(1, ((Map<?, ?>) read("products")).size());
    }

    // J9
    @Test
    public void editProductFromRowMenuKeepsStock() {
        ProductListActivity list = products();
        addProduct(list, "LED Bulb 9W", "", "99", "20");
        rowMenu(list, 0, "Edit Product");
        AddEditProductActivity form = AppFlow.next(AddEditProductActivity.class);
        assertEquals("Edit Product", text(form, R.id.tv_screen_title));
        assertEquals("LED Bulb 9W", ((EditText) form.findViewById(R.id.et_product_name)).getText().toString());
        // In edit mode opening stock cannot be changed, which is why stock stays at 20 after
        // saving.
        assertFalse(form.findViewById(R.id.et_opening_stock).isEnabled());
        AppFlow.type(form, R.id.et_product_name, "Philips LED Bulb 9W");
        AppFlow.type(form, R.id.et_selling_price, "110");
        form.findViewById(R.id.btn_save_product).performClick();
        AppFlow.idle();

        assertTrue(form.isFinishing());
        Map<String, Object> p = productNamed("Philips LED Bulb 9W");
        assertEquals(110L, p.get("sellingPrice"));
        assertEquals(20L, p.get("stockQuantity"));
        assertEquals("Philips LED Bulb 9W", rowText(list, 0, R.id.tv_product_name));
    }

    // J10
    @Test
    public void productDetailsShowStockHistoryAndOpenEditAndAdjust() {
        ProductListActivity list = products();
        addProduct(list, "Havells MCB 16A", "MCB-16", "180", "6");
        row(list, 0).performClick();
        ProductDetailsActivity details = AppFlow.next(ProductDetailsActivity.class);

        assertEquals("Havells MCB 16A", text(details, R.id.tv_detail_name));
        assertEquals("6 Piece", text(details, R.id.tv_detail_stock_qty));
        assertEquals("Opening Stock", movementText(details, 0, R.id.tv_movement_reason));
        // The change is shown signed with one decimal: opening stock 6 becomes "+6.0 Piece".
        assertEquals("+6.0 Piece", movementText(details, 0, R.id.tv_movement_change));
        details.findViewById(R.id.btn_edit_product).performClick();
        AppFlow.next(AddEditProductActivity.class);
        details.findViewById(R.id.btn_action_adjust_stock).performClick();
        AppFlow.next(StockAdjustmentActivity.class);
    }

    @Test
    public void archivedProductLeavesActiveCountsAndShowsUnderArchivedChip() {
        ProductListActivity list = products();
        addProduct(list, "Anchor Switch", "", "45", "10");
        addProduct(list, "Old Tube Light", "", "150", "2");
        assertEquals("2", text(main, R.id.tv_total_products_count));

        // Row 1 is "Old Tube Light", which is listed after "Anchor Switch".
        rowMenu(list, 1, "Archive Product");
        // Archiving asks for confirmation; nothing is stored until the positive button is pressed.
        positive();
        Map<String, Object> p = productNamed("Old Tube Light");
        assertEquals(Boolean.TRUE, p.get("archived"));
        // The flag is stored under the key "archived" only, with no "isArchived" key beside it.
        assertFalse(p.containsKey("isArchived"));
        assertEquals("1", text(list, R.id.tv_count_total));
        assertEquals(1, rows(list).getAdapter().getItemCount());
        // The dashboard count drops to 1 as well, so archived products leave both active counts.
        assertEquals("1", text(main, R.id.tv_total_products_count));
        list.findViewById(R.id.chip_archived).performClick();
        assertEquals(1, rows(list).getAdapter().getItemCount());
        assertEquals("Archived", rowText(list, 0, R.id.tv_stock_status_badge));
    }

    // J11
    @Test
    public void removingMoreThanHeldEmptiesStockAndLogsTheRealChange() {
        ProductDetailsActivity details = detailsOfNewProduct("5");
        // Removing 8 from a stock of 5: the stock stops at 0, and the logged change is the real
        // -5, not -8.
        StockAdjustmentActivity adjust = adjustFrom(details, R.id.btn_type_remove, "8");

        assertTrue(adjust.isFinishing());
        assertEquals("Stock quantity updated to 0 Piece!", ShadowToast.getTextOfLatestToast());
        // Details is opened again with the same intent, so it shows the stock as stored after the
        // adjustment.
        details = AppFlow.open(ProductDetailsActivity.class, details.getIntent());
        assertEquals("0 Piece", text(details, R.id.tv_detail_stock_qty));
        assertEquals("-5.0 Piece", movementText(details, 0, R.id.tv_movement_change));
        assertEquals("New Balance: 0.0 Piece", movementText(details, 0, R.id.tv_movement_after));
    }

    // A quick second tap opens a second confirmation; confirming both adds the stock once.
    @Test
    public void confirmingTwoOpenDialogsAdjustsOnce() {
        ProductDetailsActivity details = detailsOfNewProduct("5");
        details.findViewById(R.id.btn_action_adjust_stock).performClick();
        StockAdjustmentActivity adjust = AppFlow.next(StockAdjustmentActivity.class);
        AppFlow.type(adjust, R.id.et_adj_quantity, "3");
        // Two taps on submit before either confirmation is answered leave two dialogs open at
        // once.
        adjust.findViewById(R.id.btn_submit_adjustment).performClick();
        AlertDialog first = latestDialog();
        adjust.findViewById(R.id.btn_submit_adjustment).performClick();
        AlertDialog second = latestDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
        // 5 + 3 = 8 rather than 11: confirming the second dialog adds nothing more.
        assertEquals(8L, productNamed("Finolex Wire 1mm").get("stockQuantity"));
    }

    @Test
    public void setStockLogsTheQuantityBeforeAndTheRealChange() {
        ProductDetailsActivity details = detailsOfNewProduct("4");
        // Setting 10 on a stock of 4 logs before 4, change 10 - 4 = 6, and after 10.
        adjustFrom(details, R.id.btn_type_set, "10");

        Map<String, Object> p = productNamed("Finolex Wire 1mm");
        assertEquals(10L, p.get("stockQuantity"));
        Map<String, Object> set = null;
        // The product also has an OPENING_STOCK movement, so the loop picks out the SET one by its
        // type.
        for (Object m : ((Map<?, ?>) read("stockMovements")).values()) {
            if ("SET".equals(((Map<?, ?>) m).get("movementType"))) set = cast(m);
        }
        assertNotNull(set);
        assertEquals(4L, set.get("quantityBefore"));
        assertEquals(6L, set.get("quantityChange"));
        assertEquals(10L, set.get("quantityAfter"));
    }

    // J12
    @Test
    public void scannedCodesOpenTheProductOfferToCreateOneAndFillTheForm() {
        ProductListActivity list = products();
        list.findViewById(R.id.fab_add_product).performClick();
        AddEditProductActivity form = AppFlow.next(AddEditProductActivity.class);
        fill(form, "Anchor Switch", "", "45", "10");
        // The scan is started from the partly filled form, and its result fills only the barcode
        // field.
        form.findViewById(R.id.btn_scan_barcode_form).performClick();
        scanManually(form, "8901234567890");
        assertEquals("8901234567890", ((EditText) form.findViewById(R.id.et_product_barcode)).getText().toString());
        form.findViewById(R.id.btn_save_product).performClick();
        AppFlow.idle();
        String id = (String) productNamed("Anchor Switch").get("productId");

        // Scanning a code already saved on a product opens that product's details and passes its
        // id in the extra.
        list.findViewById(R.id.btn_scan_barcode).performClick();
        scanManually(list, "8901234567890");
        // scanManually cleared earlier started activities, so this is the one started in answer to
        // the scan result.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getStringExtra("EXTRA_PRODUCT_ID"));

        list.findViewById(R.id.btn_scan_barcode).performClick();
        // An unknown code shows a dialog titled with the code; confirming it opens a create form
        // with the barcode filled in.
        scanManually(list, "4005900123456");
        assertEquals("Scanned Code: 4005900123456",
                ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        positive();
        AddEditProductActivity create = AppFlow.next(AddEditProductActivity.class);
        assertEquals("4005900123456", ((EditText) create.findViewById(R.id.et_product_barcode)).getText().toString());
    }

    // J13
    @Test
    public void purchaseOfTwoLinesRaisesStockAndLogsPurchaseMovements() {
        ProductListActivity list = products();
        addProduct(list, "Anchor Switch", "", "45", "10");
        addProduct(list, "Copper Wire 1.5mm", "", "1200", "0");
        // The list is finished so that the dashboard's purchase button is the next path taken.
        list.finish();

        main.findViewById(R.id.btn_quick_purchase).performClick();
        PurchaseInvoiceActivity purchase = AppFlow.next(PurchaseInvoiceActivity.class);
        AppFlow.type(purchase, R.id.et_supplier_name, "Gupta Traders");
        Spinner spinner = purchase.findViewById(R.id.spinner_pur_product);
        select(spinner, "Anchor Switch");
        // "." is not a number, so the line is refused with a toast and nothing is added.
        AppFlow.type(purchase, R.id.et_pur_quantity, ".");
        purchase.findViewById(R.id.btn_add_pur_item).performClick();
        assertEquals("Enter a valid quantity and cost", ShadowToast.getTextOfLatestToast());
        AppFlow.type(purchase, R.id.et_pur_quantity, "5");
        purchase.findViewById(R.id.btn_add_pur_item).performClick();
        select(spinner, "Copper Wire 1.5mm");
        AppFlow.type(purchase, R.id.et_pur_quantity, "3");
        AppFlow.type(purchase, R.id.et_pur_cost_price, "900");
        purchase.findViewById(R.id.btn_add_pur_item).performClick();
        // The same switch again on its own line: both lines raise its stock.
        select(spinner, "Anchor Switch");
        AppFlow.type(purchase, R.id.et_pur_quantity, "2");
        AppFlow.type(purchase, R.id.et_pur_cost_price, "");
        purchase.findViewById(R.id.btn_add_pur_item).performClick();
        // Three lines are kept even though two of them are for the same product; they are not
        // merged.
        assertEquals("Inward Items (3)", text(purchase, R.id.tv_pur_items_header));
        purchase.findViewById(R.id.btn_confirm_stock_inward).performClick();
        positive();

        assertTrue(purchase.isFinishing());
        // Anchor Switch stock is 10 + 5 + 2 = 17, and Copper Wire is 0 + 3 = 3.
        assertEquals(17L, productNamed("Anchor Switch").get("stockQuantity"));
        Map<String, Object> wire = productNamed("Copper Wire 1.5mm");
        assertEquals(3L, wire.get("stockQuantity"));
        Map<?, ?> purchases = (Map<?, ?>) read("purchases");
        assertEquals(1, purchases.size());
        Map<?, ?> record = (Map<?, ?>) purchases.values().iterator().next();
        assertEquals("Gupta Traders", record.get("supplierNameSnapshot"));
        // 5 × 30 + 3 × 900 + 2 × 30 = 2910, so the lines without a typed cost are priced at the
        // purchase price of 30 that fill gives each product.
        assertEquals(2910L, record.get("totalAmount"));
        assertEquals(3, ((java.util.Collection<?>) record.get("items")).size());

        ProductDetailsActivity details = AppFlow.open(ProductDetailsActivity.class,
                new Intent(app, ProductDetailsActivity.class).putExtra("EXTRA_PRODUCT_ID", (String) wire.get("productId")));
        assertEquals("3 Piece", text(details, R.id.tv_detail_stock_qty));
        // The movement reason names the purchase invoice number, which starts with "PUR-".
        assertTrue(movementText(details, 0, R.id.tv_movement_reason).startsWith("Purchase Invoice PUR-"));
        assertEquals("+3.0 Piece", movementText(details, 0, R.id.tv_movement_change));
        // Exactly one movement for the wire, although it was added with opening stock 0: a zero
        // opening stock logs no OPENING_STOCK movement.
        assertEquals("PURCHASE", onlyMovement(wire.get("productId")).get("referenceType"));
    }

    // ---- helpers ----

    private ProductListActivity products() {
        // Every product journey reaches the list through the dashboard's quick products button.
        main.findViewById(R.id.btn_quick_products).performClick();
        return AppFlow.next(ProductListActivity.class);
    }

    private static void fill(Activity form, String name, String sku, String price, String stock) {
        AppFlow.type(form, R.id.et_product_name, name);
        AppFlow.type(form, R.id.et_product_sku, sku);
        // The purchase price is always 30; the purchase journey's expected total depends on it.
        AppFlow.type(form, R.id.et_purchase_price, "30");
        AppFlow.type(form, R.id.et_selling_price, price);
        AppFlow.type(form, R.id.et_opening_stock, stock);
    }

    /**
     * Asserting that the form finishes makes any refused save fail the calling test right here.
     */
    private void addProduct(ProductListActivity list, String name, String sku, String price, String stock) {
        list.findViewById(R.id.fab_add_product).performClick();
        AddEditProductActivity form = AppFlow.next(AddEditProductActivity.class);
        fill(form, name, sku, price, stock);
        form.findViewById(R.id.btn_save_product).performClick();
        AppFlow.idle();
        assertTrue(form.isFinishing());
    }

    private ProductDetailsActivity detailsOfNewProduct(String stock) {
        ProductListActivity list = products();
        // The new product is the only one in the list, so row 0 is always it.
        addProduct(list, "Finolex Wire 1mm", "", "900", stock);
        row(list, 0).performClick();
        return AppFlow.next(ProductDetailsActivity.class);
    }

    /**
     * type is the id of the adjustment type button, for example remove or set; the confirmation
     * dialog is accepted before returning.
     */
    private static StockAdjustmentActivity adjustFrom(ProductDetailsActivity details, int type, String qty) {
        details.findViewById(R.id.btn_action_adjust_stock).performClick();
        StockAdjustmentActivity adjust = AppFlow.next(StockAdjustmentActivity.class);
        adjust.findViewById(type).performClick();
        AppFlow.type(adjust, R.id.et_adj_quantity, qty);
        adjust.findViewById(R.id.btn_submit_adjustment).performClick();
        positive();
        return adjust;
    }

    /** The scanner the caller just started: manual entry of code, its result handed back to the caller. */
    private void scanManually(Activity caller, String code) {
        // The intent the caller launched for a result is taken, so the scanner can be built from
        // that exact request.
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Cleared so that a later getNextStartedActivity sees only activities started in answer to
        // this scan's result.
        shadowOf(app).clearNextStartedActivities();
        assertEquals(BarcodeScannerActivity.class.getName(), request.getComponent().getClassName());
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, request).setup().get();
        scanner.findViewById(R.id.btn_manual_entry).performClick();
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText(code);
        positive();
        ShadowActivity shadow = shadowOf(scanner);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The scanner's result code and intent are handed back to the caller, as if the scanner
        // had returned normally.
        shadowOf(caller).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        AppFlow.idle();
    }

    private static RecyclerView rows(Activity a) {
        return a.findViewById(R.id.rv_products);
    }

    private static View holder(RecyclerView rv, int i) {
        // The RecyclerView is laid out first, because holders exist only for laid-out positions;
        // without that the lookup would return null.
        return AppFlow.laidOut(rv).findViewHolderForAdapterPosition(i).itemView;
    }

    private static View row(Activity list, int i) {
        return holder(rows(list), i);
    }

    private static String rowText(Activity list, int i, int id) {
        return ((TextView) row(list, i).findViewById(id)).getText().toString();
    }

    private static String movementText(Activity details, int i, int id) {
        // Same lookup as for rows, but inside the details screen's stock movement list.
        return ((TextView) holder(details.findViewById(R.id.rv_stock_movements), i).findViewById(id)).getText().toString();
    }

    /** Opens a row's overflow menu and taps the item with this title in the shown popup. */
    private static void rowMenu(Activity list, int i, String title) {
        row(list, i).findViewById(R.id.btn_overflow_menu).performClick();
        AppFlow.idle();
        // The popup menu is not part of the activity's own views, so the list of window roots is
        // read by reflection, and the last one is taken as the popup just shown.
        Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(ProductJourneyTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        ListView menu = find(roots.get(roots.size() - 1), ListView.class);
        for (int p = 0; p < menu.getAdapter().getCount(); p++) {
            if (title.equals(menu.getAdapter().getItem(p).toString())) {
                // Clicks the position directly, with no item view, which is enough to fire the
                // menu's item listener.
                menu.performItemClick(null, p, p);
                AppFlow.idle();
                return;
            }
        }
        // Fails loudly when the title is absent, rather than letting the test carry on as if the
        // click had happened.
        throw new AssertionError("no menu item " + title);
    }

    private static void select(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared through String.valueOf, so any adapter item whose string form
            // matches the label is selected.
            if (label.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                // Idle after selecting, so anything that reacts to the selection runs before the
                // caller types or clicks.
                AppFlow.idle();
                return;
            }
        }
        throw new AssertionError("no spinner item " + label);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void positive() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that returns the first match in child order, the root included, or
        // null when there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    /** A value under this shop, as the database stand-in holds it. */
    private Object read(String path) {
        // Returns null when nothing is stored at the path, which the refused-save check relies on.
        return AppFlow.snapshot(AppFlow.shopRef().child(path)).getValue();
    }

    private Map<String, Object> productNamed(String name) {
        // Returns the first product with this exact name; names are assumed unique within a test.
        for (Object p : ((Map<?, ?>) read("products")).values()) {
            if (name.equals(((Map<?, ?>) p).get("name"))) return cast(p);
        }
        throw new AssertionError("no product " + name);
    }

    private Map<String, Object> onlyMovement(Object productId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object m : ((Map<?, ?>) read("stockMovements")).values()) {
            if (productId.equals(((Map<?, ?>) m).get("productId"))) found.add(cast(m));
        }
        // Exactly one movement must match the product, otherwise the test fails here.
        assertEquals(1, found.size());
        return found.get(0);
    }
}
