package app.billing;

import java.util.LinkedHashMap;

import su.welnenix.vpn.MainActivity;

/** Replaces the stored access token and moves the pending payment tokens to the new one. */
public final class SessionTokenSaver implements ThrowingRunnable {
    public final MainActivity activity;
    public final String token;
    public final String newToken;

    public SessionTokenSaver(MainActivity activity, String token, String newToken) {
        this.activity = activity;
        this.token = token;
        this.newToken = newToken;
    }

    @Override
    public final void run() throws SessionMismatchException, PaymentException2 {
        MainActivity activity = this.activity;
        String token = this.token;
        String newToken = this.newToken;
        // Holding the store's lock across the read and writeAll keeps other writers that lock it
        // from changing the token between check and write.
        synchronized (activity.secureStore) {
            String stored = activity.secureStore.get("access_token");
            // A null expected token matches only an absent stored token.
            if (token == null ? stored != null : !token.equals(stored)) {
                throw new SessionMismatchException();
            }
            String pending = SavedStateController.resolvePaymentToken(activity.secureStore.get("pending_payment"), token, newToken);
            String pendingDevice = SavedStateController.resolvePaymentToken(activity.secureStore.get("pending_device_payment"), token, newToken);
            // One writeAll, so the token and both payment tokens change together.
            LinkedHashMap updates = new LinkedHashMap(3);
            updates.put("access_token", newToken);
            updates.put("pending_payment", pending);
            updates.put("pending_device_payment", pendingDevice);
            activity.secureStore.putAll(updates);
        }
    }
}
