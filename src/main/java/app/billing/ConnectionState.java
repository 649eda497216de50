/*
 * Holds one handshake-watch cycle of a tunnel manager: started, connected and finished flags,
 * timestamps, and a generation number. reset() and TunnelStateRunnable advance the generation, and
 * scheduleCheck queues work only for the live generation.
 */
package app.billing;

import common.TunnelTask;

public final class ConnectionState {
    public final TunnelHolder primary;
    public final TunnelHolder fallback;
    public final TunnelOwner owner;
    public long generation;
    public boolean started;
    public boolean connected;
    public boolean finished;
    public long startedAt;
    public long handshakeDeadline;

    public ConnectionState(TunnelHolder primary, TunnelHolder fallback, Object options, TunnelOwner owner) {
        this.primary = primary;
        this.fallback = fallback;
        this.owner = owner;
    }

    public final void reset() {
        // Bumping the generation makes any later scheduleCheck call carrying the old value, such
        // as from a DelayedRunnable, do nothing.
        this.generation++;
        this.started = false;
        this.connected = false;
        this.finished = false;
        this.startedAt = 0;
        this.handshakeDeadline = 0;
    }

    public final void scheduleCheck(long generation) {
        if (this.started && this.connected && this.generation == generation) {
            PendingCheck check = new PendingCheck(this, generation);
            WireGuardTunnelManager manager = this.fallback.tunnel;
            // The check runs on the executor of the fallback holder's manager, wrapped in a
            // TunnelTask tagged 2.
            TunnelTask task = new TunnelTask(manager, 2, check);
            manager.executor.execute(task);
        }
    }
}
