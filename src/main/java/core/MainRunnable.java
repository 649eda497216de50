/*
 * Dispatches on mode to one small step of MainActivity, reading and writing the activity's fields
 * directly. Modes 3 and 8 share a step, and so do modes 4 and 9. Mode 7 moves to the executor. The
 * default branch covers 13 and any unlisted value: it reads the access token and posts a
 * TaskRunner with the current catalog back to the main handler. Most branches expect a live
 * activity; mode 1 checks started, finishing and destroyed itself.
 */
package core;

import android.view.View;

import app.billing.TaskRunner;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;

/**
 * The activity's own small steps, posted to its main handler; mode picks the step. Mode 13 is the
 * background half of mode 7 and runs on the activity's executor.
 */
public final class MainRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // the selected server could not be written, so the previous choice stays
                activity.showHint(activity.getString(R.string.settings_save_failed));
                return;
            case 1:
                // access was restored with a recovery code: the device status, the tunnel and the
                // subscription of the previous session are dropped, and publishing with refresh
                // set fetches the new session's subscription
                activity.deviceStatus = null;
                // A stopped or closing activity hands the stop straight to the tunnel manager with
                // no follow-up action; a live one goes through stopTunnel.
                if (!activity.started || activity.isFinishing() || activity.isDestroyed()) {
                    activity.tunnelManager.postAction(null);
                } else {
                    activity.stopTunnel(null);
                }
                activity.welnenixApp.subscriptions.publishState(null, false, true);
                // The hint goes only to a live screen; the resets above happen either way.
                if (activity.started && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.showHint(activity.getString(R.string.device_pairing_success));
                }
                return;
            case 2:
                // the tunnel went down for the switch to a faster server: connect again
                activity.startConnect(activity.selectedServerId);
                return;
            case 3:
            case 8:
                // The payment and device-pack steps differ only in the keys, the gate and the
                // timeout they pass.
                activity.runAccountAction("pending_payment", "subscription", activity.purchaseGate,
                        activity.purchaseTimeout);
                return;
            case 4:
            case 9:
                activity.runAccountAction("pending_device_payment", "device_pack_5", activity.devicePackGate,
                        activity.devicePackTimeout);
                return;
            case 5:
                activity.dismissSplash();
                return;
            case 6:
                activity.updateUptime();
                return;
            case 7:
                // the next ping round; the token is read off the main thread
                activity.executor.execute(new MainRunnable(activity, 13));
                return;
            case 10:
                // a VPN consent that prepareVpn kept while the activity was stopped is asked for now
                if (activity.pendingConfig != null && !activity.awaitingVpnPermission
                        && activity.isConnectSession(activity.pendingSession)) {
                    // Runs only when a config is kept, no consent request is already pending, and
                    // the kept session is still the connect session.
                    activity.prepareVpn(activity.pendingSession, activity.pendingConfig);
                }
                return;
            case 11:
                activity.splashOverlay.setVisibility(View.GONE);
                return;
            case 12:
                // the tunnel went down to apply changed exclusions: connect again with them
                activity.restartFlags.reset();
                activity.startConnect(activity.selectedServerId);
                return;
            default:
                try {
                    // requireAccessToken reports a missing token by throwing; any exception here
                    // skips the round.
                    String token = activity.requireAccessToken();
                    // The catalog reference is read now, so the task works on the catalog that is
                    // current when this round starts.
                    activity.mainHandler.post(new TaskRunner(activity, token, activity.serverCatalog, 0));
                } catch (Exception e) {
                    // no token now: the round is skipped and the next refresh starts a new one
                }
                return;
        }
    }
}
