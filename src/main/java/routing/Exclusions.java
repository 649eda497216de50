package routing;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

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
        TreeSet<String> result = new TreeSet<>();
        if (applications == null) {
            return result;
        }
        for (String application : applications) {
            try {
                result.add(VpnHelper.validatePackageName(application));
            } catch (IllegalArgumentException e) {
                if (strict) {
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * Normalises each domain (lowercase ASCII, no trailing dot). strict = true throws
     * IllegalArgumentException on an invalid entry or on more than 64 domains; false skips
     * invalid entries and keeps the first 64 in sorted order.
     */
    public static TreeSet<String> normalizeDomains(Collection<String> domains, boolean strict) {
        TreeSet<String> result = new TreeSet<>();
        if (domains == null) {
            return result;
        }
        for (String domain : domains) {
            try {
                result.add(VpnHelper.normalizeDomain(domain));
            } catch (IllegalArgumentException e) {
                if (strict) {
                    throw e;
                }
            }
        }
        if (result.size() > 64) {
            if (strict) {
                throw new IllegalArgumentException("too_many_domains");
            }
            while (result.size() > 64) {
                result.pollLast();
            }
        }
        return result;
    }
}
