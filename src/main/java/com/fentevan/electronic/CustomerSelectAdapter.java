/*
 * Shows customers in a RecyclerView so the user can pick one. Each row shows initials, name, phone
 * and outstanding balance. setCustomers copies the given list into the adapter's own list and
 * redraws every row. Tapping either the row or its select button passes that row's customer to the
 * listener given at construction.
 */
package com.fentevan.electronic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CustomerSelectAdapter extends RecyclerView.Adapter<CustomerSelectAdapter.CustomerViewHolder> {

    public interface OnCustomerSelectedListener {
        void onSelect(Customer customer);
    }

    /**
     * Owned by the adapter: later changes to the caller's list do not show until setCustomers is
     * called again.
     */
    private final List<Customer> customerList = new ArrayList<>();
    private final OnCustomerSelectedListener listener;

    public CustomerSelectAdapter(OnCustomerSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument just clears the list. notifyDataSetChanged redraws every row, with no item
     * animations.
     */
    public void setCustomers(List<Customer> customers) {
        customerList.clear();
        if (customers != null) {
            customerList.addAll(customers);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CustomerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer_select, parent, false);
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

    class CustomerViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvInitials;
        private final TextView tvName;
        private final TextView tvPhone;
        private final TextView tvUdhaar;
        private final Button btnSelect;

        public CustomerViewHolder(@NonNull View itemView) {
            super(itemView);
            tvInitials = itemView.findViewById(R.id.tv_cust_initials);
            tvName = itemView.findViewById(R.id.tv_cust_name);
            tvPhone = itemView.findViewById(R.id.tv_cust_phone);
            tvUdhaar = itemView.findViewById(R.id.tv_cust_udhaar);
            btnSelect = itemView.findViewById(R.id.btn_select_customer);
        }

        public void bind(Customer customer) {
            // A null name shows as 'Customer', which then gives the initials 'CU'.
            String name = customer.getName() != null ? customer.getName() : "Customer";
            tvName.setText(name);

            // Avatar initials
            if (!name.isEmpty()) {
                // Split on runs of whitespace so repeated or leading spaces yield no empty parts
                String[] parts = name.trim().split("\\s+");
                // With two or more words, the initials are the first letters of the first two, so
                // 'ravi kumar singh' gives 'RK'. With one word, they are its first two letters at
                // most, so 'Anu' gives 'AN' and 'A' gives 'A'. A name of only spaces trims to a
                // single empty part and shows blank initials.
                String inits = "";
                if (parts.length >= 2) {
                    inits = (parts[0].charAt(0) + "" + parts[1].charAt(0)).toUpperCase();
                } else {
                    inits = parts[0].substring(0, Math.min(2, parts[0].length())).toUpperCase();
                }
                tvInitials.setText(inits);
            } else {
                // Reached only when the name is an empty string.
                tvInitials.setText("C");
            }

            tvPhone.setText(customer.getPhone() != null && !customer.getPhone().isEmpty() ? customer.getPhone() : "No Phone");
            tvUdhaar.setText("Udhaar: " + IndianCurrencyUtils.formatRupee(customer.getCurrentBalance()));

            // Click listeners are set again on every bind because holders are reused for other
            // positions, so each click reports the customer currently bound.
            btnSelect.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelect(customer);
                }
            });

            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelect(customer);
                }
            });
        }
    }
}
