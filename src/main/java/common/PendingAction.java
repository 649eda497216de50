/*
 * A mutable single-slot holder; the manager writes it before disconnecting and sets it back to
 * null on an immediate stop.
 */
package common;

/**
 * Holds the one action the tunnel manager runs once the tunnel is down; null when none is queued.
 */
public final class PendingAction {
    public Runnable value;
}
