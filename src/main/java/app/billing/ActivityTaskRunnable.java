package app.billing;

import core.MainRunnable;
import core.SubscriptionSnapshot;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

/**
 * Session-scoped tasks. A sessionId of 0 never passes either gate check.
 */
public final class ActivityTaskRunnable implements Runnable {

    public final int mode; public final long sessionId; public final MainActivity activity;

    public ActivityTaskRunnable(MainActivity activity, long sessionId, int mode) {
        this.mode = mode; this.activity = activity; this.sessionId = sessionId;
    }

    @Override public void run() { switch (mode) {
            case 0:
                TokenGate generation = activity.welnenixApp.tokenGate;
                Runnable apply = new MainRunnable(activity, 1);
                // The action runs while holding the gate lock, so the pending token cannot change
                // between the check and the run.
                synchronized (generation) {
                    if (sessionId != 0L && sessionId == generation.pendingToken) {
                        apply.run();
                    }
                }
                break;
            case 1:
                MainActivity mainActivity = activity;
                TokenGate availableGate = mainActivity.welnenixApp.tokenGate;
                synchronized (availableGate) {
                    if (!availableGate.closed || sessionId == 0L || sessionId != availableGate.token) {
                        return;
                    }
                    // Clearing closed inside the lock lets only one task publish for a given
                    // token. Later duplicates return early.
                    availableGate.closed = false;
                }
                InstalledAppsProvider bridge = mainActivity.welnenixApp.subscriptions;
                SubscriptionSnapshot ready = (SubscriptionSnapshot) bridge.cachedState;
                bridge.publishState(ready.subscription, ready.pending, true);
                // The status message appears only on a resumed activity that is neither finishing
                // nor destroyed.
                if (mainActivity.started && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    mainActivity.showHint(mainActivity.getString(R.string.status_ready));
                }
                break;
            default:
                activity.finishSubscriptionRefresh(sessionId);
                break;
        } }
}
