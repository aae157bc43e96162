/*
 * Lists the products that can be added to a bill, leaving out archived ones, and shows next to
 * each the quantity already held in the shared BillingCart singleton. Tapping plus first checks
 * stock in the row itself: if the product is out of stock, or one more unit would exceed its
 * stockQuantity, a toast is shown and the listener is not called. Minus always goes straight to
 * the listener. After either listener call the row is rebound, so the count is read again from
 * BillingCart. Each icon is loaded from the product's image URL, with a drawable chosen by
 * keywords passed along as the fallback.
 */
package com.fentevan.electronic;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingProductAdapter extends RecyclerView.Adapter<BillingProductAdapter.ProductViewHolder> {

    private final OnProductQuantityChangeListener listener;
    private final List<Product> productList = new ArrayList<>();

    public interface OnProductQuantityChangeListener {
        void onIncreaseQty(Product product);
        void onDecreaseQty(Product product);
    }

    public BillingProductAdapter(OnProductQuantityChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Archived products are dropped here, so positions in this list need not match the caller's
     * list. Every element must be non-null, because isArchived is called on each one.
     */
    public void setProducts(List<Product> products) {
        productList.clear();
        if (products != null) {
            for (Product p : products) {
                if (!p.isArchived()) {
                    productList.add(p);
                }
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_billing_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductViewHolder holder, int position) {
        holder.bind(productList.get(position));
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgIcon;
        private final TextView tvName, tvSkuBrand, tvPrice, tvQtyCount;
        private final ImageButton btnPlus, btnMinus;

        public ProductViewHolder(@NonNull View itemView) {
            super(itemView);
        
            imgIcon = itemView.findViewById(R.id.img_prod_icon);
            tvName = itemView.findViewById(R.id.tv_bill_prod_name);
            tvSkuBrand = itemView.findViewById(R.id.tv_bill_prod_sku);
            tvPrice = itemView.findViewById(R.id.tv_bill_prod_price);
            tvQtyCount = itemView.findViewById(R.id.tv_qty_count);
            btnPlus = itemView.findViewById(R.id.btn_add_to_cart);
            btnMinus = itemView.findViewById(R.id.btn_minus_qty);
        }

        @SuppressLint({"SetTextI18n", "DefaultLocale"})
        public void bind(Product product) {
            tvName.setText(product.getName());
            tvSkuBrand.setText(product.getSku() != null ? product.getSku() : "LED001");
            tvPrice.setText(IndianCurrencyUtils.formatRupee(product.getSellingPrice()));

            // Check active cart Quantity to show inline counts
            double currentQty = BillingCart.getInstance().getItemQuantity(product.getProductId());
            if (currentQty > 0) {
                // The null checks let the row bind whether or not these two views are found in the
                // layout.
                if (btnMinus != null) btnMinus.setVisibility(View.VISIBLE);
                if (tvQtyCount != null) {
                    tvQtyCount.setVisibility(View.VISIBLE);
                    tvQtyCount.setText(String.valueOf((int) currentQty));
                }
            } else {
                if (btnMinus != null) btnMinus.setVisibility(View.INVISIBLE);
                // For an empty cart the count text is set to "0", but its visibility is left as it
                // was from the holder's last bind.
                if (tvQtyCount != null) tvQtyCount.setText("0");
            }

            // Icon categorization
            String name = product.getName() != null ? product.getName().toLowerCase(Locale.ROOT) : "";
            // Unlike the cart adapter, this also checks the category, and "led" is matched only in
            // the category. For example, the name "LED Tube" with category "Lighting" matches no
            // test (neither text contains "led", "bulb" or "light") and keeps ic_inventory.
            String cat = product.getCategoryNameSnapshot() != null ? product.getCategoryNameSnapshot().toLowerCase(Locale.ROOT) : "";
            int fallbackIcon = R.drawable.ic_inventory;
            if (cat.contains("wire") || name.contains("wire") || name.contains("cable")) {
                fallbackIcon = R.drawable.ic_wire;
            } else if (cat.contains("switch") || name.contains("switch") || name.contains("socket")) {
                fallbackIcon = R.drawable.ic_switch;
            } else if (cat.contains("fan") || name.contains("fan")) {
                fallbackIcon = R.drawable.ic_fan;
            } else if (cat.contains("mcb") || name.contains("mcb") || name.contains("breaker")) {
                fallbackIcon = R.drawable.ic_mcb;
            } else if (cat.contains("led") || name.contains("bulb") || name.contains("light")) {
                fallbackIcon = R.drawable.ic_bulb;
            }

            ImageLoaderUtil.loadImage(imgIcon, product.getImageUrl(), fallbackIcon);

            // Safety lock check for out of stock styling
            boolean isOutOfStock = product.isOutOfStock();
            if (isOutOfStock) {
                // The button is only dimmed and stays clickable; the click handler repeats the
                // out-of-stock check.
                btnPlus.setAlpha(0.4f);
            } else {
                btnPlus.setAlpha(1.0f);
            }

            btnPlus.setOnClickListener(v -> {
                if (product.isOutOfStock()) {
                    Toast.makeText(v.getContext(), "⚠️ " + product.getName() + " is Out of Stock! Cannot add to bill.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The cart quantity is read again at click time rather than reusing the value from
                // bind. For example, with stock 5 and 5 in the cart, 6 > 5 blocks the tap; with
                // stock 4.5 and 4 in the cart, 5 > 4.5 also blocks it.
                double currentQtyInCart = BillingCart.getInstance().getItemQuantity(product.getProductId());
                if (currentQtyInCart + 1.0 > product.getStockQuantity()) {
                    Toast.makeText(v.getContext(), "⚠️ Only " + product.getFormattedQuantity() + " available in stock!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // With no listener the tap does nothing, and the row is not refreshed.
                if (listener != null) {
                    listener.onIncreaseQty(product);
                    // Force refresh of counts in real-time
                    notifyItemChanged(getAdapterPosition());
                }
            });

            if (btnMinus != null) {
                // No stock or zero check is made here; any limit on decreasing is up to the
                // listener.
                btnMinus.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onDecreaseQty(product);
                        notifyItemChanged(getAdapterPosition());
                    }
                });
            }
        }
    }
}
