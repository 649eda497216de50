package app.billing;

import core.SubscriptionSnapshot;
import su.welnenix.vpn.MainActivity;

/**
 * Mode 0 reports connect errors, mode 1 admin errors and mode 2 errors of a session task.
 */
public final class ErrorRunnable implements Runnable {
    public final int mode;

    public final MainActivity activity;
    public final long requestId;
    public final long expiry;
    public final Exception error;

    public ErrorRunnable(MainActivity activity, long requestId,
                         long expiry, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.expiry = expiry;
        this.error = error;
    }

    public ErrorRunnable(MainActivity activity, Exception error,
                         long requestId, long expiry) {
        this.mode = 2;
        this.activity = activity;
        this.error = error;
        this.requestId = requestId;
        this.expiry = expiry;
    }

    @Override public void run() { switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                if (activity.isGateValid(activity.purchaseGate, requestId, null,  expiry)
                            && !(error instanceof SessionMismatchException)) {
                    activity.handleConnectError(error);
                    activity.refreshState();
                }
                break;
            case 1:
                MainActivity adminActivity = this.activity;
                if (adminActivity.isGateValid(adminActivity.devicePackGate, requestId, null, expiry)) {
                    adminActivity.handleConnectError(error);
                    adminActivity.reopenAccountSheet();
                }
                break;
            default:
                MainActivity visibleActivity = this.activity;
                Exception failure = error;
                long issuedToken = requestId;
                long issuedExpires = expiry;
                // Every path in mode 2 ends with pollHealth for the issued token. Only the error
                // display is conditional.
                if (failure instanceof SessionMismatchException
                        || !visibleActivity.refreshSequence.matchesSequence(issuedToken)) {
                    visibleActivity.finishSubscriptionRefresh(issuedToken);
                    return;
                }
                SubscriptionSnapshot current = (SubscriptionSnapshot) visibleActivity.welnenixApp.subscriptions.cachedState;
                // If the cached state's generation differs from the issued value, the error is not
                // shown.
                if (current.version != issuedExpires) {
                    visibleActivity.finishSubscriptionRefresh(issuedToken);
                    return;
                }
                // Errors are shown only on a resumed activity that is neither finishing nor
                // destroyed.
                if (visibleActivity.started && !visibleActivity.isFinishing() && !visibleActivity.isDestroyed()) {
                    visibleActivity.handleConnectError(failure);
                    visibleActivity.refreshState();
                    visibleActivity.dismissSplash();
                }
                visibleActivity.finishSubscriptionRefresh(issuedToken);
                break;
        } }
}
