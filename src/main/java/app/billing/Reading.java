package app.billing;

/**
 * One server measurement, in field order: the ping in ms, the download speed in Mbit/s and the
 * elapsedRealtime at which it was taken.
 */
public final class Reading {
    public final long count;
    public final double score;
    public final long time;

    public Reading(final long count, final double score, final long time) {
        this.count = count;
        this.score = score;
        this.time = time;
    }

    // A reading counts only for two minutes after it was taken.
    public final boolean isFresh(final long now) {
        // A reading is never fresh with a count of 0 or less, a negative score, or a time later
        // than now. For example, with time 1000, now 121000 is still fresh (exactly 120000 ms
        // later) and 121001 is not.
        if (this.count > 0L && this.score >= 0.0 && now >= this.time) {
            if (now - this.time <= 120000L) {
                return true;
            }
        }
        return false;
    }
}
