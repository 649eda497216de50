/*
 * Writes one key and value to the activity's secure store only if the stored access token still
 * equals the token captured at construction. Otherwise it throws SessionMismatchException and
 * writes nothing.
 */
package app.billing;

import su.welnenix.vpn.MainActivity;

public final class TokenGuardedWrite implements ThrowingRunnable {
    public final MainActivity activity;
    public final String key;
    public final String token;
    public final String value;

    public TokenGuardedWrite(final MainActivity activity, final String token, final String key, final String value) {
        this.activity = activity;
        this.token = token;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() throws SessionMismatchException, SecureStoreException {
        // equals is called on the captured token, so a missing stored token counts as a mismatch.
        // The read and the write are two separate store calls.
        if (this.token.equals(this.activity.secureStore.get("access_token"))) {
            this.activity.secureStore.put(this.key, this.value);
            return;
        }
        throw new SessionMismatchException();
    }
}
