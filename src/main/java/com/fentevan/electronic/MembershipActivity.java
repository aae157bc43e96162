/*
 * Shows the current membership as either an active card (plan name, expiry text and a 30-day
 * progress bar) or an expired card. It also opens plan selection, payment history, membership
 * notifications and a support dialog. onCreate builds both repositories and wires the views once.
 * Each onResume calls observeMembership, which registers a notification listener for the unread
 * badge and asks the membership repository for a status check; onPause removes that listener. The
 * notifications sheet registers its own listener with the same repository and removes it on
 * dismiss, and both bottom sheets are shown right away and fill in when their callbacks arrive.
 */
package com.fentevan.electronic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class MembershipActivity extends AppCompatActivity {

    private MembershipRepository repository;
    private NotificationRepository notificationRepository;
    private MaterialButton btnRenewActive, btnRenewExpired;
    private View imgUnreadBadge;
    private View layoutActive, layoutExpired;
    private TextView tvActivePlanName, tvActiveExpiryDate, tvExpiredDate;
    private ProgressBar progressDays;
    private ValueEventListener membershipListener;

    private MembershipInfo currentInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_membership);
        repository = new MembershipRepository(this);
        notificationRepository = new NotificationRepository(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so status and badge refresh after returning from
        // the plan chooser.
        observeMembership();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume listens again through observeMembership.
        notificationRepository.removeListener();
    }

    /**
     * Must run after setContentView in onCreate, otherwise every findViewById here returns null
     * and the listener wiring fails.
     */
    private void initViews() {
        ImageButton btnBack = findViewById(R.id.btn_back);
        ImageButton btnNotifications = findViewById(R.id.btn_notifications);
        imgUnreadBadge = findViewById(R.id.img_unread_badge);
        TextView btnHistory = findViewById(R.id.btn_history);

        btnBack.setOnClickListener(v -> finish());
        btnNotifications.setOnClickListener(v -> showNotificationsDialog());
        btnHistory.setOnClickListener(v -> showHistoryDialog());

        layoutActive = findViewById(R.id.layout_active_membership);
        layoutExpired = findViewById(R.id.layout_expired_membership);
        tvActivePlanName = findViewById(R.id.tv_active_plan_name);
        tvActiveExpiryDate = findViewById(R.id.tv_active_expiry_date);
        tvExpiredDate = findViewById(R.id.tv_expired_date);
        progressDays = findViewById(R.id.progress_days_remaining);
        btnRenewActive = findViewById(R.id.btn_renew_active);
        btnRenewExpired = findViewById(R.id.btn_renew_expired);

        // Both renew buttons, on whichever card is visible, lead to the same plan chooser.
        btnRenewActive.setOnClickListener(v -> openChoosePlan());
        btnRenewExpired.setOnClickListener(v -> openChoosePlan());

        findViewById(R.id.card_support).setOnClickListener(v -> showSupportDialog());
    }

    private void observeMembership() {
        if (notificationRepository != null) {
            notificationRepository.listenToNotifications(new NotificationRepository.NotificationsCallback() {
                @Override
                public void onLoaded(List<NotificationModel> notifications, int unreadCount) {
                    // The badge reflects only unread notifications of type MEMBERSHIP, compared
                    // ignoring case. The repository's unreadCount is not used, since the badge
                    // needs this type filter.
                    boolean hasMemUnread = false;
                    if (notifications != null) {
                        for (NotificationModel n : notifications) {
                            if (!n.isRead() && "MEMBERSHIP".equalsIgnoreCase(n.getType())) {
                                hasMemUnread = true;
                                break;
                            }
                        }
                    }
                    if (imgUnreadBadge != null) {
                        imgUnreadBadge.setVisibility(hasMemUnread ? View.VISIBLE : View.GONE);
                    }
                }

                // A failed load leaves the badge in whatever state it last had.
                @Override
                public void onError(String errorMessage) {
                }
            });
        }
        repository.checkMembershipStatus(new MembershipRepository.MembershipCallback() {
            @Override
            public void onVerified(boolean isActive, MembershipInfo info, String message) {
                // Both branches below call getters on info without a null check, so the callback
                // must deliver a non-null info whether active or not.
                currentInfo = info;
                if (isActive) {
                    layoutActive.setVisibility(View.VISIBLE);
                    layoutExpired.setVisibility(View.GONE);

                    // A missing plan name falls back to Monthly Plan rather than showing blank
                    // text.
                    tvActivePlanName.setText(info.getPlanName() != null ? info.getPlanName() : "Monthly Plan");
                    String formattedDate = info.getFormattedExpiryDate();
                    String days = info.getDaysText();
                    tvActiveExpiryDate.setText("Expiry Date: " + formattedDate + " " + days);

                    int remaining = info.getDaysRemaining();
                    // Progress is days remaining as a share of 30, integer-divided and clamped to
                    // 0-100. For example, 12 days gives 1200/30 = 40, 1 day gives 3, and 45 days
                    // gives 150, which is capped at 100.
                    progressDays.setProgress(Math.min(100, Math.max(0, (remaining * 100) / 30)));
                } else {
                    layoutActive.setVisibility(View.GONE);
                    layoutExpired.setVisibility(View.VISIBLE);

                    String formattedDate = info.getFormattedExpiryDate();
                    String days = info.getDaysText();
                    tvExpiredDate.setText("Expired On: " + formattedDate + " " + days);
                }
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(MembershipActivity.this, "Verification error: " + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts the chooser on top without finishing this activity, so going back returns here and
     * onResume re-checks status.
     */
    private void openChoosePlan() {
        Intent intent = new Intent(this, ChoosePlanActivity.class);
        startActivity(intent);
    }

    private void showHistoryDialog() {
        // Inflated without a parent because the bottom sheet becomes its container below.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_history, null, false);
        RecyclerView rvHistory = dialogView.findViewById(R.id.rv_history_dialog);
        TextView tvEmpty = dialogView.findViewById(R.id.tv_empty_history_dialog);

        // The adapter is attached before the fetch, so the callback only has to hand it data.
        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        MembershipHistoryAdapter adapter = new MembershipHistoryAdapter();
        rvHistory.setAdapter(adapter);

        // A null list, an empty list and an error all end in the same empty-text state; only a
        // non-empty list shows the RecyclerView.
        repository.getRenewalHistory(new MembershipRepository.HistoryCallback() {
            @Override
            public void onSuccess(List<PaymentRecord> historyList) {
                if (historyList == null || historyList.isEmpty()) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    rvHistory.setVisibility(View.GONE);
                } else {
                    tvEmpty.setVisibility(View.GONE);
                    rvHistory.setVisibility(View.VISIBLE);
                    adapter.setHistoryList(historyList);
                }
            }

            @Override
            public void onError(String errorMessage) {
                tvEmpty.setVisibility(View.VISIBLE);
                rvHistory.setVisibility(View.GONE);
            }
        });

        // The sheet is shown without waiting for the history result; the callback updates its
        // views whenever it fires.
        BottomSheetDialog historyBottomSheet = new BottomSheetDialog(this);
        historyBottomSheet.setContentView(dialogView);
        historyBottomSheet.show();
    }

    private void showNotificationsDialog() {
        // Hiding the badge does not mark anything read, so a later onLoaded from a badge listener
        // can show it again.
        if (imgUnreadBadge != null) {
            imgUnreadBadge.setVisibility(View.GONE);
        }
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_membership_notifications, null, false);
        RecyclerView rvMemNotifs = dialogView.findViewById(R.id.rv_membership_notifs_list);
        TextView tvEmptyMem = dialogView.findViewById(R.id.tv_empty_membership_notifs);
        View btnDismiss = dialogView.findViewById(R.id.btn_dismiss_mem_notifs);

        // Created before the adapter so the item-click lambda below can dismiss it.
        BottomSheetDialog notifBottomSheet = new BottomSheetDialog(this);
        notifBottomSheet.setContentView(dialogView);
        // If the layout lacks the list view, no listener is registered and the sheet shows only
        // its static content.
        if (rvMemNotifs != null) {
            rvMemNotifs.setLayoutManager(new LinearLayoutManager(this));
            // Tapping any listed notification closes the sheet and opens the plan chooser.
            NotificationAdapter adapter = new NotificationAdapter(notif -> {
                notifBottomSheet.dismiss();
                openChoosePlan();
            });
            rvMemNotifs.setAdapter(adapter);
            if (notificationRepository != null) {
                notificationRepository.listenToNotifications(new NotificationRepository.NotificationsCallback() {
                    @Override
                    public void onLoaded(List<NotificationModel> notifications, int unreadCount) {
                        // Unlike the badge, this list takes SYSTEM as well as MEMBERSHIP
                        // notifications, read or unread, ignoring case.
                        List<NotificationModel> memOnly = new ArrayList<>();
                        if (notifications != null) {
                            for (NotificationModel n : notifications) {
                                if ("MEMBERSHIP".equalsIgnoreCase(n.getType()) || "SYSTEM".equalsIgnoreCase(n.getType())) {
                                    memOnly.add(n);
                                }
                            }
                        }
                        if (memOnly.isEmpty()) {
                            if (tvEmptyMem != null) tvEmptyMem.setVisibility(View.VISIBLE);
                            rvMemNotifs.setVisibility(View.GONE);
                        } else {
                            if (tvEmptyMem != null) tvEmptyMem.setVisibility(View.GONE);
                            rvMemNotifs.setVisibility(View.VISIBLE);
                            adapter.setNotifications(memOnly);
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        if (tvEmptyMem != null) tvEmptyMem.setVisibility(View.VISIBLE);
                        rvMemNotifs.setVisibility(View.GONE);
                    }
                });
            }
        }
        if (btnDismiss != null) {
            btnDismiss.setOnClickListener(v -> notifBottomSheet.dismiss());
        }
        // The sheet's listener took the repository's one slot; a dismissed sheet stops listening.
        notifBottomSheet.setOnDismissListener(d -> notificationRepository.removeListener());
        notifBottomSheet.show();
    }

    private void showSupportDialog() {
        // A static information dialog; the Close button has a null listener, so pressing it only
        // dismisses the dialog.
        new MaterialAlertDialogBuilder(this)
                .setTitle("🎧 FENTEVAN Support & Assistance")
                .setMessage("Contact FENTEVAN Customer Support:\n\n" +
                        "• Email: support@helpdesk.example\n" +
                        "• Helpline: +91 90000 00000\n" +
                        "• Working Hours: Mon-Sat, 9:00 AM - 8:00 PM\n\n" +
                        "Our team is available to assist you with subscription, billing, and technical queries.")
                .setPositiveButton("Close", null)
                .show();
    }
}
