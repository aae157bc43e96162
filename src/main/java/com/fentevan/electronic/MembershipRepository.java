/*
 * Reads and writes a shop's subscription state in Firebase Realtime Database and decides whether
 * the shop may be used. The constructor resolves the shop id and the hardware device id once. It
 * then builds references to the shop's membership and history nodes and to a per-device node under
 * devices. The one-shot status check and the live observer both pass the membership snapshot to
 * one verifier. That verifier accepts an active stored membership, or else falls back to the
 * per-device trial record and creates it the first time. Renewal reads the current membership,
 * extends it, and writes the new membership and a payment record in one multi-path update.
 */
package com.fentevan.electronic;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every reference is final and fixed at construction, so a different shop or device id needs a new
 * instance.
 */
public class MembershipRepository {

    private static final String TAG = "MembershipRepository";
    private final String shopId;
    private final String hardwareDeviceId;
    /**
     * Parent of the membership and history nodes; renewal writes through it so both children
     * change in one updateChildren call.
     */
    private final DatabaseReference shopRef;
    private final DatabaseReference membershipRef;
    private final DatabaseReference historyRef;
    /**
     * Keyed by hardware device id rather than shop id, so its trial record is shared by every shop
     * that runs on the same device.
     */
    private final DatabaseReference globalDeviceRef;

    /**
     * isActive carries the verdict, and info may be a trial or expired record built in memory
     * rather than the stored one. onError fires only when the membership read itself is cancelled;
     * a failed device read still arrives through onVerified.
     */
    public interface MembershipCallback {
        void onVerified(boolean isActive, MembershipInfo info, String reason);
        void onError(String errorMsg);
    }

    public interface PlansCallback {
        void onSuccess(List<MembershipPlan> plans);
        void onError(String errorMsg);
    }

    public interface HistoryCallback {
        void onSuccess(List<PaymentRecord> records);
        void onError(String errorMsg);
    }

    /**
     * record is the payment entry that was written, handed back so the caller can show it without
     * re-reading the history node.
     */
    public interface ActionCallback {
        void onSuccess(String message, PaymentRecord record);
        void onError(String errorMsg);
    }

    /**
     * Only builds database paths; no read or write happens until a listener or write is attached.
     */
    public MembershipRepository(Context context) {
        this.shopId = AppLockSecurityUtils.getShopId(context);
        this.hardwareDeviceId = AppLockSecurityUtils.getHardwareDeviceId(context);

        this.shopRef = FirebaseDatabase.getInstance().getReference("shops").child(shopId);
        this.membershipRef = shopRef.child("membership");
        this.historyRef = shopRef.child("membershipHistory");
        this.globalDeviceRef = FirebaseDatabase.getInstance().getReference("devices").child(hardwareDeviceId);
    }

    /**
     * Adds a real-time listener on the shop's membership node and verifies it on every change
     */
    public ValueEventListener observeMembershipInfo(MembershipCallback callback) {
        // The returned listener is the only handle to this registration because the class does not
        // keep it, so the caller must remove it to stop callbacks.
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Every change, including the initial value, runs the full verification again,
                // which may include a fresh read of the device node.
                checkMembershipWithDeviceTracking(snapshot, callback);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onError(error.getMessage());
            }
        };
        membershipRef.addValueEventListener(listener);
        return listener;
    }

    /**
     * Checks existing membership and verifies device-level 7-Day Trial eligibility
     */
    public void checkMembershipStatus(MembershipCallback callback) {
        // One-shot read; the callback fires once, possibly after a second read of the device node.
        membershipRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                checkMembershipWithDeviceTracking(snapshot, callback);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    /**
     * Cross-validates the shop membership with the global /devices node, blocking repeated trials on the same device
     */
    private void checkMembershipWithDeviceTracking(DataSnapshot shopMembershipSnap, MembershipCallback callback) {
        // now is captured before the asynchronous device read, so the trial start, the new expiry
        // and the expiry comparison all use the same instant.
        long now = System.currentTimeMillis();
        // 7 × 24 × 3600 × 1000 = 604,800,000 ms; the leading 7L keeps the product in long
        // arithmetic.
        long trialDurationMillis = 7L * 24 * 3600 * 1000; // 7 days

        // An active shop membership is accepted directly
        if (shopMembershipSnap.exists()) {
            MembershipInfo info = shopMembershipSnap.getValue(MembershipInfo.class);
            if (info != null) {
                // An inactive or unmappable stored membership falls through to the device check,
                // so the result then depends only on the device's trial record.
                if (info.isActive()) {
                    callback.onVerified(true, info, "Membership Active");
                    return;
                }
            }
        }

        // Cross-validate global hard device
        globalDeviceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot deviceSnap) {
                // The device node existing at all marks the trial as used, whichever shop created
                // it.
                if (deviceSnap.exists()) {
                    // Device has been used to start a trial before
                    Long trialExpiry = deviceSnap.child("trialExpiryTime").getValue(Long.class);
                    // A missing trialExpiryTime becomes 0, which is always before now, so such a
                    // device node counts as an expired trial.
                    long expTime = trialExpiry != null ? trialExpiry : 0L;

                    // The comparison is inclusive, so at exactly the expiry millisecond the trial
                    // is still active. The shop's membership node is not rewritten on this path.
                    if (now <= expTime) {
                        // Active 7-day trial associated with this SPECIFIC device
                        MembershipInfo trialInfo = new MembershipInfo(
                                "plan_trial",
                                "7-Day Free Trial",
                                "ACTIVE",
                                0.0,
                                now,
                                expTime
                        );
                        callback.onVerified(true, trialInfo, "7-Day Free Trial Active");
                    } else {
                        // Expired trial on this device! Block trial extension on any shop.
                        MembershipInfo expiredInfo = new MembershipInfo(
                                "plan_trial",
                                "Trial Expired",
                                "EXPIRED",
                                0.0,
                                now,
                                expTime
                        );
                        callback.onVerified(false, expiredInfo, "Your 7-day free trial on this device has expired. Purchase a plan to continue.");
                    }
                } else {
                    // NO TRIAL HISTORY ON THIS DEVICE! Start 7-Day trial for this shop!
                    long newTrialExpiry = now + trialDurationMillis;

                    // 1. Register device in global /devices node
                    Map<String, Object> deviceRecord = new HashMap<>();
                    deviceRecord.put("firstInstallTime", now);
                    deviceRecord.put("trialExpiryTime", newTrialExpiry);
                    deviceRecord.put("shopId", shopId);
                    // Both writes are fire-and-forget: onVerified is sent before either completes,
                    // and the write outcome is not passed to the callback.
                    globalDeviceRef.setValue(deviceRecord);

                    // 2. Set membership node of the shop to trial active
                    MembershipInfo trialInfo = new MembershipInfo(
                            "plan_trial",
                            "7-Day Free Trial",
                            "ACTIVE",
                            0.0,
                            now,
                            newTrialExpiry
                    );
                    // Writing the shop membership also fires any observeMembershipInfo listener,
                    // which then runs this check again on the new value.
                    membershipRef.setValue(trialInfo);

                    callback.onVerified(true, trialInfo, "7-Day Free Trial Active");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Handle DB errors
                MembershipInfo expiredInfo = new MembershipInfo("plan_trial", "Trial Expired", "EXPIRED", 0.0, now, 0L);
                // A cancelled device read is reported as inactive with expiry 0 instead of through
                // onError, so callers see a blocked state rather than an error.
                callback.onVerified(false, expiredInfo, "Unable to verify trial status.");
            }
        });
    }

    /**
     * Plans are built locally and delivered synchronously on the calling thread with no database
     * read.
     */
    public void getAvailablePlans(PlansCallback callback) {
        List<MembershipPlan> plans = new ArrayList<>();
        List<String> stdFeatures = Arrays.asList(
                "Unlimited Billing & Invoicing",
                "Product & Inventory Management",
                "Customer Management & Udhaar Ledger",
                "Invoice History & Cloud Sync",
                "Reports & Business Analytics",
                "Priority Technical Support"
        );

        // The per-month label is a fixed display string, not computed from price; for example 669
        // / 3 = 223, and 1999 / 12 ≈ 166.6 is shown as 166.
        plans.add(new MembershipPlan("plan_1_month", "1 Month Plan", 249.0, 1, "Standard", "₹ 249 / month", false, stdFeatures));
        plans.add(new MembershipPlan("plan_3_months", "3 Months Plan", 669.0, 3, "Save 10%", "₹ 223 / month", false, stdFeatures));
        plans.add(new MembershipPlan("plan_6_months", "6 Months Plan", 1199.0, 6, "Popular (Save 20%)", "₹ 199 / month", true, stdFeatures));
        plans.add(new MembershipPlan("plan_1_year", "1 Year Plan", 1999.0, 12, "Best Value (Save 33%)", "₹ 166 / month", false, stdFeatures));

        callback.onSuccess(plans);
    }

    /**
     * Extends the membership by the plan's duration and records the payment.
     */
    public void processPlanRenewal(MembershipPlan plan, String paymentProvider, ActionCallback callback) {
        // A null plan is rejected before any read, so onError fires synchronously in that case.
        if (plan == null) {
            callback.onError("Invalid plan selected.");
            return;
        }

        membershipRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                MembershipInfo current = snapshot.getValue(MembershipInfo.class);
                long now = System.currentTimeMillis();
                // Renewing an active plan stacks time onto its current expiry, while an expired,
                // missing or unmappable membership restarts from now. Example: 10 days left plus a
                // 1-month plan gives old expiry + 30 days, that is 40 days from now.
                long currentExpiry = (current != null && current.isActive()) ? current.getExpiryTimestamp() : now;

                // Months count as 30 days each, so 12 months add 360 days; 30L keeps the
                // multiplication in long arithmetic.
                long extensionMillis = plan.getDurationMonths() * 30L * 24 * 3600 * 1000;
                long newExpiry = currentExpiry + extensionMillis;

                // The fifth argument is now, so it resets on every renewal while the expiry
                // carries forward.
                MembershipInfo updatedInfo = new MembershipInfo(
                        plan.getPlanId(),
                        plan.getName(),
                        "ACTIVE",
                        plan.getPrice(),
                        now,
                        newExpiry
                );

                // push() makes a key on the client; the fallback id is built from the last six
                // digits of the current millisecond.
                String recordId = historyRef.push().getKey();
                if (recordId == null) {
                    recordId = "rec_" + (now % 1000000);
                }

                // now % 100000000 keeps the last eight digits of the clock, e.g. 1,700,123,456,789
                // gives TXN23456789; leading zeros are dropped.
                String txRef = "TXN" + (now % 100000000);
                PaymentRecord record = new PaymentRecord(
                        recordId,
                        shopId,
                        plan.getPlanId(),
                        plan.getName(),
                        plan.getPrice(),
                        paymentProvider,
                        txRef,
                        "SUCCESS",
                        now,
                        newExpiry
                );

                // Paths are relative to shopRef, so one updateChildren writes the membership and
                // the history entry together as a single multi-path update.
                Map<String, Object> updates = new HashMap<>();
                updates.put("membership", updatedInfo);
                updates.put("membershipHistory/" + recordId, record);

                // Success is reported only after the database acknowledges the write; the record
                // passed back is the one just written.
                shopRef.updateChildren(updates, (error, ref) -> {
                    if (error != null) {
                        callback.onError("Renewal failed: " + error.getMessage());
                    } else {
                        callback.onSuccess("Membership renewed successfully for " + plan.getName() + "!", record);
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }

    public void getRenewalHistory(HistoryCallback callback) {
        // One-shot read of the whole history; children that fail to map to PaymentRecord are
        // skipped.
        historyRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                List<PaymentRecord> list = new ArrayList<>();
                for (DataSnapshot child : snapshot.getChildren()) {
                    PaymentRecord rec = child.getValue(PaymentRecord.class);
                    if (rec != null) {
                        list.add(rec);
                    }
                }
                // Sort newest first
                list.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
                callback.onSuccess(list);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                callback.onError(error.getMessage());
            }
        });
    }
}
