/*
 * Shows a list of stock movements in a RecyclerView, one row per movement. setMovements replaces
 * the adapter's own list and redraws every row. onCreateViewHolder inflates the row layout, and
 * onBindViewHolder passes the movement at that position to the holder's bind, which fills five
 * text views. bind substitutes default text when the reason, actor or unit is missing.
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

public class StockMovementAdapter extends RecyclerView.Adapter<StockMovementAdapter.MovementViewHolder> {

    private final List<StockMovement> movementList = new ArrayList<>();
    /**
     * Shared by every row; the device's default locale sets the month names and the AM/PM marker.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault());

    /**
     * Copies the given elements into the adapter's own list, so later edits to the caller's list
     * do not reach the rows until this is called again. A null argument leaves the list empty.
     */
    public void setMovements(List<StockMovement> list) {
        movementList.clear();
        if (list != null) {
            movementList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MovementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stock_movement, parent, false);
        return new MovementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MovementViewHolder holder, int position) {
        holder.bind(movementList.get(position));
    }

    @Override
    public int getItemCount() {
        return movementList.size();
    }

    class MovementViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvReason, tvDateActor, tvNotes, tvChange, tvAfter;

        public MovementViewHolder(@NonNull View itemView) {
            super(itemView);
            tvReason = itemView.findViewById(R.id.tv_movement_reason);
            tvDateActor = itemView.findViewById(R.id.tv_movement_date_actor);
            tvNotes = itemView.findViewById(R.id.tv_movement_notes);
            tvChange = itemView.findViewById(R.id.tv_movement_change);
            tvAfter = itemView.findViewById(R.id.tv_movement_after);
        }

        public void bind(StockMovement item) {
            tvReason.setText(item.getReason() != null ? item.getReason() : "Stock Adjustment");

            String dateStr = sdf.format(item.getCreatedAt());
            String actor = item.getActorId() != null ? item.getActorId() : "Store Owner";
            tvDateActor.setText(actor + " • " + dateStr);

            // The notes view is set back to VISIBLE when notes exist because a recycled holder may
            // have hidden it for an earlier item.
            if (item.getNotes() != null && !item.getNotes().isEmpty()) {
                tvNotes.setText(item.getNotes());
                tvNotes.setVisibility(View.VISIBLE);
            } else {
                tvNotes.setVisibility(View.GONE);
            }

            double change = item.getQuantityChange();
            String unit = item.getStockUnit() != null ? item.getStockUnit() : "Pcs";

            // Zero takes the else branch and is shown red with no sign. Because the value is a
            // double, 3.0 shows as "+3.0 Pcs" and -2.0 as "-2.0 Pcs".
            if (change > 0) {
                tvChange.setText("+" + change + " " + unit);
                tvChange.setTextColor(Color.parseColor("#059669")); // green
            } else {
                tvChange.setText(change + " " + unit);
                tvChange.setTextColor(Color.parseColor("#DC2626")); // red
            }

            // Uses the same unit fallback as the change line.
            tvAfter.setText("New Balance: " + item.getQuantityAfter() + " " + unit);
        }
    }
}
