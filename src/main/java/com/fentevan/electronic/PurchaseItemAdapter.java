package com.fentevan.electronic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the purchase lines in a RecyclerView, one row per item with its name, quantity and unit,
 * unit cost and line total. It keeps its own copy of the lines, which setItems replaces whole with
 * a full change notice. Each row's delete button reports its position to the listener; in the
 * activity, the listener drops that line and calls setItems again.
 */
public class PurchaseItemAdapter extends RecyclerView.Adapter<PurchaseItemAdapter.PurchaseViewHolder> {

    private final List<PurchaseItem> itemList = new ArrayList<>();
    private final OnItemDeleteListener listener;

    public interface OnItemDeleteListener {
        void onDelete(int position);
    }

    public PurchaseItemAdapter(OnItemDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the elements instead of keeping the caller's list, so later changes to that list show
     * only after another call; null clears the rows.
     */
    public void setItems(List<PurchaseItem> items) {
        itemList.clear();
        if (items != null) {
            itemList.addAll(items);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PurchaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_purchase_entry, parent, false);
        return new PurchaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PurchaseViewHolder holder, int position) {
        holder.bind(itemList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    class PurchaseViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;
        private final TextView tvDetails;
        private final TextView tvTotal;
        private final ImageButton btnDelete;

        public PurchaseViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_pur_item_name);
            tvDetails = itemView.findViewById(R.id.tv_pur_item_details);
            tvTotal = itemView.findViewById(R.id.tv_pur_item_total);
            btnDelete = itemView.findViewById(R.id.btn_delete_pur_item);
        }

        /**
         * The delete click sends the position given at bind time, and each setItems call rebinds
         * the shown rows, so that position is refreshed after a removal. Quantity 2.0 in "Kg"
         * shows as "+2.0 Kg @ " followed by the formatted price and " each"; a null unit shows as
         * "Pcs".
         */
        public void bind(PurchaseItem item, int position) {
            tvName.setText(item.getProductName());
            String unit = item.getStockUnit() != null ? item.getStockUnit() : "Pcs";
            tvDetails.setText("+" + item.getQuantity() + " " + unit + " @ " + IndianCurrencyUtils.formatRupee(item.getPurchasePrice()) + " each");
            tvTotal.setText(IndianCurrencyUtils.formatRupee(item.getTotalPrice()));

            btnDelete.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDelete(position);
                }
            });
        }
    }
}
