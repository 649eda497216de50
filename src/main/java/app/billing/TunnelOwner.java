/*
 * Wraps a WireGuardTunnelManager for TaskRunnable's last mode, which reads its tunnel field.
 */
package app.billing;

public final class TunnelOwner {
    public final WireGuardTunnelManager tunnel;

    public TunnelOwner(WireGuardTunnelManager manager) {
        this.tunnel = manager;
    }
}
