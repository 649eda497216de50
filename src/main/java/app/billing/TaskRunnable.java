/*
 * Runs one of four jobs chosen by mode, each with a target, a sequence number and a payload. Mode
 * 0 applies a batch of server ping readings and may stop the tunnel for an automatic server
 * switch. Mode 1 reports a failed connect for the current connect session. Mode 2 forwards a
 * tunnel state change to WireGuardTunnelManager. Any other mode records an error and disconnects
 * when its sequence is still current in sessionGuard.
 */
package app.billing;

import android.os.SystemClock;

import com.wireguard.android.backend.Tunnel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import core.MainRunnable;
import catalog.ServerCatalog;
import su.welnenix.vpn.MainActivity;
import su.welnenix.vpn.R;
import R.VpnHelper;

public final class TaskRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final long seq;
    public final Serializable payload;

    public TaskRunnable(Object target, long seq, Serializable payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.seq = seq;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                // Batches from an earlier ping round, or arriving while the activity is not
                // started, are ignored entirely, including the reschedule below.
                if (activity.started && this.seq == activity.pingSession.get()) {
                    activity.serverReadings.putAll((HashMap<String, Reading>) this.payload);
                    activity.updateServerViews();
                    // In auto mode, switch to a clearly faster server at most once every five minutes
                    if ("auto".equals(activity.selectedServerId)) {
                        Tunnel.State state = activity.tunnelManager.state;
                        Tunnel.State tunnelState = Tunnel.State.UP;
                        // Only considered while the tunnel is up and connected and a concrete
                        // forcedServer is in use.
                        if (state == tunnelState && activity.tunnelManager.state == tunnelState && activity.tunnelManager.connected && activity.forcedServer != null) {
                            long nowElapsed = SystemClock.elapsedRealtime();
                            // 300000 ms is five minutes since lastAutoSwitchTime, the last switch or
                            // activity stamp.
                            if (nowElapsed - activity.lastAutoSwitchTime >= 300000) {
                                Reading current = activity.serverReadings.get(activity.forcedServer.id);
                                // Switching needs a fresh reading of 250 ms or more for the
                                // current server.
                                if (current != null && current.isFresh(nowElapsed) && current.pingMs >= 250) {
                                    List<String> ranked = VpnHelper.buildServerCandidates("auto", activity.serverCatalog, activity.serverReadings, nowElapsed);
                                    if (!ranked.isEmpty()) {
                                        ServerEntry candidate = null;
                                        ServerCatalog catalog = activity.serverCatalog;
                                        if (catalog != null) {
                                            candidate = catalog.findServer(ranked.get(0));
                                        }
                                        Reading candidateReading = null;
                                        if (candidate != null) {
                                            candidateReading = activity.serverReadings.get(candidate.id);
                                        }
                                        // The top-ranked candidate must differ from the current
                                        // server, have a fresh reading and be at least 50 ms
                                        // faster: with the current at 300 ms, 250 qualifies and
                                        // 251 does not.
                                        if (candidate != null && !candidate.id.equals(activity.forcedServer.id) && candidateReading != null && candidateReading.isFresh(nowElapsed) && candidateReading.pingMs + 50 <= current.pingMs) {
                                            // Stamping the time before stopping blocks another
                                            // switch from batches in the next five minutes.
                                            activity.lastAutoSwitchTime = nowElapsed;
                                            activity.setStatusText(R.string.status_checking_servers);
                                            activity.stopTunnel(new MainRunnable(activity, 2));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Removing before posting keeps a single pending pingRoundTask, rescheduled
                    // 60 s after each accepted batch.
                    activity.mainHandler.removeCallbacks(activity.pingRoundTask);
                    activity.mainHandler.postDelayed(activity.pingRoundTask, 60000);
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                long session = this.seq;
                // Errors for an outdated connect session are dropped; a device-revoked error goes
                // to handleDeviceRevoked instead of onConnectFailed.
                if (activity.isConnectSession(session)) {
                    Exception error = (Exception) this.payload;
                    if (!activity.handleDeviceRevoked(error)) {
                        activity.onConnectFailed(session);
                    }
                }
                return;
            }
            case 2: {
                // The sequence is passed through unchecked with the new state.
                Tunnel.State state = (Tunnel.State) this.payload;
                WireGuardTunnelManager tunnel = (WireGuardTunnelManager) this.target;
                tunnel.onTunnelStateChanged(this.seq, state);
                return;
            }
            default: {
                // Here the target is a TunnelOwner, not the manager itself.
                WireGuardTunnelManager tunnel = ((TunnelOwner) this.target).tunnel;
                String error = (String) this.payload;
                // Because isCurrent also accepts 0, a seq of 0 always records the error and
                // disconnects.
                if (tunnel.sessionGuard.isCurrent(this.seq)) {
                    tunnel.lastError = error;
                    tunnel.disconnect();
                }
                return;
            }
        }
    }
}
