/*
 * Immutable record of one publication, with final fields set only in the constructor; version lets
 * a consumer tell a newer snapshot from an older one.
 */
package core;

import app.billing.Subscription;

/**
 * One published subscription state: the subscription (null before the first refresh), whether a
 * purchase is pending, whether the change needs a refresh, and its publish number (0 initially).
 */
public final class SubscriptionSnapshot {
    public final Subscription subscription;
    public final boolean pending;
    public final boolean refresh;
    public final long version;

    public SubscriptionSnapshot(Subscription subscription, boolean pending, boolean refresh, long version) {
        this.subscription = subscription;
        this.pending = pending;
        this.refresh = refresh;
        this.version = version;
    }
}
