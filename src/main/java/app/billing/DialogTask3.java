/*
 * Finishes work on the main thread in one of two modes, chosen by which constructor set mode. Mode
 * 0 completes an activation on MainActivity: it either grants admin access or applies a promoted
 * subscription with a new expiry and publishes it. Mode 1 tells an ExclusionPanel that its app
 * list failed to load. owner, first and second hold different types per mode, and dialog is used
 * by both.
 */
package app.billing;

import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import java.util.Collections;

import su.welnenix.vpn.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import core.SubscriptionSnapshot;
import su.welnenix.vpn.R;

public final class DialogTask3 implements Runnable {

    public final int mode;
    public final Object owner;
    public final BottomSheetDialog dialog;
    public final Object first;
    public final Object second;

    /**
     * This is the mode 0 constructor. It stores the access token captured when the request began
     * in first and the StampedCode result in second.
     */
    public DialogTask3(MainActivity activity, String token, BottomSheetDialog dialog, StampedCode subscribed) {
        this.mode = 0;
        this.owner = activity;
        this.first = token;
        this.dialog = dialog;
        this.second = subscribed;
    }

    @Override
    public final void run() {
        BottomSheetDialog dialog = this.dialog;
        switch (this.mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) owner;
                String accessTokenSnapshot = (String) first;
                StampedCode subscribed = (StampedCode) second;
                // activating is cleared before any other check, so it is reset even when the token
                // changed or the activity is gone.
                mainActivity.activating.set(false);
                // If the access token changed since the request, the result is discarded. While
                // the activity is alive, the dialog closes and a subscription refresh is
                // requested.
                if (!mainActivity.isCurrentToken(accessTokenSnapshot)) {
                    if (mainActivity.started && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        mainActivity.requestSubscriptionRefresh();
                    }
                } else if (mainActivity.started && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A code of 2 takes the admin branch. It persists the marker, increments the
                    // lock counter and sets held, then updates the admin button. No subscription
                    // state changes.
                    if (subscribed.code == 2) {
                        mainActivity.adminPrefs.edit().putBoolean("admin_access_marker", true).apply();
                        TicketLock lock = mainActivity.adminAccess;
                        lock.counter++;
                        lock.held = true;
                        mainActivity.updateAdminButton();
                        // The form's request has ended: its button is usable again (the promotion path
                        // gets this from refreshState).
                        mainActivity.activateButton.setEnabled(true);
                        mainActivity.showHint(mainActivity.getString(R.string.admin_access_granted));
                        return;
                    }
                    // Any other code takes the promotion branch, where stamp is the new expiry
                    // time.
                    long expiresAt = subscribed.stamp;
                    SubscriptionSnapshot result = (SubscriptionSnapshot) mainActivity.welnenixApp.subscriptions.cachedState;
                    Subscription previousSubscription = result.subscription;
                    // shouldGrant is true when nothing was cached or the cached snapshot is
                    // pending. It sets purchasePending and is passed to publishState.
                    boolean shouldGrant = previousSubscription == null || result.pending;
                    // A stamp of 0 or less throws out of run after the dialog is already
                    // dismissed, before any subscription is stored.
                    if (expiresAt <= 0) {
                        throw new IllegalArgumentException("invalid_promotion_activation");
                    }
                    Subscription nextSubscription;
                    // With no previous subscription, the two-argument form is used with an empty
                    // list. Otherwise every previous field is kept except three: active becomes
                    // true, the tier becomes "plus" and the expiry is replaced.
                    if (previousSubscription == null) {
                        nextSubscription = new Subscription(expiresAt, Collections.emptyList());
                    } else {
                        nextSubscription = new Subscription(
                                true, expiresAt, previousSubscription.peerConfigured, previousSubscription.networkAddress, "plus",
                                previousSubscription.offers, previousSubscription.providers, previousSubscription.providersExplicit,
                                previousSubscription.limits);
                    }
                    mainActivity.subscription = nextSubscription;
                    mainActivity.purchasePending = shouldGrant;
                    mainActivity.welnenixApp.subscriptions.publishState(nextSubscription, shouldGrant, true);
                    mainActivity.showHint(mainActivity.getString(R.string.activation_success, mainActivity.formatDate(expiresAt)));
                    mainActivity.refreshState();
                }
                return;
            }
            // Mode 1 acts only while the dialog is still showing. It re-enables the button and
            // shows the tunnel_apps_load_failed placeholder in the container.
            default: {
                ExclusionPanel panel = (ExclusionPanel) owner;
                if (dialog.isShowing()) {
                    ((MaterialButton) first).setEnabled(true);
                    panel.showPlaceholder((LinearLayout) second, R.string.tunnel_apps_load_failed);
                }
                return;
            }
        }
    }

    /**
     * This is the mode 1 constructor. It stores the panel as owner, the button in first and the
     * container in second.
     */
    public DialogTask3(ExclusionPanel panel, BottomSheetDialog dialog, MaterialButton button, LinearLayout container) {
        this.mode = 1;
        this.owner = panel;
        this.dialog = dialog;
        this.first = button;
        this.second = container;
    }
}
