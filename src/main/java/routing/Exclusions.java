/*
 * Builds the sorted exclusion sets from raw collections through one shared loop, with VpnHelper
 * supplying the per-entry validation or normalisation. In strict mode the first bad entry becomes
 * an exception for the caller; in lenient mode bad entries are dropped. Domains also get a cap of
 * 64, applied after normalisation, so inputs that collapse into one entry count once.
 */
package routing;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import R.VpnHelper;

/**
 * The split-tunnel exclusions: the apps and the domains that bypass the VPN, each sorted and
 * normalised.
 */
public final class Exclusions {
    public final SortedSet<String> applications;
    public final SortedSet<String> domains;

    public Exclusions(SortedSet<String> applications, SortedSet<String> domains) {
        this.applications = applications;
        this.domains = domains;
    }

    /**
     * Validates each package name. strict = true throws IllegalArgumentException on an invalid
     * entry; false skips it. A null collection gives an empty set.
     */
    public static TreeSet<String> normalizeApplications(Collection<String> applications, boolean strict) {
        return normalize(applications, strict, VpnHelper::validatePackageName);
    }

    /**
     * Normalises each domain (lowercase ASCII, no trailing dot). strict = true throws
     * IllegalArgumentException on an invalid entry or on more than 64 domains; false skips
     * invalid entries and keeps the first 64 in sorted order.
     */
    public static TreeSet<String> normalizeDomains(Collection<String> domains, boolean strict) {
        TreeSet<String> result = normalize(domains, strict, VpnHelper::normalizeDomain);
        // The cap applies to the deduplicated set: 70 inputs that normalise to 60 distinct domains
        // pass even in strict mode.
        if (result.size() > 64) {
            if (strict) {
                throw new IllegalArgumentException("too_many_domains");
            }
            while (result.size() > 64) {
                // pollLast removes the greatest string, so the 64 kept are the first in sorted
                // order.
                result.pollLast();
            }
        }
        return result;
    }

    /** Each entry through the given check; strict rethrows its IllegalArgumentException, lenient skips the entry. */
    private static TreeSet<String> normalize(Collection<String> entries, boolean strict, UnaryOperator<String> check) {
        TreeSet<String> result = new TreeSet<>();
        if (entries == null) {
            return result;
        }
        for (String entry : entries) {
            // Only IllegalArgumentException is caught; any other exception from the check
            // propagates in both modes.
            try {
                // The TreeSet drops duplicates after the check, so entries that normalise to the
                // same value are stored once.
                result.add(check.apply(entry));
            } catch (IllegalArgumentException e) {
                if (strict) {
                    throw e;
                }
            }
        }
        return result;
    }
}
