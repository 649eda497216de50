/*
 * Swaps the stored access token from oldToken to newToken while holding the secure store's lock.
 * Both pending payment entries are rewritten through SavedStateController.resolvePaymentToken, and
 * all three keys are written in one putAll.
 */
package app.billing;

import java.util.LinkedHashMap;

import su.welnenix.vpn.MainActivity;

/** Replaces the stored access token and moves the pending payment tokens to the new one. */
public final class SessionTokenSaver implements ThrowingRunnable {
    public final MainActivity activity;
    public final String oldToken;
    public final String newToken;

    public SessionTokenSaver(MainActivity activity, String oldToken, String newToken) {
        this.activity = activity;
        this.oldToken = oldToken;
        this.newToken = newToken;
    }

    @Override
    public final void run() throws SessionMismatchException, SecureStoreException {
        MainActivity activity = this.activity;
        String oldToken = this.oldToken;
        String newToken = this.newToken;
        // Holding the store lock across the read and the write keeps another writer from changing
        // the token between the check and putAll.
        synchronized (activity.secureStore) {
            String stored = activity.secureStore.get("access_token");
            // A null oldToken matches only a missing stored token. Any other difference throws
            // SessionMismatchException and writes nothing.
            if (oldToken == null ? stored != null : !oldToken.equals(stored)) {
                throw new SessionMismatchException();
            }
            String pending = SavedStateController.resolvePaymentToken(activity.secureStore.get("pending_payment"), oldToken, newToken);
            String pendingDevice = SavedStateController.resolvePaymentToken(activity.secureStore.get("pending_device_payment"), oldToken, newToken);
            LinkedHashMap updates = new LinkedHashMap(3);
            updates.put("access_token", newToken);
            updates.put("pending_payment", pending);
            updates.put("pending_device_payment", pendingDevice);
            activity.secureStore.putAll(updates);
        }
    }
}
