/*
 * Reports a failed background request on the activity, but only while the request is still
 * current. Modes 0 and 1 ask the activity whether the purchase gate or the device pack gate still
 * accepts the request id and version. Mode 2 checks the refresh sequence and the cached
 * subscription version instead, and always closes the refresh afterwards.
 */
package app.billing;

import core.SubscriptionSnapshot;
import su.welnenix.vpn.MainActivity;

/**
 * Mode 0 reports purchase errors, mode 1 device pack errors and mode 2 errors of a subscription refresh.
 */
public final class ErrorRunnable implements Runnable {
    public final int mode;

    public final MainActivity activity;
    public final long requestId;
    public final long version;
    public final Exception error;

    public ErrorRunnable(MainActivity activity, long requestId,
                         long version, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.requestId = requestId;
        this.version = version;
        this.error = error;
    }

    /**
     * Builds a mode 2 runnable. Its arguments come in a different order from the other
     * constructor: the error comes before the two ids.
     */
    public ErrorRunnable(MainActivity activity, Exception error,
                         long requestId, long version) {
        this.mode = 2;
        this.activity = activity;
        this.error = error;
        this.requestId = requestId;
        this.version = version;
    }

    @Override public void run() { switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                // A SessionMismatchException, thrown when the access token no longer belongs to
                // the request's session, is dropped silently. Other errors are shown and the state
                // is refreshed.
                if (activity.isGateValid(activity.purchaseGate, requestId, null,  version)
                            && !(error instanceof SessionMismatchException)) {
                    activity.handleConnectError(error);
                    activity.refreshState();
                }
                break;
            case 1:
                MainActivity packActivity = this.activity;
                // Unlike mode 0, this path does not filter out SessionMismatchException, and it
                // reopens the account sheet after showing the error.
                if (packActivity.isGateValid(packActivity.devicePackGate, requestId, null, version)) {
                    packActivity.handleConnectError(error);
                    packActivity.reopenAccountSheet();
                }
                break;
            default:
                MainActivity visibleActivity = this.activity;
                Exception failure = error;
                long issuedSequence = requestId;
                long issuedVersion = version;
                // Every path in mode 2 ends with finishSubscriptionRefresh for the issued sequence.
                // Only the error display is conditional.
                if (failure instanceof SessionMismatchException
                        || !visibleActivity.refreshSequence.matchesSequence(issuedSequence)) {
                    visibleActivity.finishSubscriptionRefresh(issuedSequence);
                    return;
                }
                SubscriptionSnapshot current = (SubscriptionSnapshot) visibleActivity.welnenixApp.subscriptions.cachedState;
                // A subscription snapshot published after the request was issued makes this error
                // stale: for example, issued version 4 against cached version 5 shows nothing.
                if (current.version != issuedVersion) {
                    visibleActivity.finishSubscriptionRefresh(issuedSequence);
                    return;
                }
                // The error is shown only on a started activity that is neither finishing nor
                // destroyed.
                if (visibleActivity.started && !visibleActivity.isFinishing() && !visibleActivity.isDestroyed()) {
                    visibleActivity.handleConnectError(failure);
                    visibleActivity.refreshState();
                    visibleActivity.dismissSplash();
                }
                visibleActivity.finishSubscriptionRefresh(issuedSequence);
                break;
        } }
}
