/*
 * Shows the bill's line items as a list and turns taps on each row's minus, plus and delete
 * buttons into requests to an outside listener, which holds the real cart. The adapter keeps its
 * own copy of the items, replaced as a whole by setCartItems. It never changes a quantity itself,
 * so a tap shows on screen only once the owner updates its data and passes the new list back
 * through setCartItems. Each row sends its row index together with the quantity it asks for, its
 * current quantity plus or minus one.
 */
package com.fentevan.electronic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingCartAdapter extends RecyclerView.Adapter<BillingCartAdapter.CartViewHolder> {

    private final OnCartChangeListener listener;
    /**
     * Filled only by setCartItems; every index sent to the listener is a position in this list,
     * not in the caller's own collection.
     */
    private final List<SaleItem> cartItems = new ArrayList<>();

    public interface OnCartChangeListener {
        void onQuantityChanged(int index, double newQty);
        void onItemDeleted(int index);
    }

    public BillingCartAdapter(OnCartChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing first means a null argument leaves an empty cart on screen; a full refresh is used
     * because any row may have changed.
     */
    public void setCartItems(List<SaleItem> items) {
        cartItems.clear();
        if (items != null) {
            cartItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CartViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_billing_cart, parent, false);
        return new CartViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CartViewHolder holder, int position) {
        holder.bind(cartItems.get(position), position);
    }

    @Override
    public int getItemCount() {
        return cartItems.size();
    }

    class CartViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgIcon;
        private final TextView tvName, tvSku, tvQty, tvLineTotal;
        private final ImageButton btnMinus, btnPlus, btnDelete;

        public CartViewHolder(@NonNull View itemView) {
            super(itemView);
            imgIcon = itemView.findViewById(R.id.img_cart_icon);
            tvName = itemView.findViewById(R.id.tv_cart_prod_name);
            tvSku = itemView.findViewById(R.id.tv_cart_prod_sku);
            tvQty = itemView.findViewById(R.id.tv_cart_quantity);
            tvLineTotal = itemView.findViewById(R.id.tv_cart_line_total);
            btnMinus = itemView.findViewById(R.id.btn_cart_minus);
            btnPlus = itemView.findViewById(R.id.btn_cart_plus);
            btnDelete = itemView.findViewById(R.id.btn_cart_delete);
        }

        /**
         * The click lambdas capture this item and position as they are at bind time, so a row acts
         * on the index it was last bound with.
         */
        public void bind(SaleItem item, int position) {
            tvName.setText(item.getProductNameSnapshot());
            // A null SKU shows the literal "LED001" instead of an empty field.
            tvSku.setText(item.getSku() != null ? item.getSku() : "LED001");

            // Icon categorization
            String name = item.getProductNameSnapshot() != null ? item.getProductNameSnapshot().toLowerCase(Locale.ROOT) : "";
            // Matches lower-cased substrings of the name only, and the first test that matches
            // wins; for example "Ceiling Fan Light" gets ic_fan because fan is tested before
            // light, and a null name falls through to ic_inventory.
            if (name.contains("wire") || name.contains("cable")) {
                imgIcon.setImageResource(R.drawable.ic_wire);
            } else if (name.contains("switch") || name.contains("socket")) {
                imgIcon.setImageResource(R.drawable.ic_switch);
            } else if (name.contains("fan")) {
                imgIcon.setImageResource(R.drawable.ic_fan);
            } else if (name.contains("mcb") || name.contains("breaker")) {
                imgIcon.setImageResource(R.drawable.ic_mcb);
            } else if (name.contains("led") || name.contains("bulb") || name.contains("light")) {
                imgIcon.setImageResource(R.drawable.ic_bulb);
            } else {
                imgIcon.setImageResource(R.drawable.ic_inventory);
            }

            // Qty formatted as integer if whole number
            if (item.getQuantity() == (long) item.getQuantity()) {
                tvQty.setText(String.valueOf((long) item.getQuantity()));
            } else {
                tvQty.setText(String.valueOf(item.getQuantity()));
            }

            tvLineTotal.setText(IndianCurrencyUtils.formatRupee(item.getTotalPrice()));

            btnMinus.setOnClickListener(v -> {
                if (listener != null) {
                    // No lower bound is applied here: a quantity of 1 sends 0 and 0.5 sends -0.5,
                    // so the listener decides what a zero or negative quantity means.
                    double newQty = item.getQuantity() - 1;
                    listener.onQuantityChanged(position, newQty);
                }
            });

            btnPlus.setOnClickListener(v -> {
                if (listener != null) {
                    double newQty = item.getQuantity() + 1;
                    listener.onQuantityChanged(position, newQty);
                }
            });

            // Only the index is sent; removing the item and refreshing the list are left to the
            // listener.
            btnDelete.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemDeleted(position);
                }
            });
        }
    }
}
