package app.billing;

import java.util.List;

// Subscription state returned by the API client.
public final class Subscription {
    public final boolean active;
    public final long expiresAt;
    public final boolean peerConfigured;
    public final String networkAddress;
    public final String tier;
    public final List offers;
    public final List providers;
    public final boolean providersExplicit;
    public final AccessLimits limits;

    /**
     * Shortcut for an active subscription with tier "plus" and providers from
     * PaymentUrls.DEFAULT_PROVIDERS.
     */
    public Subscription(long expiresAt, List offers) {
        this(true, expiresAt, "plus", offers, PaymentUrls.DEFAULT_PROVIDERS);
    }

    public Subscription(boolean active, long expiresAt, String tier, List offers, List providers) {
        // Defaults to no peer configured, no network address, providers not listed explicitly and
        // a fixed AccessLimits value.
        this(active, expiresAt, false, "", tier, offers, providers, false, new AccessLimits(5, 1, 0, 0, true, "active", false));
    }

    public Subscription(boolean active, long expiresAt, boolean peerConfigured, String networkAddress, String tier, List offers, List providers, boolean providersExplicit, AccessLimits limits) {
        this.active = active;
        this.expiresAt = expiresAt;
        this.peerConfigured = peerConfigured;
        this.networkAddress = networkAddress;
        this.tier = tier;
        // The lists are stored by reference, not copied, so later changes to them show through.
        this.offers = offers;
        this.providers = providers;
        this.providersExplicit = providersExplicit;
        this.limits = limits;
    }
}
