/*
 * Dispatches on mode to one of three tunnel steps. Each step casts owner and payload to the types
 * its mode expects, so a wrong pairing fails with ClassCastException. The health check reads peer
 * statistics from the WireGuard backend. It then ends the checks, posts a down step to the main
 * handler, or posts a DelayedRunnable to run 2000 ms later. The stop step either goes through
 * disconnect with the action parked in pendingAction, or resets the manager's fields itself and
 * notifies the activity. Every other mode forwards a reported state to onTunnelStateChanged.
 */
package common;

import android.os.SystemClock;

import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.Key;

import app.billing.ConnectionState;
import app.billing.DelayedRunnable;
import app.billing.PendingCheck;
import app.billing.TunnelStateRelay;
import app.billing.TunnelStateRunnable;
import app.billing.WireGuardTunnelManager;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.XrayVpnService;

/**
 * One small tunnel step chosen by mode. Mode 2 is the health check of a connected tunnel (owner the
 * manager, payload a PendingCheck) and runs on the executor; mode 4 is a stop asked for through
 * postAction (owner the manager): the activity is told DOWN once the tunnel is down, then the action
 * (payload, may be null) runs; mode 5 hands a state the backend reported to the manager (owner the
 * TunnelStateRelay, payload the Tunnel.State).
 */
public final class TunnelTask implements Runnable {
    /**
     * Its type depends on mode: WireGuardTunnelManager for 2 and 4, a TunnelStateRelay for
     * everything else.
     */
    public final Object owner;
    public final int mode;
    public final Object payload;

    public TunnelTask(Object owner, int mode, Object payload) {
        this.owner = owner;
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 2: {
                WireGuardTunnelManager manager = (WireGuardTunnelManager) owner;
                PendingCheck check = (PendingCheck) payload;
                // The check carries the generation it was queued for; session holds the live
                // values it is compared against.
                ConnectionState session = check.session;
                // A reset since the check was queued makes it a no-op.
                if (session.generation != check.generation || !session.started || !session.connected || session.finished) {
                    return;
                }
                // Stays false when reading statistics throws, so an error counts as no handshake
                // yet and the deadline still applies.
                boolean handshake = false;
                try {
                    Statistics statistics = manager.backend.getStatistics(manager.tunnelCallback);
                    for (Key peer : statistics.peers()) {
                        Statistics.PeerStats stats = statistics.peer(peer);
                        // One peer with a positive handshake time is enough; later peers in the
                        // loop can only set it true again, never false.
                        if (stats != null && stats.latestHandshakeEpochMillis() > 0) handshake = true;
                    }
                } catch (Exception ignored) {
                }
                if (handshake) {
                    // A completed handshake ends the checks for this generation.
                    session.finished = true;
                } else if (SystemClock.elapsedRealtime() >= session.handshakeDeadline) {
                    // No handshake by the deadline set when the tunnel came up: take it down.
                    session.finished = true;
                    // finished is set before posting, so a check that is already queued returns
                    // early. The down step goes through the main handler because this check runs
                    // on the executor.
                    manager.mainHandler.post(new TunnelStateRunnable(manager, manager.sessionGuard.lastId, 3));
                } else {
                    // Still within the deadline, so check again in 2000 ms. Example: with
                    // handshakeDeadline 7000 ms past now, checks run at about 0, 2, 4, 6 and 8 s,
                    // and the one at 8 s posts the down step.
                    manager.mainHandler.postDelayed(new DelayedRunnable(session, check.generation, 0), 2000);
                }
                return;
            }
            case 4: {
                WireGuardTunnelManager manager = (WireGuardTunnelManager) owner;
                Runnable action = (Runnable) payload;
                // && binds before ||: wanted up with a start pending or the core ready, or a state
                // already UP.
                if (manager.wantsUp && (XrayVpnService.startInProgress || XrayVpnService.coreReady) || manager.state == Tunnel.State.UP) {
                    // disconnect() stops the running tunnel. A stop asked for through postAction is
                    // not a failover step: its down step reports DOWN to the activity, then runs the
                    // action, instead of resuming the connection.
                    manager.pendingAction.value = action;
                    manager.disconnect();
                    // Cleared only after disconnect returns, so disconnect itself still sees the
                    // previous value.
                    manager.autoReconnect = false;
                    return;
                }
                // Nothing runs, so the stop is complete at once: DOWN is reported, then the action runs.
                // A start still on its way to the service (wanted, not running yet) is stopped under
                // a new stamp, so the abandoned start's late callbacks do nothing.
                if (manager.wantsUp) XrayVpnService.stopVpn(manager.context, manager.sessionGuard.next());
                // Every field returns to idle before the activity is told, so its callback reads a
                // consistent manager.
                manager.handshakeWatch.reset();
                manager.wantsUp = false;
                manager.connecting = false;
                manager.connected = false;
                manager.connectedSince = 0;
                manager.state = Tunnel.State.DOWN;
                // Cleared so an earlier parked action cannot run later on top of this stop.
                manager.pendingAction.value = null;
                MainActivity current = manager.activity;
                // A null activity skips only the notification; the action below still runs.
                if (current != null) current.onTunnelStateChanged(manager.state);
                if (action != null) action.run();
                return;
            }
            default: {
                // Reached for mode 5 and for any mode other than 2 and 4.
                WireGuardTunnelManager manager = ((TunnelStateRelay) owner).manager;
                // Stamp 0 is never stale: the backend changed state on its own.
                manager.onTunnelStateChanged(0L, (Tunnel.State) payload);
                return;
            }
        }
    }
}
