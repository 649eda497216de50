/*
 * Pairs a ConnectionState with the generation a check was scheduled for, handed to TunnelTask.
 */
package app.billing;

public final class PendingCheck {
    public final ConnectionState session;
    public final long generation;

    public PendingCheck(ConnectionState session, long generation) {
        this.session = session;
        this.generation = generation;
    }
}
