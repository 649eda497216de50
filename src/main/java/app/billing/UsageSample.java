package app.billing;

// A measured value pair: a whole amount and a rate.
// A speed test result: the ping in ms and the download speed in Mbit/s.
public final class UsageSample {
    public final long bytes;
    public final double rate;

    /**
     * Stored as given with no range checks; used for speed text and per-server measurements.
     */
    public UsageSample(long bytes, double rate) {
        this.bytes = bytes;
        this.rate = rate;
    }
}
