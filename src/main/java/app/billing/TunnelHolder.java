/*
 * Wraps a WireGuardTunnelManager; ConnectionState reads it through its fallback holder.
 */
package app.billing;

public final class TunnelHolder {
    public final WireGuardTunnelManager tunnel;

    public TunnelHolder(WireGuardTunnelManager tunnel) {
        this.tunnel = tunnel;
    }
}
