package app.billing;

/**
 * Both modes call scheduleCheck with the captured generation. It does nothing once the state has
 * been reset, or while it is not both started and connected.
 */
public final class DelayedRunnable implements Runnable {
    public final int arg;
    public final ConnectionState session;
    public final long generation;

    public DelayedRunnable(ConnectionState session, long generation, int arg) {
        this.arg = arg;
        this.session = session;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.arg) {
            case 0: {
                ConnectionState pc = this.session;
                pc.scheduleCheck(this.generation);
                return;
            }
            default: {
                ConnectionState pc = this.session;
                pc.scheduleCheck(this.generation);
                return;
            }
        }
    }
}
