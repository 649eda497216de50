/*
 * Runs on the activity's thread to finish billing and device-invite work, with mode choosing the
 * branch. Mode 0 checks the purchased product and releases the purchase gate. For the current
 * session it then clears the stored pending-payment record and, for a subscription, merges the new
 * expiry and publishes it. Modes 1 and 2 update an open invite sheet with either the invite code
 * or an error, but only while isDialogValid accepts the dialog, ticket, session and token.
 */
package app.billing;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import core.SubscriptionSnapshot;

import java.util.Collections;
import java.util.List;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

/**
 * mode selects the action: 0 applies a purchase, 1 shows a device invite, any other value shows a
 * failure. The Object fields hold different types per mode.
 */
public final class PaymentTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * In mode 0 this holds the Invoice; in the other modes it holds the BottomSheetDialog being
     * updated.
     */
    public final Object payload;
    /**
     * In mode 0 this holds the TicketLock gate; in the other modes it holds the invite button.
     */
    public final Object target;
    public final long ticket;
    public final long session;
    public final String token;
    /**
     * In mode 1 this holds the LinearLayout for the code card and in other non-zero modes a
     * TextView for the error; mode 0 stores the pending value here.
     */
    public final Object view;
    /**
     * In mode 1 this holds the LongBitSet invite, in other non-zero modes the Exception, and in
     * mode 0 the pending key.
     */
    public final Object extra;

    /**
     * This constructor always uses mode 0; view and extra hold the pending payment value and
     * key.
     */
    public PaymentTask(MainActivity activity, Invoice record, TicketLock gate, long ticket, long session, String token, String pendingValue, String pendingKey) {
        this.mode = 0;
        this.activity = activity;
        this.payload = record;
        this.target = gate;
        this.ticket = ticket;
        this.session = session;
        this.token = token;
        this.view = pendingValue;
        this.extra = pendingKey;
    }

    public PaymentTask(MainActivity activity, BottomSheetDialog dialog, long ticket, long session, String token, MaterialButton button, View view, Object extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = dialog;
        this.ticket = ticket;
        this.session = session;
        this.token = token;
        this.target = button;
        this.view = view;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                // Applies a confirmed purchase.
                Invoice record = (Invoice) payload;
                TicketLock gate = (TicketLock) target;
                String pendingValue = (String) view;
                String pendingKey = (String) extra;
                String productId = record.productId;
                int kind;
                // Product ids map to kind 1 for "subscription" and kind 2 for "device_pack_5". Any
                // other id throws before the gate is released or any stored state changes.
                if ("subscription".equals(productId)) {
                    kind = 1;
                } else {
                    if (!"device_pack_5".equals(productId)) {
                        throw new IllegalArgumentException("payment_product_invalid");
                    }
                    kind = 2;
                }
                // The gate is released before the session check, so a purchase finished for an old
                // session still frees it; completed later decides whether the UI reacts.
                boolean completed = gate.releaseIf(ticket);
                if (activity.isSessionToken(session, token)) {
                    // With no pending value, the stored pending record is parsed and deleted only
                    // if both its payment id and product match this invoice. A parse or store
                    // error keeps the entry.
                    if (pendingValue == null) {
                        String paymentId = record.id;
                        String recordProduct = record.productId;
                        try {
                            SavedStateController pending = SavedStateController.parsePendingPayment(activity.secureStore.get(pendingKey), token);
                            if (pending != null && recordProduct.equals(pending.second) && paymentId.equals(pending.first)) {
                                activity.secureStore.remove(pendingKey);
                            }
                        } catch (SecureStoreException | IllegalArgumentException ignored) {
                        }
                    } else {
                        // With a pending value, the entry under pendingKey is removed only if it
                        // matches that value.
                        activity.removeIfMatches(pendingKey, pendingValue);
                    }
                    if (kind == 1) {
                        SubscriptionSnapshot state = (SubscriptionSnapshot) activity.welnenixApp.subscriptions.cachedState;
                        Subscription current = state.subscription;
                        // changed is true when there was no subscription before or the cached
                        // state was still pending, and it is passed on as the new purchasePending
                        // flag.
                        boolean changed = current == null || state.pending;
                        long expiresAt = record.expiresAt;
                        // A non-positive expiry throws here, after the gate release and
                        // pending-record cleanup have already happened.
                        if (expiresAt <= 0L) {
                            throw new IllegalArgumentException("invalid_subscription_expiry");
                        }
                        Subscription updated;
                        if (current == null) {
                            List items = Collections.emptyList();
                            updated = new Subscription(expiresAt, items);
                        } else {
                            // The later expiry wins, so a purchase never shortens access: current
                            // 1000 and record 800 keep 1000.
                            long maxExpiry = Math.max(current.expiresAt, expiresAt);
                            updated = new Subscription(true, maxExpiry, current.peerConfigured, current.networkAddress, "plus",
                                    current.offers, current.providers, current.providersExplicit, current.limits);
                        }
                        activity.subscription = updated;
                        activity.purchasePending = changed;
                        activity.welnenixApp.subscriptions.publishState(updated, changed, true);
                    }
                    // UI feedback runs only if this task's ticket released the gate and the
                    // activity is still started and neither finishing nor destroyed.
                    if (completed && activity.started && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.showHint(kind == 2 ? activity.getString(R.string.device_pack_activated) : "");
                        activity.refreshState();
                        // A device pack also reopens the account sheet and requests a fresh
                        // subscription state.
                        if (kind == 2) {
                            activity.reopenAccountSheet();
                            activity.requestSubscriptionRefresh();
                        }
                    }
                }
            }
            case 1 -> {
                // Replaces the button with the invite code and its expiry.
                BottomSheetDialog dialog = (BottomSheetDialog) payload;
                if (activity.isDialogValid(dialog, ticket, session, token)) {
                    ((MaterialButton) target).setVisibility(View.GONE);
                    LongBitSet invite = (LongBitSet) extra;
                    LinearLayout container = (LinearLayout) view;
                    // The invite's next field is used as the displayed code, and the click
                    // listener gets the whole invite object.
                    activity.addCodeCard(container, (String) invite.next, new ActionClickListener(activity, 0, invite));
                    // The expiry text comes from the invite's bits field, formatted as a date and
                    // time.
                    activity.addSheetText(container, activity.getString(R.string.device_pair_valid_until, activity.formatDateTime(invite.bits)), false);
                }
            }
            default -> {
                // Shows the failure and lets the user retry.
                BottomSheetDialog dialog = (BottomSheetDialog) payload;
                if (activity.isDialogValid(dialog, ticket, session, token)) {
                    MaterialButton button = (MaterialButton) target;
                    // The button is re-enabled with its invite label so the user can request a new
                    // invite after the error.
                    button.setEnabled(true);
                    button.setText(R.string.device_pair_invite);
                    String message = activity.deviceErrorMessage((Exception) extra);
                    ((TextView) view).setText(message);
                }
            }
        }
    }
}
