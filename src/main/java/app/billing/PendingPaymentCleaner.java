/*
 * Compares the captured access token with the one in `secureStore` and, when they match, writes
 * both pending-payment keys with null values in a single `putAll` call.
 */
package app.billing;

import java.util.LinkedHashMap;

import su.welnenix.vpn.MainActivity;

// Clears stored pending payments only while the given access token is still the current one.
public final class PendingPaymentCleaner implements ThrowingRunnable {
    public final MainActivity activity;
    public final String accessToken;

    public PendingPaymentCleaner(MainActivity activity, String accessToken) {
        this.activity = activity;
        this.accessToken = accessToken;
    }

    @Override
    public final void run() throws SessionMismatchException, SecureStoreException {
        // A missing stored token also fails `equals` and throws. `accessToken` itself must be
        // non-null.
        if (!this.accessToken.equals(this.activity.secureStore.get("access_token")))
            throw new SessionMismatchException();
        // Both keys go through one `putAll` call, so they are written together rather than in two
        // store calls.
        LinkedHashMap<String, String> removals = new LinkedHashMap<>(2);
        removals.put("pending_payment", null);
        removals.put("pending_device_payment", null);
        this.activity.secureStore.putAll(removals);
    }
}
