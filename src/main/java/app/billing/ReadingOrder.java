/*
 * Sorts server names by their Reading at one fixed time. Names with a fresh reading come first,
 * ordered by lower ping and then by higher download speed. Names with no reading or a stale one
 * compare equal to each other.
 */
package app.billing;

import java.util.Comparator;
import java.util.HashMap;

public final class ReadingOrder implements Comparator<String> {
    public final long now;
    public final HashMap<String, Reading> values;

    /**
     * now is fixed at construction, so every comparison in one sort judges freshness at the same
     * moment and the order stays consistent.
     */
    public ReadingOrder(final HashMap<String, Reading> values, final long now) {
        this.values = values;
        this.now = now;
    }

    @Override
    public final int compare(final String a, final String b) {
        final Reading first = values.get(a);
        final Reading second = values.get(b);
        final long now = this.now;
        boolean freshA;
        if (first != null && first.isFresh(now)) {
            freshA = true;
        } else {
            freshA = false;
        }
        boolean freshB;
        if (second != null && second.isFresh(now)) {
            freshB = true;
        } else {
            freshB = false;
        }
        // A fresh name always comes before a stale or missing one. For example, fresh a against
        // stale b returns -1.
        if (freshA != freshB) {
            if (freshA) {
                return -1;
            }
            return 1;
        }
        int order = 0;
        if (freshA) {
            order = Long.compare(first.pingMs, second.pingMs);
            if (order == 0) {
                // The arguments are reversed so that higher speed sorts first. At an equal ping of
                // 40, 50 Mbit/s comes before 20 Mbit/s.
                order = Double.compare(second.downloadMbps, first.downloadMbps);
            }
        }
        return order;
    }
}
