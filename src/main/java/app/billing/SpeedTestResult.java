/*
 * Immutable pair of measurements. The ping is whole milliseconds held as a long, while the speed
 * is fractional and held as a double.
 */
package app.billing;

// A speed test result: the ping in ms and the download speed in Mbit/s.
public final class SpeedTestResult {
    public final long pingMs;
    public final double downloadMbps;

    /**
     * Stored as given with no range checks; used for speed text and per-server measurements.
     */
    public SpeedTestResult(long pingMs, double downloadMbps) {
        this.pingMs = pingMs;
        this.downloadMbps = downloadMbps;
    }
}
