/*
 * Feeds a RecyclerView with customer rows, each showing the name, the phone, a photo or an
 * initials badge, and the outstanding balance. setCustomers copies the given list into the
 * adapter's own list and redraws every row. The view holder binds one Customer per row and
 * forwards taps to the optional listener.
 */
package com.fentevan.electronic;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.CustomerViewHolder> {

    /**
     * Owned by the adapter. Callers' lists are copied in, so later changes to them only show after
     * setCustomers runs again.
     */
    private final List<Customer> customerList = new ArrayList<>();
    private final OnCustomerClickListener listener;

    public interface OnCustomerClickListener {
        void onCustomerClick(Customer customer);
    }

    public CustomerAdapter(OnCustomerClickListener listener) {
        this.listener = listener;
    }

    public void setCustomers(List<Customer> customers) {
        // Null input simply leaves the list empty.
        customerList.clear();
        if (customers != null) {
            customerList.addAll(customers);
        }
        // Full refresh with no per-item change animations.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CustomerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer, parent, false);
        return new CustomerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomerViewHolder holder, int position) {
        Customer customer = customerList.get(position);
        holder.bind(customer);
    }

    @Override
    public int getItemCount() {
        return customerList.size();
    }

    /**
     * An inner (non-static) class, so bind can reach the adapter's listener.
     */
    class CustomerViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgPhoto;
        private final TextView tvInitials;
        private final TextView tvName;
        private final TextView tvPhone;
        private final TextView tvUdhaar;

        public CustomerViewHolder(@NonNull View itemView) {
            super(itemView);
            imgPhoto = itemView.findViewById(R.id.img_cust_photo);
            tvInitials = itemView.findViewById(R.id.tv_cust_initials);
            tvName = itemView.findViewById(R.id.tv_cust_name);
            tvPhone = itemView.findViewById(R.id.tv_cust_phone);
            tvUdhaar = itemView.findViewById(R.id.tv_cust_udhaar);
        }

        public void bind(Customer customer) {
            tvName.setText(customer.getName());
            tvPhone.setText(!customer.getPhone().isEmpty() ? customer.getPhone() : "No Phone");
            tvInitials.setText(customer.getInitials());

            // Setup Profile Photo or Initials
            if (customer.getImageUrl() != null && !customer.getImageUrl().isEmpty()) {
                // Both branches set both visibilities because a recycled row may still carry the
                // other state from its previous customer.
                imgPhoto.setVisibility(View.VISIBLE);
                tvInitials.setVisibility(View.GONE);
                ImageLoaderUtil.loadImage(imgPhoto, customer.getImageUrl(), R.drawable.ic_customers);
            } else {
                imgPhoto.setVisibility(View.GONE);
                tvInitials.setVisibility(View.VISIBLE);
            }

            // Setup Udhaar / Balance status
            double udhaar = customer.getCurrentBalance();
            // Only a positive balance is shown as owed. A zero or negative balance both display as
            // 0 in green.
            if (udhaar > 0) {
                tvUdhaar.setText("Udhaar: " + IndianCurrencyUtils.formatRupee(udhaar));
                tvUdhaar.setTextColor(Color.parseColor("#DC2626")); // Red alert
            } else {
                tvUdhaar.setText("Udhaar: " + IndianCurrencyUtils.formatRupee(0.0));
                tvUdhaar.setTextColor(Color.parseColor("#16A34A")); // Green cleared status
            }

            // Handle item click
            itemView.setOnClickListener(v -> {
                // The listener is set again on every bind, so a recycled row reports the customer
                // it currently shows. A null listener leaves taps without effect.
                if (listener != null) {
                    listener.onCustomerClick(customer);
                }
            });
        }
    }
}
