/*
 * Handles a tap on a payment confirmation sheet. It closes the sheet, then either opens the
 * invoice's payment page, shows a subscription-expired hint, or does nothing. All inputs are
 * captured at construction. The decision reads the activity's secure store, where the current
 * access token and a pending-payment record stored under tokenKey must agree with the captured
 * values. Any UI work happens only while the activity is started and alive.
 */
package app.billing;

import android.view.View;

import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Opens the payment link only when the stored pending payment matches this token, the expected
 * registry value and the device.
 */
public final class PaymentConfirmListener implements View.OnClickListener {
    public final MainActivity activity;
    public final BottomSheetDialog dialog;
    public final long profileId;
    public final String accessToken;
    public final String tokenKey;
    public final String expectedValue;
    public final Invoice item;

    public PaymentConfirmListener(MainActivity activity, BottomSheetDialog dialog, long profileId, String accessToken, String tokenKey, String expectedValue, Invoice item) {
        this.activity = activity;
        this.dialog = dialog;
        this.profileId = profileId;
        this.accessToken = accessToken;
        this.tokenKey = tokenKey;
        this.expectedValue = expectedValue;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        BottomSheetDialog dialog = this.dialog;
        long profile = this.profileId;
        String token = this.accessToken;
        String saved = this.tokenKey;
        String expected = this.expectedValue;
        Invoice item = this.item;
        int zero = MainActivity.ZERO;
        activity.getClass();
        // The sheet is dismissed first, whatever the outcome turns out to be.
        dialog.dismiss();
        // An unrecognised session token leads to no visible action at all.
        boolean trusted = activity.isSessionToken(profile, token);
        boolean readyToOpen;
        if (!trusted) {
            readyToOpen = false;
        } else {
            String deviceId = item.id;
            readyToOpen = false;
            // A read or parse failure (SecureStoreException or IllegalArgumentException) is
            // swallowed and also leaves readyToOpen false.
            try {
                SecureStore prefs = activity.secureStore;
                // Held under the store's lock so the token check and the pending-payment read see
                // the same state.
                synchronized (prefs) {
                    // If the stored access token no longer equals the captured one, no pending
                    // record is read, and a trusted caller gets the expired hint instead.
                    if (token.equals(activity.secureStore.get("access_token"))) {
                        SavedStateController pendingPayment = SavedStateController.parsePendingPayment(activity.secureStore.get(saved), token);
                        // Opens only if a pending record parses for this token, its second part
                        // equals expectedValue and its first part equals the invoice id. A null
                        // parse result counts as no match.
                        readyToOpen = pendingPayment != null && expected.equals(pendingPayment.second) && deviceId.equals(pendingPayment.first);
                    }
                }
            } catch (SecureStoreException | IllegalArgumentException e) {
            }
        }
        // Any UI action requires a resumed activity that is not finishing or destroyed.
        if (readyToOpen && activity.started && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.openPaymentPage(item);
        } else if (trusted && activity.started && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.showHint(activity.getString(R.string.server_subscription_expired));
        }
    }
}
