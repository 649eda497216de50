/*
 * Runs one of three steps for an activity, chosen by mode, each tied to a session id. Mode 0 runs
 * MainRunnable in mode 1, and mode 1 reopens a closed gate, each only when the id still matches
 * the shared token gate, checked under that gate's lock. A zero id never matches. Any other mode
 * ends a subscription refresh for the id.
 */
package app.billing;

import core.MainRunnable;
import core.SubscriptionSnapshot;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

public final class ActivityTaskRunnable implements Runnable {

    public final int mode; public final long sessionId; public final MainActivity activity;

    public ActivityTaskRunnable(MainActivity activity, long sessionId, int mode) {
        this.mode = mode; this.activity = activity; this.sessionId = sessionId;
    }

    @Override public void run() { switch (mode) {
            case 0:
                TokenGate tokenGate = activity.welnenixApp.tokenGate;
                Runnable apply = new MainRunnable(activity, 1);
                synchronized (tokenGate) {
                    // The apply step runs while the lock is held, so the pending token cannot
                    // change between the check and the step.
                    if (sessionId != 0L && sessionId == tokenGate.pendingToken) {
                        apply.run();
                    }
                }
                break;
            case 1:
                TokenGate gate = activity.welnenixApp.tokenGate;
                synchronized (gate) {
                    if (!gate.closed || sessionId == 0L || sessionId != gate.token) {
                        return;
                    }
                    gate.closed = false;
                }
                InstalledAppsProvider subscriptions = activity.welnenixApp.subscriptions;
                SubscriptionSnapshot snapshot = (SubscriptionSnapshot) subscriptions.cachedState;
                subscriptions.publishState(snapshot.subscription, snapshot.pending, true);
                if (activity.started && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showHint(activity.getString(R.string.status_ready));
                }
                break;
            default:
                activity.finishSubscriptionRefresh(sessionId);
                break;
        } }
}
