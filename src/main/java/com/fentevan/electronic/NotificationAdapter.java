/*
 * Shows notifications in a RecyclerView, each row with a title, a message, a relative age, and
 * colours and an icon chosen by notification type. The adapter keeps its own copy of the items,
 * replaced wholesale by setNotifications, and forwards row taps to the listener given at
 * construction.
 */
package com.fentevan.electronic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotifViewHolder> {

    /**
     * The adapter's own copy, so later changes to the caller's list do not show until
     * setNotifications is called again.
     */
    private final List<NotificationModel> list = new ArrayList<>();
    private final OnNotificationClickListener listener;

    public interface OnNotificationClickListener {
        void onNotificationClick(NotificationModel notification);
    }

    public NotificationAdapter(OnNotificationClickListener listener) {
        this.listener = listener;
    }

    /**
     * Null clears the list; notifyDataSetChanged redraws every row because no diffing is done.
     */
    public void setNotifications(List<NotificationModel> notifications) {
        list.clear();
        if (notifications != null) {
            list.addAll(notifications);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public NotifViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        return new NotifViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull NotifViewHolder holder, int position) {
        holder.bind(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Non-static inner class so that bind can reach the adapter's listener.
     */
    class NotifViewHolder extends RecyclerView.ViewHolder {
        private final MaterialCardView cardItem, cardIconBg;
        private final ImageView imgIcon;
        private final TextView tvTitle, tvTime, tvMsg;

        public NotifViewHolder(@NonNull View itemView) {
            super(itemView);
            cardItem = itemView.findViewById(R.id.card_notif_item);
            cardIconBg = itemView.findViewById(R.id.card_notif_icon_bg);
            imgIcon = itemView.findViewById(R.id.img_notif_icon);
            tvTitle = itemView.findViewById(R.id.tv_notif_title);
            tvTime = itemView.findViewById(R.id.tv_notif_time);
            tvMsg = itemView.findViewById(R.id.tv_notif_msg);
        }

        public void bind(NotificationModel notif) {
            tvTitle.setText(notif.getTitle());
            tvMsg.setText(notif.getMessage());

            // Format relative time or date
            long mins = (System.currentTimeMillis() - notif.getTimestamp()) / (60 * 1000);
            if (mins < 1) {
                tvTime.setText("Just now");
            } else if (mins < 60) {
                tvTime.setText(mins + "m ago");
            } else if (mins < 24 * 60) {
                tvTime.setText((mins / 60) + "h ago");
            } else {
                // Older items show day and short month in the device locale, without a year.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
                tvTime.setText(sdf.format(notif.getTimestamp()));
            }

            // Set themes based on type
            String type = notif.getType() != null ? notif.getType() : "SYSTEM";
            
            // equalsIgnoreCase accepts any casing of the stored type. Each branch sets all four of
            // background, stroke, icon background and icon, so a recycled row never keeps another
            // type's look.
            if ("STOCK_OUT".equalsIgnoreCase(type)) {
                cardItem.setCardBackgroundColor(0xFFFFF1F2);
                cardItem.setStrokeColor(0xFFFDA4AF);
                cardIconBg.setCardBackgroundColor(0xFFBE123C);
                imgIcon.setImageResource(R.drawable.ic_mcb);
            } else if ("LOW_STOCK".equalsIgnoreCase(type)) {
                cardItem.setCardBackgroundColor(0xFFFFFBEB);
                cardItem.setStrokeColor(0xFFFCD34D);
                cardIconBg.setCardBackgroundColor(0xFFD97706);
                imgIcon.setImageResource(R.drawable.ic_wire);
            } else if ("UDHAAR".equalsIgnoreCase(type)) {
                cardItem.setCardBackgroundColor(0xFFFAF5FF);
                cardItem.setStrokeColor(0xFFE9D5FF);
                cardIconBg.setCardBackgroundColor(0xFF7E22CE);
                imgIcon.setImageResource(R.drawable.ic_udhaar);
            } else if ("MEMBERSHIP".equalsIgnoreCase(type)) {
                cardItem.setCardBackgroundColor(0xFFFEF3C7);
                cardItem.setStrokeColor(0xFFF59E0B);
                cardIconBg.setCardBackgroundColor(0xFFD97706);
                imgIcon.setImageResource(R.drawable.ic_crown);
            } else {
                cardItem.setCardBackgroundColor(0xFFF0FDF4);
                cardItem.setStrokeColor(0xFFBBF7D0);
                cardIconBg.setCardBackgroundColor(0xFF15803D);
                imgIcon.setImageResource(R.drawable.ic_cloud_sync);
            }

            // The click listener is set on every bind so a recycled row reports the item it now
            // shows, not the one it first showed.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onNotificationClick(notif);
                }
            });
        }
    }
}
