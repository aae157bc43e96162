/*
 * Shows one sale as an on-screen invoice and lets the user edit, print or share it. onCreate takes
 * the Sale from the launching intent, binds the views, starts two one-shot Firebase reads for the
 * shop profile and the payment settings, and then fills the sale-dependent views at once. The
 * Firebase callbacks fill the header and bank lines later, whenever they arrive. previewSale is
 * the shared state: the edit dialog changes it in place, writes it back under the shop's sales
 * node and redraws it with displayInvoiceData, while print and share read it as it stands.
 * loadedShopInfo is set only by the profile callback and is handed to the PDF generator.
 */
package com.fentevan.electronic;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InvoicePreviewActivity extends AppCompatActivity {

    /**
     * Sale shown on screen, or null when the intent carries no "EXTRA_SALE" extra. Display, edit,
     * print and share each return early on null, and the edit dialog mutates this same object.
     */
    private Sale previewSale;
    /**
     * Filled only by the profile listener's onDataChange, so it stays null until that read returns
     * or when the profile node is absent. A print started before then passes null to the PDF
     * generator.
     */
    private ShopInfo loadedShopInfo;

    private TextView tvShopName, tvShopOwner, tvShopAddress, tvShopGstin;
    private TextView tvCustName, tvCustPhone;
    private TextView tvInvNo, tvDate, tvStatusBadge;
    private RecyclerView rvItems;
    private TextView tvSubtotal, tvDiscount, tvTax, tvGrandTotal, tvPaidReturn;
    private TextView tvBankUpi, tvBankAc, tvBankIfsc;
    private MaterialButton btnPrint, btnWhatsapp, btnEditInvoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there resolves
        // against it.
        setContentView(R.layout.activity_invoice_preview);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_SALE")) {
            previewSale = (Sale) getIntent().getSerializableExtra("EXTRA_SALE");
        }

        // Views are bound before both the Firebase reads and displayInvoiceData, since those write
        // straight into these fields.
        initViews();
        // Asynchronous: it returns immediately, and its listeners fill the shop and bank views
        // after displayInvoiceData has already drawn the sale.
        loadShopProfileAndSettings();
        displayInvoiceData();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        ImageButton btnShare = findViewById(R.id.btn_preview_share);
        // Both the toolbar share icon and the WhatsApp button below call shareInvoice.
        btnBack.setOnClickListener(v -> finish());
        btnShare.setOnClickListener(v -> shareInvoice());

        tvShopName = findViewById(R.id.tv_preview_shop_name);
        tvShopOwner = findViewById(R.id.tv_preview_shop_owner);
        tvShopAddress = findViewById(R.id.tv_preview_shop_address);
        tvShopGstin = findViewById(R.id.tv_preview_shop_gstin);

        tvCustName = findViewById(R.id.tv_preview_cust_name);
        tvCustPhone = findViewById(R.id.tv_preview_cust_phone);

        tvInvNo = findViewById(R.id.tv_preview_inv_no);
        tvDate = findViewById(R.id.tv_preview_date);
        tvStatusBadge = findViewById(R.id.tv_preview_status_badge);

        rvItems = findViewById(R.id.rv_preview_items);
        rvItems.setLayoutManager(new LinearLayoutManager(this));

        tvSubtotal = findViewById(R.id.tv_preview_subtotal);
        tvDiscount = findViewById(R.id.tv_preview_discount);
        tvTax = findViewById(R.id.tv_preview_tax);
        tvGrandTotal = findViewById(R.id.tv_preview_grand_total);
        tvPaidReturn = findViewById(R.id.tv_preview_paid_return);

        tvBankUpi = findViewById(R.id.tv_preview_bank_upi);
        tvBankAc = findViewById(R.id.tv_preview_bank_ac);
        tvBankIfsc = findViewById(R.id.tv_preview_bank_ifsc);

        btnPrint = findViewById(R.id.btn_preview_print);
        btnWhatsapp = findViewById(R.id.btn_preview_whatsapp);
        btnEditInvoice = findViewById(R.id.btn_edit_invoice);

        btnPrint.setOnClickListener(v -> printPdf());
        btnWhatsapp.setOnClickListener(v -> shareInvoice());
        // The edit button is looked up and null-checked, so a layout without it simply has no edit
        // action; the other views are used without checks.
        if (btnEditInvoice != null) {
            btnEditInvoice.setOnClickListener(v -> showEditInvoiceDialog());
        }
    }

    private void loadShopProfileAndSettings() {
        // Both reads below are scoped to this shop id under "shops/{shopId}".
        String shopId = AppLockSecurityUtils.getShopId(this);

        // Load Profile
        FirebaseDatabase.getInstance().getReference("shops").child(shopId).child("profile")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    // Runs once on the main thread. Each header text changes only when its field
                    // has content, so an empty shop name keeps whatever text the layout already
                    // shows. Owner and GSTIN lines are hidden instead.
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        ShopInfo shop = snapshot.getValue(ShopInfo.class);
                        if (shop != null) {
                            loadedShopInfo = shop;
                            if (shop.getShopName() != null && !shop.getShopName().isEmpty()) {
                                tvShopName.setText(shop.getShopName());
                            }
                            if (shop.getOwnerName() != null && !shop.getOwnerName().isEmpty()) {
                                tvShopOwner.setText("Prop: " + shop.getOwnerName());
                            } else {
                                tvShopOwner.setVisibility(View.GONE);
                            }
                            
                            // Joins the address and phone into one line. For example, address
                            // "Main Road" and phone "98xxxx" give "Main Road • Mob: 98xxxx", and
                            // with no address only " • Mob: 98xxxx" remains.
                            String addr = (shop.getAddress() != null ? shop.getAddress() : "") + 
                                          (!shop.getPhone().isEmpty() ? " • Mob: " + shop.getPhone() : "");
                            if (!addr.isEmpty()) tvShopAddress.setText(addr);
                            
                            if (shop.getGstin() != null && !shop.getGstin().isEmpty()) {
                                tvShopGstin.setVisibility(View.VISIBLE);
                                tvShopGstin.setText("GSTIN: " + shop.getGstin());
                            } else {
                                tvShopGstin.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Errors are ignored, so a failed read leaves the layout's default header text
                    // in place.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });

        // Load Payment Settings
        FirebaseDatabase.getInstance().getReference("shops").child(shopId).child("settings").child("payment")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    // Reads the payment settings once and fills any bank lines whose values exist;
                    // missing values keep the layout text.
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            // Values are read as raw Objects and turned to text with
                            // String.valueOf, so a number stored in the database, such as a
                            // numeric account number, still prints as digits.
                            Object upiObj = snapshot.child("upiId").getValue();
                            Object bankObj = snapshot.child("bankName").getValue();
                            Object accountObj = snapshot.child("bankAccountNo").getValue();
                            Object ifscObj = snapshot.child("bankIfsc").getValue();

                            String upi = upiObj != null ? String.valueOf(upiObj) : null;
                            String bank = bankObj != null ? String.valueOf(bankObj) : null;
                            String acno = accountObj != null ? String.valueOf(accountObj) : null;
                            String ifsc = ifscObj != null ? String.valueOf(ifscObj) : null;

                            if (upi != null && !upi.isEmpty()) {
                                tvBankUpi.setText("UPI ID: " + upi + " (GPay / PhonePe / Paytm)");
                            }
                            // The account line needs both a non-empty bank name and an account
                            // number; with only one of them the line is left as it was.
                            if (bank != null && acno != null && !bank.isEmpty()) {
                                tvBankAc.setText("Bank: " + bank + " • A/C: " + acno);
                            }
                            if (ifsc != null && !ifsc.isEmpty()) {
                                tvBankIfsc.setText("IFSC Code: " + ifsc);
                            }
                        }
                    }
                    // As with the profile read, a cancelled read changes nothing on screen.
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {}
                });
    }

    /**
     * Redraws every sale-dependent view from previewSale. It runs once from onCreate and again
     * after each saved edit, so it must set both branches of every visibility and colour choice
     * rather than rely on earlier state.
     */
    private void displayInvoiceData() {
        if (previewSale == null) return;

        tvCustName.setText(previewSale.getCustomerNameSnapshot() != null ? previewSale.getCustomerNameSnapshot() : "Walk-in Customer");
        tvCustPhone.setText(previewSale.getCustomerPhoneSnapshot().isEmpty() ? "Mob: N/A" : "Mob: " + previewSale.getCustomerPhoneSnapshot());
        
        // Without an invoice number a fixed fallback text is shown.
        tvInvNo.setText("Invoice #: " + (previewSale.getInvoiceNumber() != null ? previewSale.getInvoiceNumber() : "ZE240801"));
        
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
        tvDate.setText("Date: " + sdf.format(previewSale.getCreatedAt()));
        
        // A missing status is treated as paid. Stored values such as "Partial" are upper-cased for
        // the badge and compared without regard to case.
        String status = previewSale.getPaymentStatus() != null ? previewSale.getPaymentStatus().toUpperCase() : "PAID";
        tvStatusBadge.setText("Status: " + status);
        if ("PAID".equalsIgnoreCase(status)) {
            // Opaque ARGB colours: paid uses the same green as the payment line below, partial
            // uses a distinct colour, and anything else shows the red used for dues.
            tvStatusBadge.setTextColor(0xFF16A34A);
        } else if ("PARTIAL".equalsIgnoreCase(status)) {
            tvStatusBadge.setTextColor(0xFFD97706);
        } else {
            tvStatusBadge.setTextColor(0xFFDC2626); // Unpaid red
        }

        // Items List
        if (previewSale.getItems() != null) {
            // A new adapter is set on every redraw, so edits to the item list show after
            // displayInvoiceData runs again.
            PreviewItemsAdapter adapter = new PreviewItemsAdapter(previewSale.getItems());
            rvItems.setAdapter(adapter);
        }

        tvSubtotal.setText("Items Total: " + IndianCurrencyUtils.formatRupee(previewSale.getSubtotal()));
        tvDiscount.setText("Bill Discount: - " + IndianCurrencyUtils.formatRupee(previewSale.getDiscount()));
        // The tax line is shown only for a positive amount; zero or negative tax hides it.
        if (previewSale.getTaxAmount() > 0) {
            tvTax.setVisibility(View.VISIBLE);
            tvTax.setText("Tax (GST): " + IndianCurrencyUtils.formatRupee(previewSale.getTaxAmount()));
        } else {
            tvTax.setVisibility(View.GONE);
        }
        tvGrandTotal.setText("Grand Total: " + IndianCurrencyUtils.formatRupee(previewSale.getTotalAmount()));

        double rec = previewSale.getAmountReceived();
        double total = previewSale.getTotalAmount();
        // Chooses between change returned and dues. With total 950 and received 1000 it shows
        // change 50; with received 500 it shows dues 450. Equal amounts fall into the change
        // branch, showing 0.
        if (rec >= total) {
            double change = rec - total;
            tvPaidReturn.setText("Payment: " + previewSale.getPaymentMethod() + " • Received: " + IndianCurrencyUtils.formatRupee(rec) + " | Change Returned: " + IndianCurrencyUtils.formatRupee(change));
            tvPaidReturn.setTextColor(0xFF16A34A); // Green
        } else {
            double dues = total - rec;
            tvPaidReturn.setText("Payment: " + previewSale.getPaymentMethod() + " • Received: " + IndianCurrencyUtils.formatRupee(rec) + " | Remaining Dues: " + IndianCurrencyUtils.formatRupee(dues));
            tvPaidReturn.setTextColor(0xFFDC2626); // Red
        }
    }

    /**
     * Edits customer, discount, received amount, method and note, then recomputes the totals and
     * status and overwrites the stored sale. A sale without an id cannot be edited, because the id
     * names the database child it is written to.
     */
    private void showEditInvoiceDialog() {
        if (previewSale == null || previewSale.getSaleId() == null) {
            Toast.makeText(this, "Cannot edit unassigned sale record", Toast.LENGTH_SHORT).show();
            return;
        }

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_edit_invoice, null, false);
        final android.widget.EditText etCustName = dialogView.findViewById(R.id.et_edit_cust_name);
        final android.widget.EditText etCustPhone = dialogView.findViewById(R.id.et_edit_cust_phone);
        final android.widget.EditText etDisc = dialogView.findViewById(R.id.et_edit_discount);
        final android.widget.EditText etRec = dialogView.findViewById(R.id.et_edit_amount_received);
        final android.widget.EditText etNote = dialogView.findViewById(R.id.et_edit_invoice_note);
        final android.widget.RadioGroup rgMethod = dialogView.findViewById(R.id.rg_edit_pay_method);

        // Each field is pre-filled only if the dialog layout contains it; absent fields fall back
        // to the sale's current values when saving.
        if (etCustName != null) etCustName.setText(previewSale.getCustomerNameSnapshot());
        if (etCustPhone != null) etCustPhone.setText(previewSale.getCustomerPhoneSnapshot());
        if (etDisc != null) etDisc.setText(String.valueOf(previewSale.getDiscount()));
        if (etRec != null) etRec.setText(String.valueOf(previewSale.getAmountReceived()));
        if (etNote != null) etNote.setText(previewSale.getNotes());

        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("✏️ Edit Complete Invoice Details")
                .setView(dialogView)
                .setPositiveButton("Save & Update Invoice", (dialog, which) -> {
                    // 1. Update Name & Phone
                    String nName = etCustName != null ? etCustName.getText().toString().trim() : previewSale.getCustomerNameSnapshot();
                    String nPhone = etCustPhone != null ? etCustPhone.getText().toString().trim() : previewSale.getCustomerPhoneSnapshot();
                    // A blank name or phone keeps the old value rather than clearing it.
                    if (!nName.isEmpty()) previewSale.setCustomerNameSnapshot(nName);
                    if (!nPhone.isEmpty()) previewSale.setCustomerPhoneSnapshot(nPhone);

                    // 2. Update Discount & Recalculate Grand Total & Balances
                    String discountText = etDisc != null ? etDisc.getText().toString().trim() : "0";
                    // Starts at zero, so an empty or unparsable discount removes any earlier
                    // discount instead of keeping it.
                    double nDiscount = 0.0;
                    if (!android.text.TextUtils.isEmpty(discountText)) {
                        try { nDiscount = Double.parseDouble(discountText); } catch (Exception ignored) {}
                    }
                    previewSale.setDiscount(nDiscount);
                    // Grand total is subtotal minus discount plus tax, floored at zero. With
                    // subtotal 1000, discount 100 and tax 50 it is 950; a discount of 1200 gives
                    // −150, which is stored as 0.
                    double newTotal = Math.max(0, previewSale.getSubtotal() - nDiscount + previewSale.getTaxAmount());
                    previewSale.setTotalAmount(newTotal);

                    // 3. Update Amount Received
                    String receivedText = etRec != null ? etRec.getText().toString().trim() : "";
                    // Starts from the stored amount, so an empty or unparsable entry leaves the
                    // received amount unchanged, unlike the discount.
                    double nRec = previewSale.getAmountReceived();
                    if (!android.text.TextUtils.isEmpty(receivedText)) {
                        try { nRec = Double.parseDouble(receivedText); } catch (Exception ignored) {}
                    }
                    String nNote = etNote != null ? etNote.getText().toString().trim() : previewSale.getNotes();

                    String nMethod = previewSale.getPaymentMethod();
                    if (rgMethod != null) {
                        // With no button checked this returns -1, none of the ids match, and the
                        // previous method is kept.
                        int selId = rgMethod.getCheckedRadioButtonId();
                        if (selId == R.id.rb_edit_upi) nMethod = "UPI";
                        else if (selId == R.id.rb_edit_card) nMethod = "Card";
                        else if (selId == R.id.rb_edit_udhaar) nMethod = "Udhaar";
                        else if (selId == R.id.rb_edit_cash) nMethod = "Cash";
                    }

                    previewSale.setAmountReceived(nRec);
                    // Uses the total just set above, so the balance reflects the new discount. For
                    // example, total 950 and received 500 give 450, while received 1000 gives −50,
                    // which is floored to 0.
                    previewSale.setOutstandingBalance(Math.max(0, previewSale.getTotalAmount() - nRec));
                    previewSale.setPaymentMethod(nMethod);
                    previewSale.setNotes(nNote);

                    // 4. Set payment status based on balance
                    String status;
                    // A zero balance means paid. Otherwise any positive receipt means partial, and
                    // nothing received means unpaid.
                    if (previewSale.getOutstandingBalance() <= 0) {
                        status = "Paid";
                    } else {
                        status = nRec > 0 ? "Partial" : "Unpaid";
                    }
                    previewSale.setPaymentStatus(status);

                    String shopId = AppLockSecurityUtils.getShopId(this);
                    // setValue replaces the whole sale node with the edited object. The write is
                    // not awaited, so the redraw and toast below happen before the server confirms
                    // it.
                    FirebaseDatabase.getInstance().getReference("shops").child(shopId)
                            .child("sales").child(previewSale.getSaleId()).setValue(previewSale);

                    displayInvoiceData();
                    Toast.makeText(this, "🎉 Invoice updated successfully!", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }


    /**
     * Hands the current sale to the generator's WhatsApp share and does nothing without a sale.
     */
    private void shareInvoice() {
        if (previewSale != null) {
            InvoicePdfGenerator.shareInvoiceOnWhatsApp(this, previewSale);
        }
    }

    /**
     * Writes the invoice PDF first, then hands that same file to the system print dialog. Any
     * exception while generating or starting the print is caught and shown as a toast.
     */
    private void printPdf() {
        if (previewSale == null) return;
        try {
            File pdfFile = InvoicePdfGenerator.generateInvoicePdf(this, previewSale, loadedShopInfo);
            Toast.makeText(this, "📁 Saved to Downloads: " + pdfFile.getName(), Toast.LENGTH_LONG).show();
            
            // Open print dialog
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            if (printManager != null) {
                // Without an invoice number the job name uses a fixed suffix.
                String jobName = "Invoice_" + (previewSale.getInvoiceNumber() != null ? previewSale.getInvoiceNumber() : "ZEV");
                printManager.print(jobName, new PrintDocumentAdapter() {
                    // The file already has its final layout, so there is nothing to re-lay out. It
                    // reports a document info with only a name and content type and passes true to
                    // mark the layout as changed, unless the job was cancelled first.
                    @Override
                    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                        if (cancellationSignal.isCanceled()) {
                            callback.onLayoutCancelled();
                            return;
                        }
                        PrintDocumentInfo info = new PrintDocumentInfo.Builder(pdfFile.getName())
                                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .build();
                        callback.onLayoutFinished(info, true);
                    }

                    // Copies the whole PDF into the print destination in 1 KB chunks, ignoring the
                    // requested page ranges, and so reports ALL_PAGES. read returns -1 at end of
                    // file, which ends the loop.
                    @Override
                    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                        try (InputStream input = new FileInputStream(pdfFile);
                             OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                            byte[] buf = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = input.read(buf)) > 0) {
                                output.write(buf, 0, bytesRead);
                            }
                            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                        } catch (Exception e) {
                            // Any read or write error is passed back to the print framework as a
                            // failed write instead of being thrown.
                            callback.onWriteFailed(e.getMessage());
                        }
                    }
                }, null);
            }
        } catch (Exception e) {
            Toast.makeText(this, "Print error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Inner Adapter for Items
    private static class PreviewItemsAdapter extends RecyclerView.Adapter<PreviewItemsAdapter.ItemViewHolder> {
        /**
         * Never null: a null list from the sale becomes an empty list, so getItemCount returns 0
         * and nothing is drawn.
         */
        private final List<SaleItem> items;

        public PreviewItemsAdapter(List<SaleItem> items) {
            this.items = items != null ? items : new ArrayList<>();
        }

        /**
         * Inflates one row with the parent passed but not attached, so the RecyclerView adds it
         * itself and the row's layout parameters apply.
         */
        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invoice_preview, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            // Missing product names and units fall back to "Item" and "Pcs". Rate and total come
            // from the item as stored and are not recomputed from quantity.
            SaleItem item = items.get(position);
            holder.tvName.setText(item.getProductNameSnapshot() != null ? item.getProductNameSnapshot() : "Item");
            holder.tvQty.setText(item.getQuantity() + " " + (item.getStockUnit() != null ? item.getStockUnit() : "Pcs"));
            holder.tvRate.setText(IndianCurrencyUtils.formatRupee(item.getUnitPrice()));
            holder.tvTotal.setText(IndianCurrencyUtils.formatRupee(item.getTotalPrice()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the four row TextViews so each bind avoids repeated findViewById lookups.
         */
        static class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvQty, tvRate, tvTotal;
            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_item_name);
                tvQty = itemView.findViewById(R.id.tv_item_qty);
                tvRate = itemView.findViewById(R.id.tv_item_rate);
                tvTotal = itemView.findViewById(R.id.tv_item_total);
            }
        }
    }
}
