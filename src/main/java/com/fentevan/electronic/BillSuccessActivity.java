/*
 * Shows the result of a completed sale passed in through the intent and offers follow-up actions:
 * share on WhatsApp, save and print a PDF, start another bill, or return to the dashboard. The
 * Sale arrives as a Serializable extra; without it, the detail fields keep their layout text and
 * the share and print actions do nothing. Both navigation routes clear the shared BillingCart
 * singleton and reset its customer to walk-in before leaving, so the next bill starts empty.
 */
package com.fentevan.electronic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public class BillSuccessActivity extends AppCompatActivity {

    private TextView tvInvNo, tvCustName, tvTotalAmount, tvStatus;
    private MaterialButton btnWhatsapp, btnPrintPdf, btnCreateAnother, btnDashboard;
    /**
     * Null when the intent had no EXTRA_SALE; every use checks for that.
     */
    private Sale completedSale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_success);

        if (getIntent() != null && getIntent().hasExtra("EXTRA_SALE")) {
            completedSale = (Sale) getIntent().getSerializableExtra("EXTRA_SALE");
        }

        initViews();
        displaySuccessDetails();
    }

    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        // The back arrow goes to the dashboard instead of back into billing, and clears the cart
        // on the way.
        btnBack.setOnClickListener(v -> goToDashboard());

        tvInvNo = findViewById(R.id.tv_success_inv_no);
        tvCustName = findViewById(R.id.tv_success_cust_name);
        tvTotalAmount = findViewById(R.id.tv_success_total);
        tvStatus = findViewById(R.id.tv_success_status);

        btnWhatsapp = findViewById(R.id.btn_share_whatsapp);
        btnPrintPdf = findViewById(R.id.btn_print_pdf);
        btnCreateAnother = findViewById(R.id.btn_create_another_bill);
        btnDashboard = findViewById(R.id.btn_go_dashboard);

        btnWhatsapp.setOnClickListener(v -> {
            if (completedSale != null) {
                InvoicePdfGenerator.shareInvoiceOnWhatsApp(this, completedSale);
            }
        });

        btnPrintPdf.setOnClickListener(v -> generateAndPrintPdf());

        btnCreateAnother.setOnClickListener(v -> {
            // Cleared before CreateBillActivity starts so it sees an empty cart; clearCart alone
            // would leave the previous customer selected.
            BillingCart.getInstance().clearCart();
            BillingCart.getInstance().resetCustomerToWalkIn();
            Intent intent = new Intent(this, CreateBillActivity.class);
            // If a CreateBillActivity is already in the back stack, CLEAR_TOP returns to it and
            // drops the screens above it, including this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        btnDashboard.setOnClickListener(v -> goToDashboard());
    }

    private void displaySuccessDetails() {
        if (completedSale != null) {
            tvInvNo.setText(completedSale.getInvoiceNumber());
            tvCustName.setText(completedSale.getCustomerNameSnapshot());
            tvTotalAmount.setText(IndianCurrencyUtils.formatRupee(completedSale.getTotalAmount()));
            tvStatus.setText(completedSale.getPaymentStatus());
        }
    }

    /**
     * Generates the invoice PDF file first, then hands that same file to the system print
     * framework through an adapter that streams the finished bytes. Any exception from generation
     * or print setup ends in a short toast.
     */
    private void generateAndPrintPdf() {
        if (completedSale == null) return;
        try {
            java.io.File pdfFile = InvoicePdfGenerator.generateInvoicePdf(this, completedSale, null);
            android.widget.Toast.makeText(this, "📁 Saved to Downloads: " + pdfFile.getName(), android.widget.Toast.LENGTH_LONG).show();

            android.print.PrintManager printManager = (android.print.PrintManager) getSystemService(Context.PRINT_SERVICE);
            if (printManager != null) {
                // Falls back to a fixed suffix when the sale has no invoice number, giving
                // "Invoice_ZEV".
                String jobName = "Invoice_" + (completedSale.getInvoiceNumber() != null ? completedSale.getInvoiceNumber() : "ZEV");
                
                android.print.PrintDocumentAdapter printAdapter = new android.print.PrintDocumentAdapter() {
                    @Override
                    public void onLayout(android.print.PrintAttributes oldAttributes, android.print.PrintAttributes newAttributes,
                                         android.os.CancellationSignal cancellationSignal, android.print.PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras) {
                        // Honours a cancel from the print framework before doing any work.
                        if (cancellationSignal.isCanceled()) {
                            callback.onLayoutCancelled();
                            return;
                        }
                        android.print.PrintDocumentInfo info = new android.print.PrintDocumentInfo.Builder(pdfFile.getName())
                                .setContentType(android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                .build();
                        // The content is a ready-made file, so layout only reports its name and
                        // document type, and no page count is given. Passing true tells the
                        // framework the layout changed.
                        callback.onLayoutFinished(info, true);
                    }

                    @Override
                    public void onWrite(android.print.PageRange[] pages, android.os.ParcelFileDescriptor destination,
                                        android.os.CancellationSignal cancellationSignal, android.print.PrintDocumentAdapter.WriteResultCallback callback) {
                        // Copies the file into the descriptor the print framework supplies, in 1
                        // KB chunks; try-with-resources closes both streams.
                        try (java.io.InputStream input = new java.io.FileInputStream(pdfFile);
                             java.io.OutputStream output = new java.io.FileOutputStream(destination.getFileDescriptor())) {
                            byte[] buf = new byte[1024];
                            int bytesRead;
                            while ((bytesRead = input.read(buf)) > 0) {
                                output.write(buf, 0, bytesRead);
                            }
                            // The whole file is always written, so ALL_PAGES is reported
                            // regardless of the ranges requested.
                            callback.onWriteFinished(new android.print.PageRange[]{android.print.PageRange.ALL_PAGES});
                        } catch (Exception e) {
                            callback.onWriteFailed(e.getMessage());
                        }
                    }
                };

                printManager.print(jobName, printAdapter, null);
            }
        } catch (Exception e) {
            android.widget.Toast.makeText(this, "PDF error: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void goToDashboard() {
        BillingCart.getInstance().clearCart();
        BillingCart.getInstance().resetCustomerToWalkIn();

        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, CLEAR_TOP removes the screens above it; NEW_TASK
        // is combined with it for the launch.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
