/*
 * Carries a ConnectionState and the generation captured when it was created, and on run asks that
 * state to schedule a check, which is dropped if the generation has since moved on.
 */
package app.billing;

public final class DelayedRunnable implements Runnable {
    public final int mode;
    public final ConnectionState session;
    public final long generation;

    public DelayedRunnable(ConnectionState session, long generation, int mode) {
        this.mode = mode;
        this.session = session;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                session.scheduleCheck(this.generation);
                return;
            }
            default: {
                session.scheduleCheck(this.generation);
                return;
            }
        }
    }
}
