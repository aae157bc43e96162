/*
 * Shows RecentTransaction entries as rows of title, subtitle with date, formatted amount and
 * status text. The status text is coloured from the transaction's hex string. Taps go to an
 * OnTransactionClickListener. The adapter keeps the caller's list reference instead of copying it.
 * Changes made to that list appear only after RecyclerView is notified.
 */
package com.fentevan.electronic;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView Adapter for binding recent shop transactions.
 */
public class RecentTransactionAdapter extends RecyclerView.Adapter<RecentTransactionAdapter.ViewHolder> {

    public interface OnTransactionClickListener {
        void onTransactionClick(RecentTransaction transaction);
    }

    /**
     * The list the caller passed in, not a copy. It may be null, in which case getItemCount
     * reports no rows.
     */
    private final List<RecentTransaction> transactionList;
    private final OnTransactionClickListener listener;

    public RecentTransactionAdapter(List<RecentTransaction> transactionList, OnTransactionClickListener listener) {
        this.transactionList = transactionList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recent_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecentTransaction trans = transactionList.get(position);
        
        holder.tvTransTitle.setText(trans.getTitle());
        holder.tvTransSubtitle.setText(trans.getSubtitle() + " • " + trans.getDateString());
        holder.tvTransAmount.setText(trans.getFormattedAmount());
        holder.tvTransStatus.setText(trans.getStatusText());
        
        // Safe Color parsing inside adapters
        if (trans.getStatusColorHex() != null) {
            try {
                // Color.parseColor throws IllegalArgumentException for strings it cannot read. The
                // catch falls back to a fixed colour, so one bad value does not stop the row from
                // binding.
                int colorInt = Color.parseColor(trans.getStatusColorHex());
                holder.tvTransStatus.setTextColor(colorInt);
            } catch (Exception e) {
                holder.tvTransStatus.setTextColor(0xFF10B981); // Default emerald green
            }
        } else {
            // A recycled row may still carry another status's colour.
            holder.tvTransStatus.setTextColor(0xFF10B981);
        }
        
        // The lambda captures this row's transaction, and it is set again on every bind so
        // recycled rows report the right item.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onTransactionClick(trans);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of throwing.
        return transactionList != null ? transactionList.size() : 0;
    }

    /**
     * Caches the four TextViews so findViewById runs once per inflated row, not on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTransTitle, tvTransSubtitle, tvTransAmount, tvTransStatus;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTransTitle = itemView.findViewById(R.id.tv_trans_title);
            tvTransSubtitle = itemView.findViewById(R.id.tv_trans_subtitle);
            tvTransAmount = itemView.findViewById(R.id.tv_trans_amount);
            tvTransStatus = itemView.findViewById(R.id.tv_trans_status);
        }
    }
}
