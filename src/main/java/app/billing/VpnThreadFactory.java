/*
 * Builds threads for executors and names each one by kind: 0 for network, 1 for tunnel, and any
 * other value for the domain resolver.
 */
package app.billing;

import java.util.concurrent.ThreadFactory;

/** Creates the app's named worker threads; the kind selects the thread name and daemon flag. */
public final class VpnThreadFactory implements ThreadFactory {
    public final int kind;

    public VpnThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                Thread thread = new Thread(runnable, "sample-vpn-network");
                // Network and tunnel threads are non-daemon, so they keep the JVM running while
                // they work. Only the resolver thread is a daemon.
                thread.setDaemon(false);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, "sample-vpn-tunnel");
                thread.setDaemon(false);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "sample-domain-resolver");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
