/*
 * Shows Product items in a RecyclerView, one item_product row each, and passes taps back through
 * OnProductClickListener. setProducts replaces the adapter's own copy of the list and redraws it.
 * Each bind fills the text fields, picks an icon from keywords in the name, and colours a stock
 * badge. It also wires a row click and an overflow PopupMenu whose entries map to the listener's
 * four callbacks. When the listener is null, clicks do nothing.
 */
package com.fentevan.electronic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {

    /**
     * Adapter-owned list; setProducts copies into it, so later changes to the caller's list do not
     * show until setProducts is called again.
     */
    private final List<Product> productList = new ArrayList<>();
    private final OnProductClickListener listener;
    private final Context context;

    public interface OnProductClickListener {
        void onItemClick(Product product);
        void onEdit(Product product);
        void onAdjustStock(Product product);
        void onArchive(Product product);
    }

    public ProductAdapter(Context context, OnProductClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the whole contents, and null empties the list; notifyDataSetChanged rebinds every
     * visible row because no per-item change is worked out.
     */
    public void setProducts(List<Product> products) {
        productList.clear();
        if (products != null) {
            productList.addAll(products);
        }
        notifyDataSetChanged();
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
        return new ProductViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        Product product = productList.get(position);
        holder.bind(product);
    }

    @Override
    public int getItemCount() {
        return productList.size();
    }

    /**
     * Inner (non-static) class so bind can reach the adapter's listener and context.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgIcon;
        private final TextView tvName;
        private final TextView tvCategory;
        private final TextView tvBrandSku;
        private final TextView tvPrice;
        private final TextView tvStock;
        private final TextView tvStockStatus;
        private final ImageButton btnOverflow;

        public ProductViewHolder(View itemView) {
            super(itemView);
            // Each child view is looked up once per holder, and bind reuses these references every
            // time the holder is recycled.
            imgIcon = itemView.findViewById(R.id.img_product_icon);
            tvName = itemView.findViewById(R.id.tv_product_name);
            tvCategory = itemView.findViewById(R.id.tv_category_badge);
            tvBrandSku = itemView.findViewById(R.id.tv_product_brand_sku);
            tvPrice = itemView.findViewById(R.id.tv_product_price);
            tvStock = itemView.findViewById(R.id.tv_product_stock);
            tvStockStatus = itemView.findViewById(R.id.tv_stock_status_badge);
            btnOverflow = itemView.findViewById(R.id.btn_overflow_menu);
        }

        public void bind(Product product) {
            tvName.setText(product.getName());
            // Only null falls back to "General"; an empty category name shows as blank.
            tvCategory.setText(product.getCategoryNameSnapshot() != null ? product.getCategoryNameSnapshot() : "General");
            
            // A null or empty brand shows "Generic" and a missing SKU "N/A", so brand "" and sku
            // "" give "Generic • SKU: N/A".
            String brand = (product.getBrand() != null && !product.getBrand().isEmpty()) ? product.getBrand() : "Generic";
            String sku = (product.getSku() != null && !product.getSku().isEmpty()) ? product.getSku() : "N/A";
            tvBrandSku.setText(brand + " • SKU: " + sku);
            
            tvPrice.setText(IndianCurrencyUtils.formatRupee(product.getSellingPrice()));
            tvStock.setText("Stock: " + product.getFormattedQuantity());

            // Product Icon fallback mapping based on keywords in name
            String lowerName = product.getName() != null ? product.getName().toLowerCase(Locale.ROOT) : "";
            // Keywords match as substrings of the lowercased name and the first match wins:
            // "Ceiling Fan LED" gets ic_fan because fan is tested before led, and unmatched names
            // keep ic_inventory.
            int defaultIcon = R.drawable.ic_inventory;
            if (lowerName.contains("wire") || lowerName.contains("cable")) {
                defaultIcon = R.drawable.ic_wire;
            } else if (lowerName.contains("switch") || lowerName.contains("socket")) {
                defaultIcon = R.drawable.ic_switch;
            } else if (lowerName.contains("fan")) {
                defaultIcon = R.drawable.ic_fan;
            } else if (lowerName.contains("mcb") || lowerName.contains("breaker")) {
                defaultIcon = R.drawable.ic_mcb;
            } else if (lowerName.contains("led") || lowerName.contains("bulb") || lowerName.contains("light")) {
                defaultIcon = R.drawable.ic_bulb;
            }

            // Load image, falling back to the icon
            ImageLoaderUtil.loadImage(imgIcon, product.getImageUrl(), defaultIcon);

            // Stock status badge
            if (product.isArchived()) {
                // Branches follow the same order as getStockStatusText, so archived outranks stock
                // state; each branch sets both text and colour so that a recycled row never keeps
                // the previous product's colour.
                tvStockStatus.setText("Archived");
                tvStockStatus.setTextColor(android.graphics.Color.parseColor("#64748B")); // slate
            } else if (product.isOutOfStock()) {
                tvStockStatus.setText("Out of Stock");
                tvStockStatus.setTextColor(android.graphics.Color.parseColor("#EF4444")); // red
            } else if (product.isLowStock()) {
                tvStockStatus.setText("Low Stock");
                tvStockStatus.setTextColor(android.graphics.Color.parseColor("#D97706")); // amber
            } else {
                tvStockStatus.setText("In Stock");
                tvStockStatus.setTextColor(android.graphics.Color.parseColor("#10B981")); // emerald green
            }

            // Listeners are reset on every bind, so a recycled row's lambdas capture the product
            // it now shows rather than the one bound earlier.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(product);
                }
            });

            // Overflow menu with product actions
            btnOverflow.setOnClickListener(v -> {
                // A fresh menu is built on each tap, so the archive entry reflects the product's
                // archived state at that moment and archived products get no archive option.
                PopupMenu popup = new PopupMenu(context, btnOverflow);
                popup.getMenu().add("View Details");
                popup.getMenu().add("Edit Product");
                popup.getMenu().add("Adjust Stock");
                if (!product.isArchived()) {
                    popup.getMenu().add("Archive Product");
                }

                popup.setOnMenuItemClickListener(item -> {
                    // Entries are told apart by title, so these strings must match the ones passed
                    // to add above; returning true marks the click handled even when the listener
                    // is null.
                    String title = item.getTitle().toString();
                    if (listener != null) {
                        if ("View Details".equals(title)) {
                            listener.onItemClick(product);
                        } else if ("Edit Product".equals(title)) {
                            listener.onEdit(product);
                        } else if ("Adjust Stock".equals(title)) {
                            listener.onAdjustStock(product);
                        } else if ("Archive Product".equals(title)) {
                            listener.onArchive(product);
                        }
                    }
                    return true;
                });
                popup.show();
            });
        }
    }
}
