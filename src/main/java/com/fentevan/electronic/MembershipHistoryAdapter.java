/*
 * RecyclerView adapter that lists payment records in the history sheet, one
 * item_membership_history row each. setHistoryList copies the given list into the adapter's own
 * list and redraws everything, so later changes to the caller's list have no effect until it is
 * called again. Each row's holder fills in fallbacks for missing plan name, reference, provider
 * and status. It formats the creation time with one shared formatter and colours the status green
 * for SUCCESS and red otherwise.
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

public class MembershipHistoryAdapter extends RecyclerView.Adapter<MembershipHistoryAdapter.HistoryViewHolder> {

    /**
     * Owned copy; final and changed only by setHistoryList.
     */
    private final List<PaymentRecord> historyList = new ArrayList<>();
    /**
     * One formatter per adapter, shared by all rows: day, short month, year and 12-hour time with
     * AM/PM, in the device locale. RecyclerView binds on the main thread, so the shared instance
     * is not used concurrently.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());

    /**
     * Passing null simply clears the list.
     */
    public void setHistoryList(List<PaymentRecord> list) {
        historyList.clear();
        if (list != null) {
            historyList.addAll(list);
        }
        // Redraws all rows because the whole list may differ.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_membership_history, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
        PaymentRecord record = historyList.get(position);
        holder.bind(record);
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * Inner rather than static so bind can use the adapter's sdf.
     */
    class HistoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvPlanName, tvTxRef, tvDate, tvAmount, tvStatus;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            tvPlanName = itemView.findViewById(R.id.tv_history_plan_name);
            tvTxRef = itemView.findViewById(R.id.tv_history_tx_ref);
            tvDate = itemView.findViewById(R.id.tv_history_date);
            tvAmount = itemView.findViewById(R.id.tv_history_amount);
            tvStatus = itemView.findViewById(R.id.tv_history_status);
        }

        public void bind(PaymentRecord record) {
            // Missing plan name, reference and provider each get a fixed fallback text so the row
            // never shows null.
            tvPlanName.setText(record.getPlanName() != null ? record.getPlanName() : "Monthly Plan");
            String provider = record.getProvider() != null ? record.getProvider() : "UPI";
            String ref = record.getTransactionRef() != null ? record.getTransactionRef() : "TXN10293";
            tvTxRef.setText(ref + " • " + provider);
            tvDate.setText(sdf.format(record.getCreatedAt()));
            tvAmount.setText(IndianCurrencyUtils.formatRupee(record.getAmount()));
            // A missing status is treated as SUCCESS and therefore shown in green.
            String status = record.getStatus() != null ? record.getStatus() : "SUCCESS";
            tvStatus.setText(status);
            
            if ("SUCCESS".equalsIgnoreCase(status)) {
                tvStatus.setTextColor(Color.parseColor("#10B981")); // Green
            } else {
                tvStatus.setTextColor(Color.parseColor("#DC2626")); // Red
            }
        }
    }
}
