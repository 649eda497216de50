/*
 * Applies tunnel transitions on a WireGuardTunnelManager, keyed by a stamp from its sessionGuard.
 * Modes 0 and 4 apply DOWN and mode 1 applies UP through applyTunnelState. Mode 2 handles a
 * startup timeout and mode 3 a guarded disconnect. The remaining mode resets state and then queues
 * mode 1 with a fresh stamp.
 */
package app.billing;

import com.wireguard.android.backend.Tunnel;

import su.welnenix.vpn.XrayVpnService;

public final class TunnelStateRunnable implements Runnable {
    public final int mode;
    public final WireGuardTunnelManager manager;
    public final long stamp;

    public TunnelStateRunnable(WireGuardTunnelManager manager, long stamp, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.stamp = stamp;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                manager.applyTunnelState(this.stamp, Tunnel.State.DOWN);
                return;
            }
            case 1: {
                manager.applyTunnelState(this.stamp, Tunnel.State.UP);
                return;
            }
            case 2: {
                long startedStamp = this.stamp;
                // Acts only if no newer stamp was issued and XrayVpnService has not set coreReady;
                // it then records the timeout and marks the manager as connecting with
                // autoReconnect on.
                if (manager.sessionGuard.isCurrent(startedStamp) && !XrayVpnService.coreReady) {
                    manager.lastError = "xray_startup_timeout";
                    manager.handshakeWatch.reset();
                    manager.connected = false;
                    manager.connectedSince = 0;
                    manager.connecting = true;
                    manager.autoReconnect = true;
                    // A new stamp is taken before stopping, so later work tagged with startedStamp
                    // no longer passes isCurrent.
                    long nextStamp = manager.sessionGuard.next();
                    XrayVpnService.stopVpn(manager.context, nextStamp);
                }
                return;
            }
            case 3: {
                // Only the latest stamp, or 0, disconnects.
                if (manager.sessionGuard.isCurrent(this.stamp)) {
                    manager.disconnect();
                }
                return;
            }
            case 4: {
                manager.applyTunnelState(this.stamp, Tunnel.State.DOWN);
                return;
            }
            // Clears the manager's flags and starts a new watch generation marked as started
            // at connectStamp, which voids pending checks.
            default: {
                long connectStamp = this.stamp;
                manager.connecting = false;
                manager.wantsUp = false;
                manager.pendingUiUpdate = false;
                manager.pendingAction.value = null;
                manager.autoReconnect = false;
                manager.connected = false;
                manager.connectedSince = 0;

                ConnectionState watch = manager.handshakeWatch;
                watch.generation++;
                watch.startedAt = connectStamp;
                watch.handshakeDeadline = 0;
                watch.started = true;
                watch.connected = false;
                watch.finished = false;

                // Taking a new stamp voids older queued work; mode 1 then applies UP under it on
                // the manager's executor.
                long upStamp = manager.sessionGuard.next();
                manager.executor.execute(new TunnelStateRunnable(manager, upStamp, 1));
            }
        }
    }
}
