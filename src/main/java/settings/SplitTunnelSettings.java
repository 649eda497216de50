/*
 * Wraps a private SharedPreferences file in a SecureStore and turns its two stored string sets
 * into an Exclusions snapshot. Reading is lenient, so bad stored entries drop out of the snapshot
 * instead of failing it, and both sets come back unmodifiable.
 */
package settings;

import android.content.Context;

import java.util.Collections;
import java.util.Set;

import app.billing.SecureStore;
import routing.Exclusions;

/**
 * The split-tunnel settings: the "welnenix_vpn_split_tunnel" preferences, whose
 * "excluded_applications" and "excluded_domains" string sets XrayVpnService applies.
 */
public final class SplitTunnelSettings {
    public final SecureStore store;

    public SplitTunnelSettings(Context context) {
        // The application context is used so the store does not hold on to the Activity or Service
        // that was passed in.
        this.store = new SecureStore(context.getApplicationContext().getSharedPreferences("welnenix_vpn_split_tunnel", Context.MODE_PRIVATE));
    }

    /** The stored exclusions, normalised; invalid stored entries are skipped. */
    public synchronized Exclusions snapshot() {
        // Missing keys give empty sets, so with nothing stored the snapshot has no exclusions.
        Set<String> applications = store.prefs.getStringSet("excluded_applications", Collections.emptySet());
        Set<String> domains = store.prefs.getStringSet("excluded_domains", Collections.emptySet());
        return new Exclusions(Collections.unmodifiableSortedSet(Exclusions.normalizeApplications(applications, false)),
                Collections.unmodifiableSortedSet(Exclusions.normalizeDomains(domains, false)));
    }
}
