/*
 * Renders a list of customer ledger entries as RecyclerView rows, one row layout per entry.
 * setEntries copies the given list into the adapter's own list and redraws. getItemCount and
 * onBindViewHolder read that list, and the view holder's bind picks a title, signed amount, colors
 * and badge icon from the entry's transaction type.
 */
package com.fentevan.electronic;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CustomerLedgerAdapter extends RecyclerView.Adapter<CustomerLedgerAdapter.LedgerViewHolder> {

    /**
     * The adapter's own copy of the entries, replaced as a whole by setEntries, so later edits to
     * the caller's list don't change the rows until setEntries is called again.
     */
    private final List<CustomerLedgerEntry> entryList = new ArrayList<>();

    /**
     * A null argument is treated as empty and clears every row. notifyDataSetChanged rebinds all
     * visible rows, since no per-item change is worked out.
     */
    public void setEntries(List<CustomerLedgerEntry> entries) {
        entryList.clear();
        if (entries != null) {
            entryList.addAll(entries);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LedgerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_customer_ledger, parent, false);
        return new LedgerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LedgerViewHolder holder, int position) {
        CustomerLedgerEntry entry = entryList.get(position);
        holder.bind(entry);
    }

    @Override
    public int getItemCount() {
        return entryList.size();
    }

    static class LedgerViewHolder extends RecyclerView.ViewHolder {
        private final View layoutBadge;
        private final ImageView imgIcon;
        private final TextView tvTitle;
        private final TextView tvDate;
        private final TextView tvAmount;

        public LedgerViewHolder(@NonNull View itemView) {
            super(itemView);
            layoutBadge = itemView.findViewById(R.id.layout_ledger_badge);
            imgIcon = itemView.findViewById(R.id.img_ledger_icon);
            tvTitle = itemView.findViewById(R.id.tv_ledger_title);
            tvDate = itemView.findViewById(R.id.tv_ledger_date);
            tvAmount = itemView.findViewById(R.id.tv_ledger_amount);
        }

        /**
         * Every branch sets the title, amount text and color, badge background, icon and icon
         * tint, and the date is set before branching, so a recycled holder never keeps styling
         * from the entry it showed before.
         */
        public void bind(CustomerLedgerEntry entry) {
            // A null type is shown as a payment. Any other string that is neither PAYMENT nor
            // INVOICE (ignoring case) falls through to the adjustment branch.
            String type = entry.getTransactionType() != null ? entry.getTransactionType() : "PAYMENT";
            // createdAt is epoch milliseconds, which DateFormat.format accepts as a Number. The
            // pattern uses the device's default locale, so month names and the AM/PM marker follow
            // it.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());
            tvDate.setText(sdf.format(entry.getCreatedAt()));

            if ("PAYMENT".equalsIgnoreCase(type)) {
                tvTitle.setText("Payment Received (" + entry.getPaymentMethod() + ")");
                // Payment and invoice rows print a fixed sign prefix and pass the amount through
                // unchanged, whatever its own sign.
                tvAmount.setText("+ " + IndianCurrencyUtils.formatRupee(entry.getAmount()));
                tvAmount.setTextColor(Color.parseColor("#16A34A"));

                layoutBadge.setBackgroundResource(R.drawable.bg_summary_sales);
                imgIcon.setImageResource(R.drawable.ic_plus);
                imgIcon.setColorFilter(Color.parseColor("#16A34A"));
            } else if ("INVOICE".equalsIgnoreCase(type)) {
                // A null or empty referenceId gives the title "Invoice #Bill".
                tvTitle.setText("Invoice #" + (TextUtils.isEmpty(entry.getReferenceId()) ? "Bill" : entry.getReferenceId()));
                tvAmount.setText("- " + IndianCurrencyUtils.formatRupee(entry.getAmount()));
                tvAmount.setTextColor(Color.parseColor("#DC2626"));

                layoutBadge.setBackgroundResource(R.drawable.bg_summary_products);
                imgIcon.setImageResource(R.drawable.ic_receipt);
                imgIcon.setColorFilter(Color.parseColor("#DC2626"));
            } else {
                // ADJUSTMENT
                tvTitle.setText(TextUtils.isEmpty(entry.getReason()) ? "Adjustment" : entry.getReason());
                // Zero counts as positive. For -250 the else branch shows "- " before the
                // formatted 250, so the sign is never printed twice.
                if (entry.getAmount() >= 0) {
                    tvAmount.setText("+ " + IndianCurrencyUtils.formatRupee(entry.getAmount()));
                    tvAmount.setTextColor(Color.parseColor("#2563EB"));
                } else {
                    tvAmount.setText("- " + IndianCurrencyUtils.formatRupee(Math.abs(entry.getAmount())));
                    tvAmount.setTextColor(Color.parseColor("#DC2626"));
                }

                layoutBadge.setBackgroundResource(R.drawable.bg_icon_squircle_blue);
                imgIcon.setImageResource(R.drawable.ic_wallet);
                imgIcon.setColorFilter(Color.parseColor("#2563EB"));
            }
        }
    }
}
