/*
 * Renders a sale as an A4 PDF invoice with Android's PdfDocument and hands the file to a messaging
 * app. generateInvoicePdf draws every section through one Canvas reference, in PostScript points
 * on a 595 by 842 page. That reference is swapped for a fresh page whenever item rows reach their
 * limit, so the banner, seller box and customer grid sit on the first page, and the totals, bank
 * box, terms and closing banner sit on the last. The finished document is written to the file that
 * getPublicInvoicePdfFile picks. shareInvoiceOnWhatsApp builds that PDF, exposes it through a
 * FileProvider content URI and sends it with an ACTION_SEND intent, falling back to the system
 * chooser.
 */
package com.fentevan.electronic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Environment;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holds only static methods and keeps no state between calls; each call builds its own document,
 * paints and file path.
 */
public class InvoicePdfGenerator {

  /**
   * Log tag, used only by the share method's error handler.
   */
  private static final String TAG = "InvoicePdfGenerator";

  /**
   * Draws the invoice on A4 pages, more than one for a long bill, and writes it to disk. A null
   * sale or shopInfo falls back to placeholder text, and write failures propagate to the caller.
   */
  public static File generateInvoicePdf(Context context, Sale sale, ShopInfo shopInfo)
      throws Exception {
    // Every page must be finished before writeTo; the document is closed in the finally around the
    // write.
    PdfDocument document = new PdfDocument();
    PdfDocument.PageInfo pageInfo =
        new PdfDocument.PageInfo.Builder(595, 842, 1).create(); // A4 dims
    // The first page is number 1; each continuation page takes ++pageNumber.
    PdfDocument.Page page = document.startPage(pageInfo);
    Canvas canvas = page.getCanvas();

    // Paint fills rectangles and lines, and TextPaint draws text. Both are changed in place, so
    // each section sets its own color, size and bold before drawing, or it inherits the previous
    // section's style.
    Paint paint = new Paint();
    TextPaint textPaint = new TextPaint();

    // 1. Dark Navy Blue Header Banner
    paint.setColor(Color.parseColor("#0A192F")); // Dark Navy
    canvas.drawRect(0, 0, 595, 65, paint);

    // Draw Fentevan Electronic Header
    textPaint.setColor(Color.parseColor("#00A3FF")); // Bright Blue
    textPaint.setTextSize(22f);
    textPaint.setFakeBoldText(true);
    canvas.drawText("FENTEVAN", 30, 40, textPaint);

    textPaint.setColor(Color.parseColor("#93C5FD")); // Light
    textPaint.setTextSize(14f);
    textPaint.setFakeBoldText(true);
    canvas.drawText("ELECTRONIC", 135, 40, textPaint);

    // Draw "TAX INVOICE" title on the right
    paint.setColor(Color.parseColor("#38BDF8")); // Electric Blue
    textPaint.setColor(Color.parseColor("#38BDF8"));
    textPaint.setTextSize(18f);
    textPaint.setFakeBoldText(true);
    canvas.drawText("TAX INVOICE", 450, 42, textPaint);

    // 2. Seller Info Header Box
    int topY = 75;
    paint.setColor(Color.parseColor("#F1F5F9"));
    canvas.drawRect(30, topY, 565, topY + 52, paint);

    textPaint.setColor(Color.parseColor("#0F172A"));
    textPaint.setTextSize(11f);
    textPaint.setFakeBoldText(true);
    // Null or empty shop fields fall back to default text. GSTIN is only null-checked, but an
    // empty GSTIN is then left out of the address line.
    String sTitle =
        (shopInfo != null && shopInfo.getShopName() != null && !shopInfo.getShopName().isEmpty())
            ? shopInfo.getShopName()
            : "FENTEVAN ELECTRONIC STORE";
    String sOwner =
        (shopInfo != null && shopInfo.getOwnerName() != null && !shopInfo.getOwnerName().isEmpty())
            ? shopInfo.getOwnerName()
            : "";
    String sAddress =
        (shopInfo != null && shopInfo.getAddress() != null && !shopInfo.getAddress().isEmpty())
            ? shopInfo.getAddress()
            : "Main Store Location";
    String sPhone =
        (shopInfo != null && shopInfo.getPhone() != null && !shopInfo.getPhone().isEmpty())
            ? shopInfo.getPhone()
            : "";
    String sGstin = (shopInfo != null && shopInfo.getGstin() != null) ? shopInfo.getGstin() : "";

    canvas.drawText("SELLER / STORE DETAILS:", 40, topY + 18, textPaint);
    textPaint.setFakeBoldText(false);
    textPaint.setTextSize(10f);

    String line1 =
        sTitle
            + (sOwner.isEmpty() ? "" : " (Prop: " + sOwner + ")")
            + " • Mob: "
            + (sPhone.isEmpty() ? "N/A" : sPhone);
    // Caps the line at 70 characters: a 75-character line keeps its first 68 characters plus "..",
    // giving exactly 70.
    if (line1.length() > 70) line1 = line1.substring(0, 68) + "..";
    canvas.drawText(line1, 40, topY + 33, textPaint);

    String line2 = "Addr: " + sAddress + (sGstin.isEmpty() ? "" : " • GSTIN: " + sGstin);
    // Same 70-character cap as the first seller line.
    if (line2.length() > 70) line2 = line2.substring(0, 68) + "..";
    canvas.drawText(line2, 40, topY + 46, textPaint);

    // 3. Invoice & Customer metadata grid
    int metaY = 135;
    paint.setColor(Color.parseColor("#F8FAFC"));
    canvas.drawRect(30, metaY, 565, metaY + 75, paint);

    textPaint.setColor(Color.parseColor("#0F172A"));
    textPaint.setTextSize(12f);
    textPaint.setFakeBoldText(true);

    // With a null sale, every sale field below falls back to fixed placeholder text.
    String invNum =
        (sale != null && sale.getInvoiceNumber() != null) ? sale.getInvoiceNumber() : "ZE24080101";
    canvas.drawText("Invoice No: " + invNum, 40, metaY + 22, textPaint);

    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
    String dateStr = (sale != null) ? sdf.format(sale.getCreatedAt()) : "24 Aug 2025";
    textPaint.setFakeBoldText(false);
    canvas.drawText("Date: " + dateStr, 40, metaY + 42, textPaint);

    String payStatus =
        (sale != null && sale.getPaymentStatus() != null)
            ? sale.getPaymentStatus().toUpperCase()
            : "PAID";
    canvas.drawText(
        "Status: " + payStatus + "  (" + (sale != null ? sale.getPaymentMethod() : "Cash") + ")",
        40,
        metaY + 62,
        textPaint);

    // Customer details on the right half
    String cName =
        (sale != null && sale.getCustomerNameSnapshot() != null)
            ? sale.getCustomerNameSnapshot()
            : "Walk-in Customer";
    String cPhone =
        (sale != null && sale.getCustomerPhoneSnapshot() != null)
            ? sale.getCustomerPhoneSnapshot()
            : "";

    textPaint.setFakeBoldText(true);
    canvas.drawText("Billed To:", 330, metaY + 22, textPaint);
    textPaint.setFakeBoldText(false);
    canvas.drawText(cName, 330, metaY + 42, textPaint);
    // The phone row is drawn only when a customer phone exists; otherwise that slot stays blank.
    if (!cPhone.isEmpty()) {
      canvas.drawText("Mob: " + cPhone, 330, metaY + 62, textPaint);
    }

    // 4. Line Items Table Header
    int tableY = 210;
    paint.setColor(Color.parseColor("#0F172A"));
    canvas.drawRect(30, tableY, 565, tableY + 28, paint);

    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(11f);
    textPaint.setFakeBoldText(true);
    canvas.drawText("#", 40, tableY + 18, textPaint);
    canvas.drawText("Product Item Description", 70, tableY + 18, textPaint);
    canvas.drawText("Qty", 320, tableY + 18, textPaint);
    canvas.drawText("Rate (₹)", 390, tableY + 18, textPaint);
    canvas.drawText("Amount (₹)", 480, tableY + 18, textPaint);

    // 5. Render Line Items
    int currentY = tableY + 28;
    // Each item adds 24 points, so 10 items end at 238 + 240 = 478, before the totals block starts.
    // A row that would end below 496 goes on a new page, so the totals block that follows the last
    // row always ends above the footer at 620.
    int sr = 1;
    int pageNumber = 1;
    textPaint.setColor(Color.parseColor("#0F172A"));
    textPaint.setFakeBoldText(false);

    // With a null sale or null item list, no rows are drawn, and the totals start right under the
    // table header at 238.
    if (sale != null && sale.getItems() != null) {
      for (SaleItem it : sale.getItems()) {
        // On the first page, rows start at 238, so the 11th item (at 478, ending 502) moves to a
        // new page. Continuation pages start at 40 and fit 19 rows, since the 19th starts at 472
        // and ends exactly at 496, which is still allowed.
        if (currentY + 24 > 496) {
          document.finishPage(page);
          page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create());
          canvas = page.getCanvas();
          // Continuation pages get no banner and no column header; rows start near the top margin.
          currentY = 40;
        }
        // sr is not reset on a new page, so the shading of even rows keeps alternating across page
        // breaks.
        if (sr % 2 == 0) {
          paint.setColor(Color.parseColor("#F8FAFC"));
          canvas.drawRect(30, currentY, 565, currentY + 24, paint);
        }
        String pName = (it.getProductNameSnapshot() != null) ? it.getProductNameSnapshot() : "Product Item";
        // Caps product names at 32 characters: 30 kept plus "..".
        if (pName.length() > 32) pName = pName.substring(0, 30) + "..";
        canvas.drawText(String.valueOf(sr), 40, currentY + 16, textPaint);
        canvas.drawText(pName, 70, currentY + 16, textPaint);

        // The quantity is printed as returned, followed by the stock unit, or "Pcs" when the unit
        // is null.
        String qS = it.getQuantity() + " " + (it.getStockUnit() != null ? it.getStockUnit() : "Pcs");
        canvas.drawText(qS, 320, currentY + 16, textPaint);
        canvas.drawText(IndianCurrencyUtils.formatRupee(it.getUnitPrice()), 390, currentY + 16, textPaint);
        canvas.drawText(IndianCurrencyUtils.formatRupee(it.getTotalPrice()), 480, currentY + 16, textPaint);

        currentY += 24;
        sr++;
      }
    }

    // 6. Bottom calculation math box
    paint.setColor(Color.parseColor("#E2E8F0"));
    // The divider and the totals below are drawn on whichever page holds the last row.
    canvas.drawLine(30, currentY, 565, currentY, paint);
    currentY += 18;

    // A null sale makes every amount zero, so the discount, tax and dues rows are skipped and the
    // change shown is zero.
    double subtotal = sale != null ? sale.getSubtotal() : 0.0;
    double disc = sale != null ? sale.getDiscount() : 0.0;
    double tax = sale != null ? sale.getTaxAmount() : 0.0;
    double grandTotal = sale != null ? sale.getTotalAmount() : 0.0;
    double rec = sale != null ? sale.getAmountReceived() : 0.0;
    double due = sale != null ? sale.getOutstandingBalance() : 0.0;

    textPaint.setTextSize(11f);
    textPaint.setFakeBoldText(false);
    canvas.drawText("Subtotal:", 350, currentY, textPaint);
    canvas.drawText(IndianCurrencyUtils.formatRupee(subtotal), 480, currentY, textPaint);
    currentY += 18;

    // Discount and tax rows appear only for positive values, and each advances the cursor 18
    // points only when drawn.
    if (disc > 0.0) {
      canvas.drawText("Bill Discount:", 350, currentY, textPaint);
      canvas.drawText("- " + IndianCurrencyUtils.formatRupee(disc), 480, currentY, textPaint);
      currentY += 18;
    }

    if (tax > 0.0) {
      canvas.drawText("Tax (GST):", 350, currentY, textPaint);
      canvas.drawText(IndianCurrencyUtils.formatRupee(tax), 480, currentY, textPaint);
      currentY += 18;
    }

    // Draw Grand Total with special style
    paint.setColor(Color.parseColor("#2563EB"));
    // The highlight box spans 26 points with the text baseline at +18; the 36-point advance leaves
    // a 10-point gap before the payment lines.
    canvas.drawRect(340, currentY, 565, currentY + 26, paint);

    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(13f);
    textPaint.setFakeBoldText(true);
    canvas.drawText("Grand Total:", 350, currentY + 18, textPaint);
    canvas.drawText(IndianCurrencyUtils.formatRupee(grandTotal), 470, currentY + 18, textPaint);
    currentY += 36;

    // Payment details footer
    textPaint.setColor(Color.parseColor("#0F172A"));
    textPaint.setTextSize(11f);
    textPaint.setFakeBoldText(false);
    canvas.drawText("Amount Received: " + IndianCurrencyUtils.formatRupee(rec), 320, currentY, textPaint);

    // A positive balance shows red dues. Otherwise the change is received minus total, floored at
    // zero: received 1000 on a total of 850 shows 150, and received 800 on 850 shows 0.
    if (due > 0.0) {
      textPaint.setColor(Color.parseColor("#DC2626")); // Red
      textPaint.setFakeBoldText(true);
      canvas.drawText("Remaining Dues: " + IndianCurrencyUtils.formatRupee(due), 320, currentY + 16, textPaint);
    } else {
      double ret = Math.max(0.0, rec - grandTotal);
      textPaint.setColor(Color.parseColor("#16A34A")); // Green
      textPaint.setFakeBoldText(true);
      canvas.drawText("Change Returned: " + IndianCurrencyUtils.formatRupee(ret), 320, currentY + 16, textPaint);
    }

    // 7. Draw Bank Details & Terms footer
    int footY = 620;
    paint.setColor(Color.parseColor("#F1F5F9"));
    canvas.drawRect(30, footY, 300, footY + 110, paint);

    textPaint.setColor(Color.parseColor("#0F172A"));
    textPaint.setTextSize(11f);
    textPaint.setFakeBoldText(true);
    canvas.drawText("Shop Payment & Bank Details:", 40, footY + 20, textPaint);
    textPaint.setFakeBoldText(false);
    textPaint.setTextSize(10f);
    canvas.drawText("UPI ID: store.payments@upi (GPay / PhonePe)", 40, footY + 40, textPaint);
    canvas.drawText("Bank: HDFC Bank Current A/C", 40, footY + 58, textPaint);
    canvas.drawText("A/C No: 00000000000000", 40, footY + 76, textPaint);
    canvas.drawText("IFSC: HDFC0000000", 40, footY + 94, textPaint);

    // Terms & Conditions
    canvas.drawText("Terms & Conditions:", 320, footY + 20, textPaint);
    canvas.drawText("1. Goods once sold will not be returned.", 320, footY + 40, textPaint);
    canvas.drawText("2. Warranty subject to manufacturer terms.", 320, footY + 58, textPaint);
    canvas.drawText("3. This is a computer-generated invoice.", 320, footY + 76, textPaint);

    // 8. Final thank you footer banner
    paint.setColor(Color.parseColor("#0A192F"));
    // The closing banner fills the bottom 32 points of the last page, with the text baseline at
    // 827.
    canvas.drawRect(0, 810, 595, 842, paint);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(10f);
    textPaint.setFakeBoldText(false);
    canvas.drawText(
        "Thank you for shopping at " + sTitle + "! • Powered by Fentevan POS",
        80,
        827,
        textPaint);

    // Closes the last open page; writing the document while a page is still open is not allowed.
    document.finishPage(page);

    // Save PDF output
    File outputFile = getPublicInvoicePdfFile(context, invNum);
    // try-with-resources closes the stream first, then the finally closes the document. A failure
    // to open the file or write it still propagates to the caller.
    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
      document.writeTo(fos);
    } finally {
      document.close();
    }

    return outputFile;
  }

  /**
   * Returns a path without creating the file: Downloads/Fentevan_Invoices when building that path
   * succeeds, else an invoices folder in the app cache. The fallback applies only when an
   * exception is thrown here, not when the later write fails.
   */
  private static File getPublicInvoicePdfFile(Context context, String invoiceNumber) {
    File file;
    try {
      // Prefer the public downloads directory
      File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      File invoiceFolder = new File(downloadsDir, "Fentevan_Invoices");
      if (!invoiceFolder.exists()) {
        invoiceFolder.mkdirs();
      }
      file = new File(invoiceFolder, "Invoice_" + invoiceNumber + ".pdf");
    } catch (Exception e) {
      // Fallback to app cache directory
      File cacheFolder = new File(context.getCacheDir(), "invoices");
      if (!cacheFolder.exists()) {
        cacheFolder.mkdirs();
      }
      file = new File(cacheFolder, "Invoice_" + invoiceNumber + ".pdf");
    }
    return file;
  }

  public static void shareInvoiceOnWhatsApp(Context context, Sale sale) {
    // A null sale returns silently: nothing is generated and no message is shown.
    if (sale == null) return;

    String invNum = (sale.getInvoiceNumber() != null) ? sale.getInvoiceNumber() : "ZE24080101";
    String cName =
        (sale.getCustomerNameSnapshot() != null) ? sale.getCustomerNameSnapshot() : "Customer";
    String amtS = IndianCurrencyUtils.formatRupee(sale.getTotalAmount());

    try {
      // Null shopInfo falls back to the default store details
      File pdfFile = generateInvoicePdf(context, sale, null);
      // The authority must match a FileProvider declared for this package, with paths covering the
      // output folder. Otherwise getUriForFile throws, and the outer catch shows a toast.
      Uri pdfUri =
          FileProvider.getUriForFile(
              context, context.getPackageName() + ".fileprovider", pdfFile);

      // The greeting names a fixed store, matching the default header used for the null shopInfo
      // above.
      String finalMsg =
          "Hello " + cName + ",\n" +
          "Thank you for shopping at FENTEVAN ELECTRONIC!\n" +
          "Your Tax Invoice #" + invNum + " total amount is " + amtS + " (" + sale.getPaymentStatus() + ").\n" +
          "Please find your attached PDF invoice below.\n" +
          "Have a great day!";

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("application/pdf");
      intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
      intent.putExtra(Intent.EXTRA_TEXT, finalMsg);
      // Lets the receiving app read the content URI without any storage permission of its own.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      // Targets a single package. If it is not installed, startActivity throws and the inner catch
      // opens the chooser instead.
      intent.setPackage("com.whatsapp");
      try {
        context.startActivity(intent);
      } catch (Exception e) {
        // Fallback to standard Android share-chooser if WhatsApp is missing
        Intent chooser = new Intent(Intent.ACTION_SEND);
        chooser.setType("application/pdf");
        chooser.putExtra(Intent.EXTRA_STREAM, pdfUri);
        chooser.putExtra(Intent.EXTRA_TEXT, finalMsg);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(chooser, "Share PDF Invoice"));
      }
    } catch (Exception e) {
      // PDF generation and write failures from generateInvoicePdf also land here; they are logged
      // and shown as a short toast, and nothing is rethrown.
      Log.e(TAG, "WhatsApp share error: " + e.getLocalizedMessage());
      Toast.makeText(context, "Share Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
    }
  }
}
