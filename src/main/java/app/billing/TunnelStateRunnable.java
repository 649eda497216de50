package app.billing;

import com.wireguard.android.backend.Tunnel;

import su.welnenix.vpn.XrayVpnService;

/**
 * Mode 0 and mode 4 apply DOWN, mode 1 applies UP, mode 2 handles the startup timeout and mode 3
 * disconnects. Any other mode resets the manager and starts a new connection.
 */
public final class TunnelStateRunnable implements Runnable {
    public final int mode;
    public final WireGuardTunnelManager tunnel;
    public final long stamp;

    public TunnelStateRunnable(WireGuardTunnelManager tunnel, long stamp, int mode) {
        this.mode = mode;
        this.tunnel = tunnel;
        this.stamp = stamp;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                WireGuardTunnelManager manager = this.tunnel;
                manager.getClass();
                manager.applyTunnelState(this.stamp, Tunnel.State.DOWN);
                return;
            }
            case 1: {
                WireGuardTunnelManager manager1 = this.tunnel;
                manager1.getClass();
                manager1.applyTunnelState(this.stamp, Tunnel.State.UP);
                return;
            }
            case 2: {
                WireGuardTunnelManager manager2 = this.tunnel;
                long startedStamp = this.stamp;
                // The timeout acts only if no newer session has started and the core is still not
                // ready.
                if (manager2.sessionGuard.isCurrent(startedStamp) && !XrayVpnService.coreReady) {
                    manager2.lastError = "xray_startup_timeout";
                    manager2.reconnectController.reset();
                    manager2.connected = false;
                    manager2.connectedSince = 0;
                    manager2.connecting = true;
                    manager2.autoReconnect = true;
                    // next() makes the timed-out stamp stale, so late callbacks from that attempt
                    // are ignored.
                    long nextStamp = manager2.sessionGuard.next();
                    XrayVpnService.stopVpn(manager2.context, nextStamp);
                }
                return;
            }
            case 3: {
                WireGuardTunnelManager manager3 = this.tunnel;
                if (manager3.sessionGuard.isCurrent(this.stamp)) {
                    manager3.disconnect();
                }
                return;
            }
            case 4: {
                WireGuardTunnelManager manager4 = this.tunnel;
                manager4.getClass();
                manager4.applyTunnelState(this.stamp, Tunnel.State.DOWN);
                return;
            }
            // Clears the manager's flags and starts a new controller generation marked as started
            // at connectStamp, which voids pending checks.
            default: {
                WireGuardTunnelManager manager5 = this.tunnel;
                long connectStamp = this.stamp;
                manager5.connecting = false;
                manager5.wantsUp = false;
                manager5.pendingUiUpdate = false;
                manager5.pendingAction.value = null;
                manager5.autoReconnect = false;
                manager5.connected = false;
                manager5.connectedSince = 0;

                ConnectionState controller = manager5.reconnectController;
                controller.generation++;
                controller.startedAt = connectStamp;
                controller.lastAttempt = 0;
                controller.started = true;
                controller.connected = false;
                controller.finished = false;

                // A fresh stamp voids earlier callbacks. It goes to mode 1, which applies UP on
                // the executor.
                long disconnectStamp = manager5.sessionGuard.next();
                manager5.executor.execute(new TunnelStateRunnable(manager5, disconnectStamp, 1));
            }
        }
    }
}
