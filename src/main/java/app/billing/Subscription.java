package app.billing;

import java.util.List;

// Subscription state returned by the API client.
public final class Subscription {
    public final boolean active;
    public final long expiresAt;
    public final boolean trial;
    public final String plan;
    public final String status;
    public final List servers;
    public final List tariffs;
    public final boolean paused;
    public final AccessLimits limits;

    /**
     * Shortcut for an active subscription with status "plus" and tariffs from
     * PaymentUrls.KNOWN_PROVIDERS.
     */
    public Subscription(long expiresAt, List servers) {
        this(true, expiresAt, "plus", servers, PaymentUrls.KNOWN_PROVIDERS);
    }

    public Subscription(boolean active, long expiresAt, String status, List servers, List tariffs) {
        // Defaults to not trial, an empty plan, not paused and a fixed AccessLimits value.
        this(active, expiresAt, false, "", status, servers, tariffs, false, new AccessLimits(5, 1, 0, 0, true, "active", false));
    }

    public Subscription(boolean active, long expiresAt, boolean trial, String plan, String status, List servers, List tariffs, boolean paused, AccessLimits limits) {
        this.active = active;
        this.expiresAt = expiresAt;
        this.trial = trial;
        this.plan = plan;
        this.status = status;
        // The lists are stored by reference, not copied, so later changes to them show through.
        this.servers = servers;
        this.tariffs = tariffs;
        this.paused = paused;
        this.limits = limits;
    }
}
