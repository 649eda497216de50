package app.billing;

/**
 * One server measurement, in field order: the ping in ms, the download speed in Mbit/s and the
 * elapsedRealtime at which it was taken.
 */
public final class Reading {
    public final long pingMs;
    public final double downloadMbps;
    public final long measuredAt;

    public Reading(final long pingMs, final double downloadMbps, final long measuredAt) {
        this.pingMs = pingMs;
        this.downloadMbps = downloadMbps;
        this.measuredAt = measuredAt;
    }

    // A reading counts only for two minutes after it was taken.
    public final boolean isFresh(final long now) {
        // A reading is never fresh with a ping of 0 or less, a negative download speed, or a time
        // later than now. For example, measured at 1000, now 121000 is still fresh (exactly
        // 120000 ms later) and 121001 is not.
        if (this.pingMs > 0L && this.downloadMbps >= 0.0 && now >= this.measuredAt) {
            if (now - this.measuredAt <= 120000L) {
                return true;
            }
        }
        return false;
    }
}
