/*
 * Binds Sale objects to rows showing the invoice number, customer name, date and time, rupee total
 * and a coloured payment-status badge. Row taps are reported to an OnBillClickListener. setBills
 * copies the given list into the adapter's own list and redraws every row, and binding reads only
 * from that copy. Missing invoice numbers, names and statuses are replaced with fixed fallbacks
 * when a row is displayed.
 */
package com.fentevan.electronic;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView Adapter to list the recent sales/invoices of the shop.
 */
public class RecentBillsAdapter extends RecyclerView.Adapter<RecentBillsAdapter.BillViewHolder> {

    /**
     * Receives the Sale bound to the tapped row.
     */
    public interface OnBillClickListener {
        void onBillClick(Sale sale);
    }

    /**
     * The adapter's own copy, so later changes to the caller's list do not show until setBills is
     * called again.
     */
    private final List<Sale> billList = new ArrayList<>();
    private final OnBillClickListener listener;
    /**
     * One formatter shared by all rows. It prints day, short month and 12-hour time with an AM/PM
     * marker in the device locale.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault());

    public RecentBillsAdapter(OnBillClickListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument just empties the list. notifyDataSetChanged then redraws every row.
     */
    public void setBills(List<Sale> sales) {
        billList.clear();
        if (sales != null) {
            billList.addAll(sales);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BillViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_bill, parent, false);
        return new BillViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BillViewHolder holder, int position) {
        holder.bind(billList.get(position));
    }

    @Override
    public int getItemCount() {
        return billList.size();
    }

    class BillViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvInvoiceNo, tvCustomerName, tvDateTime, tvAmount, tvStatus;

        public BillViewHolder(@NonNull View itemView) {
            super(itemView);
            tvInvoiceNo = itemView.findViewById(R.id.tv_bill_invoice_no);
            tvCustomerName = itemView.findViewById(R.id.tv_bill_customer_name);
            tvDateTime = itemView.findViewById(R.id.tv_bill_date_time);
            tvAmount = itemView.findViewById(R.id.tv_bill_amount);
            tvStatus = itemView.findViewById(R.id.tv_bill_status_badge);
        }

        public void bind(Sale sale) {
            // Shows a fixed placeholder invoice number when the sale has none.
            tvInvoiceNo.setText(sale.getInvoiceNumber() != null ? sale.getInvoiceNumber() : "ZE24080101");
            tvCustomerName.setText(sale.getCustomerNameSnapshot() != null ? sale.getCustomerNameSnapshot() : "Walk-in Customer");
            // createdAt is a long of epoch milliseconds, which DateFormat.format accepts as a
            // Number.
            tvDateTime.setText(sdf.format(sale.getCreatedAt()));
            tvAmount.setText(IndianCurrencyUtils.formatRupee(sale.getTotalAmount()));
            
            // A null status is shown as "Paid". Matching is case-insensitive, so "paid" gets the
            // Paid style while its text is shown as stored. Any value other than Paid or Unpaid
            // gets the third style.
            String status = sale.getPaymentStatus() != null ? sale.getPaymentStatus() : "Paid";
            tvStatus.setText(status);
            if ("Paid".equalsIgnoreCase(status)) {
                tvStatus.setBackgroundResource(R.drawable.bg_summary_products);
                tvStatus.setTextColor(Color.parseColor("#15803D"));
            } else if ("Unpaid".equalsIgnoreCase(status)) {
                tvStatus.setBackgroundResource(R.drawable.bg_icon_squircle_rose);
                tvStatus.setTextColor(Color.parseColor("#DC2626"));
            } else {
                tvStatus.setBackgroundResource(R.drawable.bg_summary_sales);
                tvStatus.setTextColor(Color.parseColor("#D97706"));
            }
            
            // The listener is set again on every bind, so a recycled row reports the sale it now
            // shows.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onBillClick(sale);
                }
            });
        }
    }
}
